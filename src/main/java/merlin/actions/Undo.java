package merlin.actions;

import java.awt.event.InputEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javafx.scene.input.KeyCode;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

import thunderheadeng.gui.DropDownButton;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.MajorMinorBoundedStack;

/**
 * Undo and redo support.  Ops, the core building block, save the
 * state of a single property, of entire objects, or of sets of
 * objects within a composite.  Ops recorded between
 * {@link #begin(String)} and {@link #end(MerlinData)} are grouped
 * into a single undo entry.
 * 
 * Undo groups can also be nested as well.
 * 
 * Undo operations have a major/minor characteristic.  This affects
 * whether or not the undo is eligible to be specifically jumped to by
 * the "Undo through major" action, and whether or not it clears the
 * redo stack.  This causes the redo stack to be cleared only after a
 * "major" operation is performed.  For example, adding a new object
 * may be major.  However, selecting objects is minor.  This means
 * that if you create a new object, then undo some operations, then
 * select an object (causing minor stuff to be pushed onto the undo
 * stack), you can still redo to see the new creation you did.
 */
public class Undo
{
  /** Represents a single undoable operation.  It is added to the
    * current undo group through {@link Undo#insertEntry(MerlinData, UndoOp)}. */
  public static interface UndoOp
  {
    /** Return whether this operation is a major/minor op. */
    public boolean isMajor();
    
    /** Perform the contained operation and return the operation that reverses it. */
    public UndoOp perform();
  }
  
  /**
   * Each stack keeps a major count and a minor count, classifying entries with UndoOp::isMajor;
   * the limits of 1 and 1 are placeholders until StackSizePrefObserver applies the preference.
   */
  private static final MajorMinorBoundedStack<CompositeUndo> STACK_UNDO=new MajorMinorBoundedStack<>(1,1, UndoOp::isMajor);
  private static final MajorMinorBoundedStack<CompositeUndo> STACK_REDO=new MajorMinorBoundedStack<>(1,1, UndoOp::isMajor);
  
  /**
   * The group being recorded, or null when no group is open or recording is off; begin creates it
   * and the outermost end pushes it.
   */
  private static CompositeUndo CURRENT_OP=null;
  /**
   * One marker per open begin call, so the stack depth is the nesting level; end pops one, and the
   * group is committed only when it empties.
   */
  private static final Stack<Integer> CURRENT_OP_MARKERS=new Stack<>();
  
  /**
   * Cleared by insertEntry_breakChain so that the rest of an open group records nothing; reset to
   * true by the end call that closes the outermost begin.
   */
  private static boolean ACCEPTING=true;
  
  public static boolean canUndo() {
    return STACK_UNDO.size()>0;
  }
  public static String getUndoName(boolean prependName) {
    if(!canUndo())
      return Intl.intl("Undo");
    
    String actionName = STACK_UNDO.peek().getName();
    return prependName ? String.format(Intl.intl("Undo %s"), actionName) : actionName;
  }
  
  public static boolean canRedo() {
    return STACK_REDO.size()>0;
  }
  public static String getRedoName(boolean prependName) {
    if(!canRedo())
      return Intl.intl("Redo");
    
    String actionName = STACK_REDO.peek().getName();
    return prependName ? String.format(Intl.intl("Redo %s"), actionName) : actionName;
  }
  
  public static class StackSizePrefObserver implements IEventObserver {
    private final MerlinApp d_app;
    public StackSizePrefObserver(MerlinApp app) {
      d_app = app;
      applyStackSize();
    }
    
    @Override
    public void update(Events events) {
      if(events.getEvents(MerlinData.class).containsChange(MerlinData.PREFS_CHANGED)) {
        applyStackSize();
      }
    }
    
    private void applyStackSize() {
      final int stackSize = (int)d_app.getPrefs().get(MerlinPrefs.UNDO_STACK_SIZE);
      // Minor entries get twice the major limit, e.g. a preference of 50 keeps up to 50 major and
      // 100 minor entries on each stack.
      STACK_UNDO.setLimit(stackSize, stackSize * 2);
      STACK_REDO.setLimit(stackSize, stackSize * 2);
      
      // The limit change can drop entries, so the menus and buttons are told to rebuild.
      fireChangeEvt(d_app.getData());
    }
  }
  
  public static class UndoStatus { }
  public static final Object UNDO_REDO="Undo.UNDO_REDO";
  private static final ArrayList<UIHook> UNDO_ACTIONS=new ArrayList<>();
  private static final ArrayList<UIHook> REDO_ACTIONS=new ArrayList<>();
  public static final UndoStatus UNDO_STATUS=new UndoStatus();
  private static void fireChangeEvt(MerlinData md) {
    md.getEvents().changed(UNDO_STATUS, UNDO_REDO);
  }
  
  /** Removes the most recent undo from the undo stack, and performs
    * it, pushing the redo onto the redo stack. */
  public static void undo(MerlinData md) {
    try(MerlinData.WriteLock lock=md.lockWrite()) {
      if (!canUndo()) return;
      // Pop happens before perform, so the entry is gone even if perform throws.
      UndoOp undoTo=STACK_UNDO.pop();
      UndoOp currentState=undoTo.perform();
      // perform of a CompositeUndo returns its inverse as a CompositeUndo; the cast relies on
      // that.
      STACK_REDO.push((CompositeUndo)currentState);
      fireChangeEvt(md);
    }
  }
  
  /** Pops undoable operations from the undo stack and performs them
    * until the given operation has been undone.  The reverse of each
    * undone operation is pushed onto the redo stack. */
  public static void undoThrough(MerlinData md, UndoOp op) {
    try(MerlinData.WriteLock lock=md.lockWrite()) {
      UndoOp lastUndone = null;
      // Reference comparison: op must be an entry now on the undo stack, otherwise the loop
      // empties the whole stack. A null op, as lastMajor can return, also empties it.
      while (canUndo() && lastUndone != op) {
        lastUndone = STACK_UNDO.pop();
        UndoOp currentState = lastUndone.perform();
        // Every undone group moves to the redo stack, top first, so redo replays them in their
        // original order.
        STACK_REDO.push((CompositeUndo)currentState);
      }
      
      fireChangeEvt(md);
    }
  }
  
  /** Removes the most recent redo from the redo stack, and performs
    * it, pushing the undo onto the undo stack. */
  public static void redo(MerlinData md) {
    try(MerlinData.WriteLock lock=md.lockWrite()) {
      if (!canRedo()) return;
      UndoOp redoTo=STACK_REDO.pop();
      UndoOp currentState=redoTo.perform();
      STACK_UNDO.push((CompositeUndo)currentState);
      fireChangeEvt(md);
    }
  }
  
  public static void redoThrough(MerlinData md, UndoOp op) {
    try(MerlinData.WriteLock lock=md.lockWrite()) {
      UndoOp lastRedone = null;
      // Same rule as undoThrough: op must be a redo-stack entry, and a null op redoes everything.
      while (canRedo() && lastRedone != op) {
        lastRedone = STACK_REDO.pop();
        UndoOp currentState = lastRedone.perform();
        STACK_UNDO.push((CompositeUndo)currentState);
      }
      
      fireChangeEvt(md);
    }
  }
  
  /** Pushes the given operation onto the undo stack.  If the
    * operation is major, the redo stack is cleared. */
  private static void pushNewOp(CompositeUndo op) {
    STACK_UNDO.push(op);
    // A minor op leaves the redo stack intact, so redo still works after a selection change made
    // during undo.
    if (op.isMajor()) STACK_REDO.clear();
  }
  
  /**
   * Discards both histories and the open group. An open group stops recording until the outermost
   * end, and that end will find no group to commit.
   */
  public static void insertEntry_breakChain(MerlinData md) {
    // Only turned off when a group is open; with no group, later begin calls still record.
    if (accepting()) ACCEPTING=false;
    STACK_UNDO.clear();
    STACK_REDO.clear();
    CURRENT_OP=null;
    fireChangeEvt(md);
  }
  
  private static void print(String s) {
  }

  public static boolean accepting() {
    // Recording needs both the flag and an open group; every insertUndoEntry_* method checks this
    // first, so ops outside begin/end are dropped.
    return ACCEPTING && CURRENT_OP != null;
  }
  public static void insertEntry(MerlinData md, UndoOp op) {
    if (!accepting()) return;
    print("insertEntry: "+op.toString());
    CURRENT_OP.insertEntry(op);
  }
  
  public static void clearCurrentOp() {
    if (!accepting()) return;
    CURRENT_OP.clear();
  }
  
  /** Begin pseudo-nested undo op.  Only the outer one creates the
    * undo entry, but this method must be called once with matching
    * {@link #end(MerlinData)} calls for each, to ensure that
    * everything works properly. */
  public static void begin(String actionName) 
  { 
    // Only the outermost begin makes a group; the name passed to nested begin calls is ignored.
    if (CURRENT_OP == null && ACCEPTING) CURRENT_OP = new CompositeUndo(actionName);
    
    // The marker is the group's size at this point, so end(md, false) can cancel just the ops
    // recorded since; 0 when nothing is recording.
    int marker = CURRENT_OP == null ? 0 : CURRENT_OP.marker();
    CURRENT_OP_MARKERS.push(marker);
    if (accepting()) print("begin()");
  }
  
  /** Commit these actions. */
  public static void end(MerlinData md) 
  {
    end(md, true);
  }
  
  /** Commits these actions if {@code keepLast} is {@code true}.
    * Otherwise, cancels the operations recorded since the matching
    * call to {@link #begin(String)}. */
  public static void end(MerlinData md, boolean keepLast)
  {
    // Throws EmptyStackException if end is called without a matching begin.
    final int lastMarker = CURRENT_OP_MARKERS.pop();
    // Recording resumes only when the outermost group closes, which ends any break started by
    // insertEntry_breakChain.
    if (CURRENT_OP_MARKERS.isEmpty()) ACCEPTING = true;

    if (!accepting()) return;
    print("end()");
    
    if (!keepLast) {
      try (MerlinData.WriteLock lock = md.lockWrite()) {
        // cancel runs under the write lock because reverting the recorded ops changes the model.
        CURRENT_OP.cancel(lastMarker);
      }
    }
  
    if (CURRENT_OP_MARKERS.isEmpty()) {
      CompositeUndo op = CURRENT_OP;
      CURRENT_OP = null;
      // A group with no ops is dropped, so nothing is pushed and the redo stack is not cleared.
      if (!op.isEmpty()) {
        // complete is called before the push so the group is finished before it reaches the undo
        // stack.
        op.complete();
        pushNewOp(op);
        
        fireChangeEvt(md);
      }
    }
  }
  
  public static void insertUndoEntry_delete(MerlinData md, Composite<?> parent, Collection<?> objs) {
    if (!accepting()) return;
    insertEntry(md, new DelOp(parent, objs));
  }
  public static void insertUndoEntry_delete(MerlinData md, Composite<?> parent, Object... objs) {
    if (!accepting()) return;
    insertUndoEntry_delete(md, parent, Arrays.asList(objs));
  }
  
  public static void insertUndoEntry_add(MerlinData md, Object... objs) {
    if (!accepting()) return;
    insertUndoEntry_add(md, Arrays.asList(objs));
  }
  public static void insertUndoEntry_add(MerlinData md, Collection<?> objs) {
    if (!accepting()) return;
    for (final Object child : objs) {
      // Objects whose parent is not a Composite are skipped without any entry. Each child gets its
      // own AddOp.
      final Object parent = md.hierarchy.getParent(child);
      if (parent instanceof Composite) {
        insertEntry(md, new AddOp((Composite<?>)parent, Arrays.asList(child)));
      }
    }
  }

  /**
   * Inserts an undo entry that removes the object from its parent again,
   * and whose redo re-inserts it at its current index.
   */
  public static void insertUndoEntry_insert(MerlinData md, Object obj) {
    if(!accepting()) {
      return;
    }
    
    final Object parent = md.hierarchy.getParent(obj);
    if (parent instanceof Composite<?>) {
      @SuppressWarnings("unchecked")
      final Composite<ICompElement> cparent = (Composite<ICompElement>)parent;
      // The index is read now, when the object is already in its parent, so a later perform can
      // put it back at the same place.
      insertEntry(md, new InsertOp<>(cparent, Arrays.asList((ICompElement)obj), cparent.indexOf((ICompElement)obj)));
    }
  }
  
  public static void insertUndoEntry_restore(MerlinData md, Collection<? extends IRestorable> objs) {
    if (!accepting()) return;
    for (IRestorable obj : objs) insertUndoEntry_restore(md, obj);
  }
  public static void insertUndoEntry_restore(MerlinData md, IRestorable obj) {
    if (!accepting()) return;
    // The momento is taken now, so this must be called before obj is changed.
    insertEntry(md, new RestoreOp(obj, obj.getRestoreObj()));
  }
  public static void insertUndoEntry_restore(MerlinData md, IRestorable obj, Object momento) {
    if (!accepting()) return;
    insertEntry(md, new RestoreOp(obj, momento));
  }
  
  public static void insertUndoEntry_propRestore(MerlinData md, Collection<? extends ICompElement> objs, Object prop) {
    if (!accepting()) return;
    insertEntry(md, new PropRestoreOp(prop, objs));
  }

  public static void insertUndoEntry_restoreSelection(MerlinData md) {
    if(!accepting()) return;
    // RestoreOp on the selection model is minor, so selection changes never clear the redo stack.
    insertEntry(md, new RestoreOp(md.selection, md.selection.getRestoreObj()));
  }
  
  public static final Icon ICON_UNDO = UIHook.loadIcon("thunderheadeng/gui/graphics/Undo16.gif");
  
  /** An action for undo.  Handles interface updates dynamically. */
  public static final UIHook UI_HOOK_UNDO = new UIHook(new UndoAction(), Intl.intl("&Undo,Z,Undo last action,Undo last action"), ICON_UNDO, UIHook.SKIP_PROP_COMMIT);
  private static class UndoAction extends AMerlinOp implements IEventObserver
  {
    public UndoAction() {
      MerlinApp.getApp().getData().getEvents().addObserver(this);
      setEnabled(canUndo());
    }
    @Override public void run(MerlinApp app, MerlinData md) { undo(md); }
    @Override public void update(Events events)
    {
      if (events.isAffected(UndoStatus.class)) {
        setEnabled(canUndo());
        UI_HOOK_UNDO.setName(getUndoName(false));

        String desc = getUndoName(true);
        UI_HOOK_UNDO.setShortDesc(desc);
        UI_HOOK_UNDO.setLongDesc(desc);
      }
    }
  }
  
  /** An action for undo through major action.  Handles interface
    * updates dynamically. */
  public static final UIHook UI_HOOK_UNDO_MAJOR = new UIHook(new UndoThroughMajorAction(), Intl.intl("&Undo Edit,-,Undo last edit,Undo last edit"), ICON_UNDO, UIHook.SKIP_PROP_COMMIT);
  static {
    // Undo through major is bound to Ctrl+Shift+Z, next to the plain Undo entry.
    UI_HOOK_UNDO_MAJOR.setKeyStroke(KeyStroke.getKeyStroke(KeyCode.Z.getCode(), InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
  }
  private static class UndoThroughMajorAction extends AMerlinOp implements IEventObserver
  {
    public UndoThroughMajorAction() { MerlinApp.getApp().getData().getEvents().addObserver(this); }
    @Override public void run(MerlinApp app, MerlinData md) { undoThrough(md, lastMajor()); }
    
    @Override public void update(Events events) {
      if (events.isAffected(UndoStatus.class)) {
        CompositeUndo op = lastMajor();
        setEnabled(op != null);
        
        if (op != null) {
          String newName = String.format(Intl.intl("Undo %s"), op.getName());
          UI_HOOK_UNDO_MAJOR.setName(newName);
          UI_HOOK_UNDO_MAJOR.setShortDesc(newName);
          UI_HOOK_UNDO_MAJOR.setLongDesc(newName);
        }
        else {
          UI_HOOK_UNDO_MAJOR.setName(Intl.intl("Undo Edit"));
          UI_HOOK_UNDO_MAJOR.setShortDesc(Intl.intl("Undo last edit"));
          UI_HOOK_UNDO_MAJOR.setLongDesc(Intl.intl("Undo last edit"));
        }
      }
    }
    
    private static CompositeUndo lastMajor() {
      List<CompositeUndo> ops = STACK_UNDO.toList();
      // toList is read from the end, so the last index is the most recent entry; the search stops
      // at the newest major op.
      for(int i = ops.size() - 1; i >= 0; --i) {
        CompositeUndo op = ops.get(i);
        if(op.isMajor())
          return op;
      }
      
      return null;
    }
  }
  
  /** A dropdown button to be used from the toolbar. */
  public static class UndoDropdownButton extends DropDownButton implements IEventObserver
  {
    public UndoDropdownButton(MerlinData md) {
      super(Collections.singleton(UI_HOOK_UNDO), SwingConstants.BOTTOM);
      md.getEvents().addObserver(this);
    }
    
    /** {@inheritDoc}
      * This one handles adjusting for the state changing. */
    @Override public void update(Events event)
    {
      if (event.isAffected(UndoStatus.class)) {
        // The newest entry is the last item in toList and is already covered by UI_HOOK_UNDO, so
        // the loop starts at size-2 and goes back to older entries.
        List<CompositeUndo> undoList = STACK_UNDO.toList();
        List<UIHook> hooks = new ArrayList<>(undoList.size());
        
        hooks.add(UI_HOOK_UNDO);

        for (int i = undoList.size() - 2; i >= 0; --i) {
          CompositeUndo op = undoList.get(i);
          // Picking an older entry undoes everything above it as well as the entry itself.
          UIHook hook = new UIHook(new UndoThroughOp(op), op.getName(), ICON_UNDO, UIHook.SKIP_PROP_COMMIT);
          
          String desc = String.format(Intl.intl("Undo %s"), op.getName());
          hook.setShortDesc(desc);
          hook.setLongDesc(desc);
          
          hooks.add(hook);
        }
        
        setAvailableActions(hooks);
      }
    }
  }
  
  private static class UndoThroughOp extends AMerlinOp
  {
    private final UndoOp d_op;
    public UndoThroughOp(UndoOp op) { d_op = op; }
    @Override public void run(MerlinApp app, MerlinData md) { undoThrough(md, d_op); }
  }
  
  /** A menu for undo.  Handles interface updates dynamically. */
  public static class RecentUndosAction implements IEventObserver
  {
    private final JMenu d_topMenu = new JMenu(Intl.intl("Undo"));
    public RecentUndosAction(MerlinData md) { md.getEvents().addObserver(this); }
    
    public JMenu getMenu() { return d_topMenu; }
    
    @Override public void update(Events events) {
      if (events.isAffected(UndoStatus.class)) {
        updateMenu();
      }
    }
    
    private void updateMenu() {
      d_topMenu.removeAll();
      
      List<CompositeUndo> undoList = STACK_UNDO.toList();

      // The plain Undo item is added only when there is something to undo, so an empty stack
      // leaves the menu empty and disabled.
      if (!undoList.isEmpty()) d_topMenu.add(UI_HOOK_UNDO);
      for (int i=undoList.size()-2; i>=0; i--) {
        CompositeUndo op=undoList.get(i);
        UIHook hook=new UIHook(new UndoThroughOp(op), op.getName(), ICON_UNDO, UIHook.SKIP_PROP_COMMIT);
        String desc=String.format(Intl.intl("Undo %s"), op.getName());
        hook.setShortDesc(desc);
        hook.setLongDesc(desc);

        d_topMenu.add(hook);
      }
      
      d_topMenu.setEnabled(!undoList.isEmpty());
    }
  }
  
  public static final Icon ICON_REDO = UIHook.loadIcon("thunderheadeng/gui/graphics/Redo16.gif");
  
  /** An action for redo.  Handles interface updates dynamically. */
  public static final UIHook UI_HOOK_REDO = new UIHook(new RedoAction(), Intl.intl("&Redo,Y,Redo last action,Redo last action"), ICON_REDO, UIHook.SKIP_PROP_COMMIT);
  private static class RedoAction extends AMerlinOp implements IEventObserver
  {
    public RedoAction() {
      MerlinApp.getApp().getData().getEvents().addObserver(this);
      setEnabled(canRedo());
    }
    @Override public void run(MerlinApp app, MerlinData md) { redo(md); }
    @Override public void update(Events events)
    {
      if (events.isAffected(UndoStatus.class)) {
        setEnabled(canRedo());
        UI_HOOK_REDO.setName(getRedoName(false));

        String desc = getRedoName(true);
        UI_HOOK_REDO.setShortDesc(desc);
        UI_HOOK_REDO.setLongDesc(desc);
      }
    }
  }
  
  /** An action for redo through major action.  Handles interface
    * updates dynamically. */
  public static final UIHook UI_HOOK_REDO_MAJOR = new UIHook(new RedoThroughMajorAction(), Intl.intl("&Redo Edit,-,Redo last edit,Redo last edit"), ICON_REDO, UIHook.SKIP_PROP_COMMIT);
  static {
    // Redo through major is bound to Ctrl+Shift+Y.
    UI_HOOK_REDO_MAJOR.setKeyStroke(KeyStroke.getKeyStroke(KeyCode.Y.getCode(), InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
  }
  private static class RedoThroughMajorAction extends AMerlinOp implements IEventObserver
  {
    public RedoThroughMajorAction() { MerlinApp.getApp().getData().getEvents().addObserver(this); }
    @Override public void run(MerlinApp app, MerlinData md) { redoThrough(md, lastMajor()); }
    
    @Override public void update(Events events) {
      if (events.isAffected(UndoStatus.class)) {
        CompositeUndo op = lastMajor();
        setEnabled(op != null);
        
        if (op != null) {
          String newName = String.format(Intl.intl("Redo %s"), op.getName());
          UI_HOOK_REDO_MAJOR.setName(newName);
          UI_HOOK_REDO_MAJOR.setShortDesc(newName);
          UI_HOOK_REDO_MAJOR.setLongDesc(newName);
        }
        else {
          UI_HOOK_REDO_MAJOR.setName(Intl.intl("Redo Edit"));
          UI_HOOK_REDO_MAJOR.setShortDesc(Intl.intl("Redo last edit"));
          UI_HOOK_REDO_MAJOR.setLongDesc(Intl.intl("Redo last edit"));
        }
      }
    }
    
    private static CompositeUndo lastMajor() {
      // Searches the redo stack from its newest end for a major op, the same way the undo side
      // does.
      List<CompositeUndo> ops = STACK_REDO.toList();
      for(int i = ops.size() - 1; i >= 0; --i) {
        CompositeUndo op = ops.get(i);
        if(op.isMajor())
          return op;
      }
      
      return null;
    }
  }
  
  /** A dropdown button to be used from the toolbar. */
  public static class RedoDropdownButton extends DropDownButton implements IEventObserver
  {
    public RedoDropdownButton(MerlinData md) {
      super(Collections.singleton(UI_HOOK_REDO), SwingConstants.BOTTOM);
      md.getEvents().addObserver(this);
    }
    
    /** {@inheritDoc}
      * This one handles adjusting for the state changing. */
    @Override public void update(Events event)
    {
      if (event.isAffected(UndoStatus.class)) {
        List<CompositeUndo> redoList = STACK_REDO.toList();
        List<UIHook> hooks = new ArrayList<>(redoList.size());
        
        hooks.add(UI_HOOK_REDO);

        // As with undo, the top redo entry is UI_HOOK_REDO, so only older entries get their own
        // hooks.
        for (int i = redoList.size() - 2; i >= 0; --i) {
          CompositeUndo op = redoList.get(i);
          UIHook hook = new UIHook(new RedoThroughOp(op), op.getName(), ICON_REDO, UIHook.SKIP_PROP_COMMIT);
          
          String desc = String.format(Intl.intl("Redo %s"), op.getName());
          hook.setShortDesc(desc);
          hook.setLongDesc(desc);
          
          hooks.add(hook);
        }
        
        setAvailableActions(hooks);
      }
    }
  }
  
  private static class RedoThroughOp extends AMerlinOp
  {
    private final UndoOp d_op;
    public RedoThroughOp(UndoOp op) { d_op = op; }
    @Override public void run(MerlinApp app, MerlinData md) { redoThrough(md, d_op); }
  }
  
  /** A menu for redo.  Handles interface updates dynamically. */
  public static class RecentRedosAction implements IEventObserver
  {
    private final JMenu d_topMenu = new JMenu(Intl.intl("Redo"));
    public RecentRedosAction(MerlinData md) { md.getEvents().addObserver(this); }
    
    public JMenu getMenu() { return d_topMenu; }
    
    @Override public void update(Events events) {
      if (events.isAffected(UndoStatus.class)) {
        updateMenu();
      }
    }
    
    private void updateMenu() {
      d_topMenu.removeAll();

      List<CompositeUndo> redoList = STACK_REDO.toList();
      
      if (!redoList.isEmpty()) d_topMenu.add(UI_HOOK_REDO);
      for (int i=redoList.size()-2; i>=0; i--) {
        CompositeUndo op=redoList.get(i);
        UIHook hook=new UIHook(new RedoThroughOp(op), op.getName(), ICON_REDO, UIHook.SKIP_PROP_COMMIT);
        String desc=String.format(Intl.intl("Redo %s"), op.getName());
        hook.setShortDesc(desc);
        hook.setLongDesc(desc);

        d_topMenu.add(hook);
      }
      
      d_topMenu.setEnabled(!redoList.isEmpty());
    }
  }
  
  private static byte[] getBytesForObject(Serializable s) {
    ByteArrayOutputStream osMemState = new ByteArrayOutputStream();
    ObjectOutputStream oos = null;
    try {
      // On IOException the trace is printed and whatever bytes were written are still returned,
      // possibly an empty array.
      oos = new ObjectOutputStream(osMemState);
      oos.writeObject(s);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return osMemState.toByteArray();
  }
  
  public static Serializable getObjectFromBytes(byte[] bytes) {
    ByteArrayInputStream isMemState = new ByteArrayInputStream(bytes);
    ObjectInputStream ois = null;
    Serializable s = null;
    
    try {
      ois = new ObjectInputStream(isMemState);
      // Returns null if reading fails or the class cannot be found; callers must allow for null.
      s = (Serializable) ois.readObject();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    
    return s;
  }
  
  /** Op for adding objects to the indicated composites. */
  public static class AddOp implements UndoOp
  {
    private Composite<?> d_addTo;
    private Collection<?> d_objs;
    
    public AddOp(Composite<?> addTo, Collection<?> objs)
    { d_addTo = addTo; d_objs = objs; }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public UndoOp perform() {
      // The inverse is built before the add, with the same collection, so undo removes exactly
      // these objects.
      final UndoOp undo = new DelOp(d_addTo, d_objs);
      //Add objs to d_addTo
      d_addTo.addAll((Collection)d_objs);
      return undo;
    }
    @Override public boolean isMajor() { return true; }
    
    @Override public String toString() { return getClass().getName()+"[addTo="+d_addTo.getName()+",|objs|="+d_objs.size()+"]"; }
  }
  
  /** An operation that inserts elements at a specific position within its parent list. */
  public static class InsertOp<T extends ICompElement> implements UndoOp {
    private final Composite<? super T> d_parent;
    private final Object d_objects; 
    private final int d_ix;
    
    /** @param parent The parent to insert elements into.
     * @param objs The objects to insert.
     * @param ix The index to insert the objects at. */
    public InsertOp(Composite<? super T> parent, Collection<? extends ICompElement> objs, int ix) {
      assert objs.stream().allMatch(o -> parent.getFilter().test(o));
      d_parent = parent;
      // A single object is stored on its own rather than in a collection; getObjs wraps it back
      // into a list.
      d_objects = objs.size() == 1 ? objs.iterator().next() : objs;
      d_ix = ix;
    }

    @SuppressWarnings("unchecked")
    protected Collection<? extends ICompElement> getObjs() {
      return d_objects instanceof Collection ? (Collection<? extends ICompElement>)d_objects
          : Collections.singletonList((ICompElement)d_objects);
    }

    @SuppressWarnings("cast")
    @Override
    public UndoOp perform() {
      // The same op serves as its own inverse: perform toggles between inserting and removing.
      final UndoOp undo = new InsertOp<>(d_parent, getObjs(), d_ix);
      
      final Collection<? extends ICompElement> objs = getObjs();
      if(objs.isEmpty())
        return undo;
      
      // Only the first object is checked: if it is already in the parent, all of them are removed,
      // otherwise all are inserted at d_ix.
      if(d_parent.contains(objs.iterator().next())) {
        //Remove the objects from their parent
        d_parent.removeAll(objs);
      } 
      else {
        //Insert the objects into their parent
        d_parent.insert(objs, d_ix);
      }
      
      return undo;
    }

    @Override
    public boolean isMajor() {
      return true;
    }
  }
  
  /** Op for removing objects from the indicated composites. */
  public static class DelOp implements UndoOp
  {
    private Composite<?> d_delFrom;
    private Collection<?> d_objs;
    
    public DelOp(Composite<?> delFrom, Collection<?> objs)
    { d_delFrom = delFrom; d_objs = objs; }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public UndoOp perform() {
      //Remove objs from d_delFrom
      d_delFrom.removeAll((Collection)d_objs);
      // The returned AddOp adds the objects back with addAll, so they are not guaranteed to return
      // to their old positions; InsertOp keeps the index.
      return new AddOp(d_delFrom, d_objs);
    }
    @Override public boolean isMajor() { return true; }
    
    @Override public String toString() { return getClass().getName()+"[delFrom="+d_delFrom.getName()+",|objs|="+d_objs.size()+"]"; }
  }
  
  /** Op for saving the state of an object. */
  public static class RestoreOp implements UndoOp
  {
    public RestoreOp(IRestorable obj, Object momento)
    { d_obj = obj; d_momento = momento; }
    private IRestorable d_obj;
    private Object d_momento;
    
    public IRestorable getObj() {
      return d_obj;
    }
    
    public Object getMomento() {
      return d_momento;
    }
    @Override public RestoreOp perform()
    {
      // The current state is captured before restoring, so the returned op can go back to it.
      RestoreOp undo = new RestoreOp(d_obj, d_obj.getRestoreObj());
      d_obj.restoreFrom(d_momento);
      return undo;
    }
    /**
     * Changes to the selection are minor; every other restore is major.
     */
    @Override public boolean isMajor() { return !(d_obj instanceof MerlinSelectionModel); }
    @Override public String toString() { return getClass().getName()+"[obj="+d_obj.getClass().getName()+",momento="+d_momento.getClass().getName()+"]"; }
  }

  /** Operation for saving the property value of objects. */
  public static class PropRestoreOp implements UndoOp {
    private Object d_prop;
    private Collection<? extends ICompElement> d_objs;
    private Map<ICompElement, Object> d_vals;
    private final Runnable d_postOp;

    public PropRestoreOp(Object prop, Collection<? extends ICompElement> objs) {
      this(prop, objs, () -> {});
    }

    /**
     * Initializes the operation.
     * @param prop The property to restore.
     * @param objs The objects to restore.
     * @param postOp A function to run after restoring the values.
     */
    public PropRestoreOp(Object prop, Collection<? extends ICompElement> objs, Runnable postOp) {
      d_prop=prop;
      d_objs=objs;
      // Values are keyed by identity, so objects that are equal but distinct keep separate values.
      d_vals=new LinkedIdentityHashMap<>();
      d_postOp = postOp;

      // Values are taken at construction, so the op must be created before the property changes.
      for (ICompElement ce : d_objs)
        d_vals.put(ce, ce.getProperty(d_prop));
    }

    @Override
    public boolean isMajor() {
      return true;
    }

    @Override
    public UndoOp perform() {
      // The inverse is built before the values are written back, so it captures the values from
      // before the restore.
      UndoOp undo=new PropRestoreOp(d_prop, d_objs, d_postOp);

      for (ICompElement ce : d_objs)
        ce.setProperty(d_prop, d_vals.get(ce));
      
      // postOp runs after all values are set, and the inverse reuses the same postOp.
      d_postOp.run();

      return undo;
    }
  }
}
