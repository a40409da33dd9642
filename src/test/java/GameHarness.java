import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, as the host starts it, and
 * reaches the MIDlet's members by reflection (its classes come from the host's loader).
 */
public class GameHarness {
    /**
     * Key codes handed to the display's keyPressed and keyReleased.
     */
    public static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public final Object midlet;
    public final Object screen;

    public GameHarness() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"Main"});
            }
        });
        // Daemon, so the host thread never keeps the JVM alive after the tests finish.
        host.setDaemon(true);
        host.start();
        // Polls for up to 20 s for the host to create the MIDlet. On timeout midlet is null and
        // the gameScreen lookup throws.
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        screen = get(midlet, "gameScreen");
    }

    /**
     * Walks up the superclass chain, so inherited private fields are found too. A Class target
     * means a static field of that class.
     */
    private static Field field(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object get(Object target, String name) throws Exception {
        // A static field is read with a null instance.
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    /**
     * Takes the first declared method with this name and argument count, without checking
     * parameter types. Boxed arguments are unboxed for primitive parameters.
     */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public Object get(String name) throws Exception {
        return get(screen, name);
    }

    public int num(String name) throws Exception {
        return ((Integer) get(screen, name)).intValue();
    }

    public Class type(String name) throws Exception {
        // Loads through the game's loader. The same name from the test's own loader would be a
        // different class.
        return Class.forName(name, true, screen.getClass().getClassLoader());
    }

    /**
     * An interrupt is swallowed and the sleep just ends early.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * 100 ms after both the press and the release gives the game loop time to see the key down and
     * then up.
     */
    public void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        sleep(100);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        sleep(100);
    }

    /**
     * From launch to the main menu, with soundKey answering the sound prompt. Timeouts here are
     * not checked; callers assert the state they need.
     */
    public void toMenu(int soundKey) throws Exception {
        waitState(1, 10000);
        press(soundKey);
        waitState(18, 5000);
        press(FIRE);
        waitState(4, 5000);
    }

    public void newGame() throws Exception {
        toMenu(RIGHT_SOFT);
        press(FIRE);
        waitState(3, 8000);
    }

    public int count() throws Exception {
        return ((Integer) call(get("actors"), "getObjectCount")).intValue();
    }

    public Object actor(int i) throws Exception {
        return call(get("actors"), "getObject", Integer.valueOf(i));
    }

    public static int num(Object target, String name) throws Exception {
        return ((Integer) get(target, name)).intValue();
    }

    /** What a lethal blow does to an actor: no hp left, knocked down by the player. */
    public void knockOut(Object target) throws Exception {
        set(target, "hp", Integer.valueOf(0));
        call(screen, "setActor", target, actor(0), Integer.valueOf(517));
    }

    /** Knocks out the level-1 enemies until the level's script leaves the fight. */
    public void clearLevelOne() throws Exception {
        // Bounded by 30 s. It stops as soon as the state leaves 3, the playing level.
        long end = System.currentTimeMillis() + 30000;
        while (num("state") == 3 && System.currentTimeMillis() < end) {
            // Index 0 is the player and is left alone. Only living enemies of types 3 to 6 are
            // knocked out.
            for (int i = count() - 1; i >= 1; i--) {
                Object enemy = actor(i);
                int type = num(enemy, "type");
                if (type >= 3 && type <= 6 && num(enemy, "hp") > 0) {
                    knockOut(enemy);
                }
            }
            sleep(200);
        }
    }

    /**
     * Writes a level script in ScriptRunner's format where the game reads its data. A command is
     * "op arg...", each arg a tag letter and a value: L literal, V variable, E engine value, S string.
     */
    public void writeScript(String name, short[] vars, String[][] scripts, String[] strings) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // null writes no var table at all, whereas an empty array writes a count of 0.
        if (vars != null) {
            out.writeShort(vars.length);
            for (int i = 0; i < vars.length; i++) {
                out.writeShort(vars[i]);
            }
        }
        out.writeShort(scripts.length);
        for (int i = 0; i < scripts.length; i++) {
            out.writeShort(scripts[i].length);
            for (int j = 0; j < scripts[i].length; j++) {
                // Arguments are split on single spaces, so a double space gives an empty argument
                // and charAt(0) throws.
                String[] args = scripts[i][j].split(" ");
                // Each command starts with its field count including the op, then a zero byte,
                // then the op as a short. For example, "9 L1 L4" starts 3, 0, 9.
                out.writeByte(args.length);
                out.writeByte(0);
                out.writeShort(Integer.parseInt(args[0]));
                for (int k = 1; k < args.length; k++) {
                    char tag = args[k].charAt(0);
                    // Any tag other than L, V or E, S included, is written as 0.
                    out.writeByte(tag == 'L' ? -14 : tag == 'V' ? -11 : tag == 'E' ? -13 : 0);
                    // writeShort keeps only the low 16 bits, so values must fit in a short.
                    out.writeShort(Integer.parseInt(args[k].substring(1)));
                }
            }
        }
        out.writeShort(strings.length);
        for (int i = 0; i < strings.length; i++) {
            // The length is counted in chars, then writeChars writes two bytes per char, not
            // modified UTF-8.
            out.writeShort(strings[i].length());
            out.writeChars(strings[i]);
        }
        writeFile(name, bytes.toByteArray());
    }

    /** Writes a data file where the game reads its data. */
    public void writeFile(String name, byte[] bytes) throws Exception {
        // This is the directory holding the game's /config.ini. Turning that URI into a File works
        // only when the resource is a file on disk.
        File file = new File(new File(screen.getClass().getResource("/config.ini").toURI()).getParentFile(), name);
        file.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(bytes);
        stream.close();
    }

    /** Loads a script with its vars as New game loads start.s, from the pause menu when in a level. */
    public void load(String name) throws Exception {
        // In a level, the pause menu is opened first, as a player would before loading.
        if (num("state") == 3) {
            press(LEFT_SOFT);
        }
        // Resource names are absolute, so a leading slash is added.
        call(screen, "loadScriptScreen", "/" + name, Boolean.TRUE, Boolean.FALSE);
        waitState(3, 8000);
    }

    /** Script 0 of a level: the marker command, level 1's map, the player at tile (3, 7), then the commands. */
    public static String[] level(String... commands) {
        String[] all = new String[commands.length + 3];
        // S0 and S1 are the tile image and map that play() puts first in the string table.
        all[0] = "-10";
        all[1] = "1 S0 S1 L0 L0 L0";
        all[2] = "7 L0 L0 L3 L7 L7 L1";
        System.arraycopy(commands, 0, all, 3, commands.length);
        return all;
    }

    /** Writes and loads a script whose first command sets up level 1's map and places the player. */
    public void play(String name, short[] vars, String[][] scripts, String[] strings) throws Exception {
        // The two map strings take indexes 0 and 1, so the caller's own strings start at index 2.
        String[] all = new String[strings.length + 2];
        all[0] = "m/tt.png";
        all[1] = "m/1.map";
        System.arraycopy(strings, 0, all, 2, strings.length);
        writeScript(name, vars, scripts, all);
        load(name);
    }

    /** Waits until the named script is loaded and its level is playing. */
    public void waitScript(String name) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Both conditions must hold, since the name alone does not mean state 3 has been reached.
        while (!name.equals(get(get("script"), "scriptName")) || num("state") != 3) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("script " + name + " not playing");
            }
            sleep(20);
        }
    }

    public short var(int i) throws Exception {
        return ((short[]) get(get("script"), "vars"))[i];
    }

    public int playerState() throws Exception {
        // currentPlayer is static on the screen class, and the result is -1 when there is none.
        // Tests compare the state with 400, Player.STARTED.
        Object player = get(screen.getClass(), "currentPlayer");
        return player == null ? -1 : ((javax.microedition.media.Player) player).getState();
    }

    public boolean waitState(int state, long ms) throws Exception {
        return waitFor(screen, "state", state, ms);
    }

    public static boolean waitFor(Object target, String name, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Polls every 5 ms. The value is read once more after the deadline, so a change at the
        // last moment still counts.
        while (num(target, name) != value && System.currentTimeMillis() < end) {
            sleep(5);
        }
        return num(target, name) == value;
    }

    /** Stops the enemies' AI and moves them out of reach, so that a test meets only the actors it places. */
    public void sideLineEnemies() throws Exception {
        // Actor 0, the player, stays in place, while enemies at posX 2000 are kept away from where
        // the tests place actors.
        for (int i = 1; i < count(); i++) {
            set(actor(i), "aiDisabled", Boolean.TRUE);
            set(actor(i), "posX", Integer.valueOf(2000));
        }
    }
}
