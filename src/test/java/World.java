/** Builds a stage as the loading screen does, and runs its ticks on a clock that the test drives. */
public class World {
    public static GameWorld build(int stage) throws Exception {
        // Scores, lives, bombs, cheat and pause are static and would otherwise carry over from the
        // previous test.
        Emulator.standalone();
        if (GameWorld.current != null)
            GameWorld.current.releaseResources();
        Engine.cheatMode = false;
        Engine.paused = false;
        Player.score = 0;
        Player.lives = 0;
        Player.nextLifeScore = 0;
        Player.bombCount = 0;
        GameWorld.stageIndex = stage;
        // A fixed start time keeps every timer the same from run to run.
        Engine.time = 1000000;
        new MainScreen(true).update();
        GameWorld world = new GameWorld();
        // An idle tick, a tick with bit 1 pressed, then another idle tick finish the build.
        tick(world, 0, 1);
        tick(world, 1, 1);
        tick(world, 0, 1);
        return world;
    }

    /** count ticks of 50 ms with the pad bits pressed before the first and let go after the last. */
    public static void tick(GameWorld world, int bits, int count) {
        Engine.inputBits |= bits;
        for (int i = 0; i < count; i++) {
            Engine.time = Engine.time + 50;
            world.update();
            // Keys holds only the edge of a tap, so it lasts one tick while inputBits stays held.
            Engine.keys = 0;
        }
        Engine.inputBits &= ~bits;
    }

    /** One tick in which the bits are pressed. */
    public static void tap(GameWorld world, int bits) {
        Engine.keys = bits;
        tick(world, bits, 1);
    }

    /**
     * A land enemy on the player's row, in the list of the world's objects; its AI keeps it
     * standing (the pause that it rolls itself now and then, here for a minute).
     */
    public static Enemy enemy(GameWorld world, int x) {
        Enemy enemy = new Enemy(world, world.enemyFrames[0], 10, x, world.player.posY, 0);
        enemy.paused = true;
        enemy.pauseStart = Engine.time;
        // A pause of 60 000 ms outlasts any test here.
        enemy.pauseDuration = 60000;
        world.queueAdd(enemy);
        // One tick lets the queued enemy join the world's objects before the test uses it.
        tick(world, 0, 1);
        return enemy;
    }
}
