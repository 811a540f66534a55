/*
 * Keeps a single nav-mesh triangle overlay in a model scene up to date with the model,
 * regenerating it only when a dirty flag is set and the overlay is visible. Event handling sets
 * the flag for mesh changes and for egress component or blockage changes other than pure selection
 * changes. Showing the overlay triggers regeneration before it becomes visible; hiding it keeps
 * the flag set, so the next show rebuilds. Per-object display, selection, transform and scene
 * queries are all no-ops or empty results.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.transformpreview.EmptyTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventRecord;

public class NavMeshTriDispMgr implements IMerlinDispMgr<Object>
{
	private final MerlinData d_data;
	
	private final NavMeshTriDisplay d_display;
	
	private boolean d_visible=false;
	
	/**
	 * Starts dirty so the first time the overlay is shown it is built from the data.
	 */
	private boolean d_dirty=true;
	
	public NavMeshTriDispMgr(final MerlinData data,
		final ModelScene scene)
	{
		d_data=data;
		d_display=new NavMeshTriDisplay();
		
		// Start invisible
		d_display.setVisible(d_visible);
		
		// Add the display to the scene
		scene.addRenderableObjects(new IRenderable[]{d_display});
	}
	
	@Override
	public ITransformPreview getTransformPreview(final IDisplayMgr<? super Object> copyMgr,
		final Collection<? extends Object> objs,
		final boolean copyMode)
	{
		// doesn't make sense to allow moving of nav mesh tri lines
		return EmptyTransformPreview.INSTANCE;
	}
	
	public void setVisible(final boolean visible)
	{
		// Repeating the current state does nothing, which avoids a needless rebuild.
		if(visible==d_visible)
		{
			return;
		}
		d_visible=visible;
		// Refreshes the data first, so the overlay is never shown with stale geometry.
		update();
		d_display.setVisible(d_visible);
	}
	
	@Override
	public Class<Object> getType()
	{
		return Object.class;
	}
	
	@Override
	public void removeAll()
	{
		// do nothing
	}
	
	@Override
	public void addDisplays(final Collection<? extends Object> objs)
	{
		// do nothing
	}
	
	@Override
	public void updateDisplays(final Collection<? extends Object> objs)
	{
		// do nothing
	}
	
	@Override
	public void removeDisplays(final Collection<? extends Object> objs)
	{
		// do nothing
	}
	
	@Override
	public void addToScene(final Collection<? extends Object> obj)
	{
		// do nothing
	}
	
	@Override
	public void removeFromScene(final Collection<? extends Object> obj)
	{
		// do nothing
	}
	
	public void setSelected(final boolean selected)
	{
		// doesn't make sense to select nav mesh tri lines
	}
	
	// **************************************************
	// IEventObserver methods
	// **************************************************
	
	@Override
	public void update(final Events events)
	{
		for(EventChannel<? extends MerlinData> channel:events.getAffectedChannels(MerlinData.class))
		{
			if(channel.containsChange(MerlinData.MESH_CHANGED))
			{
				d_dirty=true;
				break;
			}
		}
		
		// A channel counts as a real change when objects were added or removed, or when its
		// changes are not limited to selection.
		final Predicate<IEventRecord<?>> testChannel=channel -> channel.hasAddedObjs()||channel.hasRemovedObjs()
			||!channel.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED);
		
		// Once set, the flag stays set until a regeneration clears it.
		d_dirty=d_dirty||testChannel.test(events.getEvents(IEgressComp.class))
			||testChannel.test(events.getEvents(EgressBlockage.class));
		
		update();
	}
	
	@Override
	public void updateVisibility(final Collection<? extends Object> objs)
	{
		// do nothing
	}
	
	@Override
	public void updateAll()
	{
		d_dirty=true;
		update();
	}
	
	public void update()
	{
		if(d_dirty)
		{
			if(d_visible)
			{
				regenerateDisplay();
			}
			else
			{
				// While hidden, the data is only cleared; the flag stays set so the next visible
				// update rebuilds it.
				d_display.resetData();
			}
		}
	}
	
	private void regenerateDisplay()
	{
		d_display.regenerateDisplay(d_data);
		
		d_dirty=false;
	}
	
	@Override
	public void getScenes(final Consumer<ModelScene> scenes)
	{
		// do nothing
	}
	
	@Override
	public void getScenes(final Object obj,
		final Consumer<ModelScene> scenes)
	{
		// do nothing
	}
	
	public Object getSelectionObj()
	{
		return null;
	}
	
	@Override
	public Predicate<Object> getFilter()
	{
		// Rejects every object, so no model object is matched to this manager.
		return Filters.rejectAll();
	}
}
