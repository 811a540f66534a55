package merlin.mv.gui;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.MerlinOp;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.Visibility;
import merlin.data.ICompElement;
import merlin.data.IOpacity;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.Opacity;
import merlin.data.egress.agents.OccProfile;
import merlin.data.material.Material;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.gui.APropEditPanel;
import merlin.gui.MaterialBtn;
import merlin.gui.MerlinUDF;
import merlin.gui.TagsField;
import merlin.gui.guiUtil;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.ValueRange;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {
    private MerlinData d_md;
    private List<EditorPanel> d_activePanels;

    private static class PropBuilder {
        private final List<EditorPanel> activePanels;
        private GridBagHelper propgb;

        public PropBuilder(List<EditorPanel> activePanels) {
            this.activePanels = activePanels;
            propgb = newHelper(new EditorPanel());
        }

        public EditorPanel getPanel() {
            return (EditorPanel) propgb.getPanel();
        }

        public void addConnection(IPropConnection conn) {
            getPanel().addConnection(conn);
        }

        public GridBagHelper prepareNewRowGroup(int rowsToAdd) {
            // Starts a new panel when the group would push the current one past three rows, so
            // each EditorPanel holds at most three rows unless one group alone is larger. Example:
            // current row 2 plus 2 rows gives 4 > 3, so the current panel is handed over and the
            // rows go on a fresh one.
            if (propgb.getCurrentRow() + rowsToAdd > 3) {
                activePanels.add((EditorPanel)propgb.getPanel());
                propgb = newHelper(new EditorPanel());
            }

            return propgb;
        }

        /**
         * Hands over the last panel only if it holds a row, so an empty trailing panel never
         * reaches activePanels. Must be called once after all props are added, or the last group
         * is lost.
         */
        public void finalizePropPnl() {
            if (propgb.getCurrentRow() > 0) {
                activePanels.add((EditorPanel) propgb.getPanel());
            }
        }
    }

    public interface IPropConnection extends IEventObserver {
        void bind(Collection<ICompElement> objs);
        void release();
        void commit();
    }

    public static class UDPropConnection extends NumberPropConn<UnitDouble> {
        public UDPropConnection(CompElementActions.IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField control) {
            super(prop, (guiValueField) control, UnitDouble.class);
        }
    }

    private static class VisPropConnection extends BoolPropConnection {
        public VisPropConnection(guiMultiStateCheckBox control) {
            super(new CompElementActions.DefProp<ICompElement, Boolean>(MerlinData.VISIBILITY) {
                @Override
                public void set(MerlinData md, Collection<? extends ICompElement> objs, Boolean newVal) {
                    // Objects are shown or hidden as a whole set in one call; the other list stays
                    // empty.
                    Collection<?> toShow = Collections.emptyList();
                    Collection<?> toHide = Collections.emptyList();
                    if (newVal) {
                        toShow = objs;
                    } else {
                        toHide = objs;
                    }
                    Visibility.setVisibility(MerlinApp.getApp().getData(), toShow, toHide, true);
                }
            }, control);
        }
    }

    private static void addTagsProp(Set<Object> sharedProps, Set<Object> unsharedProps, PropBuilder builder,
            MerlinSelectionModel sel, Set<ICompElement> objs) {
        if (!sharedProps.contains(MerlinData.TAGS)) return;

        GridBagHelper propgb = builder.prepareNewRowGroup(1);

        TagControls ctrls = getTagControls(c -> builder.addConnection(c), () -> objs);

        // Matches the per-object "is local" flag for the tags property by key, so the override
        // checkbox is shown only when some objects may inherit their tags.
        Predicate<Object> isLocalTags = p -> {
        	if (p instanceof OccProfile.IsLocalProp) {
        		OccProfile.IsLocalProp lp = (OccProfile.IsLocalProp) p;
        		
        		return lp.prop.key.equals(MerlinData.TAGS.key);
        	}
        	
        	return false;
        };
        
        if (unsharedProps.stream().anyMatch(isLocalTags)) {
        	guiMultiStateCheckBox overrideCb = OccEditorPanel.newOverrideCheckbox(Intl.intl("Tags:"), false);

			builder.addConnection(new BoolPropConnection(new OccEditorPanel.IsLocalProp<>(MerlinData.TAGS), overrideCb));
			overrideCb.setToolTipText(ctrls.tooltip);

        	// The tag field and buttons follow the override checkbox's state.
        	guiUtil.link(overrideCb, ctrls.field, ctrls.add, ctrls.remove);

        	propgb.add(overrideCb);
        } else {
            propgb.add(guiUtil.lbl(Intl.intl("Tags:"), ctrls.tooltip));
        }
        propgb.add(ctrls.field, 1.0);

        propgb.colSpace = 2;
        propgb.add(ctrls.add);

        propgb.colSpace = 1;
        propgb.add(ctrls.remove);

        propgb.nextRow();
    }

    private static record TagControls(String tooltip, TagsField field, JButton add, JButton remove) { }

    private static TagControls getTagControls(Consumer<? super IPropConnection> connections, Supplier<? extends Collection<? extends ICompElement>> getObjs) {
        final TagsField tagEditor = new TagsField();
        tagEditor.setRequestFocusOnFailedValidate(false);
        tagEditor.setColumns(10);
        connections.accept(new TagsPropConnection(MerlinData.TAGS, tagEditor));

        final JButton addTagBtn = newModifyTagsBtn(getObjs, "+", Intl.intl("Add Tags"),
                Intl.intl("Adds tags to the selected objects. Tags are specified in a separate window."),
                (md, strTags) -> TagsUtil.getOrCreateTags(strTags, md),
                (oldTags, modTags) -> {
                    // With no old tags the requested set is used as is, without copying.
                    if (oldTags.isEmpty()) return modTags;
                    // Returning oldTags itself signals "unchanged" to the caller's identity check.
                    if (oldTags.containsAll(modTags)) return oldTags;

                    var result = new LinkedIdentityHashSet<Tag>(oldTags);
                    result.addAll(modTags);
                    return result;
                });

        final JButton remTagBtn = newModifyTagsBtn(getObjs, "-", Intl.intl("Remove Tags"),
                Intl.intl("Removes tags from the selected objects. Tags are specified in a separate window."),
                (md, strTags) -> TagsUtil.getExistingTags(strTags, md, s -> { }),
                (oldTags, modTags) -> {
                    // Returns oldTags itself when none of the requested tags is present, so the
                    // object counts as unchanged.
                    if (oldTags.isEmpty() || modTags.stream().noneMatch(oldTags::contains)) return oldTags;

                    var result = new LinkedIdentityHashSet<Tag>(oldTags);
                    result.removeAll(modTags);
                    // An object left with no tags gets the shared empty set, not an empty copy.
                    return result.isEmpty() ? Collections.emptySet() : result;
                });

        // Both buttons get the larger of the two preferred widths and heights so "+" and "-" line
        // up at the same size.
        var btnSize = new Dimension(Math.max(addTagBtn.getPreferredSize().width, remTagBtn.getPreferredSize().width),
                                    Math.max(addTagBtn.getPreferredSize().height, remTagBtn.getPreferredSize().height));
        addTagBtn.setPreferredSize(btnSize);
        remTagBtn.setPreferredSize(btnSize);

        return new TagControls(
                Intl.intl("Defines labels that can be applied to the object to quickly find it later and group with like items."),
                tagEditor, addTagBtn, remTagBtn);
    }

    private static JButton newModifyTagsBtn(Supplier<? extends Collection<? extends ICompElement>> getObjs, String name, String title,
            String tooltip, BiFunction<MerlinData, Set<String>, Set<Tag>> convertModTags, BiFunction<Set<Tag>, Set<Tag>,Set<Tag>> modifyTags) {
        final JButton btn = new JButton(name);
        btn.setToolTipText(tooltip);
        btn.setMargin(new Insets(0, 0, 0, 0));

        btn.addActionListener(e -> {
                    final MerlinApp app = MerlinApp.getApp();

                    final ModifyTagsDlg dlg = new ModifyTagsDlg(app.getActiveFrame(), title);
                    // Anything other than a result of 1 from the dialog leaves the objects
                    // untouched.
                    if (dlg.doModal() != 1)
                        return;

                    // The dialog field allows neither null nor empty, so a confirmed dialog yields
                    // at least one tag name.
                    final Set<String> strTags = (Set<String>) dlg.tags.getValue();

                    final MerlinOp op = new MerlinOpImpl((ctx, md) -> {
                        // The write lock spans the whole undo group, so reads of old tags and the
                        // writes happen under one lock.
                        try (MerlinData.WriteLock lock = md.lockWrite()) {
                            final Map<Set<Tag>, Set<Tag>> tagsCache = new HashMap<>();

                            // Every begin is matched by the end below, even when no tags or no
                            // objects change.
                            Undo.begin(title);

                            final Set<Tag> modTags = convertModTags.apply(md, strTags);

                            if (!modTags.isEmpty()) {
                                final var objs = getObjs.get();
                                // Tags are written on the objects that define them locally, as
                                // flattened from the selection.
                                var modObjs = CompElementActions.flattenToLocallyDefined(MerlinData.TAGS, objs);
                                final var modifications = new ArrayList<Pair<ICompElement,Set<Tag>>>(modObjs.size());

                                for (var obj : modObjs) {
                                    final Set<Tag> oldTags = (Set<Tag>) obj.getProp(MerlinData.TAGS).orElse(Collections.emptySet());
                                    final var newTags = modifyTags.apply(oldTags, modTags);

                                    // Identity comparison: the modify functions return oldTags
                                    // itself when nothing changes, so such objects get no undo
                                    // entry and no setProp.
                                    if (oldTags == newTags) {
                                        continue;
                                    }

                                    // Objects that end with equal tag sets share one set instance,
                                    // keyed by set equality.
                                    final Set<Tag> replTags = tagsCache.computeIfAbsent(newTags, t -> t);

                                    modifications.add(new Pair<>(obj, replTags));
                                }
                                // The undo entry is recorded before any setProp, so it captures
                                // the old tag values.
                                if (!modifications.isEmpty()) {
                                    Undo.insertUndoEntry_propRestore(md,
                                            modifications.stream().map(p -> p.v1).toList(), MerlinData.TAGS);
                                    for (var entry : modifications) {
                                        entry.v1.setProp(MerlinData.TAGS, entry.v2);
                                    }
                                }
                            }

                            Undo.end(md);
                        }
                    });

                    UIHook.run(
                            MerlinApp.getApp().getActiveFrame(),
                            "SelectionEditorPanel.addTagsProp.newAddRemBtn:" + name,
                            op,
                            0);
                });

        return btn;
    }

    private static class ModifyTagsDlg extends guiDialog {
        private static final long serialVersionUID = 1L;
        private final TagsField tags = new TagsField();

        public ModifyTagsDlg(Window owner, String title) {
            super(owner, title, 9);
            tags.setEmptyAllowed(false);
            tags.setNullAllowed(false);

            GridBagHelper gb = new GridBagHelper(getDialogPane());
            gb.addRow(Intl.intl("Tags:"), tags, 1.0, 0);
            gb.finalizeRows();

            setResizable(true);
        }
    }

    private static void addVisibilityProp(Set<Object> propTypes, PropBuilder builder) {
        if (propTypes.contains(MerlinData.VISIBILITY)) {
            GridBagHelper propgb = builder.prepareNewRowGroup(1);
            guiMultiStateCheckBox ckVisible = new guiMultiStateCheckBox(Intl.intl("Visible"));
            builder.addConnection(new VisPropConnection(ckVisible));

            propgb.addRow(ckVisible, 0);
        }
    }

    private static boolean testMaterialProp(Set<Object> propTypes, Set<Object> propTypesUnion) {
        // Material is also offered when every selected object has a color and at least one of them
        // has a material.
        return propTypes.contains(MerlinData.MATERIAL) || 
                (testColorProp(propTypes) && propTypesUnion.contains(MerlinData.MATERIAL));
    }

    private static void addMaterialProp(Set<Object> propTypes, Set<Object> propTypesUnion, PropBuilder builder) {
        if (testMaterialProp(propTypes, propTypesUnion)) {
            MaterialBtn btn = new MaterialBtn(true);
            GridBagHelper propgb = builder.prepareNewRowGroup(1);
            builder.addConnection(new MaterialConn(btn));

            propgb.addRow(Intl.intl("Material:"), btn, 1.0, 0);
        }
    }

    private static boolean testColorProp(Set<Object> propTypes) {
        return propTypes.contains(MerlinData.COLOR);
    }

    private static void addColorProp(Set<Object> propTypes, PropBuilder builder, MerlinSelectionModel sel) {
        if (testColorProp(propTypes)) {
            GridBagHelper propgb = builder.prepareNewRowGroup(1);

            final ColorButton cb = newColorButton();

            builder.addConnection(new ColorConn(cb));

            JComponent lblComp;

            // Imported geometry in the selection gets a plain label instead of the color checkbox
            if (sel.isDeepEmpty(ImportedGeom.class)) {
                guiMultiStateCheckBox colorCB = new guiMultiStateCheckBox(Intl.intl("Color:"));            
                LinkStatus.link(colorCB, cb);
                builder.addConnection(new BoolPropConnection(new ColorDefProp(), colorCB));

                lblComp = colorCB;
            } else {
                lblComp = new guiLabel(Intl.intl("Color:"));
            }

            propgb.addRow(lblComp, cb, 1.0, 0);
        }
    }

    private static boolean testOpacityProp(Set<Object> propTypes) {
        return propTypes.contains(MerlinData.OPACITY);
    }

    private static void addOpacityProp(Set<Object> propTypes, PropBuilder builder) {
        if (testOpacityProp(propTypes)) {
            MerlinUDF opacityFld = new MerlinUDF(NonSI.PERCENT);
            GridBagHelper propgb = builder.prepareNewRowGroup(1);
            builder.addConnection(new OpacityConn(opacityFld));
            propgb.addRow(Intl.intl("Opacity:"), opacityFld, 1.0);
        }
    }

    private static ColorButton newColorButton() {
        ColorButton cb = new ColorButton(1);
        cb.setText(Intl.intl("<multiple>"));
        final Insets margin = cb.getMargin();
        cb.setMargin(new Insets(margin.top, 3, margin.bottom, 3));

        return cb;
    }

    /**
     * Old connections are released before new panels are built and bound, so controls never stay
     * tied to objects from the previous selection.
     */
    public void updatePanels() {
        MerlinSelectionModel sel = d_md.selection;
        for (EditorPanel p : d_activePanels) {
            p.release();
        }

        Set<ICompElement> objs = sel.getSelected(ICompElement.class);
        d_activePanels = getActivePanels(objs);

        for (EditorPanel pp : d_activePanels) {
            pp.bind(objs);
        }
    }

    private void updateLayout() {
        // Rebuilding is queued on the event thread; it reads d_activePanels when it runs, so it
        // uses the latest panels.
        EventQueue.invokeLater(() -> {
            removeAll();
            for (EditorPanel p : d_activePanels) {
                addSeparator();

                addSection(p);
            }
            SwingUtilities.updateComponentTreeUI(this);
        });
    }

    @Override
    public void update(Events events) {
        /* Make sure our controls are up to date with the objects they reference */
        for (EventChannel<?> channel : events.getChannels()) {
            // Any one matching channel is enough; panels are rebuilt once and the loop stops.
            if (((EventChannel) channel).containsChange(MerlinData.SELECTION_CHANGED) ||
                ((EventChannel) channel).containsChange(MerlinData.CHILD_ADDED) ||
                ((EventChannel) channel).containsChange(MerlinData.CHILD_REMOVED) || 
                channel.getChangedObjs(MerlinData.SUPPORTED_PROPS_CHANGED).stream().anyMatch(o -> d_md.selection.isSelected(o))) {
                updatePanels();
                updateLayout();
                break;
            }
        }

        // Event updates go to the panels current after any rebuild above.
        for (EditorPanel pp : d_activePanels) {
            pp.update(events);
        }
    }

    private static class OpacityConn extends UDPropConnection {
        public OpacityConn(guiUnitDoubleField fld) {
            super(new OpacityUDProp(), fld);
            fld.setEmptyAllowed(true);
            // Empty is allowed and shown for mixed values; entered values must lie within 0 to 100
            // percent, both ends included.
            fld.setValueRange((ValueRange) UnitDoubleVR.between(0.0, 100.0, NonSI.PERCENT, true, true));
            fld.setColumns(5);
        }

        private static class OpacityUDProp implements CompElementActions.IObjectProp<ICompElement, UnitDouble> {

            private final CompElementActions.IObjectProp<ICompElement, IOpacity> d_opacity = new CompElementActions.DefProp<>(MerlinData.OPACITY);

            @Override
            public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
                Object val = d_opacity.get(md, objs);
                // Anything that is not an IOpacity, such as a marker for mixed values, goes
                // through unchanged.
                if (!(val instanceof IOpacity)) {
                    return val;
                }

                Double cval = (double) ((IOpacity)val).getValue();

                // Stored as a fraction and shown as a whole percent. Example: 0.456 gives 46 %.
                return new UnitDouble(Math.round(cval * 100.0), NonSI.PERCENT);
            }

            @Override
            public void set(MerlinData md, Collection<? extends ICompElement> objs, UnitDouble newVal) {
                UnitDouble udval = (UnitDouble) newVal;
                // Percent back to a fraction. Example: 46 % is stored as 0.46.
                IOpacity opacityVal = new Opacity((float) (udval.getValue(NonSI.PERCENT) * 0.01));
                d_opacity.set(md, objs, opacityVal);
            }
        }
    }

    private static class ColorComp extends JPanel implements Modifiable {
        private static final long serialVersionUID = 6756524331734409410L;

        public final guiMultiStateCheckBox checkBox;
        public final ColorButton btn;

        public ColorComp(guiMultiStateCheckBox colorCB, ColorButton cb) {
            checkBox = colorCB;
            this.btn = cb;
        }

        @Override
        public boolean isModified() {
            // The checkbox may be null, in which case only the button's state counts.
            return (checkBox != null && checkBox.isModified()) || btn.isModified();
        }

        @Override
        public void setModified(boolean val) {
            if (checkBox != null) {
                checkBox.setModified(val);
            }
            btn.setModified(val);
        }
    }

    private static class ColorConn extends ASinglePropConnection<ColorButton> implements Observer {
        public ColorConn(ColorButton cb) {
            this(cb, MerlinData.COLOR);
        }

        public ColorConn(ColorButton cb, Object prop) {
            super(new CompElementActions.DefProp(prop), cb);
            cb.addObserver(this);
        }

        @Override
        public void update(Observable o, Object arg) {
            onControlChanged();
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, ColorButton comp) {
            Object val = ((CompElementActions.IObjectProp<ICompElement,?>)prop).get(MerlinApp.getApp().getData(), objs);
            // A null color is shown as white; a non-Color value, as for a mixed selection, clears
            // the button to null.
            if (val == null) {
                comp.setColor(Color.WHITE);
            } else if (val instanceof Color) {                    
            	comp.setColor((Color)val);
            } else {
                comp.setColor(null);
            }
            // Clears the modified flag so loading values is not taken as a user edit.
            comp.setModified(false);
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, ColorButton comp) {
            Color color = comp.getColor();
            // A null color from the button, as after a mixed selection, writes nothing.
            if (color != null) {
                SelectionEditorPanel.setPropRecursive(Intl.intl("Set Color"), (CompElementActions.IObjectProp<ICompElement, Color>) prop, objs, color);
            }
        }            
    }

    private static class ColorDefProp extends CompElementActions.DefProp<ICompElement,Boolean> {
        public ColorDefProp() {
            super(MerlinData.COLOR);
        }

        /**
         * Reports whether a color is set: null gives false, a Color gives true, and any other
         * value is passed on.
         */
        @Override
        protected Object get(MerlinData md, Object prop, ICompElement obj) {
            Object val = obj.getProperty(prop);
            if (val == null) {
                return false;
            } else if (val instanceof Color) {
                return true;
            }
            return val;
        }

        @Override
        protected void set(MerlinData md, Object prop, ICompElement obj, Boolean newVal) {
            Color newColor = getNewColor(md, prop, obj, newVal);
            obj.setProperty(prop, newColor);
        }

        private Color getNewColor(MerlinData md, Object prop, ICompElement obj, Boolean newVal) {
            // Unchecking removes the color; checking sets white as the starting color.
            if (!newVal) {
                return null;
            }
            
            return Color.WHITE;
        }
    }

    private static class MaterialConn extends ASinglePropConnection<MaterialBtn> implements IObserver {
        public MaterialConn(MaterialBtn btn) {
            super(new MaterialProp(), btn);
            btn.addObserver(this, true);
        }

        @Override
        public void update(IObservable source, Object arg) {
            onControlChanged();
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, MaterialBtn comp) {
            Material mat = (Material) comp.getMaterial();
            SelectionEditorPanel.setPropRecursive(Intl.intl("Set Material"), (CompElementActions.IObjectProp<ICompElement, Material>) prop, objs, mat);
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, MaterialBtn comp) {
            Object val = ((CompElementActions.IObjectProp<ICompElement,?>)prop).get(MerlinApp.getApp().getData(), objs);
            // Any non-null value that is not a Material is shown as multiple
            if (!(val instanceof Material) && val != null) {
                comp.setMultiple();
            } else {                    
                comp.setMaterial((Material)val);
            }
            comp.setModified(false);
        }
    }
}
