/*
 * Drives the emulated MIDlet through Emulator from the title to the main menu, stage play, pause,
 * the in-game menu, game over and the last boss's victory, then checks Engine's fixed-point,
 * angle, colour, text-wrap and pak helpers directly. The flow tests share one running Engine and
 * its statics, so each one reaches its starting point through Emulator.toMenu or Emulator.play
 * whatever screen the last test left. Key presses go through keyPressed and keyReleased and only
 * take effect at the next 50 ms tick, which is why results are awaited with waitFor.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

/** The game's flow through the running MIDlet, from the title to victory, and the Engine's own rules. */
public class EngineTest {

    @Test
    public void titleThenKeyShowsTheMainMenu() throws Exception {
        Emulator.start();
        assertTrue(MainScreen.instance.splashMode);
        Emulator.toMenu();
        assertEquals(6, Engine.menu.size());
        // Pressing 5 at the title set splashPending to 1 in keyPressed; this checks it is back to
        // 0 once the menu is up.
        assertEquals(0, Engine.splashPending);
    }

    @Test
    public void newGameReachesStageOnePlay() throws Exception {
        GameWorld world = Emulator.play(0);
        assertEquals(0, GameWorld.stageIndex);
        assertEquals(GameWorld.stageNames[0], world.stageTitle);
        assertSame(world, GameWorld.current);
        assertSame(world.player, world.mainHero);
        int x = world.player.posX;
        // keyPressed alone puts the bit in inputBits at the next takeKeys, where it stays each
        // tick until the keyReleased below, so the hero keeps walking long enough to pass 10
        // pixels.
        MainScreen.engine.keyPressed(Engine.KEY_NUM6);
        Emulator.waitFor("the hero to walk right", () -> world.player.posX > x + 10);
        MainScreen.engine.keyReleased(Engine.KEY_NUM6);
    }

    @Test
    public void pauseAndResume() throws Exception {
        GameWorld world = Emulator.play(0);
        // Emulator.press presses and releases in one tick, so takeKeys returns 0x1000 as tapped:
        // the bit is seen for that one tick, then run clears it.
        Emulator.press(Engine.KEY_POUND);
        Emulator.waitFor("the pause", () -> Engine.paused);
        int frame = world.frameCounter;
        // Around four ticks with an unchanged frame counter show that the pause stops the world's
        // updates.
        Thread.sleep(200);
        assertEquals(frame, world.frameCounter);
        Emulator.press(Engine.KEY_POUND);
        Emulator.waitFor("the game to go on", () -> world.frameCounter > frame);
        assertFalse(Engine.paused);

        // The MIDlet's own pause must also leave Engine.paused set, and # must resume from that
        // state too.
        GameMidlet.instance.pauseApp();
        assertTrue(Engine.paused);
        Emulator.press(Engine.KEY_POUND);
        Emulator.waitFor("the game to go on", () -> !Engine.paused);

        boolean hud = GameWorld.hudVisible;
        Emulator.press(Engine.KEY_STAR);
        Emulator.waitFor("the HUD to toggle", () -> GameWorld.hudVisible != hud);
    }

    @Test
    public void menuKeyShowsTheInGameMenuAndBack() throws Exception {
        Emulator.play(0);
        Emulator.press(Engine.KEY_SOFTKEY1);
        Emulator.waitFor("the in-game menu", () -> Emulator.current() == Engine.gameMenu);
        // startGame added resumeCommand to gameMenu; it only brings the canvas back.
        MainScreen.engine.commandAction(MainScreen.engine.resumeCommand, Engine.gameMenu);
        Emulator.waitFor("the game", () -> Emulator.current() == MainScreen.engine);
        Emulator.press(Engine.KEY_SOFTKEY1);
        Emulator.waitFor("the in-game menu", () -> Emulator.current() == Engine.gameMenu);
        // Any choice on gameMenu takes the d == gameMenu branch and sets leavePending; the tick
        // thread's leaveGame then nulls screen, which the last assertion checks.
        Emulator.select(Engine.gameMenu, 0);
        Emulator.waitFor("the main menu", () -> Emulator.current() == Engine.menu);
        assertNull(MainScreen.engine.screen);
    }

    @Test
    public void gameOverChecksTheScoreThenAKeyLeadsToTheMenu() throws Exception {
        GameWorld world = Emulator.play(0);
        // A score of 0 never beats a table entry, since rankFor needs score > scores[i], so no
        // name box appears and the canvas stays current.
        Player.lives = 0;
        Player.score = 0;
        world.player.health = 0;
        world.player.loseLife();
        assertTrue(world.gameOver);
        Emulator.waitFor("the score check", () -> world.highScoreSaved);
        assertSame(MainScreen.engine, Emulator.current());
        // keyPressed sets leavePending only once both gameOver and highScoreSaved hold.
        Emulator.press(Engine.KEY_NUM5);
        Emulator.waitFor("the main menu", () -> Emulator.current() == Engine.menu);
    }

    @Test
    public void beatingTheLastBossShowsVictory() throws Exception {
        // play raises Engine.level to 15 so the stage list offers the fifteenth stage.
        GameWorld world = Emulator.play(14);
        assertTrue(world.bossMode);
        assertEquals(6, world.boss.type);
        Emulator.waitFor("the intro dialogue", () -> world.messageQueue.size() > 0);
        Emulator.press(Engine.KEY_NUM0);
        Emulator.waitFor("the fight", () -> world.messageQueue.size() == 0);
        // Only the health is zeroed; the world's own update has to notice the beaten boss.
        world.boss.health = 0;
        Emulator.waitFor("the beaten boss's dialogue", () -> world.messageQueue.size() > 0);
        // Victory waits until the beaten boss's dialogue is dismissed.
        assertFalse(world.victory);
        Emulator.press(Engine.KEY_NUM0);
        Emulator.waitFor("victory", () -> world.victory && world.gameOver);
    }

    @Test
    public void fixedPointAndAngles() {
        // 1536 * 2048 = 3145728, shifted right 10 gives 3072: 1.5 times 2.0 is 3.0.
        assertEquals(3072, Engine.fixedMul(1536, 2048));
        assertEquals(-512, Engine.fixedMul(-1024, 512));
        // 1024 << 10 = 1048576, over 2048 gives 512; 6144 << 10 = 6291456, over 512 gives 12288 (6
        // / 0.5 = 12).
        assertEquals(512, Engine.fixedDiv(1024, 2048));
        assertEquals(12288, Engine.fixedDiv(6 * 1024, 512));
        assertEquals(0, Engine.sin(0));
        assertEquals(1024, Engine.sin(90));
        // -90 becomes (-90 % 360 + 360) % 360 = 270, whose entry is -1024; 390 becomes 30, and
        // floor(0.5 * 1024 + 0.5) = 512.
        assertEquals(-1024, Engine.sin(-90));
        assertEquals(512, Engine.sin(390));
        assertEquals(-1024, Engine.cos(180));
        assertEquals(0, Engine.angleTo(0, 0, 10, 0));
        assertEquals(90, Engine.angleTo(0, 0, 0, 10));
        assertEquals(180, Engine.angleTo(5, 5, -5, 5));
        // With y down, (10, -10) is up and right: at 315 cos is positive and sin negative, so the
        // cross product is 0 with a positive dot; 135 lies on the same line but its dot is
        // negative.
        assertEquals(315, Engine.angleTo(0, 0, 10, -10));
    }

    @Test
    public void stepColorMovesEachChannelTowardTheTarget() {
        // Each channel rises from 0 by 40 to 0x28; in the second case red already matches, green
        // falls 255 - 40 = 0xd7 and blue rises to 0x28, short of 0x50; in the third, 0xfa + 40 is
        // capped at 0xff.
        assertEquals(0x282828, Engine.stepColor(0xffffff, 0x000000, 40));
        assertEquals(0xffd728, Engine.stepColor(0xff0050, 0xffff00, 40));
        assertEquals(0xffffff, Engine.stepColor(0xffffff, 0xfafafa, 40));
    }

    @Test
    public void wrapTextBreaksAtSpacesWithinTheWidth() throws Exception {
        Emulator.start();
        String text = "one two three four five six seven";
        // The width fits "one two thr" but not "one two thre", so the first line stops inside
        // "three" and falls back to the space after "two".
        int width = Engine.font.stringWidth("one two thr");
        String[] lines = Engine.wrapText(text, width, Engine.font);
        assertArrayEquals(new String[] { "one two", "three four", "five six", "seven" }, lines);
        for (String line : lines)
            assertTrue(Engine.font.stringWidth(line) <= width);
        // With no space, lastBreak stays -1 and the line is cut where the width runs out.
        assertArrayEquals(new String[] { "abcd", "efgh" },
                Engine.wrapText("abcdefgh", Engine.font.stringWidth("abcd"), Engine.font));
    }

    @Test(expected = IOException.class)
    public void aMissingPakEntryFails() throws Exception {
        // loadPak replaces the whole table; a name missing from it makes readResource throw.
        Engine.loadPak("/resource1.pak");
        Engine.readResource("nothing.png");
    }
}
