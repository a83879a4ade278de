/*
 * Checks the main menu's screens and what Engine keeps in the record store: options, the stage
 * reached and the high-score table, and that Exit ends the MIDlet. Persistence is proven by
 * changing the in-memory statics and calling Emulator.restart, which quits and launches the MIDlet
 * again so Engine.init reads the stores back over them. Stores are deleted only at the first
 * launch in a JVM, so values one test saves can still be present in the next.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The menus, and what the record store keeps across runs: options, stages reached, high scores. */
public class MenusTest {

    @Test
    public void optionsAreKeptAcrossRuns() throws Exception {
        Emulator.toMenu();
        Emulator.select(Engine.menu, 2);
        Emulator.waitFor("the options", () -> Emulator.current() instanceof List && Emulator.current() != Engine.menu);
        List options = (List) Emulator.current();
        assertEquals(4, options.size());
        // Unticking music and messages, then back: commandAction copies each isSelected into
        // options and saves the off bits 1 << 0 | 1 << 3 = 9.
        options.setSelectedIndex(0, false);
        options.setSelectedIndex(3, false);
        MainScreen.engine.commandAction(MainScreen.engine.backCommand, options);
        assertFalse(Engine.options[0]);
        assertFalse(Engine.options[Engine.messagesOption]);

        // Only memory is reset; after the restart init reads 9 and turns entries 0 and 3 off
        // again, so they can only have come from the store.
        Engine.options[0] = Engine.options[3] = true;
        Emulator.restart();
        assertFalse(Engine.options[0]);
        assertTrue(Engine.options[1]);
        assertTrue(Engine.options[2]);
        assertFalse(Engine.options[Engine.messagesOption]);
    }

    @Test
    public void aStageReachedIsOfferedAfterARestart() throws Exception {
        GameWorld world = Emulator.play(0);
        assertEquals(1, Engine.level);
        world.completeStage();
        // The key is pressed only once the tick clock is 500 ms past the stage end.
        Emulator.waitFor("the tally", () -> Engine.time - world.stageEndTime >= 500);
        Emulator.press(Engine.KEY_NUM5);
        Emulator.waitFor("stage 2", () -> Emulator.world() != null && GameWorld.stageIndex == 1);
        Emulator.waitFor("stage 2 to be kept", () -> Engine.level == 2);

        // Cleared in memory so that the count below must come from the saved "level" of 2, giving
        // texts(55, 2).
        Engine.level = 0;
        Emulator.restart();
        Emulator.toMenu();
        Emulator.select(Engine.menu, 1);
        Emulator.waitFor("the stage list", () -> Emulator.current() instanceof List && Emulator.current() != Engine.menu);
        List stages = (List) Emulator.current();
        assertEquals(2, stages.size());
        assertEquals(GameWorld.stageNames[1], stages.getString(1));
        Emulator.select(stages, 1);
        Emulator.waitFor("stage 2", () -> Emulator.world() != null && Emulator.world().inIntro);
        assertEquals(1, GameWorld.stageIndex);
    }

    @Test
    public void aRankingScoreAtGameOverIsNamedSavedAndShown() throws Exception {
        GameWorld world = Emulator.play(0);
        Player.lives = 0;
        // 4200 beats any empty slot's 0, so loseLife leads to the name box.
        Player.score = 4200;
        world.player.loseLife();
        Emulator.waitFor("the name box", () -> Emulator.current() instanceof TextBox);
        TextBox name = (TextBox) Emulator.current();
        name.setString("ANN");
        // okCommand inserts the name with rankFor, which saves the table, then calls showTable.
        MainScreen.engine.commandAction(MainScreen.engine.okCommand, name);
        Emulator.waitFor("the table", () -> Emulator.current() instanceof javax.microedition.lcdui.Form);
        // showTable lists slots whose score is above 0 as "rank. name score\n", and Emulator.text
        // joins the title and items with "|".
        assertEquals(GameMidlet.getText(9) + "|1. ANN 4200\n", Emulator.text());
        MainScreen.engine.commandAction(MainScreen.engine.backCommand, Emulator.current());
        Emulator.waitFor("the main menu", () -> Emulator.current() == Engine.menu);
    }

    @Test
    public void theTableKeepsTheBestFiveInOrderAcrossRuns() throws Exception {
        Engine engine = Emulator.start();
        // Six inserts into five slots: each shifts the lower entries down and drops the last, so
        // 30000 falls off when 60000 goes in at place 3.
        int[] scores = { 50000, 90000, 70000, 30000, 80000, 60000 };
        for (int i = 0; i < scores.length; i++)
            engine.rankFor("P" + i, scores[i], true);
        // A tie does not rank, since 50000 is not greater than any entry; 70001 beats 70000 at
        // index 2, and without insert the table is unchanged.
        assertEquals(-1, engine.rankFor("", 50000, false));
        assertEquals(2, engine.rankFor("", 70001, false));

        Emulator.restart();
        Emulator.toMenu();
        Emulator.select(Engine.menu, 3);
        Emulator.waitFor("the table", () -> Emulator.current() instanceof javax.microedition.lcdui.Form);
        assertEquals(GameMidlet.getText(9) + "|1. P1 90000\n|2. P4 80000\n|3. P2 70000\n|4. P5 60000\n|5. P0 50000\n",
                Emulator.text());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Emulator.toMenu();
        // Menu entry 5 calls GameMidlet.quit, which the assertion shows clears
        // GameMidlet.instance; the restart leaves a running MIDlet for later tests.
        Emulator.select(Engine.menu, 5);
        assertNull(GameMidlet.instance);
        Emulator.restart();
    }
}
