import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots CatMID in MicroEmulator's headless host, as a phone would run it, and drives it the way
 * the host does: keys through the canvas's keyPressed/keyReleased, hideNotify and showNotify.
 * The emulator's own class loader loads the game, so its fields and methods are reached by
 * reflection. The game keeps static state, so each test class boots once in a JVM of its own.
 */
public class Game {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int KEY0 = 48, KEY5 = 53;
    static final int MENU = 100, PLAY = 101, TITLE = 104, EXIT_SCREEN = 105, HELP = 5, ABOUT = 6;

    final Object midlet;
    final Object canvas;

    Game() throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--appclasspath", "target/classes", "CatMID" });
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = get(midlet, "canvas");
    }

    /** Boots, answers the sound question (left soft key: music on) and opens the main menu. */
    static Game atMainMenu(boolean music) throws Exception {
        Game game = new Game();
        game.until("the sound question", () -> game.flag("GameCanvas", "soundAsking") && !game.flag("GameCanvas", "logoSplash"));
        game.press(music ? LEFT_SOFT : RIGHT_SOFT);
        game.until("the title", () -> game.state() == TITLE && game.num(game.canvas, "loadProgress") == -1);
        game.press(KEY5);
        game.untilMenu();
        return game;
    }

    Object level() throws Exception {
        return get(canvas, "game");
    }

    int state() throws Exception {
        return num(canvas, "gameState");
    }

    /** The JigsawGame mode in packed slot 0: 6 the stage menu, 4 a stage or the timed challenge. */
    int mode() throws Exception {
        return num(call(level(), "packedState", 0, 0, false));
    }

    void untilMenu() throws Exception {
        until("the main menu", () -> state() == MENU && get(canvas, "messageLines") != null);
    }

    /** Opens main-menu item i from the top of the menu. */
    void choose(int item) throws Exception {
        while (num(canvas, "selectedIndex") != item) {
            press(DOWN);
        }
        press(KEY5);
    }

    /** Waits for a hint page (showHelpPages), checks its text and closes it with 5. */
    void dismissHint(int text) throws Exception {
        until("hint " + text, () -> get(canvas, "helpPages") != null);
        Object pages = get(canvas, "helpPages");
        String shown = String.join("", (String[]) pages);
        if (!shown.equals(((String[]) get(canvas, "texts"))[text].replace("\n", ""))) {
            throw new AssertionError("hint " + text + " shows " + shown);
        }
        press(KEY5);
        until("hint " + text + " closed", () -> get(canvas, "helpPages") != pages);
    }

    /** New game from the main menu, up to the stage menu. */
    void newGame() throws Exception {
        choose(1);
        dismissHint(8);
        until("the stage menu", () -> mode() == 6);
    }

    /** Picks the right answer or a wrong one. */
    void answer(boolean right) throws Exception {
        select(right);
        press(KEY5);
        until("the answer shown", () -> flag(level(), "answerRevealed"));
    }

    /** Waits until the quiz shows every answer, then moves to the right one or a wrong one. */
    void select(boolean right) throws Exception {
        Object level = level();
        untilAnswersShown();
        int[] order = (int[]) get(level, "answerOrder");
        int pick = 0;
        while ((order[pick] == 0) != right) {
            pick++;
        }
        while (num(level, "selectedAnswer") != pick) {
            press(DOWN);
        }
    }

    /** Waits until the quiz has shown every answer (it shows one a repaint, 500 ms apart). */
    void untilAnswersShown() throws Exception {
        Object level = level();
        until("the answers", () -> num(level, "visibleAnswers") == ((String[]) get(level, "answers")).length);
    }

    /** 5 once the answer's result is shown: the next question, or a piece to place. */
    void next() throws Exception {
        Object level = level();
        until("the answer's result", () -> flag(level, "pendingInput"));
        press(KEY5);
        until("the next step", () -> !flag(level, "answerRevealed"));
    }

    /**
     * A key held for 100 ms, as the host delivers it. It waits 100 ms first: a screen shows
     * before its loop clears the keys and starts to read them.
     */
    void press(int key) throws Exception {
        Thread.sleep(100);
        call(canvas, "keyPressed", key);
        Thread.sleep(100);
        call(canvas, "keyReleased", key);
        Thread.sleep(100);
    }

    void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    Class<?> type(String name) throws Exception {
        return canvas.getClass().getClassLoader().loadClass(name);
    }

    /** A field's value; a class name as target reads a static field. */
    Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof String ? null : target);
    }

    void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof String ? null : target, value);
    }

    int num(Object target, String name) throws Exception {
        return num(get(target, name));
    }

    static int num(Object value) {
        return ((Number) value).intValue();
    }

    boolean flag(Object target, String name) throws Exception {
        return (Boolean) get(target, name);
    }

    Field field(Object target, String name) throws Exception {
        for (Class<?> c = target instanceof String ? type((String) target) : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls the method of that name and argument count; a class name as target calls a static one. */
    Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target instanceof String ? type((String) target) : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
