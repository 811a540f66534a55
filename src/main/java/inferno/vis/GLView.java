/*
 * Draws a list of simulation objects on an AWT OpenGL canvas and turns mouse input into camera
 * moves, mesh traces and agent selection. Each object is drawn by the renderer registered in
 * REND_MAP for its exact runtime class. show() stores the list and, on its first call, fits the
 * camera to the objects' bounds. paintGL applies any viewport that componentResized left pending,
 * loads the camera projection, draws every object opaque and then translucent with blending, and
 * after each object pass draws the extra renderers the trace tools leave behind. The tool manager
 * routes mouse events to the navigation and trace tools, while the canvas's own listeners report
 * world coordinates on move and select the nearest occupant agent on click.
 */
package inferno.vis;

import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.CylinderShape;
import inferno.data2.Mesh;
import inferno.data2.OccTarget;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorLevel;
import inferno.elevator.ElevatorModel;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.geom.VorDensityField;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.occsource.OccSource;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.vis.rend.IRenderer;
import inferno.vis.rend.RendAttractor;
import inferno.vis.rend.RendMeshTri;
import inferno.vis.rend.RendNode;
import inferno.vis.rend.RendOccAgent;
import inferno.vis.rend.RendOccSource;
import inferno.vis.rend.RendOccTarget;
import inferno.vis.rend.RendVertex;
import inferno.vis.rend.RendVorDensityField;
import inferno.vis.rend.RendWingedEdge;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.AWTGLCanvas;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.PixelFormat;
import org.lwjgl.util.glu.Sphere;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.gui.guiStatusMessage;
import thunderheadeng.gui.tool.DefaultDeviceMgr;
import thunderheadeng.gui.tool.IDeviceManager;
import thunderheadeng.gui.tool.SwingKeyboard;
import thunderheadeng.gui.tool.SwingMouse;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.scene3d.SceneColors;
import thunderheadeng.scene3d.nativebuffered.ARenderCounter;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.OverlayLayout;
import thunderheadeng.scene3d.nativebuffered.RenderPanel;
import thunderheadeng.scene3d.nativebuffered.Scene;
import thunderheadeng.scene3d.nativebuffered.SceneRenderer;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.nativebuffered.Viewport;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CompositeFunc;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.DragFunc;
import thunderheadeng.scene3d.navtools.ISelectionLogic;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.navtools.NavtoolUtil;
import thunderheadeng.scene3d.navtools.OrbitFunc;
import thunderheadeng.scene3d.navtools.SelectionFunc;
import thunderheadeng.scene3d.navtools.ZoomFunc;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickConfig;
import thunderheadeng.scene3d.picking.IPickRoot;
import thunderheadeng.scene3d.picking.IPickSession;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;

/**
 * The canvas is its own mouse and component listener, and it serves as the render surface for the
 * tools' View, which reaches it through render, resetView and the layout methods.
 */
public class GLView extends AWTGLCanvas implements MouseMotionListener, MouseListener, IRenderSurface
{
  private static final long				serialVersionUID	= 1L;

  /**
   * Lookup uses the object's exact class, so an instance of a subclass without its own entry is
   * skipped when bounds are computed and when drawing. Hashtable rejects null keys and values. The
   * map is public, so other code can register further renderers.
   */
  public final Map<Class<?>, IRenderer<?>> REND_MAP;
  /**
   * Renderers that belong to no displayed object are called with a null object after each
   * per-object pass. The trace tools clear this set and refill it on every drag. It is an identity
   * set, so two renderers that compare equal are still both kept.
   */
  private final Set<IRenderer<?>> 		d_miscRenderers;
  private final Engine					d_engine;
  private final DisplayFilter				d_filterMgr;
  /**
   * Null means nothing to draw. show() turns an empty list into null, so paintGL only needs a null
   * check.
   */
  private List<?>						d_objs;
  /**
   * Computed by updateBounds. Null until the first show() or paint, and reused by resetView.
   */
  private AABox							d_bounds;
  /**
   * Holds a viewport that is waiting to be applied. componentResized writes it on the AWT thread
   * and paintGL consumes it, with both sides synchronized on this.
   */
  private Rectangle						d_resize;

  @Override
public Integer getKey()
  {
    return null;
  }

  @Override
public void setKey(Integer key)
  {
  }

  public static final class ANIMATION_FILTER
  {
  }

  /**
   * Receives the full canvas as its viewport in updateLayout and is laid out again on every frame
   * in updateProj.
   */
  private RenderPanel					d_rootPanel			= new RenderPanel();

  private final Camera					d_camera;
  private final View						d_view;

  private final ToolManager				d_toolMgr;
  private final CursorTool[]				d_tools;

  /**
   * Turns render requests into AWT repaints of the requested viewport rectangle. The full viewport
   * is always the whole canvas at its current size.
   */
  private final ARenderCounter			d_renderCounter		= new ARenderCounter()
  {
    @Override
    protected void forceRender(Viewport vp)
    {
      repaint(vp.x(), vp.y(), vp.w(), vp.h());
    }

    @Override
    protected Viewport getFullVP()
    {
      return new Viewport(0, 0, getWidth(), getHeight());
    }
  };

  /**
   * Mutable holder handed out by getPathDebug. The same instance is shared with every caller.
   */
  public static class PathDebug
  {
    public int		nodeIx	= 0;
  }

  private PathDebug	d_pathDebug		= new PathDebug();
  /**
   * Filled lazily by getElevatorNodes and never rebuilt afterwards.
   */
  private Set<ANode>	d_elevatorNodes;

  /**
   * The order of steps matters here. d_toolMgr must exist before the tool controller's endTool can
   * delegate to it, and d_view must exist before each tool gets setView. d_engine is assigned
   * after the tools are built, which works because the tool functions read it only when mouse
   * events arrive.
   */
  public GLView(GraphicsDevice gd, PixelFormat pfmt, final Engine engine) throws LWJGLException
  {
    super(gd, pfmt);

    // To visualize an instance of some class, we have
    // to register a renderer for the given class. Note
    // that we're not using any interfaces or assuming
    // that classes have any common superclass.
    REND_MAP = new Hashtable<Class<?>, IRenderer<?>>();
    REND_MAP.put(Vertex.class, new RendVertex());
    REND_MAP.put(WingedEdge.class, new RendWingedEdge());
    REND_MAP.put(OccSource.class, new RendOccSource());
    REND_MAP.put(Tri.class, new RendMeshTri());
    REND_MAP.put(OccAgent.class, new RendOccAgent());
    REND_MAP.put(OccTarget.class, new RendOccTarget());
    REND_MAP.put(AttractorSim.class, new RendAttractor());
    REND_MAP.put(VorDensityField.class, new RendVorDensityField());
    REND_MAP.put(ANode.class, new RendNode());

    d_filterMgr = new DisplayFilter();
    d_toolMgr = new ToolManager(this);

    // Tool drawing, snap points and guides are all green. This colour manager is handed to the
    // tools through the controller's getColors.
    ColorMgr d_tempColors = new ColorMgr();
    ColorScheme cs = new ColorScheme("colors");
    cs.setColor(SceneColors.TOOL_COLOR, Color.GREEN);
    cs.setColor(SceneColors.SNAP_POINT_COLOR, Color.GREEN);
    cs.setColor(SceneColors.TOOL_GUIDES_COLOR, Color.GREEN);
    d_tempColors.setCurrentColorScheme(cs);

    // TEST NAV TOOLS
    IToolController toolController = new IToolController()
    {
      private final IDeviceManager	d_devices	= new DefaultDeviceMgr(new SwingKeyboard(), new SwingMouse());

      @Override
	public ModelScene[] getToolScenes()
      {
    	  // Returns a two-slot array whose slots are both null.
    	  return new ModelScene[2];
      }

      @Override
    @SuppressWarnings("unchecked")
    public <T> T getPreference(TypedProp<T> pref)
      {
        return (T) pref.defVal;
      }

      @Override
	public GeomPicker getSnapper()
      {
        return null;
      }

      @Override
	public ColorMgr getColors()
      {
        return d_tempColors;
      }

      @Override
	public Component getRenderComp()
      {
        return GLView.this;
      }

      @Override
	public guiStatusMessage getStatusMessage()
      {
        return null;
      }

      @Override
	public Unit[] getLengthUnits()
      {
        return new Unit[] { SI.METER, SI.METER };
      }

      @Override
	public IAnimSession getAnimSession()
      {
        return null;
      }

      @Override
	public IDeviceManager getDevices()
      {
        return d_devices;
      }

      @Override
	public boolean endTool(Tool tool, boolean cancelled)
      {
        return d_toolMgr.endTool(tool, cancelled);
      }

      @Override
	public void backgroundTaskStarted(Runnable cancel)
      {
      }

      @Override
	public void backgroundTaskEnded(Runnable cancelOp)
      {
      }
    };

    // Orthographic camera with its eye at (0,0,1) looking at the origin with +y up, so it starts
    // out looking straight down the z axis onto the xy plane.
    d_camera = new OrthoCamera(new Point3d(0, 0, 1), new Point3d(0, 0, 0), new Vector3d(0, 1, 0), 0.1, 10000, 10);

    // The scene carries only the camera, for the View and the SceneRenderer. Displayed objects are
    // never added to it, because paintGL draws them directly.
    Scene fakeScene = new Scene();
    fakeScene.setCamera(d_camera);

    OverlayLayout layout = new OverlayLayout();

    layout.add(new SceneRenderer(fakeScene));

    d_rootPanel.setLayoutManager(layout);

    d_view = new View(this, fakeScene);

    // Its single pick config finds nothing, so the selection function's picker never gets
    // candidates. Agent selection happens in mouseClicked instead.
    IPickRoot pickRoot = new PickRoot();

    ISelectionLogic selLogic = new SelectionLogic();

    SelectionFunc sf = new SelectionFunc(new GeomPicker(pickRoot, d_view), selLogic);

    // for rotating the 3d view
    DragFunc df = new DragFunc();
    ZoomFunc zf = new ZoomFunc();
    OrbitFunc of = new OrbitFunc();
    // Combines orbit, zoom, drag and selection into one navigation tool. The selection part goes
    // through SelectionLogic, which has no effect.
    @SuppressWarnings("unchecked") CompositeFunc<?> cf = NavtoolUtil.newCompositeNav3DTool(of, zf, df, sf);
    CursorTool viewCompositeTool = new CursorTool(toolController, cf);

    d_toolMgr.addTool(viewCompositeTool, "Rotate", "Rotate Model", null);

    CursorTool traceToDestTool = new CursorTool(toolController, new TraceToDestFunc());

    d_toolMgr.addTool(traceToDestTool, "Trace to Dest", "Trace to Dest", null);

    CursorTool traceCrossingsTool = new CursorTool(toolController, new CrossingsFunc());

    d_toolMgr.addTool(traceCrossingsTool, "Trace Crossings", "Trace Crossings", null);

    CursorTool traceObstTool = new CursorTool(toolController, new ObstructedFunc());

    d_toolMgr.addTool(traceObstTool, "Trace Obstructed", "Trace Obstructed", null);

    // Index 0 is the navigation tool and the three trace tools follow. getTools returns this same
    // array.
    d_tools = new CursorTool[] { viewCompositeTool, traceToDestTool, traceCrossingsTool, traceObstTool };

    // Each tool needs the view to turn mouse positions into world points.
    for (CursorTool tool : d_tools)
    {
      tool.setView(d_view);
    }
    
    // Navigation is the tool that is active at start.
    d_toolMgr.setCurrentTool(viewCompositeTool);

    d_engine = engine;

    // The resize this triggers reaches componentResized, which queues the viewport for the first
    // paint.
    setSize(800, 600);

    addComponentListener(this);
    addMouseMotionListener(this);
    addMouseListener(this);

    d_objs = null;
    d_resize = null;
    d_miscRenderers = new IdentityHashSet<IRenderer<?>>();
  }

  public PathDebug getPathDebug()
  {
    return d_pathDebug;
  }

  private class PickRoot implements IPickRoot
  {
    @Override
	public IPickSession beginPicking()
    {
      return new Session();
    }

    private class Session implements IPickSession
    {
      @Override
	public boolean isActive()
      {
        return true;
      }

      @Override
	public void begin()
      {
      }

      @Override
	public void end()
      {
      }

      @Override
	public int compare(Object o1, Object o2)
      {
        return 0;
      }

      @Override
	public IPickConfig[] getPickConfigs()
      {
        return new IPickConfig[] { new IPickConfig() {
          @Override
          public ConvexHull getClippingRegion()
          {
            return new ConvexHull(new Plane3d[0]);
          }

          @Override
          public void find(ITest<AABox> test, IResult<IPickable> result, boolean quick)
          {
          }
        } };
      }

      @Override
	public boolean isVisible(IPickConfig config, Object o)
      {
        return true;
      }

      @Override
	public boolean isWireframe(IPickConfig config, Object o)
      {
        return false;
      }

      @Override
	public boolean isOcclusionTarget(Object o, boolean occludeGuides)
      {
        return true;
      }

      @Override
	public boolean isOcclusionSource(Object o)
      {
        return true;
      }

      @Override
	public void pickPoints(IPickable obj, IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
      {
        obj.pickPoints(isects, filter, rayBegin, rayDirN, maxDist, tester);
      }

      @Override
	public void pickBox(IPickable obj, IBoxCollector result, IIsectFilter filter, ConvexHull region)
      {
        obj.pickBox(result, filter, region);
      }
    }
  }

  private class SelectionLogic implements ISelectionLogic
  {
    @Override
	public void selectMultiple(CursorTool tool, MouseEvent e, Point2d viewPoint1, Point2d viewPoint2, GeomPicker picker)
    {
    }

    @Override
	public void selectSingle(CursorTool tool, MouseEvent e, Point2d viewPoint, GeomPicker picker)
    {
    }
  }

  /**
   * Built once from the first model passed in, by collecting the pickup node of every level of
   * every elevator. Later calls return the cached set even if they pass a different model. Nodes
   * are kept by identity.
   */
  public Set<ANode> getElevatorNodes(ElevatorModel elevatorModel)
  {
    if (d_elevatorNodes == null)
    {
      d_elevatorNodes = new IdentityHashSet<ANode>();
      for (Elevator elevator : elevatorModel.getElevators())
      {
        for (ElevatorLevel el : elevator.getLevels())
        {
          d_elevatorNodes.add(el.pickupNode);
        }
      }
    }
    return d_elevatorNodes;
  }

  public ToolManager getToolMgr()
  {
    return d_toolMgr;
  }

  public CursorTool[] getTools()
  {
    return d_tools;
  }

  public DisplayFilter getFilters()
  {
    return d_filterMgr;
  }

  @Override
public RenderPanel getRootPanel()
  {
    return null;
  }

  @Override
  public void setSize(int width, int height)
  {
    super.setSize(width, height);
  }

  @Override
public void setRootPanel(RenderPanel layout)
  {
    d_rootPanel = layout;
  }

  /**
   * Gives the root panel the whole canvas at its current size.
   */
  @Override
public void updateLayout()
  {
    d_rootPanel.setViewport(0, 0, getWidth(), getHeight());
  }

  /**
   * Package-private and set only by show(), after the first bounds fit.
   */
  boolean once = false;

  /**
   * Sets the objects to display; a null or empty list clears the display.
   * The view bounds are computed only on the first call.
   * 
   * @param objs
   *          The objects to display.
   */
  public void show(List<?> objs)
  {
  	// An empty list is stored as null, so paintGL skips both drawing passes.
  	if ((objs == null) || objs.isEmpty())
    {
      d_objs = null;
    }
  	else
  	{
  		d_objs = objs;
  	}
    // The fit happens only once. If the first call passes null, the bounds become the unit box,
    // and later show() calls do not refit the camera to real objects. Also, paintGL's null-bounds
    // check will no longer trigger.
    if (!once)
    {
      updateBounds();
      once = true;
    }
  repaint();
  }

  /**
   * With no objects, the bounds are the box from (0,0,0) to (1,1,1). Otherwise they are the union
   * of the bounds from every object that has a renderer. The camera is then reset to fit those
   * bounds at the canvas size. For the orthographic camera, the clip range is widened to
   * -10000..10000 so that geometry far along z is not cut away.
   */
  @SuppressWarnings("unchecked")
  private <T> void updateBounds()
  {
    if ((d_objs == null) || d_objs.isEmpty())
    {
      d_bounds = new AABox(new Point3d(0, 0, 0), new Point3d(1, 1, 1));
    }
    else
    {
      d_bounds = new AABox();

      for (Object o : d_objs)
      {
        // Objects whose exact class has no renderer add nothing to the bounds. If no object has a
        // renderer, the box stays as new AABox() built it.
        IRenderer<T> rend = (IRenderer<T>) REND_MAP.get(o.getClass());
      
        if (rend == null)
        {
          continue;
        }

        d_bounds.add(rend.getBounds((T) o));
      }
    }

    d_camera.reset(d_bounds, getWidth(), getHeight());

    if (d_camera instanceof OrthoCamera)
    {
      d_camera.setClip(-10000, 10000);
    }
  }

  /**
   * Copies the 16 entries into a direct, native-order buffer of 128 bytes (16 doubles of 8 bytes),
   * which LWJGL's GL calls read from. Rows of mat go out in order. The caller transposes first, so
   * the buffer holds the camera matrix column by column. For example, a translation in row 0,
   * column 3 ends up at buffer index 12, where OpenGL expects it.
   */
  private java.nio.DoubleBuffer toBuffer(Matrix4d mat)
  {
    java.nio.DoubleBuffer db = ByteBuffer.allocateDirect(4 * 4 * 8).order(ByteOrder.nativeOrder()).asDoubleBuffer();

    double[] row = new double[4];

    // OpenGL matrix format is transposed compared to standard math convention
    // so we fill in the buffer from the rows of input matrix, not the columns.
    for (int m = 0; m < 4; m++)
    {
      mat.getRow(m, row);
      db.put(row);
    }
    // Rewind so that GL reads from the first element rather than from the end left by the puts.
    db.position(0);

    return db;
  }

  /**
   * Rebuilt on every frame so camera changes made by the navigation tools take effect on the next
   * paint. It ends in MODELVIEW mode, so the renderers' glTranslated calls move geometry, not the
   * projection.
   */
  private void updateProj()
  {
    GL11.glMatrixMode(GL11.GL_PROJECTION);
    GL11.glLoadIdentity();

    d_rootPanel.layoutComponents();

    Matrix4d mat = new Matrix4d(d_camera.getTransform(4, 1));

    mat.transpose();
    GL11.glMultMatrix(toBuffer(mat));

    GL11.glMatrixMode(GL11.GL_MODELVIEW);
  }

  /**
   * Polygon offset pushes filled polygons slightly back in depth, so lines drawn over surfaces,
   * such as edges, are not hidden by the surfaces. The clear colour is a light blue-grey.
   */
  @Override
  protected void initGL()
  {
    GL11.glEnable(GL11.GL_DEPTH_TEST);
    GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
    GL11.glPolygonOffset(1, 1);

    GL11.glClearColor(0.85f, 0.85f, 0.99f, 0);
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  protected void paintGL()
  {
    // Reading and clearing under the same lock that componentResized uses means a resize is
    // applied exactly once, on the thread that owns the GL context.
    synchronized (this)
    {
      if (d_resize != null)
      {
        GL11.glViewport(d_resize.x, d_resize.y, d_resize.width, d_resize.height);

        d_resize = null;
      }
    }

    updateProj();
    GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_COLOR_BUFFER_BIT);
    // LEQUAL lets geometry at the same depth as earlier geometry still pass, such as the
    // translucent pass over the opaque pass.
    GL11.glDepthFunc(GL11.GL_LEQUAL);
    // Covers a paint that arrives before any show() call.
    if (d_bounds == null)
    {
      updateBounds();
    }

    // Everything opaque is drawn before anything translucent, so blended geometry is composited
    // over finished depth and colour. Each renderer call is caught on its own, so one failing
    // object does not stop the rest of the frame.
    if (d_objs != null)
    {
      for (Object o : d_objs)
      {
        // The raw type lets the Object from the list be passed to renderers of any type parameter.
        IRenderer rend = REND_MAP.get(o.getClass());

        if (rend != null)
        {
          try
          {
            rend.renderOpaque(this, d_engine.getKB(), o);
          }
          catch (Exception e)
          {
        	System.err.println("[rendering1]");
        	e.printStackTrace();
          }
        }
      }

      // The extra renderers have no object of their own and receive null.
      for (IRenderer<?> rend : d_miscRenderers)
      {
        try
        {
          rend.renderOpaque(this, d_engine.getKB(), null);
        }
        catch (Exception e)
        {
        	System.err.println("[rendering2] "+e.getLocalizedMessage());
        }
      }

      // Standard alpha blending, enabled only for the translucent passes and disabled again
      // afterwards.
      GL11.glEnable(GL11.GL_BLEND);
      GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

      for (Object o : d_objs)
      {
        IRenderer rend = REND_MAP.get(o.getClass());

        if (rend != null)
        {
          try
          {
            rend.renderTranslucent(this, d_engine.getKB(), o);
          }
          catch (Exception e)
          {
        	  System.err.println("[rendering3]");
        	  e.printStackTrace();
          }
        }
      }

      for (IRenderer<?> rend : d_miscRenderers)
      {
        try
        {
          rend.renderTranslucent(this, d_engine.getKB(), null);
        }
        catch (Exception e)
        {
          System.err.println("[rendering4] "+e.getLocalizedMessage());
        }
      }

      GL11.glDisable(GL11.GL_BLEND);
    }

    GL11.glFlush();
    try
    {
      // A failed swap is only printed, so the previous frame stays on screen.
      swapBuffers();
    }
    catch (LWJGLException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * GL calls need the context, which exists only during paint. The new full-canvas viewport is
   * therefore recorded here and applied at the start of the next paintGL.
   */
  @Override
  public void componentResized(java.awt.event.ComponentEvent evt)
  {
    super.componentResized(evt);
    
    synchronized (this)
    {
      d_resize = new Rectangle(0, 0, getWidth(), getHeight());
    }
  }

  /**
   * Shared behaviour of the trace tools. A left press casts a ray from the near to the far
   * unprojection of the cursor and keeps the mesh point it hits as the start. Each left drag then
   * finds a destination, derives a direction, and replaces the extra renderers with the one that
   * performTrace returns.
   */
  private abstract class ATraceFunc extends AToolFunction<CursorTool>
  {
    private TriPoint	d_lastPoint	= null;
    private int		d_buttonDown	= 0;

    @Override
	public Cursor getCursor(CursorTool tool)
    {
      return null;
    }

    @Override
	public void mouseMoved(CursorTool tool, MouseEvent e)
    {
    }

    @Override
	public void mouseReleased(CursorTool tool, MouseEvent e)
    {
    }

    @Override
	public void mousePressed(CursorTool tool, MouseEvent e)
    {
      // Remembered here so the drag handler tests the button that started the gesture, not
      // anything reported by the drag event.
      d_buttonDown = e.getButton();
      if (d_buttonDown == MouseEvent.BUTTON1)
      {
        Point3d p1 = screenToWorld(e.getX(), e.getY(), 0);
        Point3d p2 = screenToWorld(e.getX(), e.getY(), 1);
        Mesh geomMesh = d_engine.getKB().getMesh();
        Point3d isect = new Point3d();
        // getTri writes the hit point into isect and returns the triangle it hit, or null when the
        // ray misses the mesh.
        Tri tri = geomMesh.getTri(isect, p1, p2);

        if (tri != null)
        {
          d_lastPoint = new TriPoint(tri, isect);
          System.out.println(d_lastPoint.p);
        }
        else
        {
          // A press that misses the mesh leaves no start point, so later drags only clear the
          // extra renderers.
          d_lastPoint = null;
        }

        repaint();
      }
    }

    @Override
	public void mouseDragged(CursorTool tool, MouseEvent e)
    {
      if (d_buttonDown == MouseEvent.BUTTON1)
      {
          // Cleared before tracing so only the latest drag's result is drawn, even when there is
          // no start point.
          d_miscRenderers.clear();
        if (d_lastPoint != null)
        {
          Point3d p1 = screenToWorld(e.getX(), e.getY(), 0);
          Point3d p2 = screenToWorld(e.getX(), e.getY(), 1);
          Mesh geomMesh = d_engine.getKB().getMesh();
          Point3d isect = new Point3d();
          Tri tri = geomMesh.getTri(isect, p1, p2);
          TriPoint dest;

          if (tri != null)
          {
            dest = new TriPoint(tri, isect);
          }
          else
          {
            // When the cursor is off the mesh, the destination is where the ray meets the start
            // triangle's plane, and it has no triangle.
            isect = Inter.linePlane(p1, Inter.normalize(Inter.vector(p1, p2)), d_lastPoint.tri.plane, 1e-6);
            dest = new TriPoint(null, isect);
          }

          // A unit vector from the start to the destination. It is then adjusted in place against
          // the start triangle's plane by Util.projectAlongZEq before it is passed to the trace.
          Vector3d dir = Inter.normalizeEq(Inter.vector(d_lastPoint.p, dest.p));

          Util.projectAlongZEq(d_lastPoint.tri.plane, dir);

          IRenderer<?> renderer = performTrace(geomMesh, d_lastPoint, dir, dest);

          if (renderer != null)
          {
              d_miscRenderers.add(renderer);
          }
        }

        repaint();
      }
    }

    protected abstract IRenderer<?> performTrace(Mesh geomMesh, TriPoint source, Vector3d dir, TriPoint dest);
  }

  /**
   * Accepts a path change only if its edges pass both filters, which reject every exit and every
   * closed door. Shared by the crossings tool and the trace-to-destination tool.
   */
  private static final Predicate<PathChange> s_pathFilter = PathFilters.filterEdges(Predicates.and(EdgeFilters.rejectAllExits(), EdgeFilters.rejectAllClosedDoors()));

  /**
   * Draws the segment from start to destination in red when the mesh reports the path as
   * obstructed and in blue otherwise. The test uses 0.2286 and accepts all edges, and it runs
   * again on every repaint rather than once per drag.
   */
  private class ObstructedFunc extends ATraceFunc
  {
    @Override
    protected IRenderer<?> performTrace(final Mesh geomMesh, final TriPoint source, final Vector3d dir, final TriPoint dest)
    {
      return new IRenderer<Object>() {
        @Override
        public AABox getBounds(Object animAgent)
        {
          return new AABox();
        }

        @Override
        public void renderTranslucent(GLView view, KB kb, Object animAgent)
        {
        }

        @Override
        public void renderOpaque(GLView view, KB kb, Object animAgent)
        {
          boolean obst = geomMesh.isPathObstructed(source, dest, 0.2286, EdgeFilters.acceptAll());

          if (obst)
          {
            GL11.glColor3f(1, 0, 0);
          }
          else
          {
            GL11.glColor3f(0, 0, 1);
          }

          GL11.glBegin(GL11.GL_LINES);
          GL11.glVertex3d(source.p.x, source.p.y, source.p.z);
          GL11.glVertex3d(dest.p.x, dest.p.y, dest.p.z);
          GL11.glEnd();
        }
      };
    }
  }

  /**
   * Sweeps a cylinder from the start along the direction with no distance limit. If the sweep
   * stops at a boundary, it collects the edges crossed up to the sweep's stop parameter t. It then
   * draws the start-to-destination segment in yellow, each crossed edge in magenta, a green sphere
   * at each entry point and a red sphere where the sweep stopped.
   */
  private class CrossingsFunc extends ATraceFunc
  {
    @Override
    protected IRenderer<?> performTrace(final Mesh geomMesh, final TriPoint source, final Vector3d dir, final TriPoint dest)
    {
      return new IRenderer<Object>() {
        @Override
        public AABox getBounds(Object animAgent)
        {
          return new AABox();
        }

        @Override
        public void renderTranslucent(GLView view, KB kb, Object animAgent)
        {
        }

        @Override
        public void renderOpaque(GLView view, KB kb, Object animAgent)
        {
          Mesh.ShapeTrace trace = geomMesh.traceMovingShape(source, dir, s_pathFilter, Double.MAX_VALUE, new CylinderShape(source.p, 0.2286, 0.2286, 0, dir, -1));
          List<Mesh.EdgeCrossing> crossings;
          if (trace != null && trace.boundary != null)
          {
            Mesh.EdgeCrossing crossing = null;
            try
            {
              crossing = geomMesh.getCrossedEdges(source.tri, source.p, dir, s_pathFilter, trace.t);
            }
            catch (Mesh.CrossedEdgesException e)
            {
            }
            // A CrossedEdgesException leaves crossing null, which gives an empty list, so only the
            // segment and the stop sphere are drawn.
            crossings = crossing == null ? Collections.<Mesh.EdgeCrossing> emptyList() : crossing.flatten();
          }
          else
          {
            crossings = Collections.emptyList();
          }

          try
          {
            GL11.glColor3f(1, 1, 0);
            GL11.glBegin(GL11.GL_LINES);
            GL11.glVertex3d(source.p.x, source.p.y, source.p.z);
            GL11.glVertex3d(dest.p.x, dest.p.y, dest.p.z);
            GL11.glEnd();

            Sphere sphere = new Sphere();

            for (Mesh.EdgeCrossing crossing : crossings)
            {
              WingedEdge edge = crossing.edge;
              GL11.glColor3f(1, 0, 1);
              GL11.glBegin(GL11.GL_LINES);
              // Raising the edge by 0.1 in z keeps it visible above the surface it lies on.
              GL11.glVertex3d(edge.base.n1.p.x, edge.base.n1.p.y, edge.base.n1.p.z + 0.1);
              GL11.glVertex3d(edge.base.n2.p.x, edge.base.n2.p.y, edge.base.n2.p.z + 0.1);
              GL11.glEnd();

              GL11.glColor3f(0, 1, 0);
              // Each translate is undone right after drawing, so the modelview matrix ends as it
              // began and the spheres do not drift from one crossing to the next.
              GL11.glTranslated(crossing.enterLoc.p.x, crossing.enterLoc.p.y, crossing.enterLoc.p.z);

              sphere.draw(0.1143f, 32, 32);
              GL11.glTranslated(-crossing.enterLoc.p.x, -crossing.enterLoc.p.y, -crossing.enterLoc.p.z);
            }

            // Unlike the crossing list, this sphere is drawn whenever a trace exists, even if it
            // hit no boundary.
            if (trace != null)
            {
              Point3d p = trace.loc.p;
              GL11.glColor3f(1, 0, 0);
              GL11.glTranslated(p.x, p.y, p.z);
              sphere.draw(0.2286f, 32, 32);
              GL11.glTranslated(-p.x, -p.y, -p.z);
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      };
    }
  }

  /**
   * Sweeps the same cylinder as the crossings tool. It draws a blue line one unit long from the
   * start along the unit direction, and a sphere where the sweep stopped if it hit a boundary. The
   * destination affects only the direction.
   */
  private class TraceToDestFunc extends ATraceFunc
  {
    @Override
    protected IRenderer<?> performTrace(final Mesh geomMesh, final TriPoint source, final Vector3d dir, final TriPoint dest)
    {
      return new IRenderer<Object>() {
        @Override
        public AABox getBounds(Object obj)
        {
          return new AABox();
        }

        @Override
        public void renderTranslucent(GLView view, KB kb, Object obj)
        {
        }

        @Override
        public void renderOpaque(GLView view, KB kb, Object obj)
        {
          Mesh.ShapeTrace trace = geomMesh.traceMovingShape(source, dir, s_pathFilter, Double.MAX_VALUE, new CylinderShape(source.p, 0.2286, 0.2286, 0, dir, -1));

          GL11.glColor3f(0, 0, 1);
          GL11.glBegin(GL11.GL_LINES);
          GL11.glVertex3d(source.p.x, source.p.y, source.p.z);
          GL11.glVertex3d(source.p.x + dir.x, source.p.y + dir.y, source.p.z + dir.z);
          GL11.glEnd();

          if (trace != null && trace.boundary != null)
          {
            TriPoint tp = trace.loc;
            GL11.glTranslated(tp.p.x, tp.p.y, tp.p.z);
            Sphere sphere = new Sphere();
            sphere.draw(0.2286f, 32, 32);
            GL11.glTranslated(-tp.p.x, -tp.p.y, -tp.p.z);
          }
        }
      };
    }
  }

  /**
   * Forwards the near-plane world point under the cursor to the engine's getGLView target, if
   * there is one.
   */
  @Override
  public void mouseMoved(MouseEvent e)
  {
    Point3d p = screenToWorld(e.getX(), e.getY(), 0);
    
    if (d_engine.getGLView() != null)
    {
      d_engine.getGLView().updateCoordinates(p);
    }
  }

  /**
   * Fills the rows in order, so buffer index 4*m+n lands in mat[m][n]. Absolute gets leave the
   * buffer position unchanged. The limit check runs only when assertions are enabled.
   */
  private static double[][] toMatrix(java.nio.DoubleBuffer buffer)
  {
    assert buffer.limit() >= 16;

    double[][] mat = new double[4][4];

    int bufix = 0;
    for (int m = 0; m < 4; m++)
     {
      for (int n = 0; n < 4; n++)
      {
        mat[m][n] = buffer.get(bufix++);
       }
     }
    return mat;
   }
  
  private static float[][] toMatrix(java.nio.FloatBuffer buffer)
  {
    assert buffer.limit() >= 16;

    float[][] mat = new float[4][4];

    int bufix = 0;
    for (int m = 0; m < 4; m++)
     {
      for (int n = 0; n < 4; n++)
      {
        mat[m][n] = buffer.get(bufix++);
       }
      }
    return mat;
   }

  /**
   * Copies every element up to the limit using absolute gets, without moving the buffer position.
   */
  private static int[] toArray(java.nio.IntBuffer buffer)
  {
    int[] buf = new int[buffer.limit()];

    for (int m = 0; m < buffer.limit(); m++)
    {
      buf[m] = buffer.get(m);
    }

    return buf;
  }
  
  /**
   * The capacity is counted in elements, at four bytes each. The buffer is direct and in native
   * order, as GL calls need.
   */
  private static FloatBuffer newFloatBuffer(int capacity)
  {
    return ByteBuffer.allocateDirect(capacity * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
  }
  
  private static IntBuffer newIntBuffer(int capacity)
  {
    return ByteBuffer.allocateDirect(capacity * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
  }

  // screen y grows downwards, so it is flipped before unprojecting
  private Point3d screenToWorld(int x, int y, float z)
  {
    // Callers unproject at z 0 and at z 1 and use the two points as the ends of a pick ray.
    return d_view.screenToWorld(new Point3d(x, getHeight()-y, z));
  }

  /**
   * Selects the occupant agent that the click ray passes through. Spatial boxes the ray misses are
   * pruned. For each candidate, the ray is intersected with the horizontal plane at the agent's
   * height, and the candidate counts if that point lies within its occupant radius. Among the
   * hits, the agent whose position is nearest the near-plane point wins. For example, an agent
   * with radius 0.3 whose plane hit lies 0.2 from its centre qualifies, and it replaces the
   * current choice only if it is closer to p1.
   */
  @Override
  public void mouseClicked(MouseEvent e)
  {
    Point3d p1 = screenToWorld(e.getX(), e.getY(), 0);
    Point3d p2 = screenToWorld(e.getX(), e.getY(), 1);
    final Vector3d lineDirN = Inter.normalize(Inter.vector(p1, p2));

    // One-element arrays let the anonymous result callback update the best distance and agent.
    final double closestDist[] = new double[] { Double.MAX_VALUE };
    final OccAgent closestAgent[] = new OccAgent[] { null };

    try
    {
      d_engine.getKB().findOccs(new ITest<AABox>() {
        @Override
        public Containment test(AABox bb)
        {
          return Inter.lineAABB(p1, lineDirN, bb.getMin(), bb.getMax()) ? Containment.INTERSECTS : Containment.OUTSIDE;
        }
      }, true, new IResult<OccAgent>() {
        @Override
        public void mark(OccAgent obj, Containment ctmt)
        {
          // An INSIDE report ends the whole search through the catch below, and the best agent
          // found so far is kept.
          if (ctmt == Containment.INSIDE)
          {
            throw new CancellationException();
          }

          double dist = p1.distance(obj.getPos());

          // Skips any agent farther from p1 than the current choice, which avoids a plane
          // intersection for it.
          if (dist > closestDist[0])
          {
            return;
          }

          Point3d isect = new Point3d();
          if (Inter3D.lineZPlaneIntersection(isect, p1, lineDirN, obj.getPos().z, 1e-06))
          {
            if (isect.distance(obj.getPos()) <= obj.getOccupantRadius())
            {
              closestDist[0] = dist;
              closestAgent[0] = obj;
            }
          }
        }
      });
    }
    catch (CancellationException exc)
    {
    }

    try
    {
      // Every active agent is deselected first, so a click that hits no agent leaves none
      // selected.
      for (OccAgent agent : d_engine.getKB().getActiveAgents())
      {
    	  agent.setSelected(false);
      }
      // The chosen agent, possibly null, is passed on before it is marked selected.
      this.repaintAll(closestAgent[0]);
      
      if (closestAgent[0] != null)
      {
        closestAgent[0].setSelected(true);
        System.out.println("selected " + closestAgent[0]);
      }
    }
    catch (ConcurrentModificationException exc)
    {
      exc.printStackTrace();
    }

  }
  
  
  /**
   * Hands the chosen agent, which may be null, to updateTables on the engine's getGLView target,
   * if there is one.
   */
  private void repaintAll(OccAgent closestAgent){
	  
	  if (this.d_engine.getGLView() != null)
	  {
	    this.d_engine.getGLView().updateTables(closestAgent);
	  }
	  
  }

  @Override
  public void mousePressed(MouseEvent e)
  {
  }

  @Override
  public void mouseReleased(MouseEvent e)
  {
  }

  @Override
  public void mouseEntered(MouseEvent e)
  {
  }

  @Override
  public void mouseExited(MouseEvent e)
  {
  }

  @Override
  public void mouseDragged(MouseEvent e)
  {
  }

  @Override
public void pauseRender()
  {
    // The render calls are passed to the counter, which turns them into AWT repaints through
    // forceRender.
    d_renderCounter.pauseRender();
  }

  @Override
public void render()
  {
    d_renderCounter.render();
  }

  @Override
public void render(Viewport clippingVP)
  {
    d_renderCounter.render(clippingVP);
  }

  @Override
public void resumeRender()
  {
    d_renderCounter.resumeRender();
  }

  @Override
public void resumeRender(boolean render)
  {
    d_renderCounter.resumeRender(render);
  }

  @Override
public void resetView()
  {
    // Refits the camera to the stored bounds, either the unit box or the first show()'s objects.
    // It does not recompute them from the current list.
    d_camera.reset(d_bounds, getWidth(), getHeight());
    if (d_camera instanceof OrthoCamera)
    {
      d_camera.setClip(-10000, 10000);
    }
    repaint();
  }

  @Override
public boolean getMaterialShadersEnabled()
  {
    return false;
  }

  @Override
public void setMaterialShadersEnabled(boolean enabled, boolean clearCacheOnDisable)
  {
  }

  @Override
public AffineTransform getUiScaleTransform()
  {
    return new AffineTransform();
  }

  @Override
public OpenGLInfo getOpenGLInfo()
  {
    return new OpenGLInfo();
  }

  @Override
public Adapter getAdapter()
  {
    return Adapter.UNKNOWN;
  }

  @Override
public SurfPrefs testRenderPrefs()
  {
    return new SurfPrefs();
  }

  @Override
public boolean testFilter(Class<?> filterClass)
  {
    // True unless the display filter is filtering out every instance of the given class.
    return !getFilters().isFilteringAllOf(filterClass);
  }

  @Override
public <T> void setProp(IPropertySet.Prop<T> prop, T value)
  {
  }
}
