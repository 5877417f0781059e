package com.ixtatec.fastfurious63d;
import java.util.Random;
import javax.microedition.m3g.Transform;

/**
 * Cutscene positions are in 1/256 units (0.00390625 scales them for M3G). Angles use 2^24 units
 * per turn, so 2.1457672E-5 turns them into degrees. 4194304 is a quarter turn and 8388608 a half
 * turn.
 */
public final class GameCanvas extends BaseScreen implements Runnable
{

    int parameters[];
    byte recordedChunks[][] = new byte[24][];
    static int sharedMode;
    static int sharedFlags;
    boolean ready;
    int status;
    boolean finished;
    boolean aborted;
    boolean paused;
    int level;
    int cutsceneFrame;
    boolean visible;
    BitmapFont messageFont;
    BitmapFont headerFont;
    BitmapFont fontSmall;
    BitmapFont fontMedium;
    BitmapFont fontLarge;
    BitmapFont fontExtra;
    LanguageText texts;
    MenuScreen menuScreen;
    AchievementTracker tracker;
    PopupQueue popupQueue;
    GameCanvas game;
    int counterStart;
    int counterValue;
    int counterStep;
    int counterLimit;
    private int cutsceneTime;
    private BezierPlayer cutscene;
    private int actorCount2;
    private Camera actors[];
    private Transform actorTransforms[];
    private int targetTime;
    private int originPosition[];
    private int originRotation[];
    int selectedIndex;
    private int segmentLengths[];
    private short cameraIndex2[];
    private int keyCount;
    private int currentKey;
    private int trackX;
    private int trackY;
    private boolean autoCutscene;
    int stageIndex;
    Transform playerTransform;
    int frameCounter;
    byte soundData[];
    byte imageData[];
    NavAnimator navMesh;
    int posX;
    int posY;
    RaceState raceState;
    Car raceCars[];
    Car teamCars[];
    Car extraCars[];
    Car playerCars[];
    String selectedIndex2 = "";
    private Random random = new Random(System.currentTimeMillis());

    private void showResultPopup(final int n, final boolean won, final String str) {
        final LanguageText text = this.texts;
        final Menu popup = new Menu(this);
        if (str != null) {
            final Camera2 child = new Camera2(this, this.headerFont, this.selectedIndex2);
            child.setAnchor(1, 4);
            popup.addItem(child);
        }
        // The message line is strings[n + 196], a space, then string 301 on a win or 302
        // otherwise. For example, n 3 with a loss gives strings[199] + " " + strings[302].
        final int stringIndex = won ? 301 : 302;
        this.selectedIndex2 = "";
        this.selectedIndex2 += text.strings[n + 196];
        this.selectedIndex2 += " ";
        this.selectedIndex2 += text.strings[stringIndex];
        popup.addItem(new Camera2(this, this.messageFont, this.selectedIndex2));
        // The panel type is 380 on a win and 384 otherwise.
        final int panelType = won ? 380 : 384;
        final InfoPanel infoPane = new InfoPanel(this, panelType);
        infoPane.setAnchor(1, 12);
        popup.addItem(infoPane);
        this.popupQueue.show(popup, -1);
    }

    // Position of a track key; keys past either end are extrapolated along the last segment.
    private void getTrackPoint(final int key, final int[] out) {
        final short[] points = this.cameraIndex2;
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
        final int angle = -((points[last * 5 + 2] << 8) + 4194304);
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

    // Finds the point at the given distance from a track key and stores it in trackX / trackY.
    private void computeTrackPosition(final int key, final int offset) {
        final short[] points = this.cameraIndex2;
        final int count = this.keyCount;
        final int[] lengths = this.segmentLengths;
        final int[] point = new int[2];
        this.trackX = 0;
        this.trackY = 0;
        assertCondition(points != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 752, this.game);
        assertCondition(count != 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 753, this.game);
        assertCondition(lengths != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 754, this.game);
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
        this.trackX = splineInterpolate(x0, x1, x2, x3, fraction);
        this.trackY = splineInterpolate(y0, y1, y2, y3, fraction);
    }

    private void advance(final int delta) {
        final boolean followTrack = this.game.cutscene.hasFlag(2);
        final boolean followGround = this.game.cutscene.hasFlag(1);
        // delta must be nonzero. This is a 16.16 reciprocal: delta 50 gives 1310.
        final int inverseDelta = 65536 / delta;
        Object previousNode = null;
        final Transform transform = new Transform();
        final float[] matrix = new float[16];
        this.cutsceneTime += delta;
        // Once the time reaches the curve's end, the cutscene ends and this frame places no
        // actors.
        if (this.cutsceneTime >= this.cutscene.getMaxTime()) {
            this.game.endCutscene();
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
                trackOffsetX = this.trackX;
                trackOffsetY = this.trackY;
                int ignoredOffset = 0;
                // The second sample lies 500 units further toward higher keys. The heading is the
                // direction between the two samples plus a half turn.
                computeTrackPosition(this.currentKey, y - 500);
                y = 0;
                int angle;
                // keep the angle within one full turn
                for (angle = fixedAngle(this.trackX - trackOffsetX, this.trackY - trackOffsetY) + 8388608; angle > 16777216; angle -= 16777216) {}
                // Only values above 2^24 are reduced; a negative angle passes through unchanged.
                trackAngle = angle;
                heading = yaw + angle;
            }
            else {
                heading = yaw + this.game.originRotation[2];
            }
            transform.setIdentity();
            transform.postRotate((this.game.originRotation[2] + trackAngle) * 2.1457672E-5f, 0.0f, 0.0f, 1.0f);
            transform.postTranslate(x * 0.00390625f, y * 0.00390625f, z * 0.00390625f);
            transform.get(matrix);
            final int localX = (int)(matrix[3] * 256.0f);
            final int localY = (int)(matrix[7] * 256.0f);
            final int localZ = (int)(matrix[11] * 256.0f);
            // The rotated local X is negated before the origin is added. Y and Z are added as they
            // are.
            final int worldX = -localX + (this.game.originPosition[0] + trackOffsetX);
            final int worldY = localY + (this.game.originPosition[1] + trackOffsetY);
            int worldZ = localZ + this.game.originPosition[2];
            // Only object 255 is dropped onto the nav mesh. snapToMesh takes X and negated Y
            // shifted left 8, and its z is shifted back right 8.
            if (this.cutscene.getObjectId(i) == 255 && followGround) {
                final TouchState touchState = new TouchState();
                touchState.reset();
                this.game.navMesh.snapToMesh(worldX << 8, -worldY << 8, touchState);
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
                this.game.posX = worldX;
                this.game.posY = worldY;
                this.game.posZ = worldZ;
                this.game.heading = heading;
                // Channel 6 is a 16.16 scale, so 65536 gives 1.0.
                this.game.playerModel.setScale(this.cutscene.evaluateCurve(i, 6, this.cutsceneTime) * 1.5258789E-5f);
                target = this.playerTransform;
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
                    if (this.actors[i] != null) {
                        final int modelId = this.actors[i].motion.modelId;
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
            if (this.game.actors[i] != null) {
                this.game.actors[i].update(delta, inverseDelta, finalX, finalZ, finalY, actorPitch, roll, heading);
            }
        }
        this.game.updateActors();
    }

    private void setupActors() {
        assertCondition(this.cutscene != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 1350, this.game);
        this.cutsceneTime = 0;
        this.cutsceneFrame = 0;
        this.menuScreen.menuRenderer.setMode(true);
        this.actorCount2 = this.cutscene.getObjectCount();
        assertCondition(this.actorCount2 > 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 1697, this.game);
        // Every object gets a transform even without an actor, since advance writes
        // actorTransforms[i] for every object other than 255.
        this.actorTransforms = new Transform[this.actorCount2];
        this.actors = new Camera[this.actorCount2];
        for (int i = 0; i < this.actorCount2; ++i) {
            this.actors[i] = null;
            // An object whose car is absent from this race (missing teammate or opponent, or no
            // selected car) keeps a null actor. advance checks for null before using it.
            switch (this.cutscene.getObjectId(i)) {
                case 0: {
                    (this.actors[i] = new Camera(this, this.game)).setMotion(this.raceCars[0].motion, false);
                    this.actors[i].attachCar(this.raceCars[0]);
                    break;
                }
                case 1: {
                    // Objects 1-5 map to teamCars[id-1] in mode 6 and to raceCars[id] otherwise.
                    // Each is created only when enough cars exist.
                    if (this.game.raceState.mode == 6) {
                        if (this.raceState.teamCount > 0) {
                            (this.actors[i] = new Camera(this, this.game)).setMotion(this.teamCars[0].motion, false);
                            this.actors[i].attachCar(this.teamCars[0]);
                        }
                    }
                    else {
                        if (this.game.raceState.opponentCount > 0) {
                            (this.actors[i] = new Camera(this, this.game)).setMotion(this.raceCars[1].motion, false);
                            this.actors[i].attachCar(this.raceCars[1]);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.game.raceState.mode == 6) {
                        if (this.raceState.teamCount > 1) {
                            (this.actors[i] = new Camera(this, this.game)).setMotion(this.teamCars[1].motion, false);
                            this.actors[i].attachCar(this.teamCars[1]);
                        }
                    }
                    else {
                        if (this.game.raceState.opponentCount > 1) {
                            (this.actors[i] = new Camera(this, this.game)).setMotion(this.raceCars[2].motion, false);
                            this.actors[i].attachCar(this.raceCars[2]);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.game.raceState.mode == 6) {
                        if (this.raceState.teamCount > 2) {
                            (this.actors[i] = new Camera(this, this.game)).setMotion(this.teamCars[2].motion, false);
                            this.actors[i].attachCar(this.teamCars[2]);
                        }
                    }
                    else {
                        if (this.game.raceState.opponentCount > 2) {
                            (this.actors[i] = new Camera(this, this.game)).setMotion(this.raceCars[3].motion, false);
                            this.actors[i].attachCar(this.raceCars[3]);
                        }
                    }
                    break;
                }
                case 4: {
                    if (this.game.raceState.mode == 6) {
                        if (this.raceState.teamCount > 3) {
                            (this.actors[i] = new Camera(this, this.game)).setMotion(this.teamCars[3].motion, false);
                            this.actors[i].attachCar(this.teamCars[3]);
                        }
                    }
                    else {
                        if (this.game.raceState.opponentCount > 3) {
                            (this.actors[i] = new Camera(this, this.game)).setMotion(this.raceCars[4].motion, false);
                            this.actors[i].attachCar(this.raceCars[4]);
                        }
                    }
                    break;
                }
                case 5: {
                    if (this.game.raceState.mode == 6) {
                        if (this.raceState.teamCount > 4) {
                            (this.actors[i] = new Camera(this, this.game)).setMotion(this.teamCars[4].motion, false);
                            this.actors[i].attachCar(this.teamCars[4]);
                        }
                    }
                    else {
                        if (this.game.raceState.opponentCount > 4) {
                            (this.actors[i] = new Camera(this, this.game)).setMotion(this.raceCars[5].motion, false);
                            this.actors[i].attachCar(this.raceCars[5]);
                        }
                    }
                    break;
                }
                case 6: {
                    final RenderLink motion = new RenderLink(this.game);
                    motion.loadModel(27);
                    (this.actors[i] = new Camera(this, this.game)).setMotion(motion, true);
                    break;
                }
                case 7: {
                    final RenderLink motion2 = new RenderLink(this.game);
                    motion2.loadModel(21);
                    (this.actors[i] = new Camera(this, this.game)).setMotion(motion2, true);
                    break;
                }
                case 8: {
                    final RenderLink motion3 = new RenderLink(this.game);
                    motion3.loadModel(5);
                    (this.actors[i] = new Camera(this, this.game)).setMotion(motion3, true);
                    break;
                }
                case 9: {
                    final RenderLink motion4 = new RenderLink(this.game);
                    motion4.loadModel(10);
                    (this.actors[i] = new Camera(this, this.game)).setMotion(motion4, true);
                    break;
                }
                case 10: {
                    final RenderLink motion5 = new RenderLink(this.game);
                    motion5.loadModel(15);
                    (this.actors[i] = new Camera(this, this.game)).setMotion(motion5, true);
                    break;
                }
                case 11: {
                    final RenderLink motion6 = new RenderLink(this.game);
                    motion6.loadModel(0);
                    (this.actors[i] = new Camera(this, this.game)).setMotion(motion6, true);
                    break;
                }
                case 12: {
                    final RenderLink motion7 = new RenderLink(this.game);
                    motion7.loadModel(33);
                    (this.actors[i] = new Camera(this, this.game)).setMotion(motion7, true);
                    break;
                }
                case 13: {
                    final RenderLink motion8 = new RenderLink(this.game);
                    motion8.loadModel(34);
                    (this.actors[i] = new Camera(this, this.game)).setMotion(motion8, true);
                    break;
                }
                case 14: {
                    final RenderLink motion9 = new RenderLink(this.game);
                    motion9.loadModel(35);
                    (this.actors[i] = new Camera(this, this.game)).setMotion(motion9, true);
                    break;
                }
                case 15: {
                    final RenderLink motion10 = new RenderLink(this.game);
                    motion10.loadModel(18);
                    (this.actors[i] = new Camera(this, this.game)).setMotion(motion10, true);
                    break;
                }
                case 16: {
                    (this.actors[i] = new Camera(this, this.game)).setMotion(this.extraCars[0].motion, false);
                    this.actors[i].attachCar(this.extraCars[0]);
                    break;
                }
                case 17: {
                    // Objects 17-20 take extraCars[id-16] only if opponentCount exceeds id-17.
                    // Object 16 takes extraCars[0] with no count check.
                    if (this.game.raceState.opponentCount > 0) {
                        (this.actors[i] = new Camera(this, this.game)).setMotion(this.extraCars[1].motion, false);
                        this.actors[i].attachCar(this.extraCars[1]);
                    }
                    break;
                }
                case 18: {
                    if (this.game.raceState.opponentCount > 1) {
                        (this.actors[i] = new Camera(this, this.game)).setMotion(this.extraCars[2].motion, false);
                        this.actors[i].attachCar(this.extraCars[2]);
                    }
                    break;
                }
                case 19: {
                    if (this.game.raceState.opponentCount > 2) {
                        (this.actors[i] = new Camera(this, this.game)).setMotion(this.extraCars[3].motion, false);
                        this.actors[i].attachCar(this.extraCars[3]);
                    }
                    break;
                }
                case 20: {
                    if (this.game.raceState.opponentCount > 3) {
                        (this.actors[i] = new Camera(this, this.game)).setMotion(this.extraCars[4].motion, false);
                        this.actors[i].attachCar(this.extraCars[4]);
                    }
                    break;
                }
                case 30: {
                    if (this.selectedIndex != -1) {
                        (this.actors[i] = new Camera(this, this.game)).setMotion(this.playerCars[this.selectedIndex].motion, false);
                        this.actors[i].attachCar(this.playerCars[this.selectedIndex]);
                    }
                    break;
                }
                default:
                    break;
            }
            // Each actor starts at its motion's frame count in state 1 and copies the current
            // cutscene's ground-follow flag.
            if (this.actors[i] != null) {
                this.actors[i].count = this.actors[i].motion.frameCount;
                this.actors[i].motion.setState(1);
                this.actors[i].followGround = this.game.cutscene.hasFlag(1);
            }
            this.actorTransforms[i] = new Transform();
        }
    }

    final void startCutscene(final int type, final BezierPlayer customCutscene, final int targetTime) {
        this.game.tracker.lock();
        // Only the intro and random cutscenes set autoCutscene.
        this.autoCutscene = false;
        switch (type) {
            case -1: {
                this.cutscene = customCutscene;
                break;
            }
            case 0: {
                this.cutscene = this.game.raceState.introCutscene;
                this.autoCutscene = true;
                break;
            }
            case 1: {
                this.cutscene = this.game.raceState.finishCutscene;
                break;
            }
            case 2: {
                this.cutscene = this.game.raceState.crashCutscene;
                break;
            }
            case 3: {
                this.autoCutscene = true;
                // The remainder of nextInt lies within plus or minus (count-1), so Math.abs gives
                // a valid index. A randomCutsceneCount of zero throws ArithmeticException.
                this.cutscene = this.game.raceState.randomCutscenes[Math.abs(this.game.random.nextInt() % this.game.raceState.randomCutsceneCount)];
                break;
            }
            default: {
                assertCondition(false, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 1426, this.game);
                break;
            }
        }
        final boolean followTrack = this.game.cutscene.hasFlag(2);
        final boolean followGround = this.game.cutscene.hasFlag(1);
        assertCondition(this.cutscene != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 1434, this.game);
        this.targetTime = targetTime;
        final TouchState touchState = new TouchState();
        // The origin is the player's current X/Y at the nav-mesh ground height, facing the first
        // player car's angle.
        this.game.navMesh.snapToMesh(this.game.posX << 8, -this.game.posY << 8, touchState);
        this.game.originPosition[0] = this.game.posX;
        this.game.originPosition[1] = this.game.posY;
        this.game.originPosition[2] = touchState.z >> 8;
        this.game.originRotation[0] = 0;
        this.game.originRotation[1] = 0;
        this.game.originRotation[2] = this.game.playerCars[0].angle;
        // With ground following, the origin height is zero because advance adds the ground height
        // each frame for object 255.
        if (followGround) {
            this.game.originPosition[2] = 0;
        }
        // Track following takes absolute position and heading from computeTrackPosition, so the
        // origin X/Y and heading are cleared.
        if (followTrack) {
            this.game.originRotation[0] = 0;
            this.game.originRotation[1] = 0;
            this.game.originRotation[2] = 0;
            this.game.originPosition[0] = 0;
            this.game.originPosition[1] = 0;
        }
    }

    final void setTrackOrigin(final int key) {
        final boolean followTrack = this.game.cutscene.hasFlag(2);
        final boolean followGround = this.game.cutscene.hasFlag(1);
        // Track data holds five values per key. X and Y shifted left 4 match the position units of
        // getTrackPoint.
        this.game.originPosition[0] = this.game.playerCars[0].trackData[key * 5] << 4;
        this.game.originPosition[1] = this.game.playerCars[0].trackData[key * 5 + 1] << 4;
        this.game.originRotation[0] = 0;
        this.game.originRotation[1] = 0;
        if (followGround) {
            this.game.originPosition[2] = 0;
        }
        else {
            final TouchState touchState = new TouchState();
            // The shift of 12 is the shift 4 into position units plus the shift 8 snapToMesh
            // expects, the same as posX << 8 in startCutscene.
            this.game.navMesh.snapToMesh(this.game.playerCars[0].trackData[key * 5] << 12, -this.game.playerCars[0].trackData[key * 5 + 1] << 12, touchState);
            this.game.originPosition[2] = touchState.z >> 8;
        }
        if (followTrack) {
            this.game.originRotation[0] = 0;
            this.game.originRotation[1] = 0;
            this.game.originRotation[2] = 0;
            this.game.originPosition[0] = 0;
            this.game.originPosition[1] = 0;
        }
        else {
            // The heading is the stored value shifted left 8 plus a quarter turn.
            this.game.originRotation[2] = (this.game.playerCars[0].trackData[key * 5 + 2] << 8) + 4194304;
        }
        // advance measures track distances from this key.
        this.game.currentKey = key;
    }

    private void setCameraOrigin(final int x, final int y, final int z, final int pitch, final int roll, final int heading) {
        this.game.cameraDeltaX = 0;
        this.game.cameraDeltaY = 0;
        this.game.cameraDeltaZ = 0;
        this.game.cameraDeltaYaw = 0;
        this.game.cameraDeltaPitch = 0;
        this.game.cameraDeltaRoll = 0;
        this.game.originPosition[0] = x;
        this.game.originPosition[1] = y;
        this.game.originPosition[2] = z;
        // Only the heading is applied; the origin pitch and roll are set to zero here.
        this.game.originRotation[0] = 0;
        this.game.originRotation[1] = 0;
        this.game.originRotation[2] = heading;
    }
}
