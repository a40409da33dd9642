/*
 * Follows start-up: state 0 comes first, and the first entry of the static resourceCache is filled
 * while that state lasts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest {
    @Test
    public void splashThenSoundPromptWithConfigApplied() throws Exception {
        GameHarness game = new GameHarness();
        assertTrue(game.waitState(0, 5000));
        Object[] cache = (Object[]) GameHarness.get(game.screen.getClass(), "resourceCache");
        // Polling only while state is still 0 lets the check fail if the splash ends before the
        // cache fills.
        while (cache[0] == null && game.num("state") == 0) {
            GameHarness.sleep(5);
        }
        assertNotNull(cache[0]);
        // By state 1 the start-up values are in place: record name, a 240 by 320 screen,
        // frameDelay 40 and at least 27 strings, with entry 11 the loading text.
        assertTrue(game.waitState(1, 10000));
        assertEquals("QN", game.get("recordName"));
        assertEquals(240, GameHarness.get(game.screen.getClass(), "screenWidth"));
        assertEquals(320, GameHarness.get(game.screen.getClass(), "screenHeight"));
        assertEquals(40, GameHarness.get(game.screen.getClass(), "frameDelay"));
        String[] strings = (String[]) game.get("strings");
        assertTrue(strings.length >= 27);
        assertEquals("Loading...", strings[11]);
    }
}
