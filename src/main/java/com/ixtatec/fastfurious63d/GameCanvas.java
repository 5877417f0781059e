package com.ixtatec.fastfurious63d;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Player;

public final class GameCanvas extends BaseScreen implements Runnable {

    int[] trackData;
    private Image[] images = new Image[43];
    byte[][] chunkData = new byte[24][];
    private int pngLength;
    private byte[] pngBuffer;
    private int assetSource = -1;
    private int[] assetTable;
    private Image[] imagesAlpha = new Image[43];
    private long lastFrameTime;
    private boolean initialized;
    static int screenWidth;
    static int screenHeight;
    boolean paused;
    private boolean finished;
    private boolean dirty;
    private boolean hidden;
    private boolean finished2;
    private int clipX, clipY, clipW, clipH;
    boolean active2;
    int frameCount3;
    boolean finished3;
    boolean finished4;
    boolean finished5;
    String statusText;
    private int animFrame2;
    int level;
    private boolean loading;
    private int frameCount2;
    private Thread gameThread;
    boolean active3;
    boolean soundOn;
    private int comboIndex;
    int flags;
    private int[] inputSequence = new int[5];
    int lives;
    int cameraOffset;
    boolean cornering;
    private boolean inputEnabled;
    private boolean keyDown;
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
    ScrollWrapper camera;
    EffectSystem animator;
    GameCanvas owner;
    short[] shortBuffer;
    private int[] colorData;
    int mode;
    int gameTime;
    int levelIndex;
    private int mapCount;
    int cameraIndex;
    private int entityCount;
    private int comboStep;
    private boolean comboReady;
    private int frameDelay2;
    int angle;
    private int alertTimer;
    private BezierPlayer collider;
    private int actorCount2;
    private Camera[] actors2;
    private Transform[] transforms;
    private int cameraMode3;
    private int[] anchorPos;
    private int[] anchorRot;
    int rank;
    private int[] segmentLengths;
    private short[] indices;
    private int keyCount;
    private int currentKey;
    private int offsetX;
    private int elapsed;
    private boolean aiEnabled;
    int ammo;
    int lineCount;
    int scrollOffset;
    int cameraDist;
    private boolean fadeOut;
    int distance;
    private boolean bonusActive;
    private int bonusTicks;
    private int fadeEnd;
    int buttons;
    boolean drawShadow;
    Transform cameraTransform;
    boolean boosted;
    boolean active;
    private TouchState carState;
    int cameraHeading;
    private int camStartX;
    private int camStartY;
    private int camStartZ;
    private int camEndX;
    private int camEndY;
    private int camEndZ;
    private int camBlendStep;
    private int camBlendTotal;
    private int shakeTimer;
    private int shakeAmount;
    int activeCamera;
    int carIndex;
    int boostTimer;
    int bestTime2;
    private int flashTimer;
    private int flashColor;
    private int countdownTimer;
    private int countdownValue;
    private int lapTimer;
    private int lapCount;
    private int totalLaps;
    private int raceTimer;
    private int bestLapTime;
    private int lastLapTime;
    private int speedValue;
    private int gearValue;
    private int rpmValue;
    private int nitroLevel;
    private int damageLevel;
    short[] pathX;
    short[] pathZ;
    private short[] pathY;
    private short[] pathWidth;
    private short[] pathAngle;
    private boolean pathClosed;
    private int pathSize;
    boolean hasPlayerCar;
    int actionMask;
    byte[] soundData;
    byte[] bufferB;
    byte[] imageData;
    byte[] bufferD;
    byte[] bufferE;
    byte[] bufferF;
    byte[] musicData;
    int recordCount;
    int cursorIndex;
    int checkpointX;
    int cameraIndex2;
    int checkpointZ;
    int checkpointW;
    int savedLane;
    int lapProgress;
    int savedDist;
    byte[] animFrames;
    byte[] animTimes;
    byte[] animFlags;
    byte[] blobE;
    byte[] blobF;
    byte[] blobG;
    byte[] blobH;
    int loopStart;
    int loopEnd;
    int recPenalty;
    int frameIndex;
    int keyState;
    int finishedCars;
    int bestSpeed;
    int bestDist;
    int bestTime;
    private int recordOffset;
    int cursorA;
    int cursorB;
    byte[] pointerData;
    private int pointerIndex;
    NavMesh hudLayer;
    private TouchState menuTouch;
    int focusX;
    int focusY;
    private int touchStartX;
    private int touchStartY;
    private int touchLastX;
    private int touchLastY;
    private int touchTicks;
    private float targetScale;
    float menuScale;
    int menuWidth;
    int menuHeight;
    ProfileStore cacheState;
    RaceState config;
    int difficulty;
    private boolean difficultyChosen;
    private int difficultyCursor;
    int actorCount;
    ItemList[] actors;
    Car[] cars;
    Car[] aiCars;
    private Car[] loadedCars;
    private Car[] drawnCars;
    Car[] allCarsA;
    Car[] allCars;
    private int carSlots;
    int checkpoints;
    int checkpointIndex;
    int meshFlags;
    private int meshCount;
    int boneIndex;
    int animStep;
    int boneFlags;
    int[][] animFrames2;
    private int[] frameOffsets;
    private int frameTotal;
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
    short pathLen;
    short[] appearanceIds;
    VertexBuffer[] vertexBuffers;
    int hitboxCount;
    int[] bufferSizes;
    int pointCount;
    int[] bufferOffsets;
    int bufferCount;
    private int[] checkpoints2;
    int checkpointA;
    int checkpointB;
    int bonusScore;
    private int hitboxCount2;
    private int[] hitboxes;
    int[] collisionBoxes;
    private int collisionCount;
    int activeFrame;
    int currentKind;
    private int loopCount;
    private int[] loopTable;
    private int segmentIndex;
    int frameCount;
    private int rankIndex;
    int[] animKeys;
    int attempts;
    private int failCount;
    private int failLimit;
    int nameLen;
    int attackType;
    private int difficulty2;
    private int anchorX, anchorY, anchorZ;
    int messageTimer;
    int maxY;
    private boolean messageShown;
    String messageText;
    int focusX2;
    int focusY2;
    private int focusZ;
    int steerAngle;
    int randomEvent;
    int currentCheck;
    float bonusRatio;
    int[] bonusList;
    int bonusCount;
    private boolean bonusActive2;
    private boolean bonusDone;
    private boolean bonusFail;
    private int bonusTimer;
    private int bonusLimit;
    private boolean bonusPaused;
    private int bonusPos;
    private int bonusSpeed;
    private int elapsedRounds;
    private int rowOffset;
    private int pendingAction;
    private int choice;
    int hudX, hudY, hudW, hudH, hudPad;
    String messageText2 = "";
    private String[] labels = new String[11];
    private int labelIndex;
    private int labelCount;
    private int labelWidth;
    private int labelHeight;
    private int cursorRow;
    private char currentChar;
    private int charIndex;
    boolean entryActive;
    private int entryState;
    private String inputText;
    private boolean inputEnabled2;
    private int confirmState;
    private int inputCursor;
    private char[] inputBuffer = new char[12];
    private char[] digitBuffer = new char[10];
    public static boolean debugMode = false;
    private Handler audioPlayer = null;
    private long[] crcTable = new long[256];
    private int crcReady = 0;
    private Random random = new Random(System.currentTimeMillis());
    private byte[] scratchBuffer;
    private int[][] soundCues = {{1, 440, -1, -1, 386}, {3, 582, -1, -1, 387, 582, -1, -1, 388, 582, -1, -1, 389},
            {1, 570, -1, -1, 390}, {2, 540, -1, -1, 392, 540, -1, -1, 393},
            {3, 534, -1, -1, 394, 546, -1, -1, 395, 482, -1, -1, 396}, {2, 464, -1, -1, 397, 464, -1, -1, 398},
            {3, 558, -1, -1, 399, 470, -1, -1, 400, 564, -1, -1, 401},
            {3, 528, -1, -1, 402, 534, -1, -1, 403, 552, -1, -1, 404}, {1, 576, -1, -1, 405}};
    private int[] cueCounts = {16};
    private int[][] unlockMasks = {{4194304, 8388608, 524288, 4194304, -1}, {262144, 262144, 8388608, 8388608, -1},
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
    private boolean backBufferReady = false;
    private boolean backBufferDirty;
    private Image backBuffer = Image.createImage(320, 240);
    private static boolean soundReady = false;
    private static boolean assetsReady = false;
    private static boolean firstFrame = false;

    final int sinLerp(int x) {
        // The angle is 16 bits: the high byte indexes the 256-entry table and the low byte is an
        // 8-bit fraction. The next index wraps from 255 to 0. Example: 0x0180 gives the midpoint
        // of entries 1 and 2.
        short s0 = shortBuffer[(x >> 8) & 0xff];
        int   s1 = shortBuffer[(x >> 8) + 1 & 0xff];
        return s0 + ((s1 - s0) * (x & 0xff) /* frac */ >> 8);
    }

    /**
     * 0x4000 is a quarter of the 0x10000 turn, so the sine table yields the cosine.
     */
    final int cosLerp(int x) { return sinLerp(x + 0x4000); }

    /**
     * These take an 8-bit angle with no fraction. 64 is a quarter of 256.
     */
    final int sinFast(int x) { return shortBuffer[x & 0xff]; }   // no lerp
    final int cosFast(int x) { return shortBuffer[(x + 64) & 0xff]; }

    final int inverseLookup(int x) {
        // The argument must be zero or negative. After negation, x >> 12 is the index and the low
        // 12 bits the fraction, and index + 1 must stay below 256. Example: -0x1800 gives the
        // midpoint of entries 1 and 2.
        x = -x;
        debugAssert(x >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.h", 326, owner);
        debugAssert(1 + (x >> 12) < 256, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.h", 327, owner);
        int c0 = colorData[x >> 12];
        int c1 = colorData[(x >> 12) + 1];
        return c0 + ((c1 - c0) * ((x) & 0xfff) >> 12);
    }

    final int inverseLookupShort(int x) {
        // This is the same lookup with an 8-bit fraction, so index + 1 = (x >> 8) + 1 must stay
        // below 256. Example: -0x0180 gives the midpoint of entries 1 and 2.
        x = -x;
        debugAssert(x >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.h", 338, owner);
        debugAssert(1 + (x >> 8) < 256, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.h", 339, owner);
        int c0 = colorData[x >> 8];
        int c1 = colorData[(x >> 8) + 1];
        return c0 + ((c1 - c0) * ((x) & 0xff) >> 8);
    }

    final void silenceSound(int sound) {
        audioPlayer.createPlayer(sound);
    }

    final synchronized void stopSoundSlot(int slot) { audioPlayer.stopSound(slot); }

    final synchronized void playSound(int id) {
        Handler handler = audioPlayer;
        if (!handler.disabled && handler.owner.active2) {
            // The requested sound and the current cameraOffset are recorded even when no player
            // can be found or made.
            handler.currentSound = id;
            handler.currentVolume = handler.owner.cameraOffset;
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
        if (!handler.disabled && handler.owner.active2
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
    final void playOnce(int id) {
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
            handler.currentVolume = -1;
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
        int word = trackData[base + (idx >> 1)];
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
            debugAssert(imagesAlpha[id] != null,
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
            // The low half of trackData[idx + 1] indexes a descriptor word. That word holds the
            // chunk number in its high 16 bits and a reference count in its low 16 bits.
            short fd = (short) (owner.trackData[idx + 1] & 0xffff);
            int cnt = (short) (owner.trackData[fd] & 0xffff);
            debugAssert(cnt >= 0,
                    "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 1232,
                    owner);
            // Only the first reference reads "/<chunk>.dat". The file starts with an int giving
            // the byte count that follows.
            if (0 == cnt++) {
                short chunkIdx = (short) (owner.trackData[fd] >> 16);
                debugAssert(chunkData[chunkIdx] == null,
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
            owner.trackData[fd] = owner.trackData[fd] & 0xffff0000 | cnt;
        } catch (Throwable undeclared) {
            // Any Throwable, including IOException from the read, is passed through rethrow so the
            // method needs no throws clause.
            throw rethrow(undeclared);
        }
    }

    // drop one reference; the last one frees the chunk
    final void releaseBlob(int idx) {
        short fd = (short) (owner.trackData[idx + 1] & 0xffff);
        int cnt = (short) (owner.trackData[fd] & 0xffff);
        debugAssert(cnt != 0,
                "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 1268, owner);
        // Only the last release drops the array and asks for a collection. Earlier releases just
        // lower the count.
        if (--cnt == 0) {
            short chunkIdx = (short) (owner.trackData[fd] >> 16);
            debugAssert(chunkData[chunkIdx] != null,
                    "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 1273,
                    owner);
            chunkData[chunkIdx] = null;
            System.gc();
        }
        owner.trackData[fd] = owner.trackData[fd] & 0xffff0000 | cnt;
    }

}
