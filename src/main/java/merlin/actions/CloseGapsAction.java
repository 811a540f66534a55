/*
 * Closes narrow gaps in the selected egress rooms by adding boundary edges across constrictions,
 * then separates rooms that fall apart and can delete small pieces. run reads a tolerance and
 * minimum area from a modal dialog and computes new models in a read task through closeGaps. Only
 * then does it take the write lock to apply geometry, separate, delete and clean up inside one
 * undo step. Both settings live in fields, so the next dialog shows the last values.
 */
package merlin.actions;

import java.awt.Component;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.geomops.SeparateGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressModelGeom;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.geom.ModelConstrictor;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.SplitProgress;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

public class CloseGapsAction extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(
		new CloseGapsAction(),
		Intl.intl("Close Gaps...,-,Close small gaps in the room by adding boundary edges.")
	);
	
	/**
	 * Gap tolerance, 6 inches by default; converted to Geometry.LENGTH_UNIT when handed to
	 * closeGaps.
	 */
	private UnitDouble d_gapTol = new UnitDouble(6, NonSI.INCH);
	/**
	 * Area at or below which split-off pieces are deleted; it defaults to the tolerance squared,
	 * 36 square inches, and null turns deletion off.
	 */
	private UnitDouble d_minRoomArea = mulArea(d_gapTol, d_gapTol);
	
	public CloseGapsAction()
	{
		SelectionObserver.add(this, EgressRoom.class);
		update(null);
	}
	
	protected Set<EgressRoom> getValidRooms(MerlinData md)
	{
		return theUtil.filter(
			md.selection.getDeepSelected(EgressRoom.class),
			new Predicate<EgressRoom>()
			{
				public boolean test(EgressRoom o)
				{
					return o.getModificationsAllowed();
				}
			}
		);
	}
	
	@Override
	public void update(Events events)
	{
		// Enabled only when the selection holds nothing but rooms; rooms that disallow
		// modification are dropped later in getValidRooms.
		setEnabled(MerlinApp.getApp().getData().selection.isExclusive(EgressRoom.class));
	}
	
	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		//get threshold and whether to delete small rooms
		MerlinUDF tolFld = new MerlinUDF(6);
		tolFld.setValueRange(UnitDoubleVR.above(0, SI.METER, false));
		tolFld.setValue(d_gapTol);
		
		guiCheckBox keepLargeRoomsCB = new guiCheckBox(
			Intl.intl("Delete small, split-off rooms"),
			d_minRoomArea != null
		);
		
		MerlinUDF minRoomAreaFld = new MerlinUDF(4);
		minRoomAreaFld.setValueRange(UnitDoubleVR.above(0, SIUS.unit(UnitSystem.AREA), false));
		// When deletion was off last time, the field is prefilled with the current tolerance
		// squared.
		minRoomAreaFld.setValue(d_minRoomArea == null ? mulArea(d_gapTol, d_gapTol) : d_minRoomArea);
		
		LinkStatus.link(keepLargeRoomsCB, new Component[]{minRoomAreaFld});
		
		//ask for settings
		guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Close Gaps"), 9);
		GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
		gb.addRow(Intl.intl("Close gaps smaller than:"), tolFld);
		gb.addRow(keepLargeRoomsCB, 0);
		gb.addIdentRow(Intl.intl("Minimum room area:"), minRoomAreaFld);
		gb.finalizeRows();
		
		if (dlg.doModal() != 1) return;
		
		d_gapTol = (UnitDouble)tolFld.getValue();
		// A cleared check box stores null, which skips the deletion pass below.
		d_minRoomArea = !keepLargeRoomsCB.isSelected() ? null : (UnitDouble)minRoomAreaFld.getValue();
		
		//do long op to comp new boundaries
		TaskProgress progress = new TaskProgress();
		// Only new models are computed here; nothing is written to the data until the write lock
		// below.
		Optional<Nullable<Map<EgressRoom, Model>>> optNewRoomGeom = execLongReadTaskNoThrowOpt(app.getMainFrame(), md, Intl.intl("Closing Gaps"), progress, () -> {
			Map<EgressRoom, Model> result = new LinkedIdentityHashMap<>();
			
			Set<EgressRoom> rooms = getValidRooms(md);
			try (SplitProgress sprog = progress.split(rooms.size()))
			{
				for (EgressRoom room : rooms)
				{
					sprog.check();
					
					Model model = room.getModel();
					Model newModel = closeGaps(sprog, model, d_gapTol.getValue(Geometry.LENGTH_UNIT));
					// closeGaps returns the same instance when it added no edge, so this identity
					// test keeps unchanged rooms out of the result and out of the undo record.
					if (newModel != model) result.put(room, newModel);
					sprog.incrementParent();
				}
			}
			
			return result;
		});
		
		// An empty Optional leaves nothing to apply, and the data stays unchanged.
		if (!optNewRoomGeom.isPresent()) return; 
		Map<EgressRoom, Model> newRoomGeom = optNewRoomGeom.get().val;
		
		//apply modification
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Close Gaps"));
			
			for (Map.Entry<EgressRoom, Model> entry : newRoomGeom.entrySet())
			{
				EgressRoom room = entry.getKey();
				Model newModel = entry.getValue();
				
				// The restore entry is recorded before setGeom, so undo brings back the old
				// geometry.
				Undo.insertUndoEntry_restore(md, room);
				room.setGeom(new EgressModelGeom(newModel));
			}
			
			Set<EgressRoom> toClean = new LinkedIdentityHashSet<>();
			// Separation runs only on rooms whose geometry changed; rooms passed to the callback
			// are collected for the final cleanup.
			Map<EgressRoom, List<EgressRoom>> splitRooms = SeparateGeom.separate(md, newRoomGeom.keySet(), toClean::add);
			
			if (d_minRoomArea != null)
			{
				Set<EgressRoom> toDelete = new LinkedIdentityHashSet<>();
				
				for (Map.Entry<EgressRoom, List<EgressRoom>> entry : splitRooms.entrySet())
				{
					// Only rooms that split into more than one piece are checked, so a small room
					// that stayed whole is never deleted here.
					if (entry.getValue().size() > 1)
					{
						for (EgressRoom room : entry.getValue())
						{
							UnitDouble area = room.getArea();
							// The test is inclusive: with the default 36 square inch limit, a
							// piece of exactly 36 square inches is deleted.
							if (area.compareTo(d_minRoomArea) <= 0)
							{
								toDelete.add(room);
							}
						}
					}
				}
				
				if (!toDelete.isEmpty())
				{
					// Deleted rooms leave the cleanup set first, so cleanup sees only surviving
					// rooms.
					toClean.removeAll(toDelete);
					Delete.deleteAll(md, toDelete);
				}
			}
			
			EgressRoom.cleanup(md, toClean);
			Undo.end(md);
		}
	}
	
	/**
	 * Gives an area in a's unit squared after converting b into a's unit; 6 inches and 0.5 feet
	 * give 6 times 6, or 36 square inches.
	 */
	private static UnitDouble mulArea(UnitDouble a, UnitDouble b)
	{
		double u1 = a.getValueNoUnit();
		double u2 = b.getValue(a.getUnit());
		double area = u1*u2;
		
		return new UnitDouble(area, a.getUnit().multiply(a.getUnit()));
	}
	
	public static Model closeGaps(ITaskProgress progress, Model model, double gapSize)
	{
		// Group 1 edges are boundary and split targets, all other edges internal, and any edge may
		// be split; added edges also go into group 1, so they become boundary.
		return closeGaps(progress, model, gapSize, new ModelConstrictor.IEdgeClassifier()
		{
			@Override
			public boolean isBoundary(Edge edge)
			{
				return edge.partOfGroup(1);
			}
			
			@Override
			public boolean isInternal(Edge edge)
			{
				return !edge.partOfGroup(1);
			}
			
			@Override
			public boolean canSplit(Edge edge)
			{
				return true;
			}
			
			@Override
			public boolean isSplitTarget(Edge edge)
			{
				return isBoundary(edge);
			}
		});
	}
	
	public static Model closeGaps(ITaskProgress progress, Model model, double gapSize, ModelConstrictor.IEdgeClassifier classifier)
	{
		if (gapSize <= 0) return model;
		
		Model result = model;
		try
		{
			List<List<Point3d>> constEdges = ModelConstrictor.findConstrictionEdges(progress, model, classifier, gapSize);
			for (List<Point3d> constEdge : constEdges)
			{
				for (int k = 0, m = constEdge.size()-1; k < m; ++k)
				{
					Point3d p1 = constEdge.get(k);
					Point3d p2 = constEdge.get(k+1);
					
					// The clone is made only on the first added edge, so the input is never
					// modified. A three-point constriction polyline adds two segments.
					if (result == model) result = model.clone();
					result.addEdge(1, new LineSeg3D(p1, p2));
				}
			}
			
			return result;
		}
		catch (Throwable t)
		{
			// Any failure prints the stack trace and returns the original model, which the caller
			// treats as an unchanged room.
			t.printStackTrace();
		}
		
		return model;
	}
}
