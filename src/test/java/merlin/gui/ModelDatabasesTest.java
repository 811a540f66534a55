package merlin.gui;

import static merlin.EditorTestSupport.onEdt;
import static merlin.actions.RunInfernoTest.button;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.MerlinApp;
import merlin.OccJobsModel;
import merlin.Version;
import merlin.actions.EditObjects;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.animation.AnimType;
import merlin.data.animation.Animation;
import merlin.data.animation.AnimationDB;
import merlin.data.animation.MoveAnimationClip;
import merlin.data.animation.PivotAnimationClip;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;

/** The model's databases edited through the Model menu: profiles, vehicle shapes, profile libraries and animations. */
class ModelDatabasesTest {

    @TempDir
    Path dir;

    /** An animation of the user's database, saved before the editor starts (each test class has its own JVM). */
    private static final AnimationDB s_userDb = new AnimationDB(new File(Application.getAppDataDir(Version.NAME)), "user");
    private static final Animation s_saved = new Animation();

    @BeforeAll
    static void saveAnAnimationBeforeTheEditorStarts() throws Exception {
        s_saved.setName("H3 Saved");
        s_userDb.add(s_saved, true);
    }

    @AfterAll
    static void removeIt() {
        s_userDb.remove(s_saved, true);
    }

    /** Runs the menu item, answering its dialogs in turn; returns their titles. */
    @SafeVarargs
    private static List<String> runMenu(MerlinApp app, UIHook hook, Consumer<JDialog>... answers) throws Exception {
        return OccJobsModel.runAnswering(() -> UIHook.run(app.getMainFrame(), "test", hook.getMerOp(), 0), answers);
    }

    /** Answers a file chooser with the file. */
    private static Consumer<JDialog> choose(File f) {
        return d -> {
            JFileChooser fc = OccJobsModel.find(d, JFileChooser.class);
            fc.setSelectedFile(f);
            fc.approveSelection();
        };
    }

    /** The components of the type inside c, depth first (a dialog's lists: the model's objects, then the library's). */
    private static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k))
                found.add(type.cast(k));
            else if (k instanceof Container)
                found.addAll(all((Container) k, type));
        }
        return found;
    }

    private static List<String> profileNames(MerlinData md) {
        return md.profiles.flatten(OccProfile.class).stream().map(OccProfile::getName).sorted().toList();
    }

    @Test
    void profileLibrarySavesTheModelsProfileAndLoadsItBackAsACopy() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        MerlinData md = app.getData();
        List<String> before = profileNames(md);
        File plib = dir.resolve("mine.plib").toFile();
        List<String> dialogs = runMenu(app, EditObjects.UI_HOOK_LIBRARIES, d -> {
            LibraryDlg lib = (LibraryDlg) d;
            List<JList> lists = all(lib, JList.class);
            button(lib, "New Library").doClick();
            lists.get(0).setSelectedIndex(0); // the model's first profile
            button(lib, "Save >>").doClick();
            button(lib, "Save Library...").doClick(); // its file chooser: answered below
            lists.get(1).setSelectedIndex(0);
            button(lib, "<< Load").doClick();
            lib.getButton(guiDialog.CLOSE).doClick();
        }, choose(plib));
        assertEquals(2, dialogs.size(), "the library dialog and its file chooser: " + dialogs);
        assertTrue(plib.isFile());
        MerlinData saved = new MerlinIO().openModel(null, plib.getPath(), (tp, task) -> {}, MerlinOIS.DM_DEFAULT).data;
        assertEquals(List.of(before.get(0)), profileNames(saved));
        List<String> after = profileNames(md);
        assertEquals(before.size() + 1, after.size(), "loaded back as a copy: " + after);
        assertTrue(after.contains(before.get(0) + " (1)"), after.toString());
        onEdt(() -> {
            Undo.undo(md);
            return null;
        });
        assertEquals(before, profileNames(md));
    }

    @Test
    void aDiameterTypedOnAProfilesTabIsKeptAfterClose() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        OccProfile prof = app.getData().profiles.flatten(OccProfile.class).iterator().next();
        runMenu(app, EditObjects.UI_HOOK_PROFILE, d -> {
            ((ProfilesDlg) d).getList().select(prof);
            // the field right of the Characteristics tab's Diameter label, typed in; Close clicked at once
            guiLabel lbl = all(d, guiLabel.class).stream().filter(l -> "Diameter:".equals(l.getText())).findFirst().orElseThrow();
            Container row = lbl.getParent();
            Component ed = row.getComponent(Arrays.asList(row.getComponents()).indexOf(lbl) + 2);
            MerlinUDF fld = OccJobsModel.find(ed, MerlinUDF.class);
            fld.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    fld.setText("40"); // as typed
                    ((guiDialog) d).getButton(guiDialog.CLOSE).doClick(); // before the focus moves
                }
            });
            fld.requestFocus();
        });
        assertEquals(0.40, prof.getProperty(OccProfile.PROP_DIAMETER).getAvg().getValue(SI.METER), 1e-9);
    }

    @Test
    void editVehicleShapesOpensAndPaintsWithNothingSelected() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        List<String> dialogs = runMenu(app, EditObjects.UI_HOOK_VEHICLE_SHAPE, d -> {
            d.paint(new BufferedImage(d.getWidth(), d.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
            ((guiDialog) d).getButton(guiDialog.CLOSE).doClick();
        });
        assertEquals(List.of("Edit Vehicle Shapes"), dialogs);
    }

    @Test
    void theProfiles3dModelChooserShowsTheDefaultAvatarsAndTakesThem() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        List<String> shown = new ArrayList<>();
        List<String> dialogs = runMenu(app, EditObjects.UI_HOOK_PROFILE, d -> {
            ((ProfilesDlg) d).getList().d_jlist.setSelectedIndex(0); // the default profile
            OccJobsModel.find(OccJobsModel.find(d, AvatarEditor.class), AbstractButton.class).doClick(); // the chooser: answered below
            ((guiDialog) d).getButton(guiDialog.CLOSE).doClick();
        }, d -> {
            for (JToggleButton b : all(d, JToggleButton.class))
                if (b.getToolTipText() != null)
                    shown.add(b.getToolTipText());
            OccJobsModel.ok(d);
        });
        assertEquals(List.of("Edit Profiles", "3D Model"), dialogs);
        assertEquals(OccProfile.getDefaultAvatars().stream().map(IAvatar::getName).sorted().toList(), shown);
    }

    @Test
    void newAnimationIsSavedToTheAnimationDatabaseWithItsClip() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        MerlinData md = app.getData();
        Path clip = Files.writeString(dir.resolve("wave.fbx"), "clip data");
        // the database the editor read at its start
        assertTrue(md.animations.flatten(Animation.class).stream().anyMatch(a -> a.getName().equals(s_saved.getName())));
        List<String> dialogs = runMenu(app, EditObjects.UI_HOOK_ANIMATIONS, d -> {
            button(d, "New...").doClick(); // the new-animation dialog: answered below
            ((guiDialog) d).getButton(guiDialog.CLOSE).doClick();
        }, d -> {
            OccJobsModel.find(d, AnimationsPanel.NameField.class).setValue("Wave");
            OccJobsModel.find(d, TagsField.class).setValue(Set.of("greet"));
            OccJobsModel.find(d, AnimationsPanel.FileChooserField.class).setSelectedFile(clip.toString());
            button(d, "Clip file also contains avatar or base pose").doClick();
            OccJobsModel.ok(d);
        });
        assertEquals(2, dialogs.size(), dialogs.toString());
        Animation anim = md.animations.flatten(Animation.class).stream().filter(a -> a.getName().equals("Wave")).findFirst().orElseThrow();
        try {
            // written to the user's animation folder, the clip copied beside it, and read back by a scan
            AnimationDB db = new AnimationDB(new File(app.getAppDataDir()), "scan");
            assertTrue(Files.isRegularFile(db.getAnimDir().resolve("Wave.json")));
            assertTrue(Files.isRegularFile(db.getClipDir().resolve("wave.fbx")));
            db.scan();
            Animation read = db.flatten(Animation.class).stream().filter(a -> a.getName().equals("Wave")).findFirst().orElseThrow();
            assertEquals(AnimType.IDLE, read.getType());
            assertEquals(Set.of("greet"), read.getTags());
            assertEquals(db.getClipDir().resolve("wave.fbx").toString(), read.getIdleClip().getPath());
        } finally {
            md.animations.remove(anim, true);
        }
    }

    @Test
    void committingAPivotAnimationKeepsItPivot() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        MerlinData md = app.getData();
        Animation anim = new Animation();
        anim.setName("H3 Turn");
        anim.setType(AnimType.PIVOT);
        anim.setTags(Set.of("turn"));
        anim.setPivotClips(List.of(new PivotAnimationClip()));
        md.animations.add(anim, true);
        try {
            // shown in the Animations dialog's editor and committed unchanged
            onEdt(() -> {
                AnimationsPanel pnl = new AnimationsPanel(app.getMainFrame());
                pnl.init(anim);
                pnl.commit(anim);
                return null;
            });
            assertEquals(AnimType.PIVOT, anim.getType());
            assertEquals(1, anim.getPivotClips().size());
        } finally {
            md.animations.remove(anim, true);
        }
    }

    @Test
    void aClipRowAddedInTheAnimationsEditorPlaysAtItsNaturalRateAtAnySpeed() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        MerlinData md = app.getData();
        List<Animation> anims = new ArrayList<>();
        for (AnimType type : List.of(AnimType.MOVE, AnimType.PIVOT)) {
            Animation anim = new Animation();
            anim.setName("Added " + type);
            anim.setType(type);
            anim.setTags(Set.of("added"));
            anims.add(anim);
            md.animations.add(anim, true);
        }
        try {
            // the table's Add Row, then the edit committed (the move clip table comes first, then the pivot one)
            onEdt(() -> {
                for (int i = 0; i < anims.size(); i++) {
                    AnimationsPanel pnl = new AnimationsPanel(app.getMainFrame());
                    pnl.init(anims.get(i));
                    all(pnl, AbstractButton.class).stream().filter(b -> "Add Row".equals(b.getText())).toList().get(i).doClick();
                    pnl.commit(anims.get(i));
                }
                return null;
            });
            MoveAnimationClip move = anims.get(0).getMoveClips().get(0);
            assertEquals(1.0, move.getNaturalSpeed().getValue(SI.METER.divide(SI.SECOND)), 1e-9);
            assertTrue(move.getTopSpeed().isInfinite(), move.getTopSpeed().toString());
            PivotAnimationClip pivot = anims.get(1).getPivotClips().get(0);
            assertEquals(1.0, pivot.getNaturalSpeed().getValue(SI.RADIAN.divide(SI.SECOND)), 1e-9);
            assertTrue(pivot.getTopSpeed().isInfinite(), pivot.getTopSpeed().toString());
        } finally {
            for (Animation anim : anims)
                md.animations.remove(anim, true);
        }
    }
}
