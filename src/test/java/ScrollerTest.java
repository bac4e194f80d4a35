/*
 * Checks Scroller's two kinds of move in 8.8 fixed point: a fixed speed per step and a move over a
 * set time, each ending exactly on its target with moving cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The mover behind the camera and every walking sprite. */
public class ScrollerTest {

    @Test
    public void stepsAtItsSpeedAndStopsOnTheTarget() {
        Scroller s = new Scroller(0, 0);
        // A speed of 1024 is four pixels a step, so the target of 2560 is reached on the third
        // step without overshoot, and later steps leave it there.
        s.moveWithSpeed(10, 0, 0, 1024);
        s.step();
        assertEquals(1024, s.posX);
        assertTrue(s.moving);
        for (int i = 0; i < 5; i++) {
            s.step();
        }
        assertEquals(10 << 8, s.posX);
        assertEquals(0, s.posY);
        assertFalse(s.moving);
    }

    @Test
    public void timedMoveEndsOnTheTarget() {
        Scroller s = new Scroller(0, 0);
        s.moveOverTime(4, -6, 100L);
        assertEquals(6, s.direction);
        s.updateTimed(System.currentTimeMillis() + 1000L);
        assertEquals(4 << 8, s.posX);
        assertEquals(-6 << 8, s.posY);
        assertFalse(s.moving);
    }
}
