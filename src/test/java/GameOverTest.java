/*
 * Tests losing lives: a knockout with lives left costs one life and restores hp to 200 while play
 * stays in state 3. A knockout with no lives left leads through state 12 to name entry in state 5
 * at rank 1 for a 4500 score. The screen class's static tables are then overwritten with the
 * defaults, and opening the high scores must show the stored entry at index 1, with 4000 pushed
 * down to index 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void lastLifeLostShowsLostScreenThenNameEntrySavedToRecordStore() throws Exception {
        GameHarness game = new GameHarness();
        game.newGame();
        game.sideLineEnemies();
        Object player = game.actor(0);
        GameHarness.set(game.screen, "score", Integer.valueOf(4500));
        game.knockOut(player);
        assertTrue(GameHarness.waitFor(game.screen, "lives", 2, 5000));
        assertEquals(3, game.num("state"));
        assertEquals(200, GameHarness.num(player, "hp"));

        GameHarness.set(game.screen, "lives", Integer.valueOf(0));
        game.knockOut(player);
        assertTrue(game.waitState(12, 8000));
        game.press(GameHarness.LEFT_SOFT);
        assertTrue(game.waitState(5, 5000));
        assertEquals(1, game.num("newScoreRank"));
        // These three keys spell the name ZBA that the table check below expects.
        game.press(GameHarness.UP);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertTrue(game.waitState(4, 5000));

        Class screen = game.screen.getClass();
        // Overwriting the static tables means the later assertions pass only if opening the high
        // scores reloads the saved table.
        GameHarness.set(screen, "topScores", new int[] {5000, 4000, 3000, 2000, 1000});
        GameHarness.set(screen, "topNames", new String[] {"ABC", "ABC", "ABC", "ABC", "ABC"});
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertTrue(game.waitState(5, 5000));
        assertEquals("ZBA", ((String[]) GameHarness.get(screen, "topNames"))[1]);
        assertEquals(4500, ((int[]) GameHarness.get(screen, "topScores"))[1]);
        assertEquals(4000, ((int[]) GameHarness.get(screen, "topScores"))[2]);
    }
}
