/*
 * Checks the level New game starts: /start.s runs in state 3 with the player as actor 0 and five
 * enemies of type 3 or 4. The scene follows the player and is bounded by maxX 480. After the
 * player is moved to 300, the view settles at 180, which is 300 less 120, half the 240 screen
 * width LaunchTest reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void startScriptSpawnsPlayerAndEnemiesOnTheTileMap() throws Exception {
        GameHarness game = new GameHarness();
        game.newGame();
        assertEquals(3, game.num("state"));
        assertEquals("/start.s", GameHarness.get(game.get("script"), "scriptName"));
        Object player = game.actor(0);
        assertSame(player, game.get("player"));
        assertEquals(0, GameHarness.num(player, "type"));
        assertEquals(6, game.count());
        for (int i = 1; i < game.count(); i++) {
            int type = GameHarness.num(game.actor(i), "type");
            assertTrue(type == 3 || type == 4);
        }
        Object scene = game.get("scene");
        assertSame(player, GameHarness.get(scene, "target"));
        assertEquals(480, GameHarness.num(scene, "maxX"));
        GameHarness.set(player, "posX", Integer.valueOf(300));
        GameHarness.sleep(1500);
        assertEquals(300 - 120, GameHarness.num(scene, "viewX"));
    }
}
