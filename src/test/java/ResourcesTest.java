/*
 * Checks the data the stages read. Texts must exist by index, and message texts must have a
 * well-formed layout. Every stage in GameWorld.stageCodes must build with its title, player
 * pictures, tile rules and map, then tick and paint. Every stage must also reach its end under
 * cheat mode. A code of -20 or below marks a time attack, and codes from -19 to -1 mark a boss
 * stage.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The stages rest on these files: the texts, the paks, the pictures and the maps. */
public class ResourcesTest {

    @Test
    public void everyTextTheCodeReadsExists() throws Exception {
        Emulator.start();
        // The index is the failure message, so a missing text names itself.
        for (int i : new int[] { 3, 4, 21, 23, 24, 45, 46, 47, 48, 49, 50, 53, 54, 70, 22, 25, 26 })
            assertTrue(i + "", GameMidlet.getText(i).length() > 0);
        for (int i = 5; i <= 20; i++)
            assertTrue(i + "", GameMidlet.getText(i).length() > 0);
        for (int i = 55; i <= 69; i++)
            assertTrue(i + "", GameMidlet.getText(i).length() > 0);
        String separator = GameMidlet.getText(70);
        assertEquals(1, separator.length());
        // Texts 71 to 82 are messages: each ends with the one-character separator, and every piece
        // before it starts with "0," or "1,".
        for (int i = 71; i <= 82; i++) {
            String message = GameMidlet.getText(i);
            assertTrue(i + "", message.endsWith(separator));
            for (String piece : message.substring(0, message.length() - 1).split(separator))
                assertTrue(i + ": " + piece, piece.startsWith("0,") || piece.startsWith("1,"));
        }
    }

    @Test
    public void everyStageLoadsItsMapPicturesAndPlayer() throws Exception {
        for (int stage = 0; stage < GameWorld.stageCodes.length; stage++) {
            GameWorld world = World.build(stage);
            int code = GameWorld.stageCodes[stage];
            assertEquals(GameWorld.stageNames[stage], world.stageTitle);
            assertEquals(code <= -20, world.timeAttack);
            assertEquals(code < 0 && code > -20, world.boss != null);
            // The player needs 24 images, and there must be 9 tile rules.
            assertEquals(24, world.player.images.length);
            assertSame(world.player, world.mainHero);
            assertEquals(9, world.tileRules.length);
            // The map in pixels must be at least one screen wide.
            assertTrue(world.mapWidth * world.tileWidth >= Engine.screenWidth);
            World.tick(world, 0, 5);
            Image screen = Image.createImage(Engine.screenWidth, Engine.screenHeight);
            // Painting into a screen-sized offscreen image makes any drawing error fail its stage.
            world.paint(screen.getGraphics());
        }
    }

    @Test
    public void everyStageCanBeFinished() throws Exception {
        for (int stage = 0; stage < GameWorld.stageCodes.length; stage++) {
            GameWorld world = World.build(stage);
            // Set after build, which turns the cheat off.
            Engine.cheatMode = true;
            if (world.timeAttack) {
                // Moving the start a minute back lets the next tick end the time attack.
                world.startTime -= 60000;
                World.tick(world, 0, 1);
            } else if (world.bossMode) {
                World.tick(world, 0x8000, 1);
                // Up to 2000 ticks (100 s) for the boss to appear.
                for (int i = 0; i < 2000 && !world.boss.visible; i++)
                    World.tick(world, 0, 1);
                world.boss.health = 0;
                World.tick(world, 0, 25);
                assertTrue(world.messageQueue.size() > 0);
                // 0x8000 acknowledges the queued message.
                World.tick(world, 0x8000, 1);
            } else {
                int groups = world.spawnerCount;
                assertTrue(groups > 0);
                // Up to 6000 ticks (300 s); each tick hits every live enemy for 4.
                for (int i = 0; i < 6000 && !world.stageComplete; i++) {
                    for (int j = 0; j < world.activeSprites.count; j++) {
                        GameObject object = world.activeSprites.get(j);
                        if (object instanceof Enemy && !((Enemy) object).dead)
                            object.onHit(world.player, 4);
                    }
                    // Sends 0x8000 while a message waits, 2 when the player is below y = 150, and
                    // otherwise walks with 0x10.
                    World.tick(world, world.messageQueue.size() > 0 ? 0x8000 : world.player.posY > 150 ? 2 : 0x10, 1);
                }
                // Every spawner group must have been used up.
                assertEquals(0, world.spawnerCount);
            }
            assertTrue("stage " + (stage + 1), world.stageComplete || world.victory);
        }
    }
}
