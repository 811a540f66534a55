package merlin.mv.displays;

import java.util.Observable;
import java.util.Observer;

import merlin.data.ImportedGeom;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.util.MerlinProps;

/**
 * A props display that draws the model object the props would build: it rebuilds that object when
 * one of the interesting changes happens, and draws nothing while there is none.
 */
public abstract class APropsDisplay<T extends MerlinProps> implements IPropsDisplay<T>, Observer {
	private final ModelView d_mv;
	/**
	 * The props are held through a weak reference, so this display does not keep them alive.
	 */
	private final MerlinProps.WeakRef<T> d_props = new MerlinProps.WeakRef<>(this);
	private final GeomDispMgr.Display d_display;

	public APropsDisplay(ModelView mv) {
		d_mv = mv;
		// An empty imported geometry stands in as the source until the props build something.
		d_display = new GeomDispMgr.Display(mv.getDisplayProps(), new ImportedGeom(""));
	}

	protected ModelView getModelView() {
		return d_mv;
	}

	/** The changes of the props that alter what is drawn; null: every change. */
	protected abstract Object[] getInterestingChanges();

	/** The object the props would build now, or null when they build none yet. */
	protected abstract IMerlinGeomSrc constructGeom(T props);

	@Override
	public IMerlinDisplay getDisplay() {
		return d_display;
	}

	@Override
	public void setProps(T props) {
		d_props.set(props);
		updateDisplay();
	}

	@Override
	public void update(Observable o, Object arg) {
		T props = d_props.val();
		Object[] changes = getInterestingChanges();
		// Changes are ignored once the props are gone, and also when none of the interesting
		// changes is among them.
		if (props != null && (changes == null || props.aPropChanged(changes)))
			updateDisplay();
	}

	private void updateDisplay() {
		T props = d_props.val();
		IMerlinGeomSrc geom = props == null ? null : constructGeom(props);
		d_display.setSource(geom != null ? geom : new ImportedGeom(""));
		d_display.setVisible(geom != null);
		d_mv.repaint();
	}
}
