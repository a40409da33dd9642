import org.junit.BeforeClass;

/** One game per test class, at the main menu, for tests that load their own level scripts. */
public abstract class ScriptTestBase {
    /**
     * Shared by every test in a subclass, with whatever state the previous test left.
     */
    protected static GameHarness game;

    @BeforeClass
    public static void start() throws Exception {
        game = new GameHarness();
        game.toMenu(GameHarness.RIGHT_SOFT);
    }
}
