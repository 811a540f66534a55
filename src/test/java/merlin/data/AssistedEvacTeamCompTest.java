package merlin.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/** The model's assisted evacuation teams when a saved model is opened into the editor's data. */
class AssistedEvacTeamCompTest {

    @Test
    void afterOpeningAModelTheDefaultTeamIsTheOpenedModelsOwn() {
        AssistedEvacTeamComp current = new AssistedEvacTeamComp();
        // Gives the current comp a default team of its own before loading.
        current.getDefault();
        AssistedEvacTeamComp saved = new AssistedEvacTeamComp();
        AssistedEvacTeam savedDefault = saved.getDefault();

        current.loadFrom(saved);

        assertSame(savedDefault, current.getDefault());
        // The loaded default replaces the earlier one; it is not kept beside it.
        assertEquals(1, current.getMembers().size());
    }
}
