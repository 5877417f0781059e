/*
 * Holds the race the player has picked and every setting the race screen reads, all taken from
 * GameData tables. openTrack builds the race list for a track or, for the online race, goes
 * straight to advance. advance picks which car menu to show for the chosen slot. handleInput
 * records the car picked there and, on the paths that start a race, calls load, which resets the
 * per-race fields and fills them from the tables before loadSettings derives the rest. randomize
 * skips the menus and loads a random car, track and slot. track and slot must name the current
 * race before any method that reads the current race id.
 */
package com.ixtatec.fastfurious63d;

final class RaceState {

    public RaceState(GameCanvas g) {
        game = g;
        randomized = false;
    }

    /**
     * Stores the grid start coordinates and the stage, and sets endIndex and lastIndex to -1.
     */
    private void initPosition(int ax, int ay, int av1, int av2, int p) {
        startX = ax;
        endIndex = -1;
        startY = ay;
        lastIndex = -1;
        stage = p;
    }

    /**
     * Every per-race field is reset before the tables are read, so nothing carries over from the
     * previous race. track and slot must be set first, because getCarListCount below reads them.
     */
    public final void load(int trackIndex, int slotIndex) {
        RaceState r = this;
        r.track = trackIndex;
        r.slot = slotIndex;
        r.stage = 0;
        r.timer = 0;
        r.offsetY = -1;
        r.resolved = false;
        r.randomized = false;
        r.active = false;
        r.pending = -1;
        r.moved = false;
        r.locked = false;
        r.introPath = null;
        r.midPath = null;
        r.outroPath = null;
        r.valueA = 0;
        r.valueB = 0;
        r.valueC = 0;
        r.valueD = 0;
        r.valueE = 0;
        r.targetX = -1;
        r.targetY = -1;
        r.previousIndex = -1;
        r.hasTarget = false;
        r.speed = 1;
        r.resolved = false;
        // Column 0 of a LEVEL_DATA row is the slot count, so slot 0 reads column 1.
        int raceIndex = GameData.LEVEL_DATA[trackIndex][slotIndex + 1];
        // RACE_DATA columns read here: 0 is the track row, 1 the race type, 5 the start variant, 6
        // the movable flag and 8 the parameter row.
        int trackRow = GameData.RACE_DATA[raceIndex][0];
        r.raceType = GameData.RACE_DATA[raceIndex][1];
        r.movable = GameData.RACE_DATA[raceIndex][6] != 0;
        r.skyCode = GameData.TRACK_DATA[trackRow][3];
        r.boundsA = GameData.TRACK_DATA[trackRow][1];
        r.boundsB = GameData.TRACK_DATA[trackRow][2];
        r.boundsC = GameData.TRACK_DATA[trackRow][0];
        r.previousIndex = -1;
        // Codes 500, 494 and 488 each have their own sky colour and offset; any other code takes
        // the default pair.
        switch (r.skyCode) {
            case 500:
                r.skyColor = 0x5c9de7;
                r.colorOffset = 55;
                break;

            default:
                r.skyColor = 0x36307d;
                r.colorOffset = 0;
                break;

            case 494:
                r.skyColor = 0x775f65;
                r.colorOffset = 48;
                break;

            case 488:
                r.skyColor = 0x5ec2e7;
                r.colorOffset = 55;
                break;
        }
        int type = GameData.RACE_DATA[raceIndex][1];
        switch (type) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 7:
            default:
                break;

            // A type 6 race starts its timer at the number of cars in list 1.
            case 6:
                r.timer = r.getCarListCount(1);
                r.pending = 0;
                break;
        }
        // A nonzero column 5 starts the race at stage 1 from the track's column 5 values;
        // otherwise the race starts at stage 0 from columns 4 and 5. The stage chosen here decides
        // lastLap and fixedStart in loadSettings.
        if(GameData.RACE_DATA[raceIndex][5] != 0)
            r.initPosition(GameData.TRACK_DATA[trackRow][5], GameData.TRACK_DATA[trackRow][5], -1, -1, 1);
        else
            r.initPosition(GameData.TRACK_DATA[trackRow][4], GameData.TRACK_DATA[trackRow][5], -1, -1, 0);
        // A blocked race is made immovable and its pending value is cleared, overriding the column
        // 6 flag read above.
        if(game.config.isCurrentBlocked())
        {
            r.movable = false;
            r.pending = 0;
        }
        int paramIndex = GameData.RACE_DATA[raceIndex][8];
        // -1 marks a race with no parameter row. Only types 1, 3 and 4 read the row, each from its
        // first entry starting at column 1; other types keep the defaults set above.
        if(paramIndex != -1)
        {
            switch (type) {
                case 1:
                    r.valueA = GameData.RACE_PARAMS[paramIndex][0][1];
                    r.valueB = GameData.RACE_PARAMS[paramIndex][0][2];
                    r.valueC = GameData.RACE_PARAMS[paramIndex][0][3];
                    r.valueD = GameData.RACE_PARAMS[paramIndex][0][4];
                    r.valueE = GameData.RACE_PARAMS[paramIndex][0][5];
                    break;

                case 3:
                    r.offsetX = GameData.RACE_PARAMS[paramIndex][0][1];
                    r.offsetY = GameData.RACE_PARAMS[paramIndex][0][2];
                    break;

                case 4:
                    r.targetX = GameData.RACE_PARAMS[paramIndex][0][1];
                    r.targetY = GameData.RACE_PARAMS[paramIndex][0][2];
                    r.hasTarget = true;
                    break;
            }
        }
        // Runs last because it reads raceType, stage, slot and choice as set above.
        r.loadSettings(raceIndex, trackRow);
    }

    /**
     * The per-race settings GameCanvas reads while it loads and runs the race: pages and sprites
     * of the track, the cars taking part, the driving specs of the chosen car (choice) and the
     * reward terms. Nothing carries over from the previous race.
     */
    private void loadSettings(int raceIndex, int trackRow) {
        // Track columns 6 to 18 give the page and sprite ids; column 18 is only tested for
        // nonzero.
        int[] t = GameData.TRACK_DATA[trackRow];
        levelDataId = t[6];
        navMeshPageId = t[7];
        trackId = t[8];
        altTrackId = t[9];
        cameraPathId = t[10];
        zonePageId = t[11];
        hitboxPageId = t[12];
        zonePointPageId = t[13];
        checkpointPageId = t[14];
        cameraSprite = t[15];
        mapSprite = t[16];
        initialState = t[17];
        hasAnimKeys = t[18] != 0;
        extraSpriteId = -1;
        introPath = null;
        midPath = null;
        outroPath = null;
        extraPaths = null;
        extraPathCount = 0;
        pathNodes = null;
        pathLinks = null;
        pathFlags = null;
        segments = null;
        segmentCount = 0;

        // list 1 names the opponents' cars, or in a style race (type 6) the traffic's
        opponentCount = raceType == 6 ? 0 : getCarListCount(1);
        // a reward race pays the car the player picked from list 1 (a refused pick leaves -1) and
        // is judged against the opponent driving it; the online race's pick lies past the grid
        rewardMode = waiting && pendingValue > 0;
        // hasRival needs the pick to number a grid car: with 3 opponents, a pendingValue of 2
        // names a rival, while 4 gives a reward race without one.
        hasRival = rewardMode && pendingValue <= opponentCount;
        rivalIndex = pendingValue;
        aiCount = raceType == 6 ? getCarListCount(1) : 0;
        aiDisabled = aiCount == 0;
        // lockedIndex is 0 when the track has an alternate track id and -1 when it does not.
        lockedIndex = altTrackId != -1 ? 0 : -1;
        // a race started on the second grid slot is the short one
        lastLap = stage == 1 ? 1 : 2;
        timeLimit = 0;
        finishTime = 0;
        skipCountdown = false;
        finished = false;
        frozen = false;
        completed = false;
        failed = false;
        aborted = false;
        timedOut = false;
        flagSet = false;
        // Only race types 2 and 4 enable the bonus.
        bonusEnabled = raceType == 2 || raceType == 4;
        fixedStart = stage == 1;
        startCarIndex = 1;

        int car = choice;
        playerModel = car;
        levelId = car;
        levelRange = pendingValue;
        // The cup race is the last visible slot. With 4 slots and one blocked, countVisible gives
        // 3, so only slot 2 qualifies, and a blocked race never does.
        cupRace = !isCurrentBlocked() && slot == countVisible(track) - 1;
        newlyUnlocked = false;
        // Races with a car choice pay nothing here; the others pay by track, so track 2 pays 3000.
        reward = hasChoices(raceIndex) ? 0 : (track + 1) * 1000;
        // races with a car choice carry the second title of their type's pair
        won = hasChoices(raceIndex);
        // Columns 1 to 3 of the car's row index the engine, handling and brake tables. Example: an
        // engine whose first value is 50 gives topSpeed 12000 + 50 * 80 = 16000.
        int[] spec = GameData.CAR_DATA[car];
        topSpeed = 12000 + GameData.ENGINES[spec[1]][0] * 80;
        accel = 1500 + GameData.ENGINES[spec[1]][1] * 20;
        grip = 2000 + GameData.HANDLINGS[spec[2]] * 30;
        braking = 4000 + GameData.BRAKES[spec[3]] * 60;
        messages = new String[] {game.gameText.strings[302], game.gameText.strings[307]};
    }

    /** The race is over for the player. */
    public final boolean isFinished() {
        return finished;
    }

    /** A time trial: a race against the clock. */
    public final boolean isTimeTrial() {
        return raceType == 5;
    }

    /** A short race runs two laps. */
    public final boolean isShortRace() {
        return lastLap == 1;
    }

    /** In the online (blocked) race the player drives against the ghost of a player car. */
    public final boolean usesPlayerCar() {
        return isCurrentBlocked();
    }

    /**
     * Sets the track and, unless online, clears the ghost state. It then shortens the slot list at
     * the first blocked slot, asserting that it is the last one, and remembers its index in
     * removed. Offline, it rebuilds the race list menu from the remaining slots. Online, it
     * advances straight to the blocked slot and shows the prize or owned car menu depending on bit
     * 0 of ghostFlags.
     */
    public final void openTrack(int trackIndex, boolean onlineRace)
    {
        RaceState r = this;
        MenuScreen screen = game.menuScreen;
        r.track = trackIndex;
        if(!onlineRace)
        {
            game.ghostRace = false;
            game.ghostFlags = 0;
        }
        screen.onlineRaceSelected = onlineRace;
        int length = GameData.LEVEL_DATA[trackIndex][0];
        int removed = -1;
        for(int c = 0; c < length; c++)
            if(r.isBlocked(r.getRaceId(trackIndex, c)))
            {
                GameCanvas.assertCheck(c == length - 1, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 238, game);
                length--;
                removed = c;
                break;
            }

        if(!onlineRace)
        {
            game.menuScreen.raceListItems = null;
            game.menuScreen.raceListMenu = null;
            screen.raceListItems = new MenuItem[length];
            for(int t = 0; t < length; t++)
            {
                int raceIndex = r.getRaceId(trackIndex, t);
                boolean hasChoices = hasChoices(raceIndex);
                int type = GameData.RACE_DATA[raceIndex][1];
                // Each race type maps to a pair of labels, and the second is used when the race
                // has a car choice: type 2 with a choice gives 83.
                int labelIndex = 0;
                switch (type) {
                    case 0:
                        labelIndex = 84 + (hasChoices ? 1 : 0);
                        break;

                    case 1:
                        labelIndex = 86 + (hasChoices ? 1 : 0);
                        break;

                    case 2:
                        labelIndex = 82 + (hasChoices ? 1 : 0);
                        break;

                    case 3:
                        labelIndex = 80 + (hasChoices ? 1 : 0);
                        break;

                    case 4:
                        labelIndex = 78 + (hasChoices ? 1 : 0);
                        break;

                    case 5:
                        labelIndex = 76 + (hasChoices ? 1 : 0);
                        break;

                    case 6:
                        labelIndex = 88 + (hasChoices ? 1 : 0);
                        break;
                }
                screen.raceListItems[t] = new MenuItem(labelIndex, 6, -1, null);
            }

            screen.raceListMenu = new MenuPage(0, screen.raceListItems, length, 6);
            screen.raceListMenu.pageSize = 2;
            screen.rootMenu.switchTo(screen.raceListMenu, screen);
        } else
        {
            game.config.skipRender = false;
            game.ghostRace = true;
            r.advance(removed);
            if((game.ghostFlags & 1) != 0)
                screen.currentMenu.switchTo(screen.prizeCarMenu, screen);
            else
                screen.currentMenu.switchTo(screen.ownedCarMenu, screen);
        }
    }

    /**
     * For a blocked race only the slot changes, and openTrack switches menus itself. Otherwise, a
     * race with list 0 cars offers those first. A race whose list 1 cars are all unlocked already,
     * including one with none, goes to the owned car menu, with a notice only if the list was
     * non-empty. Any other race shows the prize car menu, previewing its first list 1 car.
     */
    public final void advance(int slotIndex) {
        MenuScreen screen = game.menuScreen;
        slot = slotIndex;
        if (!isCurrentBlocked()) {
            // The result is unused; the call still runs getRaceId's range asserts.
            getCurrentRaceId();
            int choiceCount = getCarListCount(0);
            screen.selectedItem = 0;
            if (choiceCount > 0) {
                skipRender = true;
                screen.setPreviewCar(getCarListEntry(0, 0));
                screen.raceListMenu.switchTo(screen.offeredCarMenu, screen);
                return;
            }

            int levelCount = getCarListCount(1);
            int completeCount = 0;
            for (int l = 0; l < levelCount; l++)
                if (game.profile.isCarUnlocked(getCarListEntry(1, l)))
                    completeCount++;

            if (completeCount == levelCount) {
                if (levelCount != 0) {
                    Menu infoMenu = new Menu(game);
                    PopupItem menuItem = new ScrollWrapper(game, new TextBlock(game, game.smallFont, game.gameText.strings[416]));
                    infoMenu.addItem(menuItem);
                    game.popupQueue.enqueue(infoMenu, -1);
                }
                skipRender = false;
                screen.setPreviewCar(game.profile.selectedSlot);
                screen.raceListMenu.switchTo(screen.ownedCarMenu, screen);
                return;
            }
            skipRender = false;
            screen.setPreviewCar(getCarListEntry(1, 0));
            screen.raceListMenu.switchTo(screen.prizeCarMenu, screen);
        }
    }

    /**
     * Paths that set startRace reload the race and enter state 8192.
     */
    public final void handleInput(int menuType, int item) {
        MenuScreen screen = game.menuScreen;
        MenuPage currentMenu = screen.currentMenu;
        boolean currentBlocked = isCurrentBlocked();
        boolean startRace = false;
        switch (menuType) {
            // Type 1 is a pick from the owned car menu, stored both here and as the profile's
            // selected slot. In the blocked race with ghost bit 0 set, it requests a ghost, opens
            // the submit menu with the cup board menu as its parent, and loads the race without
            // starting it.
            case 1:
                choice = item;
                game.profile.selectedSlot = item;
                if (currentBlocked && (game.ghostFlags & 1) != 0) {
                    game.scoreService.requestGhost();
                    screen.ownedCarMenu.switchTo(screen.submitMenu, screen);
                    screen.submitMenu.parent = screen.cupBoardMenu;
                    load(track, slot);
                    break;
                }
                startRace = true;
                break;

            // Type 2 is a pick from the prize car menu. Picking a car that is already unlocked
            // shows a notice and closes the menu. Otherwise the pick is stored one-based, so 0
            // stays free for no pick, and the player goes on to choose an owned car. The blocked
            // race always stores 4.
            case 2:
                if (!currentBlocked) {
                    if (game.profile.isCarUnlocked(item)) {
                        Menu infoMenu = new Menu(game);
                        PopupItem menuItem = new ScrollWrapper(game, new TextBlock(game, game.smallFont, game.gameText.strings[415]));
                        infoMenu.addItem(menuItem);
                        game.popupQueue.enqueue(infoMenu, -1);
                        currentMenu.switchTo(null, screen);
                    } else {
                        game.config.pendingValue = screen.selectedItem + 1;
                        screen.setPreviewCar(game.profile.selectedSlot);
                        currentMenu.switchTo(screen.ownedCarMenu, screen);
                    }
                } else {
                    game.config.pendingValue = 4;
                    screen.setPreviewCar(game.profile.selectedSlot);
                    currentMenu.switchTo(screen.ownedCarMenu, screen);
                }

                // Together with a pendingValue above 0, waiting later makes loadSettings treat the
                // race as a reward race.
                waiting = true;
                skipRender = false;
                break;

            // Type 3 is a pick from the offered car menu; it stores the one-based position and the
            // car, then starts the race.
            case 3:
                game.config.pendingValue = screen.selectedItem + 1;
                game.config.choice = item;
                startRace = true;
                break;
        }
        if (startRace) {
            load(track, slot);
            currentMenu.switchTo(null, screen);
            game.repaintNow();
            game.setState(8192);
        }
    }

    /**
     * Asserts that the track lies in 0 to 8 and the slot lies within the track's count, then reads
     * the race index from column slot + 1.
     */
    public final int getRaceId(int trackIndex, int slotIndex) {
        GameCanvas.assertCheck(trackIndex >= 0 && trackIndex < 9, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 576, game);
        GameCanvas.assertCheck(slotIndex >= 0 && slotIndex < GameData.LEVEL_DATA[trackIndex][0], "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 578, game);
        return GameData.LEVEL_DATA[trackIndex][slotIndex + 1];
    }

    public final int getCurrentRaceId() {
        return getRaceId(track, slot);
    }

    /**
     * Counts the track's slots minus those whose race has the column 7 flag; randomize uses this
     * to keep random slots below a blocked last slot.
     */
    public static int countVisible(int trackIndex) {
        int count = GameData.LEVEL_DATA[trackIndex][0];
        for (int s = 0; s < GameData.LEVEL_DATA[trackIndex][0]; s++)
            if (GameData.RACE_DATA[GameData.LEVEL_DATA[trackIndex][s + 1]][7] != 0)
                count--;

        return count;
    }

    /**
     * A race is blocked when column 7 of its RACE_DATA row is nonzero; the assert limits the index
     * to 0 to 34.
     */
    public final boolean isBlocked(int raceIndex) {
        GameCanvas.assertCheck(raceIndex >= 0 && raceIndex < 35, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 605, game);
        if (GameData.RACE_DATA[raceIndex][7] != 0)
            return true;
        return false;
    }

    public final boolean isCurrentBlocked() {
        return isBlocked(getCurrentRaceId());
    }

    /**
     * Applies the same range checks as getRaceId and returns column 8 of the current race, where
     * -1 means no parameter row.
     */
    public final int getParamRow() {
        GameCanvas.assertCheck(track >= 0 && track < 9, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 619, game);
        GameCanvas.assertCheck(slot >= 0 && slot < GameData.LEVEL_DATA[track][0], "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 621, game);
        int raceIndex = GameData.LEVEL_DATA[track][slot + 1];
        return GameData.RACE_DATA[raceIndex][8];
    }

    /**
     * listIndex selects list 0 or 1 of the current race. Column 0 holds the count, so entries
     * start at 1.
     */
    public final int getCarListEntry(int listIndex, int entryIndex) {
        GameCanvas.assertCheck(entryIndex >= 0 && entryIndex < getCarListCount(listIndex), "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 632, game);
        return GameData.RACE_CARS[getCurrentRaceId()][listIndex][entryIndex + 1];
    }

    public final int getCarListCount(int listIndex) {
        // Only lists 0 and 1 exist, and column 0 of each list holds its length.
        GameCanvas.assertCheck(listIndex == 1 || listIndex == 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 639, game);
        return GameData.RACE_CARS[getCurrentRaceId()][listIndex][0];
    }

    /**
     * Reads the race given, not the current one, and is true when that race's list 0 holds any
     * car.
     */
    public static boolean hasChoices(int raceIndex) {
        if (GameData.RACE_CARS[raceIndex][0][0] != 0)
            return true;
        return false;
    }

    public final void randomize() {
        // Each draw is made non-negative before the modulo, so choice lands in 0 to 32, the track
        // in 0 to 8 and the slot below the track's visible count.
        int r = Math.abs(game.nextRandom());
        choice = r %= 33;
        r = Math.abs(game.nextRandom());
        int trackIndex = r %= 9;
        r = Math.abs(game.nextRandom());
        int slotIndex = r %= countVisible(trackIndex);
        skipRender = false;
        game.config.waiting = false;
        game.menuScreen.onlineRaceSelected = false;
        game.ghostRace = false;
        game.ghostFlags = 0;
        load(trackIndex, slotIndex);
        // load resets randomized, so it is set afterwards, and the cupRace value computed by
        // loadSettings is cleared.
        randomized = true;
        cupRace = false;
        game.repaintNow();
        game.setState(8192);
    }
    private GameCanvas game;
    public int track;
    public int slot;
    public int stage;
    public boolean resolved;
    public int raceType;
    public int speed;
    public int pending;
    public int timer;
    public boolean loading;
    public boolean moved;
    public boolean locked;
    public boolean randomized;
    public int moving;
    public int offsetX;
    public int offsetY;
    public int valueA;
    public int valueB;
    public int valueC;
    public int valueD;
    public int valueE;
    public int lastIndex;
    public int previousIndex;
    public int targetX;
    public int targetY;
    public boolean hasTarget;
    public int skyCode;
    public int skyColor;
    public int colorOffset;
    public boolean movable;
    public int startX;
    public int startY;
    public int boundsA;
    public int boundsB;
    public int boundsC;
    public int endIndex;
    public boolean waiting;
    public int pendingValue;
    /**
     * Index into CAR_DATA of the car the player drives; loadSettings derives the driving specs
     * from it.
     */
    public int choice;
    public boolean active;
    public boolean skipRender;
    public int levelDataId;
    public int navMeshPageId;
    /** The page holding the track's paths. */
    public int trackId;
    public int altTrackId;
    public int cameraPathId;
    public int zonePageId;
    public int hitboxPageId;
    public int zonePointPageId;
    public int checkpointPageId;
    public int cameraSprite;
    public int mapSprite;
    public int extraSpriteId;
    public int initialState;
    public boolean hasAnimKeys;
    public int opponentCount;
    public int aiCount;
    public boolean aiDisabled;
    public boolean hasRival;
    public int rivalIndex;
    public int lockedIndex;
    public int lastLap;
    public int timeLimit;
    public int finishTime;
    public boolean skipCountdown;
    public boolean finished;
    public boolean frozen;
    public boolean completed;
    public boolean failed;
    public boolean aborted;
    public boolean timedOut;
    public boolean flagSet;
    public boolean bonusEnabled;
    public boolean fixedStart;
    public int startCarIndex;
    public int playerModel;
    public int levelId;
    public int levelRange;
    public boolean rewardMode;
    public boolean cupRace;
    public boolean newlyUnlocked;
    public int reward;
    public boolean won;
    public int defaultSpeed = 128;
    public int topSpeed;
    public int accel;
    public int grip;
    public int braking;
    public String[] messages;
    short[] pathNodes;
    short[] pathLinks;
    short[] pathFlags;
    Object[] segments;
    int segmentCount;
    BezierPlayer introPath;
    BezierPlayer midPath;
    BezierPlayer outroPath;
    int extraPathCount;
    BezierPlayer extraPaths[];
}
