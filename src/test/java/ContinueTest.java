/*
 * Checks the menu item below the first: with no save it starts /start.s with a type-0 player.
 * After level one is cleared with a score, lives and a script variable set, returning to the menu
 * and choosing that item must bring them back in /2.s.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void withoutSaveStartsNewGameWithSaveResumesLevelTwo() throws Exception {
        GameHarness game = new GameHarness();
        game.toMenu(GameHarness.RIGHT_SOFT);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.waitScript("/start.s");
        assertEquals(0, GameHarness.num(game.actor(0), "type"));

        GameHarness.set(game.screen, "score", Integer.valueOf(2222));
        GameHarness.set(game.screen, "lives", Integer.valueOf(2));
        ((short[]) GameHarness.get(game.get("script"), "vars"))[1] = 9;
        game.clearLevelOne();
        game.waitScript("/2.s");

        // LEFT_SOFT opens state 10, and two DOWNs then FIRE reach state 4, the same path
        // PauseMenuTest takes back to the menu.
        game.press(GameHarness.LEFT_SOFT);
        assertTrue(game.waitState(10, 2000));
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertTrue(game.waitState(4, 5000));
        ((short[]) GameHarness.get(game.get("script"), "vars"))[1] = 0;
        assertEquals(3, game.num("lives"));

        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.waitScript("/2.s");
        assertEquals(2222, game.num("score"));
        assertEquals(2, game.num("lives"));
        assertEquals(9, ((short[]) GameHarness.get(game.get("script"), "vars"))[1]);
        // Type 1 rather than 0 for actor 0 matches the actor LevelFlowTest finds first in /2.s.
        assertEquals(1, GameHarness.num(game.actor(0), "type"));
    }
}
