/*
 * Checks that UP from the first menu item, which wraps to the last, then FIRE makes the game
 * thread finish within three seconds and leaves the MIDlet's gameScreen null.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitDestroysTheMidletAndEndsTheLoop() throws Exception {
        GameHarness game = new GameHarness();
        game.toMenu(GameHarness.FIRE);
        Thread loop = (Thread) game.get("gameThread");
        game.press(GameHarness.UP);
        game.press(GameHarness.FIRE);
        loop.join(3000);
        assertFalse(loop.isAlive());
        assertNull(GameHarness.get(game.midlet, "gameScreen"));
    }
}
