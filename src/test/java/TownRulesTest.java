import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules under the town's walking, on the town's nodes (tools/res/world/town.txt): 100 XP turn into a HUD star
 * (the star's flight ends without killing the loop); computePaths files each exit under the direction of its far end
 * and marks what the place there offers, or blocks it while there is nothing to find.
 */
public class TownRulesTest {

    @Test
    public void levelUpAndExitsPerDirection() throws Exception {
        GameCanvas2 game = Town.continueInTown();
        Thread loop = ((MySims) game.midlet).thread;
        game.xp = 100;
        Phone.waitFor(() -> game.levelUpPhase > 0, 2000);
        Phone.waitFor(() -> game.levelUpPhase == 0 || !loop.isAlive(), 8000);
        assertTrue(loop.isAlive());
        assertEquals(1, game.simLevel);
        assertTrue(game.xp < 100);

        // the loop stops (as for a call), so the rules are called on a still town
        game.hideNotify();
        Thread.sleep(300);

        // the street below the wardrobe: left, up (the wardrobe, its icon), right and down (the long way south)
        ItemGroup street = at(game, 196, 100);
        assertSame(Town.node(game, 148, 100), exit(game, 0));
        assertSame(Town.node(game, 196, 60), exit(game, 1));
        assertSame(Town.node(game, 228, 100), exit(game, 2));
        assertSame(Town.node(game, 196, 228), exit(game, 3));
        assertArrayEquals(new int[] {-1, 8, -1, -1}, game.exitActions[0]);

        // a collectable's spot is closed until a quest asks for it, then shows its icon
        at(game, 84, 100);
        assertEquals(-1, game.exitLinks[3]);
        AnimState star = null;
        AnimState taken = null;
        for (int i = 0; i < game.actors.length; i++) {
            if (game.actors[i].objectType == 61) {
                star = game.actors[i];
            } else if (game.actors[i].objectType == 62) {
                taken = game.actors[i];
            }
        }
        star.enabled = true;
        game.availableCounts[0] = 1;
        // a second star of the kind, already taken, nearer the map's corner: the spot goes by the star at its end
        taken.objectType = 61;
        taken.enabled = false;
        taken.originX = 0;
        taken.originY = 0;
        at(game, 84, 100);
        assertSame(Town.node(game, 84, 140), exit(game, 3));
        assertEquals(7, game.exitActions[0][3]);
        game.collectedCounts[0] = 1;
        at(game, 84, 100);
        assertEquals(-1, game.exitLinks[3]);

        // a hidden coin's spot opens while coins are still to be found, and closes once its coin is found
        at(game, 52, 100);
        assertEquals(-1, game.exitLinks[3]);
        game.coinTotal = 1;
        at(game, 52, 100);
        assertEquals(6, game.exitActions[0][3]);
        // the house above (its place not open yet) shows the talk icon
        assertEquals(4, game.exitActions[0][1]);
        game.chapters[1].isHidden = true;
        game.coinsFound = 1;
        at(game, 52, 100);
        assertEquals(-1, game.exitLinks[3]);
        assertSame(Town.node(game, 52, 60), exit(game, 1));
        assertEquals(-1, game.exitActions[0][1]);

        // a fishing spot is a plain way without a rod, the fishing icon with one
        at(game, 52, 228);
        assertSame(Town.node(game, 52, 268), exit(game, 3));
        assertEquals(-1, game.exitActions[0][3]);
        game.counters[29] = 1;
        at(game, 52, 228);
        assertEquals(5, game.exitActions[0][3]);
    }

    /** Stands the Sim's node on x, y and files its exits. */
    private static ItemGroup at(GameCanvas2 game, int x, int y) {
        game.currentNode = Town.node(game, x, y);
        game.computePaths();
        return game.currentNode;
    }

    /** The node at the end of the exit filed under a direction (0 left, 1 up, 2 right, 3 down). */
    private static ItemGroup exit(GameCanvas2 game, int direction) {
        short[] link = (short[]) game.currentNode.pathLinks.elementAt(game.exitLinks[direction]);
        return (ItemGroup) game.entities.elementAt(Math.abs(link[2]) - 1);
    }
}
