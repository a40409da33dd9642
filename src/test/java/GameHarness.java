import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, as the host starts it, and
 * reaches the MIDlet's members by reflection (its classes come from the host's loader).
 */
public class GameHarness {
    public static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public final Object midlet;
    public final Object screen;

    public GameHarness() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"Main"});
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        screen = get(midlet, "gameScreen");
    }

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
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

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
        return Class.forName(name, true, screen.getClass().getClassLoader());
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        sleep(100);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        sleep(100);
    }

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
        return ((Integer) call(get("actorStates"), "getObjectCount")).intValue();
    }

    public Object actor(int i) throws Exception {
        return call(get("actorStates"), "getObject", Integer.valueOf(i));
    }

    public static int num(Object target, String name) throws Exception {
        return ((Integer) get(target, name)).intValue();
    }

    /** What a lethal blow does to an actor: no hp left, knocked down by the player. */
    public void knockOut(Object target) throws Exception {
        set(target, "lastFrame", Integer.valueOf(0));
        call(screen, "setActor", target, actor(0), Integer.valueOf(517));
    }

    /** Knocks out the level-1 enemies until the level's script leaves the fight. */
    public void clearLevelOne() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (num("state") == 3 && System.currentTimeMillis() < end) {
            for (int i = count() - 1; i >= 1; i--) {
                Object enemy = actor(i);
                int type = num(enemy, "type");
                if (type >= 3 && type <= 6 && num(enemy, "lastFrame") > 0) {
                    knockOut(enemy);
                }
            }
            sleep(200);
        }
    }

    public int playerState() throws Exception {
        Object player = get(screen.getClass(), "currentPlayer");
        return player == null ? -1 : ((javax.microedition.media.Player) player).getState();
    }

    public boolean waitState(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (num("state") != state && System.currentTimeMillis() < end) {
            sleep(10);
        }
        return num("state") == state;
    }
}
