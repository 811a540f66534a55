/*
 * Finds the objects that carry the selected tags, then either selects them or lists them. run
 * reuses one options dialog across runs, hands it the selected tags and, after OK, asks it for the
 * tagged objects through getDialogCallback, which supplies the taggable elements and each
 * element's tags. SELECT replaces the selection as one undoable step; LIST opens ShowObjectsDlg
 * titled with the combine mode and the tag names. The public static helpers let other code use the
 * same callback and list dialog.
 */
package merlin.actions;

import java.awt.Window;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.tag.Tag;
import merlin.gui.ShowObjectsDlg;
import merlin.util.StringTagsUtil;

import thunderheadeng.gui.dialogs.ShowTaggedObjsDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.theUtil;

public class ShowTaggedObjects extends AMerlinOp implements IEventObserver {
  public static final UIHook UI_HOOK =
    new UIHook(new ShowTaggedObjects(), Intl.intl("Show Tagged Objects..."));

  /**
   * Created on the first run and kept afterwards, so the dialog's options persist between runs.
   */
  private ShowTaggedObjsDialog d_optionsDlg = null;

  public ShowTaggedObjects() {
    SelectionObserver.add(this, IMerlinObj.class);
    update(null);
  }

  @Override
  public void run(final MerlinApp app, final MerlinData md) {
    if(d_optionsDlg == null) {
      d_optionsDlg = new ShowTaggedObjsDialog(app.getActiveFrame());
    }
    final IFilteredCollection<Tag> tags = md.selection.flatten(Tag.class);
    d_optionsDlg.setTags(tags, NamedMerlinObj::getName);

    // 1 is the OK button
    if(d_optionsDlg.doModal() != 1) {
      return;
    }

    final Set<ICompElement> objs = d_optionsDlg.getTaggedObjs(getDialogCallback(md), tags);
    switch(d_optionsDlg.getShowMode()) {
    case SELECT: {
      try(MerlinData.WriteLock lock = md.lockWrite()) {
        Undo.begin(Intl.intl("Select Tagged Objects"));
        // Recording the selection first lets undo bring back what was selected before.
        Undo.insertUndoEntry_restoreSelection(md);
        // Clearing first leaves only the tagged objects selected.
        md.selection.clear();
        md.selection.selectAll(objs);
        Undo.end(md);
      }
    } break;
    case LIST: {
      String title = generateTitle(md, d_optionsDlg.getTagsCombine().desc);
      showTaggedObjects(app.getActiveFrame(), title, md, objs);
    } break;
    // Any other show mode does nothing.
    default: {
    } break;
    }
  } // end run

  /**
   * Returns the objects carrying any of the given tags, using the same callback as run.
   */
  public static Set<? extends IMerlinObj> getObjsAny(MerlinData md, Set<Tag> tags) {
    return ShowTaggedObjsDialog.getObjsAny(getDialogCallback(md), tags);
  }

  public static void showTaggedObjects(Window parent, String title, MerlinData md, Collection<? extends IMerlinObj> objs) {
    ShowObjectsDlg dlg = new ShowObjectsDlg(parent, md, title, Intl.intl("Select Tagged Objects"), objs);
    dlg.doModeless();
  }

  private String generateTitle(final MerlinData md, String prefix) {
    // Names are gathered into a set, so duplicates collapse and their order is not fixed.
    final Set<String> tags = md.selection.flatten(Tag.class).stream()
      .map(tag -> { return tag.getName(); })
      .collect(Collectors.toSet());
    final String joinedTags = StringTagsUtil.format(tags);
    return String.format(Intl.intl("Tagged Objects: %1$s %2$s"), prefix, joinedTags);
  }

  public static ShowTaggedObjsDialog.ICallback<ICompElement, Tag> getDialogCallback(final MerlinData vd) {
    return new ShowTaggedObjsDialog.ICallback<ICompElement, Tag>() {
      @Override
      public Collection<? extends ICompElement> getAllTaggable() {
        IFilteredCollection<ICompElement> compObjs =
          theUtil.filter(vd.getChildren(), ICompElement.class);
        // The candidates are the model's children that are ICompElement, passed through
        // flattenToLocallyDefined for the TAGS property.
        return CompElementActions.flattenToLocallyDefined(MerlinData.TAGS, compObjs);
      }
      @Override
      public Set<? extends Tag> getTags(ICompElement obj) {
        // An element without a TAGS value yields an empty set rather than null.
        return obj.getProp(MerlinData.TAGS).orElse(Collections.<Tag>emptySet());
      }
    };
  }

  @Override
  public void update(Events events) {
    MerlinData md = MerlinApp.getApp().getData();
    // Enabled only when the selection contains a Tag.
    setEnabled(!md.selection.isDeepEmpty(Tag.class));
  }
}
