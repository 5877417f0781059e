package com.ixtatec.fastfurious63d;

import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends BaseScreen implements Runnable
{
   private long lastFrameTime;
  private boolean initialized;
  static int screenWidth;
  static int screenHeight;
  boolean paused;
  private boolean dirty;
  
  private boolean hidden;
  private boolean finished2;
  int level;
  private boolean loading;  
  private Thread gameThread;
  boolean active3;
  boolean soundOn;
  int flags;
  int lives;
  int cameraOffset;
  BitmapFont hudLayer2;
  BitmapFont backSprites;
  BitmapFont bgImage;
  BitmapFont fontLarge;
  BitmapFont carSprite;
  BitmapFont activePanel;
  BitmapFont carSelectScreen;
  BitmapFont fontDebug;
  BitmapFont carNode;
  BitmapFont cameraNode;
  private int pressedKeys;
  private int releasedKeys;
  private HudRenderer audioManager;
  LanguageText cameraRig;
  private IntroScreen effectManager;
  MeshLoader hud;
  MenuScreen audio;
  AchievementTracker timer;
  PopupQueue overlay;
  EffectSystem animator;
  GameCanvas owner;
  short[] shortBuffer;
  private int[] colorData;
  byte[][] chunkData = new byte[24][];
  int levelIndex;
  int[] trackData;
  // read cursor into the current chunk
  private int entityCount;
  private int[] anchorPos;
  private int[] anchorRot;
  int distance;
  Transform cameraTransform;
  byte[] soundData;
  byte [] musicData;
  ProfileStore cacheState;
  RaceState config;
  public static boolean debugMode = false;
  private Handler audioPlayer = null;
  public static FastFurious63D midlet;
  private boolean initialized2;

  /**
   * Loads the blob first, then moves the cursor to the start stored in trackData[chunkId]. The low
   * 16 bits of trackData[chunkId + 1] index the entry whose high 16 bits are the returned size.
   * Any exception returns -1; if it comes before the cursor is set, the cursor keeps its old
   * value.
   */
  final int getPageOffset(int chunkId)
  {
    try
    {
      loadBlob(chunkId);
      short offset = (short)(owner.trackData[chunkId + 1] & 0xFFFF);
      short size = (short)(owner.trackData[offset] >> 16);
      this.entityCount = owner.trackData[chunkId];
      return size;
    }
    catch (Exception e) {
    }
    return -1;
  }

  final void selectPage(int chunkId)
  {
    releaseBlob(chunkId);
  }

  /**
   * Reads two bytes little-endian at the cursor and advances it by 2; bytes 0x34 then 0x12 give
   * 0x1234.
   */
  final short readShort(int chunkId)
  {
    int v1 = this.chunkData[chunkId][this.entityCount];
    int v2 = this.chunkData[chunkId][(this.entityCount + 1)];
    if (v1 < 0)
    {
      v1 += 256;
    }
    if (v2 < 0)
    {
      v2 += 256;
    }
    this.entityCount += 2;
    return (short)((v1 & 0xFF) | (v2 & 0xFF) << 8);
  }

  /**
   * Returns the byte as 0..255, so -1 comes back as 255, and advances the cursor by one.
   */
  final char readUnsignedByte(int chunkId)
  {
    byte b = this.chunkData[chunkId][this.entityCount];
    this.entityCount += 1;
    char c = 0;
    if (b < 0)
    {
      c = (char)(b + 256);
    } else {
      c = (char)b;
    }
    return c;
  }

  /**
   * Four bytes little-endian through owner's cursor, so owner must already be set. Bytes 01 00 00
   * 80 give 0x80000001, a negative int.
   */
  final int readInt2(int chunkId)
  {
    char i1 = owner.readUnsignedByte(chunkId);
    char i2 = owner.readUnsignedByte(chunkId);
    char i3 = owner.readUnsignedByte(chunkId);
    char i4 = owner.readUnsignedByte(chunkId);
    return i4 << 24 | i3 << 16 | i2 << 8 | i1;
  }

  
  final boolean isDemoMode()
  {
      // True only when the property is exactly "Y"; a missing property gives false.
      if(midlet.getAppProperty("UNITYDEMOMODE")!=null && midlet.getAppProperty("UNITYDEMOMODE").equals("Y")) {
          return true;
      } else {
          return false;
      }
  }
  public GameCanvas(FastFurious63D app)
  {
    midlet = app;
    debugAssert(isDoubleBuffered(),
    		"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\thegamej2me.hpp",
    	    194,
    	    owner);
    this.loading = false;
    // The read helpers and getPageOffset reach data through owner, so reads only work after this
    // assignment.
    owner = this;
  }
  public final synchronized void showNotify()
  {
    this.active3 = true;
    this.dirty = true;
  }
  public final synchronized void hideNotify()
  {

    this.audioPlayer.pause();
    this.hidden = true;
    this.finished2 = true;
  }
  /**
   * Does nothing unless initialized, so a second call is harmless. saveSettings runs before
   * cacheState and config are cleared. Each helper's release call comes before its field is
   * nulled.
   */
  public final synchronized void releaseResources2()
  {
	if(initialized) {
		if ((this.timer != null) && (this.timer.enabled)) {
			AchievementTracker  t = this.timer;
		
			t.counts = null;
			for (int i = 0; i < 24; i++) {
				t.slots[i] = null;
    		}
			t.slots = null;
		
			this.timer.enabled = false;
		}
		this.timer = null;
		if (this.overlay != null) {
			this.overlay.release();
		}
		this.overlay = null;
		releaseResources();
		saveSettings();
    
    	releaseSprite(600);
    	releaseSprite(596);
    	releaseSprite(592);
    	releaseSprite(588);
    	releaseSprite(104);
    	releaseSprite(420);
    	releaseSprite(416);
    	releaseSprite(348);
    	releaseSprite(344);
    	releaseSprite(340);
    	releaseSprite(6);
    	releaseSprite(2);
    	releaseSprite(356);
    	releaseSprite(388);
    	
    	this.hudLayer2.unload();
    	this.backSprites.unload();
    	this.bgImage.unload();
    	this.fontLarge.unload();
    	this.carSprite.unload();
    	
    	this.hudLayer2 = null;
    	this.backSprites = null;
    	this.bgImage = null;
    	this.fontLarge = null;
    	this.carSprite = null;   	

    	this.activePanel = null;
    	this.carSelectScreen = null;
    	this.fontDebug = null;
    	this.carNode = null;
    	this.cameraNode = null;
    	
    	this.owner.cameraRig.releaseStrings();
    	this.owner.anchorPos = null;
    	this.owner.anchorRot = null;
    	if (this.cacheState.levelTimes != null) 
    		this.cacheState.levelTimes = null;
    	if (this.cacheState.levelScores != null) {
    		this.cacheState.levelScores = null;
    	}
    	if (this.cacheState.levelStars != null) {
    		this.cacheState.levelStars = null;
    	}
    	if (this.cacheState.medals != null) {
    		this.cacheState.medals = null;
    	}
    	if (this.cacheState.achievements != null) {
    		this.cacheState.achievements = null;
    	}
    	this.cacheState = null;
    	this.config = null;
    	this.audioManager = null;
    	this.cameraRig = null;
    	this.effectManager = null;
    	this.cameraTransform = null;
    	this.owner.audio.releaseMenus();
    	this.owner.hud.release();    
    	this.trackData = null;
    	this.initialized = false;
    	this.animator = null;
    	this.audio = null;
    	this.hud = null;
    	this.shortBuffer = null;
    	this.colorData = null;
    }
    
    System.currentTimeMillis();
  }

  /**
   * Digit keys 48..57 map to bits 16..25. Codes -1..-4 swap their bits when debugMode is set.
   * Unmapped codes give 0, which the callers ignore.
   */
  private static int keyToFlag(int keyCode)
  {
    if (keyCode == 48) {
      return 65536;
    }
    if (keyCode == 49) {
      return 131072;
    }
    if (keyCode == 50) {
      return 262144;
    }
    if (keyCode == 51) {
      return 524288;
    }
    if (keyCode == 52) {
      return 1048576;
    }
    if (keyCode == 53) {
      return 2097152;
    }
    if (keyCode == 54) {
      return 4194304;
    }
    if (keyCode == 55) {
      return 8388608;
    }
    if (keyCode == 56) {
      return 16777216;
    }
    if (keyCode == 57) {
      return 33554432;
    }
    if (keyCode == -1) {
      return debugMode ? 4 : 1;
    }
    if (keyCode == -2) {
      return debugMode ? 8 : 2;
    }
    if (keyCode == -3) {
      return debugMode ? 2 : 4;
    }
    if (keyCode == -4) {
      return debugMode ? 1 : 8;
    }
    if (keyCode == -6) {
      return 128;
    }
    if (keyCode == -7) {
      return 64;
    }
    if (keyCode == 42) {
      return 32;
    }
    if (keyCode == 35) {
      return 16;
    }
    if (keyCode == -5) {
      return 256;
    }
    if (keyCode == -8)
      return 1024;
    return 0;
  }

  protected final synchronized void keyPressed(int keyCode)
  {
	  FastFurious63D.idle = false;
	  int i = 0;
	  // Codes whose bits 4..19 equal 0x90000 are dropped here, but idle is still cleared.
	  // keyReleased has no such filter.
	  if ((keyCode&0x000FFFF0) != 589824 )
		  i = keyToFlag(keyCode);
	  if (i != 0) {
		  this.pressedKeys |= i;
	  }
  }

  protected final synchronized void keyReleased(int keyCode)
  {
    int i = 0;
    if ((i = keyToFlag(keyCode)) != 0){
    	this.releasedKeys |= i;
    }
  }
  
  public final void startGame()
  {
	this.lastFrameTime = System.currentTimeMillis();
	System.currentTimeMillis();  

    // Only the first call shows the canvas and starts the thread. Later calls just reset
    // lastFrameTime.
    if (this.gameThread == null)
    {
    	this.initialized2 = false;
    	this.loading = true;
    	setFullScreenMode(true);
    	Display.getDisplay(midlet).setCurrent(this);
    	this.gameThread = new Thread(this);
    	this.gameThread.start();
    } 
  }
}
