/*
 * Checks that pauseApp on the menu moves to state 11 and stops the music player leaving
 * Player.STARTED, 400. State 11 holds for 300 ms without input, and one key press brings back
 * state 4 with playback started again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class InterruptTest {
    @Test
    public void hidingShowsPausedScreenAndAKeyReturns() throws Exception {
        GameHarness game = new GameHarness();
        game.toMenu(GameHarness.FIRE);
        assertEquals(400, game.playerState());
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(game.waitState(11, 2000));
        assertTrue(game.playerState() != 400);
        GameHarness.sleep(300);
        assertEquals(11, game.num("state"));
        game.press(GameHarness.FIRE);
        assertTrue(game.waitState(4, 2000));
        assertEquals(400, game.playerState());
    }
}
