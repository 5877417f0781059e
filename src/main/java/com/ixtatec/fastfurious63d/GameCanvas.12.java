package com.ixtatec.fastfurious63d;
import javax.microedition.m3g.VertexBuffer;

/**
 * The lives field holds state bits 0x1000, 0x2000 and 0x4000, and flags2 selects the overlay drawn
 * by renderScreen.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
    int[] trackData;
    byte[][] chunkData = new byte[24][];
    static int screenWidth;
    static int screenHeight;
    boolean exitRequested;
    int frameCounter;
    boolean finished3;
    boolean finished4;
    boolean finished5;
    boolean finished6;
    boolean finished7;
    int angle;
    int lives;
    int cameraOffset2;
    private boolean inputEnabled;
    private boolean keyDown;
    boolean paused;
    BitmapFont hudLayer2;
    BitmapFont backSprites;
    BitmapFont fontLarge;
    BitmapFont activePanel;
    BitmapFont fontDebug;
    BitmapFont fontSmall;
    BitmapFont fontMenu;
    BitmapFont fontTitle;
    LanguageText cameraRig;
    private IntroScreen effectManager;
    Hud hud;
    MenuCursor audio;
    GameTimer timer;
    ScoreEntry animator;
    GameCanvas owner;
    short[] shortBuffer;
    int mode;
    int gameTime;
    int levelIndex;
    int cameraIndex;
    int cameraIndex2;
    private int cameraMode3;
    int itemCount;
    int ammo;
    int itemQty;
    int scrollOffset;
    int cameraDist;
    private EffectQueue secondaryEffects;
    private int hitCount;
    private int missCount;
    private int bestTime1;
    private int bestTime2;
    private int bestTime3;
    private int cameraNear;
    short[] leftTrack;
    short[] rightTrack;
    private short[] bodyVertsC;
    private short[] bodyVertsD;
    private short[] bodyVertsE;
    int motionFlags;
    byte[] soundData;
    byte[] bufferB;
    byte[] imageData;
    byte[] bufferD;
    byte[] bufferE;
    byte[] bufferF;
    byte[] musicData;
    int frameIndex;
    byte[] animFrames;
    byte[] animTimes;
    byte[] animFlags;
    byte[] blobE;
    byte[] blobF;
    byte[] blobG;
    byte[] blobH;
    NavMesh hudLayer;
    private EffectQueue effectQueue;
    LevelConfig config;
    SceneObject[] cars;
    SceneObject[] aiCars;
    private SceneObject[] extraObjects;
    private SceneObject[] meshesD;
    private int boneCount;
    int[][] animFrames2;
    private int[] boneIndices;
    short[] animKeys2;
    short[] animTimes2;
    int[] animValues;
    short[] animNormals;
    short[] animColors;
    short[] animUvs;
    short[] animIndices;
    int[] edgeOffsets;
    int[] edgeLengths;
    short[] appearanceIds;
    VertexBuffer[] vertexBuffers;
    int[] bufferSizes;
    int[] bufferOffsets;
    int bufferCount;
    private int[] checkpoints2;
    private int hitboxCount2;
    private int[] hitboxes;
    int[] collisionBoxes;
    private int collisionCount;
    int activeFrame;
    int currentKind;
    private int loopCount;
    private int[] loopTable;
    int[] animKeys;
    int[] bonusList;
    private boolean bonusPaused;
    private int rowOffset;
    private String[] labels = new String[11];
    private int cursorRow;
    private char currentChar;
    private int charIndex;
    private int flags2;
    private String inputText;
    private boolean inputEnabled2;
    private int confirmState;
    private int inputCursor;
    /**
     * Fixed-size buffers: the whole array is turned into the displayed string, 12 characters for
     * the name and 10 for the code.
     */
    private char[] inputBuffer = new char[12];
    private char[] digitBuffer = new char[10];
    private SoundPlayer audioPlayer = null;

    // Draws the overlay screen selected by flags2.
    final void renderScreen() {
        setClipRect(0, 0, screenWidth, screenHeight);
        fillRect(0, 0, screenWidth, screenHeight, 0);
        owner.cameraRig.drawFooter();
        LanguageText language = owner.cameraRig;
        switch (flags2) {
            case 1: {
                drawCenteredText(328);
                // Margins are one sixteenth of the width. For example, width 240 gives left 15 and
                // field width 210.
                int left = screenWidth >> 4;
                int width = screenWidth - (left << 1);
                int nameY = screenHeight >> 1;
                // The code field sits three font heights below the name field, and each label is
                // drawn one font height above its field.
                int codeY = nameY + owner.activePanel.getHeight() * 3;
                int nameLabelY = nameY - owner.activePanel.getHeight();
                int codeLabelY = codeY - owner.activePanel.getHeight();
                // The outline marks the field being edited: the name field while inputEnabled2 is
                // set, otherwise the code field.
                if (inputEnabled2) {
                    drawRect(left - 1, nameY - 1, width + 2, owner.activePanel.getHeight() + 2);
                } else {
                    drawRect(left - 1, codeY - 1, width + 2, owner.activePanel.getHeight() + 2);
                }
                fillRect(left, nameY, width, owner.activePanel.getHeight(), 5592405);
                String name = new String(inputBuffer);
                backSprites.drawString(owner.cameraRig.strings[329], 0, owner.cameraRig.strings[329].length(), left, nameLabelY, 0);
                backSprites.drawString(name, 0, name.length(), left, nameY, 0);
                // The code field appears only when either kind of code is needed.
                if (owner.animator.needsCode() || owner.animator.needsAltCode()) {
                    String code = new String(digitBuffer);
                    fillRect(left, codeY, width, owner.activePanel.getHeight(), 5592405);
                    backSprites.drawString(owner.cameraRig.strings[332], 0, owner.cameraRig.strings[332].length(), left, codeLabelY, 0);
                    backSprites.drawString(code, 0, code.length(), left, codeLabelY + owner.activePanel.getHeight(), 0);
                }
                if (cursorRow < 0) {
                    owner.cameraRig.drawCaption(2, 1);
                } else {
                    owner.cameraRig.drawCaption(1, 1);
                }
                owner.cameraRig.drawCaption(0, 0);
                break;
            }
            case 2: {
                drawCenteredText(328);
                // The block ends 15 pixels above the bottom and reserves cameraDist + 2 rows. For
                // example, height 320, font height 12 and cameraDist 6 give top = 320 - 15 - 96 =
                // 209.
                int top = screenHeight - 15 - (cameraDist + 2) * backSprites.getHeight();
                backSprites.drawAligned(inputText, 0, inputText.length(), screenWidth - 5, screenWidth / 2, top, 1, 0, scrollOffset, scrollOffset + cameraDist);
                // Bit 9 of cameraOffset2 flips every 512 units, making the arrows blink. The down
                // arrow needs lines left below the window, and the up arrow needs scrollOffset
                // above 0.
                if (scrollOffset + cameraDist + 1 < itemQty && (cameraOffset2 >> 9 & 0x1) == 0x1) {
                    drawCenteredTop(screenWidth >> 1, top + (cameraDist + 1) * (owner.backSprites.getHeight() + 1));
                }
                if (scrollOffset > 0 && (cameraOffset2 >> 9 & 0x1) == 0x1) {
                    drawCenteredBottom(screenWidth >> 1, top - 6);
                }
                language.drawCaption(0, 0);
                break;
            }
            case 3: {
                int textY = drawCenteredText(379);
                textY += 25;
                if (inputText.length() > 0) {
                    hudLayer2.drawAligned(inputText, 0, inputText.length(), screenWidth - 16, screenWidth >> 1, textY, 1, 0, -1, -1);
                }
                language.drawCaption(2, 1);
                break;
            }
            case 4: {
                int left = screenWidth >> 2;
                int right = screenWidth - left;
                owner.setClipRect(0, 0, screenHeight, screenHeight);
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
                switch (owner.animator.variant) {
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
                if (owner.animator.success) {
                    backSprites.drawString(owner.cameraRig.strings[334], 0, owner.cameraRig.strings[334].length(), screenWidth >> 1, screenHeight >> 1, 1);
                } else {
                    backSprites.drawString(owner.cameraRig.strings[335], 0, owner.cameraRig.strings[335].length(), screenWidth >> 1, screenHeight >> 1, 1);
                }
                break;
            }
            case 5: {
                drawCenteredText(334);
                hudLayer2.drawAligned(language.strings[370], 0, language.strings[370].length(), screenWidth - 16, screenWidth >> 1, screenHeight >> 1, 1, 0, -1, -1);
                language.drawCaption(0, 0);
                break;
            }
            case 7: {
                LanguageText languageText = owner.cameraRig;
                // Nothing is drawn for this screen until a player name is set.
                if (owner.animator.isNameSet()) {
                    drawCenteredText(324);
                    owner.setClipRect(0, 0, screenWidth, screenHeight);
                    String name = new String(owner.animator.playerName);
                    String label = new String(languageText.strings[326]);
                    String message = new StringBuffer().append(label).append(" ").append(name).toString();
                    String fitted = owner.animator.fitText(message, 5, screenWidth - 5);
                    // The bar sits header height + 4 + 15 pixels above the bottom, the same place
                    // as the second row of screen 8.
                    int barY = screenHeight - owner.getHeaderHeight() - 4 - 15;
                    owner.audio.drawCursor(barY);
                    confirmState = 0;
                    if (confirmState == 0) {
                        activePanel.setColor(0);
                    }
                    activePanel.drawString(fitted, 0, fitted.length(), screenWidth >> 1, barY + 3, 1);
                    languageText.drawCaption(0, 0);
                }
                break;
            }
            case 8: {
                drawCenteredText(323);
                LanguageText languageText;
                (languageText = owner.cameraRig).drawFooter();
                languageText.drawCaption(0, 0);
                // The first row sits one row (header height + 4) above the second. For example,
                // header height 20 gives secondY = height - 39 and firstY = height - 63.
                int firstY = screenHeight - (owner.getHeaderHeight() + 4 << 1) - 15;
                int secondY = screenHeight - owner.getHeaderHeight() - 4 - 15;
                // The row chosen by confirmState gets the cursor, and the two rows are drawn in
                // opposite text colours.
                if (confirmState == 0) {
                    owner.audio.drawCursor(firstY);
                    activePanel.setColor(0);
                } else {
                    owner.audio.drawCursor(secondY);
                    activePanel.setColor(16777215);
                }
                switch (owner.animator.variant) {
                    case 1: {
                        activePanel.drawString(languageText.strings[330], 0, languageText.strings[330].length(), screenWidth >> 1, firstY + 3, 1);
                        break;
                    }
                    case 2: {
                        activePanel.drawString(languageText.strings[368], 0, languageText.strings[368].length(), screenWidth >> 1, firstY + 3, 1);
                        break;
                    }
                    case 3: {
                        activePanel.drawString(languageText.strings[369], 0, languageText.strings[369].length(), screenWidth >> 1, firstY + 3, 1);
                        break;
                    }
                }
                if (confirmState == 0) {
                    activePanel.setColor(16777215);
                } else {
                    activePanel.setColor(0);
                }
                activePanel.drawString(languageText.strings[327], 0, languageText.strings[327].length(), screenWidth >> 1, secondY + 3, 1);
                break;
            }
        }
    }

    /**
     * With promptOnly, only the text is kept and screen 3 is shown. Otherwise the text is split
     * into lines and shown as a scrolling screen 2.
     */
    final void showMessage(String text, final boolean promptOnly) {
        this.inputText = text;
        if (promptOnly) {
            this.flags2 = 3;
            return;
        }
        // A null text keeps the previous line count and scroll position.
        if (text != null) {
            this.itemQty = this.backSprites.countLines(text, 0, text.length(), screenWidth - 5, 0, 1, 0);
            this.scrollOffset = 0;
            // The window shows 6 lines, starting at scrollOffset and spanning itemQty lines in
            // total.
            this.cameraDist = 6;
        }
        this.flags2 = 2;
    }

    /**
     * index must be 0 to 10, the size of labels. While inputEnabled2 is set, the next character is
     * taken and the position advances. Otherwise currentChar becomes the index itself and the
     * position does not move.
     */
    private void advanceLabelChar(final int index) {
        if (this.charIndex < this.labels[index].length()) {
            if (this.inputEnabled2) {
                this.currentChar = this.labels[index].charAt(this.charIndex++);
            } else {
                this.currentChar = (char)index;
            }
        }
        // The position wraps to 0 at the end of the label. For an empty label it stays 0 and
        // currentChar is left unchanged.
        if (this.charIndex == this.labels[index].length()) {
            this.charIndex = 0;
        }
    }

    /**
     * Also advances the shared static phase of IntroScreen.
     */
    private void showResults() {
        this.flags2 = 10;
        IntroScreen.phase++;
    }

    // Sets up the resources for the state held in lives.
    private void applyStateFlags() {
        // Bits are tested in the order 0x2000, 0x1000, 0x4000, and only the first match is set up.
        // inputEnabled becomes true only if setup finishes without an exception.
        try {
            if ((this.lives & 0x2000) != 0) {
                this.owner.hud.show();
                this.rowOffset = 0;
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
                        this.aiCars[i].node = null;
                    }
                    this.aiCars = null;
                }
                if (this.extraObjects != null) {
                    for (int i = 0; i < 3; ++i) {
                        this.extraObjects[i].release();
                    }
                    this.extraObjects = null;
                }
                if (this.meshesD != null) {
                    for (int i = 0; i < 1; ++i) {
                        this.meshesD[i].release();
                    }
                    this.meshesD = null;
                }
                // The fresh arrays hold 4, 3, 3 and 1 slots, matching the loop bounds used when
                // they are released.
                this.cars = new SceneObject[4];
                this.aiCars = new SceneObject[3];
                this.extraObjects = new SceneObject[3];
                this.meshesD = new SceneObject[1];
                for (int i = 0; i < 4; ++i) {
                    this.cars[i] = null;
                }
                for (int i = 0; i < 3; ++i) {
                    this.aiCars[i] = null;
                }
                for (int i = 0; i < 3; ++i) {
                    this.extraObjects[i] = null;
                }
                this.meshesD[0] = null;
                this.bonusPaused = false;
                this.resetState();
                this.mode = 2;
                this.runPhase(2);
            } else if ((this.lives & 0x1000) != 0) {
                this.owner.hud.show();
                this.owner.audio.resetInput();
            } else if ((this.lives & 0x4000) != 0) {
                // Slot 608 is silenced before all sounds are stopped.
                this.silenceSound(608);
                this.stopAllSounds();
                final IntroScreen intro = this.owner.effectManager;
                // -99 is kept as it is. Any other phase restarts at 0.
                if (IntroScreen.phase != -99) {
                    IntroScreen.phase = 0;
                }
                intro.stateTimer = 1;
                intro.cursor = 1;
                intro.game.loadSprite(512, false);
            }
            this.inputEnabled = true;
            this.keyDown = false;
        } catch (Exception ex) {}
    }

    // Releases the resources of the current state before switching to another one.
    private void releaseResources() {
        // Input is turned off first so key events are ignored while objects are being torn down.
        // Only applyStateFlags turns it back on.
        this.inputEnabled = false;
        this.keyDown = false;
        // Any exception is swallowed, so a failure partway through leaves every later reference
        // held and input still off.
        try {
            if ((this.lives & 0x2000) != 0) {
                this.cameraMode3 = -1;
                this.clearSprites();
                this.clearPathSegments();
                this.releaseSprite(this.config.skySpriteId);
                // Which extra sprites were loaded depends on the scene type. Types 0 and 1 release
                // none here, 2 releases three, 4 releases those three plus ten more, and 3
                // releases the level's scene sprite plus three.
                if (this.config.sceneType == 6) {
                    this.releaseSprite(260);
                    this.releaseSprite(256);
                    this.releaseSprite(252);
                    this.releaseSprite(248);
                    this.releaseSprite(244);
                    this.releaseSprite(240);
                } else if (this.config.sceneType != 0 && this.config.sceneType != 1) {
                    if (this.config.sceneType == 2) {
                        this.releaseSprite(236);
                        this.releaseSprite(232);
                        this.releaseSprite(228);
                    } else if (this.config.sceneType == 4) {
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
                    } else if (this.config.sceneType == 3) {
                        this.releaseSprite(this.owner.config.sceneSpriteId);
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
                if (this.animFrames2 != null) {
                    for (int i = 0; i < this.boneCount; ++i) {
                        this.animFrames2[i] = null;
                    }
                    this.animFrames2 = null;
                    this.animFrames2 = null;
                }
                if (this.boneIndices != null) {
                    this.boneIndices = null;
                    this.boneIndices = null;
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
                this.appearanceIds = null;
                this.vertexBuffers = null;
                this.bufferSizes = null;
                this.bufferOffsets = null;
                this.bufferCount = 0;
                if (this.checkpoints2 != null) {
                    this.checkpoints2 = null;
                    this.checkpoints2 = null;
                }
                this.hitboxCount2 = 0;
                if (this.hitboxes != null) {
                    this.hitboxes = null;
                    this.hitboxes = null;
                }
                this.collisionCount = 0;
                this.loopCount = 0;
                this.activeFrame = -1;
                this.currentKind = -1;
                if (this.collisionBoxes != null) {
                    this.collisionBoxes = null;
                    this.collisionBoxes = null;
                }
                if (this.loopTable != null) {
                    this.loopTable = null;
                    this.loopTable = null;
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
                        this.aiCars[0].node = null;
                    }
                    for (int i = 0; i < 3; ++i) {
                        if (this.aiCars != null && this.aiCars[i] != null) {
                            this.aiCars[i].node = null;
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
                    if (this.extraObjects != null && this.extraObjects[i] != null) {
                        this.extraObjects[i].release();
                    }
                }
                if (this.extraObjects != null) {
                    for (int i = 0; i < 3; ++i) {
                        this.extraObjects[i] = null;
                    }
                    this.extraObjects = null;
                    this.extraObjects = null;
                }
                if (this.meshesD != null) {
                    if (this.meshesD[0] != null) {
                        this.meshesD[0].release();
                    }
                    this.meshesD[0] = null;
                    this.meshesD = null;
                    this.meshesD = null;
                }
                if (this.soundData != null) {
                    this.soundData = null;
                }
                if (this.bufferB != null) {
                    this.bufferB = null;
                }
                if (this.imageData != null) {
                    this.imageData = null;
                }
                if (this.bufferD != null) {
                    this.bufferD = null;
                }
                if (this.bufferE != null) {
                    this.bufferE = null;
                }
                if (this.bufferF != null) {
                    this.bufferF = null;
                }
                if (this.musicData != null) {
                    this.musicData = null;
                }
                if (this.animFrames != null) {
                    this.animFrames = null;
                }
                if (this.animTimes != null) {
                    this.animTimes = null;
                }
                if (this.animFlags != null) {
                    this.animFlags = null;
                }
                if (this.blobE != null) {
                    this.blobE = null;
                }
                if (this.blobF != null) {
                    this.blobF = null;
                }
                if (this.blobG != null) {
                    this.blobG = null;
                }
                if (this.blobH != null) {
                    this.blobH = null;
                }
                if (this.leftTrack != null) {
                    this.leftTrack = null;
                }
                if (this.rightTrack != null) {
                    this.rightTrack = null;
                }
                if (this.bodyVertsC != null) {
                    this.bodyVertsC = null;
                }
                if (this.bodyVertsD != null) {
                    this.bodyVertsD = null;
                }
                if (this.bodyVertsE != null) {
                    this.bodyVertsE = null;
                }
                if (this.config.extraSpriteId != -1) {
                    this.releaseSprite(this.config.extraSpriteId);
                }
                this.hitCount = 0;
                this.missCount = 0;
                this.bestTime1 = 0;
                this.bestTime2 = 0;
                this.bestTime3 = 0;
                this.cameraNear = 0;
                NavMesh mesh;
                // hudLayer is dereferenced without a null check, so it must still be set whenever
                // a 0x2000 state is released.
                if ((mesh = this.hudLayer).vertices != null) {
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
                this.hudLayer = null;
                this.effectQueue = null;
                this.secondaryEffects = null;
                if (this.bonusList != null) {
                    this.bonusList = null;
                    this.bonusList = null;
                }
                this.owner.hud.hide();
                return;
            }
            // The checks use the old state, in the order 0x2000, 0x1000, 0x4000, and only the
            // first matching bit is handled.
            if ((this.lives & 0x1000) != 0) {
                this.owner.audio.unloadResources();
                this.owner.hud.hide();
                return;
            }
            if ((this.lives & 0x4000) != 0) {
                final IntroScreen intro;
                (intro = this.owner.effectManager).game.finished3 = false;
                // Sprite 512 is the one the 0x4000 branch of applyStateFlags loads.
                intro.game.releaseSprite(512);
                intro.game.releaseSprite(522);
                intro.game.releaseSprite(518);
            }
        } catch (Exception ex) {}
    }

    /**
     * Reacts only to being hidden while no exit is pending. Outside a race (0x2000 clear), the
     * audio is paused and slot 608 is stopped. In a race, pauseRace runs unless mode is 7.
     */
    private void onVisibilityChanged(final boolean shown) {
        if (!shown) {
            try {
                if (!this.exitRequested) {
                    try {
                        if ((this.lives & 0x2000) == 0) {
                            // If audioPlayer is still null, this throws, the catch absorbs it, and
                            // paused stays false.
                            this.audioPlayer.pause();
                            this.paused = true;
                            this.onSoundEvent(608, 0);
                            this.stopSoundSlot(608);
                            return;
                        }
                        if (this.mode == 7) {
                            return;
                        }
                        this.pauseRace();
                    } catch (Exception ex) {}
                }
            } catch (Exception ex2) {}
        }
    }

    /**
     * Switches the game state. The screen manager gets mode 0 for the first group of values and
     * mode 1 plus a refresh for 8192 and 65536. Any other value leaves it untouched.
     */
    final void setState(final int lives) {
        // 0x1800 equals 6144, so teardown is skipped only when the current state has both the
        // 0x1000 and 0x800 bits set. Every other state releases its resources, judged by the old
        // value of lives, before the new one is stored.
        if ((this.lives & 0x1800) != 6144) {
            this.releaseResources();
        }
        switch (lives) {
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
        this.lives = lives;
        this.applyStateFlags();
    }
}
