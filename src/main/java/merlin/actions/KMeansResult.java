/*
 * Holds clustering results, the k-means instance and whether the run was cancelled.
 */
package merlin.actions;

import java.util.Collection;

record KMeansResult(
	Collection<CreateGroupsAction.SizeConstrainedKMeans.ClusteringResult> results,
	CreateGroupsAction.SizeConstrainedKMeans kmeans,
	boolean cancelled
) { }
