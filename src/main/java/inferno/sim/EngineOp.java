/*
 * Defines serializable commands that change a running simulation, each of which applies its stored
 * arguments to the Engine passed to run. Most act through the engine's KB: they switch blockages,
 * speed modifiers, doors, agents and AI cores, and mark the mesh dirty when walkable geometry may
 * have changed. MultiOp lets several commands run as one, in a fixed order. Leave works with
 * LeaveViaDoorUpdator by installing it on an agent, so that the agent's later updates report it
 * crossing the chosen door. DumpAgentsTsv writes the current occupants as tab-separated rows,
 * either to the console or appended to a file.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.AnimatedGeom;
import inferno.data2.AttractorSim;
import inferno.data2.Blockage;
import inferno.data2.DoorDir;
import inferno.data2.Occupant;
import inferno.data2.SpeedModifier;
import inferno.elevator.ITimeEstimate;
import inferno.geom.SeekCurve;
import inferno.sim.ai.IAiCore;
import inferno.sim.output.TsvOutput;
import inferno.sim.steering.Steer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

public interface EngineOp extends Serializable
{
    /**
     * Applies this command to the given engine; every implementation here reads its inputs only
     * from fields set at construction.
     */
    void run(Engine e);

    // holder for a list of operations
    class MultiOp implements EngineOp
    {
        private static final long serialVersionUID = 1L;
        public final List<EngineOp> ops;

        /**
         * Copies the varargs into a growable list, so callers may add more operations after
         * construction.
         */
        public MultiOp(EngineOp... ops)
        {
            this.ops = new ArrayList<>(Arrays.asList(ops));
        }

        @Override
        public void run(Engine e)
        {
            // Runs the operations in list order; size is read on each pass, so an operation
            // appended during the loop is also run.
            for(int i = 0;i < ops.size();i++)
            {
                ops.get(i).run(e);
            }
        }
    }

    class SetBlockageActive implements EngineOp
    {
        private static final long serialVersionUID = 1L;

        public final Blockage b;
        public final boolean active;

        public SetBlockageActive(Blockage blkgId, boolean active)
        {
            this.b = blkgId;
            this.active = active;
        }

        @Override
        public void run(Engine e)
        {
            // The blockage is switched against the KB's current mesh, and the mesh is then marked
            // dirty whatever the previous state was, even if the flag did not change.
            KB kb = e.getKB();

            b.setActive(kb, kb.getMesh(), active);
            kb.markMeshDirty();
        }
    }

    class AddBlockage extends SetBlockageActive
    {
        private static final long serialVersionUID = 1L;

        public AddBlockage(Blockage blkgId)
        {
            super(blkgId, true);
        }
    }

    class RemoveBlockage extends SetBlockageActive
    {
        private static final long serialVersionUID = 1L;

        public RemoveBlockage(Blockage blkgId)
        {
            super(blkgId, false);
        }
    }

    /**
     * Changes a blockage's speed modifier, doing nothing when the new modifier equals the current
     * one.
     */
    class SetBlockageSpeedModifier implements EngineOp
    {
        private static final long serialVersionUID = 1L;

        public final Blockage b;
        public final SpeedModifier smod;

        public SetBlockageSpeedModifier(Blockage b, SpeedModifier smod)
        {
            this.b = b;
            this.smod = smod;
        }

        @Override
        public void run(Engine e)
        {
            KB kb = e.getKB();
            SpeedModifier oldMod = b.getSpeedModifier();
            if(!oldMod.equals(smod)) {
                b.setSpeedModifier(e.getKB(), kb.getMesh(), smod);
                // An inactive blockage does not invalidate the mesh, so the mesh is marked dirty
                // only when the changed blockage is active.
                if (b.isActive())
                {
                    kb.markMeshDirty();
                }
            }
        }
    }

    class SetAnimatedGeomVisible implements EngineOp
    {
        private static final long serialVersionUID = 1L;

        public final AnimatedGeom geom;
        public final boolean visible;

        public SetAnimatedGeomVisible(AnimatedGeom geom, boolean visible)
        {
            this.geom = geom;
            this.visible = visible;
        }

        @Override
        public void run(Engine e)
        {
            KB kb = e.getKB();
            // Only the geometry's visibility is changed; no mesh dirty flag is set here.
            geom.setVisible(kb, visible);
        }
    }

    class AddAgent implements EngineOp
    {
        private static final long serialVersionUID = 1L;

        public final Occupant occ;
        public final boolean controllable;

        public AddAgent(Occupant occ, boolean controllable)
        {
            this.occ = occ;
            this.controllable = controllable;
        }

        @Override
        public void run(Engine e)
        {
            KB kb = e.getKB();
            // The occupant is registered in the KB before its agent is created from it.
            kb.addOcc(occ);
            // The agent is created with the stored controllable flag.
            kb.createAgent(occ, controllable);
        }
    }

    class AddRelation implements EngineOp
    {
        private static final long serialVersionUID = 1L;
        OccAgent d_agent;
        IRelation d_relation;

        public AddRelation(OccAgent agent, IRelation relation)
        {
            d_agent = agent;
            d_relation = relation;
        }

        @Override
        public void run(Engine e)
        {
            // Acts on the stored agent directly; the engine argument is not used.
            d_agent.addRelation(d_relation);
        }
    }

    class RemoveRelation implements EngineOp
    {
        private static final long serialVersionUID = 1L;
        OccAgent d_agent;
        IRelation d_relation;

        public RemoveRelation(OccAgent agent, IRelation relation)
        {
            d_agent = agent;
            d_relation = relation;
        }

        @Override
        public void run(Engine e)
        {
            d_agent.removeRelation(d_relation);
        }
    }

    class SetAi implements EngineOp
    {
        private static final long serialVersionUID = 1L;

        private final List<OccAgent> d_agents;
        private final Function<OccAgent, ? extends IAiCore> d_getAiCore;

        public SetAi(Function<OccAgent, ? extends IAiCore> newAiCore, List<OccAgent> agents) {
            d_agents = agents;
            d_getAiCore = newAiCore;
        }

        /**
         * Builds, initializes and installs a new AI core for each listed agent in turn.
         */
        @Override
        public void run(Engine e)
        {
            KB kb = e.getKB();
            for(OccAgent agent: d_agents) {
                try {
                    // init runs before setAiCore, so an agent only receives a core that
                    // initialized without throwing.
                    IAiCore thoughts = d_getAiCore.apply(agent);
                    thoughts.init(kb, agent);
                    agent.setAiCore(thoughts);
                } catch(Exception ex) {
                    // A failure is printed and skipped, leaving that agent with its previous core
                    // while the remaining agents are still processed.
                    ex.printStackTrace();
                }
            }
        }
    }

    class SetAttractorInfluence implements EngineOp
    {
        private static final long serialVersionUID = 1L;

        public final AttractorSim attr;
        public final double influence;

        public SetAttractorInfluence(AttractorSim attr, double influence)
        {
            this.attr = attr;
            this.influence = influence;
        }

        @Override
        public void run(Engine e)
        {
            attr.setInfluence(influence);
        }
    }

    /**
     * Either sets a door's closed state or fixes its one-way direction, as chosen by the two
     * flags.
     */
    class SetDoorState implements EngineOp
    {
        private static final long serialVersionUID = 1L;

        public final ANode door;
        public final ITimeEstimate est;
        public final Vector2d onewayVec;
        public final DoorDir onewayDir;
        public final boolean openOrClose, setDirection;

        /**
         * openDoor passes a null estimate, so run calls setClosed with null and also clears the
         * door direction.
         */
        public static SetDoorState openDoor(ANode door)
        {
            return new SetDoorState(door, null, null, true, false);
        }

        /**
         * closeDoor passes a time estimate to setClosed and leaves the door direction unchanged.
         */
        public static SetDoorState closeDoor(ANode door, ITimeEstimate est)
        {
            return new SetDoorState(door, est, null, true, false);
        }

        /**
         * Sets only the direction flag, so run applies the one-way direction and skips the
         * open/close branch.
         */
        public static SetDoorState openAndSetDirection(ANode door, Vector2d dir) {
            return new SetDoorState(door, null, dir, false, true);
        }

        private SetDoorState(ANode door, ITimeEstimate est, Vector2d dir, boolean openOrClose, boolean fixedDir)
        {
            this.door = door;
            this.est = est;
            this.onewayVec = dir;
            // The 2D direction is lifted to a 3D vector with zero z before DoorDir.get maps it
            // against the door; no direction is stored when dir is null.
            this.onewayDir = dir != null ? DoorDir.get(door, new Vector3d(dir.x, dir.y, 0)) : null;
            this.openOrClose = openOrClose;
            this.setDirection = fixedDir;
            // Exactly one of the two flags must be true; each factory sets one and clears the
            // other.
            assert openOrClose ^ setDirection;
        }

        @Override
        public void run(Engine e)
        {
            if(this.openOrClose) {
                this.door.setClosed(this.est);
                if (this.est == null)
                {
                    this.door.setDoorDir(null);
                }
            }
            if(this.setDirection)
            {
                // A null direction is applied instead when none was given or the door is an exit
                // door, so those doors get no one-way direction.
                DoorDir dir = this.onewayDir != null && !this.door.isExitDoor() ? this.onewayDir : null;
                this.door.setDoorDir(dir);
                // Setting a one-way direction also calls setClosed with null, matching what
                // openDoor does.
                if(dir != null) {
                    this.door.setClosed(null);
                }
            }
            // Runs for every door change, since both branches can alter how agents may pass the
            // door.
            e.getKB().markMeshDirty();
        }
    }

    class SetSpeedModifier implements EngineOp
    {
        private static final long serialVersionUID = 1L;

        public final ANode node;
        public final SpeedModifier modifier;

        public SetSpeedModifier(ANode node, SpeedModifier modifier)
        {
            this.node = node;
            this.modifier = modifier;
        }

        @Override
        public void run(Engine e)
        {
            // The comparison happens before the setter runs, because afterwards the node would
            // already hold the new modifier.
            boolean modified = !this.node.getSpeedModifier().equals(this.modifier);
            // The setter is called even when nothing changed, but the mesh is marked dirty only
            // for a real change.
            this.node.setSpeedModifier(e.getKB(), this.modifier, true);
            if(modified) {
                e.getKB().markMeshDirty();
            }
        }
    }

    class SetForceIdle implements EngineOp
    {
        private static final long serialVersionUID = 1L;

        public final boolean d_flag;

        public SetForceIdle(boolean flag)
        {
            d_flag = flag;
        }

        @Override
        public void run(Engine e)
        {
            e.getKB().setForceIdle(d_flag);
        }
    }

    class PauseEngine implements EngineOp
    {
        private static final long serialVersionUID = 1L;

        @Override
        public void run(Engine e)
        {
            // Checking first means a PauseEngine on an engine that is already paused does not call
            // pause again.
            if(!e.isPaused())
                e.pause();
        }
    }

    /**
     * Replaces an agent's normal update with a packet that reports it crossing one fixed door.
     */
    class LeaveViaDoorUpdator implements OccAgent.IUpdator, Serializable
    {
        static final long serialVersionUID = 1L;
        private final ANode d_door;

        public LeaveViaDoorUpdator(ANode door)
        {
            this.d_door = door;
        }

        @Override
        public OccAgent.UpdatePacket calcUpdate(KB kb, Param p, double dt, OccAgent agent, Steer steer, SeekCurve seekCurve) {
            // Steering, seek curve and collidability are passed through unchanged from the
            // caller's inputs.
            OccAgent.UpdatePacket packet = new OccAgent.UpdatePacket(agent.getOcc());
            packet.isCollidable = steer.collidable;
            packet.steer = steer;
            packet.seek = seekCurve;

            DoorQueue queue = this.d_door.doorQueue;
            // The crossing direction is taken from the door's queue with a null argument.
            DoorDir dir = queue.getDir(null);
            packet.crossedDoors.add(new Pair(this.d_door, dir));
            return packet;
        }
    }

    class Leave implements EngineOp
    {
        private static final long serialVersionUID = 1L;

        public final OccAgent occ;
        public final ANode door;

        public Leave(OccAgent occ, ANode door)
        {
            this.occ = occ;
            this.door = door;
        }

        @Override
        public void run(Engine e)
        {
            // Only the agent's updator is replaced here; the door crossing is produced later, when
            // the agent is updated through LeaveViaDoorUpdator.
            this.occ.setUpdator(new LeaveViaDoorUpdator(this.door));
        }
    }

    class DumpAgentsTsv implements EngineOp
    {
        private static final long serialVersionUID = 1L;
        /**
         * Wraps text in double quotes so names containing tabs or spaces stay one field.
         */
        private String q(String text) {
            return "\"" + text + "\"";
        }
        @Override
        public void run(Engine e)
        {
            // Each column pairs a header name with a function that renders one occupant's value as
            // a string; text values are quoted and numbers use two decimals.
            List<Pair<String, Function<Occupant, Object>>> cols = new ArrayList<>();
            cols.add(new Pair<>("simid", (occupant) -> q(e.getKB().getParams().input)));
            cols.add(new Pair<>("id", (occupant) -> String.format("%d", occupant.id)));
            cols.add(new Pair<>("name", (occupant) -> q(occupant.name)));
            cols.add(new Pair<>("profile", (occupant) -> q(occupant.parentProfile.getName())));
            cols.add(new Pair<>("behavior", (occupant) -> q(occupant.behavior.name)));
            cols.add(new Pair<>("maxVel", (occupant) -> String.format("%.2f", occupant.maxVel)));
            cols.add(new Pair<>("occupantRadius", (occupant) -> String.format("%.2f", occupant.bodyShape.getOccRadius())));
            cols.add(new Pair<>("geometryRadius", (occupant) -> String.format("%.2f", occupant.bodyShape.getGeomRadius())));
            cols.add(new Pair<>("height", (occupant) -> String.format("%.2f", occupant.bodyShape.getHeight())));
            cols.add(new Pair<>("room", (occupant) -> q(occupant.curNode.annotatedName)));
            cols.add(new Pair<>("x", (occupant) -> String.format("%.2f", occupant.loc.x)));
            cols.add(new Pair<>("y", (occupant) -> String.format("%.2f", occupant.loc.y)));
            cols.add(new Pair<>("z", (occupant) -> String.format("%.2f", occupant.loc.z)));

            TsvOutput tsv = new TsvOutput();
            // The first row holds the column names in the same order as the value rows below.
            tsv.addRow(cols.stream().map(pair -> pair.v1).toArray(String[]::new));
            for(Occupant occ: e.getKB().getOccs()) {
                tsv.addRow(cols.stream().map(pair -> pair.v2.apply(occ)).toArray(String[]::new));
            }

            // An empty property value means print to the console; otherwise it names a file under
            // the params directory. Engine.run pushes this op only when the property is set.
            String dest = System.getProperty("ex_print_occupant_params");
            if("".equals(dest)) {
                System.out.println("ex_print_occupant_params enabled, printing to console");
                System.out.println(tsv.toString());
            } else {
                File f = new File(e.getKB().getParams().dir, dest);
                System.out.println("ex_print_occupant_params enabled, printing to " + q(f.getPath()));
                // The file is opened in append mode, so repeated dumps accumulate in one file.
                try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(f, true)))) {
                    String data = tsv.toString();
                    // Trimming drops the trailing line break so that splitting yields no empty
                    // final line.
                    data = data.trim();
                    // A zero length, which File.length also reports for a file that does not exist
                    // yet, means no header has been written, so the whole table including its
                    // header goes out.
                    if(f.length() == 0) {
                        pw.println(data);
                    } else {
                        // discard the headers line
                        String[] lines = data.split("\n");
                        // Starting at index one keeps the header from repeating: with a header and
                        // three occupants, lines has four entries and three rows are appended.
                        for(int i = 1;i < lines.length;i++) {
                            pw.println(lines[i]);
                        }
                    }
                } catch(IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }
}
