// Small replacement of the vendor class thunderheadeng.scene3d.gui.RenderPrefs, written from its callers.
package thunderheadeng.scene3d.gui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.scene3d.nativebuffered.SurfaceProps;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/** Rendering preferences: their keys, default sets, the adapter check and the preference controls. */
public class RenderPrefs {
    public static final TypedProp<Boolean> PREF_USEVERTEXBUFFERS = new TypedProp<>("render.useVertexBuffers", true);
    public static final TypedProp<Boolean> PREF_SCENESHADERS = new TypedProp<>("render.sceneShaders", true);
    public static final TypedProp<Integer> PREF_MULTISAMPLES = new TypedProp<>("render.multisamples", 4);
    public static final TypedProp<Double> PREF_ANISOTROPIC_FILTERING = new TypedProp<>("render.anisotropicFiltering", 4.0);
    public static final TypedProp<Boolean> INTEL_WARNING_SHOWN = new TypedProp<>("render.intelWarningShown", false);
    public static final TypedProp<Boolean> INTEL_SAFE_MODE = new TypedProp<>("render.intelSafeMode", false);

    private RenderPrefs() {
    }

    private static <T> T read(IPropertySet props, TypedProp<T> p) {
        if (props instanceof TeciProps)
            return ((TeciProps) props).get(p);
        return props.get(new IPropertySet.Prop<>(p.key, p.defVal));
    }

    private static <T> boolean defined(IPropertySet props, TypedProp<T> p) {
        if (props instanceof TeciProps)
            return ((TeciProps) props).isDefined(p);
        return props.isDefined(new IPropertySet.Prop<>(p.key, p.defVal));
    }

    /** Surface settings from the preferences. */
    public static SurfaceProps getDefaultSurfaceProps(TeciProps prefs) {
        SurfaceProps sp = new SurfaceProps();
        sp.vertexBuffers = prefs.get(PREF_USEVERTEXBUFFERS);
        sp.shaders = prefs.get(PREF_SCENESHADERS);
        sp.multisamples = prefs.get(PREF_MULTISAMPLES);
        sp.anisotropicFiltering = prefs.get(PREF_ANISOTROPIC_FILTERING).intValue();
        return sp;
    }

    /** The settings the surface's driver supports, with the application's own defaults added. */
    public static TeciProps getDefaultPrefs(IRenderSurface surface, BiConsumer<TeciProps, IRenderSurface.SurfPrefs> local) {
        IRenderSurface.SurfPrefs caps = surface.testRenderPrefs();
        TeciProps props = new TeciProps();
        props.set(PREF_USEVERTEXBUFFERS, caps.vertexBuffers);
        props.set(PREF_SCENESHADERS, caps.shaders);
        props.set(PREF_MULTISAMPLES, caps.multisamples);
        props.set(PREF_ANISOTROPIC_FILTERING, (double) caps.anisotropicFiltering);
        if (local != null)
            local.accept(props, caps);
        return props;
    }

    /** Best-looking settings. */
    public static TeciProps getPreferredPrefs() {
        TeciProps props = new TeciProps();
        props.set(PREF_USEVERTEXBUFFERS, true);
        props.set(PREF_SCENESHADERS, true);
        props.set(PREF_MULTISAMPLES, 4);
        props.set(PREF_ANISOTROPIC_FILTERING, 4.0);
        return props;
    }

    /** Settings most drivers handle. */
    public static TeciProps getCompatibilityPrefs() {
        TeciProps props = new TeciProps();
        props.set(PREF_USEVERTEXBUFFERS, false);
        props.set(PREF_SCENESHADERS, false);
        props.set(PREF_MULTISAMPLES, 0);
        props.set(PREF_ANISOTROPIC_FILTERING, 0.0);
        return props;
    }

    /**
     * Fills in missing rendering preferences from what the surface supports (all of them when
     * forced; compatibility settings in safe mode). True when the preferences changed.
     */
    public static boolean detectVideoAdapter(TeciProps prefs, boolean safeMode, IRenderSurface surface, boolean force,
            BiConsumer<TeciProps, IRenderSurface.SurfPrefs> local) {
        TeciProps found = safeMode ? getCompatibilityPrefs() : getDefaultPrefs(surface, local);
        boolean changed = false;
        for (String key : found.stringPropertyNames()) {
            if (!force && prefs.containsKey(key))
                continue;
            String v = found.getProperty(key);
            if (!v.equals(prefs.getProperty(key))) {
                prefs.setProperty(key, v);
                changed = true;
            }
        }
        return changed;
    }

    /** Warns that this adapter may draw badly and offers safe mode; setRemember gets "do not show again". */
    public static void showIntelWarning(Component parent, String appName, Supplier<IRenderSurface.OpenGLInfo> info,
            Consumer<Boolean> setRemember, boolean safeMode) {
        JCheckBox remember = new JCheckBox("Do not show this again");
        Object[] msg = { appName + " may not display correctly with this graphics adapter"
                + (safeMode ? "." : "; rendering in safe mode may help."), remember };
        JOptionPane.showMessageDialog(parent, msg, "Graphics Adapter", JOptionPane.WARNING_MESSAGE);
        setRemember.accept(remember.isSelected());
    }

    /** Hands the preferences to the surfaces and the scene options. */
    public static void applyPrefs(TeciProps prefs, Stream<? extends RenderComponent> surfaces, Stream<?> others,
            Stream<? extends ISceneRenderOptions> ropts) {
        SurfaceProps sp = getDefaultSurfaceProps(prefs);
        surfaces.forEach(s -> {
            SurfaceProps own = s.getSurfaceProps();
            own.vertexBuffers = sp.vertexBuffers;
            own.shaders = sp.shaders;
            own.multisamples = sp.multisamples;
            own.anisotropicFiltering = sp.anisotropicFiltering;
            s.repaint();
        });
    }

    /** Buttons that load the default, preferred or compatibility settings into the controls. */
    public static guiPanel getRenderPrefsBtns(Supplier<? extends IPropertySet> getDefault,
            Supplier<? extends IPropertySet> getPreferred, Supplier<? extends IPropertySet> getCompatible,
            Consumer<IPropertySet> load) {
        guiPanel p = new guiPanel();
        p.setLayout(new FlowLayout(FlowLayout.CENTER));
        JButton def = new JButton("Detect"), pref = new JButton("Best Quality"), comp = new JButton("Compatibility");
        def.addActionListener(e -> load.accept(getDefault.get()));
        pref.addActionListener(e -> load.accept(getPreferred.get()));
        comp.addActionListener(e -> load.accept(getCompatible.get()));
        p.add(def);
        p.add(pref);
        p.add(comp);
        return p;
    }

    /** The controls of the rendering preferences. */
    public static class PrefsUI {
        private final String d_appName;
        private final JCheckBox d_vb = new JCheckBox();
        private final JCheckBox d_shaders = new JCheckBox();
        private final JComboBox<Integer> d_multisamples = new JComboBox<>(new Integer[] { 0, 2, 4, 8, 16 });
        private final JComboBox<Double> d_aniso = new JComboBox<>(new Double[] { 0.0, 2.0, 4.0, 8.0, 16.0 });
        private boolean d_restartNeeded;

        public PrefsUI(String appName) {
            d_appName = appName;
            d_vb.addActionListener(e -> d_restartNeeded = true);
            d_multisamples.addActionListener(e -> d_restartNeeded = true);
        }

        public void addTo(GridBagHelper gb) {
            gb.addRow("Use vertex buffers:", d_vb, 1.0);
            gb.addRow("Use shaders:", d_shaders, 1.0);
            gb.addRow("Multisampling:", d_multisamples, 1.0);
            gb.addRow("Anisotropic filtering:", d_aniso, 1.0);
        }

        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (showWarn && d_restartNeeded)
                JOptionPane.showMessageDialog(null, "Some rendering changes take effect when " + d_appName
                        + " is restarted.", "Rendering", JOptionPane.INFORMATION_MESSAGE);
            return true;
        }

        public void loadData(IPropertySet props, boolean onlyIfDefined, boolean clearRestart) {
            if (!onlyIfDefined || defined(props, PREF_USEVERTEXBUFFERS))
                d_vb.setSelected(read(props, PREF_USEVERTEXBUFFERS));
            if (!onlyIfDefined || defined(props, PREF_SCENESHADERS))
                d_shaders.setSelected(read(props, PREF_SCENESHADERS));
            if (!onlyIfDefined || defined(props, PREF_MULTISAMPLES))
                d_multisamples.setSelectedItem(read(props, PREF_MULTISAMPLES));
            if (!onlyIfDefined || defined(props, PREF_ANISOTROPIC_FILTERING))
                d_aniso.setSelectedItem(read(props, PREF_ANISOTROPIC_FILTERING));
            if (clearRestart)
                d_restartNeeded = false;
        }

        public void saveData(TeciProps props) {
            props.set(PREF_USEVERTEXBUFFERS, d_vb.isSelected());
            props.set(PREF_SCENESHADERS, d_shaders.isSelected());
            props.set(PREF_MULTISAMPLES, (Integer) d_multisamples.getSelectedItem());
            props.set(PREF_ANISOTROPIC_FILTERING, (Double) d_aniso.getSelectedItem());
        }
    }
}
