import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

/**
 * What the places of the town do when the Sim arrives (tools/res/world/town.txt): a hidden coin and a collectable
 * asked for are counted with their notice, an NPC house opens its Talk/Leave menu, '#' digs up a buried star once
 * digging is allowed, the town hall takes the star and shows its next stage, and a fishing spot starts the fishing.
 */
public class TownPlacesTest {

    @Test
    public void placesCountFindsOpenMenusAndStartTheFishing() throws Exception {
        GameCanvas2 game = Town.continueInTown();
        // a quest asks for one hidden coin and for the shovel (collectable 62), whose spot it shows
        AnimState shovel = null;
        for (int i = 0; i < game.actors.length; i++) {
            if (game.actors[i].objectType == 62) {
                shovel = game.actors[i];
            }
        }
        assertFalse(shovel.enabled);
        game.coinTotal = 1;
        game.availableCounts[1] = 1;
        game.hotspotLists[1] = new Vector();
        game.hotspotLists[1].addElement(new int[] {shovel.originX, shovel.originY});
        shovel.enabled = true;

        // the coin spot below the street: its icon, then the coin found (1/1), and the Sim walks back to the street
        Town.walk(game, Phone.DOWN);
        ItemGroup street = Town.walk(game, Phone.LEFT);
        assertEquals(6, game.exitActions[0][3]);
        Phone.press(Phone.DOWN);
        Phone.waitFor(() -> game.currentNode == street && game.standingStill && !game.playerSim.walker.moving, 3000);
        assertEquals(1, game.coinsFound);
        assertEquals(1, game.doneHotspots.size());
        assertTrue(game.pickupShown);
        assertEquals(0, game.pickupItem);

        // the house above, its place closed: its Talk/Leave menu; Leave walks the Sim out again
        game.chapters[4].isHidden = false;
        game.chapters[4].locked = false;
        assertEquals(5, Town.walk(game, Phone.UP).nodeType);
        assertEquals(6, game.mode);
        assertEquals(5, game.currentRoom);
        assertEquals(101, game.choiceTexts[0]);
        assertEquals(102, game.choiceTexts[game.choiceTexts.length - 1]);
        while (game.cursorIndex != game.choiceTexts.length - 1) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(0, game.mode);
        Phone.waitFor(() -> game.currentNode == street && game.standingStill && !game.playerSim.walker.moving, 3000);

        // the shovel's spot: counted, its notice, the item in the bag, the spot emptied
        ItemGroup west = Town.walk(game, Phone.LEFT);
        assertEquals(7, game.exitActions[0][3]);
        Phone.press(Phone.DOWN);
        Phone.waitFor(() -> game.currentNode == west && game.standingStill && !game.playerSim.walker.moving, 3000);
        assertEquals(1, game.collectedCounts[1]);
        assertEquals(1, game.counters[17]);
        assertFalse(shovel.enabled);
        assertEquals(0, game.hotspotLists[1].size());
        assertTrue(game.pickupShown);
        assertEquals(LevelTables.itemSlots[5], game.pickupItem);

        // digging allowed: '#' on the corner below the wardrobe digs up the buried star, with its notice, once
        game.digUnlocked = true;
        Town.walk(game, Phone.RIGHT);
        Town.walk(game, Phone.RIGHT);
        Town.walk(game, Phone.DOWN);
        game.pickupDeadline = 0;
        Phone.press('#');
        Phone.waitFor(() -> !game.isDigging, 3000);
        assertEquals(1, game.counters[16]);
        assertEquals(1, game.dugSpots.size());
        assertTrue(game.pickupShown);
        assertEquals(134, game.noticeText);
        Phone.press('#');
        Phone.waitFor(() -> !game.isDigging, 3000);
        assertEquals(1, game.counters[16]);

        // the town hall takes the star: from stage 2 to 3 its picture changes (21 -> 22), the world kept
        game.currentLevel = 2;
        boolean[] before = game.achievements;
        Town.walk(game, Phone.UP);
        Town.walk(game, Phone.RIGHT);
        Town.walk(game, Phone.UP);
        // the town is built again and the saved world read back (achievements last: releaseResources dropped them)
        Phone.waitFor(() -> game.achievements != null && game.achievements != before, 5000);
        assertEquals(118, game.currentNode.nodeType);
        assertEquals(3, game.currentLevel);
        assertEquals(0, game.counters[16]);
        assertNotNull(game.images[22]);
        assertNull(game.images[21]);
        assertEquals(1, game.counters[17]);
        assertEquals(1, game.coinsFound);

        // with a rod, the fishing spot by the lake starts the fishing at its difficulty
        game.counters[29] = 1;
        Town.walk(game, Phone.DOWN);
        Town.walk(game, Phone.LEFT);
        Town.walk(game, Phone.DOWN);
        for (int i = 0; i < 4; i++) {
            Town.walk(game, Phone.LEFT);
        }
        Phone.press(Phone.DOWN);
        Phone.waitFor(() -> game.screenState == 11 && game.fishingGame != null, 5000);
        assertEquals(1, game.fishingGame.mode);
        assertEquals(0, game.fishingDifficulty);
        assertEquals(-1, game.specialFishCount);
    }
}
