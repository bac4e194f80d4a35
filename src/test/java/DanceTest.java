import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The dance-steps minigame (GameScreen, state 9) played from Play > Minigames to its result and the Records list. */
public class DanceTest {

    /**
     * Indexed by a note's lane (notes[i][0]): lane 0 is RIGHT, 1 LEFT, 2 UP, 3 DOWN.
     */
    private static final int[] LANE_KEYS = {Phone.RIGHT, Phone.LEFT, Phone.UP, Phone.DOWN};

    @Test
    public void danceIsPlayedToItsResultAndRecord() throws Exception {
        GameCanvas2 game = Phone.toMinigames(true);
        assertEquals(14, game.menu.screenId);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> game.previousState == 9, 5000);
        GameScreen dance = game.danceGame;
        assertEquals(143, game.currentTrack);
        assertEquals(0, dance.state);

        // intro panel, "level 1" box, traffic light, then the notes run
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(dance.state >= 1 && dance.state <= 3);
        Phone.waitFor(() -> dance.state == 5, 5000);

        // level 1: two symbols, ten notes, five hits to pass
        for (int i = 0; i < 5; i++) {
            hit(game, dance, i, true);
        }
        // Five level-1 hits give 500, so each hit is worth 100 here.
        assertEquals(500, dance.score);
        Phone.waitFor(() -> dance.level == 1, 3000);
        assertEquals(500, dance.score);
        assertEquals(425, dance.speed);
        assertEquals(15, dance.notes.length);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> dance.state == 5, 5000);

        // a wrong step costs 10; the sixth hit after a streak of five earns the bonus
        hit(game, dance, 0, false);
        // A note answered with the wrong key is marked 2 in notes[i][1]; 0 means not yet judged.
        assertEquals(2, dance.notes[0][1]);
        assertEquals(490, dance.score);
        for (int i = 1; i <= 6; i++) {
            hit(game, dance, i, true);
        }
        // 490 plus 700 for the six hits, the sixth carrying the streak bonus.
        assertEquals(1190, dance.score);

        // the other eight notes pass unplayed (10 each) and the last one ends the game short of ten hits
        Phone.waitFor(() -> dance.state == 6 && game.subtitleText != null, 12000);
        // The eight unplayed notes cost 10 each: 1190 - 80 = 1110.
        assertEquals(1110, dance.score);
        assertEquals(1110, game.settings.highScores[0]);
        // -1 means no medal tier was reached.
        assertEquals(-1, game.bestTier);
        assertEquals(game.texts[32], game.titleText);

        // FIRE leaves for the minigame list; the best score is in the record store and in Records
        Phone.press(Phone.FIRE);
        assertEquals(4, game.screenState);
        assertEquals(14, game.menu.screenId);
        assertNull(game.danceGame);
        assertEquals(146, game.currentTrack);
        // The score is cleared in memory, so only the record store can bring 1110 back.
        game.settings.highScores[0] = 0;
        game.settings.load();
        assertEquals(1110, game.settings.highScores[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(27, game.menu.screenId);
        assertEquals(32, game.menu.itemIds[0]);

        // a picture and its mirror drawn as a pair from a right edge end at that edge
        Image pair = Image.createImage(20, 1);
        // A 4-pixel red strip: its mirrored pair is 8 pixels wide.
        Image red = Image.createImage(4, 1);
        Graphics paint = red.getGraphics();
        paint.setColor(0xff0000);
        paint.fillRect(0, 0, 4, 1);
        GameCanvas2.drawMirroredPair(pair.getGraphics(), red, 20, 0, Graphics.TOP | Graphics.RIGHT);
        int[] row = new int[20];
        pair.getRGB(row, 0, 20, 0, 0, 20, 1);
        // Anchored RIGHT at x 20, the pair covers 12..19, so 11 keeps the white of a new mutable
        // image.
        assertEquals(0xffffff, row[11] & 0xffffff);
        assertEquals(0xff0000, row[12] & 0xffffff);
        assertEquals(0xff0000, row[19] & 0xffffff);
    }

    /** Waits for note i to come between the step markers and presses its direction (or another one). */
    private static void hit(GameCanvas2 game, GameScreen dance, int i, boolean right) throws Exception {
        Phone.waitFor(() -> {
            // posX values are 8.8 fixed point, so >> 8 gives whole pixels.
            int x = dance.notes[i][2] + (dance.noteScroll.posX >> 8) + dance.noteSheet.glyphData[5][0];
            // The note counts as between the markers once its right edge reaches 4 past the start
            // marker and its left edge is no further than 4 short of the end marker.
            return x + dance.noteSheet.glyphData[2][0] >= (dance.startMarker.posX >> 8) + 4 && x <= dance.endMarker.posX - 4;
        }, 5000);
        int lane = dance.notes[i][0];
        // The wrong key is LEFT for lane 0 and RIGHT for any other lane, never the lane's own key.
        int key = LANE_KEYS[right ? lane : lane == 0 ? 1 : 0];
        // a key pressed while the loop hands the last one over may be dropped: press again while the note waits
        for (int tries = 0; tries < 3 && dance.notes[i][1] == 0; tries++) {
            game.keyPressed(key);
            Thread.sleep(30);
            game.keyReleased(key);
            long end = System.currentTimeMillis() + 300;
            while (dance.notes[i][1] == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
        }
        assertNotEquals(0, dance.notes[i][1]);
    }
}
