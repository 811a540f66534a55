/*
 * Adds a batch of occupants to the selected occupiable rooms after the user fills in an occupancy
 * dialog. run shows a cached OccupancyPanel in a modal dialog. On OK it passes the panel's profile
 * and behavior distributions, count spec and group name to addOccupants. addOccupants builds an
 * OccGenerator and runs the placement through generateOccupants and generate, which ask the user
 * what to do when the request exceeds capacity or placement falls short. Only after that, under
 * the write lock and one undo group, are the agents distributed into the model. Any cancel
 * surfaces as CancelledException, which run catches, so a cancelled request adds nothing.
 */
package merlin.actions;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.Objects;
import java.util.Random;

import javax.swing.JOptionPane;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.Geometry;
import merlin.gui.OccupancyPanel;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.stat.IUrn;

public class AddOccupants extends AMerlinOp implements IEventObserver {
  public static final UIHook UI_HOOK = new UIHook(new AddOccupants(), Intl.intl("&Add Occupants...,-,Add occupants to the selected rooms."),
    EntryPointFactory.occupantGroupIcon);

  /**
   * Fixed seed 0, so each instance of the action replays the same random sequence from its start.
   * The generator is shared by every run of this instance.
   */
  private Random d_rgen = new Random(0);
  /**
   * Passed unchanged to OccGenerator as its search time limit; maxNumTries is passed the same way
   * as its retry limit.
   */
  public static final UnitDouble searchTimeout = new UnitDouble(0.125, SI.SECOND);
  public static final int maxNumTries = 200;

  private final NameGenerator d_nameGenerator = new NameGenerator(Intl.intl("AddToRoomTool") + "_");
  private OccupancyPanel d_occPanel;
  
  public AddOccupants() {
    SelectionObserver.add(this, IEgressOccupiable.class);
    update(null);
  }
  
  @Override
  public void update(Events events) {
    MerlinData md = MerlinApp.getApp().getData();
    setEnabled(!md.selection.isDeepEmpty(IEgressOccupiable.class));
  }
  
  /**
   * Built on the first run and then reused, so later runs show the same panel instance with
   * whatever it still holds.
   */
  private OccupancyPanel getOccupancyPanel(MerlinApp app, MerlinData md) {
    if (d_occPanel == null) {
      d_occPanel = new OccupancyPanel(app, md, true);
    }
    return d_occPanel;
  }
  
  @Override
  public void run(MerlinApp app, MerlinData md) {
    Collection<IEgressOccupiable> selGeom = md.selection.getDeepSelected(IEgressOccupiable.class);
    if (selGeom.isEmpty())
      return;
    
    OccupancyPanel occPanel = getOccupancyPanel(app, md);
    // A fresh suggested group name is placed in the panel before each showing. It is registered
    // only after occupants have actually been added.
    occPanel.setGroupName(d_nameGenerator.generateName());
    // The dialog is built and shown through md.ui. A response of 1 is treated as OK; any other
    // value ends run without changes.
    final int dlgResponse = md.ui(() -> {
      guiDialog dlg = new guiDialog(app.getMainFrame(), Intl.intl("Add Occupants"), 9);
      dlg.getDialogPane().setLayout(new BorderLayout());
      dlg.getDialogPane().add(occPanel, BorderLayout.CENTER);
      return dlg.doModal();
    });
    if (dlgResponse == 1) {
      IUrn<OccProfile> profDist = occPanel.getProfileDist();
      IUrn<Behavior> behaviorDist = occPanel.getBehaviorDist();
      String newGroupName = occPanel.getGroupName();
      // A name the generator already has registered is replaced by a valid variant derived from
      // it.
      if (d_nameGenerator.isRegistered(newGroupName))
        newGroupName = d_nameGenerator.generateValidName(newGroupName);
      try {
        addOccupants(app, md, d_rgen, searchTimeout, maxNumTries, OccGenerator.getModels(selGeom), occPanel.get(), profDist, behaviorDist, newGroupName);
        // The name is registered only when it still matches generateName's current result, which
        // is the case when the user kept the proposed name.
        if (newGroupName.equals(d_nameGenerator.generateName()))
          d_nameGenerator.registerName(newGroupName);
      }
      catch (CancelledException ce) {
        // Cancelling anywhere in generation leaves the model untouched, because agents are
        // distributed only after generation completes.
        return;
      }
    }
  }

  public static void addOccupants(MerlinApp app, MerlinData md, Random rgen, UnitDouble searchTimeout, int maxNumTries,
                                  Collection<Model> geometry, OccupancySpec spec, IUrn<OccProfile> profDist, IUrn<Behavior> behaviorDist, String newGroupName) throws CancelledException {    
    // The largest diameter in the profile distribution is given to the generator along with the
    // geometry and the limits.
    UnitDouble maxDiam = OccGenerator.getMaxDiam(profDist);
    OccGenerator occgen = new OccGenerator(md, rgen, geometry, maxDiam, searchTimeout, maxNumTries, profDist, behaviorDist);
    // Generation runs outside the write lock. Only distributeAgents runs under the lock and inside
    // the undo group.
    generateOccupants(app, md, occgen, spec);
    Collection<EgressAgent> agents = occgen.finalizeData();
    try (MerlinData.WriteLock lock = md.lockWrite()) {
      Undo.begin(Intl.intl("New Occupants"));
      OccGenerator.distributeAgents(md, agents, newGroupName);
      Undo.end(md);
    }
  }

  private static void generateOccupants(MerlinApp app, MerlinData md, OccGenerator occgen, OccupancySpec spec) throws CancelledException {
    IOccCount count = spec.getOccCount();
    // The spec gets the area through a supplier, so density-based counts can use the generator's
    // total area. The result is clamped to Integer.MAX_VALUE because it is later cast to int.
    long numOccs = Math.min(count.getNumOccs(() -> new UnitDouble(occgen.getTotalArea(), Geometry.AREA_UNIT)), Integer.MAX_VALUE);
    int maxNumOccs = occgen.getMaxNumOccs();
    // This error appears only when occupants were requested but none fit. A request of 0 passes on
    // to generation.
    if (numOccs > 0 && maxNumOccs <= 0) {
      JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("There is insufficient space to place any occupants."), Intl.intl("Insufficient space"), 
        JOptionPane.ERROR_MESSAGE);
      throw new CancelledException();
    }
    int spacing = spec.getSpacing();
    int genOptions = 0;
    // When the request exceeds capacity, the user chooses how to proceed. Example: 50 requested,
    // 30 fit, spacing 1. Choosing random calls generate(50, 1, 0) and returns, skipping the
    // shortfall prompts in generate.
    if (numOccs > maxNumOccs) {
      if (spacing == 1) {
        String title = Intl.intl("Occupant Error");
        String msg = String.format(Intl.intl("The specified area cannot support the requested occupant density\nwithout overlapping occupants. What action would you like to take?"));
        final String ADD_MAX_UNIFORM = Intl.intl("Uniformly add as many occupants as possible without overlapping");
        final String ADD_MAX_RANDOM = Intl.intl("Randomly add as many occupants as possible without overlapping");
        final String ADD_RANDOM_OVERLAP = Intl.intl("Add at the requested density, allowing overlap");
        Object[] options = {ADD_RANDOM_OVERLAP, ADD_MAX_UNIFORM, ADD_MAX_RANDOM};
        Object choice = JOptionPane.showInputDialog(app.getActiveFrame(), msg, title, JOptionPane.QUESTION_MESSAGE, null, options, ADD_RANDOM_OVERLAP);
        if (Objects.equals(choice, ADD_MAX_RANDOM)) {
          occgen.generate((int)numOccs, spacing, 0);
          return;
        }
        else if (Objects.equals(choice, ADD_MAX_UNIFORM)) {
          // The uniform choice passes spacing 0 and also returns directly, with no shortfall
          // prompt.
          occgen.generate((int)numOccs, 0, 0);
          return;
        }
        else if (Objects.equals(choice, ADD_RANDOM_OVERLAP)) {
          // The overlap choice sets genOptions to 1 and falls through to generate, which runs the
          // shortfall checks. A closed dialog returns null and matches nothing, so it cancels.
          genOptions = 1;
        }
        else
          throw new CancelledException();
      }
      else {
        String title = Intl.intl("Occupant Error");
        String msg = String.format(Intl.intl("The specified area cannot support the requested occupant density\nwithout overlapping occupants. What action would you like to take?"));
        final String ADD_MAX = Intl.intl("Add as many occupants as possible without overlapping");
        final String ADD_OVERLAP = Intl.intl("Add at the requested density, allowing overlap");
        Object[] options = {ADD_OVERLAP, ADD_MAX};
        Object choice = JOptionPane.showInputDialog(app.getActiveFrame(), msg, title, JOptionPane.QUESTION_MESSAGE, null, options, ADD_OVERLAP);
        if (Objects.equals(choice, ADD_MAX)) {
          occgen.generate((int)numOccs, 0, 0);
          return;
        }
        else if (Objects.equals(choice, ADD_OVERLAP)) {
          genOptions = 1;
        }
        else
          throw new CancelledException();
      }
    }
    // Reached when the request fits within capacity, or after an overlap choice.
    generate(app, occgen, (int)numOccs, spacing, genOptions);
 }
  
  /**
   * Runs one placement pass. If fewer than numOccs were placed, it asks how to recover. A final
   * check then rejects an empty result and asks the user to confirm any remaining shortfall.
   */
  private static void generate(MerlinApp app, OccGenerator occgen, int numOccs, int spacing, int genOpts) throws CancelledException {
    occgen.generate(numOccs, spacing, genOpts);
    final int desiredCount = numOccs;
    if (occgen.getNumOccupants() < desiredCount) {
      if (spacing == 1) {
        String title = Intl.intl("Occupant Error");
        String msg = String.format(Intl.intl("Could not randomly place %d occupants in requested area.\nWhat action would you like to take?"), numOccs);
        final String USE_UNIFORM = Intl.intl("Try again using uniform spacing");
        final String ALLOW_OVERLAP = Intl.intl("Add remaining occupants, allowing them to overlap");
        final String KEEP_GENERATED = String.format(Intl.intl("Keep %d generated occupants"), occgen.getNumOccupants());
        Object[] options = {USE_UNIFORM, ALLOW_OVERLAP, KEEP_GENERATED};
        Object choice = JOptionPane.showInputDialog(app.getActiveFrame(), msg, title, JOptionPane.QUESTION_MESSAGE, null, options, USE_UNIFORM);
        if (Objects.equals(choice, USE_UNIFORM)) {
          // The generator is cleared and the whole count retried with spacing 0. The recursion
          // ends after one level because spacing is no longer 1.
          occgen.reset();
          generate(app, occgen, numOccs, 0, 0);
          return;
        }
        else if (Objects.equals(choice, ALLOW_OVERLAP)) {
          // Only the missing count is added, with overlap allowed, and the occupants already
          // placed are kept. Example: 40 requested and 32 placed gives generate(8, 1, 1).
          occgen.generate(numOccs - occgen.getNumOccupants(), spacing, 1);
        }
        else if (Objects.equals(choice, KEEP_GENERATED)) {
          return;
        }
        else
          throw new CancelledException();
      }
      else {
        String title = Intl.intl("Occupant Error");
        String msg = String.format(Intl.intl("Could not uniformly place %d occupants in requested area.\nWhat action would you like to take?"), numOccs);
        final String ALLOW_OVERLAP = Intl.intl("Add remaining occupants, allowing them to overlap");
        final String ADD_MAX = Intl.intl("Add as many occupants as possible without overlapping");
        Object[] options = {ADD_MAX, ALLOW_OVERLAP};
        Object choice = JOptionPane.showInputDialog(app.getActiveFrame(), msg, title, JOptionPane.QUESTION_MESSAGE, null, options, ADD_MAX);
        // Keeps the occupants this pass placed and returns without the final confirmation.
        if (Objects.equals(choice, ADD_MAX))
          return;
        else if (Objects.equals(choice, ALLOW_OVERLAP)) {
          // Here the generator is reset, so all numOccs are placed again with overlap, not just
          // the remainder.
          occgen.reset();
          occgen.generate(numOccs, spacing, 1);
        }
        else
          throw new CancelledException();
      }
    }
    // Still short after the recovery step. Example: 40 requested and 35 placed asks whether to
    // keep 35; any answer but Yes cancels.
    if (occgen.getNumOccupants() < numOccs) {
      if (occgen.getNumOccupants() == 0) {
        String msg = String.format(Intl.intl("There is insufficient space to place any occupants."));
        JOptionPane.showMessageDialog(MerlinApp.getApp().getMainFrame(), msg, Intl.intl("Insufficient Space"), JOptionPane.ERROR_MESSAGE);
        throw new CancelledException();
      }
      String msg = String.format(Intl.intl("Could not place %1$d occupants in requested area. Do you want to keep\nthe %2$d generated occupants?"), numOccs, occgen.getNumOccupants());
      int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, Intl.intl("Occupant Error"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
      if (option != JOptionPane.YES_OPTION)
        throw new CancelledException();
    }
  }
}
