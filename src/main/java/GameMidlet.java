/*
 * Entry point for the game: on its first start it stores itself in a static field, loads a table
 * of strings from a resource, reads Enemy's static table and builds the Engine. The string table
 * stays in a static array that other code reads by index. formatText fills each %U placeholder in
 * turn through replaceFirst. Pausing only sets Engine.paused, and quit ends the MIDlet through the
 * static instance.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
    public GameMidlet()	{}

    public static GameMidlet instance = null;

    public void startApp() {
        // startApp runs again after a pause, so the null check keeps setup to the first start. Any
        // exception during setup is caught and ignored.
        if (instance == null) {
            try {
                // Set the static reference to this midlet to allow other classes to quit easily
                instance = this;
                loadText("/lang.dat");
                // Reading a static field of Enemy makes its static initializers run here, before
                // the Engine is created.
                short enemyInit = Enemy.sequenceDurations[0];
                new Engine(this);
            }
            catch (Exception e) {}
        }
    }

    public void pauseApp() { Engine.paused = true; }

    public static void quit() {
        instance.notifyDestroyed();
        instance = null;
    }

    public void destroyApp(boolean unconditional) {}

    public static String[] texts = null;
    /**
     * The resource holds a big-endian int count followed by that many DataInputStream UTF strings.
     * This method needs instance to be set, because it loads the resource through instance's
     * class, and it returns the count.
     */
    public static int loadText(String textFile) throws Exception {
        texts = null;
        InputStream stream = instance.getClass().getResourceAsStream(textFile);
        DataInputStream reader = new DataInputStream(stream);
        texts = new String[reader.readInt()];
        for (int i = 0; i < texts.length; i++)
            texts[i] = reader.readUTF();
        stream.close();

        return texts.length;
    }

    public static String getText(int whichText) {
        // An index past the end returns a placeholder message instead of throwing.
        if (whichText < texts.length)
            return texts[whichText];
        else
            return "No text: " + whichText;
    }

    public static String formatText(int whichText, String[] insertions) {
        String formattedText = getText(whichText);
        // Each insertion replaces the next remaining %U from the left, so "%U of %U" with
        // {"3","5"} becomes "3 of 5".
        if (insertions.length != 1) {
            for (int i = 0; i < insertions.length; i++)
                formattedText = replaceFirst(formattedText, "%U", insertions[i]);
        }
        else
            formattedText = replaceFirst(formattedText, "%U", insertions[0]);
        return formattedText;
    }

    /**
     * Only the first match is replaced, and text with no match comes back unchanged.
     */
    public static String replaceFirst(String text, String rpl, String rplWith) {
        String formattedText = "";

        // retrieve the index of the String that needs replacement in the original String
        int iIndex = text.indexOf(rpl);

        if (iIndex != -1)
            formattedText = new StringBuffer().append(text.substring(0, iIndex)).append(rplWith).append(text.substring(iIndex + rpl.length())).toString();
        else
            formattedText = text;
        return formattedText;
    }
}
