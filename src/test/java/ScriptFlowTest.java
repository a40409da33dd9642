/*
 * Checks script commands that hold a level script back: a menu that blocks until a choice is made,
 * a wait of frames, and a change of game state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptFlowTest extends ScriptTestBase {
    @Test
    public void menuWaitsForTheChoiceThenGoesOn() throws Exception {
        game.play("t/menu.s", new short[4], new String[][] {GameHarness.level("2 L3 S2 S3 S4", "-7 V0 L1")},
            new String[] {"Pick", "One", "Two"});
        GameHarness.sleep(300);
        // Of the three strings, two become menu items, and var 0 being 0 shows the script has not
        // yet passed the menu.
        assertEquals(2, ((String[]) game.get("menuItems")).length);
        assertEquals(0, game.var(0));
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertNull(game.get("menuItems"));
        // Var 3 receives the chosen index, so one DOWN press from the first item gives 1.
        assertEquals(1, game.var(3));
        GameHarness.sleep(200);
        assertEquals(1, game.var(0));
    }

    @Test
    public void waitOfFrames() throws Exception {
        game.play("t/wait.s", new short[1], new String[][] {GameHarness.level("4 L25", "-7 V0 L1")}, new String[0]);
        GameHarness.sleep(300);
        assertEquals(0, game.var(0));
        // The wait is still holding after 300 ms, and var 0 must be set within the next 2 seconds.
        GameHarness.sleep(2000);
        assertEquals(1, game.var(0));
    }

    @Test
    public void stateChange() throws Exception {
        game.play("t/state.s", new short[1], new String[][] {GameHarness.level("3 L11 L0 L0")}, new String[0]);
        assertTrue(game.waitState(11, 2000));
        game.press(GameHarness.FIRE);
        assertEquals(3, game.num("state"));
    }
}
