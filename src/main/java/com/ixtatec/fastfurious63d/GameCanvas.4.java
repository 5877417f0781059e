package com.ixtatec.fastfurious63d;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Transform;

/**
 * Race screen. Per-race state lives in this instance, but much of the logic reads and writes it
 * through owner. The first 4000 ms of gameStateTime are the countdown, so race time is always
 * gameStateTime - 4000.
 */
public final class GameCanvas extends BaseScreen implements Runnable {
    int[] intTable;
    byte[][] byteTables = new byte[24][];
    static int screenWidth;
    static int screenHeight;
    boolean active;
    int counter;
    boolean visible;
    boolean initialized;
    boolean loaded;
    String text;
    int textIndex;
    boolean soundOn;
    boolean vibrationOn;
    int menuIndex;
    int menuCount;
    int menuOffset;
    boolean menuOpen;
    boolean selectionMade;
    BitmapFont fontSmall;
    BitmapFont fontMedium;
    BitmapFont fontLarge;
    BitmapFont fontTitle;
    BitmapFont fontMenu;
    BitmapFont fontHud;
    BitmapFont fontScore;
    BitmapFont fontTimer;
    BitmapFont fontInfo;
    private long frameDelay;
    private HudRenderer hudRenderer;
    MeshLoader hud;
    AchievementTracker achievementTracker;
    ScrollWrapper scrollWrapper;
    EffectSystem effects;
    GameCanvas owner;
    int mode;
    int gameStateTime;
    int finishTimer;
    private int frameCount;
    private BezierPlayer bezierPlayer;
    private SceneMesh[] sceneMeshes;
    private Transform[] transforms;
    int cameraState;
    private boolean obstacleActive;
    int subState;
    int buttons;
    boolean cameraEnabled;
    private TouchState touchState;
    int carAngle;
    private int cameraOffsetX;
    private int cameraOffsetY;
    private int cameraX;
    private int cameraY;
    private int cameraZ;
    private int cameraPitch;
    private int cameraRoll;
    private int cameraYaw;
    private int cameraPreset;
    int activeCameraPreset;
    int boostLevel;
    int nitroTimer;
    short[] pathIndices;
    boolean hideLeadCar;
    int raceFlags;
    byte[] levelData;
    byte[] trackData;
    byte[] routeData;
    int bonusPoints;
    int lapCount;
    byte[] saveData;
    int selectedCar;
    int selectedTrack;
    private int targetTime;
    int posX;
    int posY;
    RaceConfig raceConfig;
    int resultRank;
    private boolean rewardEarned;
    Car[] racers;
    Car[] rivals;
    private Car[] highlightedCars;
    Car[] allCars;
    Car[] carList;
    int visibleSectorMask;
    private int nodeCount;
    int drawDistance;
    int nearestNode;
    int[][] nodeSegments;
    private int[] nodePositions;
    int checkpointCount;
    private int[] checkpoints;
    int checkpointIndex;
    int checkpointTime;
    int score;
    int[] obstacleSchedule;
    int obstacleIndex;
    int obstacleTimer;
    int obstacleRound;
    private int dodgeCount;
    private int dodgeTarget;
    int expectedGesture;
    int inputGesture;
    private int difficultyLevel;
    private int finishCameraX;
    private int finishCameraY;
    private int finishCameraZ;
    int markerX;
    int markerY;
    private int markerZ;
    int speedGauge;
    int gaugeJitter;
    int stage;
    float stageProgress;
    int[] stageBounds;
    int energy;
    private boolean overSpeed;
    private boolean stageAdvance;
    private boolean rivalNitroStarted;
    private Random random = new Random(System.currentTimeMillis());
    static Graphics graphics;

    /**
     * Modes 0, 1, 3, 5 and unknown modes return inside the switch. Only modes 2 and 4 fall through
     * to the damage, rival-nitro and stage logic below.
     */
    private void updateState(int elapsed) {
        switch (owner.raceConfig.mode) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                break;
            case 3:
                // During the countdown the checkpoint marker is kept on the current checkpoint, so
                // it is visible before the start.
                if (gameStateTime < 4000) {
                    for (int i = 0; i < 11; i++) {
                        if (owner.allCars[i].isPlayer) {
                            // Checkpoints are stored as (segment, offset) pairs. Checkpoint n is
                            // at entries 2n and 2n + 1, e.g. checkpoint 2 uses entries 4 and 5.
                            computeTrackPoint(i, owner.checkpoints[owner.checkpointIndex << 1], owner.checkpoints[(owner.checkpointIndex << 1) + 1]);
                            break;
                        }
                    }
                }
                if (owner.checkpointIndex < owner.checkpointCount) {
                    // Only the first player car found is tested. The break below ends the loop
                    // after it.
                    for (int i = 0; i < 11; i++) {
                        if (!owner.allCars[i].isPlayer) {
                            continue;
                        }
                        int segment = owner.checkpoints[owner.checkpointIndex << 1];
                        int offset = owner.checkpoints[(owner.checkpointIndex << 1) + 1];
                        // A checkpoint counts as passed if the car is past its offset in the same
                        // segment, or in any later segment.
                        if (owner.allCars[i].segment == segment && owner.allCars[i].segmentOffset > offset
                                || owner.allCars[i].segment > segment) {
                            // checkpoint passed
                            owner.checkpointTime = owner.gameStateTime;
                            if (raceConfig.difficulty == 3) {
                                owner.score += 22000;
                            } else {
                                owner.score += 17000;
                            }
                            owner.achievementTracker.onEvent((short) 6, -1);
                            // After the last checkpoint the index equals checkpointCount, which
                            // stops the test above and no new marker is computed.
                            if (++owner.checkpointIndex != owner.checkpointCount) {
                                computeTrackPoint(i, owner.checkpoints[owner.checkpointIndex << 1], owner.checkpoints[(owner.checkpointIndex << 1) + 1]);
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
                    // gameStateTime 64001 gives -1.
                    if ((remaining = owner.raceConfig.timeLimit - (owner.gameStateTime - 4000)) < 0) { // time up
                        rewardEarned = false;
                        resultRank = 4;
                        owner.showStatus(-1, owner.raceConfig.messages[1], 4);
                        owner.placeAtKeyframe(owner.racers[0].segment);
                        owner.runPhase(6);
                        return;
                    }
                    if (owner.obstacleIndex != -1) {
                        // A new gesture is drawn only when none is pending (-1).
                        if (expectedGesture == -1) {
                            expectedGesture = Math.abs(random.nextInt()) % 7;
                            // Difficulty 0..5 gives a target of 1, 1, 2, 2, 3 or 3 dodges.
                            dodgeTarget = (difficultyLevel >> 1) + 1;
                        }
                        // Schedule rows hold six ints, and field 5 is the obstacle deadline.
                        int deadline = owner.obstacleSchedule[owner.obstacleIndex * 6 + 5];
                        if (inputGesture != -1 && inputGesture == expectedGesture) {
                            inputGesture = -1;
                            expectedGesture = -1;
                            dodgeCount++;
                        }
                        // Reaching the dodge target jumps the timer to the deadline, so the
                        // obstacle ends this same update.
                        if (dodgeCount >= dodgeTarget) {
                            obstacleTimer = deadline;
                        }
                        if (obstacleTimer >= deadline) {
                            obstacleIndex = -1;
                            applyCameraPreset();
                            // A completed dodge leaves both gestures at -1, so they compare equal.
                            // A timeout leaves expectedGesture set, and that counts as a fail.
                            if (inputGesture != expectedGesture) { // wrong
                                System.out.println("############## FAIL!!");
                                System.out.println(new StringBuffer().append("######## Area ID : ").append(0).toString());
                                // Fail: the car is stopped, energy is refilled, difficulty is
                                // reset, the camera is reset, and play moves to phase 6. The
                                // counters are cleared as on success.
                                this.stage = 0;
                                racers[0].velocity = 0;
                                racers[0].steering = 0;
                                racers[0].stop();
                                racers[0].boostTime = 0;
                                racers[0].nitroState = 2;
                                energy = 100;
                                difficultyLevel = 0;
                                showStatus(-1, raceConfig.messages[0], 8);
                                obstacleActive = false;
                                owner.cameraState = 0;
                                owner.resetCamera(53504, -57344, 0, 0, 0, 8388608);
                                for (int i = 0; i < 11; i++) {
                                    owner.carList[i].offsetZ = 0;
                                }
                                owner.runPhase(6);
                                obstacleRound++;
                                dodgeCount = 0;
                                inputGesture = -1;
                                expectedGesture = -1;
                                obstacleTimer = -1;
                                return;
                            }
                            System.out.println("############## Success!!");
                            owner.achievementTracker.onEvent((short) 5, -1);
                            // Capped at 5 so the dodge target never exceeds 3.
                            if (difficultyLevel < 5) {
                                difficultyLevel++;
                            }
                            obstacleRound++;
                            dodgeCount = 0;
                            inputGesture = -1;
                            expectedGesture = -1;
                            obstacleTimer = -1;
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
                        if (allCars[i].inView) {
                            allCars[i].marker.state = 1;
                            carsInView++;
                        } else {
                            allCars[i].marker.state = -1;
                        }
                    }
                    if (mode == 1 && gameStateTime > 4000) {
                        int maxLead = 0;
                        int aheadCarId = 0;
                        for (int j = 0; j < 11; j++) {
                            int lead;
                            // Finds the eligible car furthest ahead of the player by segment. The
                            // lead must be positive, so aheadCarId stays 0 if no car is ahead.
                            if (!allCars[j].isPlayer && !allCars[j].highlighted && !allCars[j].wrecked && allCars[j].attachedTarget == null
                                    && (lead = allCars[j].segment - racers[0].segment) > maxLead) {
                                maxLead = lead;
                                aheadCarId = j;
                            }
                        }
                        finishTimer -= elapsed;
                        // While no car leads by 6 or more segments, the timer is re-armed above
                        // the limit. It only counts down while some car is well ahead.
                        if (maxLead < 6) {
                            finishTimer = raceConfig.timeLimit + 1;
                        }
                        // Every update in the 5000..6000 ms window re-arms a 1000 ms AI boost on
                        // the leading car.
                        if (finishTimer > 5000 && finishTimer < 6000) {
                            allCars[aheadCarId].aiBoost = true;
                            allCars[aheadCarId].aiBoostTime = 1000;
                        }
                        if (finishTimer < 0) {
                            finishRound();
                            // Set after finishRound, so it overrides the rank finishRound copied
                            // from racers[0].
                            resultRank = 2;
                            return;
                        }
                        if (carsInView == 0) {
                            racers[0].rank = 1;
                            finishRound();
                            return;
                        }
                    }
                    return;
                }
            default:
                return;
        }

        if (racers[0].damage > 17920) {
            this.stage = 0;
            racers[0].velocity = 0;
            racers[0].steering = 0;
            racers[0].stop();
            difficultyLevel = 0;
            raceConfig.failed = true;
            rewardEarned = false;
            owner.showStatus(2, null, 4);
            owner.cameraState = 0;
            placeAtKeyframe(racers[0].segment);
            owner.runPhase(6);
        }

        // The rival gets one full nitro refill when it reaches AI state 3 with an empty tank. The
        // flag keeps it from repeating.
        if (racers[1].aiState == 3 && racers[1].nitroAmount == 0 && !rivalNitroStarted) {
            racers[1].nitroAmount = racers[1].nitroCapacity;
            racers[1].nitroState = 1;
            rivalNitroStarted = true;
        }

        if (gameStateTime >= 4000) { // racing
            final int currentStage = this.stage;
            // stageBounds is read at stage + 1, and stage goes up to 4, so it needs at least six
            // entries.
            int stageA = stageBounds[currentStage];
            int stageB = stageBounds[currentStage + 1];
            int playerX = racers[0].distance;
            float stageLength;
            // Zero-length stages use the raw distance instead of dividing by zero. E.g. bounds
            // 1000..3000 at distance 2000 give 0.5.
            if ((stageLength = stageB - stageA) == 0.0F) {
                stageProgress = playerX - stageA;
            } else {
                stageProgress = (playerX - stageA) / stageLength;
            }
            int startSpeed = racers[0].stageStartSpeeds[currentStage];
            int endSpeed = racers[0].stageEndSpeeds[currentStage];
            if (racers[0].speed >= endSpeed + 500) {
                racers[0].speed = endSpeed + 500;
                final int level;
                // Gauge jitter grows with damage / 5. E.g. damage 7000 gives level 1400, so the
                // jitter is a remainder mod 10.
                if ((level = racers[0].damage / 5) < 1000) {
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
            int speed = racers[0].speed = (int) (stageProgress * (endSpeed - startSpeed) + startSpeed);
            speedGauge = speed / 100 << 1;
            // In stage 0 the gauge is capped at 176, which is reached from speed 8800, and it
            // jitters there.
            if (currentStage == 0 && speedGauge >= 176) {
                speedGauge = 176;
                gaugeJitter = Math.abs(owner.random.nextInt()) % 8;
            }
            // Energy moves by 5 per update and is clamped to 0..100.
            if (speed >= racers[0].stageDrainSpeeds[currentStage]) {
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
            if (speed < racers[0].stageOverSpeeds[currentStage]) {
                overSpeed = false;
            } else {
                overSpeed = true;
            }
            // Nitro fires on either of two button bits, but only from nitroState 0.
            if (racers[0].nitroState == 0 && ((buttons & 0x100) == 256 || (buttons & 0x200000) == 2097152)) {
                racers[0].nitroAmount = racers[0].nitroCapacity;
                racers[0].nitroState = 1;
            }
            // Overspeed damage builds at 128 per update outside stage 0. Damage otherwise decays
            // by 8 per update.
            if (speed > endSpeed + 500 && currentStage != 0) {
                racers[0].damage += 128;
            }
            racers[0].damage -= 8;
            // stageAdvance is consumed once. Arriving more than 500 off the stage end speed costs
            // damage and skips the stage achievement.
            if (stageAdvance && this.stage < 4) {
                overSpeed = false;
                stageAdvance = false;
                this.stage++;
                if (speed > endSpeed + 500) {
                    energy -= (endSpeed - speed) / 100;
                    racers[0].damage += 1536;
                    return;
                }
                if (speed < endSpeed - 500) {
                    energy -= (endSpeed - speed) / 100;
                    racers[0].damage += 1024;
                    return;
                }
                owner.achievementTracker.onEvent((short) 9, -1);
            }
            return;
        }
    }

    /**
     * pathData holds five ints per node. Entries 0 and 1 are position, 2 is used as heading in
     * finishRound, and 3 is the terrain key.
     */
    private void computeTrackPoint(int carIndex, int node, int offset) {
        int startX = owner.allCars[carIndex].pathData[node * 5] << 4;
        int startY = owner.allCars[carIndex].pathData[node * 5 + 1] << 4;
        if (owner.checkpointIndex + 1 < owner.checkpointCount - 1) {
            // interpolate towards the next path node
            int endX = owner.allCars[carIndex].pathData[(node + 1) * 5] << 4;
            int endY = owner.allCars[carIndex].pathData[(node + 1) * 5 + 1] << 4;
            // The blend factor is offset / 16384 in 32 steps. E.g. offset 8192 gives 16/32,
            // halfway to the next node.
            markerX = ((endX - startX) * (offset >> 9) >> 5) + startX;
            markerY = ((endY - startY) * (offset >> 9) >> 5) + startY;
            TouchState query = new TouchState();
            query.key = owner.allCars[carIndex].pathData[(node + 1) * 5 + 3];
            query.x = markerX << 8;
            // Y is negated and scaled by 256 for the terrain query, and the height is scaled back
            // by the same amount.
            query.y = -markerY << 8;
            owner.terrain.resolveHeight(query);
            markerZ = query.z >> 8;
            return;
        }
        // On the final checkpoints the marker sits on the node itself, and markerZ keeps its
        // previous value.
        markerX = startX;
        markerY = startY;
    }

    private void dispatchEvent(int rank) {
        // A negative rank forces a loss. Damage is set above the 17920 failure threshold and the
        // player is ranked 3rd.
        if (rank < 0) {
            for (int i = 0; i < owner.raceConfig.rivalCount; i++) {
                rivals[i].aiMode = 4;
            }
            racers[0].damage = 89601;
            racers[0].rank = 3;
            racers[0].finishTime = owner.raceConfig.finishTime;
            if (raceConfig.hasRival) {
                racers[raceConfig.rivalIndex].rank = 1;
            }
            finishRound();
            return;
        }
        if (rank == 0) {
            if (raceConfig.hasRival) {
                racers[0].rank = resultRank;
                int rival = raceConfig.rivalIndex;
                // A rival with finishState 0 that is further along in its segment is ranked just
                // ahead of the player. A negative finishState always ranks the rival ahead.
                if (racers[rival].finishState >= 0) {
                    if (racers[rival].finishState == 0 && racers[0].segmentOffset < racers[rival].segmentOffset) {
                        racers[rival].rank = resultRank - 1;
                    }
                    return;
                }
                racers[rival].rank = resultRank - 1;
            }
        } else {
            // Modes 0..6 all record the rank and finish. Other modes ignore positive ranks.
            switch (owner.raceConfig.mode) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    racers[0].rank = rank;
                    racers[0].finishTime = owner.raceConfig.finishTime;
                    finishRound();
                    break;
                default:
                    break;
            }
        }
    }

    private void finishRound() {
        if (racers[0].bonusStart != 0L) {
            // Multiplying by 6553 / 65536 is about a tenth. E.g. 1000 becomes 99.
            racers[0].bonus = racers[0].bonus * 6553L >> 16;
            racers[0].bonusTotal += racers[0].bonus;
            if (racers[0].bonus > racers[0].bestBonus) {
                racers[0].bestBonus = (int) racers[0].bonus;
            }
            achievementTracker.recordScore(0, (int) racers[0].bonus);
        }
        owner.raceConfig.completed = true;
        resultRank = racers[0].rank;
        if (raceConfig.hasRival) {
            rewardEarned = true;
            // Time trials with flag bit 0 set pay out only under targetTime. Other races lose the
            // reward when a ranked rival finished ahead. A failed race never pays.
            if (owner.raceConfig.isTimeTrial()) {
                if ((raceFlags & 1) != 0) {
                    rewardEarned = gameStateTime - 4000 < targetTime;
                }
            } else if (racers[raceConfig.rivalIndex].rank > 0 && resultRank > racers[raceConfig.rivalIndex].rank) {
                rewardEarned = false;
            }
            if (raceConfig.failed) {
                rewardEarned = false;
            }
        }
        if (resultRank == 1) {
            showStatus(1, null, 4);
        } else {
            showStatus(2, null, 4);
        }
        if (raceConfig.mode == 4) {
            // Heading is taken from the current path node, shifted by 8 with a fixed offset added.
            final int angle = (racers[0].pathData[racers[0].currentNode * 5 + 2] << 8) + 4194304;
            owner.resetCamera(finishCameraX, finishCameraY, finishCameraZ, 0, 0, angle);
        } else {
            placeAtKeyframe(owner.carList[0].segment);
        }
        runPhase(6);
        owner.achievementTracker.onEvent((short) 4, -1);
    }

    private void updateNearestPoint() {
        // Requires a touch key to be set before the nearest-node search.
        assertState(touchState.key != -1, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_play_share.hpp", 1634, owner);
        // Positions map to grid cells of 32768 units, offset by 8, with Y negated. E.g. posX 65536
        // gives cell 10.
        int gridX = (posX >> 15) + 8;
        int gridY = (-posY >> 15) + 8;
        int nearest = 9999999;
        for (int i = 0; i < nodeCount; i++) {
            int dx = gridX - nodePositions[i << 1];
            int dy = gridY - nodePositions[(i << 1) + 1];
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
        visibleSectorMask = 1 << ((angle = carAngle + cameraYaw >> 16) >> 4 & 0xf) | 1 << (angle - 11 >> 4 & 0xf) | 1 << (angle + 11 >> 4 & 0xf)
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
        if (!cameraEnabled) {
            return;
        }
        int cameraIndex = this.cameraPreset;
        // Nitro overrides the chosen preset with preset 3.
        if (nitroTimer > 0) {
            cameraIndex = 3;
        }
        switch (cameraIndex) {
            case 0:
                cameraX = -440;
                cameraY = 0;
                cameraZ = 70;
                cameraPitch = 0;
                cameraRoll = 0;
                cameraYaw = 0;
                break;
            case 1:
                cameraX = -290;
                cameraY = 0;
                cameraZ = 30;
                cameraPitch = -233016;
                cameraRoll = 0;
                cameraYaw = 0;
                break;
            case 2:
                cameraX = -210;
                cameraY = 0;
                cameraZ = 330;
                cameraPitch = -46603;
                cameraRoll = 0;
                cameraYaw = 0;
                break;
            case 3:
                cameraX = 0;
                cameraY = 0;
                cameraZ = 0;
                cameraPitch = 0;
                cameraRoll = 0;
                cameraYaw = 0;
                break;
            case 10:
                cameraX = -15000;
                cameraY = 0;
                cameraZ = 400;
                cameraPitch = 0;
                cameraRoll = 0;
                cameraYaw = 1631118;
                break;
            case 11:
                cameraX = 0;
                cameraZ = -350;
                cameraPitch = 0;
                cameraRoll = 0;
                cameraYaw = 1165084;
                cameraY = -25;
                break;
            // Unknown presets keep the previous camera values, but they are still recorded as
            // active below.
            default:
                break;
        }
        // While an obstacle is active the camera is centered, with X and Y offsets at zero.
        if (obstacleIndex == -1) {
            cameraOffsetX = cameraX;
            cameraOffsetY = cameraY;
        } else {
            cameraX = 0;
            cameraY = 0;
            cameraOffsetX = 0;
            cameraOffsetY = 0;
        }
        activeCameraPreset = cameraIndex;
    }

    private void renderScene() {
        // Layers are drawn back to front: background, track, effects, vehicles.
        assertAt(0, 29, screenWidth, screenHeight - 29 - 14);
        owner.hud.beginScene();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        owner.hud.renderBackground();
        owner.hud.renderTrack();
        owner.hud.renderEffects();
        owner.hud.renderVehicles();
        if (owner.raceConfig.mode == 3) {
            owner.hud.renderCheckpoints();
        }
        // Mode 6 replays bezier-driven objects in place of the cars. Type 24 always uses the first
        // transform.
        if (mode == 6) {
            for (int i = 0; i < bezierPlayer.getCount(); i++) {
                switch (bezierPlayer.getType(i)) {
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
                        if (sceneMeshes[i] != null) {
                            SceneMesh sceneMesh;
                            (sceneMesh = sceneMeshes[i]).renderer.draw(sceneMesh.node, false, 0, 15);
                        }
                        break;
                    case 21:
                        owner.hud.renderModel(owner.hud.model, transforms[i], 0);
                        break;
                    case 22:
                        owner.hud.renderModel(owner.hud.model, transforms[i], 1);
                        break;
                    case 23:
                        owner.hud.renderModel(owner.hud.model, transforms[i], 2);
                        break;
                    case 24:
                        owner.hud.renderModel(owner.hud.model, transforms[0], 1);
                        break;
                    default:
                        break;
                }
            }
        } else {
            if (hideLeadCar) {
                highlightedCars[0].highlighted = false;
            }
            // Draw order of the other cars flips with the player's facing. The player is drawn
            // last, so it always ends up on top.
            if (racers[0].facingBack) {
                for (int i = 0; i < 11; i++) {
                    if (allCars[i] != racers[0]) {
                        allCars[i].render();
                    }
                }
            } else {
                for (int i = 10; i > -1; i--) {
                    if (allCars[i] != racers[0]) {
                        allCars[i].render();
                    }
                }
            }
            racers[0].render(); // draw player car on top-most
        }
        if (mode != 6 && owner.raceConfig.mode == 3) {
            for (int i = 0; i < 11; i++) {
                if (owner.allCars[i].isPlayer && owner.checkpointIndex < owner.checkpointCount) {
                    owner.hud.renderCheckpointMarker(owner.markerX, owner.markerY, owner.markerZ);
                }
            }
        }
        if (mode != 6) {
            // Starts at 1, so carList[0] never gets an icon.
            for (int i = 1; i < 11; i++) {
                CarMarker marker = carList[i].marker;
                if (marker.state == 0) {
                    marker.game.hud.renderCarIcon(marker.icons.idle, i);
                } else if (marker.state == 1) {
                    int damage;
                    // Icon level rises with damage: above 14933, 44799 and 74665.
                    if ((damage = marker.game.carList[i].damage) > 74665) {
                        marker.game.hud.renderCarIcon(marker.icons.level3, i);
                    } else if (damage > 44799) {
                        marker.game.hud.renderCarIcon(marker.icons.level2, i);
                    } else if (damage > 14933) {
                        marker.game.hud.renderCarIcon(marker.icons.level1, i);
                    } else {
                        marker.game.hud.renderCarIcon(marker.icons.level0, i);
                    }
                }
            }
        }
        owner.hud.endScene();
        // Drawn after endScene so the HUD lies over the 3D scene.
        hudRenderer.drawHud();
        frameCount++;
    }
}
