/*
 * Holds the new doors by parent and their deferred insertions from the door task.
 */
package merlin.actions;

import java.util.List;
import java.util.Map;

import merlin.data.Composite;
import merlin.data.egress.geom.EgressDoor;

record EdgeResult (Map<Composite<?>, List<EgressDoor>> newDoors, List<Runnable> insertions) {}
