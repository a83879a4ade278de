/**
 * An instance is either a growable list (no-argument constructor, capacity 10, grows by 20) or a
 * spawn group that uses tracker for its live enemies. Only the no-argument constructor allocates
 * storage.
 */
public class ObjectList extends GameObject
{
  public GameObject[] sprites;
  public int target;
  public int count;
  public int spawned;
  public int pattern;
  public int wave;
  public int maxCount;
  public int pendingIndex;
  public int spanWidth = (Engine.screenWidth + 20) / 1;
  public int startX;
  public int column;
  public int row;
  public int phase = 2;
  public ObjectList tracker;
  public boolean triggered;
  public boolean firstUpdate = true;

  public ObjectList(MainScreen screen, PixelSprite[] frames, int layer, int x, int y, int groupType)
  {
    super(screen, frames, layer);
    this.visible = false;
    this.posX = x;
    this.tracker = new ObjectList();
    this.column = (x / GameWorld.instance2.tileWidth);
    for (int i = 0; i < GameWorld.instance2.mapHeight; i++)
      if ((GameWorld.instance2.tileMap[this.column][i] != -1) && (GameWorld.instance2.tileMap[this.column][i] < 6))
      {
        this.startX = (i * GameWorld.instance2.tileHeight);

        // The group is centred vertically between the first tile valued 0 to 5 in this column and
        // the map bottom, at a tile centre. For example, with i = 4, mapHeight = 12 and tileHeight
        // = 16, y is 120. If no tile is found, the y argument is kept.
        y = (i + (GameWorld.instance2.mapHeight - i) / 2) * GameWorld.instance2.tileHeight - GameWorld.instance2.tileHeight / 2;
        break;
      }
    this.posY = y;
    this.row = (y / GameWorld.instance2.tileHeight);
  }

  public ObjectList()
  {
    this.sprites = new GameObject[10];
  }

  public void copyTo(ObjectList target)
  {
    // Only the first count items are copied. The target must already have room, and its count is
    // left unchanged.
    System.arraycopy(this.sprites, 0, target.sprites, 0, this.count);
  }

  public GameObject get(int index)
  {
    return this.sprites[index];
  }

  public void insert(GameObject item, int index)
  {
    if (this.count + 1 > this.sprites.length)
    {
      GameObject[] grown = new GameObject[this.sprites.length + 20];
      System.arraycopy(this.sprites, 0, grown, 0, this.count);
      this.sprites = null;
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
      this.sprites = null;
      this.sprites = grown;
    }
    this.sprites[(this.count++)] = item;
  }

  public void remove(GameObject item)
  {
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
      // Later items shift down one place, so order is kept. An item that is not found leaves the
      // list unchanged.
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
    if (this.firstUpdate != false)
    {
      // At most wave + 1 enemies from this group are alive at once.
      this.target = (this.wave + 1);
      this.firstUpdate = false;
      Engine.objects.remove(this);
    }
    if ((!this.triggered) && (GameWorld.instance2.player.posX >= this.posX) && (GameWorld.instance2.bossGroup == null))
    {
      if (this.pendingIndex != -1)
      {
        GameWorld.instance2.queueMessage(GameWorld.instance2.getRankLabel(this.pendingIndex));
        this.pendingIndex = -1;
      }
      // When triggered, the view's left edge is locked at half a span before the group, never
      // below 0. The group becomes the single active bossGroup.
      GameWorld.instance2.leftEdge = Math.max(0, this.posX - (this.spanWidth >> 1));
      GameWorld.instance2.updateSprites();
      GameWorld.instance2.bossGroup = this;
      this.triggered = true;
    }
    else if (this.triggered)
    {
      if ((this.tracker.count < this.target) && (this.spawned < this.count))
      {
        // The batch tops the live enemies up to target without exceeding count in total. For
        // example, target 3, 1 alive, 8 of 9 spawned gives a batch of 2 clipped to 1.
        int batch = this.target - this.tracker.count;
        if (this.spawned + batch > this.count)
          batch -= this.spawned + batch - this.count;
        for (int j = 0; j < batch; j++)
        {
          this.spawned += 1;
          int side = Math.abs(GameObject.random.nextInt()) % 2;
          int spawnX = Math.max(0, GameWorld.instance2.viewLeft);
          if (side == 1)
            spawnX = GameWorld.instance2.viewRight;
          int spawnY = this.posY + GameObject.random.nextInt() % GameWorld.instance2.mapPixelHeight;
          spawnY = Math.max(this.startX + GameWorld.instance2.tileHeight, spawnY);
          spawnY = Math.min(GameWorld.instance2.mapPixelHeight - GameWorld.instance2.player.slideAmount * GameWorld.instance2.tileHeight - 10, spawnY);
          int tileCol = spawnX / GameWorld.instance2.tileWidth;
          int tileRow = spawnY / GameWorld.instance2.tileHeight;
          byte tile = GameWorld.instance2.tileMap[tileCol][tileRow];
          // From the chosen view edge, the spawn point moves outward one tile at a time until it
          // reaches a tile valued 0. Such a tile must exist in that direction.
          if (side == 1)
            for (; tile != 0; tile = GameWorld.instance2.tileMap[tileCol][tileRow])
            {
              spawnX += GameWorld.instance2.tileWidth;
              tileCol++;
            }
          else if (side == 0)
            for (; tile != 0; tile = GameWorld.instance2.tileMap[tileCol][tileRow])
            {
              spawnX -= GameWorld.instance2.tileWidth;
              tileCol--;
            }
          int enemyType = 0;
          if ((this.pattern == 6) || ((this.spawned % 3 == 0) && (this.wave > 0) && ((this.pattern == 2) || (this.pattern == 4))))
            enemyType = 2;
          // This test runs second, so when both rules apply, for example spawned being a multiple
          // of 12, type 3 wins.
          if ((this.pattern == 5) || ((this.spawned % 4 == 0) && (this.wave > 0) && ((this.pattern == 3) || (this.pattern == 4))))
            enemyType = 3;
          Enemy enemy = new Enemy(GameObject.world, GameWorld.instance2.enemyFrames[enemyType], 10, spawnX, spawnY, enemyType);
          switch (enemy.type)
          {
            case 2:
              enemy.retreat = 1;
              break;
            case 3:
              enemy.altitude = -45;
              enemy.launchHeight = enemy.altitude;
              enemy.heightFixed = enemy.altitude << 10;
          }
          GameWorld.instance2.queueEnemy(enemy);
          this.tracker.add(enemy);
        }
      }
      else if ((this.spawned >= this.count) && (this.tracker.count == 0))
      {
        // The group finishes once all enemies have spawned and none are left alive. It then counts
        // down the stage and releases bossGroup.
        GameWorld.instance2.spawnerCount -= 1;
        if (GameWorld.instance2.spawnerCount == 0)
          GameWorld.instance2.completeStage();
        destroy();
        GameWorld.instance2.bossGroup = null;
      }
    }
  }
}
