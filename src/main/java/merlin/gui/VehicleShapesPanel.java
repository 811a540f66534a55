/*
 * Edits one VehicleShape through a form and a 2D canvas that stay in sync. The form holds the
 * name, description, height, 3D model, animation tags, occupant offset and sideways flag. Three
 * point tables hold the outline, the attached occupant positions and the pivot. Each table edit
 * pushes its points into the canvas, then re-runs checkForErrors and the area and occupant count.
 * Canvas drags and popup-menu actions go back through the tables, and each first records a
 * snapshot in a small undo history local to the panel. init and initData load the shape under read
 * locks. commit writes it back under a write lock inside a global Undo entry, then refreshes every
 * agent whose profile uses the shape. The undo and redo buttons call d_undo, which only initData
 * creates, so initData must run with a non-null shape before either button is used.
 */
package merlin.gui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.BoundedStack;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.geom.Geometry;
import merlin.gui.value.MultiValEditor;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Global;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

public class VehicleShapesPanel extends guiPanel implements IEditor<VehicleShape> {
	private static final long serialVersionUID = 3499492051062585124L;

	/**
	 * Greatest allowed distance from an attached position to the nearest outline edge.
	 * checkForErrors converts it to Geometry.LENGTH_UNIT before comparing.
	 */
	private static final UnitDouble MAX_NURSE_DIST = new UnitDouble(1.5, SI.METER);

	private final guiTextField d_name;
	private final guiTextField d_desc;
	private final ValueField<UnitDouble> d_height;
	private final PolygonEditor d_vehicleShapeEditor;
	private final PolygonEditor d_attachedAgentsSpotsEditor;
	private final PointListEditor d_pivotEditor;
	private final guiCheckBox d_allowSideways;
	/**
	 * Holds either one of the predefined AnimType tag sets or a custom tag set typed by the user.
	 */
	private final IValEditor<Set<String>> d_animTags;
	private final AvatarEditor d_model;
	private final ValueField<UnitDouble> d_offsetx;
	private final ValueField<UnitDouble> d_offsety;
	private final ValueField<UnitDouble> d_offsetz;

	/**
	 * Besides drawing, this canvas keeps the latest model-space copies of all three point sets.
	 * checkForErrors, commit and the undo snapshots all read the points from here.
	 */
	private final VehicleShape2DViewCanvas d_vehicleShapeView;

	/**
	 * Its text is null when the shape is valid. validateData treats any non-null text as a
	 * failure, so errors must be cleared with error(null).
	 */
	private final guiLabel d_errorLbl;
	private final ImageIcon d_warnIcon;
	/**
	 * Rebuilt by every initData call with a non-null shape, so loading a shape discards the
	 * previous local undo and redo history.
	 */
	private VehicleShapeUndo d_undo;
	private JButton d_undoBtn;
	private JButton d_redoBtn;

	/**
	 * Instance initializers run before the constructor body, so both icons are already loaded when
	 * the canvas constructor calls createBtnsPnl.
	 */
	public final Icon ICON_UNDO = UIHook.loadIcon("thunderheadeng/gui/graphics/Undo16.gif");
	public final Icon ICON_REDO = UIHook.loadIcon("thunderheadeng/gui/graphics/Redo16.gif");

	private MerlinUDF d_areaField;
	private guiIntField d_corrOccField;

	public VehicleShapesPanel(MerlinData md) {
		setLayout(new GridBagLayout());
		d_name = new guiTextField();
		d_name.setEditable(false);
		d_desc = new guiTextField();
		d_desc.getDocument().addDocumentListener(d_comm);
		// The name field is read-only and commit never writes PROP_NAME, so this form can only
		// change the description.
		d_height = (ValueField<UnitDouble>) MerlinValueFields.udFld(0);

		// Builds the three offset fields in one way: unit-valued, starting at zero and six columns
		// wide.
		Supplier<ValueField<UnitDouble>> offsetFld = () -> {
			ValueField<UnitDouble> fld = (ValueField<UnitDouble>) MerlinValueFields.udFld(0);
			fld.setColumns(6);
			return fld;
		};

		d_offsetx = offsetFld.get();
		d_offsety = offsetFld.get();
		d_offsetz = offsetFld.get();

		d_allowSideways = new guiCheckBox(Intl.intl("Allow sideways movement"));
		d_allowSideways.setToolTipText("<html>" + Intl.intl(
				"Whether occupants using this shape can move in a direction they<br>are not facing in order to avoid other occupants."));
		List<MultiValEditor.Entry<Set<String>, ? extends Set<String>>> entries =
				new ArrayList<>();
		// Adds one choice per AnimType, and picking it stores that type's own tag set.
		for (VehicleShape.AnimType t : VehicleShape.AnimType.values())
			entries.add(new MultiValEditor.Entry<>(t.displayName, guiUtil.encodeToHtmlLabel(t.displayDesc),
					Set.class, t.tags));


		// The last choice takes any tag set: the predicate always passes and the mapping returns
		// the tags unchanged.
		entries.add(new MultiValEditor.Entry<>(
				Intl.intl("<custom>"),
				Intl.intl("The occupant will use an animation that matches the specified tags."),
				new TagsEditor(new TagsField(true, Collections.emptySet())),
				Predicates.alwaysTrue(),
				() -> true,
				tags -> tags));

		d_animTags = new MultiValEditor<>(Set.class, entries, false);
		// Default until initData loads the shape's own tags.
		d_animTags.setValue(VehicleShape.AnimType.NORMAL.tags);

		d_model = new AvatarEditor(6, ResourceAvatar.Type.VEHICLE);
		d_model.addValueListener(e -> setModified(true));


		// Builds a label with a tooltip, for form rows that need an explanation.
		BiFunction<String, String, guiLabel> lbl = (desc, tt) -> {
			guiLabel label = new guiLabel(desc);
			label.setToolTipText(tt);
			return label;
		};

		guiPanel topPnl = new guiPanel(new GridBagLayout());
		GridBagHelper gb = new GridBagHelper(topPnl);
		gb.addRow(Intl.intl("Name:"), d_name, 1.0, GridBagHelper.REMAINING);
		gb.addRow(Intl.intl("Description:"), d_desc, 1.0, GridBagHelper.REMAINING);
		gb.addRow(lbl.apply(Intl.intl("Height:"),
				Intl.intl("The height of the collision volume for the shape")), d_height, 1.0, GridBagHelper.REMAINING);

		gb.addRow(
				lbl.apply(Intl.intl("3d Model:"), "<html>" +
						Intl.intl("The 3d model that represents the shape. This is shown in addition to" +
								"<br>the 3d model of the occupant using the shape.")),	d_model, 1.0, 0);

		gb.addRow(lbl.apply(Intl.intl("Occupant Animation:"), Intl.intl("The animation applied to occupants using the shape.")), d_animTags, 0.0, 0);
		gb.addRow(lbl.apply(Intl.intl("Occupant Offset:"),
				Intl.intl("The offset for the occupant's 3d model so it lines up with the shape's 3d model.")),
				Intl.intl("X:"), d_offsetx,
				Intl.intl("Y:"), d_offsety,
				Intl.intl("Z:"), d_offsetz, 0);
		// This flag only hides the checkbox. initData still loads its value and commit still saves
		// it either way.
		if (md.simParams.enableVehicleLateralMovementVis)
			gb.addRow(d_allowSideways, 1.0, GridBagHelper.REMAINING);



		d_vehicleShapeView = new VehicleShape2DViewCanvas();

		d_vehicleShapeEditor = new PolygonEditor(false, 14, true);
		d_attachedAgentsSpotsEditor = new PolygonEditor(false, 2, false);
		d_pivotEditor = new PointListEditor(false, false, 0, false);
		d_pivotEditor.setPreferredSize(new Dimension(223, 43));
		d_pivotEditor.setMinimumSize(new Dimension(223, 0));

		// Read-only output filled by refreshAreaAndOccCount.
		d_areaField = new MerlinUDF(4);
		d_areaField.setEditable(false);
		String areaToolTip = Intl.intl("The area of the vehicle shape (not including attached occupants)");
		d_areaField.setToolTipText(areaToolTip);
		guiLabel areaLbl = new guiLabel(Intl.intl("Shape Area:"));
		areaLbl.setToolTipText(areaToolTip);

		// Read-only output, also filled by refreshAreaAndOccCount.
		d_corrOccField = new guiIntField();
		d_corrOccField.setEditable(false);
		String corrOccToolTip = Intl.intl("The number of occupants corresponding to the shape area (not including attached occupants)");
		d_corrOccField.setToolTipText(corrOccToolTip);
		guiLabel corrOccLbl = new guiLabel(Intl.intl("Corresponding occupant count:"));
		corrOccLbl.setToolTipText(corrOccToolTip);

		// Runs after the three editors and the canvas are built, because the listeners attach to
		// the editors' models and selection models.
		addTableChangedListeners();
		addSelectionListeners();

		guiPanel vehicle2dViewPnl = new guiPanel(new GridBagLayout());
		gb = new GridBagHelper(vehicle2dViewPnl);
		gb.addIdentRow(d_vehicleShapeView, new double[] {1.0, 1.0}, GridBagHelper.REMAINING);
		vehicle2dViewPnl.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 12, 0, 0));


		guiPanel editors = new guiPanel(new GridBagLayout());
		gb = new GridBagHelper(editors);
		gb.addRow(Intl.intl("Points:"), new double[] {0.0, 0.0}, GridBagHelper.REMAINING);
		gb.addIdentRow(d_vehicleShapeEditor, new double[] {1.0, 1.0}, GridBagHelper.REMAINING);
		gb.addRow(Intl.intl("Pivot:"), 1.0, GridBagHelper.REMAINING);
		gb.addIdentRow(d_pivotEditor, new double[] {0.0, 0.0}, GridBagHelper.REMAINING);
		gb.addRow(Intl.intl("Positions of attached occupants:"), 1.0, GridBagHelper.REMAINING);
		gb.addIdentRow(d_attachedAgentsSpotsEditor, new double[] {1.0, 1.0}, GridBagHelper.REMAINING);
		gb.addRow(areaLbl, d_areaField, new double[] {0.0, 0.0}, GridBagHelper.REMAINING);
		gb.addRow(corrOccLbl, d_corrOccField, new double[] {0.0, 0.0}, GridBagHelper.REMAINING);



		gb = new GridBagHelper(this);
		gb.addRow(topPnl, 1.0, GridBagHelper.REMAINING);
		gb.addFilledRow(new guiSeparator());


		gb.addCol(editors, new double[] {0.0, 1.0});
		gb.addCol(vehicle2dViewPnl, new double[] {1.0, 1.0}, GridBagHelper.REMAINING);


		//error messages
		d_errorLbl = new guiLabel();
		// With a fixed preferred size, the label keeps the same space in the layout whether or not
		// a message is shown.
		d_errorLbl.setPreferredSize(new Dimension(500, 15));
		d_errorLbl.setForeground(Color.red);
		d_warnIcon = guiUtil.loadMerlinIcon("warn16.gif");

		gb.nextRow();
		gb.addRow(d_errorLbl, GridBagHelper.REMAINING);

		// Fixes the minimum size at its value for the fully built layout, so later calls return
		// this stored size.
		setMinimumSize(getMinimumSize());
	}


	/**
	 * Wires each table to the canvas. After a table changes, its points go into the canvas before
	 * checkForErrors runs, because checkForErrors reads the points from the canvas.
	 */
	private void addTableChangedListeners() {
		// Only the outline affects the area and the occupant count, so only this listener
		// refreshes them.
		d_vehicleShapeEditor.getModel().addTableModelListener((e) -> {
			Point3d[] points = d_vehicleShapeEditor.savePoints();
			d_vehicleShapeView.setVehicleShape(points);
			checkForErrors();
			refreshAreaAndOccCount();
		});

		d_attachedAgentsSpotsEditor.getModel().addTableModelListener((e) -> {
			Point3d[] points = d_attachedAgentsSpotsEditor.savePoints();
			d_vehicleShapeView.setAttachedPositions(points);
			checkForErrors();
		});

		// An empty pivot table leaves the canvas pivot as it was, so checkForErrors still sees the
		// last pivot that was set.
		d_pivotEditor.getModel().addTableModelListener((e) -> {
			List<Point3d> pivot = d_pivotEditor.save();
			if (!pivot.isEmpty())
				d_vehicleShapeView.setPivot(pivot.get(0));
			checkForErrors();
		});

		// When focus leaves the pivot table while its data is invalid, row 0 is put back to the
		// canvas's last pivot. That pivot starts at the origin.
		d_pivotEditor.getTable().addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				super.focusLost(e);
				if (!d_pivotEditor.validateData(false, false)) d_pivotEditor.setPoint(d_vehicleShapeView.getPivot(), 0);
			}
		});
	}

	/**
	 * Keeps one point highlighted across both tables. Selecting a single row highlights it on the
	 * canvas and clears the other table's selection. Selecting several rows removes the canvas
	 * highlight, and an empty selection leaves the canvas as it is.
	 */
	private void addSelectionListeners() {
		d_vehicleShapeEditor.getSelectionModel().addListSelectionListener((e) -> {
			int[] selectedRows = d_vehicleShapeEditor.getSelectedRows();
			if (selectedRows.length == 1) {
				d_vehicleShapeView.setSelectedPoint(selectedRows[0], true);
				d_attachedAgentsSpotsEditor.clearSelection();
			} else if (selectedRows.length > 1)
				d_vehicleShapeView.clearSelection();
		});

		d_attachedAgentsSpotsEditor.getSelectionModel().addListSelectionListener((e) -> {
			int[] selectedRows = d_attachedAgentsSpotsEditor.getSelectedRows();
			if (selectedRows.length == 1) {
				d_vehicleShapeView.setSelectedPoint(selectedRows[0], false);
				d_vehicleShapeEditor.clearSelection();
			} else if (selectedRows.length > 1)
				d_vehicleShapeView.clearSelection();
		});
	}


	/**
	 * Each error() call replaces the previous message, so only the last one is shown. The two
	 * data-validity messages can be replaced by a later geometric message. Each geometric check
	 * returns at its first failure, except the distance check, which keeps looping.
	 */
	private void checkForErrors() {
		error(null);
		Point3d[] shapePoints = d_vehicleShapeView.getVehicleShape();
		Point3d[] attachedPositions = d_vehicleShapeView.getAttachedPositions();
		// No outline has been set yet, so the label stays clear.
		if (shapePoints == null) return;

		if (!d_vehicleShapeEditor.validateData(false, false)
				|| !d_attachedAgentsSpotsEditor.getPointListEditor().validateData(false, false))
			error(Intl.intl("Invalid data"));
		if (!d_pivotEditor.validateData(false, false)) error(Intl.intl("Invalid pivot data"));

		// At least three vertices are needed to form a polygon.
		if (shapePoints.length <= 2) {
			error(Intl.intl("Vehicle shape is not a polygon"));
			return;
		}

		// The convexity test uses a tolerance of 1e-6, so nearly collinear vertices still pass.
		if (!Util3D.isConvex(1e-6, shapePoints)) {
			error(Intl.intl("Vehicle shape is non-convex"));
			return;
		}
		

		// The model origin must lie inside the outline.
		if (!Inter3D.pointInPoly(0.0, new Point3d(0, 0, 0), shapePoints)) {
			error(Intl.intl("Vehicle shape does not contain the origin"));
			return;
		}


		if (attachedPositions == null || attachedPositions.length == 0) return;
		for (int i = 0; i < attachedPositions.length; i++) {

			// An attached occupant position must lie outside the outline.
			if (Inter3D.pointInPoly(0.0, attachedPositions[i], shapePoints)) {
				error(Intl.intl("Some assisting occupants are intersecting with the vehicle shape"));
				return;
			}

			// Example: for a square from -0.5 to 0.5 on both axes, a position at (2.5, 0) is 2.0
			// from the edge x = 0.5. That exceeds 1.5 m, so the error is set. A position at (1.5,
			// 0) is 1.0 away and passes.
			double dist = findClosestEdge(shapePoints, attachedPositions[i]).v1;
			if (dist > MAX_NURSE_DIST.get(Geometry.LENGTH_UNIT))
				error(Intl.intl("Some assisting occupants are too far away from the vehicle"));

		}

	}

	private void error(String msg) {
		// A null or empty message hides the warning icon. Any other text shows it next to the
		// message.
		if (msg == null || msg.isEmpty()) d_errorLbl.setIcon(null);
		else d_errorLbl.setIcon(d_warnIcon);
		d_errorLbl.setText(msg);
	}

	/**
	 * Reads the name and description under their own short read lock. initData then takes a second
	 * lock for the shape data. With a null shape only the modified flag is reset.
	 */
	@Override
	public void init(VehicleShape dataObj) {
		if (dataObj != null) {
			// Get a quick read lock to load metadata
			MerlinData md = MerlinApp.getApp().getData();
			try (MerlinData.ReadLock lock = md.lockRead()) {
				d_name.setText(dataObj.getProperty(VehicleShape.PROP_NAME));
				d_desc.setText(dataObj.getProperty(VehicleShape.PROP_DESC));
			}
		}

		initData(dataObj);
		setModified(false);
	}

	/**
	 * Exposed method for accessing the "initData" portion of the init method. This
	 * allows for reloading a vehicle shape without affecting the metadata.
	 */
	public void initData(VehicleShape dataObj) {
		// Loads every editable field except the name and description, so a reload keeps the
		// metadata shown.
		if (dataObj != null) {
			// Get a quick read lock to load the shape data
			MerlinData md = MerlinApp.getApp().getData();
			try (MerlinData.ReadLock lock = md.lockRead()) {
				
				// Each setValue and load below may fire the change listeners set up in the
				// constructor, so the canvas and the error label follow the tables as they load.
				d_height.setValue(dataObj.getProperty(VehicleShape.PROP_HEIGHT));
				d_allowSideways.setSelected(dataObj.getProperty(VehicleShape.PROP_ALLOW_LATERAL));
				
				d_animTags.setValue(dataObj.getProperty(VehicleShape.PROP_ANIM_TAGS));


				IAvatar model = dataObj.getProperty(VehicleShape.PROP_MODEL);

				// Wrap the model in a single-entry urn
				IUrn<IAvatar> modelUrn = new Urn<>(model);
				d_model.setValue(Property.of(modelUrn));

				d_vehicleShapeEditor.load(dataObj.getProperty(VehicleShape.PROP_POINTS));
				d_attachedAgentsSpotsEditor.load(dataObj.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS));
				d_pivotEditor.setPoint(dataObj.getProperty(VehicleShape.PROP_PIVOT), 0);

				// Resetting to the default view first means the setVehicleShape and
				// setAttachedPositions calls that follow refit the zoom to the loaded shape.
				d_vehicleShapeView.clearAll(true);
				d_vehicleShapeView.setVehicleShape(d_vehicleShapeEditor.savePoints());
				d_vehicleShapeView.setAttachedPositions(d_attachedAgentsSpotsEditor.savePoints());



				// The offset is split into three unit values, one per axis field. commit joins
				// them back into one UnitPoint3D.
				UnitPoint3D offset = dataObj.getProperty(VehicleShape.PROP_OCCAVATAR_OFFSET);
				d_offsetx.setValue(offset.xu());
				d_offsety.setValue(offset.yu());
				d_offsetz.setValue(offset.zu());
				
				

				// A fresh history with empty stacks, so refreshButtons disables both buttons.
				d_undo = new VehicleShapeUndo();
				d_undo.refreshButtons();

				// Brings the area and the occupant count up to date for the loaded outline.
				refreshAreaAndOccCount();
			}
		}

		setModified(false);
	}

	/**
	 * Writes the form back through an AMerlinOp started by UIHook.run. setModified(false) and the
	 * return run right after UIHook.run.
	 */
	@Override
	public VehicleShape commit(VehicleShape dataObj) {
		if (dataObj != null) {
			AMerlinOp op = new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData md) {
					// The write lock covers both the undo snapshot and the property changes, so
					// the snapshot matches the state just before this edit.
					try (MerlinData.WriteLock lock = md.lockWrite()) {
						Undo.begin(Intl.intl("Edit Vehicle Shape"));
						// Must come before any setProperty call. The snapshot records the shape as
						// it was before the edit, which is the state that undo restores.
						insertUndoOp(md, dataObj);

						dataObj.setProperty(VehicleShape.PROP_DESC, d_desc.getText());
						dataObj.setProperty(VehicleShape.PROP_HEIGHT, d_height.getValue());

						dataObj.setProperty(VehicleShape.PROP_ALLOW_LATERAL, d_allowSideways.isSelected());

						dataObj.setProperty(VehicleShape.PROP_ANIM_TAGS, d_animTags.getValue());

						// getUnique fills this list, and only its first entry is stored.
						List<IAvatar> avatars = new ArrayList<>();

						//We already know only a single model can be selected.
						d_model.getValue().get().getUnique(avatars);
						assert(!avatars.isEmpty());
						IAvatar model = avatars.get(0);
						dataObj.setProperty(VehicleShape.PROP_MODEL, model);

						UnitDouble x = d_offsetx.getValue();
						UnitDouble y = d_offsety.getValue();
						UnitDouble z = d_offsetz.getValue();
						dataObj.setProperty(VehicleShape.PROP_OCCAVATAR_OFFSET, new UnitPoint3D(x, y, z));
						dataObj.setProperty(VehicleShape.PROP_POINTS, d_vehicleShapeEditor.savePolygon());
						dataObj.setProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS, d_attachedAgentsSpotsEditor.savePoints());

						// An empty pivot table falls back to the canvas pivot. That pivot is the
						// origin unless a pivot was set earlier.
						List<Point3d> pivot = d_pivotEditor.save();
						if (pivot.isEmpty()) pivot.add(d_vehicleShapeView.getPivot());
						dataObj.setProperty(VehicleShape.PROP_PIVOT, pivot.get(0));
						// Agents whose profile uses this shape refresh their properties from the
						// new values.
						updateAgents(getAgentsUsing(md, dataObj));

						Undo.end(MerlinApp.getApp().getData());
					}
				}
			};

			// Run operation
			UIHook.run(this, "VehicleShapesPanel.commit", op, 0);

		}

		setModified(false);
		return dataObj;
	}



	/**
	 * Records the shape's restore object together with the agents using the shape, so the undo
	 * entry can refresh those agents when it is performed. The agent list is fixed at this moment.
	 */
	private static void insertUndoOp(MerlinData md, VehicleShape shape) {
		Collection<EgressAgent> agents = getAgentsUsing(md, shape);
		Op op = new Op(shape, shape.getRestoreObj(), agents);
		Undo.insertEntry(md, op);
		updateAgents(agents);
	}

	private static void updateAgents(Collection<EgressAgent> agents) {
		for(EgressAgent a:agents) a.updateProps();
	}

	/**
	 * Global undo entry that restores the shape, then refreshes the agents recorded with it.
	 */
	public static class Op extends Undo.RestoreOp {
		private Collection<EgressAgent> d_agentsUsing;
		public Op(IRestorable shape, Object restoreObj, Collection<EgressAgent> agentsUsing) {
			super(shape, restoreObj);
			d_agentsUsing = agentsUsing;
		}

		@Override public Undo.RestoreOp perform() {
			// Performing the entry returns the object and memento for the opposite step. They are
			// wrapped in a new Op with the same agents, so redoing also refreshes them.
			Undo.RestoreOp op = super.perform();
			updateAgents(d_agentsUsing);
			return new Op(op.getObj(), op.getMomento(), d_agentsUsing);
		}

		@Override public String toString() {
			return "vehicle shape undo op";
		}

	}

	/**
	 * Walks every nested EgressAgent and keeps those whose profile refers to this exact shape
	 * instance (== comparison, not equals).
	 */
	private static Collection<EgressAgent> getAgentsUsing(MerlinData md, VehicleShape shape) {
		List<EgressAgent> agents = new ArrayList<>();
		for (EgressAgent agent: md.agents.getDeepMembers(EgressAgent.class)) {
			if(agent.getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE) == shape) {
				agents.add(agent);
			}
		}
		return agents;
	}


	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// Runs the inherited checks first. After that, only the error label from checkForErrors
		// decides the result, and any non-null text is shown in an error dialog.
		if (!super.validateData(showWarn, allowModify)) return false;
		if (d_errorLbl.getText() == null) return true;
		javax.swing.JOptionPane.showMessageDialog(this, d_errorLbl.getText(),
				Intl.intl("Invalid data"),
				javax.swing.JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * Finds closest edge polygon, and returns the distance and an integer vertex index (i) of the
	 * nearest edge polygon[i]-polygon[i+1]
	 * (cyclic order). Brute force approach 
	 */
	public static Pair<Double, Integer> findClosestEdge(Point3d[] polygon, Point3d point) {
		// Example: for the square (0,0),(1,0),(1,1),(0,1) and the point (0.5,-0.2), edge 0 is 0.2
		// away, closer than any other, so the result is (0.2, 0). The strict < keeps the lower
		// index on ties. An empty polygon returns (Double.MAX_VALUE, 0). A single vertex becomes a
		// segment of zero length, from that vertex to itself.
		double minDist = Double.MAX_VALUE;
		int minDistIndex = 0;

		for (int i = 0; i < polygon.length; i++) {
			int start = i;
			int end = (i + 1) % polygon.length;
			Point3d nearestPoint = Inter3D.nearestPointOnLineSeg(polygon[start], polygon[end], point);
			double distToSeg = nearestPoint.distance(point);
			if (distToSeg < minDist) {
				minDist = distToSeg;
				minDistIndex = i;
			}
		}
		return new Pair<>(minDist, minDistIndex);
	}

	//---------------------------------------------------------------
	private void refreshAreaAndOccCount() {
		// The area is in model units and is converted to the user's area unit for display. The
		// occupant count divides the model area by the area of a circle whose diameter is the
		// average default shoulder width in metres. Example: for a shoulder width of 0.5 m the
		// circle area is about 0.196, so an area of 1.0 gives 5.09, which rounds to 5.
		Point3d[] points = d_vehicleShapeEditor.savePoints();
		if (points != null) {
			double area = Util3D.simplePolygonArea(Arrays.asList(points));

			Unit au = MerlinApp.getApp().getUnitSystem().getArea();
			UnitDouble areaUD = UnitDouble.from(area, Geometry.AREA_UNIT, au);
			d_areaField.setValue(areaUD);

			OccProfile.Prop<OccProfile.OccShape> shapeProp = OccProfile.PROP_SHAPE;
			ICurve diamCurve = shapeProp.defVal.shoulderWidth;
			double diameter = diamCurve.getAvg().get(SI.METER);
			double occArea = Math.PI * Math.pow(diameter / 2., 2);

			int correspondingOccCount = (int) Math.round(area / occArea);
			d_corrOccField.setValue(correspondingOccCount);
		}
	}
	//---------------------------------------------------------------

	public class VehicleShape2DViewCanvas extends JComponent {
		private static final long serialVersionUID = -4686011813667920716L;
		/**
		 * Screen positions of the outline vertices, rebuilt from d_shapePointsOrig by
		 * recomputePoints. A selected SelectedPoint can share one of these Point3i objects.
		 */
		private Point3i[] d_shapePoints;
		private Point3i d_pivot;
		/**
		 * Screen position of the model origin. Panning moves it, and zooming moves it so the point
		 * under the cursor stays in place.
		 */
		private Point2d d_origin;

		private int d_viewSizeX = 450;
		private int d_viewSizeY = 450;

		/**
		 * Pixels per model length unit.
		 */
		public double d_zoom;
		/**
		 * True until the user pans or zooms. While true, data changes and resizes refit the zoom
		 * and centre the origin.
		 */
		private boolean d_isDefaultView = true;
		private Point3i[] d_attachedPositions;
		private Point3d d_mousePos;
		private guiPanel d_bottomPnl;
		private guiLabel d_mousePosLbl;
		private Point3d[] d_attachedPositionsOrig;
		private Point3d[] d_shapePointsOrig;
		private Point3d d_pivotOrig;
		private SelectedPoint d_selectedPoint;
		private SelectedPoint d_closestPoint;
		private boolean d_isDragging = false;
		/**
		 * Separator between the two coordinates in the position label. It is a comma, unless the
		 * locale's decimal mark is a comma, in which case a semicolon keeps the pair readable.
		 */
		private final char d_separator;

		private final float dash1[] = {3.0f};
		private final float dash2[] = {1.5f};
		private final BasicStroke d_dashedStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER, 10.0f, dash1, 0.0f);

		private final BasicStroke d_dottedStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER, 10.0f, dash2, 0.0f);

		private final BasicStroke d_fullStroke = new BasicStroke(2.0f);

		//2D view special parameter --------------------
		private double selectDistEps = 10.0;
		// ----------------------------------------------


		public VehicleShape2DViewCanvas() {
			// Sets up mouse handling, the bottom bar with the buttons and cursor position, and a
			// view centred on the model origin.
			setPreferredSize(new Dimension(d_viewSizeX, d_viewSizeY));
			setMinimumSize(new Dimension(d_viewSizeX, d_viewSizeY));

			VehicleMouseAdapter mouseAdapter = new VehicleMouseAdapter();
			addMouseListener(mouseAdapter);
			addMouseMotionListener(mouseAdapter);
			addMouseWheelListener(mouseAdapter);

			DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
			DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
			char localeSep = symbols.getDecimalSeparator();
			// Example: in a locale that writes 1,5 the label reads "(1,500; 2,000)" instead of
			// using a comma twice.
			d_separator = (localeSep != ',' ? ',' : ';');


			d_bottomPnl = new guiPanel();
			d_mousePosLbl = new guiLabel("");

			this.setLayout(new BorderLayout());
			d_bottomPnl.add(d_mousePosLbl, BorderLayout.AFTER_LINE_ENDS);
			guiPanel btnPnl = createBtnsPnl();
			d_bottomPnl.add(btnPnl, BorderLayout.BEFORE_LINE_BEGINS);
			d_bottomPnl.setBorder(BorderFactory.createLineBorder(Color.gray));
			add(d_bottomPnl, BorderLayout.PAGE_END);
			this.setBorder(BorderFactory.createLineBorder(Color.gray));
			setVisible(true);
			
			// The bottom panel has no size until it is laid out. The resize listener later
			// recomputes both view sizes from the real component size.
			d_viewSizeY -= d_bottomPnl.getSize().height;

			d_pivot = new Point3i(d_viewSizeX / 2, d_viewSizeY / 2, 0);
			d_origin = new Point2d(d_viewSizeX / 2, d_viewSizeY / 2);
			d_pivotOrig = new Point3d(0, 0, 0);
			addComponentListener(new VehicleShape2DViewListener());

		}

		/**
		 * Re-centres the origin, returns to the default view and refits the zoom to all points.
		 * The reset button passes false to keep the current selection; initData and undo/redo pass
		 * true.
		 */
		public void clearAll(boolean clearSelection) {
			d_origin = new Point2d(d_viewSizeX / 2, d_viewSizeY / 2);
			d_isDefaultView = true;
			if (clearSelection) clearSelection();
			computeZoom();
			recomputePoints();
		}


		/**
		 * An index past the end of its array clears the selection. Otherwise the stored point is
		 * the same object as the screen vertex, so a drag moves the drawn vertex directly.
		 */
		public void setSelectedPoint(int index, boolean isShapePoint) {
			Point3i p = null;
			if (isShapePoint && index < d_shapePoints.length) p = d_shapePoints[index];
			if (!isShapePoint && index < d_attachedPositions.length) p = d_attachedPositions[index];

			if (p == null) {
				clearSelection();
				return;
			}

			d_selectedPoint = new SelectedPoint(p, isShapePoint, !isShapePoint, false, 0, index);
			repaint();
		}

		/**
		 * Draws in this order: background, axes, pivot, outline, fill, attached occupants, then
		 * the selection and hover markers, so the later layers are drawn on top.
		 */
		@Override
		protected void paintComponent(Graphics g) {
			//2D view special parameters------------
			final float circleAlpha = 0.15f;
			// --------------------------------------
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			g2.setColor(Color.white);
			// Only the area above the bottom bar is filled, because d_viewSizeY excludes the bar's
			// height.
			g2.fillRect(0, 0, d_viewSizeX, d_viewSizeY);

			//Draw main area ----------------------------------------------------------------------
			//center axes
			g2.setColor(Color.gray);
			g2.setStroke(d_dashedStroke);
			g2.drawLine(0, d_pivot.y, d_viewSizeX, d_pivot.y);
			g2.drawLine(d_pivot.x, 0, d_pivot.x, d_viewSizeY);
			// Dotted axes through the model origin are added only when the pivot is drawn more
			// than 0.1 px away from it. The dashed axes always pass through the pivot.
			if (d_origin.distance(new Point2d(d_pivot.x, d_pivot.y)) > 0.1) {
				g2.setColor(Color.gray);
				g2.setStroke(d_dottedStroke);
				g2.drawLine(0, (int) (d_origin.y), d_viewSizeX, (int) (d_origin.y));
				g2.drawLine((int) (d_origin.x), 0, (int) (d_origin.x), d_viewSizeY);
			}
			//pivot point
			g2.setColor(Color.red);
			g2.setStroke(d_fullStroke);
			g2.drawOval(d_pivot.x - 1, d_pivot.y - 1, 2, 2);
			// Arrow pointing along the screen's +x direction from the pivot.
			g2.drawLine(d_pivot.x, d_pivot.y, d_pivot.x + 30, d_pivot.y);
			Polygon tr = new Polygon();
			tr.addPoint(d_pivot.x + 35, d_pivot.y);
			tr.addPoint(d_pivot.x + 30, d_pivot.y + 4);
			tr.addPoint(d_pivot.x + 30, d_pivot.y - 4);
			g2.drawPolygon(tr);
			g2.fillPolygon(tr);

			//shape
			g2.setColor(Color.black);
			// The loop draws edges i to i+1 and dots for every vertex but the last. The closing
			// edge and the last dot are drawn separately below.
			for (int i = 0; i < d_shapePoints.length - 1; i++) {
				g2.drawLine(d_shapePoints[i].x, d_shapePoints[i].y, d_shapePoints[i + 1].x, d_shapePoints[i + 1].y);
				drawPoint(g2, d_shapePoints[i].x, d_shapePoints[i].y, Color.blue);
			}
			if (d_shapePoints.length > 1) {
				g2.drawLine(d_shapePoints[d_shapePoints.length - 1].x, d_shapePoints[d_shapePoints.length - 1].y,
						d_shapePoints[0].x, d_shapePoints[0].y);
			}
			if (d_shapePoints.length > 0) {
				drawPoint(g2, d_shapePoints[d_shapePoints.length - 1].x, d_shapePoints[d_shapePoints.length - 1].y, Color.blue);
			}

			//shape fill
			Polygon shapePol = new Polygon();
			for (int i = 0; i < d_shapePoints.length; i++) {
				shapePol.addPoint(d_shapePoints[i].x, d_shapePoints[i].y);
			}

			g2.setColor(new Color(1, 0, 0, circleAlpha));
			g2.fillPolygon(shapePol);

			//attached agents' spots
			int occRad = (int) (0.5 * d_zoom / 2.0);
			for (int i = 0; i < d_attachedPositions.length; i++) {
				g2.setColor(Color.blue);
				g2.drawOval(d_attachedPositions[i].x - occRad, d_attachedPositions[i].y - occRad, 2 * occRad, 2 * occRad);
				drawPoint(g2, d_attachedPositions[i].x, d_attachedPositions[i].y, Color.blue);
				g2.setColor(new Color(0, 0, 1, circleAlpha));
				g2.fillOval(d_attachedPositions[i].x - occRad, d_attachedPositions[i].y - occRad, 2 * occRad, 2 * occRad);
			}

			//Point selection drawing-------------------------------------------------------------
			if (d_selectedPoint != null) {

				drawPoint(g2, d_selectedPoint.d_point.x, d_selectedPoint.d_point.y, Color.yellow);
			}
			// The hover marker is hidden during a drag so it does not flicker around the moving
			// point.
			if (d_closestPoint != null && !d_isDragging) {

				drawPoint(g2, d_closestPoint.d_point.x, d_closestPoint.d_point.y, Color.orange);
			}

			//Bottom panel drawing----------------------------------------------------------------
			if (d_mousePos != null) d_mousePosLbl.setText(format(d_mousePos));
			else d_mousePosLbl.setText(" ");

			super.paintComponent(g2);
		}

		/**
		 * Restores the caller's colour so the drawing steps that follow are not affected.
		 */
		private void drawPoint(Graphics2D g2, int x, int y, Color color) {
			Color origColor = g2.getColor();
			g2.setColor(color);
			int pointRad = 2;
			g2.drawOval(x - pointRad, y - pointRad, 2 * pointRad, 2 * pointRad);
			g2.fillOval(x - pointRad, y - pointRad, 2 * pointRad, 2 * pointRad);

			g2.setColor(origColor);
		}

		/**
		 * A null array is ignored and the previous outline stays. The selection is cleared because
		 * the vertex indices may no longer match.
		 */
		public void setVehicleShape(Point3d[] shapePoints) {
			if (shapePoints == null) return;
			d_shapePointsOrig = shapePoints;
			if (d_isDefaultView) computeZoom();
			clearSelection();
			recomputePoints();
		}



		public void setAttachedPositions(Point3d[] attachedPositions) {
			if (attachedPositions == null) return;
			d_attachedPositionsOrig = attachedPositions;
			if (d_isDefaultView) computeZoom();
			clearSelection();
			recomputePoints();
		}

		public void setPivot(Point3d pivot) {
			// Unlike the other two setters, this one has no null check.
			d_pivotOrig = pivot;
			if (d_isDefaultView) computeZoom();
			clearSelection();
			recomputePoints();
		}

		public Point3d[] getVehicleShape() {
			return d_shapePointsOrig;
		}

		public Point3d[] getAttachedPositions() {
			return d_attachedPositionsOrig;
		}

		public Point3d getPivot() {
			return d_pivotOrig;
		}

		/**
		 * Rebuilds all screen arrays from the model copies. The array objects change, so the
		 * selection and hover markers are pointed back at the new elements by their stored index.
		 */
		private void recomputePoints() {
			if (d_shapePointsOrig != null) {
				d_shapePoints = new Point3i[d_shapePointsOrig.length];
				for (int i = 0; i < d_shapePoints.length; i++) {
					d_shapePoints[i] = convertToGraphicsCoord(d_shapePointsOrig[i]);
				}
			}
			if (d_attachedPositionsOrig != null) {
				d_attachedPositions = new Point3i[d_attachedPositionsOrig.length];
				for (int i = 0; i < d_attachedPositionsOrig.length; i++) {
					d_attachedPositions[i] = convertToGraphicsCoord(d_attachedPositionsOrig[i]);
				}
			}
			d_pivot = convertToGraphicsCoord(d_pivotOrig);

			if (d_selectedPoint != null) {
				d_selectedPoint.d_point = d_selectedPoint.d_isSelectedPivot ? d_pivot
						: d_selectedPoint.d_isSelectedShapePoint ?
						d_shapePoints[d_selectedPoint.d_index] : d_attachedPositions[d_selectedPoint.d_index];
			}
			if (d_closestPoint != null) {
				d_closestPoint.d_point = d_closestPoint.d_isSelectedPivot ? d_pivot
						: d_closestPoint.d_isSelectedShapePoint ?
						d_shapePoints[d_closestPoint.d_index] : d_attachedPositions[d_closestPoint.d_index];
			}

			repaint();
		}

		private void clearSelection() {
			d_selectedPoint = null;
			d_closestPoint = null;
			repaint();
		}

		/**
		 * Fits the zoom so the outline, attached positions and pivot fit around the centred
		 * origin. Example: for a 450×420 view (ratio about 1.07) and points reaching ±1 in x and
		 * ±0.5 in y, 1 > 0.5×1.07, so zoom = 450/(2×1×1.5) = 150 px per unit. The farthest point
		 * then sits at two thirds of the half-width.
		 */
		private void computeZoom() {

			// The pivot array is always there, so the combined array has at least one element.
			Point3d[] points = concat(concat(d_shapePointsOrig, d_attachedPositionsOrig),
					new Point3d[] {d_pivotOrig});
			
			if(points == null) return;
			
			if (points.length == 0) return;
			double miny = Double.MAX_VALUE;
			double minx = Double.MAX_VALUE;
			double maxy = -Double.MAX_VALUE;
			double maxx = -Double.MAX_VALUE;
			for (int i = 0; i < points.length; i++) {
				if (points[i].x < minx) minx = points[i].x;
				if (points[i].x > maxx) maxx = points[i].x;
				if (points[i].y < miny) miny = points[i].y;
				if (points[i].y > maxy) maxy = points[i].y;
			}

			//largest distance from the origin along each axis
			double maxxDist = Math.max(Math.abs(maxx), Math.abs(minx));
			double maxyDist = Math.max(Math.abs(maxy), Math.abs(miny));

			d_isDefaultView = true;
			double sizeRatio = (double) d_viewSizeX / d_viewSizeY;
			if (maxxDist > maxyDist * sizeRatio) {
				double maxLength = 2 * maxxDist;
				
				double coef = 1.5;
				d_zoom = (double) d_viewSizeX / (maxLength * coef);
			} else {
				double maxLength = 2 * maxyDist;
				double coef = 1.5;
				d_zoom = (double) d_viewSizeY / (maxLength * coef);
			}
		}


		/**
		 * When one side is null the other array itself is returned, not a copy.
		 */
		public Point3d[] concat(Point3d[] first, Point3d[] second) {
			if(first == null) return second;
			if(second == null) return first;
			
			Point3d[] result = Arrays.copyOf(first, first.length + second.length);
			System.arraycopy(second, 0, result, first.length, second.length);
			return result;
		}

		
		/**
		 * Screen y grows downward and model y grows upward, so y is negated. Example: with origin
		 * (225,210) and zoom 150, pixel (375,60) maps to (1,1).
		 */
		private Point3d convertToModelCoord(int coordX, int coordY) {
			return new Point3d((coordX - d_origin.x) / d_zoom, -(coordY - d_origin.y) / d_zoom, 0);
		}

	
		/**
		 * Inverse of convertToModelCoord. The results are truncated to whole pixels.
		 */
		private Point3i convertToGraphicsCoord(Point3d point) {
			return new Point3i((int) (d_origin.x + d_zoom * point.x), (int) (d_origin.y - d_zoom * point.y), 0);
		}

		/**
		 * Shows the coordinates in the user's length unit with three decimals, followed by the
		 * unit's name.
		 */
		private String format(Point3d point) {
			Unit lu = MerlinApp.getApp().getUnitSystem().getLength();
			double x = UnitDouble.from(point.x, Geometry.LENGTH_UNIT, lu).getRawValue();
			double y = UnitDouble.from(point.y, Geometry.LENGTH_UNIT, lu).getRawValue();
			int precision = 3;
			return "(" + Global.format(x, precision) + d_separator
					+ " " + Global.format(y, precision) + ") " + lu + " ";
		}

		/**
		 * Undo and redo act through d_undo. Reset refits the view but keeps the current selection.
		 */
		private guiPanel createBtnsPnl() {

			int btnSize = 24;
			JButton undoBtn = d_undoBtn = new JButton();
			d_undoBtn.setIcon(ICON_UNDO);
			d_undoBtn.setPreferredSize(new Dimension(btnSize, btnSize));
			d_undoBtn.addActionListener(e -> d_undo.performUndo());

			JButton redoBtn = d_redoBtn = new JButton();
			d_redoBtn.setIcon(ICON_REDO);
			d_redoBtn.setPreferredSize(new Dimension(btnSize, btnSize));
			d_redoBtn.addActionListener(e -> d_undo.performRedo());

			JButton resetBtn = new JButton();

			resetBtn.addActionListener(e -> clearAll(false));
			resetBtn.setIcon(thunderheadeng.gui.guiUtil.loadTeciIcon("ZoomFit16.gif"));
			resetBtn.setPreferredSize(new Dimension(btnSize, btnSize));
			resetBtn.setToolTipText(Intl.intl("Reset View"));
			// Not focusable, so clicking reset does not take keyboard focus.
			resetBtn.setFocusable(false);


			guiPanel btnPnl = new guiPanel(new FlowLayout(FlowLayout.LEFT, 1, 3));

			btnPnl.add(undoBtn);
			btnPnl.add(redoBtn);
			btnPnl.add(resetBtn);
			btnPnl.setPreferredSize(new Dimension(90, 30));
			btnPnl.setMinimumSize(btnPnl.getPreferredSize());
			return btnPnl;
		}

		/**
		 * Handles selection, point drags, panning, wheel zoom and the popup menu on the canvas.
		 */
		private class VehicleMouseAdapter extends MouseAdapter {
			/**
			 * Last mouse position, used to turn drag events into pan offsets.
			 */
			private Point d_dragPoint;

			@Override
			public void mousePressed(MouseEvent e) {
				// Popup triggers are checked on both press and release, because platforms differ
				// in which event opens the popup.
				if (e.isPopupTrigger()) showMenu(e);
				else {
					select(e.getPoint());
					d_dragPoint = e.getPoint();
				}
			}


			/**
			 * Copies a canvas selection into the matching table row. The row's selection listener
			 * then calls setSelectedPoint with the same index.
			 */
			private void select(Point point) {
				clearSelection();

				d_selectedPoint = findSelected(point);
				if (d_selectedPoint != null) {
					d_vehicleShapeEditor.clearSelection();
					d_attachedAgentsSpotsEditor.clearSelection();

					if (d_selectedPoint.d_isSelectedShapePoint) d_vehicleShapeEditor.selectRow(d_selectedPoint.d_index);
					if (d_selectedPoint.d_isSelectedAttachedPosPoint) d_attachedAgentsSpotsEditor.selectRow(d_selectedPoint.d_index);
				}

				repaint();
			}

		
			/**
			 * Gathers every vertex, attached position and the pivot within selectDistEps pixels,
			 * ordered by distance. poll returns the nearest, or null when none is close enough.
			 * The pivot candidate gets index 0 and a copied point.
			 */
			private SelectedPoint findSelected(Point point) {
				PriorityQueue<SelectedPoint> closePoints = new PriorityQueue<>();

				for (int i = 0; i < d_shapePoints.length; i++) {
					double dist = distance(d_shapePoints[i], point);
					if (dist < selectDistEps) closePoints.add(new SelectedPoint(d_shapePoints[i], true, false, false, dist, i));
				}
				for (int i = 0; i < d_attachedPositions.length; i++) {
					double dist = distance(d_attachedPositions[i], point);
					if (dist < selectDistEps) closePoints.add(new SelectedPoint(d_attachedPositions[i], false, true, false, dist, i));
				}

				//pivot
				Point3i centerP = new Point3i(d_pivot.x, d_pivot.y, 0);
				double dist = distance(centerP, point);
				if (dist < selectDistEps) closePoints.add(new SelectedPoint(centerP, false, false, true, dist, 0));

				return closePoints.poll();
			}

			private double distance(Point3i point1, Point point2) {
				return Math.sqrt(Math.pow(point1.x - point2.x, 2) + Math.pow(point1.y - point2.y, 2));
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				} else {
					// A release without a drag re-selects at the release point.
					if (!d_isDragging) select(e.getPoint());
					else {
						if (d_selectedPoint != null) {
							// The snapshot is taken before the table is changed, so undo brings
							// back the point's position from before the drag.
							d_undo.createUndo(Intl.intl("Move point"), true);
							Point3d newPoint = convertToModelCoord(d_selectedPoint.d_point.x, d_selectedPoint.d_point.y);

							// Writing to a table fires its listener, which calls a canvas setter
							// and clears the selection. The copy made here is restored after the
							// write so the moved point stays selected.
							SelectedPoint tempPoint = new SelectedPoint(d_selectedPoint);
							
							if (d_selectedPoint.d_isSelectedShapePoint) {
									d_vehicleShapeEditor.setPoint(newPoint, d_selectedPoint.d_index);
							} else if (d_selectedPoint.d_isSelectedAttachedPosPoint) {
								d_attachedAgentsSpotsEditor.setPoint(newPoint, d_selectedPoint.d_index);
							}else if (d_selectedPoint.d_isSelectedPivot) {
								d_pivotEditor.setPoint(newPoint, 0);
							}
							d_selectedPoint = tempPoint;
							// Snaps the marker to the whole-pixel position that matches the stored
							// model point.
							d_selectedPoint.d_point = convertToGraphicsCoord(newPoint);
							
						}
						d_isDragging = false;
					}
				}
			}

			private void showMenu(MouseEvent e) {
				VehiclePopUpMenu menu = new VehiclePopUpMenu(e.getPoint(), d_selectedPoint);
				menu.show(e.getComponent(), e.getX(), e.getY());
			}


			@Override
			public void mouseMoved(MouseEvent e) {
				d_mousePos = convertToModelCoord(e.getX(), e.getY());
				setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));

				d_closestPoint = findSelected(e.getPoint());
				repaint();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				// A drag that starts on no point tries to select under the cursor. If nothing is
				// there, the drag pans the view.
				if (d_selectedPoint == null) select(e.getPoint());

				if (d_selectedPoint == null && d_dragPoint != null) {
					setCursor(new Cursor(Cursor.MOVE_CURSOR)); 

					int xMoved = e.getX() - (int) d_dragPoint.getX();
					int yMoved = e.getY() - (int) d_dragPoint.getY();

					d_dragPoint = e.getPoint();

					// Example: dragging from (100,100) to (110,95) shifts the origin by (10,-5)
					// and leaves the default view.
					d_origin.x += (double) (xMoved);
					d_origin.y += (double) (yMoved);

					d_isDefaultView = false;
					recomputePoints();
				} else if (d_selectedPoint != null) {
					// For an outline vertex or attached position this Point3i is the drawn one, so
					// the point moves on screen at once. The model is only updated on release.
					d_selectedPoint.d_point.x = e.getX();
					d_selectedPoint.d_point.y = e.getY();
					if (d_selectedPoint.d_isSelectedPivot) { // dragging the pivot also moves the drawn pivot
						d_pivot.x = e.getX();
						d_pivot.y = e.getY();
					}
					d_isDragging = true;
				}
				// Updates the position label and the hover marker during the drag too.
				mouseMoved(e);
				repaint();
				super.mouseDragged(e);
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				Point3d mouseOld = convertToModelCoord(e.getPoint().x, e.getPoint().y);

				int clickCount = e.getWheelRotation();
				// Each notch changes the zoom by 10% of its current value, and rotating away from
				// the user zooms in. Example: zoom 100 with rotation -1 becomes 110.
				double increment = -0.1 * clickCount * d_zoom;
				d_zoom += increment;
				

				Point3d mouseNew = convertToModelCoord(e.getPoint().x, e.getPoint().y);

				// Moves the origin so the model point under the cursor stays put. Example: origin
				// x 200, cursor x 300, zoom 100 to 110: the new origin is 200 + 100×(1−1.1) = 190,
				// and both (300−200)/100 and (300−190)/110 equal 1.
				Point3i moveTo = convertToGraphicsCoord(new Point3d(mouseNew.x - mouseOld.x, mouseNew.y - mouseOld.y, 0));

				d_origin.x = (double) moveTo.x;
				d_origin.y = (double) moveTo.y;

				d_isDefaultView = false;
				recomputePoints();

				super.mouseWheelMoved(e);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// Clears the position label when the cursor leaves the canvas.
				d_mousePos = null;
				d_mousePosLbl.setText(null);
				super.mouseExited(e);
			}
		}

		/**
		 * Context menu with actions to add a vertex, add an attached position, or delete the
		 * selected or hovered point.
		 */
		private class VehiclePopUpMenu extends JPopupMenu {
			private static final long serialVersionUID = -7675816130834243468L;
			private JMenuItem d_addAttachedAgent, d_addPoint, d_deletePoint;
			/**
			 * Screen position where the menu was opened. New points are placed here.
			 */
			private Point d_point;

			private final String addAttachedStr = Intl.intl("Add a position of an attached occupant");
			private final String deletePointStr = Intl.intl("Delete point");
			private final String addPointStr = Intl.intl("Add a point to the shape");


			public VehiclePopUpMenu(Point point, SelectedPoint selectedPoint) {
				d_point = point;

				d_addPoint = new JMenuItem(addPointStr);

				d_addAttachedAgent = new JMenuItem(addAttachedStr);
				d_deletePoint = new JMenuItem(deletePointStr);

				d_addPoint.addActionListener(e -> {
					d_undo.createUndo(addPointStr, true);

					Point3d point1 = convertToModelCoord(d_point.x, d_point.y);

					// An empty outline gets the point as its first vertex.
					if (d_shapePointsOrig.length == 0) {
						d_vehicleShapeEditor.addPoint(point1, 0);
						return;
					}

					Pair<Double, Integer> closest = findClosestEdge(d_shapePointsOrig, point1);
					
					// Inserts right after the first vertex of the nearest edge, so the new point
					// lies between that edge's two ends. Example: for four vertices, a click near
					// the closing edge from 3 to 0 inserts at index 4, between vertex 3 and vertex
					// 0 in cyclic order.
					d_vehicleShapeEditor.addPoint(point1, closest.v2 + 1);

				});

				d_addAttachedAgent.addActionListener(e -> {
					d_undo.createUndo(addAttachedStr, true);
					Point3d point1 = convertToModelCoord(d_point.x, d_point.y);
					d_attachedAgentsSpotsEditor.addPoint(point1);
				});

				d_deletePoint.addActionListener(e -> {
					// Deletes the selected point if there is one, otherwise the hovered one. The
					// pivot has neither flag, so it is never removed.
					SelectedPoint toRemove = (d_selectedPoint != null ? d_selectedPoint : d_closestPoint);
					if (toRemove == null) return;

					d_undo.createUndo(deletePointStr, true);

					if (toRemove.d_isSelectedAttachedPosPoint) d_attachedAgentsSpotsEditor.removePoint(toRemove.d_index);
					if (toRemove.d_isSelectedShapePoint) d_vehicleShapeEditor.removePoint(toRemove.d_index);

					clearSelection();
					d_vehicleShapeEditor.clearSelection();
					d_attachedAgentsSpotsEditor.clearSelection();
				});


				// The delete item only appears when an outline vertex or attached position was
				// selected as the menu opened.
				if (selectedPoint != null && (selectedPoint.d_isSelectedShapePoint || selectedPoint.d_isSelectedAttachedPosPoint)) {
					add(d_deletePoint);
					addSeparator();

				}
				add(d_addAttachedAgent);
				add(d_addPoint);
			}
		}

		/**
		 * Keeps the view sizes in step with the component. The view refits only in the default
		 * view, so a user's pan and zoom survive resizing.
		 */
		public class VehicleShape2DViewListener implements ComponentListener {
			@Override public void componentHidden(ComponentEvent e) {
			}
			@Override public void componentMoved(ComponentEvent e) {
			}
			@Override public void componentResized(ComponentEvent e) {
				d_viewSizeX = e.getComponent().getWidth();
				// Subtracts the bottom bar so the drawing area ends above it.
				d_viewSizeY = e.getComponent().getHeight() - d_bottomPnl.getSize().height;

				if (d_isDefaultView) clearAll(false);
			}
			@Override public void componentShown(ComponentEvent e) {
				componentResized(e);
			}
		}
	}

	/**
	 * A pick result. It records which set the point belongs to, its index in that set, and its
	 * distance from the cursor for ordering. Every place that builds one sets exactly one of the
	 * three flags.
	 */
	public class SelectedPoint implements Comparable<Object> {
		private Point3i d_point;
		private boolean d_isSelectedShapePoint;
		private boolean d_isSelectedAttachedPosPoint;
		private double d_dist;
		private int d_index;
		private boolean d_isSelectedPivot;


		public SelectedPoint(Point3i point, boolean isSelectedShapePoint, boolean isSelectedAttachPosPoint,
				boolean isSelectedPivot, double dist, int index) {
			d_point = point;
			d_isSelectedShapePoint = isSelectedShapePoint;
			d_isSelectedAttachedPosPoint = isSelectedAttachPosPoint;
			d_isSelectedPivot = isSelectedPivot;
			d_dist = dist;
			d_index = index;
		}

		public SelectedPoint(SelectedPoint selectedPoint) {
			// Copies the Point3i so the copy no longer moves with the canvas array element.
			this.d_point = new Point3i(selectedPoint.d_point);
			d_isSelectedShapePoint = selectedPoint.d_isSelectedShapePoint;
			d_isSelectedAttachedPosPoint = selectedPoint.d_isSelectedAttachedPosPoint;
			d_isSelectedPivot = selectedPoint.d_isSelectedPivot;
			d_dist = selectedPoint.d_dist;
			d_index = selectedPoint.d_index;
		}

		@Override
		public int compareTo(Object obj) {
			// Non-SelectedPoint objects compare as equal. Otherwise the order is by distance, with
			// the difference reduced to its sign.
			if (!(obj instanceof SelectedPoint)) return 0;
			SelectedPoint other = (SelectedPoint) obj;

			return (int) Math.signum(d_dist - other.d_dist);
		}
	}

	/**
	 * Undo history local to the panel, separate from the global Undo. It keeps snapshots of the
	 * three point sets in two stacks with capacity 10.
	 */
	public class VehicleShapeUndo {
		private static final int STACK_SIZE  = 10;
		private final BoundedStack<VehicleShapeUndoItem> STACK_UNDO = new BoundedStack<>(STACK_SIZE);
		private final BoundedStack<VehicleShapeUndoItem> STACK_REDO = new BoundedStack<>(STACK_SIZE);
		private final String undoText = Intl.intl("Undo");
		private final String redoText = Intl.intl("Redo");

		/**
		 * Snapshots the current canvas points before a change. New edits pass clearRedo=true to
		 * drop the redo stack. performRedo passes false so the redo stack survives the redo.
		 */
		public void createUndo(String text, boolean clearRedo) {
			VehicleShapeUndoItem undoItem = new VehicleShapeUndoItem(
					d_vehicleShapeView.getVehicleShape(),
					d_vehicleShapeView.getAttachedPositions(),
					d_vehicleShapeView.getPivot(),
					text);

			STACK_UNDO.push(undoItem);
			if (clearRedo) STACK_REDO.clear();
			refreshButtons();
		}

		/**
		 * Saves the current state as redo, then loads the snapshot into the tables. The table
		 * listeners push it into the canvas. clearAll(true) then resets the view and selection.
		 */
		public void performUndo() {
			if (STACK_UNDO.size() == 0) return;
			VehicleShapeUndoItem undoItem = STACK_UNDO.pop();

			createRedo(undoItem.getText());

			d_vehicleShapeEditor.load(undoItem.vehicleShape);
			d_attachedAgentsSpotsEditor.load(undoItem.attachedAgentsPositions);
			d_pivotEditor.setPoint(undoItem.pivot, 0);

			d_vehicleShapeView.clearAll(true);

			refreshButtons();
		}

		private void createRedo(String text) {
			VehicleShapeUndoItem undoItem = new VehicleShapeUndoItem(
					d_vehicleShapeView.getVehicleShape(),
					d_vehicleShapeView.getAttachedPositions(),
					d_vehicleShapeView.getPivot(),
					text);

			STACK_REDO.push(undoItem);
			refreshButtons();

		}

		/**
		 * Mirror of performUndo: saves the current state as an undo entry without clearing redo,
		 * then loads the popped snapshot.
		 */
		public void performRedo() {
			if (STACK_REDO.size() == 0) return;
			VehicleShapeUndoItem undoItem = STACK_REDO.pop();

			createUndo(undoItem.getText(), false);

			d_vehicleShapeEditor.load(undoItem.vehicleShape);
			d_attachedAgentsSpotsEditor.load(undoItem.attachedAgentsPositions);
			d_pivotEditor.setPoint(undoItem.pivot, 0);

			d_vehicleShapeView.clearAll(true);

			refreshButtons();
		}

		/**
		 * Label of the next undo step, or empty when there is none.
		 */
		public String getUndoText() {
			if (STACK_UNDO.size() == 0) return "";
			return STACK_UNDO.peek().getText();
		}

		/**
		 * Disables each button when its stack is empty. Otherwise it shows the text of the step on
		 * top of the stack in the tooltip.
		 */
		public void refreshButtons() {

			if (STACK_UNDO.size() == 0) {
				d_undoBtn.setToolTipText(null);
				d_undoBtn.setEnabled(false);
			} else {
				d_undoBtn.setToolTipText(undoText + " " + STACK_UNDO.peek().getText());
				d_undoBtn.setEnabled(true);
			}

			if (STACK_REDO.size() == 0) {
				d_redoBtn.setToolTipText(null);
				d_redoBtn.setEnabled(false);
			} else {
				d_redoBtn.setToolTipText(redoText + " " + STACK_REDO.peek().getText());
				d_redoBtn.setEnabled(true);
			}
		}
	}

	/**
	 * A snapshot of the outline, attached positions and pivot, with a label for the buttons'
	 * tooltips.
	 */
	public class VehicleShapeUndoItem {
		private Point3d[] vehicleShape;
		private Point3d[] attachedAgentsPositions;
		private Point3d pivot;
		private String d_text;

		public VehicleShapeUndoItem(Point3d[] vehicleShape, Point3d[] attachedAgentsPositions, Point3d pivot, String text) {
			// Deep copies keep the snapshot unchanged by later edits to the arrays or to the
			// Point3d objects it was taken from.
			this.vehicleShape = clone(vehicleShape);
			this.attachedAgentsPositions = clone(attachedAgentsPositions);
			this.pivot = new Point3d(pivot);
			this.d_text = text;
		}

		private Point3d[] clone(Point3d[] input) {
			// A null array stays null in the snapshot.
			if (input == null) {
				return null;
			}
			Point3d[] output = new Point3d[input.length];
			for (int i = 0; i < input.length; i++) {
				output[i] = new Point3d(input[i]);
			}
			return output;

		}

		public String getText() {
			return d_text;
		}
	}


}
