/*
 * Names fixed animation tag sets; each constant keeps its strings in a set built by
 * Sets.fromArrayLHS, and combined constants such as INJURED_SIT hold two tags.
 */
package inferno.data2;

import java.util.Set;

import thunderheadeng.util.Sets;

public enum CommonAnimTags {
	DEFAULT			("default"),
	NO_ANIMATION 	("<pf_no_animation>"),
	
	WHEELCHAIR		("wheelchair"),
	SIT				("sit"),
	LAY				("lay"),
	
	INJURED			("injured"),
	
	UPRIGHT			("upright"),
	
	DEFAULT_UPRIGHT	("default", "upright"),
	DEFAULT_WHEELCHAIR("default", "wheelchair"),
	DEFAULT_LAY		("default", "lay"),
	INJURED_LAY		("injured", "lay"),
	INJURED_SIT		("injured", "sit");
	
	public final Set<String> tags;
	
	private CommonAnimTags(String... tags) {
		this.tags = Sets.fromArrayLHS(tags);
	}
}
