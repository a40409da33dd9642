/*
 * Starts at the main menu and opens the fourth entry with three DOWN presses to reach state 6. It
 * checks that each FIRE flips the musicPlaying flag and the 400 player state together, then that
 * RIGHT_SOFT returns to state 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundSettingTest {
    @Test
    public void fireTogglesMusicAndThePlayer() throws Exception {
        GameHarness game = new GameHarness();
        game.toMenu(GameHarness.RIGHT_SOFT);
        // musicPlaying is a static field, so it is read from the screen's class rather than from
        // the screen object.
        assertEquals(Boolean.FALSE, GameHarness.get(game.screen.getClass(), "musicPlaying"));
        assertTrue(game.playerState() != 400);
        for (int i = 0; i < 3; i++) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
        assertTrue(game.waitState(6, 5000));
        game.press(GameHarness.FIRE);
        assertEquals(Boolean.TRUE, GameHarness.get(game.screen.getClass(), "musicPlaying"));
        assertEquals(400, game.playerState());
        game.press(GameHarness.FIRE);
        assertEquals(Boolean.FALSE, GameHarness.get(game.screen.getClass(), "musicPlaying"));
        assertTrue(game.playerState() != 400);
        game.press(GameHarness.RIGHT_SOFT);
        assertTrue(game.waitState(4, 5000));
    }
}
