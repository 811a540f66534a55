/*
 * Lays out the floor extractor's panel as three stacked sections: a pick location, the extraction
 * parameters, and an Extract button, each an APropEditPanel bound to the same FloorExtractor3D.
 * When the location is edited, the point is converted to geometry units and matched against
 * imported geometry through the application data's locator. The point and any geometry found are
 * then stored on the extractor together. The parameter fields write back inside one pause/resume
 * bracket. The Extract button's enabled state follows canExtractFloor and is refreshed on
 * PICK_POINT_CHANGED.
 */
package merlin.mv.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.FloorExtractor3D;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.geom.PointGeomFinder;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;

/**
 * A gui that allows the little floor extractor 3d builder to pick and then extract the floor.
 */
public class FloorExtractor3DPanel extends APropEditPanel<FloorExtractor3D> {

	private static final long serialVersionUID = 6149943644843713312L;
	
	/**
	 * A location section with row spacing 6, refreshed on PICK_POINT_CHANGED, that moves the pick
	 * point between the extractor and the x/y/z fields.
	 */
	private final LocationPanel<FloorExtractor3D> d_locPanel = new LocationPanel<FloorExtractor3D>(6, FloorExtractor3D.PICK_POINT_CHANGED) {
		private static final long serialVersionUID = -1339860838336975815L;

		@Override
		protected void updateFromProps(FloorExtractor3D props) {
			setValue(props.getPickPoint());
		}
		
		@Override
		protected void updateToProps(FloorExtractor3D props) {
			UnitPoint3D loc = getValue_2();
			MerlinData data = MerlinApp.getApp().getData();
			// The finder is built at the pick point converted to Geometry.LENGTH_UNIT and accepts
			// only ImportedGeom that is not ignored in model generation.
			PointGeomFinder<ImportedGeom> finder = new PointGeomFinder<ImportedGeom>(loc.getPoint3dValue(Geometry.LENGTH_UNIT), 1e-06, ImportedGeom.class, (geom)-> !geom.isIgnoredInModelGeneration());
			// The finder's test and result are handed to the locator's find; matches are then read
			// back through finder.getResults().
			data.geomLocation.getLocator().find(finder.test, finder.result, 0);		
			
			ImportedGeom pickGeom;
			// When several geometries match, the first key the results map yields is used, so the
			// choice follows that map's iteration order. With no match, the point is stored with a
			// null geometry.
			if (!finder.getResults().isEmpty()) {
				pickGeom = finder.getResults().keySet().iterator().next();
			} else {
				pickGeom = null;
			}
			props.setPickPoint(loc, pickGeom);
		}

	};
	private final PropPanel d_propPanel = new PropPanel();
	private final ExtractPanel d_extractPnl = new ExtractPanel();

	public FloorExtractor3DPanel() {
		super();
		addSection(d_locPanel);
		addSeparator();
		addSection(d_propPanel);
		addSeparator();
		addSection(d_extractPnl);
	}

	/**
	 * The extraction parameters, refreshed on the gap, head-height and slope change keys.
	 */
	private static class PropPanel extends APropEditPanel<FloorExtractor3D> {
		private static final long serialVersionUID = 318855505691654682L;
		private final guiUnitDoubleField d_maxSlopeFld;
		private final guiUnitDoubleField d_maxHeadHeight;
		private final guiUnitDoubleField d_gapTolerance;
		
		public PropPanel() {
			super(FloorExtractor3D.GAP_TOLERANCE, FloorExtractor3D.HEAD_HEIGHT_CHANGED, FloorExtractor3D.SLOPE_CHANGED);
			// Slope is entered in degrees within the 0 to 90 range, and head height in meters;
			// head height and gap tolerance are limited to values above 0.
			d_maxSlopeFld = initValueField(new MerlinUDF(NonSI.DEGREE_ANGLE, DoubleVR.between(0.0, 90.0, true, false)), true);
			d_maxHeadHeight = initValueField(new MerlinUDF(SI.METER, DoubleVR.above(0, true)), true);
			d_gapTolerance = initValueField(new MerlinUDF(6, DoubleVR.above(0, true)), true);
			
			final guiLabel slopeLbl = new guiLabel(Intl.intl("Max Slope: "));
			slopeLbl.setToolTipText(Intl.intl("Maximum traversable slope of 3D geometry."));
			final guiLabel heightLbl = new guiLabel(Intl.intl("Max Head Height:"));
			heightLbl.setToolTipText(Intl.intl("Height at which to cut obstructions from the floor."));
			final guiLabel gapLbl = new guiLabel(Intl.intl("Gap Tolerance:"));
			gapLbl.setToolTipText(Intl.intl("Minimum width of allowable gaps between walls (gaps smaller than this size are closed)."));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(slopeLbl, d_maxSlopeFld);
			gb.addRow(heightLbl, d_maxHeadHeight);
			gb.addRow(gapLbl, d_gapTolerance);
		}
		
		@Override
		protected void updateToProps(FloorExtractor3D props) {
			// The three setters run between pause() and resume() on the extractor; keep any new
			// setter inside that bracket.
			props.pause();
			props.setMaxHeadHeight((UnitDouble) d_maxHeadHeight.getValue());
			props.setMaxSlope((UnitDouble) d_maxSlopeFld.getValue());
			props.setGapTolerance((UnitDouble) d_gapTolerance.getValue());
			props.resume();
		}
		@Override
		protected void updateFromProps(FloorExtractor3D props) {
			d_maxSlopeFld.setValue(props.getMaxSlope());
			d_maxHeadHeight.setValue(props.getMaxHeadHeight());
			d_gapTolerance.setValue(props.getGapTolerance());
		}
	}

	/**
	 * Holds the Extract button, refreshed only on PICK_POINT_CHANGED.
	 */
	private static class ExtractPanel extends APropEditPanel<FloorExtractor3D> {
		private static final long serialVersionUID = 8615370238776193857L;
		private final JButton d_extractBtn;

		public ExtractPanel() {
			super(FloorExtractor3D.PICK_POINT_CHANGED);
			d_extractBtn = initButton(new JButton(Intl.intl("Extract")));
			d_extractBtn.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					// The extraction work lives in FloorExtractor3D; the button is passed along as
					// its argument.
					props().extractFloor(d_extractBtn);
				}
			});
			add(d_extractBtn);
		}

		@Override
		protected void updateFromProps(FloorExtractor3D props) {
			// The button stays disabled until the extractor reports that a floor can be extracted.
			d_extractBtn.setEnabled(props.canExtractFloor());
		}

	}

}
