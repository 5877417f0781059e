/*
 * Keeps scoring statistics and 24 achievement slots. onEvent is the entry point: when enabled, it
 * adds points to per-event counts and the total through addCount, then tests slots through
 * checkSlot or activateSlot. An earned slot gets flag bit 1, and showUnlock queues its popup and
 * sets bit 2. During a race a popup is deferred by setting timer and pendingIndex, and stop or
 * flushPending shows those still unshown. The slots and counts arrays are never allocated here, so
 * they must be set, with at least 24 and 13 entries, before reset or onEvent runs.
 */
package com.ixtatec.fastfurious63d;

final class AchievementTracker
{
    GameCanvas  game;
    int timer;
    int pendingIndex;
    /**
     * Each slot carries a condition, target, progress counter, flags and icon sprite id; indexes 0
     * to 23 are used.
     */
    SlotState[] slots;
    boolean enabled;
    int cooldown;
    int lastEvent;
    int lastValue;
    /**
     * One running count per event code 0 to 12, summed into total.
     */
    int[] counts;
    int total;
    boolean inRace = false;
    int lastAirState;
    int lastDriftState;
    int holdCounter;
    int landingTime;
    int heldEvent;
    /**
     * Nesting depth for lock and unlock; any nonzero depth counts as locked.
     */
    int lockDepth;
    int heldValue;
    // Set by GameCanvas and read nowhere.
    boolean modified;
    int count;
    int elapsed;
    
    public AchievementTracker(final GameCanvas game) {
        this.enabled = false;
        this.game = game;
    }
    
    /**
     * Clears only progress, so flags keep earned and shown slots as they were.
     */
    final void resetSlots() {
        int i = 0;
        while (i < 24) {
            this.slots[i].progress = 0;
            ++i;
        }
    }
    
    /**
     * Clears the per-run counts and total, but earned and shown slot flags are kept.
     */
    final void reset() {
        this.lastDriftState = 3;
        this.cooldown = 0;
        this.holdCounter = 0;
        this.landingTime = -1;
        this.lastAirState = 4;
        int i = 0;
        while (i < 13) {
            this.counts[i] = 0;
            ++i;
        }
        this.total = 0;
        this.resetSlots();
    }
    
    /**
     * inRace is cleared before flushPending so earned but unshown unlocks pop up now instead of
     * being rescheduled.
     */
    final void stop() {
        this.inRace = false;
        this.flushPending();
        this.cooldown = 0;
        this.holdCounter = 0;
        // Drops any lock nesting still open, so isLocked is false after a stop.
        this.lockDepth = 0;
    }
    
    final boolean isLocked() {
        return this.lockDepth != 0;
    }
    
    final void lock() {
        ++this.lockDepth;
    }
    
    final void unlock() {
        --this.lockDepth;
    }
    
    /**
     * Stores the slot whose popup waits, with a countdown of 3000; activateSlot only schedules
     * again once timer is zero or below.
     */
    private void scheduleLater(final int pendingIndex) {
        this.pendingIndex = pendingIndex;
        this.timer = 3000;
    }
    
    private void showUnlock(final int index) {
        final LanguageText languageText = this.game.gameText;
        // Clearing timer ends any deferred wait, so the next earned slot in a race can schedule
        // again.
        this.timer = 0;
        try {
            // bit 2 marks that the unlock popup has been shown
            this.slots[index].flags |= 0x2;
            // Slot 23 gets a fixed sprite and a body-font caption, while every other slot shows a
            // large title over its own icon. Both read their text from strings[index + 251], so
            // slot 23 uses entry 274.
            if (index == 23) {
                final Menu menu = new Menu(this.game);
                final SpriteItem sprite = new SpriteItem(this.game, 376);
                sprite.setPadding(1, 43);
                menu.addItem(sprite);
                final TextBlock caption = new TextBlock(this.game, this.game.bodyFont, languageText.strings[index + 251]);
                caption.setPadding(0, 0);
                caption.setPadding(1, 2);
                menu.addItem(caption);
                menu.setIcon(410);
                this.game.popupQueue.enqueue(menu, 0);
            } else {
                final Menu menu2 = new Menu(this.game);
                final TextBlock title = new TextBlock(this.game, this.game.fontLarge, languageText.strings[index + 251]);
                title.setWidth(GameCanvas.screenWidth - 10);
                menu2.addItem(title);
                final SpriteItem sprite2 = new SpriteItem(this.game, this.slots[index].iconId);
                sprite2.setPadding(1, 5);
                menu2.addItem(sprite2);
                this.game.popupQueue.enqueue(menu2, -1);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Every call sets lastEvent, but event 0 leaves lastValue and the 2000 cooldown unchanged. For
     * example, addCount(3, 10) adds 10 to counts[3] and to total and restarts the cooldown.
     */
    final void addCount(final int index, final int amount) {
        this.counts[index] += amount;
        this.total += amount;
        this.lastEvent = index;
        if (index != 0) {
            this.lastValue = amount;
            this.cooldown = 2000;
        }
    }
    
    /**
     * Condition 1 needs an exact match, 2 a value at most the target, 3 at least the target; any
     * other condition never activates. With condition 3 and target 10, a value of 12 activates the
     * slot and 9 does not.
     */
    final void checkSlot(final int index, final int value) {
        boolean reached = false;
        switch (this.slots[index].condition) {
            case 1:
                reached = (value == this.slots[index].target);
                break;
            case 2:
                reached = (value <= this.slots[index].target);
                break;
            case 3:
                reached = (value >= this.slots[index].target);
                break;
        }
        if (reached) {
            this.activateSlot(index);
        }
    }
    
    /**
     * Activating an already earned slot again changes nothing and shows no popup.
     */
    final void activateSlot(final int index) {
        // A blocked (online) race records nothing, so the slot is not earned at all.
        if (this.inRace && this.game.config.isCurrentBlocked()) {
            return;
        }
        // bit 1 marks the slot as earned
        final boolean isNew = (this.slots[index].flags & 0x1) == 0x0;
        this.slots[index].flags |= 0x1;
        // A popup appears only the first time. While inRace, it is scheduled only if no timer
        // is running. Otherwise it stays earned but unshown until flushPending.
        if (isNew) {
            if (this.inRace) {
                if (this.timer <= 0) {
                    this.scheduleLater(index);
                }
            }
            else {
                this.showUnlock(index);
            }
        }
    }
    
    /**
     * Shows every earned but unshown slot. While inRace, it schedules the first one and stops.
     */
    final void flushPending() {
        int i = 0;
        while (i < 24) {
            if ((this.slots[i].flags & 0x2) == 0x0 && (this.slots[i].flags & 0x1) != 0x0) {
                if (this.inRace) {
                    this.scheduleLater(i);
                    return;
                }
                this.showUnlock(i);
                // Each popup shown outside a race also fires event 7, which adds 100 to counts[7]
                // and to total while enabled.
                this.onEvent((short)7, -1);
            }
            ++i;
        }
    }
    
    final int getIconHeight() {
        return this.game.getSpriteHeight(this.slots[0].iconId);
    }
    
    /**
     * Slides an icon in from the left and back out, with a marker sprite moving over its lower
     * edge. Returns the clamped progress. duration must be at least 2, or half is zero in the
     * division below.
     */
    final int drawIcon(final int index, final int targetX, final int y, final int elapsed, final int duration) {
        final int spriteId = this.slots[index].iconId;
        final int half = duration >> 1;
        final int spriteHeight = this.game.getSpriteHeight(spriteId);
        final int spriteWidth = this.game.getSpriteWidth(spriteId);
        final int markerWidth = this.game.getSpriteWidth(104);
        final int markerOffset = this.game.getSpriteHeight(104) + 2;
        final boolean closing;
        int phase;
        int markerFrom;
        int markerTo;
        if (elapsed > half) {
            closing = true;
            // Past the midpoint the phase runs back down, so closing replays the opening in
            // reverse.
            phase = half * 2 - elapsed;
            markerFrom = -markerWidth - (markerWidth >> 2);
            markerTo = 0;
        }
        else {
            closing = false;
            phase = elapsed;
            markerFrom = 0;
            markerTo = spriteWidth - markerWidth;
        }
        // progress reaches its cap of 16384 at a quarter of half. With duration 1000, half is 500:
        // elapsed 100 gives 100 * 65536 / 500 = 13107, and elapsed 125 or more gives 16384.
        int progress = (phase << 16) / half;
        if (progress > 16384) {
            progress = 16384;
        }
        int markerProgress;
        // The marker stays put until progress passes 8192, then moves over the remaining range.
        // Progress 12288 gives 8192, half of its path.
        if ((markerProgress = progress * 2 - 16384) < 0) {
            markerProgress = 0;
        }
        final int startX = -spriteWidth;
        final int spriteX = this.game.splineInterpolate(startX, startX, targetX, targetX, progress);
        final int markerX = spriteX + this.game.splineInterpolate(markerFrom, markerFrom, markerTo, markerTo, markerProgress);
        // When closing, the marker starts up to 1.25 marker widths left of the icon, so the clip
        // is widened to the left to keep it visible.
        if (closing) {
            this.game.setClipRect(spriteX - markerWidth, y, spriteWidth + markerWidth, spriteHeight);
        }
        else {
            this.game.setClipRect(spriteX, y, spriteWidth + markerWidth, spriteHeight);
        }
        this.game.drawSprite(104, markerX, y + spriteHeight - markerOffset);
        this.game.drawSprite(spriteId, spriteX, y);
        // Restores a full-screen clip so later drawing is not cut to the icon area.
        this.game.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        return progress;
    }
    
    final void onEvent(final short event, final int value) {
        // Both values are read before the enabled check, though only the switch uses them.
        final int modeVariant = this.game.config.stage;
        final int raceType = this.game.config.raceType;
        if (!this.enabled) {
            return;
        }
        switch (event) {
            case 1: {
                this.holdCounter = 0;
                this.addCount(event, value);
                this.checkSlot(14, value);
                this.checkSlot(15, value);
                break;
            }
            case 0: {
                // Values of 20 or less are ignored without scoring or resetting holdCounter.
                if (value <= 20) {
                    break;
                }
                this.holdCounter = 0;
                this.addCount(event, value);
                this.checkSlot(0, value);
                this.checkSlot(1, value);
                break;
            }
            case 9: {
                this.addCount(event, 100);
                if (raceType == 2) {
                    this.activateSlot(22);
                    break;
                }
                break;
            }
            case 2: {
                // Only race types 0 and 3 score this event; slot 18 counts occurrences through its
                // progress field.
                if (raceType != 0 && raceType != 3) {
                    break;
                }
                this.addCount(event, 50);
                this.checkSlot(18, ++this.slots[18].progress);
                break;
            }
            case 5: {
                this.addCount(event, 50);
                this.checkSlot(19, ++this.slots[19].progress);
                break;
            }
            case 6: {
                this.addCount(event, 100);
                this.checkSlot(20, this.game.timeRemaining);
                break;
            }
            case 4: {
                // Points and the time-based slots need first place; randomized races still test
                // slots but add no points.
                if (this.game.playerPlace == 1) {
                    if (!this.game.config.randomized) {
                        this.addCount(event, 100);
                    }
                    if (modeVariant == 0 && raceType == 5) {
                        this.checkSlot(7, this.game.gameTime);
                    }
                    if (raceType == 4) {
                        this.checkSlot(6, this.game.gameTime);
                        int remaining = 0;
                        int i = 0;
                        // Counts the races of type 4, other than this one, that are not blocked
                        // and not yet done. When none remain, slot 11 is earned.
                        while (i < 35) {
                            if (GameData.RACE_DATA[i][1] == 4 && i != this.game.config.getCurrentRaceId() && !this.game.config.isBlocked(i) && this.game.profile.levelStars[i] == 0) {
                                ++remaining;
                            }
                            ++i;
                        }
                        if (remaining == 0) {
                            this.activateSlot(11);
                        }
                    }
                }
                // For race type 2, slot 5 is tested against the player car's position whatever the
                // finishing place.
                if (raceType == 2) {
                    this.checkSlot(5, this.game.cars[0].getPosition());
                    break;
                }
                break;
            }
            case 10: {
                this.addCount(event, value);
                this.checkSlot(10, ++this.slots[10].progress);
                break;
            }
            case 11: {
                // value is an index into aiCars; only model 5 earns slot 12.
                if (this.game.aiCars[value].model.modelId == 5) {
                    this.activateSlot(12);
                    break;
                }
                break;
            }
            case 3: {
                this.addCount(event, 10);
                // value is an index into allCars; the car must have at least this speed before
                // either model check can earn slot 17 or slot 21.
                if (this.game.allCars[value].speed >= 74600 && this.game.allCars[value].speed >= 89600) {
                    if (this.game.cars[0].model.modelId == 18) {
                        this.activateSlot(17);
                    }
                    if (this.game.allCars[value].model.modelId == 35) {
                        this.activateSlot(21);
                    }
                    break;
                }
                break;
            }
            case 8: {
                this.addCount(event, 100);
                break;
            }
            case 12: {
                // Slots 2 and 3 test the number of unlocked cars. Slots 8 and 9 need cars 6 and 18
                // unlocked.
                final int collected = this.game.profile.countUnlockedCars();
                this.checkSlot(2, collected);
                this.checkSlot(3, collected);
                if (this.game.profile.isCarUnlocked(6)) {
                    this.activateSlot(8);
                }
                if (this.game.profile.isCarUnlocked(18)) {
                    this.activateSlot(9);
                    break;
                }
                break;
            }
            case 7: {
                this.addCount(event, 100);
                break;
            }
        }
    }
    
    /**
     * Rows appear only for events with a positive count. scratchText on the game is used as
     * scratch and is overwritten.
     */
    final void appendStats(final ItemList list) {
        final LanguageText languageText = this.game.gameText;
        final DisplayTable titleRow = new DisplayTable(this.game);
        titleRow.reserve(1);
        this.game.scratchText = "";
        this.game.scratchText = new StringBuffer().append(this.game.scratchText).append(languageText.strings[116]).toString();
        titleRow.addCell(2, this.game.scratchText, -1);
        list.add(titleRow);
        final DisplayTable spacerRow = new DisplayTable(this.game);
        spacerRow.reserve(1);
        this.game.scratchText = "";
        this.game.scratchText = new StringBuffer().append(this.game.scratchText).append(" ").toString();
        spacerRow.addCell(1, this.game.scratchText, -1);
        list.add(spacerRow);
        int i = 0;
        while (i < 13) {
            if (this.counts[i] > 0) {
                final DisplayTable countRow = new DisplayTable(this.game);
                countRow.reserve(2);
                this.game.scratchText = "";
                this.game.scratchText = new StringBuffer().append(this.game.scratchText).append(languageText.strings[i + 240]).toString();
                countRow.addCell(1, this.game.scratchText, -1);
                this.game.scratchText = "";
                this.game.scratchText = new StringBuffer().append(this.game.scratchText).append(this.counts[i]).toString();
                countRow.addCell(1, this.game.scratchText, -1);
                list.add(countRow);
            }
            ++i;
        }
        final DisplayTable totalTitleRow = new DisplayTable(this.game);
        totalTitleRow.reserve(1);
        this.game.scratchText = "";
        this.game.scratchText = new StringBuffer().append(this.game.scratchText).append(languageText.strings[306]).toString();
        totalTitleRow.addCell(2, this.game.scratchText, -1);
        list.add(totalTitleRow);
        final DisplayTable totalRow = new DisplayTable(this.game);
        totalRow.reserve(1);
        this.game.scratchText = "";
        this.game.scratchText = new StringBuffer().append(this.game.scratchText).append(this.total).toString();
        totalRow.addCell(1, this.game.scratchText, -1);
        list.add(totalRow);
        final DisplayTable bestTitleRow = new DisplayTable(this.game);
        bestTitleRow.reserve(1);
        bestTitleRow.addCell(2, languageText.strings[118], -1);
        list.add(bestTitleRow);
        final DisplayTable bestScoreRow = new DisplayTable(this.game);
        bestScoreRow.reserve(1);
        this.game.scratchText = "";
        this.game.scratchText = new StringBuffer().append(this.game.scratchText).append(this.game.profile.bestScore).toString();
        bestScoreRow.addCell(1, this.game.scratchText, -1);
        list.add(bestScoreRow);
    }
}
