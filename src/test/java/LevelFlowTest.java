/*
 * Plays the story through: clearing level one passes state 16, comes back to play in /2.s and
 * writes a save record, whose fields are read back in order. In level two, enemies in action 257
 * are moved onto the rider until none are left. winShown is then set while play continues, the
 * game moves to state 14, and its RIGHT_SOFT opens the high scores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelFlowTest {
    @Test
    public void levelOneSavesThenLevelTwoRidesToTheEndScreen() throws Exception {
        GameHarness game = new GameHarness();
        game.newGame();
        GameHarness.set(game.screen, "score", Integer.valueOf(1234));
        ((short[]) GameHarness.get(game.get("script"), "vars"))[2] = 7;
        game.clearLevelOne();
        assertTrue(game.waitState(16, 1000));
        assertTrue(game.waitState(3, 10000));
        assertEquals("Saved", game.get("statusText"));
        // Record 1 holds the script name, then the score, an int of 3, a short of 4, and then the
        // variables from index 0, so the 7 in variable 2 is the third short after the 4.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("QN", false).getRecord(1)));
        assertEquals("/2.s", record.readUTF());
        assertEquals(game.num("score"), record.readInt());
        assertEquals(3, record.readInt());
        assertEquals(4, record.readShort());
        assertEquals(0, record.readShort());
        assertEquals(0, record.readShort());
        assertEquals(7, record.readShort());

        game.waitScript("/2.s");
        Object rider = game.actor(0);
        assertEquals(1, GameHarness.num(rider, "type"));
        assertEquals(5, game.num("enemyCountMax"));
        long end = System.currentTimeMillis() + 30000;
        while (game.num("enemyCount") > 0 && System.currentTimeMillis() < end) {
            for (int i = game.count() - 1; i >= 1; i--) {
                Object enemy = game.actor(i);
                // Each enemy in action 257 is moved 10 to the left of the rider on the rider's
                // floor line; others are left alone. The loop gives up after 30 s.
                if (GameHarness.num(enemy, "action") == 257) {
                    GameHarness.set(enemy, "floorY", Integer.valueOf(GameHarness.num(rider, "floorY")));
                    GameHarness.set(enemy, "posY", Integer.valueOf(GameHarness.num(rider, "posY")));
                    GameHarness.set(enemy, "posX", Integer.valueOf(GameHarness.num(rider, "posX") - 10));
                }
            }
            GameHarness.sleep(100);
        }
        assertEquals(0, game.num("enemyCount"));
        // The win flag is checked 200 ms after the last enemy goes, while state is still 3 and
        // before the switch to state 14.
        GameHarness.sleep(200);
        assertEquals(Boolean.TRUE, game.get("winShown"));
        assertEquals(3, game.num("state"));
        assertTrue(game.waitState(14, 10000));
        game.press(GameHarness.RIGHT_SOFT);
        assertTrue(game.waitState(5, 5000));
    }
}
