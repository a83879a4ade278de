/*
 * Tests the player in stage 0, built fresh for each test by World.build, which also zeroes
 * Player's static score, lives and bombs. Time moves in 50 ms ticks through World.tick, and
 * one-tick key presses go through World.tap. Tests read statics before acting and compare against
 * them afterwards. Enemies come from World.enemy, which holds them standing so that only the test
 * moves them.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The player in a stage built from its map, as the loading screen builds it, with the test
 * driving the clock and the pad.
 */
public class PlayerTest {
    GameWorld world;
    Player player;

    @Before
    public void stageOne() throws Exception {
        world = World.build(0);
        player = world.player;
    }

    @Test
    public void walksUntilASolidTileStopsIt() {
        // A tile of kind 6 in column 3 of the player's row; tiles are 32 pixels and tileMap is
        // indexed [column][row].
        world.tileMap[3][player.posY / 32] = 6;
        int start = player.posX;
        // 0x10 is held for 40 ticks, that is 2 s of walking.
        World.tick(world, 0x10, 40);
        assertTrue(player.posX > start + 20);
        // 3 * 32 = 96, the tile's left edge, which the player must not reach.
        assertTrue(player.posX < 3 * 32);
        assertEquals(5, player.state);
    }

    @Test
    public void doubleTapDashes() {
        World.tap(world, 0x10);
        // 3 ticks (150 ms) with nothing pressed lie between the taps; the second tap starts the
        // dash.
        World.tick(world, 0, 3);
        assertFalse(player.dashing);
        World.tap(world, 0x10);
        assertTrue(player.dashing);
        assertEquals(4096, player.velX);
        assertEquals(17, player.energy);
    }

    @Test
    public void attackHitsAnEnemyAndItsDeathScores() {
        // 14 pixels ahead with health 1, so a single blow from the attack key 0x20 kills it.
        Enemy enemy = World.enemy(world, player.posX + 14);
        enemy.health = 1;
        int score = Player.score;
        World.tap(world, 0x20);
        World.tick(world, 0, 4);
        assertEquals(1, player.attackCount);
        assertEquals(1, world.stageHits);
        assertTrue(enemy.dead);
        // 60 more ticks (3 s) let the death play out; it scores 6 * 250 = 1500 and drops the enemy
        // from activeSprites.
        World.tick(world, 0, 60);
        assertEquals(score + 6 * 250, Player.score);
        assertFalse(contains(world.activeSprites, enemy));
    }

    /**
     * Compares by identity over the first count entries.
     */
    static boolean contains(ObjectList list, GameObject object) {
        for (int i = 0; i < list.count; i++)
            if (list.get(i) == object)
                return true;
        return false;
    }

    @Test
    public void anEnemysBlowCostsHealthAndTheThirdKnocksDown() {
        Enemy enemy = World.enemy(world, player.posX + 14);
        for (int hit = 1; hit <= 3; hit++) {
            // Cleared before each blow, so every pass starts from an unhurt player.
            player.hurt = false;
            enemy.actionState = 1;
            // actionState 1 at frame 1 is the enemy's striking frame, and update(0) resolves the
            // blow.
            enemy.frame = 1;
            enemy.update(0);
            // Health goes 9, 8, 7, 6 over three blows, and only the third sets knockedDown.
            assertEquals(9 - hit, player.health);
            assertEquals(hit == 3, player.knockedDown);
        }
        assertEquals(7, player.animation);
    }

    @Test
    public void anEnemysShortJumpPastTheMapsLeftEdgeIsSkipped() {
        // x = -10 lies left of the map's edge, so the short jump is skipped and altitude stays 0.
        Enemy enemy = World.enemy(world, -10);
        ((GameObject) enemy).state = 2;
        enemy.jump(false);
        assertEquals(0, enemy.altitude);
    }

    @Test
    public void powerUpsAreCollected() {
        // Low health and no energy leave room to see what each pick-up adds.
        player.health = 2;
        player.energy = 0;
        int lives = Player.lives, bombs = Player.bombCount, score = Player.score;
        // shield, rage, 1-up, coins, then bombs, whose first pick-up queues a message
        for (int kind : new int[] { 1, 2, 4, 5, 3 }) {
            GameObject powerUp = new GameObject(world, world.powerupFrames, 10, player.posX, player.posY, 5);
            powerUp.value = kind;
            World.tick(world, 0, 40);
            // The shield (kind 1) raises the health hint and rage (kind 2) the energy hint.
            assertTrue(kind != 1 || world.showHealthHint);
            assertTrue(kind != 2 || world.showEnergyHint);
        }
        // The queued message is text 76 without its last character, the separator that every
        // message text ends with.
        assertEquals(GameMidlet.getText(76).substring(0, GameMidlet.getText(76).length() - 1),
                world.messageQueue.elementAt(0));
        // Health 2 becomes 6, energy 0 becomes 9, and the pick-ups add 5 bombs, one life and 150
        // points.
        assertEquals(6, player.health);
        assertEquals(9, player.energy);
        assertEquals(bombs + 5, Player.bombCount);
        assertEquals(lives + 1, Player.lives);
        assertEquals(score + 150, Player.score);
    }

    @Test
    public void aPitCostsThreeHealthAndRespawns() {
        int row = player.posY / 32;
        // A kind 5 tile, the pit, in column 2; the dash carries the player into it within 10
        // ticks.
        world.tileMap[2][row] = 5;
        player.dashing = true;
        World.tick(world, 0x10, 10);
        // 9 - 3 = 6.
        assertEquals(6, player.health);
        assertEquals(1, player.dying);
        World.tick(world, 0, 25);
        assertEquals(0, player.dying);
        // After 25 ticks the player respawns at 3 * 32 + 2 = 98, just past the pit's column, and
        // is briefly invulnerable.
        assertEquals(3 * 32 + 2, player.posX);
        assertTrue(player.invulnerable);
    }

    @Test
    public void aBombIsThrownOncePerPressAndHitsAnEnemy() {
        Enemy enemy = World.enemy(world, player.posX + 40);
        Player.bombCount = 3;
        // 0x2000 is held for 30 ticks, yet only one of the 3 bombs goes.
        World.tick(world, 0x2000, 30);
        assertEquals(2, Player.bombCount);
        assertTrue(enemy.health < 6);
    }

    @Test
    public void onlyWhatThePlayerFacesIsHitExceptBirds() {
        Enemy enemy = World.enemy(world, player.posX + 10);
        GameObject bird = new GameObject(world, world.birdFrames, 101, player.posX + 10, player.posY, 1);
        // actionState 2 is attacking; the enemy and the bird both stand 10 pixels to the right.
        player.actionState = 2;
        for (int facing : new int[] { 2, 5 }) {
            player.state = facing;
            // The enemy is hit only while facing state 5, but the bird is hit either way.
            assertEquals(facing == 5, player.canCollideWith(enemy));
            assertTrue(player.canCollideWith(bird));
        }
    }

    @Test
    public void theSpecialHitsEveryEnemy() {
        Enemy near = World.enemy(world, player.posX + 40);
        Enemy far = World.enemy(world, player.posX + 120);
        // Tapping 0x4000 starts the special, leaving energy at 9; 40 ticks later it has hit
        // enemies 40 and 120 pixels away.
        World.tap(world, 0x4000);
        assertTrue(player.special);
        assertEquals(9, player.energy);
        World.tick(world, 0, 40);
        assertFalse(player.special);
        assertTrue(near.dead && far.dead);
    }

    @Test
    public void holdingZeroTurnsOnTheCheat() {
        player.health = 3;
        // 0x8000 held for 501 ticks (just over 25 s) turns the cheat on and queues 3 messages; the
        // next tick refills health to 9, energy to 18 and bombs to 9.
        World.tick(world, 0x8000, 501);
        assertTrue(Engine.cheatMode);
        assertEquals(3, world.messageQueue.size());
        World.tick(world, 0, 1);
        assertEquals(9, player.health);
        assertEquals(18, player.energy);
        assertEquals(9, Player.bombCount);
    }
}
