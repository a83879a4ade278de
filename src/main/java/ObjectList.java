/**
 * An instance is either a growable list (no-argument constructor, capacity 10, grows by 20) or a
 * spawn group that keeps its live enemies in liveEnemies. Only the no-argument constructor
 * allocates storage.
 */
public class ObjectList extends GameObject
{
  /**
   * In a plain list, only the first count slots are live.
   */
  public GameObject[] sprites;
  public int maxAlive;
  /**
   * In a spawn group, count holds the total number of enemies to spawn rather than stored items.
   */
  public int count;
  public int spawned;
  public int pattern;
  public int wave;
  public int maxCount;
  public int callIndex;
  public int spanWidth = Engine.screenWidth + 20;
  public int floorY;
  public int column;
  public int row;
  public int maxAttackers = 2;
  public ObjectList liveEnemies;
  public boolean triggered;
  public boolean firstUpdate = true;

  public ObjectList(MainScreen screen, PixelSprite[] frames, int layer, int x, int y, int groupType)
  {
    super(screen, frames, layer);
    this.visible = false;
    this.posX = x;
    this.liveEnemies = new ObjectList();
    // Finds the first row in the column that is neither -1 nor 5 and above, and takes its top as
    // floorY. The group's y is placed half a tile above the midpoint between that row and the map
    // bottom. With map height 10, row 4 and 16-pixel tiles, y is 7*16-8=104.
    this.column = (x / GameWorld.current.tileWidth);
    for (int i = 0; i < GameWorld.current.mapHeight; i++)
      if ((GameWorld.current.tileMap[this.column][i] != -1) && (GameWorld.current.tileMap[this.column][i] < 6))
      {
        this.floorY = (i * GameWorld.current.tileHeight);

        y = (i + (GameWorld.current.mapHeight - i) / 2) * GameWorld.current.tileHeight - GameWorld.current.tileHeight / 2;
        break;
      }
    this.posY = y;
    this.row = (y / GameWorld.current.tileHeight);
  }

  public ObjectList()
  {
    this.sprites = new GameObject[10];
  }

  public void copyTo(ObjectList target)
  {
    // Copies the first count entries; target.count is left as is and target.sprites must hold
    // them.
    System.arraycopy(this.sprites, 0, target.sprites, 0, this.count);
  }

  public GameObject get(int index)
  {
    return this.sprites[index];
  }

  /**
   * index may range from 0 to count. The tail shifts right one slot after any growth.
   */
  public void insert(GameObject item, int index)
  {
    if (this.count + 1 > this.sprites.length)
    {
      GameObject[] grown = new GameObject[this.sprites.length + 20];
      System.arraycopy(this.sprites, 0, grown, 0, this.count);
      this.sprites = grown;
    }
    System.arraycopy(this.sprites, index, this.sprites, index + 1, this.count - index);
    this.sprites[index] = item;
    this.count += 1;
  }

  public void add(GameObject item)
  {
    if (this.count + 1 > this.sprites.length)
    {
      GameObject[] grown = new GameObject[this.sprites.length + 20];
      System.arraycopy(this.sprites, 0, grown, 0, this.count);
      this.sprites = grown;
    }
    this.sprites[(this.count++)] = item;
  }

  public void remove(GameObject item)
  {
    // Only the first match by identity is removed; an absent item leaves the list unchanged.
    if ((this.count == 1) && (this.sprites[0] == item))
    {
      this.count = 0;
      return;
    }
    int found = -1;
    for (int j = 0; j < this.count; j++)
      if (this.sprites[j] == item)
      {
        found = j;
        break;
      }
    if (found != -1)
    {
      System.arraycopy(this.sprites, found + 1, this.sprites, found, this.count - (found + 1));
      this.count -= 1;
    }
  }

  public void clear()
  {
    this.count = 0;
  }

  public void update(int input)
  {
    // On the first update the group sets its live cap to wave+1 and takes itself out of
    // Engine.objects.
    if (this.firstUpdate)
    {
      this.maxAlive = (this.wave + 1);
      this.firstUpdate = false;
      Engine.objects.remove(this);
    }
    if ((!this.triggered) && (GameWorld.current.player.posX >= this.posX) && (GameWorld.current.activeGroup == null))
    {
      if (this.callIndex != -1)
      {
        GameWorld.current.queueMessage(GameWorld.current.getGroupCall(this.callIndex));
        this.callIndex = -1;
      }
      // When triggered, the view's left edge is locked at half a span before the group, never
      // below 0. The group becomes the single activeGroup.
      GameWorld.current.leftEdge = Math.max(0, this.posX - (this.spanWidth >> 1));
      GameWorld.current.destroyLeftBehind();
      GameWorld.current.activeGroup = this;
      this.triggered = true;
    }
    else if (this.triggered)
    {
      if ((this.liveEnemies.count < this.maxAlive) && (this.spawned < this.count))
      {
        // The batch tops the live enemies up to maxAlive without exceeding count in total. For
        // example, maxAlive 3, 1 alive, 8 of 9 spawned gives a batch of 2 clipped to 1.
        int batch = this.maxAlive - this.liveEnemies.count;
        if (this.spawned + batch > this.count)
          batch -= this.spawned + batch - this.count;
        for (int j = 0; j < batch; j++)
        {
          this.spawned += 1;
          // A coin toss spawns at the view's left edge (at least 0) or its right edge, with y
          // randomised around the group and clamped between the floor and a bottom margin.
          int side = Math.abs(GameObject.random.nextInt()) % 2;
          int spawnX = Math.max(0, GameWorld.current.viewLeft);
          if (side == 1)
            spawnX = GameWorld.current.viewRight;
          int spawnY = this.posY + GameObject.random.nextInt() % GameWorld.current.mapPixelHeight;
          spawnY = Math.max(this.floorY + GameWorld.current.tileHeight, spawnY);
          spawnY = Math.min(GameWorld.current.mapPixelHeight - GameWorld.current.player.slideAmount * GameWorld.current.tileHeight - 10, spawnY);
          int tileCol = spawnX / GameWorld.current.tileWidth;
          int tileRow = spawnY / GameWorld.current.tileHeight;
          byte tile = GameWorld.current.tileMap[tileCol][tileRow];
          // Steps outward, away from the view, one tile at a time until it reaches tile 0.
          if (side == 1)
            for (; tile != 0; tile = GameWorld.current.tileMap[tileCol][tileRow])
            {
              spawnX += GameWorld.current.tileWidth;
              tileCol++;
            }
          else if (side == 0)
            for (; tile != 0; tile = GameWorld.current.tileMap[tileCol][tileRow])
            {
              spawnX -= GameWorld.current.tileWidth;
              tileCol--;
            }
          int enemyType = 0;
          // Pattern 6 always gives type 2, and patterns 2 or 4 give it on every third spawn after
          // wave 0. The type 3 rule is checked last, so pattern 4 at spawn 12 yields 3.
          if ((this.pattern == 6) || ((this.spawned % 3 == 0) && (this.wave > 0) && ((this.pattern == 2) || (this.pattern == 4))))
            enemyType = 2;
          if ((this.pattern == 5) || ((this.spawned % 4 == 0) && (this.wave > 0) && ((this.pattern == 3) || (this.pattern == 4))))
            enemyType = 3;
          Enemy enemy = new Enemy(GameObject.world, GameWorld.current.enemyFrames[enemyType], 10, spawnX, spawnY, enemyType);
          switch (enemy.type)
          {
            case 2:
              enemy.retreat = 1;
              break;
            case 3:
              // Type 3 enemies start 45 pixels up.
              enemy.altitude = -45;
              enemy.launchHeight = enemy.altitude;
              enemy.heightFixed = enemy.altitude << 10;
          }
          GameWorld.current.queueAdd(enemy);
          this.liveEnemies.add(enemy);
        }
      }
      else if ((this.spawned >= this.count) && (this.liveEnemies.count == 0))
      {
        // The group finishes once all enemies have spawned and none are left alive. It then counts
        // down the stage and releases activeGroup.
        GameWorld.current.spawnerCount -= 1;
        if (GameWorld.current.spawnerCount == 0)
          GameWorld.current.completeStage();
        destroy();
        GameWorld.current.activeGroup = null;
      }
    }
  }
}
