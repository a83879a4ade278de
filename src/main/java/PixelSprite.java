/*
 * Holds images as 16-bit 4444 ARGB pixel arrays and draws them with Nokia DirectGraphics. It also
 * wraps static sound playback and vibration, each gated by Engine.options. A sprite comes from one
 * of three sources: a resource image that shufflePalette can recolour before decoding, a rectangle
 * of another sprite, or another sprite plus a draw-time manipulation that shares its pixel array.
 * shufflePalette calls crc32Update to recompute the stored checksum over the bytes it rewrites.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PixelSprite{
  public short width;
  public short height;
  public short pixels[];
  public int manipulation = 0, format = DirectGraphics.TYPE_USHORT_4444_ARGB;
  
  public static Sound sounds[];
  
  public static void loadSounds(){
	try{
	  // Sound i is read from the resource named by its index, 0 to 7; the first failure stops
	  // loading and is ignored.
	  sounds = new Sound[8];
	  for(int i=0;i<sounds.length;i++){
		sounds[i] = new Sound(Engine.readResource("" + i), Sound.FORMAT_TONE);
	  }
	}
	catch(Exception e){}
  }
  
  public static void playSound(int which, boolean loop){
	try{
	  // Passing 0 to play requests looping, and 1 plays once.
	  int loopCount = loop ? 0 : 1;
	  // Sound 0 is gated by options[0] and all others by options[1]; negative indices skip both
	  // and fall to the range check.
	  if(which == 0 && !Engine.options[0]){
		return;
	  }
	  else if(which > 0 && !Engine.options[1]){
		return;
	  }
	  if(which < 0 || which >= sounds.length){
		return;
	  }
	  sounds[which].play(loopCount);
	}catch(Throwable t){}
  }
  
  public static void stopSound(int which){
	try{
	  if(which < 0 || which >= sounds.length){
		return;
	  }
	  sounds[which].stop();
	}catch(Throwable t){}
  }
  
  public static void vibrate(){
	try{
	  if(Engine.options[2]){
		DeviceControl.startVibra(50, 500);
	  }
	}catch(Throwable t){}
  }
  
  /**
   * Copies a w by h region starting at (x, y), one row per arraycopy; the region must lie inside
   * original, or arraycopy throws.
   */
  public PixelSprite(PixelSprite original, int x, int y, int w, int h){
	this.width = (short) w;
	this.height = (short) h;
	this.pixels = new short[w*h];
	
	for(int i=0;i<h;i++){
	  System.arraycopy(original.pixels, (i+y)*original.width+x, this.pixels, i*w, w);
	}
  }
  
  /**
   * Shares the pixel array rather than copying it; the manipulation is applied by drawPixels at
   * draw time.
   */
  public PixelSprite(PixelSprite original, int manipulation){
	this.pixels = original.pixels;
	this.manipulation = manipulation;
	this.width = original.width;
	this.height = original.height;
  }
  
  public PixelSprite(String filename) throws Exception{
	this(filename, -1);
  }
  
  /**
   * A palette of -1 skips recolouring. The bytes are decoded into an Image only so its pixels can
   * be read back as 4444 ARGB shorts.
   */
  public PixelSprite(String filename, int palette) throws Exception{
	byte data[] = Engine.readResource(filename);
	if(palette != -1){
	  shufflePalette(data, palette);
	}
	Image temp = DirectUtils.createImage(data, 0, data.length);
	data = null;
	width = (short) temp.getWidth();
	height = (short) temp.getHeight();
	DirectGraphics dg = DirectUtils.getDirectGraphics(temp.getGraphics());
	pixels = new short[width*height];
	dg.getPixels(pixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
	temp = null;
  }
  
  // Permutes the colour bytes of the chunk at offset 33 and rewrites its CRC.
  public static void shufflePalette(byte data[], int palette){
	try{
	  int offset = 33;
	  int size = 0;
	  // Big-endian count of colour bytes; the four bytes after it enter the CRC before the colour
	  // data.
	  size |= (data[offset+0] & 0xff) << 24;
	  size |= (data[offset+1] & 0xff) << 16;
	  size |= (data[offset+2] & 0xff) << 8;
	  size |= data[offset+3] & 0xff;
	  offset += 4;
	  int crc=~0x0;
	  for(int i=0;i<4;i++){
		crc = crc32Update(data[offset+i], crc);
	  }
	  offset += 4;
	  // Wraps modulo the table size, so any non-negative value selects a row.
	  palette %= shuffleTable.length;
	  for(int i=offset;i<offset+size;i += 3){
		int r = data[i]&0xff;
		int g = data[i+1]&0xff;
		int b = data[i+2]&0xff;
		
		// Each byte is taken from the offset that the row names within the triple; row {2, 1, 0}
		// turns (10, 20, 30) into (30, 20, 10).
		byte r2 = data[i+shuffleTable[palette][0]];
		byte g2 = data[i+shuffleTable[palette][1]];
		byte b2 = data[i+shuffleTable[palette][2]];
		data[i] = r2;
		data[i+1] = g2;
		data[i+2] = b2;
		
		// The last row keeps bytes in place and then tests the original r and b. A triple with b >
		// r becomes (255, 34, 34); (100, 50, 40) has r above 68, so it is inverted to (155, 205,
		// 215).
		if(palette == shuffleTable.length-1){
		  if(b > r){
			data[i]=(byte)255;
			data[i+1]=(byte)34;
			data[i+2]=(byte)34;
		  }
		  else if(r>68){
			data[i] = (byte)(255-data[i]);
			data[i+1] = (byte)(255-data[i+1]);
			data[i+2] = (byte)(255-data[i+2]);
		  }
		}
		// The CRC covers the rewritten bytes, and its complement is stored big-endian right after
		// the data; an exception anywhere silently abandons the rest.
		crc = crc32Update(data[i], crc);
		crc = crc32Update(data[i+1], crc);
		crc = crc32Update(data[i+2], crc);
	  }
	  
	  crc = ~crc;
	  int finalOffset = offset+size;
	  data[finalOffset] = (byte) (crc >> 24);
	  data[finalOffset+1] = (byte) (crc >> 16);
	  data[finalOffset+2] = (byte) (crc >> 8);
	  data[finalOffset+3] = (byte) crc;
	}catch(Exception e){}
  }
  
  /**
   * Processes one byte of the standard reflected CRC-32 bit by bit; callers seed with ~0 and
   * complement the final value.
   */
  public static int crc32Update(byte input, int crc){
	crc = crc ^ (input & 0xff);
	for(int i = 0; i < 8; i++) {
	  if((crc & 1)!=0){
		crc = (crc >>> 1) ^ (0xEDB88320);
	  }
	  else{
		crc = (crc >>> 1);
	  }
	}
	return crc;
  }
  
  public static void setColor(Graphics g, int color){
	DirectGraphics dg = DirectUtils.getDirectGraphics(g);
	dg.setARGBColor(color);
  }
  
  public void draw(Graphics g, int x, int y){
	// Skips sprites that lie wholly off screen; a sprite at exactly x == screenWidth still reaches
	// drawPixels.
	if(x <= -width || x > Engine.screenWidth || y <= -height || y > Engine.screenHeight){
	  return;
	}
	DirectGraphics dg = DirectUtils.getDirectGraphics(g);
	dg.drawPixels(pixels, true, 0, width, x, y, width, height, manipulation, format);
  }
  
  public static final byte shuffleTable[][] = {
	{ 2, 1, 0 }, { 0, 1, 2 }, { 1, 0, 2 }, { 0, 1, 2 }, { 1, 2, 0 }, { 0, 2, 2 }, { 2, 0, 2 },
	{ 0, 0, 0 }, { 1, 1, 1 }, { 2, 2, 2 }, { 0, 0, 0 }, { 0, 1, 2 },
  };
  
}
