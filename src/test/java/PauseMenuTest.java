/*
 * Works through the pause menu, state 10, opened by LEFT_SOFT in a level. FIRE resumes with music
 * started. The second item stops the music, and RIGHT_SOFT resumes without it. The third item goes
 * to the menu in state 4. In a new level, UP to the last item and FIRE ask in state 17, RIGHT_SOFT
 * backs out to state 10, and LEFT_SOFT on the question ends the game thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
    @Test
    public void resumeMusicMainMenuAndExitConfirm() throws Exception {
        GameHarness game = new GameHarness();
        game.toMenu(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        assertTrue(game.waitState(3, 8000));
        // 400 is Player.STARTED, so music plays during the level.
        assertEquals(400, game.playerState());
        Thread loop = (Thread) game.get("gameThread");

        game.press(GameHarness.LEFT_SOFT);
        assertEquals(10, game.num("state"));
        assertTrue(game.playerState() != 400);
        game.press(GameHarness.FIRE);
        assertEquals(3, game.num("state"));
        assertEquals(400, game.playerState());

        game.press(GameHarness.LEFT_SOFT);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertEquals(Boolean.FALSE, GameHarness.get(game.screen.getClass(), "musicPlaying"));
        // RIGHT_SOFT closes the pause menu like FIRE on its first item, and the music stays
        // stopped.
        game.press(GameHarness.RIGHT_SOFT);
        assertEquals(3, game.num("state"));
        assertTrue(game.playerState() != 400);

        game.press(GameHarness.LEFT_SOFT);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertTrue(game.waitState(4, 5000));

        game.press(GameHarness.FIRE);
        assertTrue(game.waitState(3, 8000));
        game.press(GameHarness.LEFT_SOFT);
        game.press(GameHarness.UP);
        game.press(GameHarness.FIRE);
        assertEquals(17, game.num("state"));
        game.press(GameHarness.RIGHT_SOFT);
        assertEquals(10, game.num("state"));
        // FIRE in state 10 now leads back to 17, so the pause menu kept the last item selected.
        game.press(GameHarness.FIRE);
        assertEquals(17, game.num("state"));
        game.press(GameHarness.LEFT_SOFT);
        loop.join(3000);
        assertFalse(loop.isAlive());
    }
}
