import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: runs the tick loop, turns keys into the pad bits that GameWorld and Player
 * read, loads the paks and the maps, keeps the record store and shows the menus.
 */
public class Engine extends FullCanvas implements Runnable, CommandListener {
    public static int screenWidth, screenHeight;
    /** The clock of the current tick, in ms. */
    public static long time;
    public static Font font;
    /** Pad bits held and not yet consumed; keys holds the bits pressed during this tick. */
    public static int inputBits, keys;
    /** Bits pressed and released since the last tick began; takeKeys publishes them. */
    private static int pressedKeys, releasedKeys;
    public static boolean paused, cheatMode;
    /** Stages reached, saved as "level". */
    public static int level;
    /** 0 music, 1 sound effects, 2 vibration, 3 messages (messagesOption); saved as "options". */
    public static boolean[] options = { true, true, true, true };
    public static final int messagesOption = 3;
    public static int splashPending;
    public static List menu;
    /** The in-game menu, shown by the menu key. */
    public static List gameMenu;
    public static int requestId;
    public static Engine storage;
    public static ObjectList objects = new ObjectList();

    public Display display;
    public MainScreen screen;
    public Command resumeCommand;
    public Command backCommand, okCommand;

    private static Hashtable pak;
    /**
     * One entry per whole degree: the sine times 1024, rounded to the nearest integer.
     */
    private static final int[] sinTable = new int[360];

    private String[] names = new String[5];
    private int[] scores = new int[5];
    private int pendingScore;
    private boolean leavePending;
    private List stageList, optionList, onlineList;
    private TextBox nameBox;

    static {
        // Rounding rather than truncating keeps sin(90) at exactly 1024 and sin(30) at exactly
        // 512.
        for (int i = 0; i < 360; i++)
            sinTable[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
    }

    public Engine(GameMidlet midlet) {
        MainScreen.engine = this;
        GameObject.engine = this;
        // init() is static and reaches the record store through storage, so storage is set before
        // the title screen that calls init is built.
        storage = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        resumeCommand = new Command(GameMidlet.getText(22), Command.BACK, 1);
        backCommand = new Command(GameMidlet.getText(16), Command.BACK, 1);
        okCommand = new Command(GameMidlet.getText(17), Command.OK, 1);
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        screen = new MainScreen(1);
        new Thread(this).start();
    }

    /**
     * Called by the title screen once resource1.pak is loaded: reads the saved settings and builds
     * the stage titles and the menus.
     */
    public static void init() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        level = storage.load("level");
        // Saved as the bits of the options that are off, so that a new store has them all on.
        int off = storage.load("options");
        for (int i = 0; i < options.length; i++)
            options[i] = (off & (1 << i)) == 0;
        storage.loadTable();
        // One stage title per stage code, starting at text 55. The stage list reads the same
        // texts.
        GameWorld.stageNames = texts(55, GameWorld.stageCodes.length);
        menu = new List(GameMidlet.getText(5), List.IMPLICIT, texts(6, 6), null);
        menu.setCommandListener(storage);
        gameMenu = new List(GameMidlet.getText(4), List.IMPLICIT, texts(5, 1), null);
        gameMenu.setCommandListener(storage);
    }

    private static String[] texts(int first, int count) {
        String[] result = new String[count];
        for (int i = 0; i < count; i++)
            result[i] = GameMidlet.getText(first + i);
        return result;
    }

    public void run() {
        // The loop ends once GameMidlet.instance is null. Emulator.standalone relies on this to
        // stop the clock.
        while (GameMidlet.instance != null) {
            long start = System.currentTimeMillis();
            time = start;
            // leaveGame runs here, not in the key or command callbacks, so the world is released
            // between two updates.
            if (leavePending) {
                leavePending = false;
                leaveGame();
            }
            // Keys are taken before the update, so every key event is seen by exactly one tick.
            int tapped = takeKeys();
            MainScreen current = screen;
            if (current != null)
                current.update();
            // A key pressed and released within one tick is set in inputBits for that tick only. A
            // key still held stays set.
            inputBits &= ~tapped;
            // Ticks are 50 ms apart, so an update of 35 ms leaves a 15 ms sleep. The sleep is at
            // least 1 ms even when the update overran, so other threads still run.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(Math.max(1, rest));
            } catch (InterruptedException e) {}
        }
    }

    public void paint(Graphics g) {
        // A local copy, because the tick thread may set screen to null while painting runs.
        MainScreen current = screen;
        if (current != null)
            current.paint(g);
    }

    public void drawSprites(Graphics g, int x, int y) {
        for (int i = 0; i < objects.count; i++)
            objects.sprites[i].paint(g, x, y);
    }

    public void spawn(GameObject object) {
        objects.add(object);
    }

    protected void hideNotify() {
        // Any other Displayable put on top, the in-game menu included, pauses the game.
        paused = true;
    }

    // ---------------------------------------------------------------- keys

    /** The pad bit of a key; README lists them. */
    private int keyBit(int keyCode) {
        // Number keys are checked first, so 2, 8, 4, 6 and 5 give the same bits as up, down, left,
        // right and fire whatever the keypad's game-action mapping. A key matching neither gives
        // 0.
        switch (keyCode) {
            case KEY_NUM2: return 2;
            case KEY_NUM8: return 4;
            case KEY_NUM4: return 8;
            case KEY_NUM6: return 0x10;
            case KEY_NUM5: return 0x20;
            case KEY_NUM1: return 0x100;
            case KEY_NUM3: return 0x200;
            case KEY_NUM7: return 0x2000;
            case KEY_NUM9: return 0x4000;
            case KEY_NUM0: return 0x8000;
            case KEY_POUND: return 0x1000;
            case KEY_STAR: return 0x80;
            case KEY_SOFTKEY1: return 0x40;
            case KEY_SOFTKEY2: return 0x10000;
        }
        switch (getGameAction(keyCode)) {
            case UP: return 2;
            case DOWN: return 4;
            case LEFT: return 8;
            case RIGHT: return 0x10;
            case FIRE: return 0x20;
        }
        return 0;
    }

    protected synchronized void keyPressed(int keyCode) {
        // Runs on the event thread. It is synchronized with takeKeys so that no bit is lost
        // between takeKeys reading the bits and resetting them.
        pressedKeys |= keyBit(keyCode);
        if (MainScreen.instance != null) {
            // While the title screen is up, a key, mapped or not, only sets splashPending.
            splashPending = 1;
        } else if (screen instanceof GameWorld) {
            GameWorld world = (GameWorld) screen;
            // Once the score has been checked after game over or victory, a key leads on.
            if (world.gameOver && world.highScoreSaved)
                leavePending = true;
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        releasedKeys |= keyBit(keyCode);
    }

    /**
     * Publishes the keys pressed since the last tick in keys and inputBits, and lets go of those
     * released; returns the bits both pressed and released since then, which are held for this
     * one tick.
     */
    private synchronized int takeKeys() {
        // Example: 5 pressed and released between two ticks leaves pressed and released both 0x20,
        // so tapped is 0x20 and inputBits holds 0x20 for one tick.
        int tapped = pressedKeys & releasedKeys;
        // A release clears its bit only if that key was not also pressed since the last tick. The
        // press wins, so a quick tap is not lost.
        inputBits = (inputBits & ~(releasedKeys & ~pressedKeys)) | pressedKeys;
        keys = pressedKeys;
        pressedKeys = releasedKeys = 0;
        return tapped;
    }

    public void clearKey(int bit) {
        inputBits &= ~bit;
    }

    // ---------------------------------------------------------------- game flow

    private void startGame(int stage) {
        Player.score = 0;
        Player.lives = 0;
        Player.nextLifeScore = 0;
        Player.bombCount = 0;
        Player.bonusScore = 0;
        Player.showIntro = true;
        cheatMode = false;
        PixelSprite.stopSound(0);
        GameWorld.stageIndex = stage;
        // MIDP ignores adding a command that is already on the screen, so repeated games keep a
        // single resume command.
        gameMenu.addCommand(resumeCommand);
        paused = false;
        if (MainScreen.instance != null) {
            MainScreen.instance.transitionTime = 1;
        } else {
            screen = new MainScreen(true);
        }
        display.setCurrent(this);
    }

    /** Back to the main menu from a running or finished game; runs on the tick thread. */
    private void leaveGame() {
        if (screen instanceof GameWorld)
            ((GameWorld) screen).releaseResources();
        screen = null;
        display.setCurrent(menu);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            if (d == optionList) {
                // Each unticked option sets its bit. With every option ticked this gives 0, which
                // is what a new store reads as.
                int off = 0;
                for (int i = 0; i < options.length; i++) {
                    options[i] = optionList.isSelected(i);
                    off |= options[i] ? 0 : 1 << i;
                }
                save("options", off, true);
                if (!options[0])
                    PixelSprite.stopSound(0);
            }
            // In a game the world has to be released, and that happens on the tick thread.
            if (screen instanceof GameWorld)
                leavePending = true;
            else
                display.setCurrent(menu);
        } else if (c == resumeCommand) {
            display.setCurrent(this);
        } else if (c == okCommand) {
            rankFor(nameBox.getString(), pendingScore, true);
            showTable();
        } else if (d == gameMenu) {
            // Every entry of the in-game menu leaves the game.
            leavePending = true;
        } else if (d == stageList) {
            startGame(stageList.getSelectedIndex());
        } else if (d == onlineList) {
            show(new Form(GameMidlet.getText(19)));
            requestId++;
            GameMidlet midlet = GameMidlet.instance;
            // Request 1 only when the second entry is chosen and there is a local best score to
            // send; otherwise request 0.
            int request = onlineList.getSelectedIndex() == 1 && scores[0] > 0 ? 1 : 0;
            new ScoreSubmitCanvas(midlet.getAppProperty("Score-URL"), request,
                    midlet.getAppProperty("Score-Pin"), midlet.getAppProperty("Score-Secret"),
                    midlet.getAppProperty("Score-Group"), names[0], "" + scores[0]);
        } else if (d == menu) {
            switch (menu.getSelectedIndex()) {
                case 0:
                    startGame(0);
                    break;
                case 1:
                    // At least stage 1 is offered even with nothing saved. The list index is the
                    // stage index passed to startGame.
                    stageList = (List) show(new List(GameMidlet.getText(7), List.IMPLICIT,
                            texts(55, Math.max(1, level)), null));
                    break;
                case 2:
                    optionList = (List) show(new List(GameMidlet.getText(8), List.MULTIPLE,
                            texts(12, 4), null));
                    for (int i = 0; i < options.length; i++)
                        optionList.setSelectedIndex(i, options[i]);
                    break;
                case 3:
                    showTable();
                    break;
                case 4:
                    onlineList = (List) show(new List(GameMidlet.getText(10), List.IMPLICIT,
                            texts(25, 2), null));
                    break;
                case 5:
                    GameMidlet.quit();
                    break;
            }
        }
    }

    /** Shows a secondary screen with the back command. */
    private Displayable show(Displayable d) {
        d.addCommand(backCommand);
        d.setCommandListener(this);
        display.setCurrent(d);
        return d;
    }

    private void showTable() {
        Form table = new Form(GameMidlet.getText(9));
        // Stops at the first empty slot: scores are kept in falling order, and unused slots hold
        // 0.
        for (int i = 0; i < scores.length && scores[i] > 0; i++)
            table.append((i + 1) + ". " + names[i] + " " + scores[i] + "\n");
        show(table);
    }

    // ---------------------------------------------------------------- scores and record store

    /**
     * The place that score takes in the local table, or -1; with insert, the score is put there
     * under that name and the table is saved.
     */
    public int rankFor(String name, int score, boolean insert) {
        for (int i = 0; i < scores.length; i++) {
            // The score must be strictly greater. A score equal to one in the table goes below it,
            // and 0 never ranks.
            if (score > scores[i]) {
                if (insert) {
                    // Moves slots i to 3 down by one; whatever was in the last slot is dropped.
                    System.arraycopy(scores, i, scores, i + 1, scores.length - i - 1);
                    System.arraycopy(names, i, names, i + 1, names.length - i - 1);
                    scores[i] = score;
                    names[i] = name;
                    saveTable();
                }
                return i;
            }
        }
        return -1;
    }

    /** Asks for the player's name; OK records the score and shows the table. */
    public void recordScore(int rank, int score) {
        pendingScore = score;
        // Names are at most 12 characters.
        nameBox = new TextBox(GameMidlet.getText(18), "", 12, TextField.ANY);
        nameBox.addCommand(okCommand);
        nameBox.setCommandListener(this);
        display.setCurrent(nameBox);
    }

    /** Writes value as the only record of the store called name. */
    public void save(String name, int value, boolean create) {
        // Big-endian, the order load reads back. For example, 2 is stored as 0, 0, 0, 2.
        byte[] data = { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
        write(name, data, create);
    }

    private int load(String name) {
        byte[] data = read(name);
        // A store never written reads as 0: no stage reached and every option on.
        if (data == null)
            return 0;
        return (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | (data[3] & 0xff);
    }

    private void saveTable() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < scores.length; i++) {
                // writeUTF throws on null, and slots never filled have no name.
                out.writeUTF(names[i] == null ? "" : names[i]);
                out.writeInt(scores[i]);
            }
            write("scores", bytes.toByteArray(), true);
        } catch (IOException e) {}
    }

    private void loadTable() {
        byte[] data = read("scores");
        if (data == null)
            return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // A short or broken record ends the loop. Slots already read keep their new values,
            // and the rest keep the old ones.
            for (int i = 0; i < scores.length; i++) {
                names[i] = in.readUTF();
                scores[i] = in.readInt();
            }
        } catch (IOException e) {}
    }

    private static void write(String name, byte[] data, boolean create) {
        try {
            // With create false a missing store throws and nothing is written. Every failure in
            // this method is dropped.
            RecordStore store = RecordStore.openRecordStore(name, create);
            // Each store holds one record. In a new store addRecord gives it id 1, which later
            // writes replace and read fetches.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    private static byte[] read(String name) {
        try {
            // Any failure, a missing store included, reads as null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The score server's reply (int count, then a UTF name and a UTF score each), or null when the
     * request failed.
     */
    public void submit(byte[] reply) {
        Form table = new Form(GameMidlet.getText(10));
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply));
            // The count comes from the server. A count larger than the entries sent ends in an EOF
            // and the failure text.
            int count = in.readInt();
            for (int i = 0; i < count; i++)
                table.append((i + 1) + ". " + in.readUTF() + " " + in.readUTF() + "\n");
        } catch (Exception e) {
            // No reply (null) or a broken one: the scores could not be reached.
            table.deleteAll();
            table.append(GameMidlet.getText(20));
        }
        show(table);
    }

    // ---------------------------------------------------------------- files

    /** Pak layout: int count, then for each entry a UTF name, an int length and the bytes. */
    public static void loadPak(String path) throws IOException {
        DataInputStream in = new DataInputStream(open(path));
        Hashtable entries = new Hashtable();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String name = in.readUTF();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            entries.put(name, data);
        }
        in.close();
        // The new table replaces the old one only after every entry has been read, so a broken pak
        // leaves the previous table in use. A name given twice keeps its last data.
        pak = entries;
    }

    public static byte[] readResource(String name) throws IOException {
        // Before any pak is loaded, every name fails the same way a missing entry does.
        byte[] data = pak == null ? null : (byte[]) pak.get(name);
        if (data == null)
            throw new IOException("no pak entry " + name);
        // This is the array held in the table itself, shared by every caller.
        return data;
    }

    /** A file of the jar, read into a new array. */
    public static byte[] readFile(String name) throws IOException {
        InputStream in = open("/" + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer))
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static InputStream open(String path) throws IOException {
        InputStream in = Engine.class.getResourceAsStream(path);
        if (in == null)
            throw new IOException("no file " + path);
        return in;
    }

    /** Nothing to release: readFile keeps no copy of the map once GameWorld has it. */
    public static void releaseMap() {
    }

    public static void clearCaches() {
        MainScreen.frames = null;
        System.gc();
    }

    // ---------------------------------------------------------------- maths and text

    /** 10-bit fixed point: 1024 is 1.0. */
    public static int fixedMul(int a, int b) {
        // The product is taken as a long so it cannot overflow int. Example: 1536 * 2048 =
        // 3145728, and >> 10 gives 3072, so 1.5 * 2.0 = 3.0. The shift rounds negative results
        // down.
        return (int) (((long) a * b) >> 10);
    }

    public static int fixedDiv(int a, int b) {
        // Example: 6144 << 10 = 6291456, and / 512 gives 12288, so 6.0 / 0.5 = 12.0. The division
        // truncates toward zero, and b of 0 throws ArithmeticException.
        return (int) (((long) a << 10) / b);
    }

    /** Degrees in, 1024 = 1.0 out. */
    public static int sin(int degrees) {
        // Java's % keeps the sign, so -90 becomes -90 + 360 = 270 before the second %. 390 becomes
        // 30.
        return sinTable[(degrees % 360 + 360) % 360];
    }

    public static int cos(int degrees) {
        // For example, cos 180 is sin 270, which is -1024.
        return sin(degrees + 90);
    }

    /** Degrees 0..359 from the first point toward the second, with y pointing down. */
    public static int angleTo(int x1, int y1, int x2, int y2) {
        // When both points are the same, no angle has a positive dot product and 0 is returned.
        int best = 0;
        long bestCross = Long.MAX_VALUE;
        // Tries every whole degree and keeps the smaller angle on a tie. Example: (0,0) to
        // (10,-10) gives 315, since y grows downward.
        for (int a = 0; a < 360; a++) {
            // The angle whose direction lies along the line (least cross product) and points
            // toward the second point (positive dot product).
            long dot = (long) (x2 - x1) * cos(a) + (long) (y2 - y1) * sin(a);
            long cross = Math.abs((long) (x2 - x1) * sin(a) - (long) (y2 - y1) * cos(a));
            if (dot > 0 && cross < bestCross) {
                bestCross = cross;
                best = a;
            }
        }
        return best;
    }

    /** Moves each colour channel of current by step toward target. */
    public static int stepColor(int target, int current, int step) {
        int result = 0;
        // Covers blue, green and red. Anything above bit 23, such as alpha, is dropped from the
        // result.
        for (int shift = 0; shift < 24; shift += 8) {
            int t = (target >> shift) & 0xff;
            int c = (current >> shift) & 0xff;
            // A channel never passes its target: 0xfa + 40 stops at 0xff. Example: 0xffff00
            // stepped toward 0xff0050 by 40 gives 0xffd728.
            c = c < t ? Math.min(t, c + step) : Math.max(t, c - step);
            result |= c << shift;
        }
        return result;
    }

    /** Breaks text into lines no wider than width, at spaces where it can. */
    public static String[] wrapText(String text, int width, Font textFont) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            // Each line takes at least one character, even one wider than width, so the loop
            // always moves on.
            int end = start + 1;
            int lastBreak = -1;
            while (end < text.length() && textFont.substringWidth(text, start, end + 1 - start) <= width) {
                if (text.charAt(end) == ' ')
                    lastBreak = end;
                end++;
            }
            // Breaks at the last space only when the line stops inside a word and that space comes
            // after the line's first character. A word with no space is cut where it stops
            // fitting, so "abcdefgh" becomes "abcd" and "efgh".
            if (end < text.length() && text.charAt(end) != ' ' && lastBreak > start)
                end = lastBreak;
            lines.addElement(text.substring(start, end).trim());
            start = end;
            // Spaces at a break do not start the next line.
            while (start < text.length() && text.charAt(start) == ' ')
                start++;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
