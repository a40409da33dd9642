/*
 * Runs small level scripts written by the harness and checks what their commands do to actors,
 * camera and map. Each test builds script 0 with GameHarness.level or by hand, loads it through
 * play or load, and then reads the screen, scene and actors by reflection. Command strings are an
 * op number followed by tagged arguments, encoded as writeScript describes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScriptActorTest extends ScriptTestBase {
    @Test
    public void spawnWithIdPlaceAndFacing() throws Exception {
        // The player's own command comes from level, so three actors means each of the two spawn
        // commands adds one.
        game.play("t/spawn.s", new short[1], new String[][] {GameHarness.level("19 L0", "7 L3 L5 L10 L7 L7 L1", "7 L5 L6 L12 L7 L7 L1",
            "9 L1 L4 L6 L6", "9 L-1 L14 L8 L8", "10 L1 L1")}, new String[0]);
        assertEquals(3, game.count());
        Object first = game.actor(1);
        Object last = game.actor(2);
        assertEquals(3, GameHarness.num(first, "type"));
        assertEquals(5, GameHarness.num(first, "id"));
        // The expected positions fit tile coordinates times 16 plus 8: 4 and 6 give 72 and 104,
        // and 14 and 8 give 232 and 136, the arguments of the two commands with op 9.
        assertEquals(72, GameHarness.num(first, "posX"));
        assertEquals(104, GameHarness.num(first, "floorY"));
        assertEquals(1, GameHarness.num(first, "faceDir"));
        assertEquals(6, GameHarness.num(last, "id"));
        assertEquals(232, GameHarness.num(last, "posX"));
        assertEquals(136, GameHarness.num(last, "floorY"));
    }

    @Test
    public void cameraScrollsToAPoint() throws Exception {
        game.play("t/scroll.s", new short[1], new String[][] {GameHarness.level("13 L300 L0 L4 L0 L0")}, new String[0]);
        Object scene = game.get("scene");
        int first = GameHarness.num(scene, "viewX");
        GameHarness.sleep(2000);
        // The view ends at 180, 300 less half the 240-wide screen, and a first reading below that
        // shows the view moves over time rather than jumping.
        assertTrue(first < 180);
        assertEquals(180, GameHarness.num(scene, "viewX"));
    }

    @Test
    public void riderKeptOnScreenAfterTheCameraScrolls() throws Exception {
        // Script 0 is written by hand with a different first command and its own strings, so
        // play's fixed map strings are not used.
        game.writeScript("t/ride.s", new short[1], new String[][] {{"-10", "1 S0 S1 L1 L480 L272", "7 L1 L0 L3 L9 L9 L1", "20 L5",
            "14 L0 L30 L-1 L-1", "13 L300 L0 L4 L0 L0"}}, new String[] {"m/road.png", "-"});
        game.load("t/ride.s");
        Object scene = game.get("scene");
        long end = System.currentTimeMillis() + 3000;
        while (GameHarness.num(scene, "viewX") != 180 && System.currentTimeMillis() < end) {
            // Sidelining on every poll also covers actors added while the camera moves.
            game.sideLineEnemies();
            GameHarness.sleep(50);
        }
        game.press(GameHarness.LEFT);
        Object rider = game.actor(0);
        // After LEFT, the rider's x is held at the view's left edge plus half its width, 180 plus
        // width shifted right by one.
        assertEquals(180 + (GameHarness.num(rider, "width") >> 1), GameHarness.num(rider, "posX"));
    }

    @Test
    public void mapWithEmptyTilesAndNoCollisionLayer() throws Exception {
        // Writes a map of 12 by 45, that is 540, tile entries that are all -1, followed by one
        // more -1 short.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeShort(12);
        out.writeShort(45);
        out.writeByte(16);
        out.writeByte(16);
        for (int i = 0; i < 12 * 45; i++) {
            out.writeShort(-1);
        }
        out.writeShort(-1);
        game.writeFile("t/e.map", bytes.toByteArray());
        game.writeScript("t/empty.s", new short[1], new String[][] {{"-10", "1 S0 S1 L0 L0 L0", "7 L0 L0 L3 L7 L7 L1", "12 L0 L1"}},
            new String[] {"m/tt.png", "t/e.map"});
        // debugMode is on only during the load, so the log records what loading did, and it is off
        // again before the checks.
        GameHarness.set(game.screen.getClass(), "debugMode", Boolean.TRUE);
        game.load("t/empty.s");
        GameHarness.set(game.screen.getClass(), "debugMode", Boolean.FALSE);
        int[] pixel = new int[1];
        ((Image) GameHarness.get(game.get("scene"), "buffer")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xff000000, pixel[0]);
        assertTrue(GameHarness.get(game.screen.getClass(), "logBuffer").toString().indexOf("l M") < 0);
    }

    @Test
    public void boundsHoldTheFollowingCamera() throws Exception {
        game.play("t/bounds.s", new short[1], new String[][] {GameHarness.level("12 L0 L1", "14 L0 L15 L-1 L-1")}, new String[0]);
        Object scene = game.get("scene");
        assertSame(game.actor(0), GameHarness.get(scene, "target"));
        // maxX of 240 equals the 240 screen width, so the view has no room to follow: moving the
        // player to 300 leaves viewX at 0, where NewGameTest with maxX 480 gets 180.
        assertEquals(240, GameHarness.num(scene, "maxX"));
        GameHarness.set(game.actor(0), "posX", Integer.valueOf(300));
        GameHarness.sleep(1000);
        assertEquals(0, GameHarness.num(scene, "viewX"));
    }

    @Test
    public void playerKeptAcrossASceneChange() throws Exception {
        game.play("t/keep.s", new short[1], new String[][] {GameHarness.level("9 L0 L12 L7 L7", "15", "1 S0 S1 L0 L0 L0", "16")},
            new String[0]);
        assertEquals(1, game.count());
        assertSame(game.actor(0), game.get("player"));
        // posX 200 fits tile 12 of the first command, 12 times 16 plus 8. So the player object and
        // the position set before the second scene command both survive it.
        assertEquals(200, GameHarness.num(game.actor(0), "posX"));
    }

    @Test
    public void actorLimit() throws Exception {
        game.play("t/limit.s", new short[1], new String[][] {GameHarness.level("7 L3 L5 L10 L7 L7 L1", "7 L3 L6 L12 L7 L7 L1",
            "7 L3 L7 L14 L7 L7 L1", "19 L1")}, new String[0]);
        GameHarness.sleep(200);
        // Three spawns plus the player make four actors, yet drawList holds only 2 of them after
        // 200 ms.
        assertEquals(4, game.count());
        assertEquals(2, ((Vector) game.get("drawList")).size());
    }

    @Test
    public void enemyCountAndAWaveFromEachSide() throws Exception {
        game.play("t/wave.s", new short[1], new String[][] {GameHarness.level("14 L0 L15 L-1 L-1", "19 L0", "20 L7", "23 L0 L4",
            "23 L1 L3")}, new String[0]);
        assertEquals(8, game.count());
        // Actors 1 to 4 come from the first op-23 command and 5 to 7 from the second, matching its
        // counts of 4 and 3. Each starts at x 8 or less or 248 or more, near or past the edges of
        // the 240-wide view, on floor 152.
        for (int i = 1; i < 8; i++) {
            int type = GameHarness.num(game.actor(i), "type");
            assertTrue(i <= 4 ? type == 3 || type == 4 : type == 5 || type == 6);
            int x = GameHarness.num(game.actor(i), "posX");
            assertTrue(x <= 8 || x >= 248);
            assertEquals(152, GameHarness.num(game.actor(i), "floorY"));
        }
        // The count is read right after loading, while enemyCountMax already matches the seven
        // wave actors.
        assertEquals(3, game.num("enemyCount"));
        assertEquals(7, game.num("enemyCountMax"));
    }
}
