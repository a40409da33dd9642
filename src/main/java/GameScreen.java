/*
 * Runs a MIDP game on a full-screen Canvas. A game thread started in the constructor repeats
 * handleInput, updateState, repaint and serviceRepaints once per frameDelay milliseconds, and
 * paint both draws and advances screen-specific timers. An integer state selects the screen.
 * changeState and startLoading send most transitions through state 2, where a separate loader
 * thread does the work for the target and paint's progress bar then hands control to nextState.
 * Gameplay (state 3) steps ObjectSpawner sprites, runs ScriptRunner and tests hit boxes, while
 * executeCommand, checkTrigger and getGameValue read script arguments and answer script queries.
 * Resources, audio, record-store saves, high scores and key bits are shared fields used by all
 * these paths.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Key events arrive on the platform's event thread and only set bit fields, which the game thread
 * consumes each frame; loader threads write loading, textLines, score and state fields that paint
 * reads on the game thread.
 */
public final class GameScreen extends Canvas implements Runnable, CommandListener {

    /**
     * Tile scene, object list and script interpreter; all three are built in the constructor with
     * this screen as owner, after config has set the screen size and strings.
     */
    public TileMap scene;
    public ObjectSpawner actors;
    public ScriptRunner script;
    /**
     * Colours for drawRoundPanel: every entry but the last draws one outline ring, and the last
     * fills the panel.
     */
    public static final int[] outlineColors;

    public String recordName;
    public int score;

    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int frameDelay;

    public static boolean debugMode;
    public static boolean soundOn;
    public static boolean autoAim;
    public static boolean musicEnabled;
    public static boolean loopMusic;
    public static boolean showTopBar;

    private static Font font;
    /**
     * Width of the single wide character measured in loadFont; drawMenu uses it to place its
     * selection pointer.
     */
    private static int cjkWidth;
    private static int fontHeight;
    public Main midlet;
    public Thread gameThread;
    /**
     * The run loop continues while this is false.
     */
    public boolean stopped;
    /**
     * Counts paints that draw a blinking name cursor; drawMenu also uses it to bob its pointer.
     */
    public int frameCounter;
    /**
     * When true, handleInput drops every key after the state 11 and script menu checks.
     */
    public boolean paused;

    /**
     * Time and step of the double-press detector in handleInput; keyState 1 means one press was
     * seen and a repeat within 500 ms will register.
     */
    private long keyTime = 0L;
    private int keyState = 0;
    /**
     * Bits of the first press that the double-press detector is waiting to see again.
     */
    private int keyPrevPressed;
    /**
     * Bits of a key pressed twice within 500 ms; handleHeroInput tests it to choose running, and
     * keyReleased toggles released bits out of it.
     */
    private int keyHeld;
    /**
     * Bits of keys currently held, set by keyPressed and thinned by takePressed.
     */
    private int keyDownBits;
    /**
     * Bits pressed since the last takeClicked, so handleInput sees each press once.
     */
    private int keyPressedBits;
    /**
     * Last mapped key from keyPressed; paint reads it in states 7 and 8 and clears it at the end
     * of every paint, and state 5 passes it to handleNameInputKeys.
     */
    private int keyCode;
    /**
     * Bits released since the last takeReleased; moveActor and stepRiderMove consume them to stop
     * movement.
     */
    private int keyReleasedBits;

    /**
     * Current screen number; prevState holds the one replaced by the last setState call.
     */
    public int state;
    public int prevState;
    /**
     * Screen to return to after the suspended state 11; -1 means none is pending.
     */
    public int pendingState = -1;

    public String[] strings;

    /**
     * Frames for state 18, filled by loadIntroFrames.
     */
    public Image[] images;
    public int introPhase;
    public int introTimer;
    /**
     * Frames spent on the state 0 logo; updateState moves to state 1 when it reaches 40.
     */
    public int titleTimer;

    /**
     * Selected row of the seven-item main menu, also readable by the script through getGameValue
     * id 1.
     */
    public int mainMenuIndex;
    /**
     * Progress bar position out of barMax; while loading it cycles from 0, and afterwards it
     * climbs by a growing loadBarStep.
     */
    public int loadBarValue;
    public int loadBarStep = 1;
    /**
     * True while a loader thread is still working; that thread sets it false when its work
     * succeeds.
     */
    public boolean loading;
    /**
     * When true, state 2 skips drawing its background, text and bar.
     */
    public boolean transitioning;
    /**
     * Screen that finishLoading enters; -1 when no load is pending.
     */
    public int nextState = -1;
    /**
     * The running loader; paint sets it to null once the bar reaches barMax, and the next state 2
     * paint then calls finishLoading.
     */
    public Runnable loaderTask;
    /**
     * Full scale of the progress bar.
     */
    public static int barMax;

    /**
     * Selected row of the four-item pause menu; blinkCounter shifts its pointer by 0 to 2 px per
     * paint.
     */
    public int menuIndex;
    public int blinkCounter;

    /**
     * Wrapped lines of the help or about text, with lineHeight as scroll step, scrollOffset at 0
     * or below, and the visible and total heights used to clamp scrolling.
     */
    public String[] textLines;
    public int lineHeight;
    public int scrollOffset;
    public int visibleHeight;
    public int scrollRange;

    /**
     * Which of the first three intro frames is shown and how many paints it has lasted.
     */
    public int introStep;
    public int introSubStep;
    /**
     * Clip rectangle for the intro band; intro images are placed relative to clipY.
     */
    public int clipX = 0;
    public int clipY = 56;
    public int clipWidth = 256;
    public int clipHeight = 62;
    /**
     * How far, in pixels, intro image 3 has risen, capped at 80.
     */
    public int dropOffset;
    /**
     * Vertical position of the falling intro image in phase 3; scrollX is the leftward offset of
     * the sliding one.
     */
    public int fallY;
    public int scrollX;
    /**
     * Error text shown in debug mode, entries separated by '^' so drawWrappedText breaks them into
     * lines.
     */
    public static StringBuffer logBuffer;

    /**
     * Five-row high score table; these defaults stay until loadScores reads a stored record.
     */
    public static int[] topScores;
    public static String[] topNames;
    /**
     * Letters of the name being entered for a new high score.
     */
    public static char[] nameChars;
    public int nameCursor;
    /**
     * Row the current score takes in the table, or -1 when it makes none.
     */
    public int newScoreRank;
    public boolean enteringName = false;

    /**
     * Resource file names; an id is a position in this array, and resourceCache holds the loaded
     * object at the same position.
     */
    public static String[] resourcePaths;
    public static Object[] resourceCache;

    /**
     * Music files; players holds one Player per entry, and only index 0 loops forever in
     * playMusic.
     */
    public static final String[] musicPaths;
    /**
     * Whether music is wanted; the sound prompt and menus toggle it, and playMusic and resumeMusic
     * obey it.
     */
    public static boolean musicPlaying;
    public static Player[] players;
    public static Player currentPlayer;
    public static int currentMusic;

    /**
     * Message shown by the state 16 panel; saveProgress and readSave set it to progress and result
     * strings.
     */
    public String statusText = "";
    public int statusTimer;
    /**
     * Script name written into the save; script command 3 sets it for state 16 and the loader
     * clears it after a restore.
     */
    public String saveScriptName;

    /**
     * Open script menu; while non-null every key goes to handleMenuKey and drawMenu paints it over
     * the screen.
     */
    public String[] menuItems;
    public String menuTitle = null;
    public int menuSel = 0;
    /**
     * Script variable that receives the chosen row, or -1 to store nothing.
     */
    public int menuAction = -1;

    /**
     * Sprites drawn this frame, rebuilt by updateActors with the player first.
     */
    public Vector drawList = new Vector();

    /**
     * Controlled sprite; script command 7 sets it from object 0 when it is null.
     */
    public Sprite player;
    /**
     * Player kept by script command 15 and restored by command 16.
     */
    public Sprite savedPlayer;
    /**
     * Last enemy the player hit; it drives the portrait and health bar and, on the first update
     * after each hit, the score.
     */
    public Sprite enemyTarget;
    /**
     * Sprite that hit the player; updateActors applies its damage once and then clears it.
     */
    public Sprite attacker;
    /**
     * Frames since enemyTarget was last hit; after about 30 frames the target and combo reset.
     */
    public int attackTimer;
    public int lives = 3;
    public int comboCount = 0;
    /**
     * Frames since the combo count was last reset by a hit; the HUD hides the count while it is 0.
     */
    public int comboTimer = 0;
    /**
     * How many ObjectSpawner-valid sprites updateActors steps per frame.
     */
    public int maxActors = 3;
    /**
     * AI table indexed by sprite index, with rows beyond the table using row 0: columns 0 and 1
     * are the outer range, 2 and 3 the inner range, 5 the chance to reposition and 6 the chance to
     * attack, both compared with randomInt(0, 99).
     */
    public int[][] actorStats = {{80, 80, 42, 4, 50, 60, 30}, {80, 80, 42, 4, 50, 60, 30}, {90, 90, 42, 4, 60, 30, 40},
            {100, 100, 42, 4, 80, 40, 60}};
    /**
     * Countdown before a rider enemy appears; 30 or more makes the player's update fill the list
     * to four objects at once.
     */
    public int spawnTimer;
    /**
     * Enemies left to defeat; enemyCountMax is the starting count shown in the rider HUD.
     */
    public int enemyCount = 5;
    public int enemyCountMax = enemyCount;
    /**
     * Set when the rider enemies run out or by script; it draws image 33 and fires triggers of
     * type 6.
     */
    public boolean winShown;

    /**
     * Frames left for script command 4; waiting makes waitTick count them down during gameplay.
     */
    public int waitCounter;
    public boolean waiting;
    private static Random random;

    static {
        // These static defaults exist before any GameScreen is built; the constructor then
        // replaces most of them from config.
        outlineColors = new int[]{0, 25520, 0, 104438};
        frameDelay = 45;
        // Provisional font so getFont never returns null; loadFont replaces it with the configured
        // size, and cjkWidth and fontHeight stay 0 until then.
        font = Font.getFont(0, 0, 0);
        barMax = 255;
        logBuffer = new StringBuffer();
        topScores = new int[]{5000, 4000, 3000, 2000, 1000};
        topNames = new String[]{"ABC", "ABC", "ABC", "ABC", "ABC"};
        nameChars = new char[]{'A', 'A', 'A'};
        // Order matters: code refers to entries by position, so id 2 is sign.png, drawn as soft
        // key and pointer icons, and id 33 is win.png.
        resourcePaths = new String[]{
            "logo.png", "cover.png", "sign.png",
            "mt.png", "qn1.png", "qn2.png", "qn3.png", "qn4.png", "qn5.png", "qn6.png",
            "qn1.ani", "qn2.ani",
            "bq1.png", "bq2.png", "bq3.png",
            "bq1.ani", "bq11.png",
            "bq2.ani", "bq.png",
            "bq.ani", "gl11.png", "gl12.png", "gl13.png",
            "gl1.ani", "gl14.png", "gl2.ani",
            "zxc1.png", "zxc2.png", "zxc1.ani",
            "light.png", "light.ani",
            "boom.png", "boom.ani", "win.png",
            "num1.png", "num2.png", "num3.png", "num4.png",
            "pUi.png", "hit.png", "head.png",
            "coverItem.png", "top.png",
            "e.png", "hiNum.png", "lost.png", "end.png",
            "npc1.png", "npc1.ani", "npc2.png", "npc2.ani", "npc3.png", "npc3.ani",
            "light.png", "boom.png"
        };
        // Same length as resourcePaths, so one id indexes both.
        resourceCache = new Object[resourcePaths.length];
        musicPaths = new String[]{"bgm.mid"};
        musicPlaying = false;
        players = null;
        currentPlayer = null;
        currentMusic = 0;
        // Seeded from the clock, so enemy choices differ between runs.
        random = new Random(System.currentTimeMillis());
    }

    private static int measureWidth(Font f, String s) {
        return f.stringWidth(s);
    }

    /**
     * Sets the drawing font and caches its height and the width of a wide character, which text
     * layout and the menu pointer depend on.
     */
    private static void loadFont(int face, int style, int size) {
        font = Font.getFont(face, style, size);
        cjkWidth = measureWidth(font, "中");
        fontHeight = font.getHeight();
    }

    /**
     * Reads /config.ini by line position, taking the text after the first '=' of each line, so its
     * lines must stay in that order. A missing line throws ArrayIndexOutOfBoundsException and a
     * non-number throws NumberFormatException out of the constructor.
     */
    public GameScreen(Main host) {
        midlet = host;
        setFullScreenMode(true);
        // Players are created before config is read, so audio is built whatever musicEnabled says.
        initAudio();
        String[] config = readLines("/config.ini");
        recordName = valueAfterEquals(config[0]);
        screenWidth = parseIntOrThrow(valueAfterEquals(config[1]));
        screenHeight = parseIntOrThrow(valueAfterEquals(config[2]));
        frameDelay = parseIntOrThrow(valueAfterEquals(config[3]));
        debugMode = parseIntOrThrow(valueAfterEquals(config[4])) == 1;
        soundOn = parseIntOrThrow(valueAfterEquals(config[5])) == 1;
        autoAim = parseIntOrThrow(valueAfterEquals(config[6])) == 1;
        musicEnabled = parseIntOrThrow(valueAfterEquals(config[7])) == 1;
        loopMusic = parseIntOrThrow(valueAfterEquals(config[8])) == 1;
        showTopBar = parseIntOrThrow(valueAfterEquals(config[9])) == 1;
        // The font is loaded before any text layout, since fontHeight is 0 until this call.
        loadFont(0, 0, parseIntOrThrow(valueAfterEquals(config[10])));
        strings = readLines(valueAfterEquals(config[11]));
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        // Scene, object list and script are built only after the screen size and strings are
        // known.
        scene = new TileMap(this);
        actors = new ObjectSpawner(this);
        script = new ScriptRunner(this);
        // The game thread starts before the first changeState, with state still 0, so it may run a
        // logo frame before the loader switches to state 2.
        gameThread = new Thread(this);
        gameThread.start();
        // Enters state 0 through the loader, which preloads logo id 0 before the logo screen
        // shows.
        changeState(0, true, true);
    }

    /**
     * Every screen change passes through here, so prevState always names the screen just left.
     */
    private void setState(int newState) {
        prevState = state;
        state = newState;
    }

    /**
     * Resets the fields the new screen relies on, then with showLoading switches to state 2 and
     * loads for newState; without it the screen changes at once. State 4 returns all game stats to
     * their starting values, and states 10 and 11 stop the current music.
     */
    private void changeState(int newState, boolean withTransition, boolean showLoading) {
        setState(newState);
        transitioning = withTransition;
        switch (newState) {
            case 0:
                titleTimer = 0;
                break;
            case 4:
                score = 0;
                mainMenuIndex = 0;
                attackTimer = 0;
                lives = 3;
                comboCount = 0;
                comboTimer = 0;
                maxActors = 3;
                player = null;
                savedPlayer = null;
                enemyTarget = null;
                attacker = null;
                spawnTimer = 0;
                enemyCount = 5;
                enemyCountMax = enemyCount;
                winShown = false;
                break;
            case 10:
                menuIndex = 0;
                blinkCounter = 0;
                // falls through
            case 11:
                stopMusic(currentMusic);
                break;
            default:
                break;
        }
        // startLoading calls setState(2) right after setState(newState), so prevState becomes
        // newState and state stays 2 until finishLoading.
        if (showLoading) {
            startLoading(newState, newState);
        }
    }

    /**
     * Builds names by appending i + 1 to "t/0": index 0 loads t/01.png and index 12 loads
     * t/013.png.
     */
    public final void loadIntroFrames() {
        introPhase = 0;
        introTimer = 0;
        images = new Image[13];
        for (int i = 0; i < images.length; i++) {
            images[i] = loadImage(new StringBuffer("t/0").append(i + 1).append(".png").toString());
        }
    }

    /**
     * Drops all cached resources before the sound prompt; its paint reloads image 2 on demand.
     */
    private void showSoundPrompt() {
        clearResources();
        changeState(1, false, false);
    }

    /**
     * adjustIndex moves the row with wrap-around over all seven. Only bits 0x20000 or 0x10000 act
     * on it; row 1 continues from save record 1 if it exists, and otherwise or on any exception
     * starts a new game.
     */
    private void handleMainMenuInput(int keys) {
        mainMenuIndex = adjustIndex(keys, 7, 1, mainMenuIndex);
        if ((keys & 0x20000) != 0 || (keys & 0x10000) != 0) {
            switch (mainMenuIndex) {
                case 0:
                    startNewGame();
                    return;
                case 1:
                    try {
                        if (hasRecord(1)) {
                            changeState(15, false, true);
                            return;
                        }
                        startNewGame();
                        return;
                    } catch (Exception e) {
                        logError(e, "load");
                        startNewGame();
                        return;
                    }
                case 2:
                    changeState(5, true, true);
                    return;
                case 3:
                    changeState(6, true, false);
                    return;
                case 4:
                    changeState(7, true, true);
                    return;
                case 5:
                    changeState(8, true, true);
                    return;
                case 6:
                    stopMusic(currentMusic);
                    midlet.quit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Switches to state 2 and starts a loader thread whose work depends on from; paint then
     * animates the bar and calls finishLoading to enter to. The anonymous Runnable starts its own
     * thread from its initializer, so it runs as soon as it is built.
     */
    private void startLoading(int from, int to) {
        setState(2);
        resetInput();
        nextState = to;
        loaderTask = new Runnable() {
            public Thread thread;
            public int loadTarget;
            public boolean scriptFlag;

            {
                // loading is set true before the thread starts, so paint does not read the
                // previous load's false as finished.
                loadTarget = from;
                loadBarValue = 0;
                loadBarStep = 1;
                loading = true;
                start();
            }

            private void start() {
                thread = new Thread(this);
                thread.start();
            }

            // Work per target: preload the images that screen draws, wrap text pages, restore a
            // save, or load intro frames. An exception is logged and leaves loading true, so the
            // bar keeps cycling.
            public final void run() {
                try {
                    if (loadTarget != -1) {
                        switch (loadTarget) {
                            case 0:
                                preload(0);
                                break;
                            case 1:
                                preload(2);
                                break;
                            // Ids 1, 3 and 22 are cover.png, mt.png and gl13.png; savedPlayer is
                            // dropped along with the cache.
                            case 4:
                                clearResources();
                                savedPlayer = null;
                                preload(1);
                                preload(3);
                                preload(22);
                                break;
                            // prepareRankEntry itself sets state 5, so this load leaves state 2 as
                            // soon as it runs, without waiting for the bar.
                            case 5:
                                preload(42);
                                preload(43);
                                preload(44);
                                prepareRankEntry();
                                break;
                            // Wraps strings[25] to the screen width with '^' as forced breaks; the
                            // scroll range allows one extra line, so 10 lines at height 16 give
                            // 176.
                            case 7: {
                                lineHeight = fontHeight();
                                Vector msg = wrapTextVector(strings[25], getFont(), screenWidth, '^');
                                textLines = new String[msg.size()];
                                msg.copyInto(textLines);
                                scrollOffset = 0;
                                visibleHeight = screenHeight - 1;
                                scrollRange = (textLines.length + 1) * fontHeight();
                                break;
                            }
                            case 8: {
                                lineHeight = fontHeight();
                                Vector msg2 = wrapTextVector(strings[26], getFont(), screenWidth, '^');
                                textLines = new String[msg2.size()];
                                msg2.copyInto(textLines);
                                scrollOffset = 0;
                                visibleHeight = screenHeight - 1;
                                scrollRange = (textLines.length + 1) * fontHeight();
                                break;
                            }
                            case 12:
                                clearResources();
                                preload(45);
                                break;
                            case 14:
                                clearResources();
                                preload(46);
                                break;
                            // Restores record 1: script variables are replaced inside readSave,
                            // and the script name, score and lives come back in that order before
                            // the saved script runs and state 3 is chosen. If readSave returns
                            // null, the elementAt call throws and the catch starts a new game
                            // instead.
                            case 15:
                                try {
                                    clearResources();
                                    Vector saved = readSave(1);
                                    saveScriptName = saved.elementAt(0).toString();
                                    score = Integer.parseInt(saved.elementAt(1).toString());
                                    lives = Integer.parseInt(saved.elementAt(2).toString());
                                    script.loadScript(saveScriptName, false);
                                    script.run();
                                    saveScriptName = null;
                                    nextState = 3;
                                    break;
                                } catch (Exception e3) {
                                    startNewGame();
                                    break;
                                }
                            case 18:
                                loadIntroFrames();
                                break;
                            default:
                                break;
                        }
                    } else {
                        // loadTarget -1 means a script load: reset the interpreter, load
                        // scriptName and run it once before gameplay starts.
                        script.reset();
                        script.loadScript(script.scriptName, scriptFlag);
                        script.run();
                    }
                    // Cleared only when the work succeeds; paint then ramps the bar up to barMax.
                    loading = false;
                    Thread.sleep(20L);
                } catch (Exception e5) {
                    logError(e5, "loading");
                }
            }
        };
    }

    /**
     * Runs from paint once the bar is full; music resumes for the new screen.
     */
    private void finishLoading() {
        setState(nextState);
        playMusic(currentMusic);
        loaderTask = null;
        nextState = -1;
    }

    private void resumeFromPause() {
        setState(3);
        playMusic(currentMusic);
    }

    /**
     * adjustIndex wraps over four rows, and 0x40000 resumes at once. Row 1 only flips
     * musicPlaying, with playback following when resumeFromPause calls playMusic; row 2 clears the
     * scene and loads the main menu; row 3 stops music and asks for exit in state 17.
     */
    private void handlePauseInput(int keys) {
        menuIndex = adjustIndex(keys, 4, 1, menuIndex);
        if ((keys & 0x40000) != 0) {
            resumeFromPause();
            return;
        }
        if ((keys & 0x20000) != 0 || (keys & 0x10000) != 0) {
            switch (menuIndex) {
                case 0:
                    resumeFromPause();
                    return;
                case 1:
                    musicPlaying = !musicPlaying;
                    return;
                case 2:
                    resetScene();
                    changeState(4, false, true);
                    return;
                case 3:
                    stopMusic(currentMusic);
                    changeState(17, false, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * In state 17, 0x40000 returns to the pause menu without reloading it and 0x20000 quits
     * through the host.
     */
    private void handleExitConfirmInput(int keys) {
        if ((keys & 0x40000) != 0) {
            setState(10);
            return;
        }
        if ((keys & 0x20000) != 0) {
            midlet.quit();
        }
    }

    /**
     * Rebuilds audio when musicEnabled, since hideNotify released it, then restores the screen
     * saved in pendingState. Music restarts unless that screen is the pause menu or the loader,
     * and the immediate repaint redraws it; with nothing pending it falls back to state 3.
     */
    private void resumeFromHide() {
        if (musicEnabled) {
            initAudio();
            currentPlayer = players[currentMusic];
        }
        if (pendingState != -1) {
            setState(pendingState);
            if (pendingState != 10 && pendingState != 2) {
                playMusic(currentMusic);
                repaint();
                serviceRepaints();
            }
            pendingState = -1;
            return;
        }
        setState(3);
        playMusic(currentMusic);
    }

    /**
     * Clears resources, resets score and actor limit, then queues /start.s on the loader with the
     * loop flag set; music is stopped after the load is queued.
     */
    public final void startNewGame() {
        clearResources();
        score = 0;
        maxActors = 3;
        loadScriptScreen("/start.s", true, false);
        stopMusic(currentMusic);
    }

    private void onBackFromHelp() {
        setState(4);
    }

    private void onBackFromAbout() {
        setState(4);
    }

    /**
     * Per-frame logic: only state 0 counts toward the sound prompt, and only state 3 steps actors,
     * runs the script and counts down script waits. The other screens react to keys or change
     * state from paint.
     */
    private void updateState() {
        switch (state) {
            case 0:
                titleTimer++;
                if (titleTimer >= 40) {
                    showSoundPrompt();
                    return;
                }
                break;
            case 2:
                return;
            case 3:
                updateActors();
                script.run();
                waitTick();
                break;
            case 4:
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                return;
            case 10:
                return;
            case 11:
                return;
            case 12:
                return;
            case 13:
                return;
            case 14:
                return;
            case 15:
                return;
            case 17:
                return;
            default:
                break;
        }
    }

    /**
     * Shows intro frames 0, 1 and 2 in turn, each for four paints, because introSubStep++ > 2 is
     * first true when it was 3.
     */
    private void drawIntroAnim(Graphics g) {
        switch (introStep) {
            case 0:
                g.drawImage(images[0], clipX, clipY, 0);
                if (introSubStep++ > 2) {
                    introStep++;
                    introSubStep = 0;
                    return;
                }
                break;
            case 1:
                g.drawImage(images[1], clipX, clipY, 0);
                if (introSubStep++ > 2) {
                    introStep++;
                    introSubStep = 0;
                    return;
                }
                break;
            case 2:
                g.drawImage(images[2], clipX, clipY, 0);
                if (introSubStep++ > 2) {
                    introStep = 0;
                    introSubStep = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the screen for state and also advances several screens: the loader bar, the save
     * sequence of state 16 and the intro phases change state here, so they move only as fast as
     * paint runs. The script menu and debug text are drawn last, and keyCode is cleared for the
     * next frame.
     */
    public final void paint(Graphics g) {
        // With showTopBar, drawing is shifted 6 px down and bands are drawn over the top and
        // bottom at the end.
        if (showTopBar) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, 6);
            g.translate(0, 6);
        }
        switch (state) {
            // The logo shows rows 0 to 88 of image 0 for the first 20 frames and rows 90 to 219
            // until 40, each centred.
            case 0: {
                drawFullScreen(g, 16777215);
                int logoWidth = imageWidth(0);
                if (titleTimer < 20) {
                    drawImageIdRegion(g, 0, 0, 0, logoWidth, 89, 0, centerX, centerY, 3);
                    break;
                }
                if (titleTimer < 40) {
                    drawImageIdRegion(g, 0, 0, 90, logoWidth, 130, 0, centerX, centerY, 3);
                    break;
                }
                drawImageIdRegion(g, 0, 0, 221, logoWidth, 135, 0, centerX, centerY, 3);
                break;
            }
            // Sound prompt: icon frame 5 centred, with soft key icons for mode 12.
            case 1:
                drawFullScreen(g, 0);
                drawIcon(g, 5, centerX, centerY, 3);
                drawCorners(g, 12, image(2));
                break;
            // Loader screen. The bar is half the screen wide and centred, since screenWidth -
            // barWidth >> 1 parses as (screenWidth - barWidth) >> 1; with width 240 it sits at x
            // 60, and a value of 128 fills 120 * 128 / 255 = 60 px.
            case 2:
                if (!transitioning) {
                    drawFullScreen(g, 0);
                    int barWidth = centerX;
                    int barX = screenWidth - barWidth >> 1;
                    int barY = screenHeight - 10 - 2;
                    g.setColor(16777215);
                    drawCenteredText(g, strings[11], centerX, centerY, 3);
                    drawRect(g, barX - 1, barY - 1, barWidth + 1, 11, 65280, false, 0);
                    drawRect(g, barX, barY, barWidth * loadBarValue / barMax, 10, 1930135, true, 0);
                }
                // While loading, the bar moves 1 per paint and wraps once it passes barMax.
                if (loading) {
                    if (loadBarValue > barMax) {
                        loadBarValue = 0;
                    }
                    loadBarValue++;
                    break;
                }
                // After loading, the step grows each paint: from 0 the increments 2, 3, up to 23
                // pass 255 on the 22nd paint, which clamps the bar and clears loaderTask.
                if (loaderTask != null) {
                    loadBarStep++;
                    loadBarValue += loadBarStep;
                    if (loadBarValue > barMax) {
                        loadBarValue = barMax;
                        loaderTask = null;
                    }
                    break;
                }
                // Only reached on a paint where loading is false and loaderTask is null.
                finishLoading();
                break;
            case 3:
                drawGameScene(g);
                break;
            // Main menu: image 3 holds seven rows stacked vertically, and drawFrame picks the row
            // of mainMenuIndex at y 224.
            case 4: {
                drawFullScreen(g, 16711680);
                drawImageById(g, 1, centerX, centerY, 0, 3);
                int itemWidth = imageWidth(3);
                int itemHeight = imageHeight(3) / 7;
                int itemX = screenWidth - imageWidth(3) >> 1;
                drawFrame(mainMenuIndex, image(3), itemX, 224, 0, g, itemWidth, itemHeight);
                drawCorners(g, 1, image(2));
                break;
            }
            // High scores, with images 42, 43 and 44 as title, letters and digits.
            case 5:
                drawFullScreen(g, 1464650);
                drawRankList(g, image(42), image(43), image(44), 16711680);
                break;
            // Sound toggle screen: the label switches between strings[2] and strings[3] with
            // musicPlaying.
            case 6: {
                drawFullScreen(g, 0);
                drawRoundPanel(g, centerX, centerY, screenWidth, fontHeight + 4, null, outlineColors, true, 8, 8, 3);
                g.setColor(10066329);
                String label = strings[3];
                if (musicPlaying) {
                    g.setColor(16777215);
                    label = strings[2];
                }
                drawCenteredText(g, label, centerX, centerY, 3);
                drawCorners(g, 3, image(2));
                break;
            }
            // Scrolling text. The bar on the right is the screen height times visibleHeight over
            // scrollRange, and its top moves with -scrollOffset over the content height; it
            // appears only when the lines are taller than the screen.
            case 7:
            case 8: {
                drawFullScreen(g, 0);
                int barX = screenWidth;
                int barH = screenHeight * visibleHeight / scrollRange;
                int viewHeight = screenHeight;
                int contentHeight = (textLines.length + 1) * fontHeight;
                g.setColor(16777215);
                for (int i = 0; i < textLines.length; i++) {
                    g.drawString(textLines[i], 0, scrollOffset + i * fontHeight, 0);
                }
                if (textLines.length * fontHeight > viewHeight) {
                    g.setColor(16711680);
                    g.fillRect(barX - 2, 0, 1, viewHeight + 1);
                    g.setColor(16776960);
                    g.fillRect(barX - 2, viewHeight * -scrollOffset / contentHeight, 1, barH);
                }
                g.setClip(0, 0, screenWidth, screenHeight + 20);
                drawCorners(g, 2, image(2));
                // keyCode also scrolls here by one line, each step undone when it would pass the
                // top or the end, and a select value returns to the top.
                int step = fontHeight;
                if (keyCode == 16384) {
                    scrollOffset += step;
                    if (scrollOffset > 0) {
                        scrollOffset -= step;
                    }
                    break;
                }
                if (keyCode == 32768) {
                    scrollOffset -= step;
                    if (Math.abs(scrollOffset) > contentHeight - viewHeight) {
                        scrollOffset += step;
                    }
                    break;
                }
                if (keyCode != 65536 && keyCode != 131072) {
                    break;
                }
                scrollOffset = 0;
                break;
            }
            // Pause menu. When entered from state 3 the screen is not cleared, so whatever was
            // last drawn stays behind the panel. Row 1 shows strings[2] or strings[3] by
            // musicPlaying, and strings[3] gets the dimmer colour through a reference comparison,
            // which matches because the same array element is placed in items.
            case 10: {
                if (prevState != 3) {
                    drawFullScreen(g, 0);
                }
                String[] text = strings;
                String[] items = {text[13], musicPlaying ? text[2] : text[3], text[14], text[15]};
                // (screenHeight - items * fontHeight) >> 1 centres the block of rows; the pointer
                // beside the selected row bobs with blinkCounter % 3.
                int itemTop = screenHeight - items.length * fontHeight >> 1;
                drawRoundPanel(g, centerX, itemTop, screenWidth, items.length * fontHeight + 8, null, outlineColors, true, 8, 8, 17);
                g.setColor(16777215);
                for (int i = 0; i < items.length; i++) {
                    if (items[i] == text[3]) {
                        g.setColor(10066329);
                    } else {
                        g.setColor(16777215);
                    }
                    int textX = screenWidth - measureWidth(font, items[i]) >> 1;
                    drawCenteredText(g, items[i], textX, itemTop + fontHeight * i + 4, 0);
                    if (i == menuIndex) {
                        drawIcon(g, 0, textX - image(2).getHeight() + blinkCounter++ % 3, itemTop - 4 + menuIndex * fontHeight + (fontHeight >> 1), 0);
                    }
                }
                drawCorners(g, 3, image(2));
                break;
            }
            case 11:
                drawFullScreen(g, 0);
                g.setColor(16777215);
                drawCenteredText(g, strings[7], centerX, centerY, 3);
                drawCorners(g, 3, image(2));
                break;
            case 12:
                drawFullScreen(g, 0);
                g.setColor(16777215);
                drawCenteredText(g, strings[16], centerX, centerY, 3);
                drawImageById(g, 45, centerX, centerY, 0, 3);
                drawCorners(g, 3, image(2));
                break;
            case 14:
                drawFullScreen(g, 0);
                drawImageById(g, 46, centerX, centerY, 0, 3);
                break;
            // Save sequence counted in paints: at 0 the text becomes strings[19], at 2 the save is
            // written, and past 30 gameplay resumes and the script wait is released. The panel
            // shows statusText every paint in between.
            case 16:
                if (statusTimer == 0) {
                    statusText = strings[19];
                } else if (statusTimer == 2) {
                    saveProgress();
                } else if (statusTimer > 30) {
                    drawFullScreen(g, 0);
                    statusTimer = 0;
                    setState(3);
                    script.leaveWait();
                }
                statusTimer++;
                drawRoundPanel(g, centerX, centerY, screenWidth, fontHeight + 8, null, outlineColors, true, 8, 8, 3);
                g.setColor(16777215);
                drawCenteredText(g, statusText, centerX, centerY, 3);
                break;
            case 17:
                drawFullScreen(g, 0);
                g.setColor(16777215);
                drawCenteredText(g, strings[15], centerX, centerY, 3);
                drawCorners(g, 9, image(2));
                break;
            // Intro. Phase 0 cycles the first three frames and after 20 paints raises image 3 by 2
            // px per paint up to 80; phase 1 adds images 11 and 12 for about 20 paints; phase 2
            // reveals images 5 to 8 ten paints apart; phase 3 drops image 9 by 3 px and slides
            // image 10 by 4 px per paint, then loads the main menu once image 9 is below the
            // screen.
            case 18:
                drawFullScreen(g, 0);
                switch (introPhase) {
                    case 0:
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                        drawIntroAnim(g);
                        if (introTimer++ >= 20) {
                            g.drawImage(images[3], centerX, clipY + images[3].getHeight() - dropOffset, 17);
                            dropOffset += 2;
                            if (dropOffset >= 80) {
                                dropOffset = 80;
                                if (introTimer > 80) {
                                    introTimer = 0;
                                    introPhase++;
                                }
                            }
                        }
                        break;
                    case 1:
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                        drawIntroAnim(g);
                        g.drawImage(images[3], centerX, clipY + images[3].getHeight() - 80, 17);
                        g.drawImage(images[11], 10, 70, 0);
                        g.drawImage(images[12], screenWidth - images[12].getWidth() - 10, 70, 0);
                        if (introTimer++ >= 20) {
                            introTimer = 0;
                            introPhase++;
                            g.setClip(0, 0, screenWidth, screenHeight + 20);
                            drawFullScreen(g, 16777215);
                        }
                        break;
                    case 2:
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                        g.drawImage(images[4], 0, clipY, 0);
                        if (introTimer++ > 5) {
                            g.drawImage(images[5], 125, 66, 0);
                            if (introTimer > 15) {
                                g.drawImage(images[6], 20, 70, 0);
                            }
                            if (introTimer > 25) {
                                g.drawImage(images[7], 58, 66, 0);
                            }
                            if (introTimer > 35) {
                                g.drawImage(images[8], 84, 70, 0);
                            }
                            if (introTimer > 45) {
                                g.setClip(0, 0, screenWidth, screenHeight + 20);
                                drawFullScreen(g, 16777215);
                                introTimer = 0;
                                introPhase++;
                            }
                        }
                        break;
                    case 3:
                        drawFullScreen(g, 0);
                        g.drawImage(images[9], 0, fallY, 0);
                        fallY += 3;
                        g.drawImage(images[10], scrollX + screenWidth, 137, 0);
                        scrollX -= 4;
                        // changeState sets state 2 at once, so this fires a single time.
                        if (fallY > screenHeight + 20) {
                            changeState(4, false, true);
                        }
                        break;
                    default:
                        break;
                }
                g.setClip(0, 0, screenWidth, screenHeight + 20);
                break;
            default:
                break;
        }
        // Drawn after every screen, so an open script menu and the debug log overlay whatever is
        // below.
        drawMenu(g);
        drawDebugLog(g);
        // Cleared each paint, so states 7 and 8 scroll once per key press.
        keyCode = 0;
        if (showTopBar) {
            g.translate(0, -6);
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight + 20);
            g.fillRect(0, 0, screenWidth, 6);
            g.fillRect(0, screenHeight + 12 - 6, screenWidth, 6);
        }
    }

    /**
     * Frame loop: input, release of an unanswered first press after 500 ms, update, then a
     * synchronous repaint. The sleep pads each frame to frameDelay ms, and a frame that already
     * took longer is not padded; an exception escaping the loop ends the thread.
     */
    public final void run() {
        try {
            while (!stopped) {
                long start = System.currentTimeMillis();
                handleInput();
                if (stopped) {
                    break;
                }
                // Forgets a single press not repeated within 500 ms, so the next press starts a
                // new double-press check.
                if (System.currentTimeMillis() - keyTime > 500L && keyState == 1) {
                    keyState = 0;
                    keyPrevPressed = 0;
                }
                updateState();
                repaint();
                serviceRepaints();
                try {
                    Thread.yield();
                    long end = System.currentTimeMillis();
                    if (end - start < frameDelay) {
                        Thread.sleep(frameDelay - (end - start));
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void commandAction(Command cmd, Displayable d) {
    }

    /**
     * Maps raw key codes and game actions to the bit values the rest of the class tests. Codes 48
     * to 57 are the number keys 0 to 9 and 35 and 42 are '#' and '*'; codes 20, 22 and 21, with 5,
     * 6 and 7 as alternatives, get bits 0x10000, 0x20000 and 0x40000. Number key 5 shares 0x10000,
     * and keys 2, 4, 6 and 8 share bits with UP, LEFT, RIGHT and DOWN; anything else gives 0.
     */
    private final int mapKeyCode(int code) {
        int k = Math.abs(code);
        if (k == 20 || k == 5) {
            return 65536;
        }
        if (k == 22 || k == 6) {
            return 131072;
        }
        if (k == 21 || k == 7) {
            return 262144;
        }
        if (k == 48) {
            return 1;
        }
        if (k == 49) {
            return 2;
        }
        if (k == 50) {
            return 16384;
        }
        if (k == 51) {
            return 8;
        }
        if (k == 52) {
            return 4096;
        }
        if (k == 53) {
            return 65536;
        }
        if (k == 54) {
            return 8192;
        }
        if (k == 55) {
            return 128;
        }
        if (k == 56) {
            return 32768;
        }
        if (k == 57) {
            return 512;
        }
        if (k == 35) {
            return 2048;
        }
        if (k == 42) {
            return 1024;
        }
        // Game actions are checked last, so a number key is always mapped by its code before
        // getGameAction is consulted.
        if (getGameAction(code) == LEFT) {
            return 4096;
        }
        if (getGameAction(code) == RIGHT) {
            return 8192;
        }
        if (getGameAction(code) == UP) {
            return 16384;
        }
        if (getGameAction(code) == DOWN) {
            return 32768;
        }
        return 0;
    }

    /**
     * Handles one frame of input: takes the held bits and new presses, updates the double-press
     * detector, and dispatches the presses by state. A frame with no new press does nothing, so
     * held keys alone never act here. The suspended state 11 is checked first, then an open script
     * menu takes every key, then paused blocks the rest.
     */
    private void handleInput() {
        int down = takePressed();
        int pressed = takeClicked();
        if (pressed == 0) {
            return;
        }
        // First press: remember it and open the 500 ms window.
        if (keyState == 0) {
            keyPrevPressed = pressed;
            keyTime = System.currentTimeMillis();
            keyState++;
        } else if (keyState == 1 && System.currentTimeMillis() - keyTime < 500L) {
            if (keyPrevPressed == pressed) {
                keyHeld = keyPrevPressed;
                keyState = 0;
                keyPrevPressed = 0;
            } else {
                keyPrevPressed = pressed;
                keyTime = System.currentTimeMillis();
                keyHeld = 0;
            }
        }
        // autoAim swaps these two bits during gameplay; pressed then holds only the swapped bit,
        // so other keys pressed in the same frame are dropped.
        if (autoAim && state == 3) {
            if ((pressed & 0x20000) != 0) {
                pressed = 262144;
            } else if ((pressed & 0x40000) != 0) {
                pressed = 131072;
            }
        }
        // Any of the three select or back bits leaves the suspended screen.
        if (state == 11 && ((pressed & 0x20000) != 0 || (pressed & 0x40000) != 0 || (pressed & 0x10000) != 0)) {
            resumeFromHide();
            return;
        }
        if (menuItems != null) {
            handleMenuKey(pressed);
            return;
        }
        if (paused) {
            return;
        }
        switch (state) {
            case 0:
                return;
            case 1:
                // Sound prompt: a select bit turns music on and 0x40000 turns it off, and both
                // continue to the intro.
                if ((pressed & 0x20000) != 0 || (pressed & 0x10000) != 0) {
                    musicPlaying = true;
                    changeState(18, false, true);
                    return;
                } else if ((pressed & 0x40000) != 0) {
                    musicPlaying = false;
                    changeState(18, false, true);
                    return;
                }
                break;
            case 2:
                return;
            case 3:
                // In gameplay 0x20000 opens the pause menu and 0x40000 the suspended screen; any
                // other press goes to the hero together with the held bits.
                if ((pressed & 0x20000) != 0) {
                    changeState(10, false, false);
                    return;
                } else if ((pressed & 0x40000) != 0) {
                    changeState(11, false, false);
                    return;
                }
                handleHeroInput(pressed, down);
                break;
            case 4:
                handleMainMenuInput(pressed);
                return;
            case 5:
                // High score entry reads the last mapped key rather than the press bits.
                handleNameInputKeys(keyCode);
                return;
            case 6:
                // Sound screen: select toggles musicPlaying and 0x40000 returns to the main menu;
                // resumeMusic then starts or stops playback to match.
                if ((pressed & 0x10000) != 0 || (pressed & 0x20000) != 0) {
                    musicPlaying = !musicPlaying;
                    resumeMusic();
                    return;
                } else if ((pressed & 0x40000) != 0) {
                    setState(4);
                    resumeMusic();
                    return;
                }
                break;
            // Help text scrolls by one line; the offset stays at or below 0 and its size at most
            // scrollRange - visibleHeight, each step that would pass either end being undone.
            case 7:
                if ((pressed & 0x40000) != 0) {
                    onBackFromHelp();
                    return;
                } else if ((pressed & 0x4000) != 0 || (pressed & 4) != 0) {
                    scrollOffset += lineHeight;
                    if (scrollOffset > 0) {
                        scrollOffset -= lineHeight;
                        return;
                    }
                } else if ((pressed & 0x8000) != 0 || (pressed & 0x100) != 0) {
                    scrollOffset -= lineHeight;
                    if (Math.abs(scrollOffset) > scrollRange - visibleHeight) {
                        scrollOffset += lineHeight;
                        return;
                    }
                }
                break;
            case 8:
                if ((pressed & 0x40000) != 0) {
                    onBackFromAbout();
                    return;
                } else if ((pressed & 0x4000) != 0 || (pressed & 4) != 0) {
                    scrollOffset += lineHeight;
                    if (scrollOffset > 0) {
                        scrollOffset -= lineHeight;
                        return;
                    }
                } else if ((pressed & 0x8000) != 0 || (pressed & 0x100) != 0) {
                    scrollOffset -= lineHeight;
                    if (Math.abs(scrollOffset) > scrollRange - visibleHeight) {
                        scrollOffset += lineHeight;
                        return;
                    }
                }
                break;
            case 9:
                return;
            case 10:
                handlePauseInput(pressed);
                return;
            case 11:
                if ((pressed & 0x20000) != 0 || (pressed & 0x40000) != 0) {
                    changeState(3, false, false);
                    return;
                }
                break;
            // States 12, 13 and 14 all lead to the high score screen through the loader.
            case 12:
                if ((pressed & 0x20000) != 0 || (pressed & 0x40000) != 0) {
                    changeState(5, false, true);
                    return;
                }
                break;
            case 13:
                if ((pressed & 0x20000) != 0 || (pressed & 0x40000) != 0) {
                    changeState(5, false, true);
                    return;
                }
                break;
            case 14:
                if ((pressed & 0x20000) != 0 || (pressed & 0x40000) != 0) {
                    changeState(5, false, true);
                    return;
                }
                break;
            case 15:
                return;
            case 17:
                handleExitConfirmInput(pressed);
                return;
            // The intro can be skipped to the main menu with a select bit.
            case 18:
                if ((pressed & 0x20000) != 0 || (pressed & 0x10000) != 0) {
                    changeState(4, false, true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the event thread: adds the key to the held and pressed bits and cancels a pending
     * release of the same key, so a quick re-press is not lost.
     */
    public final void keyPressed(int code) {
        int mapped = mapKeyCode(code);
        keyDownBits |= mapped;
        keyReleasedBits &= ~mapped;
        keyPressedBits |= mapped;
        keyCode = mapped;
    }

    /**
     * Records the release for takeReleased; while a double press is active, toggles every released
     * bit in keyHeld, which clears the held key once it is let go.
     */
    public final void keyReleased(int code) {
        int released = mapKeyCode(code);
        keyReleasedBits |= released;
        if (keyHeld != 0) {
            keyHeld ^= keyReleasedBits;
        }
    }

    /**
     * Returns the held bits, then removes the keys released so far; the released bits stay for
     * takeReleased.
     */
    private final int takePressed() {
        int mask = keyDownBits;
        keyDownBits ^= keyReleasedBits;
        return mask;
    }

    /**
     * Read by the movement code, which stops along the axis of each released key; clearing here
     * means each release is handled once.
     */
    private final int takeReleased() {
        int actions = keyReleasedBits;
        keyReleasedBits = 0;
        return actions;
    }

    private final int takeClicked() {
        int pressed = keyPressedBits;
        keyPressedBits = 0;
        return pressed;
    }

    /**
     * Forgets all key state, so keys held across a screen change or load do not act on the next
     * screen.
     */
    private final void resetInput() {
        keyTime = 0L;
        keyState = 0;
        keyPrevPressed = 0;
        keyHeld = 0;
        keyDownBits = 0;
        keyPressedBits = 0;
        keyReleasedBits = 0;
    }

    /**
     * Platform call when the canvas is hidden: music stops, players are released if musicEnabled,
     * and the current screen is kept in pendingState while state 11 shows. Nothing is kept when
     * state 11 is already set or a script menu is open.
     */
    public final void hideNotify() {
        stopMusic(currentMusic);
        if (musicEnabled) {
            stopAllAudio();
        }
        if (state != 11 && menuItems == null) {
            pendingState = state;
            setState(11);
        }
    }

    /**
     * Prints the error and, in debug mode, appends "[context]^error^" to logBuffer so drawDebugLog
     * shows it on two lines.
     */
    public static void logError(Exception exc, String context) {
        exc.printStackTrace();
        System.out.println(new StringBuffer("!-------------\n").append(context).toString());
        System.out.println(context);
        System.out.println("--------------");
        if (debugMode) {
            logBuffer.append(new StringBuffer("[").append(context).append("]^").append(exc.toString()).append("^").toString());
        }
    }

    /**
     * Drawn over every screen in debug mode, wrapped to the screen width at each '^'.
     */
    private void drawDebugLog(Graphics g) {
        if (debugMode) {
            drawWrappedText(logBuffer.toString(), 0, 0, 0, g, 16711680, screenWidth, '^');
        }
    }

    private static void debugLog(String msg) {
        if (debugMode) {
            System.out.println(msg);
        }
    }

    /**
     * Opens a resource through getResourceAsStream on the String class; most callers here prefix
     * the path with '/'.
     */
    public static DataInputStream openResource(String path) {
        debugLog(new StringBuffer("openStream ").append(path).toString());
        return new DataInputStream("QN".getClass().getResourceAsStream(path));
    }

    /**
     * Closes quietly and requests a garbage collection; errors are ignored.
     */
    public static void closeStream(DataInputStream stream) {
        try {
            stream.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Reads a text resource as big-endian UTF-16 chars after skipping its first two bytes,
     * splitting at '\n' and dropping the character before each, so every line must end with a
     * two-character break such as CR LF. Reading ends when readChar throws at end of stream, which
     * the catch absorbs, and a final unterminated line is kept. A blank line leaves the buffer
     * empty, so deleteCharAt(-1) throws and reading stops there.
     */
    private static String[] readLines(String path) {
        StringBuffer buffer = new StringBuffer();
        ObjectList list = new ObjectList();
        DataInputStream input = openResource(path);
        try {
            input.skip(2L);
            char c;
            while ((c = input.readChar()) != -1) {
                if (c == '\n') {
                    buffer.deleteCharAt(buffer.length() - 1);
                    list.add(buffer.toString());
                    buffer.delete(0, buffer.length());
                    continue;
                }
                buffer.append(c);
            }
        } catch (Exception e) {
        } finally {
            closeStream(input);
        }
        if (buffer.length() > 0) {
            list.add(buffer.toString());
        }
        String[] lines = new String[list.size];
        list.copyInto(lines);
        return lines;
    }

    /**
     * Returns the text after the first '='; with no '=' indexOf gives -1 and the whole string
     * comes back.
     */
    private static String valueAfterEquals(String entry) {
        return entry.substring(entry.indexOf("=") + 1);
    }

    /**
     * Integer.parseInt throws NumberFormatException itself, which passes straight through; the
     * catch only rewraps a ClassCastException.
     */
    private static int parseIntOrThrow(String text) {
        try {
            return Integer.parseInt(text);
        } catch (ClassCastException ex) {
            throw new NumberFormatException("NumberIllegalFormat");
        }
    }

    /**
     * Fills the game area, screenWidth by screenHeight, from the current origin.
     */
    private static void drawFullScreen(Graphics g, int color) {
        drawRect(g, 0, 0, screenWidth, screenHeight, color, true, 0);
    }

    /**
     * Icon sheet id 2 is six equal frames in one row, each the full image height.
     */
    private void drawIcon(Graphics g, int frame, int x, int y, int anchor) {
        Image icons = image(2);
        int frameWidth = icons.getWidth() / 6;
        drawFrame(frame, icons, x, y, anchor, g, frameWidth, icons.getHeight());
    }

    /**
     * Draws two soft key icons at the bottom corners, and soundOn swaps which side each goes.
     * Tiles are square, their width taken from the image height, and mode packs two frame numbers
     * into one int.
     */
    private void drawCorners(Graphics g, int mode, Image image) {
        int iconW = image.getHeight();
        int iconH = image.getHeight();
        int leftX = soundOn ? screenWidth - iconW - 1 : 1;
        int rightX = soundOn ? 1 : screenWidth - iconW - 1;
        int bottomY = screenHeight - iconH - 2;
        // high half: left soft key frame, low half: right soft key frame
        int frames = -1;
        // Examples: mode 3 gives 65538, which is 0x10002, so left frame 1 and right frame 2; mode
        // 2 gives -65534, whose >> 16 is -1, so only the right frame 2 shows; modes 0 and 1 give
        // 0x1FFFF, left frame 1 and a right half that casts to -1. Unknown modes keep -1 and draw
        // nothing.
        switch (mode) {
            case 0:
            case 1:
                frames = 131071;
                break;
            case 2:
                frames = -65534;
                break;
            case 3:
                frames = 65538;
                break;
            case 4:
                frames = 262143;
                break;
            case 8:
                frames = -65532;
                break;
            case 9:
                frames = 65540;
                break;
            case 12:
                frames = 196612;
                break;
            default:
                break;
        }
        drawFrame(frames >> 16, image, leftX, bottomY, 0, g, iconW, iconH);
        // The cast to short sign-extends 0xFFFF to -1, which drawFrame skips.
        drawFrame((short) (frames & 0xffff), image, rightX, bottomY, 0, g, iconW, iconH);
    }

    /**
     * Returns how many lines were drawn: text wider than maxWidth is wrapped with wrapTextVector
     * and drawn one fontHeight apart, otherwise it is one line. An empty wrap result draws nothing
     * and returns 0.
     */
    private int drawWrappedText(String text, int x, int y, int anchor, Graphics g, int color, int maxWidth, char splitChar) {
        if (font.stringWidth(text) > maxWidth) {
            Vector segments = wrapTextVector(text, font, maxWidth, splitChar);
            if (segments.isEmpty()) {
                return 0;
            }
            int count = segments.size();
            g.setColor(color);
            for (int i = 0; i < count; i++) {
                drawCenteredText(g, segments.elementAt(i).toString(), x, y + i * fontHeight, anchor);
            }
            return count;
        }
        g.setColor(color);
        drawCenteredText(g, text, x, y, anchor);
        return 1;
    }

    /**
     * Draws value with one image tile per character: digits use tiles 0 to 9, letters 0 to 25 in
     * either case, '/' tile 10, ':' tile 11 and '.' tile 36, and other characters leave a gap. The
     * text is left-padded with zeros to pad characters, and a null image falls back to plain text.
     * Example: "3/" padded to 3 becomes "03/" and draws tiles 0, 3 and 10.
     */
    private void drawDigits(Graphics g, Image img, String value, int baseX, int baseY, int align, int tile, int tileH, int gap, int pad) {
        int step = tile + gap;
        StringBuffer digits = new StringBuffer();
        digits.append(value);
        if (digits.length() < pad) {
            for (int i = digits.length(); i < pad; i++) {
                digits.insert(0, "0");
            }
        }
        // Alignment uses the full padded width, each character taking tile + gap pixels.
        int[] offs = anchorOffset(align, digits.length() * step, tileH);
        if (img == null) {
            g.setColor(16711680);
            drawCenteredText(g, value, baseX + offs[0], baseY + offs[1], 0);
            return;
        }
        for (int i = 0; i < digits.length(); i++) {
            int ch = digits.charAt(i);
            if (ch > 47 && ch < 58) {
                ch -= 48;
                drawImageRegion(g, img, tile * ch, 0, tile, tileH, 0, baseX + i * step + offs[0], baseY + offs[1], 0);
            } else {
                if ((ch > 64 && ch < 91) || (ch > 96 && ch < 123)) {
                    if (ch > 96 && ch < 123) {
                        ch -= 97;
                    } else {
                        ch -= 65;
                    }
                    drawImageRegion(g, img, tile * ch, 0, tile, tileH, 0, baseX + i * step + offs[0], baseY + offs[1], 0);
                }
                // After the letter branch ch is at most 25, so these checks match only the raw
                // codes of '.', ':' and '/'.
                if (ch == 46) {
                    drawImageRegion(g, img, tile * 36, 0, tile, tileH, 0, baseX + i * step + offs[0], baseY + offs[1], 0);
                }
                if (ch == 58) {
                    drawImageRegion(g, img, tile * 11, 0, tile, tileH, 0, baseX + i * step + offs[0], baseY + offs[1], 0);
                }
                if (ch == 47) {
                    drawImageRegion(g, img, tile * 10, 0, tile, tileH, 0, baseX + i * step + offs[0], baseY + offs[1], 0);
                }
            }
        }
    }

    /**
     * Applies align itself, then draws with anchor 0, which MIDP treats as top-left; align takes
     * the same values as Graphics anchors.
     */
    private static void drawCenteredText(Graphics g, String text, int x, int y, int align) {
        int[] offs = anchorOffset(align, measureWidth(font, text), fontHeight);
        g.drawString(text, x + offs[0], y + offs[1], 0);
    }

    /**
     * Turns align into a top-left corner before drawing, as drawCenteredText does.
     */
    private static void drawRect(Graphics g, int x, int y, int w, int h, int color, boolean fill, int align) {
        g.setColor(color);
        int[] offs = anchorOffset(align, w, h);
        if (fill) {
            g.fillRect(x + offs[0], y + offs[1], w, h);
            return;
        }
        g.drawRect(x + offs[0], y + offs[1], w, h);
    }

    /**
     * Fills the inside with the last colour inset by 2 px, then draws one rounded ring per
     * remaining colour, each 1 px further in; outlineColors thus gives three rings and a fill.
     * With an image, four corner tiles of sideW by topH come from its first row.
     */
    private static void drawRoundPanel(Graphics g, int x, int y, int w, int h, Image img, int[] colors, boolean fill, int sideW, int topH, int align) {
        int[] offs = anchorOffset(align, w, h);
        if (fill) {
            g.setColor(colors[colors.length - 1]);
            g.fillRect(x + 2 + offs[0], y + 2 + offs[1], w - 2 - 1, h - 2 - 1);
        }
        if (img == null) {
            for (int i = 0; i < colors.length - 1; i++) {
                g.setColor(colors[i]);
                g.drawRoundRect(x + i + offs[0], y + i + offs[1], w - (i * 2 + 1), h - (i * 2 + 1), 5, 5);
            }
            return;
        }
        for (int i = 0; i < colors.length - 1; i++) {
            g.setColor(colors[i]);
            g.drawRoundRect(x + i + offs[0], y + i + offs[1], w - (i * 2 + 1), h - (i * 2 + 1), 5, 5);
        }
        drawImageRegion(g, img, 0, 0, sideW, topH, 0, x + offs[0], y + offs[1], 0);
        drawImageRegion(g, img, sideW, 0, sideW, topH, 0, x + w - sideW + offs[0], y + offs[1], 0);
        drawImageRegion(g, img, sideW * 2, 0, sideW, topH, 0, x + offs[0], y + h - sideW + offs[1], 0);
        drawImageRegion(g, img, sideW * 3, 0, sideW, topH, 0, x + w - sideW + offs[0], y + h - topH + offs[1], 0);
    }

    /**
     * Draws one animation frame. Each group of four shorts in the frame is module index, flags, x
     * offset and y offset, and each module is five shorts: slot in spriteIds, source x, y, width
     * and height. Flag bits 1 and 2 mirror one piece, while flipX and flipY mirror the whole frame
     * by negating offsets. A mirrored piece is shifted back by its size: offset 5 with width 20
     * covers x+5 to x+25, and flipped it covers x-25 to x-5. Images are read straight from
     * resourceCache, so they must already be loaded.
     */
    private static void drawSpriteFrame(int[] spriteIds, Graphics g, int x, int y, int frameIndex, boolean flipX, boolean flipY) {
        Data data = loadSpriteData(spriteIds);
        short[] frame = data.frames[frameIndex];
        short[] modules = data.modules;
        int length = frame.length;
        for (int i = 0; i < length; i += 4) {
            // Masked to 16 bits so module indexes above 32767 stay positive.
            int mod = (frame[i] & 0xffff) * 5;
            int attach = frame[i + 1] & 0xff;
            int imgId = spriteIds[modules[mod]];
            short u = modules[mod + 1];
            short v = modules[mod + 2];
            short rw = modules[mod + 3];
            short rh = modules[mod + 4];
            boolean mirrorX = flipX ^ (attach & 1) != 0;
            boolean mirrorY = flipY ^ (attach & 2) != 0;
            int drawX;
            if (flipX) {
                drawX = x - frame[i + 2];
            } else {
                drawX = x + frame[i + 2];
            }
            int drawY;
            if (flipY) {
                drawY = y - frame[i + 3];
            } else {
                drawY = y + frame[i + 3];
            }
            drawX -= mirrorX ? rw : 0;
            drawY -= mirrorY ? rh : 0;
            // Internal transform codes: 1 mirrors across, 2 mirrors vertically, 3 does both;
            // drawImageRegion converts them to MIDP values.
            int transform;
            if (!mirrorX && !mirrorY) {
                transform = 0;
            } else if (mirrorX && !mirrorY) {
                transform = 1;
            } else if (!mirrorX && mirrorY) {
                transform = 2;
            } else {
                transform = 3;
            }
            drawImageRegion(g, (Image) resourceCache[imgId], u, v, rw, rh, transform, drawX, drawY, 0);
        }
    }

    /**
     * The last id of a sprite's list is its .ani data and the others are its images; the entry is
     * read straight from the cache, so it must already be loaded.
     */
    public static Data loadSpriteData(int[] spriteIds) {
        return (Data) resourceCache[spriteIds[spriteIds.length - 1]];
    }

    /**
     * Animation advances as a side effect of drawing, so animFinished changes once per paint of a
     * visible sprite; hidden sprites, fixed frames and paused animations do not advance.
     */
    private void drawSprite(Graphics g, Sprite se, int x, int y, boolean frozen, boolean flipX, boolean flipY) {
        if (!se.hidden) {
            drawSpriteFrame(se.resourceIds, g, x, y, se.fixedFrame != -1 ? se.fixedFrame : se.animState[0], flipX, flipY);
            if (!frozen && se.fixedFrame == -1 && !se.animPaused) {
                se.animFinished = advanceAnim(se);
            }
        }
    }

    /**
     * Hit when source's attack box overlaps target's body box and their floor lines are within
     * target.depth of each other, with boxes offset by posX and posY. Sprites without boxes,
     * hidden sprites and any exception all count as a miss.
     */
    private static boolean checkCollision(Sprite source, Sprite target) {
        try {
            if (source.data.hitBoxes == null || target.data.hurtBoxes == null) {
                return false;
            }
            if (source.hidden || target.hidden) {
                return false;
            }
            boolean sameDepth = Math.abs(source.floorY - target.floorY) <= target.depth;
            int ax1 = source.getHitBox(0) + source.posX;
            int ay1 = source.getHitBox(1) + source.posY;
            int ax2 = source.getHitBox(2) + source.posX;
            int ay2 = source.getHitBox(3) + source.posY;
            int bx1 = target.getHurtBox(0) + target.posX;
            int by1 = target.getHurtBox(1) + target.posY;
            int bx2 = target.getHurtBox(2) + target.posX;
            int by2 = target.getHurtBox(3) + target.posY;
            if (sameDepth && rectsOverlap(ax1, ay1, ax2, ay2, bx1, by1, bx2, by2)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Takes corners, not sizes, and each test needs more than one pixel of overlap: a box from 0
     * to 10 against one from 8 to 20 hits, against one from 9 to 20 it does not. A box whose two
     * corners coincide never hits.
     */
    private static boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        if (bx1 + 1 > ax2 - 1) return false;
        if (ax1 + 1 > bx2 - 1) return false;
        if (by1 + 1 > ay2 - 1) return false;
        if (ay1 + 1 > by2 - 1) return false;
        if (ax1 == ax2 && ay1 == ay2) return false;
        if (bx1 == bx2 && by1 == by2) return false;
        return true;
    }

    /**
     * Both rectangles are given as left, top, right and bottom, whatever the parameter names say;
     * edges that only touch do not intersect.
     */
    private static boolean rectsIntersect(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return bx < aw && by < ah && bw > ax && bh > ay;
    }

    /**
     * Animation rows are pairs of frame id and duration; this returns the frame id of step
     * frameIdx as an unsigned byte.
     */
    private static int getFrameEntry(Data data, int animIdx, int frameIdx) {
        return data.animations[animIdx][frameIdx << 1] & 0xff;
    }

    /**
     * Passes loopFrame -1, so these animations wrap to their first step.
     */
    public static void setAnim(Sprite sprite, int animIdx, int dir, boolean force) {
        setAnimState(sprite, animIdx, -1, dir, force);
    }

    /**
     * Restarts the animation when force is set or it differs from the current one: step and tick
     * go to 0, the fixed frame is cleared and the direction stored, and the later loopFrame
     * assignment is the one that stays. Returns the finished flag, which is false after a restart.
     */
    private static boolean setAnimState(Sprite sprite, int animIdx, int loopFrame, int dir, boolean force) {
        Data data = loadSpriteData(sprite.resourceIds);
        if (force | animIdx != sprite.animState[1]) {
            sprite.animState[1] = animIdx;
            sprite.animState[2] = 0;
            sprite.animState[3] = 0;
            sprite.animState[0] = getFrameEntry(data, sprite.animState[1], sprite.animState[2]);
            sprite.animFinished = false;
            sprite.fixedFrame = -1;
            sprite.loopFrame = sprite.animState[1];
            sprite.faceDir = dir;
            sprite.loopFrame = (byte) loopFrame;
        }
        return sprite.animFinished;
    }

    /**
     * Counts one tick; when the tick reaches the step's duration the step advances and the tick
     * resets. Past the last step it wraps to loopFrame, or 0 when that is -1, and returns true for
     * that one call. Example: durations 2 and 3 change frame after 2 and then 3 ticks, returning
     * true on the fifth tick.
     */
    private static boolean advanceAnim(Sprite sprite) {
        boolean finished = false;
        Data data = loadSpriteData(sprite.resourceIds);
        sprite.animState[3]++;
        if (sprite.animState[3] < data.animations[sprite.animState[1]][(sprite.animState[2] << 1) + 1]) {
            return false;
        }
        sprite.animState[2]++;
        if (sprite.animState[2] > data.animLengths[sprite.animState[1]] - 1) {
            sprite.animState[2] = sprite.loopFrame != -1 ? sprite.loopFrame : 0;
            finished = true;
        }
        sprite.animState[0] = getFrameEntry(data, sprite.animState[1], sprite.animState[2]);
        sprite.animState[3] = 0;
        return finished;
    }

    private static void drawImageAt(Graphics g, Image img, int x, int y, int trans, int anchor) {
        drawImageRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), trans, x, y, anchor);
    }

    private static void drawImageById(Graphics g, int resId, int x, int y, int trans, int anchor) {
        drawImageAt(g, image(resId), x, y, trans, anchor);
    }

    /**
     * Frames are numbered row by row across the sheet, and -1 draws nothing. Example: a 60 px wide
     * sheet with 20 px tiles has 3 columns, so frame 4 is column 1, row 1.
     */
    private static void drawFrame(int frameIdx, Image img, int x, int y, int anchor, Graphics g, int tileW, int tileH) {
        if (frameIdx == -1) {
            return;
        }
        int cols = img.getWidth() / tileW;
        drawImageRegion(g, img, frameIdx % cols * tileW, frameIdx / cols * tileH, tileW, tileH, 0, x, y, anchor);
    }

    private static void drawImageIdRegion(Graphics g, int resId, int srcX, int srcY, int w, int h, int trans, int x, int y, int anchor) {
        drawImageRegion(g, image(resId), srcX, srcY, w, h, trans, x, y, anchor);
    }

    /**
     * Without a transform the region is drawn by clipping to the target rectangle and drawing the
     * whole image shifted, after which the clip is reset to a screen-plus-20 area. With one it
     * uses drawRegion and passes anchor through unchanged; codes 1 and 2 are swapped because
     * MIDP's TRANS_MIRROR is 2 and TRANS_MIRROR_ROT180 is 1, while 3 is TRANS_ROT180, which flips
     * both ways. Exceptions from drawRegion are ignored, leaving nothing drawn.
     */
    public static void drawImageRegion(Graphics g, Image img, int refX, int refY, int refW, int refH, int trans, int gX, int gY, int anchor) {
        if (trans == 0) {
            int[] offs = anchorOffset(anchor, refW, refH);
            g.setClip(gX + offs[0], gY + offs[1], refW, refH);
            g.drawImage(img, gX - refX + offs[0], gY - refY + offs[1], 0);
            g.setClip(0, 0, screenWidth + 20, screenHeight + 20);
            return;
        }
        if (trans == 2) {
            trans = 1;
        } else if (trans == 1) {
            trans = 2;
        }
        try {
            g.drawRegion(img, refX, refY, refW, refH, trans, gX, gY, anchor);
        } catch (Exception ex) {
        }
    }

    /**
     * Turns an anchor into the offset from the anchor point to the top-left corner. The values are
     * MIDP Graphics anchors: 3 is HCENTER|VCENTER, 6 VCENTER|LEFT, 10 VCENTER|RIGHT, 17
     * HCENTER|TOP, 24 RIGHT|TOP, 33 HCENTER|BOTTOM, 36 LEFT|BOTTOM and 40 RIGHT|BOTTOM, and any
     * other value counts as top-left. Example: anchor 3 with 40 by 20 returns {-20, -10}.
     */
    private static int[] anchorOffset(int anchor, int w, int h) {
        int halfW = 0;
        int halfH = 0;
        switch (anchor) {
            case 3:
                halfW = w >> 1;
                halfH = h >> 1;
                break;
            case 6:
                halfH = h >> 1;
                break;
            case 10:
                halfW = w;
                halfH = h >> 1;
                break;
            case 17:
                halfW = w >> 1;
                break;
            case 24:
                halfW = w;
                break;
            case 33:
                halfW = w >> 1;
                halfH = h;
                break;
            case 36:
                halfH = h;
                break;
            case 40:
                halfW = w;
                halfH = h;
                break;
            default:
                break;
        }
        return new int[]{-halfW, -halfH};
    }

    /**
     * Reloads the stored table, finds the first row the score strictly beats, and shifts that row
     * and those below it down one, dropping the last. Example: with 5000 down to 1000 and a score
     * of 3500, 3000 and 2000 move to rows 3 and 4, 1000 is dropped and 3500 takes row 2. The name
     * of that row is written when the entry is confirmed, and the method ends by setting state 5.
     */
    public final void prepareRankEntry() {
        newScoreRank = -1;
        loadScores();
        for (int i = 0; i < topScores.length; i++) {
            if (score > topScores[i]) {
                enteringName = true;
                newScoreRank = i;
                break;
            }
        }
        if (enteringName) {
            nameCursor = 0;
            for (int i = topScores.length - 1; i > newScoreRank; i--) {
                int tmp = topScores[i];
                topScores[i] = topScores[i - 1];
                topScores[i - 1] = tmp;
                String tmpName = topNames[i];
                topNames[i] = topNames[i - 1];
                topNames[i - 1] = tmpName;
            }
            topScores[newScoreRank] = score;
        }
        setState(5);
    }

    /**
     * Draws the table with images when given, letters from a 26-tile strip and scores from a
     * 10-tile strip, otherwise with the font. The row being entered shows nameChars and skips the
     * cursor letter whenever frameCounter % 3 is 0, so it blinks; frameCounter only advances while
     * that cursor letter is drawn.
     */
    private void drawRankList(Graphics g, Image title, Image letters, Image digits, int textColor) {
        g.setFont(font);
        g.setColor(textColor);
        if (title != null) {
            drawImageAt(g, title, centerX, title.getHeight(), 0, 3);
        } else {
            drawCenteredText(g, strings[1], centerX, 4, 17);
        }
        // Names start left of the quarter width by the name's width; scores start three digit
        // widths left of the three-quarter width; rows share the height below y 40.
        int startX = screenWidth / 4 - font.charWidth('A') * nameChars.length;
        int rowH = (screenHeight - 40) / topNames.length;
        int scoreX = screenWidth / 4 * 3 - font.charWidth('0') * 6 / 2;
        int scoreRowH = rowH;
        for (byte i = 0; i < topNames.length; i++) {
            if (i == newScoreRank) {
                for (byte j = 0; j < topNames[i].length(); j++) {
                    if (letters != null) {
                        int charW = letters.getWidth() / 26;
                        int charH = letters.getHeight();
                        int x = startX + j * charW;
                        int y = 40 + rowH * i;
                        if (nameCursor != j || frameCounter++ % 3 != 0) {
                            drawDigits(g, letters, new StringBuffer().append(nameChars[j]).toString(), x, y, 0, charW, charH, 1, -1);
                        }
                    } else if (nameCursor != j || frameCounter++ % 3 != 0) {
                        g.drawChar(nameChars[j], startX + j * font.charWidth('A') * 2, 40 + rowH * i, 20);
                    }
                }
            } else {
                for (byte j = 0; j < topNames[i].length(); j++) {
                    if (letters != null) {
                        int charW = letters.getWidth() / 26;
                        int charH = letters.getHeight();
                        drawDigits(g, letters, new StringBuffer().append(topNames[i].charAt(j)).toString(), startX + charH * j, 40 + rowH * i, 0, charW, charH, 2, -1);
                    } else {
                        g.drawChar(topNames[i].charAt(j), startX + j * font.charWidth('A') * 2, 40 + rowH * i, 20);
                    }
                }
            }
            if (digits != null) {
                int scoreCharW = digits.getWidth() / 10;
                int scoreCharH = digits.getHeight();
                drawDigits(g, digits, new StringBuffer().append(topScores[i]).toString(), scoreX, 40 + scoreRowH * i, 0, scoreCharW, scoreCharH, 1, -1);
            } else {
                drawCenteredText(g, new StringBuffer().append(topScores[i]).toString(), scoreX, 40 + scoreRowH * i, 20);
            }
        }
    }

    /**
     * Edits the name with mapped key values: 16384 steps the letter back and 32768 forward,
     * wrapping between 'A' and 'Z', and 4096 and 8192 move the cursor within the name. A select
     * value stores name and score when an entry is pending, saves the table, clears the score and
     * loads the main menu.
     */
    private void handleNameInputKeys(int keyPressed) {
        switch (keyPressed) {
            case 50:
            case 16384:
                if (nameChars[nameCursor] == 'A') {
                    nameChars[nameCursor] = 'Z';
                    return;
                }
                nameChars[nameCursor]--;
                return;
            case 52:
            case 4096:
                if (nameCursor > 0) {
                    nameCursor--;
                    return;
                }
                break;
            case 53:
            case 65536:
            case 131072:
            case 262144:
                if (enteringName) {
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < nameChars.length; i++) {
                        sb.append(nameChars[i]);
                    }
                    topNames[newScoreRank] = new String(sb);
                    topScores[newScoreRank] = score;
                    score = 0;
                    saveScores();
                    enteringName = false;
                } else {
                    enteringName = false;
                    score = 0;
                }
                changeState(4, true, true);
                resumeMusic();
                return;
            case 54:
            case 8192:
                if (nameCursor < nameChars.length - 1) {
                    nameCursor++;
                    return;
                }
                break;
            case 56:
            case 32768:
                if (nameChars[nameCursor] == 'Z') {
                    nameChars[nameCursor] = 'A';
                    return;
                }
                nameChars[nameCursor]++;
                break;
            default:
                break;
        }
    }

    /**
     * Record 1 of the scores store holds five ints followed by five UTF names; it is replaced when
     * present and added otherwise. Failures are silent and leave the stored table as it was.
     */
    private void saveScores() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        try {
            RecordStore store = RecordStore.openRecordStore(recordName.concat("Top"), true);
            for (int i = 0; i < topScores.length; i++) {
                data.writeInt(topScores[i]);
            }
            for (int i = 0; i < topNames.length; i++) {
                data.writeUTF(topNames[i]);
            }
            if (store.getNumRecords() > 0) {
                store.setRecord(1, out.toByteArray(), 0, out.toByteArray().length);
            } else {
                store.addRecord(out.toByteArray(), 0, out.toByteArray().length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the layout saveScores writes, creating the store if needed; on a fresh store
     * getRecord(1) throws and the current table stays.
     */
    private void loadScores() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordName.concat("Top"), true);
            byte[] record = store.getRecord(1);
            ByteArrayInputStream in = new ByteArrayInputStream(record);
            DataInputStream data = new DataInputStream(in);
            for (int i = 0; i < topScores.length; i++) {
                topScores[i] = data.readInt();
            }
            for (int i = 0; i < topNames.length; i++) {
                topNames[i] = data.readUTF();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private static int imageWidth(int id) {
        return ((Image) getResource(id)).getWidth();
    }

    private static int imageHeight(int id) {
        return ((Image) getResource(id)).getHeight();
    }

    private static Image image(int id) {
        return (Image) getResource(id);
    }

    /**
     * Loads a resource on first use by file extension: png as an image, ani as sprite data, pnc as
     * a recoloured png, txt as lines. A pnc file lists hexadecimal colours one per line, old and
     * new in turn, with the png name on its last line. Other extensions leave the entry null.
     */
    private static Object getResource(int id) {
        String path = resourcePaths[id];
        if (resourceCache[id] == null) {
            if (path.toLowerCase().endsWith("png")) {
                resourceCache[id] = loadImage(path);
            } else if (path.toLowerCase().endsWith("ani")) {
                resourceCache[id] = loadAni(path);
            } else if (path.toLowerCase().endsWith("pnc")) {
                String[] lines = readLines("/".concat(path));
                String fileName = lines[lines.length - 1];
                int[] indices = new int[lines.length - 1];
                for (int i = 0; i < indices.length; i++) {
                    indices[i] = Integer.parseInt(lines[i].trim(), 16);
                }
                resourceCache[id] = loadPngWithPalette(fileName, indices);
            } else if (path.toLowerCase().endsWith("txt")) {
                resourceCache[id] = readLines("/".concat(path));
            }
        }
        return resourceCache[id];
    }

    /**
     * Loads each id in turn; ids already cached are returned as they are.
     */
    public static void preloadAll(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            getResource(ids[i]);
        }
    }

    public static void preload(int id) {
        getResource(id);
    }

    /**
     * Drops every cached resource; getResource reloads on demand, but code that reads
     * resourceCache directly, such as sprite drawing, needs its entries loaded again first.
     */
    public static void clearResources() {
        for (int i = 0; i < resourceCache.length; i++) {
            resourceCache[i] = null;
        }
        System.gc();
    }

    /**
     * Returns null after logging when the image cannot be read.
     */
    public static Image loadImage(String path) {
        try {
            debugLog(new StringBuffer("/").append(path).append(" open").toString());
            return Image.createImage(new StringBuffer("/").append(path).toString());
        } catch (IOException e) {
            logError(e, new StringBuffer("fileName ").append(path).toString());
            return null;
        }
    }

    /**
     * Reads the png bytes, rewrites matching palette colours in place, then decodes the result.
     */
    private static Image loadPngWithPalette(String path, int[] colorPairs) {
        byte[] png = readBytes(path);
        recolorPng(png, colorPairs);
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Returns the whole resource as bytes, or null after logging on any failure.
     */
    private static byte[] readBytes(String path) {
        try {
            DataInputStream in = openResource(new StringBuffer("/").append(path).toString());
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                buffer.write(b);
            }
            in.close();
            return buffer.toByteArray();
        } catch (Exception e) {
            logError(e, "");
            logError(e, new StringBuffer("no").append(path).toString());
            return null;
        }
    }

    // Replaces palette colours (pairs of old/new RGB) in the PLTE chunk and rewrites its CRC.
    private static void recolorPng(byte[] png, int[] colorMap) {
        if (png == null || colorMap == null) {
            return;
        }
        // Chunks start after the 8-byte signature; each is length, type, data and CRC, so the walk
        // steps 8 + length + 4 bytes until the type is PLTE.
        int index = 8;
        while (png[index + 4] != 80 || png[index + 5] != 76 || png[index + 6] != 84 || png[index + 7] != 69) {
            index += 8 + readPngInt(png, index) + 4;
        }
        int paletteLen = readPngInt(png, index);
        int entries = paletteLen / 3;
        int dataStart = index + 8;
        int crcPos = index + 8 + paletteLen;
        int pos = dataStart;
        // Each 3-byte palette entry is compared with every old colour in turn; the first match
        // takes its new colour and the rest are skipped, so an entry changes at most once.
        for (int i = 0; i < entries; i++) {
            for (int j = 0; j < colorMap.length >> 1; j++) {
                int oldIdx = j << 1;
                byte oldR = (byte) (colorMap[oldIdx] >> 16 & 0xff);
                byte oldG = (byte) (colorMap[oldIdx] >> 8 & 0xff);
                byte oldB = (byte) (colorMap[oldIdx] & 0xff);
                byte r = png[pos];
                byte g = png[pos + 1];
                byte b = png[pos + 2];
                if (oldR == r && oldG == g && oldB == b) {
                    int newIdx = oldIdx + 1;
                    png[pos] = (byte) (colorMap[newIdx] >> 16 & 0xff);
                    png[pos + 1] = (byte) (colorMap[newIdx] >> 8 & 0xff);
                    png[pos + 2] = (byte) (colorMap[newIdx] & 0xff);
                    break;
                }
            }
            pos += 3;
        }
        // The CRC covers chunk type and data, so it starts 4 bytes before the data and spans
        // entries * 3 + 4 bytes.
        int crcStart = dataStart - 4;
        int crcLen = entries * 3 + 4;
        int crc = -1;
        // Standard CRC-32 table for the reflected polynomial 0xEDB88320 that PNG uses.
        int[] table = new int[256];
        for (int n = 0; n < table.length; n++) {
            int value = n;
            for (int k = 0; k < 8; k++) {
                if ((value & 1) == 1) {
                    value = 0xedb88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }
            table[n] = value;
        }
        for (int b = crcStart; b < crcLen + crcStart; b++) {
            crc = table[(crc ^ png[b]) & 0xff] ^ crc >>> 8;
        }
        // The final CRC is stored big-endian in the 4 bytes after the data.
        int result = ~crc;
        png[crcPos] = (byte) (result >> 24 & 0xff);
        png[crcPos + 1] = (byte) (result >> 16 & 0xff);
        png[crcPos + 2] = (byte) (result >> 8 & 0xff);
        png[crcPos + 3] = (byte) (result & 0xff);
    }

    /**
     * Big-endian 32-bit read, as PNG stores lengths.
     */
    private static int readPngInt(byte[] buf, int pos) {
        return (buf[pos] & 0xff) << 24 | (buf[pos + 1] & 0xff) << 16 | (buf[pos + 2] & 0xff) << 8 | buf[pos + 3] & 0xff;
    }

    /**
     * Parses an .ani file: mode byte, one ignored byte, module table, frames with optional boxes,
     * then animations. Mode 1 gives hit boxes, 2 hurt boxes, 3 both, and other values none.
     * Modules are three unsigned shorts and two unsigned bytes, frame entries a signed short and
     * three signed bytes, and animation steps a signed short frame and a signed byte duration.
     * Returns null after logging on an IO error.
     */
    private static Data loadAni(String path) {
        DataInputStream stream = null;
        try {
            Data data = new Data();
            stream = openResource(new StringBuffer("/").append(path).toString());
            byte mirrorMode = stream.readByte();
            stream.readByte();
            int tupleCount = stream.readUnsignedShort();
            data.modules = new short[tupleCount * 5];
            for (int i = 0; i < tupleCount; i++) {
                data.modules[5 * i] = (short) stream.readUnsignedShort();
                data.modules[5 * i + 1] = (short) stream.readUnsignedShort();
                data.modules[5 * i + 2] = (short) stream.readUnsignedShort();
                data.modules[5 * i + 3] = (short) stream.readUnsignedByte();
                data.modules[5 * i + 4] = (short) stream.readUnsignedByte();
            }
            int frameCount = stream.readUnsignedShort();
            data.frames = new short[frameCount][];
            switch (mirrorMode) {
                case 1:
                    data.hitBoxes = new byte[frameCount][];
                    data.hitBoxesMirrored = new byte[frameCount][];
                    break;
                case 2:
                    data.hurtBoxes = new byte[frameCount][];
                    data.hurtBoxesMirrored = new byte[frameCount][];
                    break;
                case 3:
                    data.hitBoxes = new byte[frameCount][];
                    data.hurtBoxes = new byte[frameCount][];
                    data.hitBoxesMirrored = new byte[frameCount][];
                    data.hurtBoxesMirrored = new byte[frameCount][];
                    break;
                default:
                    break;
            }
            for (int i = 0; i < frameCount; i++) {
                switch (mirrorMode) {
                    case 1:
                        data.hitBoxes[i] = new byte[4];
                        data.hitBoxesMirrored[i] = new byte[4];
                        stream.read(data.hitBoxes[i], 0, 4);
                        // After the last frame every box gets a mirrored copy with x edges negated
                        // and swapped and y kept: box -10, -40, 6, 0 mirrors to -6, -40, 10, 0.
                        if (i == frameCount - 1) {
                            for (int j = 0; j < data.hitBoxes.length; j++) {
                                data.hitBoxesMirrored[j][0] = (byte) -data.hitBoxes[j][2];
                                data.hitBoxesMirrored[j][2] = (byte) -data.hitBoxes[j][0];
                                data.hitBoxesMirrored[j][1] = data.hitBoxes[j][1];
                                data.hitBoxesMirrored[j][3] = data.hitBoxes[j][3];
                            }
                        }
                        break;
                    case 2:
                        data.hurtBoxes[i] = new byte[4];
                        data.hurtBoxesMirrored[i] = new byte[4];
                        stream.read(data.hurtBoxes[i], 0, 4);
                        if (i == frameCount - 1) {
                            for (int j = 0; j < data.hurtBoxes.length; j++) {
                                data.hurtBoxesMirrored[j][0] = (byte) -data.hurtBoxes[j][2];
                                data.hurtBoxesMirrored[j][2] = (byte) -data.hurtBoxes[j][0];
                                data.hurtBoxesMirrored[j][1] = data.hurtBoxes[j][1];
                                data.hurtBoxesMirrored[j][3] = data.hurtBoxes[j][3];
                            }
                        }
                        break;
                    case 3:
                        data.hitBoxes[i] = new byte[4];
                        data.hitBoxesMirrored[i] = new byte[4];
                        stream.read(data.hitBoxes[i], 0, 4);
                        data.hurtBoxes[i] = new byte[4];
                        data.hurtBoxesMirrored[i] = new byte[4];
                        stream.read(data.hurtBoxes[i], 0, 4);
                        if (i == frameCount - 1) {
                            for (int j = 0; j < data.hitBoxes.length; j++) {
                                data.hitBoxesMirrored[j][0] = (byte) -data.hitBoxes[j][2];
                                data.hitBoxesMirrored[j][2] = (byte) -data.hitBoxes[j][0];
                                data.hitBoxesMirrored[j][1] = data.hitBoxes[j][1];
                                data.hitBoxesMirrored[j][3] = data.hitBoxes[j][3];
                                data.hurtBoxesMirrored[j][0] = (byte) -data.hurtBoxes[j][2];
                                data.hurtBoxesMirrored[j][2] = (byte) -data.hurtBoxes[j][0];
                                data.hurtBoxesMirrored[j][1] = data.hurtBoxes[j][1];
                                data.hurtBoxesMirrored[j][3] = data.hurtBoxes[j][3];
                            }
                        }
                        break;
                    default:
                        break;
                }
                int moduleCount = stream.readUnsignedByte();
                data.frames[i] = new short[moduleCount * 4];
                for (int j = 0; j < moduleCount * 4; j++) {
                    if (j % 4 == 0) {
                        data.frames[i][j] = stream.readShort();
                    } else {
                        data.frames[i][j] = stream.readByte();
                    }
                }
            }
            int animCount = stream.readUnsignedShort();
            data.animLengths = new byte[animCount];
            data.animations = new short[animCount][];
            for (int i = 0; i < animCount; i++) {
                int framesPerAnim = stream.readUnsignedByte();
                data.animLengths[i] = (byte) framesPerAnim;
                data.animations[i] = new short[framesPerAnim * 2];
                for (int j = 0; j < framesPerAnim * 2; j++) {
                    if (j % 2 == 0) {
                        data.animations[i][j] = stream.readShort();
                    } else {
                        data.animations[i][j] = stream.readByte();
                    }
                }
            }
            closeStream(stream);
            debugLog(new StringBuffer(String.valueOf(path)).append("   ok").toString());
            return data;
        } catch (IOException e) {
            closeStream(stream);
            debugLog(new StringBuffer("no ").append(path).toString());
            logError(e, "");
            return null;
        }
    }

    /**
     * Splits text into lines no wider than lineWidth, with delimiter forcing a break and being
     * dropped. A delimiter is appended so the last line is always emitted. Example: "ab^cd" gives
     * "ab" and "cd", and an empty text gives one empty line.
     */
    public static Vector wrapTextVector(String text, Font font, int lineWidth, char delimiter) {
        Vector vector = new Vector();
        try {
            String data = new StringBuffer(String.valueOf(text)).append(delimiter).toString();
            int mark = 0;
            int start = 0;
            for (int i = 0; i < data.length(); i++) {
                char ch = data.charAt(i);
                boolean forceBreak = ch == delimiter;
                // a line may break after a Latin space or comma, at the delimiter, or after any wide character
                if (((ch == ' ' || ch == ',') && isLatinChar(ch)) || forceBreak || !isLatinChar(ch)) {
                    mark = i;
                }
                // Width is measured from the line start through this character at every step.
                boolean tooWide = font.stringWidth(data.substring(start, i + 1)) > lineWidth;
                if (tooWide || forceBreak) {
                    if (tooWide) {
                        mark = i;
                    }
                    // On a forced break the delimiter is skipped; on overflow mark was reset to i,
                    // so the line ends just before the overflowing character, which begins the
                    // next line.
                    vector.addElement(data.substring(start, mark));
                    if (forceBreak) {
                        start = mark + 1;
                    } else {
                        start = mark;
                    }
                }
            }
            return vector;
        } catch (Exception ex) {
            logError(ex, "subS");
        }
        return vector;
    }

    /**
     * Char codes below 255 count as Latin; any other character allows a break after it in
     * wrapTextVector.
     */
    private static boolean isLatinChar(char c) {
        if ((short) c < 255) {
            return true;
        }
        return false;
    }

    /**
     * Creates a fresh player array and one player per music file.
     */
    private void initAudio() {
        players = new Player[musicPaths.length];
        for (int i = 0; i < players.length; i++) {
            loadPlayer(i);
        }
    }

    /**
     * Creates, realizes and sets full volume on one player, keeping an existing one. The MIME type
     * comes from the file extension, and errors are logged and leave the slot null.
     */
    private static void loadPlayer(int index) {
        if (players == null) {
            players = new Player[musicPaths.length];
        }
        if (players[index] != null) {
            return;
        }
        try {
            DataInputStream input = openResource(new StringBuffer("/").append(musicPaths[index]).toString());
            debugLog(new StringBuffer("/").append(musicPaths[index]).append(" ").append(mimeType(musicPaths[index])).toString());
            players[index] = Manager.createPlayer(input, mimeType(musicPaths[index]));
            players[index].realize();
            VolumeControl volume = (VolumeControl) players[index].getControl("VolumeControl");
            volume.setLevel(100);
        } catch (Exception e) {
            logError(e, "load");
        }
    }

    /**
     * Releases every player and resets the current track to 0; resumeFromHide rebuilds them.
     */
    private void stopAllAudio() {
        for (int i = 0; i < musicPaths.length; i++) {
            releasePlayer(i);
        }
        currentMusic = 0;
    }

    /**
     * Stops a started player, deallocates a prefetched one and drops it; errors are ignored.
     */
    private static void releasePlayer(int index) {
        if (players != null && players[index] != null) {
            try {
                if (players[index].getState() == Player.STARTED) {
                    players[index].stop();
                }
                if (players[index].getState() == Player.PREFETCHED) {
                    players[index].deallocate();
                }
                players[index] = null;
                System.gc();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts the track when musicPlaying is set and it is not already playing; track 0 loops
     * forever with count -1, others play once. Out-of-range indexes and missing players do
     * nothing.
     */
    private static void playMusic(int index) {
        if (index > musicPaths.length - 1) {
            return;
        }
        if (players != null && players[index] != null) {
            currentPlayer = players[index];
        }
        if (musicPlaying && players != null && currentPlayer != null) {
            if (currentPlayer.getState() == Player.STARTED) {
                return;
            }
            try {
                currentPlayer = players[index];
                int loops = 1;
                if (index == 0) {
                    loops = -1;
                }
                currentPlayer.setLoopCount(loops);
                currentPlayer.start();
                currentMusic = index;
            } catch (Exception e) {
                logError(e, "pl");
            }
        }
    }

    /**
     * Stops and rewinds a playing track; only with loopMusic set is the prefetched player also
     * deallocated. Missing or stopped players are left alone.
     */
    public static void stopMusic(int index) {
        try {
            if (players == null || players[index] == null) {
                return;
            }
            if (players[index].getState() != Player.STARTED) {
                return;
            }
            players[index].stop();
            players[index].setMediaTime(0L);
            if (players[index].getState() != Player.PREFETCHED || !loopMusic) {
                return;
            }
            players[index].deallocate();
        } catch (Exception e) {
            logError(e, "stop");
        }
    }

    /**
     * Brings playback in line with musicPlaying: stops the current track when off and starts track
     * 0 when on.
     */
    private void resumeMusic() {
        if (currentPlayer == null) {
            return;
        }
        if (!musicPlaying) {
            stopMusic(currentMusic);
            return;
        }
        if (currentPlayer != null && currentMusic == 0) {
            playMusic(currentMusic);
        }
    }

    /**
     * Defaults to MIDI; only names ending in wav or mp3 change it.
     */
    private static final String mimeType(String musicPath) {
        String mime = "audio/midi";
        if (musicPath.toLowerCase().endsWith("wav")) {
            mime = "audio/x-wav";
        } else if (musicPath.toLowerCase().endsWith("mp3")) {
            mime = "audio/mpeg";
        }
        return mime;
    }

    /**
     * Record 1 of the save store holds the script name, score, lives, a short count and that many
     * script variables, overwritten when present. statusText ends as strings[20] on success or
     * strings[24] on any failure, including a null saveScriptName, which writeUTF rejects.
     */
    private void saveProgress() {
        try {
            statusText = strings[19];
            RecordStore store = RecordStore.openRecordStore(recordName, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.writeUTF(saveScriptName);
            data.writeInt(score);
            data.writeInt(lives);
            data.writeShort(script.vars.length);
            for (int i = 0; i < script.vars.length; i++) {
                data.writeShort(script.vars[i]);
            }
            byte[] buffer = out.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, buffer, 0, buffer.length);
            } else {
                store.addRecord(buffer, 0, buffer.length);
            }
            store.closeRecordStore();
            data.close();
            statusText = strings[20];
        } catch (Exception e) {
            statusText = strings[24];
        }
    }

    /**
     * Reads the layout saveProgress writes. Script variables are replaced directly on script,
     * while name, score and lives come back as strings in that order; a missing store or short
     * record gives null.
     */
    public final Vector readSave(int slot) {
        try {
            Vector result = new Vector();
            statusText = strings[22];
            RecordStore store = RecordStore.openRecordStore(recordName, false);
            byte[] recordData = store.getRecord(slot);
            ByteArrayInputStream bytes = new ByteArrayInputStream(recordData);
            DataInputStream data = new DataInputStream(bytes);
            result.addElement(data.readUTF());
            result.addElement(String.valueOf(data.readInt()));
            result.addElement(String.valueOf(data.readInt()));
            script.vars = new short[data.readShort()];
            for (int i = 0; i < script.vars.length; i++) {
                script.vars[i] = data.readShort();
            }
            store.closeRecordStore();
            data.close();
            statusText = strings[23];
            return result;
        } catch (Exception e) {
            statusText = strings[24];
            logError(e, "lod");
            return null;
        }
    }

    /**
     * True when the store exists and holds at least slot records; any error, including a missing
     * store, gives false.
     */
    private boolean hasRecord(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore(recordName, false);
            if (store.getNumRecords() <= slot - 1) {
                store.closeRecordStore();
                return false;
            }
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Ascending exchange sort on keys that applies every swap to indices as well, so indices
     * becomes the draw order. Example: keys 101, 100, 90 become 90, 100, 101 with indices 2, 1, 0.
     */
    private static void sortByKey(int[] keys, int[] indices) {
        int length = keys.length;
        for (int i = 0; i < length - 1; i++) {
            for (int j = i + 1; j < length; j++) {
                if (keys[i] > keys[j]) {
                    int tmpKey = keys[j];
                    int tmpIndex = indices[j];
                    keys[j] = keys[i];
                    indices[j] = indices[i];
                    keys[i] = tmpKey;
                    indices[i] = tmpIndex;
                }
            }
        }
    }

    /**
     * Loads and runs a script behind the loader screen, then enters gameplay. Current music stops,
     * any script wait is released and all events are removed before the loader thread resets the
     * interpreter; continueLoop is passed on to loadScript.
     */
    public final void loadScriptScreen(String path, boolean continueLoop, boolean allowCall) {
        stopMusic(currentMusic);
        setState(2);
        nextState = 3;
        script.leaveWait();
        script.removeEvents(-1);
        // Built with loadTarget -1 so its run takes the script branch; the other cases match
        // startLoading's loader.
        loaderTask = new Runnable() {
            public Thread thread;
            public int loadTarget;
            public boolean scriptFlag;

            {
                loadTarget = -1;
                script.scriptName = path;
                scriptFlag = continueLoop;
                loadBarValue = 0;
                loadBarStep = 1;
                loading = true;
                start();
            }

            private void start() {
                thread = new Thread(this);
                thread.start();
            }

            public final void run() {
                try {
                    if (loadTarget != -1) {
                        switch (loadTarget) {
                            case 0:
                                preload(0);
                                break;
                            case 1:
                                preload(2);
                                break;
                            case 4:
                                clearResources();
                                savedPlayer = null;
                                preload(1);
                                preload(3);
                                preload(22);
                                break;
                            case 5:
                                preload(42);
                                preload(43);
                                preload(44);
                                prepareRankEntry();
                                break;
                            case 7: {
                                lineHeight = fontHeight();
                                Vector msg = wrapTextVector(strings[25], getFont(), screenWidth, '^');
                                textLines = new String[msg.size()];
                                msg.copyInto(textLines);
                                scrollOffset = 0;
                                visibleHeight = screenHeight - 1;
                                scrollRange = (textLines.length + 1) * fontHeight();
                                break;
                            }
                            case 8: {
                                lineHeight = fontHeight();
                                Vector msg2 = wrapTextVector(strings[26], getFont(), screenWidth, '^');
                                textLines = new String[msg2.size()];
                                msg2.copyInto(textLines);
                                scrollOffset = 0;
                                visibleHeight = screenHeight - 1;
                                scrollRange = (textLines.length + 1) * fontHeight();
                                break;
                            }
                            case 12:
                                clearResources();
                                preload(45);
                                break;
                            case 14:
                                clearResources();
                                preload(46);
                                break;
                            case 15:
                                try {
                                    clearResources();
                                    Vector saved = readSave(1);
                                    saveScriptName = saved.elementAt(0).toString();
                                    score = Integer.parseInt(saved.elementAt(1).toString());
                                    lives = Integer.parseInt(saved.elementAt(2).toString());
                                    script.loadScript(saveScriptName, false);
                                    script.run();
                                    saveScriptName = null;
                                    nextState = 3;
                                    break;
                                } catch (Exception e3) {
                                    startNewGame();
                                    break;
                                }
                            case 18:
                                loadIntroFrames();
                                break;
                            default:
                                break;
                        }
                    } else {
                        script.reset();
                        script.loadScript(script.scriptName, scriptFlag);
                        script.run();
                    }
                    loading = false;
                    Thread.sleep(20L);
                } catch (Exception e5) {
                    logError(e5, "loading");
                }
            }
        };
    }

    /**
     * Opens a script menu at the first row; executeCommand puts the script into a wait right after
     * this.
     */
    private void openMenu(int action, String title, String[] items) {
        menuSel = 0;
        menuItems = items;
        menuAction = action;
        menuTitle = title;
    }

    /**
     * Only exact key values act, so two keys pressed in the same frame are ignored. 16384 and
     * 32768 move the selection with wrap-around; a select value writes the row into script
     * variable menuAction when it is 0 or more, closes the menu and releases the script wait.
     */
    private void handleMenuKey(int keys) {
        if (menuItems != null) {
            if (keys == 16384 || keys == 4) {
                menuSel = cycleIndex(menuSel, menuItems.length, -1);
                return;
            }
            if (keys == 32768 || keys == 256) {
                menuSel = cycleIndex(menuSel, menuItems.length, 1);
                return;
            }
            if (keys == 65536 || keys == 32 || keys == 131072) {
                if (menuAction >= 0) {
                    try {
                        script.setVar(menuAction, (short) menuSel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                menuItems = null;
                menuAction = -1;
                script.leaveWait();
            }
        }
    }

    /**
     * Adds delta and wraps once past either end: cycleIndex(0, 3, -1) gives 2 and cycleIndex(2, 3,
     * 1) gives 0.
     */
    private static int cycleIndex(int value, int length, int delta) {
        int result = value + delta;
        if (delta < 0) {
            if (result < 0) {
                result = length - 1;
            }
        } else if (result >= length) {
            result = 0;
        }
        return result;
    }

    /**
     * The title panel sits just above the item panel, the items centred vertically as a block; the
     * pointer sits left of the selected row and moves with frameCounter % 4.
     */
    private void drawMenu(Graphics g) {
        if (menuItems != null) {
            int startY = screenHeight - menuItems.length * fontHeight >> 1;
            drawRoundPanel(g, centerX, startY - fontHeight - 8, screenWidth, fontHeight + 8, null, outlineColors, true, 8, 8, 17);
            g.setColor(16776960);
            drawCenteredText(g, menuTitle, centerX, startY - fontHeight - 8 + 4, 17);
            drawRoundPanel(g, centerX, startY, screenWidth, menuItems.length * fontHeight + 8, null, outlineColors, true, 8, 8, 17);
            g.setColor(16777215);
            for (int i = 0; i < menuItems.length; i++) {
                int x = screenWidth - measureWidth(font, menuItems[i]) >> 1;
                drawCenteredText(g, menuItems[i], x, startY + fontHeight * i + 4, 0);
                if (menuSel == i) {
                    drawIcon(g, 0, x - image(2).getHeight() - cjkWidth - frameCounter % 4 + (cjkWidth >> 1), startY - 4 + menuSel * fontHeight + (fontHeight >> 1), 0);
                }
            }
        }
    }

    /**
     * Moves the index back on bits 0x4000 or 4 and forward on 0x8000 or 0x100; mapKeyCode gives
     * 0x4000 for key 2 and UP and 0x8000 for key 8 and DOWN.
     */
    private static int adjustIndex(int keys, int count, int step, int current) {
        if (isLeftKey(keys)) {
            current = cycleIndex(current, count, -step);
        } else if (isRightKey(keys)) {
            current = cycleIndex(current, count, step);
        }
        return current;
    }

    /**
     * Fire is any of 0x10000, 0x20 or 0x20000.
     */
    private static boolean hasFireKey(int keys) {
        if ((keys & 0x10000) == 0 && (keys & 0x20) == 0 && (keys & 0x20000) == 0) {
            return false;
        }
        return true;
    }

    /**
     * These four helpers test bits as mapKeyCode gives them, whatever their names: isLeftKey
     * 0x4000 (key 2, UP), isRightKey 0x8000 (key 8, DOWN), isUpKey 0x1000 (key 4, LEFT) and
     * isDownKey 0x2000 (key 6, RIGHT), each with a second low bit.
     */
    private static boolean isLeftKey(int keys) {
        if ((keys & 0x4000) == 0 && (keys & 4) == 0) {
            return false;
        }
        return true;
    }

    private static boolean isRightKey(int keys) {
        if ((keys & 0x8000) == 0 && (keys & 0x100) == 0) {
            return false;
        }
        return true;
    }

    private static boolean isUpKey(int keys) {
        if ((keys & 0x1000) == 0 && (keys & 0x10) == 0) {
            return false;
        }
        return true;
    }

    private static boolean isDownKey(int keys) {
        if ((keys & 0x2000) == 0 && (keys & 0x40) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Clears the old scene first, dropping its cached resources and objects before the level
     * loads, then preloads HUD images 34, 35, 37, 38 and 39 and the win image 33.
     */
    private void enterScene(String tileImage, String mapFile, int scrollMode, int levelWidth, int levelHeight) {
        resetScene();
        scene.loadLevel(tileImage, mapFile, scrollMode, levelWidth, levelHeight);
        preload(34);
        preload(35);
        preload(37);
        preload(39);
        preload(38);
        preload(33);
    }

    /**
     * Drops resources, objects, script events, input and the player reference, then releases the
     * tile scene.
     */
    private void resetScene() {
        clearResources();
        player = null;
        script.removeEvents(-1);
        actors.clearObjects();
        resetInput();
        winShown = false;
        scene.release();
    }

    /**
     * Per-frame gameplay update. The player is stepped first, then the other objects from last to
     * index 1; ObjectSpawner-valid types are limited to maxActors per frame counting from the end
     * of the list, and those skipped are also left out of drawList. Afterwards a fresh hit adds
     * score and advances the combo, and a hit on the player applies damage.
     */
    private void updateActors() {
        int activeCount = 0;
        drawList = new Vector();
        drawList.addElement(player);
        updateActorStates(player);
        ObjectSpawner.hideFinishedLight(player);
        // The state check stops the loop as soon as a step changes the screen, for example on game
        // over.
        for (int i = actors.getObjectCount() - 1; i >= 1 && state == 3; i--) {
            Sprite other = actors.getObject(i);
            if (ObjectSpawner.isValidType(other.type)) {
                if (activeCount < maxActors) {
                    updateActorStates(other);
                    drawList.addElement(other);
                    ObjectSpawner.hideFinishedLight(other);
                    activeCount++;
                }
            } else {
                updateActorStates(other);
                drawList.addElement(other);
            }
        }
        // attackTimer 0 marks a hit made this frame: score gains five times the attack's damage
        // and the combo grows. After about 30 frames with no new hit the target and combo reset.
        if (enemyTarget != null) {
            if (attackTimer == 0) {
                score += player.damage[player.attackIndex] * 5;
                comboCount++;
                comboTimer = 0;
                player.comboStep++;
            }
            if (attackTimer++ > 30) {
                enemyTarget = null;
                attackTimer = 0;
                comboCount = 0;
                player.comboStep = 0;
            }
        }
        // A hit registered on the player is applied here once; the player also gains twice the
        // damage as score. At zero health the player is knocked down with 517 unless already in a
        // knockdown action.
        if (attacker != null) {
            player.hp -= attacker.damage[attacker.attackIndex];
            score += attacker.damage[attacker.attackIndex] * 2;
            comboCount = 0;
            player.attackIndex = 0;
            if (player.hp <= 0 && (player.action != 517 && player.action != 773 && player.action != 1029)) {
                setActor(player, attacker, 517);
            }
            attacker = null;
        }
        scene.updateCamera();
    }

    /**
     * Draws the scene, then sprites sorted by floorY shifted by drawLayer, so sprites lower on
     * screen are drawn later and cover those above. Each sprite gets a rounded shadow at its floor
     * line and is mirrored when faceDir bit 1 is set. The HUD follows: enemy portrait and health
     * bar, win image, health stripes, lives and score, then the rider counter or the combo count.
     */
    private void drawGameScene(Graphics g) {
        drawFullScreen(g, 0);
        scene.paint(g);
        g.translate(0, scene.getViewOffsetY());
        int[] order = new int[drawList.size()];
        int[] seq = new int[drawList.size()];
        for (int i = 0; i < drawList.size(); i++) {
            Sprite s = (Sprite) drawList.elementAt(i);
            order[i] = s.floorY << s.drawLayer;
            seq[i] = i;
        }
        // The player's key is raised by one so it draws over a sprite on the same line: at floorY
        // 100 it sorts as 101 against an enemy's 100.
        order[0]++;
        sortByKey(order, seq);
        for (int i = 0; i < drawList.size(); i++) {
            Sprite spriteState = (Sprite) drawList.elementAt(seq[i]);
            if (ObjectSpawner.isValidType(spriteState.type)) {
                g.setColor(3026478);
                g.fillRoundRect(spriteState.posX - (spriteState.width >> 1) - scene.viewX, spriteState.floorY - (spriteState.depth >> 1) - scene.viewY, spriteState.width, spriteState.depth, 8, 8);
                drawSprite(g, spriteState, spriteState.posX - scene.viewX, spriteState.posY + (spriteState.depth >> 1) - scene.viewY, false, (spriteState.faceDir & 1) != 0, false);
            } else {
                g.setColor(3026478);
                g.fillRoundRect(spriteState.posX - (spriteState.width >> 1) - scene.viewX, spriteState.floorY - (spriteState.depth >> 1) - scene.viewY, spriteState.width, spriteState.depth, 8, 8);
                drawSprite(g, spriteState, spriteState.posX - scene.viewX, spriteState.posY + (spriteState.depth >> 1) - scene.viewY, false, (spriteState.faceDir & 1) != 0, false);
            }
            if (spriteState.light != null) {
                Sprite light = spriteState.light;
                drawSprite(g, light, light.posX - scene.viewX, light.posY + (light.depth >> 1) - scene.viewY, false, (light.faceDir & 1) != 0, false);
            }
        }
        if (enemyTarget != null) {
            int barW = imageHeight(40);
            int barH = barW;
            int barX = screenWidth - 60;
            int hpX = barX + barW;
            int hpY = 2 + barH - 9;
            g.setColor(16777215);
            g.drawRect(barX, 2, barW + 1, barH + 1);
            g.drawRect(hpX, hpY, 40, 9);
            g.setColor(16711680);
            g.fillRect(hpX + 1, hpY + 1, 39, 8);
            g.setColor(65280);
            // The front bar scales 40 px by remaining health: 40 of 80 hp gives 20 px.
            g.fillRect(hpX + 1, hpY + 1, 40 * enemyTarget.hp / enemyTarget.maxHp, 8);
            g.setColor(255);
            g.fillRect(barX + 1, 3, barW, barH);
            drawFrame(enemyTarget.index, image(40), barX + 1, 3, 0, g, barW, barH);
        }
        g.translate(0, -scene.getViewOffsetY());
        if (winShown) {
            g.drawImage(image(33), centerX, centerY, 3);
        }
        int hudY = screenHeight - imageHeight(38);
        int stripeY = hudY + 45;
        g.drawImage(image(38), 0, hudY, 0);
        // Health stripes span 114 px at full health: 40 of 100 hp gives 45 px.
        drawStripes(g, new int[]{16771353, 16776624, 16771353, 16763904, 16494848, 13926144}, 86, 114 * player.hp / player.maxHp, stripeY, 2);
        drawDigits(g, image(35), new StringBuffer().append(lives).toString(), 60, hudY + 22, 0, imageWidth(35) / 4, imageHeight(35), 0, -1);
        drawDigits(g, image(34), new StringBuffer().append(score).toString(), 115, hudY + 20, 0, imageWidth(34) / 10, imageHeight(34), 0, 6);
        // Player type 1 shows defeated and total enemies with 11-tile digits, '/' being tile 10:
        // with 5 in total and 2 left it draws "03/" and then "5".
        if (player.type == 1) {
            int digitW = imageWidth(37) / 11;
            int digitH = imageWidth(37) / 11;
            int rightW = digitH * 2;
            drawDigits(g, image(37), new StringBuffer().append(enemyCountMax - enemyCount).append("/").toString(), screenWidth - (digitW * 3 + rightW), 16, 0, digitW, imageHeight(37), 0, 3);
            drawDigits(g, image(37), new StringBuffer().append(enemyCountMax).toString(), screenWidth - rightW, 16 + digitH / 2, 0, digitH, imageHeight(37), 0, 1);
            return;
        }
        // The count is hidden on the first frame after a hit, while the hit image stays.
        if (comboCount > 0) {
            int digitW = imageWidth(37) / 11;
            if (comboTimer++ != 0) {
                drawDigits(g, image(37), new StringBuffer().append(comboCount).toString(), 10, 10, 0, digitW, imageHeight(37), 0, 2);
            }
            drawImageAt(g, image(39), 10 + digitW * 2, 10, 0, 0);
        }
    }

    /**
     * Draws one horizontal band per colour, dy pixels tall, stacked downward from y.
     */
    private static void drawStripes(Graphics g, int[] colors, int x, int width, int y, int dy) {
        for (int i = 0; i < colors.length; i++) {
            g.setColor(colors[i]);
            g.fillRect(x, y + dy * i, width, dy);
        }
    }

    /**
     * Records the previous action and passes the change to the handler for the sprite type: 0 and
     * 3 to 6 use fighter actions, 1 and 7 rider actions, 40 projectile actions; other types only
     * store the action.
     */
    private void setActor(Sprite s, Sprite target, int newAction) {
        s.prevAction = s.action;
        s.action = newAction;
        switch (s.type) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
                setFighterAction(s, target, newAction);
                return;
            case 1:
            case 7:
                setRiderAction(s);
                return;
            case 40:
                setProjectileAction(s, newAction);
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame step by type: 0 moves without AI, 3 to 6 think and then move, 1 and 7 use the
     * rider logic, 40 the projectile logic.
     */
    private void updateActorStates(Sprite s) {
        switch (s.type) {
            case 0:
                stepActor(s);
                return;
            case 1:
            case 7:
                stepRider(s);
                return;
            case 3:
            case 4:
                stepEnemyAi(s);
                stepActor(s);
                return;
            case 5:
            case 6:
                stepEnemyAi(s);
                stepActor(s);
                return;
            case 40:
                stepProjectile(s);
                break;
            default:
                break;
        }
    }

    /**
     * True when attacker's hit box touches defender's body and the defender is not in action kind
     * 5; a hit on the player also sets attacker so updateActors applies the damage. A sprite never
     * hits itself.
     */
    private boolean canAttack(Sprite attackerSprite, Sprite defenderSprite) {
        if (attackerSprite == defenderSprite) {
            return false;
        }
        if (checkCollision(attackerSprite, defenderSprite) && defenderSprite.getActionKind() != 5) {
            if (defenderSprite == player) {
                attacker = attackerSprite;
            }
            return true;
        }
        return false;
    }

    /**
     * Fighter keys act only while the player idles or walks (kinds 0 and 1). The keys that move
     * along x start walking 257, or running 513 when that key was double-pressed or the player
     * already runs; depth keys keep the current walk or run. Fire picks the attack from comboStep:
     * up to 2 gives 258, 3 gives 514, and 4 gives 770 and resets the count.
     */
    private void handleHeroInput(int keys, int down) {
        switch (player.type) {
            case 0:
                if (player.getActionKind() != 1 && player.getActionKind() != 0) {
                    break;
                }
                // 0x2000 (key 6 or RIGHT) moves +x facing 2 and 0x1000 moves -x facing 1; the next
                // two set depth bits 8 and 4. moveDir is assigned, not combined, so the last
                // matching key wins.
                if (isDownKey(keys)) {
                    player.faceDir = 2;
                    player.moveDir = 1;
                    if ((keyHeld & 0x2000) == 0 && player.action != 513) {
                        setActor(player, null, 257);
                    } else {
                        setActor(player, null, 513);
                    }
                }
                if (isUpKey(keys)) {
                    player.moveDir = 2;
                    player.faceDir = 1;
                    if ((keyHeld & 0x1000) == 0 && player.action != 513) {
                        setActor(player, null, 257);
                    } else {
                        setActor(player, null, 513);
                    }
                }
                if (isRightKey(keys)) {
                    player.moveDir = 8;
                    if (player.action == 513) {
                        setActor(player, null, 513);
                    } else {
                        setActor(player, null, 257);
                    }
                }
                if (isLeftKey(keys)) {
                    player.moveDir = 4;
                    if (player.action == 513) {
                        setActor(player, null, 513);
                    } else {
                        setActor(player, null, 257);
                    }
                }
                // comboStep rises in updateActors each time a hit lands, so after three landed
                // hits the next press is 514 and after four it is 770.
                if (hasFireKey(keys)) {
                    if (player.comboStep <= 2) {
                        player.attackIndex = 0;
                        setActor(player, null, 258);
                        return;
                    }
                    if (player.comboStep == 3) {
                        player.attackIndex = 1;
                        setActor(player, null, 514);
                        return;
                    }
                    if (player.comboStep == 4) {
                        player.attackIndex = 2;
                        setActor(player, null, 770);
                        player.comboStep = 0;
                        return;
                    }
                }
                break;
            case 1:
                handleRiderKeys(player, keys);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the animation for a fighter's new action by action kind. Kinds 0 and 9 idle, kind 0
     * also zeroing vertical motion; kind 1 walks with anim 1 or runs with anim 2; kind 2 uses
     * anims 3 to 5 for attacks and the charge; kind 5 handles stun 261 and knockdowns 517, 773 and
     * 1029. Kinds 6 and 8 play anims 10 and 12, and kind 7 plays anim 11 or, with no health left,
     * switches to the death action 8.
     */
    private void setFighterAction(Sprite s, Sprite target, int newAction) {
        switch (s.getActionKind()) {
            case 0:
                s.posY = s.floorY;
                s.jumpSpeed = 0;
                s.gravity = 0;
                s.speedDepth = 0;
                s.speedX = 0;
                // falls through
            case 9:
                setAnim(s, 0, s.faceDir, true);
                break;
            case 1:
                switch (newAction) {
                    case 257:
                        setAnim(s, 1, s.faceDir, true);
                        return;
                    case 513:
                        setAnim(s, 2, s.faceDir, true);
                        return;
                    case 769:
                        setAnim(s, 1, s.faceDir, true);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (newAction) {
                    case 258:
                        setAnim(s, 3, s.faceDir, true);
                        return;
                    case 514:
                        setAnim(s, 4, s.faceDir, true);
                        return;
                    case 770:
                        setAnim(s, 5, s.faceDir, true);
                        return;
                    case 1026:
                        setAnim(s, 5, s.faceDir, true);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (newAction) {
                    case 261:
                        // Turns against the attacker: if the attacker faces 2 this sprite faces 1,
                        // otherwise 2.
                        if (target != null) {
                            s.faceDir = 2;
                            if (target.faceDir == 2) {
                                s.faceDir = 1;
                            }
                        }
                        setAnim(s, 6, s.faceDir, true);
                        return;
                    // Knockdown launches the sprite with jump speed -13 under gravity 3; stepActor
                    // sets the horizontal push each frame.
                    case 517:
                        s.speedDepth = 0;
                        s.gravity = 3;
                        s.jumpSpeed = -13;
                        if (target != null) {
                            s.faceDir = 2;
                            if (target.faceDir == 2) {
                                s.faceDir = 1;
                            }
                        }
                        System.out.println(new StringBuffer("spt.faceDir ").append(s.faceDir).toString());
                        setAnim(s, 7, s.faceDir, true);
                        return;
                    case 773:
                        setAnim(s, 8, s.faceDir, true);
                        return;
                    case 1029:
                        // A second, lower bounce at -6 keeps the direction of horizontal motion
                        // but limits its speed to 4.
                        s.gravity = 3;
                        s.jumpSpeed = -6;
                        if (s.speedX > 0) {
                            s.speedX = 4;
                        } else if (s.speedX < 0) {
                            s.speedX = -4;
                        }
                        setAnim(s, 9, s.faceDir, true);
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                setAnim(s, 10, s.faceDir, true);
                return;
            case 7:
                // Entering kind 7 with no health switches straight to 8, and each enemy is counted
                // down here once as it dies.
                if (s.hp <= 0) {
                    setActor(s, null, 8);
                    if (s != player) {
                        enemyCount--;
                        return;
                    }
                    break;
                }
                setAnim(s, 11, s.faceDir, true);
                return;
            case 8:
                setAnim(s, 12, s.faceDir, true);
                return;
            default:
                break;
        }
    }

    /**
     * Per-frame motion and transitions for fighters by action kind. Walking moves 4 px across and
     * 2 px in depth per frame; attacks test hits against the player or, for the player, against
     * every other object; the charge 1026 runs toward its target tile. Knockdowns push, land and
     * bounce, and kinds 6, 7 and 8 wait for their animation before recovering or dying.
     */
    private void stepActor(Sprite s) {
        switch (s.getActionKind()) {
            case 0:
                return;
            case 1:
                switch (s.action) {
                    case 769:
                        moveActor(s, 4, 2);
                        return;
                    default:
                        moveActor(s, 4, 2);
                        return;
                }
            case 2:
                switch (s.action) {
                    case 1026: {
                        moveActor(s, 4, 2);
                        // The charge ends when both tile coordinates match the target's or
                        // moveSteps runs out; an axis that already matches stops moving.
                        int[] cur = scene.toTile(s.posX, s.floorY);
                        int[] next = scene.toTile(s.targetX, s.targetY);
                        boolean sameTileX = cur[0] == next[0];
                        boolean sameTileY = cur[1] == next[1];
                        if (sameTileX) {
                            s.speedX = 0;
                        }
                        if (sameTileY) {
                            s.speedDepth = 0;
                        }
                        if ((sameTileX & sameTileY) || s.moveSteps-- == 0) {
                            setActor(s, null, 0);
                            s.speedDepth = 0;
                            s.speedX = 0;
                        }
                        // A charge that reaches the player knocks it down rather than stunning it.
                        if (canAttack(s, player)) {
                            ObjectSpawner.showLight(player, 1);
                            setActor(player, s, 517);
                        }
                        s.move();
                        return;
                    }
                    default:
                        // Every enemy touched by the player's current frame takes the attack's
                        // damage. The stun 261 and knockdown 517 set here are handled under kind 5
                        // in setFighterAction, and canAttack skips defenders in kind 5, so one
                        // swing hits an enemy only once until it recovers.
                        if (s == player) {
                            for (int i = actors.getObjectCount() - 1; i >= 1; i--) {
                                Sprite enemy = actors.getObject(i);
                                if (canAttack(s, enemy)) {
                                    enemyTarget = enemy;
                                    attackTimer = 0;
                                    enemyTarget.hp -= player.damage[player.attackIndex];
                                    if (enemyTarget.hp <= 0) {
                                        if (enemyTarget.action != 517 && enemyTarget.action != 773 && enemyTarget.action != 1029) {
                                            setActor(enemyTarget, player, 517);
                                        }
                                    } else if (s.action == 258) {
                                        setActor(enemy, s, 261);
                                        ObjectSpawner.showLight(enemy, 0);
                                    } else if (s.action == 514) {
                                        ObjectSpawner.showLight(enemy, 1);
                                        setActor(enemy, s, 261);
                                    } else if (s.action == 770) {
                                        ObjectSpawner.showLight(enemy, 2);
                                        setActor(enemy, s, 517);
                                    }
                                }
                            }
                        } else if (canAttack(s, player)) {
                            attacker = s;
                            if (s.action == 258) {
                                setActor(player, s, 261);
                                ObjectSpawner.showLight(player, 0);
                            } else if (s.action == 514) {
                                setActor(player, s, 261);
                                ObjectSpawner.showLight(player, 0);
                            } else if (s.action == 770) {
                                ObjectSpawner.showLight(player, 2);
                                setActor(player, s, 517);
                            }
                        }
                        // When the attack animation ends, a sprite whose previous action kind was
                        // 1 resumes walking and others idle; type 4 then fires a projectile from
                        // half its height.
                        if (s.animFinished) {
                            if (s.getPrevActionKind() == 1) {
                                setActor(s, null, 257);
                            } else {
                                setActor(s, null, 0);
                            }
                            if (s.type == 4) {
                                spawnProjectile(s.posX, s.posY - s.height / 2, s.floorY, s.faceDir);
                                return;
                            }
                        }
                        return;
                }
            case 5:
                switch (s.action) {
                    case 261:
                        if (s.animFinished) {
                            setActor(s, null, 0);
                            return;
                        }
                        return;
                    case 517:
                    case 773:
                    case 1029: {
                        // Pushed 8 px per frame: toward -x when faceDir bit 2 is set, otherwise
                        // +x.
                        if ((s.faceDir & 2) != 0) {
                            s.speedX = -8;
                        } else {
                            s.speedX = 8;
                        }
                        if (s == player) {
                            // The player is held inside the view, half its width from either edge.
                            if (Sprite.difference(s.posX + s.speedX, scene.viewX) <= s.width >> 1) {
                                s.speedX = 0;
                                s.posX = scene.viewX + (s.width >> 1);
                            } else if (Sprite.difference(s.posX + s.speedX, scene.viewX) >= screenWidth - (s.width >> 1)) {
                                s.speedX = 0;
                                s.posX = scene.viewX + screenWidth - (s.width >> 1);
                            }
                        }
                        // On a blocked move, resolveMove's second element is the x the sprite may
                        // reach, and horizontal speed stops.
                        int result = scene.checkMoveX(s.posX, s.speedX, s.floorY);
                        if (result == 1 || result == -1) {
                            s.posX = scene.resolveMove(s.posX, s.posX + s.speedX, s.floorY, s.floorY)[1];
                            s.speedX = 0;
                        }
                        // Landing means falling with posY at or below the floor line: 517 and 773
                        // bounce once more with 1029, and 1029 lands in 6.
                        if (s.jumpSpeed > 0 && s.posY >= s.floorY) {
                            if (s.action != 773 && s.action != 517) {
                                setActor(s, null, 6);
                            } else {
                                setActor(s, null, 1029);
                            }
                        }
                        s.move();
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 6:
                if (s.animFinished) {
                    setActor(s, null, 7);
                    return;
                }
                break;
            case 7:
                if (s.animFinished) {
                    setActor(s, null, 0);
                    return;
                }
                break;
            // At the end of the death animation the player spends a life and respawns, or loads
            // state 12 when lives was already 0, so starting with 3 lives the fourth death ends
            // the game. Enemies are removed instead.
            case 8:
                if (s.animFinished) {
                    if (s == player) {
                        if (lives-- <= 0) {
                            changeState(12, false, true);
                            return;
                        }
                        player.respawn();
                        setActor(s, s, 7);
                        return;
                    }
                    actors.removeObject(s);
                    return;
                }
                break;
            case 9:
                // Kind 9 holds the sprite still.
                s.speedDepth = 0;
                s.jumpSpeed = 0;
                s.speedX = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Moves a walking sprite: moveDir bit 2 gives -speedH and bit 1 +speedH across, bit 4 -speedV
     * and bit 8 +speedV in depth, and running 513 doubles the across speed. Speeds for directions
     * not set keep their previous values, and blocked moves are clipped by the scene. For the
     * player, view edges clamp x and released keys clear their direction bit and that axis's
     * speed; with nothing released and the speeds summing to zero, the player returns to idle.
     */
    private void moveActor(Sprite s, int speedH, int speedV) {
        if ((s.moveDir & 2) != 0) {
            s.speedX = -speedH;
        } else if ((s.moveDir & 1) != 0) {
            s.speedX = speedH;
        }
        if ((s.moveDir & 4) != 0) {
            s.speedDepth = -speedV;
        } else if ((s.moveDir & 8) != 0) {
            s.speedDepth = speedV;
        }
        if (s.action == 513) {
            if ((s.moveDir & 2) != 0) {
                s.speedX = -speedH << 1;
            } else if ((s.moveDir & 1) != 0) {
                s.speedX = speedH << 1;
            }
        }
        int result = scene.checkMoveX(s.posX, s.speedX, s.floorY);
        if (result == 1 || result == -1) {
            s.posX = scene.resolveMove(s.posX, s.posX + s.speedX, s.floorY, s.floorY)[1];
            s.speedX = 0;
        }
        int depthResult = scene.checkMoveY(s.floorY, s.speedDepth, s.posX);
        if (depthResult == 1 || depthResult == -1) {
            s.floorY = scene.resolveMove(s.posX, s.posX, s.floorY, s.floorY + s.speedDepth)[2];
            s.speedDepth = 0;
        }
        if (s == player) {
            if (Sprite.difference(s.posX + s.speedX, scene.viewX) <= s.width >> 1) {
                s.speedX = 0;
                s.posX = (s.width >> 1) + scene.viewX;
            } else if (Sprite.difference(s.posX + s.speedX, scene.viewX) >= screenWidth - (s.width >> 1)) {
                s.speedX = 0;
                s.posX = screenWidth - (s.width >> 1) + scene.viewX;
            }
            // takeReleased clears the bits, so each release is handled once, by whichever movement
            // step runs first.
            int released = takeReleased();
            boolean leftReleased = (released & 0x4000) != 0;
            boolean rightReleased = (released & 0x8000) != 0;
            boolean upReleased = (released & 0x1000) != 0;
            boolean downReleased = (released & 0x2000) != 0;
            if (leftReleased) {
                player.moveDir &= ~4;
                s.speedDepth = 0;
            }
            if (rightReleased) {
                player.moveDir &= ~8;
                s.speedDepth = 0;
            }
            if (upReleased) {
                player.moveDir &= ~2;
                s.speedX = 0;
            }
            if (downReleased) {
                player.moveDir &= ~1;
                s.speedX = 0;
            }
            if (released == 0 && s.speedX + s.speedDepth == 0) {
                setActor(s, null, 0);
            }
        }
        s.move();
    }

    /**
     * Chooses an enemy's next move toward target. moveSteps is first set from the distance:
     * FixedMath.hypot of both distances divided by 6 when both differ, else dx / 4 or dy / 2. A
     * chaser without sight of the target walks toward it; otherwise, with aggressionChance
     * percent, it backs off across with 769 for 4 to 18 steps; failing that, it walks toward a
     * target out of sight.
     */
    private void chooseTarget(Sprite s, Sprite target, int sightWidth, int sightHeight, boolean chasePlayer, int aggressionChance) {
        boolean playerInSight = s.isNear(target, sightWidth, sightHeight);
        int dir = getDirection(s, target.posX, target.floorY);
        int absDx = Math.abs(target.posX - s.posX);
        int absDy = Math.abs(target.floorY - s.floorY);
        int xStep = absDx / 4;
        int yStep = absDy / 2;
        if (absDx > 0 && absDy > 0) {
            s.moveSteps = FixedMath.toInt(FixedMath.hypot(FixedMath.toFixed(absDx), FixedMath.toFixed(absDy))) / 6;
        } else if (absDx > 0) {
            s.moveSteps = xStep;
        } else if (absDy > 0) {
            s.moveSteps = yStep;
        }
        if (chasePlayer && !playerInSight) {
            s.faceDir = (dir & 1) != 0 ? 2 : 1;
            s.moveDir = dir;
            setActor(s, null, 257);
        } else if (randomInt(0, 99) < aggressionChance) {
            if ((dir & 1) != 0) {
                s.moveDir = 2;
                s.faceDir = 2;
            } else if ((dir & 2) != 0) {
                s.moveDir = 1;
                s.faceDir = 1;
            }
            s.timer = randomInt(3, 8);
            s.moveSteps = randomInt(4, 18);
            // Above 8 steps there is a 20% chance of adding the -depth bit, else another 20% of
            // +depth, either capping the run at 8 steps.
            if (s.moveSteps > 8) {
                if (randomInt(0, 99) < 20) {
                    s.moveDir |= 4;
                    s.moveSteps = 8;
                } else if (randomInt(0, 99) < 20) {
                    s.moveDir |= 8;
                    s.moveSteps = 8;
                }
            }
            setActor(s, null, 769);
        } else if (!playerInSight) {
            s.faceDir = (dir & 1) != 0 ? 2 : 1;
            s.moveDir = dir;
            setActor(s, null, 257);
        }
    }

    /**
     * Enemy AI, run before stepActor, with ranges and chances from actorStats by index. Idle
     * enemies wait out timer, then attack when the player is inside both ranges and the attack
     * chance rolls, or reposition through chooseTarget; outside the outer range they chase. Moving
     * enemies stop when their steps run out, or, for plain walking, once the player is in the
     * inner range.
     */
    private void stepEnemyAi(Sprite s) {
        int[] stat = s.index < actorStats.length ? actorStats[s.index] : actorStats[0];
        int away = stat[0];
        int away2 = stat[1];
        int toward = stat[2];
        int toward2 = stat[3];
        int shoot = stat[5];
        int attack = stat[6];
        int dir = getDirection(s, player.posX, player.floorY);
        boolean playerInAway = s.isNear(player, away, away2);
        boolean playerInToward = s.isNear(player, toward, toward2);
        // Type 6 uses the outer range for attacking too, and type 4 uses the outer width with a
        // fixed depth of 20.
        if (s.type == 6) {
            playerInToward = s.isNear(player, away, away2);
        } else if (s.type == 4) {
            playerInToward = s.isNear(player, away, 20);
        }
        if (!s.aiDisabled) {
            switch (s.getActionKind()) {
                case 0:
                    if (s.timer-- <= 0) {
                        if (playerInAway) {
                            if (playerInToward) {
                                if (randomInt(0, 99) < attack) {
                                    // Faces the player: a player toward -x (bit 2) gives facing 1,
                                    // otherwise 2.
                                    if ((dir & 2) != 0) {
                                        s.faceDir = 1;
                                    } else {
                                        s.faceDir = 2;
                                    }
                                    s.attackIndex = randomInt(0, s.attacks.length - 1);
                                    int action = s.attacks[s.attackIndex];
                                    // A charge aims at the player's current point, with steps from
                                    // FixedMath.hypot of the distances divided by 12, or dx / 8 or
                                    // dy / 4 along a single axis.
                                    if (action == 1026) {
                                        int chargeDir = getDirection(s, player.posX, player.floorY);
                                        int absDx = Math.abs(player.posX - s.posX);
                                        int absDy = Math.abs(player.floorY - s.floorY);
                                        int xStep = absDx / 8;
                                        int yStep = absDy / 4;
                                        if (absDx > 0 && absDy > 0) {
                                            s.moveSteps = FixedMath.toInt(FixedMath.hypot(FixedMath.toFixed(absDx), FixedMath.toFixed(absDy))) / 12;
                                        } else if (absDx > 0) {
                                            s.moveSteps = xStep;
                                        } else if (absDy > 0) {
                                            s.moveSteps = yStep;
                                        }
                                        s.moveDir = chargeDir;
                                        s.targetX = player.posX;
                                        s.targetY = player.floorY;
                                    }
                                    setActor(s, null, action);
                                    // The next decision waits 10 to 20 frames.
                                    s.timer = randomInt(10, 20);
                                    return;
                                }
                                chooseTarget(s, player, away, away2, false, shoot);
                                return;
                            }
                            chooseTarget(s, player, toward, toward2, false, shoot);
                            return;
                        }
                        chooseTarget(s, player, toward, toward2, true, 10);
                        return;
                    }
                    break;
                case 1:
                    switch (s.action) {
                        case 769:
                            if (s.moveSteps-- > 0) {
                                return;
                            }
                            break;
                        default:
                            if (!playerInToward && s.moveSteps-- > 0) {
                                return;
                            }
                            break;
                    }
                    setActor(s, null, 0);
                    s.moveSteps = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns direction bits toward a point: 1 for +x, 2 for -x, 8 for +y, 4 for -y, treating an
     * axis within 6 px as aligned. Examples: dx 20 and dy 3 give 1; dx 20 and dy -30 give 5; both
     * within 6 give 0.
     */
    private static int getDirection(Sprite s, int targetX, int targetY) {
        int dx = targetX - s.posX;
        int dy = targetY - s.floorY;
        boolean vDir = Math.abs(targetY - s.floorY) < 6;
        boolean hDir = Math.abs(targetX - s.posX) < 6;
        int n = 0;
        if (vDir && !hDir) {
            if (dx > 0) {
                return 1;
            }
            return 2;
        }
        if (!vDir && hDir) {
            if (dy > 0) {
                return 8;
            }
            return 4;
        }
        if (dx > 0 && !vDir) {
            n = 1;
        } else if (dx < 0 && !vDir) {
            n = 2;
        }
        if (dy > 0 && !hDir) {
            n |= 8;
        } else if (dy < 0 && !hDir) {
            n |= 4;
        }
        return n;
    }

    /**
     * Adds a type 40 object, places it on the shooter's floor line and starts it in action 0.
     */
    private void spawnProjectile(int x, int y, int floorY, int face) {
        actors.addObject(40);
        Sprite sprite = actors.lastObject();
        sprite.faceDir = face;
        sprite.posX = x;
        sprite.posY = y;
        sprite.floorY = floorY;
        setActor(sprite, null, 0);
    }

    /**
     * Projectile actions: 0 flies, 1 bounces off after a hit with the same launch as a fighter
     * knockdown, moving opposite to its travel, and 2 removes it.
     */
    private void setProjectileAction(Sprite s, int newAction) {
        switch (newAction) {
            case 0:
                setAnim(s, 1, s.faceDir, true);
                return;
            case 1:
                s.speedDepth = 0;
                s.gravity = 3;
                s.jumpSpeed = -13;
                if ((s.moveDir & 1) != 0) {
                    s.faceDir = 2;
                    s.speedX = -8;
                } else if ((s.moveDir & 2) != 0) {
                    s.faceDir = 1;
                    s.speedX = 8;
                }
                setAnim(s, 1, s.faceDir, true);
                return;
            case 2:
                actors.removeObject(s);
                break;
            default:
                break;
        }
    }

    /**
     * A flying projectile moves 10 px per frame, toward +x when faceDir bit 2 was set, otherwise
     * toward -x with faceDir forced to 1. A hit stuns the player and bounces the projectile,
     * leaving the view removes it, and after bouncing it is removed when it lands.
     */
    private void stepProjectile(Sprite s) {
        switch (s.action) {
            case 0:
                if ((s.faceDir & 2) != 0) {
                    s.speedX = 10;
                    s.moveDir = 1;
                } else {
                    s.speedX = -10;
                    s.moveDir = 2;
                    s.faceDir = 1;
                }
                if (canAttack(s, player)) {
                    setActor(player, s, 261);
                    ObjectSpawner.showLight(player, 0);
                    setActor(s, null, 1);
                } else if (!inView(s)) {
                    setActor(s, null, 2);
                }
                s.move();
                return;
            case 1:
                if (s.jumpSpeed > 0 && s.posY >= s.floorY) {
                    setActor(s, null, 2);
                }
                s.move();
                break;
            default:
                break;
        }
    }

    /**
     * Uses scene.drawWidth for both extents.
     */
    private boolean inView(Sprite s) {
        return s.isWithinRange(scene.viewX, scene.viewY, scene.drawWidth, scene.drawWidth);
    }

    /**
     * Sets remaining and total together, so the rider HUD starts at 0 defeated.
     */
    private void setEnemyCount(int count) {
        enemyCount = count;
        enemyCountMax = enemyCount;
    }

    /**
     * Animations for rider actions by kind. The player locks scrolling while idle or hit and
     * unlocks it while moving, and a rider enemy entering kind 5 counts down enemyCount there, so
     * enemies count as defeated when hit rather than when removed.
     */
    private void setRiderAction(Sprite s) {
        switch (s.getActionKind()) {
            case 0:
                if (s == player) {
                    scene.scrollLocked = true;
                }
                setAnim(s, 1, s.faceDir, true);
                return;
            case 1:
                if (s == player) {
                    scene.scrollLocked = false;
                }
                setAnim(s, 1, s.faceDir, true);
                return;
            case 5:
                setAnim(s, 2, s.faceDir, true);
                if (s == player) {
                    scene.scrollLocked = true;
                } else if (s != player) {
                    enemyCount--;
                }
                ObjectSpawner.showLight(s, 0);
                return;
            case 7:
                setAnim(s, 3, s.faceDir, true);
                return;
            case 8:
                setAnim(s, 4, s.faceDir, true);
                break;
            default:
                break;
        }
    }

    /**
     * Rider gameplay. While enemies remain, the player's update spawns type 7 riders just beyond
     * the right edge of the view: up to four objects at once when spawnTimer is 30 or more,
     * otherwise one when spawnTimer counts down to 0. With none left, each rider still active
     * drives off with 1025 and the win image shows. Then each rider acts by kind: contact hurts
     * whichever of the pair is further toward -x, enemies roam and react, and the dead are removed
     * or cost the player a life.
     */
    private void stepRider(Sprite s) {
        if (enemyCount > 0) {
            if (s == player) {
                if (spawnTimer >= 30) {
                    while (actors.getObjectCount() < 4) {
                        actors.addObject(7);
                        Sprite enemy = actors.lastObject();
                        ObjectSpawner.setFacing(enemy, 2);
                        ObjectSpawner.setCoords(enemy, scene.viewX + screenWidth + 20, 112, 112);
                    }
                } else if (actors.getObjectCount() < 4 && spawnTimer-- == 0) {
                    actors.addObject(7);
                    Sprite enemy = actors.lastObject();
                    ObjectSpawner.setFacing(enemy, 2);
                    ObjectSpawner.setCoords(enemy, scene.viewX + screenWidth + 20, 144, 144);
                }
            }
        } else if (s.action != 1025 && s.getActionKind() != 8 && s.getActionKind() != 5) {
            s.moveDir = 1;
            setActor(s, null, 1025);
            winShown = true;
        }
        switch (s.getActionKind()) {
            case 0:
                if (canAttack(s, player)) {
                    if (player.posX - s.posX < 0) {
                        attacker = s;
                        setActor(player, s, 261);
                        s.moveDir = 1;
                    } else if (s != player) {
                        s.moveDir = 2;
                        enemyTarget = s;
                        setActor(s, player, 261);
                    }
                }
                if (s != player) {
                    setActor(s, player, 257);
                    s.moveDir = 1;
                    return;
                }
                break;
            case 1:
                switch (s.action) {
                    case 257:
                        // When its timer expires, an enemy more than centerX behind the player may
                        // move +x with a 50% chance; one ahead turns back to -x only once it is
                        // past screenWidth from the view and scrolling is unlocked. Either may
                        // shift depth with 20% chances.
                        if (s != player && s.timer-- <= 0) {
                            if (s.posX < player.posX && Math.abs(s.posX - player.posX) > centerX && randomInt(0, 99) < 50) {
                                s.moveDir = 1;
                                if (randomInt(0, 99) < 20) {
                                    s.moveDir &= ~4;
                                    s.moveDir |= 8;
                                } else if (randomInt(0, 99) < 20) {
                                    s.moveDir &= ~8;
                                    s.moveDir |= 4;
                                }
                            } else if (s.posX >= player.posX) {
                                if (Sprite.difference(s.posX, scene.viewX) > screenWidth && !scene.scrollLocked) {
                                    s.moveDir = 2;
                                }
                                if (randomInt(0, 99) < 20) {
                                    s.moveDir &= ~4;
                                    s.moveDir |= 8;
                                } else if (randomInt(0, 99) < 20) {
                                    s.moveDir &= ~8;
                                    s.moveDir |= 4;
                                }
                            }
                        }
                        stepRiderMove(s, 4, 2);
                        // Contact with the player: if the player is not ahead, the player is
                        // stunned and every enemy moves +x for the next 40 frames; otherwise this
                        // enemy is the one hit.
                        if (s != player && canAttack(s, player)) {
                            if (player.posX - s.posX <= 0) {
                                attacker = s;
                                enemyTarget = null;
                                setActor(player, null, 261);
                                for (int i = actors.getObjectCount() - 1; i >= 1; i--) {
                                    Sprite other = actors.getObject(i);
                                    other.timer = 40;
                                    other.moveDir = 1;
                                }
                                return;
                            }
                            enemyTarget = s;
                            attacker = null;
                            setActor(s, null, 261);
                            return;
                        }
                        return;
                    case 1025:
                        s.speedX = 4;
                        s.speedDepth = 0;
                        s.move();
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                // A hit enemy is pushed back at 10 px per frame while scrolling is unlocked.
                if (s != player && !scene.scrollLocked) {
                    s.moveDir = 2;
                    stepRiderMove(s, 10, 0);
                }
                if (s.animFinished) {
                    if (s == player) {
                        if (player.hp < 0) {
                            setActor(s, s, 8);
                            return;
                        }
                        setActor(s, s, 7);
                        return;
                    }
                    setActor(s, s, 8);
                    return;
                }
                break;
            case 7:
                stepRiderMove(s, 4, 0);
                if (s.animFinished) {
                    setActor(s, s, 257);
                    return;
                }
                break;
            // Player death spends a life or, with none left, loads state 12; an enemy is removed
            // and the next spawn is timed at 0 to 99 frames.
            case 8:
                if (s.animFinished) {
                    if (s == player) {
                        if (lives-- <= 0) {
                            changeState(12, false, true);
                            return;
                        }
                        setActor(s, s, 7);
                        player.respawn();
                        return;
                    }
                    s.moveDir = 2;
                    stepRiderMove(s, 4, 2);
                    actors.removeObject(s);
                    spawnTimer = randomInt(0, 99);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rider keys, accepted while walking, idle or in kind 7: 0x2000 and 0x1000 set +x and -x,
     * 0x8000 and 0x4000 set depth bits 8 and 4, and each starts walking 257.
     */
    private void handleRiderKeys(Sprite s, int keys) {
        if (s.action == 257 || s.getActionKind() == 0 || s.getActionKind() == 7) {
            if (isDownKey(keys)) {
                s.faceDir = 2;
                s.moveDir = 1;
                setActor(s, null, 257);
            }
            if (isUpKey(keys)) {
                s.moveDir = 2;
                s.faceDir = 2;
                setActor(s, null, 257);
            }
            if (isRightKey(keys)) {
                s.moveDir = 8;
                setActor(s, null, 257);
            }
            if (isLeftKey(keys)) {
                s.moveDir = 4;
                setActor(s, null, 257);
            }
        }
    }

    /**
     * Rider movement: floorY is clamped to between viewY + 154 and viewY + 238, with posY pinned
     * to it at those limits, and x stops 40 px plus half the width past the right view edge. The
     * player is kept between half its width and 40 px short of the right edge, and released keys
     * clear their direction, with no return to idle here.
     */
    private void stepRiderMove(Sprite s, int speedH, int speedV) {
        if ((s.moveDir & 2) != 0) {
            s.speedX = -speedH;
        } else if ((s.moveDir & 1) != 0) {
            s.speedX = speedH;
        }
        if ((s.moveDir & 4) != 0) {
            s.speedDepth = -speedV;
        } else if ((s.moveDir & 8) != 0) {
            s.speedDepth = speedV;
        }
        if (Sprite.difference(s.floorY + s.speedDepth, scene.viewY) <= 154) {
            s.speedDepth = 0;
            s.floorY = scene.viewY + 154;
            s.posY = s.floorY;
        } else if (Sprite.difference(s.floorY + s.speedDepth, scene.viewY) >= 238) {
            s.speedDepth = 0;
            s.floorY = scene.viewY + 238;
            s.posY = s.floorY;
        }
        if (Sprite.difference(s.posX + s.speedX, scene.viewX) >= screenWidth + 40 + (s.width >> 1)) {
            s.speedX = 0;
            s.posX = scene.viewX + screenWidth + 40 + (s.width >> 1);
        }
        if (s == player) {
            if (Sprite.difference(s.posX + s.speedX, scene.viewX) <= s.width >> 1) {
                s.speedX = 0;
                s.posX = scene.viewX + (s.width >> 1);
            } else if (Sprite.difference(s.posX + s.speedX, scene.viewX) >= screenWidth - 40 - (s.width >> 1)) {
                s.speedX = 0;
                s.posX = scene.viewX + screenWidth - 40 - (s.width >> 1);
            }
            int released = takeReleased();
            boolean leftReleased = (released & 0x4000) != 0;
            boolean rightReleased = (released & 0x8000) != 0;
            boolean upReleased = (released & 0x1000) != 0;
            boolean downReleased = (released & 0x2000) != 0;
            if (leftReleased) {
                player.moveDir &= ~4;
                s.speedDepth = 0;
            }
            if (rightReleased) {
                player.moveDir &= ~8;
                s.speedDepth = 0;
            }
            if (upReleased) {
                player.moveDir &= ~2;
                s.speedX = 0;
            }
            if (downReleased) {
                player.moveDir &= ~1;
                s.speedX = 0;
            }
        }
        s.move();
    }

    /**
     * Runs one script command, reading its arguments from script. 1 loads a level; 2 opens a menu
     * and 3 changes screen, both then making the script wait; 4 waits a number of frames; 5 and 6
     * add and remove events; 7 and 9 to 14 create, place, turn, scale and follow objects and set
     * camera bounds; 15 and 16 keep and restore the player; 19 and 20 set actor and enemy limits;
     * 23 spawns enemies; 24 sets the win flag. Unknown ids do nothing.
     */
    public final void executeCommand(short commandId) {
        switch (commandId) {
            case 0:
                System.out.println(new StringBuffer("paint = ").append(script.getArgString(1)).toString());
                return;
            case 1:
                enterScene(script.getArgString(1), script.getArgString(2), script.getIntArg(3), script.getIntArg(4), script.getIntArg(5));
                return;
            case 2: {
                // Arguments from position 3 on are the item labels; argument 1 is the result
                // variable and 2 the title.
                String[] items = new String[script.getCommandLength() - 3];
                for (int i = 0; i < items.length; i++) {
                    items[i] = script.getArgString(i + 3);
                }
                openMenu(script.getRawArg(1), script.getArgString(2), items);
                script.enterWait();
                return;
            }
            case 3:
                // For screen 16 the save name is set in this same call, before paint reaches the
                // save step at its second frame.
                changeState(script.getRawArg(1), script.getRawArg(2) == 1, script.getRawArg(3) == 1);
                if (script.getRawArg(1) == 16) {
                    saveScriptName = script.getArgString(4);
                }
                script.enterWait();
                return;
            case 4:
                script.enterWait();
                // waitTick releases the wait after waitCounter + 1 ticks, so a wait of 2 ends on
                // the third gameplay frame.
                waitCounter = script.getRawArg(1);
                waiting = true;
                return;
            case 5: {
                int[] args = new int[script.getCommandLength() - 1];
                args[0] = script.getIntArg(1);
                for (int i = 1; i < args.length; i++) {
                    args[i] = script.getIntArg(i + 1);
                }
                script.addEvent(args);
                return;
            }
            case 6:
                script.removeEvents(script.getIntArg(1));
                return;
            case 7: {
                // An ArrayIndexOutOfBoundsException from the placement calls is ignored, leaving
                // the object where addObject put it. When object 0 has type 1, the given depth
                // values are shifted by 3, and the first object added while no player is set
                // becomes the player.
                actors.addObject(script.getIntArg(1));
                Sprite obj = actors.lastObject();
                ObjectSpawner.setId(obj, script.getIntArg(2));
                try {
                    int alignOffset = actors.getObject(0).type == 1 ? 3 : 0;
                    actors.placeAt(obj, script.getIntArg(3), script.getIntArg(4) + alignOffset, script.getIntArg(5) + alignOffset);
                    ObjectSpawner.setSpeedScale(obj, script.getIntArg(6));
                } catch (ArrayIndexOutOfBoundsException ex) {
                }
                if (player == null) {
                    player = actors.getObject(0);
                    return;
                }
                break;
            }
            case 8:
                return;
            case 9: {
                int oid = script.getIntArg(1);
                Sprite ent = actors.getObject(oid);
                if (oid == -1) {
                    ent = actors.lastObject();
                }
                actors.placeAt(ent, script.getIntArg(2), script.getIntArg(3), script.getIntArg(4));
                return;
            }
            case 10: {
                Sprite turned = actors.getObject(script.getIntArg(1));
                ObjectSpawner.setFacing(turned, script.getIntArg(2));
                return;
            }
            case 11: {
                Sprite scaled = actors.getObject(script.getIntArg(1));
                ObjectSpawner.setSpeedScale(scaled, script.getIntArg(2));
                return;
            }
            case 12: {
                Sprite followed = actors.getObject(script.getIntArg(1));
                scene.followSprite(followed, script.getIntArg(2) == 1);
                return;
            }
            case 13:
                scene.setFollowPoint(script.getIntArg(1), script.getIntArg(2), script.getIntArg(3), script.getIntArg(4), script.getIntArg(5) == 1);
                return;
            case 14:
                scene.setBounds(script.getIntArg(1), script.getIntArg(2), script.getIntArg(3), script.getIntArg(4));
                return;
            case 15:
                savedPlayer = player;
                return;
            case 16:
                // The restored sprite is added back to the object list through addPrepared.
                player = savedPlayer;
                actors.addPrepared(player);
                return;
            case 17:
                return;
            case 19:
                maxActors = script.getIntArg(1);
                return;
            case 20:
                setEnemyCount(script.getIntArg(1));
                return;
            case 23: {
                // Fighter mode only: adds enemyCount enemies, 70% of them type 5 or 3 by direction
                // and the rest type 6 or 4, each placed 0 to 4 columns beyond one side of the
                // scene bounds divided by 16.
                int direction = script.getIntArg(1);
                enemyCount = script.getIntArg(2);
                if (player.type == 0) {
                    for (int i = 0; i < enemyCount; i++) {
                        if (randomInt(0, 99) < 70) {
                            if (direction == 1) {
                                actors.addObject(5);
                            } else {
                                actors.addObject(3);
                            }
                        } else if (direction == 1) {
                            actors.addObject(6);
                        } else {
                            actors.addObject(4);
                        }
                        Sprite enemy = actors.lastObject();
                        int offset = randomInt(0, 4);
                        if (randomInt(0, 99) < 50) {
                            actors.placeAt(enemy, scene.minX / 16 - offset, 9, 9);
                        } else {
                            actors.placeAt(enemy, scene.maxX / 16 + offset, 9, 9);
                        }
                    }
                    return;
                }
                return;
            }
            case 24:
                winShown = script.getRawArg(1) == 1;
                System.out.println("show win");
                break;
            default:
                break;
        }
    }

    /**
     * Values the script can read: 1 the main menu row, 2 enemies left, anything else 0.
     */
    public final int getGameValue(int id) {
        switch (id) {
            case 1:
                return mainMenuIndex;
            case 2:
                return enemyCount;
            default:
                return 0;
        }
    }

    /**
     * Tests one script condition and calls script target when it holds: 1 an object's tile inside
     * a tile rectangle, 3 the camera's tile column at a value with the y argument -1, 4 an
     * object's action, 5 enemyCount reaching a value, which also resets it to 5, and 6 the win
     * flag. Returns whether it fired.
     */
    public final boolean checkTrigger(int[] conditionParams) {
        int type = conditionParams[1];
        int target = conditionParams[2];
        switch (type) {
            case 1: {
                Sprite actor = actors.getObject(actors.findIndex(conditionParams[3]));
                int[] gridPos = scene.toTile(actor.posX, actor.floorY);
                int x = conditionParams[4];
                int y = conditionParams[5];
                int width = conditionParams[6];
                int height = conditionParams[7];
                // The object covers one tile, so tile (3, 4) against x 2, y 3 and size 2 by 2
                // intersects.
                if (rectsIntersect(gridPos[0], gridPos[1], gridPos[0] + 1, gridPos[1] + 1, x, y, x + width, y + height)) {
                    script.callScript(target, 0, false);
                    return true;
                }
                break;
            }
            case 3: {
                int[] cameraPos = scene.toTile(scene.viewX, scene.viewY);
                int targetX = conditionParams[3];
                int targetY = conditionParams[4];
                if (cameraPos[0] == targetX && targetY == -1) {
                    script.callScript(target, 0, false);
                    return true;
                }
                break;
            }
            case 4: {
                int actorIndex = actors.findIndex(conditionParams[3]);
                if (actorIndex != -1 && actors.getObject(actorIndex).action == conditionParams[4]) {
                    script.callScript(target, 0, false);
                    return true;
                }
                break;
            }
            case 5:
                if (enemyCount == conditionParams[3]) {
                    script.callScript(target, 0, false);
                    enemyCount = 5;
                    return true;
                }
                break;
            case 6:
                if (winShown) {
                    script.callScript(target, 0, false);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Runs once per gameplay frame; command 4 sets the count it drains.
     */
    private void waitTick() {
        if (waiting && waitCounter-- < 1) {
            script.leaveWait();
            waiting = false;
        }
    }

    /**
     * Integer from min to max inclusive: the unsigned shift makes the value non-negative before
     * the modulo. randomInt(0, 99) serves as a percentage, and randomInt(3, 8) gives one of six
     * values.
     */
    private static int randomInt(int min, int max) {
        return (random.nextInt() >>> 1) % (max + 1 - min) + min;
    }

    public static int fontHeight() {
        return fontHeight;
    }

    public static Font getFont() {
        return font;
    }
}
