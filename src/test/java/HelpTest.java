/*
 * Opens the fifth menu item, state 7, and scrolls its text. UP at the top leaves scrollOffset at
 * 0, and DOWN is pressed until a press leaves the offset unchanged, at most 60 times. The final
 * offset must be negative and reach no more than two lines past scrollRange; UP then moves back,
 * and RIGHT_SOFT returns to state 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void textScrollsAndStopsAtBothEnds() throws Exception {
        GameHarness game = new GameHarness();
        game.toMenu(GameHarness.RIGHT_SOFT);
        for (int i = 0; i < 4; i++) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
        assertTrue(game.waitState(7, 5000));
        game.press(GameHarness.UP);
        assertEquals(0, game.num("scrollOffset"));
        int last = 0;
        for (int i = 0; i < 60 && (i == 0 || game.num("scrollOffset") != last); i++) {
            last = game.num("scrollOffset");
            game.press(GameHarness.DOWN);
        }
        int end = game.num("scrollOffset");
        assertTrue(end < 0);
        assertTrue(-end + game.num("visibleHeight") <= game.num("scrollRange") + 2 * game.num("lineHeight"));
        game.press(GameHarness.UP);
        assertTrue(game.num("scrollOffset") > end);
        game.press(GameHarness.RIGHT_SOFT);
        assertTrue(game.waitState(4, 5000));
    }
}
