import static org.junit.Assert.*;

import org.junit.Test;

/** Flight (GameScene2, state 8) played from Play > Minigames to its result with held keys. */
public class FlightTest {

    @Test
    public void flightIsPlayedToItsResult() throws Exception {
        GameCanvas2 game = Phone.toMinigames(false);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> game.previousState == 8 && game.flightGame != null && game.flightGame.lastTime > 0, 5000);
        GameScene2 flight = game.flightGame;
        assertEquals(0, flight.state);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> flight.state == 4, 5000);
        // No pickups or hazard waves, so nothing touches the Sim during the key checks.
        flight.nextSpawnAt = Long.MAX_VALUE;
        flight.nextWaveAt = Long.MAX_VALUE;

        // one press of UP, held: the Sim climbs on every frame until it is released, then sinks
        int start = flight.player.position.posY;
        game.keyPressed(Phone.UP);
        Thread.sleep(300);
        int half = flight.player.position.posY;
        Thread.sleep(300);
        int top = flight.player.position.posY;
        assertTrue(half < start && top < half);
        // the sky ends under the HUD, 34 pixels from the top
        flight.player.position.posY = 40 << 8;
        Thread.sleep(200);
        assertEquals(34 << 8, flight.player.position.posY);
        game.keyReleased(Phone.UP);
        // 400 is the sink; a dive sets a target above it.
        Phone.waitFor(() -> flight.player.position.targetY == 400, 2000);
        assertTrue(flight.player.position.posY > 34 << 8);
        // DOWN held dives faster than the sink
        game.keyPressed(Phone.DOWN);
        Phone.waitFor(() -> flight.player.position.targetY > 400, 1000);
        game.keyReleased(Phone.DOWN);
        Thread.sleep(300);
        assertTrue(flight.distance > 0);

        // a pickup in the Sim's way: 200 times its tier, the streak grows
        flight.sprites.removeAllElements();
        // A streak of 5 before the pickup: its 400 below is 200 x 2.
        flight.streak = 5;
        // -1 makes the next frame spawn at once.
        flight.nextSpawnAt = -1;
        Phone.waitFor(() -> flight.sprites.size() == 1, 2000);
        GlyphSheet pickup = (GlyphSheet) flight.sprites.elementAt(0);
        assertEquals(1, pickup.entityKind);
        flight.nextSpawnAt = Long.MAX_VALUE;
        pickup.path.posX = flight.player.position.posX;
        pickup.path.posY = flight.player.position.posY;
        Phone.waitFor(() -> flight.bonus > 0, 1000);
        assertEquals(400, flight.bonus);
        assertEquals(6, flight.streak);

        // a hazard stuns: the Sim cannot climb for 0.5 s
        Phone.waitFor(() -> flight.sprites.size() == 0, 2000);
        flight.nextWaveAt = -1;
        Phone.waitFor(() -> flight.sprites.size() > 0, 2000);
        flight.nextWaveAt = Long.MAX_VALUE;
        GlyphSheet hazard = (GlyphSheet) flight.sprites.lastElement();
        assertTrue(hazard.entityKind == 3 || hazard.entityKind == 4);
        hazard.path.posX = flight.player.position.posX;
        hazard.path.posY = flight.player.position.posY;
        Phone.waitFor(() -> flight.hitCount == 1, 1000);
        assertTrue(flight.invulnUntil > 0);
        game.keyPressed(Phone.UP);
        Thread.sleep(150);
        // While stunned, UP cannot set a climbing (negative) target.
        assertTrue(flight.player.position.targetY > 0);
        game.keyReleased(Phone.UP);
        // invulnUntil turns negative when the stun is over.
        Phone.waitFor(() -> flight.invulnUntil < 0, 2000);

        // touching the ground ends the flight: distance x 10 plus the bonus is the score
        flight.player.position.posY = 290 << 8;
        Phone.waitFor(() -> flight.state == 6 && game.subtitleText != null, 5000);
        // distanceBonus is distanceWhole x 10. A distance of 37 with a 400 bonus scores 770.
        int score = flight.bonus + flight.distanceWhole * 10;
        assertEquals(score, flight.bonus + flight.distanceBonus);
        assertEquals(score, game.settings.highScores[2]);
        assertEquals(game.texts[34], game.titleText);

        Phone.press(Phone.FIRE);
        assertEquals(4, game.screenState);
        assertEquals(14, game.menu.screenId);
        assertNull(game.flightGame);

        // the scene reset for another flight runs from its first frames: the ground scrolls again
        flight.reset();
        // Two frames 100 ms apart: after reset the ground must move between them.
        long now = System.currentTimeMillis();
        flight.update(0, 0, now);
        int ground = flight.groundTrack.posX;
        flight.update(0, 0, now + 100);
        assertNotEquals(ground, flight.groundTrack.posX);
    }
}
