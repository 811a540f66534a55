package merlin.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import merlin.MerlinApp;
import merlin.OccJobsModel;
import merlin.data.JsonObj;
import merlin.data.MerlinData;
import merlin.data.scripting.ScriptObj;

import org.junit.jupiter.api.Test;

/** Edit Custom Scripts / Edit Json Objects: the manager dialog's New... adds one to the model. */
class ScriptsJsonTest {

    /** Presses the manager's New... button, then accepts the manager (its name prompt is accepted). */
    private static void pressNewThenOk(JDialog dlg) {
        button(dlg, "New...").doClick();
        OccJobsModel.ok(dlg);
    }

    private static AbstractButton button(java.awt.Container c, String text) {
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
                return (AbstractButton) k;
            if (k instanceof java.awt.Container) {
                AbstractButton b = button((java.awt.Container) k, text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    @Test
    void newCustomScript() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        MerlinData md = app.getData();
        List<String> dialogs = OccJobsModel.runAnswering(
                () -> UIHook.run(app.getMainFrame(), "test", EditCustomScripts.UI_HOOK.getMerOp(), 0),
                ScriptsJsonTest::pressNewThenOk);
        assertEquals(1, md.customScripts.getDeepMembers(ScriptObj.class).size(), "dialogs " + dialogs);
    }

    @Test
    void newJsonObject() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        MerlinData md = app.getData();
        List<String> dialogs = OccJobsModel.runAnswering(
                () -> UIHook.run(app.getMainFrame(), "test", EditJsonObjs.UI_HOOK.getMerOp(), 0),
                ScriptsJsonTest::pressNewThenOk);
        assertEquals(1, md.json.getDeepMembers(JsonObj.class).size(), "dialogs " + dialogs);
    }
}
