import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The organiser (left soft key in town, MenuScreen state 10): LEFT/RIGHT go through its tabs (map, bag, places,
 * fish, notes once Vera is met), a held DOWN scrolls a long list, the right soft key goes back to the town; on the
 * map UP/DOWN pick a visited place and FIRE takes the Sim there, in the second area too, with the story kept.
 */
public class OrganiserTest {

    @Test
    public void tabsScrollAndFastTravel() throws Exception {
        GameCanvas2 game = Town.continueInTown();
        // visited places 2 and 3 and 8 (second area), two items, a quest with a journal note, Vera met
        game.chapters[1].talkedTo = true;
        // These values are checked again after the jump to the second area, to show the story goes
        // along.
        game.chapters[1].friendshipLevel = 2;
        game.chapters[2].isHidden = false;
        game.chapters[2].talkedTo = true;
        game.chapters[7].isHidden = false;
        game.chapters[7].talkedTo = true;
        // Nonzero counters whose values must survive the trip to place 8.
        game.counters[16] = 2;
        game.counters[26] = 1;
        int noted = game.chapters[1].scriptIds[0];
        game.scripts[noted].visible = true;
        game.scripts[noted].noteText = 147;
        game.scripts[noted].placeId = 2;
        // The script is active, visible and has a note text, so the notes tab has an entry.
        game.activeScripts.addElement(new Integer(noted));
        game.bonusEnabled = true;

        Story.press(game, Phone.LEFT_SOFT);
        Phone.waitFor(() -> game.screenState == 4 && game.menu.state == 10, 5000);
        assertEquals(0, game.menu.tab);
        assertEquals(2, game.menu.tab1ItemCount);
        // the map's first task: place 3 (LevelTables.taskLocations order 6, 3, 4, 5, 12, 7, 2, 8, ...)
        assertEquals(3, LevelTables.taskLocations[game.menu.taskCursor]);

        // Expected entries for tabs 1 to 4. Index 0 is a placeholder because tab 0 is checked
        // through tab1ItemCount above.
        int[] counts = {-1, 2, 3, 10, 1};
        for (int tab = 1; tab <= 4; tab++) {
            Story.press(game, Phone.RIGHT);
            assertEquals(tab, game.menu.tab);
            int n = counts[tab];
            Phone.waitFor(() -> game.menu.visibleCount == n, 1000);
        }
        // RIGHT on the last tab stays on it; the tabs do not wrap.
        Story.press(game, Phone.RIGHT);
        assertEquals(4, game.menu.tab);
        // the fish records are longer than the screen: a held DOWN scrolls them
        Story.press(game, Phone.LEFT);
        assertEquals(3, game.menu.tab);
        game.keyPressed(Phone.DOWN);
        Phone.waitFor(() -> game.menu.scrollPos == 1, 2000);
        game.keyReleased(Phone.DOWN);
        // the right soft key: back in town
        Thread.sleep(300);
        Story.press(game, Phone.RIGHT_SOFT);
        Phone.waitFor(() -> game.screenState == 2 && game.previousState == 2 && game.mode == 0, 5000);

        // the map: DOWN picks place 2, FIRE puts the Sim at its door
        Story.press(game, Phone.LEFT_SOFT);
        Phone.waitFor(() -> game.screenState == 4 && game.menu.state == 10, 5000);
        Story.press(game, Phone.DOWN);
        assertEquals(2, LevelTables.taskLocations[game.menu.taskCursor]);
        Story.press(game, Phone.FIRE);
        Phone.waitFor(() -> game.screenState == 2 && game.previousState == 2, 5000);
        // link[2] holds a 1-based entity index whose sign is dropped, so the entity is
        // elementAt(|link[2]| - 1).
        short[] link = (short[]) game.findLocationById(2).pathLinks.elementAt(0);
        assertSame(game.entities.elementAt(Math.abs(link[2]) - 1), game.currentNode);
        // walker positions are fixed point with 8 fraction bits, so >> 8 gives the node's pixel
        // coordinates.
        assertEquals(game.currentNode.x, game.playerSim.walker.posX >> 8);
        assertEquals(game.currentNode.y, game.playerSim.walker.posY >> 8);

        // place 8 lies in the second area: the Sim goes there, and the story goes with it
        Story.press(game, Phone.LEFT_SOFT);
        Phone.waitFor(() -> game.screenState == 4 && game.menu.state == 10, 5000);
        // Place 8 is in the list because chapter 7 was shown and talked to above.
        while (LevelTables.taskLocations[game.menu.taskCursor] != 8) {
            Story.press(game, Phone.DOWN);
        }
        Story.press(game, Phone.FIRE);
        // The wait also needs the second area's tileset to be loaded, which is why the timeout is
        // longer.
        Phone.waitFor(() -> game.screenState == 2 && game.previousState == 2 && game.tilesetId == 186, 10000);
        assertEquals(2, game.counters[16]);
        assertEquals(1, game.counters[26]);
        assertTrue(game.activeScripts.contains(new Integer(noted)));
        assertEquals(2, game.chapters[1].friendshipLevel);
        link = (short[]) game.findLocationById(8).pathLinks.elementAt(0);
        assertSame(game.entities.elementAt(Math.abs(link[2]) - 1), game.currentNode);
    }
}
