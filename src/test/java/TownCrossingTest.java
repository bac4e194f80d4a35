import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The road south (type 120) loads the second area (tileset 186, map 81, nodes 82, objects 83) at its road back
 * (type 123), and that road loads the town again at the road south; the saved world comes along both ways. On the
 * way, a gate (56) with a fish in the bag plays its cut-scene, opens for good and takes the fish.
 */
public class TownCrossingTest {

    @Test
    public void theRoadsLeadToTheSecondAreaAndBackWithTheWorldKept() throws Exception {
        GameCanvas2 game = Town.continueInTown();
        game.counters[29] = 1;
        game.chapters[4].talkedTo = true;
        boolean[] town = game.achievements;
        Town.walk(game, Phone.DOWN);
        Town.walk(game, Phone.DOWN);
        Town.walk(game, Phone.DOWN);
        // the area is built and the saved world read back (achievements last: releaseResources dropped them)
        Phone.waitFor(() -> game.achievements != null && game.achievements != town, 5000);
        assertEquals(186, game.tilesetId);
        assertEquals(81, game.tileMapId);
        assertEquals(123, game.currentNode.nodeType);
        assertEquals(game.currentNode.y << 8, game.playerSim.walker.posY);
        assertEquals(1, game.counters[29]);
        assertTrue(game.chapters[4].talkedTo);
        assertNotNull(game.activeScripts);
        assertNotNull(game.achievements);

        // the place of the gates' cat open and a fish caught: the gate shows its icon, and walking into it opens it
        game.chapters[10].isHidden = false;
        game.counters[12] = 1;
        Town.walk(game, Phone.DOWN);
        Town.walk(game, Phone.RIGHT);
        Town.walk(game, Phone.RIGHT);
        assertEquals(9, game.exitActions[0][3]);
        assertEquals(56, Town.walk(game, Phone.DOWN).nodeType);
        Phone.waitFor(() -> game.activeDoorId == 0 && !game.cutsceneActive, 5000);
        assertTrue(game.gatesOpen[0]);
        assertEquals(0, game.counters[12]);

        // back up to the road back: the town again, at the road south
        boolean[] area = game.achievements;
        Town.walk(game, Phone.UP);
        Town.walk(game, Phone.LEFT);
        Town.walk(game, Phone.LEFT);
        Town.walk(game, Phone.UP);
        Phone.waitFor(() -> game.achievements != null && game.achievements != area, 5000);
        assertEquals(48, game.tilesetId);
        assertEquals(48, game.tileMapId);
        assertEquals(120, game.currentNode.nodeType);
        assertEquals(game.maxScrollY, game.mapScrollY);
        assertEquals(1, game.counters[29]);
        assertTrue(game.gatesOpen[0]);
        assertTrue(game.chapters[4].talkedTo);
    }
}
