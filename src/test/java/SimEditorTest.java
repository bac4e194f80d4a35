import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Create-a-Sim from the roster: every tab's value lands in the CharacterView field that draws it, is saved, and
 *  the Sim enters the town; cancelling restores the look; an empty name becomes the default one. */
public class SimEditorTest {

    static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE;

    /** Keys at the game's own pace: each once the frame that took the last one is over (a key pressed while a
     *  frame loads sprites is dropped), and 250 ms apart. */
    static void keys(int... keys) throws InterruptedException {
        for (int k : keys) {
            Phone.game.keyPressed(k);
            // The game clears actionKey when a frame has taken the key. Releasing earlier could
            // lose a key pressed during sprite loading.
            Phone.waitFor(() -> Phone.game.actionKey == 0, 5000);
            Phone.game.keyReleased(k);
            // 260 ms keeps keys at least 250 ms apart.
            Thread.sleep(260);
        }
    }

    /** Roster menu entry Edit, then the pedestal reached with RIGHT presses. */
    static void editSlot(MenuScreen menu, int rights) throws InterruptedException {
        keys(FIRE);
        for (int i = 0; i < rights; i++) {
            keys(RIGHT);
        }
        keys(FIRE);
        assertEquals(6, menu.state);
    }

    @Test
    public void createCancelDefaultNameAndPlay() throws Exception {
        GameCanvas2 game = Phone.toMainMenu(false);
        MenuScreen menu = game.menu;
        // Play > Sims: Edit is all there is without a Sim
        keys(FIRE, DOWN, FIRE);
        // With no Sim the roster menu has only Edit (111).
        assertEquals("[111]", menu.menuEntries.toString());
        editSlot(menu, 1);
        assertSame(game.settings.slots[1], menu.editedCharacter);
        assertEquals(16, menu.screenId);

        keys(RIGHT, FIRE);          // the girl (compact)
        keys(LEFT, FIRE);           // head tab: skin 3
        keys(RIGHT, FIRE);          // body tab: shirt style 1
        keys(DOWN, FIRE);           //           shirt colour 4
        keys(DOWN, FIRE);           // legs tab: trousers style 2
        keys(RIGHT, FIRE);          //          trousers colour 1
        keys(RIGHT, FIRE);          // hair tab: hair style 2 -> 4 (3 is skipped)
        keys(DOWN, RIGHT, FIRE);    //           hair colour 5
        keys(LEFT, FIRE);           // accessory 0 -> 3 (a girl has four)
        keys(RIGHT, RIGHT);         // accessory colour 2, seen live before it is taken
        assertEquals(2, menu.partIndex);
        keys(FIRE, FIRE);           // the confirm page, then the name
        assertEquals(11, menu.editorArea);
        keys('2', '2', '6');        // B, M
        assertEquals("BM", menu.enteredName);
        keys(FIRE);

        assertEquals(7, menu.state);
        // Reloads the slots from the record store, so the checks below test what was saved, not
        // the edited object.
        game.settings.load();
        CharacterView sim = game.settings.slots[1];
        assertTrue(sim.active);
        assertEquals("BM", sim.label);
        assertTrue(sim.compact);
        assertEquals(3, sim.variant);       // head: palette 68 + variant
        assertEquals(1, sim.torsoStyle);   // shirt: image 60 + torsoStyle
        assertEquals(4, sim.torsoColor);     // shirt: palette 40 + torsoColor
        assertEquals(2, sim.legStyle);     // trousers: image 68 + legStyle
        assertEquals(1, sim.legColor);     // trousers: palette 48 + legColor
        assertEquals(4, sim.hairStyle);          // hair: image 57-59 by hairStyle
        assertEquals(5, sim.hairColor);      // hair: palette by hairStyle + hairColor
        assertEquals(3, sim.accessoryStyle);   // accessory: image by accessoryStyle
        assertEquals(2, sim.accessoryColor);     // accessory: palette by accessoryStyle + accessoryColor

        // edit it again: a boy, skin 0, then back out tab by tab: the look is as it was
        editSlot(menu, 1);
        // LEFT, FIRE picks the boy; RIGHT, FIRE picks skin 0.
        keys(LEFT, FIRE, RIGHT, FIRE);
        assertFalse(sim.compact);
        assertEquals(0, sim.variant);
        // Three backs cancel tab by tab out of the editor. The look must return to the saved
        // Sim's.
        keys(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(7, menu.state);
        assertTrue(sim.compact);
        assertEquals(3, sim.variant);

        // a new Sim on the third pedestal, confirmed with no name: the default name
        editSlot(menu, 2);
        // UP, then four RIGHT presses reach the confirm page (editorArea 10).
        keys(UP, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(10, menu.editorArea);
        // Confirm, then the name page is confirmed with nothing typed.
        keys(FIRE, FIRE);
        assertEquals(7, menu.state);
        assertEquals(game.texts[45], game.settings.slots[2].label);

        // with a town to continue, Play > Continue > Play enters it with the Sim picked
        game.settings.townName = "Town";
        // Back to screen 1, where UP wraps to Continue (38).
        keys(Phone.RIGHT_SOFT);
        assertEquals(1, menu.screenId);
        keys(UP);
        assertEquals(38, menu.itemIds[menu.cursor]);
        // With Sims made, the roster menu offers Play (110) as well as Edit and Delete.
        keys(FIRE);
        assertEquals("[110, 111, 112]", menu.menuEntries.toString());
        // Play, RIGHT to the second pedestal, FIRE. That is the Sim edited first.
        keys(FIRE, RIGHT, FIRE);
        assertEquals(2, game.screenState);
        assertEquals(1, game.resetReason);
        assertSame(sim, game.playerSim);

        // a Sim's picture is recoloured through its PNG palette, a palette of 64 colours too
        File classes = new File(SimEditorTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File png = new File(classes, "900.png");
        png.deleteOnExit();
        // A 2×1 indexed PNG whose palette has 64 entries, all black.
        ImageIO.write(new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 64, new byte[64], new byte[64], new byte[64])), "png", png);
        int[] rgb = new int[1];
        // The red read back can only come from the colours passed in, which replace the file's
        // palette.
        GameCanvas2.loadPaletteImage(900, new int[] {0xff0000}).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(0xff0000, rgb[0] & 0xffffff);

        // a head sheet wider than 255 pixels keeps its frames in the copy that each Sim draws
        Animation head = new Animation(Image.createImage(256, 55), 51);
        head.copy(head.image).paint(Image.createImage(40, 40).getGraphics(), 0, 0, 0, 0, 20);
    }
}
