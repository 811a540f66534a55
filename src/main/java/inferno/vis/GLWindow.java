/*
 * Builds the Swing frame around an OpenGL view of a running simulation Engine. The frame holds
 * toolbars of display-filter toggles and path-debug stepping, a control panel to pause, step, slow
 * down and pick an occupant, and tabbed tables that list the fields of the selected agent and of
 * model objects. The constructor creates the GLView first, because the FilterAction entries built
 * right after it register their filters on that view. It then lays out the toolbars, control panel
 * and tables. render(objs) is the per-frame entry: it hands the objects to the view and refreshes
 * the tables from d_selectedAgent, which the select-occupant button sets through updateTables.
 */
package inferno.vis;

import inferno.data2.ANode;
import inferno.data2.Occupant;
import inferno.data2.QBaseQueue;
import inferno.elevator.Elevator;
import inferno.geom.VorDensityField;
import inferno.sim.AgentVehicle;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.OccAgent;
import inferno.sim.Param;
import inferno.sim.steering.inverse.LaneBehavior;
import inferno.vis.rend.RendAgentVehicle;
import inferno.vis.rend.RendAttractor;
import inferno.vis.rend.RendMeshTri;
import inferno.vis.rend.RendNode;
import inferno.vis.rend.RendOccAgent;
import inferno.vis.rend.RendOccSource;
import inferno.vis.rend.RendOccTarget;
import inferno.vis.rend.RendVertex;
import inferno.vis.rend.RendVorDensityField;
import inferno.vis.rend.RendWingedEdge;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.PixelFormat;

import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/** OpenGL Window
 *
 *
 */
public class GLWindow extends guiFrame{

	private static final long serialVersionUID = 1L;

	private final GLView d_glView;
	/**
	 * Read only by createActionToolBar, which ignores any entry that is not a String, null or
	 * BoolAction; the array is filled once in the constructor and never changed.
	 */
	private final Object[] d_filters;
	private final Engine d_engine;
	
	private PropertiesTableAllFields d_propertiesTableOccupants;
	/**
	 * Last agent passed to updateTables; render passes it back in every frame so the tables keep
	 * refreshing without a new selection, and null clears the agent-specific tables.
	 */
	private OccAgent d_selectedAgent;
    private JLabel d_simTimeLabel;
    private PropertiesTableGlobal d_propertiesTableGlobal;
    private JButton d_pausePlayButton;
    private PropertiesTableAllFields d_propertiesTableNode;
    private PropertiesTableAllFields d_propertiesTableElevator;
    private PropertiesTableAllFields d_propertiesTableSubUnits;
	private NavigateMeshTable d_navigateMeshTable;
	private NavigateMeshTable d_navigateMeshTableMaxSpeeds;
	private LocallyQuickestTable d_locallyQuickestTable;
	private LocallyQuickestDoorsTable d_locallyQuickestDoorsTable;
	private PropertiesTableAllFields d_laneBehaviorTable;
	private guiLabel d_nameLbl;
	private JLabel cursorXLabel;
	private JLabel cursorYLabel;
	private PropertiesTableAllFields d_vehicleAgentTable;
	private PropertiesTableAllFields d_assistedEvacClientTable;
	private CalculatedTable d_calcTable;
	
    /**
     * Package-private; updateTables reads their current selection on each refresh to fill the node
     * and elevator tables.
     */
    SelectionTablePanel d_elevatorPane;
    SelectionTablePanel d_nodePane;

	/**
	 * Order matters: the view must exist before the filter list, because FilterAction constructors
	 * reach d_glView, and the filter list must exist before createActionToolBar reads it.
	 */
	public GLWindow(String frmTitle, Engine engine){
		super(frmTitle);
		d_engine = engine;
		
		try {
			// The view uses the first screen device and a default PixelFormat; an LWJGLException
			// is rethrown unchecked and keeps only its message.
			d_glView = new GLView(getGD(), getPF(), engine);
			// Five density-field filter types get always-false predicates before any toolbar
			// exists, so these layers start set by this code rather than by a button.
			d_glView.getFilters().registerFilter(RendVorDensityField.DENSITY_SUBSAMPLE.class, Predicates.alwaysFalse());
			d_glView.getFilters().registerFilter(RendVorDensityField.DENSITY_TRIANGLES.class, Predicates.alwaysFalse());
			d_glView.getFilters().registerFilter(RendVorDensityField.DENSITY_VOR.class, Predicates.alwaysFalse());
			
			d_glView.getFilters().registerFilter(RendVorDensityField.TRI_OUTLINE_FILTER.class, Predicates.alwaysFalse());
			d_glView.getFilters().registerFilter(RendVorDensityField.VOR_OUTLINE_FILTER.class, Predicates.alwaysFalse());
		} catch (LWJGLException e) {
			throw new RuntimeException(e.getMessage());
		}
		
		// Labels start a group, a single null adds a separator, two nulls start a new toolbar
		List<Object> filtersBuilder = new ArrayList<>();
		// Each FilterAction whose initShow is false registers its filter on d_glView while this
		// list is built, so the view starts out matching the unpressed buttons.
		filtersBuilder.addAll(Arrays.asList(
				"Mesh:",
					new FilterAction("Verts", RendVertex.VISIBLE.class, true),
					new FilterAction("Tris", RendWingedEdge.TRI_OUTLINE_FILTER.class, false),
					new FilterAction("Animate", GLView.ANIMATION_FILTER.class, false),
					new FilterAction("Traversable Edges", RendWingedEdge.TRAVERSABLE_EDGE_FILTER.class, false),
					new FilterAction("Trimmed Edges", RendWingedEdge.TRIMMED_EDGE_FILTER.class, false),
					new FilterAction("Color by Flags", RendMeshTri.COLOR_BY_FLAGS.class, false),
				null,
				"Occ Colors:",
					new FilterAction("Occupants", RendOccAgent.OCC_FILTER.class, true),
					new FilterAction("Priority", RendOccAgent.COLOR_PRIORITY_FILTER.class, false),
					new FilterAction("Full Path", RendOccAgent.FULL_PATH_FILTER.class, false),
					new FilterAction("Groups", RendOccAgent.OCC_GROUPS_FILTER.class, false),
					new FilterAction("Counterflow", RendOccAgent.COUNTERFLOW_FILTER.class, false),
					new FilterAction("Display Orient", RendAgentVehicle.DISPLAY_ORIENT.class, false),
					new FilterAction("Social Dist", RendOccAgent.SOCIAL_DIST_FILTER.class, false),
					new FilterAction("Sel. Social Dist", RendOccAgent.SEL_SOCIAL_DIST_FILTER.class, false),
				null,
				null,
				"Nodes:",
					new FilterAction("Sub-mesh", RendNode.FILTER_SUBMESH.class, true),
					new FilterAction("Door Dists", RendNode.FILTER_DOOR_DISTS.class, false),
					new FilterAction("All Door Dists", RendNode.FILTER_ALL_DOOR_DISTS.class, false),
				null,
				"Occ Source:",
					new FilterAction("Segments", RendOccSource.SEGMENTS.class, false),
				
				"Occ Targets:",
					new FilterAction("Visible", RendOccTarget.FILTER.class, true),
					new FilterAction("Priority", RendOccTarget.PRIORITY.class, false),
				
				"Triggers:",
					new FilterAction("Visible", RendAttractor.FILTER.class, true),
					new FilterAction("Influence", RendAttractor.INFLUENCE.class, false),
				
				"Occ Paths:",
					new FilterAction("Debug", RendOccAgent.PATH_GEN_INFO.class, false)
				));
		// Occ Voronoi is added only when the engine has density fields, after a lone null that
		// becomes a separator; because it starts unshown, its constructor registers
		// VOR_OUTLINE_FILTER again, this time with DisplayFilter.FILTER_ALL.
		if(engine.hasDensityFields()) {
			filtersBuilder.addAll(Arrays.asList(
				null,
				new FilterAction("Occ Voronoi", RendVorDensityField.VOR_OUTLINE_FILTER.class, false)));
		}
		d_filters = filtersBuilder.toArray();
		
		JPanel toolbars = new JPanel();
		GridBagHelper gb = new GridBagHelper(toolbars);
		
		// Rows from top to bottom: the tool buttons, one filter toolbar plus one more for each
		// double-null break, then the path-debug toolbar.
		gb.addFilledRow(createToolsToolBar());
		for(JToolBar tb : createActionToolBar()) {
			gb.addFilledRow(tb);
		}
		gb.addFilledRow(createPathToolbar());
		
		getContentPane().add(toolbars, BorderLayout.NORTH);
		
		getContentPane().add(createControlPanel(engine), BorderLayout.SOUTH);
				
		JPanel glPanel = new JPanel();
		glPanel.setLayout(new BorderLayout());
		// A zero minimum size lets the split-pane divider shrink the GL view, since JSplitPane
		// will not move the divider past a component's minimum size.
		d_glView.setMinimumSize(new Dimension(0, 0));
		glPanel.add(d_glView, BorderLayout.CENTER);

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, glPanel, createTablesPanel());
		splitPane.setOneTouchExpandable(true);
		
		getContentPane().add(splitPane, BorderLayout.CENTER);
		
		
		pack();
		setLocationRelativeTo(null);
		// Closing disposes only this frame and does not exit the JVM.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
	}
	
	/**
	 * Creates every inspection table, the name heading and the tab set, and keeps the tables in
	 * fields so updateTables can refresh them; the Param table is local and is filled only once,
	 * here.
	 */
	private Component createTablesPanel() {
		// Label factory that keeps the label's natural width but fixes its preferred height at 20,
		// optionally in bold.
		BiFunction<String, Boolean, guiLabel> newLabel = (txt, bold) -> {
			guiLabel lbl = new guiLabel(txt);
			if(bold) { 
				lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
			}
			lbl.setPreferredSize(new Dimension(lbl.getPreferredSize().width, 20));
			return lbl;
		};
		
		// Columns come from getDeclaredFields, which lists only the fields a class declares
		// itself, not inherited ones.
		d_propertiesTableOccupants = new PropertiesTableAllFields(Occupant.class.getDeclaredFields());
		d_propertiesTableGlobal = new PropertiesTableGlobal();
		PropertiesTableAllFields propertiesTableParam = new PropertiesTableAllFields(Param.class.getDeclaredFields());
		propertiesTableParam.update(d_engine.getParam());
		d_propertiesTableNode = new PropertiesTableAllFields(ANode.class.getDeclaredFields());
		d_propertiesTableSubUnits = new PropertiesTableAllFields(QBaseQueue.class.getDeclaredFields());
		
		// The two mesh tables read the same per-occupant data and differ only in the lambdas that
		// pick the per-step array and the total, their title and the last flag.
		d_navigateMeshTable = new NavigateMeshTable(d_engine.getKB(), this, dd -> dd.costs, dd -> dd.totalCost, "COSTS", false);
		d_navigateMeshTableMaxSpeeds = new NavigateMeshTable(d_engine.getKB(), this, dd -> dd.maxSpeeds, dd -> dd.totalMaxSpeed, "MAX SPEEDS", true);
		d_locallyQuickestTable = new LocallyQuickestTable(d_engine.getKB());
		d_locallyQuickestDoorsTable = new LocallyQuickestDoorsTable(d_engine.getKB());
		d_laneBehaviorTable = new PropertiesTableAllFields(LaneBehavior.class.getDeclaredFields());
		d_vehicleAgentTable = new PropertiesTableAllFields(AgentVehicle.class.getDeclaredFields());
		d_assistedEvacClientTable = new PropertiesTableAllFields(AssistedEvacClientAgent.class.getDeclaredFields());
		d_calcTable = new CalculatedTable(d_engine.getKB());
		
		d_nameLbl = newLabel.apply("", false);

		//Node tab
		List<ANode> nodes = d_engine.getKB().getNodes();
		String[] nodeNames = new String[nodes.size()];
		HashMap<String, Object> nodeMap = new HashMap<String, Object>();
		for (int i = 0; i < nodes.size(); i++){
			nodeNames[i] = nodes.get(i).annotatedName;
			nodeMap.put(nodes.get(i).annotatedName, nodes.get(i));
		}
		d_nodePane = new SelectionTablePanel(d_propertiesTableNode, nodeNames, nodeMap);
		
		//Elevator tab
		List<Elevator> elevators = d_engine.getKB().getElevatorModel().getElevators();
		// The elevator table's columns are the union of declared fields of each elevator's runtime
		// class; the HashSet drops repeats when elevators share a class, and with no elevators the
		// field array is empty.
		HashSet<Field> elevatorFields = new HashSet<Field>();
		String[] elevatorNames = new String[elevators.size()];
		HashMap<String, Object> elevatorMap = new HashMap<String, Object>();
		for (int i = 0; i < elevators.size(); i++){
			Collections.addAll(elevatorFields, elevators.get(i).getClass().getDeclaredFields());
			// Elevators are named and keyed by their traveling node's annotatedName, so shared
			// names overwrite map entries just as with nodes.
			elevatorNames[i] = elevators.get(i).getTravelingNode().annotatedName;
			elevatorMap.put(elevators.get(i).getTravelingNode().annotatedName, elevators.get(i));
		}
		d_propertiesTableElevator = new PropertiesTableAllFields(theUtil.toArray(elevatorFields, Field.class));
		d_elevatorPane = new SelectionTablePanel(d_propertiesTableElevator, elevatorNames, elevatorMap);
		
		JPanel locallyQuickestPanel= new JPanel(new BorderLayout());
		locallyQuickestPanel.add(d_locallyQuickestTable.getPanel(), BorderLayout.CENTER);
		JPanel doorsTablePanel = new JPanel(new BorderLayout());
		doorsTablePanel.add(d_locallyQuickestDoorsTable.getTable(), BorderLayout.CENTER);
		JLabel doorsTabLabel = new JLabel("Doors comparison");
		doorsTabLabel.setFont(doorsTabLabel.getFont().deriveFont(Font.BOLD));
		doorsTabLabel.setToolTipText("(X[i][j] == 1) -> cost(i) > cost(j)");
		doorsTablePanel.add(doorsTabLabel, BorderLayout.NORTH);
		// The doors comparison sits below the locally-quickest table with a 300x300 preferred
		// size.
		doorsTablePanel.setPreferredSize(new Dimension(300, 300));
		locallyQuickestPanel.add(doorsTablePanel, BorderLayout.SOUTH);
		
		JPanel navMeshPanel = new JPanel();
		GridBagHelper gbnm = new GridBagHelper(navMeshPanel);
		gbnm.addRow(d_navigateMeshTable.getPanel(), 1.0);
		gbnm.addRow(d_navigateMeshTableMaxSpeeds.getPanel(), 1.0);
		// Both mesh tables are stacked with equal weight inside one scroll pane.
		JScrollPane navMashScrollPane = new JScrollPane(navMeshPanel);
		
		guiPanel headingPnl = new guiPanel();
		GridBagHelper gb = new GridBagHelper(headingPnl);
		gb.rowSpace = 1;
		gb.addRow(newLabel.apply("Name:", true), d_nameLbl, 0, 1.0);
		gb.finalizeRows();
		
		JPanel tabbedPaneContainer = new JPanel(new BorderLayout());
		tabbedPaneContainer.add(headingPnl, BorderLayout.NORTH);
		
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.add("Occupant", new JScrollPane(d_propertiesTableOccupants.getTable()));
		tabbedPane.add("Global", new JScrollPane(d_propertiesTableGlobal.getTable()));
		tabbedPane.add("Param", new JScrollPane(propertiesTableParam.getTable()));
		tabbedPane.add("Nodes", d_nodePane.getPanel());
		tabbedPane.add("Elevators", d_elevatorPane.getPanel());		
		tabbedPane.add("Navigate mesh", navMashScrollPane);
		tabbedPane.add("Locally quickest", locallyQuickestPanel);
		tabbedPane.addTab("Lane behavior", new JScrollPane(d_laneBehaviorTable.getTable()));
		tabbedPane.add("Vehicle agent", new JScrollPane(d_vehicleAgentTable.getTable()));
		tabbedPane.add("Assisted Evac Client", new JScrollPane(d_assistedEvacClientTable.getTable()));
		tabbedPane.add("Calculated", new JScrollPane(d_calcTable.getTable()));
		
		tabbedPaneContainer.add(tabbedPane, BorderLayout.CENTER);
		
		return tabbedPaneContainer;
	}

	/**
	 * With an agent, fills the agent tables from its occupant, its vehicle, its
	 * assisted-evacuation module and its lane-behavior debug object; with null, clears them all.
	 * The global, elevator, sub-unit and node tables are refreshed in either case.
	 */
	public void updateTables(OccAgent selectedAgent) {
		d_selectedAgent = selectedAgent;
		
		if (d_selectedAgent != null) {
			d_nameLbl.setText(selectedAgent.getOcc().name);
			d_propertiesTableOccupants.update(d_selectedAgent.getOcc());
			d_navigateMeshTable.update(d_selectedAgent.getOcc());
			d_navigateMeshTableMaxSpeeds.update(d_selectedAgent.getOcc());
			d_locallyQuickestTable.update(d_selectedAgent.getOcc());
			d_locallyQuickestDoorsTable.update(d_selectedAgent);
			d_calcTable.update(d_selectedAgent);
			
			// Passing null when the agent has no vehicle or module clears values left from a
			// previously selected agent.
			if (d_selectedAgent.hasVehicle())
				d_vehicleAgentTable.update(d_selectedAgent.getVehicle());
			else
				d_vehicleAgentTable.update(null);

			if (d_selectedAgent.getAssistedEvacClientModule().isPresent())
				d_assistedEvacClientTable.update(d_selectedAgent.getAssistedEvacClientModule().get());
			else
				d_assistedEvacClientTable.update(null);
			
			// The lane behavior is looked up as a debug object under a fixed key and cast, so
			// anything stored under that key must be a LaneBehavior; if none is stored, null
			// clears the table.
			Serializable ser = d_engine.getKB().getProps().getDbgObj(d_selectedAgent.getOcc(), "LANE_BEHAVIOR");
			LaneBehavior lb = null;
			if (ser != null){
				lb = (LaneBehavior)ser;
			}
			d_laneBehaviorTable.update(lb);
		}
		else {
			d_nameLbl.setText("");
			d_propertiesTableOccupants.update(null);
			d_navigateMeshTable.update(null);
			d_navigateMeshTableMaxSpeeds.update(null);
			d_locallyQuickestTable.update(null);
			d_locallyQuickestDoorsTable.update(null);
			d_laneBehaviorTable.update(null);
			d_vehicleAgentTable.update(null);
			d_assistedEvacClientTable.update(null);
			d_calcTable.update(null);
		}
		
		d_propertiesTableGlobal.update(d_engine);
		d_propertiesTableElevator.update(d_elevatorPane.getSelection());
		// Only the first base queue is shown; the emptiness check keeps get(0) from throwing
		// IndexOutOfBoundsException when there are none.
		if(!d_engine.getKB().getBaseQueues().isEmpty())
			d_propertiesTableSubUnits.update(d_engine.getKB().getBaseQueues().get(0));
		d_propertiesTableNode.update(d_nodePane.getSelection());
	}
	
	/**
	 * One button per tool that the view exposes, each built by the view's tool manager; the bar is
	 * neither floatable nor rollover.
	 */
	private JToolBar createToolsToolBar() {
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		tb.setRollover(false);
		Utils.noToolBarFocus(tb);

		for(Tool tool : d_glView.getTools()) {
			tb.add(d_glView.getToolMgr().getToolbarButton(tool));
		}
		
		return tb;
	}
	
	/**
	 * Turns d_filters into toolbars. Trace: for the entries null, null, "Nodes:" the first null
	 * sees a null after it, starts a new toolbar and advances m, and the loop's own m++ then lands
	 * on "Nodes:". Three nulls in a row give a new toolbar and then a separator.
	 */
	private List<JToolBar> createActionToolBar() {
		List<JToolBar> toolbars = new ArrayList<>();
		// Every toolbar made through this supplier is also appended to the returned list, so each
		// break adds one bar to the result.
		Supplier<JToolBar> newToolbar = () -> {
			JToolBar tb = newToolBar();
			toolbars.add(tb);
			return tb;
		};
		JToolBar tb = newToolbar.get();

		Map<Integer, ButtonGroup> buttonGroups = new HashMap<>();
		for(int m=0;m<d_filters.length;m++){
			Object action = d_filters[m];
			if(action instanceof String){
				tb.add(new guiLabel((String)action));
			}  else if(action == null) {
				//action group break.
				if(m < d_filters.length-1 && d_filters[m+1] == null) {
					tb = newToolbar.get();
					m++; //skip both spaces.
				} else {
					tb.addSeparator();
				}
			} else if(action instanceof BoolAction) {
				BoolAction fa = (BoolAction)action;
				JToggleButton btn =  new JToggleButton(fa);
				int group = fa.getGroupID();
				// Negative ids, the FilterAction default of -1, leave a button ungrouped; buttons
				// with the same non-negative id share one ButtonGroup and so are mutually
				// exclusive.
				if(group >= 0) {
					ButtonGroup bg = buttonGroups.get(group);
					if(bg == null) {
						bg = new ButtonGroup();
						buttonGroups.put(group, bg);
					}
					bg.add(btn);
				}
				tb.add(btn);
			}
		}
		return toolbars;
	}
	
	/**
	 * Steps the view's path-debug nodeIx by hand or on a timer and re-renders after each change,
	 * keeping the index field and nodeIx equal.
	 */
	private JToolBar createPathToolbar() {
		JToolBar tb = newToolBar();
		tb.add(new guiLabel("Path Debug:"));
		
		ValueField<Integer> ixFld = ValueFields.intFld(IntVR.above(0, true));
		ixFld.setMaximumSize(new Dimension(100, 100));
		ValueField<UnitDouble> delayFld = ValueFields.udFld(new UnitDouble(1.0, SI.MILLI(SI.SECOND)));
		delayFld.setMaximumSize(new Dimension(100, 100));
		// The delay is read in milliseconds, truncated and clamped to at least 1: 0.4 ms casts to
		// 0 and becomes 1, because a Timer delay of 0 would fire continuously.
		IntSupplier getDelayMS = () -> Math.max(1, (int)delayFld.getValue().get(SI.MILLI(SI.SECOND)));
		
		// Each button runs its own step, then copies nodeIx back into the field and re-renders, so
		// the field shows the index the button produced.
		BiConsumer<String, Consumer<ActionEvent>>addBtn = (name, action) -> {
			tb.add(new FuncAction(name, e -> {
				action.accept(e);
				ixFld.setValue(d_glView.getPathDebug().nodeIx);
				d_glView.render();
			}));
		};
		addBtn.accept("Reset", e -> d_glView.getPathDebug().nodeIx=0);
		// "<<" stops at 0 while ">>" has no upper bound here.
		addBtn.accept("<<", e -> d_glView.getPathDebug().nodeIx=Math.max(d_glView.getPathDebug().nodeIx-1, 0));
		addBtn.accept(">>", e -> d_glView.getPathDebug().nodeIx++);
		ixFld.setValue(d_glView.getPathDebug().nodeIx);
		// Writing only on a real difference means that when a button or the timer sets the field
		// to the value nodeIx already holds, the view is not rendered a second time.
		ixFld.addValueChangeListener(e -> {
			if(d_glView.getPathDebug().nodeIx != ixFld.getValue()) {
				d_glView.getPathDebug().nodeIx = ixFld.getValue();
				d_glView.render();
			}
		});
		tb.add(ixFld);
		
		ValueField<Integer> skipField = ValueFields.intFld(IntVR.above(0, false));
		skipField.setValue(1);
		skipField.setMaximumSize(new Dimension(100, 100));
		// A one-element array lets the lambdas replace the timer reference; null means no
		// animation is running.
		final Timer[] timer = new Timer[]{null};
		
		tb.add(new JToggleButton(new FuncBoolAction("Animate", false, (baction, e) -> {
			// A timer is started only when none exists, so a repeated selection cannot start two;
			// deselecting stops it and clears the slot so the next start makes a new one.
			if(baction.isSelected() && timer[0] == null) {
				timer[0] = new Timer(getDelayMS.getAsInt(), te -> {
					// Each tick advances by the skip value: with skip 3, nodeIx goes 0, 3, 6, and
					// the field follows.
					d_glView.getPathDebug().nodeIx += skipField.getValue();
	        		ixFld.setValue(d_glView.getPathDebug().nodeIx);
	        		d_glView.render();
	        	});
				timer[0].start();
			} else if(!baction.isSelected() && timer[0] != null){
				timer[0].stop();
				timer[0] = null;
			}
        })));
		// Only a running timer is updated; a timer started later reads the current delay when it
		// is created.
		delayFld.addValueChangeListener(e -> {
			if(timer[0] != null) {
				timer[0].setDelay(getDelayMS.getAsInt());
			}
		});
		tb.add(new guiLabel("Delay:"));
		tb.add(delayFld);
		tb.add(new guiLabel("Skip:"));
		tb.add(skipField);
		return tb;
	}
	
	/**
	 * Adapts a Consumer to a Swing action that is labeled with the given name.
	 */
	private static class FuncAction extends AbstractAction{
		private static final long serialVersionUID = 1L;
		public final Consumer<ActionEvent> func;
		public FuncAction(String name, Consumer<ActionEvent> func) {
			super(name);
			this.func = func;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			func.accept(e);
		}
	}
	
	/**
	 * super.actionPerformed runs before func, so any state BooleanAction updates there, such as
	 * the selection the Animate lambda reads through isSelected, is current when func runs.
	 */
	private static class FuncBoolAction extends BooleanAction{
		private static final long serialVersionUID = 1L;
		public final BiConsumer<BooleanAction, ActionEvent> func;
		public FuncBoolAction(String name, boolean initVal, BiConsumer<BooleanAction, ActionEvent> func) {
			super(name, initVal);
			this.func = func;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			super.actionPerformed(e);
			func.accept(this, e);
		}
	}

	/**
	 * Same bar settings as the tools toolbar: not rollover, not floatable.
	 */
	private static JToolBar newToolBar(){
		JToolBar tb = new JToolBar();
		tb.setRollover(false);
		tb.setFloatable(false);
		Utils.noToolBarFocus(tb);
		return tb;
	}
	
	/**
	 * Builds the bottom row: cursor position, view reset, simulation control and occupant
	 * selection, with 6-pixel gaps.
	 */
	private guiPanel createControlPanel(final Engine engine){
		guiPanel panel = new guiPanel(new FlowLayout(FlowLayout.CENTER, 6, 6));

		// The slowdown value starts from the engine's Param and is written back on Enter release
		// or focus loss, only when validateData passes; otherwise the parameter stays unchanged.
		final guiIntField slowerFld = new guiIntField(engine.getParam().slower);
		slowerFld.addKeyListener (new KeyAdapter() {
	        public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER){
					if (slowerFld.validateData(false, false)) {
						engine.getParam().slower = (Integer) slowerFld.getValue();
						slowerFld.selectAll();
					}
				}
			}
        });
	        
		slowerFld.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				if (slowerFld.validateData(false, false)) {
					engine.getParam().slower = (Integer) slowerFld.getValue();
					slowerFld.selectAll();
				}
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				slowerFld.selectAll();
			}
		});
		
		d_pausePlayButton = new JButton();
		updatePausePlayButton();
		// The text names what the next click will do, "||" while running and ">" while paused;
		// render also resyncs it through updatePausePlayButton in case the engine changes state by
		// itself.
		d_pausePlayButton.addActionListener (new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (engine.isPaused()){
					d_pausePlayButton.setText("||");
					engine.resume();
				}
				else{
					d_pausePlayButton.setText(">");
					engine.pause();
				}
			}
		});
	
        d_simTimeLabel = new JLabel("Sim Time (s): " + Global.format(d_engine.t()));
        d_simTimeLabel.setPreferredSize(new Dimension(150, 10));
		
		JButton stepEngineButton = new JButton("Step");
		stepEngineButton.addActionListener (new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Step resumes a paused engine and queues a PauseEngine event at the current sim
				// time, so the engine pauses again once it processes that event.
				if (d_engine.isPaused())
					d_engine.resume();
				d_engine.getKB().addEvent(d_engine.t(), new EngineOp.PauseEngine());
			}
		});
		
		final guiDoubleField pauseTimeTextBox = new guiDoubleField(0.0);
		final JButton pauseTimeButton = new JButton("Pause at this time");
		pauseTimeButton.addActionListener (new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	try {
            		// The current dt is subtracted from the entered time: entering 10.0 with dt
            		// 0.25 queues the pause at 9.75. Times before the current sim time turn the
            		// text red and queue nothing.
            		double pauseTime = Double.parseDouble(pauseTimeTextBox.getText()) - d_engine.getCurrentDt();
            		if (pauseTime >= d_engine.t()){
            			pauseTimeTextBox.setForeground(Color.black);
            			d_engine.getKB().addEvent(pauseTime, new EngineOp.PauseEngine());
            		}
            		else
            			pauseTimeTextBox.setForeground(Color.red);
            	}
            	catch (NumberFormatException ex){
            		pauseTimeTextBox.setForeground(Color.red);
            	}
			}
		});
		pauseTimeTextBox.addFocusListener(new FocusAdapter() {
			private String pauseTimeOrigValue;

			public void focusGained(FocusEvent evt){
				pauseTimeTextBox.selectAll();
				pauseTimeOrigValue = pauseTimeTextBox.getText();
			}
			
			// Leaving the box submits only when the text has changed since it gained focus, so
			// tabbing through does not queue duplicate pauses.
			public void focusLost(FocusEvent evt){
				if (!pauseTimeTextBox.getText().equals(pauseTimeOrigValue)){
					pauseTimeButton.doClick();
				}
			}
		});
		pauseTimeTextBox.addKeyListener(new KeyAdapter() {
	        public void keyPressed(KeyEvent evt) {
	            if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
	                pauseTimeButton.doClick();
	            }
	        }
        });
		
		final JTextField selectAgentFld = new JTextField("occupant's name or id", 15);
		selectAgentFld.setSize(40, selectAgentFld.getHeight());
		selectAgentFld.setToolTipText("Enter the occupant's name or ID. Enclose in [] to only search for ID.");
		selectAgentFld.addFocusListener(new FocusAdapter() {
		    public void focusGained(FocusEvent evt){
		    	selectAgentFld.selectAll();
		    	selectAgentFld.setForeground(Color.BLACK);
	        }
        });

		final JButton selectAgentButton = new JButton("Select");
		
		selectAgentFld.addKeyListener(new KeyAdapter() {
	        public void keyPressed(KeyEvent evt) {
	            if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
	            	selectAgentButton.doClick();
	            }
	        }
        });
		
		// Looks up an active agent by exact name or id, marks it selected, shows it in the tables
		// and re-renders; the text turns red when nothing matches.
		selectAgentButton.addActionListener (new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final String selectedName = selectAgentFld.getText();
				
				String tname = selectedName.trim();
				Integer searchId = null;
				// "[12]" gives id 12; "[]" is too short, and text like "[x]" fails to parse
				// silently, which leaves searchId null so the whole text goes to the name and id
				// search.
				if(tname.startsWith("[") && tname.endsWith("]") && tname.length() > 2) {
					try {
						searchId = Integer.parseInt(tname.substring(1, tname.length() - 1));
					} catch(Throwable t) {}
				}
				
				boolean foundByName = false;
				OccAgent selectedByIDAgent = null;
				// The labeled block lets the id-only loop stop at the first match and leave both
				// branches at once.
				search: {
					if(searchId != null) {
						//search by id only
						for (OccAgent agent : engine.getKB().getActiveAgents()) {
							if(agent.getId() == searchId) {
								selectedByIDAgent = agent;
								break search;
							}
						}
					} else {
						//search by name and by id
						for (OccAgent agent : engine.getKB().getActiveAgents()){
							if (agent.getOcc().name.equals(selectedName)){
								agent.setSelected(true);
								updateTables(agent);
								foundByName = true;
								selectAgentFld.setForeground(Color.BLACK);
							}
							else{
								agent.setSelected(false);
							}
							
							if (("" + agent.getId()).equals(selectedName)){
								selectedByIDAgent = agent;
							}
						}
					}
				}
				
				// A name match takes precedence: an agent found by id is used only when no name
				// matched.
				if (!foundByName && selectedByIDAgent != null){
					selectedByIDAgent.setSelected(true);
					updateTables(selectedByIDAgent);
					selectAgentFld.setForeground(Color.BLACK);
				}
				
				if (!foundByName && selectedByIDAgent == null){
					selectAgentFld.setForeground(Color.RED);
				}
				
				d_glView.render();
			}
		});
		
		JPanel selectAgentPane = new JPanel();
		selectAgentPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder("Select occupant"), BorderFactory
				.createEmptyBorder(5, 5, 5, 5)));
		selectAgentPane.add(selectAgentButton);
		selectAgentPane.add(selectAgentFld);
		
		JPanel controlSimulationPane = new JPanel();
		controlSimulationPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder("Control simulation"), BorderFactory
				.createEmptyBorder(5, 5, 5, 5)));
		controlSimulationPane.add(d_pausePlayButton);
		controlSimulationPane.add(stepEngineButton);
		controlSimulationPane.add(new guiLabel("Delay (ms):"));
		controlSimulationPane.add(slowerFld);
		controlSimulationPane.add(d_simTimeLabel);
		controlSimulationPane.add(pauseTimeButton);
		controlSimulationPane.add(pauseTimeTextBox);
		
		JPanel cursorPane = new JPanel();
		cursorPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder("Cursor position"), BorderFactory
				.createEmptyBorder(5, 5, 5, 5)));
		
		cursorXLabel = new JLabel("x: ");
		cursorYLabel = new JLabel("y: ");
		
		cursorPane.add(cursorXLabel);
		cursorPane.add(cursorYLabel);
		cursorPane.setPreferredSize(new Dimension(100, 65));
		
		JButton resetViewButton = new JButton("Reset View");
		resetViewButton.addActionListener(e->d_glView.resetView());
		JPanel viewPane = new JPanel();
		viewPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder("View"), BorderFactory
				.createEmptyBorder(5, 5, 5, 5)));
		viewPane.add(resetViewButton);
		
		panel.add(cursorPane);
		panel.add(viewPane);
		panel.add(controlSimulationPane);
		panel.add(selectAgentPane);
		return panel;
	}

	/**
	 * Called for each frame with the objects to draw; it also refreshes the tables for the stored
	 * selection, the sim-time label and the pause button text.
	 */
	public void render(List<?> objs) {
		d_glView.show(objs);
		updateTables(d_selectedAgent);
		d_simTimeLabel.setText("Sim Time (s): " + Global.format (d_engine.t()));
		updatePausePlayButton();
	}

	private void updatePausePlayButton() {
		String buttonText = d_engine.isPaused() ? ">" : "||";
		d_pausePlayButton.setText(buttonText);
	}

	/**
	 * Uses the first screen device that the local graphics environment reports.
	 */
	private static GraphicsDevice getGD() {
		GraphicsEnvironment ge = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
		GraphicsDevice[] gds = ge.getScreenDevices();
		return gds[0];
	}

	private static PixelFormat getPF() {
		return new PixelFormat();
	}

	/**
	 * Toggle action that carries the group id createActionToolBar uses to put buttons into
	 * ButtonGroups.
	 */
	private class BoolAction extends BooleanAction{
		private static final long serialVersionUID = 1L;
		private int d_groupId;
		
		/** GroupID for Toggle buttons. Special cases are  &lt; 0: Never toggles with other buttons. */
		public BoolAction(String desc, boolean initShow, int groupId){
			super(desc, initShow);
			d_groupId = groupId;
		}
		
		/** -1 indicates is never in a group with other buttons. */
		protected int getGroupID() {
			return d_groupId;
		}
	}
	
	/**
	 * Unpressed means the filter is registered for its type and pressed means it is removed; the
	 * constructor registers it for buttons that start unpressed so the first render matches them.
	 * The shorter constructors default to DisplayFilter.FILTER_ALL and group -1.
	 */
	private class FilterAction extends BoolAction{
		private static final long serialVersionUID = 1L;
		
		private final Class<?> d_filterType;
		private final Predicate d_filter;
		
		public FilterAction(String desc, Class<?> filterType, boolean initShow) {
			this(desc, filterType, DisplayFilter.FILTER_ALL, initShow);
		}
		
		public FilterAction(String desc, Class<?> filterType, boolean initShow, int group) {
			this(desc, filterType, DisplayFilter.FILTER_ALL, initShow, group);
		}
		
		public FilterAction(String desc, Class<?> filterType, Predicate<?> filter, boolean initShow) {
			this(desc,filterType, filter, initShow, -1);
		}
		
		public FilterAction(String desc, Class<?> filterType, Predicate<?> filter, boolean initShow, int groupID) {
			super(desc, initShow, groupID);
			d_filterType = filterType;
			d_filter = filter;
			if(!initShow) {
				d_glView.getFilters().registerFilter(filterType, d_filter);
			}
		}

		/**
		 * Registers or removes the filter to match the new state, then re-renders.
		 */
		@Override
		protected void stateChanged() {
			if(!isSelected()) {
				d_glView.getFilters().registerFilter(d_filterType, d_filter);
			} else {
				d_glView.getFilters().removeFilter(d_filterType);
			}
			d_glView.render();
		}
	}

	/**
	 * Group 1 makes these radio-style, and only the one for DEF_INTERP starts pressed. Selecting
	 * one sets its interpolation on the renderer found in REND_MAP under VorDensityField.class;
	 * deselecting only re-renders, since the newly pressed sibling sets its own.
	 */
	private class VDFFilterAction extends BoolAction{
		private static final long serialVersionUID = 1L;
		private final VorDensityField.Interpolation d_interp;
		
		public VDFFilterAction(String desc, VorDensityField.Interpolation interp) {
			super(desc, interp == VorDensityField.DEF_INTERP, 1);
			d_interp = interp;
		}

		@Override
		protected void stateChanged() {
			if(isSelected()) {
				((RendVorDensityField)d_glView.REND_MAP.get(VorDensityField.class)).setInterp(d_interp);
			}
			d_glView.render();
		}
	}
	
	/**
	 * Ungrouped and starting pressed; each change pushes the pressed state to the density-field
	 * renderer as its fast-search flag and re-renders.
	 */
	private class VDFFastSearchAction extends BoolAction{
		private static final long serialVersionUID = 1L;
		
		public VDFFastSearchAction() {
			super("FS", true, -1);
		}

		@Override
		protected void stateChanged() { 
			((RendVorDensityField)d_glView.REND_MAP.get(VorDensityField.class)).setFastSearch(isSelected());
			d_glView.render();
		}
	}

	public GLView getD_glView() {
		return d_glView;
	}

	/**
	 * Shows only the x and y of the point; z is not displayed.
	 */
	public void updateCoordinates(Point3d p) {
		cursorXLabel.setText("x: " + Global.format(p.x));
		cursorYLabel.setText("y: " + Global.format(p.y));
	}

}
