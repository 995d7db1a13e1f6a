/*
 * Starts the game MIDlet in MicroEmulator's headless mode and drives it by calling the canvas's
 * key handlers directly, then sleeping while the canvas's own loop moves the game on in real time.
 * start and restart set the static game and canvas fields that every test reads. title, stage and
 * play build on each other in that order, and each waits on canvas.state and canvas.frame, so a
 * test begins on a known screen. Every wait is capped, so a state that never comes ends the wait
 * and leaves the assert to fail.
 */
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Game in MicroEmulator's headless mode in this JVM and drives its canvas with key events,
 * while the canvas runs its own loop.
 */
public class Phone {

    /**
     * Negative codes stand for the arrows, centre and soft keys. Digit keys are passed as their
     * characters instead, as in press('5').
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int SELECT = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    public static Game game;
    public static GameCanvas canvas;

    /**
     * A new phone: a new emulator with empty record stores, running Game.
     */
    public static void start() {
        // Stops the old canvas's loop, so it no longer runs beside the new emulator's canvas in
        // this JVM.
        if (canvas != null) {
            canvas.running = false;
        }
        System.setProperty("java.awt.headless", "true");
        // With --rms memory, record stores live in memory, so each start begins with empty stores.
        // With the system class loader, Game is the test's own class, so the cast on the next line
        // works.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Game"});
        game = (Game) MIDletBridge.getCurrentMIDlet();
        canvas = game.canvas;
    }

    /**
     * Game started again on the same phone, which keeps its record stores.
     */
    public static void restart() {
        // Clearing game.canvas makes startApp build a new GameCanvas, while the emulator and its
        // in-memory record stores stay.
        canvas.running = false;
        game.canvas = null;
        game.startApp();
        canvas = game.canvas;
    }

    public static boolean quit() {
        // The MIDlet counts as quit once the emulator holds no context for it.
        return MIDletBridge.getMIDletContext(game) == null;
    }

    public static void press(int key) {
        // Press and release at once give a single tap; only walk holds a key down.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /**
     * Holds key until the girl is on her way into the last of the tiles, then waits for her to
     * stop there. A blocked walk gives up after a while.
     */
    public static void walk(int key, int tiles) {
        int x = canvas.player.x;
        int y = canvas.player.y;
        canvas.keyPressed(key);
        // Polls every 50 ms until she has moved more than tiles-1 tiles, that is, she is heading
        // into the last one. For 3 tiles the loop stops once the distance passes 48 pixels. The
        // cap of tiles*16+10 polls (58 for 3 tiles, about 2.9 s) ends a blocked walk.
        for (int t = 0; t < tiles * 16 + 10 && Math.abs(canvas.player.x - x) + Math.abs(canvas.player.y - y) <= (tiles - 1) * 24; t++) {
            sleep(50);
        }
        canvas.keyReleased(key);
        // Lets her finish the step into the last tile and stop before the caller asserts.
        sleep(800);
    }

    /**
     * Places the girl on a tile, standing.
     */
    public static void put(int column, int row) {
        // Moves her by writing her position directly; the 300 ms lets the loop act on the new
        // tile.
        canvas.player.x = column * 24;
        canvas.player.y = row * 24;
        sleep(300);
    }

    public static void waitState(int state) {
        // Gives up after 300 polls, about 15 s. The tests use state 1 splash, 2 title, 3 stage
        // select, 4 play, 5 pause, 6 clear, 7 failure and 8 authorization.
        for (int t = 0; t < 300 && canvas.state != state; t++) {
            sleep(50);
        }
    }

    public static void waitFrame(int frame) {
        // Waits until frame is past the given value, not at it, for up to 600 polls (about 30 s).
        for (int t = 0; t < 600 && canvas.frame <= frame; t++) {
            sleep(50);
        }
    }

    /**
     * A new phone past the licence check, on the title menu once it shows.
     */
    public static void title() {
        start();
        // 3 is the value an authorized phone loads from its store, so SELECT on the splash goes to
        // the title rather than the authorization screen.
        canvas.unlockLevel = 3;
        press(SELECT);
        waitState(2);
        // The menu ignores keys until it shows, so waiting past frame 20 lets later presses count.
        waitFrame(20);
    }

    /**
     * The stage screen of level n, reached from the title menu.
     */
    public static void stage(int n) {
        title();
        press(SELECT);
        waitState(3);
        waitFrame(1);
        // Each RIGHT moves the stage select one level up from 1, so level n takes n-1 presses.
        for (int q = 1; q < n; q++) {
            press(RIGHT);
        }
    }

    /**
     * Level n started from its stage screen, with the girl on her start tile.
     */
    public static void play(int n) {
        stage(n);
        press(SELECT);
        waitState(4);
        // Past frame 2 the level is loaded and she stands on her start tile.
        waitFrame(2);
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
