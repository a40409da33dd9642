/*
 * Checks menu wrap-around: UP from index 0 goes to 6 and DOWN comes back to 0. Items 3, 4 and 5
 * are then chosen in turn, opening states 6, 7 and 8, and each RIGHT_SOFT must return to state 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void upDownWrapAndEachItemOpensItsScreen() throws Exception {
        GameHarness game = new GameHarness();
        game.toMenu(GameHarness.FIRE);
        assertEquals(0, game.num("mainMenuIndex"));
        game.press(GameHarness.UP);
        assertEquals(6, game.num("mainMenuIndex"));
        game.press(GameHarness.DOWN);
        assertEquals(0, game.num("mainMenuIndex"));
        int[] items = {3, 4, 5};
        int[] screens = {6, 7, 8};
        for (int i = 0; i < items.length; i++) {
            for (int j = 0; j < items[i]; j++) {
                game.press(GameHarness.DOWN);
            }
            game.press(GameHarness.FIRE);
            assertTrue(game.waitState(screens[i], 5000));
            game.press(GameHarness.RIGHT_SOFT);
            assertTrue(game.waitState(4, 5000));
            // UP is pressed until the index is 0 again, so the next item's count of DOWN presses
            // starts from the top.
            while (game.num("mainMenuIndex") != 0) {
                game.press(GameHarness.UP);
            }
        }
    }
}
