/*
 * Starts a fresh game and answers the sound prompt with FIRE. It then checks that music starts,
 * that the intro loads 13 images and stays on state 18, and that a second FIRE skips to state 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundPromptTest {
    @Test
    public void fireTurnsMusicOnThenIntroIsSkippedToTheMenu() throws Exception {
        GameHarness game = new GameHarness();
        assertTrue(game.waitState(1, 10000));
        game.press(GameHarness.FIRE);
        assertEquals(Boolean.TRUE, GameHarness.get(game.screen.getClass(), "musicPlaying"));
        assertTrue(game.waitState(18, 5000));
        assertEquals(13, ((Object[]) game.get("images")).length);
        GameHarness.sleep(500);
        assertEquals(18, game.num("state"));
        assertEquals(400, game.playerState());
        game.press(GameHarness.FIRE);
        assertTrue(game.waitState(4, 5000));
    }
}
