/*
 * Checks that level scripts register events, run a handler block once an event's condition holds,
 * and then drop events. Each test plays a script whose second block is the handler and confirms
 * that var 0 is still 0. It then sets off the condition through the harness, by moving an actor,
 * changing its action or knocking one out, and polls until var 0 becomes 1. The pending-event list
 * is read by reflection from the game's script object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ScriptEventTest extends ScriptTestBase {
    /**
     * This handler block is shared by the condition tests, which expect var 0 to become 1 once it
     * has run.
     */
    private static final String[] HANDLER = {"-10", "-7 V0 L1", "6 L1"};
    /**
     * Polls every 10 ms for up to 6 seconds and asserts even after a timeout, so a handler that
     * never fires fails with the actual value instead of hanging the test.
     */
    private static void waitVar(int value) throws Exception {
        long end = System.currentTimeMillis() + 6000;
        while (game.var(0) != value && System.currentTimeMillis() < end) {
            GameHarness.sleep(10);
        }
        assertEquals(value, game.var(0));
    }

    /**
     * This is a raw Vector, and the tests cast each entry to int[] to compare its first element.
     */
    private static Vector events() throws Exception {
        return (Vector) GameHarness.get(game.get("script"), "pendingEvents");
    }

    @Test
    public void typeZeroFiresAtOnceAndRemovalById() throws Exception {
        game.play("t/e0.s", new short[1], new String[][] {GameHarness.level("5 L1 L0 L1", "5 L2 L6 L1", "5 L3 L6 L1"),
            {"-10", "-7 V0 L1", "6 L2"}}, new String[0]);
        waitVar(1);
        // Once the handler has run, only the entries whose first elements are 1 and 3 are left, so
        // the entry registered second is the one removed.
        assertEquals(2, events().size());
        assertEquals(1, ((int[]) events().elementAt(0))[0]);
        assertEquals(3, ((int[]) events().elementAt(1))[0]);
    }

    @Test
    public void winFlagFiresAndRemovalOfAll() throws Exception {
        game.play("t/e6.s", new short[1], new String[][] {GameHarness.level("5 L1 L6 L1", "5 L2 L5 L1 L99", "4 L10", "24 L1"),
            {"-10", "-7 V0 L1", "6 L-1"}}, new String[0]);
        assertEquals(0, game.var(0));
        assertEquals(2, events().size());
        waitVar(1);
        assertEquals(Boolean.TRUE, game.get("winShown"));
        assertEquals(0, events().size());
    }

    @Test
    public void actorInsideTileArea() throws Exception {
        game.play("t/e1.s", new short[1], new String[][] {GameHarness.level("5 L1 L1 L1 L0 L6 L5 L3 L5"), HANDLER}, new String[0]);
        // The 300 ms pause lets the script register its event, and var 0 must still be 0
        // afterwards, which shows the event cannot fire before the actor moves.
        GameHarness.sleep(300);
        assertEquals(0, game.var(0));
        GameHarness.set(game.actor(0), "posX", Integer.valueOf(120));
        waitVar(1);
    }

    @Test
    public void cameraAtTileColumn() throws Exception {
        game.play("t/e3.s", new short[1], new String[][] {GameHarness.level("12 L0 L1", "5 L1 L3 L1 L5 L-1"), HANDLER}, new String[0]);
        GameHarness.sleep(300);
        assertEquals(0, game.var(0));
        GameHarness.set(game.actor(0), "posX", Integer.valueOf(200));
        waitVar(1);
    }

    @Test
    public void actorInAction() throws Exception {
        game.play("t/e4.s", new short[1], new String[][] {GameHarness.level("7 L3 L5 L10 L7 L7 L1", "19 L0", "5 L1 L4 L1 L5 L261"),
            HANDLER}, new String[0]);
        GameHarness.sleep(300);
        assertEquals(0, game.var(0));
        GameHarness.call(game.screen, "setActor", game.actor(1), null, Integer.valueOf(261));
        waitVar(1);
    }

    @Test
    public void enemyCountReached() throws Exception {
        game.play("t/e5.s", new short[1], new String[][] {GameHarness.level("7 L3 L5 L10 L7 L7 L1", "19 L3", "20 L1", "5 L1 L5 L1 L0"),
            HANDLER}, new String[0]);
        GameHarness.sleep(300);
        assertEquals(0, game.var(0));
        game.knockOut(game.actor(1));
        waitVar(1);
        assertEquals(5, game.num("enemyCount"));
    }
}
