/*
 * Wraps a MerlinOp as a Swing Action so that menu items and keyboard shortcuts can trigger it, and
 * sends every triggered op through one shared run sequence on the event dispatch thread. The
 * constructor parses a comma-separated name spec into a title, a mnemonic, a Ctrl accelerator and
 * descriptions. It also keeps the action's enabled state and the op's enabled state in step in
 * both directions through property change events. registerUIComponent and setKeyStroke bind
 * accelerators into each registered component's WHEN_IN_FOCUSED_WINDOW input map. The static run
 * shows wait cursors, commits pending property edits, cancels the current tool, drains the shared
 * pre-op queue and then runs the op, with option bits skipping steps.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.ActionErrorDialog;
import merlin.gui.PropPanel;

import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.WaitCursorMgr;
import thunderheadeng.gui.guiUtil;

public class UIHook extends AbstractAction implements PropertyChangeListener {

    private static final long serialVersionUID = 8217712023865840926L;
    private static final Logger LOGGER = Logger.getLogger(UIHook.class.getSimpleName());

    // options
    public static final int RETAIN_MODELESS_OPS = 1 << 2;
    public static final int SKIP_NAME_PARSE = 1 << 3;
    public static final int SKIP_PROP_COMMIT = 1 << 4;
    public static final int SKIP_PRE_OPS = 1 << 6;

    /**
     * Skips the property commit, the tool cancel and the pre-op queue, but still parses the name
     * spec when passed to the constructor, since SKIP_NAME_PARSE is not included.
     */
    public static final int BACKGROUND = RETAIN_MODELESS_OPS | SKIP_PROP_COMMIT | SKIP_PRE_OPS;

    /**
     * One queue shared by all hooks; the LinkedHashSet keeps insertion order, so pre-ops run in
     * the order added, and adding an op already queued has no effect.
     */
    private static final Set<MerlinOp> s_preOps = Collections.synchronizedSet(new LinkedHashSet<>());

    // members
    private final int d_options;
    private final MerlinOp d_callback;
    /**
     * -1 means no mnemonic; initFromName sets it when the title contains '&', and
     * registerUIComponent applies it only to menu items.
     */
    private int mnemonicKey = -1;
    /**
     * Every component passed to registerUIComponent, so setKeyStroke can rebind each one; as a
     * set, a component registered twice is held once.
     */
    private final Collection<JComponent> d_uiElements = new HashSet<>();

    public UIHook(final MerlinOp callback, final String name) {
        this(callback, name, null);
    }

    public UIHook(final MerlinOp callback, final String name, final int options) {
        this(callback, name, null, options);
    }

    public UIHook(final MerlinOp callback, final String name, final Icon ico) {
        this(callback, name, ico, 0);
    }

    /**
     * callback is dereferenced here, so it must be non-null; super stores the raw spec as NAME
     * first, and initFromName then replaces it with the parsed title.
     */
    public UIHook(final MerlinOp callback, final String name, final Icon ico, final int options) {
        super(name, ico);

        if (test(options, SKIP_NAME_PARSE)) {
            putValue(Action.NAME, name);
        } else {
            initFromName(this, name);
        }

        d_callback = callback;
        d_options = options;

        // super.setEnabled copies the op's state into the action without calling the override,
        // which would write the same value back into the op.
        super.setEnabled(d_callback.isEnabled());

        d_callback.addPropertyChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only "ENABLED_CHANGED" is handled, and super.setEnabled is used so that the value the op
        // just reported is not pushed back into the op.
        if (evt.getPropertyName().equals("ENABLED_CHANGED")) {
            super.setEnabled((boolean) evt.getNewValue());
        }
    }

    public void setName(final String name) {
        putValue(Action.NAME, name);
    }

    public void setShortDesc(final String desc) {
        putValue(Action.SHORT_DESCRIPTION, desc);
    }

    public void setLongDesc(final String desc) {
        putValue(Action.LONG_DESCRIPTION, desc);
    }

    /**
     * Enabling the action from the UI side also enables or disables the op, so both report the
     * same state.
     */
    @Override
    public void setEnabled(boolean newValue) {
        super.setEnabled(newValue);
        d_callback.setEnabled(newValue);
    }

    /**
     * Routing the new item through registerUIComponent gives it the mnemonic and the accelerator
     * bindings.
     */
    public JMenuItem getMenuItem() {
        JMenuItem jmi = new JMenuItem(this);
        registerUIComponent(jmi);
        return jmi;
    }

    /**
     * Accelerators are the main ACCELERATOR_KEY plus extras stored under "AcceleratorKey1",
     * "AcceleratorKey2", and so on. For example, with ACCELERATOR_KEY and AcceleratorKey1 set but
     * no AcceleratorKey2, two strokes are bound. The extras are ignored when there is no main
     * accelerator, and the component is recorded either way.
     */
    public void registerUIComponent(final JComponent comp) {

        if (comp instanceof JMenuItem) {
            if (mnemonicKey != -1) {
                ((JMenuItem) comp).setMnemonic(mnemonicKey);
            }
        }

        List<KeyStroke> accelerators = new ArrayList<>();
        KeyStroke ksRoot = (KeyStroke) getValue(Action.ACCELERATOR_KEY);
        if (ksRoot != null) {
            accelerators.add(ksRoot);
            int ix = 1;
            // Reading stops at the first missing numbered key, so if AcceleratorKey1 is absent,
            // AcceleratorKey2 is never read; binding happens only in the exit branch.
            for (; ;) {
                KeyStroke ksIter = (KeyStroke) getValue("AcceleratorKey" + ix);
                if (ksIter == null) {
                    // register action and accelerators
                    comp.getActionMap().put(this, this);
                    InputMap im = comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
                    for (KeyStroke ks : accelerators) {
                        im.put(ks, this);
                    }
                    break;
                }
                ix++;
                accelerators.add(ksIter);
            }
        }

        d_uiElements.add(comp);
    }

    /**
     * Rebinds only the main accelerator in every registered component; numbered extra keys stay as
     * they are. Components registered later read the new stroke from ACCELERATOR_KEY.
     */
    public void setKeyStroke(final KeyStroke newKS) {

        KeyStroke oldKS = (KeyStroke) getValue(Action.ACCELERATOR_KEY);

        for (final JComponent comp : d_uiElements) {

            // The old stroke is mapped to "none", which has no ActionMap entry, so pressing it
            // does nothing in this component.
            if (oldKS != null) {
                comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(oldKS,
                        "none");
            }

            if (newKS != null) {
                comp.getActionMap().put(this, this);
                comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(newKS,
                        this);
            }
        }

        // Remember the key stroke in the Action
        putValue(Action.ACCELERATOR_KEY, newKS);

    }

    public MerlinOp getMerOp() {
        return d_callback;
    }

    public static Icon loadIcon(final String icoFile) {
        return guiUtil.loadIcon(icoFile);
    }

    /**
     * The spec is "title,accelerator,short description,long description", with each field trimmed
     * and "-" meaning skip. "&Open,o" gives the title "Open", mnemonic 'O' and Ctrl+O. "Save Views
     * File...,-,Update the 3D Results Views file" gives no accelerator and sets both descriptions
     * to the third field.
     */
    public void initFromName(final AbstractAction act, final String name) {

        final String[] toks = name.split(",");

        for (int i = 0; i < toks.length; ++i) {
            toks[i] = toks[i].trim();
        }

        String title = toks[0];
        int ixAmp = title.indexOf('&');
        if (ixAmp >= 0) {
            // Uppercased because the key codes for letters equal their uppercase characters, so
            // 'o' becomes the key code for O.
            char mnemonicChar = title.charAt(ixAmp+1);
            title = title.replaceFirst("&", "");
            mnemonicKey = Character.toUpperCase(mnemonicChar);
        }

        act.putValue(Action.NAME, title);

        if (toks.length >= 2) {
            if (!toks[1].equals("-")) {
                // Only the first character of the field is used, and the modifier is always Ctrl.
                final int keyCode = Character.toUpperCase(toks[1].charAt(0));
                putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(keyCode, InputEvent.CTRL_MASK));
            }
        }

        if (toks.length >= 3) {
            if (!toks[2].equals("-")) {
                putValue(Action.SHORT_DESCRIPTION, toks[2]);
                // The long description defaults to the short one; a fourth field overrides it
                // below.
                putValue(Action.LONG_DESCRIPTION, toks[2]);
            }
        }

        if (toks.length >= 4) {
            if (!toks[3].equals("-")) {
                putValue(Action.LONG_DESCRIPTION, toks[3]);
            }
        }
    }

    /**
     * Runs the action, unless it was triggered by a keyboard shortcut that the
     * current focus owner should handle itself.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {

        // Prints the same label that formatForActionLog picks for the crash log.
        System.out.println(formatForActionLog(this));

        FocusManager fm = FocusManager.getCurrentManager();
        // Only for accelerators that guiUtil says need wrapping may the focus owner claim the
        // keystroke, and in that case the op is not run.
        if (guiUtil.keyboardShortcutWrapperNeeded((KeyStroke) getValue(Action.ACCELERATOR_KEY))) {
            if (guiUtil.keyboardShortcutWrapperShouldBlock(fm)) {
                return;
            }
        }

        run(getComponent(e));
    }

    /**
     * @return the best option among the Action ShortDescription, LongDescription, and Name.
     * Null if all are empty.
     */
    public static String formatForActionLog(final Action action) {
        // The array order sets the priority: a hook that has both a title and a short description
        // logs the short description.
        for (String key: new String[] { Action.SHORT_DESCRIPTION,
                                        Action.LONG_DESCRIPTION,
                                        Action.NAME }) {
            String value = (String) action.getValue(key);
            if (null != value && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    /**
     * @return the component from which this UIHook was triggered, if it
     * could be identified, else null.
     */
    public static Component getComponent(EventObject e) {
        return e.getSource() instanceof Component ? (Component) e.getSource() : null;
    }

    /**
     * Passes this hook's op and constructor options to the shared static sequence.
     */
    public void run(final Component c) {
        run(c, formatForActionLog(this), d_callback, d_options);
    }

    /**
     * @return a mutable list of {@link WaitCursorMgr}s that can be customized.
     */
    private static List<WaitCursorMgr> getWaitMgrs(MerlinApp app, final Component c) {
        List<WaitCursorMgr> waitMgrs = app.getWaitMgrs();
        // Add the event-originating component's wait manager, unless the
        // app's list already contains it.
        WaitCursorMgr compWaitMgr = guiUtil.getWaitMgr(c);
        // The component's manager is added only when it exists and is not already listed, so each
        // manager gets exactly one begin and one end call.
        if (null != compWaitMgr) {
            if (!waitMgrs.contains(compWaitMgr)) {
                waitMgrs.add(compWaitMgr);
            }
        }
        return waitMgrs;
    }

    /**
     * Schedules the given {@link MerlinOp} to be run before the next
     * {@link MerlinOp} that is run without {@link #SKIP_PRE_OPS}.
     */
    public static void addPreOp(final MerlinOp op) {
        // A pre-op runs at most once, on the next run without SKIP_PRE_OPS, which happens on the
        // event dispatch thread whatever thread called this.
        s_preOps.add(op);
    }

    public static boolean removePreOp(final MerlinOp op) {
        return s_preOps.remove(op);
    }

    /**
     * The steps run in a fixed order: log, begin wait cursors, commit property edits, cancel the
     * tool, pre-ops, then the op. Committing first lets the op see the edits. A Throwable at any
     * step skips the remaining steps, but the wait cursors are still ended.
     */
    public static void run(final Component c, final String actionName,
            final MerlinOp op, final int options) {

        // The assert fires only when assertions are enabled; the check below repeats it at
        // runtime, logging the problem and skipping the action.
        assert EventQueue.isDispatchThread() : "UIHook.run must only be "
                + "invoked from the event dispatch thread";

        if (!EventQueue.isDispatchThread()) {
            LOGGER.log(Level.SEVERE, "UIHook.run must only be invoked from the "
                    + "event dispatch thread. Action skipped.");
            return;
        }

        final MerlinApp app = MerlinApp.getApp();

        if (actionName != null && !actionName.isEmpty()) {
            CrashCatcher.logAction(actionName);
        }

        // Starts empty so the finally block has a list to iterate even if getWaitMgrs throws.
        List<WaitCursorMgr> waitMgrs = Collections.emptyList();

        try {

            waitMgrs = getWaitMgrs(app, c);
            waitMgrs.stream().forEach(mgr -> mgr.beginWaitCursor(true));

            // commit any uncommitted data features currently being edited
            if (!test(options, SKIP_PROP_COMMIT)) {

                if (app.getModelView() != null) {

                    MerlinData md = app.getData();
                    // Validation runs through md.ui; if it fails, nothing is committed, but the op
                    // below still runs.
                    boolean valid = md.ui(() -> {
                        PropPanel propsPanel = app.getModelView()
                                .getToolPropsPanel();
                        return propsPanel.validateData(false, true);
                    });

                    if (valid) {
                        // The commit runs under the write lock inside an undo group; Undo.end sits
                        // in finally so the group is closed even if commit throws.
                        try (MerlinData.WriteLock lock = md.lockWrite()) {
                            Undo.begin(Intl.intl("Commit Property"));
                            try {
                                PropPanel propsPanel = app.getModelView()
                                        .getToolPropsPanel();
                                propsPanel.commit();
                            } finally {
                                Undo.end(md);
                            }
                        }
                    }
                }
            }

            // Cancel current modeless operation
            if (!test(options, RETAIN_MODELESS_OPS)) {
                // Like the commit step, this is skipped when no model view exists.
                if (app.getModelView() != null) {
                    app.getModelView().getTools().cancelCurrentTool();
                }
            }

            // Execute pre-ops
            if (!test(options, SKIP_PRE_OPS)) {

                List<MerlinOp> preOps;
                // Copying and clearing under the set's lock means an op added from another thread
                // lands either in this batch or the next, and pre-ops added while this batch runs
                // wait for the next run.
                synchronized (s_preOps) {
                    preOps = new ArrayList<>(s_preOps);
                    s_preOps.clear();
                }

                // If a pre-op throws, the rest of the batch and the main op are skipped; because
                // the queue was already cleared, those pre-ops are not retried.
                for (MerlinOp preOp : preOps) {
                    preOp.run(app, app.getData());
                }
            }

            op.run(app, app.getData());

        } catch (final Throwable t) {
            // Catches Errors as well as exceptions, so any failure of a step goes to
            // MerlinApp.crash.
            MerlinApp.crash(t);
        } finally {
            // A separate try block reports a failure while ending the cursors instead of letting
            // it escape the finally block.
            try {
                waitMgrs.stream().forEach(mgr -> mgr.endWaitCursor());
            } catch (Throwable t) {
                MerlinApp.crash(t);
            }
        }
    }

    /**
     * True only when every bit of option is set. For example, BACKGROUND is 4|16|64 = 84: 84 & 16
     * = 16 matches SKIP_PROP_COMMIT, while 84 & 8 = 0 fails SKIP_NAME_PARSE.
     */
    private static boolean test(final int options, final int option) {
        return (options & option) == option;
    }

    /**
     * The message holds the op's class name, a blank line, the localized message and at most eight
     * indented stack frames.
     */
    public static void showErrorMsg(final JFrame frame,
            final MerlinOp mop, final Throwable t) {
        final ActionErrorDialog dlg = new ActionErrorDialog(frame);

        final StringBuffer msg = new StringBuffer();
        msg.append(mop.getClass().getName() + "\n");
        msg.append("\n");
        msg.append(t.getLocalizedMessage() + "\n");

        int tracedepth = 8;

        for (int i = 0; i < tracedepth && i < t.getStackTrace().length; ++i) {
            msg.append("     " + t.getStackTrace()[i].toString());
            // The newline goes only between frames, so a trace of eight frames or fewer ends
            // without one.
            if (i < t.getStackTrace().length - 1) {
                msg.append("\n");
            }
        }

        // With 20 frames, eight are shown plus "... (12 more elements)"; with exactly 9, the ninth
        // frame is printed instead, because it is no longer than the summary.
        if (t.getStackTrace().length - tracedepth > 1) {
            msg.append("     ... (" + (t.getStackTrace().length - tracedepth)
                    + " more elements)");
        } else if (t.getStackTrace().length - tracedepth == 1) {
            msg.append("     " + t.getStackTrace()[tracedepth].toString());
        }

        dlg.setMsg(msg.toString());
        dlg.doModal();
    }
}
