import static org.junit.Assert.*;

import org.junit.Test;

/** The Sim roster from Play > New game: six pedestals, Delete, and a new random Sim that enters the town. */
public class SimRosterTest {

    @Test
    public void newSimTakesTheFirstFreeSlotAndStartsTheGame() throws Exception {
        GameCanvas2 game = Phone.toMainMenu(false);
        // two Sims made before, on the first and third pedestals
        for (int i = 0; i <= 2; i += 2) {
            game.settings.slots[i] = game.randomSim();
            game.settings.slots[i].active = true;
            game.settings.slots[i].label = "SIM" + i;
        }

        // Play > New game: Play, New, Edit, Delete over the Sims
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(7, game.menu.state);
        assertEquals(20, game.menu.screenId);
        assertEquals("[110, 109, 111, 112]", game.menu.menuEntries.toString());
        // Opening the roster loads the slots.
        assertTrue(game.settings.slots[2].loaded);

        // Delete (UP wraps to it), then the third pedestal picked with '6'
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // Each '6' moves one pedestal right: column 0 to 2.
        Phone.press('6');
        Phone.press('6');
        assertEquals(2, game.menu.selectCol);
        Phone.press(Phone.FIRE);
        assertFalse(game.settings.slots[2].active);
        // an empty pedestal offers no OK
        assertEquals(-1, game.leftSoftKey);

        // back to the menu, then New: a random Sim in the first free slot, saved, and a new game in town with it
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, game.menu.panelMode);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, game.screenState);
        // resetReason 0 marks a new game; Continue gives 1.
        assertEquals(0, game.resetReason);
        CharacterView sim = game.playerSim;
        // Slot 1 is the first free one; slot 2, just emptied, comes after it.
        assertSame(sim, game.settings.slots[1]);
        assertTrue(sim.active);
        // A new random Sim gets the default name texts[45].
        assertEquals(game.texts[45], sim.label);

        // Rereads the record store, so these checks are against what was saved.
        game.settings.load();
        assertEquals("SIM0", game.settings.slots[0].label);
        assertTrue(game.settings.slots[1].active);
        assertEquals(sim.label, game.settings.slots[1].label);
        assertEquals(sim.variant, game.settings.slots[1].variant);
        assertEquals(sim.hairStyle, game.settings.slots[1].hairStyle);
        assertEquals(sim.compact, game.settings.slots[1].compact);
        assertFalse(game.settings.slots[2].active);
    }
}
