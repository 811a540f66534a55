/*
 * Swing action labelled with the localized "Rename" text that looks up the tree path of one data
 * object while holding the data read lock. It then starts in-place editing of that path in the
 * tree view, after the lock is released.
 */
package merlin.treeview.actions;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.treeview.Model;
import merlin.treeview.TreeView;

import thunderheadeng.gui.guiAction;

public class BeginRename extends guiAction
	{
	private static final long serialVersionUID = 3146525752874977328L;

	private final TreeView d_treeView;
	private final IMerlinObj d_obj;

	public BeginRename(final TreeView tree, final IMerlinObj obj)
		{
		super(Intl.intl("Rename"));
		this.d_treeView = tree;
		this.d_obj = obj;
		}
	
	@Override
	public void actionPerformed(ActionEvent e)
		{
		final MerlinData md = MerlinApp.getAppData();
		TreePath path = null;
		try (MerlinData.ReadLock rl = md.lockRead())
			{
			final Model treeModel = (Model)this.d_treeView.getModel();
			path = treeModel.getPath(this.d_obj);
			}
		// When the model gives no path for the object, nothing is edited.
		if (path != null)
			this.d_treeView.startEditingAtPath(path);
		}
	}
