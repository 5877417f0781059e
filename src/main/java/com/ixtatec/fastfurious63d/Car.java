package com.ixtatec.fastfurious63d;

import javax.microedition.m3g.Transform;

/**
 * Every car of a race, player and opponents alike, and the props and the ghost that GameCanvas
 * keeps in the same arrays. Positions are 1/256 units (x and y on the ground, z up); speeds are
 * position units per ms shifted left by 10, so 65536 shows as 900 km/h. Headings run 0..16777216
 * for a full turn and point along (-sin, -cos). A car follows its waypoints: 5 shorts per record
 * (x and y shifted right by 4, a 16-bit heading, the NavMesh triangle, a spare).
 */
final class Car {

    GameCanvas owner;
    RenderLink model;
    CarMarker marker;
    /** The car this one is towed by, and the car it tows. */
    Car leader;
    Car follower;
    int id;
    int team;
    int slot;

    boolean isPlayer;
    boolean controlled;
    boolean keySteering;
    boolean autoDrive;
    boolean isLeader;
    boolean inactive;
    boolean hidden;
    boolean retired;
    boolean wrecked;
    boolean finished;
    boolean frozen;
    boolean collided;
    boolean moving;
    boolean drifting;
    boolean offroad;
    boolean flipped;
    boolean facingBack;
    boolean inView;
    boolean highlighted;
    boolean aiBoost;
    boolean linked;
    boolean active;
    boolean stopped;
    boolean onTrack;
    boolean hasRoute;
    boolean boxShape;
    boolean marked;
    boolean modelLocked;
    boolean resetPending;
    boolean bonusFlag;
    /** Above 0 once the car is out of the race: 1 finished, 2 beaten, 4 timed out. */
    int outReason;

    int x;
    int y;
    int z;
    int heading;
    int headingTarget;
    int headingRate;
    int pitch;
    int roll;
    int[] orient = new int[4];
    int trackX;
    int trackY;
    int offsetZ;
    /** Body pitch and roll, their rates, and the free velocity and acceleration of a prop. */
    int velX;
    int velY;
    int velZ;
    int rateX;
    int rateY;
    int accX;
    int accY;
    int accZ;
    int stepX;
    int stepY;
    int forwardSpeed;
    int speed;
    int steering;
    int slipCount;
    int slipAmount;
    int impact;
    int surfaceType;
    int driftX;
    int driftY;

    int accel;
    int topSpeed;
    int grip;
    int braking;
    /** The speed cap in 128ths of topSpeed. */
    int speedLimit = 128;
    int radiusX;
    int radiusY;
    int shapeType;
    int[] radii = new int[5];
    int[] offsetsX = new int[5];
    int[] offsetsY = new int[5];
    int[] offsetsZ = new int[5];
    TouchState[] wheelContacts = new TouchState[4];
    /** The car's cell in a lane grid; nothing fills one yet, so laneBase holds the start grid's offset. */
    Position position = new Position();

    short[] waypoints;
    int waypointCount;
    int baseCount;
    /** The path ends where it starts, so the race runs laps; else it ends at the last record. */
    boolean closed;
    int segment;
    /** Progress through the current segment, 0..16384. */
    int segmentOffset;
    /** The player's segment count minus this car's: above 0 means behind the player. */
    int posDelta;
    /** GameCanvas's distance to the player's focus, which the boxed-in countdown reads. */
    int focusDistance;
    /** The distance from the path, which slows a car of a drift race (offroad). */
    int roadDistance;
    int routeIndex;
    int replayIndex;
    int laneBase;
    int laneSpan;
    int sortKey;

    int lapCount;
    int lapTime;
    int lapStart;
    /** Time spent boxed in by slow traffic (player only). */
    int boxedInTime;
    int progress;
    int progressSteps;
    int distance;
    int prevDistance;
    int rowIndex;
    int pathLength;
    int finishTime;
    int finishState;
    int finishedLaps;
    int rank;

    /** 0 ready, 1 burning (nitroAmount runs down from nitroCapacity), 2 refilling (up to nitroBurnTime). */
    int nitroState;
    int nitroAmount;
    int nitroCapacity;
    int nitroBurnTime;
    int boostTime;

    int aiMode;
    int aiState;
    int aiBoostTime;
    int stateTimer;
    /** Time since the car was last in view. */
    int outOfViewTime;
    int aliveTime;
    int spawnTimer;
    int airTime;
    int airState;
    int driftState;
    int driftDistance;
    int timeLimit;

    int points;
    int bestStreak;
    int streak;
    private int streakMoved;
    int damage;
    int penalty;
    long bonusTotal;
    int bestBonus;
    long newScore;
    long comboScore;
    long comboStartTime;
    long bonusShownTime;
    int comboMultiplier;
    int styleScore;
    int wrongWayTime;
    int rpm;
    int[] gearMinRpm = {0, 2500, 3500, 4500, 5000, 5500};
    int[] gearMaxRpm = {7000, 7000, 7000, 7000, 7000, 7000};
    int[] stageStartSpeeds = new int[5];
    int[] stageEndSpeeds = new int[5];
    int[] stageDrainSpeeds = new int[5];
    int[] stageOverSpeeds = new int[5];

    private Transform transform = new Transform();

    Car(GameCanvas owner) {
        this.owner = owner;
        model = new RenderLink(owner);
        marker = new CarMarker(owner);
        for (int i = 0; i < 4; i++)
            wheelContacts[i] = new TouchState();
        nitroCapacity = 3000;
        nitroBurnTime = 8000;
        finishState = -1;
    }

    /**
     * Makes this the car with the given id: id 0 is the player's side (team 0), the rest race
     * against it. The model keeps whatever was selected.
     */
    final void init(int carId) {
        id = carId;
        team = carId == 0 ? 0 : 1;
        isPlayer = false;
        controlled = false;
        autoDrive = false;
        marker.state = -1;
        leader = null;
        follower = null;
        reset();
    }

    /**
     * Clears motion, race progress and the out-of-race flags; the path and the specs stay.
     */
    final void reset() {
        stop();
        retired = false;
        wrecked = false;
        finished = false;
        frozen = false;
        hidden = false;
        outReason = 0;
        collided = false;
        drifting = false;
        driftX = 0;
        driftY = 0;
        velX = 0;
        velY = 0;
        lapCount = 0;
        lapTime = 0;
        lapStart = 0;
        boxedInTime = 0;
        progress = 0;
        distance = 0;
        prevDistance = 0;
        segmentOffset = 0;
        posDelta = 0;
        outOfViewTime = 0;
        aliveTime = 0;
        spawnTimer = 0;
        stateTimer = 0;
        airTime = 0;
        nitroState = 0;
        nitroAmount = 0;
        boostTime = 0;
        damage = 0;
        finishTime = 0;
        finishState = -1;
        rank = 0;
        streak = 0;
    }

    final void stop() {
        forwardSpeed = 0;
        speed = 0;
        stepX = 0;
        stepY = 0;
        headingRate = 0;
        rateX = 0;
        rateY = 0;
        steering = 0;
        moving = false;
    }

    /**
     * Takes a path: count records (the stored ones plus the extrapolated tail), its average step
     * length (the driving rules do not use it) and the stored count, which is one lap.
     */
    final void setPath(short[] path, int count, int averageStep, int base) {
        waypoints = path;
        waypointCount = count;
        baseCount = base > 0 ? base : count;
        // pathLength is the length of the stored path, which the drag sections are cut from; loading
        // hands the opponents a path not loaded yet (null), and their real one later
        long length = 0;
        for (int s = 0; path != null && s + 1 < baseCount; s++)
            length += span(s, s + 1);
        pathLength = (int) length;
        closed = path != null && baseCount > 2 && span(0, baseCount - 1) < (length << 1) / (baseCount - 1);
        progressSteps = closed ? baseCount * laps() : baseCount;
        if (segment >= count)
            segment = 0;
    }

    private long span(int a, int b) {
        long dx = (waypoints[a * 5] - waypoints[b * 5]) << 4;
        long dy = (waypoints[a * 5 + 1] - waypoints[b * 5 + 1]) << 4;
        return (long) Math.sqrt((double) (dx * dx + dy * dy));
    }

    /** The model picked with model.select is loaded; -1 means none. */
    final void loadModel() {
        if (model != null && model.modelId >= 0)
            model.loadModel(model.modelId);
    }

    final void release() {
        model = null;
    }

    /**
     * Puts the car on its path at record seg, facing along it, on the ground.
     */
    final void placeOnSegment(int seg) {
        if (waypoints == null)
            return;
        segment = seg;
        segmentOffset = 0;
        // on the player's lap, so a car brought back near the player has no lap to count
        lapCount = owner.cars[0].lapCount;
        progress = lapCount * baseCount + seg;
        x = waypoints[seg * 5] << 4;
        y = waypoints[seg * 5 + 1] << 4;
        heading = (waypoints[seg * 5 + 2] << 8) + 4194304 & 0xffffff;
        // the five drag sections: each runs a fifth of top speed higher
        for (int i = 0; i < 5; i++) {
            stageStartSpeeds[i] = topSpeed * i / 5;
            stageEndSpeeds[i] = topSpeed * (i + 1) / 5;
            stageDrainSpeeds[i] = stageEndSpeeds[i] - 500;
            stageOverSpeeds[i] = stageEndSpeeds[i] - 200;
        }
        updatePosition();
    }

    /**
     * Keeps the car on the ground mesh (its wheel contacts slide along the mesh's outer edges, and
     * the camera probes the ground from them), finds the segment from x and y and sets z from the
     * ground under the car.
     */
    final void updatePosition() {
        if (owner.navMesh != null) {
            for (int i = 0; i < 4; i++) {
                TouchState contact = wheelContacts[i];
                // a car put somewhere new (over 16 units away) looks for its triangle afresh
                if (Math.abs((contact.x >> 8) - x) + Math.abs((-contact.y >> 8) - y) > 4096)
                    contact.triangleIndex = -1;
                short lastTriangle = contact.triangleIndex;
                int lastX = contact.x, lastY = contact.y, lastZ = contact.z;
                owner.navMesh.snapToMesh(x << 8, -y << 8, contact);
                // a move that finds no triangle (snapToMesh's fallback search finds none for a
                // point past the mesh's outer edge) keeps the last triangle and place, so the car
                // stays on
                if (contact.triangleIndex == -1) {
                    contact.triangleIndex = lastTriangle;
                    contact.x = lastX;
                    contact.y = lastY;
                    contact.z = lastZ;
                }
            }
            if (wheelContacts[0].triangleIndex != -1) {
                x = wheelContacts[0].x >> 8;
                y = -wheelContacts[0].y >> 8;
                if (!drifting)
                    z = wheelContacts[0].z >> 8;
            }
        }
        if (waypoints != null)
            segment = findNearestSegment();
        sortKey = progressKey();
    }

    /**
     * The path record nearest to the car, searched a few records around the current one. On a
     * closed path the search wraps round the lap; otherwise it may run into the extrapolated
     * records past the end.
     */
    final int findNearestSegment() {
        if (waypoints == null || waypointCount == 0)
            return 0;
        int best = segment;
        long bestDist = Long.MAX_VALUE;
        for (int i = segment - 3; i < segment + 6; i++) {
            int s = i;
            if (closed)
                s = (i % baseCount + baseCount) % baseCount;
            else if (s < 0 || s >= waypointCount)
                continue;
            long dx = x - (waypoints[s * 5] << 4);
            long dy = y - (waypoints[s * 5 + 1] << 4);
            long d = dx * dx + dy * dy;
            if (d < bestDist) {
                bestDist = d;
                best = s;
            }
        }
        return best;
    }

    /**
     * Drives the car for dt ms: the player steers by keys or by the analog stick, brakes with
     * down and fires nitro with fire/5; other cars (and the player on auto drive) steer toward
     * the path two records ahead. Then speed, heading and nitro are updated.
     */
    final void step(int dt, int invDt) {
        aliveTime += dt;
        stateTimer += dt;
        spawnTimer += dt;
        // GameCanvas marks the race cars before a race; they start it with no progress carried over
        if (resetPending) {
            resetPending = false;
            reset();
            lapStart = owner.gameTime;
        }
        // traffic (auto-driven, inactive) drives; other inactive cars stand
        if (inactive && !autoDrive || waypoints == null)
            return;
        int turn;
        // a driverless car out of the race brakes to a stop
        boolean brakeHeld = outReason > 0;
        boolean fire = false;
        if (controlled && !autoDrive) {
            int keys = owner.buttons;
            turn = 0;
            if (keySteering || !FastFurious63D.stickInputSet) {
                if ((keys & 0x4) != 0 || (keys & 0x100000) != 0)
                    turn = 1024;
                if ((keys & 0x8) != 0 || (keys & 0x400000) != 0)
                    turn = -1024;
            } else if (FastFurious63D.stickHeld) {
                // The stick value runs about -100..100 with right negative.
                turn = FastFurious63D.stickValue * 1024 / 100;
                if (turn > 1024)
                    turn = 1024;
                else if (turn < -1024)
                    turn = -1024;
            }
            brakeHeld = (keys & 0x2) != 0 || (keys & 0x1000000) != 0;
            fire = (keys & 0x100) != 0 || (keys & 0x200000) != 0;
        } else {
            turn = aiSteer();
            // An opponent falling behind the player uses its nitro; a boosted one always does.
            fire = aiBoost || posDelta > 1 && !isPlayer;
        }
        steering = turn;

        // nitro
        if (fire && nitroState == 0) {
            nitroState = 1;
            nitroAmount = nitroCapacity;
            boostTime = 0;
        }
        if (nitroState == 1) {
            boostTime += dt;
            nitroAmount -= dt;
            if (nitroAmount <= 0) {
                nitroAmount = 0;
                nitroState = 2;
            }
        } else if (nitroState == 2) {
            nitroAmount += dt;
            if (nitroAmount >= nitroBurnTime) {
                nitroAmount = 0;
                nitroState = 0;
            }
        }
        if (aiBoostTime > 0) {
            aiBoostTime -= dt;
            if (aiBoostTime <= 0) {
                aiBoostTime = 0;
                aiBoost = false;
            }
        }

        // traffic brought back at rest takes the step GameCanvas hands it as its speed
        if (inactive && forwardSpeed == 0)
            forwardSpeed = (int) Math.sqrt((double) stepX * stepX + (double) stepY * stepY);
        // throttle: cars accelerate on their own toward the cap, down brakes
        int cap = topSpeed * speedLimit >> 7;
        if (cap > topSpeed << 1)
            cap = topSpeed << 1;
        if (nitroState == 1 || aiBoost)
            cap += cap >> 2;
        if (offroad && roadDistance > 4096)
            cap >>= 1;
        // a car out of the race, or traffic once the race is over (aiMode 4), comes to a stop
        if (frozen || outReason > 0 || aiMode == 4)
            cap = 0;
        if (brakeHeld) {
            forwardSpeed -= braking * dt >> 10;
            if (forwardSpeed < 0)
                forwardSpeed = 0;
        } else if (forwardSpeed < cap) {
            int gain = accel * dt >> 10;
            if (nitroState == 1)
                gain <<= 1;
            forwardSpeed += gain;
            if (forwardSpeed > cap)
                forwardSpeed = cap;
        } else {
            forwardSpeed -= braking * dt >> 11;
            if (forwardSpeed < cap)
                forwardSpeed = cap;
        }
        speed = forwardSpeed;

        // steering turns faster with speed, up to grip at 4096
        int speedFactor = forwardSpeed < 4096 ? forwardSpeed : 4096;
        headingRate = turn * (grip >> 4) / 64 * speedFactor >> 12;
        // the body leans against the turn and tips back under acceleration
        rateY = ((-turn * speedFactor >> 3) - velY) >> 8;
        rateX = (((brakeHeld ? 4096 : 0) - (nitroState == 1 ? 4096 : 0) << 6) - velX) >> 8;

        int sin = owner.sinLerp(heading >> 8);
        int cos = owner.cosLerp(heading >> 8);
        stepX = -sin * forwardSpeed >> 14;
        stepY = -cos * forwardSpeed >> 14;
        moving = forwardSpeed != 0;
        rpm = forwardSpeed * 7000 / (topSpeed > 0 ? topSpeed : 1);
        updateSlide(dt, turn);
        updateProgress(dt);
    }

    /**
     * A slide starts at full lock above three quarters of top speed and ends when the wheel is
     * let go (GameCanvas also ends it once driftX or driftY runs out). While it lasts the combo
     * score grows with speed and its multiplier with time; when it ends the score is logged
     * (newScore), shown (bonusShownTime) and a tenth of it, times the multiplier, goes to points.
     */
    private void updateSlide(int dt, int turn) {
        if (!drifting && Math.abs(turn) == 1024 && forwardSpeed > topSpeed - (topSpeed >> 2) && outReason == 0) {
            drifting = true;
            driftX = 0;
            driftY = 0;
            owner.driftActive = true;
            comboStartTime = owner.gameTime;
            comboScore = 0;
        } else if (drifting && Math.abs(turn) < 512) {
            drifting = false;
            owner.driftActive = false;
        }
        if (drifting) {
            airTime += dt;
            comboScore += forwardSpeed * dt >> 10;
            comboMultiplier = 1 + (int) ((owner.gameTime - comboStartTime) / 1000);
            driftDistance += forwardSpeed * dt >> 18;
        } else if (comboStartTime != 0) {
            long score = (comboScore * 6553L >> 16) * comboMultiplier;
            newScore = score;
            comboScore = score;
            bonusShownTime = owner.gameTime;
            bonusTotal += score;
            if (score > bestBonus)
                bestBonus = (int) score;
            styleScore += (int) score;
            points += (int) score;
            comboStartTime = 0;
            airTime = 0;
        } else if (bonusShownTime != 0 && owner.gameTime - bonusShownTime > 1500) {
            bonusShownTime = 0;
        }
        driftState = drifting ? 1 : 0;
        airState = airTime > 0 ? 1 : 0;
    }

    /**
     * The steering, -1024..1024, that turns the car toward the path two records ahead, shifted
     * sideways by its lane.
     */
    private int aiSteer() {
        int target = segment + 2;
        if (target >= waypointCount)
            target = waypointCount - 1;
        int tx = (waypoints[target * 5] << 4) - x;
        int ty = (waypoints[target * 5 + 1] << 4) - y;
        int sin = owner.sinLerp(heading >> 8);
        int cos = owner.cosLerp(heading >> 8);
        int side = (int) ((-(long) cos * tx + (long) sin * ty) >> 14) + laneBase;
        int ahead = (int) ((-(long) sin * tx - (long) cos * ty) >> 14);
        int length = Math.abs(side) + Math.abs(ahead);
        if (length == 0)
            return 0;
        int turn = (int) (((long) side << 11) / length);
        if (turn > 1024)
            turn = 1024;
        else if (turn < -1024)
            turn = -1024;
        return turn;
    }

    /**
     * Springs the body pitch (velX) and roll (velY) back toward level.
     */
    final void integrate() {
        velX -= velX >> 4;
        velY -= velY >> 4;
    }

    /**
     * Moves the car by its step for dt ms, keeps it on the ground and counts the time it was out
     * of view.
     */
    final void applyMotion(int dt, int invDt) {
        if (inactive && !autoDrive)
            return;
        // a finished car, which GameCanvas no longer steps, comes to a stop past the line
        if (finished)
            step(dt, invDt);
        x += stepX * dt >> 10;
        y += stepY * dt >> 10;
        prevDistance = distance;
        int moved = Math.abs(forwardSpeed) * dt >> 10;
        distance += moved;
        // metres driven without a hit
        streakMoved += moved;
        streak += streakMoved >> 8;
        streakMoved &= 0xff;
        if (streak > bestStreak)
            bestStreak = streak;
        // in view: within 64 units of the player
        Car player = owner.cars[0];
        inView = player == this || player != null && Math.abs(x - player.x) + Math.abs(y - player.y) < 16384;
        if (inView)
            outOfViewTime = 0;
        else
            outOfViewTime += dt;
        if (waypoints != null && (stepX != 0 || stepY != 0))
            updatePosition();
    }

    /**
     * Pushes two overlapping cars apart and, as they close on each other, trades their speed along
     * the line between them; the player takes damage.
     */
    final void resolveCollision(Car other, int dt, int invDt) {
        int r1 = radiusX > 0 ? radiusX : 600;
        int r2 = other.radiusX > 0 ? other.radiusX : 600;
        int dx = x - other.x;
        int dy = y - other.y;
        int reach = r1 + r2;
        int dist = (int) Math.sqrt((double) dx * dx + (double) dy * dy);
        if (dist >= reach)
            return;
        if (dist == 0) {
            dx = 1;
            dist = 1;
        }
        // rounded up, so the two end apart: truncated, they stayed touching and lost speed every frame
        int push = (reach - dist >> 1) + 2;
        x += dx * push / dist;
        y += dy * push / dist;
        other.x -= dx * push / dist;
        other.y -= dy * push / dist;
        // how fast the two close on each other along the line between them: cars that drive apart
        // or on together lose nothing, and a hit gives each half of it along that line
        int closing = (int) (((long) (other.stepX - stepX) * dx + (long) (other.stepY - stepY) * dy) / dist);
        if (closing <= 0)
            return;
        int hit = Math.abs(forwardSpeed - other.forwardSpeed);
        forwardSpeed = Math.max(0, forwardSpeed - halfAgainst(closing, dx, dy, dist));
        other.forwardSpeed = Math.max(0, other.forwardSpeed + other.halfAgainst(closing, dx, dy, dist));
        collided = true;
        other.collided = true;
        streak = 0;
        other.streak = 0;
        if (isPlayer || controlled) {
            impact = hit >> 2;
            damage += hit;
        }
        if (other.isPlayer || other.controlled) {
            other.impact = hit >> 2;
            other.damage += hit;
        }
    }

    /** Half of a speed along dx, dy (dist long), projected on the direction opposite the car's heading. */
    private int halfAgainst(int closingSpeed, int dx, int dy, int dist) {
        int along = owner.sinLerp(heading >> 8) * dx + owner.cosLerp(heading >> 8) * dy;
        return (int) ((long) closingSpeed * along / dist >> 15);
    }

    /**
     * Progress bookkeeping for a car moved from outside (the ghost): segment, laps, place key.
     */
    final void refreshProgress(int dt) {
        updateProgress(dt);
    }

    /**
     * Updates the segment offset, laps and the race progress; a car that completes its last lap
     * finishes the race.
     */
    private void updateProgress(int dt) {
        if (waypoints == null)
            return;
        // the segment seen last time, which progress holds (updatePosition has moved segment on)
        int old = progress - lapCount * baseCount;
        segment = findNearestSegment();
        // crossing from the end of a lap to its start counts a lap
        if (closed && old >= baseCount - 3 && segment < 3) {
            lapCount++;
            lapTime = owner.gameTime - lapStart;
            lapStart = owner.gameTime;
        } else if (closed && old < 3 && segment >= baseCount - 3 && lapCount > 0) {
            lapCount--;
        }
        int next = segment + 1 < waypointCount ? segment + 1 : segment;
        int ax = waypoints[segment * 5] << 4;
        int ay = waypoints[segment * 5 + 1] << 4;
        long sx = (waypoints[next * 5] << 4) - ax;
        long sy = (waypoints[next * 5 + 1] << 4) - ay;
        long len = sx * sx + sy * sy;
        if (len > 0) {
            long along = (x - ax) * sx + (y - ay) * sy;
            long off = (along << 14) / len;
            segmentOffset = off < 0 ? 0 : off > 16384 ? 16384 : (int) off;
            long cross = (x - ax) * sy - (y - ay) * sx;
            roadDistance = (int) (Math.abs(cross) / (long) Math.sqrt((double) len));
        }
        // going the wrong way: moving against the path heading
        int pathHeading = (waypoints[segment * 5 + 2] << 8) + 4194304 & 0xffffff;
        int diff = heading - pathHeading & 0xffffff;
        facingBack = diff > 4194304 && diff < 12582912;
        if (facingBack && forwardSpeed > 0)
            wrongWayTime += dt;
        else
            wrongWayTime = 0;
        progress = lapCount * baseCount + segment;
        sortKey = progressKey();
        if (outReason == 0)
            rank = place();
        Car player = owner.cars[0];
        if (player != null && player != this)
            posDelta = player.lapCount * player.baseCount + player.segment - progress;
        isLeader = owner.sortedCars != null && owner.sortedCars[0] == this;
        boolean done = closed ? lapCount >= laps() : segment >= baseCount - 1;
        // traffic (inactive) drives on and never finishes
        if (!finished && done && !inactive) {
            finished = true;
            finishState = 0;
            finishedLaps = lapCount;
            finishTime = owner.gameTime - 4000;
            if (outReason == 0)
                outReason = 1;
            if (controlled)
                owner.config.finishTime = finishTime;
        }
    }

    private int laps() {
        return owner.config != null ? owner.config.lastLap + 1 : 1;
    }

    private int progressKey() {
        return (lapCount * baseCount + segment << 14) + segmentOffset;
    }

    /**
     * Share of the race driven, in percent.
     */
    final int progress() {
        if (progressSteps <= 0)
            return 0;
        return progress * 100 / progressSteps;
    }

    /**
     * 1 and every race car ahead: out of the race, or further along. As GameCanvas places the
     * player, the player of the online race is placed against the ghost alone.
     */
    private int place() {
        Car[] cars = owner.cars;
        int place = 1;
        if (this == cars[0] && owner.config.isCurrentBlocked()) {
            if (owner.ghostRace && owner.ghostCars[0].sortKey > sortKey)
                place++;
            return place;
        }
        for (int i = 0; i <= owner.config.opponentCount && i < cars.length; i++)
            if (cars[i] != this && (cars[i].outReason > 0 || cars[i].sortKey > sortKey))
                place++;
        return place;
    }

    /** The race place, 0 before it is known; it stays once the car is out of the race. */
    final int getPosition() {
        return rank;
    }

    /**
     * The camera slot this car and the cars it tows share: the next after the player's.
     */
    final int allocSlot() {
        return id + 1;
    }

    final void setVariant(int variant) {
        model.setState(variant);
    }

    /** Where a car sits in a lane grid: the grid's columns and the cell it is in. */
    static final class Position {
        Grid grid;
        Cell cell;
    }

    static final class Grid {
        ColumnInfo[] columns;
    }

    static final class Cell {
        int columnIndex;
    }

    final void render() {
        if (hidden || model == null || model.mesh == null)
            return;
        transform.setIdentity();
        transform.postTranslate(x * 0.00390625f, z * 0.00390625f, y * 0.00390625f);
        transform.postRotate(heading * (360.0f / 16777216.0f), 0.0f, 1.0f, 0.0f);
        model.render(transform, false, 0, 15);
    }
}
