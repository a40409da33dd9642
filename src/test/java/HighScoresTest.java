/*
 * Opens the third menu item, state 5, and checks the table in the screen class's static fields. It
 * must hold the default five scores from 5000 down by 1000 with name ABC first, and newScoreRank
 * must be -1 when the table is opened from the menu. FIRE goes back to state 4.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoresTest {
    @Test
    public void defaultTableShowsAndFireReturnsToMenu() throws Exception {
        GameHarness game = new GameHarness();
        game.toMenu(GameHarness.RIGHT_SOFT);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertTrue(game.waitState(5, 5000));
        assertArrayEquals(new int[] {5000, 4000, 3000, 2000, 1000}, (int[]) GameHarness.get(game.screen.getClass(), "topScores"));
        assertEquals("ABC", ((String[]) GameHarness.get(game.screen.getClass(), "topNames"))[0]);
        assertEquals(-1, game.num("newScoreRank"));
        game.press(GameHarness.FIRE);
        assertTrue(game.waitState(4, 5000));
    }
}
