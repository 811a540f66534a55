/*
 * Holds the identity of one animated geometry item (name, annotated name and results id) together
 * with a visibility flag that starts true; toString reports the annotated name.
 */
package inferno.data2;

import inferno.sim.KB;

import java.io.Serializable;

public class AnimatedGeom implements IAnimSrc, Serializable {
	private static final long serialVersionUID = 1L;
	
	public final String name;
	public final String annotatedName;
	public final long resultsId;
	private boolean d_visible = true;
	
	public AnimatedGeom(String name, String annotatedName, long resultsId) {
		this.name = name;
		this.annotatedName = annotatedName;
		this.resultsId = resultsId;
	}
	
	public void setVisible(KB kb, boolean visible) {
		d_visible = visible;
	}
	
	public boolean isVisible() {
		return d_visible;
	}
	
	@Override
	public String toString() {
		return annotatedName;
	}
}
