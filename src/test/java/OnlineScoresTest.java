/*
 * Runs the game's online menu in the emulator against a ScoreServer on a free local port, named in
 * a JAD that the emulator is given. online(choice) goes through the main menu into the online
 * list, picks an entry, and checks that one request went out. It then waits for the reply form,
 * takes its text and leaves the form. The server is static and shared, so a test that stops it
 * must start it again on the same port.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The online table from the score server stand-in, through the main menu. */
public class OnlineScoresTest {
    static HttpServer server;

    @BeforeClass
    public static void serverAndJad() throws Exception {
        // Port 0 lets the system pick a free port; the port actually bound is read back for the
        // URL below.
        server = ScoreServer.start(0);
        File jad = new File("target/test.jad");
        FileWriter out = new FileWriter(jad);
        out.write("Score-URL: http://localhost:" + server.getAddress().getPort() + "/scores\n"
                + "Score-Group: testers\nScore-Pin: 1\nScore-Secret: s\n");
        out.close();
        Emulator.jad = jad.getPath();
    }

    static String online(int choice) throws Exception {
        Emulator.toMenu();
        Emulator.select(Engine.menu, 4);
        // Waits for a List other than the main menu, which is the online menu.
        Emulator.waitFor("the online menu", () -> Emulator.current() instanceof List && Emulator.current() != Engine.menu);
        int request = Engine.requestId;
        Emulator.select(Emulator.current(), choice);
        // requestId must grow by exactly one, so each choice sends a single request.
        assertEquals(request + 1, Engine.requestId);
        // The reply form is titled with text 10; Emulator.text() gives the title, then '|' and the
        // body.
        Emulator.waitFor("the reply", () -> Emulator.current() instanceof Form
                && ((Form) Emulator.current()).getTitle().equals(GameMidlet.getText(10)));
        String text = Emulator.text();
        MainScreen.engine.commandAction(MainScreen.engine.backCommand, Emulator.current());
        return text;
    }

    @Test
    public void theBestScoreIsSubmittedAndTheGroupsTableComesBack() throws Exception {
        Engine engine = Emulator.start();
        // The group is still empty, so the form holds its title alone.
        assertEquals(GameMidlet.getText(10), online(0));
        engine.rankFor("ANN", 4200, true);
        engine.rankFor("BOB", 900, true);
        // Choice 1 submits; only ANN's 4200 comes back, so the lower 900 was not sent.
        assertEquals(GameMidlet.getText(10) + "|1. ANN 4200\n", online(1));
        // Choice 0 only fetches: a second submission would have listed ANN twice.
        assertEquals(GameMidlet.getText(10) + "|1. ANN 4200\n", online(0));
    }

    @Test
    public void withTheServerDownTheMenuSaysSo() throws Exception {
        Emulator.start();
        server.stop(0);
        assertEquals(GameMidlet.getText(10) + "|" + GameMidlet.getText(20), online(0));
        // Restarted on the old port, because the JAD's URL names it and later tests share the
        // field.
        server = ScoreServer.start(server.getAddress().getPort());
    }
}
