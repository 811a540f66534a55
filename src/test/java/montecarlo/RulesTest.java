package montecarlo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the two jobs rest on, beyond what RunTest and ProcessResultsTest already show. */
class RulesTest {

    /** The rooms the occupants stand in, over all cases of the run with the room rule. */
    private static Set<String> roomsUsed(Path dir, String rule, int n) throws Exception {
        // Each rule gets its own model name, so both runs can share the folder without their cases
        // colliding.
        File pth = dir.resolve("rule" + rule + ".pth").toFile();
        McModel.write(pth);
        // A fixed seed makes the rooms drawn the same on every run.
        String[] out = RunTest.runMain("montecarlo.Run", dir, pth.getPath(), String.valueOf(n), "--rseed", "11",
                "--room_rule", rule, "--install-folder", dir.toString());
        assertEquals("0", out[0], out[1]);
        Set<String> rooms = new TreeSet<>();
        for (int id = 1; id <= n; id++) {
            // Cases are written to <model>_variations as <model>_<id>.pth, with ids counting from
            // 1.
            MerlinData md = McModel.open(dir.resolve("rule" + rule + "_variations").resolve("rule" + rule + "_" + id + ".pth").toFile());
            for (EgressAgent a : md.agents.getDeepMembers(EgressAgent.class)) {
                rooms.add(a.getRoom().getName());
                assertTrue(a.getRoom().isWalkable(a.getLocation()), a.getName() + " at " + a.getLocation());
            }
        }
        return rooms;
    }

    @Nested
    class ProfileSpec {
        @Test
        void weightsArePercentsAndTheRestKeepsTheProfile() {
            // Entries are separated by ":". Each percent becomes a fraction, and the remaining 100
            // - 30 - 50 = 20 % goes to the empty key, meaning the occupant keeps its profile.
            Map<String, Double> w = CreateCases.ProfileRng.parse("30/A:50/B").profilesUrn.getWeights();
            assertEquals(3, w.size(), w.toString());
            assertEquals(0.3, w.get("A"), 1e-9);
            assertEquals(0.5, w.get("B"), 1e-9);
            assertEquals(0.2, w.get(""), 1e-9);
            // a full 100 % leaves no occupant unchanged
            assertEquals(Map.of("slow", 1.0), CreateCases.ProfileRng.parse("100/slow").profilesUrn.getWeights());
        }

        @Test
        void anUnknownProfileFailsTheRun(@TempDir Path dir) throws Exception {
            File pth = dir.resolve("office.pth").toFile();
            McModel.write(pth);
            String[] out = RunTest.runMain("montecarlo.Run", dir, pth.getPath(), "1", "--profiles", "50/Fast",
                    "--install-folder", dir.toString());
            // An unknown name exits with 1, and the log names the profile.
            assertEquals("1", out[0], out[1]);
            assertTrue(out[1].contains("Unknown profile: Fast"), out[1]);
            // No case is written when the options are rejected.
            assertTrue(!Files.exists(dir.resolve("office_variations").resolve("office_1.pth")));
        }
    }

    @Nested
    class Selection {
        @Test
        void excludesAndAnExactShareOfProfiles(@TempDir Path dir) throws Exception {
            File pth = dir.resolve("office.pth").toFile();
            McModel.write(pth);
            MerlinData original = McModel.open(pth);
            // lower-case "slow" names the profile "Slow"; exactly half of the four occupants take it,
            // in every case, since each case is drawn from the original model, not from the case before
            String[] out = RunTest.runMain("montecarlo.Run", dir, pth.getPath(), "3", "--rseed", "3",
                    "--profiles", "50/slow", "--exclude_pos", "front", "--exclude_props", "back 1",
                    "--install-folder", dir.toString());
            assertEquals("0", out[0], out[1]);
            for (int id = 1; id <= 3; id++) {
                MerlinData md = McModel.open(dir.resolve("office_variations").resolve("office_" + id + ".pth").toFile());
                int slow = 0;
                for (String name : McModel.NAMES) {
                    EgressAgent a = McModel.agent(md, name), a0 = McModel.agent(original, name);
                    // Each occupant holds its own profile copy, so the profile is compared through
                    // its parent's name.
                    if ("Slow".equals(a.getProfile().getProfParent().getName()))
                        slow++;
                    if (name.startsWith("front"))
                        assertEquals(a0.getLocation(), a.getLocation(), name);
                    else
                        assertNotEquals(a0.getLocation(), a.getLocation(), name);
                    if (name.equals("back 1"))
                        assertEquals(a0.getProfileSeed(), a.getProfileSeed(), name);
                    else
                        assertNotEquals(a0.getProfileSeed(), a.getProfileSeed(), name);
                }
                // 50 % of four occupants is exactly two.
                assertEquals(2, slow, "case " + id);
            }
        }

        @Test
        void roomRules(@TempDir Path dir) throws Exception {
            // 1: rooms that held a position-randomized occupant (only the first); 2: any occupiable room
            assertEquals(Set.of("Room01"), roomsUsed(dir, "1", 3));
            assertEquals(Set.of("Room01", "Room02"), roomsUsed(dir, "2", 3));
        }
    }

    @Nested
    class Summaries {
        @Test
        void summariesWithADecimalCommaAreRead(@TempDir Path dir) throws Exception {
            // the summary writer formats with the default locale: "Min:     1,50" in a German one
            String[] values = { "1,50", "3,25", "2,00", "0,50" };
            String[] stats = { "Min:", "Max:", "Avg:", "StdDev:" };
            for (int id = 1; id <= 2; id++) {
                StringBuilder s = new StringBuilder("Simulation Summary\n\n");
                for (String header : List.of("Completion Times (All Occupants)", "Travel Distance (All Occupants)")) {
                    s.append(header).append('\n');
                    for (int i = 0; i < 4; i++)
                        s.append(String.format("  %-8s %s%n", stats[i], values[i]));
                    s.append('\n');
                }
                Files.writeString(dir.resolve("run_" + id + "_summary.txt"), s);
                // An empty .pth is enough to make the file a case.
                Files.writeString(dir.resolve("run_" + id + ".pth"), "");
            }
            ProcessResults.main(new String[] { dir.toString() });
            List<String> csv = Files.readAllLines(dir.resolve("Travel Distance (All Occupants).csv"));
            for (int r = 1; r <= 3; r++)
                assertEquals(List.of(r < 3 ? "run_" + r + ".pth" : "ALL", "1.50", "3.25", "1.50", "2.50", "2.00", "0.50"),
                        List.of(csv.get(r).replace(',', '.').split(";")), csv.toString());
        }
    }
}
