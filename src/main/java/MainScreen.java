/*
 * Drives two pre-game phases from one class. With splashMode set, it shows a branding image, then
 * a splash picture with blinking prompt text, and then a growing-circle transition. Otherwise it
 * acts as a loading screen: it builds the hero frames and then swaps in a GameWorld from a
 * background thread. update advances the state once per call and repaints at once, and paint reads
 * tick, transitionTime, blinkOn and loadStep to choose what to draw. The static sprite queues are
 * applied in batches by syncSprites.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class MainScreen implements Runnable{
  public int tick;
  /**
   * Counted in update calls; the branding image shows for the first 40 ticks.
   */
  public int splashDuration = 2*20;
  public int transitionTime, transitionSpeed = 4;
  public boolean blinkOn = true;
  public static Engine engine;
  
  public static ObjectList sprites = new ObjectList();
  public static ObjectList idleSprites = new ObjectList();
  public static ObjectList removedSprites = new ObjectList();
  public static ObjectList addedSprites = new ObjectList();
  
  /**
   * Static, so the 24 frames are built once and reused by later loading screens.
   */
  public static PixelSprite frames[];
  public int loadStep;
  
  public static MainScreen instance;
  
  public PixelSprite splashImage,brandImage;
  
  public boolean splashMode;
  
  public MainScreen(){
  }
  
  public MainScreen(int splash){
	splashMode = true;
	instance = this;
	// Any exception while loading is ignored, and the looping sound 0 still starts.
	try{
	  Engine.loadPak("/resource1.pak");
	  PixelSprite.loadSounds();
	  splashImage = new PixelSprite("splash.png");
	  brandImage = new PixelSprite("brand0.png");
	  Engine.init();
	}catch(Exception e){}
	PixelSprite.playSound(0, true);
  }
  
  public MainScreen(boolean startGame){
	engine.repaint();
	engine.serviceRepaints();
  }
  
  public void update(){
	if(splashMode){
	  // Moves to the menu only after the branding period, with no transition running and a splash
	  // pending; clearing splashPending makes this fire once.
	  if(transitionTime == 0 && Engine.splashPending != 0 && tick > splashDuration){
		Engine.splashPending = 0;
		engine.display.setCurrent(Engine.menu);
	  }
	  if(transitionTime > 0){
		// Speed starts at 4 and rises by 1 every sixth tick, so the circle speeds up; on a
		// 176-pixel-wide screen the switch comes once transitionTime exceeds 352.
		transitionTime += transitionSpeed;
		if(tick % 6 == 0){
		  transitionSpeed++;
		}
		if(transitionTime > Engine.screenWidth<<1){
		  instance = null;
		  Engine.paused = false;
		  engine.screen = new MainScreen(true);
		}
	  }
	  tick++;
	  // The prompt is on for 3 updates, then off for 3.
	  if(tick % 3 == 0){
		blinkOn = ! blinkOn;
	  }
	  engine.repaint();
	  engine.serviceRepaints();
	  return;
	}
	
	if(loadStep == 0 && frames == null){
	  try{
		Engine.loadPak("/resource0.pak");
		frames = new PixelSprite[24];
		PixelSprite heroSheet = new PixelSprite("usjack.png", -1);
		for(int i=0;i<frames.length;i++){
		  // The first 12 frames are 24x24 cells cut left to right from the sheet's top row; the
		  // mirrored second half shares their pixel arrays.
		  if(i < frames.length >> 1){
			frames[i] = new PixelSprite(heroSheet, i*24, 0, 24, 24);
		  }
		  else{
			// second half: mirrored copies of the first half
			frames[i] = new PixelSprite(frames[i-frames.length/2], DirectGraphics.FLIP_HORIZONTAL);
		  }
		}
		heroSheet = null;
	  }catch(Exception e){}
	}
	else if(loadStep == 1){
	  // Builds GameWorld on its own thread so that update keeps animating the loading screen.
	  new Thread(this).start();
	}
	
	// Rises on every call, so each step branch runs once and only one thread is started.
	loadStep++;
	
	engine.repaint();
	engine.serviceRepaints();
  }
  
  public void run(){
	// Raises the saved unlocked level by one when the stage about to start lies beyond it.
	if(GameWorld.stageIndex+1 > Engine.level){
	  Engine.level++;
	  Engine.storage.save("level", Engine.level, true);
	}
	engine.screen = new GameWorld();
  }
  
  public void paint(Graphics g){
	
	if(splashMode){
	  
	  if(tick < splashDuration){
		g.setColor(0xffffff);
		g.fillRect(0,0,Engine.screenWidth,Engine.screenHeight);
		// Shift binds more loosely than subtraction, so this is (screen - image) >> 1, which
		// centres the image.
		brandImage.draw(g, Engine.screenWidth-brandImage.width >> 1, Engine.screenHeight-brandImage.height >> 1);
	  }
	  else if(transitionTime > 10){
		// A semi-transparent black circle of diameter transitionTime, centred on the screen.
		PixelSprite.setColor(g, 0x22000000);
		g.fillArc(Engine.screenWidth-transitionTime >> 1, Engine.screenHeight-transitionTime >> 1, transitionTime, transitionTime, 0, 360);
	  }
	  else{
	  g.setColor(0x8c1f14);
	  g.fillRect(0,0,Engine.screenWidth,Engine.screenHeight);
	  splashImage.draw(g, Engine.screenWidth-splashImage.width >> 1, Engine.screenHeight-splashImage.height >> 1);
	  int y = Engine.screenHeight-Engine.font.getHeight()-2;
	  int x = Engine.screenWidth >> 1;
	  
	  if(blinkOn){
		g.setFont(Engine.font);
		// black shadow first, then white text
		for(int i=0;i<2;i++){
		  // Pass i=0 draws black one pixel right and down as a shadow; pass i=1 draws white at the
		  // exact spot.
		  g.setColor(0xffffff*i);
		  g.drawString(GameMidlet.getText(53),x+(1-i),y+(1-i),Graphics.TOP | Graphics.HCENTER);
		}
	  }
	  }
	  
	  return;
	}
	
	g.setColor(0);
	g.fillRect(0,0,Engine.screenWidth,Engine.screenHeight);
	g.setColor(0xffffff);
	g.setFont(Engine.font);
	int y = (Engine.screenHeight >> 1)+2;
	g.drawString(GameMidlet.getText(3),Engine.screenWidth >> 1,y,Graphics.TOP | Graphics.HCENTER);
	// Cycles row 4 of Player.frameTable with loadStep; frames[3] only supplies the 24x24 size used
	// for centring.
	if(loadStep > 0 && frames != null){
	  frames[Player.frameTable[4][loadStep%Player.frameTable[4].length]].draw(g, Engine.screenWidth-frames[3].width >> 1, y-4-frames[3].height);
	}
	
  }
  
  /**
   * Idle objects leave sprites only, removed ones also leave Engine.objects, and added ones are
   * inserted and spawned. Adds come last, so an object queued for both removal and addition ends
   * up present.
   */
  public void syncSprites(){
	int i;
	for(i=0;i<idleSprites.count;i++){
	  GameObject next = idleSprites.get(i);
	  sprites.remove(next);
	}
	idleSprites.clear();
	for(i=0;i<removedSprites.count;i++){
	  GameObject next = removedSprites.get(i);
	  sprites.remove(next);
	  Engine.objects.remove(next);
	}
	removedSprites.clear();
	for(i=0;i<addedSprites.count;i++){
	  GameObject next = addedSprites.get(i);
	  sprites.add(next);
	  engine.spawn(next);
	}
	addedSprites.clear();
  }
}
