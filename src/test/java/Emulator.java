import java.io.File;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a display, in this JVM, and plays it through the
 * Engine's own key and command handlers.
 */
public class Emulator {
    public static Engine start() throws Exception {
        if (MainScreen.engine == null) {
            // A new JVM starts with no saved stores (surefire points user.home into target/).
            File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
            for (int i = 0; stores != null && i < stores.length; i++)
                stores[i].delete();
            launch();
        }
        return MainScreen.engine;
    }

    /** A JAD whose properties the MIDlet reads, or null. */
    public static String jad;

    private static void launch() throws Exception {
        // --appclassloader system loads the MIDlet from this JVM's class path, so the statics the
        // tests read belong to the running MIDlet. --rms file keeps the stores on disk across
        // restart.
        Headless.main(jad == null ? new String[] { "--rms", "file", "--appclassloader", "system", "GameMidlet" }
                : new String[] { "--rms", "file", "--appclassloader", "system", "GameMidlet", "--propertiesjad", jad });
        // Both are set once the title is up and init has run.
        waitFor("the title", () -> MainScreen.instance != null && Engine.menu != null);
    }

    /** Ends the MIDlet as Exit does and starts it again; the statics it reads back are cleared. */
    public static Engine restart() throws Exception {
        start();
        // Skipped when the MIDlet has already quit, as after Exit.
        if (GameMidlet.instance != null)
            GameMidlet.quit();
        // 200 ms is four ticks, enough for the old tick loop to see that GameMidlet.instance is
        // gone.
        Thread.sleep(200);
        // Cleared so that launch waits for the new run's title and menu, not the old ones.
        MainScreen.instance = null;
        Engine.menu = null;
        launch();
        return MainScreen.engine;
    }

    /** Starts the emulator, then ends the Engine's tick loop so that a test drives the clock. */
    public static void standalone() throws Exception {
        start();
        // run() checks this at the top of every tick. The sleep lets the current tick finish.
        GameMidlet.instance = null;
        Thread.sleep(200);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        // Polls every 10 ms for up to 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    public static Displayable current() {
        return MainScreen.engine.display.getCurrent();
    }

    public static void press(int keyCode) {
        // Both arrive before the next tick, so the key counts as a tap held for exactly one tick.
        MainScreen.engine.keyPressed(keyCode);
        MainScreen.engine.keyReleased(keyCode);
    }

    public static void select(Displayable list, int index) {
        ((List) list).setSelectedIndex(index, true);
        // SELECT_COMMAND matches none of the Engine's own commands, so the choice is made by the
        // list it came from.
        MainScreen.engine.commandAction(List.SELECT_COMMAND, list);
    }

    /** The main menu, from the title, from a game, or on its way back from another screen. */
    public static void toMenu() throws Exception {
        Engine engine = start();
        // Any in-game menu entry leaves the game. On the title screen, 5 sets splashPending.
        if (engine.screen instanceof GameWorld)
            select(Engine.gameMenu, 0);
        else if (current() == engine)
            press(Engine.KEY_NUM5);
        waitFor("the main menu", () -> current() == Engine.menu);
    }

    /** Starts the stage (0-based) from the menu and presses a key at its intro. */
    public static GameWorld play(int stage) throws Exception {
        toMenu();
        if (stage == 0) {
            select(Engine.menu, 0);
        } else {
            // The stage list offers level entries, so this makes sure there are at least stage +
            // 1.
            Engine.level = Math.max(Engine.level, stage + 1);
            select(Engine.menu, 1);
            waitFor("the stage list", () -> current() instanceof List && current() != Engine.menu);
            select(current(), stage);
        }
        waitFor("the stage intro", () -> world() != null && world().inIntro);
        Thread.sleep(100);
        press(Engine.KEY_NUM5);
        waitFor("play", () -> !world().inIntro);
        return world();
    }

    public static GameWorld world() {
        MainScreen screen = MainScreen.engine.screen;
        return screen instanceof GameWorld ? (GameWorld) screen : null;
    }

    /** The text of a Form on the display. */
    public static String text() {
        Form form = (Form) current();
        String text = form.getTitle();
        for (int i = 0; i < form.size(); i++)
            text += "|" + ((StringItem) form.get(i)).getText();
        return text;
    }
}
