import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameWorld extends MainScreen
{
	/**
	 * Background colours for each stage variant
	**/
	public static final int[] backgroundColors = { 0x773322, 0x1e1d1d, 0x3b3c3e };
	/**
	 * The stage codes
	**/
	public static final byte[] stageCodes =
	{
		0, 1, -20, 2, -2, 3, 4,
		-20, 5, -1, 6, 7, -20, 8, -3
	};
	public static final byte[] stageVariants = { 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2,  };
	/**
	 * The stage titles
	**/
	public static String[] stageNames;
	/**
	 * The current level index
	**/
	public static int stageIndex;
	public static GameWorld current;
	/**
	 * The current level map
	**/
	public byte[][] tileMap;
	/**
	 * The tile flags
	**/
	public byte[][] tileRules;
	/**
	 * The player instance
	**/
	public Player player;
	public GameObject mainHero;
	/**
	 * The spawner group being fought, while one is
	**/
	public ObjectList activeGroup;
	/**
	 * Sprite data frames
	**/
	public PixelSprite[][] enemyFrames;
	public PixelSprite[] playerFrames;
	public PixelSprite[] tileFrames;
	public PixelSprite[] slashFrames;
	public PixelSprite[] birdFrames;
	public PixelSprite[] wavaseFrames;
	public PixelSprite[] shrapnelFrames;
	public PixelSprite[] digitFrames;
	public PixelSprite[] hitFrames;
	public PixelSprite[] powerupFrames;
	public PixelSprite[] shrubFrames;
	public PixelSprite[] splashFrames;
	public PixelSprite[] bombFrames;
	public PixelSprite[] explosionFrames;
	public PixelSprite[] rockFrames;
	public PixelSprite[] pickupFrames;
	public PixelSprite[] cakuFrames;
	public PixelSprite[] usjackFrames;
	public PixelSprite[] evilFrames;
	public PixelSprite[] fireFrames;
	public PixelSprite[] portraitFrames;
	/**
	 * Player avatar portrait on the HUD
	**/
	public PixelSprite characterPortrait;
	public PixelSprite goBanner;
	/**
	 * Level background tile
	**/
	public PixelSprite backgroundStrip;
	public PixelSprite shadowImage;
	public PixelSprite smallShadowImage;
	public PixelSprite hitComboImage;
	/**
	 * Time attack mode icon
	**/
	public PixelSprite timerIcon;
	/**
	 * Image sprite for top and bottom HUD
	**/
	public static PixelSprite topPanel;
	public static PixelSprite bottomPanel;
	public Image gameIcon;
	public ObjectList pendingRemovals;
	public ObjectList pendingAdds;
	/**
	 * Entities currently active in the world
	**/
	public ObjectList activeSprites;
	/**
	 * Spawned enemy objects
	**/
	public ObjectList parkedSprites;
	public ObjectList sortedSprites;
	/**
	 * The boss object
	**/
	public Enemy boss;
	/**
	 * The sprite instance currently being updated
	**/
	public GameObject currentSprite;
	/**
	 * The sprite instance compare with current sprite
	**/
	public GameObject compareSprite;
	/**
	 * The queue of message need to be displayed on the screen
	**/
	public Vector messageQueue;
	/**
	 * The stage title in string representation
	**/
	public String stageTitle;
	/**
	 * When the energy and health bars began to blink
	**/
	public long energyHintTime;
	public long healthHintTime;
	public long startTime;
	public long lastSpawnTime;
	/**
	 * Time when the stage was completed
	**/
	public long stageEndTime;
	/**
	 * Time when the game has ended
	**/
	public long gameOverTime;
	/**
	 * Interval between rock spawns
	**/
	public long spawnInterval;
	/**
	 * Time when the boss was beaten, used to delay the follow-up message
	**/
	public long beatenTime;
	public int beatenMessage;
	public int messageKind;
	public int scrollLine;
	public int lineCount;
	public int linesPerPage;
	/**
	 * used to count to determine if game cheat should active
	 * if player holds down the key for a certain period of time
	**/
	public int cheatCounter;
	/**
	 * Number of enemy spawners in the level
	**/
	public int spawnerCount;
	public String[] wrappedLines;
	/**
	 * Camera position and view region
	**/
	public int cameraX;
	public int cameraY;
	public int viewRight;
	public int viewLeft;
	public int viewBottom;
	public int viewTop;
	public int frameCounter;
	/**
	 * Tile map configuration
	**/
	public int tileHeight;
	public int tileWidth;
	/**
	 * Width and height of the viewport
	**/
	public int viewportWidth;
	public int viewportHeight;
	/**
	 * Offset applied when drawing tiles
	**/
	public int tileOffsetX;
	public int tileOffsetY;
	/**
	 * The width and height of the current tile map
	**/
	public int mapWidth;
	public int mapHeight;
	/**
	 * The map width and height in pixel
	**/
	public int mapPixelWidth;
	public int mapPixelHeight;
	/**
	 * Current level background color determining
	 * by background variant
	**/
	public int variant;
	public int backgroundColor;
	/**
	 * Score shown on the HUD, counting up to the player's score
	**/
	public int displayedScore;
	/**
	 * Camera target X and Y they current moving toward at on game tick
	**/
	public int targetCameraX;
	public int targetCameraY;
	/**
	 * The view's left edge, locked when a group is triggered
	**/
	public int leftEdge;
	/**
	 * Furthest right edge the camera has reached;
	 * parked objects left of it are released
	**/
	public int reachX;
	public int lastReachX;
	/**
	 * Target colour of the hint blink
	**/
	public int blinkTarget;
	/**
	 * Color channel which gradually change
	 * between black and white to create a blink effect
	**/
	public int blinkColor;
	/**
	 * Enemies in an action during this update; past the group's maxAttackers, one retreats
	**/
	public int attackerCount;
	/**
	 * Camera shake offset
	**/
	public int shakeX;
	public int shakeY;
	/**
	 * Tells what type of the world the game is currently running
	**/
	public int stageCode;
	/**
	 * The level time when played on Time Attack Mode
	**/
	public int timeLeft;
	/**
	 * Bonus score given for the hit ratio when a stage is completed
	**/
	public int hitBonus;
	/**
	 * Hits as a percentage of attacks on this stage, the multiplier of hitBonus
	**/
	public int hitRatio;
	/**
	 * Hits landed on this stage
	**/
	public int stageHits;
	/**
	 * Top And Bottom Panel Height
	**/
	public int panelHeight;
	/**
	 * Determine whether the HUD is visible
	**/
	public static boolean hudVisible = true;
	public boolean inIntro;
	/**
	 * While set, the player takes no hits and showLocked is called instead
	**/
	public boolean locked;
	/**
	 * On next update the next stage is loaded
	**/
	public boolean nextStagePending;
	/**
	 * Controlling when should show hint for player
	**/
	public boolean showEnergyHint;
	public boolean showHealthHint;
	public boolean rocksEnabled;
	public boolean shaking;
	public boolean timeAttack;
	public boolean bossMode;
	/**
	 * Determine whether level has been completed
	**/
	public boolean stageComplete;
	/**
	 * Determine when the game is won or lost
	**/
	public boolean gameOver;
	/**
	 * Determine whether the player has entered the highscore
	**/
	public boolean highScoreSaved;
	/**
	 * Set when the final stage has been completed
	**/
	public boolean victory;

	public GameWorld()
	{
		/**
		 * Contains 32 pixel
		**/
		tileHeight = 32;
		tileWidth = 32;
		viewportWidth = Engine.screenWidth;
		viewportHeight = Engine.screenHeight;
		// variant is still 0 here; loadLevel sets the colour again after variant is read.
		backgroundColor = backgroundColors[variant];
		pendingRemovals = new ObjectList();
		pendingAdds = new ObjectList();
		/**
		 * Object currently being processed
		**/
		activeSprites = new ObjectList();
		/**
		 * Spawned enemy objects
		**/
		parkedSprites = new ObjectList();
		/**
		 * All sprites in the world sorted according to their depth
		**/
		sortedSprites = new ObjectList();
		messageQueue = new Vector();
		spawnInterval = 2000L;
		lastReachX = -1;
		blinkTarget = 0xffffff;
		// Starting from the carried score keeps the HUD from counting up from zero at each stage.
		displayedScore = Player.score;
		showEnergyHint = true;
		showHealthHint = true;
		current = this;
		/**
		 * Firstly load the first resource .pak file
		**/
		try
		{
			Engine.loadPak("/resource0.pak");
			stageCode = stageCodes[stageIndex];
			variant = stageVariants[stageIndex];
			// Stage codes of -20 or below are time-attack stages, and -1 to -19 are boss stages.
			// Non-negative codes are normal stages, whose map file is named after the code.
			if (stageCode <= -20)
			{
				timeAttack = true;
			}
			else if (stageCode <= -1)
			{
				bossMode = true;
			}
			loadSprites();
			loadLevel(stageIndex);
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Loads level and character sprites
	 * Basic sprite for all worlds are loaded including
	 * player, enemies and such level entities
	**/
	public void loadSprites() throws Exception
	{
		if (Engine.screenWidth == 176)
		{
			if (topPanel == null)
			{
				topPanel = new PixelSprite("toppanel.png");
				bottomPanel = new PixelSprite("bottompanel.png");
			}
			// On 176-pixel-wide screens, both panels take height from the viewport. The panels are
			// static and loaded only once.
			viewportHeight -= bottomPanel.height + topPanel.height;
			panelHeight = topPanel.height;
		}
		PixelSprite backgrounds = new PixelSprite("bgs.png");
		// Takes the 32-pixel column for this variant; variant 2 reads from x 64.
		backgroundStrip = new PixelSprite(backgrounds, variant * 32, 0, 32, backgrounds.height);
		backgroundStrip.format = DirectGraphics.TYPE_USHORT_444_RGB;
		PixelSprite tileSheet = new PixelSprite("bhtiles." + variant + ".png");
		/**
		 * Divides the width of sprite into equal width tiles
		**/
		tileFrames = new PixelSprite[tileSheet.width / tileWidth + 2];
		int column = 0;
		for (int slot = 0; slot < tileFrames.length - 1; slot++)
		{
			if (slot == 2)
			{
				tileFrames[slot] = new PixelSprite(tileFrames[1], DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
			}
			else
			{
				tileFrames[slot] = new PixelSprite(tileSheet, column * tileWidth, 0, tileWidth, tileHeight);
				column++;
			}
			// Slots 3, 6 and 7 keep their default format with alpha, and every other slot gets
			// opaque RGB 444 like the background strip. In boss mode slot 3 is cleared to null; 6 and 7
			// fall outside the 1 to 5 test.
			if (slot == 3 || slot == 6 || slot == 7)
			{
				if (bossMode && slot >= 1 && slot <= 5)
				{
					tileFrames[slot] = null;
				}
			}
			else
			{
				tileFrames[slot].format = DirectGraphics.TYPE_USHORT_444_RGB;
			}
		}

		tileFrames[tileFrames.length - 1] = new PixelSprite(tileFrames[tileFrames.length - 3], DirectGraphics.FLIP_HORIZONTAL);
		if (!timeAttack)
		{
			if (!bossMode)
			{
				birdFrames = new PixelSprite[4];
				PixelSprite birdSheet = new PixelSprite("bird.png");
				for (int i = 0; i < birdFrames.length; i++)
				{
					if (i < 2)
					{
						birdFrames[i] = new PixelSprite(birdSheet, i * 9, 0, 9, 8);
					}
					else
					{
						birdFrames[i] = new PixelSprite(birdFrames[i - 2], DirectGraphics.FLIP_HORIZONTAL);
					}
				}

				bombFrames = new PixelSprite[1];
				bombFrames[0] = new PixelSprite("bomb.png");
			}
			if (!bossMode)
			{
				enemyFrames = new PixelSprite[4][];
				for (int type = 0; type < 3; type++)
				{
					if (type != 1)
					{
						PixelSprite enemySheet = new PixelSprite("enemy" + type + ".png", type != 2 ? variant : variant + 3);
						// Each 24-pixel column gives one frame. The second half holds mirrored
						// copies of the first half, so a 96-pixel sheet yields 4 + 4 frames. Index
						// 1 is never loaded.
						enemyFrames[type] = new PixelSprite[(enemySheet.width / 24) * 2];
						for (int i = 0; i < enemyFrames[type].length; i++)
						{
							if (i < enemyFrames[type].length >> 1)
							{
								enemyFrames[type][i] = new PixelSprite(enemySheet, i * 24, 0, 24, 24);
							}
							else
							{
								enemyFrames[type][i] = new PixelSprite(enemyFrames[type][i - enemyFrames[type].length / 2], DirectGraphics.FLIP_HORIZONTAL);
							}
						}

					}
				}

				PixelSprite portraits = new PixelSprite("portraits.png");
				portraitFrames = new PixelSprite[1];
				portraitFrames[0] = new PixelSprite(portraits, 0, 0, portraits.height, portraits.height);
			}
			else
			{
				gameIcon = Image.createImage("/gameicon.png");
				if (stageCode == -3)
				{
					int heroHeight = 24;
					usjackFrames = new PixelSprite[24];
					PixelSprite heroSheet = new PixelSprite("usjack.png", PixelSprite.shuffleTable.length - 1);
					for (int i = 0; i < usjackFrames.length; i++)
					{
						// Runs once, when the loop reaches the first derived slot. Slots 2 to 6
						// are overwritten from frames already sliced, so the derived second half
						// copies this remapped order. The order of the assignments matters: slot 3
						// takes the original frame 5 before slot 5 becomes frame 9, and slot 4
						// takes frame 6 before slot 6 becomes frame 10.
						if (i == usjackFrames.length >> 1 && stageCode == -3)
						{
							usjackFrames[2] = usjackFrames[0];
							usjackFrames[3] = usjackFrames[5];
							usjackFrames[4] = usjackFrames[6];
							usjackFrames[5] = usjackFrames[9];
							usjackFrames[6] = usjackFrames[10];
						}
						if (i < usjackFrames.length >> 1)
						{
							usjackFrames[i] = new PixelSprite(heroSheet, i * 24, 0, 24, heroHeight);
						}
						else
						{
							usjackFrames[i] = new PixelSprite(usjackFrames[i - usjackFrames.length / 2], DirectGraphics.FLIP_HORIZONTAL);
						}
					}

				}
				PixelSprite cakuSheet = new PixelSprite("caku.png");
				int cakuHeight = 30;
				cakuFrames = new PixelSprite[(cakuSheet.width / 24) * 2];
				for (int i = 0; i < cakuFrames.length; i++)
				{
					if (i < cakuFrames.length >> 1)
					{
						cakuFrames[i] = new PixelSprite(cakuSheet, i * 24, 0, 24, cakuHeight);
					}
					else
					{
						cakuFrames[i] = new PixelSprite(cakuFrames[i - cakuFrames.length / 2], DirectGraphics.FLIP_HORIZONTAL);
					}
				}

				portraitFrames = new PixelSprite[2];
				PixelSprite portraits = new PixelSprite("portraits.png");
				portraitFrames[0] = new PixelSprite(portraits, 0, 0, portraits.height, portraits.height);
				portraitFrames[1] = new PixelSprite(portraits, portraits.height, 0, portraits.height, portraits.height);
				enemyFrames = new PixelSprite[4][];
				evilFrames = new PixelSprite[2];
				evilFrames[0] = new PixelSprite("qevilthing.png");
				evilFrames[1] = new PixelSprite(evilFrames[0], DirectGraphics.FLIP_HORIZONTAL);
				PixelSprite fireSheet = new PixelSprite("qfire.png");
				fireFrames = new PixelSprite[6];
				for (int i = 0; i < fireFrames.length; i++)
				{
					fireFrames[i] = new PixelSprite(fireSheet, i * 8, 0, 8, fireSheet.height);
				}

			}
			enemyFrames[3] = new PixelSprite[6];
			PixelSprite batSheet = new PixelSprite("renemybat.png");
			for (int i = 0; i < enemyFrames[3].length; i++)
			{
				if (i < enemyFrames[3].length >> 1)
				{
					enemyFrames[3][i] = new PixelSprite(batSheet, i * 9, 0, 9, batSheet.height);
				}
				else
				{
					enemyFrames[3][i] = new PixelSprite(enemyFrames[3][i - enemyFrames[3].length / 2], DirectGraphics.FLIP_HORIZONTAL);
				}
			}

			PixelSprite explosionSheet = new PixelSprite("rexplosion.png");
			explosionFrames = new PixelSprite[4];
			for (int i = 0; i < explosionFrames.length; i++)
			{
				explosionFrames[i] = new PixelSprite(explosionSheet, i * 16, 0, 16, explosionSheet.height);
			}

			if (!bossMode)
			{
				goBanner = new PixelSprite("sgo.png");
			}
		}
		// 13 glyphs, each 6x7: indices 0 to 9 are digits, 10 is 'x', 11 is '+', and 12 is drawn on
		// its own at the bottom-left of the screen.
		digitFrames = new PixelSprite[13];
		PixelSprite glyphSheet = new PixelSprite("sschars.png");
		for (int i = 0; i < digitFrames.length; i++)
		{
			digitFrames[i] = new PixelSprite(glyphSheet, i * 6, 0, 6, 7);
		}

		/**
		 * The hit combo label
		**/
		hitComboImage = new PixelSprite("sthitcombo.png");

		// Loaded in boss stages too: the HUD's bomb count and the 1-up label draw from them.
		powerupFrames = new PixelSprite[5];
		powerupFrames[0] = new PixelSprite("tpowerup0.png");
		powerupFrames[1] = new PixelSprite("tpowerup1.png");
		powerupFrames[2] = new PixelSprite("ttarrows.png");
		powerupFrames[3] = new PixelSprite("tz1up.png");
		powerupFrames[4] = new PixelSprite("coin.png");
		PixelSprite hitSheet = new PixelSprite("uhit.png");
		hitFrames = new PixelSprite[3];
		for (int i = 0; i < hitFrames.length; i++)
		{
			hitFrames[i] = new PixelSprite(hitSheet, i * 12, 0, 12, 12);
		}


		// Borrowed from MainScreen before caches are cleared and resource1.pak is loaded.
		playerFrames = MainScreen.frames;
		Engine.clearCaches();
		/**
		 * Loads next resource .pak
		 * For player and level specific entities sprite
		**/
		Engine.loadPak("/resource1.pak");

		characterPortrait = new PixelSprite("utportrait.png");

		if (!bossMode)
		{
			rockFrames = new PixelSprite[2];
			PixelSprite rockSheet = new PixelSprite("vvrock.png");
			for (int i = 0; i < rockFrames.length; i++)
			{
				rockFrames[i] = new PixelSprite(rockSheet, i * rockSheet.height, 0, rockSheet.height, rockSheet.height);
			}

		}

		shadowImage = new PixelSprite("vwshadow.png");
		smallShadowImage = new PixelSprite("vwsmall_shadow.png");
		shrubFrames = new PixelSprite[1];
		PixelSprite shrubImage = new PixelSprite("vxshrubs.png");
		// Each variant takes a different crop of the shrub sheet. Any other variant leaves
		// shrubFrames[0] null.
		switch (variant)
		{
		case 0:
			shrubFrames[0] = new PixelSprite(shrubImage, 0, 13, 16, 9);
			break;
		case 1:
			shrubFrames[0] = new PixelSprite(shrubImage, 0, 0, 16, 13);
			break;
		case 2:
			shrubFrames[0] = new PixelSprite(shrubImage, 0, 22, 16, 10);
			break;
		}

		/**
		 * The player slash effect
		**/
		slashFrames = new PixelSprite[4];
		PixelSprite slashSheet = new PixelSprite("w1slash.png");
		slashFrames[0] = new PixelSprite(slashSheet, 0, 0, 20, 21);
		slashFrames[1] = new PixelSprite(slashFrames[0], DirectGraphics.FLIP_HORIZONTAL);
		slashFrames[2] = new PixelSprite(slashSheet, 20, 0, 20, 21);
		slashFrames[3] = new PixelSprite(slashFrames[2], DirectGraphics.FLIP_HORIZONTAL);

		if (!bossMode)
		{
			wavaseFrames = new PixelSprite[1];
			wavaseFrames[0] = new PixelSprite("wavase.png");
			splashFrames = new PixelSprite[2];
			PixelSprite splashSheet = new PixelSprite("wbatersplash.png");
			for (int i = 0; i < splashFrames.length; i++)
			{
				splashFrames[i] = new PixelSprite(splashSheet, i * splashSheet.height, 0, splashSheet.height, splashSheet.height);
			}

			shrapnelFrames = new PixelSprite[3];
			PixelSprite shrapnelSheet = new PixelSprite("wcshrapnel.png");
			for (int i = 0; i < shrapnelFrames.length; i++)
			{
				shrapnelFrames[i] = new PixelSprite(shrapnelSheet, i * 5, 0, 5, 6);
			}

		}

		if (timeAttack)
		{
			timerIcon = new PixelSprite("wctime.png");
		}
	}

	/**
	 * Loads level tilemap and game world configuration
	**/
	public void loadLevel(int stage) throws Exception
	{

		Engine.inputBits = 0;
		Player.bonusScore = 0;
		backgroundColor = GameWorld.backgroundColors[variant];
		// Time-attack and boss stages share z.map.
		String mapName = "z" + stageCode + ".map";
		stageTitle = GameWorld.stageNames[GameWorld.stageIndex];
		if (!timeAttack && !bossMode)
		{
			if(variant == 2 && GameWorld.stageIndex >= 12)
				rocksEnabled = true;
		}
		else
		{
			if (timeAttack)
				rocksEnabled = true;
			mapName = "z.map";
		}
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(Engine.readFile(mapName)));

		Engine.releaseMap();
		Engine.clearCaches();
		// Map layout: int width, int height, then width columns of height bytes each (tileMap is
		// indexed [x][y]). An int count of values follows, then an int count of spawn records:
		// byte type, short x, short y, plus a per-type payload.
		mapWidth = stream.readInt();
		mapHeight = stream.readInt();
		mapPixelWidth = mapWidth * tileWidth;
		mapPixelHeight = mapHeight * tileHeight;
		viewLeft = 0;
		viewRight = mapPixelWidth;
		viewTop = 0;
		viewBottom = mapPixelHeight;
		tileMap = new byte[mapWidth][mapHeight];
		for (int x = 0; x < mapWidth; x++)
		{
			stream.readFully(tileMap[x]);
		}

		// Every tile of value 3 spawns a pickup 7 and 4 pixels into its cell.
		if (pickupFrames != null)
		{
			for (int x = 0; x < tileMap.length; x++)
			{
				for (int y = 0; y < tileMap[0].length; y++)
				{
					if (tileMap[x][y] == 3)
					{
						new GameObject(this, pickupFrames, 0, x * tileWidth + 7, y * tileHeight + 4, 7);
					}
				}
			}

		}
		/**
		 * Defines the collision behavior of tiles
		 * flags that determine a tile blocks movement or is empty
		**/
		tileRules = new byte[tileFrames.length][4];
		// Column 0 is a vertical draw offset added in drawTiles, so tiles 6 to 8 are drawn 6
		// pixels lower. Column 1 is read by probeTile as the blocking kind (1 solid, 2 and 3
		// diagonal halves). Columns 2 and 3 give the direction-dependent results 2/3 and the
		// result 4.
		tileRules[6][0] = 6;
		tileRules[6][1] = 1;
		tileRules[7][0] = 6;
		tileRules[7][1] = 1;
		tileRules[8][0] = 6;
		tileRules[8][1] = 1;
		tileRules[1][1] = 2;
		tileRules[2][1] = 3;
		tileRules[1][2] = 1;
		tileRules[2][2] = 2;
		tileRules[3][3] = 2;
		tileRules[4][3] = 2;
		tileRules[5][3] = 1;
		int valueCount = stream.readInt();
		int[] params = new int[valueCount];
		for (int i = 0; i < valueCount; i++)
		{
			params[i] = stream.readInt();
		}

		player = new Player(this, playerFrames, 10);
		int count = stream.readInt();
		for (int j = 0; j < count; j++)
		{
			byte spawnType = stream.readByte();
			short x = stream.readShort();
			short y = stream.readShort();
			// Payload per type: 0, 1 and 2 carry one short, 3 carries five shorts, and 4 carries
			// none. Other type bytes are read with no payload.
			switch (spawnType)
			{
			case 0: // Player spawn '0'
				/**
				 * Creating the character player
				**/
				player.posX = x;
				player.posY = y;
				// Positions are mirrored in 10-bit fixed point (times 1024). For example, x = 100
				// gives 102400.
				player.xFixed = x << 10;
				player.yFixed = y << 10;
				player.tickCount = stream.readShort();
				mainHero = player;
				current.queueAdd(player);
				break;

			case 1: //  Bird Spawn '1'
				/**
				 * For  bird enemy
				**/
				GameObject bird = new GameObject(this, birdFrames, 101, x, y, 1);
				// Altitude falls between -20 and -49, and heightFixed holds the same value in
				// 10-bit fixed point.
				bird.altitude = -(Math.abs(GameObject.random.nextInt()) % 30 + 20);
				bird.heightFixed = bird.altitude << 10;
				bird.state = stream.readShort();
				// State 1 starts the bird moving in the opposite direction.
				if (bird.state == 1)
				{
					bird.velX = -bird.velX;
				}
				current.queueAdd(bird);
				break;

			case 2: // Enemy Spawn '2'
				/**
				 * For land based enemies
				**/
				GameObject enemy = new GameObject(this, wavaseFrames, 11, x, y, 2);
				enemy.value = stream.readShort();
				// Land enemies are parked in parkedSprites, and releaseParked releases them once the
				// camera's right edge passes them.
				park(enemy);
				break;

			case 3: //  Enemy Spawner '3'
				spawnerCount++;
				ObjectList spawner = new ObjectList(this, wavaseFrames, 1000, x, y, 0);
				spawner.maxCount = stream.readShort();
				spawner.count = stream.readShort();
				spawner.wave = stream.readShort();
				spawner.pattern = stream.readShort();
				spawner.callIndex = stream.readShort();
				break;

			case 4:  // Shrub Spawn '4'
				GameObject bush = new GameObject(this, shrubFrames, 10, x, y, 8);
				park(bush);
				break;

			default:
				break;
			}

		}

		if(bossMode)
		{
			// For stage codes -1, -2 and -3 this gives 4, 5 and 6, the values the switch on
			// boss.type below handles.
			int bossType = 4 + Math.abs(stageCode + 1);
			int x = mapPixelWidth / 2;
			// The boss starts centred horizontally, halfway down the area below the top three tile
			// rows. For a 320-pixel map: 320 - 96 = 224, then 112 + 96 = 208.
			int y = mapPixelHeight - tileHeight * 3;
			y = (y / 2) + tileHeight * 3;
			boss = new Enemy(this, current.cakuFrames, 10, x, y, bossType);
			queueAdd(boss);
			switch(boss.type)
			{
			case 4:
				queueMessage(GameMidlet.getText(72));
				ObjectList guards = new ObjectList(this, wavaseFrames, 1000, boss.posX, boss.posY, 0);
				guards.maxCount = 0;
				// This spawner's count is in effect unbounded.
				guards.count = Integer.MAX_VALUE;
				guards.wave = 1;
				guards.pattern = 5;
				guards.callIndex = 0;
				break;
			case 5:
				queueMessage(GameMidlet.getText(71));
				break;
			case 6:
				queueMessage(GameMidlet.getText(73));
				break;
			}
		}
		// Snaps the camera straight to its target for the first frame.
		updateCamera(mainHero, true);
		/**
		 * -1 until the level actually starts
		**/
		startTime = -1L;
		releaseParked();
		syncSprites();
	}

	/**
	 * Added to activeSprites at the end of the next unpaused update.
	 */
	public void queueAdd(GameObject object)
	{
		pendingAdds.add(object);

	}

	/**
	 * Removed from activeSprites at the end of the next unpaused update.
	 */
	public void queueRemoval(GameObject object)
	{
		pendingRemovals.add(object);

	}

	/**
	 * Releases the references held by the world
	 */
	public void releaseResources()
	{
		// Static lists are replaced so the next world starts with none of this world's objects.
		boss = null;
		activeSprites = null;
		activeGroup = null;
		enemyFrames = null;
		current = null;
		GameObject.world = null;
		Engine.objects = new ObjectList();
		MainScreen.sprites = new ObjectList();
		MainScreen.addedSprites = new ObjectList();
		MainScreen.removedSprites = new ObjectList();
	}

	public static void drawDigits(Graphics graphics, PixelSprite[] glyphs, String text, int x, int y, int anchor)
	{
		int glyph = 0;
		int offsetX = 0;
		int length = text.length();
// The anchor takes Graphics' HCENTER, RIGHT, BOTTOM and VCENTER. For "123" with 6-pixel glyphs
// and RIGHT, drawing starts 18 pixels left of x.
if ((anchor & Graphics.HCENTER) != 0)
{
	offsetX = -(length * glyphs[0].width >> 1);
}
if ((anchor & Graphics.RIGHT) != 0)
{
	offsetX = -(length * glyphs[0].width);
}
if ((anchor & Graphics.BOTTOM) != 0)
{
	y -= glyphs[0].height;
}
if ((anchor & Graphics.VCENTER) != 0)
{
	y -= glyphs[0].height >> 1;
}
for (int i = 0; i < length; i++)
        {
	glyph = 0;
	char c = text.charAt(i);
	// Glyph index: digits map to 0 to 9, 'x' to 10 and '+' to 11.
	if (c == 'x')
	{
		glyph = 10;
	}
	else if (c == '+')
	{
		glyph = 11;
	}
	else
	{
		glyph = c - 48;
	}
	if (glyph >= 0)
	{
		glyphs[glyph].draw(graphics, x + offsetX, y);
	}
	offsetX += glyphs[glyph].width;
}
	}

	public void destroyLeftBehind()
	{
		int count = Engine.objects.count;
for (int i = 0; i < count; i++)
        {
	GameObject object = Engine.objects.sprites[i];
	// Objects whose right edge is left of leftEdge are destroyed, except type 1 objects and
	// enemies.
	if ((object.posX + object.drawOffsetX + object.frameWidth < leftEdge) && object.type != 1 && !(object instanceof Enemy))
	{
		object.destroy();
	}
}


	}

	public void releaseParked()
	{
		// Releases parked enemies only on ticks where reachX has advanced since update last stored
		// lastReachX. Its start value of -1 lets the first call run.
		if (reachX > lastReachX)
		{
for (int i = 0; i < parkedSprites.count; i++)
                {
	GameObject object = parkedSprites.sprites[i];
	if (object.posX + object.drawOffsetX < reachX)
	{
		MainScreen.addedSprites.add(object);
		current.queueAdd(object);
		parkedSprites.remove(object);
		// Stepping the index back rechecks the same slot after a removal.
		i--;
	}
}

		}
	}

	public void park(GameObject object)
	{
		MainScreen.addedSprites.remove(object);
		parkedSprites.add(object);
	}

	public void completeStage()
	{
		PixelSprite.stopSound(10);
		PixelSprite.playSound(7, false);
		// Finishing the last stage ends the game as a victory. No bonus is applied, and no
		// stage-complete screen is shown.
		if (stageIndex == GameWorld.stageNames.length - 1)
		{
			gameOver = true;
			victory = true;
			gameOverTime = Engine.time;
			return;
		}
Engine.inputBits = 0;
stageComplete = true;
stageEndTime = Engine.time;
for (int i = 0; i < MainScreen.sprites.count; i++)
{
	GameObject object = MainScreen.sprites.sprites[i];
	if (!(object instanceof Player))
	{
		GameObject hitEffect = new GameObject(this, current.hitFrames, 1000, object.posX, object.posY + 1, 4);
		hitEffect.altitude = object.altitude;
		hitEffect.heightFixed = hitEffect.altitude << 10;
		object.destroy();
	}
}

if (player.attackCount != 0)
{
	// With 10-bit fixed point, 1024000 stands for 1000, so the ratio is stageHits * 1000 /
	// attackCount / 10. For example, 30 over 60 gives 500 / 10 = 50 and a bonus of 50 * 200 =
	// 10000. With zero attacks, hitBonus keeps its previous value.
	hitRatio = Engine.fixedMul(1024000, Engine.fixedDiv(stageHits * 10 << 10, player.attackCount * 10 << 10)) >> 10;
	hitRatio /= 10;
	hitBonus = 200 * hitRatio;
}
if (!timeAttack)
{
	Player.score += hitBonus;
}
	}

	public void prepareMessage()
	{
		scrollLine = 0;
		if (messageQueue.size() <= 0)
		{
			// An empty queue in boss mode with boss health at 20 or less finishes the stage.
			if (bossMode && boss.health <= 20)
			{
				completeStage();
			}
			return;
		}
		String text = (String) messageQueue.elementAt(0);
		// Queued entries have the form "K,text": the first character is the message kind and the
		// text starts at index 2. Kind 0 draws the page in the top bar beside portrait 0; any
		// other kind draws it in the bottom bar.
		messageKind = Integer.parseInt(text.substring(0, 1));
		text = text.substring(2, text.length());
		byte padding = 2;
		wrappedLines = Engine.wrapText(text, (Engine.screenWidth - portraitFrames[0].width) - padding * 2, Engine.font);
		// The page height is the portrait height minus 2 pixels of padding at top and bottom,
		// divided by the font height.
		linesPerPage = (portraitFrames[0].height - padding * 2) / Engine.font.getHeight();
		scrollLine = 0;
		lineCount = wrappedLines.length;
	}

	public String getGroupCall(int index)
	{
		switch (index)
		{
		case 1:
			return GameMidlet.getText(77);
		case 2:
			return GameMidlet.getText(78);
		case 3:
			return GameMidlet.getText(79);
		case 4:
			return GameMidlet.getText(80);
		case 5:
			return GameMidlet.getText(81);
		case 6:
			return GameMidlet.getText(82);
		default:
			return "";
		}
	}

	public void queueMessage(String message)
	{
		Engine.inputBits = 0;
		// When the messages option is off, the message is not queued. In boss mode,
		// prepareMessage still runs so an empty queue can end the stage.
		if (!Engine.options[Engine.messagesOption])
		{
			if (bossMode)
			{
				prepareMessage();
			}
			return;
		}

		String separator = GameMidlet.getText(70);
		int start = 0;
		// Each piece before a separator (text 70) is queued as its own message, and text after the
		// last separator is not queued, so callers end messages with one. start moves only one
		// character past each match, so the separator is expected to be one character long.
		for (int end = message.indexOf(separator); end != -1; end = message.indexOf(separator, start))
		{
			messageQueue.addElement(message.substring(start, end));
			start = end + 1;
		}

		prepareMessage();


	}
	/**
	 * Scroll the current message
	**/
	public void scrollMessage()
	{
		// Advances one page. Past the last line, the message is dropped and the next one is
		// prepared.
		scrollLine += linesPerPage;
		if (scrollLine >= lineCount)
		{
			messageQueue.removeElementAt(0);
			prepareMessage();
		}


	}

	public void update()
	{
		tick++;
		if (!Engine.cheatMode && (Engine.inputBits & 0x8000) != 0)
		{
			cheatCounter++;
			// The cheat needs more than 500 consecutive ticks with bit 0x8000 held; any other tick
			// resets the count.
			if (cheatCounter > 500)
			{
				cheatCounter = 0;
				queueMessage("0,Why did the chicken cross the road?%0,To enable the chicken mode..%0,Unlitmited everything ..%");
				Engine.cheatMode = true;
			}
		}
		else
		{
			cheatCounter = 0;
		}
		if (Engine.cheatMode)
		{
			player.health = 9;
			player.energy = 18;
			Player.bombCount = 9;
		}
		// Repaint first so paint shows the nextStagePending text before the world is torn down and
		// rebuilt.
		if (nextStagePending)
		{
			MainScreen.engine.repaint();
			MainScreen.engine.serviceRepaints();
			nextStagePending = false;
			releaseResources();
			MainScreen.engine.screen = new MainScreen(true);
			return;
		}
		// Input is ignored for 500 ms after completion, the same delay paint uses before showing
		// the continue prompt.
		if (stageComplete && Engine.time - stageEndTime >= 500L && Engine.inputBits != 0)
		{
			Engine.inputBits = 0;
			stageIndex++;
			nextStagePending = true;
			return;
		}
		if ((Engine.inputBits & 0x80) != 0)
		{
			Engine.inputBits = 0;
			hudVisible = !hudVisible;
		}
		else if ((Engine.inputBits & 0x40) != 0)
		{
			Engine.inputBits = 0;
			MainScreen.engine.display.setCurrent(Engine.gameMenu);
		}
		if (!inIntro && (Engine.inputBits & 0x1000) != 0)
		{
			Engine.inputBits = 0;
			Engine.paused = !Engine.paused;
		}
		if ((Engine.inputBits & 0x10000) != 0)
		{
			Engine.inputBits = 0;
			hudVisible = !hudVisible;
		}
		// The score is checked against the table once, 1500 ms after the game ends.
		if (!highScoreSaved && gameOver && Engine.time - gameOverTime >= 1500L)
		{
			highScoreSaved = true;
			int rank = MainScreen.engine.rankFor("", Player.score, false);
			if (rank != -1)
			{
				MainScreen.engine.recordScore(rank, Player.score);
			}
		}
		if (bossMode && boss != null && !stageComplete)
		{
			if (beatenMessage != 0 && Engine.time - beatenTime >= 1000L)
			{
				if (beatenMessage == 1)
				{
					queueMessage(GameMidlet.getText(74));
				}
				else if (beatenMessage == 2)
				{
					queueMessage(GameMidlet.getText(75));
				}
				beatenMessage = 0;
			}
			boolean beaten = false;
			// Boss types 4 and 5 vanish at health 10 or less, and other types at 0 or less. The
			// follow-up message is queued 1000 ms later.
			if (boss.visible && (boss.type == 4 || boss.type == 5))
			{
				if (boss.health <= 10)
				{
					boss.visible = false;
					beatenTime = Engine.time;
					beatenMessage = 1;
					beaten = true;
				}
			}
			else if (boss.visible && boss.health <= 0)
			{
				beatenTime = Engine.time;
				boss.visible = false;
				beatenMessage = 2;
				beaten = true;
			}
			if (beaten)
			{
				for (int i = 0; i < 25; i++)
				{
					// delay is a random value from 0 to i and is stored in value.
					int delay = Math.abs(GameObject.random.nextInt() % (i + 1));
					GameObject explosion = new GameObject(this, current.explosionFrames, 10, boss.posX + GameObject.random.nextInt() % (boss.frameWidth + 4), boss.posY + GameObject.random.nextInt() % (boss.hitHeight + 4), 12);
					explosion.value = delay;
				}

			}
		}
		// cameraX is at most 0, so this checks whether the right screen edge has reached the map's
		// end. It only applies to normal stages with no active group.
		if (!timeAttack && !bossMode && !stageComplete && activeGroup == null && Math.abs(cameraX) + Engine.screenWidth >= mapPixelWidth)
		{
			completeStage();
		}
		if (!Engine.paused && !inIntro)
		{
			// The first unpaused tick stamps startTime and enters the stage intro pause. Resuming
			// from the intro stamps startTime again, so the 60-second time-attack clock starts at the
			// key press.
			if (!inIntro && startTime == -1L)
			{
				startTime = Engine.time;
				inIntro = true;
			}
			if (shaking)
			{
				// A shake lasts a single tick, with offsets from -3 to 3.
				shakeX = GameObject.random.nextInt() % 4;
				shakeY = GameObject.random.nextInt() % 4;
				current.shaking = false;
			}
			else
			{
				shakeX = 0;
				shakeY = 0;
			}
			if (messageQueue.size() > 0)
			{
				if ((Engine.inputBits & 0x20) != 0)
				{
					Engine.inputBits = 0;
					scrollMessage();
				} else
				if ((Engine.inputBits & 0x8000) != 0)
				{
					Engine.inputBits = 0;
					messageQueue = new Vector();
					if (bossMode && boss.health <= 20)
					{
						completeStage();
					}
				}
			}
			if (timeAttack)
			{
				// abs(nextInt() % 100) is above 97 only for 98 and 99, so a powerup appears on
				// roughly 2 ticks in 100. value 1 or 2 selects frame 0 or 1.
				if (!stageComplete && !gameOver && Math.abs(GameObject.random.nextInt() % 100) > 97)
				{
					GameObject powerup = new GameObject(this, current.powerupFrames, 10, mapPixelWidth / 2 + GameObject.random.nextInt() % (mapPixelWidth / 2), (mapPixelHeight - tileHeight * 3) / 2 + tileHeight * 3 + 10 + (GameObject.random.nextInt() % ((mapPixelHeight - tileHeight * 3) / 2) - 10), 5);
					powerup.value = Math.abs(GameObject.random.nextInt() % 2) + 1;
					powerup.frame = powerup.value - 1;
				}
				// 60 seconds minus elapsed time, in whole seconds, never below 0. For example,
				// after 12500 ms this gives 47.
				timeLeft = (int)((60000L - (Engine.time - startTime)) / 1000L);
				timeLeft = Math.max(0, timeLeft);
				if (timeLeft == 0 && !stageComplete && !gameOver)
				{
					completeStage();
					syncSprites();
					return;
				}
			}
			if (!timeAttack)
			{
				// Normal stages reset the interval to 4000 ms every tick. In time attack it starts
				// at 2000 ms and shrinks by 50 ms per rock, down to 700 ms.
				spawnInterval = 4000L;
			}
			/**
			 * Periodically drop rocks
			**/
			if (!stageComplete && !gameOver && rocksEnabled && Engine.time - lastSpawnTime >= spawnInterval - Math.abs(GameObject.random.nextInt() % 200))
			{
				int rockX = (current.player.posX - current.tileWidth * 2);
				if (timeAttack)
				{
					spawnInterval -= 50L;
					spawnInterval = Math.max(700L, spawnInterval);
					rockX = Math.abs(GameObject.random.nextInt() % mapPixelWidth);
				}
				// Rock x is kept between 0 and two tiles short of the map's right end.
				int x = Math.max(0, rockX);
				x = Math.min(mapPixelWidth - tileWidth * 2, x);
				lastSpawnTime = Engine.time;
				GameObject rock = new GameObject(this, current.rockFrames, 5, x, 0, 13);
				current.queueAdd(rock);
			}
			if (activeGroup != null && attackerCount > activeGroup.maxAttackers)
			{
				Enemy first = (Enemy)activeGroup.liveEnemies.sprites[0];
				if (first.onScreen)
				{
					first.activate();
				}
			}
			attackerCount = 0;
			frameCounter++;
			// The count is read once, so entries appended during the loop are not updated until
			// the next tick.
			int count = MainScreen.sprites.count;
			// Sprites only update while no message is pending, apart from the first frame
			if((frameCounter == 1) || (current.messageQueue.size() == 0))
			   {
			for (int i = 0; i < count; i++)
			{
				GameObject sprite = MainScreen.sprites.sprites[i];
				sprite.update(sprite.getInput());
			}
			   }
			if (displayedScore < Player.score)
			{
				// The HUD score climbs about 191 to 209 per tick and never overshoots
				// Player.score.
				displayedScore += GameObject.random.nextInt() % 10 + 200;
				displayedScore = Math.min(Player.score, displayedScore);
			}
			if (showEnergyHint && Engine.time - energyHintTime >= 1200L)
			{
				showEnergyHint = false;
			}
			if (showHealthHint && Engine.time - healthHintTime >= 1200L)
			{
				showHealthHint = false;
			}
			updateCamera(mainHero, false);
			releaseParked();
			lastReachX = reachX;
			syncSprites();
			// Removals are applied before additions, so an object queued both ways in one tick
			// stays in activeSprites.
			for (int i = 0; i < pendingRemovals.count; i++)
			{
				activeSprites.remove(pendingRemovals.sprites[i]);
			}

			pendingRemovals.clear();
			for (int i = 0; i < pendingAdds.count; i++)
			{
				activeSprites.add(pendingAdds.sprites[i]);
			}

			pendingAdds.clear();
			if (activeGroup != null)
			{
				// Inside an active group, the view is limited to the group's span around its centre.
				viewLeft = Math.max(0, activeGroup.posX - (activeGroup.spanWidth >> 1));
				viewRight = activeGroup.posX + (activeGroup.spanWidth >> 1);
			}
			else
			{
				viewLeft = leftEdge;
				viewRight = mapPixelWidth;
			}
			sortByDepth();
			MainScreen.engine.repaint();
			MainScreen.engine.serviceRepaints();
			return;
		}
		if (inIntro && Engine.inputBits != 0)
		{
			Engine.inputBits = 0;
			inIntro = false;
			startTime = Engine.time;
			PixelSprite.playSound(10, true);
		}
		if (MainScreen.engine.isShown())
		{
			MainScreen.engine.repaint();
			MainScreen.engine.serviceRepaints();
		}
		return;


	}

	public void sortByDepth()
	{
		sortedSprites.clear();
		int i = 0;
		for (int j = Engine.objects.count; i < j; i++)
		{
			currentSprite = Engine.objects.sprites[i];
			int k;
// Inserts before the first entry with a greater posY, so entries with equal posY keep their order.
// The result is sorted by ascending posY.
for (k = 0; k < sortedSprites.count; k++)
        {
	compareSprite = sortedSprites.sprites[k];
	if (currentSprite.posY < compareSprite.posY)
	{
		sortedSprites.insert(currentSprite, k);
		break;
	}
}

			if (k >= sortedSprites.count)
			{
				sortedSprites.add(currentSprite);
			}
		}

		sortedSprites.copyTo(Engine.objects);



	}

	/**
	 * Checks collision for player and unit
	**/
	public int scanCollision(GameObject object, int fromX, int toX, int velX, int y)
	{
	if (activeGroup != null)
	{
		return 0;
	}
	// Probes x from min(fromX, toX) up to but not including max(fromX, toX) at y. The extra x++ means
	// only every other pixel column is tested. It returns 1 or -1 on the first direction hit and 0
	// if none.
	int start = Math.min(fromX, toX);
	int end = Math.max(fromX, toX);
	for (int x = start; x < end; x++)
	{
		switch (probeTile(object, x, y, 1, velX, 0, -1))
		{
		case 2:
			return 1;
		case 3:
			return -1;
		}
		x++;
	}

	return 0;
	}

	/**
	 * Returns 1 for blocked and 0 for free. It returns 4 when column 3 of the tile rule matches.
	 * Only when vertSpeed is not 0, it returns 2 or 3 from column 2, depending on the sign of velX.
	 * cellX and cellY are the pixel offsets inside the 32x32 cell, and the diagonal tests split the
	 * cell along cellX == cellY.
	 */
	public int probeTile(GameObject object, int x, int y, int height, int velX, int velY, int vertSpeed)
	{
		int column = x / tileWidth;
		int row = y / tileHeight;
		int cellX = x % tileWidth;
		int cellY = y % tileHeight;
		int slide = player.slideAmount;
		if (x <= 0 || x >= mapPixelWidth)
		{
			return 1;
		}
		// Points left of or at x 0, right of the map, or on the bottom slideAmount rows count as
		// solid.
		if (column < 0 || column >= mapWidth || row < 0 || row >= mapHeight - slide)
		{
			return 1;
		}
		byte tile = tileMap[column][row];
		byte tileAbove = tileMap[column][Math.max(0, row - 1)];
		if (vertSpeed == 0)
		{
			// Tile -1 is solid. The top 7 pixels of a cell are also solid when the tile above is
			// -1 or fully blocking.
			if (tile == -1 || (cellY <= 6) && (tileAbove == -1 || tileAbove >= 0 && tileRules[tileAbove][1] == 1))
			{
				return 1;
			}
			switch (tileRules[tile][1])
			{
			case 1:
				return 1;
			case 2:
				if (cellX <= cellY)
				{
					return 1;
				}
				break;
			case 3:
				if (cellX >= cellY)
				{
					return 1;
				}
				break;
			}
			switch (tileRules[tile][3])
			{
			case 1:
				if (cellX <= cellY)
				{
					return 4;
				}
				break;
			case 2:
				if (cellX >= cellY)
				{
					return 4;
				}
				break;
			}
		}
		else
		{
			if (tile == -1)
			{
				return 0;
			}
			if (activeGroup != null)
			{
				return 0;
			}
			switch (tileRules[tile][3])
			{
			case 1:
				if (cellX <= cellY)
				{
					return 4;
				}
				break;
			case 2:
				if (cellX >= cellY)
				{
					return 4;
				}
				break;
			}
			switch (tileRules[tile][2])
			{
			case 1:
				if (cellX <= cellY)
				{
					if (velX > 0)
					{
						return 2;
					}
					if (velX < 0)
					{
						return 3;
					}
				}
				break;

			case 2:
				if (cellX >= cellY)
				{
					if (velX > 0)
					{
						return 2;
					}
					if (velX < 0)
					{
						return 3;
					}
				}
				break;
			}
			return 0;
		}
		return 0;
	}

	private void drawTiles(Graphics g)
	{
		// One strip more than fit, since the first starts up to a strip's width left of the screen.
		int strips = Engine.screenWidth / backgroundStrip.width + 2;
		// The background scrolls at half the camera speed and repeats across the screen width.
		int stripX = (cameraX >> 1) % backgroundStrip.width;
		int stripY = Math.min(0, cameraY / 2 + 10);
		for (int i = 0; i < strips; i++)
		{
			backgroundStrip.draw(g, stripX + i * backgroundStrip.width, stripY + tileOffsetY);
		}

		int extraColumn = 0;
		int extraRow = 0;
		// An extra column or row is drawn when the viewport is not a whole number of tiles.
		if (viewportWidth % tileWidth != 0)
		{
			extraColumn = 1;
		}
		if (viewportHeight % tileHeight != 0)
		{
			extraRow = 1;
		}
		int firstColumn = Math.max(0, -cameraX / tileWidth);
		int firstRow = Math.max(0, -cameraY / tileWidth);
		int lastColumn = Math.min(mapWidth - 1, firstColumn + (viewportWidth / tileWidth) + extraColumn);
		int lastRow = Math.min(mapHeight - 1, firstRow + (viewportHeight / tileHeight) + extraRow);
		int startX = cameraX % tileWidth + tileOffsetX;
		int y = cameraY % tileHeight + tileOffsetY + (lastRow - firstRow) * tileHeight;
		// Rows are drawn from the bottom row upward, so each row is painted over the row below it.
		for (int row = lastRow; row >= firstRow; row--)
		{
			int x = startX;
			for (int column = firstColumn; column <= lastColumn; column++)
			{
				byte tile = tileMap[column][row];
				if (tile >= 0 && tile < tileFrames.length)
				{
					tileFrames[tile].draw(g, x + shakeX, y + tileRules[tile][0] + shakeY);
				}
				x += tileWidth;
			}

			y -= tileHeight;
		}

	}

	public void updateCamera(GameObject target, boolean snap)
	{
	// cameraX is the negated scroll offset. It is at most 0 and is clamped so the view stays
	// within viewLeft to viewRight. With a 176-pixel viewport, player at x 300 and viewRight 640:
	// 88 - 300 = -212, which stays between -464 and 0.
	targetCameraX = Math.min(0, Math.max(viewportWidth - viewRight, Math.min(-viewLeft, (viewportWidth >> 1) - target.posX)));
	if (player.blocked)
	{
		// While blocked, altitude is included so the camera follows the drawn height. The lower
		// clamp leaves out the bottom slideAmount rows.
		targetCameraY = Math.max(viewportHeight - (mapPixelHeight - player.slideAmount * tileHeight), Math.min(0, (viewportHeight >> 1) - target.posY - target.drawOffsetY - target.altitude - (target.frameHeight >> 1)));
	}
	else
	{
		targetCameraY = Math.max(viewportHeight - (mapPixelHeight - player.slideAmount * tileHeight), Math.min(0, (viewportHeight >> 1) - target.posY - target.drawOffsetY - (target.frameHeight >> 1)));
	}
	if (snap)
	{
		cameraX = targetCameraX;
		cameraY = targetCameraY;
	}
	else
	{
		int step = 4;
		if (cameraX < targetCameraX)
		{
			cameraX += step;
			cameraX = Math.min(targetCameraX, cameraX);
		}
		else if (cameraX > targetCameraX)
		{
			cameraX -= step;
			cameraX = Math.max(targetCameraX, cameraX);
		}
		if (cameraY < targetCameraY)
		{
			cameraY += step;
			cameraY = Math.min(targetCameraY, cameraY);
		}
		else if (cameraY > targetCameraY)
		{
			cameraY -= step;
			cameraY = Math.max(targetCameraY, cameraY);
		}
	}
	// reachX only grows. It is the furthest right screen edge reached, plus 10 pixels, in world
	// coordinates.
	reachX = Math.max(reachX, -cameraX + (Engine.screenWidth + 10));

	}

	public void drawHud(Graphics graphics)
	{
	if (topPanel != null)
	{
		// Undoes paint's downward translate so the panels sit at the screen's top and bottom. It
		// is restored before the boss's health bar is drawn.
		graphics.translate(0, -panelHeight);
		topPanel.draw(graphics, 0, 0);
		bottomPanel.draw(graphics, 0, Engine.screenHeight - bottomPanel.height);
	}
	int x = 1;
	int y = 1;
	if (Engine.screenHeight < 100)
	{
		y = x = 0;
	}
	if (Engine.screenWidth == 176)
	{
		y = (Engine.screenHeight - bottomPanel.height) + 10;
	}
	// For 2500 ms after lastLifeTime the portrait is hidden on even frames, so it blinks.
	if (Engine.time - player.lastLifeTime > 2500L || frameCounter % 2 != 0)
	{
		characterPortrait.draw(graphics, x, y);
	}
	int barX = x + (characterPortrait.width + 1);
	int barY = y + 5;
	int barWidth = 27;
	int barHeight = 4;
	if (showEnergyHint || showHealthHint)
	{
		// Steps the colour toward blinkTarget by 40. On arrival the target swaps between black and
		// white.
		blinkColor = Engine.stepColor(blinkTarget, blinkColor, Graphics.BOTTOM | Graphics.RIGHT);
		if (blinkColor == blinkTarget)
		{
			if (blinkColor == 0)
			{
				blinkTarget = 0xffffff;
			}
			else if (blinkColor == 0xffffff)
			{
				blinkTarget = 0;
			}
		}
	}

	graphics.setColor(0);
	graphics.fillRect(barX, barY, barWidth, barHeight);
	graphics.setColor(0x0265cb);
	// 18432 is 18 in 10-bit fixed point, the energy the cheat refills to, so 18 fills all 27
	// pixels. An energy of 9 fills 13 pixels. The health bar below uses 9216, which is 9.
	graphics.fillRect(barX, barY, Math.max(0, Engine.fixedMul(barWidth << 10, Engine.fixedDiv(player.energy << 10, 18432)) >> 10), barHeight);
	if (showEnergyHint)
	{
		graphics.setColor(blinkColor);
		graphics.drawRect(barX, barY, barWidth, barHeight);
	}
	barY += barHeight + 2;
	graphics.setColor(0);
	graphics.fillRect(barX, barY, barWidth, barHeight);
	graphics.setColor(0xdf0024);
	graphics.fillRect(barX, barY, Math.max(0, Engine.fixedMul(barWidth << 10, Engine.fixedDiv(player.health << 10, 9216)) >> 10), barHeight);
	if (showHealthHint)
	{
		graphics.setColor(blinkColor);
		graphics.drawRect(barX, barY, barWidth, barHeight);
	}
	barY += barHeight + 2;
	if (Engine.screenHeight < 100)
	{
		drawDigits(graphics, digitFrames, "" + Math.max(Player.lives, 0), x + (characterPortrait.width + 2), y + (characterPortrait.height + 1), Graphics.BOTTOM | Graphics.RIGHT);
	}
	else
	{
		drawDigits(graphics, digitFrames, "x" + Math.max(Player.lives, 0), barX, barY, Graphics.TOP | Graphics.LEFT);
	}
	String score = "" + displayedScore;
	// Pads the score to seven digits; for example, 4521 becomes "0004521".
	if (score.length() < "0000000".length())
	{
		score = "0000000".substring(0, "0000000".length() - score.length()) + score;
	}
	int scoreRight = 3;
	int scoreTop = 1;
	if (Engine.screenWidth == 176)
	{
		scoreRight = 12;
		scoreTop = 16;
	}
	drawDigits(graphics, digitFrames, score, Engine.screenWidth - scoreRight, y + scoreTop, Graphics.TOP | Graphics.RIGHT);
	if (Player.bombCount > 0)
	{
		int bombX = (Engine.screenWidth - powerupFrames[2].width) - 15;
		int bombY = y + 10;
		powerupFrames[2].draw(graphics, bombX, bombY);
		drawDigits(graphics, digitFrames, "x" + Player.bombCount, bombX + powerupFrames[2].width, bombY + (powerupFrames[2].height >> 1), Graphics.VCENTER | Graphics.LEFT);
	}
	if (player.hitCombo > 1)
	{
		int comboY = y + (characterPortrait.height + 2);
		if (Engine.screenHeight < 100)
		{
			comboY = viewportHeight - hitComboImage.height;
		}
		drawDigits(graphics, digitFrames, "" + player.hitCombo, x, comboY, Graphics.TOP | Graphics.LEFT);
		hitComboImage.draw(graphics, 1 + x + ("" + player.hitCombo).length() * (digitFrames[0].width), comboY);
	}
	graphics.translate(0, panelHeight);
	if (boss != null && !stageComplete && !inIntro && messageQueue.size() < 1)
	{
		int margin = 2;
		int iconX = (Engine.screenWidth - margin) - gameIcon.getWidth();
		int iconY = (viewportHeight - margin) - gameIcon.getHeight();
		graphics.drawImage(gameIcon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
		int healthHeight = 6;
		int healthX = 6;
		int healthY = iconY + (gameIcon.getHeight() >> 1) - (healthHeight >> 1);
		int healthWidth = ((Engine.screenWidth - margin * 2) - gameIcon.getWidth()) - healthX;
		graphics.setColor(0);
		graphics.fillRect(healthX, healthY, healthWidth, healthHeight);
		graphics.setColor(0xdf0024);
		graphics.fillRect(healthX, healthY, Math.max(0, Engine.fixedMul(healthWidth << 10, Engine.fixedDiv(boss.health << 10, boss.maxHealth << 10)) >> 10), healthHeight);
	}
	}

	public void showLocked()
	{
	}

	public void endGame()
	{
	Engine.gameMenu.removeCommand(MainScreen.engine.resumeCommand);
	gameOver = true;
	gameOverTime = Engine.time;

	}

	// Message bar with the speaker portraits
	public void drawMessageBar(Graphics graphics)
	{
	int barHeight = portraitFrames[0].height;
	int x = 0;
	int y = 0;
	int width = Engine.screenWidth;
	PixelSprite.setColor(graphics, -1728053248);
	graphics.fillRect(0, y, width, barHeight);
	portraitFrames[0].draw(graphics, x, y);
	x = width - portraitFrames[0].width;
	y = viewportHeight - barHeight;
	if (portraitFrames.length > 1)
	{
		graphics.fillRect(0, y, width, barHeight);
		portraitFrames[1].draw(graphics, x, y);
	}
	x = 0;
	y = 0;
	x += portraitFrames[0].width + 2;
	if (messageKind == 0)
	{
		graphics.setClip(0, y, width, barHeight);
		drawMessageLines(graphics, x, y + 2);
		// The clip is reset in translated coordinates, hence the -panelHeight.
		graphics.setClip(0, -panelHeight, Engine.screenWidth, Engine.screenHeight);
	}
	else
	{
		graphics.setClip(0, viewportHeight - barHeight, width, barHeight);
		drawMessageLines(graphics, 2, viewportHeight - barHeight + 2);
		graphics.setClip(0, -panelHeight, Engine.screenWidth, Engine.screenHeight);
	}
	graphics.setFont(Engine.font);
	graphics.setColor(0);
	// Each label is drawn black and one pixel offset, then white, to give it a shadow.
	graphics.drawString(GameMidlet.formatText(23, new String[] {
		"5"
	}), Engine.screenWidth - 1, y + barHeight + 2, Graphics.TOP | Graphics.RIGHT);
	graphics.drawString(GameMidlet.formatText(24, new String[] {
		"0"
	}), 2, y + barHeight + 2, Graphics.TOP | Graphics.LEFT);
	graphics.setColor(0xffffff);
	graphics.drawString(GameMidlet.formatText(23, new String[] {
		"5"
	}), Engine.screenWidth - 2, y + barHeight + 2 - 1, Graphics.TOP | Graphics.RIGHT);
	graphics.drawString(GameMidlet.formatText(24, new String[] {
		"0"
	}), 1, y + barHeight + 2 - 1, Graphics.TOP | Graphics.LEFT);
	}

	// Lines of the current message page
	public void drawMessageLines(Graphics g, int x, int y)

	{
	g.setColor(0xffffff);
	g.setFont(Engine.font);
	// Draws at most one page, starting at scrollLine, with lines spaced one pixel past the font
	// height.
	int end = Math.min(scrollLine + linesPerPage, lineCount);
	for (int line = scrollLine; line < end; line++)
	{
		g.drawString(wrappedLines[line], x, y, Graphics.TOP | Graphics.LEFT);
		y += Engine.font.getHeight() + 1;
	}

	}

	public void paint(Graphics graphics)
	{
	if(victory)
       {
		graphics.setColor(0x851b10);
		graphics.setFont(Engine.font);
		graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
		int focusx = Engine.screenWidth - playerFrames[11].width >> 1;
		int focusy = Engine.screenHeight - 8 >> 1;
		playerFrames[11].draw(graphics, focusx, focusy - playerFrames[11].height);
		int expFrame = (tick / 2) % explosionFrames.length;
		explosionFrames[expFrame].draw(graphics, focusx - explosionFrames[expFrame].width,
				focusy - explosionFrames[expFrame].height);
		explosionFrames[expFrame].draw(graphics, focusx + playerFrames[11].width,
				focusy - explosionFrames[expFrame].height);
		focusx = Engine.screenWidth >> 1;
		focusy += 4;
		for (int i = 0; i < 2; i++) {
			// i = 0 gives black drawn one pixel offset, then i = 1 gives white on top.
			graphics.setColor((0xffffff * i));
			graphics.drawString(GameMidlet.getText(54), (focusx + (1 - i)), (focusy + (1 - i)), Graphics.HCENTER | Graphics.TOP);
		}
		return;
       }
	graphics.translate(0, panelHeight);
       graphics.setColor(backgroundColor);
       graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
       if(nextStagePending)
       {
       graphics.setColor(0xffffff);
       graphics.setFont(Engine.font);
       graphics.drawString(GameMidlet.getText(3), Engine.screenWidth >> 1, (viewportHeight >> 1) - (Engine.font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
       return;
       }
       drawTiles(graphics);
       MainScreen.engine.drawSprites(graphics, cameraX + shakeX, cameraY + shakeY + tileOffsetY);
       if(messageQueue.size() > 0 && !inIntro && frameCounter > 2)
       {
			drawMessageBar(graphics);
       }
       else if (topPanel == null)
		{
			digitFrames[12].draw(graphics, 0, viewportHeight - digitFrames[12].height);
			if (hudVisible && !stageComplete && !gameOver)
			{
				drawHud(graphics);
			}

       }
	   if(topPanel != null)
		{
			drawHud(graphics);
			digitFrames[12].draw(graphics, 0, (Engine.screenHeight - panelHeight) - digitFrames[12].height);
		}
       // Blinking go banner
       if(activeGroup == null && ((frameCounter & 1) != 0) && !Engine.paused && !inIntro && !timeAttack && !bossMode && messageQueue.size() == 0 && !stageComplete && !gameOver)
	   {
	    goBanner.draw(graphics, Engine.screenWidth - goBanner.width - 2, viewportHeight - goBanner.height - 2);
	   }
       if(timeAttack && !inIntro && !Engine.paused  && !stageComplete && !gameOver)
       {
       int margin = 1;
	int x = margin;
	int y = (viewportHeight - timerIcon.height) - margin;
	timerIcon.draw(graphics, x, y);
	x += timerIcon.width + margin;
	drawDigits(graphics, digitFrames, "" + timeLeft, x, y, Graphics.TOP | Graphics.LEFT);
       }
	if (gameOver)
	{
		graphics.setFont(Engine.font);
		graphics.setColor(0);
		graphics.drawString(GameMidlet.getText(46), (Engine.screenWidth >> 1) + 1, (viewportHeight >> 1) - (Engine.font.getHeight() >> 1) + 1, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(0xffffff);
		graphics.drawString(GameMidlet.getText(46), Engine.screenWidth >> 1, (viewportHeight >> 1) - (Engine.font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
		return;
	}
       if(stageComplete)
       {
       int lines = 4;
int centerY = viewportHeight >> 1;
int spacing = 3;
int lineHeight = Engine.font.getHeight() + spacing;
int blockHeight = lines * lineHeight;
int y = centerY - (blockHeight >> 1);
graphics.setFont(Engine.font);
int centerX = Engine.screenWidth >> 1;
int padding = 5;
if(Engine.screenHeight < 100)
{
	padding = 20;
}
PixelSprite.setColor(graphics, -1728053248);
graphics.fillRect(0, y - padding, Engine.screenWidth, blockHeight + padding * 2 - spacing);
graphics.setColor(0xffffff);
graphics.drawLine(0, y - padding, Engine.screenWidth, y - padding);
graphics.drawLine(0, (y - padding) + (blockHeight + padding * 2 - spacing), Engine.screenWidth, (y - padding) + (blockHeight + padding * 2 - spacing));
for(int i = 0; i < 2; i++)
{
	graphics.setColor((0xffffff * i));
	graphics.drawString(GameMidlet.formatText(45, new String[] {
		"" + (GameWorld.stageIndex + 1)
	}), centerX + (1 - i), y + (1 - i), Graphics.TOP | Graphics.HCENTER);
}

y += lineHeight;
String text = "";
if(Engine.screenWidth > 100)
{
	text = text + GameMidlet.getText(47);
}
text = text + GameMidlet.formatText(48, new String[] {
	"" + stageHits, "" + player.attackCount
});
for(int i = 0; i < 2; i++)
{
	graphics.setColor((0xffffff * i));
	graphics.drawString(text, centerX + (1 - i), y + (1 - i), Graphics.TOP | Graphics.HCENTER);
}

y += lineHeight;
text = GameMidlet.formatText(49, new String[] {
	"" + hitRatio, "200", "" + hitBonus
});
for(int i = 0; i < 2; i++)
{
	graphics.setColor((0xffffff * i));
	graphics.drawString(text, centerX + (1 - i), y + (1 - i), Graphics.TOP | Graphics.HCENTER);
}

y += lineHeight;
for(int i = 0; i < 2; i++)
{
	graphics.setColor((0xffffff * i));
	graphics.drawString(GameMidlet.formatText(50, new String[] {
		"" + Player.score
	}), centerX + (1 - i), y + (1 - i), Graphics.TOP | Graphics.HCENTER);
}

if(Engine.time - stageEndTime >= 500L)
{
	int promptY = viewportHeight - 1;
	for(int i = 0; i < 2; i++)
	{
		graphics.setColor((0xffffff * i));
		graphics.drawString(GameMidlet.getText(53), centerX + (1 - i), promptY + (1 - i), Graphics.BOTTOM | Graphics.HCENTER);
	}

}
return;
       }
       if(Engine.paused)
       {
       	graphics.setFont(Engine.font);
			graphics.setColor(0);
			graphics.drawString(GameMidlet.getText(4), (Engine.screenWidth >> 1) + 1, (viewportHeight >> 1) - (Engine.font.getHeight() >> 1) + 1, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(0xffffff);
				graphics.drawString(GameMidlet.getText(4), Engine.screenWidth >> 1, (viewportHeight >> 1) - (Engine.font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
       }
       else if(inIntro)
       	{
       	graphics.setFont(Engine.font);
String intro = GameMidlet.getText(21);
int spacing = 3;
int y = (viewportHeight >> 1) - (Engine.font.getHeight() >> 1) - (Engine.font.getHeight() >> 1) - spacing;
graphics.setColor(0);
graphics.drawString(intro, (Engine.screenWidth >> 1) + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
graphics.setColor(0xffffff);
graphics.drawString(intro, Engine.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
y += Engine.font.getHeight() + spacing * 2;
graphics.setColor(0);
graphics.drawString(stageTitle, (Engine.screenWidth >> 1) + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
graphics.setColor(0xffffff);
graphics.drawString(stageTitle, Engine.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
y = viewportHeight - Engine.font.getHeight() - 2;
for(int i = 0; i < 2; i++)
{
	graphics.setColor((0xffffff * i));
	graphics.drawString(GameMidlet.getText(53), (Engine.screenWidth >> 1) + (1 - i), y + (1 - i), Graphics.TOP | Graphics.HCENTER);
}

return;
       	}

	}

}
