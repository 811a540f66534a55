/*
 * Represents a named set of mesh triangle ids with display settings, an on/off state and a speed
 * modifier. Turning it on or off, or changing the modifier while it is on, asks every listed
 * triangle in the given mesh to recompute its speed modifier. An inactive blockage never counts as
 * impeding, whatever its modifier.
 */
package inferno.data2;

import inferno.sim.KB;

import java.io.Serializable;

import javax.vecmath.Color4f;

public class Blockage implements Serializable, IAnimSrc {
	static final long serialVersionUID = 1L;
	
	public final int id;
	public final String name;
	public final long resultsId;
	public final DisplayType displayType;
	public final int[] tris;
	public final long cadGeomId;
	public final Material material;
	public final Color4f color;
	
	/**
	 * Starts false, with the modifier at SpeedModifier.IDENTITY, until setActive turns it on.
	 */
	private boolean d_active;
	private SpeedModifier d_speedMod;
	
	public enum DisplayType {
		NONE		("none"),
		SIMPLE		("simple"),
		CAD_GEOM	("cad");
		
		public final String name;
		private DisplayType(String name) {
			this.name = name;
		}
	}
	
	public Blockage(int id, String name, long resultsId, int[] triIds, DisplayType displayType, Material material, Color4f color, long cadGeomId) {
		this.id = id;
		this.name = name;
		this.resultsId = resultsId;
		tris = triIds;
		this.displayType = displayType;
		this.material = material;
		this.color = color;
		this.cadGeomId = cadGeomId;
		
		d_speedMod = SpeedModifier.IDENTITY;
		d_active = false;
	}
	
	public SpeedModifier getSpeedModifier() {
		return d_speedMod;
	}
	
	public void setSpeedModifier(KB kb, Mesh m, SpeedModifier smod) {
		// Clamping happens before the equality check, so two inputs that clamp to the same value
		// cause no triangle update.
		smod = smod.clampToCutoff();
		if(d_speedMod.equals(smod)) { return; }
		
		d_speedMod = smod;
		if(d_active) {
			updateTris(kb, m);
		}
	}
	
	public boolean isImpeding() {
		return isActive() && d_speedMod.isImpeding();
	}
	
	public void setActive(KB kb, Mesh mesh, boolean active) {
		if(d_active == active) { return; }
		d_active = active;
		
		// Runs both when turning on and off, since the early return has already skipped the
		// no-change case.
		updateTris(kb, mesh);
	}
	
	private void updateTris(KB kb, Mesh m) {
		for(int id : tris) {
			// tris holds indexes into the mesh's triangle array.
			final Tri t = m.getTris()[id];
			t.updateSpeedModifier(kb);
		}
	}

	public boolean isActive() {
		return d_active;
	}
}
