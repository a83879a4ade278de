/*
 * Game objects are world entities such as props, pickups, projectiles, effects, beams and labels.
 * They keep their position in 10-bit fixed point as x, depth y and a height above the ground,
 * where negative means up. The constructor's type switch sets the animation kind, draw anchor and
 * hit box. update runs per-type behaviour, integrates velocities into integer positions and
 * advances the animation; an animation that wraps can end short-lived effects through
 * checkExpired. paint draws shadows, special shapes and the current frame. intersects compares
 * three-axis boxes, and onHit and destroy spawn follow-up objects and queue removals through
 * GameWorld.current.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameObject
{
  public static MainScreen world;
  public static Engine engine;
  /**
   * Animation sequences indexed by kind. Each entry plus frameOffset selects an index into images,
   * and a sum below zero draws nothing for that frame.
   */
  public static final byte[][] frameTable = {
      {0, 1}, {0}, {0}, {0, 1, 0, 1, 2}, {0, 1, 2, 3, 4}, {0}, {0, -1}, {0}, {1, 1, 0, 1, 1},
      {0}, {0, 1, 2, 3}, {0, 1}, {0}, {0, 1, 2, 3, 4, 5}
  };
  /**
   * Milliseconds per animation frame, indexed by kind; update and setKind copy the entry into
   * frameDelay.
   */
  public static final short[] frameDurations = {250, 1000, 100, 50, 1000, 1000, 150, 1000, 100, 1000, 100, 100, 10000, 100};
  public static final Random random = new Random();
  /**
   * Frame images; the first one sets frameWidth and frameHeight in the constructor.
   */
  public PixelSprite[] images;
  public long frameTime;
  /**
   * -1 means no timer has started yet; several types test for it before stamping Engine.time.
   */
  public long startTime = -1L;
  /**
   * xFixed, yFixed and heightFixed are positions scaled by 1024. posX, posY and altitude are their
   * integer parts, recomputed at the end of every update.
   */
  public int xFixed;
  public int yFixed;
  public int heightFixed;
  /**
   * Per-update velocities in the same 1024 scale, so 512 moves half a pixel per update.
   */
  public int velX;
  public int velY;
  public int vertSpeed;
  public int kind;
  public int state;
  public int posX;
  public int posY;
  public int altitude;
  /**
   * Offset from the anchor to the image's top-left corner; by default the anchor is the bottom
   * centre of the frame.
   */
  public int drawOffsetX;
  public int drawOffsetY;
  public int layer;
  public int frameOffset;
  public int frameWidth;
  public int frameHeight;
  public int frameDelay;
  public int prevFrame;
  public int prevKind;
  public int type;
  /**
   * General-purpose counter whose meaning depends on type: powerup value, score, angle in degrees,
   * spawn delay, or beam mode.
   */
  public int value;
  public boolean active = true;
  public boolean visible = true;
  public boolean extended = false;
  public int damage = 1;
  public int frame;
  /**
   * Shared by every type 17 object, so each new one restarts the 7500 ms lifetime of all of them.
   */
  public static long spawnTime;
  public int hitOffsetY;
  /**
   * Depth of the hit box along y; the hit* fields inset the box edges.
   */
  public int hitHeight = 6;
  public int hitLeft;
  public int hitRight;
  public int hitTop;
  public int hitBottom;
  public int hitOffsetBottom;
  public int hitOffsetTop;

  /**
   * Every object built here joins MainScreen.addedSprites. With null or empty-first frames the
   * size stays 0.
   */
  public GameObject(MainScreen screen, PixelSprite[] frames, int layer)
  {
    this.frameDelay = 100;

    this.images = frames;
    this.layer = layer;
    world = screen;
    MainScreen.addedSprites.add(this);
    if ((this.images != null) && (this.images[0] != null))
    {
      this.frameWidth = this.images[0].width;
      this.frameHeight = this.images[0].height;
    }
  }

  /**
   * Builds an unregistered object with no frames; ObjectList uses it for plain lists.
   */
  public GameObject()
  {
    this.frameDelay = 100;
  }

  public GameObject(MainScreen screen, PixelSprite[] frames, int layer, int x, int y, int type)
  {
    this(screen, frames, layer);

    this.extended = true;
    this.type = type;
    this.posX = x;
    this.posY = y;
    // Pixel to fixed point: x 100 becomes 102400.
    this.xFixed = (x << 10);
    this.yFixed = (y << 10);
    this.drawOffsetY = (-this.frameHeight);
    this.drawOffsetX = (-(this.frameWidth >> 1));
    this.hitOffsetY = (-this.hitHeight);
    switch (type)
    {
      case 1:
        this.kind = 0;
        // Random bit picks a speed of 1024 or 512, that is 1 or 0.5 pixels per update.
        this.velX = (1024 - (random.nextInt() & 1) * 512);
        break;
      case 2:
        this.kind = 1;
        break;
      case 3:
        this.kind = 2;
        this.drawOffsetY = (-(this.frameHeight >> 1));
        this.drawOffsetX = (-(this.frameWidth >> 1));
        // Starts one pixel above ground; update then drops it until the next height reaches 0.
        this.heightFixed = -1024;
        this.altitude = -1;
        break;
      case 4:
        this.kind = 3;
        this.drawOffsetY = (-(this.frameHeight >> 1));
        this.drawOffsetX = (-(this.frameWidth >> 1));
        break;
      case 5:
        this.startTime = Engine.time;
        this.kind = 4;
        // Launches upward at 8 pixels per update; update's gravity of 1024 per step brings it back
        // down.
        this.vertSpeed = -8192;
        this.hitLeft = 1;
        this.hitRight = 1;
        break;
      case 7:
        this.drawOffsetY = 0;
        this.drawOffsetX = 0;
        this.kind = 6;
        break;
      case 8:
        this.hitOffsetY = (this.hitOffsetY - 2);
        this.hitLeft = 4;
        this.hitRight = 4;
        this.kind = 7;
        this.hitBottom = 3;
        this.hitOffsetTop = 4;
        break;
      case 9:
        this.drawOffsetY = (-this.frameHeight);
        this.kind = 8;
        break;
      case 11:
        this.kind = 9;
        break;
      case 12:
        this.hitHeight = 10;
        this.hitOffsetY = (-this.hitHeight);
        this.kind = 10;
        this.damage = 1;
        break;
      case 13:
        this.damage = 3;
        this.velY = 1024;
        this.vertSpeed = 2048;
        this.velX = 1024;

        // Scans down the column for the first row whose tile is in 0..5 and uses it as the ground
        // line; the column must contain such a tile.
        int row = 0;
        int column = x / GameWorld.current.tileWidth;
        while (GameWorld.current.tileMap[column][row] <= -1 || GameWorld.current.tileMap[column][row] >= 6)
          row++;
        int groundY = row * GameWorld.current.tileHeight;
        // Starts a full viewport height above the ground so it falls into view.
        this.altitude = -GameWorld.current.viewportHeight;
        this.yFixed = (groundY << 10);
        this.heightFixed = (this.altitude << 10);
        this.kind = 11;
        break;
      case 15:
        this.kind = 12;
        break;
      case 16:
        // setKind also resets the frame and timer, unlike the plain kind assignments above.
        setKind(13);
        break;
      case 17:
        spawnTime = Engine.time;
        break;
      default:
        break;
    }

  }

  /**
   * Base objects take no input and always report 0.
   */
  public int getInput() {
    return 0;
  }

  /**
   * Per-type behaviour runs first, then velocities are integrated and the animation advanced.
   * Because the integration comes last, heights clamped here still get this update's vertSpeed
   * added.
   */
  public void update(int input)
  {
    int nextHeight;
    int tile;
    switch (this.type)
    {
      case 5:
        this.frameTime = Engine.time;
        // The frame is pinned to the powerup's value, and the timer is refreshed so the animation
        // never advances.
        this.frame = (this.value - 1);
        this.vertSpeed += 1024;
        nextHeight = this.heightFixed + this.vertSpeed;
        if (nextHeight >= 0)
        {
          // Bounces with half the speed reversed: landing at 6144 rebounds at -3072. After that, a
          // speed under 1024 at ground level stops the sideways drift.
          this.vertSpeed = (-(this.vertSpeed / 2));
          this.heightFixed = 0;
        }
        if ((this.heightFixed == 0) && (Math.abs(this.vertSpeed) < 1024))
          this.velX = 0;
        // The pickup becomes collectable once it is falling within 3 pixels of the ground. It then
        // expires 2000 ms later with a hit effect unless the player touches it first.
        if ((this.active) && (this.vertSpeed > 0) && (this.heightFixed >> 10 > -3))
        {
          this.startTime = Engine.time;
          this.active = false;
        }
        if ((!this.active) && (Engine.time - this.startTime >= 2000L))
        {
          destroy();
          new GameObject(world, GameWorld.current.hitFrames, 1000, this.posX, this.posY - (this.frameHeight >> 1), 4);
        }
        if ((!this.active) && (collidesWith(GameWorld.current.player)))
        {
          GameWorld.current.player.usePowerUp(this.value);
          new GameObject(world, GameWorld.current.hitFrames, 1000, this.posX, this.posY - (this.frameHeight >> 1), 4);
          destroy();
        }
        break;
      case 6:
        // A nonzero value makes the beam follow the player's x.
        if (this.value != 0)
        {
          this.posX = GameWorld.current.player.posX;
          this.xFixed = GameWorld.current.player.xFixed;
        }
        // Width grows by 6 per update to a cap of 20: 6, 12, 18, 20. The lifetime timer only
        // starts at the cap.
        this.frameWidth += 6;
        int maxWidth = 20;
        this.frameWidth = Math.min(this.frameWidth, maxWidth);
        if (this.frameWidth == maxWidth)
        {
          if (this.startTime == -1L)
          {
            this.startTime = Engine.time;
          }
          else
          {
            long duration = this.value == 0 ? 1500L : 2200L;
            if (Engine.time - this.startTime >= duration)
            {
              destroy();
              if (this.value == 0)
                GameWorld.current.player.endSpecial();
            }
          }
        }
        break;
      case 3:
        this.vertSpeed += 1024;
        nextHeight = this.heightFixed + this.vertSpeed;
        if (nextHeight >= 0)
        {
          // Lands, freezes, and disappears 500 ms after first touching the ground.
          if (this.startTime == -1L)
            this.startTime = Engine.time;
          if ((this.startTime != -1L) && (Engine.time - this.startTime >= 500L))
            destroy();
          this.active = false;
          this.vertSpeed = 0;
          this.velX = 0;
          this.velY = 0;
          this.heightFixed = 0;
        }
        break;
      case 1:
        // Wraps around the map horizontally: leaving past the right edge restarts at x 0, and
        // leaving left restarts at the map width.
        if (this.posX + this.drawOffsetX > GameWorld.current.mapPixelWidth)
          this.xFixed = 0;
        else if (this.posX + this.drawOffsetX + this.frameWidth < 0)
          this.xFixed = (GameWorld.current.mapPixelWidth << 10);
        if (this.state == 1)
          this.frameOffset = 2;
        break;
      case 8:
        // Re-added to idleSprites on every update.
        MainScreen.idleSprites.add(this);
        break;
      case 15:
        GameWorld.current.shaking = true;
        if (this.velX > 0)
          this.frameOffset = 1;
        this.value += 1;
        // Emits an explosion sprite every third update while crossing the map, and is destroyed
        // once fully off either edge.
        if (this.value % 3 == 0)
        {
          GameObject smoke = new GameObject(world, GameWorld.current.explosionFrames, 10, this.posX, this.posY, 12);
          GameWorld.current.queueAdd(smoke);
        }
        if ((this.posX + this.drawOffsetX + this.frameWidth < 0) || (this.posX + this.drawOffsetX > GameWorld.current.mapPixelWidth))
          destroy();
        break;
      case 10:
        // Rises 2 pixels per update and is removed once more than 30 pixels up.
        this.vertSpeed = -2048;
        if (this.altitude < -30)
          destroy();
        break;
      case 13:
        this.vertSpeed += 1024;
        this.vertSpeed = Math.min(this.vertSpeed, 10240);
        nextHeight = this.heightFixed + this.vertSpeed;
        if (nextHeight >= 0)
        {
          // Each bounce loses 2048 of speed, so a fall capped at 10240 rebounds at -8192. A bounce
          // on tile class 4 explodes the object instead.
          this.vertSpeed = (-(Math.abs(this.vertSpeed) - 2048));
          tile = GameWorld.current.probeTile(this, this.xFixed >> 10, this.yFixed >> 10, this.heightFixed >> 10, this.velX, this.velY, 0);
          if (tile == 4)
          {
            explode();
            destroy();
          }
        }
        // Removed when its drawn top, y plus altitude minus height, falls past the map bottom.
        if (this.posY + this.altitude - this.frameHeight >= GameWorld.current.mapPixelHeight)
          destroy();
        break;
      case 11:
        this.vertSpeed += 1024;
        nextHeight = this.heightFixed + this.vertSpeed;
        if (nextHeight >= 0)
          destroy();
        break;
      case 14:
        // value is an angle in degrees; the lift keeps the end of the stick at ground level as it
        // turns.
        int lift = Engine.fixedMul(this.frameWidth << 10, -Engine.sin(this.value));
        if (this.active)
        {
          this.vertSpeed += 1024;
          GameObject other = null;

          for (int j = 0; j < GameWorld.current.activeSprites.count; j++)  {
            other = GameWorld.current.activeSprites.get(j);
            // Stops at the first object that accepts the hit; onHit returns false for types it
            // ignores.
            if (collidesWith(other) && other.onHit(this, 5))
            {
              destroy();
              break;
            }
          }

          int ground = this.heightFixed + lift + this.vertSpeed;

          if (ground >= 0) {
            tile = GameWorld.current.probeTile(this, this.xFixed >> 10, this.yFixed >> 10, this.heightFixed >> 10, this.velX, this.velY, 0);
            if (tile == 4) {
              explode();
              destroy();
            }
            this.velX = 0;
            this.velY = 0;
            this.vertSpeed = 0;
            this.active = false;
            this.startTime = Engine.time;
          }

          int step = 8;
          // Spins 8 degrees per update, counter to the horizontal direction, wrapped into 0..360.
          this.value += step * (this.velX < 0 ? 1 : -1);
          if (this.value < 0)
            this.value = (360 + this.value);
          else if (this.value > 360)
            this.value -= 360;
        } else {
          // Once landed, it lies still for 10000 ms, with the height recomputed from the current
          // angle.
          if (Engine.time - this.startTime >= 10000L)
          {
            destroy();
          }
          this.heightFixed = (0 - lift);
        }
        break;
      case 12:
        if (this.value != 0)
        {
          // value counts hidden updates before showing; holding frame 0 makes the animation start
          // only once it is visible.
          this.value--;
          this.frame = 0;
          this.frameTime = Engine.time;
          this.visible = false;
        }
        else
        {
          this.visible = true;
        }
        break;
      case 17:
        if (Engine.time - spawnTime >= 7500L)
        {
          destroy();
        }
        int range = 3072;
        this.startTime = Engine.time;
        // Random speed under 3 pixels per axis, steered toward the player each update. A flame is
        // emitted every second frame.
        this.velX = Math.abs(random.nextInt() % range);
        if (this.posX > GameWorld.current.player.posX)
          this.velX = (-this.velX);
        this.velY = Math.abs(random.nextInt() % range);
        if (this.posY > GameWorld.current.player.posY)
          this.velY = (-this.velY);
        if (GameWorld.current.frameCounter % 2 == 0)
        {
          GameObject flame = new GameObject(world, GameWorld.current.fireFrames, 10, this.posX, this.posY, 16);
          GameWorld.current.queueAdd(flame);
        }
        break;
      default:
        break;
    }

    this.frameDelay = frameDurations[this.kind];

    this.xFixed += this.velX;
    this.yFixed += this.velY;
    this.heightFixed += this.vertSpeed;
    this.posX = (this.xFixed >> 10);
    this.posY = (this.yFixed >> 10);
    this.altitude = (this.heightFixed >> 10);
    if ((this.active) && (Engine.time - this.frameTime >= this.frameDelay))
    {
      this.frameTime = Engine.time;
      this.frame += 1;
      // Wraps the frame index at the sequence length; with length 4, frame 3 goes to 0.
      this.frame %= frameTable[this.kind].length;
    }
    // A frame that drops within the same kind means the sequence wrapped, which is when one-shot
    // effects end.
    if ((this.frame < this.prevFrame) && (this.prevKind == this.kind))
      checkExpired();
    this.prevFrame = this.frame;
    this.prevKind = this.kind;
  }

  public void checkExpired(){
    // Types 4, 9, 12 and 16 are single-play effects and end after one cycle.
    if ((this.type == 4) || (this.type == 9) || (this.type == 12) || (this.type == 16)) {
      destroy();
    }
  }

  public boolean onHit(GameObject attacker, int hitType)
  {
    // Only types 1, 2 and 13 react. The result is true unless the attacker is the Player, and
    // other types return false unchanged.
    if ((this.type == 2) || (this.type == 1) || (this.type == 13))
    {
      PixelSprite.playSound(2, false);
      GameWorld.current.stageHits += 1;
      // A carried value drops that powerup, thrown left when the attacker's state is 2. Otherwise
      // types 1 and 2 scatter 0 to 3 value-5 drops with alternating directions.
      if (this.value > 0)
      {
        GameObject powerup = new GameObject(world, GameWorld.current.powerupFrames, 10, this.posX, this.posY, 5);
        powerup.velX = 512;
        powerup.value = this.value;
        powerup.frame = (this.value - 1);
        if (attacker.state == 2)
          powerup.velX = (-powerup.velX);
      }
      else if (this.type != 13)
      {
        int drops = Math.abs(random.nextInt() % 4);
        for (int k = 0; k < drops; k++)
        {
          GameObject drop = new GameObject(world, GameWorld.current.powerupFrames, 10, this.posX, this.posY + random.nextInt() % 7, 5);
          drop.altitude = this.altitude;
          drop.heightFixed = this.heightFixed;
          drop.velX = (random.nextInt() % 512);
          drop.value = 5;
          drop.frame = 4;
          if (k % 2 == 0)
            drop.velX = (-drop.velX);
        }
      }
      new GameObject(world, GameWorld.current.hitFrames, 1000, this.posX, this.posY + this.altitude, 4);

      int j = 0;
      int score;
      if (this.type == 2)
      {
        for (j = 0; j < 4; j++)
        {
          GameObject shard = new GameObject(world, GameWorld.current.shrapnelFrames, 20, this.posX, this.posY, 3);
          shard.frameOffset = (Math.abs(random.nextInt()) % 2);
          shard.velX = (random.nextInt() % 1024);
          shard.velY = (random.nextInt() % 1024);
          shard.vertSpeed = (-(Math.abs(random.nextInt() % 4096) + 4096));
        }
      }
      else if (this.type == 1)
      {
        score = 1500;
        Player.score += score;
        GameObject label = new GameObject(world, GameWorld.current.digitFrames, 5, this.posX, this.posY + 2 + this.altitude, 10);
        label.value = score;
      }
      destroy();
      return !(attacker instanceof Player);
    }
    return false;
  }

  public void destroy()
  {
    MainScreen.removedSprites.add(this);

    // These types are also tracked by GameWorld, so they are queued for removal there as well.
    if ((this.type == 2) || (this.type == 1) || (this.type == 8) || (this.type == 12) || (this.type == 13) || (this.type == 16)) {
      GameWorld.current.queueRemoval(this);
    }
    if (this.type == 11) {
      GameObject blast = new GameObject(world, GameWorld.current.explosionFrames, 10, this.posX, this.posY, 12);
      GameWorld.current.queueAdd(blast);
      for (int i = 0; i < 3; i++) {
        // Debris lags by 0..5 hidden updates. Offsets are signed, so width 12 spreads them over
        // -15..15 pixels.
        int delay = Math.abs(random.nextInt() % 6);
        GameObject debris = new GameObject(world, GameWorld.current.explosionFrames, 10, this.posX + random.nextInt() % (this.frameWidth + 4), this.posY + random.nextInt() % (this.hitHeight + 4), 12);
        debris.value = delay;
        GameWorld.current.queueAdd(debris);
      }
    }
  }

  /**
   * Switches the animation sequence and restarts it from frame 0 with a fresh timer.
   */
  public void setKind(int kind)
  {
    this.kind = kind;
    this.frame = 0;
    this.frameTime = Engine.time;
    this.frameDelay = frameDurations[this.kind];
  }

  public void paint(Graphics graphics, int offsetX, int offsetY)
  {
    // Type 17 is never drawn; it only emits flames.
    if ((!this.visible) || (this.type == 17))
      return;
    if (this.type == 14) {
      int length = this.frameWidth;
      int startX = this.posX + offsetX;
      int startY = this.posY + offsetY + this.altitude;
      // Rotates the stick's length by the value angle. The third line is its shadow on the ground,
      // at the height-free y.
      int endX = startX + (Engine.fixedMul(length << 10, Engine.cos(this.value)) >> 10);
      int endY = startY + (Engine.fixedMul(length << 10, -Engine.sin(this.value)) >> 10);
      int highlight = -1;
      graphics.setColor(7687204);
      graphics.drawLine(startX, startY, endX, endY);
      graphics.setColor(13016173);
      graphics.drawLine(startX, startY + highlight, endX, endY + highlight);
      graphics.setColor(3355443);
      graphics.drawLine(startX, startY - this.altitude, endX, startY - this.altitude);
      return;
    }
    else if ((this.type != 1) && ((this.type != 5) || (this.frame == 2)) && (this.type != 11) && (this.type != 16)) {
      if (this.type == 13) {
        GameWorld.current.shadowImage.draw(graphics, this.posX + this.drawOffsetX + offsetX, this.posY + offsetY + this.hitOffsetY);
      } else if (this.type == 10) {
        String prefix = "+";
        if (this.value == 3)
          prefix = "";
        GameWorld.drawDigits(graphics, this.images, prefix + this.value, this.posX + this.drawOffsetX + offsetX,this.posY + this.drawOffsetY + offsetY + this.altitude, 33);
        return;
      } else if (this.type == 6) {
        if (this.active)
        {
          int left = this.posX - (this.frameWidth >> 1);
          // Jitter of -1..1 narrows the outer bands symmetrically. The core is a quarter of the
          // width, and all bands run from the screen top down to posY.
          int jitter = random.nextInt() % 2;
          int border = 2;
          int coreWidth = this.frameWidth / 4;
          int coreLeft = this.posX - (coreWidth >> 1);
          if (this.value == 0)
          {
            graphics.setColor(40938);
            graphics.fillRect(left + offsetX + jitter, 0, this.frameWidth - (jitter << 1), this.posY + offsetY);
            graphics.setColor(6737406);
            graphics.fillRect(left + offsetX + border + jitter, 0, this.frameWidth - (border << 1) - (jitter << 1), this.posY + offsetY);
            graphics.setColor(13890047);
            graphics.fillRect(coreLeft + offsetX, 0, coreWidth, this.posY + offsetY);
          }
          else
          {
            graphics.setColor(15335583);
            graphics.fillRect(left + offsetX + jitter, 0, this.frameWidth - (jitter << 1), this.posY + offsetY);
            graphics.setColor(16672461);
            graphics.fillRect(left + offsetX + border + jitter, 0, this.frameWidth - (border << 1) - (jitter << 1), this.posY + offsetY);
            graphics.setColor(16765937);
            graphics.fillRect(coreLeft + offsetX, 0, coreWidth, this.posY + offsetY);
          }
        }
        return;
      } else if (this.type == 3) {
        // Draws images[2] at ground level, without altitude, under the airborne frame.
        this.images[2].draw(graphics, this.posX + this.drawOffsetX + offsetX, this.posY + this.drawOffsetY + offsetY);
      }
    } else {
      GameWorld.current.smallShadowImage.draw(graphics, this.posX + this.drawOffsetX + offsetX, this.posY + offsetY + this.hitOffsetY);
    }
    if (frameTable[this.kind][this.frame] + this.frameOffset >= 0)
      this.images[(frameTable[this.kind][this.frame] + this.frameOffset)].draw(graphics, this.posX + this.drawOffsetX + offsetX, this.posY + offsetY + this.altitude + this.drawOffsetY);
  }

  public void explode()
  {
    PixelSprite.playSound(9, false);
    // Reads the tile under the object; column 3 of its rule row chooses how the splash is shifted
    // within the tile.
    int tile = GameWorld.current.tileMap[((this.xFixed >> 10) / GameWorld.current.tileWidth)][((this.yFixed >> 10) / GameWorld.current.tileHeight)];
    int splashX = (this.xFixed >> 10) / GameWorld.current.tileWidth * GameWorld.current.tileWidth;
    int splashY = this.posY;
    int tileOffsetX = (this.xFixed >> 10) % GameWorld.current.tileWidth;
    int tileOffsetY = (this.yFixed >> 10) % GameWorld.current.tileHeight;
    this.velY = 0;
    this.velX = 0;
    switch (GameWorld.current.tileRules[tile][3])
    {
      case 1:
        // Shifts right by half the depth inside the tile. Rule 2 adds half a tile as well, so
        // width 16 at depth 6 gives 8+3=11.
        splashX += (tileOffsetY >> 1);
        break;
      case 2:
        splashX = splashX + (GameWorld.current.tileWidth >> 1) + (tileOffsetY >> 1);
    }
    // One splash at the point and three more jittered by -3..3 pixels, all type 9, so each ends
    // after one cycle.
    new GameObject(world, GameWorld.current.splashFrames, 10, splashX, splashY, 9);

    for (int i = 0; i < 3; i++)
    {
      new GameObject(world, GameWorld.current.splashFrames, 10, splashX + random.nextInt() % 4, splashY + random.nextInt() % 4, 9);
    }
  }

  /**
   * Box test on three axes: x by width, y by hit depth, and height by frame height. The caller
   * supplies x and y for this object, while its height and the other object's coordinates are
   * current. Boxes that only touch count as apart.
   */
  public boolean intersects(int fixedX, int fixedY, GameObject other)
  {
    int x = fixedX >> 10;
    int y = fixedY >> 10;
    int top = this.altitude + this.drawOffsetY + this.hitTop;
    int bottom = this.altitude + this.frameHeight + this.drawOffsetY - this.hitBottom;
    int left = x + this.drawOffsetX + this.hitLeft;
    int right = x + this.drawOffsetX - this.hitRight + this.frameWidth;
    int back = y + this.hitOffsetY + this.hitOffsetTop;
    int front = y + this.hitHeight + this.hitOffsetY - this.hitOffsetBottom;
    int otherTop = other.altitude + other.drawOffsetY + other.hitTop;
    int otherBottom = other.altitude + other.frameHeight + other.drawOffsetY - other.hitBottom;
    int otherLeft = other.posX + other.drawOffsetX + other.hitLeft;
    int otherRight = other.posX + other.drawOffsetX - other.hitRight + other.frameWidth;
    int otherBack = other.posY + other.hitOffsetY + other.hitOffsetTop;
    int otherFront = other.posY + other.hitHeight + other.hitOffsetY - other.hitOffsetBottom;
    if ((top >= otherBottom) || (bottom <= otherTop) || (left >= otherRight) || (right <= otherLeft) || (back >= otherFront) || (front <= otherBack))
      return false;
    return true;
  }

  public boolean collidesWith(GameObject other)
  {
    // Tests against the current integer position, dropping any fraction left in xFixed and yFixed.
    return intersects(this.posX << 10, this.posY << 10, other);
  }
}
