/*
 * Drives the player fighter each tick: update(padState) reads the input bits and moves the fighter
 * in 1/1024 fixed point, where xFixed, yFixed and heightFixed shifted right by 10 give pixels. It
 * then applies friction and gravity, probes tiles for obstacles, slopes and pits, resolves contact
 * with every other active sprite and advances the animation. Button bits start attacks, leaps,
 * bombs and the special move, and stopAction ends an action when its frame sequence wraps. The
 * saved* fields keep the previous tick's position so that blocked moves can be rolled back. Static
 * counters for lives, score and bombs are shared by all instances.
 */
import javax.microedition.lcdui.Graphics;

public class Player extends GameObject
{
    /**
     * This is how long the hurt state lasts before recovery. takeHit sets it to 400 for a light
     * hit and 2500 for a knockdown.
     */
    public static int stunDuration = 2500;
    /**
     * The first bomb pickup queues text 76 once and then clears this flag.
     */
    public static boolean showIntro = true;

    // Powerup counters
    public static int bombCount = 0;

    // Score levels
    public static int lives = 0;
    public static int score = 0;
    public static int bonusScore = 0;
    /**
     * Each time score reaches this value, update grants one life and raises the threshold by
     * 500000.
     */
    public static int nextLifeScore = 0;

    /**
     * All of these timestamps are Engine.time values and are compared against fixed delays.
     */
    public long lastHitTime    = 0;
    public long deathTime   = 0;
    public long invulnerableStartTime = 0;
    public long lastScoreTime  = 0;
    public long lastTapTime   = 0;
    public long lastLifeTime   = 0;

    public int animation    = 0;
    /**
     * This is compared with the static lives each tick, so any gain in lives spawns a popup.
     */
    public int lastLives    = Player.lives;
    public int savedX       = 0;
    public int savedDirection = 0;
    /**
     * The value is 1 during the pit death pause and 0 otherwise; while it is 1, input is ignored
     * and the sprite is hidden.
     */
    public int dying        = 0;
    /**
     * -1 means no action. attack sets 1 on the ground or 3 when airborne or dashing, and throwBomb
     * sets 5.
     */
    public int actionState  = -1;
    public int savedY       = 0;
    /**
     * This holds the previous tick's heightFixed; 0 means the player was on the ground last tick.
     */
    public int savedFall    = 0;
    /**
     * Slope probes set this to 1 for down or -1 for up, and slideTile consumes it.
     */
    public int slideDir     = 0;
    /**
     * These restore hitTop, hitLeft, hitRight and hitBottom after the bounding box is shrunk
     * during attacks.
     */
    public int savedHitTop    = 0;
    public int savedHitLeft   = 0;
    public int savedHitRight  = 0;
    public int savedHitBottom = 0;
    /**
     * Health runs from 0 to 9 and energy from 0 to 18. A dash costs 1 energy and the special move
     * costs 9.
     */
    public int health       = 9;
    public int energy       = 18;
    /**
     * Every third hit taken causes a knockdown.
     */
    public int hitsTaken   = 0;
    /**
     * These hold the respawn point in fixed point after a pit death, or -1 when none has been
     * chosen yet.
     */
    public int targetX      = -1;
    public int targetY      = -1;
    public int collisionResult = 0;
    public int prevCollisionResult = 0;
    /**
     * This is the net number of slope steps taken, +1 for each step down and -1 for each step up.
     */
    public int slideAmount = 0;
    public int comboCount   = 0;
    /**
     * This counts scoring hits that land within 1000 of the previous one.
     */
    public int hitCombo   = 0;
    public int attackCount  = 0;
    public int tickCount = 0;

    public boolean sliding     = false;
    public boolean blocked     = false;
    public boolean dashing     = false;
    public boolean hurt        = false;
    public boolean wasHurt     = false;
    public boolean special     = false;
    public boolean invulnerable= false;
    public boolean knockedDown = false;
    public boolean airAttacked = false;
    public boolean losingLife     = false;

    /**
     * Each row is one animation and lists image indices per frame: 0 walk, 1 jump, 2 attack, 4
     * dash, 5 idle, 6 hurt, 7 knockdown, 8 special, 9 bomb throw. frameOffset is added to each
     * index for frames facing left.
     */
    public static final byte[][] frameTable =
    {
        {0,1},
        {7},
        {5,6,6},
        {8},
        {2,3,4},
        {0},
        {9},
        {9,10,10,10,10,10,10,10,10,10},
        {11},
        {8,8}
    };
    /**
     * These are the per-animation delays between frames, indexed like frameTable and applied by
     * setAnimation.
     */
    public static final short[] frameDurations =
    {
        150,
        200,
        150,
        1000,
        100,
        1000,
        1000,
        400,
        10000,
        200
    };

    public Player(MainScreen newWorld, PixelSprite[] newFrames, int listIndex)
    {
        super(newWorld, newFrames, listIndex);
        frameDelay = 200;

        // Define custom bounding box for player
        drawOffsetY = -frameHeight;
        // Drawing is centred on frameWidth and hitHeight, and frameHeight offsets it vertically.
        drawOffsetX = -(frameWidth >> 1);
        // The offsets place posX at the horizontal centre of the sprite and posY at its bottom
        // edge.
        hitOffsetY = -(hitHeight >> 1);
        hitLeft     = 3;
        hitRight     = 3;

        // Keep the bounding box to restore after attacks
        savedHitTop = hitTop;
        // update restores these values whenever the player is not in a hitting frame.
        savedHitRight = hitRight;
        savedHitLeft = hitLeft;
        savedHitBottom = hitBottom;

        damage = 3;
    }

    /**
     * This returns the raw engine input bits, unfiltered by the intro or death checks in update.
     */
    public int getInput()
    {
        return Engine.inputBits;
    }

    /**
     * Rolls back to last tick's position and stops, which update uses when the player walks into a
     * solid sprite.
     */
    public void restorePosition()
    {
        xFixed      = savedX;
        yFixed      = savedY;
        posX     = xFixed >> 10;
        posY     = yFixed >> 10;
        velX      = 0;
        velY      = 0;
        dashing   = false;
    }

    /**
     * Respawns at the pit target chosen in update and starts 3000 of invulnerability. It clears
     * the target to -1 so the next pit death picks a new one.
     */
    public void reset()
    {
        knockedDown = false;
        dying = 0;
        invulnerable = true;
        invulnerableStartTime = Engine.time;
        xFixed = targetX;
        yFixed = targetY;
        heightFixed = 0;
        targetX = -1;
        targetY = -1;
        dashing = false;
        hurt = false;
        setAnimation( 5 );
        velX = 0;
        velY = 0;
        vertSpeed = 0;

    }
//------------------------------------------------------------------------------
// update() Update the player state
//------------------------------------------------------------------------------
public void update( int padState )
{
    // Input is ignored after game over, during the stage intro or while dying, but physics still run.
    if ( GameWorld.current.gameOver || GameWorld.current.inIntro || dying == 1 )
        padState = 0;

    // The death pause ends here; reset then moves the player to targetX/targetY.
    if ( dying == 1 )
    {
        // The death pause lasts 1000 ms from deathTime, which the pit case sets at the moment
        // of death.
        if(Engine.time - deathTime >= 1000)
        {
            dying = 0;
            reset();
        }

    }
    // At most one life is granted per tick, even if the score passed more than one threshold.
    if(Player.score >= nextLifeScore)
    {
        Player.lives++;
        lastLifeTime = Engine.time;
        nextLifeScore += 500000;
    }
    // Prepare for dashing
    // ---------------------------------------------------------------------------------
    if((dashing == false) && (Engine.keys != 0) && (energy > 0) && (hurt == false) && (altitude == 0) && !knockedDown && dying != 1 && (Engine.time - lastTapTime <= 300 && Engine.time - lastTapTime >= 100))
    {
        // A dash needs a double tap: left (8) or right (16) must be the only key and pressed 100
        // to 300 after the previous tap. The player must also not be moving the other way, and
        // each dash costs one energy.
        if( (velX <= 0) && (Engine.keys == 8 ))
        {
            energy--;
            dashing = true;
        }
        else if( (velX >= 0) && (Engine.keys == 16))
        {
            energy--;
            dashing = true;
        }
    }

    // The tap time is recorded after the dash check, so that check compares against the previous
    // tap.
    if((Engine.keys & 8) != 0 || (Engine.keys & 0x10) != 0)
        lastTapTime = Engine.time;

    // Passing itself skips the facing test, so this is true only in a hitting frame of an attack.
    // The side margins change to -4 in that case and the saved box is restored otherwise.
    if(canCollideWith(this))
    {
        hitLeft = -4;
        hitRight = -4;
    }
    else
    {
        hitTop = savedHitTop;
        hitLeft = savedHitLeft;
        hitRight = savedHitRight;
        hitBottom = savedHitBottom;
    }

    // Pad movement applies only on the ground, with no action, hurt, special or death in progress.
    if( altitude == 0 && actionState == -1 && hurt == false && special == false && dying != 1)
    {
        // Running at ground level
        int speed = 2560;
        // Dashing runs at 4096 per tick instead of 2560.
        if( dashing == true )
            speed = 4096;

        // The speeds are per tick in 1/1024 pixels: 2560 is 2.5 px and 4096 is 4 px.
        if( (padState & 8) != 0 )
        {
            // Turning round cancels the dash and drops back to normal run speed.
            if(savedDirection == 5)
            {
                setAnimation( 0 );
                dashing = false;
                speed = 2560;
            }
            // state 2 faces left and state 5 faces right; frameOffset and canCollideWith read it.
            state = 2;
            velX   = -speed;
            velY   = 0;
        }
        else if( (padState & 0x10) != 0 )
        {
            if(savedDirection == 2)
            {
                setAnimation( 0 );
                dashing = false;
                speed = 2560;
            }
            state = 5;
            velX   = speed;
            velY   = 0;
        }
        else if( (padState & 2) != 0 )
        {
            // Moving up or down always cancels a dash.
            dashing = false;
            velY = -speed;
            velX   = 0;
        }
        else if( (padState & 4) != 0 )
        {
            dashing = false;
            velY = speed;
            velX = 0;
        }
    }


        // Each action key is cleared in the engine before acting, so the same press is not read
        // again on the next tick.
        if( ( padState & 0x100 ) != 0 )
        {
            GameObject.engine.clearKey(256);
            leap( 0 );
        }
        if( ( padState & 0x200 ) != 0 )
        {
            GameObject.engine.clearKey(512);
            leap( 1 );
        }
        if( ( padState & 0x2000 ) != 0 )
        {
            GameObject.engine.clearKey(8192);
            throwBomb();
        }
        if( ( padState & 0x4000 ) != 0 )
        {
            GameObject.engine.clearKey(16384);
            startSpecial();
        }
        if( ( padState & 0x20 ) != 0 )
        {
            GameObject.engine.clearKey(32);
            attack();
        }

        // Invulnerability ends 3000 after it starts. Clearing losingLife here lets loseLife take
        // another life.
        if(invulnerable && Engine.time - invulnerableStartTime >= 3000)
        {
            losingLife = false;
            invulnerable = false;
        }

        // Velocities are integrated before the clamping and collision steps below, which may roll
        // them back.
        xFixed += velX;
        yFixed += velY;
        heightFixed += vertSpeed;

// Collision checking
    // ------------------------------------------------------------------------

    heightFixed = Math.min( 0, heightFixed );
    // Height is 0 or negative, negative meaning above the ground; clamping at 0 is the landing.
    if( heightFixed == 0 )
        vertSpeed = 0;

        // Friction per tick: none while airborne, a quarter during an action. Dashing keeps
        // horizontal speed.
        int friction = 1024;

        // On the ground with no action, a run at 2560 stops in three ticks: 2560, 1536, 512, 0.
        if( vertSpeed != 0 )
            friction = 0;

        if( actionState != -1 )
            friction >>= 2;

        if( velX > 0 && dashing == false )
        {
            velX -= friction;
            velX = Math.max( 0, velX );
        }
        else if( velX < 0 && dashing == false )
        {
            velX += friction;
            velX = Math.min( 0, velX );
        }
        // Vertical pad motion slows even during a dash, unlike horizontal motion.
        if( velY > 0 )
        {
            velY -= friction;
            velY = Math.max( 0, velY );
        }
        else if( velY < 0 )
        {
            velY += friction;
            velY = Math.min( 0, velY );
        }
        // Gravity adds 512 to vertSpeed each tick while airborne.
        if( heightFixed < 0 )
            vertSpeed += 512;


        // The pending slope step is taken only once the player is no longer rising, and only once
        // per slope until clearFlags resets sliding.
        if( vertSpeed >= 0 && slideDir != 0 && sliding == false )
        {
            slideTile( slideDir );
        }

        // Reaching either view edge undoes this tick's horizontal move.
        if( xFixed <= (GameWorld.current.viewLeft << 10) || xFixed >= ( GameWorld.current.viewRight << 10) )
        {
            xFixed = savedX;
            velX = 0;
        }

// Collision handling
// ----------------------------------------------------------------------------
        prevCollisionResult = GameWorld.current.probeTile( this, savedX >> 10, savedY >> 10, savedFall >> 10, velX, velY, vertSpeed );
        // The previous position is probed too, so an obstacle the player already overlapped last
        // tick does not push back horizontally.
        collisionResult = GameWorld.current.probeTile( this, xFixed >> 10, yFixed >> 10, heightFixed >> 10, velX, velY, vertSpeed );
        switch( collisionResult )
        {
            // Vertical motion is always undone. Horizontal motion is undone only on the ground or
            // at a view edge, so airborne movement continues sideways.
            case 1:
                // Obstacle
                if(prevCollisionResult != 1 && (altitude == 0 || posX <= GameWorld.current.viewLeft || posX >= GameWorld.current.viewRight))
                {
                    xFixed = savedX;
                    velX = 0;
                }
                yFixed = savedY;
                velY = 0;
                break;
            case 2:
                // Slope down
                slideDir = 1;
                break;
            case 3:
                // Slope up
                slideDir = -1;
                break;
            // Walking in from the ground is blocked instead of falling. Death happens when
            // dashing, or when the player was airborne last tick and has now landed, unless the
            // player is hurt but not knocked down.
            case 4:
                // Pit
                if( dashing == false && ( savedFall >= 0 || heightFixed < 0 || ( hurt == true && !knockedDown ) ) )
                {
                    if( altitude == 0 && vertSpeed == 0 )
                    {
                        xFixed = savedX;
                        velX = 0;
                        yFixed = savedY;
                        velY = 0;
                        heightFixed = 0;
                        altitude = 0;
                    }
                    break;
                }
                // Death
                clearFlags();

                // A pit costs 3 health unless a life is already being lost.
                if(losingLife == false)
                {
                    health -= 3;
                    if(health <= 0)
                        loseLife();
                }
                velX = 0;
                velY = 0;
                dying = 1;
                dashing = false;
                // The respawn point is computed once per death. Column 3 of the tile's rules picks
                // a side: 1 places the player 2 px right of the tile, and 2 places the player 2 px
                // left of it. With tx 5 and tileWidth 16, case 1 gives 98 px.
                if(targetX == -1)
                {
                    int tx = (xFixed >> 10) / GameWorld.current.tileWidth;
                    byte tile = GameWorld.current.tileMap[tx][(yFixed >> 10) / GameWorld.current.tileHeight];

                    switch(GameWorld.current.tileRules[tile][3])
                    {
                        case 1:
                            targetX = ((tx + 1) * GameWorld.current.tileWidth + 2) << 10;
                            break;
                        case 2:
                            targetX = (tx * GameWorld.current.tileWidth - 2) << 10;
                            break;

                    }
                    // A target beyond either view edge is pulled back inward by two tile widths.
                    if((targetX >> 10) >= GameWorld.current.viewRight)
                        targetX -= (GameWorld.current.tileWidth << 1) << 10;
                    else if((targetX >> 10) <= GameWorld.current.viewLeft)
                        targetX += (GameWorld.current.tileWidth << 1) << 10;

                    targetY = yFixed;
                }
                deathTime = Engine.time;
                break;
        }

        // Landing after being airborne last tick clears the jump, dash and slope flags.
        if( heightFixed == 0 && savedFall != 0 )
            clearFlags();

        // The dash animation plays only above normal run speed, on the ground and with no action.
        if( dashing == true && actionState == -1 && Math.abs( velX ) > 2560 && altitude == 0 && animation != 4 )
            setAnimation( 4 );

        // Moving out of the idle or finished dash animation switches to walking.
        if( ( animation == 5 || ( animation == 4 && dashing == false ) ) && ( velX != 0 || velY != 0 ) && actionState == -1 && hurt == false && special == false )
            setAnimation( 0 );


// Reset to stationary animation state if we're not moving
// ----------------------------------------------------------------------------
        if( altitude == 0 && velX == 0 && velY == 0 && actionState == -1 && animation != 5 && special == false )
        {
            // Stun recovery waits stunDuration from the last hit. Recovering from a knockdown adds
            // the invulnerability period.
            if( hurt == true )
            {
                // During the stage intro the stun animation is held at frame 3.
                if(GameWorld.current.inIntro && frame >= 3)
                    frame = 3;

                if((Engine.time - lastHitTime >= stunDuration) && !GameWorld.current.inIntro)
                {
                    hurt = false;
                    setAnimation( 5 );
                    if(knockedDown)
                    {
                        knockedDown = false;
                        invulnerable = true;
                        invulnerableStartTime = Engine.time;
                    }
                }
            }
            else
            {
                dashing = false;
                setAnimation( 5 );
            }
        }

        // Pixel positions are refreshed before the sprite contact checks, which compare posX.
        posX = xFixed >> 10;
        posY = yFixed >> 10;
        altitude = heightFixed >> 10;

        // A combo lapses once more than 1000 passes after the last scoring hit.
        if( hitCombo != 0 && Engine.time - lastScoreTime > 1000 )
            hitCombo = 0;

        for( int i = 0; i < GameWorld.current.activeSprites.count; ++i )
        {
            GameObject other = GameWorld.current.activeSprites.sprites[ i ];
            if( other == this )
                continue;

            if( collidesWith( other ) )
            {
                // From the second consecutive hit, each hit scores hitCombo times 250, so the
                // third hit adds 750.
                if( canCollideWith( other ) && !( other.extended && other.type == 12 ) )
                {
                    if( other.onHit( this, actionState ) == true )
                    {
                        hitCombo++;

                        if( hitCombo > 1 )
                            score += hitCombo * 250;

                        lastScoreTime = Engine.time;
                    }
                }
                else if( other.extended == true )
                {
                    // Otherwise, extended types 12, 16 and 13 damage the player. Other extended
                    // sprites block the player on the ground unless the player was already
                    // overlapping them last tick, which lets the player walk out.
                    if( other.type == 12 )
                        takeHit( other, 100 );
                    else if( other.type == 16 )
                        takeHit( other, 100 );
                    else if( other.type == 13 )
                        takeHit( other, 101 );
                    else if( altitude == 0 && intersects( savedX, savedY, other ) == false )
                    {
                        // Types 1 and 17 never block movement.
                        if(other.type != 1 && other.type != 17 && other.type != 16)
                            restorePosition();
                    }
                }
            }
        }

        // Frames facing left are stored in the second half of images.
        frameOffset = ( state == 2 ? ( images.length >> 1 ) : 0 );

        // A turn sets frameTime to 0, so the next timing check advances a frame at once.
        if( state != savedDirection )
            frameTime = 0;

        if( Engine.time - frameTime >= frameDelay )
        {
            frameTime = Engine.time;
            ++frame;
            frame %= frameTable[ animation ].length;
        }

        // A frame index lower than last tick within the same animation means the sequence wrapped.
        // For attack {5,6,6}, going from frame 2 to 0 ends the action.
        if( frame < prevFrame && prevKind == animation )
            stopAction();

        // These values are saved last so the next tick can compare against and roll back to this
        // tick's final state.
        prevKind = animation;
        prevFrame = frame;
        savedDirection = state;
        savedX = xFixed;
        savedY = yFixed;
        savedFall = heightFixed;
        wasHurt = hurt;

        // Any gain in lives, from score or a pickup, spawns a popup object with value 3 at the
        // player's drawn position.
        if(Player.lives > lastLives)
            new GameObject(GameObject.world, GameWorld.current.powerupFrames, 5, posX, posY + 2 + altitude , 10).value = 3;
        lastLives = Player.lives;
}

/**
 * Reports whether the current action can hit other. The player must face other unless it is an
 * extended type 1. Then actions 1 and 3 hit from frame 1 onward, action 2 always hits, and all
 * other actions never hit.
 */
public boolean canCollideWith( GameObject other )
{
    // Facing away from the other object rules out a hit, except on a hostile bird (type 1).
    if( other != this && ( other.extended == false || other.type != 1 ) && ( other.posX < posX && state == 5 || other.posX > posX && state == 2 ) )
        return false;


    switch( actionState )
    {
        case -1:
            return false;
        case 0:
            return false;
        case 1:
            if(frame > 0)
                return true;
            else
                return false;
        case 2:
            return true;
        case 3:
            if(frame > 0)
                return true;
            else
                return false;
    }
    return false;
}

/**
 * Ends any action, returning to the walk animation on the ground or the jump animation in the air.
 */
public void stopAction()
{
    if( actionState == -1 )
        return;

    comboCount = 0;

    actionState = -1;
    if( altitude == 0 )
    {
        setAnimation( 0 );
    }
    else
    {
        setAnimation( 1 );
    }
}

/**
 * Kinds: 5 adds 150 score, 3 adds 5 bombs, 1 adds 4 health, 2 adds 9 energy and 4 adds a life.
 * Picking up bombs, health or energy when already full gives 1000 points instead.
 */
public void usePowerUp(int kind)
{

    // The blink colour is reset only when neither hint is currently showing.
    if(GameWorld.current.showHealthHint == false && GameWorld.current.showEnergyHint == false)
    {
        GameWorld.current.blinkTarget = 0xFFFFFF;
        GameWorld.current.blinkColor = 0;
    }

    if(kind != 4)
        PixelSprite.playSound(3, false);
    else
        PixelSprite.playSound(6, false);

    switch(kind)
    {
        case 5: // Score powerup
            new GameObject(GameObject.world, GameWorld.current.digitFrames, 5, posX, posY + 2 + altitude , 10).value = 150;
            Player.score+=150;
            break;
        case 3: // Bomb powerup
            if(showIntro)
            {
                showIntro = false;
                GameWorld.current.queueMessage(GameMidlet.getText(76));
            }

            // Full means 9 bombs. The count is still capped at 9 afterwards, so 7 bombs plus 5
            // gives 9.
            if(bombCount >= 9)
            {
                new GameObject(GameObject.world, GameWorld.current.digitFrames, 5, posX, posY + 2 + altitude , 10).value = 1000;
                Player.score+=1000;
            }
            Player.bombCount+=5;
            Player.bombCount = Math.min(Player.bombCount, 9);
            break;
        case 1: // Shield powerup
            // Equip shield
            GameWorld.current.showHealthHint = true;
            GameWorld.current.healthHintTime = Engine.time;
            if(health >= 9)
            {
                new GameObject(GameObject.world, GameWorld.current.digitFrames, 5, posX, posY + 2 + altitude , 10).value = 1000;
                Player.score+=1000;
            }
            // Health 7 plus 4 is 11, which is capped to 9.
            health += 4;
            health = Math.min(9, health);
            break;
        case 2: // Rage powerup
            // Equip rage ability
            GameWorld.current.showEnergyHint = true;
            GameWorld.current.energyHintTime = Engine.time;
            if(energy >= 18)
            {
                new GameObject(GameObject.world, GameWorld.current.digitFrames, 5, posX, posY + 2 + altitude , 10).value = 1000;
                Player.score+=1000;
            }
            energy += 9;
            energy = Math.min(18, energy);
            break;
        case 4: // Extra life powerup
            Player.lives++;
            lastLifeTime = Engine.time;
    }
}

/**
 * Called on landing and on a pit death. It drops the per-jump and dash state and shows the walk
 * animation unless the player is hurt or acting.
 */
public void clearFlags()
{
    airAttacked = false;
    dashing = false;
    comboCount  = 0;

    if( hurt == false && actionState == -1 )
        setAnimation( 0 );

    blocked     = false;
    sliding     = false;
}
/**
 * One slope step moves altitude and yFixed by one tile height in opposite directions. The drawn
 * position, posY plus altitude, stays the same while the ground reference shifts.
 */
public void slideTile( int direction )
{
    if( sliding == false )
    {
        slideAmount += direction;
        slideDir = 0;
        sliding = true;
        switch(direction)
        {
            case -1:
                // Ascending
                heightFixed -= GameWorld.current.tileHeight << 10;
                altitude = heightFixed >> 10;
                yFixed += GameWorld.current.tileHeight << 10;
                posY = yFixed >> 10;
                break;
            case 1:
                // Descending
                heightFixed += GameWorld.current.tileHeight << 10;
                altitude = heightFixed >> 10;
                yFixed -= GameWorld.current.tileHeight << 10;
                posY = yFixed >> 10;
                break;
        }
    }
}

/**
 * Every animation change restarts at frame 0 and takes its delay from frameDurations.
 */
public void setAnimation( int newState )
{
    animation = newState;
    frame = 0;
    frameTime = Engine.time;
    frameDelay = frameDurations[ animation ];
}

/**
 * Ignored while hurt, in the special move, or after the one air attack already used in this jump.
 * A new attack starts only when no action is running.
 */
public void attack()
{
    if( hurt == true || special == true || airAttacked == true )
        return;

    attackCount++;
    // Only one attack per jump while airborne
    if( altitude != 0 )
        airAttacked = true;

    if( actionState == -1 )
    {
        velY = 0;
        if( dashing == false && altitude == 0 )
        {
            setAnimation( 2 );
            actionState = 1;
        }
        else
        {
            dashing = false;
            setAnimation( 2 );
            actionState = 3;
        }
    }
}

/**
 * Ending the special move clears pending input and hits every active Enemy with action code 4.
 */
public void endSpecial()
{
    if( special == true )
    {
        Engine.inputBits = 0;
        special = false;
        actionState = -1;
        setAnimation( 5 );
        GameObject other;
        for(int i = 0 ; i < GameWorld.current.activeSprites.count ; ++i )
        {
            other = GameWorld.current.activeSprites.get(i);
            if(other instanceof Enemy)
                other.onHit(this, 4);
        }

    }
}
/**
 * Requires the ground, no special already running, 9 energy and no knockdown animation. It spawns
 * a hit effect on the player and on each active Enemy.
 */
public void startSpecial()
{
    if( altitude != 0 || special == true || energy < 9 || animation == 7)
        return;
    PixelSprite.playSound(5, false);
    GameObject beam;
    energy -= 9;
    GameObject other;
    for( int i = 0; i < GameWorld.current.activeSprites.count; ++i )
    {
        other = GameWorld.current.activeSprites.get(i);
        if(other == this || other instanceof Enemy)
        {
            beam = new GameObject(GameObject.world,GameWorld.current.hitFrames, 5, other.posX, other.posY - 1, 6);
            velX = 0;
            velY = 0;
            beam.frameWidth = 1;
            beam.drawOffsetY = other.drawOffsetY;
        }
    }
    hurt = false;
    special = true;
    setAnimation( 8 );
}
/**
 * Leaps need the ground, no hurt state, no action and no special move.
 */
public void leap( int direction )
{
    int baseSpeed;

    if( altitude != 0 || hurt == true )
        return;

    if( actionState != -1 || special == true )
        return;

    setAnimation( 1 );
    blocked = false;
    sliding = false;

    // The base speed 0xC00 is 3 px per tick. Dashing in the leap direction raises it to 0x1000, 4
    // px per tick, and the leap always ends the dash.
    baseSpeed = 0xC00;

    if( dashing == true )
    {
        if( ( direction == 0 && velX < 0 ) || ( direction == 1 && velX > 0 ) )
            baseSpeed = 0x1000;
        dashing = false;
    }

    // With vertSpeed -6144 and gravity 512 per tick, the rise lasts 12 ticks, so doubling gives
    // the full flight of 24 ticks. At 3 px per tick that covers about 72 px, the span checked for
    // collisions below.
    int distance = Engine.fixedMul( Engine.fixedDiv( 6 * 1024, 512 ), baseSpeed ) * 2 >> 10;

    if( direction == 0 )
    {
        state = 2;
        velX = -baseSpeed;
        distance = -distance;
    }
    else
    {
        state = 5;
        velX = baseSpeed;
    }

    vertSpeed = -6144;
    velY = 0;

    // If anything lies across the predicted landing span, blocked is set.
    int collide = GameWorld.current.scanCollision( this, posX, posX + distance, velX, posY );
    if( collide != 0 )
        blocked = true;
}

/**
 * A bomb needs the player idle on the ground, not hurt, special or dashing, and with a bomb left.
 * The throw stops the player and uses the action sequence of animation 9.
 */
public void throwBomb()
{

    if(actionState != -1 || altitude != 0 || hurt || special || dashing || bombCount <= 0)
        return;
    PixelSprite.playSound(8, false);

    attackCount++;
    bombCount--;
    velX = 0;
    vertSpeed = 0;
    velY = 0;
    actionState = 5;
    setAnimation( 9);

    // value holds the launch angle, 30 facing right, mirrored to 180 - 30 = 150 facing left.
    GameObject bomb = new GameObject(GameObject.world,GameWorld.current.hitFrames, 5, posX, posY, 14);
    bomb.altitude = -frameHeight + 7;
    bomb.heightFixed = bomb.altitude << 10;
    bomb.frameWidth = 13;
    bomb.value = 30;
    bomb.drawOffsetY = -6;
    bomb.hitOffsetY = -3;
    bomb.drawOffsetX = 0;

    if( state == 2 )
    {
        bomb.drawOffsetX = -bomb.frameWidth;
        bomb.value = 180 - bomb.value;
    }

    int speed = 10 * 1024;

    // The launch speed of 10 px per tick is split into horizontal and upward parts using the
    // angle.
    bomb.velX = Engine.fixedMul( speed << 10, Engine.cos( bomb.value ) ) >> 10;
    bomb.vertSpeed = Engine.fixedMul( speed << 10, -Engine.sin( bomb.value ) ) >> 10;

}

/**
 * Returns false without effect while in the intro, invulnerable, hurt, special, airborne, acting
 * or dying.
 */
public boolean takeHit( GameObject other, int type )
{
    if( GameWorld.current.inIntro == true || invulnerable == true || hurt == true || special == true  )
        return false;
    if(altitude != 0)
        return false;
    if(actionState != -1)
        return false;
    if(dying == 1)
        return false;
    // In a locked world, hits are refused and the lock notice is shown instead.
    if(GameWorld.current.locked == true)
    {
        GameWorld.current.showLocked();
        return false;
    }
    actionState = -1;

    velY = 0;

    hurt = true;

    dashing = false;

    // The knockback pushes the player away from the attacker.
    if( other.posX > posX )
        velX = -5192;
    else
        velX = 5192;

    health -= other.damage;
    hitsTaken++;
    // A knockdown happens on every third hit, on damage above 1, or when health runs out. It
    // halves the knockback, adds an upward pop of -3072 and uses the long stun.
    knockedDown = (hitsTaken % 3 == 0 | other.damage > 1) || health <= 0;
    lastHitTime = Engine.time;
    stunDuration = 400;
    if(knockedDown)
    {
        stunDuration = 2500;
        hitsTaken = 0;
        velX /= 2;
        setAnimation(7);
        vertSpeed = -3072;

    }
    else
    {
        setAnimation(6);
    }
    if(health <= 0)
        loseLife();
    else
        PixelSprite.playSound(1, false);
    return true;
}

/**
 * Called both from takeHit and from a pit death. The sprite effect, sound and vibration run once
 * per life lost.
 */
public void loseLife()
{
    // losingLife blocks losing a second life until invulnerability ends.
    if(losingLife)
        return;
    PixelSprite.playSound(4, false);
    PixelSprite.vibrate();
        losingLife = true;
        GameObject beam = new GameObject(GameObject.world,GameWorld.current.hitFrames, 5, posX, posY - 1, 6);
        beam.value = 1;
        beam.frameWidth = 1;
        beam.drawOffsetY = drawOffsetY;
        Player.lives--;
        lastLifeTime = Engine.time;
        // Lives at 0 means the current life is the last, so reaching -1 ends the game.
        if(Player.lives == -1)
        {
            GameWorld.current.endGame();
        }
        else
        {
            // Refill health unless the game is over
            health = 9;
        }
}
/**
 * Draws the shadow at ground level, then the fighter raised by altitude, then the slash effect on
 * frame 1 of an attack.
 */
public void paint( Graphics g, int offsetX, int offsetY )
{
    // The sprite blinks on odd frames while invulnerable and is hidden during the death pause.
    if(invulnerable && (GameWorld.current.frameCounter & 1) != 0 || dying == 1)
        return;
    // The shadow is skipped only while the player is rising with a slope step pending.
    if(slideDir == 0 || vertSpeed >= 0)
        GameWorld.current.shadowImage.draw( g, posX + drawOffsetX + offsetX + (frameWidth >> 1) - (GameWorld.current.shadowImage.width >> 1), posY + drawOffsetY + offsetY + frameHeight - (GameWorld.current.shadowImage.height >> 1));

    if( frame >= 0 && frame < images.length )
    {
        int lift = 0;
        // Frames after the first of the knockdown animation are drawn a quarter frame height
        // lower, plus altitude added again.
        if(animation == 7 && frame > 0)
            lift = frameHeight / 4 + altitude;
        // Draw animated fighter frame
        images[ frameTable[ animation ][ frame ] + frameOffset ].draw( g, posX + drawOffsetX + offsetX, posY + drawOffsetY + offsetY + altitude + lift );
    }
    // Draw attack icon
    if( ( actionState == 1 || actionState == 3 ) && frame == 1 )
    {
        int attackEffect = 0;
        int effectOffset = 8;
        // Facing left uses the second slash image and places it 5 px left instead of 8 px right.
        if(frameOffset != 0)
        {
            attackEffect = 1;
            effectOffset = -5;
        }
        GameWorld.current.slashFrames[ attackEffect ].draw( g, posX + drawOffsetX + offsetX + effectOffset, posY + drawOffsetY + offsetY + altitude );
    }
}
}
