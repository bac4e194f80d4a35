import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The social round ("match the bubble", town mode 1) of quest opcodes 4-6: three boxes under LEFT/DOWN/RIGHT, one of
 * them the NPC's symbol; a hit fills the bar by 15, a miss empties it by 15; a full bar wins (the wins counter, the
 * difficulty every second win, the step's closing lines); the time running out fails (the first choice's lines, the
 * step stays for the next talk).
 */
public class SocialRoundTest {

    /**
     * Indexed by box slot, so KEYS[chosenSlot] presses the box holding the bubble's symbol.
     */
    private static final int[] KEYS = {Phone.LEFT, Phone.DOWN, Phone.RIGHT};

    @Test
    public void aTimeoutFailsAndAFullBarWins() throws Exception {
        GameCanvas2 game = Town.continueInTown();
        // Step 0's lines: 147 is the challenge, 148/149 the closing choice and its reply, and
        // 150/151 the other choice and its reply.
        FontData quest = Story.quest(game, game.chapters[1].scriptIds[0], 2,
                Story.choices(Story.step(5, 0, false, 147), 148, 149, 150, 151),
                Story.step(11, 0, true),
                Story.step(9, 0, false, 152));
        // From 1 the win makes counter 2, an even count, so the difficulty step also rises to 2.
        game.settings.counter = 1;
        game.settings.step = 1;

        // the challenge line, then the round: three different symbols, the bubble's is in the chosen box
        Story.enterHouse(game, 2);
        Story.press(game, Phone.FIRE);
        Story.waitLine(game, 147);
        Story.press(game, Phone.FIRE);
        Phone.waitFor(() -> game.mode == 1, 2000);
        assertEquals(1, game.roundKind);
        assertEquals(3, game.roundAnswers.length);
        assertTrue(game.roundAnswers[0][0] != game.roundAnswers[1][0] && game.roundAnswers[1][0] != game.roundAnswers[2][0]
                && game.roundAnswers[0][0] != game.roundAnswers[2][0]);
        assertEquals(game.roundAnswers[game.chosenSlot][0], game.targetRoll);

        // out of time: the failure line, the round's step is still the quest's
        game.roundDeadline = System.currentTimeMillis();
        Story.waitLine(game, 151);
        assertEquals(-1, game.roundPlace);
        // A failed round leaves the quest on step 0, so the next talk starts the round again.
        assertEquals(0, quest.stepIndex);
        Story.press(game, Phone.FIRE);
        assertEquals(0, game.mode);

        // talked to again: a hit, a miss, then hits up to a full bar
        Story.enterHouse(game, 2);
        Story.press(game, Phone.FIRE);
        Story.waitLine(game, 147);
        Story.press(game, Phone.FIRE);
        Phone.waitFor(() -> game.mode == 1, 2000);
        Story.press(game, KEYS[game.chosenSlot]);
        assertEquals(15, game.roundProgress);
        // The miss takes off the 15 the hit added.
        Story.press(game, KEYS[(game.chosenSlot + 1) % 3]);
        assertEquals(0, game.roundProgress);
        // Seven hits add 7 × 15 = 105 to an empty bar, enough to fill it.
        for (int i = 0; i < 7; i++) {
            Story.press(game, KEYS[game.chosenSlot]);
        }
        Story.waitLine(game, 149);
        assertEquals(2, game.settings.counter);
        assertEquals(2, game.settings.step);
        // The win moves the quest past the round's step.
        assertEquals(1, quest.stepIndex);
        // the quest goes on after the line: a friendship step, its last line
        Story.press(game, Phone.FIRE);
        Story.waitLine(game, 152);
        assertEquals(1, game.chapters[1].friendshipLevel);
        assertTrue(quest.completed);
    }
}
