/*
 * Converts selected imported geometry into egress blockages that show the CAD geometry. run asks
 * whether to merge several geometries into one obstacle and whether to delete the sources,
 * returning on cancel. It then plans the new blockages and any blockage groups mirroring the
 * source group tree in toAdd. Deletion and all additions run together under the write lock as one
 * undo step. getMirroredGroup maps each source group to a blockage group, reusing one already
 * built or found before creating a new one.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.IntPredicate;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;

public class ConvertToBlockage extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(
		new ConvertToBlockage(),
		Intl.intl("Convert to Transient Obstacle...,-,Converts the selected objects into Obstacles whose effect on occupants can change over time.")
	);
	
	public ConvertToBlockage()
	{
		SelectionObserver.add(this, ImportedGeom.class);
		
		update(null);
	}
	
	@Override
	public void update(Events events)
	{
		MerlinData md = MerlinApp.getApp().getData();
		
		IFilteredCollection<IMerlinObj> igeom = MergeImportedGeomAction.getObjs(md);
		setEnabled(
			!md.selection.flatten(ImportedGeom.class).isEmpty() &&
			igeom.isExclusive()
		);
	}
	
	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		//ask user about delete & merge behaviors before we add anything
		Runnable delAction = () -> {};
		
		Map<EgressBlockageComp, Collection<ICompElement>> toAdd = new LinkedIdentityHashMap<>();
		// Only 0 and 1 (YES and NO) go on; any other result, such as CANCEL (2) or a closed dialog
		// (-1), ends the action.
		IntPredicate testCancelled = choice -> (choice != 0 && choice != 1);
		
		Collection<IMerlinObj> objs = new ArrayList<>(MergeImportedGeomAction.getObjs(md));
		Collection<ImportedGeom> igeoms = MerlinUtil.flatten(objs, ImportedGeom.class);
		
		boolean merge = false;
		// The merge question is asked only when the selection flattens to more than one imported
		// geometry.
		if (igeoms.size() > 1)
		{
			int mergeChoice = md.ui(() -> {
				int defOption = objs.size() == 1 ? 0 : 1;
				
				return guiUtil.showConfirmDialog(
					app.getActiveFrame(),
					"<html>" + Intl.intl("Would you like to merge the selected objects into a single obstacle?<br>Select <b>No</b> to create multiple obstacles."),
					Intl.intl("Merge into Single Obstacle?"),
					JOptionPane.YES_NO_CANCEL_OPTION,
					defOption
				);
			});
			
			if (testCancelled.test(mergeChoice)) return;
			merge = (mergeChoice == JOptionPane.YES_OPTION);
		}
		
		//get delete choice
		int delChoice = md.ui(() -> JOptionPane.showConfirmDialog(
			app.getActiveFrame(),
			Intl.intl("Do you want to delete the source objects?"),
			Intl.intl("Delete Source Objects?"),
			JOptionPane.YES_NO_OPTION,
			JOptionPane.QUESTION_MESSAGE
		));
		
		if (testCancelled.test(delChoice)) return;
		boolean delete = (delChoice == JOptionPane.YES_OPTION);
		
		if (delete)
		{
			// The deletion is prepared here and returned as a Runnable; anything but SUCCESS ends
			// the action before changes are made.
			Pair<Delete.DelStatus, Runnable> delResult = Delete.startUiDelete(app, md, objs, false);
			if (delResult.v1 != Delete.DelStatus.SUCCESS) return;
			
			delAction = delResult.v2;
		}
		
		//build objects and where to add
		BiConsumer<EgressBlockageComp, ImportedGeom> addObstacle = (group, geom) -> {
			EgressBlockage blkg = new EgressBlockage(geom.getName());
			blkg.setProp(EgressBlockage.DISPLAY_TYPE, EgressBlockage.DisplayType.CAD_GEOM);
			blkg.setProp(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH, true);
			blkg.setProp(EgressBlockage.CAD_GEOM, geom.getDisplayGeom());
			toAdd.computeIfAbsent(group, p -> new ArrayList<>()).add(blkg);
		};
		
		Map<Object, EgressBlockageComp> groupMap = new IdentityHashMap<>();
		if (merge)
		{
			// The merged obstacle is named after the first selected object.
			ImportedGeom merged = MergeImportedGeomAction.merge(igeoms, MerlinUtil.getName(objs.iterator().next()), ImportType.OBSTRUCTION);
			
			Object commonParent = md.hierarchy.getCommonParent(objs);
			
			EgressBlockageComp blkgParent;
			// The obstacle goes to the top-level blockages when the common parent is missing,
			// outside the scene geometry, or is the scene geometry itself; otherwise under that
			// parent's mirrored group.
			if (commonParent == null || !md.hierarchy.isDescendent(md.sceneGeom, commonParent) || commonParent == md.sceneGeom)
			{
				blkgParent = md.blockages;
			}
			else
			{
				blkgParent = getMirroredGroup(md, groupMap, toAdd, commonParent);
			}
			
			addObstacle.accept(blkgParent, merged);
		}
		else
		{
			for (ImportedGeom ig : igeoms)
			{
				Object parent = md.hierarchy.getParent(ig);
				// Without merging, each obstacle goes under the mirror of its own source parent.
				EgressBlockageComp blkgParent = (parent != null ? getMirroredGroup(md, groupMap, toAdd, parent) : md.blockages);
				
				addObstacle.accept(blkgParent, ig);
			}
		}
		
		//execute!
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Convert to Obstacles"));
			// The sources are deleted inside the same undo step as the additions.
			delAction.run();
			for (Map.Entry<EgressBlockageComp, Collection<ICompElement>> entry : toAdd.entrySet())
			{
				AddObject.add(md, entry.getKey(), entry.getValue());
			}
			
			Undo.end(md);
		}
	}
	
	private static EgressBlockageComp getMirroredGroup(MerlinData md, Map<Object, EgressBlockageComp> groupMap, Map<EgressBlockageComp, Collection<ICompElement>> newGroups, Object igGroup)
	{
		// Scene geometry maps to the top-level blockages, which ends the recursion.
		if (igGroup == md.sceneGeom) return md.blockages;
		
		EgressBlockageComp group = groupMap.get(igGroup);
		if (group != null) return group;
		
		Optional<EgressBlockageComp> existingGroup = md.hierarchy.findExistingGroup(md, EgressBlockageComp.class, md.blockages, igGroup, md.sceneGeom);
		group = existingGroup.orElse(null);
		if (group != null)
		{
			groupMap.put(igGroup, group);
			return group;
		}
		
		// A new group is named after the source group and cached before recursing, so later
		// geometries in the same source group reuse it. For sceneGeom, A, B with no existing
		// groups, toAdd gains blockages to A' and A' to B', parents first.
		group = new EgressBlockageComp(MerlinUtil.getName(igGroup));
		groupMap.put(igGroup, group);
		
		Object igParent = md.hierarchy.getParent(igGroup);
		EgressBlockageComp parent = getMirroredGroup(md, groupMap, newGroups, igParent);
		newGroups.computeIfAbsent(parent, p -> new ArrayList<>()).add(group);
		
		return group;
	}
}
