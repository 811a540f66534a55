/*
 * Holds a fixed set of render scenes, each paired in a SceneInfo with its options and a rule that
 * derives its render settings from the main scene's settings. It also fans the display work for
 * model objects out to a list of per-type display managers. The constructor registers every scene,
 * then registers the managers in a fixed order. Bulk calls pass each manager only the objects that
 * match its type and filter, in that registration order. Per-object queries look up managers by
 * the object's class through a cache. Static layout methods build renderers over several
 * instances, using the first instance's main-scene camera.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.data.ImportedGeom;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.animation.Animation;
import merlin.data.camera.ICameraObj;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.IElevatorComp;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.DefSceneFinder;
import merlin.mv.displays.scenefinders.ISceneProvider;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.CachedRenderOptions;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.ClearableBackground;
import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.OverlayLayout;
import thunderheadeng.scene3d.nativebuffered.SceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.SceneRenderOptionsCopier;
import thunderheadeng.scene3d.nativebuffered.SceneRenderer;
import thunderheadeng.scene3d.transformpreview.CompositeTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;

//-----------------------------------------------------------------------
/**
* GlobalDisplayMgr aggregates a collection of DisplayMgr implementations for
* different classes of app model components.
*/
public class GlobalDisplayMgr implements IMerlinDispMgr<Object>
{
	/**
	 * Second polygon-offset value shared by BEHAVIOR_PROPS and BLOCKAGE_PROPS; both set a first
	 * value of 1.
	 */
	private static final float Z_RESOLVE_DIST = 1.0f;

	/**
	 * Per-scene flags read through SceneInfo.get by the floor clip list, isClippedByFloor and
	 * getModelSceneBounds.
	 */
	public enum SO
	{
		/**
		 * Only cameraScene carries this flag, and it is skipped only when getModelSceneBounds is
		 * called with useExcluded false.
		 */
		EXCLUDE_BOUNDS,  // exclude when determining scene bounds
		EXCLUDE_BOUNDS_ALWAYS, // this object always excluded from bounds calculations
		/**
		 * Scenes with this flag are left out of the FloorDispMgr clip list, and isClippedByFloor
		 * counts them as not clipped.
		 */
		NO_CLIP; // by default clipped by clip-plane for floor selection

		private SO()
		{
		}
	}

	// Propagate scene properties for subscenes.  This sets up props for various subscene types
	// derived from the main scene's props.  In the simple case,
	// providers pass along the props from the parent but override a setting or set of
	// settings.
	private interface IScenePropsProvider
			extends TriFunction<Camera, SceneRenderOptions, ModelScene,
			ISceneRenderOptions>
	{
	}

	/**
	 * overrideProps passes a reject filter here, so the properties it overrides are not mirrored
	 * from the base options.
	 */
	private static ISceneRenderOptions mirrorProps(SceneRenderOptions props, Predicate<IPropertySet.Prop<?>> filter)
	{
		return new SceneRenderOptionsCopier(props, filter);
	}


	/**
	 * additionalOverrides is a flat list of alternating property and value entries, so its length
	 * must be even. With an odd length the first loop writes one slot past the end of
	 * overrideProps and throws. For MAIN_PROPS, six extra entries give an array of 6/2+1 = 4
	 * properties.
	 */
	@SuppressWarnings("unchecked")
	private static <T> IScenePropsProvider overrideProps(
			IPropertySet.Prop<T> prop1, T overrideVal1, Object... additionalOverrides)
	{
		// The provider is built once, but each call to it from updateDrawProps builds a fresh set
		// of options on top of the current base options.
		return (cam, base, scene) ->
		{
			// Copy props but override overrides
			IPropertySet.Prop<?>[] overrideProps = new IPropertySet.Prop<?> [additionalOverrides.length / 2 + 1];
			// Slot 0 holds prop1, and the property at even index m lands in slot m/2+1, so indexes
			// 0, 2 and 4 fill slots 1, 2 and 3.
			overrideProps[0] = prop1;
			for (int m = 0; m < additionalOverrides.length; m += 2)
				overrideProps[m / 2 + 1] = (IPropertySet.Prop<?>)additionalOverrides[m];

			ISceneRenderOptions opts = mirrorProps(base, Filters.reject(overrideProps));

			IPropertySet.Prop<?> prop = prop1;
			Object val = overrideVal1;
			// The cast is unchecked because each pair has its own value type; a wrong value type
			// in a pair is not caught at compile time.
			opts.set((IPropertySet.Prop<Object>)prop, val);
			// m advances twice per pass: the m++ inside the loop moves from the property to its
			// value, and the loop's own m++ moves on to the next pair.
			for (int m = 0; m < additionalOverrides.length; m++)
			{
				prop = (IPropertySet.Prop<?>)additionalOverrides[m++];
				val = additionalOverrides[m];
				opts.set((IPropertySet.Prop<Object>)prop, val);
			}
			return opts;
		};


	}
	
	/**
	 * Forces wireframe, outlines and selected-face outlines off whatever the main settings say,
	 * and sets the solid offset to {2, 2}. The elevator scene uses it as well.
	 */
	private static final IScenePropsProvider MAIN_PROPS = overrideProps(
			ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] {
				2f, 2f
			},
                                                              	ISceneRenderOptions.DRAW_WIREFRAME, false,
                                                              	ISceneRenderOptions.DRAW_OUTLINES, false,
                                                              	ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false);

	/**
	 * Background scenes ignore the caller's settings under an orthographic camera: they start from
	 * defaults with lighting off. Otherwise they start from a clone, so changes here never reach
	 * the main settings.
	 */
	private static final IScenePropsProvider BG_PROPS = (mainCamera, props, scene) ->
	{
		SceneRenderOptions bgprops;
		// For ortho cameras, start from default props with lighting disabled
		if (mainCamera instanceof OrthoCamera)
		{
			bgprops = new SceneRenderOptions();
			bgprops.setLightModel(ISceneRenderOptions.LightModel.DISABLED);
		}
		else
			bgprops = props.clone();

		// Disable/enable properties
		bgprops.setDrawWireframe(false);
		bgprops.setDrawOutlines(false);

		// Push BG polygons further back than main scene polygons
		bgprops.set(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[]
		{
			3, 3
		});

		return bgprops;
	};

	// Push imported geometry back behind the main scene polygons
	private static final IScenePropsProvider IMPORT_PROPS = overrideProps(
			ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] {
				3f, 3f
			});

	/**
	 * Used by the behavior, attractor, occupant-target and queue scenes. It turns off lighting and
	 * outlines, unlike BLOCKAGE_PROPS, which turns outlines on.
	 */
	private static final IScenePropsProvider BEHAVIOR_PROPS = overrideProps(
			ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] {
				1f, Z_RESOLVE_DIST
			},
	                                                                  
	                                                                  	ISceneRenderOptions.DRAW_OUTLINES, false,
	                                                                  	ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false,
	                                                                  	ISceneRenderOptions.LIGHTMODEL, ISceneRenderOptions.LightModel.DISABLED);
	
	/**
	 * Same offset and lighting as BEHAVIOR_PROPS, but outlines and selected-face outlines are
	 * forced on.
	 */
	private static final IScenePropsProvider BLOCKAGE_PROPS = overrideProps(
			ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] {
				1f, Z_RESOLVE_DIST
			},
            ISceneRenderOptions.DRAW_OUTLINES, true,
                 ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, true,
                 ISceneRenderOptions.LIGHTMODEL, ISceneRenderOptions.LightModel.DISABLED);
	
	// utility-only scenes keep their own props.  This provider
	// uses those props as-is
	private static final IScenePropsProvider SELF_PROPS = (cam, props, scene) ->
			scene.getDrawProps();

	/**
	 * Marked NO_CLIP, so the main scene is never in the floor manager's clip list.
	 */
	public final SceneInfo mainScene = new SceneInfo(MAIN_PROPS, SO.NO_CLIP);

	// Renders agents into the main scene
	public final AgentRenderer agentRenderer;

	public final SceneInfo bgimageScene = new SceneInfo(BG_PROPS);

	/**
	 * SELF_PROPS scenes get their own draw properties back from updateDrawProps, so the edits the
	 * constructor makes to grid, origin, handle and tool scenes persist.
	 */
	public final SceneInfo gridScene = new SceneInfo(SELF_PROPS, SO.NO_CLIP,
	                                                 SO.EXCLUDE_BOUNDS_ALWAYS);
	public final SceneInfo originScene = new SceneInfo(SELF_PROPS, SO.NO_CLIP,
	                                                   SO.EXCLUDE_BOUNDS_ALWAYS);

	public final SceneInfo importedGeomScene = new SceneInfo(IMPORT_PROPS);
	public final SceneInfo behaviorScene = new SceneInfo(BEHAVIOR_PROPS, SO.NO_CLIP);

	public final SceneInfo attractorScene = new SceneInfo(BEHAVIOR_PROPS);
	public final SceneInfo occTargetScene = new SceneInfo(BEHAVIOR_PROPS);

	public final SceneInfo blockagesScene = new SceneInfo(BLOCKAGE_PROPS);

	public final SceneInfo elevatorScene = new SceneInfo(MAIN_PROPS);

	public final SceneInfo handleScene = new SceneInfo(SELF_PROPS, SO.NO_CLIP,
	                                                   SO.EXCLUDE_BOUNDS_ALWAYS);
	public final SceneInfo toolScene = new SceneInfo(SELF_PROPS, SO.NO_CLIP,
	                                                 SO.EXCLUDE_BOUNDS_ALWAYS);
	/**
	 * Uses the imported-geometry offsets, and its contents count toward bounds only when
	 * getModelSceneBounds(true) is called.
	 */
	public final SceneInfo cameraScene = new SceneInfo(IMPORT_PROPS, SO.NO_CLIP,
	                                                   SO.EXCLUDE_BOUNDS);
	public final SceneInfo queueScene = new SceneInfo(BEHAVIOR_PROPS);

	/**
	 * Must stay below every SceneInfo field: instance initializers run in textual order, so a
	 * SceneInfo field declared further down would still be null here. The order of this collection
	 * sets the iteration order of d_sceneInfos.
	 */
	public final Collection<SceneInfo> allScenes = theUtil.getAllDeclaredMembers(
		GlobalDisplayMgr.class, this, SceneInfo.class, theUtil.PUBLIC_FINAL);

	/**
	 * Pairs one scene with its flags, its settings provider and a cache of the wireframe setting
	 * last applied to it.
	 */
	public static class SceneInfo
	{
		public final ModelScene scene;
		public final EnumSet<SO> options;
		public final IScenePropsProvider createSceneProps;
		/**
		 * Caches only DRAW_WIREFRAME, because of the accept filter in initOptions, and is rebuilt
		 * by every setProps call.
		 */
		public CachedRenderOptions currProps;

		public SceneInfo(IScenePropsProvider createSceneProps, SO... options)
		{
			this.scene = new ModelScene();
			this.createSceneProps = createSceneProps;
			this.options = EnumSet.noneOf(SO.class);
			this.options.addAll(Arrays.asList(options));
			// Seeded from the scene's own draw properties, so isWireframe has a value before the
			// first updateDrawProps.
			currProps = initOptions(scene.getDrawProps());
		}

		public boolean isWireframe()
		{
			return (boolean)currProps.get(ISceneRenderOptions.DRAW_WIREFRAME);
		}

		public boolean get(SO opt)
		{
			return options.contains(opt);
		}

		/**
		 * Pushes the native options into the scene first, then rebuilds the cache from the same
		 * options, so isWireframe matches what the scene now draws.
		 */
		public void setProps(ISceneRenderOptions opts)
		{
			scene.setDrawProps(opts.getNativeProps());
			currProps = initOptions(opts);
		}

		private CachedRenderOptions initOptions(ISceneRenderOptions opts)
		{
			return new CachedRenderOptions(opts,
			                               Filters.accept(ISceneRenderOptions.DRAW_WIREFRAME));
		}
	}

	/**
	 * Filled by the constructor in allScenes order. It maps scenes reported by managers back to
	 * their SceneInfo, and it is the scene set iterated by updateDrawProps, setMainCamera,
	 * getScenes(Consumer) and getModelSceneBounds.
	 */
	private final Map<ModelScene, SceneInfo> d_sceneInfos = new LinkedIdentityHashMap<>();

	/**
	 * The same entry instance sits in d_managers and in d_typeEntries, so both views refer to one
	 * manager.
	 */
	public static class ManagerEntry <T>
	{
		public final IMerlinDispMgr<T> mgr;

		public ManagerEntry(IMerlinDispMgr<T> mgr, boolean clipByFloor)
		{
			this.mgr = mgr;
		}
	}

	//*********************** Field **********************
	private final List<ManagerEntry<?>> d_managers;
	/**
	 * Starts with one bucket per manager getType(). getManagers later adds cached results under
	 * concrete classes, with the map itself as the lock.
	 */
	private final Map<Class<?>, List<ManagerEntry<?>>> d_typeEntries;

	//********************* Constructor *******************
	public GlobalDisplayMgr(MerlinData md, ModelView mv)
	{
		// Must run before the managers are added, because the floor clip list further down is
		// computed from d_sceneInfos.
		for (SceneInfo si : allScenes)
			d_sceneInfos.put(si.scene, si);

		// The supplier reads the camera on each call, so a camera installed later by setMainCamera
		// is picked up.
		agentRenderer = new AgentRenderer(() -> mainScene.scene.getCamera());

		mainScene.scene.addRenderableObjects(agentRenderer);

		// handle scene: no lighting, depth test or clipping
		handleScene.scene.getDrawProps().setLightModel(ISceneRenderOptions.LightModel.DISABLED);
		handleScene.scene.getDrawProps().setDepthTestEnabled(false);
		handleScene.scene.getDrawProps().setAutoClip(false);

		// setting for tool scene.
		toolScene.scene.getDrawProps().setLightModel(ISceneRenderOptions.LightModel.DISABLED);
		toolScene.scene.getDrawProps().setDrawOutlines(false);
		toolScene.scene.getDrawProps().setDepthTestEnabled(false);
		toolScene.scene.getDrawProps().setAutoClip(false);

		// setting for grid and origin scenes
		gridScene.scene.getDrawProps().setDepthTestEnabled(false);
		gridScene.scene.getDrawProps().setAutoClip(false);

		originScene.scene.getDrawProps().setDepthTestEnabled(false);
		originScene.scene.getDrawProps().setAutoClip(false);

		//-----
		d_managers = new ArrayList<>();
		d_typeEntries = new HashMap<>();

		// Registration keeps the list order and also files the entry under its type. The two
		// AgentDispMgr instances, for example, may share one bucket if they report the same type.
		Consumer <IMerlinDispMgr<?>> add = (mgr) ->
		{
			ManagerEntry<?> entry = new ManagerEntry<>(mgr, true);
			d_managers.add(entry);
			d_typeEntries.computeIfAbsent(mgr.getType(), t -> new ArrayList<>()).add(entry);
		};

		// Note: Order is significant!
		// This handles all imported geometry
		add.accept(new GeomDispMgr<>(md, mv, ImportedGeom.class,
		                             new DefSceneFinder<>(importedGeomScene.scene)));
		add.accept(new ImageDispMgr(md, mv, bgimageScene.scene));

		add.accept(new AgentDispMgr(md, mainScene.scene, agentRenderer,
		                            AgentDisplayType.HUMAN));
		add.accept(new AgentDispMgr(md, mainScene.scene, agentRenderer,
		                            AgentDisplayType.VEHICLE));

		add.accept(new GotoWaypointActionDispMgr(md, mv,
		                                         new DefSceneFinder<>(behaviorScene.scene)));

		add.accept(new GeomDispMgr<>(md, mv, CreateAttractor.class,
		                             new DefSceneFinder<>(behaviorScene.scene)));
		add.accept(new GeomDispMgr<>(md, mv, Attractor.class,
		                             new DefSceneFinder<>(attractorScene.scene)));

		add.accept(new GeomDispMgr<>(md, mv, EgressBlockage.class,
		                             new DefSceneFinder<>(blockagesScene.scene)));

		// Egress components go to the main scene, while elevator components go to the elevator
		// scene (see getEgressSceneFinder).
		add.accept(new GeomDispMgr<>(md, mv, IEgressComp.class,
		                             getEgressSceneFinder(mainScene.scene, elevatorScene.scene)));

		add.accept(new GeomDispMgr<>(md, mv, Elevator.class,
		                             new DefSceneFinder<>(elevatorScene.scene)));

		add.accept(new GeomDispMgr<>(md, mv, MeasurementRegionObj.class,
		                             // treat them as similar items
		                             new DefSceneFinder<>(importedGeomScene.scene)));
		add.accept(new GeomDispMgr<>(md, mv, OccSourceObj.class,
		                             // treat them as similar items
		                             new DefSceneFinder<>(importedGeomScene.scene)));

		add.accept(new GeomDispMgr<>(md, mv, ICameraObj.class,
		                             new DefSceneFinder<>(cameraScene.scene)));

		add.accept(new GeomDispMgr<>(md, mv, IQueueElement.class,
		                             new DefSceneFinder<>(queueScene.scene)));

		add.accept(new GeomDispMgr<>(md, mv, OccTarget.class,
		                             new DefSceneFinder<>(occTargetScene.scene)));

		// Floor manager clips every scene that isn't marked NO_CLIP
		Collection<ModelScene> clipScenes = d_sceneInfos.values().stream().filter(
			si -> !si.get(SO.NO_CLIP)).map(si -> si.scene).collect(Collectors.toList());
		// Added last, after every scene exists.
		add.accept(new FloorDispMgr(md, clipScenes));
	} // constructor


	/**
	 * Returns true if any scene a manager reports for o lacks NO_CLIP. Scenes not registered here
	 * count as false. A one-element array holds the flag because a lambda cannot assign a captured
	 * local.
	 */
	public boolean isClippedByFloor(Object o)
	{
		boolean[] result = {false};

		getScenes(o, scene -> result[0] = result[0] || Optional.ofNullable(
			d_sceneInfos.get(scene)).map(si -> !si.get(SO.NO_CLIP)).orElse(false));

		return result[0];
	}

	/**
	 * Each test re-queries the scenes and reads their cached wireframe flags, so the predicate
	 * follows later updateDrawProps calls.
	 */
	public Predicate<Object> getWireframeTester()
	{
		return obj ->
		{
			boolean[] result = {false};

			getScenes(obj, scene -> result[0] = result[0] || Optional.ofNullable(
				d_sceneInfos.get(scene)).map(si -> si.isWireframe()).orElse(false));

			return result[0];
		};
	}

	/**
	 * Only managers registered for obj's class or its supertypes, and whose isManaged accepts obj,
	 * report scenes. A null obj throws at obj.getClass().
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void getScenes(Object obj, Consumer<ModelScene> scenes)
	{
		for (ManagerEntry entry : getManagers(obj.getClass()))
			if (entry.mgr.isManaged(obj))
				entry.mgr.getScenes(obj, scenes);
	}

	/**
	 * Called from getScenes, so every per-object query goes through this lookup.
	 */
	private Collection<ManagerEntry<?>> getManagers(Class<?> type)
	{
		// Find managers once per class and cache the result
		synchronized (d_typeEntries)
		{
			// A class that has been looked up before, or was registered exactly as a manager type,
			// is returned straight from the map.
			List<ManagerEntry<?>> entries = d_typeEntries.get(type);
			if (entries != null)
				return entries;

			// Entries found for the class are collected into a set before being stored. Cached
			// lists share entries with the type buckets in the same map, so one entry can be found
			// more than once.
			Set<ManagerEntry<?>> entrySet = new LinkedIdentityHashSet<>();
			theUtil.findObjectsForClass(d_typeEntries, type, mentries -> entrySet.addAll(
				mentries));

			// The result is cached even when empty, so an unmanaged class is searched only once.
			List<ManagerEntry<?>> result = entrySet.isEmpty() ? (List<ManagerEntry<?>>)Collections
				.<ManagerEntry<?>>emptyList() : new ArrayList<>(entrySet);
			d_typeEntries.put(type, result);
			return result;
		}
	}

	// Set up 3d layout.
	public static void initLayout3D(OverlayLayout layout,
	                                Collection<GlobalDisplayMgr> mgrs)
	{
		// Sanity
		if (mgrs.isEmpty())
			return;

		// Clears before any scene is drawn; the 3D layout, unlike the 2D one, draws the background
		// image among the model scenes.
		layout.add(new ClearableBackground(false, true));

		// Model scenes rendered with the main scene's camera, then the tool scene
		layout.add(getMultiSceneRenderer(mgrs, mgr -> mgr.mainScene,
		                                 mgr -> Stream.of(mgr.importedGeomScene, mgr.bgimageScene,
		                                                  mgr.elevatorScene, mgr.mainScene, mgr.behaviorScene,
		                                                  mgr.attractorScene, mgr.occTargetScene, mgr.blockagesScene,
		                                                  mgr.handleScene, mgr.cameraScene, mgr.queueScene)));
		// Drawn after the model scenes with its own renderer.
		layout.add(getSceneRenderer(mgrs, mgr -> mgr.toolScene));
	} // initLayout3D

	// Set up 2d Layout.
	public static void initLayout2D(OverlayLayout layout,
	                                Collection<GlobalDisplayMgr> mgrs)
	{
		// ------- 2D Layout ---------------------------
		layout.add(new ClearableBackground(false, true));

		// BG scene rendered separately, then grid and origin
		layout.add(getSceneRenderer(mgrs, mgr -> mgr.bgimageScene));
		// Grid and origin are drawn right after the background image.
		layout.add(getMultiSceneRenderer(mgrs,
		                                 mgr -> Stream.of(mgr.gridScene, mgr.originScene)));

		// Clear again so the model scenes are drawn over the background layers
		layout.add(new ClearableBackground(false, true));
		// Multiple scenes with one camera
		layout.add(getMultiSceneRenderer(mgrs, mgr -> mgr.mainScene,
		                                 mgr -> Stream.of(mgr.importedGeomScene, mgr.elevatorScene,
		                                                  mgr.mainScene, mgr.behaviorScene,
		                                                  mgr.attractorScene, mgr.occTargetScene, mgr.blockagesScene,
		                                                  mgr.handleScene, mgr.cameraScene, mgr.queueScene)));
		// tool scene
		layout.add(getSceneRenderer(mgrs, mgr -> mgr.toolScene));

	} // initLayout2D

	// Collects a stream into a list.
	private static <T> List<T> toList(Stream<T> stream)
	{
		// A mutable list is collected here because SceneRenderer is built from a List.
		return stream.collect(Collectors.toList());
	}

	/**
	 * No camera is passed to SceneRenderer here.
	 */
	private static SceneRenderer getMultiSceneRenderer(
		Collection<GlobalDisplayMgr> mgrs,
		Function<GlobalDisplayMgr, Stream<SceneInfo>> getScenes)
	{
		return new SceneRenderer(toList(
			mgrs.stream().flatMap(getScenes).map(si -> si.scene)));
	}

	/**
	 * Every listed scene of every manager is drawn with the camera of the first manager's chosen
	 * scene. Scenes are listed manager by manager, each in its Stream.of order.
	 */
	private static SceneRenderer getMultiSceneRenderer(
		Collection<GlobalDisplayMgr> mgrs,
		Function<GlobalDisplayMgr, SceneInfo> cameraScene,
		Function<GlobalDisplayMgr, Stream<SceneInfo>> getScenes)
	{
		return new SceneRenderer(
			cameraScene.apply(mgrs.iterator().next()).scene.getCamera(),
			toList(mgrs.stream().flatMap(getScenes).map(si -> si.scene)));
	}

	private static SceneRenderer getSceneRenderer(
		Collection<GlobalDisplayMgr> mgrs, Function<GlobalDisplayMgr, SceneInfo> getScene)
	{
		return new SceneRenderer(
			toList(mgrs.stream().map(mgr -> getScene.apply(mgr).scene)));
	}

	/**
	 * Runs each scene's provider against the main camera and settings, then applies the result.
	 * For SELF_PROPS scenes this re-applies their own draw properties.
	 */
	public void updateDrawProps(Camera mainCamera, SceneRenderOptions props)
	{
		for (SceneInfo si : d_sceneInfos.values())
		{
			ISceneRenderOptions sceneProps = si.createSceneProps.apply(mainCamera, props,
			                                                           si.scene);
			si.setProps(sceneProps);
		}
	} // updateDrawProps

	/**
	 * Each scene other than the main scene gets a camera copy from createCopyCam. The agent
	 * renderer follows the new main camera through its supplier.
	 */
	public void setMainCamera(Camera camera)
	{
		// Only the main scene uses the given camera; the other scenes get copies
		for (ModelScene si : d_sceneInfos.keySet())
		{
			if (si != mainScene.scene)
				si.setCamera(camera.createCopyCam());
			else
				si.setCamera(camera);
		}
	} // setMainCamera

	/**
	 * With useExcluded true only the four EXCLUDE_BOUNDS_ALWAYS scenes are skipped: grid, origin,
	 * handle and tool. With false, cameraScene is skipped as well.
	 */
	public AABox getModelSceneBounds(boolean useExcluded)
	{
		BoundsCalculator bc = new BoundsCalculator();
		for (SceneInfo si : d_sceneInfos.values())
		{
			if (!(si.get(SO.EXCLUDE_BOUNDS_ALWAYS)
					|| !useExcluded && si.get(SO.EXCLUDE_BOUNDS)))
				bc.add(si.scene);
		}
		return bc.getBounds();
	} // getModelSceneBounds

	//------------------------------------------------------------------------
	private static ISceneProvider<IEgressComp> getEgressSceneFinder(
		final ModelScene egressScene, final ModelScene elevatorScene)
	{
		Predicate<IEgressComp> IS_AN_ELEVATOR_COMP = (o) -> (o instanceof IElevatorComp);
		Predicate<IEgressComp> NOT_AN_ELEVATOR_COMP = (o) -> !(o instanceof IElevatorComp);

		return new ISceneProvider<IEgressComp>()
		{
			@Override
			public Collection<? extends ModelScene> getPossibleScenes()
			{
				return Arrays.asList(egressScene, elevatorScene);
			}


			@Override
			public Predicate<IEgressComp> getFilter(ModelScene scene)
			{
				return scene == egressScene ? NOT_AN_ELEVATOR_COMP : IS_AN_ELEVATOR_COMP;
			}


			@Override
			public ModelScene getScene(IEgressComp obj)
			{
				return (IS_AN_ELEVATOR_COMP.test(obj)) ? elevatorScene : egressScene;
			}
		};
	}

	/**
	 * Returns the managers in registration order.
	 */
	public Collection<IMerlinDispMgr<?>> getManagers()
	{
		return theUtil.map(d_managers, obj -> obj.mgr);
	}

	//------------------------------------------------------------------------

	/** Accepts all objects; nested managers apply their own filters */
	@Override
	public Predicate<Object> getFilter()
	{ return Filters.acceptAll(); }

	/** Handles all object types; nested managers apply their own types */
	@Override
	public Class<Object> getType()
	{ return Object.class; }

	/**
	 * Clears every manager in registration order.
	 */
	@Override
	public void removeAll()
	{
		for (ManagerEntry<?> mgr : d_managers)
			mgr.mgr.removeAll();
	}

	/**
	 * Each manager sees only the objects that match its own type and filter; the result may be
	 * empty.
	 */
	@SuppressWarnings("unchecked")
	private static <T> Collection<T> filter(IMerlinDispMgr<T> mgr,
	                                        Collection<?> objs)
	{ return (Collection<T>)theUtil.filter(objs, mgr.getType(), mgr.getFilter()); }

	@SuppressWarnings("unchecked")
	private static <T> void filterAddDisplays(IMerlinDispMgr<T> mgr,
	                                          Collection<?> objs)
	{ mgr.addDisplays(filter(mgr, objs)); }

	@SuppressWarnings("unchecked")
	private static <T> void filterUpdateDisplays(IMerlinDispMgr<T> mgr,
	                                             Collection<?> objs)
	{ mgr.updateDisplays(filter(mgr, objs)); }

	@SuppressWarnings("unchecked")
	private static <T> void filterRemoveDisplays(IMerlinDispMgr<T> mgr,
	                                             Collection<?> objs)
	{ mgr.removeDisplays(filter(mgr, objs)); }

	@SuppressWarnings("unchecked")
	private static <T> void filterRemoveFromScene(IMerlinDispMgr<T> mgr,
	                                              Collection<?> objs)
	{ mgr.removeFromScene(filter(mgr, objs)); }

	@SuppressWarnings("unchecked")
	private static <T> void filterAddToScene(IMerlinDispMgr<T> mgr,
	                                         Collection<?> objs)
	{ mgr.addToScene(filter(mgr, objs)); }

	@SuppressWarnings("unchecked")
	private static <T> void filterUpdateVisibility(IMerlinDispMgr<T> mgr,
	                                               Collection<?> objs)
	{ mgr.updateVisibility(filter(mgr, objs)); }

	/**
	 * Each manager gets its own filtered subset in registration order, so one object can reach
	 * several managers if it matches several types.
	 */
	@Override
	public void addDisplays(Collection<? extends Object> objs)
	{
		for (ManagerEntry<?> mgr : d_managers)
			filterAddDisplays((IMerlinDispMgr<Object>)mgr.mgr, objs);
	}

	@Override
	public void updateDisplays(Collection<? extends Object> objs)
	{
		for (ManagerEntry<?> mgr : d_managers)
			filterUpdateDisplays((IMerlinDispMgr<Object>)mgr.mgr, objs);
	}

	@Override
	public void removeDisplays(Collection<? extends Object> objs)
	{
		for (ManagerEntry<?> mgr : d_managers)
			filterRemoveDisplays((IMerlinDispMgr<Object>)mgr.mgr, objs);
	}

	@Override
	public void removeFromScene(Collection<? extends Object> objs)
	{
		for (ManagerEntry<?> mgr : d_managers)
			filterRemoveFromScene((IMerlinDispMgr<Object>)mgr.mgr, objs);
	}

	@Override
	public void addToScene(Collection<? extends Object> objs)
	{
		for (ManagerEntry<?> mgr : d_managers)
			filterAddToScene((IMerlinDispMgr<Object>)mgr.mgr, objs);
	}

	@Override
	public void updateVisibility(Collection<?> objs)
	{
		for (ManagerEntry<?> mgr : d_managers)
			filterUpdateVisibility((IMerlinDispMgr<Object>)mgr.mgr, objs);
	}

	/**
	 * Animation changes are passed to the agent renderer only after every manager has processed
	 * the events.
	 */
	@Override
	public void update(Events events)
	{
		for (ManagerEntry<?> mgr : d_managers)
			mgr.mgr.update(events);

		// Update animation data used for rendering
		if (events.getEvents(Animation.class).isModified())
			agentRenderer.notifyAnimDatabaseModified();
	}

	@Override
	public void updateAll()
	{
		for (ManagerEntry<?> mgr : d_managers)
			mgr.mgr.updateAll();
	}

	/**
	 * Reports all registered scenes, utility scenes included, regardless of any object.
	 */
	@Override
	public void getScenes(Consumer<ModelScene> scenes)
	{
		d_sceneInfos.keySet().forEach(scenes);
	}

	/** Combines the transform previews of the nested managers */
	@SuppressWarnings("unchecked")
	@Override
	public ITransformPreview getTransformPreview(IDisplayMgr<? super Object> copyMgr,
	                                                    Collection<? extends Object> objs, boolean copyMode)
	{
		// We need a compatible GlobalDisplayMgr and manager lists to be compatible
		assert copyMgr instanceof GlobalDisplayMgr;
		// The assert only runs when assertions are enabled, so this explicit check still rejects
		// other manager types.
		if (!(copyMgr instanceof GlobalDisplayMgr))
			throw new UnsupportedOperationException();
		GlobalDisplayMgr copyDispMgr = (GlobalDisplayMgr)copyMgr;

		List<ITransformPreview> transformers = new ArrayList<>();
		// Managers are paired by index, so both instances must have registered their managers in
		// the same order. Any two instances built by this constructor meet that condition.
		assert d_managers.size() == copyDispMgr.d_managers.size();

		// Managers with no matching objects add no preview.
		for (int m = 0; m < d_managers.size(); m++)
		{
			ManagerEntry<?> entry = d_managers.get(m);
			IMerlinDispMgr<?> mgr = entry.mgr;
			Collection<?> fobjs = filter((IMerlinDispMgr<Object>)mgr, objs);
			if (!fobjs.isEmpty())
			{
				ITransformPreview xformer = ((IMerlinDispMgr<Object>)mgr)
					.getTransformPreview(
					(IMerlinDispMgr<? super Object>)copyDispMgr.d_managers.get(m).mgr,
					(Collection<? extends Object>)fobjs, copyMode);
				transformers.add(xformer);
			}
		}
		// A single preview is returned unwrapped. None or several are wrapped in a composite,
		// which may be empty.
		if (transformers.size() == 1)
			return transformers.get(0);
		return new CompositeTransformPreview(transformers);
	}
} // GlobalDisplayMgr
