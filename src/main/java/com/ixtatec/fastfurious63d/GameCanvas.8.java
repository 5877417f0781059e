package com.ixtatec.fastfurious63d;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

public final class GameCanvas extends BaseScreen implements Runnable {
    int[] intData;
    byte[][] blobs = new byte[24][];
    static int screenWidth;
    static int screenHeight;
    boolean enabled;
    int state;
    boolean visible;
    boolean loaded;
    boolean started;
    String statusText;
    int level;
    boolean active3;
    boolean ready;
    int viewX;
    int viewY;
    int cameraOffset;
    boolean dirty;
    boolean suspended;
    BitmapFont fontSmall;
    BitmapFont fontMedium;
    BitmapFont fontLarge;
    BitmapFont fontTitle;
    BitmapFont fontMenu;
    BitmapFont fontHud;
    BitmapFont fontDigits;
    BitmapFont fontInfo;
    BitmapFont fontLabel;
    private AudioManager audioManager;
    ScrollWrapper camera;
    MeshLoader hud;
    MenuScreen audio;
    AchievementTracker timer;
    PopupQueue overlay;
    LightManager camLight;
    ColorMatrix sky;
    GameCanvas owner;
    short[] trackData;
    int mode;
    int subMode;
    int nextMode;
    int prevMode;
    private int comboStep;
    private int frameDelay2;
    int keyState;
    int angle;
    int lives;
    int ammo;
    private boolean bonusActive;
    Transform transform;
    boolean transformDirty;
    int cameraHeading;
    private int cameraMode;
    int carIndex;
    int boostTimer;
    int bestTime2;
    private int hitCount;
    private int missCount;
    private int dayPhase;
    private int cameraMode2;
    private int bestTime3;
    private int cameraNear;
    private int cameraFar;
    private int extraC;
    private int extraD;
    private int countdown;
    private int baseA;
    private int baseB;
    private int baseC;
    private int baseD;
    short[] leftTrack;
    short[] rightTrack;
    private short[] bodyVertsC;
    private short[] bodyVertsD;
    private short[] bodyVertsE;
    private boolean cameraCutActive;
    private int ambientSoundId;
    boolean hasPlayerCar;
    int selection;
    byte[] soundData;
    byte[] imageData;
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
    int loopStart;
    int frameIndex;
    int lineCount;
    int gameTime;
    int focusX;
    int focusY;
    private int segmentIndex;
    private int carHeading;
    RaceState config;
    Car[] cars;
    Car[] aiCars;
    private Car[] extraObjects;
    private Car[] meshesD;
    Car[] allCarsA;
    Car[] allCars;
    private int boneStride;
    int animFrame;
    short[] animKeys2;
    short[] animTimes2;
    int[] animValues;
    private int animCount;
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
    int[] progressMarks;
    private boolean paused;
    private int bonus_speed_pos;
    private int bonus_speed_text;
    private int soundEventIndex;
    int hudX;
    int hudY;
    int hudW;
    int hudH;
    int hudPad;
    private Random random = new Random(System.currentTimeMillis());

    /**
     * Per-tick update, dispatched on mode. Mode 2 loads a level in stages: each call runs at most
     * one numbered step, so loading is spread over many calls instead of blocking a single one.
     */
    private void updateState2(int currentTime) {
        int i, j, k, y;

        if (paused) return;

        // In modes 1 and 6, input is reset while active3 is set; otherwise the shared timer is
        // zeroed. Every other mode clears active3.
        if (mode == 1 || mode == 6) {
            if (active3) {
                resetInputState();
            } else {
                owner.timer.elapsed = 0;
            }
        } else {
            active3 = false;
        }
        if (mode == 1) {
            updateTimers(currentTime);
            return;
        } else if (mode == 2) {
            // chargement niveau 3d
            System.gc();

            // Steps only run while frameDelay2 is zero or negative. A positive value is instead
            // counted upward on each call.
            if (frameDelay2 <= 0) {
                // A negative comboStep runs no step. Only the collection at the end of the block
                // happens.
                if (comboStep >= 0) {
                    if (comboStep < 17) {
                        if (comboStep > 14 && comboStep < 15) {
                            if (owner.level >= 10) {
                                comboStep += 40;
                                if (comboStep >= 15) comboStep = 15;
                            }
                        }

                        // Both are read fresh on every step. A trackSelected of -1 means no
                        // per-track object table, so the path and tyre counts below fall back to
                        // zero.
                        int currentTrack = owner.config.getCurrentTrack();
                        int trackSelected = owner.config.getTrackFlag();

                        switch (comboStep) {
                        case 1:
                            cameraCutActive = false;

                            owner.audio.music.stop();

                            // Each game type adds its own sprites. Types 0 and 1 add none. The
                            // shared set after this block is loaded for every type.
                            if (config.gameType == 6) {
                                loadSprite(260, false);

                                loadSprite(256, false);

                                loadSprite(252, false);

                                loadSprite(248, false);

                                loadSprite(244, false);

                                loadSprite(240, false);


                            } else if (config.gameType != 0 && config.gameType != 1) {
                                if (config.gameType == 2) {
                                    loadSprite(236, false);
                                    loadSprite(232, false);
                                    loadSprite(228, false);

                                } else if (config.gameType == 4) {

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

                                } else if (config.gameType == 3) {

                                    loadSprite(owner.config.introSprite, false);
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
                                int currentLoad = game2.owner.getPageOffset(gaId);
                                // The count is one unsigned byte, so 0..255 entries. With zero,
                                // all six arrays stay null, and later readers must allow for that.
                                game2.animCount = game2.owner.readUnsignedByte(currentLoad);

                                if (game2.animCount == 0) {
                                    game2.animNormals			= null;
                                    game2.animColors			= null;
                                    game2.animUvs		= null;
                                    game2.animIndices		= null;
                                    game2.edgeOffsets		= null;
                                    game2.edgeLengths		= null;
                                } else {
                                    game2.animNormals			= new short[game2.animCount];
                                    game2.animColors			= new short[game2.animCount];
                                    game2.animUvs		= new short[game2.animCount];
                                    game2.animIndices		= new short[game2.animCount];
                                    game2.edgeLengths		= new int[game2.animCount];
                                    game2.edgeOffsets		= new int[game2.animCount];

                                    for (y = 0; y < game2.animCount; y++) {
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

                                game2.boneStride = game2.owner.readUnsignedByte(currentLoad);
                                String[] meshFiles = new String[game2.boneStride];
                                for (y = 0; y < game2.boneStride; y++) {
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
                                game3.owner.hud.meshes = new Mesh[game3.boneStride][];
                                for (int m = 0; m < game3.boneStride; m++) {
                                    game3.owner.hud.loadInto(meshFiles[m], m);
                                    meshFiles[m] = null;
                                }
                                game3.pathLen = 0;
                                for (int m = 0; m < texCount; m++) {
                                    // One Appearance is built per texture and shared by every
                                    // plane that names that texture.
                                    Appearance appearance = new Appearance();
                                    appearance.setPolygonMode(game3.owner.hud.polygonMode);
                                    Image texture = null;
                                    texture = Image.createImage("/" + textures[m]);
                                    Image2D image2D = null;
                                    // Flagged textures keep their alpha and use the HUD's alpha
                                    // compositing. All others are loaded as RGB without a
                                    // compositing mode.
                                    if (textureAlphaFlags[m]) {
                                        image2D = new Image2D(Image2D.RGBA, texture);
                                        appearance.setCompositingMode(game3.owner.hud.alphaMode);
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
                                            game3.owner.hud.meshes[planeMeshIds[j]][planeGroupIds[j]].setAppearance(0, appearance);
                                            // pathLen counts the planes whose texture flag is not
                                            // 255. It sizes the two arrays built after this loop.
                                            if (textureFlags[m] != 255)
                                                game3.pathLen++;
                                        }
                                    System.gc();
                                }
                                // Any group still without appearance 0 at this point is set to
                                // null so later code can skip it.
                                for (int m = 0; m < game3.owner.hud.meshes.length; m++) {
                                    for (int n = 0; n < game3.owner.hud.meshes[m].length; n++) {
                                        Appearance app = game3.owner.hud.meshes[m][n].getAppearance(0);
                                        if (app == null)
                                            game3.owner.hud.meshes[m][n] = null;
                                    }
                                }
                                game3.appearanceIds = new short[game3.pathLen];
                                game3.vertexBuffers = new VertexBuffer[game3.pathLen];
                                j = 0;
                                // This second pass walks texture-major, then plane, with the same
                                // test as the counting loop above. The two must stay identical, or
                                // j would run past pathLen or leave empty slots.
                                for (int m = 0; m < texCount; m++) {
                                    for (int n = 0; n < planeCount; n++) {
                                        if (planeTextureIds[n] == m && textureFlags[m] != 255) {
                                            // Each slot pairs the texture's flag with the vertex
                                            // buffer of one plane that uses it.
                                            game3.appearanceIds[j] = textureFlags[m];
                                            game3.vertexBuffers[j] = game3.owner.hud.meshes[planeMeshIds[n]][planeGroupIds[n]].getVertexBuffer();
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
                            loadCamera(owner.config.cameraPathId);
                            System.gc();
                            break;
                        case 4:
                            {
                                // -1 marks the opponent count as not yet set. It is then taken
                                // from the track table.
                                if (config.opponentCount == -1) {
                                    config.opponentCount = owner.config.getTrackCount(1);
                                }
                                // All three AI cars start on the left track, inactive and
                                // auto-driven, with a speed limit of 112.
                                for (j = 0; j < 3; j++) {
                                    aiCars[j] = new Car(this);
                                    aiCars[j].init(j);
                                    aiCars[j].setPath(leftTrack, hitCount, cameraNear, baseA);
                                    aiCars[j].inactive = true;
                                    aiCars[j].autoDriven = true;
                                    aiCars[j].speedLimit = 112;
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
                            owner.hud.load( "cutscene_objects.m3g");
                            owner.config.introPath = new BezierPlayer(owner, LevelTable.cutscenePaths[currentTrack][2]);
                            owner.config.midPath = new BezierPlayer(owner, LevelTable.cutscenePaths[currentTrack][3]);
                            owner.config.outroPath = new BezierPlayer(owner, LevelTable.cutscenePaths[currentTrack][4]);

                            // Entry 0 of the track's path list is the number of extra paths.
                            // Entries 1 to that count are the path ids.
                            j = (trackSelected == -1) ? 0 : LevelTable.trackObjects[trackSelected][1][0];

                            if (j > 0) {
                                owner.config.extraPathCount = j;
                                owner.config.extraPaths = new BezierPlayer[j];
                                for (i = 0; i < j; i++)
                                    owner.config.extraPaths[i] = new BezierPlayer(owner, LevelTable.trackObjects[trackSelected][1][i + 1]);
                            } else {
                                owner.config.extraPathCount = 0;
                                owner.config.extraPaths = null;
                            }
                            break;
                        case 6:
                            cameraMode = 0;
                            applyCameraPreset();

                            owner.checkpointX = 0;
                            owner.cameraIndex2 = owner.savedLane;
                            owner.checkpointZ = owner.lapProgress;
                            owner.checkpointW = owner.savedDist;

                            for (j = 0; j < 3; j++) {
                                // Existing objects are reused. Their init ids start at 7.
                                if (extraObjects[j] == null)
                                    extraObjects[j] = new Car(this);
                                extraObjects[j].init(j + 7);
                                extraObjects[j].inactive = true;
                                extraObjects[j].invisible = true;
                                extraObjects[j].loadModel();
                                if (config.altTrackId != -1) {
                                    Math.abs(random.nextInt());
                                }
                            }
                            break;
                        case 7:
                            {
                                loadSkeleton(config.skeletonId);
                                j = config.trackId;
                                k = config.altTrackId;

                                GameCanvas game3 = this;
                                int tag = j;
                                int r = game3.owner.getPageOffset(tag);
                                // Each record is 5 shorts. Every array gets room for 5 extra
                                // records, which are extrapolated past the stored ones. The turn
                                // angle is averaged before extrapolation, so only stored records
                                // count toward it. The base keeps the stored count, while the live
                                // count includes the extras. For example, 100 records give an
                                // array of 525 shorts, a base of 100 and a count of 105.
                                game3.hitCount = game3.owner.readShort( r);
                                game3.leftTrack = new short[(game3.hitCount + 5) * 5];
                                game3.loadVertexRecords(game3.leftTrack, game3.hitCount, r);
                                game3.cameraNear = game3.averageTurnAngle(game3.leftTrack, game3.hitCount);
                                extrapolateRecords(game3.leftTrack, game3.hitCount, 5);
                                game3.baseA = game3.hitCount;
                                game3.hitCount += 5;
                                game3.projectRecords(game3.leftTrack, game3.hitCount);
                                // The blocks are read from the page in a fixed order: left, right,
                                // then the two extra paths for types 2 and 4. The order must match
                                // the data.
                                game3.missCount = game3.owner.readShort( r);
                                game3.rightTrack = new short[(game3.missCount + 5) * 5];
                                game3.loadVertexRecords(game3.rightTrack, game3.missCount, r);
                                game3.cameraFar = game3.averageTurnAngle(game3.rightTrack, game3.missCount);
                                extrapolateRecords(game3.rightTrack, game3.missCount, 5);
                                game3.baseB = game3.missCount;
                                game3.missCount += 5;
                                game3.projectRecords(game3.rightTrack, game3.missCount);

                                if (game3.config.gameType == 2 || game3.config.gameType == 4) {
                                    game3.dayPhase = game3.owner.readShort( r);
                                    game3.bodyVertsC = new short[(game3.dayPhase + 5) * 5];
                                    game3.loadVertexRecords(game3.bodyVertsC, game3.dayPhase, r);
                                    game3.extraC = game3.averageTurnAngle(game3.bodyVertsC, game3.dayPhase);
                                    extrapolateRecords(game3.bodyVertsC, game3.dayPhase, 5);
                                    game3.baseC = game3.dayPhase;
                                    game3.dayPhase += 5;
                                    game3.projectRecords(game3.bodyVertsC, game3.dayPhase);
                                    game3.cameraMode2 = game3.owner.readShort( r);
                                    game3.bodyVertsD = new short[(game3.cameraMode2 + 5) * 5];
                                    game3.loadVertexRecords(game3.bodyVertsD, game3.cameraMode2, r);
                                    game3.extraD = game3.averageTurnAngle(game3.bodyVertsD, game3.cameraMode2);
                                    extrapolateRecords(game3.bodyVertsD, game3.cameraMode2, 5);
                                    game3.baseD = game3.cameraMode2;
                                    game3.cameraMode2 += 5;
                                    game3.projectRecords(game3.bodyVertsD, game3.cameraMode2);
                                } else {
                                    game3.baseC = 0;
                                    game3.baseD = 0;
                                    game3.dayPhase = 0;
                                    game3.cameraMode2 = 0;
                                    game3.bodyVertsC = null;
                                    game3.bodyVertsD = null;
                                    game3.extraC = 0;
                                    game3.extraD = 0;
                                }

                                game3.owner.releaseBlob(tag);

                                if (k != -1) {
                                    int tag2 = k;
                                    GameCanvas game2 = this;
                                    int r2 = game2.owner.getPageOffset(tag2);
                                    game2.bestTime3 = game2.owner.readShort( r2);

                                    // This path gets no extrapolated records, so its array holds
                                    // exactly the stored count.
                                    game2.bodyVertsE = new short[game2.bestTime3 * 5];
                                    game2.loadVertexRecords(game2.bodyVertsE, game2.bestTime3, r2);
                                    game2.countdown = game2.averageTurnAngle(game2.bodyVertsE, game2.bestTime3);
                                    game2.projectRecords(game2.bodyVertsE, game2.bestTime3);
                                    game2.owner.releaseBlob( tag2);
                                }

                                // The start point is the midpoint of the first left and first
                                // right points, scaled up by 16. For example, x values of 100 and
                                // 120 give (1600 + 1920) >> 1 = 1760.
                                focusX = ((leftTrack[0] << 4) + (rightTrack[0] << 4)) >> 1;
                                focusY = ((leftTrack[1] << 4) + (rightTrack[1] << 4)) >> 1;
                                segmentIndex = 0;

                                loadHitboxes();
                                loadCollisionData();
                                loadAnimKeys();

                                // Only type 3 uses a joint set. Other types clear it and the HUD
                                // joints.
                                if (owner.config.gameType == 3) {
                                    owner.loadJoints(owner.config.jointSet);
                                } else {
                                    owner.config.jointSet = -1;
                                    owner.hud.joints = null;
                                }

                                if (config.gameType == 4) {
                                    if (config.chapter == 1) {
                                        loadAnchors(866);
                                    } else if (config.chapter == 4) {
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
                                cars[j].setPath(leftTrack, hitCount, cameraNear, baseA);
                                cars[j].updatePosition();
                                cars[j].inactive = true;
                            }

                            int nb_pnues = 0;
                            if (trackSelected != -1) {
                                nb_pnues = LevelTable.trackObjects[trackSelected][0][0];
                            }

                            if (config.gameType == 5) {
                                for (j = 0; j < 4; j++) {
                                    // In type 5, cars 1 up to the tyre count get a variant from
                                    // the table and are marked. Car 0 is never changed here.
                                    if (j > 0 && j <= nb_pnues) {
                                        cars[j].setVariant(LevelTable.trackObjects[trackSelected][0][j]);
                                        cars[j].marked = true;
                                    }
                                }
                            } else if (config.gameType == 6) {

                                cars[0].setVariant(LevelTable.trackObjects[trackSelected][0][1]);

                            } else if (config.gameType == 2) {

                                // Type 2 puts car 0 on the right path and car 1 on the left. Type
                                // 4 swaps them. Cars 2 and 3 use the two extra paths in both.
                                cars[0].setPath(rightTrack, missCount, cameraFar, baseB);
                                cars[1].setPath(leftTrack, hitCount, cameraNear, baseA);
                                cars[2].setPath(bodyVertsC, dayPhase, extraC, baseC);
                                cars[3].setPath(bodyVertsD, cameraMode2, extraD, baseD);

                            } else if (config.gameType == 4) {

                                cars[0].setPath(leftTrack, hitCount, cameraNear, baseA);
                                cars[1].setPath(rightTrack, missCount, cameraFar, baseB);
                                cars[2].setPath(bodyVertsC, dayPhase, extraC, baseC);
                                cars[3].setPath(bodyVertsD, cameraMode2, extraD, baseD);

                            }

                            meshesD[0] = new Car(this);
                            // j is 4 here, because both loops above end at 4, so this object is
                            // initialised with id 4.
                            meshesD[0].init(j);
                            meshesD[0].health = 0;
                            meshesD[0].progress = 0;

                            if (hasPlayerCar) {
                                meshesD[0].inactive = false;
                                meshesD[0].model.select(ambientSoundId);
                                meshesD[0].loadModel();
                                meshesD[0].isPlayer = true;
                                meshesD[0].speedLimit = 200;
                                meshesD[0].inactive = false;
                                meshesD[0].autopilot = true;
                                meshesD[0].progress = 0;
                                meshesD[0].setPath(leftTrack, hitCount, cameraNear, baseA);
                                meshesD[0].updatePosition();
                                meshesD[0].segment = 0;
                            } else {
                                // Without a player car this object stays inactive, and
                                // ambientSoundId takes the player model.
                                meshesD[0].inactive = true;
                                ambientSoundId = config.playerModel;
                            }

                            checkpointX = 0;
                            cameraIndex2 = savedLane;
                            checkpointZ = lapProgress;
                            checkpointW = savedDist;

                            cursorIndex = 0;

                            if (config.gameType == 2) {
                                cars[0].x = rightTrack[0] << 4;
                                cars[0].y = rightTrack[1] << 4;
                                cars[1].x = leftTrack[0] << 4;
                                cars[1].y = leftTrack[1] << 4;
                                cars[2].x = bodyVertsC[0] << 4;
                                cars[2].y = bodyVertsC[1] << 4;
                                cars[3].x = bodyVertsD[0] << 4;
                                cars[3].y = bodyVertsD[1] << 4;
                            }

                            if (config.chapter == 0) {
                                if (config.stage == 0) {
                                    // In the first stage of chapter 0, car 0 stands alone. Cars 1,
                                    // 2 and 3 chain on to extra objects 0 and 1, and only extra
                                    // object 0 is marked. Extra object 2 is never linked here.
                                    cars[0].prev = null;
                                    cars[0].next = null;

                                    cars[1].prev = null;
                                    cars[1].next = cars[2];
                                    cars[2].prev = cars[1];
                                    cars[2].next = cars[3];
                                    cars[3].prev = cars[2];
                                    cars[3].next = extraObjects[0];

                                    extraObjects[0].prev = cars[3];
                                    extraObjects[0].next = extraObjects[1];
                                    extraObjects[1].prev = extraObjects[0];
                                    extraObjects[1].next = null;

                                    cars[0].marked = false;
                                    cars[1].marked = false;
                                    cars[2].marked = false;
                                    cars[3].marked = false;
                                    extraObjects[0].marked = true;
                                    extraObjects[1].marked = false;
                                }
                            }

                            for (j = 0; j < 3; j++) {
                                aiCars[j].setPath(leftTrack, hitCount, cameraNear, baseA);
                                aiCars[j].inactive = true;
                                aiCars[j].autoDriven = true;
                                aiCars[j].speedLimit = 112;
                            }
                            for (j = 0; j < 3; j++) {
                                extraObjects[j].inactive = true;
                                extraObjects[j].invisible = true;
                                // Linked objects become visible and active. The last one in the
                                // chain gets model 0 and the others model 34. Unlinked ones get
                                // model -1 only when an alt track is set.
                                if (config.altTrackId != -1 && extraObjects[j].prev == null) {
                                    extraObjects[j].model.select(-1);
                                } else if (extraObjects[j].prev != null) {

                                    if (extraObjects[j].next == null)
                                        extraObjects[j].model.select(0);
                                    else
                                        extraObjects[j].model.select(34);

                                    extraObjects[j].invisible = false;
                                    extraObjects[j].inactive = false;

                                }
                            }

                            break;
                        case 9:
                            resetCars();
                            cars[0].controlled = true;
                            cars[0].inactive = false;
                            cars[0].speedLimit = 128;
                            cars[0].model.select(config.playerModel);
                            cars[0].loadModel();
                            break;
                        case 10:
                        case 11:
                        case 12:
                            if (config.opponentCount > 0) {
                                // Steps 10, 11 and 12 load opponents 1, 2 and 3, one per step, and
                                // only up to opponentCount.
                                i = comboStep - 10 + 1;
                                if (i < (config.opponentCount + 1)) {
                                    cars[i].controlled = false;
                                    cars[i].inactive = false;
                                    cars[i].model.select(owner.config.getTrackValue(1, i - 1));
                                    cars[i].loadModel();
                                }
                            } else if (config.aiCount > 0) {
                                // Without opponents, these steps instead pick the models for AI
                                // cars 0..2 and keep the matching cars inactive.
                                i = comboStep - 10;
                                if (i < config.aiCount) {
                                    cars[i + 1].controlled = false;
                                    cars[i + 1].inactive = true;
                                    aiCars[i].model.select(owner.config.getTrackValue(1, i));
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
                                    if (config.gameType == 0 || (config.gameType == 5 || config.gameType == 6)) {
                                        cars[j].radiusX = cars[j].model.data.spheres[cars[j].model.current.sphereIndex].width;
                                        cars[j].radiusY = cars[j].model.data.spheres[cars[j].model.current.sphereIndex].length;
                                    }
                                    if (config.gameType == 3) {
                                        cars[j].radiusX = cars[j].model.data.spheres[cars[j].model.current.sphereIndex].width;
                                        cars[j].radiusY = cars[j].model.data.spheres[cars[j].model.current.sphereIndex].length;
                                    } else if (config.gameType == 1) {
                                        cars[j].radiusX = cars[j].model.data.wheels[cars[j].model.current.wheelIndex].width;
                                        cars[j].radiusY = cars[j].model.data.wheels[cars[j].model.current.wheelIndex].length;
                                    } else if (config.gameType == 2 || config.gameType == 4) {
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
                                            owner.meshesD[0].model.state = 0;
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
                                if (owner.config.gameType == 1) {
                                    cars[j].offroad = true;
                                }
                            }

                            int r = (cars[0].heading >> 8) + 16384;
                            int d0 = -sinLerp(r);
                            int d1 = -cosLerp(r);
                            k = 600;
                            boolean forward = true;

                            // cars are spread along the heading, alternating forward and backward
                            for (j = 0; j < 4; j++) {
                                // Spacing is 600 per index, alternating in sign. Cars 0..3 sit at
                                // 0, -600, +1200 and -1800 along the direction from sinLerp and
                                // cosLerp. The >> 14 scales the product, so a direction value of
                                // 16384 moves car 2 by 1200 units.
                                int d = 0;
                                if (forward)
                                    d = (j * k);
                                else
                                    d = -(j * k);
                                cars[j].x = focusX + ((d0 * d) >> 14);
                                cars[j].y = focusY + ((d1 * d) >> 14);

                                forward = !forward;
                                cars[j].updatePosition();

                                cars[j].setSegment(cars[j].segment);
                            }

                            carHeading = cars[0].heading;
                            cameraHeading = carHeading;
                            audioManager.reset();
                            break;
                        case 14:
                            // Tableau de toutes les voitures
                            i = 4;
                            // Both arrays use the same 11-slot layout. Slots 0-3 hold the race
                            // cars, 4-6 the AI cars, 7-9 the extra objects, and slot 10 the
                            // player-car object.
                            allCarsA = new Car[i + 3 + 3 + 1];
                            allCars = new Car[i + 3 + 3 + 1];

                            for (j = 0; j < 4; j++) 
                                allCarsA[j] = cars[j];

                            for (j = 0; j < 3; j++) 
                                allCarsA[j + i + 0] = aiCars[j];

                            for (j = 0; j < 3; j++) 
                                allCarsA[j + i + 3 + 0] = extraObjects[j];

                            allCarsA[i + 3 + 3 + 0] = meshesD[0];

                            for (j = 0; j < 4; j++) {
                                allCars[j] = cars[j];
                            }

                            for (j = 0; j < 3; j++) {
                                allCars[j + i] = aiCars[j];
                            }

                            for (j = 0; j < 3; j++) {
                                allCars[j + i + 3] = extraObjects[j];
                            }
                            allCars[i + 3 + 3 + 0] = meshesD[0];

                            // Only extra objects linked into a chain are active.
                            for (j = 0; j < 3; j++) {
                                if (extraObjects[j].prev != null) {
                                    extraObjects[j].inactive = false;
                                } else {
                                    extraObjects[j].inactive = true;
                                }
                            }

                            updateCarPhysics(100);
                            updateCamera(100);

                            if (hasPlayerCar) {
                                owner.checkpointX = 0;
                                meshesD[0].progress = 0;
                                owner.cameraIndex2 = owner.savedLane;
                                owner.checkpointZ = owner.lapProgress;
                                owner.checkpointW = owner.savedDist;
                            }

                            loadPathSegments();

                            break;
                        case 15:
                            if (owner.config.gameType == 2 || owner.config.gameType == 4) {
                                j = cars[0].health;

                                // The thresholds are percentages of car 0's health, rounded down.
                                // For example, a health of 200 gives 10, 30, 60, 90, 150 and 200.
                                progressMarks[0] = (j * 5) / 100;
                                progressMarks[1] = (j * 15) / 100;
                                progressMarks[2] = (j * 30) / 100;
                                progressMarks[3] = (j * 45) / 100;
                                progressMarks[4] = (j * 75) / 100;
                                progressMarks[5] = (j * 100) / 100;
                            }

                            showMessage(0, null, 1);
                            placeAtKeyframe(0);
                            boostTimer = 0;
                            carIndex = 0;
                            bestTime2 = 0;

                            owner.cameraOffset = 0;

                            break;

                        // Holds at this step on each call. Only comboStep set to 17 or more from
                        // elsewhere reaches the branch below.
                        case 16:
                            comboStep--;
                            break;
                        }

                        // Every step that runs moves the loader on by one. Case 16 subtracts one
                        // first, so loading holds at step 16 until comboStep is changed outside
                        // this switch. bonus_speed_pos goes back to 0 on every loading step.
                        comboStep++;
                        bonus_speed_pos = 0;

                    } else {
                        // Reached only once comboStep is 17 or more. State 1 starts the chapter's
                        // event sequence and moves to state 2. While the state is 2 or 3, nothing
                        // runs here. Any other state refreshes the HUD and runs phase 6.
                        if (bonus_speed_pos == 1) {
                            bonus_speed_text = soundEvents[config.chapter][0];
                            soundEventIndex = 0;
                            bonus_speed_pos = 2;
                            startEventSequence();
                        } else if (bonus_speed_pos != 2 && bonus_speed_pos != 3) {
                            refreshHud();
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
            releaseActors(currentTime);
        } else if (mode == 6) {
            advanceFrame(currentTime);
        }
    }
}
