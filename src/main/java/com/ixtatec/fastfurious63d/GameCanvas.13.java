package com.ixtatec.fastfurious63d;
import javax.microedition.midlet.MIDlet;

import com.ixtatec.controller.ControllerMidlet;

/**
 * Per-tick driver. Bits 8192, 4096 and 16384 of lives choose whether the game, the menu (audio) or
 * the intro (effectManager) receives keys and updates.
 */
public final class GameCanvas extends BaseScreen implements Runnable {
    Car[] cars;
    LanguageText cameraRig;
    SceneNode bgImage;
    SceneNode carNode;
    Hud hud;
    MenuScreen audio;
    AchievementTracker timer;
    InputOverlay overlay;
    ScoreService animator;
    byte[][] chunkData = new byte[24][];
    GameCanvas owner;
    CacheState cacheState;
    public static FastFurious63D midlet;
    int[] trackData;
    private int[] assetTable;
    static int screenWidth;
    static int screenHeight;
    boolean active;
    int mode;
    boolean paused;
    boolean active2;
    int frameCount;
    int frameCount3;
    boolean finished3;
    boolean finished2;
    private boolean needsRedraw;
    String statusText;
    int gameTime;
    int levelIndex;
    int level;
    boolean active3;
    boolean soundOn;
    private int comboIndex;
    private int[] pattern = {16};
    private int[] inputSequence = new int[5];
    int lives;
    int cameraIndex;
    int cameraOffset;
    int lineCount;
    int scrollOffset;
    private boolean bonusPaused;
    private int pressedKeys;
    private int releasedKeys;
    private boolean keyDown;
    boolean cornering;
    int cameraDist;
    int distance;
    int buttons;
    private String[] labels = new String[11];
    private int labelIndex;
    private int labelCount;
    private int labelWidth;
    private int labelHeight;
    private int cursorRow;
    private char currentChar;
    private int charIndex;
    boolean entryActive;
    private int entryState;
    private boolean inputEnabled;
    private boolean inputEnabled2;
    boolean finished4;
    byte[] soundData;
    byte[] imageData;
    byte[] musicData;
    int flags;
    private int confirmState;
    private IntroScreen effectManager;
    GameConfig config;
    private int inputCursor;
    private char[] inputBuffer = new char[12];
    private char[] digitBuffer = new char[10];
    private static boolean fullScreen = false;

    private void update(int ticks) {
        // level counts ticks since the last key press, which resets it to 0; owner.distance
        // accumulates ticks until a confirm move resets it.
        level++;
        owner.distance += ticks;
        // When input is disabled the whole tick returns here, before pressedKeys and releasedKeys
        // are cleared. Buffered presses and releases therefore survive and are handled on the
        // first tick after input is enabled again; no screen, achievement or overlay step runs
        // meanwhile.
        if (!inputEnabled) {
            return;
        }
        // Walks the 26 key bits from 1 up to 2^25; the loop stops at 2^26. Several keys pressed in
        // one tick are handled one at a time in ascending bit order.
        for (int mask = 1; mask != 67108864; mask <<= 1) {
            if ((mask & pressedKeys) != 0) {
                int key = mask;
                GameCanvas self = this;
                if (inputEnabled) {
                    self.level = 0;
                    // Cheat entry: with comboIndex 0 a key must equal pattern[0] (16) to start.
                    // Later keys are stored from inputSequence[0] on, and the leading 16 itself is
                    // not stored. For example, 16 then three more keys gives limit 2 on the third
                    // key.
                    if (self.comboIndex >= 1) {
                        // match the keys typed so far against the cheat code table
                        int limit = self.comboIndex - 1;
                        boolean matched = false;
                        int best = -1;
                        self.inputSequence[limit] = key;
                        self.comboIndex++;
                        // A row matches only if its first limit+1 entries equal the typed keys and
                        // the next entry is -1. A shorter code therefore never matches as a prefix
                        // of a longer one. Every row needs at least limit+2 entries.
                        for (int row = 0; row < 28; row++) {
                            matched = true;
                            for (int j = 0; j <= limit; j++) {
                                if (self.soundFlags[row][j] != self.inputSequence[j]) {
                                    matched = false;
                                    break;
                                }
                            }
                            if (matched && self.soundFlags[row][limit + 1] == -1) {
                                best = row;
                                break;
                            }
                            // Reset so that a row that matched the keys but lacked the -1
                            // terminator is not taken as a hit once the loop ends.
                            matched = false;
                        }
                        if (matched) {
                            int index = best;
                            GameCanvas self2 = self;
                            if (index == 18) {
                                self2.finished3 = true;
                                self2.saveSettings();
                            } else if (index == 6) {
                                self2.flags ^= 4;
                            } else if (index == 17) {
                                self2.flags ^= 16;
                            } else if (index == 10) {
                                self2.needsRedraw = !self2.needsRedraw;
                            } else if (index == 26) {
                                self2.flags ^= 128;
                            } else if (index == 4) {
                                self2.flags ^= 1;
                            } else if (index == 7) {
                                self2.flags ^= 8;
                            } else if (index == 8) {
                                self2.flags ^= 2;
                            } else if (index == 19) {
                                fullScreen = !fullScreen;
                            } else if (index == 20) {
                                self2.flags ^= 32;
                            } else if (index == 21) {
                                self2.flags ^= 64;
                            } else if (index == 22) {
                                // Toggles between modes 0 and 1 and sets autoDrive the same way on
                                // all four cars. Mode 2 is left alone, and any other mode becomes
                                // 1. This assumes cars holds at least four entries.
                                if (self2.owner.config.gameMode != 2) {
                                    if (self2.owner.config.gameMode == 1) {
                                        self2.owner.config.gameMode = 0;
                                        for (int j = 0; j < 4; j++) {
                                            self2.cars[j].autoDrive = false;
                                        }
                                    } else {
                                        self2.owner.config.gameMode = 1;
                                        for (int j = 0; j < 4; j++) {
                                            self2.cars[j].autoDrive = true;
                                        }
                                    }
                                }
                            } else if (index == 27) {
                                // Clears every slot that has either low state bit set, but only
                                // while the tracker is enabled. It then activates all 24 slots
                                // regardless.
                                AchievementTracker t = self2.owner.timer;
                                if (t.enabled) {
                                    for (int slot = 0; slot < 24; slot++) {
                                        if ((t.slots[slot].state & 3) != 0) {
                                            t.slots[slot].state = 0;
                                        }
                                    }
                                }
                                for (int slot = 0; slot < 24; slot++) {
                                    self2.owner.timer.activateSlot(slot);
                                }
                            } else if ((self2.lives & 8192) != 0) {
                                int id = index;
                                GameCanvas self3 = self2;
                                if (self2.mode == 1) {
                                    if (id == 2) {
                                        self3.dispatchEvent(1);
                                    } else if (id == 12) {
                                        self3.dispatchEvent(2);
                                    } else if (id == 13) {
                                        self3.dispatchEvent(3);
                                    } else if (id == 14) {
                                        self3.dispatchEvent(0);
                                    } else if (id == 3) {
                                        self3.dispatchEvent(-1);
                                    } else if (id == 9) {
                                        // Un-flipping folds the heading modulo 2^24 into the range
                                        // 2^23 to 2^24+2^23-1. For example, 30,000,000 becomes
                                        // 13,222,784, which is 2^24 less. It then sets flag bit 2,
                                        // the same bit cheat row 8 toggles.
                                        if (self3.cars[0].flipped) {
                                            self3.cars[0].heading -= 8388608;
                                            self3.cars[0].heading &= 16777215;
                                            self3.cars[0].heading += 8388608;
                                            self3.cars[0].flipped = false;
                                            self3.flags |= 2;
                                        } else {
                                            self3.cars[0].flipped = true;
                                        }
                                    } else if (id == 25 && self3.cars[0].autoDrive) {
                                        self3.cars[0].speedLimit = self3.owner.config.defaultSpeed;
                                    }
                                }
                            } else if ((self2.lives & 4096) != 0) {
                                self2.owner.audio.applyCode(index);
                            }
                            // After a recognised code the combo restarts and `continue` skips the
                            // overlay and screen handling at the bottom. Only the final key of a
                            // code is kept from the screen; the prefix and the earlier code keys
                            // still reach it.
                            self.comboIndex = 0;
                            continue;
                        }
                        // No match after the fifth stored key (limit 4, the last cell of
                        // inputSequence) abandons the code. Below that, comboIndex stays advanced
                        // and the next key extends the sequence.
                        if (limit >= 4) {
                            self.comboIndex = 0;
                        }
                    } else if (key == self.pattern[self.comboIndex]) {
                        self.comboIndex++;
                    } else {
                        self.comboIndex = 0;
                    }
                    // Screens receive the code returned by the overlay, not the raw key bit. All
                    // bit tests below are on that code.
                    int code = self.owner.overlay.update(key);
                    if ((self.lives & 8192) != 0) {
                        self.handleInput(code);
                    } else if ((self.lives & 4096) != 0) {
                        self.owner.audio.handleKey(code);
                    } else if ((self.lives & 16384) != 0) {
                        IntroScreen effect = self.owner.effectManager;
                        int bits = code;
                        LanguageText langText = effect.game.cameraRig;
                        if (IntroScreen.phase == 7) {
                            GameCanvas game = effect.game;
                            switch (game.entryState) {
                                case 1:
                                    // Bit 64 with an empty name (cursorRow -1) leaves entry for
                                    // the cancel/confirm screen, state 8.
                                    if ((bits & 64) == 64 && game.cursorRow < 0) {
                                        game.entryState = 8;
                                        break;
                                    }
                                    if ((bits & 128) == 128) {
                                        // submit the entered name and number
                                        game.labelIndex = game.owner.cameraOffset;
                                        game.entryState = 4;
                                        GameCanvas entry = game;
                                        entry.labelIndex = entry.owner.cameraOffset;
                                        // Only the first 11 of the 12 name cells are sent. Spaces
                                        // become NUL, and trim() removes NULs only at the ends
                                        // because it strips every char up to U+0020; inner ones
                                        // stay in the name.
                                        char[] enteredName = new char[11];
                                        for (int i = 0; i < 11; i++) {
                                            enteredName[i] = '\0';
                                            if (entry.inputBuffer[i] != ' ') {
                                                enteredName[i] = entry.inputBuffer[i];
                                            }
                                        }
                                        String enteredDigits = new String("");
                                        for (int i = 0; i < 10; i++) {
                                            if (entry.digitBuffer[i] != ' ') {
                                                enteredDigits = new StringBuffer().append(enteredDigits).append(entry.digitBuffer[i]).toString();
                                            }
                                        }
                                        // The raw ten cells, space padding included, are sent only
                                        // when a phone or account number is used; otherwise null
                                        // is passed.
                                        String digitText = new String(entry.digitBuffer);
                                        // Cleared before submitting; a later check at phase 10
                                        // reads it to show menu item 2.
                                        entry.owner.animator.submitted = false;
                                        String playerName = new String(enteredName).trim();
                                        if (!entry.owner.animator.usesPhoneNumber() && !entry.owner.animator.usesAccountNumber()) {
                                            entry.owner.animator.submitScore(playerName, null);
                                            break;
                                        }
                                        entry.owner.animator.submitScore(playerName, digitText);
                                        break;
                                    }
                                    // Multi-tap editing runs unless a number field is in use and
                                    // code bit 1 or 2 is set. In that case the key switches focus
                                    // between the name field and the digit field instead.
                                    if (!game.owner.animator.usesPhoneNumber() && !game.owner.animator.usesAccountNumber()
                                            || (bits & 2) != 2 && (bits & 1) != 1) {
                                        // multi-tap text entry
                                        int keyVal = bits;
                                        GameCanvas entry = game;
                                        boolean advanced = false;
                                        // A different key, or the same key after a pause, starts a
                                        // new character cell. The pause is 1000 units of
                                        // cameraOffset in the name field and 60 in the digit
                                        // field. Both cursors stop at 9, so at most ten cells are
                                        // written. Delete keys never advance the cursor.
                                        if (entry.inputEnabled2) {
                                            if (entry.labelWidth < entry.owner.cameraOffset - 1000 || entry.labelCount != keyVal) {
                                                if (entry.cursorRow < 9 && keyVal != 64 && keyVal != 1024 && keyVal != 4 && keyVal != 512) {
                                                    entry.cursorRow++;
                                                    advanced = true;
                                                }
                                                entry.currentChar = ' ';
                                                entry.charIndex = 0;
                                            }
                                        } else if (entry.labelWidth < entry.owner.cameraOffset - 60 || entry.labelCount != keyVal) {
                                            if (entry.labelHeight < 9 && keyVal != 64 && keyVal != 1024 && keyVal != 4 && keyVal != 512) {
                                                entry.labelHeight++;
                                                advanced = true;
                                            }
                                            entry.currentChar = ' ';
                                            entry.charIndex = 0;
                                        }
                                        entry.labelCount = keyVal;
                                        switch (keyVal) {
                                            case 4:
                                            case 64:
                                            case 512:
                                            case 1024:
                                                // Delete keys blank the cell under the cursor and
                                                // step back; a cursor of -1 means the field is
                                                // empty. `continue` moves on to the next key bit, so
                                                // labelWidth is not updated.
                                                if (entry.inputEnabled2) {
                                                    if (entry.cursorRow > -1) {
                                                        entry.inputBuffer[entry.cursorRow--] = ' ';
                                                    }
                                                    continue;
                                                }
                                                if (entry.labelHeight > -1) {
                                                    entry.digitBuffer[entry.labelHeight--] = ' ';
                                                }
                                                continue;
                                            case 16:
                                                entry.advanceLabelChar(10);
                                                break;
                                            case 65536:
                                                entry.advanceLabelChar(0);
                                                break;
                                            case 131072:
                                                entry.advanceLabelChar(1);
                                                break;
                                            case 262144:
                                                entry.advanceLabelChar(2);
                                                break;
                                            case 524288:
                                                entry.advanceLabelChar(3);
                                                break;
                                            case 1048576:
                                                entry.advanceLabelChar(4);
                                                break;
                                            case 2097152:
                                                entry.advanceLabelChar(5);
                                                break;
                                            case 4194304:
                                                entry.advanceLabelChar(6);
                                                break;
                                            case 8388608:
                                                entry.advanceLabelChar(7);
                                                break;
                                            case 16777216:
                                                entry.advanceLabelChar(8);
                                                break;
                                            case 33554432:
                                                entry.advanceLabelChar(9);
                                                break;
                                            // An unmapped key undoes the cursor advance made for
                                            // it, so no blank cell is left behind.
                                            default:
                                                if (advanced) {
                                                    if (entry.inputEnabled2) {
                                                        entry.cursorRow--;
                                                        continue;
                                                    }
                                                    entry.labelHeight--;
                                                }
                                                continue;
                                        }
                                        if (entry.inputEnabled2) {
                                            entry.inputBuffer[entry.cursorRow] = entry.currentChar;
                                        } else {
                                            // The digit field stores currentChar as a value from 0
                                            // to 9 offset by 48 to its ASCII digit. For example, 7
                                            // becomes 55, which is '7'.
                                            entry.digitBuffer[entry.labelHeight] = (char) (entry.currentChar + 48);
                                        }
                                        // Time of the last character, read by the multi-tap pause
                                        // test above.
                                        entry.labelWidth = entry.owner.cameraOffset;
                                        break;
                                    }
                                    game.inputEnabled2 = !game.inputEnabled2;
                                    break;
                                case 2:
                                    if ((bits & 128) == 128 || (bits & 256) == 256 || (bits & 2097152) == 2097152) {
                                        game.showResults();
                                    }
                                    if (((bits & 1) == 1 || (bits & 262144) == 262144) && game.scrollOffset > 0) {
                                        game.scrollOffset--;
                                    }
                                    // Scrolls down only when there are more than 7 lines and the
                                    // last page is not yet shown. For example, 10 lines allow
                                    // scrollOffset up to 3.
                                    if ((bits & 2) != 2 && (bits & 16777216) != 16777216 || game.lineCount <= 7
                                            || game.scrollOffset + 7 >= game.lineCount) {
                                        break;
                                    }
                                    game.scrollOffset++;
                                    break;
                                case 3:
                                    if ((bits & 64) != 64 && (bits & 256) != 256 && (bits & 2097152) != 2097152
                                            && (bits & 512) != 512) {
                                        break;
                                    }
                                    game.entryState = 1;
                                    break;
                                case 5:
                                    if ((bits & 128) == 128) {
                                        game.owner.animator.close();
                                        IntroScreen.phase++;
                                        game.entryState = -1;
                                    }
                                    break;
                                case 7:
                                    // Input is ignored until cameraOffset passes 400. confirmState
                                    // stays between 0 and effectManager.selected. Each move resets
                                    // owner.distance; choice 1 closes the score service before
                                    // showing results.
                                    if (game.owner.cameraOffset > 400) {
                                        if ((bits & 1) == 1 || (bits & 262144) == 262144) {
                                            if (game.confirmState > 0) {
                                                game.confirmState--;
                                            }
                                            game.owner.distance = 0;
                                        } else if ((bits & 2) == 2 || (bits & 16777216) == 16777216) {
                                            if (game.confirmState < game.owner.effectManager.selected) {
                                                game.confirmState++;
                                            }
                                            game.owner.distance = 0;
                                        } else if ((bits & 256) == 256 || (bits & 2097152) == 2097152 || (bits & 128) == 128) {
                                            if (game.confirmState == 0) {
                                                game.showResults();
                                            } else if (game.confirmState == 1) {
                                                game.owner.animator.close();
                                                game.showResults();
                                            }
                                        }
                                    }
                                    break;
                                case 8:
                                    if ((bits & 1) == 1 || (bits & 262144) == 262144) {
                                        if (game.confirmState > 0) {
                                            game.confirmState--;
                                        }
                                        game.owner.distance = 0;
                                    } else if ((bits & 2) == 2 || (bits & 16777216) == 16777216) {
                                        if (game.confirmState < game.owner.effectManager.selected) {
                                            game.confirmState++;
                                        }
                                        game.owner.distance = 0;
                                    } else if ((bits & 256) == 256 || (bits & 2097152) == 2097152 || (bits & 128) == 128) {
                                        if (game.confirmState == 0) {
                                            game.entryState = 1;
                                        } else if (game.confirmState == 1) {
                                            game.owner.animator.close();
                                            game.showResults();
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (IntroScreen.phase < 10) {
                            // Below a stateTimer of 1000, phase 2 ignores keys. Phases 8 and 9 can
                            // be skipped with code bit 256 or 2097152 by setting stateTimer past
                            // 3000, which the update step treats as expired.
                            if (effect.stateTimer < 1000) {
                                if (IntroScreen.phase == 2) {
                                    continue;
                                }
                                if (IntroScreen.phase == 8 || IntroScreen.phase == 9) {
                                    if ((bits & 256) != 256 && (bits & 2097152) != 2097152) {
                                        continue;
                                    }
                                    effect.stateTimer = 3001;
                                    continue;
                                }
                            }
                            if (effect.stateTimer >= 400) {
                                if (IntroScreen.phase == 3) {
                                    // language selection
                                    if ((bits & 128) != 128 && (bits & 256) != 256 && (bits & 2097152) != 2097152) {
                                        if ((bits & 1) != 1 && (bits & 262144) != 262144 || effect.selectedIndex <= 0) {
                                            if (((bits & 2) == 2 || (bits & 16777216) == 16777216)
                                                    && effect.selectedIndex < effect.game.cameraRig.languageCount - 1) {
                                                effect.selectedIndex++;
                                            }
                                        } else {
                                            effect.selectedIndex--;
                                        }
                                    } else {
                                        langText.selectLanguage(effect.selectedIndex);
                                        langText.saveLanguage();
                                        ControllerMidlet.setLocale(effect.selectedIndex);
                                        ControllerMidlet.runSplash();
                                        effect.game.animator.setLanguage(effect.selectedIndex);
                                        effect.stateTimer = 0;
                                        effect.cursor = 0;
                                        // Leaving language selection lands on phase 4, which is
                                        // skipped at once when finished3 is false.
                                        if (++IntroScreen.phase == 4 && !effect.game.finished3) {
                                            IntroScreen.phase++;
                                        }
                                    }
                                } else {
                                    if (IntroScreen.phase == 4) {
                                        if ((bits & 128) != 128 && (bits & 256) != 256 && (bits & 2097152) != 2097152) {
                                            continue;
                                        }
                                        effect.game.saveSettings();
                                    } else {
                                        if (IntroScreen.phase == 5) {
                                            if ((bits & 128) == 128) {
                                                // Turning the option on forces frameCount3 to at
                                                // least 2 if it was zero or below; bit 64 turns it
                                                // off. Settings are saved on every key in phase 5.
                                                if (effect.game.frameCount3 <= 0) {
                                                    effect.game.frameCount3 = 2;
                                                }
                                                effect.game.setState2(effect.game.frameCount3);
                                                effect.game.active2 = true;
                                                effect.stateTimer = 3001;
                                            } else if ((bits & 64) == 64) {
                                                effect.game.frameCount3 = 0;
                                                effect.game.setState2(effect.game.frameCount3);
                                                effect.game.active2 = false;
                                                effect.stateTimer = 3001;
                                            }
                                            effect.game.saveSettings();
                                            continue;
                                        }
                                        if ((bits & 256) != 256 && (bits & 2097152) != 2097152) {
                                            continue;
                                        }
                                    }
                                    effect.stateTimer = 3001;
                                }
                            }
                        }
                    }
                }
            }
        }
        pressedKeys = 0;
        for (int mask = 1; mask != 67108864; mask <<= 1) {
            if ((mask & releasedKeys) != 0) {
                int key = mask;
                // A release clears that key's held bit in buttons only in game, in mode 1 and not
                // while bonus-paused. Releases arriving before the first tick has completed are
                // dropped, since keyDown only becomes true at the end of update.
                if (inputEnabled && keyDown && (lives & 8192) != 0) {
                    if (!bonusPaused && mode == 1) {
                        buttons &= ~key;
                    }
                }
            }
        }
        releasedKeys = 0;
        // cameraOffset advances only while cornering. It is the clock used for the multi-tap
        // pause, the confirm delay and the submission timeout.
        if (cornering) {
            cameraOffset += ticks;
        }
        try {
            if ((this.lives & 8192) != 0) {
                updateState2(ticks);
            } else if ((this.lives & 4096) != 0) {
                owner.audio.update(ticks);
            } else if ((this.lives & 16384) != 0) {
                IntroScreen effect2 = owner.effectManager;
                int ticks2 = ticks;
                // A gap over 10000 counts as only 100, so a long stall does not run intro phases
                // past their timers.
                if (ticks2 > 10000) {
                    ticks2 = 100;
                }
                LanguageText langText2 = effect2.game.cameraRig;
                // Once stateTimer exceeds 3000 it stops growing; that value means advance the
                // phase below.
                if (effect2.stateTimer <= 3000) {
                    // Phases 3, 4, 5, 7 and -99 wait for input: stateTimer is pinned at 1000,
                    // which passes both input gates, and only cursor runs. They advance only when
                    // a key sets stateTimer past 3000 or when confirmed is set.
                    if (IntroScreen.phase != 5 && IntroScreen.phase != -99 && IntroScreen.phase != 7
                            && IntroScreen.phase != 4 && IntroScreen.phase != 3) {
                        effect2.stateTimer += ticks2;
                    } else {
                        effect2.stateTimer = 1000;
                        effect2.cursor += ticks2;
                    }
                }
                if (IntroScreen.phase == 0) {
                    effect2.confirmed = false;
                } else {
                    if (IntroScreen.phase == 7) {
                        GameCanvas entry = effect2.game;
                        switch (entry.entryState) {
                            case 4:
                                // waiting for the score submission to finish
                                if (entry.owner.cameraOffset - entry.labelIndex > 27000) {
                                    entry.entryState = 5;
                                    break;
                                }
                                if (entry.entryActive) {
                                    entry.owner.cameraOffset = 0;
                                    // A result is taken only once a response has arrived and the
                                    // service is no longer busy. Accepted goes to state 7 and
                                    // refused to state 8.
                                    if (entry.owner.animator.responseReceived && !entry.owner.animator.busy) {
                                        entry.entryActive = false;
                                        if (entry.owner.animator.accepted) {
                                            entry.entryState = 7;
                                        } else {
                                            entry.entryState = 8;
                                        }
                                        entry.owner.distance = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (IntroScreen.phase == 1) {
                        effect2.selected = 1;
                        effect2.game.cacheState.load();
                        effect2.game.active3 = false;
                        effect2.game.statusText = null;
                        // getAppProperty reads the JAD or manifest attribute. When it is present,
                        // active3 is set and its value is kept in statusText.
                        if (((MIDlet) midlet).getAppProperty("UNITYGAMECATALOGURL") != null) {
                            effect2.game.active3 = true;
                            effect2.game.statusText = new String(((MIDlet) midlet).getAppProperty("UNITYGAMECATALOGURL"));
                        }
                        ControllerMidlet.setScreenSize(screenWidth, screenHeight);
                        effect2.stateTimer = 3001;
                    } else if (IntroScreen.phase == 2) {
                        // Assets load once, guarded by ready. The tables and the hud and audio
                        // init follow the sprite loads.
                        if (!effect2.ready) {
                            effect2.game.loadSprite(600, false);
                            effect2.game.loadSprite(596, false);
                            effect2.game.loadSprite(592, false);
                            effect2.game.loadSprite(588, false);
                            effect2.game.loadSprite(420, false);
                            effect2.game.loadSprite(416, false);
                            effect2.game.loadSprite(348, false);
                            effect2.game.loadSprite(344, false);
                            effect2.game.loadSprite(340, false);
                            effect2.game.loadSprite(104, false);
                            effect2.game.loadSprite(6, true);
                            effect2.game.loadSprite(2, true);
                            effect2.game.loadSprite(356, false);
                            effect2.game.loadSprite(388, false);
                            effect2.game.loadSprite(522, false);
                            effect2.game.loadSprite(518, false);
                            effect2.game.loadShortTable();
                            effect2.game.loadIntTable();
                            effect2.game.hud.init();
                            effect2.game.audio.init();
                            effect2.ready = true;
                        }
                    }
                    // Set after the entry screen is reset, so the following tick enters phase 7
                    // through updateState with fresh timers.
                    if (effect2.confirmed) {
                        effect2.confirmed = false;
                        IntroScreen.phase = 7;
                        effect2.game.updateState();
                        effect2.stateTimer = 0;
                        effect2.cursor = 0;
                    }
                    // Advance one phase, except -99, which holds. The following checks cascade in
                    // order within one tick: phase 3 is skipped when a language is saved or a
                    // number-based service picks language 0; then phase 4 is skipped without
                    // finished3; phase 6 is always skipped.
                    if (effect2.stateTimer > 3000) {
                        if (IntroScreen.phase != -99) {
                            IntroScreen.phase++;
                        }
                        effect2.stateTimer = 0;
                        effect2.cursor = 0;
                        if (IntroScreen.phase == 3) {
                            if (langText2.loadSavedLanguage()) {
                                ControllerMidlet.setLocale(effect2.selectedIndex);
                                ControllerMidlet.runSplash();
                                effect2.game.animator.setLanguage(langText2.langIndex);
                                IntroScreen.phase++;
                            } else if (effect2.game.animator.usesPhoneNumber() || effect2.game.animator.usesAccountNumber()) {
                                langText2.selectLanguage(0);
                                langText2.saveLanguage();
                                ControllerMidlet.setLocale(effect2.selectedIndex);
                                ControllerMidlet.runSplash();
                                IntroScreen.phase++;
                            }
                        }
                        if (IntroScreen.phase == 4 && !effect2.game.finished3) {
                            IntroScreen.phase++;
                        }
                        if (IntroScreen.phase == 6) {
                            IntroScreen.phase++;
                        }
                        // Phase 7 starts name entry only when the score service is enabled;
                        // otherwise it jumps to phase 8.
                        if (IntroScreen.phase == 7) {
                            if (effect2.game.animator.enabled) {
                                if (!effect2.game.entryActive) {
                                    // reset the name entry screen
                                    GameCanvas entry = effect2.game;
                                    // An empty field is shown by space-filled buffers and cursors
                                    // at -1. labels gives the letter group that each keypad digit
                                    // cycles through, with index 10 for key 16.
                                    for (int i = 0; i < 12; i++) {
                                        entry.inputBuffer[i] = ' ';
                                    }
                                    for (int i = 0; i < 10; i++) {
                                        entry.digitBuffer[i] = ' ';
                                    }
                                    entry.cursorRow = -1;
                                    entry.labelHeight = -1;
                                    entry.labelWidth = 0;
                                    entry.labels[0] = "0";
                                    entry.labels[1] = "1";
                                    entry.labels[2] = "ABC2";
                                    entry.labels[3] = "DEF3";
                                    entry.labels[4] = "GHI4";
                                    entry.labels[5] = "JKL5";
                                    entry.labels[6] = "MNO6";
                                    entry.labels[7] = "PQRS7";
                                    entry.labels[8] = "TUV8";
                                    entry.labels[9] = "WXYZ9";
                                    entry.labels[10] = "_";
                                    entry.inputCursor = 0;
                                    entry.entryActive = true;
                                    entry.labelIndex = entry.owner.cameraOffset;
                                    entry.entryState = 4;
                                    entry.inputEnabled2 = true;
                                    effect2.confirmed = true;
                                } else {
                                    IntroScreen.phase = 7;
                                    effect2.game.updateState();
                                }
                            } else {
                                IntroScreen.phase = 8;
                            }
                        }
                        effect2.stateTimer = 0;
                        effect2.cursor = 0;
                    }
                    // From phase 10 on, control passes to the menu screen.
                    if (IntroScreen.phase >= 10) {
                        effect2.game.setState(4096);
                        if (effect2.game.animator.submitted) {
                            effect2.game.audio.items[2].visible = true;
                        }
                    }
                }
            }
            if (owner.timer != null) {
                AchievementTracker t2 = owner.timer;
                int ticks3 = ticks;
                if (!t2.isLocked()) {
                    if (t2.suspended) {
                        if (t2.enabled) {
                            int gameMode;
                            // Airtime is only tracked in game modes 0, 3, 5 and 6; gameMode is
                            // assigned here and reused below. maxLevel holds the previous
                            // airState. A jump after more than 200 on the ground reports a quarter
                            // of that span, for example 800 becomes 200.
                            if ((gameMode = t2.game.config.gameMode) == 0 || gameMode == 3 || gameMode == 5 || gameMode == 6) {
                                int intervalDelta = t2.game.gameTime - t2.lastPos;
                                int inhibitNow = t2.game.cars[0].airState;
                                if (t2.maxLevel >= 1 && inhibitNow == 0) {
                                    t2.lastPos = t2.game.gameTime;
                                } else if (t2.maxLevel == 0 && inhibitNow >= 1) {
                                    if (intervalDelta > 200) {
                                        t2.onEvent((short) 1, t2.game.gameTime - t2.lastPos >> 2);
                                    }
                                } else if (t2.maxLevel == 0 && inhibitNow == 0 && intervalDelta > 200) {
                                    t2.pendingCount = 1;
                                    t2.lastSize = intervalDelta >> 2;
                                    t2.holdCounter = 200;
                                }
                                t2.maxLevel = inhibitNow;
                            }
                            if (gameMode == 0 || gameMode == 3 || gameMode == 5 || gameMode == 6) {
                                int inhibitNow2 = t2.game.cars[0].driftState;
                                // The drift event fires on the tick driftState leaves 1, carrying
                                // a tenth of driftDistance.
                                if (t2.initLevel == 1 && inhibitNow2 != 1) {
                                    t2.onEvent((short) 10, t2.game.cars[0].driftDistance / 10);
                                }
                                t2.initLevel = inhibitNow2;
                            }
                            // State bits 0 and 1 mark a slot as already done, so it is not checked
                            // again.
                            if ((t2.slots[4].state & 3) == 0) {
                                t2.checkSlot(4, t2.game.cars[0].progress());
                            }
                            if ((t2.slots[16].state & 3) == 0 && t2.game.cars[0].bonusFlag) {
                                t2.activateSlot(16);
                            }
                        }
                    } else {
                        t2.checkSlot(13, t2.game.cacheState.storedValue);
                    }
                    if (t2.cooldown > 0) {
                        t2.cooldown -= ticks3;
                    }
                    if (t2.holdCounter > 0) {
                        t2.holdCounter -= ticks3;
                    }
                    // Compute this before decrementing so it is true only on the tick that takes a
                    // positive timer to zero or below. For example, timer 30 with ticks 50 fires
                    // once; the following ticks see a value that is not positive.
                    boolean isFinished = t2.timer > 0 && t2.timer <= ticks3;
                    if (t2.timer > 0) {
                        t2.timer -= ticks3;
                    }
                    if (isFinished) {
                        t2.slots[t2.pendingIndex].state |= 2;
                        t2.flushPending();
                        if (t2.suspended) {
                            t2.onEvent((short) 7, -1);
                        }
                    }
                }
            }
            if (owner.overlay != null) {
                owner.overlay.dispatch(ticks);
            }
        } catch (Exception exception) {
        }
        keyDown = true;
    }
}
