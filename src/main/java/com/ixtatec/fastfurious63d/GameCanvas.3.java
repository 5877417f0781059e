package com.ixtatec.fastfurious63d;
import java.util.Random;

public final class GameCanvas extends BaseScreen implements Runnable
{
    int[] intTable;
    byte[][] resourceData = new byte[24][];
    static int screenWidth;
    static int screenHeight;
    boolean paused;
    int frameCount3;
    boolean finished3;
    boolean finished4;
    boolean finished5;
    String statusText;
    int flags;
    BitmapFont bgImage;
    BitmapFont carSprite;
    BitmapFont activePanel;
    BitmapFont fontLarge;
    BitmapFont carSelectScreen;
    BitmapFont fontDebug;
    BitmapFont carNode;
    BitmapFont cameraNode;
    LanguageText cameraRig;
    MeshLoader hud;
    Renderer renderer;
    EventTimer timer;
    SceneGraph scene;
    AudioManager audio;
    SaveData saveData;
    GameCanvas owner;
    short[] pathData;
    int mode;
    int gameTime;
    int stateTime;
    int angle;
    int buttons;
    boolean boosted;
    private int cameraMode;
    int carIndex;
    int boostTimer;
    private int hitCount;
    private int countdown;
    private int dayPhase;
    private int cameraMode2;
    private int extraModelParam;
    private int cameraNear;
    private int baseB;
    private int extraC;
    private int extraD;
    private int extraModelBase;
    private int baseA;
    private int cameraFar;
    private int baseC;
    private int baseD;
    short[] leftTrack;
    short[] rightTrack;
    private short[] bodyVertsC;
    private short[] bodyVertsD;
    private short[] bodyVertsE;
    boolean hasPlayerCar;
    int actionMask;
    byte[] soundData;
    byte[] bufferB;
    byte[] imageData;
    byte[] bufferE;
    byte[] bufferF;
    byte[] replayDurations;
    int recordCount;
    int trackPosAcc;
    int trackBase;
    int camX;
    int camZ;
    int camW;
    int recordTime;
    byte[] animFrames;
    byte[] animTimes;
    byte[] blobH;
    byte[] blobE;
    byte[] blobF;
    byte[] blobG;
    byte[] animFlags;
    int loopStart;
    int loopEnd;
    int recPenalty;
    int frameIndex;
    int keyState;
    int finishedCars;
    int bestSpeed;
    int bestDist;
    int bestTime;
    int cursorA;
    int cursorB;
    int checkpointX;
    int checkpointZ;
    RaceConfig config;
    int difficulty;
    Car[] cars;
    Car[] aiCars;
    private Car[] extraObjects;
    private Car[] meshesD;
    Car[] allCarsA;
    Car[] allCars;
    private int trafficSpawnTimer;
    int bonusScore;
    private Random random = new Random( System.currentTimeMillis() );

    /**
     * Advances one frame of the race by dt milliseconds: timers, car motion, collisions, traffic,
     * ghost playback and recording, and the place count.
     */
    private void updateTimers( int dt )
    {
        // Counts down at the real frame time, before any boost slow-down is applied.
        if ( this.carIndex > 0 )
        {
            this.carIndex -= dt;
            if ( this.carIndex < 0 )
                this.carIndex = 0;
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

        // Bit 8 of flags stops race time.
        if ( ( mode == 1 ) && ( ( flags & 8 ) == 0 ) )
        {
            gameTime += dt;
            // Integer division truncates toward zero, so this is true once gameTime exceeds 4000.
            // At 4000, 1000/1000 is 1; at 4001, 999/1000 is 0. This matches the 4000 ms start hold
            // below.
            if ( ( 5000 - gameTime ) / 1000 <= 0 )
            {
                angle += dt;
                // In stage 3 bonusScore counts down after the start. At zero the player is blocked
                // with 4, the helper with 1, and the round ends.
                if ( owner.config.stage == 3 )
                {
                    owner.bonusScore -= dt;
                    if ( owner.bonusScore < 0 )
                    {
                        owner.bonusScore = 0;
                        config.frozen = true;
                        cars[0].blocked = 4;
                        if ( config.hasHelper )
                            cars[config.helperIndex].blocked = 1;
                        owner.finishRound();
                    }
                }
            }
        }

        if ( ( buttons & 0x10000 ) == 65536 )
        {
            cameraMode += 1;
            if ( cameraMode >= 3 )
                cameraMode = 0;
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
                int key = allCarsA[k].sortKey;
                Car moving = allCarsA[k];
                int slot;
                // Compares with slot + 1 up to index 10, so allCarsA must hold 11 cars. The result
                // is in descending sortKey order.
                for ( slot = k; ( slot < 10 ) && ( allCarsA[( slot + 1 )].sortKey > key ); ++slot )
                    allCarsA[slot] = allCarsA[( slot + 1 )];
                allCarsA[slot] = moving;
            }

            for ( int k = 0; k < 11; ++k )
            {
                Car entry = allCars[k];

                // Manhattan distance to the owner's checkpoint; the boxed-in check compares it
                // with 2500.
                entry.trackDistance = ( Math.abs( entry.posX - entry.owner.checkpointX ) + Math.abs( entry.posY - entry.owner.checkpointZ ) );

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
                        car.owner.boosted = false;
                    }
                    else if ( Math.abs( car.driftX ) > Math.abs( 6553600 ) )
                    {
                        // The slowdown is 3.5 per ms, for example 70 over 20 ms. Below height 10
                        // speed drops to 0 instead.
                        car.speed -= ( delt * 3584 >> 10 );
                        if ( car.height < 10 )
                            car.speed = 0;
                    }
                    else
                    {
                        car.height += ( car.speed * delt >> 10 );
                    }
                    if ( Math.abs( car.driftY ) > Math.abs( 16777216 ) )
                    {
                        car.drifting = false;
                        car.driftY = 0;
                        car.owner.boosted = false;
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
                    allCarsA[k].forwardSpeed = 0;
                    allCarsA[k].stepX = 0;
                    allCarsA[k].stepY = 0;
                    allCarsA[k].rateX = 0;
                    allCarsA[k].rateY = 0;
                    allCarsA[k].headingRate = 0;
                    allCarsA[k].slipCount = 0;
                }
            }
            else
            {
                for ( int k = 0; k < 11; ++k )
                    if ( ( allCars[k].done ) || ( allCars[k].retired ) )
                    {
                        // Retired cars that have not finished get the lowest key, so next frame's
                        // sort moves them to the end. Finished cars keep their key.
                        if ( !allCars[k].done )
                            allCars[k].sortKey = -2147483648;
                    }
                    else
                        allCars[k].step( dt, invDt );
                if ( hasPlayerCar )
                {
                    owner.meshesD[0].segIndex = owner.meshesD[0].getAngleIndex();
                    meshesD[0].posDelta = ( owner.cars[0].segIndex - meshesD[0].segIndex );
                    meshesD[0].setSegment( dt );
                }
            }

            for ( int k = 0; k < 11; ++k )
            {
                if ( ( allCarsA[k].retired ) || ( allCarsA[k].done ) || ( allCarsA[k].lifetime > 2000 ) )
                    continue;
                for ( int m = k + 1; m < 11; ++m )
                {
                    // Skip pairs where both cars belong to a tow chain, and any car that has a
                    // leader but no follower. Those are placed by the towing step below, not by
                    // collision.
                    if ( ( allCarsA[m].retired ) || ( allCarsA[m].done ) || ( allCarsA[m].lifetime > 2000 ) || ( ( ( allCarsA[k].leader != null ) || ( allCarsA[k].follower != null ) ) && ( ( allCarsA[m].leader != null ) || ( allCarsA[m].follower != null ) ) ) || ( ( allCarsA[k].leader != null ) && ( allCarsA[k].follower == null ) ) || ( ( allCarsA[m].leader != null ) && ( allCarsA[m].follower == null ) ) )
                        continue;
                    int dx = allCarsA[k].posX - allCarsA[m].posX;
                    // Cheap per-axis rejection at 1500 before the full collision test. Because m
                    // starts at k + 1, each pair is tested once per frame.
                    if ( Math.abs( dx ) >= 1500 )
                        continue;
                    int dy = allCarsA[k].posY - allCarsA[m].posY;
                    if ( Math.abs( dy ) >= 1500 )
                        continue;
                    allCarsA[k].resolveCollision( allCarsA[m], dt, invDt );
                }
            }

            if ( !owner.config.aiDisabled )
            {
                // bring retired traffic cars back near the player
                if ( gameTime >= 6000 )
                {
                    trafficSpawnTimer += dt;
                    if ( owner.config.aiCount > 0 && trafficSpawnTimer > 1000 )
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
                                int seg = cars[0].segIndex;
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
                                // at +2. 4194304 is a quarter of the 16777216 full turn, and the
                                // mask keeps the heading in 24 bits.
                                aiCars[n].heading = ( aiCars[n].shape[( seg * 5 + 2 )] << 8 ) + 4194304 & 0xffffff;
                                aiCars[n].hidden = false;
                                aiCars[n].frozen = false;
                                aiCars[n].posY = aiCars[n].shape[( seg * 5 + 1 )] << 4;
                                aiCars[n].posX = aiCars[n].shape[( seg * 5 )] << 4;
                                aiCars[n].segIndex = seg;
                                aiCars[n].placeOnSegment( seg );
                                aiCars[n].lifetime = 2000;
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
                                trafficSpawnTimer = 0;
                                break;
                            }
                        }
                    }
                    for ( int n = 0; n < owner.config.aiCount; ++n )
                    {
                        // Retire only after 1000 ms alive, and then once lifetime passes 14000 or
                        // the car is more than 4 segments ahead by posDelta.
                        if ( !aiCars[n].retired && ( aiCars[n].lifetime > 14000 || aiCars[n].posDelta > 4 ) && aiCars[n].aliveTime > 1000 )
                            aiCars[n].retired = true;
                    }
                }

                if ( owner.config.lockedIndex != -1 )
                {
                    for ( int k = 0; k < 3; ++k )
                    {
                        Car object = extraObjects[k];
                        if ( ( cars[0].spawnTimer > 2000 ) && ( ( object.lifetime > 2000 ) || ( object.retired ) ) )
                        {
                            object.setModel( bodyVertsE, extraModelParam, extraModelBase, 0 );
                            object.hidden = false;
                            object.frozen = false;
                            object.reset();
                            // shapeCount must be positive here, or the modulo throws.
                            int pick = Math.abs( random.nextInt() >> 16 ) % object.shapeCount;
                            int dx = cars[0].posX - ( object.shape[( pick * 5 )] << 4 );
                            int dy = cars[0].posY - ( object.shape[( pick * 5 + 1 )] << 4 );
                            Math.abs( dx );
                            Math.abs( dy );
                        }
                        else if ( object.lifetime <= 2000 )
                        {
                            int dx = cars[0].posX - object.posX;
                            int dy = cars[0].posY - object.posY;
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
                    towed.shape = towed.leader.shape;
                    towed.shapeCount = towed.leader.shapeCount;
                    towed.segIndex = towed.getAngleIndex();
                    towed.inactive = false;
                    towed.retired = false;
                    int sin = towed.owner.sinLerp( towed.leader.heading >> 8 );
                    int cos = towed.owner.cosLerp( towed.leader.heading >> 8 );
                    int offX = -cos;
                    int offY = sin;
                    int gap = 0;
                    // Gap depends on the leader's link kind: 950 for kind 33; for kind 34, 1300 at
                    // the end of a chain or 1880 with a follower. Any other kind gives a gap of 0.
                    if ( towed.leader.renderLink.kind == 33 )
                        gap = 950;
                    else if ( towed.leader.renderLink.kind == 34 )
                        if ( towed.follower == null )
                            gap = 1300;
                        else
                            gap = 1880;
                    towed.posX = ( towed.leader.posX + ( sin * gap + offX >> 14 ) );
                    towed.posY = ( towed.leader.posY + ( cos * gap + offY >> 14 ) );
                    towed.stepX = 0;
                    towed.stepY = 0;
                    if ( towed.speed > 1024 )
                        towed.speed = 1024;

                    // Heading follows the chain's root shape at the towed car's own segment,
                    // turned a quarter and wrapped below 16777216.
                    Car root = towed.leader;
                    while ( root.leader != null )
                        root = root.leader;
                    int targetHeading = ( root.shape[( towed.segIndex * 5 + 2 )] << 8 ) + 4194304;
                    while ( targetHeading > 16777216 )
                        targetHeading -= 16777216;

                    // compareWrapped gets a rate of delt/500, so longer frames turn further.
                    towed.heading += compareWrapped( towed.heading, targetHeading, delt / 500.0F );
                }
            }

            if ( ( gameTime > 4000 ) && ( hasPlayerCar ) )
            {
                if ( ( actionMask & 0x1 ) != 0 )
                {
                    // play back the recorded ghost run
                    Car ghost = meshesD[0];
                    int delt = dt;
                    ghost.owner.trackPosAcc += delt;
                    // Advance through recorded segments whose end time has passed, summing their
                    // deltas into camX, camZ and camW. The index stops at recordCount - 1, and
                    // later reads use spawnIndex + 1, so the replay arrays need at least
                    // recordCount + 1 entries.
                    while ( ( ghost.owner.trackBase + ( ghost.owner.replayDurations[ghost.spawnIndex] & 0xFF ) < ghost.owner.trackPosAcc ) && ( ghost.spawnIndex + 1 < ghost.owner.recordCount ) )
                    {
                        ghost.owner.trackBase += ( ghost.owner.replayDurations[ghost.spawnIndex] & 0xFF );
                        ghost.owner.camX += ghost.owner.soundData[ghost.spawnIndex];
                        ghost.owner.camZ += ghost.owner.bufferB[ghost.spawnIndex];
                        ghost.owner.camW += ghost.owner.imageData[ghost.spawnIndex];
                        ghost.spawnIndex += 1;
                    }
                    int prevStart = ghost.owner.trackBase;
                    if ( ghost.spawnIndex >= 1 )
                        prevStart -= ( ghost.owner.replayDurations[( ghost.spawnIndex - 1 )] & 0xFF );

                    int segStart = ghost.owner.trackBase;
                    int segEnd = ghost.owner.trackBase + ( ghost.owner.replayDurations[ghost.spawnIndex] & 0xFF );
                    int nextEnd = segEnd + ( ghost.owner.replayDurations[( ghost.spawnIndex + 1 )] & 0xFF );
                    int clamped = ghost.owner.trackPosAcc;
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
                    if ( ghost.spawnIndex >= 1 )
                    {
                        inX = -ghost.owner.soundData[( ghost.spawnIndex - 1 )];
                        inY = -ghost.owner.bufferB[( ghost.spawnIndex - 1 )];
                    }
                    byte curX = ghost.owner.soundData[ghost.spawnIndex];
                    byte curY = ghost.owner.bufferB[ghost.spawnIndex];
                    int outX = ghost.owner.soundData[( ghost.spawnIndex + 1 )];
                    int outY = ghost.owner.bufferB[( ghost.spawnIndex + 1 )];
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
                    // Deltas are shifted by 8 and then by 3, a net <<5, which matches camX << 5
                    // and camZ << 5 added below.
                    ghost.trackX = ( ghost.owner.splineInterpolate( inX << 8, 0, curX << 8, endX << 8, t ) >> 3 );
                    ghost.trackY = ( ghost.owner.splineInterpolate( inY << 8, 0, curY << 8, endY << 8, t ) >> 3 );
                    ghost.trackX += ( ghost.owner.camX << 5 );
                    ghost.trackY += ( ghost.owner.camZ << 5 );
                    int frac = t >> 6;
                    ghost.posX = ghost.trackX;
                    ghost.posY = ghost.trackY;
                    // Velocity is the position change per ms in 10-bit fixed point. delt is never
                    // zero here because this block only runs when dt != 0.
                    ghost.stepX = ( ghost.posX - ghost.owner.cursorA << 10 ) / delt;
                    ghost.stepY = ( ghost.posY - ghost.owner.cursorB << 10 ) / delt;
                    ghost.owner.cursorA = ghost.posX;
                    ghost.owner.cursorB = ghost.posY;
                    byte headingNow = ghost.owner.bufferF[ghost.spawnIndex];
                    byte headingPrev;
                    if ( ghost.spawnIndex >= 1 )
                        headingPrev = ghost.owner.bufferF[( ghost.spawnIndex - 1 )];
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

                if ( ( actionMask & 0x2 ) != 0 )
                {
                    // record the player's run as packed deltas
                    Car player = cars[0];
                    int delt = dt;
                    player.owner.loopEnd += delt;
                    // The recorder keeps at most 900 slots. Slot 0 stores zero deltas, and the
                    // absolute start position in >>5 units goes into frameIndex, keyState and
                    // finishedCars.
                    if ( player.owner.loopStart < 900 )
                    {
                        if ( player.owner.loopStart == 0 )
                        {
                            int first = player.owner.loopStart;
                            player.owner.animFlags[first] = 0;
                            player.owner.animFrames[first] = 0;
                            player.owner.animTimes[first] = 0;
                            player.owner.blobH[first] = 0;
                            player.owner.blobE[first] = (byte) ( player.velX >> 16 );
                            player.owner.blobF[first] = (byte) ( player.velY >> 16 );
                            player.owner.blobG[first] = (byte) ( player.heading >> 16 );
                            player.owner.frameIndex = ( player.posX >> 5 );
                            player.owner.keyState = ( player.posY >> 5 );
                            player.owner.finishedCars = ( player.height >> 5 );
                            player.owner.recPenalty = 0;
                            // bestSpeed, bestDist and bestTime hold the last recorded x, y and
                            // height in >>5 units. Every later slot is a delta from them.
                            player.owner.bestSpeed = ( player.posX >> 5 );
                            player.owner.bestDist = ( player.posY >> 5 );
                            player.owner.bestTime = ( player.height >> 5 );
                            player.owner.loopStart += 1;
                        }
                        // A slot is written once more than 200 ms have passed since the last one.
                        // recPenalty holds the recorded time so far.
                        if ( player.owner.loopEnd - player.owner.recPenalty > 200 )
                        {
                            int slot = player.owner.loopStart;
                            assertCheck( slot > 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2434, player.owner );
                            int timeDelta = player.owner.loopEnd - player.owner.recPenalty;
                            int deltaX = ( player.posX >> 5 ) - player.owner.bestSpeed;
                            int deltaY = ( player.posY >> 5 ) - player.owner.bestDist;
                            int deltaZ = ( player.height >> 5 ) - player.owner.bestTime;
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
                                player.owner.recPenalty += stepTime;
                                player.owner.bestSpeed += stepX;
                                player.owner.bestDist += stepY;
                                player.owner.bestTime += stepZ;
                                // Once 900 slots are used, the baselines still advance but nothing
                                // is written, so the loop still ends when the recorder is full.
                                if ( player.owner.loopStart < 900 )
                                {
                                    player.owner.animFlags[slot] = (byte) stepTime;
                                    player.owner.animFrames[slot] = (byte) stepX;
                                    player.owner.animTimes[slot] = (byte) stepY;
                                    player.owner.blobH[slot] = (byte) stepZ;
                                    player.owner.blobE[slot] = (byte) ( player.velX >> 16 );
                                    player.owner.blobF[slot] = (byte) ( player.velY >> 16 );
                                    player.owner.blobG[slot] = (byte) ( player.heading >> 16 );
                                    player.owner.loopStart += 1;
                                    slot = player.owner.loopStart;
                                }
                                timeDelta = player.owner.loopEnd - player.owner.recPenalty;
                                deltaX = ( player.posX >> 5 ) - player.owner.bestSpeed;
                                deltaY = ( player.posY >> 5 ) - player.owner.bestDist;
                                deltaZ = ( player.height >> 5 ) - player.owner.bestTime;
                            }
                            assertCheck( timeDelta <= 255, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2494, player.owner );
                            assertCheck( deltaX >= -128, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2495, player.owner );
                            assertCheck( deltaX <= 127, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2496, player.owner );
                            assertCheck( deltaY >= -128, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2497, player.owner );
                            assertCheck( deltaY <= 127, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2498, player.owner );
                            assertCheck( deltaZ >= -128, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2499, player.owner );
                            assertCheck( deltaZ <= 127, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2500, player.owner );
                            if ( player.owner.loopStart < 900 )
                            {
                                player.owner.animFlags[slot] = (byte) timeDelta;
                                player.owner.animFrames[slot] = (byte) deltaX;
                                player.owner.animTimes[slot] = (byte) deltaY;
                                player.owner.blobH[slot] = (byte) deltaZ;
                                player.owner.blobE[slot] = (byte) ( player.velX >> 16 );
                                player.owner.blobF[slot] = (byte) ( player.velY >> 16 );
                                player.owner.blobG[slot] = (byte) ( player.heading >> 16 );
                                player.owner.loopStart += 1;
                            }
                            // After the final slot the baselines equal the current sample, so the
                            // deltas recorded later start from it.
                            player.owner.recPenalty = player.owner.loopEnd;
                            player.owner.bestSpeed = ( player.posX >> 5 );
                            player.owner.bestDist = ( player.posY >> 5 );
                            player.owner.bestTime = ( player.height >> 5 );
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
                    if ( ( aiCars[k].retired ) || ( aiCars[k].trackDistance >= 2500 ) || ( Math.abs( aiCars[k].forwardSpeed ) >= 6000 ) )
                        continue;
                    else
                    {
                        allCleared = false;
                        cars[0].lapProgress += dt;
                        break;
                    }
            }
            if ( cars[0].lapProgress > 0 )
            {
                // Between 1000 and 4000 ms the countdown keeps running even after the blocker
                // leaves. Outside that window a clear resets it, with message 299 if the countdown
                // was already shown.
                if ( allCleared )
                    if ( ( cars[0].lapProgress > 1000 ) && ( cars[0].lapProgress < 4000 ) )
                        cars[0].lapProgress += dt;
                    else
                    {
                        if ( cars[0].lapProgress > 1000 )
                            owner.showMessage2( owner.cameraRig.strings[299], false );
                        cars[0].lapProgress = 0;
                    }
                if ( cars[0].lapProgress > 1000 )
                {
                    // Seconds left are rounded up: at 1500 ms the display shows 4.
                    owner.showMessage2( owner.cameraRig.strings[300] + " " + ( ( 5000 - cars[0].lapProgress ) / 1000 + 1 ), false );
                    // Past 5000 ms the race ends: traffic switches to mode 4 and the player is
                    // placed at the current keyframe.
                    if ( cars[0].lapProgress > 5000 )
                    {
                        for ( int k = 0; k < owner.config.aiCount; ++k )
                            aiCars[k].aiMode = 4;
                        config.ended = true;
                        owner.showBanner( 2, null, 4 );
                        placeAtKeyframe( cars[0].segIndex );
                        owner.runPhase( 6 );
                    }
                }
            }
        }

        updateCarPhysics( dt );
        updateCamera( dt );
        updateNearestPoint();

        if ( mode == 1 )
        {
            // Place is 1 plus every car ahead, where ahead means a lower segment delta, being
            // blocked, or the same segment with a higher lapIndex. With isCurrentBlocked only the
            // ghost is compared.
            int nextCheckpoint = 1;
            if ( owner.config.isCurrentBlocked() )
            {
                if ( meshesD[0].posDelta < 0 )
                    nextCheckpoint++;
                else if ( ( meshesD[0].posDelta == 0 ) && ( cars[0].lapIndex < meshesD[0].lapIndex ) )
                    nextCheckpoint++;
            }
            else
            {
                for ( int aiIndex = 1; aiIndex < owner.config.playerCount + 1; ++aiIndex )
                    if ( ( cars[aiIndex].posDelta < 0 ) || ( cars[aiIndex].blocked > 0 ) )
                        nextCheckpoint++;
                    else if ( ( cars[aiIndex].posDelta == 0 ) && ( cars[0].lapIndex < cars[aiIndex].lapIndex ) )
                        nextCheckpoint++;
                // difficulty holds last frame's place, so a smaller number now means the player
                // moved up and event 2 is sent.
                if ( difficulty > nextCheckpoint )
                    owner.timer.onEvent( (short) 2, -1 );
            }
            difficulty = nextCheckpoint;
            if ( config.stage == 5 )
            {
                // In stage 5 any blocked opponent fixes the player's place at 2 and finishes the
                // round.
                for ( int aiIndex = 1; aiIndex < owner.config.playerCount + 1; ++aiIndex )
                    if ( cars[aiIndex].blocked > 0 )
                    {
                        difficulty = 2;
                        cars[0].blocked = 2;
                        finishRound();
                    }
            }
            else if ( cars[0].blocked > 0 )
                finishRound();
        }

        updateState( dt );
        // Stages 2 and 4 give cars 0 and 1 each other's model. This is reapplied every frame until
        // the player's model is locked.
        if ( config.stage == 2 )
        {
            if ( !cars[0].modelLocked )
            {
                cars[0].setModel( rightTrack, countdown, baseB, cameraFar );
                cars[1].setModel( leftTrack, hitCount, cameraNear, baseA );
                cars[2].setModel( bodyVertsC, dayPhase, extraC, baseC );
                cars[3].setModel( bodyVertsD, cameraMode2, extraD, baseD );
                return;
            }
        }
        else if ( ( owner.config.stage == 4 ) && ( !cars[0].modelLocked ) )
        {
            cars[0].setModel( leftTrack, hitCount, cameraNear, baseA );
            cars[1].setModel( rightTrack, countdown, baseB, cameraFar );
            cars[2].setModel( bodyVertsC, dayPhase, extraC, baseC );
            cars[3].setModel( bodyVertsD, cameraMode2, extraD, baseD );
        }
    }

}
