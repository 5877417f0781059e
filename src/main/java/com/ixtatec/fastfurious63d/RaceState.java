package com.ixtatec.fastfurious63d;

/**
 * Holds the selected track and slot, the per-race settings loaded from GameData tables, and the
 * menu flow for picking a race.
 */
final class RaceState {

    public RaceState(GameCanvas g) {
        game = g;
        randomized = false;
    }

    /**
     * Only ax, ay and p are stored. endIndex and lastIndex go back to -1.
     */
    private void initPosition(int ax, int ay, int av1, int av2, int p) {
        RaceState r = this;
        startX = ax;
        endIndex = -1;
        r.startY = ay;
        lastIndex = -1;
        r.stage = p;
    }

    /**
     * Every per-race field is reset before the tables are read, so nothing carries over from the
     * previous race. track and slot must be set first, because getTrackCount below reads them.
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
        r.nodeA = null;
        r.nodeB = null;
        r.nodeC = null;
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
        // A LEVEL_DATA row holds the slot count in column 0 and race indices from column 1 on,
        // hence slotIndex + 1.
        int raceIndex = GameData.LEVEL_DATA[trackIndex][slotIndex + 1];
        int trackId = GameData.RACE_DATA[raceIndex][0];
        r.kind = GameData.RACE_DATA[raceIndex][1];
        r.movable = GameData.RACE_DATA[raceIndex][6] != 0;
        r.code = GameData.TRACK_DATA[trackId][3];
        r.boundsA = GameData.TRACK_DATA[trackId][1];
        r.boundsB = GameData.TRACK_DATA[trackId][2];
        r.boundsC = GameData.TRACK_DATA[trackId][0];
        r.previousIndex = -1;
        // Every case breaks, so the default only matches codes other than 500, 494 and 488,
        // wherever it sits.
        switch (r.code) {
            case 500:
                r.color = 0x5c9de7;
                r.colorOffset = 55;
                break;

            default:
                r.color = 0x36307d;
                r.colorOffset = 0;
                break;

            case 494:
                r.color = 0x775f65;
                r.colorOffset = 48;
                break;

            case 488:
                r.color = 0x5ec2e7;
                r.colorOffset = 55;
                break;
        }
        int trackType2 = GameData.RACE_DATA[raceIndex][1];
        switch (trackType2) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 7:
            default:
                break;

            // Kind 6 starts the timer at the entry count of list 1 for the current race.
            case 6:
                r.timer = r.getTrackCount(1);
                r.pending = 0;
                break;
        }
        // When column 5 is set, both start coordinates come from TRACK_DATA column 5 and the stage
        // is 1.
        if(GameData.RACE_DATA[raceIndex][5] != 0)
            r.initPosition(GameData.TRACK_DATA[trackId][5], GameData.TRACK_DATA[trackId][5], -1, -1, 1);
        else
            r.initPosition(GameData.TRACK_DATA[trackId][4], GameData.TRACK_DATA[trackId][5], -1, -1, 0);
        // This must follow the table read above, because it overrides movable.
        if(game.config.isCurrentBlocked())
        {
            r.movable = false;
            r.pending = 0;
        }
        trackType2 = GameData.RACE_DATA[raceIndex][1];
        int paramIndex = GameData.RACE_DATA[raceIndex][8];
        // -1 means the race has no parameter row. Each kind reads row 0 of its entry. Other kinds
        // keep the reset defaults.
        if(paramIndex != -1)
        {
            switch (trackType2) {
                case 1:
                    r.valueA = GameData.TRACK_PARAMS[paramIndex][0][1];
                    r.valueB = GameData.TRACK_PARAMS[paramIndex][0][2];
                    r.valueC = GameData.TRACK_PARAMS[paramIndex][0][3];
                    r.valueD = GameData.TRACK_PARAMS[paramIndex][0][4];
                    r.valueE = GameData.TRACK_PARAMS[paramIndex][0][5];
                    break;

                case 3:
                    r.offsetX = GameData.TRACK_PARAMS[paramIndex][0][1];
                    r.offsetY = GameData.TRACK_PARAMS[paramIndex][0][2];
                    break;

                case 4:
                    r.targetX = GameData.TRACK_PARAMS[paramIndex][0][1];
                    r.targetY = GameData.TRACK_PARAMS[paramIndex][0][2];
                    r.hasTarget = true;
                    break;
            }
        }
    }

    /**
     * With false, this builds the overlay menu listing the track's races. With true, it advances
     * straight into the removed slot.
     */
    public final void openTrack(int trackIndex, boolean geneneratePopup)
    {
        RaceState r = this;
        MenuScreen screen = game.audio;
        r.track = trackIndex;
        if(!geneneratePopup)
        {
            game.hasPlayerCar = false;
            game.actionMask = 0;
        }
        screen.hasPendingAction = geneneratePopup;
        int length = GameData.LEVEL_DATA[trackIndex][0];
        int removed = -1;
        // Only the last slot may be blocked, which is asserted. It is left out of the list and its
        // index is kept in removed.
        for(int c = 0; c < length; c++)
            if(r.isBlocked(r.getTrack(trackIndex, c)))
            {
                GameCanvas.assertCheck(c == length - 1, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 238, game);
                length--;
                removed = c;
                break;
            }

        if(!geneneratePopup)
        {
            game.audio.overlayItems = null;
            game.audio.overlayMenu = null;
            screen.overlayItems = new MenuItem[length];
            for(int t = 0; t < length; t++)
            {
                int trackId = r.getTrack(trackIndex, t);
                boolean hasChoices = false;
                hasChoices = hasChoices(t);
                int type = GameData.RACE_DATA[trackId][1];
                int labelIndex = 0;
                // Each race type has a base label, plus 1 when the race has choices. Types outside
                // 0 to 6 keep label 0.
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
                screen.overlayItems[t] = new MenuItem(labelIndex, 6, -1, null);
            }

            screen.overlayMenu = new Menu2(0, screen.overlayItems, length, 6);
            screen.overlayMenu.layout = 2;
            screen.rootMenu.switchTo(screen.overlayMenu);
        } else
        {
            game.config.skipRender = false;
            game.hasPlayerCar = true;
            r.advance(removed);
            if((game.actionMask & 1) != 0)
                screen.currentMenu.switchTo(screen.stageMenu);
            else
                screen.currentMenu.switchTo(screen.levelMenu);
        }
    }

    /**
     * Does nothing for a blocked slot. Opens the choice menu if list 0 has entries. If every list
     * 1 entry is already owned, it goes to the level menu, showing text 416 only when the list is
     * non-empty. Otherwise it opens the stage menu at the first list 1 entry.
     */
    public final void advance(int slotIndex) {
        MenuScreen screen = game.audio;
        slot = slotIndex;
        if (!isCurrentBlocked()) {
            // The result is unused; the call still runs getTrack's range asserts.
            getCurrentTrack();
            int choiceCount = getTrackCount(0);
            screen.selectedItem = 0;
            if (choiceCount > 0) {
                skipRender = true;
                screen.setCurrentLevel(getTrackValue(0, 0));
                screen.overlayMenu.switchTo(screen.choiceMenu);
                return;
            }

            int levelCount = getTrackCount(1);
            int completeCount = 0;
            for (int l = 0; l < levelCount; l++)
                if (game.cacheState.isOwned(getTrackValue(1, l)))
                    completeCount++;

            // With levelCount 0, completeCount is also 0, so this branch is taken without the
            // message.
            if (completeCount == levelCount) {
                if (levelCount != 0) {
                    Menu infoMenu = new Menu(game);
                    MenuItem2 menuItem = new ScrollWrapper(game, new TextElement(game, game.hudLayer2, game.cameraRig.texts[416]));
                    infoMenu.addItem(menuItem);
                    game.overlay.enqueue(infoMenu, -1);
                }
                skipRender = false;
                screen.setCurrentLevel(game.cacheState.selection);
                screen.overlayMenu.switchTo(screen.levelMenu);
                return;
            }
            skipRender = false;
            screen.setCurrentLevel(getTrackValue(1, 0));
            screen.overlayMenu.switchTo(screen.stageMenu);
        }
    }

    /**
     * Paths that set b reload the race and enter state 8192.
     */
    public final void handleInput(int menuType, int item) {
        MenuScreen screen = game.audio;
        Menu2 currentMenu = screen.currentMenu;
        boolean current = isCurrentBlocked();
        boolean b = false;
        switch (menuType) {
            case 1:
                choice = item;
                game.cacheState.selection = item;
                // A blocked slot with action bit 0 set reloads the race and opens the stats menu
                // instead of starting.
                if (current && (game.actionMask & 1) != 0) {
                    game.animator.requestGhost();
                    screen.levelMenu.switchTo(screen.statsMenu);
                    screen.statsMenu.backMenu = screen.saveMenu;
                    load(track, slot);
                    break;
                }
                b = true;
                break;

            case 2:
                if (!current) {
                    if (game.cacheState.isOwned(item)) {
                        Menu infoMenu = new Menu(game);
                        MenuItem2 menuItem = new ScrollWrapper(game, new TextElement(game, game.hudLayer2, game.cameraRig.texts[415]));
                        infoMenu.addItem(menuItem);
                        game.overlay.enqueue(infoMenu, -1);
                        currentMenu.switchTo(null);
                    } else {
                        game.config.pendingValue = screen.selectedItem + 1;
                        screen.setCurrentLevel(game.cacheState.selection);
                        currentMenu.switchTo(screen.levelMenu);
                    }
                } else {
                    game.config.pendingValue = 4;
                    screen.setCurrentLevel(game.cacheState.game.cacheState.selection);
                    currentMenu.switchTo(screen.levelMenu);
                }

                waiting = true;
                skipRender = false;
                break;

            case 3:
                game.config.pendingValue = screen.selectedItem + 1;
                game.config.choice = item;
                b = true;
                break;
        }
        if (b) {
            load(track, slot);
            currentMenu.switchTo(null);
            game.repaintNow();
            game.setState(8192);
        }
    }

    /**
     * Asserts 9 track rows and a slot within the row's count. Returns a race index.
     */
    public final int getTrack(int trackIndex, int slotIndex) {
        GameCanvas.assertCheck(trackIndex >= 0 && trackIndex < 9, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 576, game);
        GameCanvas.assertCheck(slotIndex >= 0 && slotIndex < GameData.LEVEL_DATA[trackIndex][0], "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 578, game);
        return GameData.LEVEL_DATA[trackIndex][slotIndex + 1];
    }

    public final int getCurrentTrack() {
        return getTrack(track, slot);
    }

    /**
     * Counts slots whose race has column 7 at zero. randomize uses the result as a modulus, so a
     * row with none would throw ArithmeticException.
     */
    public static int countVisible(int j) {
        int count = GameData.LEVEL_DATA[j][0];
        for (int s = 0; s < GameData.LEVEL_DATA[j][0]; s++)
            if (GameData.RACE_DATA[GameData.LEVEL_DATA[j][s + 1]][7] != 0)
                count--;

        return count;
    }

    /**
     * RACE_DATA has 35 rows. Column 7 marks a blocked race.
     */
    public final boolean isBlocked(int trackIndex) {
        GameCanvas.assertCheck(trackIndex >= 0 && trackIndex < 35, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 605, game);
        if (GameData.RACE_DATA[trackIndex][7] != 0)
            return true;
        return false;
    }

    public final boolean isCurrentBlocked() {
        return isBlocked(getCurrentTrack());
    }

    public final int getTrackFlag() {
        GameCanvas.assertCheck(track >= 0 && track < 9, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 619, game);
        GameCanvas.assertCheck(slot >= 0 && slot < GameData.LEVEL_DATA[track][0], "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 621, game);
        int raceIndex = GameData.LEVEL_DATA[track][slot + 1];
        return GameData.RACE_DATA[raceIndex][8];
    }

    /**
     * trackIndex selects list 0 or 1 of the current race. Column 0 holds the count, so entries
     * start at 1.
     */
    public final int getTrackValue(int trackIndex, int slotIndex) {
        GameCanvas.assertCheck(slotIndex >= 0 && slotIndex < getTrackCount(trackIndex), "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 632, game);
        return GameData.TRACK_VALUES[getCurrentTrack()][trackIndex][slotIndex + 1];
    }

    public final int getTrackCount(int trackIndex) {
        GameCanvas.assertCheck(trackIndex == 1 || trackIndex == 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 639, game);
        return GameData.TRACK_VALUES[getCurrentTrack()][trackIndex][0];
    }

    /**
     * Takes a race index, not a track, and checks its list 0 count.
     */
    public static boolean hasChoices(int trackIndex) {
        if (GameData.TRACK_VALUES[trackIndex][0][0] != 0)
            return true;
        return false;
    }

    /**
     * Picks a choice from 0 to 32, a track from 0 to 8, and a slot among the visible ones. A
     * blocked slot can only be the last, so the first visible-count slots are all visible. Pending
     * menu flags are cleared before loading.
     */
    public final void randomize() {
        int r = Math.abs(game.nextRandom());
        choice = r %= 33;
        r = Math.abs(game.nextRandom());
        int trackId = r %= 9;
        r = Math.abs(game.nextRandom());
        int slotN = r %= countVisible(trackId);
        skipRender = false;
        game.config.waiting = false;
        game.audio.hasPendingAction = false;
        game.hasPlayerCar = false;
        game.actionMask = 0;
        load(trackId, slotN);
        randomized = true;
        game.repaintNow();
        game.setState(8192);
    }
    private GameCanvas game;
    public int track;
    public int slot;
    public int stage;
    public boolean resolved;
    public int kind;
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
    public int code;
    public int color;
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
    public int choice;
    public boolean active;
    public boolean skipRender;
    BezierPlayer nodeA;
    BezierPlayer nodeB;
    BezierPlayer nodeC;
    int counter;
    BezierPlayer nodes[];
}
