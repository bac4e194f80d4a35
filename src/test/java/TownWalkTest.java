import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * Walking the town's path graph (the layout of tools/res/world/town.txt) from the wardrobe where Continue puts the
 * Sim: an arrow takes the exit on its side, the opposite arrow turns the Sim back, FIRE takes the interactive exit;
 * the wardrobe's editor and the pause menu come back to the place left; the camera follows within the map and its
 * scrolled tile buffer matches a full redraw.
 */
public class TownWalkTest {

    @Test
    public void theSimWalksThePathsAndTheCameraFollows() throws Exception {
        GameCanvas2 game = Town.continueInTown();
        ItemGroup wardrobe = game.currentNode;
        assertEquals(36, wardrobe.nodeType);
        assertEquals(wardrobe.x << 8, game.playerSim.walker.posX);
        assertEquals(wardrobe.y << 8, game.playerSim.walker.posY);
        assertEquals(wardrobe.x - 88, game.mapScrollX);
        assertEquals(0, game.mapScrollY);

        // each arrow walks the path on its side to the node at its end
        ItemGroup street = Town.walk(game, Phone.DOWN);
        assertEquals(wardrobe.x, street.x);
        assertTrue(street.y > wardrobe.y);
        ItemGroup west = Town.walk(game, Phone.LEFT);
        assertEquals(street.y, west.y);
        assertTrue(west.x < street.x);
        assertSame(street, Town.walk(game, Phone.RIGHT));
        ItemGroup corner = Town.walk(game, Phone.DOWN);
        assertEquals(street.x, corner.x);
        assertTrue(corner.y > street.y);

        // the opposite arrow, mid-way along the long street east, walks back to where the Sim set out
        game.keyPressed(Phone.RIGHT);
        Thread.sleep(60);
        game.keyReleased(Phone.RIGHT);
        Phone.waitFor(() -> game.playerSim.walker.posX > (corner.x + 16) << 8, 1000);
        Thread.sleep(200);
        assertTrue(game.playerSim.walker.moving);
        assertSame(corner, Town.walk(game, Phone.LEFT));
        // the far east end: the camera stops at the map's right edge
        ItemGroup east = Town.walk(game, Phone.RIGHT);
        assertTrue(east.x - 88 > game.maxScrollX);
        assertEquals(game.maxScrollX, game.mapScrollX);
        assertEquals(east.y - 138, game.mapScrollY);

        // back at the street, FIRE takes the one interactive exit: up to the wardrobe, whose editor comes back there
        Town.walk(game, Phone.LEFT);
        Town.walk(game, Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> game.screenState == 4 && game.menu.state == 6, 5000);
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> game.screenState == 2);
        Phone.waitFor(() -> game.previousState == 2 && game.mode == 0, 5000);
        assertEquals(36, game.currentNode.nodeType);
        assertEquals(wardrobe.y << 8, game.playerSim.walker.posY);

        // the pause menu's Resume too
        Town.walk(game, Phone.DOWN);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, game.menu.screenId);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> game.screenState == 2 && game.previousState == 2, 5000);
        assertEquals(street.x, game.currentNode.x);
        assertEquals(street.y, game.currentNode.y);

        // the tile buffer, scrolled along the way, holds what a full redraw of this camera draws
        Town.walk(game, Phone.DOWN);
        Town.walk(game, Phone.RIGHT);
        Town.walk(game, Phone.UP);
        game.hideNotify();
        Thread.sleep(300);
        Image fresh = Image.createImage(176, 208);
        game.paintMap(fresh.getGraphics());
        int[] scrolled = new int[176 * 208];
        int[] redrawn = new int[176 * 208];
        game.offscreen.getRGB(scrolled, 0, 176, 0, 0, 176, 208);
        fresh.getRGB(redrawn, 0, 176, 0, 0, 176, 208);
        assertArrayEquals(redrawn, scrolled);
    }
}
