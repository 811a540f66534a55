package merlin.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;

import common.data.EscalatorPreference;

import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A model saved with MerlinIO.writeModel opens again with the same contents. */
class MerlinIOTest {

    private static Set<String> names(Composite<?> c, Class<? extends ICompElement> type) {
        Set<String> names = new TreeSet<>();
        for (ICompElement e : c.getDeepMembers(type))
            names.add(e.getName());
        return names;
    }

    @Test
    void aSavedModelOpensWithItsRoomsDoorsAndOccupants(@TempDir Path dir) throws Exception {
        MerlinData md = SmallModel.build();
        String file = dir.resolve("small.pth").toString();
        MerlinIO.writeModel(file, md);

        MerlinIO.OpenResult opened = new MerlinIO().openModel(null, file, (tp, task) -> {
        }, new MerlinOIS.DecisionMaker());
        MerlinData read = opened.data;
        assertEquals(2, names(read.floors, EgressRoom.class).size());
        assertEquals(names(md.floors, EgressRoom.class), names(read.floors, EgressRoom.class));
        assertEquals(names(md.floors, EgressDoor.class), names(read.floors, EgressDoor.class));
        assertEquals(3, names(read.agents, EgressAgent.class).size());
        assertEquals(names(md.agents, EgressAgent.class), names(read.agents, EgressAgent.class));
    }

    @Test
    void aProfileOfAFileBeforeVersion140TurnsItsWalkOnEscalatorsFlagIntoThePreference() throws Exception {
        OccProfile prof = new OccProfile();
        prof.setProperty(OccProfile.PROP_WALK_ON_ESCALATORS, new Urn<>(true));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeInt(MerlinIO.Version.VER_0130.num);
            out.writeInt(MerlinIO.TECI_VERSION);
            out.writeObject("");
            out.writeObject(prof);
        }
        OccProfile read = (OccProfile) new MerlinOIS(new ByteArrayInputStream(bytes.toByteArray()), false, (tp, task) -> {
        }).readObject();
        assertEquals(EscalatorPreference.WALK, UrnUtil.getDominant(read.getProperty(OccProfile.PROP_ESCALATOR_PREF)));
    }
}
