package merlin.data.egress.scripting.queues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.OccProfile;
import merlin.unitsystem.SIUS;

import org.junit.jupiter.api.Test;

import thunderheadeng.util.LinkedIdentityHashSet;

/** The check of a queue's accepted profiles against its paths' (run before a simulation). */
class QueueObjectTest {

    /** The causes of the profile errors (the queue has no service, which is reported apart). */
    private static List<String> validate(Set<OccProfile> queueProfs, Set<OccProfile> pathProfs,
            MerlinData md) throws Exception {
        List<SimError> errors = new ArrayList<>();
        // Runs on the event thread. The errors list is filled there and read only after
        // invokeAndWait returns.
        EventQueue.invokeAndWait(() -> {
            QueueObject queue = new QueueObject("Queue");
            QueuePath path = new QueuePath("Path");
            queue.add(path);
            queue.setRestrictedProfiles(queueProfs);
            path.setRestrictedProfiles(pathProfs);
            // Every error found is collected.
            queue.validate(md, SimError.Level.CRITICAL, errors::add);
        });
        List<String> causes = new ArrayList<>();
        for (SimError e : errors)
            if (e.cause.contains("profile"))
                causes.add(e.cause);
        return causes;
    }

    private static Set<OccProfile> set(OccProfile... profs) {
        // Profiles are compared as instances, not by equals or name.
        return new LinkedIdentityHashSet<>(List.of(profs));
    }

    @Test
    void onlyAQueueProfileThatAPathRejectsIsReported() throws Exception {
        MerlinData md = new MerlinData(false);
        OccProfile[] profs = new OccProfile[2];
        EventQueue.invokeAndWait(() -> {
            // Setting the unit system, reset and the added profile are all done under one write
            // lock.
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                md.setUnitSystem(SIUS.getInstance());
                md.reset();
                // After reset, the first profile of the model is its default one.
                profs[0] = md.profiles.flatten(OccProfile.class).iterator().next();
                profs[1] = new OccProfile();
                profs[1].setName("Slow");
                // Added to the model, so "Slow" is a profile the model knows.
                md.profiles.add(profs[1]);
            }
        });
        OccProfile def = profs[0], slow = profs[1];

        // the path accepts both profiles, the queue only one of them: nothing to report
        assertTrue(validate(set(def), set(def, slow), md).isEmpty());
        // the queue accepts a profile that the path does not
        assertEquals(1, validate(set(def, slow), set(def), md).size());
    }
}
