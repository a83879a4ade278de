/*
 * Drives one enemy of kinds 0 to 6: regular fighters (0 to 2), hovering minions (3) and three
 * bosses (4 to 6) that have specials and heal on contact. getInput acts as the AI and builds a bit
 * set of move, jump, attack, special and dash requests, which update takes as its action. update
 * applies fixed-point motion with 10 fractional bits, friction, gravity and tile probes, then
 * advances the animation. jump, startAttack and startSpecial set actionState and an animation
 * through setKind, and checkExpired clears them when the frame sequence wraps. onHit applies
 * damage, stun and knockback, and destroy awards score and may drop a power-up. Position, height
 * and retreat are saved at the end of each update so the next tick can undo blocked moves and
 * detect landings and switches.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy extends GameObject
{
  /**
   * Static, so all enemies share it; each constructor for kinds 4 to 6 overwrites it, and getInput
   * checks every boss's special timer against the latest value.
   */
  public static int specialCooldown = 8000;
  public int idleState;
  /**
   * Indexed by kind 0..6. The constructor turns an entry into pauseChance, and getInput pauses
   * only when a roll of 0..99 exceeds pauseChance, so 99 gives no random pause.
   */
  public static final short[] basePauseChance = new short[] {95, 80, 99, 99, 99, 99, 99};
  /**
   * Per-kind jumpChance: a ground roll of 0..99 above it sets the jump flag, so 98 jumps on a roll
   * of 99 only and 100 never jumps.
   */
  public static final short[] jumpLimit = new short[] {98, 100, 100, 100, 100, 100, 100};
  public long lastHitTime;
  public long lastSpecialTime;
  public long pauseStart;
  public long lastStateChange;
  public long lastDashTime;
  public long lastSummonTime;
  /**
   * Milliseconds a stunned enemy must wait after lastHitTime, standing still, before it recovers
   * or, if dead, is destroyed.
   */
  public int hitRecoverDelay;
  public int pauseDuration;
  /**
   * Index into frameSequences and sequenceDurations, changed through setKind.
   */
  public int animState;
  /**
   * The state value from the previous update, 2 for left and 5 for right.
   */
  public int prevDirection;
  /**
   * Fixed-point position and height stored at the end of update. restorePosition and tile blocking
   * return to them, and a nonzero savedHeight means the enemy was airborne last tick.
   */
  public int savedX;
  public int savedY;
  public int savedHeight;
  /**
   * Offset into images: half the array length when facing left, else 0.
   */
  public int frameSet;
  /**
   * -1 when free; 1 melee, 3 minion dive or descent, 4 bomb throw, 5 special. While set it blocks
   * steering and new actions until checkExpired resets it.
   */
  public int actionState;
  /**
   * 0 means no pending slide; -1 or 1 is applied once by slideTile.
   */
  public int slideDir;
  public int savedHitTop;
  public int savedHitLeft;
  public int savedHitRight;
  public int savedHitBottom;
  public int health;
  public int tickCount;
  public int hitCount;
  /**
   * Starting health, used for the score and as the healing cap; -1 marks a summoned minion that
   * gives no score.
   */
  public int maxHealth;
  /**
   * The player's combo count at the moment of death, added to the score in destroy.
   */
  public int bonusBase;
  public int pauseChance;
  public int jumpChance;
  /**
   * Set from random.nextInt() % 2, so -1, 0 or 1, choosing whether the enemy aims left of, at, or
   * right of its target.
   */
  public int side;
  /**
   * 1 makes getInput swap its direction flags; prevRetreat holds the value from the previous
   * update.
   */
  public int retreat;
  public int prevRetreat;
  /**
   * Hover altitude of a minion, negative being above ground; summoned minions use -45.
   */
  public int launchHeight;
  /**
   * For a minion, a countdown in ticks during which it stays hidden and idle; for kind 5, the mode
   * of its last summon.
   */
  public int summonStage;
  /**
   * Minions use it to count themselves once in their boss's summonCount; other kinds use it to
   * mark that slideTile already ran.
   */
  public boolean hasLanded;
  public boolean attacking;
  public boolean jumping;
  public boolean stunned;
  public boolean dead;
  public boolean paused;
  public boolean enraged;
  public boolean facingLeft;
  public boolean facingRight;
  public boolean onScreen;
  public GameObject target;
  /**
   * Kind 5 counts minions that reached it; at 6 it clears them and reappears.
   */
  public int summonCount;
  /**
   * Each row lists image indexes for one animState, and frame steps through the row.
   */
  public static final byte[][] frameSequences = {{0, 1, 2, 1}, {0}, {3, 4, 4}, {8}, {2}, {5}, {5, 6, 6, 6, 6, 6, 6, 6, 6, 6},
          {0, 1}, {2}, {3, 4, 4}, {1, 2}, {4, 4}, {6, 6}};
  /**
   * Frame delay in milliseconds for each row of frameSequences, in the same order.
   */
  public static final short[] sequenceDurations = {150, 200, 150, 1000, 1000, 1000, 400, 150, 1000, 250, 150, 1500, 2500};

  public Enemy(MainScreen screen, PixelSprite[] frames, int layer, int x, int y, int kind)
  {
    super(screen, frames, layer);
    idleState = 0;
    lastSpecialTime = Engine.time;
    hitRecoverDelay = 2500;
    actionState = -1;
    health = 6;
    pauseChance = 90;
    jumpChance = 98;
    side = GameObject.random.nextInt() % 2;
    facingLeft = true;
    frameDelay = 200;
    // These draw offsets anchor the sprite at its feet and horizontal centre, so posX, posY is the
    // ground point.
    drawOffsetY = (-frameHeight);
    drawOffsetX = (-(frameWidth >> 1));
    hitOffsetY = (-(hitHeight >> 1));
    posX = x;
    posY = y;
    // Positions keep 10 fractional bits: a pixel is 1024 units, so x = 40 gives xFixed 40960.
    xFixed = (x << 10);
    yFixed = (y << 10);
    // The random part only spans the gap to 100: kind 0 gets 95 plus 0..4, kind 1 gets 80 to 99,
    // and kinds 2 to 6 always get 99.
    this.pauseChance = (basePauseChance[kind] + Math.abs(GameObject.random.nextInt() % (100 - basePauseChance[kind])));
    this.jumpChance = jumpLimit[kind];
    hitLeft = 3;
    hitRight = 3;
    // The starting hit box is kept here so restoreHitBox can undo what startAttack changes.
    this.savedHitTop = hitTop;
    this.savedHitRight = hitRight;
    this.savedHitLeft = hitLeft;
    this.savedHitBottom = hitBottom;
    // Every enemy starts aimed at the player; summon(0) later points minions at their boss.
    target = GameWorld.current.player;
    type = kind;
    switch (kind)
    {
    case 0:
      // World variant 2 adds 2 health to kinds 0, 2 and 3.
      if (GameWorld.current.variant == 2)
        this.health += 2;
      break;
    case 2:
      this.health = 9;

      if (GameWorld.current.variant == 2)
        this.health += 2;
      break;
    case 3:
      animState = 7;
      this.health = 3;

      if (GameWorld.current.variant == 2)
        this.health += 2;
      launchHeight = altitude;
      break;
    case 4:
      // Kinds 4 to 6 idle on animation 10 and deal more damage.
      specialCooldown = 8000;
      this.health = 90;
      this.idleState = 10;
      damage = 4;
      break;
    case 5:
      specialCooldown = 20000;
      this.health = 50;
      this.idleState = 10;
      // Kind 5 opens by summoning its ring of minions, which also hides it and moves it to the map
      // centre.
      summon(0);
      damage = 4;
      break;
    case 6:
      specialCooldown = 10000;
      this.health = 200;
      this.idleState = 10;
      damage = 6;
      break;
    default:
      break;
    }
    // Taken after all kind and variant changes, so kind 2 in variant 2 ends at 11.
    this.maxHealth = this.health;
    setKind(this.idleState);
  }

  /**
   * Resets the world's attackerCount, which update recounts from enemies in an action, and starts
   * a retreat that getInput ends after 5000 ms. It does nothing while already retreating, or for
   * kinds 2 and 3.
   */
  public void activate()
  {
    if ((retreat != 0) || (type == 3) || (type == 2))
      return;

    GameWorld.current.attackerCount = 0;
    this.lastStateChange = Engine.time;
    retreat = 1;
  }

  /**
   * Removes every kind 3 minion in the sprite list and creates six new ones. Mode 0 lines them up
   * at both map edges aimed at this enemy, which moves to the centre. Mode 1 spawns them at this
   * enemy's position with staggered start delays, aimed at the player.
   */
  public void summon(int mode)
  {
    this.summonStage = mode;
    this.lastSummonTime = Engine.time;
    // While hidden, kind 5 gets no AI input and onHit refuses hits; update shows it again once
    // summonCount reaches 6.
    this.visible = false;
    int minionType = 3;
    int offsetX = 0;
    int baseX = 0;

    // Remove all existing type 3 minions, leaving a hit effect in their place.
    for (int i = 0; i < MainScreen.sprites.sprites.length; i++)
    {
      GameObject sprite = MainScreen.sprites.sprites[i];

      if (!(sprite instanceof Enemy))
      {
        continue;
      }
      if (sprite.type == minionType)
      {
        GameObject hitEffect = new GameObject(GameObject.world, GameWorld.current.hitFrames, 1000, sprite.posX, sprite.posY + 1, 4);
        hitEffect.altitude = sprite.altitude;
        hitEffect.heightFixed = (hitEffect.altitude << 10);
        sprite.destroy();
      }
    }
    // With mode 0, offsetX runs 10, 20, 30 from the left edge, then resets and runs -10, -20, -30
    // from the right edge.
    for (int j = 0; j < 6; j++)
    {
      if (mode == 0)
      {
        if (j == 3)
          offsetX = 0;

        if (j >= 3)
        {
          offsetX -= 10;
          baseX = GameWorld.current.mapPixelWidth;
        } else {
          offsetX += 10;
          baseX = 0; }
      }
      else
      {
        // Mode 1 spawns all six at this enemy's x.
        baseX = posX;
      }

      // y varies by random.nextInt() % 10, up to 9 px either way.
      Enemy minion = new Enemy(GameObject.world, GameWorld.current.enemyFrames[minionType], 10, baseX + offsetX, posY + GameObject.random.nextInt() % 10, minionType);

      if (mode == 0)
      {
        posX = (GameWorld.current.mapPixelWidth / 2);
        // The vertical centre is taken below the top three tile rows, e.g. mapPixelHeight 208 and
        // tileHeight 16 give (208 - 48) / 2 + 48 = 128.
        posY = ((GameWorld.current.mapPixelHeight - GameWorld.current.tileHeight * 3) / 2 + GameWorld.current.tileHeight * 3);
        xFixed = (posX << 10);
        yFixed = (posY << 10);

        minion.target = this;
      }

      // -1 keeps destroy from scoring or dropping items for summoned minions and makes
      // canTargetAttack skip its low-altitude contact rule.
      minion.maxHealth = -1;
      if (mode == 1)
      {
        minion.facingLeft = (j % 2 == 0);

        if (!minion.facingLeft)
          minion.facingRight = true;
        // Start delays are 0, 7, 14 up to 35 ticks, counted down in update; even j faces left, odd
        // j right.
        minion.summonStage = (j * 7);
        GameObject explosion = new GameObject(GameObject.world, GameWorld.current.explosionFrames, 10, posX, posY, 12);

        explosion.value = minion.summonStage;
        // Mode 1 minions start at half this enemy's frame height above ground; mode 0 ones start
        // 45 px up.
        minion.altitude = (-frameHeight / 2);
        minion.heightFixed = (minion.altitude << 10);
        GameWorld.current.queueAdd(minion);
      } else {
        minion.altitude = -45;
        minion.heightFixed = (minion.altitude << 10); }
      minion.launchHeight = -45;
    }

    if (mode != 0)
      return;
    // In mode 0, every kind 3 enemy in the sprite list is pointed at this enemy so they fly to it.
    for (int i = 0; i < MainScreen.sprites.sprites.length; i++)
    {
      GameObject sprite = MainScreen.sprites.sprites[i];

      if ((sprite instanceof Enemy) && (sprite.type == 3))
      {
        ((Enemy)sprite).target = this;
      }
    }
  }

  public int getInput() // AI: returns the input flags for update()
  {
    // A hidden kind 5 and a minion still counting down send no input.
    if (type == 5)
    {
      if (!visible) {
        return 0;
      }
    }
    if (type == 3)
    {
      if (summonStage > 0) {
        return 0;
      }
    }

    // When retreat is 1, each direction flag below is inverted, so the enemy moves away from its
    // target. An enraged type 4 stays in this mode.
    if ((type == 4) && (enraged))
    {
      retreat = 1;
    }
    else if ((type != 2) && (retreat == 1) && (Engine.time - this.lastStateChange >= 5000L))
    {
      // Other kinds end a retreat 5000 ms after activate started it.
      retreat = 0;
    }
    else if (type == 2)
    {
      // Kind 2 swaps between approach and retreat every 2500 ms, and turns away early once within
      // 20 px on both axes; each swap restarts the timer.
      int reach = 20;

      if ((Engine.time - this.lastStateChange >= 2500L) || ((retreat == 0) && (Math.abs(posX - target.posX) < reach) && (Math.abs(posY - target.posY) < reach)))
      {
        this.lastStateChange = Engine.time;

        if (retreat == 1)
          retreat = 0;
        else
          retreat = 1;
      }
    }

    if (!onScreen)
    {
      // Off-screen enemies always approach.
      retreat = 0;
    }

    // Starts a 500 ms pause; see basePauseChance for the odds.
    if ((!this.paused) && (Math.abs(GameObject.random.nextInt()) % 100 > this.pauseChance))
    {
      this.pauseStart = Engine.time;
      this.pauseDuration = 500;
      this.paused = true;
    }
    if ((this.paused) && (Engine.time - this.pauseStart >= this.pauseDuration))
    {
      this.paused = false;
    }

    if ((this.stunned) || (this.dead) || (this.paused))
    {
      return 0;
    }

    int input = 0;

    // Horizontal moves happen only beyond frameWidth - 6 px from the target. Non-minions head for
    // a point beside it: with frameWidth 32 and side -1 that point is 20 px to its left. Minions
    // just follow their facing flags.
    if (Math.abs(posX - this.target.posX) > frameWidth - 6)
    {
      if (((type != 3) && (posX >= this.target.posX + this.side * (frameWidth - 12))) || ((type == 3) && (facingLeft)))
      {
        // 8 is left and 16 right; retreat swaps them.
        switch (retreat)
        {
         case 1:
           input |= 16;
           break;
         default:
           input |= 8;
        }

      }
      else if (((type != 3) && (posX < this.target.posX + this.side * (frameWidth - 12))) || ((type == 3) && (facingRight)))
      {
        switch (retreat)
        {
         case 1:
           input |= 8;
           break;
         default:
           input |= 16;
        }
      }
    }

    int deadZone = 1;

    if (type == 3)
    {
      deadZone += deadZone;
    }
    // Non-minions move vertically when more than deadZone px off the target's row or while
    // retreating; minions steer vertically only when free and at or above their launch height.
    if (((type != 3) && ((Math.abs(posY - this.target.posY) > Math.abs(deadZone)) || (retreat == 1))) || ((type == 3) && (actionState == -1) && (altitude <= launchHeight)))
    {
      // 4 is down, toward larger y, and 2 is up; a retreating enemy on the same row as its target
      // moves up.
      if (posY <= this.target.posY)
      {
        switch (retreat)
        {
        case 1:
          input |= 2;
          break;
        default:
          input |= 4;
          break;
        }
      }
      else if (posY > this.target.posY)
      {
        switch (retreat)
        {
        case 1:
          input |= 4;
          break;
        default:
          input |= 2;
        }
      }
    }
    boolean attack = false;

    // 8192 requests a jump.
    if ((Math.abs(GameObject.random.nextInt()) % 100 > this.jumpChance) && (altitude == 0))
    {
      input |= 8192;
    }
    switch (type)
    {
    case 2:
      // Kind 2 attacks on the tick its retreat flips back to approach, compared with prevRetreat
      // saved at the end of update.
      if ((prevRetreat != retreat) && (retreat == 0))
      {
        attack = true;
      }
      break;
    case 3:
      // Minion attack window: within two target heights vertically, 46 to 54 px away horizontally,
      // and the target on the side state faces, 2 being left.
      attack = (Math.abs(posY - this.target.posY) < this.target.frameHeight * 2) && (Math.abs(posX - this.target.posX) > 45) && (Math.abs(posX - this.target.posX) < 55) && ((state == 2) ? (this.target.posX < posX) : (this.target.posX > posX));

      break;
    default:
      // Other kinds attack only when no move or jump flag was set, that is once in position.
      attack = input == 0;

      break;
    }
    if ((!this.enraged) && (attack))
    {
      // 32 is attack; an enraged enemy never sets it.
      input |= 32;
    }
    // A boss lined up within 4 px vertically and past specialCooldown replaces all other flags
    // with 16384.
    if ((!this.enraged) && ((type == 6) || (type == 4) || (type == 5)) && (Math.abs(posY - this.target.posY) < 4) && (Engine.time - this.lastSpecialTime >= specialCooldown))
    {
      input = 16384;
    }

    // Kind 4 dashes (2048) on rolls 97 to 99, three in a hundred, once 10 s have passed since
    // lastDashTime; this overrides even the special.
    if ((!this.enraged) && (type == 4) && (Math.abs(GameObject.random.nextInt() % 100) > 96) && (Engine.time - this.lastDashTime >= 10000L))
    {
      input = 2048;
    }

    return input;
  }

  /**
   * Returns to the position saved at the end of the previous update, stops velocity on both ground
   * axes and ends a jump, but leaves height alone. Only on-screen enemies are pulled back.
   */
  public void restorePosition()
  {
    if (!onScreen) return;
    xFixed = savedX;
    yFixed = savedY;
    posX = (xFixed >> 10);
    posY = (yFixed >> 10);
    velX = 0;
    velY = 0;
    jumping = false;
  }

  public void destroy()
  {
    // Points are bonusBase plus 250 per point of starting health, e.g. 6 health with bonusBase 500
    // gives 2000, shown by a digit label.
    if (maxHealth != -1)
    {
      int points = bonusBase + maxHealth * 250;
      GameObject label = new GameObject(GameObject.world, GameWorld.current.digitFrames, 5, posX, posY + 2 + altitude, 10);
      label.value = points;
      Player.score += points;

      // A drop needs tile 0 under the enemy (coordinates clamped into the map), a roll of 93..99
      // (7 in 100), and no boss mode; value 1 or 2 picks the item and its frame.
      if ((GameWorld.current.tileMap[Math.min(GameWorld.current.mapWidth - 1, Math.max(0, posX / GameWorld.current.tileWidth))][Math.min(GameWorld.current.mapHeight - 1, Math.max(0, posY / GameWorld.current.tileHeight))] == 0) && (Math.abs(GameObject.random.nextInt() % 100) > 92) && (!GameWorld.current.bossMode))
      {
        GameObject powerup = new GameObject(GameObject.world, GameWorld.current.powerupFrames, 10, posX, posY, 5);

        powerup.value = (Math.abs(GameObject.random.nextInt() % 2) + 1);
        powerup.frame = (powerup.value - 1);
      }
    }
    MainScreen.removedSprites.add(this);
    GameWorld.current.queueRemoval(this);
    if (GameWorld.current.activeGroup != null)
      GameWorld.current.activeGroup.liveEnemies.remove(this);
  }

  /**
   * Runs one tick: applies the action flags, integrates velocity into position and height (0 is
   * the ground, negative is up), applies friction, gravity and tile checks, then advances the
   * animation and saves state for the next tick.
   */
  public void update(int action)
  {
    // tickCount drives the blink of dead enemies in paint.
    tickCount += 1;

    // While the player's special runs, enemies freeze without advancing animation or saving state.
    if (GameWorld.current.player.special) {
      return;
    }
    // An enrage outside kind 4, as a hit minion gets, lasts 500 ms from lastDashTime.
    if ((type != 4) && (enraged) && (Engine.time - lastDashTime >= 500L))
    {
      enraged = false;
    }
    if (type == 3)
    {
      // Spawn countdown; the minion does nothing else until it reaches 0.
      summonStage -= 1;

      if (summonStage > 0)
      {
        return;
      }
      // A minion aimed at its boss and within 5 px of it ignores input, brakes by 512 per tick and
      // sinks until 5 px above ground, then counts itself once in the boss's summonCount.
      if ((target instanceof Enemy) && (Math.abs(posX - target.posX) < 5))
      {
        frameDelay = 50;
        facingLeft = false;
        facingRight = false;
        action = 0;

        if (velX < 0)
        {
          velX += 512;
          velX = Math.min(0, velX);
        }
        else if (velX > 0)
        {
          velX -= 512;
          velX = Math.max(0, velX);
        }
        if (altitude < -5)
        {
          vertSpeed = 512;
          actionState = 3;
        }
        else
        {
          if (!hasLanded)
          {
            hasLanded = true;

            ((Enemy)target).summonCount += 1;
          }
          vertSpeed = 0;
        }
      }
    }

    if (type == 5)
    {
      // After a mode 1 summon, kind 5 calls the ring summon 8000 ms later.
      if ((summonStage == 1) && (Engine.time - lastSummonTime >= 8000L))
      {
        summon(0);
      }
      // Once all six ring minions have arrived, kind 5 clears every minion with an explosion,
      // scatters ten sparks with delays 0..5, and becomes visible and hittable again.
      if (summonCount == 6)
      {
        summonCount = 0;
        GameObject explosion = new GameObject(GameObject.world, GameWorld.current.explosionFrames, 10, posX, posY, 12);

        for (int tid = 0; tid < MainScreen.sprites.sprites.length; tid++)
        {
          GameObject other = MainScreen.sprites.sprites[tid];

          if ((other instanceof Enemy) && (other.type == 3))
          {
            other.destroy();
          }
        }
        GameWorld.current.queueAdd(explosion);

        for (int i = 0; i < 10; i++)
        {
          int delay = Math.abs(GameObject.random.nextInt() % 6);
          // The random offsets can be negative, so sparks spread around the centre.
          GameObject spark = new GameObject(GameObject.world, GameWorld.current.explosionFrames, 10, posX + GameObject.random.nextInt() % (frameWidth + 4), posY + GameObject.random.nextInt() % (hitHeight + 4), 12);

          spark.value = delay;
        }

        visible = true;
      }
    }
    // Steering applies only on the ground (minions anywhere) and outside an action.
    if (((altitude == 0) || (type == 3)) && (actionState == -1))
    {
      int speed;
      if (type != 3)
      {
        // 1024 is one pixel per tick; a jump or a dashing kind 4 moves at 4096.
        speed = 1024;
        if ((jumping) || ((enraged) && (type == 4)))
          speed = 4096;
      }
      else
      {
        // Minions accelerate by 512 per tick up to 2560 instead of setting speed.
        speed = 512;
        if (actionState != -1)
          speed = 512;
      }
      if ((action & 0x8) != 0)
      {
        // Reversing direction (prevDirection 5 is right) cancels a jump and its speed and returns
        // to the idle animation, except for a dashing kind 4.
        if ((prevDirection == 5) && (type != 3))
        {
          if ((!enraged) || (type != 4))
          {
            setKind(idleState);
          }
          jumping = false;

          speed = 1024;
        }

        if (type != 3)
        {
          // state 2 faces left and 5 right; frameSet and canTargetAttack depend on it.
          state = 2;
          velX = (-speed);
        }
        else if (type == 3)
        {
          velX -= speed;
          velX = Math.max(velX, -2560);
        }
      }
      else if ((action & 0x10) != 0)
      {
        if ((prevDirection == 2) && (type != 3))
        {
          if ((!enraged) || (type != 4))
          {
            setKind(idleState);
          }
          jumping = false;

          speed = 1024;
        }

        if (type != 3)
        {
          state = 5;
          velX = speed;
        }
        else if (type == 3)
        {
          velX += speed;
          velX = Math.min(velX, 2560);
        }
      }
      if ((action & 0x2) != 0)
      {
        // Vertical input also ends a jump.
        jumping = false;
        if (type != 3)
        {
          velY = (-speed);
        }
        else if (type == 3)
        {
          velY -= speed;
          velY = Math.max(velY, -2560);
        }
      }
      else if ((action & 0x4) != 0)
      {
        jumping = false;
        if (type != 3)
        {
          velY = speed;
        }
        else if (type == 3)
        {
          velY += speed;
          velY = Math.min(velY, 2560);
        }
      }
    }
    // Order is jump, special, dash, then attack; each helper checks its own preconditions.
    if ((action & 0x2000) != 0)
    {
      jump(false);
    }
    if ((action & 0x4000) != 0)
    {
      startSpecial();
    }
    if ((action & 0x800) != 0)
    {
      // Dash: animation 12, and enraged raises speed to 4096 and blocks attacks and specials until
      // checkExpired ends it.
      setKind(12);
      actionState = -1;
      enraged = true;
    }
    if ((action & 0x20) != 0)
    {
      startAttack();
    }
    if (type == 3)
    {
      if (enraged)
      {
        frameDelay = 50;
      }
      else
      {
        frameDelay = sequenceDurations[animState];
      }

      // Minions patrol by turning once more than 85 px past the target: heading left with posX -
      // target.posX = -90 flips them right.
      if ((facingLeft) && (posX - this.target.posX < -85))
      {
        facingLeft = false;
        facingRight = true;
      }
      else if ((facingRight) && (posX - this.target.posX > 85))
      {
        facingLeft = true;
        facingRight = false;
      }
      // During a dive vertSpeed grows 512 per tick up to 4096 and the dive ends 5 px above ground
      // with animation 7; otherwise minions climb at up to 2560 back to launchHeight and hover
      // there.
      if (actionState != -1)
      {
        vertSpeed += 512;
        vertSpeed = Math.min(4096, vertSpeed);
        if (altitude >= -5)
        {
          setKind(7);
          actionState = -1;
        }

      }
      else if (altitude > launchHeight)
      {
        vertSpeed -= 128;
        vertSpeed = Math.max(-2560, vertSpeed);
      }
      else
      {
        vertSpeed = 0;
      }
    }
    // In knockdown (6), jump (1), retreat, or as a minion, the enemy does not turn toward its
    // target; a free minion faces its velocity instead.
    if ((animState == 6) || (animState == 1) || (retreat == 1) || (type == 3))
    {
      if ((type == 3) && (!enraged))
      {
        if (velX < 0)
        {
          state = 2;
        }
        else if (velX >= 0)
        {
          state = 5;
        }

      }

    }
    else if (this.target.posX < posX)
    {
      state = 2;
    }
    else
    {
      state = 5;
    }

    // attackerCount tallies non-minion enemies busy in an action this tick.
    if (actionState != -1)
    {
      if (type != 3)
        GameWorld.current.attackerCount += 1;
    }
    xFixed += velX;
    yFixed += velY;
    heightFixed += vertSpeed;
    // Height is clamped at 0, so it never goes below the ground.
    heightFixed = Math.min(0, heightFixed);

    if (heightFixed == 0)
    {
      vertSpeed = 0;
    }
    // Friction is 512 per tick, none while vertSpeed is nonzero, and a quarter (128) during an
    // action.
    int friction = 512;

    if (vertSpeed != 0)
      friction = 0;
    if (actionState != -1)
    {
      friction >>= 2;
    }
    if (velY > 0)
    {
      velY -= friction;
      velY = Math.max(0, velY);
    }
    else if (velY < 0)
    {
      velY += friction;
      velY = Math.min(0, velY);
    }

    if (type != 3)
    {
      // Jumps keep their horizontal speed because friction skips them.
      if ((velX > 0) && (!jumping))
      {
        velX -= friction;
        velX = Math.max(0, velX);
      }
      else if ((velX < 0) && (!jumping))
      {
        velX += friction;
        velX = Math.min(0, velX);
      }

      if (heightFixed < 0)
      {
        // Gravity adds 512 per tick while airborne.
        vertSpeed += 512;
      }
      // A pending slide applies once the enemy starts falling.
      if ((vertSpeed >= 0) && (slideDir != 0) && (!hasLanded))
      {
        slideTile(slideDir);
      }
      // On-screen enemies cannot move out past the view edges.
      if ((onScreen) && (((velX < 0) && (posX < GameWorld.current.viewLeft)) || ((velX > 0) && (posX > GameWorld.current.viewRight))))
      {
        restorePosition();
      }
      // Results 1 to 3 send the enemy back to last tick's position. Result 4 makes a grounded,
      // settled enemy take a long jump (a stunned one only stops, since jump refuses it);
      // otherwise one that is stunned, was airborne last tick or is falling explodes when at
      // ground height.
      switch (GameWorld.current.probeTile(this, xFixed >> 10, yFixed >> 10, heightFixed >> 10, velX, velY, vertSpeed))
      {
      case 1:
      case 2:
      case 3:
        if (onScreen)
        {
          xFixed = savedX;
          velX = 0;
          yFixed = savedY;
          velY = 0;
        }
        break;
      case 4:
        if (onScreen)
          if ((altitude == 0) && (vertSpeed == 0) && (!jumping) && (this.savedHeight == 0))
          {
            if (stunned)
            {
              xFixed = savedX;
              velX = 0;
              yFixed = savedY;
              velY = 0;
            }

            jump(true);
          }
          else if (((stunned) || (this.savedHeight != 0) || (vertSpeed > 0)) && (heightFixed >= 0))
          {
            explode();
            destroy();
          }
      }
      // Landing: height is 0 now but was not last tick.
      if ((heightFixed == 0) && (this.savedHeight != 0))
      {
        resetState();
      }
      // The standing animation (4) switches to idle once the enemy moves.
      if ((animState == 4) && ((velX != 0) || (velY != 0)) && (actionState == -1) && (!stunned) && ((!enraged) || (type != 4)))
      {  setKind(idleState); }
      // Standing still: a stunned enemy waits hitRecoverDelay after its last hit, then is
      // destroyed if dead or stands up; a free one shows the standing animation.
      if ((altitude == 0) && (velX == 0) && (velY == 0) && (actionState == -1) && (animState != 4) && ((!enraged) || (type != 4)))
      {
        if (stunned)
        {
          if (Engine.time - this.lastHitTime >= this.hitRecoverDelay)
          {
            if (dead)
            {
              destroy();
            }
            else
            {
              stunned = false;
              setKind(4);
            }
          }
        }
        else
        {
          jumping = false;
          setKind(4);
        }
      }
    }
    posX = (xFixed >> 10);
    posY = (yFixed >> 10);
    altitude = (heightFixed >> 10);

    // When player.takeHit reports a hit on contact, a boss heals by its damage value, capped at
    // maxHealth.
    if ((collidesWith(GameWorld.current.player)) && (canTargetAttack(GameWorld.current.player)) && (GameWorld.current.player.takeHit(this, actionState)) && 
      ((type == 6) || (type == 5) || (type == 4))) {
      health += this.damage;
      health = Math.min(this.maxHealth, this.health);
    }

    // Left-facing frames are the second half of images, e.g. 20 images give offset 10.
    frameSet = ((state == 2) ? images.length >> 1 : 0);
    if (state != prevDirection)
    {
      // Zeroing frameTime makes the next check advance the frame at once.
      frameTime = 0L;
    }
    if (Engine.time - frameTime >= frameDelay)
    {
      frameTime = Engine.time;
      frame += 1;
      frame %= frameSequences[animState].length;
    }
    // The frame index wrapping back within the same animation marks the end of a sequence, which
    // checkExpired uses to end one-shot actions.
    if ((frame < prevFrame) && (prevKind == animState))
    {
      checkExpired();
    }
    prevKind = animState;
    prevFrame = frame;
    prevDirection = state;
    // Saved for restorePosition, tile blocking, landing detection and the kind 2 attack trigger.
    this.savedX = xFixed;
    this.savedY = yFixed;
    this.savedHeight = heightFixed;
    this.prevRetreat = retreat;
  }

  public void restoreHitBox() {
    hitTop = this.savedHitTop;
    hitLeft = this.savedHitLeft;
    hitRight = this.savedHitRight;
    hitBottom = this.savedHitBottom;
  }

  /**
   * Decides whether contact with other hurts it this tick. Facing away blocks it, except for
   * minions. A scoring minion within 10 px of the ground always hits; otherwise only melee from
   * its second frame on and states 2 and 3 do, while free, bomb and special states do not.
   */
  public boolean canTargetAttack(GameObject other) {
    if (((other.posX < posX) && (state == 5)) || ((other.posX > posX) && (state == 2)))
    {
      if (type != 3)
        return false;
    }
    if ((type == 3) && (altitude >= -10) && (maxHealth != -1))
    {
      return true;
    }
    switch (actionState)
    {
    case -1:
      return false;
    case 1:
      if (frame > 0)
        return true;
      return false;
    case 2:
      return true;
    case 3:
      return true;
    }

    return false;
  }

  /**
   * Called when an animation wraps. A finished dash (12) starts the dash cooldown and ends the
   * enrage; any finished action restores the hit box, frees actionState and returns to idle on the
   * ground or the jump pose in the air.
   */
  public void checkExpired() {
    if (animState == 12) {
      lastDashTime = Engine.time;
      restoreHitBox();
      enraged = false;

      setKind(idleState);
    }
    if (actionState != -1) {
      restoreHitBox();

      actionState = -1;

      if (altitude == 0) {
        setKind(idleState);
      }
      else
        setKind(1);
    }
  }

  /**
   * Clears jump, action and slide flags on landing; a stunned or enraged enemy keeps its current
   * animation.
   */
  public void resetState()
  {
    jumping = false;
    actionState = -1;
    attacking = false;
    hasLanded = false;
    if ((stunned) || (enraged))
      return;
    setKind(idleState);
  }

  /**
   * Trades a tile of height for y so the sprite stays put on screen: direction -1 with tileHeight
   * 16 lifts height 16 px and moves posY 16 px down, leaving posY + altitude unchanged. It runs
   * once until resetState clears hasLanded.
   */
  public void slideTile(int direction) {
    if (!hasLanded) {
      slideDir = 0;
      hasLanded = true;
      switch (direction)
      {
      case -1:
        heightFixed -= GameWorld.current.tileHeight << 10;
        altitude = (heightFixed >> 10);
        yFixed += GameWorld.current.tileHeight << 10;
        posY = (yFixed >> 10);
        break;
      case 1:
        heightFixed += GameWorld.current.tileHeight << 10;
        altitude = (heightFixed >> 10);
        yFixed -= GameWorld.current.tileHeight << 10;
        posY = (yFixed >> 10);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Restarts an animation at frame 0 with its own frame delay, which also resets the wrap check in
   * update.
   */
  public void setKind(int kind)
  {
    animState = kind;
    frame = 0;

    frameTime = Engine.time;
    frameDelay = sequenceDurations[animState];
  }

  /**
   * Refused while enraged, busy, or while the player is dying or in animation 7. Freezes the boss
   * in animation 11 with actionState 5 until the sequence wraps.
   */
  public void startSpecial() {
    if ((enraged) || (actionState != -1) || (GameWorld.current.player.dying != 0) || (GameWorld.current.player.animation == 7)) {
      return;
    }
    lastSpecialTime = Engine.time;

    setKind(11);
    velX = (velY = 0);
    actionState = 5;
    // Kind 4 fires a horizontal shot at 4096 toward the player's side.
    if (type == 4) {
      GameObject projectile = new GameObject(GameObject.world, GameWorld.current.evilFrames, 10, posX, posY, 15);

      projectile.velX = 4096;

      if (GameWorld.current.player.posX < posX)
      {
        projectile.velX = (-projectile.velX);
      }
    }
    else if (type == 5) {
      summon(1);
    }
    else if (type == 6) {
      // Kind 6 swaps between its two image sets on each special and refits its height and draw
      // offset to the new frames, then fires a diagonal shot at 2048 on each axis toward the
      // player.
      if (images == GameWorld.current.cakuFrames)
        images = GameWorld.current.usjackFrames;
      else {
        images = GameWorld.current.cakuFrames;
      }

      frameHeight = images[0].height;
      drawOffsetY = (-frameHeight);

      GameObject projectile = new GameObject(GameObject.world, GameWorld.current.fireFrames, 10, posX, posY, 17);
      projectile.velX = 2048;
      projectile.velY = 2048;

      if (GameWorld.current.player.posX < posX)
      {
        projectile.velX = (-projectile.velX);
      }

      if (GameWorld.current.player.posY < posY)
      {
        projectile.velY = (-projectile.velY);
      }
    }
  }

  public void startAttack() {
	  boolean condition = !visible || enraged || this.type == 3 || altitude != 0 || actionState != -1 || this.stunned || GameWorld.current.player.dying != 0 || GameWorld.current.player.animation == 7;
    if (condition) {
      // Minions can never melee; this blocked branch is where a minion at or above its launch
      // height begins a dive (animation 8, actionState 3).
      if ((this.type == 3) && (altitude <= this.launchHeight))
      {
        velY = 0;
        setKind(8);
        this.actionState = 3;
      }return;
    }

    if (this.type == 2)
    {
      velX = (velY = 0);
      setKind(9);
      this.actionState = 4;

      GameObject bomb = new GameObject(GameObject.world, GameWorld.current.bombFrames, 10, posX, posY, 11);

      int angle = 360 - Engine.angleTo(posX, posY, GameWorld.current.player.posX, GameWorld.current.player.posY);

      // The bomb flies at 4096 toward the player and is tossed upward in proportion to the
      // Manhattan distance: 40 px away gives vertSpeed -3800.
      int distance = (Math.abs(posX - GameWorld.current.player.posX) + Math.abs(posY - GameWorld.current.player.posY)) * 95;

      bomb.velX = Engine.fixedMul(Engine.cos(angle), 4096);
      bomb.velY = (-Engine.fixedMul(Engine.sin(angle), 4096));
      bomb.vertSpeed = (-distance);
      // The bomb starts at the top of the sprite, since drawOffsetY is -frameHeight.
      bomb.altitude = drawOffsetY;
      bomb.heightFixed = (bomb.altitude << 10);
    }
    else
    {
      // Melee sets both horizontal hit box margins to -4 until checkExpired calls restoreHitBox.
      hitLeft = (hitRight = -4);
      this.jumping = false;
      velY = 0;
      setKind(2);
      this.actionState = 1;
    }
  }

  /**
   * Leaves the ground with upward speed 3072, or 5120 for a long jump, and horizontal speed 2048
   * in the facing direction.
   */
  public void jump(boolean longJump)
  {
    if ((altitude != 0) || (stunned)) {
      return;
    }
    int jumpSpeed;
    if (longJump)
    {
      jumpSpeed = 5120;
    }
    else
    {
      jumpSpeed = 3072;
    }
    int speed = 2048;
    // Horizontal distance covered during the jump, used to check the landing tile.
    int distance = Engine.fixedMul(Engine.fixedDiv(jumpSpeed, 512), speed) * 2 >> 10;

    if (state == 2)
    {
      velX = (-speed);
      distance = -distance;
    }
    else
    {
      velX = speed;
    }

    int column = 0;
    int tile;
    // Only a short jump checks its landing tile. It is skipped left of the map, near the last map
    // column, on tile -1, or when rule entries 1..3 of the tile are set.
    if (!longJump)
    {
      column = (posX + distance) / GameWorld.current.tileWidth;

      if ((column < 0) || (column >= GameWorld.current.mapWidth - 1))
      {
        return;
      }
      int row = posY / GameWorld.current.tileHeight;
      tile = GameWorld.current.tileMap[column][row];

      if (tile == -1) {
        return;
      }
      if ((GameWorld.current.tileRules[tile][1] != 0) || (GameWorld.current.tileRules[tile][3] != 0) || (GameWorld.current.tileRules[tile][2] != 0))
      {
        return;
      }
    }
    setKind(1);
    // Height starts half a pixel up so altitude is -1 and ground checks see the enemy airborne at
    // once.
    heightFixed = -512;
    altitude = -1;
    vertSpeed = (-jumpSpeed);
    velY = 0;
  }

  public boolean onHit(GameObject attacker, int hitType)
  {
    // Returns true when the hit lands. Hits are refused while hidden, enraged, stunned, airborne
    // (minions excepted) or from another enemy, unless hitType is 4; minions also ignore hits
    // while flying to their boss.
    if (((!visible) || (enraged) || (attacker instanceof Enemy) || (stunned) || ((altitude != 0) && (type != 3))) && (hitType != 4))
    {
      return false;
    }
    if ((type == 3) && (target != GameWorld.current.player))
    {
      return false;
    }

    // Kind 5 releases a minion on hits 1, 3, 5 and so on, since hitCount is checked before it is
    // increased.
    if ((type == 5) && (hitCount % 2 == 0))
    {
      Enemy minion = new Enemy(GameObject.world, GameWorld.current.enemyFrames[3], 10, posX, posY, 3);

      minion.launchHeight = -45;
      minion.altitude = -20;
      minion.heightFixed = (minion.altitude << 10);
      minion.facingLeft = (GameWorld.current.frameCounter % 2 == 0);
      if (!minion.facingLeft)
        minion.facingRight = true;
      GameWorld.current.queueAdd(minion);
    }

    if (hitType != 4)
    {
      // stageHits counts every landed hit except type 4.
      GameWorld.current.stageHits += 1;
    }

    GameObject hitEffect = new GameObject(GameObject.world, GameWorld.current.hitFrames, 1000, posX, posY + 1, 4);
    hitEffect.altitude = (altitude - (frameHeight >> 1));
    hitEffect.heightFixed = (hitEffect.altitude << 10);
    actionState = -1;
    stunned = true;

    // A hit minion is not stunned: it turns around, reverses speed and becomes enraged for 500 ms
    // of fast animation. Other kinds are knocked away from the attacker at 4 px per tick.
    if (type == 3) {
      setKind(7);
      velX = -velX;
      facingLeft = !facingLeft;
      facingRight = !facingRight;
      this.stunned = false;
      enraged = true;
      lastDashTime = Engine.time;
    }
		else if (attacker.posX > posX)
		{
			velX = -4096;
		}
		else
		{
			velX = 4096;
		}

    // Type 4 costs 9, type 3 costs 3, other types 1; type 5 takes 15 and then also the final 1, so
    // 16.
    if (hitType == 5) {
      health -= 15;
    }
    if (hitType == 4) {
      health -= 9;
    }
    else if (hitType == 3) {
      health -= 3;
    }
    else {
      health -= 1;
    }
    if (health <= 0)
    {
      dead = true;

      PixelSprite.playSound(2, false);
      PixelSprite.vibrate();

      // bonusBase keeps the combo count from before this kill adds 250 per starting health point.
      bonusBase = GameWorld.current.player.comboCount;
      GameWorld.current.player.comboCount += 250 * maxHealth;

      // Minions are removed at once; others lie stunned and are destroyed in update after
      // hitRecoverDelay.
      if (type == 3)
      {
        destroy();
      }
    }
    else {
      PixelSprite.playSound(1, false);
    }
    hitCount += 1;

    lastHitTime = Engine.time;

    this.hitRecoverDelay = 500;
    // Every third hit, a hit of type 3, 4 or 5, or a killing hit knocks a kind 0 to 2 enemy down
    // for 2500 ms: speed is cut by a third for types 3 and 4 (4096 to 2731) or halved otherwise,
    // with an upward pop of 2560. Other cases just flinch (animation 5) for 500 ms.
    boolean powerfulBlow = hitCount % 3 == 0 || hitType == 3 || hitType == 4 || hitType == 5 || dead;

    if ((powerfulBlow) && (type != 3) && (type != 4) && (type != 5) && (type != 6))
    {
      this.hitRecoverDelay = 2500;
      hitCount = 0;

      if ((hitType == 3) || (hitType == 4))
      {
        velX -= velX / 3;
      }
      else {
        velX /= 2;
      }
      setKind(6);
      vertSpeed = -2560;
    }
    else if (type != 3)
    {
      setKind(5);
    }

    return true;
  }

  public void paint(Graphics graphics, int offsetX, int offsetY)
  {
    // onScreen becomes true the first time the sprite overlaps a 128 by 128 box centred in the
    // view, e.g. screenWidth 176 gives x 24 to 152; nothing here clears it.
    if (!onScreen)
    {
      int left = Engine.screenWidth - 128 >> 1;
      int top = GameWorld.current.viewportHeight - 128 >> 1;

      int right = Engine.screenWidth - left;

      int bottom = GameWorld.current.viewportHeight - top;
      if ((posX + drawOffsetX + offsetX + frameWidth >= left) && (posX + drawOffsetX + offsetX <= right) && (posY + drawOffsetY + offsetY + altitude + frameHeight >= top) && (posY + drawOffsetY + offsetY + altitude <= bottom))
      {
        onScreen = true;
      }
    }
    
    // Skipped when hidden, while a minion counts down, and on even ticks for a dead enemy past its
    // first frame, which makes it blink.
    if ((!visible) || (dead) && ((tickCount & 1) == 0) && (frame > 0) || ((type == 3) && (summonStage > 0)))
    {
      return;
    }

    // The shadow sits at the feet and ignores altitude, so it stays on the ground under an
    // airborne enemy.
    if (type == 3)
    {
      GameWorld.current.smallShadowImage.draw(graphics, posX + drawOffsetX + offsetX + (frameWidth >> 1) - (GameWorld.current.smallShadowImage.width >> 1), posY + drawOffsetY + offsetY + frameHeight - (GameWorld.current.smallShadowImage.height >> 1));
    }
    else
    {
      GameWorld.current.shadowImage.draw(graphics, posX + drawOffsetX + offsetX + (frameWidth >> 1) - (GameWorld.current.shadowImage.width >> 1), posY + drawOffsetY + offsetY + frameHeight - (GameWorld.current.shadowImage.height >> 1));
    }

    if ((frame >= 0) && (frame < images.length))
    {
      int lift = 0;
      // Knockdown frames after the first are shifted by frameHeight / 3 plus altitude, and a
      // dashing kind 4 by 4 px.
      if ((animState == 6) && (frame > 0) && (type != 3))
      {
        lift = frameHeight / 3 + altitude;
      }
      if ((type == 4) && (enraged))
        lift = 4;
      images[(frameSequences[animState][frame] + frameSet)].draw(graphics, posX + drawOffsetX + offsetX, posY + drawOffsetY + offsetY + altitude + lift);
    }

    // On the melee swing's second frame a slash is drawn: slashFrames[2] 8 px right when facing
    // right, slashFrames[3] 5 px left when facing left.
    if ((actionState == 1) && (frame == 1))
    {
      int effectOffset = 8;
      int slash = 2;

      if (frameSet != 0)
      {
        effectOffset = -5;
        slash = 3;
      }
      GameWorld.current.slashFrames[slash].draw(graphics, posX + drawOffsetX + offsetX + effectOffset, posY + drawOffsetY + offsetY + altitude);
    }
  }
}
