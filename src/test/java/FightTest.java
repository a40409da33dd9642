/*
 * Tests fixed-point results and a fight in the start level: walking and running right, striking an
 * enemy placed beside the player, being struck back, and killing the enemy so it leaves the actor
 * list. Other enemies are sidelined first so only the placed one reaches the player. Key holds go
 * straight to the display access so a key can stay down longer than press's 100 ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class FightTest {
    private GameHarness game;

    /**
     * Fails the test unless the field reaches the value within ms milliseconds; waitFor polls
     * every 5 ms.
     */
    private void poll(Object target, String name, int value, long ms) throws Exception {
        assertTrue(GameHarness.waitFor(target, name, value, ms));
    }

    /**
     * Holds FIRE for 400 ms while reading the enemy light's hidden flag without pause, so a light
     * shown for only a few frames is still caught; returns whether it was ever visible.
     */
    private boolean strikeShowsLight(Object enemy) throws Exception {
        Object light = GameHarness.get(enemy, "light");
        boolean shown = false;
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameHarness.FIRE);
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            shown |= !((Boolean) GameHarness.get(light, "hidden")).booleanValue();
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameHarness.FIRE);
        return shown;
    }

    @Test
    public void fixedMathOfTheApproachSteps() {
        // A negative base with a whole exponent keeps its sign: (-2) to the 3 must give -8 in
        // fixed point.
        assertEquals(FixedMath.toFixed(-8), FixedMath.pow(FixedMath.toFixed(-2), FixedMath.toFixed(3)));
        assertEquals(0, FixedMath.pow(0, FixedMath.toFixed(4)));
        assertEquals(256, FixedMath.pow(-2048, FixedMath.toFixed(4)));
        // div and ln are only checked to within a few raw units, 16 and 20, not exactly.
        assertTrue(Math.abs(FixedMath.div(FixedMath.toFixed(200), 2048) - FixedMath.toFixed(400)) < 16);
        assertTrue(Math.abs(FixedMath.ln(409) + 9437) < 20);
    }

    @Test
    public void moveRunStrikeAndBeStruck() throws Exception {
        game = new GameHarness();
        game.newGame();
        Object player = game.actor(0);
        Object enemy = game.actor(game.count() - 1);
        game.sideLineEnemies();
        int x = GameHarness.num(player, "posX");
        game.press(GameHarness.RIGHT);
        assertTrue(GameHarness.num(player, "posX") > x);
        assertEquals(2, GameHarness.num(player, "faceDir"));
        // Holding RIGHT again right after the tap must reach action 513 within 300 ms; releasing
        // lets the player settle back to action 0.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameHarness.RIGHT);
        poll(player, "action", 513, 300);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameHarness.RIGHT);
        poll(player, "action", 0, 1000);

        // The enemy is put 30 to the right of the player on the player's floor line, so the strike
        // that follows can reach it.
        GameHarness.set(enemy, "posX", Integer.valueOf(GameHarness.num(player, "posX") + 30));
        GameHarness.set(enemy, "posY", Integer.valueOf(GameHarness.num(player, "floorY")));
        GameHarness.set(enemy, "floorY", Integer.valueOf(GameHarness.num(player, "floorY")));
        int hp = GameHarness.num(enemy, "hp");
        assertTrue(strikeShowsLight(enemy));
        assertEquals(hp - 10, GameHarness.num(enemy, "hp"));
        assertSame(enemy, game.get("enemyTarget"));
        assertEquals(50, game.num("score"));
        assertEquals(1, game.num("comboCount"));

        poll(enemy, "action", 0, 1000);
        // Facing the enemy with faceDir 1 and forcing it into action 258 with no second actor must
        // take the player down to 190 hp.
        GameHarness.set(enemy, "faceDir", Integer.valueOf(1));
        GameHarness.call(game.screen, "setActor", enemy, null, Integer.valueOf(258));
        poll(player, "hp", 190, 1000);
        poll(player, "action", 0, 1000);

        int enemies = game.num("enemyCount");
        // Leaving 10 hp, the damage of one strike above, makes the next FIRE lethal.
        GameHarness.set(enemy, "hp", Integer.valueOf(10));
        game.press(GameHarness.FIRE);
        assertTrue(GameHarness.num(enemy, "hp") <= 0);
        // enemyCount drops some time after the blow, so it is polled for up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (game.num("enemyCount") == enemies && System.currentTimeMillis() < end) {
            GameHarness.sleep(10);
        }
        assertEquals(enemies - 1, game.num("enemyCount"));
        // After another second the dead enemy must also be gone from the actor list, not only from
        // the count.
        GameHarness.sleep(1000);
        for (int i = 0; i < game.count(); i++) {
            assertTrue(game.actor(i) != enemy);
        }
    }
}
