package com.ixtatec.fastfurious63d;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.m3g.Transform;

import com.ixtatec.controller.ControllerMidlet;

/**
 * Main game canvas: sets up the game systems and runs the main loop.
 */
public final class GameCanvas extends BaseScreen implements Runnable 
{
	GameCanvas						owner;
	byte[][]						chunkData			= new byte[24][];
	private long					lastFrameTime;
	
	int[] trackData;

	private boolean		initialized;
	boolean				paused;

	private boolean							initialized2;
	static int					screenWidth, screenHeight;
	static public boolean		debugMode	= false;

	public static FastFurious63D		midlet;
	private int comboIndex;
	boolean finished3;
	private byte[]				scratchBuffer;
	int flags;
	boolean finished4;
	private int animFrame2;
	private boolean finished;
	private boolean loading;
	private boolean dirty;
	private boolean hidden;
	private boolean finished2;
	private int clipH;
	private int clipY;
	private int clipX;
	private int clipW;
	boolean loading2;
	private static boolean fastMode				= false;

	boolean finished5;
	String statusText;

	int count;
	private int frameCount2;
	boolean active3;
	private boolean soundOn;
	int		lives;
	int					cameraOffset;
	boolean cornering;

	boolean exitRequested;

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
	private boolean needsRedraw;

	private long startTime;

	private long currentFrameTime;
	private long frameDelay;
	private HudRenderer audioManager;
	LanguageText cameraRig;

	private IntroScreen effectManager;

	MeshLoader hud;

	MenuScreen audio;

	AchievementTracker timer;

	PopupQueue overlay;

	EffectSystem animator;

	int gameTime;
	
	private int		alertTimer;

	private BezierPlayer collider;
	private int actorCount2;
	private ActorInstance[]	actors2;
	private Transform[]		transforms;
	private int[]			anchorPos;
	private int[]			anchorRot;

	int lineCount;
	int cameraDist;
	Transform cameraTransform;
	private TouchState carState;
	short[] rightTrack;
	byte[] soundData;
	byte[] imageData;
	byte[] musicData;
	int cursorIndex;


	NavMesh hudLayer;
	private TouchState effectQueue;
	ProfileStore cacheState;
	RaceState config;
	Car[] cars;
	Car[] aiCars;
	private Car[] extraObjects;
	short[] animTimes2;
	int bonusCount;
	private int bonusTimer;

	private int bonusLimit;
	private boolean bonusPaused;
	private int pendingAction;
	private int choice;

	private Handler audioPlayer = null;


	private static void showMessage(String title, String beh, GameCanvas owner) {
        // before the main loop has started, messages only go to the console
        if (!fastMode) {
            System.out.println(beh + " (" + title + ")");
        } else {
            // Only the first message is shown as a TextBox. Later ones are dropped, so the first
            // error stays on screen.
            if (!assertShown) {
                TextBox tb;
                String globalMsg;
                // Without fullScreen, the title is blanked and the text is either the language
                // table's textName or a fixed fallback. With fullScreen, the text is the message
                // plus memory figures.
                if (!fullScreen) {
                    title = "";
                    if (owner != null && owner.cameraRig != null && owner.cameraRig.strings != null && owner.cameraRig.textName != null) {
						globalMsg = owner.cameraRig.textName;
                    }
                    else
                    {
                    	globalMsg = "ERROR!";
                    }
                } else {
                    long totalMem = Runtime.getRuntime().totalMemory();
                    long freeMem = Runtime.getRuntime().freeMemory();
                    globalMsg = beh + '\n' + "Total Memory: " + totalMem;
                    globalMsg = globalMsg + '\n' + "Used Memory: " + (totalMem - freeMem);
                }
                tb = new TextBox(title, globalMsg, 1000, TextField.UNEDITABLE);
                Display.getDisplay(midlet).setCurrent(tb);
                assertShown = true;
            }
        }
    }	

	private static boolean assertShown = false;
    private static boolean fullScreen = false;
    public static void assertAt(int line_number, String file_pattern, int in, GameCanvas owner) {
        showMessage("Assert", file_pattern + "(" + in + ") :", owner);
    }

    public static void assertCheck(boolean get_char, String file_pattern, int in, GameCanvas owner) {
        if (!get_char) {
            showMessage("Assert", file_pattern + "(" + in + ") :", owner);
        }
    }

    private static void assertError(int line_number, String file_pattern, int in, String data, GameCanvas owner) {
        showMessage("Assert", file_pattern + "(" + in + ") : Error: " + data, owner);
    }

	public final void run () {

		// Initialization runs only on the first call to run(). initialized2 is set on both success
		// and failure.
		if ( !initialized2 ) {
			loading = true;
			initialized = false;

			paused = false;

			comboIndex													= 0;
			flags															= 0;

			finished3														= false;

			finished4													= true;

			animFrame2												= 0;

			finished															= false;
			dirty															= false;
			hidden														= false;
			finished2													= false;

			try {
				if ( !initialized ) {

					GameCanvas P			= this;						

					P.hud				= new MeshLoader( P );
					P.audio				= new MenuScreen( P );
					P.timer				= new AchievementTracker( P );

					// scoring system setup
					AchievementTracker tracker = P.timer;
					if ( !tracker.initialized ) {
						tracker.modified = false;
						tracker.initialized = true;
						tracker.count = 0;
						tracker.displayTimer = 0;
						tracker.entries = new ScoreEntry[24];
						for ( int idx = 0; idx < 24; idx++ ) {
							tracker.entries[idx] = new ScoreEntry();
							// Entry ids run from 275 to 298, one per slot.
							tracker.entries[idx].id = idx + 275;
						}
						for ( int idx = 0; idx < 24; idx++ ) {
							// Entries without a case below keep -1 for type and target.
							tracker.entries[idx].offset = -1;
							tracker.entries[idx].type = -1;
							tracker.entries[idx].target = -1;
							switch ( idx ) {
								case 0:
									tracker.entries[idx].offset = 84;
									tracker.entries[idx].type = 3;
									tracker.entries[idx].target = 8000;
									break;
								case 1:
									tracker.entries[idx].offset = 80;
									tracker.entries[idx].type = 3;
									tracker.entries[idx].target = 16000;
									break;
								case 2:
									tracker.entries[idx].offset = 92;
									tracker.entries[idx].type = 3;
									tracker.entries[idx].target = 8;
									break;
								case 3:
									tracker.entries[idx].offset = 64;
									tracker.entries[idx].type = 3;
									tracker.entries[idx].target = 30;
									break;
								case 4:
									tracker.entries[idx].offset = 28;
									tracker.entries[idx].type = 3;
									tracker.entries[idx].target = 150;
									break;
								case 5:
									tracker.entries[idx].offset = 56;
									tracker.entries[idx].type = 2;
									tracker.entries[idx].target = 50;
									break;
								case 6:
									tracker.entries[idx].offset = 12;
									tracker.entries[idx].type = 2;
									tracker.entries[idx].target = 120000;
									break;
								case 7:
									tracker.entries[idx].offset = 88;
									tracker.entries[idx].type = 2;
									tracker.entries[idx].target = 60000;
									break;
								case 8:
									tracker.entries[idx].offset = 16;
									break;
								case 9:
									tracker.entries[idx].offset = 20;
									break;
								case 10:
									tracker.entries[idx].offset = 40;
									tracker.entries[idx].type = 3;
									tracker.entries[idx].target = 10;
									break;
								case 11:
									tracker.entries[idx].offset = 100;
									break;
								case 12:
									tracker.entries[idx].offset = 108;
									break;
								case 13:
									tracker.entries[idx].offset = 52;
									tracker.entries[idx].type = 3;
									tracker.entries[idx].target = 1000000;
									break;
								case 14:
									tracker.entries[idx].offset = 44;
									tracker.entries[idx].type = 3;
									tracker.entries[idx].target = 200;
									break;
								case 15:
									tracker.entries[idx].offset = 32;
									tracker.entries[idx].type = 3;
									tracker.entries[idx].target = 300;
									break;
								case 16:
									tracker.entries[idx].offset = 96;
									break;
								case 17:
									tracker.entries[idx].offset = 48;
									break;
								case 18:
									tracker.entries[idx].offset = 24;
									tracker.entries[idx].type = 3;
									tracker.entries[idx].target = 4;
									break;
								case 19:
									tracker.entries[idx].offset = 76;
									tracker.entries[idx].type = 3;
									tracker.entries[idx].target = 4;
									break;
								case 20:
									tracker.entries[idx].offset = 60;
									tracker.entries[idx].type = 3;
									tracker.entries[idx].target = 10000;
									break;
								case 21:
									tracker.entries[idx].offset = 72;
									break;
								case 22:
									tracker.entries[idx].offset = 36;
									break;
								case 23:
									tracker.entries[idx].offset = 68;
									break;
								// Not reachable while the loop bound and the case labels both
								// cover 0 to 23.
								default:
									assertCheck( false, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\scoringsystem.hpp", 244, tracker.owner );
									break;
							}
						}
						// Defaults are filled in before load() is called. stats is allocated and
						// zeroed after it.
						tracker.load();
						tracker.stats = new int[13];
						for ( int idx = 0; idx < 13; idx++ ) {
							tracker.stats[idx] = 0;
						}
					}

					P.overlay				= new PopupQueue( P );
					P.overlay.init();
					P.animator				= new EffectSystem( P );


					screenWidth												= getWidth();
					screenHeight											= getHeight();					
					clipX														= 0;
					clipY														= 0;
					clipW														= screenWidth;
					clipH														= screenHeight;				
					P.audioPlayer													= new Handler( P );
					
					// data.bin: a length in bytes followed by big-endian ints
					DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( "/data.bin" ) );
					int size = dis.readInt();

					// Each int takes four bytes, so a size that is not a multiple of 4 leaves its
					// trailing bytes unread into trackData. For example, a size of 10 gives 2 ints
					// and drops 2 bytes.
					P.trackData = new int[size >> 2];
					byte[] b_pos = new byte[size];
					dis.readFully(b_pos);
					for ( int i_pos = P.trackData.length; --i_pos >= 0;  ) {
					    int matrix = i_pos << 2;
					    // The first byte is not masked, so its sign carries into the result. Bytes
					    // 00 00 01 02 give 258, and a first byte of 0xFF gives a negative int.
					    P.trackData[i_pos] = (b_pos[matrix] << 24 | (b_pos[matrix + 1] & 255) << 16 | (b_pos[matrix + 2] & 255) << 8 | b_pos[matrix + 3] & 255);
					}
					dis.close();
					
					loadSettings();
					if ( debugMode ) {
						screenWidth = 320;
						screenHeight = 240;
					} else {
						screenWidth = 240;
						screenHeight = 320;
					}
					// The clip is set again because the fixed resolution has replaced the sizes
					// read from the canvas.
					clipW			= screenWidth;
					clipH			= screenHeight;

					GameCanvas internal2													= P;

					internal2.soundOn							= false;
					internal2.active3										= false;
					internal2.pressedKeys													= 0;
					internal2.releasedKeys							= 0;
					internal2.exitRequested												= false;
					internal2.finished5												= false;
					internal2.statusText												= null;
					
					// read the application properties; the demo mode flag is checked but not used
					if ( midlet.getAppProperty("UNITYDEMOMODE") != null )
					{
						String demo = midlet.getAppProperty("UNITYDEMOMODE");
						demo.equals( "Y" );
					}

					if ( midlet.getAppProperty("UNITYGAMECATALOGURL") != null )
					{
						// The catalog property sets finished5 and keeps its text in statusText.
						internal2.finished5 = true;
						internal2.statusText = new String( midlet.getAppProperty("UNITYGAMECATALOGURL") );
					}

					internal2.hudLayer2															= new BitmapFont( internal2 );
					internal2.backSprites														= new BitmapFont( internal2 );
					internal2.bgImage																= new BitmapFont( internal2 );
					internal2.fontLarge														= new BitmapFont( internal2 );
					internal2.carSprite														= new BitmapFont( internal2 );

					internal2.hudLayer2.reset();
					internal2.backSprites.reset();
					internal2.bgImage.reset();
					internal2.fontLarge.reset();
					internal2.carSprite.reset();

					internal2.hudLayer2.load( 931, 697 );
					internal2.backSprites.load( 926, 694 );
					internal2.bgImage.load( 926, 694 );
					internal2.fontLarge.load( 936, 700 );
					internal2.carSprite.load( 913, 688 );

					internal2.hudLayer2.setColor( 0x00FFFFFF );
					internal2.backSprites.setColor( 0x00FFFFFF );
					internal2.bgImage.setColor( 0x00FFFFFF );
					internal2.fontLarge.setColor( 0x00FFFFFF );
					internal2.carSprite.setColor( 0x00FFFFFF );

					// These fields are aliases, not copies. A change to bgImage, fontLarge,
					// backSprites or hudLayer2 also shows through them.
					internal2.activePanel				= internal2.bgImage;
					internal2.carSelectScreen					= internal2.fontLarge;
					internal2.fontDebug					= internal2.backSprites;
					internal2.carNode						= internal2.backSprites;
					internal2.cameraNode						= internal2.hudLayer2;
					
					internal2.animator.init();

					GameCanvas m = internal2;
					// owner must be set here, before anchorPos and anchorRot are allocated through
					// m3.owner below.
					internal2.owner = m;
					m.effectManager = new IntroScreen( m );

					m.audioManager = new HudRenderer(m);
					
					m.cameraRig = new LanguageText(
							m);
					m.cameraRig.loadLanguageTables();					
					
					m.cacheState = new ProfileStore(m);
					m.config = new RaceState(
							m);

					GameCanvas m3 = m;
					m.alertTimer = 0;
					m3.collider = null;
					m3.actorCount2 = 0;
					m3.actors2 = null;
					m3.transforms = null;
				    				    
					m3.owner.anchorPos = new int[ 3 ];
					m3.owner.anchorRot = new int[ 3 ];

					m.cameraTransform = new Transform();
						
					m.bonusPaused = false;

					m.cars = null;
					m.aiCars = null;
					m.extraObjects = null;

					m.hudLayer = null;
					m.effectQueue = null;
					m.carState = null;

					m.bonusLimit = 10;

					m.bonusCount = 100;
										
					m.bonusTimer = 100;

					internal2.lives = 16384;
					internal2.cameraOffset = 0;

					internal2.cornering = true;
					internal2.applyStateFlags();
					
					internal2.startTime = System.currentTimeMillis();
					internal2.currentFrameTime = 0;
					internal2.frameDelay = 1;
					internal2.needsRedraw = false;
															
					if ( P.scratchBuffer == null ) {
						// Allocated once as 819200 bytes. A buffer that already exists is kept.
						P.scratchBuffer = new byte[1024 * 800];
					}	
										
					System.gc();
					P.initialized = true;
				}
			} catch ( Exception ex ) {
				ex.printStackTrace();
				paused = true;
				initialized2 = true;
				return;
			}

			loading													= false;
			frameCount2 = 0;

			lastFrameTime				= System.currentTimeMillis();
			initialized2												= true;

			// Called directly so the layout values are computed once the subsystems exist.
			sizeChanged( screenWidth, screenHeight );

		}

		// from here on, messages are shown on screen
		if ( !fastMode ) 
		{
			fastMode = true;
		}

		// main loop
		while ( !finished ) {

			if( !hidden )
			{
				// Read key presses
				midlet.getController().updateDpad();

				// Checked before update() as well as after, so a pause set between frames ends the
				// loop without another update.
				if ( paused )
				{			
					// Once a message box is on screen, the MIDlet is not destroyed, so the message
					// stays visible. The loop still ends.
					if ( !assertShown )
					{
						hideNotify();
						releaseResources2();
						midlet.notifyDestroyed();
					}
					finished													= true;
				}

				try {
					long now = System.currentTimeMillis ();
					int ticks								= ( int ) (now - lastFrameTime);

					lastFrameTime														= now;

					int internal5 = 1;
					// Clamping to 100 ms caps the step passed to update() after a stall. A tick of
					// 0 skips update() for this pass.
					if ( ticks > 100 ) {
						ticks															= 100;
					}

					if(ticks == 0){
						internal5 = 0;
					}
					// The loop body runs at most once per frame, and not at all while loading or
					// paused.
					for ( int v2 = 0; !this.loading && !paused && v2 < internal5; v2++ ) {
						update( ticks );
					}
				} catch ( Exception | Error exi ) {
					paused = true;
				}
				frameCount2++;
				
				if ( paused )
				{
					if ( !assertShown )
					{
						hideNotify();						
						releaseResources2();
						midlet.notifyDestroyed(); 
					}
					finished = true;
				}
				
				repaint();
				serviceRepaints();
				
				try
				{
					// Only a negative frameDelay adds an extra sleep. It starts at 1, so no extra
					// wait happens unless it is changed elsewhere.
					if( frameDelay < 0 )
					{
						Thread.sleep( -frameDelay );
					}
				}
				catch ( Exception e)
				{
				}
				
				try 
				{
					Thread.sleep( 5 );
				} 
				catch (InterruptedException e) 
				{
				}
				
			}
			else
			{
				// finished2 fires once. The visibility change is reported, and if a controller is
				// connected its search stops, then the ready screen appears after a 100 ms pause.
				if( finished2 )
				{
					finished2 = false;
					onVisibilityChanged( false );					
					if ( ControllerMidlet.isConnected() )
					{
						ControllerMidlet.stopSearch();
						try
						{
							Thread.sleep( 100 );
						}
						catch ( Exception e )
						{
						}						
						ControllerMidlet.showReadyScreen();
						
					}
				}
				
			}
			
			// dirty marks a resume: the canvas is unhidden and the visibility change is reported.
			if( dirty )
			{
				dirty = false;
				hidden = false;
				// Resetting the clock keeps the hidden period from counting as one long frame on
				// resume.
				lastFrameTime = System.currentTimeMillis ();
				
				onVisibilityChanged( true );	
				
			}

		}

	}

	protected final void sizeChanged (int w, int h) {

		screenWidth															= getWidth ();

		screenHeight															= getHeight ();

		// the layout always uses a fixed resolution
		if ( debugMode ) {
			screenWidth = 320;
			screenHeight = 240;
		} else {
			screenWidth = 240;
			screenHeight = 320;
		}

		// In portrait this is 240 / (320 - 29 - 14) = 240 / 277, about 0.866. In debug mode it is
		// 320 / 197, about 1.624.
		MeshLoader.uiScale = ( 1.0f * screenWidth )/( 1.0f * ( screenHeight - 29 - 14 ) );		
		MeshLoader.aspectRatio = ( 1.0f * screenWidth )/( 1.0f * screenHeight );
		
		
		if ( audio != null ) {
			audio.layoutPanel();

			// While phase is 1, the text screen for the selected menu item is shown again at the
			// new size. Failures are ignored.
			if(audio.phase == 1)
			{
				owner.repaintNow();
				try
				{
					audio.showTextScreen( audio.currentMenu.items[audio.currentMenu.selectedIndex].actionId, false );		
				}
				catch ( Exception e )
				{
				}
				
			}
			
		}
		
		// A pending text screen, 0 or 1, is redrawn. Any other pendingAction value does nothing.
		if ( choice == 1 )
		{
			if( pendingAction == 0 )
			{
				repaintNow();
				try
				{
					audio.showTextScreen( 0, false );			
				}
				catch( Exception e ){ }
			}
			else
			{
				if( pendingAction == 1)
				{
					repaintNow();
					try
					{
						audio.showTextScreen( 1, false );		
					}
					catch( Exception e ){ }
				}				
			}			
		}
	
		owner.setClipRect( 0, 0, screenWidth, screenHeight );

	}

}
