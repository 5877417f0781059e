package com.ixtatec.fastfurious63d;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.ixtatec.controller.ControllerMidlet;

/**
 * Race screen. Per-race state lives in this instance, but much of the logic reads and writes it
 * through owner. The first 4000 ms of gameStateTime are the countdown, so race time is always
 * gameTime - 4000.
 */

/**
 * Cutscene positions are in 1/256 units (0.00390625 scales them for M3G). Angles use 2^24 units
 * per turn, so 2.1457672E-5 turns them into degrees. 4194304 is a quarter turn and 8388608 a half
 * turn.
 */
// Handles key input for each game mode and the transitions between modes.
/**
 * Race screen state shared with the Car objects, which reach back through their game field.
 * runPhase moves between modes 1 to 7, and the end-of-race branch reads and writes many of these
 * fields.
 */
/**
 * The stateFlags field holds state bits 0x1000, 0x2000 and 0x4000, and entryState selects the overlay drawn
 * by renderScreen.
 */
/**
 * Per-tick driver. Bits 8192, 4096 and 16384 of stateFlags choose whether the game, the menu (menuScreen) or
 * the intro (introScreen) receives keys and updates.
 */
// Game canvas. Its paint routine draws the menus, the loading and result screens, the
// achievement popups and the debug overlay.
/**
 * Main game canvas: sets up the game systems and runs the main loop.
 */
public final class GameCanvas extends BaseScreen implements Runnable {
    private static final byte RACE_SECTIONS = 5;

    private static final int PLAYER_Y_OFFSET = -2048;

    private static final int PLAYER_Z_OFFSET = 30;

    private static final int INTRO_DELAY = 3000;

    private static final int START_ANGLE = 4194304;

    int[] dataTable;
    private Image[] images = new Image[43];
    byte[][] chunkData = new byte[24][];
    private int pngLength;
    private byte[] pngBuffer;
    /**
     * -1 leaves pixels untouched; tintPixels acts only when it is 0.
     */
    private int assetSource = -1;
    private int[] assetTable;
    private Image[] imagesAlpha = new Image[43];
    private long lastFrameTime;
    private boolean initialized;
    static int screenWidth;
    static int screenHeight;
    boolean quitRequested;
    private boolean finished;
    private volatile boolean showPending;
    private volatile boolean hidden;
    private boolean hidePending;
    int clipX, clipY, clipW, clipH;
    boolean soundEnabled;
    int soundSetting;
    boolean showWelcome;
    boolean vibrationOn;
    boolean catalogEnabled;
    String catalogUrl;
    private int spinnerFrame;
    int idleTicks;
    private boolean loading;
    private int loopFrames;
    private Thread gameThread;
    boolean soundResumePending;
    boolean recordStoreFull;
    private int comboIndex;
    int cheatFlags;
    private int[] inputSequence = new int[5];
    int stateFlags;
    int uiClock;
    boolean uiClockRunning;
    private boolean inputEnabled;
    private boolean firstTickDone;
    boolean soundSuspended;
    BitmapFont smallFont;
    BitmapFont bodyFont;
    BitmapFont menuFont;
    BitmapFont fontLarge;
    BitmapFont timerFont;
    BitmapFont menuItemFont;
    BitmapFont titleFont;
    BitmapFont headingFont;
    BitmapFont textFont;
    BitmapFont smallTextFont;
    private int pressedKeys;
    private int releasedKeys;
    private boolean needsRedraw;
    private long startTime;
    private long currentFrameTime;
    private long frameDelay;
    private HudRenderer hudRenderer;
    LanguageText gameText;
    private IntroScreen introScreen;
    MeshLoader meshLoader;
    MenuScreen menuScreen;
    AchievementTracker achievementTracker;
    PopupQueue popupQueue;
    ScrollWrapper helpPanel;
    EffectSystem scoreService;
    GameCanvas owner;
    short[] sinTable;
    private int[] decayTable;
    int mode;
    int gameTime;
    int leadTimer;
    private int drawnFrameCount;
    int languageIndex;
    // read cursor into the current chunk
    private int readCursor;
    private int loadStep;
    private boolean comboReady;
    private int frameDelay2;
    int timeSinceStart;
    private int cutsceneTime;
    private BezierPlayer cutscene;
    private int cutsceneActorCount;
    private Camera[] cutsceneActors;
    private Transform[] actorTransforms;
    private int phaseAfterCutscene;
    private int[] anchorPos;
    private int[] anchorRot;
    int rank;
    private int[] segmentLengths;
    private short[] indices;
    private int keyCount;
    private int currentKey;
    private int trackPointX;
    private int trackPointY;
    private boolean aiEnabled;
    int ammo;
    int lineCount;
    int scrollOffset;
    int visibleLines;
    private boolean fadeOut;
    int menuClock;
    private boolean bonusActive;
    private int bonusTicks;
    private int fadeEnd;
    int buttons;
    boolean drawShadow;
    Transform cameraTransform;
    boolean driftActive;
    boolean active;
    private TouchState groundProbe;
    int cameraHeading;
    private int cameraPitch;
    private int dollyOffset;
    private int liftOffset;
    private int presetDolly;
    private int presetLift;
    private int presetHeight;
    private int presetPitch;
    private int presetRoll;
    private int presetYaw;
    private int cameraPreset;
    int activeCamera;
    int cameraShakeTimer;
    int boostTimer;
    int bestTime2;
    private int cameraTilt;
    private int leftCount;
    private int rightCount;
    private int thirdCount;
    private int fourthCount;
    private int altCount;
    private int leftAverageStep;
    private int rightAverageStep;
    private int thirdAverageStep;
    private int fourthAverageStep;
    private int altAverageStep;
    int leftBaseCount;
    private int rightBaseCount;
    private int thirdBaseCount;
    private int fourthBaseCount;
    short[] leftPath;
    short[] rightPath;
    private short[] thirdPath;
    private short[] fourthPath;
    private short[] altPath;
    private boolean pathClosed;
    private int ghostModel;
    boolean ghostRace;
    int ghostFlags;
    byte[] ghostDeltaX;
    byte[] ghostDeltaY;
    byte[] ghostDeltaZ;
    byte[] ghostVelX;
    byte[] ghostVelY;
    byte[] ghostHeadings;
    byte[] ghostDurations;
    int recordCount;
    int ghostClock;
    int ghostSegmentStart;
    int ghostBaseX;
    int ghostBaseY;
    int ghostBaseZ;
    int ghostStartX;
    int ghostStartY;
    int ghostStartZ;
    byte[] recordDeltaX;
    byte[] recordDeltaY;
    byte[] recordDeltaZ;
    byte[] recordVelX;
    byte[] recordVelY;
    byte[] recordHeadings;
    byte[] recordDurations;
    int recordedCount;
    int recordClock;
    int recordedTime;
    int recordStartX;
    int recordStartY;
    int recordStartZ;
    int recordLastX;
    int recordLastY;
    int recordLastZ;
    private int ghostTotalTime;
    int ghostLastX;
    int ghostLastY;
    byte[] ghostBytes;
    private int pointerIndex;
    NavMesh navMesh;
    private TouchState meshProbe;
    int focusX;
    int focusY;
    private int focusHeight;
    private int focusHeading;
    private int lookAtX;
    private int lookAtY;
    private int lookAtHeight;
    private float fieldOfView;
    float menuScale;
    int cameraTranslateX;
    int cameraTranslateZ;
    ProfileStore profile;
    RaceState config;
    int playerPlace;
    private boolean rewardEarned;
    private int itemListIndex;
    int itemListCount;
    ItemList[] itemLists;
    Car[] cars;
    Car[] aiCars;
    private Car[] loadedCars;
    Car[] ghostCars;
    Car[] sortedCars;
    Car[] allCars;
    private int respawnTimer;
    int checkpoints;
    int checkpointIndex;
    int visibleSectors;
    private int nodeCount;
    int boneIndex;
    int drawDistance;
    int nearestNode;
    int[][] nodeSegments;
    private int[] nodeCells;
    private int meshFileCount;
    int animFrame;
    short[] animKeys2;
    short[] animTimes2;
    int[] animValues;
    private int vertexCount;
    short[] animNormals;
    short[] animColors;
    short[] animUvs;
    short[] animIndices;
    int[] edgeOffsets;
    int[] edgeLengths;
    short flaggedPlaneCount;
    short[] planeTextureFlags;
    VertexBuffer[] vertexBuffers;
    int hitboxCount;
    int[] bufferSizes;
    int pointCount;
    int[] bufferOffsets;
    int checkpointCount;
    private int[] checkpointPositions;
    int checkpointsPassed;
    int checkpointTime;
    int timeRemaining;
    private int hitboxCount2;
    private int[] hitboxes;
    int[] zones;
    private int zoneCount;
    int activeZone;
    int currentKind;
    private int zonePointCount;
    private int[] zonePoints;
    private int zonePointIndex;
    int nextZonePoint;
    private int zoneTime;
    int[] animKeys;
    int attempts;
    private int dodgeCount;
    private int dodgeTarget;
    int expectedAttack;
    int attackType;
    private int dodgeDifficulty;
    private int anchorX, anchorY, anchorZ;
    int messageTimer;
    int messageSprite;
    private boolean messageShown;
    String messageText;
    int markerX;
    int markerY;
    private int markerZ;
    int gaugeAngle;
    int gaugeJitter;
    int stageIndex;
    float stageProgress;
    int[] stageBounds;
    int energy;
    private boolean stageAdvanceReady;
    private boolean stageAdvancePending;
    private boolean rivalNitroRefilled;
    private int bonusTimer;
    private int bonusLimit;
    private boolean phaseSwitching;
    private int tipState;
    private int tipCount;
    private int tipOffset;
    private int hintVariant;
    private int pendingAction;
    private int choice;
    int hudX, hudY, hudW, hudH, hudPad;
    String scratchText = "";
    private String[] keypadLetters = new String[11];
    private int submitStartTime;
    private int lastKey;
    private int lastKeyTime;
    private int codeCursor;
    private int nameCursor;
    private char currentChar;
    private int charIndex;
    boolean entryActive;
    private int entryState;
    private String inputText = "";
    private boolean editingName;
    private int confirmState;
    private int inputCursor;
    /**
     * Fixed-size buffers: the whole array is turned into the displayed string, 12 characters for
     * the name and 10 for the code.
     */
    private char[] inputBuffer = new char[12];
    private char[] digitBuffer = new char[10];
    public static boolean landscapeMode = false;
    private Handler audioPlayer = null;
    private long[] crcTable = new long[256];
    private int crcReady = 0;
    private Random random = new Random(System.currentTimeMillis());
    private byte[] scratchBuffer;
    private int[][] tipPages = {{1, 440, -1, -1, 386}, {3, 582, -1, -1, 387, 582, -1, -1, 388, 582, -1, -1, 389},
            {1, 570, -1, -1, 390}, {2, 540, -1, -1, 392, 540, -1, -1, 393},
            {3, 534, -1, -1, 394, 546, -1, -1, 395, 482, -1, -1, 396}, {2, 464, -1, -1, 397, 464, -1, -1, 398},
            {3, 558, -1, -1, 399, 470, -1, -1, 400, 564, -1, -1, 401},
            {3, 528, -1, -1, 402, 534, -1, -1, 403, 552, -1, -1, 404}, {1, 576, -1, -1, 405}};
    private int[] cheatPrefix = {16};
    private int[][] cheatCodes = {{4194304, 8388608, 524288, 4194304, -1}, {262144, 262144, 8388608, 8388608, -1},
            {33554432, 1048576, 4194304, 131072, -1}, {524288, 524288, 16777216, 1048576, -1},
            {1048576, 262144, 8388608, 16777216, -1}, {262144, 4194304, 8388608, 8388608, -1},
            {524288, 8388608, 524288, 33554432, -1}, {16777216, 1048576, 4194304, 524288, -1},
            {4194304, 262144, 8388608, 8388608, -1}, {16777216, 4194304, 16777216, 8388608, -1},
            {262144, 65536, 65536, 2097152, -1}, {8388608, 8388608, 524288, 16777216, -1},
            {33554432, 1048576, 4194304, 262144, -1}, {33554432, 1048576, 4194304, 524288, -1},
            {33554432, 1048576, 4194304, 1048576, -1}, {33554432, 1048576, 4194304, 8388608, -1},
            {33554432, 1048576, 4194304, 16777216, -1}, {2097152, 16777216, 4194304, 8388608, -1},
            {524288, 8388608, 8388608, 16777216, -1}, {524288, 524288, 262144, 1048576, -1},
            {262144, 65536, 65536, 4194304, -1}, {1048576, 262144, 8388608, 262144, -1},
            {8388608, 262144, 262144, 4194304, -1}, {262144, 8388608, 8388608, 1048576, -1},
            {8388608, 4194304, 8388608, 524288, -1}, {524288, 8388608, 524288, 16777216, -1},
            {16777216, 8388608, 2097152, 4194304, -1}, {262144, 33554432, 8388608, 524288, -1}};
    public static FastFurious63D midlet;
    static Graphics graphics;
    private boolean showBusyIcon = false;
    private boolean runInitialized;
    /**
     * Fixed 320x240 off-screen image, used only while landscapeMode is set; its size does not follow
     * screenWidth or screenHeight.
     */
    private Image backBuffer = Image.createImage(320, 240);
    private static boolean mainLoopStarted = false;
    private static boolean messageBoxShown = false;
    private static boolean showMemoryInfo = false;
    boolean raceActive;
    // Read by HudRenderer: speed in mph instead of km/h, and the arrow of the attack prompt. No
    // option sets them, so the HUD shows km/h and the first arrow.
    boolean alternateUnits;
    int[] arrowSequence = new int[1];
    int arrowIndex;
    // Read and written by MenuScreen.
    boolean pendingNotice;
    boolean redrawRequested;
    boolean needsFullRepaint;
    int loadSpeed;
    int bgColor;
    private String scrollSource;
    ScreenManager screenManager = new ScreenManager(this);

    final int sinLerp(int x) {
        // The angle is 16 bits: the high byte indexes the 256-entry table and the low byte is an
        // 8-bit fraction. The next index wraps from 255 to 0. Example: 0x0180 gives the midpoint
        // of entries 1 and 2.
        short s0 = sinTable[(x >> 8) & 0xff];
        int   s1 = sinTable[(x >> 8) + 1 & 0xff];
        return s0 + ((s1 - s0) * (x & 0xff) /* frac */ >> 8);
    }

    /**
     * 0x4000 is a quarter of the 0x10000 turn, so the sine table yields the cosine.
     */
    final int cosLerp(int x) { return sinLerp(x + 0x4000); }

    /**
     * These take an 8-bit angle with no fraction. 64 is a quarter of 256.
     */
    final int sinFast(int x) { return sinTable[x & 0xff]; }   // no lerp
    final int cosFast(int x) { return sinTable[(x + 64) & 0xff]; }

    final int inverseLookup(int x) {
        // The argument must be zero or negative. After negation, x >> 12 is the index and the low
        // 12 bits the fraction, and index + 1 must stay below 256. Example: -0x1800 gives the
        // midpoint of entries 1 and 2.
        x = -x;
        assertCheck(x >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.h", 326, owner);
        assertCheck(1 + (x >> 12) < 256, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.h", 327, owner);
        int c0 = decayTable[x >> 12];
        int c1 = decayTable[(x >> 12) + 1];
        return c0 + ((c1 - c0) * ((x) & 0xfff) >> 12);
    }

    final int inverseLookupShort(int x) {
        // This is the same lookup with an 8-bit fraction, so index + 1 = (x >> 8) + 1 must stay
        // below 256. Example: -0x0180 gives the midpoint of entries 1 and 2.
        x = -x;
        assertCheck(x >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.h", 338, owner);
        assertCheck(1 + (x >> 8) < 256, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.h", 339, owner);
        int c0 = decayTable[x >> 8];
        int c1 = decayTable[(x >> 8) + 1];
        return c0 + ((c1 - c0) * ((x) & 0xff) >> 8);
    }

    final void preloadSound(int sound) {
        audioPlayer.createPlayer(sound);
    }

    final synchronized void stopSound(int sound) { audioPlayer.stopSound(sound); }

    final synchronized void playSound(int id) {
        Handler handler = audioPlayer;
        if (!handler.disabled && handler.owner.soundEnabled) {
            // The requested sound and the current uiClock are recorded even when no player
            // can be found or made.
            handler.currentSound = id;
            handler.soundStartTime = handler.owner.uiClock;
            Player player;
            if ((player = handler.findPlayer(id)) != null || (player = handler.createPlayer(id)) != null) {
                try {
                    // Every occupied slot is stopped first, so only one sound plays at a time.
                    for (int slot = 0; slot < 3; slot++) {
                        if (handler.slots[slot] != null) {
                            handler.stopPlayer(handler.slots[slot].player);
                        }
                    }
                    // A loop count of 1 plays the sound once. Start failures are swallowed.
                    player.setLoopCount(1);
                    player.start();
                    return;
                } catch (Exception e) {
                    return;
                } catch (Throwable e) {
                    return;
                }
            }
        }
    }

    // always loops sound 608, whatever id is passed
    final synchronized void loopSound(int id) {
        Handler handler = audioPlayer;
        int sound = 608;
        Player player;
        if (!handler.disabled && handler.owner.soundEnabled
                && ((player = handler.findPlayer(sound)) != null || (player = handler.createPlayer(sound)) != null)) {
            try {
                for (int slot = 0; slot < 3; slot++) {
                    if (handler.slots[slot] != null) {
                        handler.stopPlayer(handler.slots[slot].player);
                    }
                }
                // A loop count of -1 repeats until the player is stopped.
                player.setLoopCount(-1);
                player.start();
                return;
            } catch (Exception e) {
                return;
            } catch (Throwable e) {
                return;
            }
        }
    }

    private synchronized void onSoundEvent(int sound, int volume) {
    }

    // stops sound 608 if it is cached, whatever id is passed
    final void stopLoopedSound(int id) {
        Handler handler = audioPlayer;
        int sound = 608;
        if (sound == -1) {
            handler.stopAll();
            return;
        }
        Player player = handler.findPlayer(sound);
        try {
            if (player != null) {
                handler.stopPlayer(player);
            }
            return;
        } catch (Exception e) {
            return;
        } catch (Throwable e) {
            return;
        }
    }

    final void stopAllSounds() {
        Handler handler = audioPlayer;
        if (!handler.disabled) {
            // -1 marks that no sound is current.
            handler.soundStartTime = -1;
            handler.currentSound = -1;
            for (int slot = 0; slot < 3; slot++) {
                if (handler.slots[slot] != null) {
                    // Each slot has its own try, so a failing player does not keep the others from
                    // being released. The order follows the Player lifecycle: stop, drop the
                    // listener, deallocate, close, then clear the slot.
                    try {
                        handler.slots[slot].player.stop();
                        handler.slots[slot].player.removePlayerListener(handler);
                        handler.slots[slot].player.deallocate();
                        handler.slots[slot].player.close();
                        handler.slots[slot].player = null;
                        handler.slots[slot].state = 0;
                        handler.slots[slot] = null;
                    } catch (Exception e) {} catch (Throwable e) {}
                }
            }
        }
    }

    // read one halfword from packed data
    final int readPacked(int base, int idx) {
        // Halfword idx sits in word base + (idx + 1) / 2. An even idx takes the low half and an
        // odd idx the high half. Example: idx 0 is the low half of word base, idx 1 is the high
        // half of word base + 1, and idx 2 is the low half of word base + 1.
        idx++;
        int word = dataTable[base + (idx >> 1)];
        return (idx & 1) != 0 ? word & 0xffff : word >> 16 & 0xffff;
    }

    // find "PLTE" in the PNG buffer; stores the chunk type offset and the data length + 4
    private boolean findPngChunk(int tag, int[] outArr) {
        // The length is the four bytes just before the tag, read big-endian. If no tag is found,
        // outArr is left untouched.
        for (int i = 0; i < pngLength; i++) {
            if (pngBuffer[i] == 'P' && pngBuffer[i+1] == 'L' && pngBuffer[i+2] == 'T' && pngBuffer[i+3] == 'E') {
                outArr[0] = i;
                outArr[1] = ((pngBuffer[i-4] & 0xff) << 24) + ((pngBuffer[i-3] & 0xff) << 16)
                                + ((pngBuffer[i-2] & 0xff) << 8) + (pngBuffer[i-1] & 0xff) + 4;
                return true;
            }
        }
        return false;
    }

    private int loadImage(String name, int index, boolean useAlt) {
        // Resource paths must be absolute, so a leading slash is added when missing.
        String path = name.startsWith("/") ? name : "/" + name;

        // -1 means images load straight from the jar. Any other source reads the bytes and remaps
        // the palette first.
        if (assetSource == -1) {
            try {
                Image img = Image.createImage(path);
                if (useAlt) {
                    imagesAlpha[index] = img;
                } else {
                    images[index] = img;
                }
            } catch (Exception ex) {
                // A load failure is reported, leaves the slot as it was, and still returns 0.
                assertError(0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 773,
                        name.concat(ex.toString()), owner);
            } catch (Error err) {
                assertError(0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 780,
                        name.concat(err.toString()), owner);
            }
        } else {
            pngLength = 0;
            if (pngBuffer != null) {
                System.gc();
                pngBuffer = null;
            }
            try {
                DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(path));
                int magic = 0;
                int ch;
                while ((ch = dis.read()) != -1) {
                    // Only the first four bytes are checked. If they are not the signature written
                    // back below, they are read as a big-endian byte count and the scan stops.
                    // Otherwise every byte is counted, because the resource stream gives no length
                    // up front.
                    if (pngLength < 4) {
                        magic = (magic << 8) + ch;
                        if (pngLength == 3 && magic != -1991225785) {
                            pngLength = magic; // not PNG; treat first word as length
                            break;
                        }
                    }
                    pngLength++;
                }
                dis.close();
                // The stream is opened a second time because the first pass used it up while
                // counting.
                dis = new DataInputStream(this.getClass().getResourceAsStream(path));
                pngBuffer = new byte[pngLength];
                dis.readFully(pngBuffer);
                dis.close();
            } catch (Exception ex) {
                // A read failure returns -1 and clears the buffer.
                assertAt(0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 841, owner);
                pngBuffer = null;
                return -1;
            } catch (Error err) {
                assertAt(0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 848, owner);
                pngBuffer = null;
                return -1;
            }
            // The first four bytes are overwritten with the PNG signature, so a file that held a
            // length word there still decodes. The length word itself is counted in pngLength.
            pngBuffer[0] = (byte) 0x89; // PNG magic
            pngBuffer[1] = (byte) 'P';
            pngBuffer[2] = (byte) 'N';
            pngBuffer[3] = (byte) 'G';
            int[] plte = new int[2];
            findPngChunk(0x504c5445, plte); // 'PLTE'
            // The palette data starts 4 bytes after the type tag and is plte[1] - 4 bytes long,
            // which is the length stored in the chunk header.
            tintPixels(pngBuffer, plte[0] + 4, plte[1] - 4);
            // recompute the CRC of the PLTE chunk (type and data)
            long crc = 4294967295L;
            // The CRC table is built only on the first remapped image and reused after that.
            if (crcReady == 0) {
                for (int n = 0; n < 256; n++) {
                    long value = n;
                    for (int bit = 0; bit < 8; bit++) {
                        if ((value & 1L) != 0L) {
                            value = 0xedb88320L ^ value >> 1;
                        } else {
                            value >>= 1;
                        }
                    }
                    crcTable[n] = value;
                }
                crcReady = 1;
            }
            for (int n = 0; n < plte[1]; n++) {
                int tableIndex = (int) (crc ^ pngBuffer[n + plte[0]]) & 0xff;
                crc = crcTable[tableIndex] ^ crc >> 8;
            }
            crc ^= 0xffffffffL;
            pngBuffer[plte[0] + plte[1]] = (byte)(crc >> 24);
            pngBuffer[plte[0] + plte[1] + 1] = (byte)(crc >> 16);
            pngBuffer[plte[0] + plte[1] + 2] = (byte)(crc >> 8);
            pngBuffer[plte[0] + plte[1] + 3] = (byte)crc;
            // A decode failure is swallowed, leaving the slot as it was, and the method still
            // returns 0.
            if (useAlt) {
                try {
                    imagesAlpha[index] = Image.createImage(pngBuffer, 0, pngLength);
                } catch (Exception ex) {}
            } else {
                try {
                    images[index] = Image.createImage(pngBuffer, 0, pngLength);
                } catch (Exception ex) {}
            }
            // The buffer is released once the image is made, so only one file's bytes are held at
            // a time.
            pngBuffer = null;
        }
        return 0;
    }

    private void setAssetSource(int source, int[] table) {
        // -1 selects direct image loading in loadImage.
        assetSource = source;
        assetTable = table;
    }

    final void drawClipped(int id, int x, int y, int sx, int sy, int sw, int sh, boolean hasMask) {
        // intersect the target rect with the clip area; bail if empty
        if (sx < clipX) { sw -= (clipX - sx); sx = clipX; }
        if (sx + sw > clipX + clipW) { sw = clipX + clipW - sx; }
        if (sy < clipY) { sh -= (clipY - sy); sy = clipY; }
        if (sy + sh > clipY + clipH) { sh = clipY + clipH - sy; }
        if (sw <= 0 || sh <= 0) return;

        // The clip is set before the image check, so a missing image leaves the clip narrowed to
        // this rect. The whole image is drawn at x, y and only the clipped part shows.
        graphics.setClip(sx, sy, sw, sh);
        if (images[id] == null || (hasMask && imagesAlpha[id] == null)) return;
        if (hasMask) {
            assertCheck(imagesAlpha[id] != null,
                    "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp",
                    1195, owner);
            graphics.drawImage(imagesAlpha[id], x, y, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawImage(images[id], x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    // reference-counted load of a numbered .dat chunk from the jar
    final void loadBlob(int idx) {
        try {
            // The low half of dataTable[idx + 1] indexes a descriptor word. That word holds the
            // chunk number in its high 16 bits and a reference count in its low 16 bits.
            short fd = (short) (owner.dataTable[idx + 1] & 0xffff);
            int cnt = (short) (owner.dataTable[fd] & 0xffff);
            assertCheck(cnt >= 0,
                    "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 1232,
                    owner);
            // Only the first reference reads "/<chunk>.dat". The file starts with an int giving
            // the byte count that follows.
            if (0 == cnt++) {
                short chunkIdx = (short) (owner.dataTable[fd] >> 16);
                assertCheck(chunkData[chunkIdx] == null,
                        "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp",
                        1237, owner);
                String name = '/' + Integer.toString(chunkIdx) + ".dat";
                DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(name));
                int sz = dis.readInt();
                chunkData[chunkIdx] = new byte[sz];
                dis.readFully(chunkData[chunkIdx]);
                dis.close();
            }
            // The count is written back only after a successful load, keeping the chunk number. A
            // failed read leaves it at 0, so the next call tries again.
            owner.dataTable[fd] = owner.dataTable[fd] & 0xffff0000 | cnt;
        } catch (Throwable undeclared) {
            // Any Throwable, including IOException from the read, is passed through rethrow so the
            // method needs no throws clause.
            throw rethrow(undeclared);
        }
    }

    // drop one reference; the last one frees the chunk
    final void releaseBlob(int idx) {
        short fd = (short) (owner.dataTable[idx + 1] & 0xffff);
        int cnt = (short) (owner.dataTable[fd] & 0xffff);
        assertCheck(cnt != 0,
                "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 1268, owner);
        // Only the last release drops the array and asks for a collection. Earlier releases just
        // lower the count.
        if (--cnt == 0) {
            short chunkIdx = (short) (owner.dataTable[fd] >> 16);
            assertCheck(chunkData[chunkIdx] != null,
                    "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 1273,
                    owner);
            chunkData[chunkIdx] = null;
            System.gc();
        }
        owner.dataTable[fd] = owner.dataTable[fd] & 0xffff0000 | cnt;
    }

	final void loadSprite(int spriteIdx, boolean hasLayer)
	{
		short assetIdx = (short)(this.owner.dataTable[spriteIdx + 2] >> 16);
		boolean withLayer = hasLayer;
		GameCanvas canvas = this;
		// Low 16 bits of the asset entry hold its reference count
		int refCount = (short)(canvas.owner.dataTable[assetIdx] & '\uffff');
		short imageIdx = (short)(canvas.owner.dataTable[assetIdx] >> 16);
		short fileId = (short)(canvas.owner.dataTable[assetIdx + 1] & '\uffff');
		assertCheck(refCount >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 947, canvas.owner);
		// Images are read only on the 0 to 1 transition. Later calls just raise the count, so each
		// load must be paired with one releaseSprite.
		if (0 == refCount++)
		{
			canvas.loadImage("/" + Integer.toString(fileId) + ".png", imageIdx, false);
			if (withLayer)
			{
				canvas.loadImage("/f/" + Integer.toString(fileId) + ".png", imageIdx, true);
			}
		}

		int packed = canvas.owner.dataTable[assetIdx];
		// -65536 is 0xFFFF0000, so the image slot in the high half is kept and only the count in
		// the low half is replaced. An entry 0x00070000 becomes 0x00070001 after the first load.
		canvas.owner.dataTable[assetIdx] = packed & -65536 | refCount;
	}

	final void releaseSprite(int spriteIdx)
	{
		short assetIdx = (short)(this.owner.dataTable[spriteIdx + 2] >> 16);
		GameCanvas canvas = this;
		int refCount = (short)(canvas.owner.dataTable[assetIdx] & '\uffff');
		short imageIdx = (short)(canvas.owner.dataTable[assetIdx] >> 16);
		if (--refCount == 0)
		{
			assertCheck(canvas.images[imageIdx] != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 1101, canvas.owner);
			canvas.images[imageIdx] = null;
		}

		// The count is never stored below zero, so a surplus release leaves it at 0.
		if (refCount < 0)
		{
			refCount = 0;
		}

		int packed = canvas.owner.dataTable[assetIdx];
		canvas.owner.dataTable[assetIdx] = packed & -65536 | refCount;
	}

	final void drawSprite(int spriteIdx, int xOfs, int yOfs)
	{
		// Sprite records: word 0 holds x and y offsets, word 1 width and height, word 2 the asset
		// index and pivot x, word 3 pivot y in its high half.
		int x = xOfs + (short)(this.owner.dataTable[spriteIdx] >> 16);
		int y = yOfs + (short)this.owner.dataTable[spriteIdx];
		int width = this.getSpriteWidth(spriteIdx);
		int height = this.getSpriteHeight(spriteIdx);
		short pivotX = (short)this.owner.dataTable[spriteIdx + 2];
		short pivotY = (short)(this.owner.dataTable[spriteIdx + 3] >> 16);
		short assetIdx = (short)(this.owner.dataTable[spriteIdx + 2] >> 16);
		this.drawClipped((short)(this.owner.dataTable[assetIdx] >> 16), x - pivotX, y - pivotY, x, y, width, height, false);
	}

	final int getSpriteWidth(int spriteIdx)
	{
		return (short)(this.owner.dataTable[spriteIdx + 1] >> 16);
	}

	final int getSpriteHeight(int spriteIdx)
	{
		return (short)(this.owner.dataTable[spriteIdx + 1] & '\uffff');
	}

	private void drawSpriteMirrored(int spriteIdx, int xOfs, int yOfs)
	{
		// The x offset is subtracted, mirroring about xOfs; the full image width places the
		// flipped image.
		int x = xOfs - (short)(this.owner.dataTable[spriteIdx] >> 16);
		int y = yOfs + (short)this.owner.dataTable[spriteIdx];
		int width = this.getSpriteWidth(spriteIdx);
		int height = this.getSpriteHeight(spriteIdx);
		short pivotX = (short)this.owner.dataTable[spriteIdx + 2];
		short pivotY = (short)(this.owner.dataTable[spriteIdx + 3] >> 16);
		short assetIdx = (short)(this.owner.dataTable[spriteIdx + 2] >> 16);
		short imageIdx = (short)(this.owner.dataTable[assetIdx] >> 16);
		this.drawClipped(imageIdx, x + pivotX - images[imageIdx].getWidth(), y - pivotY, x - width, y, width, height, true);
	}

	final void drawSpriteGroup(int spriteIdx)
	{
		this.setAssetSource(0, null);
		short listIdx = (short)(this.owner.dataTable[spriteIdx + 1] & '\uffff');
		short count = (short)(this.owner.dataTable[listIdx] >> 16);

		for(int item = 0; item < count; ++item)
		{
			int entry = this.readPacked(listIdx, item);
			short red = (short)(this.owner.dataTable[entry] >> 16);
			short green = (short)this.owner.dataTable[entry];
			short blue = (short)(this.owner.dataTable[entry + 1] >> 16);
			// Components are packed as 0xRRGGBB and must each be 0..255. The tint only takes
			// effect if this call is the member's first reference; an image already loaded keeps
			// its earlier colours.
			this.setAssetSource(0, new int[] { red << 16 | green << 8 | blue });
			this.loadSprite((short)this.owner.dataTable[entry + 1], false);
		}

		// Back to -1 so later loads are not tinted.
		this.setAssetSource(-1, null);
	}

	final void releaseSpriteGroup(int spriteIdx)
	{
		short listIdx = (short)(this.owner.dataTable[spriteIdx + 1] & '\uffff');
		short count = (short)(this.owner.dataTable[listIdx] >> 16);

		for(int item = 0; item < count; ++item)
		{
			int entry = this.readPacked(listIdx, item);
			GameCanvas canvas = this;
			short member = (short)canvas.owner.dataTable[entry + 1];
			canvas.releaseSprite(member);
			canvas.setAssetSource(-1, null);
		}

	}

	// Tints grey RGB triplets with the colour in assetTable[0]
	private void tintPixels(byte[] pixelData, int pixelOffset, int pixelCount)
	{
		switch(this.assetSource)
		{
		case 0:
			// pixelCount must be a multiple of 3, or the last triplet reads past the range.
			for(int pos = pixelOffset; pos < pixelOffset + pixelCount; pos += 3)
			{
				int red = pixelData[pos] & 255;
				int green = pixelData[pos + 1] & 255;
				int blue = pixelData[pos + 2] & 255;
				if(red < 0)
				{
					red += 255;
				}

				if(green < 0)
				{
					green += 255;
				}

				if(blue < 0)
				{
					blue += 255;
				}

				// Only pure grey pixels are recoloured; coloured pixels keep their values.
				if(red == green && red == blue)
				{
					int level = red;
					int tintRed = assetTable[0] >> 16 & 255;
					int tintGreen = assetTable[0] >> 8 & 255;
					int tintBlue = assetTable[0] & 255;
					// Scales the tint by the grey level over 256: tint 255 at level 128 gives 127,
					// and at level 255 gives 254, so white lands just below the tint.
					pixelData[pos] = (byte)(tintRed * level >> 8);
					pixelData[pos + 1] = (byte)(tintGreen * level >> 8);
					pixelData[pos + 2] = (byte)(tintBlue * level >> 8);
				}
			}
			break;
		default:
			break;
		}
	}

	final int nextRandom()
	{
		return this.random.nextInt();
	}

	final void setSoundLevel(int value)
	{
		this.soundSetting = value;
		// soundEnabled is true exactly when the value is positive.
		if(value > 0)
		{
			this.soundEnabled = true;
			return;
		}

		this.soundEnabled = false;
	}

	final void repaintNow()
	{
		this.showBusyIcon = true;

		// serviceRepaints blocks until paint has run, so showBusyIcon is true for the whole paint.
		repaint();
		serviceRepaints();

		this.showBusyIcon = false;
	}

	final void saveSettings()
	{
		int[] values = new int[28];
		// Record format version
		values[0] = 52;
		values[1] = this.soundEnabled ? 1 : 0;
		values[2] = this.soundSetting;
		values[3] = this.languageIndex;
		values[4] = this.showWelcome ? 1 : 0;
		values[5] = this.vibrationOn ? 1 : 0;
		values[6] = landscapeMode ? 1 : 0;
		assertCheck(true, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\system_java.hpp", 179, this.owner);
		byte[] record = new byte[28];
		for(int idx = 0; idx < 7; ++idx)
		{
			int value = values[idx];
			int pos = idx << 2;
			// Stored big-endian, four bytes per value.
			record[pos] = (byte)(value >> 24);
			record[pos + 1] = (byte)(value >> 16);
			record[pos + 2] = (byte)(value >> 8);
			record[pos + 3] = (byte)value;
		}

		try
		{
			RecordStore store = RecordStore.openRecordStore("config", true);
			// A new store's first record gets id 1, which later saves overwrite.
			if(store.getNumRecords() == 0)
			{
				store.addRecord(record, 0, record.length);
			}
			else
			{
				store.setRecord(1, record, 0, record.length);
			}

			store.closeRecordStore();
		}
		catch(Exception e)
		{
			;
		}
	}

	private void loadSettings()
	{
		this.owner.showWelcome = false;
		this.resetLanguage();
		this.soundEnabled = true;
		byte[] record = new byte[128];
		int[] values = new int[32];
		int idx;

		try
		{
			RecordStore store = RecordStore.openRecordStore("config", false);
			store.getRecord(1, record, 0);
			store.closeRecordStore();
			idx = 0;
		}
		catch(RecordStoreNotFoundException e)
		{
			// A missing store is treated as a first run and written with defaults.
			this.owner.showWelcome = true;
			this.owner.soundSetting = 0;
			this.owner.setSoundLevel(this.owner.soundSetting);
			this.saveSettings();
			return;
		}
		catch(Exception e)
		{
			this.owner.showWelcome = true;
			this.owner.soundSetting = 0;
			this.owner.setSoundLevel(this.owner.soundSetting);
			this.resetLanguage();
			this.soundEnabled = true;
			this.saveSettings();
			return;
		}

		for(; idx < 32; ++idx)
		{
			int pos = idx << 2;
			// Big-endian, matching saveSettings. Only the first seven values are ever written; the
			// rest read as 0.
			values[idx] = record[pos] << 24 | (record[pos + 1] & 255) << 16 | (record[pos + 2] & 255) << 8 | record[pos + 3] & 255;
		}

		// A record of another version is replaced by the current values.
		if(values[0] != 52)
		{
			this.saveSettings();
			return;
		}

		this.soundEnabled = values[1] != 0;
		this.soundEnabled = true;
		this.soundSetting = values[2];
		this.soundEnabled = this.soundSetting != 0;
		// The byte cast keeps -1 and limits the index to -128..127.
		this.languageIndex = (byte)values[3];
		this.showWelcome = values[4] != 0;
		this.owner.showWelcome = false;
		this.vibrationOn = values[5] != 0;
		landscapeMode = values[6] != 0;
		assertCheck(true, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\system_java.hpp", 307, this.owner);
	}

	final void fillRect(int x, int y, int width, int height, int color)
	{
		graphics.setColor(color);
		// The clip is reapplied on every call because the shared Graphics may have been reclipped
		// elsewhere.
		graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
		graphics.fillRect(x, y, width, height);
	}

	final void drawRect(int x, int y, int width, int height, int color)
	{
		graphics.setColor(color);
		graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
		graphics.drawRect(x, y, width, height);
	}

	final void drawLine(int x1, int y1, int x2, int y2, int color)
	{
		graphics.setColor(color);
		graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
		graphics.drawLine(x1, y1, x2, y2);
	}

	final void fillArc(int x, int y, int width, int height, int startAngle, int endAngle, int color)
	{
		graphics.setColor(color);
		graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
		// Graphics takes a sweep, not an end angle: 30 to 120 draws 90 degrees.
		graphics.fillArc(x, y, width, height, startAngle, endAngle - startAngle);
	}

	static int indexOfChar(String text, int startIdx, int endIdx, char searchChar)
	{
		while(startIdx < endIdx && text.charAt(startIdx) != searchChar)
		{
			++startIdx;
		}

		// Returns endIdx when the char is absent.
		return startIdx;
	}

	final void setClipRect(int x, int y, int width, int height)
	{
		this.clipX = x;
		this.clipY = y;
		this.clipW = width;
		this.clipH = height;
	}

	private void resetLanguage()
	{
		this.languageIndex = -1;
		this.showWelcome = false;
	}

	private int fixedMul(int a, int b)
	{
		assertCheck((long)a * b >> 14 <= 2147483647L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_utils.hpp", 138, this.owner);
		assertCheck((long)a * b >> 14 >= -2147483648L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_utils.hpp", 139, this.owner);
		// 2.14 fixed point with 16384 as 1.0: 8192 * 8192 >> 14 = 4096, i.e. 0.5 * 0.5 = 0.25. The
		// product is taken in long, so only the shifted result must fit an int.
		return (int)((long)a * b >> 14);
	}

	private int fixedMulFast(int a, int b)
	{
		assertCheck((long)a * b <= 2147483647L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_utils.hpp", 145, this.owner);
		assertCheck((long)a * b >= -2147483648L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_utils.hpp", 146, this.owner);
		// Multiplies in int, so the full product, not just the result, must fit 32 bits; the
		// asserts check exactly that.
		return a * b >> 14;
	}

	// Cubic Hermite interpolation between p1 and p2 with Catmull-Rom tangents, t in 2.14 fixed point
	final int splineInterpolate(int p0, int p1, int p2, int p3, int t)
	{
		int t2 = this.fixedMulFast(t, t);
		int t3 = this.fixedMulFast(t2, t);
		// At t = 0 this gives p1 and at t = 16384 it gives p2, since the other weights vanish
		// there. The >> 1 halves p2 - p0 and p3 - p1 to form the tangents.
		return this.fixedMul(t3 * 2 - t2 * 3 + 16384, p1) + (this.fixedMul(t3 - t2 * 2 + t, p1 - p0 + (p2 - p1)) >> 1) + (this.fixedMul(t3 - t2, p2 - p1 + (p3 - p2)) >> 1) + this.fixedMul(t3 * -2 + t2 * 3, p2);
	}

	static int easeStep(int a, int b, float scale)
	{
		float diff = (float)(b - a);
		if(diff < 0.001F && diff > -0.001F)
		{
			return 0;
		}
		else
		{
			float scaled;
			// Small differences still return at least 1 or -1. With a = 10 and b = 30, scale 0.1
			// gives 2 and scale 0.01 gives 1; zero comes back only when a equals b.
			if(!((scaled = diff * scale) > 1.0F) && !(scaled < -1.0F))
			{
				return diff < 0.0F ? -1 : 1;
			}
			else
			{
				return (int)scaled;
			}
		}
	}

	// Like easeStep, for values that wrap around at 16777216
	static int easeStepWrapped(int a, int b, float scale)
	{
		// Only one period is added or removed and a is used as given, so b must lie within one
		// period of 0..16777216.
		if(b < 0)
		{
			b += 16777216;
		}
		else if(b > 16777216)
		{
			b -= 16777216;
		}

		float diff = (float)(b - a);
		if(diff < 0.001F && diff > -0.001F)
		{
			return 0;
		}
		else
		{
			// Takes the shorter way round the 16777216 cycle: a = 16777000, b = 100 gives a
			// difference of -16776900, which becomes +316.
			if(diff > 8388608.0F)
			{
				diff -= 1.6777216E7F;
			}
			else if(diff < -8388608.0F)
			{
				diff += 1.6777216E7F;
			}

			float scaled;
			if(!((scaled = diff * scale) > 1.0F) && !(scaled < -1.0F))
			{
				return diff < 0.0F ? -1 : 1;
			}
			else
			{
				return (int)scaled;
			}
		}
	}

	final void drawDownArrow(int xOfs, int yOfs)
	{
		this.drawSprite(404, xOfs - (this.getSpriteWidth(404) >> 1), yOfs);
	}

	final void drawUpArrow(int xOfs, int yOfs)
	{
		this.drawSprite(392, xOfs - (this.getSpriteWidth(392) >> 1), yOfs);
	}

	final int getIndicatorHeight()
	{
		return this.getSpriteHeight(392);
	}

	final int drawHighlightBar(int xOfs, int yOfs, int width, int time)
	{
		int capWidth = this.owner.getSpriteWidth(2);
		int tileWidth = this.owner.getSpriteWidth(356);
		this.owner.drawSprite(2, xOfs, yOfs);
		xOfs += capWidth;
		width -= capWidth;

		int x;
		for(x = xOfs; x < xOfs + width - tileWidth; x += tileWidth)
		{
			this.owner.drawSprite(356, x, yOfs);
		}

		int remaining;
		// A last tile is right-aligned into the leftover gap, overlapping the previous one, so no
		// hole shows before the right cap.
		if((remaining = width - (x - xOfs) - capWidth) > 0)
		{
			this.owner.drawSprite(356, x + (remaining - tileWidth), yOfs);
			x += remaining;
		}

		this.owner.drawSpriteMirrored(2, x + capWidth, yOfs);
		// Clips to the bar interior for sprite 388, then restores the full screen.
		this.owner.setClipRect(xOfs, 0, width, screenHeight);
		this.owner.drawSprite(388, (time >> 2) - this.getSpriteWidth(388), yOfs);
		this.owner.setClipRect(0, 0, screenWidth, screenHeight);
		return yOfs + this.getHeaderHeight();
	}

	final int getHeaderHeight()
	{
		return this.owner.getSpriteHeight(2);
	}

	final void drawLeftArrow(int xOfs, int yOfs)
	{
		this.drawSpriteMirrored(6, xOfs, yOfs);
	}

	final void drawRightArrow(int xOfs, int yOfs)
	{
		this.drawSprite(6, xOfs, yOfs);
	}

	final String convertText(String srcStr)
	{
		int length = srcStr.length();
		char[] chars = srcStr.toCharArray();

		for(int idx = 0; idx < length; ++idx)
		{
			// The resulting chars are glyph indices for the font, not Unicode text.
			chars[idx] = (char)this.mapCharacter(chars[idx]);
		}

		String result = new String(chars);
		return result;
	}

	// Maps a character code to its glyph index in the font
	final int mapCharacter(int charVal)
	{
		// Signed bytes arrive as -128..-1 and are shifted to 128..255.
		if (charVal < 0)
		{
			charVal += 256;
		}

		// Printable ASCII from space to 'z' is its own glyph index.
		if (charVal >= 32 && charVal <= 122)
		{
			return charVal;
		}

		// Extra glyphs follow the ASCII ones, so table entry i maps to glyph i + 123. Entries are
		// shifted to 0..255 in place.
		for(int idx = 0; idx < this.gameText.fontCharCount; ++idx)
		{
			if(this.gameText.fontCharMap[idx] < 0)
			{
				this.gameText.fontCharMap[idx] += 256;
			}

			if(charVal == this.gameText.fontCharMap[idx])
			{
				return idx + 123;
			}
		}

		switch(charVal)
		{
		case 28:
			return 178;
		case 30:
			return 179;
		case 95:
			return this.mapCharacter(95);
		case 133:
			return this.mapCharacter(95);
		case 145:
			return this.mapCharacter(39);
		case 146:
			return this.mapCharacter(39);
		case 147:
			return this.mapCharacter(34);
		case 148:
			return this.mapCharacter(34);
		case 150:
			return this.mapCharacter(45);
		case 160:
			return 169;
		case 172:
			return this.mapCharacter(8364);
		case 186:
			return this.mapCharacter(176);
		case 228:
			return 155;
		case 231:
			return 157;
		case 233:
			return 159;
		case 235:
			return 161;
		case 241:
			return 166;
		case 246:
			return 172;
		case 255:
			return 1;
		case 8211:
			return this.mapCharacter(45);
		case 8217:
			return this.mapCharacter(39);
		case 8220:
			return this.mapCharacter(34);
		case 8221:
			return this.mapCharacter(34);
		case 8230:
			return this.mapCharacter(191);
		case 65279:
			return this.mapCharacter(32);
		default:
			// Every substitute ends in an ASCII value or a table lookup, so the recursion stops;
			// anything unmatched becomes '?'.
			return this.mapCharacter(63);
		}
	}

	final int loadStrings(String[] outStrings, String resourcePath, int charCount)
	{
		try
		{
			int done = 0;
			int lineIdx = 0;

			// outStrings must hold at least 458 entries.
			for(int idx = 0; idx < 458; ++idx)
			{
				outStrings[idx] = null;
			}

			this.owner.gameText.errorText = "";
			DataInputStream stream = null;

			try
			{
				int size;
				byte[] content = new byte[size = (stream = new DataInputStream(this.getClass().getResourceAsStream("/" + resourcePath))).available()];
				// Prefix the file with its length so that readUTF can parse it
				byte[] withLength = new byte[size + 2];
				stream.readFully(content);
				withLength[0] = (byte)(size >> 8);
				withLength[1] = (byte)size;

				for(int idx = 0; idx < size; ++idx)
				{
					withLength[idx + 2] = content[idx];
				}

				ByteArrayInputStream byteStream = new ByteArrayInputStream(withLength);
				stream.close();
				stream = null;
				stream = new DataInputStream(byteStream);
				String text = "";

				try
				{
					// If decoding fails the text stays empty, the first charAt throws, and the
					// catch below returns 0.
					text = DataInputStream.readUTF(stream);
				}
				catch(Exception e)
				{
					;
				}

				int pos = 0;
				int hasMore = 1;
				int counter = 0;

				while(done == 0)
				{
					// Every 513 characters a repaint is queued, unless stateFlags has bit 16384 set, so
					// the screen can refresh during a long load.
					if(counter++ > 512 && (this.stateFlags & 16384) == 0)
					{
						counter = 0;
						this.showBusyIcon = true;
						this.repaint();
					}

					if(outStrings[lineIdx] == null)
					{
						outStrings[lineIdx] = "";
					}

					if(hasMore != 0)
					{
						char ch;
						// Carriage returns are dropped; each newline starts the next string, up to
						// 458.
						if((ch = text.charAt(pos++)) != '\n' && ch != '\r')
						{
							char raw = ch;
							char mapped = (char)this.mapCharacter(ch);
							// A backslash followed by n in the text becomes a real line break.
							if(outStrings[lineIdx].endsWith("\\") && mapped == 'n')
							{
								outStrings[lineIdx] = outStrings[lineIdx].substring(0, outStrings[lineIdx].length() - 1);
								mapped = '\n';
							}

							outStrings[lineIdx] = outStrings[lineIdx] + mapped;
							// String 74 is also gathered unmapped into errorText.
							if(74 == lineIdx)
							{
								LanguageText languageText = this.owner.gameText;
								languageText.errorText = languageText.errorText + raw;
							}
						}
						else if(ch == '\n' && ++lineIdx < 458)
						{
							outStrings[lineIdx] = "";
						}

						if(pos >= text.length())
						{
							hasMore = 0;
						}
					}
					else
					{
						// Once the text is used up, every remaining slot gets a placeholder chosen
						// by languageIndex, so all 458 strings end up non-null.
						switch(this.languageIndex)
						{
						case 0:
							outStrings[lineIdx++] = "English!";
							break;
						case 1:
							outStrings[lineIdx++] = "French!";
							break;
						case 2:
							outStrings[lineIdx++] = "Italian!";
							break;
						case 3:
							outStrings[lineIdx++] = "German!";
							break;
						case 4:
							outStrings[lineIdx++] = "Spanish!";
							break;
						default:
							outStrings[lineIdx++] = "Random!";
							break;
						}
					}

					if(lineIdx >= 458)
					{
						done = 1;
					}
				}
			}
			catch(Exception e)
			{
				if(stream != null)
				{
					stream.close();
				}

				this.showBusyIcon = false;
				// On a read error the number of strings reached so far is returned; 458 means the
				// whole table was filled.
				return lineIdx;
			}
			catch(Throwable e)
			{
				if(stream != null)
				{
					stream.close();
				}

				throw e;
			}

			stream.close();
			this.showBusyIcon = false;
			return lineIdx;
		}
		catch(Throwable undeclared)
		{
			throw rethrow(undeclared);
		}
	}

	final void formatTime(int millis)
	{
		if(millis <= 0)
		{
			this.owner.scratchText = "";
			this.owner.scratchText = this.owner.scratchText + "--:--.--";
		}
		else
		{
			// 83450 ms gives "01:23.45"; minutes are not capped, and zero or negative time shows
			// dashes.
			int hundredths = millis / 10 % 100;
			int seconds = millis / 1000 % 60;
			int minutes = millis / 60000;
			if(minutes < 10)
			{
				this.owner.scratchText = "0";
				this.owner.scratchText = this.owner.scratchText + minutes;
			}
			else
			{
				this.owner.scratchText = new StringBuffer().append("").append(minutes).toString();
			}

			this.owner.scratchText = this.owner.scratchText + ":";
			if(seconds < 10)
			{
				this.owner.scratchText = this.owner.scratchText + 0;
			}

			this.owner.scratchText = this.owner.scratchText + seconds;
			this.owner.scratchText = this.owner.scratchText + ".";
			if(hundredths < 10)
			{
				this.owner.scratchText = this.owner.scratchText + 0;
			}

			this.owner.scratchText = this.owner.scratchText + hundredths;
		}
	}

	private void resetCars()
	{
		for(int idx = 0; idx < 4; ++idx)
		{
			// cars must hold at least four entries.
			this.cars[idx].resetPending = true;
		}

		this.recordedCount = 0;
		this.recordClock = 0;
		this.recordedTime = 0;
	}

	// Entries hold four ints each; the first three are sprite ids (-1 for none in the last two)
	private void advanceTipPage()
	{
		int track = this.config.track;
		// The previous entry's sprites are released before the next is loaded, so at most one
		// entry is held.
		if(this.tipOffset > 0)
		{
			int first = tipPages[track][this.tipOffset];
			int second = tipPages[track][this.tipOffset + 1];
			int third = tipPages[track][this.tipOffset + 2];
			this.releaseSprite(first);
			if(second != -1)
			{
				this.releaseSprite(second);
			}

			if(third != -1)
			{
				this.releaseSprite(third);
			}
		}

		// The index steps 1, 5, 9 and so on, one four-int entry at a time; element 0 of the row is
		// never read here.
		if(this.tipOffset == 0)
		{
			this.tipOffset = 1;
		}
		else
		{
			this.tipOffset += 4;
		}

		// Entries load while the index is below tipCount * 4; with tipCount 3, those at 1, 5
		// and 9.
		if(this.tipOffset < this.tipCount << 2)
		{
			int first = tipPages[track][this.tipOffset];
			int second = tipPages[track][this.tipOffset + 1];
			int third = tipPages[track][this.tipOffset + 2];
			this.loadSprite(first, false);
			if(second != -1)
			{
				this.loadSprite(second, false);
			}

			if(third != -1)
			{
				this.loadSprite(third, false);
			}
		}

	}

	private void restartMusic()
	{
		try
		{
			this.stopSound(605);
			// With no frames left, 605 stays stopped and 608 is not restarted.
			if(this.soundSetting <= 0)
			{
				return;
			}

			this.preloadSound(608);
			// Loops 608 unless stateFlags has bit 4096 set, in which case it plays once.
			if((this.stateFlags & 4096) == 0)
			{
				this.owner.loopSound(608);
				return;
			}

			this.owner.playSound(608);
		}
		catch(Exception e)
		{
			;
		}
	}

    /**
     * Advances one frame of the race by dt milliseconds: timers, car motion, collisions, traffic,
     * ghost playback and recording, and the place count.
     */
    private void updateRace( int dt )
    {
        // Counts down at the real frame time, before any boost slow-down is applied.
        if ( this.cameraShakeTimer > 0 )
        {
            this.cameraShakeTimer -= dt;
            if ( this.cameraShakeTimer < 0 )
                this.cameraShakeTimer = 0;
        }

        if ( this.boostTimer > 0 )
        {
            // While boostTimer runs, everything below sees a third of the real frame time,
            // including boostTimer itself. For example 30 ms becomes 10. A frame under 3 ms
            // becomes 0 and skips the simulation block.
            dt = dt / 3;
            this.boostTimer -= dt;
            if ( this.boostTimer < 0 )
                this.boostTimer = 0;
            applyCameraPreset();
        }

        // Bit 8 of cheatFlags stops race time.
        if ( ( mode == 1 ) && ( ( cheatFlags & 8 ) == 0 ) )
        {
            gameTime += dt;
            // Integer division truncates toward zero, so this is true once gameTime exceeds 4000.
            // At 4000, 1000/1000 is 1; at 4001, 999/1000 is 0. This matches the 4000 ms start hold
            // below.
            if ( ( 5000 - gameTime ) / 1000 <= 0 )
            {
                timeSinceStart += dt;
                // In stage 3 timeRemaining counts down after the start. At zero the player gets outReason
                // 4, the helper 1, and the round ends.
                if ( owner.config.raceType == 3 )
                {
                    owner.timeRemaining -= dt;
                    if ( owner.timeRemaining < 0 )
                    {
                        owner.timeRemaining = 0;
                        config.frozen = true;
                        cars[0].outReason = 4;
                        if ( config.hasRival )
                            cars[config.rivalIndex].outReason = 1;
                        owner.finishRound();
                    }
                }
            }
        }

        if ( ( buttons & 0x10000 ) == 65536 )
        {
            cameraPreset += 1;
            if ( cameraPreset >= 3 )
                cameraPreset = 0;
            applyCameraPreset();
            // Clear the camera bit so that one press advances the camera mode by only one step.
            buttons &= -65537;
        }

        if ( dt != 0 )
        {
            // 16.16 reciprocal of the frame time, for example dt 16 gives 4096. The enclosing
            // check rules out division by zero.
            int invDt = 65536 / dt;

            // insertion sort so that higher sort keys come first
            for ( int k = 9; k >= 0; --k )
            {
                int key = sortedCars[k].sortKey;
                Car moving = sortedCars[k];
                int slot;
                // Compares with slot + 1 up to index 10, so sortedCars must hold 11 cars. The result
                // is in descending sortKey order.
                for ( slot = k; ( slot < 10 ) && ( sortedCars[( slot + 1 )].sortKey > key ); ++slot )
                    sortedCars[slot] = sortedCars[( slot + 1 )];
                sortedCars[slot] = moving;
            }

            for ( int k = 0; k < 11; ++k )
            {
                Car entry = allCars[k];

                // Manhattan distance to the owner's checkpoint; the boxed-in check compares it
                // with 2500.
                entry.focusDistance = ( Math.abs( entry.x - entry.owner.focusX ) + Math.abs( entry.y - entry.owner.focusY ) );

                Car car = entry;

                int delt = dt;

                car.velX += car.rateX * delt;
                car.velY += car.rateY * delt;

                // On a negative surface type the heading change is halved; the shift applies after
                // the multiply.
                if ( car.surfaceType >= 0 )
                    car.heading += car.headingRate * delt;
                else
                    car.heading += car.headingRate * delt >> 1;

                if ( car.drifting )
                {
                    car.driftX += car.rateX * delt;
                    car.driftY += car.headingRate * delt;
                    // Drift ends when either accumulator passes 16777216. driftX above 6553600
                    // slows the car; below that, height grows with speed.
                    if ( Math.abs( car.driftX ) > Math.abs( 16777216 ) )
                    {
                        car.drifting = false;
                        car.driftX = 0;
                        car.owner.driftActive = false;
                    }
                    else if ( Math.abs( car.driftX ) > Math.abs( 6553600 ) )
                    {
                        // The slowdown is 3.5 per ms, for example 70 over 20 ms. Below height 10
                        // speed drops to 0 instead.
                        car.speed -= ( delt * 3584 >> 10 );
                        if ( car.z < 10 )
                            car.speed = 0;
                    }
                    else
                    {
                        car.z += ( car.speed * delt >> 10 );
                    }
                    if ( Math.abs( car.driftY ) > Math.abs( 16777216 ) )
                    {
                        car.drifting = false;
                        car.driftY = 0;
                        car.owner.driftActive = false;
                    }
                    // While drifting velY is held to ±1048576, tighter than the general ±2097152
                    // clamp applied after integrate.
                    if ( car.velY > 1048576 )
                        car.velY = 1048576;
                    else if ( car.velY < -1048576 )
                        car.velY = -1048576;
                }
                car.integrate();

                // Clamped after integrate, so integrate sees this frame's unclamped velocity.
                if ( car.velX > 2097152 )
                    car.velX = 2097152;
                else if ( car.velX < -2097152 )
                    car.velX = -2097152;
                if ( car.velY > 2097152 )
                    car.velY = 2097152;
                else if ( car.velY < -2097152 )
                    car.velY = -2097152;
            }

            // During the first 4000 ms every car is held still for the start.
            if ( gameTime < 4000 )
            {
                for ( int k = 0; k < 11; ++k )
                {
                    sortedCars[k].forwardSpeed = 0;
                    sortedCars[k].stepX = 0;
                    sortedCars[k].stepY = 0;
                    sortedCars[k].rateX = 0;
                    sortedCars[k].rateY = 0;
                    sortedCars[k].headingRate = 0;
                    sortedCars[k].slipCount = 0;
                }
            }
            else
            {
                for ( int k = 0; k < 11; ++k )
                    if ( ( allCars[k].finished ) || ( allCars[k].retired ) )
                    {
                        // Retired cars that have not finished get the lowest key, so next frame's
                        // sort moves them to the end. Finished cars keep their key.
                        if ( !allCars[k].finished )
                            allCars[k].sortKey = -2147483648;
                    }
                    else
                        allCars[k].step( dt, invDt );
                if ( ghostRace )
                {
                    owner.ghostCars[0].segment = owner.ghostCars[0].findNearestSegment();
                    ghostCars[0].posDelta = ( owner.cars[0].segment - ghostCars[0].segment );
                    ghostCars[0].refreshProgress( dt );
                }
            }

            for ( int k = 0; k < 11; ++k )
            {
                if ( ( sortedCars[k].retired ) || ( sortedCars[k].finished ) || ( sortedCars[k].outOfViewTime > 2000 ) )
                    continue;
                for ( int m = k + 1; m < 11; ++m )
                {
                    // Skip pairs where both cars belong to a tow chain, and any car that has a
                    // leader but no follower. Those are placed by the towing step below, not by
                    // collision.
                    if ( ( sortedCars[m].retired ) || ( sortedCars[m].finished ) || ( sortedCars[m].outOfViewTime > 2000 ) || ( ( ( sortedCars[k].leader != null ) || ( sortedCars[k].follower != null ) ) && ( ( sortedCars[m].leader != null ) || ( sortedCars[m].follower != null ) ) ) || ( ( sortedCars[k].leader != null ) && ( sortedCars[k].follower == null ) ) || ( ( sortedCars[m].leader != null ) && ( sortedCars[m].follower == null ) ) )
                        continue;
                    int dx = sortedCars[k].x - sortedCars[m].x;
                    // Cheap per-axis rejection at 1500 before the full collision test. Because m
                    // starts at k + 1, each pair is tested once per frame.
                    if ( Math.abs( dx ) >= 1500 )
                        continue;
                    int dy = sortedCars[k].y - sortedCars[m].y;
                    if ( Math.abs( dy ) >= 1500 )
                        continue;
                    sortedCars[k].resolveCollision( sortedCars[m], dt, invDt );
                }
            }

            if ( !owner.config.aiDisabled )
            {
                // bring retired traffic cars back near the player
                if ( gameTime >= 6000 )
                {
                    respawnTimer += dt;
                    if ( owner.config.aiCount > 0 && respawnTimer > 1000 )
                    {
                        // At most one retired traffic car is brought back per interval because of
                        // the break below.
                        for ( int n = 0; n < owner.config.aiCount; ++n )
                        {
                            if ( aiCars[n].retired )
                            {
                                aiCars[n].retired = false;
                                aiCars[n].routeIndex = cars[0].routeIndex;
                                aiCars[n].stateTimer = 0;
                                int seg = cars[0].segment;
                                // Respawn two segments behind the player, clamped to the first
                                // segment.
                                seg -= 2;
                                aiCars[n].aiMode = 0;
                                if ( seg < 0 )
                                    seg = 0;
                                int spawnSpeed = cars[0].forwardSpeed + 3000;
                                // A spawn never starts slower than a quarter of the car's top
                                // speed.
                                if ( spawnSpeed < aiCars[n].topSpeed >> 2 )
                                    spawnSpeed = aiCars[n].topSpeed >> 2;
                                // Shape records are 5 shorts per segment: x, y and a heading byte
                                // at +2. START_ANGLE (4194304) is a quarter of the 16777216 full turn, and the
                                // mask keeps the heading in 24 bits.
                                aiCars[n].heading = ( aiCars[n].waypoints[( seg * 5 + 2 )] << 8 ) + START_ANGLE & 0xffffff;
                                aiCars[n].hidden = false;
                                aiCars[n].frozen = false;
                                aiCars[n].y = aiCars[n].waypoints[( seg * 5 + 1 )] << 4;
                                aiCars[n].x = aiCars[n].waypoints[( seg * 5 )] << 4;
                                aiCars[n].segment = seg;
                                aiCars[n].placeOnSegment( seg );
                                aiCars[n].outOfViewTime = 2000;
                                aiCars[n].aliveTime = 0;
                                aiCars[n].stepX = -sinLerp( aiCars[n].heading >> 8 ) * spawnSpeed >> 14;
                                aiCars[n].stepY = -cosLerp( aiCars[n].heading >> 8 ) * spawnSpeed >> 14;
                                aiCars[n].forwardSpeed = 0;
                                aiCars[n].collided = false;
                                aiCars[n].spawnTimer = 0;
                                aiCars[n].speedLimit = aiCars[n].topSpeed;
                                aiCars[n].airTime = 0;
                                aiCars[n].steering = 0;
                                aiCars[n].stateTimer = 0;
                                // The timer resets only when a car is actually respawned, so the
                                // next retirement is refilled on the next frame without waiting.
                                respawnTimer = 0;
                                break;
                            }
                        }
                    }
                    for ( int n = 0; n < owner.config.aiCount; ++n )
                    {
                        // Retire only after 1000 ms alive, and then once outOfViewTime passes 14000 or
                        // the car is more than 4 segments ahead by posDelta.
                        if ( !aiCars[n].retired && ( aiCars[n].outOfViewTime > 14000 || aiCars[n].posDelta > 4 ) && aiCars[n].aliveTime > 1000 )
                            aiCars[n].retired = true;
                    }
                }

                if ( owner.config.lockedIndex != -1 )
                {
                    for ( int k = 0; k < 3; ++k )
                    {
                        Car object = loadedCars[k];
                        if ( ( cars[0].spawnTimer > 2000 ) && ( ( object.outOfViewTime > 2000 ) || ( object.retired ) ) )
                        {
                            object.setPath( altPath, altCount, altAverageStep, 0 );
                            object.hidden = false;
                            object.frozen = false;
                            object.reset();
                            // waypointCount must be positive here, or the modulo throws.
                            int pick = Math.abs( random.nextInt() >> 16 ) % object.waypointCount;
                            int dx = cars[0].x - ( object.waypoints[( pick * 5 )] << 4 );
                            int dy = cars[0].y - ( object.waypoints[( pick * 5 + 1 )] << 4 );
                            Math.abs( dx );
                            Math.abs( dy );
                        }
                        else if ( object.outOfViewTime <= 2000 )
                        {
                            int dx = cars[0].x - object.x;
                            int dy = cars[0].y - object.y;
                            Math.abs( dx );
                            Math.abs( dy );
                        }
                    }
                }
            }

            for ( int k = 0; k < 11; ++k )
                allCars[k].applyMotion( dt, invDt );

            // cars attached to a leader follow it at a fixed gap
            for ( int k = 0; k < 11; ++k )
            {
                Car towed = allCars[k];
                int delt = dt;
                if ( towed.leader != null )
                {
                    towed.waypoints = towed.leader.waypoints;
                    towed.waypointCount = towed.leader.waypointCount;
                    towed.segment = towed.findNearestSegment();
                    towed.inactive = false;
                    towed.retired = false;
                    int sin = towed.owner.sinLerp( towed.leader.heading >> 8 );
                    int cos = towed.owner.cosLerp( towed.leader.heading >> 8 );
                    int offX = -cos;
                    int offY = sin;
                    int gap = 0;
                    // Gap depends on the leader's model: 950 for model 33; for model 34, 1300 at
                    // the end of a chain or 1880 with a follower. Any other kind gives a gap of 0.
                    if ( towed.leader.model.modelId == 33 )
                        gap = 950;
                    else if ( towed.leader.model.modelId == 34 )
                        if ( towed.follower == null )
                            gap = 1300;
                        else
                            gap = 1880;
                    towed.x = ( towed.leader.x + ( sin * gap + offX >> 14 ) );
                    towed.y = ( towed.leader.y + ( cos * gap + offY >> 14 ) );
                    towed.stepX = 0;
                    towed.stepY = 0;
                    if ( towed.speed > 1024 )
                        towed.speed = 1024;

                    // Heading follows the chain's root shape at the towed car's own segment,
                    // turned a quarter and wrapped below 16777216.
                    Car root = towed.leader;
                    while ( root.leader != null )
                        root = root.leader;
                    int targetHeading = ( root.waypoints[( towed.segment * 5 + 2 )] << 8 ) + START_ANGLE;
                    while ( targetHeading > 16777216 )
                        targetHeading -= 16777216;

                    // easeStepWrapped gets a rate of delt/500, so longer frames turn further.
                    towed.heading += easeStepWrapped( towed.heading, targetHeading, delt / 500.0F );
                }
            }

            if ( ( gameTime > 4000 ) && ( ghostRace ) )
            {
                if ( ( ghostFlags & 0x1 ) != 0 )
                {
                    // play back the recorded ghost run
                    Car ghost = ghostCars[0];
                    int delt = dt;
                    ghost.owner.ghostClock += delt;
                    // Advance through recorded segments whose end time has passed, summing their
                    // deltas into ghostBaseX, ghostBaseY and ghostBaseZ. The index stops at recordCount - 1, and
                    // later reads use replayIndex + 1, so the replay arrays need at least
                    // recordCount + 1 entries.
                    while ( ( ghost.owner.ghostSegmentStart + ( ghost.owner.ghostDurations[ghost.replayIndex] & 0xFF ) < ghost.owner.ghostClock ) && ( ghost.replayIndex + 1 < ghost.owner.recordCount ) )
                    {
                        ghost.owner.ghostSegmentStart += ( ghost.owner.ghostDurations[ghost.replayIndex] & 0xFF );
                        ghost.owner.ghostBaseX += ghost.owner.ghostDeltaX[ghost.replayIndex];
                        ghost.owner.ghostBaseY += ghost.owner.ghostDeltaY[ghost.replayIndex];
                        ghost.owner.ghostBaseZ += ghost.owner.ghostDeltaZ[ghost.replayIndex];
                        ghost.replayIndex += 1;
                    }
                    int prevStart = ghost.owner.ghostSegmentStart;
                    if ( ghost.replayIndex >= 1 )
                        prevStart -= ( ghost.owner.ghostDurations[( ghost.replayIndex - 1 )] & 0xFF );

                    int segStart = ghost.owner.ghostSegmentStart;
                    int segEnd = ghost.owner.ghostSegmentStart + ( ghost.owner.ghostDurations[ghost.replayIndex] & 0xFF );
                    int nextEnd = segEnd + ( ghost.owner.ghostDurations[( ghost.replayIndex + 1 )] & 0xFF );
                    int clamped = ghost.owner.ghostClock;
                    if ( clamped > segEnd )
                        clamped = segEnd;
                    int t = 0;
                    // t is the fraction of the current segment in 1<<14 units, capped at 16384
                    // once playback passes the last segment end. Example: segment 100..200 at time
                    // 150 gives t = 8192.
                    if ( segEnd != segStart )
                        t = ( clamped - segStart << 14 ) / ( segEnd - segStart );
                    int inX = 0;
                    int inY = 0;
                    if ( ghost.replayIndex >= 1 )
                    {
                        inX = -ghost.owner.ghostDeltaX[( ghost.replayIndex - 1 )];
                        inY = -ghost.owner.ghostDeltaY[( ghost.replayIndex - 1 )];
                    }
                    byte curX = ghost.owner.ghostDeltaX[ghost.replayIndex];
                    byte curY = ghost.owner.ghostDeltaY[ghost.replayIndex];
                    int outX = ghost.owner.ghostDeltaX[( ghost.replayIndex + 1 )];
                    int outY = ghost.owner.ghostDeltaY[( ghost.replayIndex + 1 )];
                    // Scale the incoming and outgoing tangents by the ratio of segment durations,
                    // so neighbours of different length join without a jump in speed.
                    if ( segStart - prevStart > 0 )
                    {
                        inX = inX * ( segEnd - segStart ) / ( segStart - prevStart );
                        inY = inY * ( segEnd - segStart ) / ( segStart - prevStart );
                    }

                    if ( nextEnd - segEnd > 0 )
                    {
                        outX = outX * ( segEnd - segStart ) / ( nextEnd - segEnd );
                        outY = outY * ( segEnd - segStart ) / ( nextEnd - segEnd );
                    }
                    int endX = outX + curX;
                    int endY = outY + curY;
                    // Deltas are shifted by 8 and then by 3, a net <<5, which matches ghostBaseX << 5
                    // and ghostBaseY << 5 added below.
                    ghost.trackX = ( ghost.owner.splineInterpolate( inX << 8, 0, curX << 8, endX << 8, t ) >> 3 );
                    ghost.trackY = ( ghost.owner.splineInterpolate( inY << 8, 0, curY << 8, endY << 8, t ) >> 3 );
                    ghost.trackX += ( ghost.owner.ghostBaseX << 5 );
                    ghost.trackY += ( ghost.owner.ghostBaseY << 5 );
                    int frac = t >> 6;
                    ghost.x = ghost.trackX;
                    ghost.y = ghost.trackY;
                    // Velocity is the position change per ms in 10-bit fixed point. delt is never
                    // zero here because this block only runs when dt != 0.
                    ghost.stepX = ( ghost.x - ghost.owner.ghostLastX << 10 ) / delt;
                    ghost.stepY = ( ghost.y - ghost.owner.ghostLastY << 10 ) / delt;
                    ghost.owner.ghostLastX = ghost.x;
                    ghost.owner.ghostLastY = ghost.y;
                    byte headingNow = ghost.owner.ghostHeadings[ghost.replayIndex];
                    byte headingPrev;
                    if ( ghost.replayIndex >= 1 )
                        headingPrev = ghost.owner.ghostHeadings[( ghost.replayIndex - 1 )];
                    else
                        headingPrev = headingNow;
                    // Headings are signed bytes, so wrap the difference into -128..128 to turn the
                    // short way. Example: from 120 to -120 gives -240, which becomes +16.
                    int turn = headingNow - headingPrev;
                    if ( turn > 128 )
                        turn -= 256;
                    else if ( turn < -128 )
                        turn += 256;
                    // frac runs 0..256 (t >> 6). The two shifts by 8 put the result on the 24-bit
                    // heading scale.
                    ghost.headingTarget = ( ( headingPrev << 8 ) + turn * frac );
                    ghost.headingTarget <<= 8;
                    ghost.heading = ghost.headingTarget;
                }

                if ( ( ghostFlags & 0x2 ) != 0 )
                {
                    // record the player's run as packed deltas
                    Car player = cars[0];
                    int delt = dt;
                    player.owner.recordClock += delt;
                    // The recorder keeps at most 900 slots. Slot 0 stores zero deltas, and the
                    // absolute start position in >>5 units goes into recordStartX, recordStartY and
                    // recordStartZ.
                    if ( player.owner.recordedCount < 900 )
                    {
                        if ( player.owner.recordedCount == 0 )
                        {
                            int first = player.owner.recordedCount;
                            player.owner.recordDurations[first] = 0;
                            player.owner.recordDeltaX[first] = 0;
                            player.owner.recordDeltaY[first] = 0;
                            player.owner.recordDeltaZ[first] = 0;
                            player.owner.recordVelX[first] = (byte) ( player.velX >> 16 );
                            player.owner.recordVelY[first] = (byte) ( player.velY >> 16 );
                            player.owner.recordHeadings[first] = (byte) ( player.heading >> 16 );
                            player.owner.recordStartX = ( player.x >> 5 );
                            player.owner.recordStartY = ( player.y >> 5 );
                            player.owner.recordStartZ = ( player.z >> 5 );
                            player.owner.recordedTime = 0;
                            // recordLastX, recordLastY and recordLastZ hold the last recorded x, y and
                            // height in >>5 units. Every later slot is a delta from them.
                            player.owner.recordLastX = ( player.x >> 5 );
                            player.owner.recordLastY = ( player.y >> 5 );
                            player.owner.recordLastZ = ( player.z >> 5 );
                            player.owner.recordedCount += 1;
                        }
                        // A slot is written once more than 200 ms have passed since the last one.
                        // recordedTime holds the recorded time so far.
                        if ( player.owner.recordClock - player.owner.recordedTime > 200 )
                        {
                            int slot = player.owner.recordedCount;
                            assertCheck( slot > 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2434, player.owner );
                            int timeDelta = player.owner.recordClock - player.owner.recordedTime;
                            int deltaX = ( player.x >> 5 ) - player.owner.recordLastX;
                            int deltaY = ( player.y >> 5 ) - player.owner.recordLastY;
                            int deltaZ = ( player.z >> 5 ) - player.owner.recordLastZ;
                            // If any delta no longer fits a signed byte (or the time a byte), the
                            // gap is cut into sub-steps. The divisor is max(time, 2|dx|, 2|dy|,
                            // 2|dz|) + 1, so each step time stays below 256 and each axis step
                            // below 128 in size. Example: time 300, dx 100 gives divisor 301, step
                            // time 255, step x 85; the remainder of 45 and 15 then fits in one
                            // slot.
                            while ( ( timeDelta > 255 ) || ( deltaX < -128 ) || ( deltaX > 127 ) || ( deltaY < -128 ) || ( deltaY > 127 ) || ( deltaZ < -128 ) || ( deltaZ > 127 ) )
                            {
                                int divisor = timeDelta;
                                if ( timeDelta < Math.abs( deltaX ) << 1 )
                                    divisor = Math.abs( deltaX ) << 1;
                                if ( divisor < Math.abs( deltaY ) << 1 )
                                    divisor = Math.abs( deltaY ) << 1;
                                if ( divisor < Math.abs( deltaZ ) << 1 )
                                    divisor = Math.abs( deltaZ ) << 1;
                                divisor++;
                                int stepTime = ( timeDelta << 8 ) / divisor;
                                int stepX = ( deltaX << 8 ) / divisor;
                                int stepY = ( deltaY << 8 ) / divisor;
                                int stepZ = ( deltaZ << 8 ) / divisor;
                                assertCheck( stepTime <= 255, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2461, player.owner );
                                assertCheck( stepX >= -128, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2462, player.owner );
                                assertCheck( stepX <= 127, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2463, player.owner );
                                assertCheck( stepY >= -128, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2464, player.owner );
                                assertCheck( stepY <= 127, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2465, player.owner );
                                assertCheck( stepZ >= -128, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2466, player.owner );
                                assertCheck( stepZ <= 127, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2467, player.owner );
                                player.owner.recordedTime += stepTime;
                                player.owner.recordLastX += stepX;
                                player.owner.recordLastY += stepY;
                                player.owner.recordLastZ += stepZ;
                                // Once 900 slots are used, the baselines still advance but nothing
                                // is written, so the loop still ends when the recorder is full.
                                if ( player.owner.recordedCount < 900 )
                                {
                                    player.owner.recordDurations[slot] = (byte) stepTime;
                                    player.owner.recordDeltaX[slot] = (byte) stepX;
                                    player.owner.recordDeltaY[slot] = (byte) stepY;
                                    player.owner.recordDeltaZ[slot] = (byte) stepZ;
                                    player.owner.recordVelX[slot] = (byte) ( player.velX >> 16 );
                                    player.owner.recordVelY[slot] = (byte) ( player.velY >> 16 );
                                    player.owner.recordHeadings[slot] = (byte) ( player.heading >> 16 );
                                    player.owner.recordedCount += 1;
                                    slot = player.owner.recordedCount;
                                }
                                timeDelta = player.owner.recordClock - player.owner.recordedTime;
                                deltaX = ( player.x >> 5 ) - player.owner.recordLastX;
                                deltaY = ( player.y >> 5 ) - player.owner.recordLastY;
                                deltaZ = ( player.z >> 5 ) - player.owner.recordLastZ;
                            }
                            assertCheck( timeDelta <= 255, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2494, player.owner );
                            assertCheck( deltaX >= -128, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2495, player.owner );
                            assertCheck( deltaX <= 127, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2496, player.owner );
                            assertCheck( deltaY >= -128, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2497, player.owner );
                            assertCheck( deltaY <= 127, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2498, player.owner );
                            assertCheck( deltaZ >= -128, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2499, player.owner );
                            assertCheck( deltaZ <= 127, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2500, player.owner );
                            if ( player.owner.recordedCount < 900 )
                            {
                                player.owner.recordDurations[slot] = (byte) timeDelta;
                                player.owner.recordDeltaX[slot] = (byte) deltaX;
                                player.owner.recordDeltaY[slot] = (byte) deltaY;
                                player.owner.recordDeltaZ[slot] = (byte) deltaZ;
                                player.owner.recordVelX[slot] = (byte) ( player.velX >> 16 );
                                player.owner.recordVelY[slot] = (byte) ( player.velY >> 16 );
                                player.owner.recordHeadings[slot] = (byte) ( player.heading >> 16 );
                                player.owner.recordedCount += 1;
                            }
                            // After the final slot the baselines equal the current sample, so the
                            // deltas recorded later start from it.
                            player.owner.recordedTime = player.owner.recordClock;
                            player.owner.recordLastX = ( player.x >> 5 );
                            player.owner.recordLastY = ( player.y >> 5 );
                            player.owner.recordLastZ = ( player.z >> 5 );
                        }
                    }
                }
            }
        }

        if ( mode == 1 )
        {
            // countdown while a nearby slow traffic car keeps the player boxed in
            boolean allCleared = true;
            // The player counts as boxed in only while slower than 6000 with a non-retired traffic
            // car within 2500 that is also slower than 6000.
            if ( Math.abs( cars[0].forwardSpeed ) < 6000 )
            {
                for ( int k = 0; k < owner.config.aiCount; ++k )
                    if ( ( aiCars[k].retired ) || ( aiCars[k].focusDistance >= 2500 ) || ( Math.abs( aiCars[k].forwardSpeed ) >= 6000 ) )
                        continue;
                    else
                    {
                        allCleared = false;
                        cars[0].boxedInTime += dt;
                        break;
                    }
            }
            if ( cars[0].boxedInTime > 0 )
            {
                // Between 1000 and 4000 ms the countdown keeps running even after the blocker
                // leaves. Outside that window a clear resets it, with message 299 if the countdown
                // was already shown.
                if ( allCleared )
                    if ( ( cars[0].boxedInTime > 1000 ) && ( cars[0].boxedInTime < 4000 ) )
                        cars[0].boxedInTime += dt;
                    else
                    {
                        if ( cars[0].boxedInTime > 1000 )
                            owner.showRaceMessage( owner.gameText.strings[299], false );
                        cars[0].boxedInTime = 0;
                    }
                if ( cars[0].boxedInTime > 1000 )
                {
                    // Seconds left are rounded up: at 1500 ms the display shows 4.
                    owner.showRaceMessage( owner.gameText.strings[300] + " " + ( ( 5000 - cars[0].boxedInTime ) / 1000 + 1 ), false );
                    // Past 5000 ms the race ends: traffic switches to mode 4 and the player is
                    // placed at the current keyframe.
                    if ( cars[0].boxedInTime > 5000 )
                    {
                        for ( int k = 0; k < owner.config.aiCount; ++k )
                            aiCars[k].aiMode = 4;
                        config.aborted = true;
                        owner.showBanner( 2, null, 4 );
                        setTrackOrigin( cars[0].segment );
                        owner.runPhase( 6 );
                    }
                }
            }
        }

        updateCameraTarget( dt );
        updateCameraTransform( dt );
        updateNearestPoint();

        if ( mode == 1 )
        {
            // Place is 1 plus every car ahead, where ahead means a lower segment delta, being
            // out (outReason set), or the same segment with a higher segmentOffset. With isCurrentBlocked only the
            // ghost is compared.
            int nextCheckpoint = 1;
            if ( owner.config.isCurrentBlocked() )
            {
                if ( ghostCars[0].posDelta < 0 )
                    nextCheckpoint++;
                else if ( ( ghostCars[0].posDelta == 0 ) && ( cars[0].segmentOffset < ghostCars[0].segmentOffset ) )
                    nextCheckpoint++;
            }
            else
            {
                for ( int aiIndex = 1; aiIndex < owner.config.opponentCount + 1; ++aiIndex )
                    if ( ( cars[aiIndex].posDelta < 0 ) || ( cars[aiIndex].outReason > 0 ) )
                        nextCheckpoint++;
                    else if ( ( cars[aiIndex].posDelta == 0 ) && ( cars[0].segmentOffset < cars[aiIndex].segmentOffset ) )
                        nextCheckpoint++;
                // playerPlace holds last frame's place, so a smaller number now means the player
                // moved up and event 2 is sent.
                if ( playerPlace > nextCheckpoint )
                    owner.achievementTracker.onEvent( (short) 2, -1 );
            }
            playerPlace = nextCheckpoint;
            if ( config.raceType == 5 )
            {
                // In stage 5 any opponent with outReason set fixes the player's place at 2 and finishes the
                // round.
                for ( int aiIndex = 1; aiIndex < owner.config.opponentCount + 1; ++aiIndex )
                    if ( cars[aiIndex].outReason > 0 )
                    {
                        playerPlace = 2;
                        cars[0].outReason = 2;
                        finishRound();
                    }
            }
            else if ( cars[0].outReason > 0 )
                finishRound();
        }

        updateRaceTypeRules( dt );
        // Stages 2 and 4 give cars 0 and 1 each other's model. This is reapplied every frame until
        // the player's model is locked.
        if ( config.raceType == 2 )
        {
            if ( !cars[0].modelLocked )
            {
                cars[0].setPath( rightPath, rightCount, rightAverageStep, rightBaseCount );
                cars[1].setPath( leftPath, leftCount, leftAverageStep, leftBaseCount );
                cars[2].setPath( thirdPath, thirdCount, thirdAverageStep, thirdBaseCount );
                cars[3].setPath( fourthPath, fourthCount, fourthAverageStep, fourthBaseCount );
                return;
            }
        }
        else if ( ( owner.config.raceType == 4 ) && ( !cars[0].modelLocked ) )
        {
            cars[0].setPath( leftPath, leftCount, leftAverageStep, leftBaseCount );
            cars[1].setPath( rightPath, rightCount, rightAverageStep, rightBaseCount );
            cars[2].setPath( thirdPath, thirdCount, thirdAverageStep, thirdBaseCount );
            cars[3].setPath( fourthPath, fourthCount, fourthAverageStep, fourthBaseCount );
        }
    }

    /**
     * Modes 0, 1, 3, 5 and unknown modes return inside the switch. Only modes 2 and 4 fall through
     * to the damage, rival-nitro and stage logic below.
     */
    private void updateRaceTypeRules(int elapsed) {
        switch (owner.config.raceType) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                break;
            case 3:
                // During the countdown the checkpoint marker is kept on the current checkpoint, so
                // it is visible before the start.
                if (gameTime < 4000) {
                    for (int i = 0; i < 11; i++) {
                        if (owner.sortedCars[i].isPlayer) {
                            // Checkpoints are stored as (segment, offset) pairs. Checkpoint n is
                            // at entries 2n and 2n + 1, e.g. checkpoint 2 uses entries 4 and 5.
                            computeTrackPoint(i, owner.checkpointPositions[owner.checkpointsPassed << 1], owner.checkpointPositions[(owner.checkpointsPassed << 1) + 1]);
                            break;
                        }
                    }
                }
                if (owner.checkpointsPassed < owner.checkpointCount) {
                    // Only the first player car found is tested. The break below ends the loop
                    // after it.
                    for (int i = 0; i < 11; i++) {
                        if (!owner.sortedCars[i].isPlayer) {
                            continue;
                        }
                        int segment = owner.checkpointPositions[owner.checkpointsPassed << 1];
                        int offset = owner.checkpointPositions[(owner.checkpointsPassed << 1) + 1];
                        // A checkpoint counts as passed if the car is past its offset in the same
                        // segment, or in any later segment.
                        if (owner.sortedCars[i].segment == segment && owner.sortedCars[i].segmentOffset > offset
                                || owner.sortedCars[i].segment > segment) {
                            // checkpoint passed
                            owner.checkpointTime = owner.gameTime;
                            if (config.track == 3) {
                                owner.timeRemaining += 22000;
                            } else {
                                owner.timeRemaining += 17000;
                            }
                            owner.achievementTracker.onEvent((short) 6, -1);
                            // After the last checkpoint the index equals checkpointCount, which
                            // stops the test above and no new marker is computed.
                            if (++owner.checkpointsPassed != owner.checkpointCount) {
                                computeTrackPoint(i, owner.checkpointPositions[owner.checkpointsPassed << 1], owner.checkpointPositions[(owner.checkpointsPassed << 1) + 1]);
                                return;
                            }
                        }
                        break;
                    }
                    return;
                }
                return;
            case 4:
                {
                    final int remaining;
                    // Negative remaining time means time is up. E.g. a limit of 60000 at
                    // gameTime 64001 gives -1.
                    if ((remaining = owner.config.timeLimit - (owner.gameTime - 4000)) < 0) { // time up
                        rewardEarned = false;
                        playerPlace = 4;
                        owner.showBanner(-1, owner.config.messages[1], 4);
                        owner.setTrackOrigin(owner.cars[0].segment);
                        owner.runPhase(6);
                        return;
                    }
                    if (owner.activeZone != -1) {
                        // A new gesture is drawn only when none is pending (-1).
                        if (expectedAttack == -1) {
                            expectedAttack = Math.abs(random.nextInt()) % 7;
                            // Difficulty 0..5 gives a target of 1, 1, 2, 2, 3 or 3 dodges.
                            dodgeTarget = (dodgeDifficulty >> 1) + 1;
                        }
                        // Schedule rows hold six ints, and field 5 is the obstacle deadline.
                        int deadline = owner.zones[owner.activeZone * 6 + 5];
                        if (attackType != -1 && attackType == expectedAttack) {
                            attackType = -1;
                            expectedAttack = -1;
                            dodgeCount++;
                        }
                        // Reaching the dodge target jumps the timer to the deadline, so the
                        // obstacle ends this same update.
                        if (dodgeCount >= dodgeTarget) {
                            nextZonePoint = deadline;
                        }
                        if (nextZonePoint >= deadline) {
                            activeZone = -1;
                            applyCameraPreset();
                            // A completed dodge leaves both gestures at -1, so they compare equal.
                            // A timeout leaves expectedAttack set, and that counts as a fail.
                            if (attackType != expectedAttack) { // wrong
                                System.out.println("############## FAIL!!");
                                System.out.println(new StringBuffer().append("######## Area ID : ").append(0).toString());
                                // Fail: the car is stopped, energy is refilled, difficulty is
                                // reset, the camera is reset, and play moves to phase 6. The
                                // counters are cleared as on success.
                                this.stageIndex = 0;
                                cars[0].forwardSpeed = 0;
                                cars[0].steering = 0;
                                cars[0].stop();
                                cars[0].boostTime = 0;
                                cars[0].nitroState = 2;
                                energy = 100;
                                dodgeDifficulty = 0;
                                showBanner(-1, config.messages[0], 8);
                                aiEnabled = false;
                                owner.rank = 0;
                                owner.setCameraOrigin(53504, -57344, 0, 0, 0, 8388608);
                                for (int i = 0; i < 11; i++) {
                                    owner.allCars[i].offsetZ = 0;
                                }
                                owner.runPhase(6);
                                attempts++;
                                dodgeCount = 0;
                                attackType = -1;
                                expectedAttack = -1;
                                nextZonePoint = -1;
                                return;
                            }
                            System.out.println("############## Success!!");
                            owner.achievementTracker.onEvent((short) 5, -1);
                            // Capped at 5 so the dodge target never exceeds 3.
                            if (dodgeDifficulty < 5) {
                                dodgeDifficulty++;
                            }
                            attempts++;
                            dodgeCount = 0;
                            attackType = -1;
                            expectedAttack = -1;
                            nextZonePoint = -1;
                        }
                    }
                    break;
                }
            case 5:
                {
                    // State 1 marks cars in view and -1 hides the rest. renderScene draws icons
                    // only for states 0 and 1.
                    int carsInView = 0;
                    for (int i = 0; i < 11; i++) {
                        if (sortedCars[i].inView) {
                            sortedCars[i].marker.state = 1;
                            carsInView++;
                        } else {
                            sortedCars[i].marker.state = -1;
                        }
                    }
                    if (mode == 1 && gameTime > 4000) {
                        int maxLead = 0;
                        int aheadCarId = 0;
                        for (int j = 0; j < 11; j++) {
                            int lead;
                            // Finds the eligible car furthest ahead of the player by segment. The
                            // lead must be positive, so aheadCarId stays 0 if no car is ahead.
                            if (!sortedCars[j].isPlayer && !sortedCars[j].highlighted && !sortedCars[j].wrecked && sortedCars[j].leader == null
                                    && (lead = sortedCars[j].segment - cars[0].segment) > maxLead) {
                                maxLead = lead;
                                aheadCarId = j;
                            }
                        }
                        leadTimer -= elapsed;
                        // While no car leads by 6 or more segments, the timer is re-armed above
                        // the limit. It only counts down while some car is well ahead.
                        if (maxLead < 6) {
                            leadTimer = config.timeLimit + 1;
                        }
                        // Every update in the 5000..6000 ms window re-arms a 1000 ms AI boost on
                        // the leading car.
                        if (leadTimer > 5000 && leadTimer < 6000) {
                            sortedCars[aheadCarId].aiBoost = true;
                            sortedCars[aheadCarId].aiBoostTime = 1000;
                        }
                        if (leadTimer < 0) {
                            finishRound();
                            // Set after finishRound, so it overrides the rank finishRound copied
                            // from cars[0].
                            playerPlace = 2;
                            return;
                        }
                        if (carsInView == 0) {
                            cars[0].rank = 1;
                            finishRound();
                            return;
                        }
                    }
                    return;
                }
            default:
                return;
        }

        if (cars[0].damage > 17920) {
            this.stageIndex = 0;
            cars[0].forwardSpeed = 0;
            cars[0].steering = 0;
            cars[0].stop();
            dodgeDifficulty = 0;
            config.failed = true;
            rewardEarned = false;
            owner.showBanner(2, null, 4);
            owner.rank = 0;
            setTrackOrigin(cars[0].segment);
            owner.runPhase(6);
        }

        // The rival gets one full nitro refill when it reaches AI state 3 with an empty tank. The
        // flag keeps it from repeating.
        if (cars[1].aiState == 3 && cars[1].nitroAmount == 0 && !rivalNitroRefilled) {
            cars[1].nitroAmount = cars[1].nitroCapacity;
            cars[1].nitroState = 1;
            rivalNitroRefilled = true;
        }

        if (gameTime >= 4000) { // racing
            final int currentStage = this.stageIndex;
            // stageBounds is read at stage + 1, and stage goes up to 4, so it needs at least six
            // entries.
            int stageA = stageBounds[currentStage];
            int stageB = stageBounds[currentStage + 1];
            int playerX = cars[0].distance;
            float stageLength;
            // Zero-length stages take a ratio of 0 instead of dividing by zero. E.g. bounds
            // 1000..3000 at distance 2000 give 0.5.
            if ((stageLength = stageB - stageA) == 0.0F) {
                stageProgress = 0;
            } else {
                stageProgress = (playerX - stageA) / stageLength;
            }
            int startSpeed = cars[0].stageStartSpeeds[currentStage];
            int endSpeed = cars[0].stageEndSpeeds[currentStage];
            if (cars[0].speed >= endSpeed + 500) {
                cars[0].speed = endSpeed + 500;
                final int level;
                // Gauge jitter grows with damage / 5. E.g. damage 7000 gives level 1400, so the
                // jitter is a remainder mod 10.
                if ((level = cars[0].damage / 5) < 1000) {
                    gaugeJitter = Math.abs(owner.random.nextInt()) % 5;
                } else if (level < 2000) {
                    gaugeJitter = Math.abs(owner.random.nextInt()) % 10;
                } else if (level < 3000) {
                    gaugeJitter = Math.abs(owner.random.nextInt()) % 15;
                } else {
                    gaugeJitter = Math.abs(owner.random.nextInt()) % 20;
                }
            } else {
                gaugeJitter = 0;
            }
            // Speed is interpolated linearly over the stage. E.g. start 10000, end 20000 and
            // progress 0.5 give 15000, so the gauge is 15000 / 100 * 2 = 300.
            int speed = cars[0].speed = (int) (stageProgress * (endSpeed - startSpeed) + startSpeed);
            gaugeAngle = speed / 100 << 1;
            // In stage 0 the gauge is capped at 176, which is reached from speed 8800, and it
            // jitters there.
            if (currentStage == 0 && gaugeAngle >= 176) {
                gaugeAngle = 176;
                gaugeJitter = Math.abs(owner.random.nextInt()) % 8;
            }
            // Energy moves by 5 per update and is clamped to 0..100.
            if (speed >= cars[0].stageDrainSpeeds[currentStage]) {
                energy -= 5;
                if (energy < 0) {
                    energy = 0;
                }
            } else {
                energy += 5;
                if (energy > 100) {
                    energy = 100;
                }
            }
            if (speed < cars[0].stageOverSpeeds[currentStage]) {
                stageAdvanceReady = false;
            } else {
                stageAdvanceReady = true;
            }
            // Nitro fires on either of two button bits, but only from nitroState 0.
            if (cars[0].nitroState == 0 && ((buttons & 0x100) == 256 || (buttons & 0x200000) == 2097152)) {
                cars[0].nitroAmount = cars[0].nitroCapacity;
                cars[0].nitroState = 1;
            }
            // Overspeed damage builds at 128 per update outside stage 0. Damage otherwise decays
            // by 8 per update.
            if (speed > endSpeed + 500 && currentStage != 0) {
                cars[0].damage += 128;
            }
            cars[0].damage -= 8;
            // stageAdvancePending is consumed once. Arriving more than 500 off the stage end speed costs
            // damage and skips the stage achievement.
            if (stageAdvancePending && this.stageIndex < 4) {
                stageAdvanceReady = false;
                stageAdvancePending = false;
                this.stageIndex++;
                if (speed > endSpeed + 500) {
                    energy -= (endSpeed - speed) / 100;
                    cars[0].damage += 1536;
                    return;
                }
                if (speed < endSpeed - 500) {
                    energy -= (endSpeed - speed) / 100;
                    cars[0].damage += 1024;
                    return;
                }
                owner.achievementTracker.onEvent((short) 9, -1);
            }
            return;
        }
    }

    /**
     * waypoints holds five ints per node. Entries 0 and 1 are position, 2 is used as heading in
     * finishRound, and 3 is the terrain key.
     */
    private void computeTrackPoint(int carIndex, int node, int offset) {
        int startX = owner.sortedCars[carIndex].waypoints[node * 5] << 4;
        int startY = owner.sortedCars[carIndex].waypoints[node * 5 + 1] << 4;
        if (owner.checkpointsPassed + 1 < owner.checkpointCount - 1) {
            // interpolate towards the next path node
            int endX = owner.sortedCars[carIndex].waypoints[(node + 1) * 5] << 4;
            int endY = owner.sortedCars[carIndex].waypoints[(node + 1) * 5 + 1] << 4;
            // The blend factor is offset / 16384 in 32 steps. E.g. offset 8192 gives 16/32,
            // halfway to the next node.
            markerX = ((endX - startX) * (offset >> 9) >> 5) + startX;
            markerY = ((endY - startY) * (offset >> 9) >> 5) + startY;
            TouchState query = new TouchState();
            query.triangleIndex = owner.sortedCars[carIndex].waypoints[(node + 1) * 5 + 3];
            query.x = markerX << 8;
            // Y is negated and scaled by 256 for the terrain query, and the height is scaled back
            // by the same amount.
            query.y = -markerY << 8;
            owner.navMesh.updateHeight(query);
            markerZ = query.z >> 8;
            return;
        }
        // On the final checkpoints the marker sits on the node itself, and markerZ keeps its
        // previous value.
        markerX = startX;
        markerY = startY;
    }

    private void forceFinish(int rank) {
        // A negative rank forces a loss. Damage is set above the 17920 failure threshold and the
        // player is ranked 3rd.
        if (rank < 0) {
            for (int i = 0; i < owner.config.aiCount; i++) {
                aiCars[i].aiMode = 4;
            }
            cars[0].damage = 89601;
            cars[0].rank = 3;
            cars[0].finishTime = owner.config.finishTime;
            if (config.hasRival) {
                cars[config.rivalIndex].rank = 1;
            }
            finishRound();
            return;
        }
        if (rank == 0) {
            if (config.hasRival) {
                cars[0].rank = playerPlace;
                int rival = config.rivalIndex;
                // A rival with finishState 0 that is further along in its segment is ranked just
                // ahead of the player. A negative finishState always ranks the rival ahead.
                if (cars[rival].finishState >= 0) {
                    if (cars[rival].finishState == 0 && cars[0].segmentOffset < cars[rival].segmentOffset) {
                        cars[rival].rank = playerPlace - 1;
                    }
                    return;
                }
                cars[rival].rank = playerPlace - 1;
            }
        } else {
            // Modes 0..6 all record the rank and finish. Other modes ignore positive ranks.
            switch (owner.config.raceType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    cars[0].rank = rank;
                    cars[0].finishTime = owner.config.finishTime;
                    finishRound();
                    break;
                default:
                    break;
            }
        }
    }

    private void finishRound() {
        if (cars[0].comboStartTime != 0L) {
            // Multiplying by 6553 / 65536 is about a tenth. E.g. 1000 becomes 99.
            cars[0].comboScore = cars[0].comboScore * 6553L >> 16;
            cars[0].bonusTotal += cars[0].comboScore;
            if (cars[0].comboScore > cars[0].bestBonus) {
                cars[0].bestBonus = (int) cars[0].comboScore;
            }
            achievementTracker.onEvent((short) 0, (int) cars[0].comboScore);
        }
        owner.config.completed = true;
        playerPlace = cars[0].rank;
        if (config.hasRival) {
            rewardEarned = true;
            // Time trials with flag bit 0 set pay out only under ghostTotalTime. Other races lose the
            // reward when a ranked rival finished ahead. A failed race never pays.
            if (owner.config.isTimeTrial()) {
                if ((ghostFlags & 1) != 0) {
                    rewardEarned = gameTime - 4000 < ghostTotalTime;
                }
            } else if (cars[config.rivalIndex].rank > 0 && playerPlace > cars[config.rivalIndex].rank) {
                rewardEarned = false;
            }
            if (config.failed) {
                rewardEarned = false;
            }
        }
        if (playerPlace == 1) {
            showBanner(1, null, 4);
        } else {
            showBanner(2, null, 4);
        }
        if (config.raceType == 4) {
            // Heading is taken from the current path node, shifted by 8 with a fixed offset added.
            final int angle = (cars[0].waypoints[cars[0].segment * 5 + 2] << 8) + START_ANGLE;
            owner.setCameraOrigin(anchorX, anchorY, anchorZ, 0, 0, angle);
        } else {
            setTrackOrigin(owner.allCars[0].segment);
        }
        runPhase(6);
        owner.achievementTracker.onEvent((short) 4, -1);
    }

    private void updateNearestPoint() {
        // Requires a touch key to be set before the nearest-node search.
        assertCheck(groundProbe.triangleIndex != -1, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_play_share.hpp", 1634, owner);
        // Positions map to grid cells of 32768 units, offset by 8, with Y negated. E.g. focusX 65536
        // gives cell 10.
        int gridX = (focusX >> 15) + 8;
        int gridY = (-focusY >> 15) + 8;
        int nearest = 9999999;
        for (int i = 0; i < nodeCount; i++) {
            int dx = gridX - nodeCells[i << 1];
            int dy = gridY - nodeCells[(i << 1) + 1];
            int distance;
            // An exact cell match ends the search early. With nodeCount 0, nearestNode keeps its
            // old value.
            if ((distance = dx * dx + dy * dy) == 0) {
                nearestNode = i;
                break;
            }
            if (distance < nearest) {
                nearest = distance;
                nearestNode = i;
            }
        }
        int angle;
        // sectors around the view direction
        visibleSectors = 1 << ((angle = cameraHeading + presetYaw >> 16) >> 4 & 0xf) | 1 << (angle - 11 >> 4 & 0xf) | 1 << (angle + 11 >> 4 & 0xf)
                | 1 << (angle - 22 >> 4 & 0xf) | 1 << (angle + 22 >> 4 & 0xf);
        GameCanvas game;
        // Draw distance grows while frames take under 142 ms, up to the segment count of the
        // nearest node. Above 142 ms it shrinks, but not below 12. At exactly 142 it stays.
        if ((game = owner).frameDelay < 142L) {
            if (game.drawDistance < game.nodeSegments[game.owner.nearestNode].length) {
                game.drawDistance++;
                return;
            }
        } else if (game.frameDelay > 142L && game.drawDistance > 12) {
            game.drawDistance--;
        }
    }

    final void applyCameraPreset() {
        if (!drawShadow) {
            return;
        }
        int cameraIndex = this.cameraPreset;
        // Nitro overrides the chosen preset with preset 3.
        if (boostTimer > 0) {
            cameraIndex = 3;
        }
        switch (cameraIndex) {
            case 0:
                presetDolly = -440;
                presetLift = 0;
                presetHeight = 70;
                presetPitch = 0;
                presetRoll = 0;
                presetYaw = 0;
                break;
            case 1:
                presetDolly = -290;
                presetLift = 0;
                presetHeight = 30;
                presetPitch = -233016;
                presetRoll = 0;
                presetYaw = 0;
                break;
            case 2:
                presetDolly = -210;
                presetLift = 0;
                presetHeight = 330;
                presetPitch = -46603;
                presetRoll = 0;
                presetYaw = 0;
                break;
            case 3:
                presetDolly = 0;
                presetLift = 0;
                presetHeight = 0;
                presetPitch = 0;
                presetRoll = 0;
                presetYaw = 0;
                break;
            case 10:
                presetDolly = -15000;
                presetLift = 0;
                presetHeight = 400;
                presetPitch = 0;
                presetRoll = 0;
                presetYaw = 1631118;
                break;
            case 11:
                presetDolly = 0;
                presetHeight = -350;
                presetPitch = 0;
                presetRoll = 0;
                presetYaw = 1165084;
                presetLift = -25;
                break;
            // Unknown presets keep the previous camera values, but they are still recorded as
            // active below.
            default:
                break;
        }
        // While an obstacle is active the camera is centered, with X and Y offsets at zero.
        if (activeZone == -1) {
            dollyOffset = presetDolly;
            liftOffset = presetLift;
        } else {
            presetDolly = 0;
            presetLift = 0;
            dollyOffset = 0;
            liftOffset = 0;
        }
        activeCamera = cameraIndex;
    }

    void renderScene() {
        // Layers are drawn back to front: background, track, effects, vehicles.
        owner.meshLoader.setViewport(0, 29, screenWidth, screenHeight - 29 - 14);
        owner.meshLoader.beginScene();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        owner.meshLoader.renderBackground();
        owner.meshLoader.renderTrack();
        owner.meshLoader.renderEffects();
        owner.meshLoader.renderVehicles();
        if (owner.config.raceType == 3) {
            owner.meshLoader.renderCheckpoints();
        }
        // Mode 6 replays bezier-driven objects in place of the cars. Type 24 always uses the first
        // transform.
        if (mode == 6) {
            for (int i = 0; i < cutscene.getObjectCount(); i++) {
                switch (cutscene.getObjectId(i)) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 30:
                        if (cutsceneActors[i] != null) {
                            Camera sceneMesh;
                            (sceneMesh = cutsceneActors[i]).modelLink.render(sceneMesh.matrix, false, 0, 15);
                        }
                        break;
                    case 21:
                        owner.meshLoader.renderModel(owner.meshLoader.model, actorTransforms[i], 0);
                        break;
                    case 22:
                        owner.meshLoader.renderModel(owner.meshLoader.model, actorTransforms[i], 1);
                        break;
                    case 23:
                        owner.meshLoader.renderModel(owner.meshLoader.model, actorTransforms[i], 2);
                        break;
                    case 24:
                        owner.meshLoader.renderModel(owner.meshLoader.model, actorTransforms[0], 1);
                        break;
                    default:
                        break;
                }
            }
        } else {
            if (ghostRace) {
                ghostCars[0].highlighted = false;
            }
            // Draw order of the other cars flips with the player's facing. The player is drawn
            // last, so it always ends up on top.
            if (cars[0].facingBack) {
                for (int i = 0; i < 11; i++) {
                    if (sortedCars[i] != cars[0]) {
                        sortedCars[i].render();
                    }
                }
            } else {
                for (int i = 10; i > -1; i--) {
                    if (sortedCars[i] != cars[0]) {
                        sortedCars[i].render();
                    }
                }
            }
            cars[0].render(); // draw player car on top-most
        }
        if (mode != 6 && owner.config.raceType == 3) {
            for (int i = 0; i < 11; i++) {
                if (owner.sortedCars[i].isPlayer && owner.checkpointsPassed < owner.checkpointCount) {
                    owner.meshLoader.renderCheckpointMarker(owner.markerX, owner.markerY, owner.markerZ);
                }
            }
        }
        if (mode != 6) {
            // Starts at 1, so allCars[0] never gets an icon.
            for (int i = 1; i < 11; i++) {
                CarMarker marker = allCars[i].marker;
                if (marker.state == 0) {
                    marker.game.meshLoader.renderCarIcon(marker.icons.idle, i);
                } else if (marker.state == 1) {
                    int damage;
                    // Icon level rises with damage: above 14933, 44799 and 74665.
                    if ((damage = marker.game.allCars[i].damage) > 74665) {
                        marker.game.meshLoader.renderCarIcon(marker.icons.level3, i);
                    } else if (damage > 44799) {
                        marker.game.meshLoader.renderCarIcon(marker.icons.level2, i);
                    } else if (damage > 14933) {
                        marker.game.meshLoader.renderCarIcon(marker.icons.level1, i);
                    } else {
                        marker.game.meshLoader.renderCarIcon(marker.icons.level0, i);
                    }
                }
            }
        }
        owner.meshLoader.endScene();
        // Drawn after endScene so the HUD lies over the 3D scene.
        hudRenderer.draw();
        drawnFrameCount++;
    }

   private void updateCameraTarget(int delta) {
      if(!this.active) {
         return;
      }

      if(this.activeZone == -1 || this.currentKind == 1) {
         // look for a camera zone the player's car has entered
         for(int zone = 0; zone < this.zoneCount; ++zone) {
            // Each zone takes six ints: kind, centre X, centre Y, squared radius, first segment
            // and last segment.
            int kind = this.zones[zone * 6];
            int zoneX = this.zones[zone * 6 + 1];
            int zoneY = this.zones[zone * 6 + 2];
            int radiusSq = this.zones[zone * 6 + 3];
            int segment = this.zones[zone * 6 + 4];
            // The distance is shifted right by 4 before squaring so the product stays within int
            // range. The squared radius is stored in these reduced units.
            int dx = zoneX - this.cars[0].x >> 4;
            int dy = zoneY - this.cars[0].y >> 4;
            if(dx * dx + dy * dy < radiusSq) {
               if(kind == 0) {
                  // A kind-0 zone ends the scan at once. Any other zone that matches is taken, but
                  // the scan goes on, so a later match replaces it.
                  this.activeZone = zone;
                  this.applyCameraPreset();
                  this.currentKind = kind;
                  this.zonePointIndex = segment;
                  this.nextZonePoint = segment + 1;
                  this.zoneTime = 0;
                  // The zonePoints table holds four ints per entry: X, Y, height and a time that is
                  // scaled by 100.
                  this.focusX = this.zonePoints[this.zonePointIndex << 2];
                  this.focusY = this.zonePoints[(this.zonePointIndex << 2) + 1];
                  this.focusHeight = this.zonePoints[(this.zonePointIndex << 2) + 2];
                  this.lookAtX = this.zonePoints[this.nextZonePoint << 2];
                  this.lookAtY = this.zonePoints[(this.nextZonePoint << 2) + 1];
                  this.lookAtHeight = this.zonePoints[(this.nextZonePoint << 2) + 2];
                  break;
               }

               this.activeZone = zone;
               this.applyCameraPreset();
               this.currentKind = kind;
               this.zonePointIndex = segment;
               this.nextZonePoint = -1;
               this.zoneTime = 0;
               this.focusX = this.zonePoints[this.zonePointIndex << 2];
               this.focusY = this.zonePoints[(this.zonePointIndex << 2) + 1];
               this.focusHeight = this.zonePoints[(this.zonePointIndex << 2) + 2];
               this.lookAtX = this.cars[0].x;
               this.lookAtY = this.cars[0].y;
               this.lookAtHeight = this.cars[0].z;
            }
         }
      }

      if(this.activeZone != -1) {
         int kind = this.zones[this.activeZone * 6];
         int zoneX = this.zones[this.activeZone * 6 + 1];
         int zoneY = this.zones[this.activeZone * 6 + 2];
         int radiusSq = this.zones[this.activeZone * 6 + 3];
         int lastSegment = this.zones[this.activeZone * 6 + 5];
         if(kind == 1) {
            this.focusX = this.zonePoints[this.zonePointIndex << 2];
            this.focusY = this.zonePoints[(this.zonePointIndex << 2) + 1];
            this.focusHeight = this.zonePoints[(this.zonePointIndex << 2) + 2];
            this.lookAtX = this.cars[0].x;
            this.lookAtY = this.cars[0].y;
            this.lookAtHeight = this.cars[0].z;
            int dx = zoneX - this.cars[0].x >> 4;
            int dy = zoneY - this.cars[0].y >> 4;
            if(dx * dx + dy * dy > radiusSq) {
               // the car left the zone: go back to following it
               this.activeZone = -1;
               this.currentKind = -1;
               // Waypoints take five ints each. X and Y are shifted left by 4 into position units,
               // and the heading is shifted left by 8 into angle units.
               this.focusX = this.cars[0].waypoints[this.cars[0].segment * 5] << 4;
               this.focusY = this.cars[0].waypoints[this.cars[0].segment * 5 + 1] << 4;
               this.focusHeight = this.cars[0].z;

               int heading;
               // This only subtracts full turns while the value is above 16777216. Negative values
               // and exactly 16777216 pass through unchanged.
               for(heading = this.cars[0].waypoints[this.cars[0].segment * 5 + 2] << 8; heading > 16777216; heading -= 16777216) {
                  ;
               }

               this.focusHeading = heading;
               this.applyCameraPreset();
               return;
            }
         } else if(kind == 0) {
            if(this.dodgeTarget == 1) {
               // The fail limit sets the time of the second-to-last entry: 16, 24 or 29, which
               // become 1600, 2400 or 2900 after scaling by 100.
               this.zonePoints[(lastSegment - 1 << 2) + 3] = 16;
            } else if(this.dodgeTarget == 2) {
               this.zonePoints[(lastSegment - 1 << 2) + 3] = 24;
            } else {
               this.zonePoints[(lastSegment - 1 << 2) + 3] = 29;
            }

            this.zonePoints[(lastSegment - 1 << 2) + 3] = this.zonePoints[(lastSegment - 1 << 2) + 3];
            int endTime = this.zonePoints[(this.nextZonePoint << 2) + 3] * 100;
            int fromX = this.zonePoints[this.zonePointIndex << 2];
            int fromY = this.zonePoints[(this.zonePointIndex << 2) + 1];
            int fromZ = this.zonePoints[(this.zonePointIndex << 2) + 2];
            int fromTime = this.zonePoints[(this.zonePointIndex << 2) + 3] * 100;
            int toX = this.zonePoints[this.nextZonePoint << 2];
            int toY = this.zonePoints[(this.nextZonePoint << 2) + 1];
            int toZ = this.zonePoints[(this.nextZonePoint << 2) + 2];
            float span = (float)endTime - (float)fromTime;
            float stepX = (float)(toX - fromX);
            float stepY = (float)(toY - fromY);
            float stepZ = (float)(toZ - fromZ);
            float elapsed = (float)(this.zoneTime - fromTime);
            if(this.nextZonePoint < lastSegment && kind != 1) {
               // The focus moves linearly from one entry to the next. Halfway through a span of
               // 2000 it sits at the midpoint.
               this.focusX = (int)((float)fromX + stepX / span * elapsed);
               this.focusY = (int)((float)fromY + stepY / span * elapsed);
               this.focusHeight = (int)((float)fromZ + stepZ / span * elapsed);
            } else {
               this.focusX = fromX;
               this.focusY = fromY;
               this.focusHeight = fromZ;
            }

            int nextSegment = this.nextZonePoint + 1;
            int aheadX = this.zonePoints[this.nextZonePoint << 2];
            int aheadY = this.zonePoints[(this.nextZonePoint << 2) + 1];
            int aheadZ = this.zonePoints[(this.nextZonePoint << 2) + 2];
            int aheadTime = this.zonePoints[(this.zonePointIndex << 2) + 3] * 100;
            int nextX = this.zonePoints[nextSegment << 2];
            int nextY = this.zonePoints[(nextSegment << 2) + 1];
            int nextZ = this.zonePoints[(nextSegment << 2) + 2];
            float aheadSpan = (float)endTime - (float)aheadTime;
            float aheadStepX = (float)(nextX - aheadX);
            float aheadStepY = (float)(nextY - aheadY);
            float aheadStepZ = (float)(nextZ - aheadZ);
            float aheadElapsed = (float)(this.zoneTime - aheadTime);
            if(this.nextZonePoint < lastSegment) {
               this.lookAtX = (int)((float)aheadX + aheadStepX / aheadSpan * aheadElapsed);
               this.lookAtY = (int)((float)aheadY + aheadStepY / aheadSpan * aheadElapsed);
               this.lookAtHeight = (int)((float)aheadZ + aheadStepZ / aheadSpan * aheadElapsed);
            } else {
               this.lookAtX = aheadX;
               this.lookAtY = aheadY;
               this.lookAtHeight = aheadZ;
            }

            // The elapsed counter is never reset when the segment advances. zonePoints times are
            // therefore cumulative from the moment the car entered the zone.
            this.zoneTime += delta;
            if(this.zoneTime >= endTime) {
               if(this.nextZonePoint < lastSegment) {
                  ++this.zonePointIndex;
                  ++this.nextZonePoint;
               } else {
                  this.activeZone = -1;
                  this.currentKind = -1;
                  this.applyCameraPreset();
               }
            }
         }

         int deltaX = this.focusX - this.lookAtX << 8;
         int deltaY = this.focusY - this.lookAtY << 8;
         int deltaZ = this.focusHeight - this.lookAtHeight << 8;
         this.focusHeading = this.fixedAngle(deltaX, deltaY);
         if(this.focusY > this.lookAtY) {
            this.cameraPitch = this.fixedAngle(deltaZ, deltaX);
         } else if(deltaX > -deltaY) {
            this.cameraPitch = this.fixedAngle(deltaZ, deltaX);
         } else {
            this.cameraPitch = this.fixedAngle(deltaZ, -deltaY);
         }

         this.cameraHeading = this.focusHeading;
         return;
      }

      this.focusX = this.cars[0].x;
      this.focusY = this.cars[0].y;
      this.focusHeight = this.cars[0].z;
      if(this.driftActive) {
         return;
      }

      this.focusHeading = this.cars[0].heading;
      if(this.cars[0].moving && this.owner.activeCamera != 2) {
         // A stationary car keeps its stored heading, which avoids taking atan2 of (0, 0).
         // Otherwise the camera faces away from the velocity.
         if(this.cars[0].stepX == 0 && this.cars[0].stepY == 0) {
            this.focusHeading = this.cars[0].heading;
         } else {
            this.focusHeading = this.fixedAngle(-this.cars[0].stepX, -this.cars[0].stepY) & 16777215;
         }
      }

      if(this.mode == 4 && this.owner.config.stage == 0) {
         TouchState ground = new TouchState();
         // The mesh uses coordinates 256 times finer than positions, with Y negated. Waypoints
         // therefore get shifted by 12 and Y is flipped.
         this.navMesh.snapToMesh(this.allCars[0].waypoints[0] << 12, -this.allCars[0].waypoints[1] << 12, ground);
         this.focusX = this.allCars[0].waypoints[0] << 4;
         this.focusY = this.allCars[0].waypoints[1] << 4;
         this.focusHeight = ground.z >> 8;
         // Adding START_ANGLE (4194304) turns the heading by a quarter turn.
         this.focusHeading = (this.allCars[0].waypoints[2] << 8) + START_ANGLE;
         this.cameraHeading = (this.allCars[0].waypoints[2] << 8) + START_ANGLE;
         this.cars[0].boostTime = 0;
         this.cameraShakeTimer = 0;
         this.cameraPreset = 10;
         this.applyCameraPreset();
         return;
      }

      this.focusHeading &= 16777215;
      // take the shorter way round the circle
      if(this.cameraHeading - this.focusHeading > 8388608) {
         this.cameraHeading -= 16777216;
      } else if(this.cameraHeading - this.focusHeading < -8388608) {
         this.cameraHeading += 16777216;
      }

      // A gap of 25000 units is about 0.54 degrees; closer than that, the camera snaps straight to
      // the car heading.
      if(Math.abs(this.cameraHeading - this.focusHeading) < 25000) {
         this.cameraHeading = this.focusHeading;
      } else {
         this.cameraHeading -= this.focusHeading;
         if(this.gameTime > 5000 && this.cars[0].moving) {
            // The squared speed is shifted down by 16, scaled by 80 and capped by maxRate.
            // Drifting or full slip caps it at 1250 per time unit.
            int speedSq = this.cars[0].stepX * this.cars[0].stepX + this.cars[0].stepY * this.cars[0].stepY >> 16;
            int turnRate = speedSq * 80;
            int maxRate = 10000;
            if(!this.cars[0].drifting) {
               if(this.cars[0].slipAmount > 0) {
                  if(this.cars[0].slipAmount < 1024) {
                     // The cap scales with slip: slip 512 gives 1250 + (8750 * 512 >> 10) = 5625.
                     maxRate = 1250 + (8750 * (1024 - this.cars[0].slipAmount) >> 10);
                  } else {
                     maxRate = 1250;
                  }
               }
            } else {
               maxRate = 1250;
            }

            if(turnRate > maxRate) {
               turnRate = maxRate;
            }

            if(this.cameraHeading > 0) {
               this.cameraHeading -= delta * turnRate;
               if(this.cameraHeading < 0) {
                  this.cameraHeading = 0;
               }
            } else if(this.cameraHeading < 0) {
               this.cameraHeading += delta * turnRate;
               if(this.cameraHeading > 0) {
                  this.cameraHeading = 0;
               }
            }
         } else {
            // When not chasing, the offset is multiplied by decay() as a 16-bit fraction. Each
            // factor is pre-shifted by 4 so the product fits in an int.
            this.cameraHeading = (this.cameraHeading >> 4) * (this.inverseLookup(-delta * 12) >> 4) >> 8;
         }

         this.cameraHeading += this.focusHeading;
      }

      this.cameraHeading &= 16777215;
   }

   private void updateCameraTransform(int delta) {
      int viewMode = this.cameraPreset;
      if(this.boostTimer > 0) {
         viewMode = 3;
      }

      float fovOffset;
      switch(viewMode) {
      case 0:
         fovOffset = -2.0F;
         break;
      case 1:
         fovOffset = -2.0F;
         break;
      case 2:
         fovOffset = 2.0F;
         break;
      default:
         fovOffset = 0.0F;
      }

      this.fieldOfView = fovOffset + 90.0F;
      if(!this.driftActive) {
         if(this.cars[0].nitroState == 1) {
            // During a boost the field of view grows by 0.025 per unit of boost time up to a
            // quarter of the duration. After that it is set from the remaining time at 0.01 per
            // unit.
            if(this.cars[0].boostTime > this.cars[0].nitroCapacity >> 2) {
               this.fieldOfView += (float)(this.cars[0].nitroCapacity - this.cars[0].boostTime) * 0.01F;
            } else {
               this.fieldOfView += (float)this.cars[0].boostTime * 0.025F;
            }
         }

         // The field of view is held to 20..120 only when not boosted.
         if(this.fieldOfView >= 120.0F) {
            this.fieldOfView = 120.0F;
         } else if(this.fieldOfView <= 20.0F) {
            this.fieldOfView = 20.0F;
         }
      }

      if(this.active) {
         if(this.activeZone == -1) {
            this.owner.meshLoader.setFieldOfView(this.fieldOfView);
         } else {
            this.owner.meshLoader.setFieldOfView(90.0F);
         }
      }

      int pitch = this.presetPitch;
      int yaw = this.presetYaw;
      if(this.activeZone == -1) {
         if(this.activeCamera != 2 && this.activeCamera != 10) {
            this.dollyOffset = this.cars[0].speed >> 6;
            if(this.cars[0].impact > 0) {
               // The impact is capped at 1200 and the cap is written back to the car. At the cap,
               // the camera pulls in by 37 and pitches about 3.3 degrees.
               if(this.cars[0].impact > 1200) {
                  this.cars[0].impact = 1200;
               }

               this.dollyOffset -= this.cars[0].impact >> 5;
               pitch += this.cars[0].impact << 7;
            }

            // The speed-based dolly offset is held to -200..500 before the boost and manual
            // offsets are added.
            if(this.dollyOffset < -200) {
               this.dollyOffset = -200;
            } else if(this.dollyOffset > 500) {
               this.dollyOffset = 500;
            }

            if(this.cars[0].nitroState == 1) {
               this.dollyOffset += (this.cars[0].boostTime - (this.cars[0].nitroCapacity >> 1)) / 50;
            }

            this.dollyOffset += this.presetDolly;
         } else {
            this.dollyOffset = this.presetDolly;
         }
      } else {
         this.dollyOffset = 0;
         this.presetHeight = 0;
         this.liftOffset = 0;
      }

      // Treats sin and cos results as 14-bit fractions, so shifting right by 14 scales the dolly
      // offset back to position units.
      int offsetX = this.sinLerp(this.cameraHeading >> 8) * this.dollyOffset >> 14;
      int offsetY = this.cosLerp(this.cameraHeading >> 8) * this.dollyOffset >> 14;
      if(this.cameraShakeTimer > 0) {
         // camera shake
         pitch += (this.random.nextInt() & 32767) - 16383;
         yaw += (this.random.nextInt() & 32767) - 16383;
      }

      this.cameraTransform.setIdentity();
      // Positions carry 8 fractional bits, so multiplying by 0.00390625 (1/256) gives scene units.
      // The ground height goes in the Y slot and the track Y goes in the Z slot.
      this.cameraTransform.postTranslate((float)(this.focusX + offsetX) * 0.00390625F, (float)(this.focusHeight + this.presetHeight + this.liftOffset) * 0.00390625F, (float)(this.focusY + offsetY) * 0.00390625F);
      if(this.activeZone != -1) {
         // Angles use 16777216 units per full turn, so multiplying by 2.1457672E-5 (360 /
         // 16777216) gives degrees. For example, 4194304 becomes 90 degrees.
         this.cameraTransform.postRotate((float)this.cameraHeading * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
         this.cameraTransform.postRotate(-((float)this.cameraPitch * 2.1457672E-5F), 1.0F, 0.0F, 0.0F);
      } else if(this.activeCamera == 2) {
         this.cameraTransform.postRotate((float)this.focusHeading * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
         this.cameraTransform.postRotate((float)pitch * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
         this.cameraTransform.postRotate(0.0F, 0.0F, 0.0F, 1.0F);
         this.cameraTransform.postRotate((float)yaw * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
      } else if(this.activeCamera == 10) {
         // Adding 8388608, half a turn, points this view backwards.
         int reversed = this.focusHeading + 8388608;
         this.cameraTransform.postRotate((float)reversed * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
         this.cameraTransform.postRotate((float)pitch * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
         this.cameraTransform.postRotate(0.0F, 0.0F, 0.0F, 1.0F);
         this.cameraTransform.postRotate((float)yaw * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
      } else {
         this.cameraTransform.postRotate((float)this.cameraHeading * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
         this.cameraTransform.postRotate((float)pitch * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
         this.cameraTransform.postRotate(0.0F, 0.0F, 0.0F, 1.0F);
         this.cameraTransform.postRotate((float)yaw * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
         // The look-ahead shrinks as the field of view widens. At 90 degrees it is (6.5 - 1) * 256
         // = 1408.
         int lookAhead = (int)((6.5F - this.fieldOfView / 90.0F) * 256.0F);
         // probe the ground ahead on the left and right to tilt the camera with the slope
         this.groundProbe.x = this.cars[0].wheelContacts[2].x;
         this.groundProbe.y = this.cars[0].wheelContacts[2].y;
         this.groundProbe.z = this.cars[0].wheelContacts[2].z;
         this.groundProbe.triangleIndex = this.cars[0].wheelContacts[2].triangleIndex;
         int forwardX = this.sinLerp(this.cameraHeading >> 8);
         int forwardY = this.cosLerp(this.cameraHeading >> 8);
         int sideX = -forwardY;
         int sideY = forwardX;
         int probeX = this.focusX + (forwardX * lookAhead >> 14);
         int probeY = this.focusY + (forwardY * lookAhead >> 14);
         // The probes sit 300 units either side of the look-ahead point, along the vector
         // perpendicular to the heading.
         int leftX = probeX + (sideX * -300 >> 14);
         int leftY = probeY + (sideY * -300 >> 14);
         this.navMesh.snapToMesh(leftX << 8, -leftY << 8, this.groundProbe);
         // A key of -1 means the probe missed the mesh. The probe then falls back to flat ground
         // at the camera's height.
         if(this.groundProbe.triangleIndex == -1) {
            this.groundProbe.x = leftX << 8;
            this.groundProbe.y = -leftY << 8;
            this.groundProbe.z = this.focusHeight << 8;
         }

         int groundDist = ((this.groundProbe.x >> 8) - this.focusX) * forwardX + ((-this.groundProbe.y >> 8) - this.focusY) * forwardY >> 14;
         int leftHeight = this.groundProbe.z;
         this.groundProbe.x = this.cars[0].wheelContacts[3].x;
         this.groundProbe.y = this.cars[0].wheelContacts[3].y;
         this.groundProbe.z = this.cars[0].wheelContacts[3].z;
         this.groundProbe.triangleIndex = this.cars[0].wheelContacts[3].triangleIndex;
         probeX = this.focusX + (forwardX * lookAhead >> 14);
         probeY = this.focusY + (forwardY * lookAhead >> 14);
         int rightX = probeX - (sideX * -300 >> 14);
         int rightY = probeY - (sideY * -300 >> 14);
         this.navMesh.snapToMesh(rightX << 8, -rightY << 8, this.groundProbe);
         if(this.groundProbe.triangleIndex == -1) {
            this.groundProbe.x = rightX << 8;
            this.groundProbe.y = -rightY << 8;
            this.groundProbe.z = this.focusHeight << 8;
         }

         int rightDist = ((this.groundProbe.x >> 8) - this.focusX) * forwardX + ((-this.groundProbe.y >> 8) - this.focusY) * forwardY >> 14;
         if(groundDist > rightDist) {
            groundDist = rightDist;
         }

         // The two heights are summed and shifted by 9, which averages them and converts mesh
         // units back to position units.
         int groundHeight = (leftHeight + this.groundProbe.z) >> 9;
         int tilt = 0;
         // The camera tilts only for ground above the camera height, never for downhill slopes.
         if(groundHeight > this.focusHeight) {
            tilt = this.fixedAngle(groundHeight - this.focusHeight, groundDist) >> 8;
         }

         // The tilt eases toward its target using the time-based decay factor.
         this.cameraTilt -= tilt;
         this.cameraTilt = this.cameraTilt * this.inverseLookup(-delta << 3) >> 16;
         this.cameraTilt += tilt;
         int pitchTarget = this.cameraTilt << 8;
         // Pitch eases toward its target by keeping 200/256 of the remaining gap on each call,
         // regardless of delta.
         this.cameraPitch -= pitchTarget;
         this.cameraPitch = this.cameraPitch * 200 >> 8;
         this.cameraPitch += pitchTarget;
         this.cameraTransform.postRotate(-((float)this.cameraPitch * 2.1457672E-5F), 1.0F, 0.0F, 0.0F);
         // The product works out to groundDist / 256, shifting the camera forward to where the
         // ground was measured.
         this.cameraTransform.postTranslate(0.0F, 2.0F, (float)groundDist * 0.00390625F * 256.0F * 0.00390625F);
         this.liftOffset = this.presetLift;
      }

      float[] matrix = new float[16];
      this.cameraTransform.get(matrix);
      // Transform.get fills a row-major 4x4 matrix, so elements 3 and 11 hold the camera's X and Z
      // translation. Shifting left by 8 converts them back to 1/256 units, and any fraction is
      // lost in the int cast.
      this.cameraTranslateX = (int)matrix[3] << 8;
      this.cameraTranslateZ = (int)matrix[11] << 8;
   }

   private void showRaceMessage(String text, boolean flag) {
      if(!this.messageShown) {
         this.messageShown = flag;
         // A new message is taken only when none is flagged as shown. It expires 1500 game-time
         // units later.
         this.messageTimer = this.gameTime + 1500;
         this.messageSprite = -1;
         this.messageText = text;
      }
   }

   final void clearMessage() {
      this.messageTimer = 0;
      this.messageSprite = -1;
      this.messageShown = false;
      this.messageText = null;
   }

   private boolean canPlayerAct() {
      // Only while fadeEnd is 2 do pending actions 1 to 5 block the player.
      if(this.fadeEnd == 2) {
         if(this.pendingAction == 1) {
            return false;
         }

         if(this.pendingAction == 5) {
            return false;
         }

         if(this.pendingAction == 2) {
            return false;
         }

         if(this.pendingAction == 3) {
            return false;
         }

         if(this.pendingAction == 4) {
            return false;
         }
      }

      return true;
   }

   private void handleMenuInput() {
      // Nothing happens unless both are set, and every path that gets past the test clears both.
      if(this.bonusTicks != 0 && this.bonusActive) {
         if(this.bonusTicks == 1) {
            if(this.owner.menuScreen.phase == 6 || this.owner.menuScreen.phase == 7) {
               this.owner.menuScreen.phase = 0;
               this.pendingAction = 0;
            } else if(this.choice == 1) {
               this.choice = 0;
               this.pendingAction = 4;
               this.bonusTicks = 0;
            } else if(this.choice == 0) {
               this.pendingAction = 0;
               this.bonusTicks = 2;
            }
         }

         // Step 1 can set step 2 and continue into it within the same call.
         if(this.bonusTicks == 2) {
            if(this.choice == 0) {
               if(this.owner.menuScreen.phase == 6) {
                  this.owner.popupQueue.advance(0);
                  this.owner.popupQueue.resume();
                  if(this.pendingAction == 0) {
                     this.cars[0].boostTime = 0;
                     this.boostTimer = 0;
                     this.bestTime2 = 0;
                     this.repaintNow();
                     this.menuScreen.pendingMenu = this.menuScreen.rootMenu;
                     this.setState(4097);
                     this.owner.achievementTracker.stop();
                  } else {
                     this.pendingAction = 0;
                     this.menuScreen.phase = 0;
                  }
               } else if(this.owner.menuScreen.phase == 7) {
                  if(this.pendingAction == 0) {
                     this.owner.achievementTracker.stop();
                     this.owner.popupQueue.resetCurrent(-1);
                     this.owner.popupQueue.resume();
                     this.mode = 2;
                     this.resetState();
                     this.runPhase(2);
                     this.loadStep = 6;
                  } else {
                     this.pendingAction = 1;
                     this.menuScreen.phase = 0;
                  }
               } else if(this.pendingAction == 0) {
                  this.mode = this.fadeEnd;
                  this.uiClock = 400;
                  this.owner.popupQueue.resume();
                  this.owner.achievementTracker.unlock();
                  this.setSoundLevel(this.soundSetting);
                  this.restartMusic();
                  if(this.cars[0].lapCount > 2 && this.cars[0].lapTime > 0) {
                     ;
                  }
               } else if(this.pendingAction == 1) {
                  if(this.fadeEnd != 2) {
                     this.menuScreen.phase = 7;
                     this.pendingAction = 0;
                  }
               } else if(this.pendingAction == 4) {
                  this.choice = 1;
                  this.pendingAction = 0;
               } else if(this.pendingAction == 5) {
                  this.menuScreen.phase = 6;
                  this.pendingAction = 0;
               }
            } else if(this.choice == 1) {
               if(this.pendingAction == 0) {
                  this.repaintNow();
                  this.menuScreen.showHelpPage(0, false);
               } else if(this.pendingAction == 1) {
                  this.repaintNow();
                  this.menuScreen.showHelpPage(1, false);
               }
            }

            this.bonusTicks = 0;
            this.bonusActive = false;
         } else {
            this.bonusTicks = 0;
            this.bonusActive = false;
         }

      }
   }

   private void updateItemLists(int delta) {
      for(int index = 0; index < this.itemListCount; ++index) {
         this.owner.itemLists[index].markScrolled(delta);
      }

      if(this.fadeOut) {
         this.uiClock = 0;
         // This clears bit value 2 of cheatFlags.
         this.cheatFlags &= -3;
         this.repaintNow();
         this.setState(4097);

         // The fade-out closes and drops every owner actor, then leaves the owner's actor array
         // null.
         for(int index = 0; index < this.owner.itemListCount; ++index) {
            this.owner.itemLists[index].close();
            this.owner.itemLists[index] = null;
         }

         this.owner.itemLists = null;
         this.fadeOut = false;
      }

   }

   final void loadGhost() {
      int offset = 0;
      // The header is six big-endian ints in 24 bytes. Only the first byte is left unmasked,
      // because its sign bits are shifted out.
      this.ghostModel = this.ghostBytes[0] << 24 | (this.ghostBytes[1] & 255) << 16 | (this.ghostBytes[2] & 255) << 8 | this.ghostBytes[3] & 255;
      offset += 4;
      this.recordCount = this.ghostBytes[4] << 24 | (this.ghostBytes[5] & 255) << 16 | (this.ghostBytes[6] & 255) << 8 | this.ghostBytes[7] & 255;
      offset += 4;
      this.ghostTotalTime = this.ghostBytes[8] << 24 | (this.ghostBytes[9] & 255) << 16 | (this.ghostBytes[10] & 255) << 8 | this.ghostBytes[11] & 255;
      offset += 4;
      this.ghostStartX = this.ghostBytes[12] << 24 | (this.ghostBytes[13] & 255) << 16 | (this.ghostBytes[14] & 255) << 8 | this.ghostBytes[15] & 255;
      offset += 4;
      this.ghostStartY = this.ghostBytes[16] << 24 | (this.ghostBytes[17] & 255) << 16 | (this.ghostBytes[18] & 255) << 8 | this.ghostBytes[19] & 255;
      offset += 4;
      this.ghostStartZ = this.ghostBytes[20] << 24 | (this.ghostBytes[21] & 255) << 16 | (this.ghostBytes[22] & 255) << 8 | this.ghostBytes[23] & 255;
      offset += 4;

      // Each record is 7 bytes, spread across seven parallel arrays, so 3 records need 24 + 21 =
      // 45 bytes. The buffer and every array must be large enough for recordCount.
      for(int record = 0; record < this.recordCount; ++record) {
         this.ghostDeltaX[record] = this.ghostBytes[offset++];
         this.ghostDeltaY[record] = this.ghostBytes[offset++];
         this.ghostDeltaZ[record] = this.ghostBytes[offset++];
         this.ghostVelX[record] = this.ghostBytes[offset++];
         this.ghostVelY[record] = this.ghostBytes[offset++];
         this.ghostHeadings[record] = this.ghostBytes[offset++];
         this.ghostDurations[record] = this.ghostBytes[offset++];
      }

   }

   /**
    * Drops the keys pressed and released but not handled yet, and the held buttons.
    */
   final void flushKeys() {
      this.pressedKeys = 0;
      this.releasedKeys = 0;
      this.buttons = 0;
   }

   /**
    * Ends the submit step once its request is sent: the key that confirmed it is not handled
    * again by the waiting screen.
    */
   final void finishSubmit() {
      this.flushKeys();
   }

   /**
    * Counts the lines of the news text for the scroll window of text screen textId; the count and
    * the scroll position are kept while the same text is shown.
    */
   final void prepareScrollText(int textId) {
      String text = this.scoreService.newsText;
      if(text == this.scrollSource) {
         return;
      }
      this.scrollSource = text;
      this.lineCount = this.textFont.countLines(text, 0, text.length(), screenWidth - 5, 0, 1, 0);
      this.scrollOffset = 0;
      this.visibleLines = 6;
   }

   final void clearSaveBuffer() {
      if(this.ghostBytes != null) {
         this.ghostBytes = null;
      }

   }

   private void showGoalPopup(String title) {
      LanguageText texts = this.owner.gameText;
      Menu menu = new Menu(this.owner);
      TextBlock titleItem;
      (titleItem = new TextBlock(this.owner, this.owner.smallFont, title)).setPadding(0, 20);
      titleItem.setPadding(1, 0);
      menu.addItem(titleItem);
      menu.addItem(new TextBlock(this.owner, this.owner.bodyFont, texts.strings[113]));
      menu.setIcon(424);
      this.owner.popupQueue.enqueue(menu, -1);
   }

    private void showResultPopup(final int n, final boolean won, final String str) {
        final LanguageText text = this.gameText;
        final Menu popup = new Menu(this);
        if (str != null) {
            final TextBlock child = new TextBlock(this, this.bodyFont, this.scratchText);
            child.setPadding(1, 4);
            popup.addItem(child);
        }
        // The message line is strings[n + 196], a space, then string 301 on a win or 302
        // otherwise. For example, n 3 with a loss gives strings[199] + " " + strings[302].
        final int stringIndex = won ? 301 : 302;
        this.scratchText = "";
        this.scratchText += text.strings[n + 196];
        this.scratchText += " ";
        this.scratchText += text.strings[stringIndex];
        popup.addItem(new TextBlock(this, this.smallFont, this.scratchText));
        // The panel type is 380 on a win and 384 otherwise.
        final int panelType = won ? 380 : 384;
        final SpriteItem infoPane = new SpriteItem(this, panelType);
        infoPane.setPadding(1, 12);
        popup.addItem(infoPane);
        this.popupQueue.enqueue(popup, -1);
    }

    // Position of a track key; keys past either end are extrapolated along the last segment.
    private void getTrackPoint(final int key, final int[] out) {
        final short[] points = this.indices;
        final int count = this.keyCount;
        final int[] lengths = this.segmentLengths;
        int last;
        if (key < 0) {
            last = 0;
        }
        else {
            // Keys 0 through count-2 are read directly from the table, five shorts per key. X and
            // Y are shifted left 4 into position units.
            if (key <= count - 2) {
                out[0] = points[key * 5] << 4;
                out[1] = points[key * 5 + 1] << 4;
                return;
            }
            last = count - 2;
        }
        // Beyond either end the point moves one end-segment length per key. Key -1 lands
        // lengths[0] from key 0, and key count-1 lands -lengths[count-2] from key count-2. The
        // result is in the same units as the stored points.
        final int distance = -(lengths[last] * (key - last << 8)) >> 8;
        // This is the same heading as setTrackOrigin (stored short shifted left 8, plus a quarter
        // turn), negated before rotating about Z.
        final int angle = -((points[last * 5 + 2] << 8) + START_ANGLE);
        final int baseX = points[last * 5] << 4;
        final int baseY = points[last * 5 + 1] << 4;
        out[0] = 0;
        out[1] = 0;
        final Transform transform = new Transform();
        final float[] matrix = new float[16];
        transform.setIdentity();
        transform.postTranslate(baseX * 0.00390625f, baseY * 0.00390625f, 0.0f);
        transform.postRotate(angle * 2.1457672E-5f, 0.0f, 0.0f, 1.0f);
        transform.postTranslate(0.0f, distance * 0.00390625f, 0.0f);
        transform.get(matrix);
        out[0] = (int)(matrix[3] * 256.0f);
        out[1] = (int)(matrix[7] * 256.0f);
    }

    // Finds the point at the given distance from a track key and stores it in trackPointX / elapsed.
    private void computeTrackPosition(final int key, final int offset) {
        final short[] points = this.indices;
        final int count = this.keyCount;
        final int[] lengths = this.segmentLengths;
        final int[] point = new int[2];
        this.trackPointX = 0;
        this.trackPointY = 0;
        assertCheck(points != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 752, this.owner);
        assertCheck(count != 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 753, this.owner);
        assertCheck(lengths != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 754, this.owner);
        // A positive offset walks back toward lower keys and a negative one walks forward.
        // remaining holds the distance still to cover.
        int remaining = -offset;
        int index = key;
        int step = 0;
        int fraction;
        if (remaining < 0) {
            int back = -remaining;
            while (true) {
                int length;
                // Before key 1 the first segment length is reused, so index can go below zero.
                // getTrackPoint extrapolates those keys.
                if (index - 1 > 0) {
                    length = lengths[index - 1];
                }
                else {
                    length = lengths[0];
                }
                if (length >= back) {
                    // The fraction is 14-bit: 0 to 16384 along the segment from index. For
                    // example, going back 30 on a segment of 100 lands 70 along it, fraction
                    // 11468. A zero segment length throws ArithmeticException here and on the
                    // forward path.
                    fraction = (length - back << 14) / length;
                    index--;
                    break;
                }
                back -= length;
                index--;
            }
        }
        else {
            while (true) {
                int skipped = 0;
                int length;
                // Past the last stored segment its length repeats, so index can exceed count-2.
                if (index < count - 2) {
                    length = lengths[index];
                }
                else {
                    length = lengths[count - 2];
                }
                if (remaining <= length) {
                    // For example, remaining 30 on a segment of 100 gives fraction 4915.
                    fraction = (remaining << 14) / length;
                    break;
                }
                remaining -= length;
                index++;
            }
        }
        // Four consecutive keys around the segment feed the spline. Keys outside the stored range
        // come from extrapolation.
        getTrackPoint(index - 1, point);
        final int x0 = point[0];
        final int y0 = point[1];
        getTrackPoint(index, point);
        final int x1 = point[0];
        final int y1 = point[1];
        getTrackPoint(index + 1, point);
        final int x2 = point[0];
        final int y2 = point[1];
        getTrackPoint(index + 2, point);
        final int x3 = point[0];
        final int y3 = point[1];
        this.trackPointX = splineInterpolate(x0, x1, x2, x3, fraction);
        this.trackPointY = splineInterpolate(y0, y1, y2, y3, fraction);
    }

    private void advanceCutscene(final int delta) {
        final boolean followTrack = this.owner.cutscene.hasFlag(2);
        final boolean followGround = this.owner.cutscene.hasFlag(1);
        // delta must be nonzero. This is a 16.16 reciprocal: delta 50 gives 1310.
        final int inverseDelta = 65536 / delta;
        final Transform transform = new Transform();
        final float[] matrix = new float[16];
        this.cutsceneTime += delta;
        // Once the time reaches the curve's end, the cutscene ends and this frame places no
        // actors.
        if (this.cutsceneTime >= this.cutscene.getMaxTime()) {
            this.owner.endCutscene();
            return;
        }
        for (int i = 0; i < this.cutscene.getObjectCount(); i++) {
            // Channels 0-2 are position (shifted right 8). Channels 3-5 are pitch, roll and yaw
            // (shifted left 8 into angle units). Channel 6 is the player scale.
            final int x = this.cutscene.evaluateCurve(i, 0, this.cutsceneTime) >> 8;
            int y = this.cutscene.evaluateCurve(i, 1, this.cutsceneTime) >> 8;
            final int z = this.cutscene.evaluateCurve(i, 2, this.cutsceneTime) >> 8;
            final int pitch = this.cutscene.evaluateCurve(i, 3, this.cutsceneTime) << 8;
            final int roll = this.cutscene.evaluateCurve(i, 4, this.cutsceneTime) << 8;
            final int yaw = this.cutscene.evaluateCurve(i, 5, this.cutsceneTime) << 8;
            int trackOffsetX = 0;
            int trackOffsetY = 0;
            int trackAngle = 0;
            int heading;
            if (followTrack) {
                // With track following, the Y curve is a distance along the track from currentKey.
                // It is zeroed after use so the translate below does not apply it again.
                computeTrackPosition(this.currentKey, y);
                trackOffsetX = this.trackPointX;
                trackOffsetY = this.trackPointY;
                // The second sample lies 500 units further toward higher keys. The heading is the
                // direction between the two samples plus a half turn.
                computeTrackPosition(this.currentKey, y - 500);
                y = 0;
                int angle;
                // keep the angle within one full turn
                for (angle = fixedAngle(this.trackPointX - trackOffsetX, this.trackPointY - trackOffsetY) + 8388608; angle > 16777216; angle -= 16777216) {}
                // Only values above 2^24 are reduced; a negative angle passes through unchanged.
                trackAngle = angle;
                heading = yaw + angle;
            }
            else {
                heading = yaw + this.owner.anchorRot[2];
            }
            transform.setIdentity();
            transform.postRotate((this.owner.anchorRot[2] + trackAngle) * 2.1457672E-5f, 0.0f, 0.0f, 1.0f);
            transform.postTranslate(x * 0.00390625f, y * 0.00390625f, z * 0.00390625f);
            transform.get(matrix);
            final int localX = (int)(matrix[3] * 256.0f);
            final int localY = (int)(matrix[7] * 256.0f);
            final int localZ = (int)(matrix[11] * 256.0f);
            // The rotated local X is negated before the origin is added. Y and Z are added as they
            // are.
            final int worldX = -localX + (this.owner.anchorPos[0] + trackOffsetX);
            final int worldY = localY + (this.owner.anchorPos[1] + trackOffsetY);
            int worldZ = localZ + this.owner.anchorPos[2];
            // Only object 255 is dropped onto the nav mesh. snapToMesh takes X and negated Y
            // shifted left 8, and its z is shifted back right 8.
            if (this.cutscene.getObjectId(i) == 255 && followGround) {
                final TouchState touchState = new TouchState();
                touchState.reset();
                this.owner.navMesh.snapToMesh(worldX << 8, -worldY << 8, touchState);
                worldZ += touchState.z >> 8;
            }
            int actorPitch;
            Transform target;
            // object 255 is the player's car
            if (this.cutscene.getObjectId(i) == 255) {
                // The player model gets a quarter turn less pitch and a half turn less heading
                // than the curves give. The resulting pose is also written to the game's position
                // and heading.
                actorPitch = pitch - 4194304;
                heading -= 8388608;
                this.owner.focusX = worldX;
                this.owner.focusY = worldY;
                this.owner.focusHeight = worldZ;
                this.owner.focusHeading = heading;
                // Channel 6 is a 16.16 scale, so 65536 gives 1.0.
                this.owner.meshLoader.setScale(this.cutscene.evaluateCurve(i, 6, this.cutsceneTime) * 1.5258789E-5f);
                target = this.cameraTransform;
            }
            else {
                actorPitch = -pitch;
                target = this.actorTransforms[i];
            }
            target.setIdentity();
            // M3G is Y-up, so game height goes into the middle coordinate. Rotations apply heading
            // about Y, then pitch about X, then roll about Z.
            target.postTranslate(worldX * 0.00390625f, worldZ * 0.00390625f, worldY * 0.00390625f);
            target.postRotate(heading * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
            target.postRotate(actorPitch * 2.1457672E-5f, 1.0f, 0.0f, 0.0f);
            target.postRotate(roll * 2.1457672E-5f, 0.0f, 0.0f, 1.0f);
            switch (this.cutscene.getObjectId(i)) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 30: {
                    int lift = -170;
                    if (this.cutsceneActors[i] != null) {
                        final int modelId = this.cutsceneActors[i].modelLink.modelId;
                        if (modelId == 35) {
                            lift = -373;
                        }
                        if (modelId == 33) {
                            lift = -433;
                        }
                    }
                    // Lifts are in 1/256 units: -170 is about -0.66. Models 35 and 33 get -373 and
                    // -433.
                    target.postTranslate(0.0f, lift * 0.00390625f, 0.0f);
                    break;
                }
                case 12: {
                    // This equals -433/256, the same drop as model 33, which object 12 loads in
                    // setupActors.
                    target.postTranslate(0.0f, -1.6914062f, 0.0f);
                    break;
                }
                case 13: {
                    // This equals -388/256.
                    target.postTranslate(0.0f, -1.515625f, 0.0f);
                    break;
                }
                case 14: {
                    // This equals -373/256, the same drop as model 35, which object 14 loads.
                    target.postTranslate(0.0f, -1.4570312f, 0.0f);
                    break;
                }
                default:
                    break;
            }
            target.get(matrix);
            // Matrix index 7 is height, so update receives finalZ and finalY swapped back into
            // game X, Y, Z order.
            final int finalX = (int)(matrix[3] * 256.0f);
            final int finalY = (int)(matrix[7] * 256.0f);
            final int finalZ = (int)(matrix[11] * 256.0f);
            if (this.owner.cutsceneActors[i] != null) {
                this.owner.cutsceneActors[i].update(delta, inverseDelta, finalX, finalZ, finalY, actorPitch, roll, heading);
            }
        }
        this.owner.updateActors();
    }

    private void setupActors() {
        assertCheck(this.cutscene != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 1350, this.owner);
        this.cutsceneTime = 0;
        this.cheatFlags = 0;
        this.menuScreen.carCatalog.setMode(true);
        this.cutsceneActorCount = this.cutscene.getObjectCount();
        assertCheck(this.cutsceneActorCount > 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 1697, this.owner);
        // Every object gets a transform even without an actor, since advanceCutscene writes
        // actorTransforms[i] for every object other than 255.
        this.actorTransforms = new Transform[this.cutsceneActorCount];
        this.cutsceneActors = new Camera[this.cutsceneActorCount];
        for (int i = 0; i < this.cutsceneActorCount; ++i) {
            this.cutsceneActors[i] = null;
            // An object whose car is absent from this race (missing teammate or opponent, or no
            // selected car) keeps a null actor. advanceCutscene checks for null before using it.
            switch (this.cutscene.getObjectId(i)) {
                case 0: {
                    (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(this.cars[0].model, false);
                    this.cutsceneActors[i].attachCar(this.cars[0]);
                    break;
                }
                case 1: {
                    // Objects 1-5 map to aiCars[id-1] in mode 6 and to cars[id] otherwise.
                    // Each is created only when enough cars exist.
                    if (this.owner.config.raceType == 6) {
                        if (this.config.aiCount > 0) {
                            (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(this.aiCars[0].model, false);
                            this.cutsceneActors[i].attachCar(this.aiCars[0]);
                        }
                    }
                    else {
                        if (this.owner.config.opponentCount > 0) {
                            (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(this.cars[1].model, false);
                            this.cutsceneActors[i].attachCar(this.cars[1]);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.owner.config.raceType == 6) {
                        if (this.config.aiCount > 1) {
                            (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(this.aiCars[1].model, false);
                            this.cutsceneActors[i].attachCar(this.aiCars[1]);
                        }
                    }
                    else {
                        if (this.owner.config.opponentCount > 1) {
                            (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(this.cars[2].model, false);
                            this.cutsceneActors[i].attachCar(this.cars[2]);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.owner.config.raceType == 6) {
                        if (this.config.aiCount > 2) {
                            (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(this.aiCars[2].model, false);
                            this.cutsceneActors[i].attachCar(this.aiCars[2]);
                        }
                    }
                    else {
                        if (this.owner.config.opponentCount > 2) {
                            (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(this.cars[3].model, false);
                            this.cutsceneActors[i].attachCar(this.cars[3]);
                        }
                    }
                    break;
                }
                case 4: {
                    if (this.owner.config.raceType == 6) {
                        if (this.config.aiCount > 3) {
                            (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(this.aiCars[3].model, false);
                            this.cutsceneActors[i].attachCar(this.aiCars[3]);
                        }
                    }
                    else {
                        if (this.owner.config.opponentCount > 3) {
                            (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(this.cars[4].model, false);
                            this.cutsceneActors[i].attachCar(this.cars[4]);
                        }
                    }
                    break;
                }
                case 5: {
                    if (this.owner.config.raceType == 6) {
                        if (this.config.aiCount > 4) {
                            (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(this.aiCars[4].model, false);
                            this.cutsceneActors[i].attachCar(this.aiCars[4]);
                        }
                    }
                    else {
                        if (this.owner.config.opponentCount > 4) {
                            (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(this.cars[5].model, false);
                            this.cutsceneActors[i].attachCar(this.cars[5]);
                        }
                    }
                    break;
                }
                case 6: {
                    final RenderLink motion = new RenderLink(this.owner);
                    motion.loadModel(27);
                    (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(motion, true);
                    break;
                }
                case 7: {
                    final RenderLink motion2 = new RenderLink(this.owner);
                    motion2.loadModel(21);
                    (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(motion2, true);
                    break;
                }
                case 8: {
                    final RenderLink motion3 = new RenderLink(this.owner);
                    motion3.loadModel(5);
                    (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(motion3, true);
                    break;
                }
                case 9: {
                    final RenderLink motion4 = new RenderLink(this.owner);
                    motion4.loadModel(10);
                    (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(motion4, true);
                    break;
                }
                case 10: {
                    final RenderLink motion5 = new RenderLink(this.owner);
                    motion5.loadModel(15);
                    (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(motion5, true);
                    break;
                }
                case 11: {
                    final RenderLink motion6 = new RenderLink(this.owner);
                    motion6.loadModel(0);
                    (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(motion6, true);
                    break;
                }
                case 12: {
                    final RenderLink motion7 = new RenderLink(this.owner);
                    motion7.loadModel(33);
                    (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(motion7, true);
                    break;
                }
                case 13: {
                    final RenderLink motion8 = new RenderLink(this.owner);
                    motion8.loadModel(34);
                    (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(motion8, true);
                    break;
                }
                case 14: {
                    final RenderLink motion9 = new RenderLink(this.owner);
                    motion9.loadModel(35);
                    (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(motion9, true);
                    break;
                }
                case 15: {
                    final RenderLink motion10 = new RenderLink(this.owner);
                    motion10.loadModel(18);
                    (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(motion10, true);
                    break;
                }
                case 16: {
                    (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(this.sortedCars[0].model, false);
                    this.cutsceneActors[i].attachCar(this.sortedCars[0]);
                    break;
                }
                case 17: {
                    // Objects 17-20 take sortedCars[id-16] only if opponentCount exceeds id-17.
                    // Object 16 takes sortedCars[0] with no count check.
                    if (this.owner.config.opponentCount > 0) {
                        (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(this.sortedCars[1].model, false);
                        this.cutsceneActors[i].attachCar(this.sortedCars[1]);
                    }
                    break;
                }
                case 18: {
                    if (this.owner.config.opponentCount > 1) {
                        (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(this.sortedCars[2].model, false);
                        this.cutsceneActors[i].attachCar(this.sortedCars[2]);
                    }
                    break;
                }
                case 19: {
                    if (this.owner.config.opponentCount > 2) {
                        (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(this.sortedCars[3].model, false);
                        this.cutsceneActors[i].attachCar(this.sortedCars[3]);
                    }
                    break;
                }
                case 20: {
                    if (this.owner.config.opponentCount > 3) {
                        (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(this.sortedCars[4].model, false);
                        this.cutsceneActors[i].attachCar(this.sortedCars[4]);
                    }
                    break;
                }
                case 30: {
                    if (this.rank != -1) {
                        (this.cutsceneActors[i] = new Camera(this, this.owner)).setModelLink(this.allCars[this.rank].model, false);
                        this.cutsceneActors[i].attachCar(this.allCars[this.rank]);
                    }
                    break;
                }
                default:
                    break;
            }
            // Each actor starts at its motion's frame count in state 1 and copies the current
            // cutscene's ground-follow flag.
            if (this.cutsceneActors[i] != null) {
                this.cutsceneActors[i].savedFrameCount = this.cutsceneActors[i].modelLink.frameCount;
                this.cutsceneActors[i].modelLink.setState(1);
                this.cutsceneActors[i].followGround = this.owner.cutscene.hasFlag(1);
            }
            this.actorTransforms[i] = new Transform();
        }
    }

    final void startCutscene(final int type, final BezierPlayer customCutscene, final int nextPhase) {
        this.owner.achievementTracker.lock();
        // Only the intro and random cutscenes set aiEnabled.
        this.aiEnabled = false;
        switch (type) {
            case -1: {
                this.cutscene = customCutscene;
                break;
            }
            case 0: {
                this.cutscene = this.owner.config.introPath;
                this.aiEnabled = true;
                break;
            }
            case 1: {
                this.cutscene = this.owner.config.midPath;
                break;
            }
            case 2: {
                this.cutscene = this.owner.config.outroPath;
                break;
            }
            case 3: {
                this.aiEnabled = true;
                // The remainder of nextInt lies within plus or minus (count-1), so Math.abs gives
                // a valid index. A randomCutsceneCount of zero throws ArithmeticException.
                this.cutscene = this.owner.config.extraPaths[Math.abs(this.owner.random.nextInt() % this.owner.config.extraPathCount)];
                break;
            }
            default: {
                assertCheck(false, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 1426, this.owner);
                break;
            }
        }
        final boolean followTrack = this.owner.cutscene.hasFlag(2);
        final boolean followGround = this.owner.cutscene.hasFlag(1);
        assertCheck(this.cutscene != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 1434, this.owner);
        this.phaseAfterCutscene = nextPhase;
        final TouchState touchState = new TouchState();
        // The origin is the player's current X/Y at the nav-mesh ground height, facing the first
        // player car's angle.
        this.owner.navMesh.snapToMesh(this.owner.focusX << 8, -this.owner.focusY << 8, touchState);
        this.owner.anchorPos[0] = this.owner.focusX;
        this.owner.anchorPos[1] = this.owner.focusY;
        this.owner.anchorPos[2] = touchState.z >> 8;
        this.owner.anchorRot[0] = 0;
        this.owner.anchorRot[1] = 0;
        this.owner.anchorRot[2] = this.owner.allCars[0].heading;
        // With ground following, the origin height is zero because advanceCutscene adds the ground height
        // each frame for object 255.
        if (followGround) {
            this.owner.anchorPos[2] = 0;
        }
        // Track following takes absolute position and heading from computeTrackPosition, so the
        // origin X/Y and heading are cleared.
        if (followTrack) {
            this.owner.anchorRot[0] = 0;
            this.owner.anchorRot[1] = 0;
            this.owner.anchorRot[2] = 0;
            this.owner.anchorPos[0] = 0;
            this.owner.anchorPos[1] = 0;
        }
    }

    final void setTrackOrigin(final int key) {
        final boolean followTrack = this.owner.cutscene.hasFlag(2);
        final boolean followGround = this.owner.cutscene.hasFlag(1);
        // Track data holds five values per key. X and Y shifted left 4 match the position units of
        // getTrackPoint.
        this.owner.anchorPos[0] = this.owner.allCars[0].waypoints[key * 5] << 4;
        this.owner.anchorPos[1] = this.owner.allCars[0].waypoints[key * 5 + 1] << 4;
        this.owner.anchorRot[0] = 0;
        this.owner.anchorRot[1] = 0;
        if (followGround) {
            this.owner.anchorPos[2] = 0;
        }
        else {
            final TouchState touchState = new TouchState();
            // The shift of 12 is the shift 4 into position units plus the shift 8 snapToMesh
            // expects, the same as focusX << 8 in startCutscene.
            this.owner.navMesh.snapToMesh(this.owner.allCars[0].waypoints[key * 5] << 12, -this.owner.allCars[0].waypoints[key * 5 + 1] << 12, touchState);
            this.owner.anchorPos[2] = touchState.z >> 8;
        }
        if (followTrack) {
            this.owner.anchorRot[0] = 0;
            this.owner.anchorRot[1] = 0;
            this.owner.anchorRot[2] = 0;
            this.owner.anchorPos[0] = 0;
            this.owner.anchorPos[1] = 0;
        }
        else {
            // The heading is the stored value shifted left 8 plus a quarter turn.
            this.owner.anchorRot[2] = (this.owner.allCars[0].waypoints[key * 5 + 2] << 8) + START_ANGLE;
        }
        // advanceCutscene measures track distances from this key.
        this.owner.currentKey = key;
    }

    private void setCameraOrigin(final int x, final int y, final int z, final int pitch, final int roll, final int heading) {
        this.owner.presetDolly = 0;
        this.owner.presetLift = 0;
        this.owner.presetHeight = 0;
        this.owner.presetYaw = 0;
        this.owner.presetPitch = 0;
        this.owner.presetRoll = 0;
        this.owner.anchorPos[0] = x;
        this.owner.anchorPos[1] = y;
        this.owner.anchorPos[2] = z;
        // Only the heading is applied; the origin pitch and roll are set to zero here.
        this.owner.anchorRot[0] = 0;
        this.owner.anchorRot[1] = 0;
        this.owner.anchorRot[2] = heading;
    }

    /**
     * Brings the race forward to the cutscene's max time before play starts. A lag of 66 or less
     * skips the batched catch-up and is handled only by the tail steps below.
     */
    private void endCutscene()
    {
        owner.achievementTracker.unlock();
        if(cutsceneTime < cutscene.getMaxTime())
        {
            int maxTime = cutscene.getMaxTime();
            int lag = maxTime - cutsceneTime;
            // With a lag of 200: (200 - 67) / 5 = 26 per step. The running batch reaches 52 twice
            // and is sent both times, while the last 26 stays below 33 and is dropped.
            if(lag > 66)
            {
                lag -= 67;
                lag /= 5;
                if(lag > 0)
                {
                    int batch = 0;
                    for(int step = 0; step < 5; step++)
                    {
                        batch += lag;
                        if(batch > 33)
                        {
                            advanceCutscene(batch);
                            batch = 0;
                        }
                    }

                }
            }
            // The lag is read again from the fields rather than reduced by what the batches sent.
            lag = maxTime - cutsceneTime;
            if(lag > 33)
            {
                advanceCutscene(33);
                lag -= 33;
            }
            // The tail sends one unit less than the remaining lag, and nothing when only 1 is
            // left.
            lag--;
            if(lag > 0)
                advanceCutscene(lag);
        }
        buttons = 0;
        owner.focusX = owner.anchorPos[0];
        owner.focusY = owner.anchorPos[1];
        owner.focusHeight = owner.anchorPos[2];
        // Sprites are cleared before a phase runs, so cleared actors write their state into their
        // car models first.
        releaseCutsceneActors();
        // Mode 3 runs no phase, and camera mode 8 runs phase 1 rather than phase 8.
        if(mode == 3); else
        if(phaseAfterCutscene == 8)
            runPhase(1);
        else
            runPhase(phaseAfterCutscene);
        menuScreen.carCatalog.setActive(false);
        // One slot is taken from cars[1] and shared by every car after it in the chain.
        int camIdx = cars[1].allocSlot();
        cars[1].slot = camIdx;
        int followOffset = 0;
        // The loop starts after cars[1], so that car's position and motion are left as they are.
        for(Car car = cars[1].follower; car != null; car = car.follower)
        {
            // Each follower is placed before the offset grows, so the first gets 0, the second
            // -2048, the third -4096.
            computeTrackPosition(camIdx, followOffset);
            followOffset += PLAYER_Y_OFFSET;
            car.slot = camIdx;
            car.x = trackPointX;
            car.y = trackPointY;
            car.z = car.leader.z + PLAYER_Z_OFFSET;
            car.velX = 0;
            car.velZ = 0;
            car.velY = 0;
            car.accX = 0;
            car.accZ = 0;
            car.accY = 0;
            car.orient[0] = car.leader.orient[0];
            car.orient[1] = car.leader.orient[1];
            car.orient[2] = car.leader.orient[2];
            car.orient[3] = car.leader.orient[3];
            // The heading comes from the third of five entries kept per slot, shifted left by 8
            // and added to START_ANGLE.
            car.heading = (allCars[0].waypoints[camIdx * 5 + 2] << 8) + START_ANGLE;
        }

        cars[0].timeLimit = INTRO_DELAY;
    }

    private void releaseCutsceneActors()
    {
        // With no actor array nothing is cleared, and actorTransforms and cutsceneActorCount keep their
        // values.
        if(cutsceneActors != null)
        {
            for(int index = 0; index < cutsceneActorCount; index++)
            {
                if(cutsceneActors[index] != null)
                {
                    // Actor state is copied into the car model only when AI is on. The actor's
                    // posZ becomes the model's y and posY its z.
                    if(aiEnabled)
                    {
                        Camera actor = cutsceneActors[index];
                        if(actor.attachedCar != null)
                        {
                            actor.attachedCar.x = actor.posX;
                            actor.attachedCar.y = actor.posZ;
                            actor.attachedCar.z = actor.posY + PLAYER_Z_OFFSET;
                            actor.attachedCar.pitch = actor.pitch;
                            actor.attachedCar.roll = actor.roll;
                            actor.attachedCar.heading = actor.heading;
                            actor.attachedCar.accX = 0;
                            actor.attachedCar.accZ = 0;
                            actor.attachedCar.accY = 0;
                            actor.attachedCar.velX = actor.velX;
                            actor.attachedCar.velZ = actor.velZ;
                            actor.attachedCar.velY = 0;
                            actor.attachedCar.rowIndex = actor.posY;
                            actor.attachedCar.lapCount = 0;
                            actor.attachedCar.distance = actor.speed;
                            // The previous distance is set equal to the speed, so the first
                            // distance delta after the reset is zero.
                            actor.attachedCar.prevDistance = actor.speed;
                            Car car = actor.attachedCar;
                            if(car.onTrack && car.hasRoute && car.owner.stageBounds != null)
                            {
                                int section;
                                for(section = 0; section < RACE_SECTIONS; section++)
                                {
                                    int lower = car.owner.stageBounds[section];
                                    int upper = car.owner.stageBounds[section + 1];
                                    int position = car.distance;
                                    int span = upper - lower;
                                    // When a section has zero width, the ratio is 0 instead of
                                    // dividing, so the section's start value is used.
                                    if(span == 0)
                                        car.owner.stageProgress = 0;
                                    else
                                        car.owner.stageProgress = (float)(position - lower) / (float)span;
                                    int startVal = car.stageStartSpeeds[section];
                                    int endVal = car.stageEndSpeeds[section];
                                    // With bounds 100 to 300 and speed 200 the ratio is 0.5, so
                                    // start and end values of 10 and 30 give 20.
                                    int value = (int)(car.owner.stageProgress * (float)(endVal - startVal) + startVal);
                                    car.speed = value;
                                    int hundreds = value / 100;
                                    // The steer angle is twice the whole hundreds, so a value of
                                    // 450 gives 8.
                                    car.owner.gaugeAngle = hundreds << 1;
                                    // The scan stops at the first section whose value falls below
                                    // cars[0]'s threshold. If none does, the loop ends at 5 and is
                                    // clamped to 4.
                                    if(value < car.owner.cars[0].stageOverSpeeds[section])
                                        break;
                                }

                                if(section > 4)
                                    section = 4;
                                car.owner.stageIndex = section;
                            }
                            actor.attachedCar.orient[0] = actor.suspensionPoints[0];
                            actor.attachedCar.orient[1] = actor.suspensionPoints[1];
                            actor.attachedCar.orient[2] = actor.suspensionPoints[2];
                            actor.attachedCar.orient[3] = actor.suspensionPoints[3];
                        }
                    }
                    Camera camera = cutsceneActors[index];
                    // The count is written back before the motion reference can be dropped below.
                    camera.modelLink.savedFrameCount = camera.savedFrameCount;
                    camera.matrix = null;
                    camera.lastPosition = null;
                    camera.suspensionPoints = null;
                    if(camera.ownsModelLink)
                        camera.modelLink = null;
                    camera.attachedCar = null;
                    cutsceneActors[index] = null;
                }
                // This slot's transform is cleared even when its actor entry was already null.
                actorTransforms[index] = null;
            }

            actorTransforms = null;
            cutsceneActorCount = 0;
        }
    }

    final void resetGhostAndRecordBuffers()
    {
        ghostModel = 0;
        ghostDeltaX = new byte[900];
        ghostDeltaY = new byte[900];
        ghostDeltaZ = new byte[900];
        ghostVelX = new byte[900];
        ghostVelY = new byte[900];
        ghostHeadings = new byte[900];
        ghostDurations = new byte[900];
        recordCount = 0;
        ghostClock = 0;
        ghostSegmentStart = 0;
        ghostBaseX = 0;
        ghostBaseY = 0;
        ghostBaseZ = 0;
        ghostStartX = 0;
        ghostStartY = 0;
        ghostStartZ = 0;
        recordDeltaX = new byte[900];
        recordDeltaY = new byte[900];
        recordDeltaZ = new byte[900];
        recordVelX = new byte[900];
        recordVelY = new byte[900];
        recordHeadings = new byte[900];
        recordDurations = new byte[900];
        recordedCount = 0;
        recordClock = 0;
        recordedTime = 0;
        recordStartX = 0;
        recordStartY = 0;
        recordStartZ = 0;
        recordLastX = 0;
        recordLastY = 0;
        recordLastZ = 0;
        // Each of the owner's fourteen buffers must hold at least 900 bytes.
        for(int index = 0; index < 900; index++)
        {
            owner.ghostDeltaX[index] = owner.recordDeltaX[index] = 0;
            owner.ghostDeltaY[index] = owner.recordDeltaY[index] = 0;
            owner.ghostDeltaZ[index] = owner.recordDeltaZ[index] = 0;
            owner.ghostVelX[index] = owner.recordVelX[index] = 0;
            owner.ghostVelY[index] = owner.recordVelY[index] = 0;
            owner.ghostHeadings[index] = owner.recordHeadings[index] = 0;
            owner.ghostDurations[index] = owner.recordDurations[index] = 0;
        }

        // This field starts at the largest int rather than at 0 like the others.
        ghostTotalTime = Integer.MAX_VALUE;
        ghostLastX = 0;
        ghostLastY = 0;
    }

    private void resetState()
    {
        // Sprites are cleared first, so any active actor copies its state into its car before the
        // cars are dropped below.
        releaseCutsceneActors();
        clearPathSegments();
        focusX = 0;
        focusY = 0;
        focusHeight = 0;
        menuScale = 0.0F;
        cameraHeading = 0;
        cameraPitch = 0;
        leftPath = null;
        rightPath = null;
        altPath = null;
        rightCount = 0;
        leftCount = 0;
        altCount = 0;
        leftAverageStep = 0;
        rightAverageStep = 0;
        altAverageStep = 0;
        playerPlace = 1;
        rewardEarned = true;
        cameraTilt = 0;
        drawDistance = 20;
        navMesh = new NavMesh();
        meshProbe = new TouchState();
        groundProbe = new TouchState();
        sortedCars = null;
        allCars = null;
        checkpoints = 0;
        checkpointIndex = 0;
        buttons = 0;
        gameTime = 0;
        timeSinceStart = 0;
        pointerIndex = 0;
        respawnTimer = 0;
        visibleSectors = 0;
        drawnFrameCount = 0;
        messageTimer = 0;
        // messageSprite, expectedAttack and attackType start at -1, while the other counters start at 0.
        messageSprite = -1;
        messageShown = false;
        fadeEnd = 1;
        driftActive = false;
        active = true;
        drawShadow = false;
        ammo = 0;
        dodgeTarget = 0;
        attempts = 0;
        expectedAttack = -1;
        attackType = -1;
        dodgeDifficulty = 0;
        messageText = null;
        config.flagSet = false;
        // Six entries give five sections their bounds, matching releaseCutsceneActors, which reads up to
        // stageBounds[5].
        stageBounds = new int[6];
        gaugeAngle = 1;
        gaugeJitter = 0;
        stageIndex = 1;
        stageAdvanceReady = false;
        rivalNitroRefilled = false;
        stageAdvancePending = false;
        energy = 100;
        achievementTracker.reset();
    }

    /**
     * Per-tick update, dispatched on mode. Mode 2 loads a level in stages: each call runs at most
     * one numbered step, so loading is spread over many calls instead of blocking a single one.
     */
    private void updateGame(int currentTime) {
        int i, j, k, y;

        if (phaseSwitching) return;

        // In modes 1 and 6, input is reset while soundResumePending is set; otherwise achievementTracker.elapsed is
        // zeroed. Every other mode clears soundResumePending.
        if (mode == 1 || mode == 6) {
            if (soundResumePending) {
                resetInputState();
            } else {
                owner.achievementTracker.elapsed = 0;
            }
        } else {
            soundResumePending = false;
        }
        if (mode == 1) {
            updateRace(currentTime);
            return;
        } else if (mode == 2) {
            // chargement niveau 3d
            System.gc();

            // Steps only run while frameDelay2 is zero or negative. A positive value is instead
            // counted upward on each call.
            if (frameDelay2 <= 0) {
                // A negative loadStep runs no step. Only the collection at the end of the block
                // happens.
                if (loadStep >= 0) {
                    if (loadStep < 17) {
                        if (loadStep > 14 && loadStep < 15) {
                            if (owner.idleTicks >= 10) {
                                loadStep += 40;
                                if (loadStep >= 15) loadStep = 15;
                            }
                        }

                        // Both are read fresh on every step. A trackSelected of -1 means no
                        // per-track object table, so the path and tyre counts below fall back to
                        // zero.
                        int currentTrack = owner.config.getCurrentRaceId();
                        int trackSelected = owner.config.getParamRow();

                        switch (loadStep) {
                        case 1:
                            pathClosed = false;

                            owner.stopSound(608);

                            // Each game type adds its own sprites. Types 0 and 1 add none. The
                            // shared set after this block is loaded for every type.
                            if (config.raceType == 6) {
                                loadSprite(260, false);

                                loadSprite(256, false);

                                loadSprite(252, false);

                                loadSprite(248, false);

                                loadSprite(244, false);

                                loadSprite(240, false);


                            } else if (config.raceType != 0 && config.raceType != 1) {
                                if (config.raceType == 2) {
                                    loadSprite(236, false);
                                    loadSprite(232, false);
                                    loadSprite(228, false);

                                } else if (config.raceType == 4) {

                                    loadSprite(236, false);
                                    loadSprite(232, false);
                                    loadSprite(228, false);

                                    loadSprite(278, false);
                                    loadSprite(294, false);
                                    loadSprite(290, false);
                                    loadSprite(274, false);

                                    loadSprite(322, false);
                                    loadSprite(318, false);
                                    loadSprite(314, false);
                                    loadSprite(310, false);
                                    loadSprite(306, false);
                                    loadSprite(302, false);
                                    loadSprite(298, false);

                                } else if (config.raceType == 3) {

                                    loadSprite(owner.config.mapSprite, false);
                                    loadSprite(158, false);
                                    loadSprite(150, false);
                                    loadSprite(154, false);
                                }
                            }

                            loadSprite(212, false);
                            loadSprite(208, false);
                            loadSprite(204, false);

                            loadSprite(216, false);

                            loadSprite(200, false);
                            loadSprite(196, false);
                            loadSprite(192, false);

                            loadSprite(184, false);
                            loadSprite(188, false);
                            loadSprite(176, false);

                            loadSprite(224, false);
                            loadSprite(264, false);

                            loadSprite(180, false);
                            break;
                        case 2:
                            {
                                System.gc();
                                i = owner.config.levelDataId;

                                GameCanvas game2 = this;

                                j = i;

                                int gaId = j;
                                int currentLoad = game2.owner.openPage(gaId);
                                // The count is one unsigned byte, so 0..255 entries. With zero,
                                // all six arrays stay null, and later readers must allow for that.
                                game2.vertexCount = game2.owner.readUnsignedByte(currentLoad);

                                if (game2.vertexCount == 0) {
                                    game2.animNormals			= null;
                                    game2.animColors			= null;
                                    game2.animUvs		= null;
                                    game2.animIndices		= null;
                                    game2.edgeOffsets		= null;
                                    game2.edgeLengths		= null;
                                } else {
                                    game2.animNormals			= new short[game2.vertexCount];
                                    game2.animColors			= new short[game2.vertexCount];
                                    game2.animUvs		= new short[game2.vertexCount];
                                    game2.animIndices		= new short[game2.vertexCount];
                                    game2.edgeLengths		= new int[game2.vertexCount];
                                    game2.edgeOffsets		= new int[game2.vertexCount];

                                    for (y = 0; y < game2.vertexCount; y++) {
                                        game2.animNormals[y]		= (short) game2.owner.readUnsignedByte(currentLoad);
                                        game2.animColors[y]		= (short) game2.owner.readUnsignedByte(currentLoad);
                                        game2.animUvs[y] = game2.owner.readShort( currentLoad);
                                        game2.animIndices[y] = game2.owner.readShort( currentLoad);
                                        // These are fixed-point reciprocals of the two shorts just
                                        // read. For example, 256 gives (1 << 24) / 256 = 65536 and
                                        // (1 << 16) / 256 = 256. A zero in either short throws
                                        // ArithmeticException and stops this step.
                                        game2.edgeLengths[y] = (1 << 24) / game2.animUvs[y];
                                        game2.edgeOffsets[y] = (1 << 16) / game2.animIndices[y];
                                    }
                                }

                                game2.meshFileCount = game2.owner.readUnsignedByte(currentLoad);
                                String[] meshFiles = new String[game2.meshFileCount];
                                for (y = 0; y < game2.meshFileCount; y++) {
                                    // Each byte read is kept as a char and appended to the name
                                    // one character at a time. The ".m3g" suffix is added after
                                    // the name.
                                    char len = game2.owner.readUnsignedByte(currentLoad);
                                    meshFiles[y] = new String();
                                    for (int z = 0; z < len; z++)
                                        meshFiles[y] += game2.owner.readUnsignedByte(currentLoad);
                                    meshFiles[y] += ".m3g";
                                }
                                short texCount = game2.owner.readShort(currentLoad);
                                String[] textures = new String[texCount];
                                boolean[] textureAlphaFlags = new boolean[texCount];
                                short[] textureFlags = new short[texCount];
                                for (y = 0; y < texCount; y++) {
                                    textureFlags[y] = (short)game2.owner.readUnsignedByte(currentLoad);
                                    // The top bit of this byte flags an RGBA texture, and the low
                                    // 7 bits give the name length. Names are therefore at most 127
                                    // characters.
                                    char lenFlags = game2.owner.readUnsignedByte(currentLoad);
                                    textureAlphaFlags[y] = false;
                                    if ((lenFlags & 0x80) != 0)
                                        textureAlphaFlags[y] = true;
                                    textures[y] = new String();
                                    lenFlags &= 0x7f;
                                    for (int z = 0; z < lenFlags; z++)
                                        textures[y] += game2.owner.readUnsignedByte(currentLoad);
                                    textures[y] += ".png";
                                    // Backslashes become forward slashes so the name can be opened
                                    // as a resource path below.
                                    textures[y] = textures[y].replace('\\', '/');
                                }
                                short planeCount = game2.owner.readShort(currentLoad);
                                int[] planeMeshIds = new int[planeCount];
                                int[] planeGroupIds = new int[planeCount];
                                int[] planeTextureIds = new int[planeCount];
                                for (y = 0; y < planeCount; y++) {
                                    planeMeshIds[y] = game2.owner.readUnsignedByte(currentLoad);
                                    planeGroupIds[y] = game2.owner.readShort( currentLoad);
                                    planeTextureIds[y] = game2.owner.readShort( currentLoad);
                                }
                                game2.animFrame = game2.owner.readShort( currentLoad);
                                game2.animKeys2 = new short[game2.animFrame];
                                game2.animTimes2 = new short[game2.animFrame];
                                game2.animValues = new int[game2.animFrame << 2];
                                // Each frame has one packed short followed by four 32-bit values.
                                for (y = 0; y < game2.animFrame; y++) {
                                    short packed = game2.owner.readShort(currentLoad);
                                    // The top 5 bits are the key (0..31) and the low 11 bits the
                                    // time (0..2047). For example, 0x1805 gives key 3 and time 5.
                                    // The mask clears the sign bits that come from widening the
                                    // short.
                                    game2.animKeys2[y] = (short)((packed & 0xf800) >> 11);
                                    game2.animTimes2[y] = (short)(packed & 0x7ff);
                                    char b0 = game2.owner.readUnsignedByte(currentLoad);
                                    char b1 = game2.owner.readUnsignedByte(currentLoad);
                                    char b2 = game2.owner.readUnsignedByte(currentLoad);
                                    char b3 = game2.owner.readUnsignedByte(currentLoad);
                                    // The four bytes are assembled little-endian, lowest first.
                                    // For example, bytes 01 02 00 00 give 0x0201 = 513. Values are
                                    // stored four per frame, starting at y << 2.
                                    game2.animValues[y << 2] = b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
                                    b0 = game2.owner.readUnsignedByte( currentLoad);
                                    b1 = game2.owner.readUnsignedByte(currentLoad);
                                    b2 = game2.owner.readUnsignedByte( currentLoad);
                                    b3 = game2.owner.readUnsignedByte(currentLoad);
                                    game2.animValues[(y << 2) + 1] = b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
                                    b0 = game2.owner.readUnsignedByte(currentLoad);
                                    b1 = game2.owner.readUnsignedByte(currentLoad);
                                    b2 = game2.owner.readUnsignedByte(currentLoad);
                                    b3 = game2.owner.readUnsignedByte( currentLoad);
                                    game2.animValues[(y << 2) + 2] = b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
                                    b0 = game2.owner.readUnsignedByte(currentLoad);
                                    b1 = game2.owner.readUnsignedByte( currentLoad);
                                    b2 = game2.owner.readUnsignedByte(currentLoad);
                                    b3 = game2.owner.readUnsignedByte( currentLoad);
                                    game2.animValues[(y << 2) + 3] = b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
                                }
                                game2.bufferSizes = null;
                                game2.hitboxCount = game2.owner.readShort( currentLoad);
                                // readShort is signed, so a count above 32767 would come back
                                // negative. This check covers that case.
                                assertCheck(game2.hitboxCount >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 2882, game2.owner);
                                if (game2.hitboxCount > 0) {
                                    game2.bufferSizes = new int[game2.hitboxCount << 1];
                                    for (y = 0; y < game2.hitboxCount; y++) {
                                        // The entries are pairs. The first is masked to unsigned
                                        // 0..65535, and the second keeps its sign.
                                        game2.bufferSizes[ y << 1] = game2.owner.readShort( currentLoad) & 0xffff;
                                        game2.bufferSizes[(y << 1) + 1] = game2.owner.readShort( currentLoad);
                                    }
                                }
                                game2.bufferOffsets = null;
                                game2.pointCount = game2.owner.readShort( currentLoad);
                                assertCheck(game2.pointCount >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 2900, game2.owner);
                                if (game2.pointCount > 0) {
                                    game2.bufferOffsets = new int[game2.pointCount];
                                    for (y = 0; y < game2.pointCount; y++)
                                        game2.bufferOffsets[y] = game2.owner.readShort(currentLoad) & 0xffff;
                                }

                                GameCanvas game3 = game2;
                                // The page is released only after its last field has been read.
                                // Everything below comes from the string arrays and resource
                                // files, not from this page.
                                game3.owner.releaseBlob(i);

                                // There is one row of meshes per mesh file, and row m is filled
                                // from file m. Each name is dropped once it is used so it can be
                                // collected.
                                game3.owner.meshLoader.meshes = new Mesh[game3.meshFileCount][];
                                for (int m = 0; m < game3.meshFileCount; m++) {
                                    game3.owner.meshLoader.loadInto(meshFiles[m], m);
                                    meshFiles[m] = null;
                                }
                                game3.flaggedPlaneCount = 0;
                                for (int m = 0; m < texCount; m++) {
                                    // One Appearance is built per texture and shared by every
                                    // plane that names that texture.
                                    Appearance appearance = new Appearance();
                                    appearance.setPolygonMode(game3.owner.meshLoader.polygonMode);
                                    Image texture = null;
                                    try {
                                        texture = Image.createImage("/" + textures[m]);
                                    } catch (IOException e) {
                                        throw rethrow(e);
                                    }
                                    Image2D image2D = null;
                                    // Flagged textures keep their alpha and use the HUD's alpha
                                    // compositing. All others are loaded as RGB without a
                                    // compositing mode.
                                    if (textureAlphaFlags[m]) {
                                        image2D = new Image2D(Image2D.RGBA, texture);
                                        appearance.setCompositingMode(game3.owner.meshLoader.alphaMode);
                                    } else
                                        image2D = new Image2D(Image2D.RGB, texture);
                                    Texture2D texture2D = new Texture2D(image2D);
                                    // Only the base level is sampled, with nearest filtering.
                                    // Wrapping repeats in both directions, and the texture
                                    // replaces the surface colour.
                                    texture2D.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
                                    texture2D.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);

                                    texture2D.setBlending(Texture2D.FUNC_REPLACE);
                                    appearance.setTexture(0, texture2D);
                                    for (j = 0; j < planeCount; j++)
                                        if (planeTextureIds[j] == m) {
                                            game3.owner.meshLoader.meshes[planeMeshIds[j]][planeGroupIds[j]].setAppearance(0, appearance);
                                            // flaggedPlaneCount counts the planes whose texture flag is not
                                            // 255. It sizes the two arrays built after this loop.
                                            if (textureFlags[m] != 255)
                                                game3.flaggedPlaneCount++;
                                        }
                                    System.gc();
                                }
                                // Any group still without appearance 0 at this point is set to
                                // null so later code can skip it.
                                for (int m = 0; m < game3.owner.meshLoader.meshes.length; m++) {
                                    for (int n = 0; n < game3.owner.meshLoader.meshes[m].length; n++) {
                                        Appearance app = game3.owner.meshLoader.meshes[m][n].getAppearance(0);
                                        if (app == null)
                                            game3.owner.meshLoader.meshes[m][n] = null;
                                    }
                                }
                                game3.planeTextureFlags = new short[game3.flaggedPlaneCount];
                                game3.vertexBuffers = new VertexBuffer[game3.flaggedPlaneCount];
                                j = 0;
                                // This second pass walks texture-major, then plane, with the same
                                // test as the counting loop above. The two must stay identical, or
                                // j would run past flaggedPlaneCount or leave empty slots.
                                for (int m = 0; m < texCount; m++) {
                                    for (int n = 0; n < planeCount; n++) {
                                        if (planeTextureIds[n] == m && textureFlags[m] != 255) {
                                            // Each slot pairs the texture's flag with the vertex
                                            // buffer of one plane that uses it.
                                            game3.planeTextureFlags[j] = textureFlags[m];
                                            game3.vertexBuffers[j] = game3.owner.meshLoader.meshes[planeMeshIds[n]][planeGroupIds[n]].getVertexBuffer();
                                            j++;
                                        }
                                    }
                                }

                                System.gc();
                                System.gc();

                                break;
                            }
                        case 3:
                            loadSprite(owner.config.cameraSprite, false);
                            loadBones(owner.config.cameraPathId);
                            System.gc();
                            break;
                        case 4:
                            {
                                // -1 marks the opponent count as not yet set. It is then taken
                                // from the track table.
                                if (config.opponentCount == -1) {
                                    config.opponentCount = owner.config.getCarListCount(1);
                                }
                                // All three AI cars start on the left track, inactive and
                                // auto-driven, with a speed limit of 112.
                                for (j = 0; j < 3; j++) {
                                    aiCars[j] = new Car(this);
                                    aiCars[j].init(j);
                                    aiCars[j].setPath(leftPath, leftCount, leftAverageStep, leftBaseCount);
                                    aiCars[j].inactive = true;
                                    aiCars[j].autoDrive = true;
                                    aiCars[j].speedLimit = 112;
                                    // traffic drives on the race's specs, as the race cars do
                                    aiCars[j].topSpeed = owner.config.topSpeed;
                                    aiCars[j].accel = owner.config.accel;
                                    aiCars[j].grip = owner.config.grip;
                                    aiCars[j].braking = owner.config.braking;
                                    aiCars[j].loadModel();
                                }
                                hudPad = 4000;
                                hudX = 1;
                                hudY = 50;
                                hudW = 5;
                                hudH = 20;
                            }
                            break;
                        case 5:
                            owner.meshLoader.load( "cutscene_objects.m3g");
                            owner.config.introPath = new BezierPlayer(owner, GameData.RACE_DATA[currentTrack][2]);
                            owner.config.midPath = new BezierPlayer(owner, GameData.RACE_DATA[currentTrack][3]);
                            owner.config.outroPath = new BezierPlayer(owner, GameData.RACE_DATA[currentTrack][4]);

                            // Entry 0 of the track's path list is the number of extra paths.
                            // Entries 1 to that count are the path ids.
                            j = (trackSelected == -1) ? 0 : GameData.RACE_PARAMS[trackSelected][1][0];

                            if (j > 0) {
                                owner.config.extraPathCount = j;
                                owner.config.extraPaths = new BezierPlayer[j];
                                for (i = 0; i < j; i++)
                                    owner.config.extraPaths[i] = new BezierPlayer(owner, GameData.RACE_PARAMS[trackSelected][1][i + 1]);
                            } else {
                                owner.config.extraPathCount = 0;
                                owner.config.extraPaths = null;
                            }
                            break;
                        case 6:
                            cameraPreset = 0;
                            applyCameraPreset();

                            owner.ghostSegmentStart = 0;
                            owner.ghostBaseX = owner.ghostStartX;
                            owner.ghostBaseY = owner.ghostStartY;
                            owner.ghostBaseZ = owner.ghostStartZ;

                            for (j = 0; j < 3; j++) {
                                // Existing objects are reused. Their init ids start at 7.
                                if (loadedCars[j] == null)
                                    loadedCars[j] = new Car(this);
                                loadedCars[j].init(j + 7);
                                loadedCars[j].inactive = true;
                                loadedCars[j].hidden = true;
                                loadedCars[j].loadModel();
                                if (config.altTrackId != -1) {
                                    Math.abs(random.nextInt());
                                }
                            }
                            break;
                        case 7:
                            {
                                loadNavMesh(config.navMeshPageId);
                                j = config.trackId;
                                k = config.altTrackId;

                                GameCanvas game3 = this;
                                int tag = j;
                                int r = game3.owner.openPage(tag);
                                // Each record is 5 shorts. Every array gets room for 5 extra
                                // records, which are extrapolated past the stored ones. The turn
                                // angle is averaged before extrapolation, so only stored records
                                // count toward it. The base keeps the stored count, while the live
                                // count includes the extras. For example, 100 records give an
                                // array of 525 shorts, a base of 100 and a count of 105.
                                game3.leftCount = game3.owner.readShort( r);
                                game3.leftPath = new short[(game3.leftCount + 5) * 5];
                                game3.loadVertexRecords(game3.leftPath, game3.leftCount, r);
                                game3.leftAverageStep = game3.averageStepLength(game3.leftPath, game3.leftCount);
                                extrapolateRecords(game3.leftPath, game3.leftCount, 5);
                                game3.leftBaseCount = game3.leftCount;
                                game3.leftCount += 5;
                                game3.projectRecords(game3.leftPath, game3.leftCount);
                                // The blocks are read from the page in a fixed order: left, right,
                                // then the two extra paths for types 2 and 4. The order must match
                                // the data.
                                game3.rightCount = game3.owner.readShort( r);
                                game3.rightPath = new short[(game3.rightCount + 5) * 5];
                                game3.loadVertexRecords(game3.rightPath, game3.rightCount, r);
                                game3.rightAverageStep = game3.averageStepLength(game3.rightPath, game3.rightCount);
                                extrapolateRecords(game3.rightPath, game3.rightCount, 5);
                                game3.rightBaseCount = game3.rightCount;
                                game3.rightCount += 5;
                                game3.projectRecords(game3.rightPath, game3.rightCount);

                                if (game3.config.raceType == 2 || game3.config.raceType == 4) {
                                    game3.thirdCount = game3.owner.readShort( r);
                                    game3.thirdPath = new short[(game3.thirdCount + 5) * 5];
                                    game3.loadVertexRecords(game3.thirdPath, game3.thirdCount, r);
                                    game3.thirdAverageStep = game3.averageStepLength(game3.thirdPath, game3.thirdCount);
                                    extrapolateRecords(game3.thirdPath, game3.thirdCount, 5);
                                    game3.thirdBaseCount = game3.thirdCount;
                                    game3.thirdCount += 5;
                                    game3.projectRecords(game3.thirdPath, game3.thirdCount);
                                    game3.fourthCount = game3.owner.readShort( r);
                                    game3.fourthPath = new short[(game3.fourthCount + 5) * 5];
                                    game3.loadVertexRecords(game3.fourthPath, game3.fourthCount, r);
                                    game3.fourthAverageStep = game3.averageStepLength(game3.fourthPath, game3.fourthCount);
                                    extrapolateRecords(game3.fourthPath, game3.fourthCount, 5);
                                    game3.fourthBaseCount = game3.fourthCount;
                                    game3.fourthCount += 5;
                                    game3.projectRecords(game3.fourthPath, game3.fourthCount);
                                } else {
                                    game3.thirdBaseCount = 0;
                                    game3.fourthBaseCount = 0;
                                    game3.thirdCount = 0;
                                    game3.fourthCount = 0;
                                    game3.thirdPath = null;
                                    game3.fourthPath = null;
                                    game3.thirdAverageStep = 0;
                                    game3.fourthAverageStep = 0;
                                }

                                game3.owner.releaseBlob(tag);

                                if (k != -1) {
                                    int tag2 = k;
                                    GameCanvas game2 = this;
                                    int r2 = game2.owner.openPage(tag2);
                                    game2.altCount = game2.owner.readShort( r2);

                                    // This path gets no extrapolated records, so its array holds
                                    // exactly the stored count.
                                    game2.altPath = new short[game2.altCount * 5];
                                    game2.loadVertexRecords(game2.altPath, game2.altCount, r2);
                                    game2.altAverageStep = game2.averageStepLength(game2.altPath, game2.altCount);
                                    game2.projectRecords(game2.altPath, game2.altCount);
                                    game2.owner.releaseBlob( tag2);
                                }

                                // The start point is the midpoint of the first left and first
                                // right points, scaled up by 16. For example, x values of 100 and
                                // 120 give (1600 + 1920) >> 1 = 1760.
                                focusX = ((leftPath[0] << 4) + (rightPath[0] << 4)) >> 1;
                                focusY = ((leftPath[1] << 4) + (rightPath[1] << 4)) >> 1;
                                focusHeight = 0;

                                loadHitboxes();
                                loadCollisionData();
                                loadAnimKeys();

                                // Only type 3 uses a joint set. Other types clear it and the HUD
                                // joints.
                                if (owner.config.raceType == 3) {
                                    owner.loadCheckpoints(owner.config.checkpointPageId);
                                } else {
                                    owner.config.checkpointPageId = -1;
                                    owner.meshLoader.joints = null;
                                }

                                if (config.raceType == 4) {
                                    if (config.track == 1) {
                                        loadAnchors(866);
                                    } else if (config.track == 4) {
                                        loadAnchors(883);
                                    } else {
                                        loadAnchors(900);
                                    }
                                }

                                break;
                            }

                        case 8:
                            // Existing cars are reused. All four start on the left track,
                            // inactive.
                            for (j = 0; j < 4; j++) {
                                if (cars[j] == null)
                                    cars[j] = new Car(this);
                                cars[j].init(j);
                                cars[j].setPath(leftPath, leftCount, leftAverageStep, leftBaseCount);
                                cars[j].updatePosition();
                                cars[j].inactive = true;
                            }

                            int tyreCount = 0;
                            if (trackSelected != -1) {
                                tyreCount = GameData.RACE_PARAMS[trackSelected][0][0];
                            }

                            if (config.raceType == 5) {
                                for (j = 0; j < 4; j++) {
                                    // In type 5, cars 1 up to the tyre count get a variant from
                                    // the table and are marked. Car 0 is never changed here.
                                    if (j > 0 && j <= tyreCount) {
                                        cars[j].setVariant(GameData.RACE_PARAMS[trackSelected][0][j]);
                                        cars[j].marked = true;
                                    }
                                }
                            } else if (config.raceType == 6) {

                                cars[0].setVariant(GameData.RACE_PARAMS[trackSelected][0][1]);

                            } else if (config.raceType == 2) {

                                // Type 2 puts car 0 on the right path and car 1 on the left. Type
                                // 4 swaps them. Cars 2 and 3 use the two extra paths in both.
                                cars[0].setPath(rightPath, rightCount, rightAverageStep, rightBaseCount);
                                cars[1].setPath(leftPath, leftCount, leftAverageStep, leftBaseCount);
                                cars[2].setPath(thirdPath, thirdCount, thirdAverageStep, thirdBaseCount);
                                cars[3].setPath(fourthPath, fourthCount, fourthAverageStep, fourthBaseCount);

                            } else if (config.raceType == 4) {

                                cars[0].setPath(leftPath, leftCount, leftAverageStep, leftBaseCount);
                                cars[1].setPath(rightPath, rightCount, rightAverageStep, rightBaseCount);
                                cars[2].setPath(thirdPath, thirdCount, thirdAverageStep, thirdBaseCount);
                                cars[3].setPath(fourthPath, fourthCount, fourthAverageStep, fourthBaseCount);

                            }

                            ghostCars[0] = new Car(this);
                            // j is 4 here, because both loops above end at 4, so this object is
                            // initialised with id 4.
                            ghostCars[0].init(j);
                            ghostCars[0].pathLength = 0;
                            ghostCars[0].progress = 0;

                            if (ghostRace) {
                                ghostCars[0].inactive = false;
                                ghostCars[0].model.select(ghostModel);
                                ghostCars[0].loadModel();
                                ghostCars[0].isPlayer = true;
                                ghostCars[0].speedLimit = 200;
                                ghostCars[0].inactive = false;
                                ghostCars[0].autoDrive = true;
                                ghostCars[0].progress = 0;
                                ghostCars[0].setPath(leftPath, leftCount, leftAverageStep, leftBaseCount);
                                ghostCars[0].updatePosition();
                                ghostCars[0].segment = 0;
                            } else {
                                // Without a player car this object stays inactive, and
                                // ghostModel takes the player model.
                                ghostCars[0].inactive = true;
                                ghostModel = config.playerModel;
                            }

                            ghostSegmentStart = 0;
                            ghostBaseX = ghostStartX;
                            ghostBaseY = ghostStartY;
                            ghostBaseZ = ghostStartZ;

                            ghostClock = 0;

                            if (config.raceType == 2) {
                                cars[0].x = rightPath[0] << 4;
                                cars[0].y = rightPath[1] << 4;
                                cars[1].x = leftPath[0] << 4;
                                cars[1].y = leftPath[1] << 4;
                                cars[2].x = thirdPath[0] << 4;
                                cars[2].y = thirdPath[1] << 4;
                                cars[3].x = fourthPath[0] << 4;
                                cars[3].y = fourthPath[1] << 4;
                            }

                            if (config.track == 0) {
                                if (config.stage == 0) {
                                    // In the first stage of cup 0, car 0 stands alone. Cars 1,
                                    // 2 and 3 chain on to extra objects 0 and 1, and only extra
                                    // object 0 is marked. Extra object 2 is never linked here.
                                    cars[0].leader = null;
                                    cars[0].follower = null;

                                    cars[1].leader = null;
                                    cars[1].follower = cars[2];
                                    cars[2].leader = cars[1];
                                    cars[2].follower = cars[3];
                                    cars[3].leader = cars[2];
                                    cars[3].follower = loadedCars[0];

                                    loadedCars[0].leader = cars[3];
                                    loadedCars[0].follower = loadedCars[1];
                                    loadedCars[1].leader = loadedCars[0];
                                    loadedCars[1].follower = null;

                                    cars[0].marked = false;
                                    cars[1].marked = false;
                                    cars[2].marked = false;
                                    cars[3].marked = false;
                                    loadedCars[0].marked = true;
                                    loadedCars[1].marked = false;
                                }
                            }

                            for (j = 0; j < 3; j++) {
                                aiCars[j].setPath(leftPath, leftCount, leftAverageStep, leftBaseCount);
                                aiCars[j].inactive = true;
                                aiCars[j].autoDrive = true;
                                aiCars[j].speedLimit = 112;
                            }
                            for (j = 0; j < 3; j++) {
                                loadedCars[j].inactive = true;
                                loadedCars[j].hidden = true;
                                // Linked objects become visible and active. The last one in the
                                // chain gets model 0 and the others model 34. Unlinked ones get
                                // model -1 only when an alt track is set.
                                if (config.altTrackId != -1 && loadedCars[j].leader == null) {
                                    loadedCars[j].model.select(-1);
                                } else if (loadedCars[j].leader != null) {

                                    if (loadedCars[j].follower == null)
                                        loadedCars[j].model.select(0);
                                    else
                                        loadedCars[j].model.select(34);

                                    loadedCars[j].hidden = false;
                                    loadedCars[j].inactive = false;

                                }
                            }

                            break;
                        case 9:
                            resetCars();
                            cars[0].isPlayer = true;
                            cars[0].controlled = true;
                            cars[0].inactive = false;
                            cars[0].speedLimit = 128;
                            cars[0].model.select(config.playerModel);
                            cars[0].loadModel();
                            break;
                        case 10:
                        case 11:
                        case 12:
                            // a race car slot the race doesn't use is out of it: the race loops
                            // (steps, collisions, markers) skip retired cars; traffic waits out
                            // of it until the bring-back loop puts it on the road behind the player
                            cars[loadStep - 9].retired = loadStep - 9 > config.opponentCount;
                            aiCars[loadStep - 10].retired = true;
                            if (config.opponentCount > 0) {
                                // Steps 10, 11 and 12 load opponents 1, 2 and 3, one per step, and
                                // only up to opponentCount.
                                i = loadStep - 10 + 1;
                                if (i < (config.opponentCount + 1)) {
                                    cars[i].controlled = false;
                                    cars[i].inactive = false;
                                    cars[i].model.select(owner.config.getCarListEntry(1, i - 1));
                                    cars[i].loadModel();
                                }
                            } else if (config.aiCount > 0) {
                                // Without opponents, these steps instead pick the models for AI
                                // cars 0..2 and keep the matching cars inactive.
                                i = loadStep - 10;
                                if (i < config.aiCount) {
                                    cars[i + 1].controlled = false;
                                    cars[i + 1].inactive = true;
                                    aiCars[i].model.select(owner.config.getCarListEntry(1, i));
                                }
                            }
                            break;
                        case 13:
                            i = 0;
                            for (j = 0; j < 4; j++) {
                                cars[j].model.update(1);

                                if (cars[j].model.current != null) {

                                    // The collision size comes from the model's current entry.
                                    // Types 0, 3, 5 and 6 use spheres, type 1 uses wheels, and
                                    // types 2 and 4 use boxes with five offset points each.
                                    if (config.raceType == 0 || (config.raceType == 5 || config.raceType == 6)) {
                                        cars[j].radiusX = cars[j].model.data.spheres[cars[j].model.current.sphereIndex].width;
                                        cars[j].radiusY = cars[j].model.data.spheres[cars[j].model.current.sphereIndex].length;
                                    }
                                    if (config.raceType == 3) {
                                        cars[j].radiusX = cars[j].model.data.spheres[cars[j].model.current.sphereIndex].width;
                                        cars[j].radiusY = cars[j].model.data.spheres[cars[j].model.current.sphereIndex].length;
                                    } else if (config.raceType == 1) {
                                        cars[j].radiusX = cars[j].model.data.wheels[cars[j].model.current.wheelIndex].width;
                                        cars[j].radiusY = cars[j].model.data.wheels[cars[j].model.current.wheelIndex].length;
                                    } else if (config.raceType == 2 || config.raceType == 4) {
                                        cars[j].boxShape = true;
                                        cars[j].radiusX = cars[j].model.data.boxes[cars[j].model.current.boxIndex].width;
                                        cars[j].radiusY = cars[j].model.data.boxes[cars[j].model.current.boxIndex].length;
                                        for (k = 0; k < 5; k++) {
                                            cars[j].offsetsX[k] = cars[j].model.data.boxes[cars[j].model.current.boxIndex].offsetsX[k];
                                            cars[j].offsetsY[k] = cars[j].model.data.boxes[cars[j].model.current.boxIndex].offsetsY[k];
                                            cars[j].offsetsZ[k] = cars[j].model.data.boxes[cars[j].model.current.boxIndex].offsetsZ[k];
                                            cars[j].radii[k] = cars[j].model.data.boxes[cars[j].model.current.boxIndex].radii[k];
                                        }
                                    }

                                    // When both radii are zero, the car falls back to shape type
                                    // 3.
                                    if (cars[j].radiusX == 0 && cars[j].radiusY == 0)
                                        cars[j].shapeType = 3;
                                    cars[j].accel = owner.config.accel;
                                    cars[j].topSpeed = owner.config.topSpeed;
                                    cars[j].grip = owner.config.grip;
                                    cars[j].braking = owner.config.braking;
                                    if (config.fixedStart) {
                                        if (!owner.config.usesPlayerCar()) {
                                            // This reuses i, which held the step count earlier.
                                            i = config.startCarIndex;
                                            cars[i].model.state = 0;
                                        } else {
                                            owner.ghostCars[0].model.state = 0;
                                        }
                                    }
                                }
                            }

                            cars[0].model.update(1);

                            for (j = 0; j < 4; j++) {
                                cars[j].x = focusX;
                                cars[j].y = focusY;
                                cars[j].z = 0;
                                cars[j].updatePosition();
                                cars[j].placeOnSegment(cars[j].segment);
                                if (owner.config.raceType == 1) {
                                    cars[j].offroad = true;
                                }
                            }

                            int r = (cars[0].heading >> 8) + 16384;
                            int directionX = -sinLerp(r);
                            int directionY = -cosLerp(r);
                            k = 600;
                            boolean forward = true;

                            // cars are spread along the heading, alternating forward and backward
                            for (j = 0; j < 4; j++) {
                                // Spacing is 600 per index, alternating in sign. Cars 0..3 sit at
                                // 0, -600, +1200 and -1800 along the direction from sinLerp and
                                // cosLerp. The >> 14 scales the product, so a direction value of
                                // 16384 moves car 2 by 1200 units.
                                int spacing = 0;
                                if (forward)
                                    spacing = (j * k);
                                else
                                    spacing = -(j * k);
                                cars[j].x = focusX + ((directionX * spacing) >> 14);
                                cars[j].y = focusY + ((directionY * spacing) >> 14);
                                // an opponent keeps its place across the road (aiSteer's lane offset)
                                cars[j].laneBase = spacing;

                                forward = !forward;
                                cars[j].updatePosition();

                                cars[j].refreshProgress(cars[j].segment);
                            }

                            focusHeading = cars[0].heading;
                            cameraHeading = focusHeading;
                            hudRenderer.reset();
                            break;
                        case 14:
                            // Tableau de toutes les voitures
                            i = 4;
                            // Both arrays use the same 11-slot layout. Slots 0-3 hold the race
                            // cars, 4-6 the AI cars, 7-9 the extra objects, and slot 10 the
                            // player-car object.
                            sortedCars = new Car[i + 3 + 3 + 1];
                            allCars = new Car[i + 3 + 3 + 1];

                            for (j = 0; j < 4; j++) 
                                sortedCars[j] = cars[j];

                            for (j = 0; j < 3; j++) 
                                sortedCars[j + i + 0] = aiCars[j];

                            for (j = 0; j < 3; j++) 
                                sortedCars[j + i + 3 + 0] = loadedCars[j];

                            sortedCars[i + 3 + 3 + 0] = ghostCars[0];

                            for (j = 0; j < 4; j++) {
                                allCars[j] = cars[j];
                            }

                            for (j = 0; j < 3; j++) {
                                allCars[j + i] = aiCars[j];
                            }

                            for (j = 0; j < 3; j++) {
                                allCars[j + i + 3] = loadedCars[j];
                            }
                            allCars[i + 3 + 3 + 0] = ghostCars[0];

                            // Only extra objects linked into a chain are active.
                            for (j = 0; j < 3; j++) {
                                if (loadedCars[j].leader != null) {
                                    loadedCars[j].inactive = false;
                                } else {
                                    loadedCars[j].inactive = true;
                                }
                            }

                            updateCameraTarget(100);
                            updateCameraTransform(100);

                            if (ghostRace) {
                                owner.ghostSegmentStart = 0;
                                ghostCars[0].progress = 0;
                                owner.ghostBaseX = owner.ghostStartX;
                                owner.ghostBaseY = owner.ghostStartY;
                                owner.ghostBaseZ = owner.ghostStartZ;
                            }

                            loadPathSegments();

                            break;
                        case 15:
                            if (owner.config.raceType == 2 || owner.config.raceType == 4) {
                                j = cars[0].pathLength;

                                // The thresholds are percentages of car 0's pathLength, rounded down.
                                // For example, a pathLength of 200 gives 10, 30, 60, 90, 150 and 200.
                                stageBounds[0] = (j * 5) / 100;
                                stageBounds[1] = (j * 15) / 100;
                                stageBounds[2] = (j * 30) / 100;
                                stageBounds[3] = (j * 45) / 100;
                                stageBounds[4] = (j * 75) / 100;
                                stageBounds[5] = (j * 100) / 100;
                            }

                            showBanner(0, null, 1);
                            setTrackOrigin(0);
                            boostTimer = 0;
                            cameraShakeTimer = 0;
                            bestTime2 = 0;

                            owner.uiClock = 0;

                            break;

                        // Holds at this step on each call. Only loadStep set to 17 or more from
                        // elsewhere reaches the branch below.
                        case 16:
                            loadStep--;
                            break;
                        }

                        // Every step that runs moves the loader on by one. Case 16 subtracts one
                        // first, so loading holds at step 16 until loadStep is changed outside
                        // this switch. tipState goes back to 0 on every loading step.
                        loadStep++;
                        tipState = 0;

                    } else {
                        // Reached only once loadStep is 17 or more. State 1 starts the chapter's
                        // event sequence and moves to state 2. While the state is 2 or 3, nothing
                        // runs here. Any other state refreshes the HUD and runs phase 6.
                        if (tipState == 1) {
                            tipCount = tipPages[config.track][0];
                            tipOffset = 0;
                            tipState = 2;
                            advanceTipPage();
                        } else if (tipState != 2 && tipState != 3) {
                            restartMusic();
                            runPhase(6);
                        }
                    }
                    System.gc();
                }
            } else {
                // Once the counter passes 2, every later call repaints and sets state 4097, but
                // only while bonusActive is set.
                if (++frameDelay2 > 2) {
                    if (bonusActive) {
                        repaintNow();

                        setState(4097);
                    }
                }
            }
            return;
        } else if (mode == 3) {
            handleMenuInput();
        } else if (mode == 4 || mode == 5) {
            updateItemLists(currentTime);
        } else if (mode == 6) {
            advanceCutscene(currentTime);
        }
    }

    // keys is a bitmask of the pressed keys; each mode reacts to its own subset.
    private void handleInput(int keys) {
        // While the bonus is paused, every key is ignored in all modes.
        if (phaseSwitching) {
            return;
        }
        if (mode == 1) {
            int keyBits = keys;
            GameCanvas self = this;
            // Input in this mode is ignored until uiClock reaches 400.
            if (uiClock >= 400) {
                if ((keyBits & 0x80) == 128 || (keyBits & 0x200) == 512) {
                    self.repaintNow();
                    self.resetInputState();
                    return;
                }
                // Bits are only ever OR-ed in here. resetInputState is what clears them back to 0.
                self.buttons |= keyBits;
                // In race types 2 and 4, key 1 or 0x40000 ends an active bonus and marks it done.
                if ((self.owner.config.raceType == 2 || self.config.raceType == 4) && ((keyBits & 1) == 1 || (keyBits & 0x40000) == 262144) && self.stageAdvanceReady) {
                    self.stageAdvancePending = true;
                    self.stageAdvanceReady = false;
                }
                if (self.config.raceType == 4 && self.owner.activeZone != -1) {
                    // Each frame owns six ints in zones, and slot 5 is its limit. An
                    // attack can only be chosen from nextZonePoint limit-1 onward, and only while no
                    // attack is pending (attackType -1).
                    int limit = self.owner.zones[self.owner.activeZone * 6 + 5];
                    if (self.owner.nextZonePoint >= limit - 1 && self.attackType == -1) {
                        // These tests read the accumulated buttons, not this call's keys, so a bit
                        // pressed earlier still counts. The first match wins: with 0x20000 and
                        // 0x80000 both set, attackType becomes 0.
                        if ((self.buttons & 0x20000) != 0) {
                            self.attackType = 0;
                            return;
                        }
                        if ((self.buttons & 0x80000) != 0) {
                            self.attackType = 1;
                            return;
                        }
                        if ((self.buttons & 0x100000) != 0) {
                            self.attackType = 2;
                            return;
                        }
                        if ((self.buttons & 0x400000) != 0) {
                            self.attackType = 3;
                            return;
                        }
                        if ((self.buttons & 0x800000) != 0) {
                            self.attackType = 4;
                            return;
                        }
                        if ((self.buttons & 0x1000000) != 0) {
                            self.attackType = 5;
                            return;
                        }
                        if ((self.buttons & 0x2000000) != 0) {
                            self.attackType = 6;
                        }
                    }
                }
            }
            return;
        }
        if (mode == 2) {
            int keyBits = keys;
            GameCanvas self = this;
            // Key 0x200 is accepted here even before the offset reaches 400.
            if (owner.uiClock >= 400 || (keyBits & 0x200) == 512) {
                if ((keyBits & 0x200) == 512) {
                    self.comboReady = true;
                    return;
                }
                if (self.loadStep == 16) {
                    if ((keyBits & 0x100) == 256 || (keyBits & 0x200000) == 2097152) {
                        self.loadStep++;
                        // Zeroing owner.uiClock closes the 400 gate again, so input waits
                        // until it climbs back.
                        self.owner.uiClock = 0;
                        self.tipState++;
                        // With the bonus disabled or the race finished, tipState jumps straight to
                        // 3 and the bonus is skipped.
                        if (!self.config.bonusEnabled || self.owner.config.isFinished()) {
                            self.tipState = 3;
                            return;
                        }
                    }
                } else if (((keyBits & 0x80) == 128 || (keyBits & 0x100) == 256 || (keyBits & 0x200000) == 2097152) && self.loadStep == 17) {
                    if (self.tipState < 3) {
                        self.advanceTipPage();
                        // tipCount << 2 is four times tipCount. For example, tipCount 5 ends
                        // the bonus once tipOffset reaches 20.
                        if (self.tipOffset >= self.tipCount << 2) {
                            self.tipState = 3;
                            return;
                        }
                    } else {
                        self.tipState++;
                    }
                }
            }
            return;
        }
        if (mode == 3) {
            int keyBits = keys;
            GameCanvas self = this;
            if (uiClock >= 400) {
                if (self.owner.menuScreen.phase == 1) {
                    // The keys are remapped by camera.handleKey first, and the remapped bits are
                    // also what the settings toggles below test.
                    if (((keyBits = self.owner.helpPanel.handleKey(keyBits)) & 0x40) == 64 || (keyBits & 0x200) == 512) {
                        self.owner.menuScreen.closeHelpPage();
                    }
                } else if ((keyBits & 0x40) != 64 && (keyBits & 0x200) != 512) {
                    // Phases 6 and 7 use a two-entry list (0..1) with no canPlayerAct skipping.
                    if (self.owner.menuScreen.phase != 6 && self.owner.menuScreen.phase != 7) {
                        if ((keyBits & 0x80) != 128 && (keyBits & 0x100) != 256 && (keyBits & 0x200000) != 2097152 && (keyBits & 0x200) != 512) {
                            if ((keyBits & 1) != 1 && (keyBits & 0x40000) != 262144) {
                                if ((keyBits & 2) == 2 || (keyBits & 0x1000000) == 16777216) {
                                    // Steps forward until canPlayerAct accepts the entry, clamping
                                    // at 5 for choice 0 and at 1 for choice 1. The clamped end
                                    // entry must pass canPlayerAct, or this loop never ends.
                                    do {
                                        if (self.choice == 0) {
                                            if (++self.pendingAction >= 6) {
                                                self.pendingAction = 5;
                                            }
                                        } else if (self.choice == 1 && ++self.pendingAction >= 2) {
                                            self.pendingAction = 1;
                                        }
                                    } while (!self.canPlayerAct());
                                    self.owner.menuClock = 0;
                                }
                            } else {
                                // Same skip rule moving backward, clamped at 0. Entry 0 must pass
                                // canPlayerAct for the loop to end.
                                do {
                                    if (self.choice == 0) {
                                        if (--self.pendingAction < 0) {
                                            self.pendingAction = 0;
                                        }
                                    } else if (self.choice == 1 && --self.pendingAction < 0) {
                                        self.pendingAction = 0;
                                    }
                                } while (!self.canPlayerAct());
                                self.owner.menuClock = 0;
                            }
                        } else {
                            self.soundResumePending = false;
                            if (self.choice == 0) {
                                // Entries 2 and 3 are toggled with left/right below, so select
                                // does not set bonusTicks for them.
                                if (self.pendingAction != 2 && self.pendingAction != 3) {
                                    self.bonusTicks = 2;
                                }
                            } else if (self.choice == 1) {
                                self.bonusTicks = 2;
                            }
                        }
                    } else {
                        if ((keyBits & 0x80) == 128 || (keyBits & 0x100) == 256 || (keyBits & 0x200000) == 2097152) {
                            self.bonusTicks = 2;
                        }
                        if ((keyBits & 1) != 1 && (keyBits & 0x40000) != 262144) {
                            if (((keyBits & 2) == 2 || (keyBits & 0x1000000) == 16777216) && self.pendingAction < 1) {
                                self.pendingAction++;
                                self.owner.menuClock = 0;
                            }
                        } else if (self.pendingAction > 0) {
                            self.pendingAction--;
                            self.owner.menuClock = 0;
                        }
                    }
                } else {
                    // Key 0x40 or 0x200 sets bonusTicks 1, where select sets 2.
                    self.bonusTicks = 1;
                    self.soundResumePending = false;
                    self.owner.menuClock = 0;
                }
                if (self.choice == 0) {
                    if (self.pendingAction == 2) {
                        // Left and right both flip soundSetting between 0 and 1. The new value is
                        // applied and saved before the sound plays.
                        if ((keyBits & 4) == 4 || (keyBits & 0x100000) == 1048576 || (keyBits & 8) == 8 || (keyBits & 0x400000) == 4194304) {
                            if (self.soundSetting == 0) {
                                self.soundSetting = 1;
                            } else {
                                self.soundSetting = 0;
                            }
                            self.setSoundLevel(self.soundSetting);
                            self.saveSettings();
                            if (self.soundSetting != 0) {
                                self.soundEnabled = true;
                                self.playSound(605);
                                return;
                            }
                        }
                    } else if (self.pendingAction == 3 && ((keyBits & 4) == 4 || (keyBits & 0x100000) == 1048576 || (keyBits & 8) == 8 || (keyBits & 0x400000) == 4194304)) {
                        self.owner.vibrationOn = !self.owner.vibrationOn;
                        self.saveSettings();
                    }
                }
            }
            return;
        }
        if (mode == 6) {
            int keyBits = keys;
            GameCanvas self = this;
            if (uiClock >= 400) {
                if ((keyBits & 0x80) == 128 || (keyBits & 0x200) == 512) {
                    // Any exception while leaving this mode is swallowed and the input is dropped.
                    try {
                        self.repaintNow();
                        self.resetInputState();
                        return;
                    } catch (Exception ex) {
                        return;
                    }
                }
                if ((keyBits & 0x40) == 64 || (keyBits & 0x100) == 256 || (keyBits & 0x200000) == 2097152) {
                    self.owner.endCutscene();
                }
            }
            return;
        }
        if (mode == 4 || mode == 5) {
            int keyBits = keys;
            GameCanvas self = this;
            if (uiClock >= 400) {
                if ((keyBits & 0x200) == 512) {
                    self.repaintNow();
                    self.resetInputState();
                    return;
                }
                // Up/down bits block left/right movement in the same call.
                if ((keyBits & 1) != 1 && (keyBits & 0x40000) != 262144 && (keyBits & 2) != 2 && (keyBits & 0x1000000) != 16777216) {
                    if ((keyBits & 4) != 4 && (keyBits & 0x100000) != 1048576) {
                        // itemListIndex stays within 0..itemListCount-1. For example, with itemListCount 3 and
                        // itemListIndex 2, right gives 3, which is set back to 2.
                        if (((keyBits & 8) == 8 || (keyBits & 0x400000) == 4194304) && ++self.itemListIndex == self.itemListCount) {
                            self.itemListIndex = self.itemListCount - 1;
                        }
                    } else if (--self.itemListIndex < 0) {
                        self.itemListIndex = 0;
                    }
                }
                if ((keyBits & 0x80) == 128 || (keyBits & 0x100) == 256 || (keyBits & 0x200000) == 2097152) {
                    self.repaintNow();
                    self.fadeOut = true;
                }
            }
        }
    }

    private void resetInputState() {
        buttons = 0;
        if (mode == 2) {
            GameCanvas self = this;
            // Mode 2 skips runPhase. audioPlayer starts as null, so it must be assigned before
            // this runs.
            audioPlayer.resume();
            return;
        }
        // fadeEnd keeps the mode being left, except mode 3.
        if (mode != 3) {
            fadeEnd = mode;
        }
        runPhase(3);
    }

	/**
	 * Switches to newMode and runs its setup. Every branch swallows its own exceptions, so
	 * phaseSwitching is always cleared at the end, even when setup fails partway.
	 */
	final void runPhase(int newMode) {
		this.phaseSwitching = true;
		int previousMode = this.mode;

		// The byte cast means a value outside -128..127 wraps before it is stored.
		this.mode = (byte) newMode;
		// Mode 3 skips the immediate repaint and the gc call. Every other mode does both before
		// setup.
		if (newMode != 3) {
			this.repaintNow();
			System.gc();
		}

		try {
			if (newMode == 1) {
				try {
					GameCanvas game = this;
					// With phaseAfterCutscene at 8 the race resumes and none of the reset below runs. In
					// game mode 5 the selected car is unlinked from its prev/next chain and made
					// active again.
					if (game.phaseAfterCutscene == 8) {
						if (game.config.raceType == 5) {
							// 把选中的车辆从链表中摘下并重新激活
							game.allCars[game.rank].active = true;
							game.allCars[game.rank].linked = false;
							if (game.allCars[game.rank].leader != null) {
								// The previous car is flagged linked only when it has a previous
								// car of its own.
								if (game.allCars[game.rank].leader.leader != null) {
									game.allCars[game.rank].leader.linked = true;
								}

								game.allCars[game.rank].leader.follower = game.allCars[game.rank].follower;
								// The last car of the chain has no follower to hand on to.
								if (game.allCars[game.rank].follower != null) {
									game.allCars[game.rank].follower.leader = game.allCars[game.rank].leader;
								}
								game.allCars[game.rank].leader = null;
								game.allCars[game.rank].follower = null;
							}
						}
					} else {
						// Fresh start: clears the selection, timers, counters and messages before
						// the mode-specific limits are set.
						game.rank = -1;
						AchievementTracker tracker;
						(tracker = game.owner.achievementTracker).inRace = true;
						tracker.lockDepth = 0;
						game.owner.achievementTracker.reset();
						game.buttons = 0;
						game.drawnFrameCount = 0;
						game.clearMessage();
						game.boostTimer = 0;
						game.cameraShakeTimer = 0;
						game.bestTime2 = 0;
						game.gameTime = 0;
						if (game.config.raceType == 4) {
							if (game.config.track == 1) {
								// Limits are in milliseconds: 105000 is 1:45, 90000 is 1:30 and
								// 120000 is 2:00.
								game.config.timeLimit = 105000;
							} else if (game.config.track == 4) {
								game.config.timeLimit = 90000;
							} else {
								game.config.timeLimit = 120000;
							}
						} else if (game.config.raceType == 5) {
							game.config.timeLimit = 10000;
							// With timeLimit at 10000 this sets leadTimer to 10001.
							game.leadTimer = game.config.timeLimit + 1;
						}

						if (game.config.skipCountdown) {
							// The first 4000 ms of gameTime are the countdown, and race time is
							// always taken as gameTime - 4000. Starting at 4000 skips the
							// countdown.
							game.owner.gameTime = 4000;
						}

						if (game.owner.config.raceType == 3) {
							game.checkpointsPassed = 0;
							game.checkpointTime = 4000;
							if (game.config.track == 3) {
								game.timeRemaining = 32000;
							} else {
								game.timeRemaining = 17000;
							}
						}

						if (game.owner.config.raceType != 2 && game.owner.config.raceType != 4) {
							// The player car takes input in every game mode except 2 and 4. Those
							// two modes also clear the aborted flag.
							game.cars[0].controlled = true;
						} else {
							game.cars[0].controlled = false;
							game.config.aborted = false;
						}

						for (int idx = 0; idx < 4; idx++) {
							game.cars[idx].stopped = false;
						}

						if (game.owner.config.raceType == 2) {
							// Track points are scaled by 16 into car coordinates. For example, a
							// track x of 25 becomes 400.
							game.cars[0].x = game.rightPath[0] << 4;
							game.cars[0].y = game.rightPath[1] << 4;
							game.cars[1].x = game.leftPath[0] << 4;
							game.cars[1].y = game.leftPath[1] << 4;
							game.cars[2].x = game.thirdPath[0] << 4;
							game.cars[2].y = game.thirdPath[1] << 4;
							game.cars[3].x = game.fourthPath[0] << 4;
							game.cars[3].y = game.fourthPath[1] << 4;

							for (int idx = 0; idx < 4; idx++) {
								if (game.cars[idx].position.cell != null) {
									ColumnInfo columnInfo = game.cars[idx].position.grid.columns[game.cars[idx].position.cell.columnIndex];
									int kind;
									// laneBase is kind * 117. The shift binds after the multiply
									// and divide, so laneSpan is (sizeHint * 100 / 100) * 2. For
									// example, sizeHint 30 gives 60.
									game.cars[idx].laneBase = (kind = columnInfo.kind) * 117;
									game.cars[idx].laneSpan = columnInfo.sizeHint * 100 / 100 << 1;
								}
							}
						} else if (game.owner.config.raceType == 4) {
							for (int idx = 0; idx < 4; idx++) {
								if (game.cars[idx].position.cell != null) {
									ColumnInfo columnInfo = game.cars[idx].position.grid.columns[game.cars[idx].position.cell.columnIndex];
									int kind;
									game.cars[idx].laneBase = (kind = columnInfo.kind) * 117;
									game.cars[idx].laneSpan = columnInfo.sizeHint * 100 / 100 << 1;
								}
							}
						}

						game.updateRace(16);
					}
				} catch (Exception e) {
				}
			} else if (newMode == 2) {
				try {
					GameCanvas game = this;
					repaintNow();
					game.loadStep = -2;
					game.buttons = 0;
					game.comboReady = false;
					game.frameDelay2 = 0;
					game.bonusActive = false;
					GameCanvas game2 = game;
					game.hintVariant = Math.abs(game.random.nextInt()) % 3;
				} catch (Exception e) {
				}
			} else if (newMode == 3) {
				try {
					int lastMode = previousMode;
					GameCanvas game = this;
					this.buttons = 0;
					this.uiClock = 0;
					this.owner.achievementTracker.lock();
					this.owner.popupQueue.pause();
					game.bonusActive = false;
					game.bonusTicks = 0;
					game.stopLoopedSound(608);
					game.stopSound(608);

					try {
						// Kept in its own try so a failure here does not skip stopAll and the
						// remaining sound calls.
						game.preloadSound(605);
					} catch (Exception e) {
					}

					GameCanvas game2 = game;
					game.audioPlayer.stopAll();
					game.onSoundEvent(608, 0);
					game.stopSound(608);
					// The menu cursor and menuScreen phase reset only when mode 3 is entered from
					// another mode. Re-entering mode 3 keeps them.
					if (lastMode != 3) {
						this.pendingAction = 0;
						this.choice = 0;
						this.owner.menuScreen.phase = 0;
					}
				} catch (Exception e) {
				}
			} else if (newMode != 4 && mode != 5) {
				if (newMode == 6) {
					try {
						this.setupActors();
					} catch (Exception e) {
					}
				} else if (newMode == 7) {
					try {
						// Mode 7 reruns the mode 1 setup. That call sets mode to 1, so mode 7 is
						// not kept.
						this.runPhase(1);
					} catch (Exception e) {
					}
				}
			} else {
				try {
					GameCanvas game = this;
					LanguageText lang = game.owner.gameText;
					int missionIndex = game.config.track;
					int changed = 0;
					int trackIndex = game.owner.config.getCurrentRaceId();
					game.raceActive = false;
					game.owner.config.finished = true;
					game.config.newlyUnlocked = false;
					game.uiClock = 0;
					game.buttons = 0;
					GameCanvas game2 = game;
					game.stopLoopedSound(608);
					game2.stopSound(608);

					try {
						game2.preloadSound(605);
					} catch (Exception e) {
					}

					GameCanvas game3 = game;
					game.audioPlayer.stopAll();
					game.cars[0].damage = 0;
					game.cars[0].penalty = 0;
					game.formatTime(game.gameTime - 4000);
					game.itemListIndex = 0;
					game.itemListCount = 2;
					// itemLists[0] gets the result rows and itemLists[1] gets the achievementTracker stats. Lists
					// start 40 px down and leave 15 px at the bottom. For example, a 320 px screen
					// gives a 265 px viewport.
					game.owner.itemLists = new ItemList[game.itemListCount];

					for (int i = 0; i < game.itemListCount; ++i) {
						game.owner.itemLists[i] = new ItemList(game.owner);
						game.owner.itemLists[i].setOrigin(0, 40);
						game.owner.itemLists[i].setViewport(screenWidth, screenHeight - 40 - 15);
						game.owner.itemLists[i].open(10);
					}

					// Copies the current recording (recordedCount frames across seven byte arrays)
					// into the saved set before the live counters are cleared further down.
					if (game.ghostRace) {
						game.owner.ghostTotalTime = game.owner.recordClock;
						Car car;
						(car = game.cars[0]).owner.recordCount = car.owner.recordedCount;
						car.owner.ghostClock = car.owner.recordClock;
						car.owner.ghostSegmentStart = car.owner.recordedTime;
						car.owner.ghostStartX = car.owner.recordStartX;
						car.owner.ghostStartY = car.owner.recordStartY;
						car.owner.ghostStartZ = car.owner.recordStartZ;
						car.owner.ghostBaseX = car.owner.recordLastX;
						car.owner.ghostBaseY = car.owner.recordLastY;
						car.owner.ghostBaseZ = car.owner.recordLastZ;

						for (int frame = 0; frame < car.owner.recordCount; ++frame) {
							car.owner.ghostDeltaX[frame] = car.owner.recordDeltaX[frame];
							car.owner.ghostDeltaY[frame] = car.owner.recordDeltaY[frame];
							car.owner.ghostDeltaZ[frame] = car.owner.recordDeltaZ[frame];
							car.owner.ghostVelX[frame] = car.owner.recordVelX[frame];
							car.owner.ghostVelY[frame] = car.owner.recordVelY[frame];
							car.owner.ghostHeadings[frame] = car.owner.recordHeadings[frame];
							car.owner.ghostDurations[frame] = car.owner.recordDurations[frame];
						}

						// ghostSegmentStart stays 0. The other three are zeroed and then restored from
						// the saved values.
						game.owner.ghostSegmentStart = 0;
						game.owner.ghostBaseX = 0;
						game.owner.ghostBaseY = 0;
						game.owner.ghostBaseZ = 0;
						game.owner.ghostBaseX = game.owner.ghostStartX;
						game.owner.ghostBaseY = game.owner.ghostStartY;
						game.owner.ghostBaseZ = game.owner.ghostStartZ;
					}

					// Only aborted values set before this point force playerPlace 4. The mode 5
					// branch below sets aborted too late to affect it.
					if (game.config.aborted) {
						game.playerPlace = 4;
					}

					// This tests the entry mode. Mode 5 with game mode 6 marks the race aborted,
					// and any other game mode zeroes playerPlace.
					if (game.mode == 5) {
						if (game.config.raceType == 6) {
							game.config.aborted = true;
						} else {
							game.playerPlace = 0;
						}
					}

					game.owner.menuScreen.scoreSubmitted = false;
					// A score is packed and submitted only when the current track is blocked, the
					// entry mode is not 5, and rewardEarned is set.
					if (game.owner.config.isCurrentBlocked() && game.mode != 5 && game.owner.rewardEarned) {
						int finalTime = game.gameTime - 4000;

						// 回放数据：24 字节头（6 个大端 int）+ 每帧 7 字节
						game.ghostBytes = new byte[24 + game.recordedCount * 7];
						int offset = 0;
						int levelId = game.config.levelId;

						// The header is written in this order: levelId, recordedCount, recordClock,
						// recordStartX, recordStartY, recordStartZ, each high byte first. offset reaches
						// 24 when the header is done.
						game.ghostBytes[0] = (byte) (levelId >> 24);
						game.ghostBytes[1] = (byte) (levelId >> 16);
						game.ghostBytes[2] = (byte) (levelId >> 8);
						game.ghostBytes[3] = (byte) levelId;
						offset += 4;
						int loopStart = game.recordedCount;

						game.ghostBytes[4] = (byte) (loopStart >> 24);
						game.ghostBytes[5] = (byte) (loopStart >> 16);
						game.ghostBytes[6] = (byte) (loopStart >> 8);
						game.ghostBytes[7] = (byte) loopStart;
						offset += 4;
						int loopEnd = game.recordClock;

						game.ghostBytes[8] = (byte) (loopEnd >> 24);
						game.ghostBytes[9] = (byte) (loopEnd >> 16);
						game.ghostBytes[10] = (byte) (loopEnd >> 8);
						game.ghostBytes[11] = (byte) loopEnd;
						offset += 4;
						int frameIndex = game.recordStartX;

						game.ghostBytes[12] = (byte) (frameIndex >> 24);
						game.ghostBytes[13] = (byte) (frameIndex >> 16);
						game.ghostBytes[14] = (byte) (frameIndex >> 8);
						game.ghostBytes[15] = (byte) frameIndex;
						offset += 4;
						int keyState = game.recordStartY;

						game.ghostBytes[16] = (byte) (keyState >> 24);
						game.ghostBytes[17] = (byte) (keyState >> 16);
						game.ghostBytes[18] = (byte) (keyState >> 8);
						game.ghostBytes[19] = (byte) keyState;
						offset += 4;
						int finishedCars = game.recordStartZ;

						game.ghostBytes[20] = (byte) (finishedCars >> 24);
						game.ghostBytes[21] = (byte) (finishedCars >> 16);
						game.ghostBytes[22] = (byte) (finishedCars >> 8);
						game.ghostBytes[23] = (byte) finishedCars;
						offset += 4;

						// Frames are interleaved, with the seven arrays' bytes for frame k written
						// in the same order as the copy loop above.
						for (int k = 0; k < game.recordedCount; ++k) {
							game.ghostBytes[offset++] = game.recordDeltaX[k];
							game.ghostBytes[offset++] = game.recordDeltaY[k];
							game.ghostBytes[offset++] = game.recordDeltaZ[k];
							game.ghostBytes[offset++] = game.recordVelX[k];
							game.ghostBytes[offset++] = game.recordVelY[k];
							game.ghostBytes[offset++] = game.recordHeadings[k];
							game.ghostBytes[offset++] = game.recordDurations[k];
						}

						// Clearing must come after packing, because the header and loop count read
						// these fields.
						game.owner.ghostClock = 0;
						game.owner.recordedCount = 0;
						game.owner.recordClock = 0;
						game.owner.recordedTime = 0;

						game.owner.scratchText = "";
						StringBuffer buffer = new StringBuffer();
						GameCanvas canvas = game.owner;
						// The score text is finalTime in decimal. For example, 61230 ms is sent as
						// "61230".
						canvas.scratchText = buffer.append(canvas.scratchText).append(finalTime).toString();

						game.owner.scoreService
								.submitScore(game.owner.scoreService.boardIds[game.owner.menuScreen.selectedCup], game.ghostBytes, "I_SCORE", game.scratchText);
						game.owner.menuScreen.scoreSubmitted = true;
						game.owner.scoreService.lastScore = finalTime;
						game.owner.scoreService.lastLevel = game.config.levelId;
						game.ghostFlags = 0;
					}

					if (!game.owner.scoreService.uploaded && !game.owner.config.randomized && !game.owner.config.isCurrentBlocked()) {
						game.owner.scoreService.uploadPending = true;
					}

					// Outside game mode 1 parTime stays -1. Any non-negative points then pass the
					// points >= parTime tests, and the par rows below are skipped.
					int parTime = -1;
					if (game.config.raceType == 1) {
						int trackFlag = game.owner.config.getParamRow();

						parTime = GameData.RACE_PARAMS[trackFlag][0][1];
					}

					if (game.playerPlace == 1 && !game.config.aborted && game.cars[0].points >= parTime && !game.owner.config.randomized && !game.owner.config.isCurrentBlocked()) {
						game.owner.profile.levelStars[game.owner.config.getCurrentRaceId()] = 1;
					}

					if (!game.owner.config.randomized) {
						int target = -1;
						if (game.config.rewardMode) {
							if (game.rewardEarned) {
								if (!game.owner.config.isCurrentBlocked()) {
									target = game.owner.config.getCarListEntry(1, game.config.levelRange - 1);
								} else {
									target = game.ghostModel;
								}

								if (!game.profile.isCarUnlocked(target)) {
									game.showResultPopup(target, true, null);
									game.profile.unlockCar(target);
								}
							} else {
								game.showResultPopup(game.config.levelId, false, null);
								ProfileStore cache = game.profile;
								int slotL = game.config.levelId;

								cache.unlockedCars[slotL] = 0;
								game.profile.bestTime = 0;
							}
						} else if (game.config.raceType == 6 && game.config.aborted) {
							ProfileStore cache = game.profile;
							int slotL = game.config.levelId;

							cache.unlockedCars[slotL] = 0;
						}

						if (game.playerPlace == 1 && game.config.cupRace) {
							int slotId = game.config.levelId;

							if (!game.profile.isCarUnlocked(slotId)) {
								game.config.newlyUnlocked = true;
							}

							game.profile.unlockCar(slotId);
						}

						// 低 3 位为三枚奖章，最高位为下一章已解锁
						int bits = game.owner.profile.medals[missionIndex] & 7;
						if (!game.owner.config.isCurrentBlocked()) {
							int targetKey;
							// targetKey is matched against the reward target picked above. target
							// stays -1 when rewardMode is off.
							if ((targetKey = GameData.CUP_GOALS[missionIndex][1]) != -1) {
								if (game.rewardEarned && target == targetKey) {
									game.owner.profile.medals[missionIndex] |= 1;
								}
							} else {
								bits |= 1;
								game.owner.profile.medals[missionIndex] |= 1;
							}

							int distanceKey;
							if ((distanceKey = GameData.CUP_GOALS[missionIndex][2]) != -1) {
								if (game.cars[0].bestStreak > distanceKey) {
									game.owner.profile.medals[missionIndex] |= 2;
								}
							} else {
								bits |= 2;
								game.owner.profile.medals[missionIndex] |= 2;
							}

							int countKey;
							if ((countKey = GameData.CUP_GOALS[missionIndex][0]) != -1) {
								int visible = RaceState.countVisible(missionIndex);
								int done = 0;

								for (int j = 0; j < visible; ++j) {
									if (game.owner.profile.isMissionDone(missionIndex, j)) {
										++done;
									}
								}

								if (done >= countKey) {
									game.owner.profile.medals[missionIndex] |= 4;
								}
							} else {
								bits |= 4;
								game.owner.profile.medals[missionIndex] |= 4;
							}

							if ((game.owner.profile.medals[missionIndex] & 7) == 7) {
								if (missionIndex + 1 < 9) {
									// The sign bit (0x80000000) marks a chapter as unlocked. The
									// popup is queued only the first time that bit is set. There
									// are 9 chapters, so the last one checks allMissionsDone
									// instead.
									int wasLocked = (game.owner.profile.medals[missionIndex + 1] & -2147483648) != -2147483648 ? 1 : 0;

									game.owner.profile.medals[missionIndex + 1] |= -2147483648;
									if (wasLocked != 0) {
										game.owner.menuScreen.selectedCup = missionIndex + 1;
										Menu menu;
										(menu = new Menu(game.owner)).addItem(new ScrollWrapper(game.owner,
												new TextBlock(game.owner, game.owner.smallFont, game.owner.gameText.strings[237])));
										game.owner.popupQueue.enqueue(menu, 0);
									}
								} else if (game.owner.profile.allMissionsDone()) {
									game.owner.achievementTracker.activateSlot(23);
								}
							}
						}

						// Newly earned medals only. For example, 001 before and 011 after gives
						// 010. In practice mode changed stays 0.
						changed = bits ^ (game.owner.profile.medals[missionIndex] & 7);
						game.profile.saveProfile();
					}

					game.achievementTracker.stop();
					AchievementTracker tracker;
					(tracker = game.owner.achievementTracker).game.profile.bestScore += tracker.total;
					game.achievementTracker.appendStats(game.owner.itemLists[1]);
					if (game.mode == 5) {
						game.uiClock = 0;
					}

					int iconIndex;
					// Difficulties 1 to 3 map to strings 69 to 71. Any other value uses 72.
					if (game.playerPlace == 1) {
						iconIndex = 69;
					} else if (game.playerPlace == 2) {
						iconIndex = 70;
					} else if (game.playerPlace == 3) {
						iconIndex = 71;
					} else {
						iconIndex = 72;
					}

					if (game.config.cupRace) {
						DisplayTable row1;
						(row1 = new DisplayTable(game.owner)).reserve(2);
						row1.addCell(2, lang.strings[123], -1);
						int stringKey;

						if (game.playerPlace == 1) {
							stringKey = 124;
						} else {
							stringKey = 125;
						}

						row1.addCell(1, lang.strings[stringKey], -1);
						game.owner.itemLists[0].add(row1);
						if (game.config.raceType == 4 && game.config.aborted) {
							DisplayTable row2;
							(row2 = new DisplayTable(game.owner)).reserve(1);
							row2.addCell(1, lang.strings[233], -1);
							game.owner.itemLists[0].add(row2);
						} else {
							DisplayTable row2;
							(row2 = new DisplayTable(game.owner)).reserve(1);
							// Each slot owns a pair of strings, and the second one is used for
							// playerPlace above 1. For example, slot 2 gives 135, or 136 otherwise.
							int slotKey = 131 + (game.menuScreen.selectedCup << 1);
							int notFirst = game.playerPlace > 1 ? 1 : 0;

							row2.addCell(1, lang.strings[slotKey + notFirst], -1);
							game.owner.itemLists[0].add(row2);
						}

						DisplayTable row2;
						(row2 = new DisplayTable(game.owner)).reserve(1);
						row2.addCell(2, " ", -1);
						game.owner.itemLists[0].add(row2);
					} else {
						DisplayTable row1;
						(row1 = new DisplayTable(game.owner)).reserve(2);
						int stringKey;

						if (game.playerPlace == 1 && game.cars[0].points >= parTime) {
							stringKey = 58;
						} else {
							stringKey = 59;
						}

						row1.addCell(2, lang.strings[stringKey], -1);
						game.owner.itemLists[0].add(row1);
						if (game.config.timedOut) {
							DisplayTable row2;
							(row2 = new DisplayTable(game.owner)).reserve(1);
							row2.addCell(1, lang.strings[235], -1);
							game.owner.itemLists[0].add(row2);
						} else if (game.config.aborted) {
							DisplayTable row2;
							(row2 = new DisplayTable(game.owner)).reserve(1);
							row2.addCell(1, lang.strings[233], -1);
							game.owner.itemLists[0].add(row2);
						} else {
							DisplayTable row2;
							(row2 = new DisplayTable(game.owner)).reserve(2);
							row2.addCell(2, lang.strings[114], -1);
							row2.addCell(1, lang.strings[iconIndex], -1);
							game.owner.itemLists[0].add(row2);
						}

						DisplayTable row2;
						(row2 = new DisplayTable(game.owner)).reserve(2);
						row2.addCell(2, lang.strings[115], -1);
						game.formatTime(game.gameTime - 4000);
						row2.addCell(1, game.owner.scratchText, -1);
						game.owner.itemLists[0].add(row2);

						DisplayTable row3;
						(row3 = new DisplayTable(game.owner)).reserve(1);
						row3.addCell(2, " ", -1);
						game.owner.itemLists[0].add(row3);
						if (parTime != -1) {
							DisplayTable row4;
							(row4 = new DisplayTable(game.owner)).reserve(2);
							row4.addCell(2, lang.strings[119], -1);
							int timeKey;

							if (game.cars[0].points >= parTime) {
								timeKey = 124;
							} else {
								timeKey = 125;
							}

							row4.addCell(1, lang.strings[timeKey], -1);
							game.owner.itemLists[0].add(row4);
							DisplayTable row5;
							(row5 = new DisplayTable(game.owner)).reserve(2);
							row5.addCell(2, lang.strings[117], -1);
							game.owner.scratchText = "";
							StringBuffer buffer = new StringBuffer();
							GameCanvas canvas = game.owner;

							canvas.scratchText = buffer.append(canvas.scratchText).append(game.cars[0].points).toString();
							row5.addCell(1, game.owner.scratchText, -1);
							game.owner.itemLists[0].add(row5);
							DisplayTable row6;
							(row6 = new DisplayTable(game.owner)).reserve(2);
							row6.addCell(2, lang.strings[126], -1);
							game.owner.scratchText = "";
							StringBuffer buffer1 = new StringBuffer();
							GameCanvas canvas2 = game.owner;

							canvas2.scratchText = buffer1.append(canvas2.scratchText).append(parTime).toString();
							row6.addCell(1, game.owner.scratchText, -1);
							game.owner.itemLists[0].add(row6);
							DisplayTable row7;
							(row7 = new DisplayTable(game.owner)).reserve(1);
							row7.addCell(2, " ", -1);
							game.owner.itemLists[0].add(row7);
						}
					}

					int countGoal = GameData.CUP_GOALS[missionIndex][0];
					int targetGoal = GameData.CUP_GOALS[missionIndex][1];
					int distanceGoal = GameData.CUP_GOALS[missionIndex][2];
					if (changed != 0) {
						// 文本中的 '$' 替换为目标值
						String text;
						int dollarIndex;
						if ((changed & 4) != 0) {
							text = game.owner.gameText.strings[108];
							// 36 is '$', the placeholder for the goal value. With no '$' the value
							// comes first, followed by the whole text, because substring(0) is
							// taken.
							dollarIndex = text.indexOf(36);
							game.owner.scratchText = "";
							if (dollarIndex != -1) {
								StringBuffer buffer = new StringBuffer();
								GameCanvas canvas = game.owner;

								canvas.scratchText = buffer.append(canvas.scratchText).append(text.substring(0, dollarIndex)).toString();
							}

							// When the goal equals the number of visible missions, string 109 is
							// shown instead of the number.
							if (countGoal != RaceState.countVisible(missionIndex)) {
								StringBuffer buffer = new StringBuffer();
								GameCanvas canvas = game.owner;

								canvas.scratchText = buffer.append(canvas.scratchText).append(countGoal).toString();
							} else {
								StringBuffer buffer = new StringBuffer();
								GameCanvas canvas = game.owner;

								canvas.scratchText = buffer.append(canvas.scratchText)
										.append(game.owner.gameText.strings[109]).toString();
							}

							if (dollarIndex + 1 != -1) {
								StringBuffer buffer = new StringBuffer();
								GameCanvas canvas = game.owner;

								canvas.scratchText = buffer.append(canvas.scratchText).append(text.substring(dollarIndex + 1)).toString();
							}

							game.showGoalPopup(game.owner.scratchText);
						}

						if ((changed & 2) != 0) {
							text = lang.strings[111];
							dollarIndex = text.indexOf(36);
							game.owner.scratchText = "";
							if (dollarIndex != -1) {
								StringBuffer buffer = new StringBuffer();
								GameCanvas canvas = game.owner;

								canvas.scratchText = buffer.append(canvas.scratchText).append(text.substring(0, dollarIndex)).toString();
							}

							StringBuffer buffer = new StringBuffer();
							GameCanvas canvas = game.owner;

							canvas.scratchText = buffer.append(canvas.scratchText).append(distanceGoal).toString();
							if (dollarIndex + 1 != -1) {
								StringBuffer buffer1 = new StringBuffer();
								GameCanvas canvas2 = game.owner;

								canvas2.scratchText = buffer1.append(canvas2.scratchText).append(text.substring(dollarIndex + 1)).toString();
							}

							game.showGoalPopup(game.owner.scratchText);
						}

						if ((changed & 1) != 0) {
							text = lang.strings[110];
							dollarIndex = text.indexOf(36);
							game.owner.scratchText = "";
							if (dollarIndex != -1) {
								StringBuffer buffer = new StringBuffer();
								GameCanvas canvas = game.owner;

								canvas.scratchText = buffer.append(canvas.scratchText).append(text.substring(0, dollarIndex)).toString();
							}

							StringBuffer buffer = new StringBuffer();
							GameCanvas canvas = game.owner;

							// Target goals are named by the strings starting at index 196.
							canvas.scratchText = buffer.append(canvas.scratchText).append(lang.strings[targetGoal + 196]).toString();
							if (dollarIndex + 1 != -1) {
								StringBuffer buffer1 = new StringBuffer();
								GameCanvas canvas2 = game.owner;

								canvas2.scratchText = buffer1.append(canvas2.scratchText).append(text.substring(dollarIndex + 1)).toString();
							}

							game.showGoalPopup(game.owner.scratchText);
						}
					}

					// Shown only for a first cup win, once newlyUnlocked was set in the unlock
					// step.
					if (game.playerPlace == 1 && game.config.cupRace && game.config.newlyUnlocked) {
						game.owner.scratchText = "";
						StringBuffer buffer = new StringBuffer();
						GameCanvas canvas = game.owner;

						canvas.scratchText = buffer.append(canvas.scratchText).append(lang.strings[127]).toString();
						StringBuffer buffer1 = new StringBuffer();
						GameCanvas canvas2 = game.owner;

						canvas2.scratchText = buffer1.append(canvas2.scratchText).append(" ").toString();
						StringBuffer buffer2 = new StringBuffer();
						GameCanvas canvas3 = game.owner;

						canvas3.scratchText = buffer2.append(canvas3.scratchText).append(lang.strings[128]).toString();

						game.owner.showResultPopup(game.config.levelId, true, game.owner.scratchText);
					}

					if (game.cars[0].finishedLaps > 0) {
						int raceTime = game.owner.gameTime - 4000;
						int bestRecord = game.owner.profile.raceBestTimes[trackIndex];
						int isRecord = 1;
						// 按分、秒、百分秒逐级比较
						if (bestRecord > 0) {
							int bestMin = bestRecord / 60000;
							int minutes;
							if ((minutes = raceTime / 60000) < bestMin) {
								isRecord = 1;
							} else if (minutes > bestMin) {
								isRecord = 0;
							} else {
								int bestSec = bestRecord / 1000 % 60;
								int seconds;
								if ((seconds = raceTime / 1000 % 60) < bestSec) {
									isRecord = 1;
								} else if (seconds > bestSec) {
									isRecord = 0;
								} else {
									int bestHundredths = bestRecord / 10 % 100;
									int hundredths;
									if ((hundredths = raceTime / 10 % 100) < bestHundredths) {
										isRecord = 1;
									} else {
										isRecord = 0;
									}
								}
							}
						}

						if (game.config.raceType == 3) {
							// In game mode 3 a record also requires checkpointsPassed to equal
							// checkpointCount.
							isRecord = isRecord != 0 && game.checkpointsPassed == game.checkpointCount ? 1 : 0;
						}

						// Practice runs and game mode 5 never store a best time.
						if (!game.config.randomized && isRecord != 0 && game.config.raceType != 5) {
							game.owner.profile.raceBestTimes[trackIndex] = raceTime;
							Menu menu;
							(menu = new Menu(game.owner)).addItem(new ScrollWrapper(game.owner, new TextBlock(game.owner, game.owner.smallFont,
									lang.strings[149])));
							PopupQueue queue = game.owner.popupQueue;

							queue.enqueue(menu, -1);
						}

						// raceBestPoints keeps the highest achievementTracker total seen on this track.
						if (!game.config.randomized && game.owner.profile.raceBestPoints[trackIndex] < game.owner.achievementTracker.total) {
							game.owner.profile.raceBestPoints[trackIndex] = game.owner.achievementTracker.total;
							Menu menu;
							(menu = new Menu(game.owner)).addItem(new ScrollWrapper(game.owner, new TextBlock(game.owner, game.owner.smallFont,
									lang.strings[150])));
							PopupQueue queue = game.owner.popupQueue;

							queue.enqueue(menu, -1);
						}

						game.owner.profile.saveProfile();
					}

					DisplayTable row1;
					(row1 = new DisplayTable(game.owner)).reserve(2);
					row1.addCell(2, lang.strings[117], -1);
					game.owner.scratchText = "";
					StringBuffer buffer = new StringBuffer();
					GameCanvas canvas = game.owner;

					canvas.scratchText = buffer.append(canvas.scratchText).append(game.owner.achievementTracker.total).toString();
					row1.addCell(1, game.owner.scratchText, -1);
					game.owner.itemLists[0].add(row1);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}

		// Input state is reset when leaving combo mode, except on entry to mode 3.
		if (newMode != 3 && this.comboReady) {
			try {
				this.comboReady = false;
				this.resetInputState();
			} catch (Exception e) {
			}
		}

		this.phaseSwitching = false;
	}

	private void loadVertexRecords(short[] record, int count, int chunkIdx)
	{
		for (int i = 0; i < count; i++)
		{
			record[i*5] = owner.readShort(chunkIdx);
			record[i*5 + 1] = (short) -owner.readShort(chunkIdx);
			record[i*5 + 2] = owner.readShort(chunkIdx);
			record[i*5 + 3] = -1;
			record[i*5 + 4] = 0;
		}
	}

	// Averages the step lengths between consecutive records using an integer distance estimate.
	private int averageStepLength(short[] record, int count)
	{
		int result = 0;
		for (int i = 0; i < count; i++)
		{
			if (i + 1 < count)
			{
				int dx = record[i*5] - record[(i + 1)*5];
				int dy = record[i*5 + 1] - record[(i + 1)*5 + 1];
				int absDx = dx < 0 ? -dx : dx;
				int absDy = dy < 0 ? -dy : dy;
				if (absDx < absDy)
				{
					int swap = absDx;
					absDx = absDy;
					absDy = swap;
				}
				// The larger of |dx| and |dy| is weighted 1007 and the smaller 441, over 1024. For
				// a step of (3, 4): a = 5351 - 160 = 5191, and (5191 + 512) >> 10 = 5.
				int estimate = absDx*1007 + absDy*441;
				if (absDx < (absDy << 4))
				{
					estimate -= absDx*40;
				}
				result += (estimate + 512) >> 10;
			}
		}
		// The sum has count-1 terms but is divided by count. A count of 0 throws
		// ArithmeticException.
		return result / count;
	}

	/**
	 * Needs count >= 2 and room for count+5 records of 5 shorts. Five records are appended that
	 * repeat the last step, for example (0,0),(10,5) gives (20,10),(30,15) and so on. Fields 3 and
	 * 4 of the new records are left untouched.
	 */
	private static void extrapolateRecords(short[] record, int count, int empty)
	{
		int preLastIndex = (count-2)*5;
		int lastIndex = (count-1)*5;
		short startX = record[preLastIndex];
		short startY = record[preLastIndex + 1];
		short height = record[preLastIndex + 2];
		short endX = record[lastIndex];
		short endY = record[lastIndex + 1];
		record[lastIndex + 2] = record[preLastIndex + 2];
		short dx = (short) (endX - startX);
		short dy = (short) (endY - startY);
		short newX = height;
		for (int i = 0; i < 5; i++)
		{
			short x = record[(count + i - 1)*5];
			short y = record[(count + i - 1)*5 + 1];
			record[(count + i)*5] = (short) (x + dx);
			record[(count + i)*5 + 1] = (short) (y + dy);
			record[(count + i)*5 + 2] = newX;
		}
	}

	private void projectRecords(short[] record, int recordSize)
	{
		meshProbe.reset();
		for (int i = 0, x = -1, y = -1; i < recordSize; i++)
		{
			// The probe is kept only while its x and y still match the previous query point.
			// Otherwise it is reset before the next snap.
			if (x != meshProbe.x || y != meshProbe.y)
			{
				meshProbe.reset();
			}
			x = (record[i*5] << 12);
			// The y sign flipped in loadVertexRecords is flipped back before the snap.
			y = (-record[i*5 + 1] << 12);
			navMesh.snapToMesh(x, y, meshProbe);
			record[i*5 + 3] = meshProbe.triangleIndex;
		}
	}

	private void loadNavMesh(int pageId)
	{
		int chunkIdx = owner.openPage(pageId);
		// The upper 16 bits hold the blob size in bytes, so it is halved to get a count of shorts.
		short byteCount = (short) (owner.dataTable[pageId + 1] >> 16);
		short[] meshShorts = new short[byteCount >> 1];
		for (int i = 0; i < byteCount >> 1; i++)
		{
			meshShorts[i] = owner.readShort(chunkIdx);
		}
		NavMesh mesh = navMesh;
		short[] meshData = meshShorts;
		mesh.dirty = false;
		int index = 0;
		mesh.flagMask = -1;
		// Each offset is stored as a high short and a low short. The low short is masked so that
		// sign extension cannot clobber the high half.
		mesh.offsetX = meshData[index++] << 16;
		mesh.offsetX |= meshData[index++] & 0xffff;
		mesh.offsetY = meshData[index++] << 16;
		mesh.offsetY |= meshData[index++] & 0xffff;
		mesh.offsetZ = meshData[index++] << 16;
		mesh.offsetZ |= meshData[index++] & 0xffff;
		mesh.scaleShift = meshData[index++] - 8;
		// The offsets are rounded down to a multiple of 2^scaleShift by an arithmetic shift. With
		// scaleShift 4, 1000 becomes 992 and -1 becomes -16.
		if (mesh.scaleShift >= 0)
		{
			mesh.offsetX >>= mesh.scaleShift;
			mesh.offsetX <<= mesh.scaleShift;
			mesh.offsetY >>= mesh.scaleShift;
			mesh.offsetY <<= mesh.scaleShift;
			mesh.offsetZ >>= mesh.scaleShift;
			mesh.offsetZ <<= mesh.scaleShift;
		}
		mesh.vertexCount = meshData[index++];
		mesh.vertices = new ShortTriple[mesh.vertexCount];
		for (int i = 0; i < mesh.vertexCount; i++)
		{
			mesh.vertices[i] = new ShortTriple(mesh);
			mesh.vertices[i].x = meshData[index++];
			mesh.vertices[i].y = meshData[index++];
			mesh.vertices[i].z = meshData[index++];
		}
		mesh.triangleCount = meshData[index++];
		mesh.triangles = new FaceData[mesh.triangleCount];
		for (int i = 0; i < mesh.triangleCount; i++)
		{
			mesh.triangles[i] = new FaceData(mesh);
			mesh.triangles[i].flags = meshData[index++];
			mesh.triangles[i].vertexIndices[0] = meshData[index++];
			mesh.triangles[i].vertexIndices[1] = meshData[index++];
			mesh.triangles[i].vertexIndices[2] = meshData[index++];
			mesh.triangles[i].neighbours[0] = meshData[index++];
			mesh.triangles[i].neighbours[1] = meshData[index++];
			mesh.triangles[i].neighbours[2] = meshData[index++];
		}
		mesh = navMesh;
		// flagMask is -1 while parsing and is then replaced by config.initialState.
		mesh.flagMask = config.initialState;
		owner.releaseBlob(pageId);
	}

	final void loadSineTable()
	{
		int chunkIdx = owner.openPage(787);
		short byteCount = (short) (owner.dataTable[788] >> 16);
		sinTable = new short[byteCount >> 1];
		for (int j = 0; j < byteCount >> 1; j++)
		{
			int low = owner.readUnsignedByte(chunkIdx);
			int high = owner.readUnsignedByte(chunkIdx);
			short val = (short) ((high << 8) | low);
			sinTable[j] = val;
		}
		owner.releaseBlob(787);
	}
	final void loadDecayTable()
	{
		int chunkIdx = owner.openPage(703);
		short byteCount = (short) (owner.dataTable[703 + 1] >> 16);
		decayTable = new int[byteCount >> 2];
		for (int j = 0; j < byteCount >> 2; j++)
		{
			int a = owner.readUnsignedByte(chunkIdx);
			int b = owner.readUnsignedByte(chunkIdx);
			int c = owner.readUnsignedByte(chunkIdx);
			int d = owner.readUnsignedByte(chunkIdx);

			// Four bytes are packed little-endian, so the first byte read lands in the lowest 8
			// bits.
			decayTable[j] = (d << 24) | (c << 16) | (b << 8) | (a);
		}
		owner.releaseBlob(703);
	}

	/**
	 * Q14 multiply. The multiply happens in 32 bits before the shift, so a*b itself must fit in an
	 * int. Example: 16384*16384 = 2^28, and >> 14 gives 16384 (1.0).
	 */
	private int fixedMultiply(int a, int b)
	{
		long product;
		assertCheck((product = (long)a * b) >= -2147483648L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1933, owner);
		assertCheck(product <= 2147483647L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1934, owner);
		return (a * b) >> 14;
	}

	/**
	 * Q14 divide: 8192 / 16384 gives 8192 (0.5). A b of 0 throws ArithmeticException.
	 */
	private int fixedDivide(int a, int b)
	{
		long quotient;
		assertCheck((quotient = ((long) a << 14) / b) >= -2147483648L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1940, owner);
		assertCheck(quotient <= 2147483647L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1941, owner);
		return (int)quotient;
	}
	/**
	 * Same as fixedDivide, but the result is in Q22.
	 */
	private int fixedDivide22(int a, int b)
	{
		long quotient;
		assertCheck((quotient = ((long) a << 22) / b) >= -2147483648L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1947, owner);
		assertCheck(quotient <= 2147483647L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1948, owner);
		return (int)quotient;
	}
	// Fixed-point atan2 of (a, b); half a turn is 8388608.
	final int fixedAngle(int a, int b)
	{
		if (b == 0.0F)
		{
			if (a > 0.0F)
			{
				return 4194304;
			}
			else if (a == 0.0F)
			{
				return 0;
			}
			else
			{
				return -4194304;
			}
		}
		else
		{
			int isNegative = 0;
			int ratio = 0;
			int result;
			if (Math.abs(a) <= Math.abs(b))
			{
				assertCheck((ratio = fixedDivide(a, b)) <= 65536, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1980, owner);
				assertCheck(ratio >= -65536, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1981, owner);
				if (b < 0)
				{
					isNegative = 1;
				}
				// The ratio r is in Q14 and the result is (r << 22) / (25750 + 7209*r*r), with the
				// denominator also in Q14.
				int denominator = (25750 + fixedMultiply(7209, fixedMultiply(ratio, ratio)));
				result = fixedDivide22(ratio, denominator);
				// A negative b moves the angle by half a turn, toward the side given by the sign
				// of a.
				if (isNegative != 0)
				{
					if (a < 0)
					{
						result -= 8388608;
					}
					else
					{
						result += 8388608;
					}
				}
			}
			else
			{
				int inverseRatio = fixedDivide(b, a);
				assertCheck(inverseRatio <= 65536, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1993, owner);
				assertCheck(inverseRatio >= -65536, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1994, owner);
				int inverseDenominator = (25750 + fixedMultiply(7209, fixedMultiply(inverseRatio, inverseRatio)));
				// When |a| > |b|, the ratio is inverted and its angle is subtracted from the
				// quarter turn.
				result = (4194304 - fixedDivide22(inverseRatio, inverseDenominator));
				// Both sub-cases subtract half a turn, whatever the sign of b.
				if (a < 0)
				{
					if (b < 0)
					{
						result -= 8388608;
					}
					else
					{
						result -= 8388608;
					}
				}
			}

			return result;
		}
	}

	/**
	 * Each bone reads two bytes of indices, then a positive frame count, then that many ints, each
	 * built from a high short and a low short.
	 */
	private void loadBones(int pageId)
	{
		int chunkIdx = owner.openPage(pageId);
		nodeCount = owner.readShort(chunkIdx);
		assertCheck(nodeCount > 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 2062, owner);
		nodeSegments = new int[nodeCount][];
		nodeCells = new int[nodeCount << 1];
		int i = 0;
		while (i < nodeCount)
		{
			nodeCells[i << 1] = owner.readUnsignedByte(chunkIdx);
			nodeCells[(i << 1) + 1] = owner.readUnsignedByte(chunkIdx);
			int k;
			assertCheck((k = owner.readShort(chunkIdx)) > 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 2094, owner);
			nodeSegments[i] = new int[k];
			int l = 0;
			while (l < k)
			{
				int packed = (owner.readShort(chunkIdx) & 0xffff) << 16;
				packed |= (owner.readShort(chunkIdx) & 0xffff);
				nodeSegments[i][l] = packed;

				l++;
			}

			i++;
		}
		owner.releaseBlob(pageId);
	}

	private void loadCheckpoints(int pageId)
	{
		if(pageId == -1)
		{
			checkpointCount = 0;
			checkpointPositions = null;
			return;
		}
		int chunkIdx = owner.openPage(pageId);
		// The first short is read and discarded; the count is the second short.
		short i = owner.readShort(chunkIdx);
		i = owner.readShort(chunkIdx);
		checkpointCount = i;
		assertCheck(checkpointCount > 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 2260, owner);
		checkpointPositions = new int[checkpointCount << 1];
		i = 0;
		while(i < checkpointCount)
		{
			int j = owner.readShort(chunkIdx);
			int k = owner.readShort(chunkIdx);
			checkpointPositions[i << 1] = j;
			checkpointPositions[(i << 1) + 1] = k;
			i++;
		}
		owner.releaseBlob(pageId);
	}
	private void loadHitboxes()
	{
		if(owner.config.hitboxPageId == -1)
		{
			hitboxCount2 = 0;
			hitboxes = null;
			return;
		}
		int chunkIdx = owner.openPage(owner.config.hitboxPageId);
		hitboxCount2 = owner.readShort(chunkIdx);
		hitboxes = new int[hitboxCount2 << 2];
		int i = 0;
		while(i < hitboxCount2)
		{
			// The first field stays unscaled. The other three are scaled by 16, and the second is
			// also negated.
			hitboxes[i << 2] = owner.readShort(chunkIdx);
			hitboxes[(i << 2) + 1] = owner.readShort(chunkIdx) << 4;
			hitboxes[(i << 2) + 2] = -owner.readShort(chunkIdx) << 4;
			hitboxes[(i << 2) + 3] = owner.readShort(chunkIdx) << 4;
			i++;
		}
		owner.releaseBlob(owner.config.hitboxPageId);
	}

	private void loadCollisionData()
	{
		activeZone = -1;
		currentKind = -1;
		// Both tables must be present; if either is -1, both are cleared.
		if(config.zonePageId == -1 || config.zonePointPageId == -1)
		{
			zoneCount = 0;
			zones = null;
			zonePointCount = 0;
			zonePoints = null;
			return;
		}
		int chunkIdx = openPage(config.zonePageId),
			i = 0;
		// The count is an unsigned byte, so there are 0 to 255 boxes.
		zoneCount = readUnsignedByte(chunkIdx);
		zones = new int[zoneCount*6];
		i = 0;
		while(i < zoneCount)
		{
			zones[i*6] = readShort(chunkIdx);
			zones[i*6 + 1] = readShort(chunkIdx) << 4;
			zones[i*6 + 2] = readShort(chunkIdx) << 4;
			zones[i*6 + 3] = readShort(chunkIdx);
			// Slot 3 holds the square of the value read, so 12 becomes 144.
			zones[i*6 + 3] *= zones[i*6 + 3];
			zones[i*6 + 4] = readShort(chunkIdx);
			zones[i*6 + 5] = readShort(chunkIdx);
			i++;
		}
		releaseBlob(config.zonePageId);
		chunkIdx = openPage(config.zonePointPageId);
		zonePointCount = readUnsignedByte(chunkIdx);
		zonePoints = new int[zonePointCount<<2];
		i = 0;
		while(i < zonePointCount)
		{
			zonePoints[i << 2] = readShort(chunkIdx) << 4;
			zonePoints[(i << 2) + 1] = readShort(chunkIdx) << 4;
			zonePoints[(i << 2) + 2] = readShort(chunkIdx) << 4;
			zonePoints[(i << 2) + 3] = readShort(chunkIdx);
			i++;
		}
		releaseBlob(config.zonePointPageId);
	}
	private void loadAnimKeys()
	{
		if(!owner.config.hasAnimKeys)
		{
			animKeys = null;
			return;
		}
		int trackFlag = owner.config.getParamRow();
		int varCount = GameData.RACE_PARAMS[trackFlag][0][3];
		// The array holds twice varCount, but only the first varCount entries are filled; the rest
		// stay 0.
		animKeys = new int[varCount<<1];
		for(int i = 0; i < varCount; i++)
		{
			animKeys[i] = GameData.RACE_PARAMS[trackFlag][0][i + 4];
		}
	}
	private void loadAnchors(int pageId)
	{
		int chunkIdx = openPage(pageId);
		anchorX = readShort(chunkIdx) << 4;
		anchorY = readShort(chunkIdx) << 4;
		anchorZ = readShort(chunkIdx) << 4;
		releaseBlob(pageId);
	}
	private void loadPathSegments()
	{
		// This holds the same array as allCars[0].pathIndices, not a copy.
		indices = owner.allCars[0].waypoints;
		keyCount = owner.allCars[0].waypointCount;
		segmentLengths = new int[keyCount];
		for( int i = 0; i < keyCount - 1; i++ )
		{
			int x1 = indices[i * 5] << 4;
			int x2 = indices[(i+1) * 5] << 4;
			int y1 = indices[i * 5 + 1] << 4;
			int y2 = indices[(i+1) * 5 + 1] << 4;
			// The step is scaled by 16, squared, and shifted down by 8, then rooted and shifted up
			// by 4. A step of (3,4) gives 9 + 16 = 25, root 5, times 16 = 80. The last entry stays
			// 0.
			segmentLengths[i] = (int) MeshLoader.sqrt((float)((x2 - x1) * (x2 - x1) >> 8) + ((y2 - y1) * (y2 - y1) >> 8)) << 4;
		}
	}
	private void clearPathSegments()
	{
		segmentLengths = null;
		indices = null;
	}
	static int scaleBy117(int f)
	{
		return f*117;
	}
	static int speedToKmh(int f)
	{
		// 65536 maps to 900. An |f| above about 2386000 overflows before the shift.
		return f*900>>16;
	}
	static int speedToMph(int f)
	{
		return f*559>>16;
	}

	final void updateState()
	{
		// While the scoreService is not configured, it is reset and results are shown, and the entry state
		// is left unchanged.
		if(!owner.scoreService.serverConfigured)
		{
			owner.scoreService.reset();
			showResults();
			return;
		}
		submitStartTime = owner.uiClock;
		owner.scoreService.loadName();
		if(owner.scoreService.isActive())
		{
			entryState = 7;
			confirmState = 0;
		}
		else
		{
			if(!owner.scoreService.loadFailed)
			{
				entryState = 8;
			}
			else
			{
				entryState = 5;
			}
		}
		entryActive = false;
	}

	final int drawCenteredText(int textId)
	{
		int textY = 0;
		textY = getSpriteWidth(376);
		owner.drawSprite(376, (screenWidth >> 1) - (textY >> 1), 10);
		// Text starts 10 pixels below sprite 376, which itself sits 10 pixels from the top.
		textY = 10 + (getSpriteHeight(376) + 10);
		if(textId > -1)
		{
				// Labels that do not fit within 20 pixels of the screen width fall back to
				// bodyFont.
				if(fontLarge.stringWidth(owner.gameText.strings[textId], 0, owner.gameText.strings[textId].length()) < screenWidth - 20)
				{
					fontLarge.drawString(owner.gameText.strings[textId], 0, owner.gameText.strings[textId].length(), screenWidth >> 1, textY, 1);
				}
				else
				{
					bodyFont.drawString(owner.gameText.strings[textId], 0, owner.gameText.strings[textId].length(), screenWidth >> 1, textY, 1);
				}
		}
		// The returned y always advances by the fontLarge height, even when textId is -1 or the
		// other font drew the label.
		textY += (fontLarge.getHeight());
		return textY;
	}

	private void fillWhiteRect(int x, int y, int w, int h)
	{
		fillRect(x, y, w, h, 0x00ffffff);
	}

    // Draws the overlay screen selected by entryState.
    final void renderScreen() {
        setClipRect(0, 0, screenWidth, screenHeight);
        fillRect(0, 0, screenWidth, screenHeight, 0);
        owner.gameText.drawFooter();
        LanguageText language = owner.gameText;
        switch (entryState) {
            case 1: {
                drawCenteredText(328);
                // Margins are one sixteenth of the width. For example, width 240 gives left 15 and
                // field width 210.
                int left = screenWidth >> 4;
                int width = screenWidth - (left << 1);
                int nameY = screenHeight >> 1;
                // The code field sits three font heights below the name field, and each label is
                // drawn one font height above its field.
                int codeY = nameY + owner.menuItemFont.getHeight() * 3;
                int nameLabelY = nameY - owner.menuItemFont.getHeight();
                int codeLabelY = codeY - owner.menuItemFont.getHeight();
                // The outline marks the field being edited: the name field while editingName is
                // set, otherwise the code field.
                if (editingName) {
                    fillWhiteRect(left - 1, nameY - 1, width + 2, owner.menuItemFont.getHeight() + 2);
                } else {
                    fillWhiteRect(left - 1, codeY - 1, width + 2, owner.menuItemFont.getHeight() + 2);
                }
                fillRect(left, nameY, width, owner.menuItemFont.getHeight(), 5592405);
                String name = new String(inputBuffer);
                bodyFont.drawString(owner.gameText.strings[329], 0, owner.gameText.strings[329].length(), left, nameLabelY, 0);
                bodyFont.drawString(name, 0, name.length(), left, nameY, 0);
                // The code field appears only when either kind of code is needed.
                if (owner.scoreService.needsCode() || owner.scoreService.needsAltCode()) {
                    String code = new String(digitBuffer);
                    fillRect(left, codeY, width, owner.menuItemFont.getHeight(), 5592405);
                    bodyFont.drawString(owner.gameText.strings[332], 0, owner.gameText.strings[332].length(), left, codeLabelY, 0);
                    bodyFont.drawString(code, 0, code.length(), left, codeLabelY + owner.menuItemFont.getHeight(), 0);
                }
                if (nameCursor < 0) {
                    owner.gameText.drawCaption(2, 1);
                } else {
                    owner.gameText.drawCaption(1, 1);
                }
                owner.gameText.drawCaption(0, 0);
                break;
            }
            case 2: {
                drawCenteredText(328);
                // The block ends 15 pixels above the bottom and reserves visibleLines + 2 rows. For
                // example, height 320, font height 12 and visibleLines 6 give top = 320 - 15 - 96 =
                // 209.
                int top = screenHeight - 15 - (visibleLines + 2) * bodyFont.getHeight();
                bodyFont.drawWrapped(inputText, 0, inputText.length(), screenWidth - 5, screenWidth / 2, top, 1, 0, scrollOffset, scrollOffset + visibleLines);
                // Bit 9 of uiClock flips every 512 units, making the arrows blink. The down
                // arrow needs lines left below the window, and the up arrow needs scrollOffset
                // above 0.
                if (scrollOffset + visibleLines + 1 < lineCount && (uiClock >> 9 & 0x1) == 0x1) {
                    drawDownArrow(screenWidth >> 1, top + (visibleLines + 1) * (owner.bodyFont.getHeight() + 1));
                }
                if (scrollOffset > 0 && (uiClock >> 9 & 0x1) == 0x1) {
                    drawUpArrow(screenWidth >> 1, top - 6);
                }
                language.drawCaption(0, 0);
                break;
            }
            case 3: {
                int textY = drawCenteredText(379);
                textY += 25;
                if (inputText.length() > 0) {
                    smallFont.drawWrapped(inputText, 0, inputText.length(), screenWidth - 16, screenWidth >> 1, textY, 1, 0, -1, -1);
                }
                language.drawCaption(2, 1);
                break;
            }
            case 4: {
                int left = screenWidth >> 2;
                int right = screenWidth - left;
                owner.setClipRect(0, 0, screenWidth, screenHeight);
                // The counter moves one step per drawn frame and wraps from past right - left back
                // to -44. For example, width 240 gives left 60, right 180 and a range of -44 to
                // 120.
                ++inputCursor;
                if (inputCursor < -44) {
                    inputCursor = -44;
                }
                if (inputCursor > right - left) {
                    inputCursor = -44;
                }
                switch (owner.scoreService.variant) {
                    case 1: {
                        drawCenteredText(314);
                        break;
                    }
                    case 2: {
                        drawCenteredText(348);
                        break;
                    }
                    case 3: {
                        drawCenteredText(349);
                        break;
                    }
                }
                if (owner.scoreService.connectionFailed) {
                    bodyFont.drawString(owner.gameText.strings[334], 0, owner.gameText.strings[334].length(), screenWidth >> 1, screenHeight >> 1, 1);
                } else {
                    bodyFont.drawString(owner.gameText.strings[335], 0, owner.gameText.strings[335].length(), screenWidth >> 1, screenHeight >> 1, 1);
                }
                break;
            }
            case 5: {
                drawCenteredText(334);
                smallFont.drawWrapped(language.strings[370], 0, language.strings[370].length(), screenWidth - 16, screenWidth >> 1, screenHeight >> 1, 1, 0, -1, -1);
                language.drawCaption(0, 0);
                break;
            }
            case 7: {
                LanguageText languageText = owner.gameText;
                // Nothing is drawn for this screen until a player name is set.
                if (owner.scoreService.isNameSet()) {
                    drawCenteredText(324);
                    owner.setClipRect(0, 0, screenWidth, screenHeight);
                    String name = new String(owner.scoreService.playerName);
                    String label = new String(languageText.strings[326]);
                    String message = new StringBuffer().append(label).append(" ").append(name).toString();
                    String fitted = owner.scoreService.fitText(message, 5, screenWidth - 5);
                    // The bar sits header height + 4 + 15 pixels above the bottom, the same place
                    // as the second row of screen 8.
                    int barY = screenHeight - owner.getHeaderHeight() - 4 - 15;
                    owner.menuScreen.drawSelectionBar(barY);
                    confirmState = 0;
                    if (confirmState == 0) {
                        menuItemFont.setColor(0);
                    }
                    menuItemFont.drawString(fitted, 0, fitted.length(), screenWidth >> 1, barY + 3, 1);
                    menuItemFont.setColor(16777215);
                    languageText.drawCaption(0, 0);
                }
                break;
            }
            case 8: {
                drawCenteredText(323);
                LanguageText languageText;
                (languageText = owner.gameText).drawFooter();
                languageText.drawCaption(0, 0);
                // The first row sits one row (header height + 4) above the second. For example,
                // header height 20 gives secondY = height - 39 and firstY = height - 63.
                int firstY = screenHeight - (owner.getHeaderHeight() + 4 << 1) - 15;
                int secondY = screenHeight - owner.getHeaderHeight() - 4 - 15;
                // The row chosen by confirmState gets the cursor, and the two rows are drawn in
                // opposite text colours.
                if (confirmState == 0) {
                    owner.menuScreen.drawSelectionBar(firstY);
                    menuItemFont.setColor(0);
                } else {
                    owner.menuScreen.drawSelectionBar(secondY);
                    menuItemFont.setColor(16777215);
                }
                switch (owner.scoreService.variant) {
                    case 1: {
                        menuItemFont.drawString(languageText.strings[330], 0, languageText.strings[330].length(), screenWidth >> 1, firstY + 3, 1);
                        break;
                    }
                    case 2: {
                        menuItemFont.drawString(languageText.strings[368], 0, languageText.strings[368].length(), screenWidth >> 1, firstY + 3, 1);
                        break;
                    }
                    case 3: {
                        menuItemFont.drawString(languageText.strings[369], 0, languageText.strings[369].length(), screenWidth >> 1, firstY + 3, 1);
                        break;
                    }
                }
                if (confirmState == 0) {
                    menuItemFont.setColor(16777215);
                } else {
                    menuItemFont.setColor(0);
                }
                menuItemFont.drawString(languageText.strings[327], 0, languageText.strings[327].length(), screenWidth >> 1, secondY + 3, 1);
                menuItemFont.setColor(16777215);
                break;
            }
        }
    }

    /**
     * With promptOnly, only the text is kept and screen 3 is shown. Otherwise the text is split
     * into lines and shown as a scrolling screen 2. A null text shows the previous text again.
     */
    final void showMessage(String text, final boolean promptOnly) {
        if (text != null) {
            this.inputText = text;
        }
        if (promptOnly) {
            this.entryState = 3;
            return;
        }
        // A null text keeps the previous text, line count and scroll position.
        if (text != null) {
            this.lineCount = this.bodyFont.countLines(text, 0, text.length(), screenWidth - 5, 0, 1, 0);
            this.scrollOffset = 0;
            // The window shows 6 lines, starting at scrollOffset and spanning lineCount lines in
            // total.
            this.visibleLines = 6;
        }
        this.entryState = 2;
    }

    /**
     * index must be 0 to 10, the size of keypadLetters. While editingName is set, the next character is
     * taken and the position advances. Otherwise currentChar becomes the index itself and the
     * position does not move.
     */
    private void advanceLabelChar(final int index) {
        if (this.charIndex < this.keypadLetters[index].length()) {
            if (this.editingName) {
                this.currentChar = this.keypadLetters[index].charAt(this.charIndex++);
            } else {
                this.currentChar = (char)index;
            }
        }
        // The position wraps to 0 at the end of the label. For an empty label it stays 0 and
        // currentChar is left unchanged.
        if (this.charIndex == this.keypadLetters[index].length()) {
            this.charIndex = 0;
        }
    }

    /**
     * Also advances the shared static phase of IntroScreen.
     */
    private void showResults() {
        this.entryState = 10;
        IntroScreen.phase++;
    }

    // Sets up the resources for the state held in stateFlags.
    private void applyStateFlags() {
        // Bits are tested in the order 0x2000, 0x1000, 0x4000, and only the first match is set up.
        // inputEnabled becomes true only if setup finishes without an exception.
        try {
            if ((this.stateFlags & 0x2000) != 0) {
                this.owner.meshLoader.show();
                this.hintVariant = 0;
                // Leftover objects are released before the arrays are replaced. This keeps the
                // 0x2000 state safe to enter even when the previous teardown was skipped or
                // failed.
                if (this.cars != null) {
                    for (int i = 0; i < 4; ++i) {
                        this.cars[i].release();
                    }
                    this.cars = null;
                }
                if (this.aiCars != null) {
                    for (int i = 1; i < 3; ++i) {
                        this.aiCars[i].model = null;
                    }
                    this.aiCars = null;
                }
                if (this.loadedCars != null) {
                    for (int i = 0; i < 3; ++i) {
                        this.loadedCars[i].release();
                    }
                    this.loadedCars = null;
                }
                if (this.ghostCars != null) {
                    for (int i = 0; i < 1; ++i) {
                        this.ghostCars[i].release();
                    }
                    this.ghostCars = null;
                }
                // The fresh arrays hold 4, 3, 3 and 1 slots, matching the loop bounds used when
                // they are released.
                this.cars = new Car[4];
                this.aiCars = new Car[3];
                this.loadedCars = new Car[3];
                this.ghostCars = new Car[1];
                for (int i = 0; i < 4; ++i) {
                    this.cars[i] = null;
                }
                for (int i = 0; i < 3; ++i) {
                    this.aiCars[i] = null;
                }
                for (int i = 0; i < 3; ++i) {
                    this.loadedCars[i] = null;
                }
                this.ghostCars[0] = null;
                this.phaseSwitching = false;
                this.resetState();
                this.mode = 2;
                this.runPhase(2);
            } else if ((this.stateFlags & 0x1000) != 0) {
                this.owner.meshLoader.show();
                this.owner.menuScreen.restart();
            } else if ((this.stateFlags & 0x4000) != 0) {
                // Slot 608 is silenced before all sounds are stopped.
                this.preloadSound(608);
                this.stopAllSounds();
                final IntroScreen intro = this.owner.introScreen;
                // -99 is kept as it is. Any other phase restarts at 0.
                if (IntroScreen.phase != -99) {
                    IntroScreen.phase = 0;
                }
                intro.stateTimer = 1;
                intro.waitTime = 1;
                intro.game.loadSprite(512, false);
            }
            this.inputEnabled = true;
            this.firstTickDone = false;
        } catch (Exception ex) {}
    }

    // Releases the resources of the current state before switching to another one.
    private void releaseStateResources() {
        // Input is turned off first so key events are ignored while objects are being torn down.
        // Only applyStateFlags turns it back on.
        this.inputEnabled = false;
        this.firstTickDone = false;
        // Any exception is swallowed, so a failure partway through leaves every later reference
        // held and input still off.
        try {
            if ((this.stateFlags & 0x2000) != 0) {
                this.phaseAfterCutscene = -1;
                this.releaseCutsceneActors();
                this.clearPathSegments();
                this.releaseSprite(this.config.cameraSprite);
                // Which extra sprites were loaded depends on the scene type. Types 0 and 1 release
                // none here, 2 releases three, 4 releases those three plus ten more, and 3
                // releases the level's scene sprite plus three.
                if (this.config.raceType == 6) {
                    this.releaseSprite(260);
                    this.releaseSprite(256);
                    this.releaseSprite(252);
                    this.releaseSprite(248);
                    this.releaseSprite(244);
                    this.releaseSprite(240);
                } else if (this.config.raceType != 0 && this.config.raceType != 1) {
                    if (this.config.raceType == 2) {
                        this.releaseSprite(236);
                        this.releaseSprite(232);
                        this.releaseSprite(228);
                    } else if (this.config.raceType == 4) {
                        this.releaseSprite(236);
                        this.releaseSprite(232);
                        this.releaseSprite(228);
                        this.releaseSprite(278);
                        this.releaseSprite(294);
                        this.releaseSprite(290);
                        this.releaseSprite(274);
                        this.releaseSprite(322);
                        this.releaseSprite(318);
                        this.releaseSprite(314);
                        this.releaseSprite(310);
                        this.releaseSprite(306);
                        this.releaseSprite(302);
                        this.releaseSprite(298);
                    } else if (this.config.raceType == 3) {
                        this.releaseSprite(this.owner.config.mapSprite);
                        this.releaseSprite(158);
                        this.releaseSprite(150);
                        this.releaseSprite(154);
                    }
                }
                this.releaseSprite(212);
                this.releaseSprite(208);
                this.releaseSprite(204);
                this.releaseSprite(216);
                this.releaseSprite(200);
                this.releaseSprite(196);
                this.releaseSprite(192);
                this.releaseSprite(184);
                this.releaseSprite(188);
                this.releaseSprite(176);
                this.releaseSprite(224);
                this.releaseSprite(264);
                this.releaseSprite(180);
                this.stopAllSounds();
                this.clearMessage();
                if (this.nodeSegments != null) {
                    for (int i = 0; i < this.nodeCount; ++i) {
                        this.nodeSegments[i] = null;
                    }
                    this.nodeSegments = null;
                }
                if (this.nodeCells != null) {
                    this.nodeCells = null;
                    this.nodeCells = null;
                }
                int segmentCount;
                // Slots are cleared only when the count is positive and the array exists.
                // Otherwise the count is forced to 0, so the pair stays consistent.
                if ((segmentCount = this.owner.config.segmentCount) > 0 && this.owner.config.segments != null) {
                    for (int i = 0; i < segmentCount; ++i) {
                        this.owner.config.segments[i] = null;
                    }
                    this.owner.config.segments = null;
                } else {
                    this.owner.config.segmentCount = 0;
                    this.owner.config.segments = null;
                }
                this.owner.config.pathNodes = null;
                this.owner.config.pathLinks = null;
                this.owner.config.pathFlags = null;
                this.animKeys2 = null;
                this.animTimes2 = null;
                this.animValues = null;
                this.animNormals = null;
                this.animColors = null;
                this.animUvs = null;
                this.edgeLengths = null;
                this.animIndices = null;
                this.edgeOffsets = null;
                this.planeTextureFlags = null;
                this.vertexBuffers = null;
                this.bufferSizes = null;
                this.bufferOffsets = null;
                this.checkpointCount = 0;
                if (this.checkpointPositions != null) {
                    this.checkpointPositions = null;
                    this.checkpointPositions = null;
                }
                this.hitboxCount2 = 0;
                if (this.hitboxes != null) {
                    this.hitboxes = null;
                    this.hitboxes = null;
                }
                this.zoneCount = 0;
                this.zonePointCount = 0;
                this.activeZone = -1;
                this.currentKind = -1;
                if (this.zones != null) {
                    this.zones = null;
                    this.zones = null;
                }
                if (this.zonePoints != null) {
                    this.zonePoints = null;
                    this.zonePoints = null;
                }
                if (this.animKeys != null) {
                    this.animKeys = null;
                    this.animKeys = null;
                }
                for (int i = 0; i < 4; ++i) {
                    if (this.cars != null && this.cars[i] != null) {
                        this.cars[i].release();
                    }
                }
                if (this.cars != null) {
                    for (int i = 0; i < 4; ++i) {
                        this.cars[i] = null;
                    }
                    this.cars = null;
                    this.cars = null;
                }
                if (this.aiCars != null) {
                    if (this.aiCars[0] != null) {
                        this.aiCars[0].model = null;
                    }
                    for (int i = 0; i < 3; ++i) {
                        if (this.aiCars != null && this.aiCars[i] != null) {
                            this.aiCars[i].model = null;
                        }
                    }
                    for (int i = 0; i < 3; ++i) {
                        if (this.aiCars != null && this.aiCars[i] != null) {
                            this.aiCars[i].release();
                        }
                    }
                    for (int i = 0; i < 3; ++i) {
                        this.aiCars[i] = null;
                    }
                    this.aiCars = null;
                    this.aiCars = null;
                }
                for (int i = 0; i < 3; ++i) {
                    if (this.loadedCars != null && this.loadedCars[i] != null) {
                        this.loadedCars[i].release();
                    }
                }
                if (this.loadedCars != null) {
                    for (int i = 0; i < 3; ++i) {
                        this.loadedCars[i] = null;
                    }
                    this.loadedCars = null;
                    this.loadedCars = null;
                }
                if (this.ghostCars != null) {
                    if (this.ghostCars[0] != null) {
                        this.ghostCars[0].release();
                    }
                    this.ghostCars[0] = null;
                    this.ghostCars = null;
                    this.ghostCars = null;
                }
                if (this.ghostDeltaX != null) {
                    this.ghostDeltaX = null;
                }
                if (this.ghostDeltaY != null) {
                    this.ghostDeltaY = null;
                }
                if (this.ghostDeltaZ != null) {
                    this.ghostDeltaZ = null;
                }
                if (this.ghostVelX != null) {
                    this.ghostVelX = null;
                }
                if (this.ghostVelY != null) {
                    this.ghostVelY = null;
                }
                if (this.ghostHeadings != null) {
                    this.ghostHeadings = null;
                }
                if (this.ghostDurations != null) {
                    this.ghostDurations = null;
                }
                if (this.recordDeltaX != null) {
                    this.recordDeltaX = null;
                }
                if (this.recordDeltaY != null) {
                    this.recordDeltaY = null;
                }
                if (this.recordDeltaZ != null) {
                    this.recordDeltaZ = null;
                }
                if (this.recordVelX != null) {
                    this.recordVelX = null;
                }
                if (this.recordVelY != null) {
                    this.recordVelY = null;
                }
                if (this.recordHeadings != null) {
                    this.recordHeadings = null;
                }
                if (this.recordDurations != null) {
                    this.recordDurations = null;
                }
                if (this.leftPath != null) {
                    this.leftPath = null;
                }
                if (this.rightPath != null) {
                    this.rightPath = null;
                }
                if (this.thirdPath != null) {
                    this.thirdPath = null;
                }
                if (this.fourthPath != null) {
                    this.fourthPath = null;
                }
                if (this.altPath != null) {
                    this.altPath = null;
                }
                if (this.config.extraSpriteId != -1) {
                    this.releaseSprite(this.config.extraSpriteId);
                }
                this.leftCount = 0;
                this.rightCount = 0;
                this.thirdCount = 0;
                this.fourthCount = 0;
                this.altCount = 0;
                this.leftAverageStep = 0;
                NavMesh mesh;
                // navMesh is dereferenced without a null check, so it must still be set whenever
                // a 0x2000 state is released.
                if ((mesh = this.navMesh).vertices != null) {
                    for (int i = 0; i < mesh.vertexCount; ++i) {
                        mesh.vertices[i] = null;
                    }
                }
                mesh.vertices = null;
                mesh.vertexCount = 0;
                if (mesh.triangles != null) {
                    for (int i = 0; i < mesh.triangleCount; ++i) {
                        mesh.triangles[i] = null;
                    }
                }
                mesh.triangles = null;
                mesh.triangleCount = 0;
                this.navMesh = null;
                this.meshProbe = null;
                this.groundProbe = null;
                if (this.stageBounds != null) {
                    this.stageBounds = null;
                    this.stageBounds = null;
                }
                this.owner.meshLoader.hide();
                return;
            }
            // The checks use the old state, in the order 0x2000, 0x1000, 0x4000, and only the
            // first matching bit is handled.
            if ((this.stateFlags & 0x1000) != 0) {
                this.owner.menuScreen.unload();
                this.owner.meshLoader.hide();
                return;
            }
            if ((this.stateFlags & 0x4000) != 0) {
                final IntroScreen intro;
                (intro = this.owner.introScreen).game.showWelcome = false;
                // Sprite 512 is the one the 0x4000 branch of applyStateFlags loads.
                intro.game.releaseSprite(512);
                intro.game.releaseSprite(522);
                intro.game.releaseSprite(518);
            }
        } catch (Exception ex) {}
    }

    /**
     * Reacts only to being hidden while no exit is pending. Outside a race (0x2000 clear), the
     * audio is paused and slot 608 is stopped. In a race, resetInputState runs unless mode is 7.
     */
    private void onVisibilityChanged(final boolean shown) {
        if (!shown) {
            try {
                if (!this.quitRequested) {
                    try {
                        if ((this.stateFlags & 0x2000) == 0) {
                            // run() makes audioPlayer before the loop that calls this.
                            this.audioPlayer.pause();
                            this.soundSuspended = true;
                            this.onSoundEvent(608, 0);
                            this.stopSound(608);
                            return;
                        }
                        if (this.mode == 7) {
                            return;
                        }
                        this.resetInputState();
                    } catch (Exception ex) {}
                }
            } catch (Exception ex2) {}
        }
    }

    /**
     * Switches the game state. The screen manager gets mode 0 for the first group of values and
     * mode 1 plus a refresh for 8192 and 65536. Any other value leaves it untouched.
     */
    final void setState(final int newState) {
        // 0x1800 equals 6144, so teardown is skipped only when the current state has both the
        // 0x1000 and 0x800 bits set. Every other state releases its resources, judged by the old
        // value of stateFlags, before the new one is stored.
        if ((this.stateFlags & 0x1800) != 6144) {
            this.releaseStateResources();
        }
        switch (newState) {
            case 4096:
            case 4097:
            case 4098:
            case 6144:
            case 16384:
            case 32768:
            case 131072:
            case 262144:
                this.owner.screenManager.setMode(0);
                break;
            case 8192:
            case 65536:
                this.owner.screenManager.setMode(1);
                this.owner.screenManager.refresh();
                break;
            default:
                break;
        }
        // Runs after the old state's references are dropped, so freed buffers can be reclaimed
        // before the next state allocates its own.
        System.gc();
        // Stored only after the old state is released and collected, because applyStateFlags reads
        // the new bits from this field.
        this.stateFlags = newState;
        this.applyStateFlags();
    }

    private void update(int ticks) {
        // idleTicks counts ticks since the last key press, which resets it to 0; owner.menuClock
        // accumulates ticks until a confirm move resets it.
        idleTicks++;
        owner.menuClock += ticks;
        // When input is disabled the whole tick returns here, before pressedKeys and releasedKeys
        // are cleared. Buffered presses and releases therefore survive and are handled on the
        // first tick after input is enabled again; no screen, achievement or popupQueue step runs
        // meanwhile.
        if (!inputEnabled) {
            return;
        }
        // Walks the 26 key bits from 1 up to 2^25; the loop stops at 2^26. Several keys pressed in
        // one tick are handled one at a time in ascending bit order.
        for (int mask = 1; mask != 67108864; mask <<= 1) {
            if ((mask & pressedKeys) != 0) {
                int key = mask;
                GameCanvas self = this;
                if (inputEnabled) {
                    self.idleTicks = 0;
                    // Cheat entry: with comboIndex 0 a key must equal cheatPrefix[0] (16) to start.
                    // Later keys are stored from inputSequence[0] on, and the leading 16 itself is
                    // not stored. For example, 16 then three more keys gives limit 2 on the third
                    // key.
                    if (self.comboIndex >= 1) {
                        // match the keys typed so far against the cheat code table
                        int limit = self.comboIndex - 1;
                        boolean matched = false;
                        int best = -1;
                        self.inputSequence[limit] = key;
                        self.comboIndex++;
                        // A row matches only if its first limit+1 entries equal the typed keys and
                        // the next entry is -1. A shorter code therefore never matches as a prefix
                        // of a longer one. Every row needs at least limit+2 entries.
                        for (int row = 0; row < 28; row++) {
                            matched = true;
                            for (int j = 0; j <= limit; j++) {
                                if (self.cheatCodes[row][j] != self.inputSequence[j]) {
                                    matched = false;
                                    break;
                                }
                            }
                            if (matched && self.cheatCodes[row][limit + 1] == -1) {
                                best = row;
                                break;
                            }
                            // Reset so that a row that matched the keys but lacked the -1
                            // terminator is not taken as a hit once the loop ends.
                            matched = false;
                        }
                        if (matched) {
                            int index = best;
                            GameCanvas self2 = self;
                            if (index == 18) {
                                self2.showWelcome = true;
                                self2.saveSettings();
                            } else if (index == 6) {
                                self2.cheatFlags ^= 4;
                            } else if (index == 17) {
                                self2.cheatFlags ^= 16;
                            } else if (index == 10) {
                                self2.needsRedraw = !self2.needsRedraw;
                            } else if (index == 26) {
                                self2.cheatFlags ^= 128;
                            } else if (index == 4) {
                                self2.cheatFlags ^= 1;
                            } else if (index == 7) {
                                self2.cheatFlags ^= 8;
                            } else if (index == 8) {
                                self2.cheatFlags ^= 2;
                            } else if (index == 19) {
                                showMemoryInfo = !showMemoryInfo;
                            } else if (index == 20) {
                                self2.cheatFlags ^= 32;
                            } else if (index == 21) {
                                self2.cheatFlags ^= 64;
                            } else if (index == 22) {
                                // Toggles between modes 0 and 1 and sets autoDrive the same way on
                                // all four cars. Mode 2 is left alone, and any other mode becomes
                                // 1. This assumes cars holds at least four entries.
                                if (self2.owner.config.raceType != 2) {
                                    if (self2.owner.config.raceType == 1) {
                                        self2.owner.config.raceType = 0;
                                        for (int j = 0; j < 4; j++) {
                                            self2.cars[j].autoDrive = false;
                                        }
                                    } else {
                                        self2.owner.config.raceType = 1;
                                        for (int j = 0; j < 4; j++) {
                                            self2.cars[j].autoDrive = true;
                                        }
                                    }
                                }
                            } else if (index == 27) {
                                // Clears every slot that has either low state bit set, but only
                                // while the tracker is enabled. It then activates all 24 slots
                                // regardless.
                                AchievementTracker t = self2.owner.achievementTracker;
                                if (t.enabled) {
                                    for (int slot = 0; slot < 24; slot++) {
                                        if ((t.slots[slot].flags & 3) != 0) {
                                            t.slots[slot].flags = 0;
                                        }
                                    }
                                }
                                for (int slot = 0; slot < 24; slot++) {
                                    self2.owner.achievementTracker.activateSlot(slot);
                                }
                            } else if ((self2.stateFlags & 8192) != 0) {
                                int id = index;
                                GameCanvas self3 = self2;
                                if (self2.mode == 1) {
                                    if (id == 2) {
                                        self3.forceFinish(1);
                                    } else if (id == 12) {
                                        self3.forceFinish(2);
                                    } else if (id == 13) {
                                        self3.forceFinish(3);
                                    } else if (id == 14) {
                                        self3.forceFinish(0);
                                    } else if (id == 3) {
                                        self3.forceFinish(-1);
                                    } else if (id == 9) {
                                        // Un-flipping folds the heading modulo 2^24 into the range
                                        // 2^23 to 2^24+2^23-1. For example, 30,000,000 becomes
                                        // 13,222,784, which is 2^24 less. It then sets flag bit 2,
                                        // the same bit cheat row 8 toggles.
                                        if (self3.cars[0].flipped) {
                                            self3.cars[0].heading -= 8388608;
                                            self3.cars[0].heading &= 16777215;
                                            self3.cars[0].heading += 8388608;
                                            self3.cars[0].flipped = false;
                                            self3.cheatFlags |= 2;
                                        } else {
                                            self3.cars[0].flipped = true;
                                        }
                                    } else if (id == 25 && self3.cars[0].autoDrive) {
                                        self3.cars[0].speedLimit = self3.owner.config.defaultSpeed;
                                    }
                                }
                            } else if ((self2.stateFlags & 4096) != 0) {
                                self2.owner.menuScreen.handleEvent(index);
                            }
                            // After a recognised code the combo restarts and `continue` skips the
                            // popupQueue and screen handling at the bottom. Only the final key of a
                            // code is kept from the screen; the prefix and the earlier code keys
                            // still reach it.
                            self.comboIndex = 0;
                            continue;
                        }
                        // No match after the fifth stored key (limit 4, the last cell of
                        // inputSequence) abandons the code. Below that, comboIndex stays advanced
                        // and the next key extends the sequence.
                        if (limit >= 4) {
                            self.comboIndex = 0;
                        }
                    } else if (key == self.cheatPrefix[self.comboIndex]) {
                        self.comboIndex++;
                    } else {
                        self.comboIndex = 0;
                    }
                    // Screens receive the code returned by popupQueue, not the raw key bit. All
                    // bit tests below are on that code.
                    int code = self.owner.popupQueue.update(key);
                    if ((self.stateFlags & 8192) != 0) {
                        self.handleInput(code);
                    } else if ((self.stateFlags & 4096) != 0) {
                        self.owner.menuScreen.handleKeys(code);
                    } else if ((self.stateFlags & 16384) != 0) {
                        IntroScreen screen = self.owner.introScreen;
                        int bits = code;
                        LanguageText langText = screen.game.gameText;
                        if (IntroScreen.phase == 7) {
                            GameCanvas game = screen.game;
                            switch (game.entryState) {
                                case 1:
                                    // Bit 64 with an empty name (nameCursor -1) leaves entry for
                                    // the cancel/confirm screen, state 8.
                                    if ((bits & 64) == 64 && game.nameCursor < 0) {
                                        game.entryState = 8;
                                        break;
                                    }
                                    if ((bits & 128) == 128) {
                                        // submit the entered name and number
                                        game.submitStartTime = game.owner.uiClock;
                                        game.entryState = 4;
                                        GameCanvas entry = game;
                                        entry.submitStartTime = entry.owner.uiClock;
                                        // Only the first 11 of the 12 name cells are sent. Spaces
                                        // become NUL, and trim() removes NULs only at the ends
                                        // because it strips every char up to U+0020; inner ones
                                        // stay in the name.
                                        char[] enteredName = new char[11];
                                        for (int i = 0; i < 11; i++) {
                                            enteredName[i] = '\0';
                                            if (entry.inputBuffer[i] != ' ') {
                                                enteredName[i] = entry.inputBuffer[i];
                                            }
                                        }
                                        String enteredDigits = new String("");
                                        for (int i = 0; i < 10; i++) {
                                            if (entry.digitBuffer[i] != ' ') {
                                                enteredDigits = new StringBuffer().append(enteredDigits).append(entry.digitBuffer[i]).toString();
                                            }
                                        }
                                        // The raw ten cells, space padding included, are sent only
                                        // when a phone or account number is used; otherwise null
                                        // is passed.
                                        String digitText = new String(entry.digitBuffer);
                                        // Cleared before submitting; a later check at phase 10
                                        // reads it to show menu item 2.
                                        entry.owner.scoreService.submitted = false;
                                        String playerName = new String(enteredName).trim();
                                        if (!entry.owner.scoreService.usesPhoneNumber() && !entry.owner.scoreService.usesAccountNumber()) {
                                            entry.owner.scoreService.registerName(playerName, null);
                                            break;
                                        }
                                        entry.owner.scoreService.registerName(playerName, digitText);
                                        break;
                                    }
                                    // Multi-tap editing runs unless a number field is in use and
                                    // code bit 1 or 2 is set. In that case the key switches focus
                                    // between the name field and the digit field instead.
                                    if (!game.owner.scoreService.usesPhoneNumber() && !game.owner.scoreService.usesAccountNumber()
                                            || (bits & 2) != 2 && (bits & 1) != 1) {
                                        // multi-tap text entry
                                        int keyVal = bits;
                                        GameCanvas entry = game;
                                        boolean advanced = false;
                                        // A different key, or the same key after a pause, starts a
                                        // new character cell. The pause is 1000 units of
                                        // uiClock in the name field and 60 in the digit
                                        // field. Both cursors stop at 9, so at most ten cells are
                                        // written. Delete keys never advance the cursor.
                                        if (entry.editingName) {
                                            if (entry.lastKeyTime < entry.owner.uiClock - 1000 || entry.lastKey != keyVal) {
                                                if (entry.nameCursor < 9 && keyVal != 64 && keyVal != 1024 && keyVal != 4 && keyVal != 512) {
                                                    entry.nameCursor++;
                                                    advanced = true;
                                                }
                                                entry.currentChar = ' ';
                                                entry.charIndex = 0;
                                            }
                                        } else if (entry.lastKeyTime < entry.owner.uiClock - 60 || entry.lastKey != keyVal) {
                                            if (entry.codeCursor < 9 && keyVal != 64 && keyVal != 1024 && keyVal != 4 && keyVal != 512) {
                                                entry.codeCursor++;
                                                advanced = true;
                                            }
                                            entry.currentChar = ' ';
                                            entry.charIndex = 0;
                                        }
                                        entry.lastKey = keyVal;
                                        switch (keyVal) {
                                            case 4:
                                            case 64:
                                            case 512:
                                            case 1024:
                                                // Delete keys blank the cell under the cursor and
                                                // step back; a cursor of -1 means the field is
                                                // empty. `continue` moves on to the next key bit, so
                                                // lastKeyTime is not updated.
                                                if (entry.editingName) {
                                                    if (entry.nameCursor > -1) {
                                                        entry.inputBuffer[entry.nameCursor--] = ' ';
                                                    }
                                                    continue;
                                                }
                                                if (entry.codeCursor > -1) {
                                                    entry.digitBuffer[entry.codeCursor--] = ' ';
                                                }
                                                continue;
                                            case 16:
                                                entry.advanceLabelChar(10);
                                                break;
                                            case 65536:
                                                entry.advanceLabelChar(0);
                                                break;
                                            case 131072:
                                                entry.advanceLabelChar(1);
                                                break;
                                            case 262144:
                                                entry.advanceLabelChar(2);
                                                break;
                                            case 524288:
                                                entry.advanceLabelChar(3);
                                                break;
                                            case 1048576:
                                                entry.advanceLabelChar(4);
                                                break;
                                            case 2097152:
                                                entry.advanceLabelChar(5);
                                                break;
                                            case 4194304:
                                                entry.advanceLabelChar(6);
                                                break;
                                            case 8388608:
                                                entry.advanceLabelChar(7);
                                                break;
                                            case 16777216:
                                                entry.advanceLabelChar(8);
                                                break;
                                            case 33554432:
                                                entry.advanceLabelChar(9);
                                                break;
                                            // An unmapped key undoes the cursor advance made for
                                            // it, so no blank cell is left behind.
                                            default:
                                                if (advanced) {
                                                    if (entry.editingName) {
                                                        entry.nameCursor--;
                                                        continue;
                                                    }
                                                    entry.codeCursor--;
                                                }
                                                continue;
                                        }
                                        if (entry.editingName) {
                                            entry.inputBuffer[entry.nameCursor] = entry.currentChar;
                                        } else {
                                            // The digit field stores currentChar as a value from 0
                                            // to 9 offset by 48 to its ASCII digit. For example, 7
                                            // becomes 55, which is '7'.
                                            entry.digitBuffer[entry.codeCursor] = (char) (entry.currentChar + 48);
                                        }
                                        // Time of the last character, read by the multi-tap pause
                                        // test above.
                                        entry.lastKeyTime = entry.owner.uiClock;
                                        break;
                                    }
                                    game.editingName = !game.editingName;
                                    // The next key starts a new cell in the field now in use.
                                    game.lastKey = 0;
                                    break;
                                case 2:
                                    if ((bits & 128) == 128 || (bits & 256) == 256 || (bits & 2097152) == 2097152) {
                                        game.showResults();
                                    }
                                    if (((bits & 1) == 1 || (bits & 262144) == 262144) && game.scrollOffset > 0) {
                                        game.scrollOffset--;
                                    }
                                    // Scrolls down only when there are more than 7 lines and the
                                    // last page is not yet shown. For example, 10 lines allow
                                    // scrollOffset up to 3.
                                    if ((bits & 2) != 2 && (bits & 16777216) != 16777216 || game.lineCount <= 7
                                            || game.scrollOffset + 7 >= game.lineCount) {
                                        break;
                                    }
                                    game.scrollOffset++;
                                    break;
                                case 3:
                                    if ((bits & 64) != 64 && (bits & 256) != 256 && (bits & 2097152) != 2097152
                                            && (bits & 512) != 512) {
                                        break;
                                    }
                                    game.entryState = 1;
                                    break;
                                case 5:
                                    if ((bits & 128) == 128) {
                                        game.owner.scoreService.close();
                                        IntroScreen.phase++;
                                        game.entryState = -1;
                                    }
                                    break;
                                case 7:
                                    // Input is ignored until uiClock passes 400. confirmState
                                    // stays between 0 and introScreen.selected. Each move resets
                                    // owner.menuClock; choice 1 closes the score service before
                                    // showing results.
                                    if (game.owner.uiClock > 400) {
                                        if ((bits & 1) == 1 || (bits & 262144) == 262144) {
                                            if (game.confirmState > 0) {
                                                game.confirmState--;
                                            }
                                            game.owner.menuClock = 0;
                                        } else if ((bits & 2) == 2 || (bits & 16777216) == 16777216) {
                                            if (game.confirmState < game.owner.introScreen.lastChoice) {
                                                game.confirmState++;
                                            }
                                            game.owner.menuClock = 0;
                                        } else if ((bits & 256) == 256 || (bits & 2097152) == 2097152 || (bits & 128) == 128) {
                                            if (game.confirmState == 0) {
                                                game.showResults();
                                            } else if (game.confirmState == 1) {
                                                game.owner.scoreService.close();
                                                game.showResults();
                                            }
                                        }
                                    }
                                    break;
                                case 8:
                                    if ((bits & 1) == 1 || (bits & 262144) == 262144) {
                                        if (game.confirmState > 0) {
                                            game.confirmState--;
                                        }
                                        game.owner.menuClock = 0;
                                    } else if ((bits & 2) == 2 || (bits & 16777216) == 16777216) {
                                        if (game.confirmState < game.owner.introScreen.lastChoice) {
                                            game.confirmState++;
                                        }
                                        game.owner.menuClock = 0;
                                    } else if ((bits & 256) == 256 || (bits & 2097152) == 2097152 || (bits & 128) == 128) {
                                        if (game.confirmState == 0) {
                                            game.entryState = 1;
                                        } else if (game.confirmState == 1) {
                                            game.owner.scoreService.close();
                                            game.showResults();
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (IntroScreen.phase < 10) {
                            // Below a stateTimer of 1000, phase 2 ignores keys. Phases 8 and 9 can
                            // be skipped with code bit 256 or 2097152 by setting stateTimer past
                            // 3000, which the update step treats as expired.
                            if (screen.stateTimer < 1000) {
                                if (IntroScreen.phase == 2) {
                                    continue;
                                }
                                if (IntroScreen.phase == 8 || IntroScreen.phase == 9) {
                                    if ((bits & 256) != 256 && (bits & 2097152) != 2097152) {
                                        continue;
                                    }
                                    screen.stateTimer = 3001;
                                    continue;
                                }
                            }
                            if (screen.stateTimer >= 400) {
                                if (IntroScreen.phase == 3) {
                                    // language selection
                                    if ((bits & 128) != 128 && (bits & 256) != 256 && (bits & 2097152) != 2097152) {
                                        if ((bits & 1) != 1 && (bits & 262144) != 262144 || screen.selectedIndex <= 0) {
                                            if (((bits & 2) == 2 || (bits & 16777216) == 16777216)
                                                    && screen.selectedIndex < screen.game.gameText.langCount - 1) {
                                                screen.selectedIndex++;
                                            }
                                        } else {
                                            screen.selectedIndex--;
                                        }
                                    } else {
                                        langText.selectLanguage(screen.selectedIndex);
                                        langText.saveLanguage();
                                        ControllerMidlet.setLocale(screen.selectedIndex);
                                        ControllerMidlet.runSplash();
                                        screen.game.scoreService.setLanguage(screen.selectedIndex);
                                        screen.stateTimer = 0;
                                        screen.waitTime = 0;
                                        // Leaving language selection lands on phase 4, which is
                                        // skipped at once when showWelcome is false.
                                        if (++IntroScreen.phase == 4 && !screen.game.showWelcome) {
                                            IntroScreen.phase++;
                                        }
                                    }
                                } else {
                                    if (IntroScreen.phase == 4) {
                                        if ((bits & 128) != 128 && (bits & 256) != 256 && (bits & 2097152) != 2097152) {
                                            continue;
                                        }
                                        screen.game.saveSettings();
                                    } else {
                                        if (IntroScreen.phase == 5) {
                                            if ((bits & 128) == 128) {
                                                // Turning the option on forces soundSetting to at
                                                // least 2 if it was zero or below; bit 64 turns it
                                                // off. Settings are saved on every key in phase 5.
                                                if (screen.game.soundSetting <= 0) {
                                                    screen.game.soundSetting = 2;
                                                }
                                                screen.game.setSoundLevel(screen.game.soundSetting);
                                                screen.game.soundEnabled = true;
                                                screen.stateTimer = 3001;
                                            } else if ((bits & 64) == 64) {
                                                screen.game.soundSetting = 0;
                                                screen.game.setSoundLevel(screen.game.soundSetting);
                                                screen.game.soundEnabled = false;
                                                screen.stateTimer = 3001;
                                            }
                                            screen.game.saveSettings();
                                            continue;
                                        }
                                        if ((bits & 256) != 256 && (bits & 2097152) != 2097152) {
                                            continue;
                                        }
                                    }
                                    screen.stateTimer = 3001;
                                }
                            }
                        }
                    }
                }
            }
        }
        pressedKeys = 0;
        for (int mask = 1; mask != 67108864; mask <<= 1) {
            if ((mask & releasedKeys) != 0) {
                int key = mask;
                // A release clears that key's held bit in buttons only in game, in mode 1 and not
                // while bonus-paused. Releases arriving before the first tick has completed are
                // dropped, since firstTickDone only becomes true at the end of update.
                if (inputEnabled && firstTickDone && (stateFlags & 8192) != 0) {
                    if (!phaseSwitching && mode == 1) {
                        buttons &= ~key;
                    }
                }
            }
        }
        releasedKeys = 0;
        // uiClock advances only while uiClockRunning is set. It is the clock used for the multi-tap
        // pause, the confirm delay and the submission timeout.
        if (uiClockRunning) {
            uiClock += ticks;
        }
        try {
            if ((this.stateFlags & 8192) != 0) {
                updateGame(ticks);
            } else if ((this.stateFlags & 4096) != 0) {
                owner.menuScreen.update(ticks);
            } else if ((this.stateFlags & 16384) != 0) {
                IntroScreen intro = owner.introScreen;
                int cappedTicks = ticks;
                // A gap over 10000 counts as only 100, so a long stall does not run intro phases
                // past their timers.
                if (cappedTicks > 10000) {
                    cappedTicks = 100;
                }
                LanguageText language = intro.game.gameText;
                // Once stateTimer exceeds 3000 it stops growing; that value means advance the
                // phase below.
                if (intro.stateTimer <= 3000) {
                    // Phases 3, 4, 5, 7 and -99 wait for input: stateTimer is pinned at 1000,
                    // which passes both input gates, and only cursor runs. They advance only when
                    // a key sets stateTimer past 3000 or when confirmed is set.
                    if (IntroScreen.phase != 5 && IntroScreen.phase != -99 && IntroScreen.phase != 7
                            && IntroScreen.phase != 4 && IntroScreen.phase != 3) {
                        intro.stateTimer += cappedTicks;
                    } else {
                        intro.stateTimer = 1000;
                        intro.waitTime += cappedTicks;
                    }
                }
                if (IntroScreen.phase == 0) {
                    intro.confirmed = false;
                } else {
                    if (IntroScreen.phase == 7) {
                        GameCanvas entry = intro.game;
                        switch (entry.entryState) {
                            case 4:
                                // waiting for the score submission to finish
                                if (entry.owner.uiClock - entry.submitStartTime > 27000) {
                                    entry.entryState = 5;
                                    break;
                                }
                                if (entry.entryActive) {
                                    entry.owner.uiClock = 0;
                                    // A result is taken only once a response has arrived and the
                                    // service is no longer busy. Accepted goes to state 7 and
                                    // refused to state 8.
                                    if (entry.owner.scoreService.responseReceived && !entry.owner.scoreService.busy) {
                                        entry.entryActive = false;
                                        if (entry.owner.scoreService.accepted) {
                                            entry.entryState = 7;
                                        } else {
                                            entry.entryState = 8;
                                        }
                                        entry.owner.menuClock = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (IntroScreen.phase == 1) {
                        intro.lastChoice = 1;
                        intro.game.profile.load();
                        intro.game.soundResumePending = false;
                        intro.game.catalogUrl = null;
                        // getAppProperty reads the JAD or manifest attribute. When it is present,
                        // soundResumePending is set and its value is kept in catalogUrl.
                        if (((MIDlet) midlet).getAppProperty("UNITYGAMECATALOGURL") != null) {
                            intro.game.soundResumePending = true;
                            intro.game.catalogUrl = new String(((MIDlet) midlet).getAppProperty("UNITYGAMECATALOGURL"));
                        }
                        ControllerMidlet.setScreenSize(screenWidth, screenHeight);
                        intro.stateTimer = 3001;
                    } else if (IntroScreen.phase == 2) {
                        // Assets load once, guarded by ready. The tables and the meshLoader and menuScreen
                        // init follow the sprite loads.
                        if (!intro.ready) {
                            intro.game.loadSprite(600, false);
                            intro.game.loadSprite(596, false);
                            intro.game.loadSprite(592, false);
                            intro.game.loadSprite(588, false);
                            intro.game.loadSprite(420, false);
                            intro.game.loadSprite(416, false);
                            intro.game.loadSprite(348, false);
                            intro.game.loadSprite(344, false);
                            intro.game.loadSprite(340, false);
                            intro.game.loadSprite(104, false);
                            intro.game.loadSprite(6, true);
                            intro.game.loadSprite(2, true);
                            intro.game.loadSprite(356, false);
                            intro.game.loadSprite(388, false);
                            intro.game.loadSprite(522, false);
                            intro.game.loadSprite(518, false);
                            intro.game.loadSineTable();
                            intro.game.loadDecayTable();
                            intro.game.meshLoader.init();
                            intro.game.menuScreen.init();
                            intro.ready = true;
                        }
                    }
                    // Set after the entry screen is reset, so the following tick enters phase 7
                    // through updateRaceTypeRules with fresh timers.
                    if (intro.confirmed) {
                        intro.confirmed = false;
                        IntroScreen.phase = 7;
                        intro.game.updateState();
                        intro.stateTimer = 0;
                        intro.waitTime = 0;
                    }
                    // Advance one phase, except -99, which holds. The following checks cascade in
                    // order within one tick: phase 3 is skipped when a language is saved or a
                    // number-based service picks language 0; then phase 4 is skipped without
                    // showWelcome; phase 6 is always skipped.
                    if (intro.stateTimer > 3000) {
                        if (IntroScreen.phase != -99) {
                            IntroScreen.phase++;
                        }
                        intro.stateTimer = 0;
                        intro.waitTime = 0;
                        if (IntroScreen.phase == 3) {
                            if (language.loadSavedLanguage()) {
                                ControllerMidlet.setLocale(language.langIndex);
                                ControllerMidlet.runSplash();
                                intro.game.scoreService.setLanguage(language.langIndex);
                                IntroScreen.phase++;
                            } else if (intro.game.scoreService.usesPhoneNumber() || intro.game.scoreService.usesAccountNumber()) {
                                language.selectLanguage(0);
                                language.saveLanguage();
                                ControllerMidlet.setLocale(intro.selectedIndex);
                                ControllerMidlet.runSplash();
                                IntroScreen.phase++;
                            }
                        }
                        if (IntroScreen.phase == 4 && !intro.game.showWelcome) {
                            IntroScreen.phase++;
                        }
                        if (IntroScreen.phase == 6) {
                            IntroScreen.phase++;
                        }
                        // Phase 7 starts name entry only when the score service is enabled;
                        // otherwise it jumps to phase 8.
                        if (IntroScreen.phase == 7) {
                            if (intro.game.scoreService.enabled) {
                                if (!intro.game.entryActive) {
                                    // reset the name entry screen
                                    GameCanvas entry = intro.game;
                                    // An empty field is shown by space-filled buffers and cursors
                                    // at -1. keypadLetters gives the letter group that each keypad digit
                                    // cycles through, with index 10 for key 16.
                                    for (int i = 0; i < 12; i++) {
                                        entry.inputBuffer[i] = ' ';
                                    }
                                    for (int i = 0; i < 10; i++) {
                                        entry.digitBuffer[i] = ' ';
                                    }
                                    entry.nameCursor = -1;
                                    entry.codeCursor = -1;
                                    entry.lastKeyTime = 0;
                                    entry.keypadLetters[0] = "0";
                                    entry.keypadLetters[1] = "1";
                                    entry.keypadLetters[2] = "ABC2";
                                    entry.keypadLetters[3] = "DEF3";
                                    entry.keypadLetters[4] = "GHI4";
                                    entry.keypadLetters[5] = "JKL5";
                                    entry.keypadLetters[6] = "MNO6";
                                    entry.keypadLetters[7] = "PQRS7";
                                    entry.keypadLetters[8] = "TUV8";
                                    entry.keypadLetters[9] = "WXYZ9";
                                    entry.keypadLetters[10] = "_";
                                    entry.inputCursor = 0;
                                    entry.entryActive = true;
                                    entry.submitStartTime = entry.owner.uiClock;
                                    entry.entryState = 4;
                                    entry.editingName = true;
                                    intro.confirmed = true;
                                } else {
                                    IntroScreen.phase = 7;
                                    intro.game.updateState();
                                }
                            } else {
                                IntroScreen.phase = 8;
                            }
                        }
                        intro.stateTimer = 0;
                        intro.waitTime = 0;
                    }
                    // From phase 10 on, control passes to the menu screen.
                    if (IntroScreen.phase >= 10) {
                        intro.game.setState(4096);
                        if (intro.game.scoreService.submitted) {
                            intro.game.menuScreen.rootMenuItems[2].selected = false;
                        }
                    }
                }
            }
            if (owner.achievementTracker != null) {
                AchievementTracker tracker = owner.achievementTracker;
                int ticks3 = ticks;
                if (!tracker.isLocked()) {
                    if (tracker.inRace) {
                        if (tracker.enabled) {
                            int gameMode;
                            // Airtime is only tracked in game modes 0, 3, 5 and 6; gameMode is
                            // assigned here and reused below. lastAirState holds the previous
                            // airState. A jump after more than 200 on the ground reports a quarter
                            // of that span, for example 800 becomes 200.
                            if ((gameMode = tracker.game.config.raceType) == 0 || gameMode == 3 || gameMode == 5 || gameMode == 6) {
                                int intervalDelta = tracker.game.gameTime - tracker.landingTime;
                                int airState = tracker.game.cars[0].airState;
                                if (tracker.lastAirState >= 1 && airState == 0) {
                                    tracker.landingTime = tracker.game.gameTime;
                                } else if (tracker.lastAirState == 0 && airState >= 1) {
                                    if (intervalDelta > 200) {
                                        tracker.onEvent((short) 1, tracker.game.gameTime - tracker.landingTime >> 2);
                                    }
                                } else if (tracker.lastAirState == 0 && airState == 0 && intervalDelta > 200) {
                                    tracker.heldEvent = 1;
                                    tracker.heldValue = intervalDelta >> 2;
                                    tracker.holdCounter = 200;
                                }
                                tracker.lastAirState = airState;
                            }
                            if (gameMode == 0 || gameMode == 3 || gameMode == 5 || gameMode == 6) {
                                int driftState = tracker.game.cars[0].driftState;
                                // The drift event fires on the tick driftState leaves 1, carrying
                                // a tenth of driftDistance.
                                if (tracker.lastDriftState == 1 && driftState != 1) {
                                    tracker.onEvent((short) 10, tracker.game.cars[0].driftDistance / 10);
                                }
                                tracker.lastDriftState = driftState;
                            }
                            // State bits 0 and 1 mark a slot as already done, so it is not checked
                            // again.
                            if ((tracker.slots[4].flags & 3) == 0) {
                                tracker.checkSlot(4, tracker.game.cars[0].progress());
                            }
                            if ((tracker.slots[16].flags & 3) == 0 && tracker.game.cars[0].bonusFlag) {
                                tracker.activateSlot(16);
                            }
                        }
                    } else {
                        tracker.checkSlot(13, tracker.game.profile.bestScore);
                    }
                    if (tracker.cooldown > 0) {
                        tracker.cooldown -= ticks3;
                    }
                    if (tracker.holdCounter > 0) {
                        tracker.holdCounter -= ticks3;
                    }
                    // Compute this before decrementing so it is true only on the tick that takes a
                    // positive timer to zero or below. For example, timer 30 with ticks 50 fires
                    // once; the following ticks see a value that is not positive.
                    boolean isFinished = tracker.timer > 0 && tracker.timer <= ticks3;
                    if (tracker.timer > 0) {
                        tracker.timer -= ticks3;
                    }
                    if (isFinished) {
                        tracker.slots[tracker.pendingIndex].flags |= 2;
                        tracker.flushPending();
                        if (tracker.inRace) {
                            tracker.onEvent((short) 7, -1);
                        }
                    }
                }
            }
            if (owner.popupQueue != null) {
                owner.popupQueue.dispatch(ticks);
            }
        } catch (Exception exception) {
        }
        firstTickDone = true;
    }

  /**
   * Loads the blob first, then moves the cursor to the start stored in dataTable[pageId]. The low
   * 16 bits of dataTable[pageId + 1] index the entry whose high 16 bits are the returned chunk index.
   * Any exception returns -1; if it comes before the cursor is set, the cursor keeps its old
   * value.
   */
  final int openPage(int pageId)
  {
    try
    {
      loadBlob(pageId);
      short descriptor = (short)(owner.dataTable[pageId + 1] & 0xFFFF);
      short chunkIdx = (short)(owner.dataTable[descriptor] >> 16);
      this.readCursor = owner.dataTable[pageId];
      return chunkIdx;
    }
    catch (Exception e) {
    }
    return -1;
  }

  final void closePage(int pageId)
  {
    releaseBlob(pageId);
  }

  /**
   * Reads two bytes little-endian at the cursor and advances it by 2; bytes 0x34 then 0x12 give
   * 0x1234.
   */
  final short readShort(int chunkId)
  {
    int low = this.chunkData[chunkId][this.readCursor];
    int high = this.chunkData[chunkId][(this.readCursor + 1)];
    if (low < 0)
    {
      low += 256;
    }
    if (high < 0)
    {
      high += 256;
    }
    this.readCursor += 2;
    return (short)((low & 0xFF) | (high & 0xFF) << 8);
  }

  /**
   * Returns the byte as 0..255, so -1 comes back as 255, and advances the cursor by one.
   */
  final char readUnsignedByte(int chunkId)
  {
    byte b = this.chunkData[chunkId][this.readCursor];
    this.readCursor += 1;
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
  final int readInt(int chunkId)
  {
    char byte0 = owner.readUnsignedByte(chunkId);
    char byte1 = owner.readUnsignedByte(chunkId);
    char byte2 = owner.readUnsignedByte(chunkId);
    char byte3 = owner.readUnsignedByte(chunkId);
    return byte3 << 24 | byte2 << 16 | byte1 << 8 | byte0;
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
    assertCheck(isDoubleBuffered(),
    		"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\thegamej2me.hpp",
    	    194,
    	    owner);
    this.loading = false;
    // The read helpers and openPage reach data through owner, so reads only work after this
    // assignment.
    owner = this;
  }
  public final synchronized void showNotify()
  {
    this.soundResumePending = true;
    this.showPending = true;
  }
  public final synchronized void hideNotify()
  {
    // run() makes the sound players; a hide before that has none to pause.
    if (this.audioPlayer != null) {
      this.audioPlayer.pause();
    }
    this.hidden = true;
    this.hidePending = true;
  }
  /**
   * Does nothing unless initialized, so a second call is harmless. saveSettings runs before
   * profile and config are cleared. Each helper's release call comes before its field is
   * nulled.
   */
  public final synchronized void releaseAll()
  {
	if(initialized) {
		if ((this.achievementTracker != null) && (this.achievementTracker.enabled)) {
			AchievementTracker  tracker = this.achievementTracker;
		
			tracker.counts = null;
			for (int i = 0; i < 24; i++) {
				tracker.slots[i] = null;
    		}
			tracker.slots = null;
		
			this.achievementTracker.enabled = false;
		}
		this.achievementTracker = null;
		if (this.popupQueue != null) {
			this.popupQueue.release();
		}
		this.popupQueue = null;
		releaseStateResources();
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
    	
    	this.smallFont.unload();
    	this.bodyFont.unload();
    	this.menuFont.unload();
    	this.fontLarge.unload();
    	this.timerFont.unload();
    	
    	this.smallFont = null;
    	this.bodyFont = null;
    	this.menuFont = null;
    	this.fontLarge = null;
    	this.timerFont = null;   	

    	this.menuItemFont = null;
    	this.titleFont = null;
    	this.headingFont = null;
    	this.textFont = null;
    	this.smallTextFont = null;
    	
    	this.owner.gameText.releaseStrings();
    	this.owner.anchorPos = null;
    	this.owner.anchorRot = null;
    	if (this.profile.raceBestPoints != null) 
    		this.profile.raceBestPoints = null;
    	if (this.profile.raceBestTimes != null) {
    		this.profile.raceBestTimes = null;
    	}
    	if (this.profile.levelStars != null) {
    		this.profile.levelStars = null;
    	}
    	if (this.profile.medals != null) {
    		this.profile.medals = null;
    	}
    	if (this.profile.unlockedCars != null) {
    		this.profile.unlockedCars = null;
    	}
    	this.profile = null;
    	this.config = null;
    	this.hudRenderer = null;
    	this.gameText = null;
    	this.introScreen = null;
    	this.cameraTransform = null;
    	this.owner.menuScreen.release();
    	this.owner.meshLoader.release();    
    	this.dataTable = null;
    	this.initialized = false;
    	this.scoreService = null;
    	this.menuScreen = null;
    	this.meshLoader = null;
    	this.sinTable = null;
    	this.decayTable = null;
    }
    
    System.currentTimeMillis();
  }

  /**
   * Digit keys 48..57 map to bits 16..25. Codes -1..-4 swap their bits when landscapeMode is set.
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
      return landscapeMode ? 4 : 1;
    }
    if (keyCode == -2) {
      return landscapeMode ? 8 : 2;
    }
    if (keyCode == -3) {
      return landscapeMode ? 2 : 4;
    }
    if (keyCode == -4) {
      return landscapeMode ? 1 : 8;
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
	  int flag = 0;
	  // Codes whose bits 4..19 equal 0x90000 are dropped here, but idle is still cleared.
	  // keyReleased has no such filter.
	  if ((keyCode&0x000FFFF0) != 589824 )
		  flag = keyToFlag(keyCode);
	  if (flag != 0) {
		  this.pressedKeys |= flag;
	  }
  }

  protected final synchronized void keyReleased(int keyCode)
  {
    int flag = 0;
    if ((flag = keyToFlag(keyCode)) != 0){
    	this.releasedKeys |= flag;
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
    	this.runInitialized = false;
    	this.loading = true;
    	setFullScreenMode(true);
    	Display.getDisplay(midlet).setCurrent(this);
    	this.gameThread = new Thread(this);
    	this.gameThread.start();
    } 
  }

    /**
     * Synchronized, so one paint runs at a time on this canvas. Static graphics holds the surface
     * only while the frame is being drawn.
     */
    public final synchronized void paint(Graphics surface) {

        // A canvas with quitRequested set draws nothing at all, not even the controller overlay drawn at the end.
        if (this.quitRequested) {
            return;
        }
        Graphics original = surface;
        // In landscape mode every layer is drawn into the 320x240 back buffer, and that buffer is
        // copied onto the real surface at the end.
        if (landscapeMode) {
            surface = backBuffer.getGraphics();
        }
        // Helper drawing calls reach the current surface through this static field. It is cleared
        // again after the frame so nothing can draw outside paint.
        graphics = surface;
        // Each paint advances one of four sprite ids (600, 596, 592, 588) and wraps back to the
        // first. This cycles the centred sprite while showBusyIcon is set.
        if (showBusyIcon) {
            int size = 600;
            switch (spinnerFrame) {
                case 0:
                    size = 600;
                    break;
                case 1:
                    size = 596;
                    break;
                case 2:
                    size = 592;
                    break;
                case 3:
                    size = 588;
                    break;
            }
            // Subtraction binds tighter than the shift, so this is (screen - sprite) / 2. With
            // width 240 and a 40-pixel sprite, x = 100.
            drawSprite(size, screenWidth - getSpriteWidth(size) >> 1, screenHeight - getSpriteHeight(size) >> 1);
            if (++spinnerFrame >= 4) {
                spinnerFrame = 0;
            }
        } else if (!this.quitRequested && inputEnabled && this.firstTickDone) {
            // Any exception while drawing is swallowed. The rest of that frame is dropped, but the
            // controller overlay and debug copy below still run.
            try {
                // The stateFlags bits choose one layer in priority order: 8192 the mode screens, then
                // 4096 the menu, then 16384 the intro.
                if ((stateFlags & 8192) != 0) {
                    // While phaseSwitching is set the mode screens are skipped, but the fps, memory
                    // and achievement overlays still draw.
                    if (!this.phaseSwitching) {
                        if (this.mode == 1) {
                            this.renderScene();
                        } else if (this.mode == 4 || this.mode == 5) {
                            // itemListIndex indexes the owner's itemLists array. It must stay within 0 to
                            // itemListCount - 1, and the arrow checks below assume that range.
                            this.owner.itemLists[this.itemListIndex].setOrigin(0, 40);
                            this.owner.itemLists[this.itemListIndex].setViewport(screenWidth, (screenHeight - 40) - 15);
                            this.owner.setClipRect(0, 0, screenWidth, screenHeight);
                            LanguageText lang = this.owner.gameText;
                            fillRect(0, 0, screenWidth, screenHeight, 0);
                            lang.drawFooter();
                            lang.drawCaption(0, 0);
                            // The wrapped title is narrowed by both arrow sprite widths so it
                            // cannot run under them.
                            int titleWidth = (screenWidth - this.owner.getSpriteWidth(400)) - this.owner.getSpriteWidth(396);
                            this.titleFont.drawWrapped(lang.strings[309], 0, lang.strings[309].length(), titleWidth, screenWidth >> 1, 0, 1, 0, -1, -1);
                            // Precedence makes this (uiClock >> 9) & 1. The arrows draw only
                            // while bit 9 of uiClock is set.
                            if ((this.owner.uiClock >> 9 & 1) == 1) {
                                // Each arrow shows only when there is another actor on that side.
                                if (this.itemListIndex > 0) {
                                    this.owner.drawSprite(400, 0, 30);
                                }
                                if (this.itemListIndex < this.itemListCount - 1) {
                                    this.owner.drawSprite(396, screenWidth - this.owner.getSpriteWidth(396), 30);
                                }
                            }
                            this.owner.itemLists[this.itemListIndex].paint();
                        } else if (this.mode == 3) {
                            GameCanvas game = this;
                            LanguageText lang = this.owner.gameText;
                            game.owner.menuItemFont.setColor(16777215);
                            game.fillRect(0, 0, screenWidth, screenHeight, 0);
                            lang.drawFooter();
                            // Sub-screen 1 draws itself entirely. The branches below handle the
                            // other screen ids.
                            if (game.owner.menuScreen.phase == 1) {
                                game.owner.menuScreen.drawHelpPage();
                            } else {
                                game.setClipRect(0, 0, screenWidth, screenHeight);
                                int rowY = 0;
                                // Screens 6 and 7 differ only in their heading string and share
                                // the two-row layout below.
                                if (game.owner.menuScreen.phase == 6) {
                                    game.bodyFont.drawWrapped(lang.strings[54], 0, lang.strings[54].length(), screenWidth - 24, screenWidth >> 1, game.owner.getHeaderHeight() + 4, 1, 0, -1, -1);
                                    lang.drawCaption(2, 1);
                                    lang.drawCaption(0, 0);
                                    int iconHeight = game.getSpriteHeight(392);
                                    // Places two rows, each getHeaderHeight() + 4 tall, above the
                                    // icon and a 15-pixel bottom margin. With height 320, icon 20
                                    // and header 16, rowY = 320 - 15 - 20 - 20 - 20 = 245.
                                    rowY = ((((screenHeight - 15) - iconHeight) - (game.owner.getHeaderHeight() + 4)) - (game.owner.getHeaderHeight() + 4));
                                    // The selection bar sits one row pitch below rowY for each
                                    // step of pendingAction.
                                    game.drawHighlightBar(3, rowY + (game.owner.getHeaderHeight() + 4) * game.pendingAction, screenWidth - 6, game.menuClock);
                                    game.menuItemFont.drawString(lang.strings[1], 0, lang.strings[1].length(), screenWidth >> 1, (rowY + (game.owner.menuItemFont.getHeight() >> 1)) + 3, 5);
                                    rowY += game.owner.getHeaderHeight() + 4;
                                    game.menuItemFont.drawString(lang.strings[2], 0, lang.strings[2].length(), screenWidth >> 1, (rowY + (game.owner.menuItemFont.getHeight() >> 1)) + 3, 5);
                                } else if (game.owner.menuScreen.phase == 7) {
                                    game.bodyFont.drawWrapped(lang.strings[53], 0, lang.strings[53].length(), screenWidth - 24, screenWidth >> 1, game.owner.getHeaderHeight() + 4, 1, 0, -1, -1);
                                    lang.drawCaption(2, 1);
                                    lang.drawCaption(0, 0);
                                    int iconHeight = game.getSpriteHeight(392);
                                    rowY = ((((screenHeight - 15) - iconHeight) - (game.owner.getHeaderHeight() + 4)) - (game.owner.getHeaderHeight() + 4));
                                    game.drawHighlightBar(3, rowY + (game.owner.getHeaderHeight() + 4) * game.pendingAction, screenWidth - 6, game.menuClock);
                                    game.menuItemFont.drawString(lang.strings[1], 0, lang.strings[1].length(), screenWidth >> 1, (rowY + (game.owner.menuItemFont.getHeight() >> 1)) + 3, 5);
                                    rowY += game.owner.getHeaderHeight() + 4;
                                    game.menuItemFont.drawString(lang.strings[2], 0, lang.strings[2].length(), screenWidth >> 1, (rowY + (game.owner.menuItemFont.getHeight() >> 1)) + 3, 5);
                                } else {
                                    // The heading is centred in half a row pitch, and the first
                                    // item starts one and a half pitches further down.
                                    rowY = (game.owner.getHeaderHeight() + 4) >> 1;
                                    if (game.choice == 0) {
                                        game.titleFont.drawString(lang.strings[48], 0, lang.strings[48].length(), screenWidth >> 1, rowY + (game.owner.menuItemFont.getHeight() >> 1), 5);
                                    } else {
                                        game.titleFont.drawString(lang.strings[11], 0, lang.strings[11].length(), screenWidth >> 1, rowY + (game.owner.menuItemFont.getHeight() >> 1), 5);
                                    }
                                    int rowY2 = rowY + (game.owner.getHeaderHeight() + 4) + ((game.owner.getHeaderHeight() + 4) >> 1);
                                    lang.drawFooter();
                                    int index = game.pendingAction;
                                    // When fadeEnd is 2, any nonzero pendingAction highlights the
                                    // second row.
                                    if (game.fadeEnd == 2) {
                                        index = game.pendingAction != 0 ? 1 : 0;
                                    }
                                    game.drawHighlightBar(3, rowY2 + ((game.owner.getHeaderHeight() + 4) * index), screenWidth - 6, game.menuClock);
                                    lang.drawCaption(2, 1);
                                    if (game.choice == 0) {
                                        game.menuItemFont.drawString(lang.strings[49], 0, lang.strings[49].length(), screenWidth >> 1, (rowY2 + (game.owner.menuItemFont.getHeight() >> 1)) + 3, 5);
                                        rowY2 += game.owner.getHeaderHeight() + 4;
                                        game.menuItemFont.drawString(lang.strings[52], 0, lang.strings[52].length(), screenWidth >> 1, (rowY2 + (game.owner.menuItemFont.getHeight() >> 1)) + 3, 5);
                                        rowY2 += game.owner.getHeaderHeight() + 4;
                                        // scratchText is a shared scratch string that every
                                        // composed label overwrites. This one is strings[29] + " "
                                        // + strings[30] when soundSetting is 0, otherwise
                                        // strings[31].
                                        game.owner.scratchText = "";
                                        StringBuffer text = new StringBuffer();
                                        GameCanvas host = game.owner;
                                        host.scratchText = text.append(host.scratchText).append(lang.strings[29]).toString();
                                        StringBuffer text1 = new StringBuffer();
                                        GameCanvas host1 = game.owner;
                                        host1.scratchText = text1.append(host1.scratchText).append(" ").toString();
                                        if (game.soundSetting == 0) {
                                            StringBuffer text2 = new StringBuffer();
                                            GameCanvas host2 = game.owner;
                                            host2.scratchText = text2.append(host2.scratchText).append(lang.strings[30]).toString();
                                        } else {
                                            StringBuffer text2 = new StringBuffer();
                                            GameCanvas host2 = game.owner;
                                            host2.scratchText = text2.append(host2.scratchText).append(lang.strings[31]).toString();
                                        }
                                        game.menuItemFont.drawString(game.scratchText, 0, game.scratchText.length(), screenWidth >> 1, (rowY2 + (game.owner.menuItemFont.getHeight() >> 1)) + 3, 5);
                                        // Left and right labels mark the row only while it is
                                        // selected and bit 9 of uiClock is set.
                                        if (game.pendingAction == 2 && (game.uiClock >> 9 & 1) == 1) {
                                            game.drawLeftArrow(10, (rowY2 + ((game.owner.getHeaderHeight() + 4) >> 1)) - 2);
                                            game.drawRightArrow(((screenWidth - 10) - 4), (rowY2 + ((game.owner.getHeaderHeight() + 4) >> 1)) - 2);
                                        }
                                        rowY2 += game.owner.getHeaderHeight() + 4;
                                        game.owner.scratchText = "";
                                        StringBuffer text2 = new StringBuffer();
                                        GameCanvas host2 = game.owner;
                                        host2.scratchText = text2.append(host2.scratchText).append(lang.strings[62]).toString();
                                        StringBuffer text3 = new StringBuffer();
                                        GameCanvas host3 = game.owner;
                                        host3.scratchText = text3.append(host3.scratchText).append(" ").toString();
                                        // The value shown on this row is strings[64] when
                                        // vibrationOn is set, else strings[63].
                                        if (game.owner.vibrationOn) {
                                            StringBuffer text4 = new StringBuffer();
                                            GameCanvas host4 = game.owner;
                                            host4.scratchText = text4.append(host4.scratchText).append(lang.strings[64]).toString();
                                        } else {
                                            StringBuffer text4 = new StringBuffer();
                                            GameCanvas host4 = game.owner;
                                            host4.scratchText = text4.append(host4.scratchText).append(lang.strings[63]).toString();
                                        }
                                        game.menuItemFont.drawString(game.scratchText, 0, game.scratchText.length(), screenWidth >> 1, (rowY2 + (game.owner.menuItemFont.getHeight() >> 1)) + 3, 5);
                                        if (game.pendingAction == 3 && (game.uiClock >> 9 & 1) == 1) {
                                            game.drawLeftArrow(10, (rowY2 + ((game.owner.getHeaderHeight() + 4) >> 1)) - 2);
                                            game.drawRightArrow(((screenWidth - 10) - 4), (rowY2 + ((game.owner.getHeaderHeight() + 4) >> 1)) - 2);
                                        }
                                        rowY2 += game.owner.getHeaderHeight() + 4;
                                        game.menuItemFont.drawString(lang.strings[11], 0, lang.strings[11].length(), screenWidth >> 1, (rowY2 + (game.owner.menuItemFont.getHeight() >> 1)) + 3, 5);
                                        rowY2 += game.owner.getHeaderHeight() + 4;
                                        game.menuItemFont.drawString(lang.strings[50], 0, lang.strings[50].length(), screenWidth >> 1, (rowY2 + (game.owner.menuItemFont.getHeight() >> 1)) + 3, 5);
                                        // Softkey 0 is offered only while the selection is on
                                        // neither of the two value rows.
                                        if (game.pendingAction != 2 && game.pendingAction != 3) {
                                            lang.drawCaption(0, 0);
                                        }
                                    } else if (game.choice == 1) {
                                        game.menuItemFont.drawString(lang.strings[35], 0, lang.strings[35].length(), screenWidth >> 1, (rowY2 + (game.owner.menuItemFont.getHeight() >> 1)) + 3, 5);
                                        rowY2 += game.owner.getHeaderHeight() + 4;
                                        game.menuItemFont.drawString(lang.strings[37], 0, lang.strings[37].length(), screenWidth >> 1, (rowY2 + (game.owner.menuItemFont.getHeight() >> 1)) + 3, 5);
                                        lang.drawCaption(0, 0);
                                    }
                                }
                                // bonusActive mirrors whether the centred sprite is drawn this
                                // frame.
                                if (game.bonusTicks != 0) {
                                    game.drawSprite(600, screenWidth - game.getSpriteWidth(600) >> 1, screenHeight - game.getSpriteHeight(600) >> 1);
                                    game.bonusActive = true;
                                } else {
                                    game.bonusActive = false;
                                }
                            }
                        } else if (this.mode == 2) {
                            GameCanvas game = this;
                            LanguageText lang = this.owner.gameText;
                            game.setClipRect(0, 0, screenWidth, screenHeight);
                            game.fillRect(0, 0, screenWidth, screenHeight, 0);
                            // The bar geometry scales with the screen. At 240x320: bar 192x12 at
                            // (24,288), inner fill area 187x6 at (26,291).
                            int barH = (int) ((float) screenHeight * 0.04F);
                            int barW = (int) ((float) screenWidth * 0.8F);
                            int barY = (int) (((float) screenHeight - (float) screenHeight * 0.1F));
                            int barX = (int) ((float) screenWidth * 0.1F);
                            int innerH = (int) ((float) screenHeight * 0.02F);
                            int innerW = (int) ((float) screenWidth * 0.78F);
                            int fillW = (int) ((float) screenWidth * 0.78F);
                            int innerY = barY + ((barH - innerH) >> 1);
                            int innerX = barX + ((barW - innerW) >> 1);
                            // Steps below 17 draw the progress screen, and step 16 shows a message
                            // instead of the bar. Later steps show the tip pages while tipState is
                            // below 3, then the result page.
                            if (game.loadStep < 17) {
                                int labelY = barY - game.owner.menuItemFont.getHeight();
                                if (game.loadStep == 16) {
                                    game.bodyFont.drawWrapped(lang.strings[67], 0, lang.strings[67].length(), screenWidth, screenWidth >> 1, labelY, 1, 0, -1, -1);
                                } else {
                                    game.bodyFont.drawString(lang.strings[46], 0, lang.strings[46].length(), screenWidth >> 1, labelY, 1);
                                    game.fillRect(barX - 1, barY - 1, barW + 2, barH + 2, 16416779);
                                    game.fillRect(barX, barY, barW, barH, 0);
                                    if (game.loadStep < 15) {
                                        // Steps 1 to 13 grow the fill in proportion to the step.
                                        // With innerW 187, step 6 fills 6 * 187 / 13 = 86. Step 14
                                        // takes the capped branch, and steps 15 and 16 are full.
                                        if (game.loadStep <= 0 || game.loadStep > 13) {
                                            if (game.loadStep > 0) {
                                                int filledWidth;
                                                if ((filledWidth = fillW + game.loadStep * (innerW - fillW) / 15) > innerW) {
                                                    filledWidth = innerW;
                                                }
                                                game.fillRect(innerX, innerY, filledWidth, innerH, 16416779);
                                            }
                                        } else {
                                            game.fillRect(innerX, innerY, game.loadStep * fillW / 13, innerH, 16416779);
                                        }
                                    } else {
                                        game.fillRect(innerX, innerY, innerW, innerH, 16416779);
                                    }
                                }
                                game.owner.fontLarge.drawString(lang.strings[303], 0, lang.strings[303].length(), screenWidth - 2, 10, 2);
                                // Each race type owns three consecutive strings from 171, chosen
                                // by hintVariant. Race type 2 with hintVariant 1 gives 178.
                                int textIndex = 171 + game.config.raceType * 3 + game.hintVariant;
                                int rowY = 10 + (game.titleFont.getHeight() << 1);
                                game.bodyFont.drawWrapped(lang.strings[textIndex], 0, lang.strings[textIndex].length(), screenWidth, screenWidth >> 1, rowY, 1, 0, -1, -1);
                            } else if (game.tipState < 3) {
                                lang.drawFooter();
                                lang.drawCaption(0, 0);
                                game.owner.titleFont.drawString(lang.strings[307], 0, lang.strings[307].length(), screenWidth - 2, 10, 2);
                                int rowY = 48;
                                int track = game.config.track;
                                // Each track row holds groups of four entries starting at
                                // tipOffset: main sprite, two optional sprites (-1 skips them)
                                // and a string index.
                                int mainSprite = game.tipPages[track][game.tipOffset];
                                int id = game.tipPages[track][game.tipOffset + 1];
                                int thirdSprite = game.tipPages[track][game.tipOffset + 2];
                                int retry = game.tipPages[track][game.tipOffset + 3];
                                game.drawSprite(mainSprite, (screenWidth >> 1) - (game.getSpriteWidth(mainSprite) >> 1), rowY);
                                rowY = 44;
                                if (id != -1) {
                                    game.drawSprite(id, (screenWidth >> 1) - (game.getSpriteWidth(id) >> 1), rowY);
                                }
                                if (thirdSprite != -1) {
                                    game.drawSprite(thirdSprite, (screenWidth >> 1) - (game.getSpriteWidth(thirdSprite) >> 1), rowY);
                                }
                                rowY = 138;
                                game.bodyFont.drawWrapped(lang.strings[retry], 0, lang.strings[retry].length(), screenWidth, screenWidth >> 1, rowY, 1, 0, -1, -1);
                            } else {
                                lang.drawFooter();
                                lang.drawCaption(0, 0);
                                game.owner.fontLarge.drawString(lang.strings[305], 0, lang.strings[305].length(), screenWidth >> 1, 5, 1);
                                int textIndex = 0;
                                int size = 77;
                                // Each race type picks a description string and a title pair, and
                                // a win takes the higher id of the pair. Types outside 0 to 6 keep
                                // index 0 and title 77.
                                if (game.config.raceType == 0) {
                                    textIndex = 156;
                                    size = game.config.won ? 85 : 84;
                                } else if (game.config.raceType == 1) {
                                    textIndex = 158;
                                    size = game.config.won ? 87 : 86;
                                } else if (game.config.raceType == 2) {
                                    textIndex = 160;
                                    size = game.config.won ? 83 : 82;
                                } else if (game.config.raceType == 4) {
                                    textIndex = 162;
                                    size = game.config.won ? 79 : 78;
                                } else if (game.config.raceType == 3) {
                                    textIndex = 164;
                                    size = game.config.won ? 81 : 80;
                                } else if (game.config.raceType == 5) {
                                    textIndex = 168;
                                    size = game.config.won ? 77 : 76;
                                } else if (game.config.raceType == 6) {
                                    textIndex = 166;
                                    size = game.config.won ? 89 : 88;
                                }
                                game.owner.smallFont.drawString(lang.strings[size], 0, lang.strings[size].length(), screenWidth >> 1, 20, 1);
                                game.owner.titleFont.getHeight();
                                game.owner.headingFont.getHeight();
                                int id = 0;
                                // The description starts a quarter of the way down the screen.
                                // drawWrapped returns the y used to place the reward line below
                                // it.
                                int retry = screenHeight >> 2;
                                int textEnd = game.smallFont.drawWrapped(lang.strings[textIndex], 0, lang.strings[textIndex].length(), screenWidth - 20, screenWidth >> 1, retry, 1, 0, -1, -1);

                                // The reward line is left out for race type 4 and whenever the
                                // reward is zero.
                                if (game.config.raceType != 4 && game.owner.config.reward != 0) {
                                    int rowY = textEnd + game.owner.menuItemFont.getHeight();
                                    game.owner.scratchText = "";
                                    StringBuffer text = new StringBuffer();
                                    GameCanvas host = game.owner;
                                    host.scratchText = text.append(host.scratchText).append(lang.strings[192]).toString();
                                    StringBuffer text1 = new StringBuffer();
                                    GameCanvas host1 = game.owner;
                                    host1.scratchText = text1.append(host1.scratchText).append(game.owner.config.reward).toString();
                                    game.bodyFont.drawWrapped(game.scratchText, 0, game.scratchText.length(), screenWidth, screenWidth >> 1, rowY, 1, 0, -1, -1);
                                }
                            }
                            // While frameDelay2 is positive, another repaint is requested from
                            // inside this paint.
                            if (game.frameDelay2 > 0) {
                                game.repaintNow();
                                game.bonusActive = true;
                            }
                            // A negative loadStep counts up by one per painted frame until it
                            // reaches zero.
                            if (game.loadStep < 0) {
                                game.loadStep++;
                            }
                        } else if (this.mode == 6 && this.cutsceneTime > 0) {
                            GameCanvas game = this;
                            game.owner.renderScene();
                            game.owner.gameText.drawFooter();
                            game.owner.gameText.drawCaption(7, 0);
                            game.owner.gameText.drawCaption(94, 1);
                        }
                    }
                } else if ((stateFlags & 4096) != 0) {
                    this.owner.menuScreen.paint();
                } else if ((this.stateFlags & 16384) != 0) {
                    this.owner.introScreen.draw();
                }
                // The fps overlay measures the time since the last frame that drew it.
                if (this.needsRedraw) {
                    this.currentFrameTime = System.currentTimeMillis();
                    this.frameDelay = this.currentFrameTime - this.startTime;
                    // The clamp to 1 ms keeps the division below from throwing when two frames
                    // share a millisecond or the clock steps back.
                    if (this.frameDelay <= 0L) {
                        this.frameDelay = 1L;
                    }

                    // A 40 ms gap gives 1000 / 40 = 25.
                    int fps = (int) (1000L / this.frameDelay);
                    this.owner.scratchText = "" + fps;
                    this.bodyFont.drawString(this.scratchText, 0, this.scratchText.length(), screenWidth >> 1, screenHeight, 9);
                    this.startTime = System.currentTimeMillis();
                }
                // Flag 128 shows boneIndex at three quarters of the screen width.
                if ((this.cheatFlags & 128) != 0) {
                    this.owner.scratchText = "" + this.boneIndex;
                    this.bodyFont.drawString(this.scratchText, 0, this.scratchText.length(), (screenWidth >> 1) + (screenWidth >> 2), screenHeight, 9);
                }
                // Flag 32 draws the memory overlay straight onto graphics over a black 50-pixel
                // strip. Flag 64 forces a collection first and adds "G" to the line, and
                // showMemoryInfo adds "D".
                if ((this.cheatFlags & 32) != 0) {
                    if ((this.cheatFlags & 64) != 0) {
                        System.gc();
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, 50);
                    graphics.setColor(255, 255, 255);
                    long totalMem = Runtime.getRuntime().totalMemory();
                    long freeMem = Runtime.getRuntime().freeMemory();
                    graphics.drawString("TotalMem: " + String.valueOf(totalMem), screenWidth - 10, 10, Graphics.RIGHT | Graphics.TOP);
                    String suffix = "";
                    if (showMemoryInfo) {
                        suffix += "D";
                    }
                    if ((this.cheatFlags & 64) != 0) {
                        suffix += "G";
                    }
                    graphics.drawString(suffix + " UsedMem: " + String.valueOf(totalMem - freeMem), screenWidth - 10, 30, Graphics.RIGHT | Graphics.TOP);
                }

                AchievementTracker tracker;
                if (this.owner.achievementTracker != null) {
                    // Achievement popups draw only when the tracker is enabled, not locked, and
                    // suspended.
                    if ((tracker = this.owner.achievementTracker).enabled && !tracker.isLocked() && tracker.inRace) {
                        int lineHeight = tracker.game.bodyFont.getHeight();
                        int textX = screenWidth >> 1;
                        int rowY = screenHeight - 60;
                        LanguageText lang = tracker.game.gameText;
                        tracker.game.setClipRect(0, 0, screenWidth, screenHeight);
                        if (tracker.timer > 0) {
                            tracker.game.bodyFont.getHeight();
                            // The popup height comes from the tracker's timer against a span of
                            // 3000 between 35 and screenHeight - 60.
                            int gauge = tracker.drawIcon(tracker.pendingIndex, 35, screenHeight - 60, tracker.timer, 3000);
                            int iconWidth = tracker.game.getSpriteWidth(188);
                            int offset = tracker.game.splineInterpolate(0, 0, 7, 7, gauge);
                            tracker.game.bodyFont.drawString(lang.strings[251 + tracker.pendingIndex], 0, lang.strings[251 + tracker.pendingIndex].length(), textX + iconWidth, screenHeight - offset, 5);
                        }
                        if (tracker.cooldown > 0) {
                            // Achievement names start at string 240, and the pending ones start at
                            // 251.
                            tracker.game.bodyFont.drawString(lang.strings[240 + tracker.lastEvent], 0, lang.strings[240 + tracker.lastEvent].length(), textX, rowY, 9);
                            int rowY1 = rowY + lineHeight;
                            tracker.game.scratchText = "";
                            StringBuffer text = new StringBuffer();
                            GameCanvas host = tracker.game;
                            host.scratchText = text.append(host.scratchText).append("+").toString();
                            StringBuffer text1 = new StringBuffer();
                            GameCanvas host1 = tracker.game;
                            host1.scratchText = text1.append(host1.scratchText).append(tracker.lastValue).toString();
                            tracker.game.bodyFont.drawString(tracker.game.scratchText, 0, tracker.game.scratchText.length(), textX, rowY1, 9);
                            rowY = rowY1 + lineHeight;
                        }
                        if (tracker.holdCounter > 0) {
                            tracker.game.bodyFont.drawString(lang.strings[240 + tracker.heldEvent], 0, lang.strings[240 + tracker.heldEvent].length(), textX, rowY, 9);
                            int rowY1 = rowY + lineHeight;
                            tracker.game.scratchText = "";
                            StringBuffer text = new StringBuffer();
                            GameCanvas host = tracker.game;
                            host.scratchText = text.append(host.scratchText).append(tracker.heldValue).toString();
                            tracker.game.bodyFont.drawString(tracker.game.scratchText, 0, tracker.game.scratchText.length(), textX, rowY1, 9);
                        }
                        // The running total appears at the top right only once gameTime reaches
                        // 4000.
                        if (tracker.inRace && tracker.game.gameTime >= 4000) {
                            tracker.game.scratchText = "";
                            StringBuffer text = new StringBuffer();
                            GameCanvas host = tracker.game;
                            host.scratchText = text.append(host.scratchText).append(tracker.total).toString();
                            tracker.game.bodyFont.drawString(tracker.game.scratchText, 0, tracker.game.scratchText.length(), screenWidth - 4, 0, 2);
                        }
                    }
                }

                // Active popupQueue entries are cleared after every drawn frame.
                if (this.owner.popupQueue != null) {
                    this.owner.popupQueue.draw();
                }
            } catch (Exception ex) {
            }
        }
        // Cleared before the controller overlay, so helper calls cannot reach the surface after
        // this point.
        graphics = null;
        // In landscape mode this lands in the back buffer and is rotated along with everything else.
        ControllerMidlet.paintOverlay(surface);
        if (landscapeMode) {
            // Transform 5 is TRANS_ROT90 in MIDP, so the 320x240 buffer is drawn turned a quarter
            // turn from the top-left corner.
            original.drawRegion(backBuffer, 0, 0, 320, 240, 5, 0, 0, 0);
        }
    }


	private static void showMessage(String title, String message, GameCanvas owner) {
        // before the main loop has started, messages only go to the console
        if (!mainLoopStarted) {
            System.out.println(message + " (" + title + ")");
        } else {
            // Only the first message is shown as a TextBox. Later ones are dropped, so the first
            // error stays on screen.
            if (!messageBoxShown) {
                TextBox textBox;
                String globalMsg;
                // Without showMemoryInfo, the title is blanked and the text is either the language
                // table's errorText or a fixed fallback. With showMemoryInfo, the text is the message
                // plus memory figures.
                if (!showMemoryInfo) {
                    title = "";
                    if (owner != null && owner.gameText != null && owner.gameText.strings != null && owner.gameText.errorText != null) {
						globalMsg = owner.gameText.errorText;
                    }
                    else
                    {
                    	globalMsg = "ERROR!";
                    }
                } else {
                    long totalMem = Runtime.getRuntime().totalMemory();
                    long freeMem = Runtime.getRuntime().freeMemory();
                    globalMsg = message + '\n' + "Total Memory: " + totalMem;
                    globalMsg = globalMsg + '\n' + "Used Memory: " + (totalMem - freeMem);
                }
                textBox = new TextBox(title, globalMsg, 1000, TextField.UNEDITABLE);
                Display.getDisplay(midlet).setCurrent(textBox);
                messageBoxShown = true;
            }
        }
    }
    public static void assertAt(int line_number, String sourceFile, int sourceLine, GameCanvas owner) {
        showMessage("Assert", sourceFile + "(" + sourceLine + ") :", owner);
    }

    public static void assertCheck(boolean condition, String sourceFile, int sourceLine, GameCanvas owner) {
        if (!condition) {
            showMessage("Assert", sourceFile + "(" + sourceLine + ") :", owner);
        }
    }

    private static void assertError(int line_number, String sourceFile, int sourceLine, String data, GameCanvas owner) {
        showMessage("Assert", sourceFile + "(" + sourceLine + ") : Error: " + data, owner);
    }

	public final void run () {

		// Initialization runs only on the first call to run(). runInitialized is set on both success
		// and failure.
		if ( !runInitialized ) {
			loading = true;
			initialized = false;

			quitRequested = false;

			comboIndex													= 0;
			cheatFlags															= 0;

			showWelcome														= false;

			vibrationOn													= true;

			spinnerFrame												= 0;

			finished															= false;
			showPending															= false;
			hidden														= false;
			hidePending													= false;

			try {
				if ( !initialized ) {

					GameCanvas P			= this;						

					P.meshLoader				= new MeshLoader( P );
					P.menuScreen				= new MenuScreen( P );
					P.achievementTracker				= new AchievementTracker( P );

					// scoring system setup
					AchievementTracker tracker = P.achievementTracker;
					if ( !tracker.enabled ) {
						tracker.modified = false;
						tracker.enabled = true;
						tracker.count = 0;
						tracker.timer = 0;
						tracker.slots = new SlotState[24];
						for ( int idx = 0; idx < 24; idx++ ) {
							tracker.slots[idx] = new SlotState();
							// Entry ids run from 275 to 298, one per slot.
							tracker.slots[idx].descriptionId = idx + 275;
						}
						for ( int idx = 0; idx < 24; idx++ ) {
							// Entries without a case below keep -1 for icon, condition and target.
							tracker.slots[idx].iconId = -1;
							tracker.slots[idx].condition = -1;
							tracker.slots[idx].target = -1;
							switch ( idx ) {
								case 0:
									tracker.slots[idx].iconId = 84;
									tracker.slots[idx].condition = 3;
									tracker.slots[idx].target = 8000;
									break;
								case 1:
									tracker.slots[idx].iconId = 80;
									tracker.slots[idx].condition = 3;
									tracker.slots[idx].target = 16000;
									break;
								case 2:
									tracker.slots[idx].iconId = 92;
									tracker.slots[idx].condition = 3;
									tracker.slots[idx].target = 8;
									break;
								case 3:
									tracker.slots[idx].iconId = 64;
									tracker.slots[idx].condition = 3;
									tracker.slots[idx].target = 30;
									break;
								case 4:
									tracker.slots[idx].iconId = 28;
									tracker.slots[idx].condition = 3;
									tracker.slots[idx].target = 150;
									break;
								case 5:
									tracker.slots[idx].iconId = 56;
									tracker.slots[idx].condition = 2;
									tracker.slots[idx].target = 50;
									break;
								case 6:
									tracker.slots[idx].iconId = 12;
									tracker.slots[idx].condition = 2;
									tracker.slots[idx].target = 120000;
									break;
								case 7:
									tracker.slots[idx].iconId = 88;
									tracker.slots[idx].condition = 2;
									tracker.slots[idx].target = 60000;
									break;
								case 8:
									tracker.slots[idx].iconId = 16;
									break;
								case 9:
									tracker.slots[idx].iconId = 20;
									break;
								case 10:
									tracker.slots[idx].iconId = 40;
									tracker.slots[idx].condition = 3;
									tracker.slots[idx].target = 10;
									break;
								case 11:
									tracker.slots[idx].iconId = 100;
									break;
								case 12:
									tracker.slots[idx].iconId = 108;
									break;
								case 13:
									tracker.slots[idx].iconId = 52;
									tracker.slots[idx].condition = 3;
									tracker.slots[idx].target = 1000000;
									break;
								case 14:
									tracker.slots[idx].iconId = 44;
									tracker.slots[idx].condition = 3;
									tracker.slots[idx].target = 200;
									break;
								case 15:
									tracker.slots[idx].iconId = 32;
									tracker.slots[idx].condition = 3;
									tracker.slots[idx].target = 300;
									break;
								case 16:
									tracker.slots[idx].iconId = 96;
									break;
								case 17:
									tracker.slots[idx].iconId = 48;
									break;
								case 18:
									tracker.slots[idx].iconId = 24;
									tracker.slots[idx].condition = 3;
									tracker.slots[idx].target = 4;
									break;
								case 19:
									tracker.slots[idx].iconId = 76;
									tracker.slots[idx].condition = 3;
									tracker.slots[idx].target = 4;
									break;
								case 20:
									tracker.slots[idx].iconId = 60;
									tracker.slots[idx].condition = 3;
									tracker.slots[idx].target = 10000;
									break;
								case 21:
									tracker.slots[idx].iconId = 72;
									break;
								case 22:
									tracker.slots[idx].iconId = 36;
									break;
								case 23:
									tracker.slots[idx].iconId = 68;
									break;
								// Not reachable while the loop bound and the case labels both
								// cover 0 to 23.
								default:
									assertCheck( false, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\scoringsystem.hpp", 244, tracker.game );
									break;
							}
						}
						// Defaults are filled in before load() is called. stats is allocated and
						// zeroed after it.
						tracker.resetSlots();
						tracker.counts = new int[13];
						for ( int idx = 0; idx < 13; idx++ ) {
							tracker.counts[idx] = 0;
						}
					}

					P.popupQueue				= new PopupQueue( P );
					P.popupQueue.init();
					P.scoreService				= new EffectSystem( P );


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
					// trailing bytes unread into dataTable. For example, a size of 10 gives 2 ints
					// and drops 2 bytes.
					P.dataTable = new int[size >> 2];
					byte[] bytes = new byte[size];
					dis.readFully(bytes);
					for ( int index = P.dataTable.length; --index >= 0;  ) {
					    int byteOffset = index << 2;
					    // The first byte is not masked, so its sign carries into the result. Bytes
					    // 00 00 01 02 give 258, and a first byte of 0xFF gives a negative int.
					    P.dataTable[index] = (bytes[byteOffset] << 24 | (bytes[byteOffset + 1] & 255) << 16 | (bytes[byteOffset + 2] & 255) << 8 | bytes[byteOffset + 3] & 255);
					}
					dis.close();
					
					loadSettings();
					if ( landscapeMode ) {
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

					internal2.recordStoreFull							= false;
					internal2.soundResumePending										= false;
					internal2.pressedKeys													= 0;
					internal2.releasedKeys							= 0;
					internal2.soundSuspended												= false;
					internal2.catalogEnabled												= false;
					internal2.catalogUrl												= null;
					
					// read the application properties; the demo mode flag is checked but not used
					if ( midlet.getAppProperty("UNITYDEMOMODE") != null )
					{
						String demo = midlet.getAppProperty("UNITYDEMOMODE");
						demo.equals( "Y" );
					}

					if ( midlet.getAppProperty("UNITYGAMECATALOGURL") != null )
					{
						// The catalog property sets catalogEnabled and keeps its text in catalogUrl.
						internal2.catalogEnabled = true;
						internal2.catalogUrl = new String( midlet.getAppProperty("UNITYGAMECATALOGURL") );
					}

					internal2.smallFont															= new BitmapFont( internal2 );
					internal2.bodyFont														= new BitmapFont( internal2 );
					internal2.menuFont																= new BitmapFont( internal2 );
					internal2.fontLarge														= new BitmapFont( internal2 );
					internal2.timerFont														= new BitmapFont( internal2 );

					internal2.smallFont.reset();
					internal2.bodyFont.reset();
					internal2.menuFont.reset();
					internal2.fontLarge.reset();
					internal2.timerFont.reset();

					internal2.smallFont.load( 931, 697 );
					internal2.bodyFont.load( 926, 694 );
					internal2.menuFont.load( 926, 694 );
					internal2.fontLarge.load( 936, 700 );
					internal2.timerFont.load( 913, 688 );

					internal2.smallFont.setColor( 0x00FFFFFF );
					internal2.bodyFont.setColor( 0x00FFFFFF );
					internal2.menuFont.setColor( 0x00FFFFFF );
					internal2.fontLarge.setColor( 0x00FFFFFF );
					internal2.timerFont.setColor( 0x00FFFFFF );

					// These fields are aliases, not copies. A change to menuFont, fontLarge,
					// bodyFont or smallFont also shows through them.
					internal2.menuItemFont				= internal2.menuFont;
					internal2.titleFont					= internal2.fontLarge;
					internal2.headingFont					= internal2.bodyFont;
					internal2.textFont						= internal2.bodyFont;
					internal2.smallTextFont						= internal2.smallFont;
					
					internal2.scoreService.init();

					GameCanvas m = internal2;
					// owner must be set here, before anchorPos and anchorRot are allocated through
					// m3.owner below.
					internal2.owner = m;
					m.introScreen = new IntroScreen( m );

					m.hudRenderer = new HudRenderer(m);
					
					m.gameText = new LanguageText(
							m);
					m.gameText.loadLanguageTables();					
					
					m.profile = new ProfileStore(m);
					m.config = new RaceState(
							m);

					GameCanvas m3 = m;
					m.cutsceneTime = 0;
					m3.cutscene = null;
					m3.cutsceneActorCount = 0;
					m3.cutsceneActors = null;
					m3.actorTransforms = null;
				    				    
					m3.owner.anchorPos = new int[ 3 ];
					m3.owner.anchorRot = new int[ 3 ];

					m.cameraTransform = new Transform();
						
					m.phaseSwitching = false;

					m.cars = null;
					m.aiCars = null;
					m.loadedCars = null;

					m.navMesh = null;
					m.meshProbe = null;
					m.groundProbe = null;

					m.bonusLimit = 10;

					m.energy = 100;
										
					m.bonusTimer = 100;

					internal2.stateFlags = 16384;
					internal2.uiClock = 0;

					internal2.uiClockRunning = true;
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
				quitRequested = true;
				runInitialized = true;
				// As the main loop does on a failure: the game cannot go on half set up.
				midlet.notifyDestroyed();
				return;
			}

			loading													= false;
			loopFrames = 0;

			lastFrameTime				= System.currentTimeMillis();
			runInitialized												= true;

			// Called directly so the layout values are computed once the subsystems exist.
			sizeChanged( screenWidth, screenHeight );

		}

		// from here on, messages are shown on screen
		if ( !mainLoopStarted ) 
		{
			mainLoopStarted = true;
		}

		// main loop
		while ( !finished ) {

			if( !hidden )
			{
				// Read key presses
				midlet.getController().updateDpad();

				// Checked before update() as well as after, so a pause set between frames ends the
				// loop without another update.
				if ( quitRequested )
				{			
					// Once a message box is on screen, the MIDlet is not destroyed, so the message
					// stays visible. The loop still ends.
					if ( !messageBoxShown )
					{
						hideNotify();
						releaseAll();
						midlet.notifyDestroyed();
					}
					finished													= true;
				}

				try {
					long now = System.currentTimeMillis ();
					int ticks								= ( int ) (now - lastFrameTime);

					lastFrameTime														= now;

					int updateCount = 1;
					// Clamping to 100 ms caps the step passed to update() after a stall. A tick of
					// 0 skips update() for this pass.
					if ( ticks > 100 ) {
						ticks															= 100;
					}

					if(ticks == 0){
						updateCount = 0;
					}
					// The loop body runs at most once per frame, and not at all while loading or
					// quitRequested.
					for ( int pass = 0; !this.loading && !quitRequested && pass < updateCount; pass++ ) {
						update( ticks );
					}
				} catch ( Exception exi ) {
					quitRequested = true;
				} catch ( Error exi ) {
					quitRequested = true;
				}
				loopFrames++;
				
				if ( quitRequested )
				{
					if ( !messageBoxShown )
					{
						hideNotify();						
						releaseAll();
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
				// hidePending fires once. The visibility change is reported, and if a controller is
				// connected it is disconnected (forceDisconnect), then the ready screen appears after a 100 ms pause.
				if( hidePending )
				{
					hidePending = false;
					onVisibilityChanged( false );					
					if ( ControllerMidlet.isConnected() )
					{
						ControllerMidlet.forceDisconnect();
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
			
			// showPending marks a resume: the canvas is unhidden and the visibility change is reported.
			if( showPending )
			{
				showPending = false;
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
		if ( landscapeMode ) {
			screenWidth = 320;
			screenHeight = 240;
		} else {
			screenWidth = 240;
			screenHeight = 320;
		}

		// In portrait this is 240 / (320 - 29 - 14) = 240 / 277, about 0.866. In landscape mode it is
		// 320 / 197, about 1.624.
		MeshLoader.viewAspectRatio = ( 1.0f * screenWidth )/( 1.0f * ( screenHeight - 29 - 14 ) );		
		MeshLoader.aspectRatio = ( 1.0f * screenWidth )/( 1.0f * screenHeight );
		
		
		// The platform calls this on showing the canvas, before run() has made the fonts; run() calls
		// it again once they exist.
		if ( menuScreen != null && initialized ) {
			menuScreen.layoutPanel();

			// While phase is 1, the text screen for the selected menu item is shown again at the
			// new size. Failures are ignored.
			if(menuScreen.phase == 1)
			{
				owner.repaintNow();
				try
				{
					menuScreen.showHelpPage( menuScreen.currentMenu.items[menuScreen.currentMenu.selected].value, false );		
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
					menuScreen.showHelpPage( 0, false );			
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
						menuScreen.showHelpPage( 1, false );		
					}
					catch( Exception e ){ }
				}				
			}			
		}
	
		owner.setClipRect( 0, 0, screenWidth, screenHeight );

	}

    /**
     * Starts the cutscene of the given type (-1 keeps the current one, 0 intro, 1 finish, 2 crash)
     * with nextMode as the phase that runs after it, and shows the text, if any, as a race message.
     */
    final void showBanner(int type, String text, int nextMode) {
        startCutscene(type, cutscene, nextMode);
        if (text != null) {
            showRaceMessage(text, false);
        }
    }

    /**
     * Called after advanceCutscene has placed every cutscene actor for this frame. Camera.update already
     * set each actor's pose, so nothing else follows them here.
     */
    private void updateActors() {
    }

    /**
     * Lets a method pass on any Throwable without a throws clause, as "throw rethrow(t)".
     * RuntimeException and Error go on unchanged; anything else is wrapped in a RuntimeException.
     */
    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new RuntimeException(t.toString());
    }
}
