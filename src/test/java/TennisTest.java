import static org.junit.Assert.*;

import org.junit.Test;

/** Wall tennis (GameScene, state 6) played from Play > Minigames to its result, then its block rules. */
public class TennisTest {

    @Test
    public void tennisIsPlayedToItsResult() throws Exception {
        GameCanvas2 game = Phone.toMinigames(false);
        // One DOWN from the top of the Minigames list reaches tennis.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> game.previousState == 6, 5000);
        GameScene tennis = game.tennisGame;
        assertEquals(0, tennis.phase);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> tennis.phase == 4, 5000);

        // the Sim runs under the first block before the toss
        Scroller block = (Scroller) tennis.bars.elementAt(0);
        // 8.8 fixed point: the block's centre less 8192 (32 px) plus 7 px, so the Sim stops 25 px
        // left of the centre.
        int aim = block.posX + ((tennis.barWidth >> 1) << 8) - 8192 + (7 << 8);
        Phone.waitFor(() -> tennis.hero.position.posX == aim && tennis.hero.sequence == 1, 3000);

        // FIRE tosses, FIRE again hits: the ball hits the wall (10) and the block above (50 x streak 1)
        fire(game, () -> tennis.phase == 5);
        // Waits for the toss to reach height 600 before the hit.
        Phone.waitFor(() -> tennis.ball.posZ >= 600, 2000);
        fire(game, () -> tennis.phase == 6);
        Phone.waitFor(() -> tennis.score > 0, 3000);
        // 60 = 10 for the wall + 50 × streak 1 for the block.
        assertEquals(60, tennis.score);
        assertEquals(1, tennis.streak);
        // the cleared block leaves and a new wave comes
        Phone.waitFor(() -> tennis.level == 2, 3000);

        // the ball comes back: FIRE when it is in reach returns it to the wall
        Phone.waitFor(() -> tennis.ball.targetY > 0 && Math.abs(tennis.ball.posY - (tennis.hero.position.posY - 6144)) < 4000, 3000);
        fire(game, () -> tennis.ball.targetY < 0);
        Phone.waitFor(() -> tennis.streak == 2, 3000);
        // 70 is the wall's 10 alone; 170 adds a block hit at streak 2 (2 × 50).
        assertTrue(tennis.score == 70 || tennis.score == 170);
        int score = tennis.score;

        // a ball not returned leaves the court: the streak is lost and the Sim may serve again
        Phone.waitFor(() -> tennis.phase == 4, 5000);
        assertEquals(0, tennis.streak);
        assertEquals(score, tennis.score);

        // the 60-second clock ends the match (moved on instead of waited for)
        tennis.playTime = 0xea60 - 200;
        Phone.waitFor(() -> tennis.phase == 7 && game.subtitleText != null, 2000);
        assertEquals(score, game.settings.highScores[1]);
        assertEquals(game.texts[33], game.titleText);
        assertEquals(-1, game.bestTier);

        Phone.press(Phone.FIRE);
        assertEquals(4, game.screenState);
        assertEquals(14, game.menu.screenId);
        // Leaving the result drops the scene.
        assertNull(game.tennisGame);

        // block rules, on a scene of its own with a normal and a bonus block at the wall
        GameScene rules = new GameScene(game, 1);
        rules.loadResources();
        rules.reset();
        rules.bars.removeAllElements();
        Scroller normal = block(20, 0);
        Scroller bonus = block(100, 1);
        rules.bars.addElement(normal);
        rules.bars.addElement(bonus);
        // An array, so the helpers can advance one clock the scene shares.
        long[] clock = {System.currentTimeMillis()};
        rules.phase = 6;
        rules.update(0, clock[0]);
        // the bonus block costs 200
        ballAtWall(rules, bonus, clock);
        // The wall's 10 is still paid: 10 - 200 = -190.
        assertEquals(10 - 200, rules.score);
        // the wall sends the ball back at 800 at most
        assertEquals(0x320, rules.ball.targetY);
        // a normal block pays 50 per streak step, at most 500
        rules.score = 0;
        rules.streak = 10;
        // Streak 10 becomes 11 on the hit; 11 × 50 = 550 is capped at 500.
        ballAtWall(rules, normal, clock);
        assertEquals(10 + 500, rules.score);
        // once the hit block has left the wall, no normal block is left: a new wave comes
        for (int i = 0; i < 30 && rules.level == 1; i++) {
            rules.update(0, clock[0] += 40);
        }
        assertEquals(2, rules.level);
        // The new wave's last block is a normal one (tag 0).
        assertEquals(0, ((Scroller) rules.bars.lastElement()).tag);
    }

    /** A block settled on the wall, as spawnObstacles leaves it once it has slid down. */
    private static Scroller block(int x, int tag) {
        // y 32 << 8 is the wall row in 8.8 fixed point.
        Scroller b = new Scroller(x << 8, 32 << 8);
        b.tag = tag;
        return b;
    }

    /** Sends the ball into the wall under block b and runs one tick of the scene. */
    private static void ballAtWall(GameScene scene, Scroller b, long[] clock) {
        scene.phase = 6;
        scene.ball.posX = b.posX + (4 << 8);
        // 0x3d00 is 61 px in 8.8 fixed point; 100 more places the ball just beyond it, heading
        // towards the wall at -1600.
        scene.ball.posY = 0x3d00 + 100;
        scene.ball.posZ = 2000;
        scene.ball.targetX = 0;
        scene.ball.targetY = -1600;
        scene.update(0, clock[0] += 40);
    }

    /** Presses FIRE until it takes effect (the game loop may drop a key pressed while it hands the last one over). */
    private static void fire(GameCanvas2 game, Phone.Condition done) throws InterruptedException {
        // At most 3 tries, each waiting up to 270 ms after the release, so one press can also
        // miss.
        for (int tries = 0; tries < 3 && !done.holds(); tries++) {
            game.keyPressed(Phone.FIRE);
            Thread.sleep(30);
            game.keyReleased(Phone.FIRE);
            long end = System.currentTimeMillis() + 270;
            while (!done.holds() && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
        }
        assertTrue(done.holds());
    }
}
