import javax.microedition.lcdui.Graphics;

public class Player extends GameObject
{
    /**
     * Stun time in ms, changed on every hit: 400 for a plain hit, 2500 for a knockdown.
     */
    public static int stunDuration = 2500;
    public static boolean showIntro = true;

    // Powerup counters
    public static int bombCount = 0;

    // Score levels
    public static int lives = 0;
    public static int score = 0;
    public static int bonusScore = 0;
    public static int nextLifeScore = 0;

    public long lastHitTime    = 0;
    public long lastFireTime   = 0;
    public long invulnerableStartTime = 0;
    public long lastScoreTime  = 0;
    public long lastJumpTime   = 0;
    public long lastLifeTime   = 0;

    public int state        = 0;
    /**
     * Compared with the shared life count each update to spawn an effect when a life is gained.
     */
    public int lastLives    = Player.lives;
    public int savedX       = 0;
    public int savedDirection = 0;
    public int frameOffset  = 0;
    public int dying        = 0;
    public int actionState  = -1;
    public int savedY       = 0;
    public int savedFall    = 0;
    public int slideDir     = 0;
    /**
     * The saved J, S, R and Q values restore baseZ, clipX, clipY and baseY after the bounding box
     * is shrunk during attacks.
     */
    public int savedJ       = 0;
    public int savedS       = 0;
    public int savedR       = 0;
    public int savedQ       = 0;
    /**
     * Health tops out at 9 and energy at 18; the power-ups clamp to these values.
     */
    public int health       = 9;
    public int energy       = 18;
    public int stompCount   = 0;
    public int targetX      = -1;
    public int targetY      = -1;
    public int collisionResult = 0;
    public int prevCollisionResult = 0;
    public int slideAmount = 0;
    public int comboCount   = 0;
    public int stompCombo   = 0;
    public int attackCount  = 0;
    public int tickCount = 0;

    public boolean sliding     = false;
    public boolean blocked     = false;
    public boolean jumping     = false;
    public boolean hurt        = false;
    public boolean wasHurt     = false;
    public boolean special     = false;
    public boolean invulnerable= false;
    public boolean knockedDown = false;
    public boolean airAttacked = false;
    public boolean exiting     = false;

    /**
     * Indexed by animation state; each row lists the sprite frames for that state, and frame wraps
     * at the row length.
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
     * Milliseconds per frame for each state, in the same order as frameTable.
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
        frameDuration = 200;

        // Define custom bounding box for player
        drawOffsetY = -depth;
        // Drawing is centred on size and height, and depth offsets it vertically.
        drawOffsetX = -(size >> 1);
        drawOffsetZ = -(height >> 1);
        clipX     = 3;
        clipY     = 3;

        // Set all the boring alternate size components
        savedJ = baseZ;
        savedR = clipY;
        savedS = clipX;
        savedQ = baseY;

        damage = 3;
    }

    public int getLimit()
    {
        return Engine.specialTimer;
    }

    public void restorePosition()
    {
        posX      = savedX;
        posY      = savedY;
        // Positions are fixed point with 10 fractional bits, so shifting right by 10 gives whole
        // units.
        tileX     = posX >> 10;
        tileY     = posY >> 10;
        velX      = 0;
        velY      = 0;
        jumping   = false;
    }

    /**
     * Respawns at the target point stored when falling into a pit, with 3 seconds of
     * invulnerability.
     */
    public void reset()
    {
        knockedDown = false;
        dying = 0;
        invulnerable = true;
        invulnerableStartTime = Engine.time;
        posX = targetX;
        posY = targetY;
        posZ = 0;
        targetX = -1;
        targetY = -1;
        jumping = false;
        hurt = false;
        setAnimation( 5 );
        velX = 0;
        velY = 0;
        velZ = 0;

    }
//------------------------------------------------------------------------------
// update() Update the player state
//------------------------------------------------------------------------------
public void update( int padState )
{
    // Input is ignored while frozen, paused or dying, but physics still run.
    if ( World.instance.frozen || World.instance.paused || dying == 1 )
        padState = 0;

    if ( dying == 1 )
    {
        // The death pause lasts 1000 ms from lastFireTime, which the pit case sets at the moment
        // of death.
        if(Engine.time - lastFireTime >= 1000)
        {
            dying = 0;
            reset();
        }

    }
    if(Player.score >= nextLifeScore)
    {
        Player.lives++;
        lastLifeTime = Engine.time;
        // Each extra life raises the next threshold by 500000, so one update grants at most one
        // life.
        nextLifeScore += 500000;
    }
    // Prepare for jumping
    // ---------------------------------------------------------------------------------
    if((jumping == false) && (Engine.keys != 0) && (energy > 0) && (hurt == false) && (tileZ == 0) && !knockedDown && dying != 1 && (Engine.time - lastJumpTime <= 300 && Engine.time - lastJumpTime >= 100))
    {
        if( (velX <= 0) && (Engine.keys == 8 ))
        {
            energy--;
            jumping = true;
        }
        else if( (velX >= 0) && (Engine.keys == 16))
        {
            energy--;
            jumping = true;
        }
    }

    // Records every left or right press so the timing window above can spot a double tap.
    if((Engine.keys & 8) != 0 || (Engine.keys & 0x10) != 0)
        lastJumpTime = Engine.time;

    // Passing this means the player's own facing and attack frame allow hits; the box then shrinks
    // to -4.
    if(canCollideWith(this))
    {
        clipX = -4;
        clipY = -4;
    }
    else
    {
        baseZ = savedJ;
        clipX = savedS;
        clipY = savedR;
        baseY = savedQ;
    }

    if( tileZ == 0 && actionState == -1 && hurt == false && special == false && dying != 1)
    {
        // Running at ground level
        int SPEED = 2560;
        // Jumping runs at 4096 per tick instead of 2560.
        if( jumping == true )
            SPEED = 4096;

        if( (padState & 8) != 0 )
        {
            // Turning round cancels the jump and drops back to normal run speed.
            if(savedDirection == 5)
            {
                setAnimation( 0 );
                jumping = false;
                SPEED = 2560;
            }
            facing = 2;
            velX   = -SPEED;
            velY   = 0;
        }
        else if( (padState & 0x10) != 0 )
        {
            if(savedDirection == 2)
            {
                setAnimation( 0 );
                jumping = false;
                SPEED = 2560;
            }
            facing = 5;
            velX   = SPEED;
            velY   = 0;
        }
        else if( (padState & 2) != 0 )
        {
            jumping = false;
            velY = -SPEED;
            velX   = 0;
        }
        else if( (padState & 4) != 0 )
        {
            jumping = false;
            velY = SPEED;
            velX = 0;
        }
    }


        if( ( padState & 0x100 ) != 0 )
        {
            GameObject.input.clearKey(256);
            fire( 0 );
        }
        if( ( padState & 0x200 ) != 0 )
        {
            GameObject.input.clearKey(512);
            fire( 1 );
        }
        if( ( padState & 0x2000 ) != 0 )
        {
            // Bomb input clears key 256 rather than its own bit.
            GameObject.input.clearKey(256);
            throwBomb();
        }
        if( ( padState & 0x4000 ) != 0 )
        {
            GameObject.input.clearKey(16384);
            explodeAll();
        }
        if( ( padState & 0x20 ) != 0 )
        {
            GameObject.input.clearKey(32);
            attack();
        }

        if(invulnerable && Engine.time - invulnerableStartTime >= 3000)
        {
            exiting = false;
            invulnerable = false;
        }

        posX += velX;
        posY += velY;
        posZ += velZ;

// Collision checking
    // ------------------------------------------------------------------------

    posZ = Math.min( 0, posZ );
    if( posZ == 0 )
        velZ = 0;

        // Friction per tick: none while airborne, a quarter during an action. Jumping keeps
        // horizontal speed.
        int targetSpeed = 1024;

        if( velZ != 0 )
            targetSpeed = 0;

        if( actionState != -1 )
            targetSpeed >>= 2;

        if( velX > 0 && jumping == false )
        {
            velX -= targetSpeed;
            velX = Math.max( 0, velX );
        }
        else if( velX < 0 && jumping == false )
        {
            velX += targetSpeed;
            velX = Math.min( 0, velX );
        }
        if( velY > 0 )
        {
            velY -= targetSpeed;
            velY = Math.max( 0, velY );
        }
        else if( velY < 0 )
        {
            velY += targetSpeed;
            velY = Math.min( 0, velY );
        }
        // Gravity adds 512 to velZ each tick while airborne.
        if( posZ < 0 )
            velZ += 512;


        if( velZ >= 0 && slideDir != 0 && sliding == false )
        {
            slideTile( slideDir );
        }

        // Crossing the world bounds undoes the horizontal move for this tick.
        if( posX <= (World.instance.minX << 10) || posX >= ( World.instance.maxX << 10) )
        {
            posX = savedX;
            velX = 0;
        }

// Collision handling
// ----------------------------------------------------------------------------
        prevCollisionResult = World.instance.collide( this, savedX >> 10, savedY >> 10, savedFall >> 10, velX, velY, velZ );
        collisionResult = World.instance.collide( this, posX >> 10, posY >> 10, posZ >> 10, velX, velY, velZ );
        switch( collisionResult )
        {
            case 1:
                // Obstacle
                if(prevCollisionResult != 1 && (tileZ == 0 || tileX <= World.instance.minX || tileX >= World.instance.maxX))
                {
                    posX = savedX;
                    velX = 0;
                }
                posY = savedY;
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
            case 4:
                // Pit
                if( jumping == false && ( savedFall >= 0 || posZ < 0 || ( hurt == true && !knockedDown ) ) )
                {
                    if( tileZ == 0 && velZ == 0 )
                    {
                        posX = savedX;
                        velX = 0;
                        posY = savedY;
                        velY = 0;
                        posZ = 0;
                        tileZ = 0;
                    }
                    break;
                }
                // Death
                onLand();

                if(exiting == false)
                {
                    // A pit costs 3 health unless a life is already being lost.
                    health -= 3;
                    if(health <= 0)
                        loseLife();
                }
                velX = 0;
                velY = 0;
                dying = 1;
                jumping = false;
                // The respawn point is chosen once, on the tile side given by column 3 of the tile
                // type, two units past the edge.
                if(targetX == -1)
                {
                    int tx = (posX >> 10) / World.instance.tileW;
                    byte tile = World.instance.tiles[tx][(posY >> 10) / World.instance.tileH];

                    switch(World.instance.tileTypes[tile][3])
                    {
                        case 1:
                            targetX = ((tx + 1) * World.instance.tileW + 2) << 10;
                            break;
                        case 2:
                            targetX = (tx * World.instance.tileW - 2) << 10;
                            break;

                    }
                    // If that point falls outside the bounds it is moved two tiles back inside.
                    if((targetX >> 10) >= World.instance.maxX)
                        targetX -= (World.instance.tileW << 1) << 10;
                    else if((targetX >> 10) <= World.instance.minX)
                        targetX += (World.instance.tileW << 1) << 10;

                    targetY = posY;
                }
                lastFireTime = Engine.time;
                break;
        }

        if( posZ == 0 && savedFall != 0 )
            clearFlags();

        if( jumping == true && actionState == -1 && Math.abs( velX ) > 2560 && tileZ == 0 && state != 4 )
            setAnimation( 4 );

        if( ( state == 5 || ( state == 4 && jumping == false ) ) && ( velX != 0 || velY != 0 ) && actionState == -1 && hurt == false && special == false )
            setAnimation( 0 );


// Reset to stationary animation state if we're not moving
// ----------------------------------------------------------------------------
        if( tileZ == 0 && velX == 0 && velY == 0 && actionState == -1 && state != 5 && special == false )
        {
            if( hurt == true )
            {
                // While paused the stun animation is held at frame 3.
                if(World.instance.paused && frame >= 3)
                    frame = 3;

                if((Engine.time - lastHitTime >= stunDuration) && !World.instance.paused)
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
                jumping = false;
                setAnimation( 5 );
            }
        }

        tileX = posX >> 10;
        tileY = posY >> 10;
        tileZ = posZ >> 10;

        // The combo resets 1000 ms after the last scoring hit. From the second stomp on, each adds
        // combo times 250, e.g. the third adds 750.
        if( stompCombo != 0 && Engine.time - lastScoreTime > 1000 )
            stompCombo = 0;

        for( int i = 0; i < World.instance.objects.count; ++i )
        {
            GameObject other = World.instance.objects.items[ i ];
            if( other == this )
                continue;

            if( overlaps( other ) )
            {
                // Hostile kind 12 objects are never hit by the player's attack; they always harm
                // the player.
                if( canCollideWith( other ) && !( other.hostile && other.kind == 12 ) )
                {
                    if( other.hitEnemy( this, actionState ) == true )
                    {
                        stompCombo++;

                        if( stompCombo > 1 )
                            score += stompCombo * 250;

                        lastScoreTime = Engine.time;
                    }
                }
                else if( other.hostile == true )
                {
                    if( other.kind == 12 )
                        hitEnemy( other, 100 );
                    else if( other.kind == 16 )
                        hitEnemy( other, 100 );
                    else if( other.kind == 13 )
                        hitEnemy( other, 101 );
                    else if( tileZ == 0 && overlapsAt( savedX, savedY, other ) == false )
                    {
                        // Bumping into other hostile kinds 1, 16 and 17 does not push the player
                        // back.
                        if(other.kind != 1 && other.kind != 17 && other.kind != 16)
                            restorePosition();
                    }
                }
            }
        }

        // Left-facing sprites are in the second half of frames.
        frameOffset = ( facing == 2 ? ( frames.length >> 1 ) : 0 );

        if( facing != savedDirection )
            lastFrameTime = 0;

        if( Engine.time - lastFrameTime >= frameDuration )
        {
            lastFrameTime = Engine.time;
            ++frame;
            frame %= frameTable[ state ].length;
        }

        // A frame index that wrapped in the same state means the animation looped, which ends the
        // action.
        if( frame < lastFrame && lastAnimation == state )
            stopAction();

        lastAnimation = state;
        lastFrame = frame;
        savedDirection = facing;
        // Saved position and fall are used next tick for rollback and the previous collision
        // check.
        savedX = posX;
        savedY = posY;
        savedFall = posZ;
        wasHurt = hurt;

        if(Player.lives > lastLives)
            new GameObject(GameObject.effectData, World.instance.pointsSprite, 5, tileX, tileY + 2 + tileZ , 10).value = 3;
        lastLives = Player.lives;
}

public boolean canCollideWith( GameObject other )
{
    // Because of operator precedence the last facing test applies alone and ignores the other
    // conditions before it.
    if( other != this && ( other.hostile == false || other.kind != 1 ) && other.tileX < tileX && facing == 5 || other.tileX > tileX && facing == 2 )
        return false;


    // Only attack action states 1 and 3 past frame 0, and state 2, can hit.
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

public void stopAction()
{
    if( actionState == -1 )
        return;

    comboCount = 0;

    actionState = -1;
    if( tileZ == 0 )
    {
        setAnimation( 0 );
    }
    else
    {
        setAnimation( 1 );
    }
}

public void usePowerUp(int kind)
{

    // Tint is reset only when neither shield nor rage is active, so it is not cut short.
    if(World.instance.shieldOn == false && World.instance.rageOn == false)
    {
        World.instance.tintColor = 0xFFFFFF;
        World.instance.tintLevel = 0;
    }

    if(kind != 4)
        PixelSprite.playSound(3, false);
    else
        PixelSprite.playSound(6, false);

    switch(kind)
    {
        case 5: // Score powerup
            new GameObject(GameObject.effectData, World.instance.scoreSprite, 5, tileX, tileY + 2 + tileZ , 10).value = 150;
            Player.score+=150;
            break;
        case 3: // Bomb powerup
            if(showIntro)
            {
                showIntro = false;
                World.instance.showMessage(GameMidlet.getText(76));
            }

            // Picking up bombs at full stock gives 1000 points; stock is capped at 9.
            if(bombCount >= 9)
            {
                new GameObject(GameObject.effectData, World.instance.scoreSprite, 5, tileX, tileY + 2 + tileZ , 10).value = 1000;
                Player.score+=1000;
            }
            Player.bombCount+=5;
            Player.bombCount = Math.min(Player.bombCount, 9);
            break;
        case 1: // Shield powerup
            // Equip shield
            World.instance.shieldOn = true;
            World.instance.shieldStart = Engine.time;
            if(health >= 9)
            {
                new GameObject(GameObject.effectData, World.instance.scoreSprite, 5, tileX, tileY + 2 + tileZ , 10).value = 1000;
                Player.score+=1000;
            }
            health += 4;
            health = Math.min(9, health);
            break;
        case 2: // Rage powerup
            // Equip rage ability
            World.instance.rageOn = true;
            World.instance.rageStart = Engine.time;
            if(energy >= 18)
            {
                new GameObject(GameObject.effectData, World.instance.scoreSprite, 5, tileX, tileY + 2 + tileZ , 10).value = 1000;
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

public void clearFlags()
{
    airAttacked = false;
    jumping = false;
    comboCount  = 0;

    if( hurt == false && actionState == -1 )
        setAnimation( 0 );

    blocked     = false;
    sliding     = false;
}
public void slideTile( int direction )
{
    if( sliding == false )
    {
        // A slope moves one tile height in Z and the opposite way in Y, so the sprite keeps its
        // screen height.
        slideAmount += direction;
        slideDir = 0;
        sliding = true;
        switch(direction)
        {
            case -1:
                // Ascending
                posZ -= World.instance.tileH << 10;
                tileZ = posZ >> 10;
                posY += World.instance.tileH << 10;
                tileY = posY >> 10;
                break;
            case 1:
                // Descending
                posZ += World.instance.tileH << 10;
                tileZ = posZ >> 10;
                posY -= World.instance.tileH << 10;
                tileY = posY >> 10;
                break;
        }
    }
}

/**
 * Always restarts at frame 0 and uses the state's own frame time.
 */
public void setAnimation( int newState )
{
    state = newState;
    frame = 0;
    lastFrameTime = Engine.time;
    frameDuration = frameDurations[ state ];
}

public void attack()
{
    if( hurt == true || special == true || airAttacked == true )
        return;

    attackCount++;
    // Only one attack per jump while airborne
    if( tileZ != 0 )
        airAttacked = true;

    if( actionState == -1 )
    {
        velY = 0;
        if( jumping == false && tileZ == 0 )
        {
            setAnimation( 2 );
            actionState = 1;
        }
        else
        {
            jumping = false;
            setAnimation( 2 );
            actionState = 3;
        }
    }
}

public void endSpecial()
{
    if( special == true )
    {
        // Ending the special hits every enemy with action type 4.
        Engine.specialTimer = 0;
        special = false;
        actionState = -1;
        setAnimation( 5 );
        GameObject soFar;
        for(int z = 0 ; z < World.instance.objects.count ; ++z )
        {
            soFar = World.instance.objects.get(z);
            if(soFar instanceof Enemy)
                soFar.hitEnemy(this, 4);
        }

    }
}
public void explodeAll()
{
    // Needs the ground, 9 energy, no active special and not the knockdown state.
    if( tileZ != 0 || special == true || energy < 9 || state == 7)
        return;
    PixelSprite.playSound(5, false);
    GameObject blast;
    energy -= 9;
    GameObject soFar;
    for( int i = 0; i < World.instance.objects.count; ++i )
    {
        soFar = World.instance.objects.get(i);
        if(soFar == this || soFar instanceof Enemy)
        {
            blast = new GameObject(GameObject.effectData,World.instance.effectSprite, 5, soFar.tileX, soFar.tileY - 1, 6);
            velX = 0;
            velY = 0;
            blast.size = 1;
            blast.drawOffsetY = soFar.drawOffsetY;
        }
    }
    hurt = false;
    special = true;
    setAnimation( 8 );
}
public void fire( int direction )
{
    int baseSpeed;

    if( tileZ != 0 || hurt == true )
        return;

    if( actionState != -1 || special == true )
        return;

    setAnimation( 1 );
    blocked = false;
    sliding = false;

    baseSpeed = 0xC00;

    if( jumping == true )
    {
        if( ( direction == 0 && velX < 0 ) || ( direction == 1 && velX > 0 ) )
            baseSpeed = 0x1000;
        jumping = false;
    }

    // Gives the predicted slide distance in whole units, used to test for blocking along the path.
    int distance = Engine.fixedMul( Engine.fixedDiv( 6 * 1024, 512 ), baseSpeed ) * 2 >> 10;

    if( direction == 0 )
    {
        facing = 2;
        velX = -baseSpeed;
        distance = -distance;
    }
    else
    {
        facing = 5;
        velX = baseSpeed;
    }

    velZ = -6144;
    velY = 0;

    int collide = World.instance.collideLine( this, tileX, tileX + distance, velX, tileY );
    if( collide != 0 )
        blocked = true;
}

public void throwBomb()
{

    if(actionState != -1 || tileZ != 0 || hurt || special || jumping || bombCount <= 0)
        return;
    PixelSprite.playSound(8, false);

    attackCount++;
    bombCount--;
    velX = 0;
    velZ = 0;
    velY = 0;
    actionState = 5;
    setAnimation( 9);

    // The bomb's angle is 30 degrees, mirrored to 150 when facing left; speed is 10 units per
    // tick.
    GameObject A = new GameObject(GameObject.effectData,World.instance.effectSprite, 5, tileX, tileY, 14);
    A.tileZ = -depth + 7;
    A.posZ = A.tileZ << 10;
    A.size = 13;
    A.value = 30;
    A.drawOffsetY = -6;
    A.drawOffsetZ = -3;
    A.drawOffsetX = 0;

    if( facing == 2 )
    {
        A.drawOffsetX = -A.size;
        A.value = 180 - A.value;
    }

    int speed = 10 * 1024;

    A.velX = Engine.fixedMul( speed << 10, Engine.cosFixed( A.value ) ) >> 10;
    A.velZ = Engine.fixedMul( speed << 10, -Engine.sinFixed( A.value ) ) >> 10;

}

public boolean hitEnemy( GameObject other, int type )
{
    if( World.instance.paused == true || invulnerable == true || hurt == true || special == true  )
        return false;
    if(tileZ != 0)
        return false;
    if(actionState != -1)
        return false;
    if(dying == 1)
        return false;
    // A locked world rejects hits and shows the locked notice instead.
    if(World.instance.locked == true)
    {
        World.instance.showLocked();
        return false;
    }
    actionState = -1;

    velY = 0;

    hurt = true;

    jumping = false;

    if( other.tileX > tileX )
        velX = -5192;
    else
        velX = 5192;

    health -= other.damage;
    stompCount++;
    // Every third hit, heavy damage above 1, or health at or below zero causes a knockdown with
    // half knockback and a hop.
    knockedDown = (stompCount % 3 == 0 | other.damage > 1) || health <= 0 ? true : false;
    lastHitTime = Engine.time;
    stunDuration = 400;
    if(knockedDown)
    {
        stunDuration = 2500;
        stompCount = 0;
        velX /= 2;
        setAnimation(7);
        velZ = -3072;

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

public void loseLife()
{
    // exiting blocks losing a second life until invulnerability ends.
    if(exiting)
        return;
    PixelSprite.playSound(4, false);
    PixelSprite.vibrate();
        exiting = true;
        GameObject blast = new GameObject(GameObject.effectData,World.instance.effectSprite, 5, tileX, tileY - 1, 6);
        blast.value = 1;
        blast.size = 1;
        blast.drawOffsetY = drawOffsetY;
        Player.lives--;
        lastLifeTime = Engine.time;
        // Lives start at 0, so the game ends at -1.
        if(Player.lives == -1)
        {
            World.instance.gameOver();
        }
        else
        {
            // Refill health unless the game is over
            health = 9;
        }
}
public void paint( Graphics g, int offsetX, int offsetY )
{
    // Flashes during invulnerability and is hidden during the death pause.
    if(invulnerable && (World.instance.flashPhase & 1) != 0 || dying == 1)
        return;
    if(slideDir == 0 || velZ >= 0)
        World.instance.shadowSprite.draw( g, tileX + drawOffsetX + offsetX + (size >> 1) - (World.instance.shadowSprite.width >> 1), tileY + drawOffsetY + offsetY + depth - (World.instance.shadowSprite.height >> 1));

    if( frame >= 0 && frame < frames.length )
    {
        int oddJump = 0;
        // The knockdown animation lifts frames after the first by a quarter of the depth.
        if(state == 7 && frame > 0)
            oddJump = depth / 4 + tileZ;
        // Draw animated fighter frame
        frames[ frameTable[ state ][ frame ] + frameOffset ].draw( g, tileX + drawOffsetX + offsetX, tileY + drawOffsetY + offsetY + tileZ + oddJump );
    }
    // Draw attack icon
    if( ( actionState == 1 || actionState == 3 ) && frame == 1 )
    {
        int attackEffect = 0;
        int effectOffset = 8;
        if(frameOffset != 0)
        {
            attackEffect = 1;
            effectOffset = -5;
        }
        World.instance.stars[ attackEffect ].draw( g, tileX + drawOffsetX + offsetX + effectOffset, tileY + drawOffsetY + offsetY + tileZ );
    }
}
}
