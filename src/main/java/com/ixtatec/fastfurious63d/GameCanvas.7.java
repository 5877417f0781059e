package com.ixtatec.fastfurious63d;

import javax.microedition.m3g.Transform;

// This file holds one section of the GameCanvas class, covering race setup, sprite cleanup
// and buffer and state resets. The rest of the class is in other sections. The members this
// section uses from those sections are:
//   int[] anchorPos
//   float bonusRatio
//   void advanceFrame(int)
//   void placeFollower(int, int)
//   void runPhase(int)
//   void clearPathSegments()
public final class GameCanvas extends BaseScreen implements Runnable
{
    private static final byte RACE_SECTIONS = 5;

    private static final int PLAYER_Y_OFFSET = -2048;

    private static final int PLAYER_Z_OFFSET = 30;

    private static final int INTRO_DELAY = 3000;

    private static final int START_ANGLE = 4194304;

    byte[][] resourceBlocks = new byte[24][];
    boolean started;
    boolean suspended;
    String statusText;
    Hud hud;
    Loader loader;
    Renderer renderer;
    AudioManager audio;
    GameTimer timer;
    GameCanvas owner;
    short[] trackData;
    int mode;
    int gameTime;
    private int mapCount;
    int angle;
    private int alertTimer;
    private Collider collider;
    private int actorCount2;
    private Camera[] actors2;
    private Transform[] transforms;
    private int cameraMode3;
    private int offsetX;
    private int elapsed;
    private boolean aiEnabled;
    int ammo;
    private int fadeEnd;
    int tickCount;
    boolean drawShadow;
    boolean boosted;
    boolean active;
    private TouchState carState;
    int cameraHeading;
    private int laneCount;
    int stageIndex;
    private int raceStatus;
    private int missCount;
    private int hitCount;
    private int bestTime3;
    private int cameraNear;
    private int cameraFar;
    private int countdown;
    short[] leftTrack;
    short[] rightTrack;
    private short[] bodyVertsE;
    private int ambientSoundId;
    int segmentCount;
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
    private int flagsHeader;
    int cursorA;
    int cursorB;
    private int pointerCount;
    NavMesh hudLayer;
    private TouchState effectQueue;
    int focusX;
    int focusY;
    private int frameSkip;
    float menuScale;
    RaceConfig config;
    int difficulty;
    private boolean allowCheer;
    Car[] cars;
    Car[] allCarsA;
    Car[] allCars;
    private int lapTimer;
    int checkpoints;
    int checkpointIndex;
    int meshFlags;
    int animStep;
    int attempts;
    private int failLimit;
    int nameLen;
    int attackType;
    private int difficulty2;
    int messageTimer;
    int maxY;
    private boolean messageShown;
    String messageText;
    int steerAngle;
    int randomEvent;
    int currentCheck;
    int[] bonusList;
    int bonusCount;
    private boolean bonusActive2;
    private boolean bonusDone;
    private boolean bonusFail;

    /**
     * Brings the race forward to the collider's max time before play starts. A lag of 66 or less
     * skips the batched catch-up and is handled only by the tail steps below.
     */
    private void prepareRace()
    {
        owner.timer.unlock();
        if(alertTimer < collider.getMaxTime())
        {
            int maxTime = collider.getMaxTime();
            int lag = maxTime - alertTimer;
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
                            advanceFrame(batch);
                            batch = 0;
                        }
                    }

                }
            }
            // The lag is read again from the fields rather than reduced by what the batches sent.
            lag = maxTime - alertTimer;
            if(lag > 33)
            {
                advanceFrame(33);
                lag -= 33;
            }
            // The tail sends one unit less than the remaining lag, and nothing when only 1 is
            // left.
            lag--;
            if(lag > 0)
                advanceFrame(lag);
        }
        tickCount = 0;
        owner.focusX = owner.anchorPos[0];
        owner.focusY = owner.anchorPos[1];
        owner.frameSkip = owner.anchorPos[2];
        // Sprites are cleared before a phase runs, so cleared actors write their state into their
        // car models first.
        clearSprites();
        // Mode 3 runs no phase, and camera mode 8 runs phase 1 rather than phase 8.
        if(mode == 3); else
        if(cameraMode3 == 8)
            runPhase(1);
        else
            runPhase(cameraMode3);
        audio.menuRenderer.setActive(false);
        // One slot is taken from cars[1] and shared by every car after it in the chain.
        int camIdx = cars[1].allocSlot();
        cars[1].slot = camIdx;
        int followOffset = 0;
        // The loop starts after cars[1], so that car's position and motion are left as they are.
        for(Car car = cars[1].next; car != null; car = car.next)
        {
            // Each follower is placed before the offset grows, so the first gets 0, the second
            // -2048, the third -4096.
            placeFollower(camIdx, followOffset);
            followOffset += PLAYER_Y_OFFSET;
            car.slot = camIdx;
            car.x = offsetX;
            car.y = elapsed;
            car.z = car.template.z + PLAYER_Z_OFFSET;
            car.velX = 0;
            car.velZ = 0;
            car.velY = 0;
            car.accX = 0;
            car.accZ = 0;
            car.accY = 0;
            car.orient[0] = car.template.orient[0];
            car.orient[1] = car.template.orient[1];
            car.orient[2] = car.template.orient[2];
            car.orient[3] = car.template.orient[3];
            // The heading comes from the third of five entries kept per slot, shifted left by 8
            // and added to START_ANGLE.
            car.heading = (allCars[0].sampleData[camIdx * 5 + 2] << 8) + START_ANGLE;
        }

        cars[0].timeLimit = INTRO_DELAY;
    }

    private void clearSprites()
    {
        // With no actor array nothing is cleared, and transforms and actorCount2 keep their
        // values.
        if(actors2 != null)
        {
            for(int index = 0; index < actorCount2; index++)
            {
                if(actors2[index] != null)
                {
                    // Actor state is copied into the car model only when AI is on. The actor's
                    // posZ becomes the model's y and posY its z.
                    if(aiEnabled)
                    {
                        Camera actor = actors2[index];
                        if(actor.model != null)
                        {
                            actor.model.x = actor.posX;
                            actor.model.y = actor.posZ;
                            actor.model.z = actor.posY + PLAYER_Z_OFFSET;
                            actor.model.pitch = actor.pitch;
                            actor.model.roll = actor.roll;
                            actor.model.heading = actor.heading;
                            actor.model.accX = 0;
                            actor.model.accZ = 0;
                            actor.model.accY = 0;
                            actor.model.velX = actor.velX;
                            actor.model.velZ = actor.velZ;
                            actor.model.velY = 0;
                            actor.model.rowIndex = actor.posY;
                            actor.model.lapCount = 0;
                            actor.model.speed = actor.speed;
                            // The previous distance is set equal to the speed, so the first
                            // distance delta after the reset is zero.
                            actor.model.prevDistance = actor.speed;
                            Car car = actor.model;
                            if(car.onTrack && car.hasRoute && car.owner.bonusList != null)
                            {
                                int section;
                                for(section = 0; section < RACE_SECTIONS; section++)
                                {
                                    int lower = car.owner.bonusList[section];
                                    int upper = car.owner.bonusList[section + 1];
                                    int position = car.speed;
                                    int span = upper - lower;
                                    // When a section has zero width, the raw offset is used as the
                                    // ratio instead of dividing.
                                    if(span == 0)
                                        car.owner.bonusRatio = position - lower;
                                    else
                                        car.owner.bonusRatio = (float)(position - lower) / (float)span;
                                    int startVal = car.startVals[section];
                                    int endVal = car.endVals[section];
                                    // With bounds 100 to 300 and speed 200 the ratio is 0.5, so
                                    // start and end values of 10 and 30 give 20.
                                    int value = (int)(car.owner.bonusRatio * (float)(endVal - startVal) + startVal);
                                    car.interp = value;
                                    int hundreds = value / 100;
                                    // The steer angle is twice the whole hundreds, so a value of
                                    // 450 gives 8.
                                    car.owner.steerAngle = hundreds << 1;
                                    // The scan stops at the first section whose value falls below
                                    // cars[0]'s threshold. If none does, the loop ends at 5 and is
                                    // clamped to 4.
                                    if(value < car.owner.cars[0].thresholds[section])
                                        break;
                                }

                                if(section > 4)
                                    section = 4;
                                car.owner.currentCheck = section;
                            }
                            actor.model.orient[0] = actor.suspensionPoints[0];
                            actor.model.orient[1] = actor.suspensionPoints[1];
                            actor.model.orient[2] = actor.suspensionPoints[2];
                            actor.model.orient[3] = actor.suspensionPoints[3];
                        }
                    }
                    Camera camera = actors2[index];
                    // The count is written back before the motion reference can be dropped below.
                    camera.motion.count = camera.count;
                    camera.matrix = null;
                    camera.camPos = null;
                    camera.suspensionPoints = null;
                    if(camera.hasMotion)
                        camera.motion = null;
                    camera.model = null;
                    actors2[index] = null;
                }
                // This slot's transform is cleared even when its actor entry was already null.
                transforms[index] = null;
            }

            transforms = null;
            actorCount2 = 0;
        }
    }

    final void resetBuffers()
    {
        ambientSoundId = 0;
        soundData = new byte[900];
        bufferB = new byte[900];
        imageData = new byte[900];
        bufferD = new byte[900];
        bufferE = new byte[900];
        bufferF = new byte[900];
        musicData = new byte[900];
        recordCount = 0;
        cursorIndex = 0;
        checkpointX = 0;
        cameraIndex2 = 0;
        checkpointZ = 0;
        checkpointW = 0;
        savedLane = 0;
        lapProgress = 0;
        savedDist = 0;
        animFrames = new byte[900];
        animTimes = new byte[900];
        animFlags = new byte[900];
        blobE = new byte[900];
        blobF = new byte[900];
        blobG = new byte[900];
        blobH = new byte[900];
        loopStart = 0;
        loopEnd = 0;
        recPenalty = 0;
        frameIndex = 0;
        keyState = 0;
        finishedCars = 0;
        bestSpeed = 0;
        bestDist = 0;
        bestTime = 0;
        // Each of the owner's fourteen buffers must hold at least 900 bytes.
        for(int index = 0; index < 900; index++)
        {
            owner.soundData[index] = owner.animFrames[index] = 0;
            owner.bufferB[index] = owner.animTimes[index] = 0;
            owner.imageData[index] = owner.animFlags[index] = 0;
            owner.bufferD[index] = owner.blobE[index] = 0;
            owner.bufferE[index] = owner.blobF[index] = 0;
            owner.bufferF[index] = owner.blobG[index] = 0;
            owner.musicData[index] = owner.blobH[index] = 0;
        }

        // This field starts at the largest int rather than at 0 like the others.
        flagsHeader = Integer.MAX_VALUE;
        cursorA = 0;
        cursorB = 0;
    }

    private void resetState()
    {
        // Sprites are cleared first, so any active actor copies its state into its car before the
        // cars are dropped below.
        clearSprites();
        clearPathSegments();
        focusX = 0;
        focusY = 0;
        frameSkip = 0;
        menuScale = 0.0F;
        cameraHeading = 0;
        laneCount = 0;
        leftTrack = null;
        rightTrack = null;
        bodyVertsE = null;
        missCount = 0;
        hitCount = 0;
        bestTime3 = 0;
        cameraNear = 0;
        cameraFar = 0;
        countdown = 0;
        difficulty = 1;
        allowCheer = true;
        raceStatus = 0;
        animStep = 20;
        hudLayer = new NavMesh();
        effectQueue = new TouchState();
        carState = new TouchState();
        allCarsA = null;
        allCars = null;
        checkpoints = 0;
        checkpointIndex = 0;
        tickCount = 0;
        gameTime = 0;
        angle = 0;
        pointerCount = 0;
        lapTimer = 0;
        meshFlags = 0;
        mapCount = 0;
        messageTimer = 0;
        // maxY, nameLen and attackType start at -1, while the other counters start at 0.
        maxY = -1;
        messageShown = false;
        fadeEnd = 1;
        boosted = false;
        active = true;
        drawShadow = false;
        ammo = 0;
        failLimit = 0;
        attempts = 0;
        nameLen = -1;
        attackType = -1;
        difficulty2 = 0;
        messageText = null;
        config.flagSet = false;
        // Six entries give five sections their bounds, matching clearSprites, which reads up to
        // bonusList[5].
        bonusList = new int[6];
        steerAngle = 1;
        randomEvent = 0;
        currentCheck = 1;
        bonusActive2 = false;
        bonusFail = false;
        bonusDone = false;
        bonusCount = 100;
        timer.reset();
    }

}
