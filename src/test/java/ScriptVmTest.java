/*
 * Plays small level scripts to check the interpreter: assignment and arithmetic on vars,
 * conditional jumps, calls into another block, loading one script from another, and engine values
 * used in conditions. Each test plays a script, sleeps long enough for it to run, and then reads
 * the vars.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScriptVmTest extends ScriptTestBase {
    @Test
    public void setAndArithmetic() throws Exception {
        game.play("t/math.s", new short[7], new String[][] {GameHarness.level(
            "-7 V0 L7", "-7 V1 V0 L3 L-18", "-7 V2 V0 L3 L-19", "-7 V3 V0 L3 L-20", "-7 V4 V0 L3 L-22", "-7 V5 V4",
            "-7 V6 V0 L3 L-21")}, new String[0]);
        GameHarness.sleep(100);
        // Var 0 is 7, and each later line combines it with 3 under a different operator code; the
        // asserts pin 10, 4, 21, 1 and 2, and var 5 copies var 4.
        assertEquals(7, game.var(0));
        assertEquals(10, game.var(1));
        assertEquals(4, game.var(2));
        assertEquals(21, game.var(3));
        assertEquals(1, game.var(4));
        assertEquals(1, game.var(5));
        assertEquals(2, game.var(6));
    }

    @Test
    public void conditionsAndJumps() throws Exception {
        game.play("t/cond.s", new short[7], new String[][] {GameHarness.level(
            "-7 V0 L2",
            "-1 V0 L2 L-12 L0 L5", "-7 V1 L1",
            "-1 V0 L3 L-12 L0 L7", "-7 V2 L1",
            "-1 V0 L1 L-10 L-16 V0 L3 L-11 L0 L9", "-7 V3 L1",
            "-1 V0 L9 L-12 L-16 V0 L2 L-12 L0 L11", "-7 V4 L1",
            "-1 V0 L9 L-12 L-17 V0 L2 L-12 L0 L13", "-7 V5 L1",
            "-1 V0 L9 L-12 L-16 V0 L2 L-12 L-16 V0 L2 L-12 L0 L15", "-7 V6 L1")}, new String[0]);
        GameHarness.sleep(100);
        // With var 0 at 2, each condition guards one assignment, so the odd-numbered flags must be
        // set and the even-numbered ones must stay 0.
        assertEquals(1, game.var(1));
        assertEquals(0, game.var(2));
        assertEquals(1, game.var(3));
        assertEquals(0, game.var(4));
        assertEquals(1, game.var(5));
        assertEquals(0, game.var(6));
    }

    @Test
    public void callRunsFromTheFirstCommandWaitsThenReturnsToTheNextCommand() throws Exception {
        game.play("t/call.s", new short[3], new String[][] {GameHarness.level("-7 V0 L1", "-6 L1", "-7 V2 V1 L1 L-18"),
            {"-7 V1 L5", "4 L25", "-7 V1 L6"}}, new String[0]);
        GameHarness.sleep(300);
        // After 300 ms the called block has set var 1 to 5 and is waiting, and var 2 is still 0,
        // which shows the caller's next command has not run. Once the wait ends, var 1 is 6 and
        // var 2 is 7.
        assertEquals(5, game.var(1));
        assertEquals(0, game.var(2));
        GameHarness.sleep(2000);
        assertEquals(6, game.var(1));
        assertEquals(7, game.var(2));
    }

    @Test
    public void loadWithAndWithoutVars() throws Exception {
        game.writeScript("t/c.s", null, new String[][] {GameHarness.level("-7 V1 V0 L1 L-18")}, new String[] {"m/tt.png", "m/1.map"});
        game.writeScript("t/b.s", new short[] {5, 0, 0}, new String[][] {GameHarness.level("-7 V2 L9", "-8 S2 L0")},
            new String[] {"m/tt.png", "m/1.map", "/t/c.s"});
        game.play("t/a.s", new short[] {1, 1, 1}, new String[][] {GameHarness.level("-8 S2 L1")}, new String[] {"/t/b.s"});
        game.waitScript("/t/c.s");
        GameHarness.sleep(100);
        // Var 0 is 5 from the var array of t/b.s rather than 1 from t/a.s. Var 2 keeps the 9 set
        // in t/b.s, because t/c.s has no var array of its own and runs on those vars.
        assertEquals(5, game.var(0));
        assertEquals(6, game.var(1));
        assertEquals(9, game.var(2));
    }

    @Test
    public void engineValuesMenuIndexAndEnemyCount() throws Exception {
        game.play("t/engine.s", new short[2], new String[][] {GameHarness.level(
            "20 L7", "-1 E1 L0 L-12 L0 L4", "-7 V0 L1", "-1 E2 L7 L-12 L0 L6", "-7 V1 L1")}, new String[0]);
        GameHarness.sleep(100);
        assertEquals(1, game.var(0));
        assertEquals(1, game.var(1));
    }
}
