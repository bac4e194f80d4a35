import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Play > New game with a new Sim: resetLevel(0) resets the world, shows the intro picture with the first quest's
 * lines over it, and once they are read (and the night has passed) the Sim stands in the town at the start node.
 */
public class TownEntryTest {

    @Test
    public void newGameShowsTheIntroThenTheTownAtTheStartNode() throws Exception {
        GameCanvas2 game = Phone.toMainMenu(false);
        Phone.press(Phone.FIRE);
        assertArrayEquals(new int[] {37, 39, 40}, game.menu.itemIds);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> game.screenState == 2 && game.previousState == 2, 10000);
        assertEquals(0, game.resetReason);

        // the intro: its picture (the sea strip, the boat and the Sim) in the locked intro mode, no soft keys
        assertTrue(game.inIntro);
        assertNotNull(game.ferryImage);
        assertNotNull(game.tileImage);
        assertEquals(-1, game.leftSoftKey);
        // a new world under the default town name, and the first quest of the first place started: its lines show
        assertEquals(game.texts[46], game.settings.townName);
        assertEquals(0, game.currentLevel);
        assertEquals(0, game.simLevel);
        for (int i = 0; i < game.counters.length; i++) {
            assertEquals(0, game.counters[i]);
        }
        assertEquals(1, game.chapters[0].nextScript);
        assertEquals(game.chapters[0].scriptIds[0], game.introScript);
        assertEquals(1, game.scripts[game.introScript].placeId);
        assertEquals(2, game.mode);
        assertNotNull(game.messageLines);

        // its lines read, the night passes (screen 12) and the town opens with the Sim on the start node (type 1)
        for (int i = 0; i < 10 && game.screenState != 12; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(12, game.screenState);
        Phone.waitFor(() -> game.screenState == 2 && game.previousState == 2 && !game.inIntro, 8000);
        assertEquals(48, game.tilesetId);
        assertEquals(1, game.currentNode.nodeType);
        assertEquals(game.currentNode.x << 8, game.playerSim.walker.posX);
        assertEquals(game.currentNode.y << 8, game.playerSim.walker.posY);
        assertNull(game.ferryImage);
    }
}
