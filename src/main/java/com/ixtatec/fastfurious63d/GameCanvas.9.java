package com.ixtatec.fastfurious63d;

// Handles key input for each game mode and the transitions between modes.
public final class GameCanvas extends BaseScreen implements Runnable {

    int[] trackData;
    byte[][] chunkData = new byte[24][];
    static int screenWidth;
    static int screenHeight;
    boolean paused;
    boolean active2;
    int frameCount3;
    boolean finished4;
    boolean active3;
    int cameraOffset;
    boolean exitRequested;
    BitmapFont bgImage;
    BitmapFont fontLarge;
    BitmapFont fontDebug;
    LanguageText cameraRig;
    MenuScreen audio;
    AchievementTracker timer;
    ScrollWrapper camera;
    GameCanvas owner;
    int mode;
    int gameTime;
    int cameraIndex;
    private int comboStep;
    private boolean comboReady;
    private boolean fadeOut;
    int distance;
    private int bonusTicks;
    private int fadeEnd;
    int buttons;
    byte[] soundData;
    RaceState config;
    private int fxTimer;
    int actorCount;
    int[] collisionBoxes;
    int activeFrame;
    int frameCount;
    int attackType;
    private boolean bonusActive2;
    private boolean bonusDone;
    private boolean bonusPaused;
    private int bonusPos;
    private int bonusSpeed;
    private int elapsedRounds;
    private int pendingAction;
    private int choice;
    private Handler audioPlayer = null;

    // keys is a bitmask of the pressed keys; each mode reacts to its own subset.
    private void handleInput(int keys) {
        // While the bonus is paused, every key is ignored in all modes.
        if (bonusPaused) {
            return;
        }
        if (mode == 1) {
            int keyBits = keys;
            GameCanvas self = this;
            // Input in this mode is ignored until cameraOffset reaches 400.
            if (cameraOffset >= 400) {
                if ((keyBits & 0x80) == 128 || (keyBits & 0x200) == 512) {
                    self.repaintNow();
                    self.resetInputState();
                    return;
                }
                // Bits are only ever OR-ed in here. resetInputState is what clears them back to 0.
                self.buttons |= keyBits;
                // In race types 2 and 4, key 1 or 0x40000 ends an active bonus and marks it done.
                if ((self.owner.config.raceType == 2 || self.config.raceType == 4) && ((keyBits & 1) == 1 || (keyBits & 0x40000) == 262144) && self.bonusActive2) {
                    self.bonusDone = true;
                    self.bonusActive2 = false;
                }
                if (self.config.raceType == 4 && self.owner.activeFrame != -1) {
                    // Each frame owns six ints in collisionBoxes, and slot 5 is its limit. An
                    // attack can only be chosen from frameCount limit-1 onward, and only while no
                    // attack is pending (attackType -1).
                    int limit = self.owner.collisionBoxes[self.owner.activeFrame * 6 + 5];
                    if (self.owner.frameCount >= limit - 1 && self.attackType == -1) {
                        // These tests read the accumulated buttons, not this call's keys, so a bit
                        // pressed earlier still counts. The first match wins: with 0x20000 and
                        // 0x80000 both set, attackType becomes 0.
                        if ((self.buttons & 0x20000) != 0) {
                            self.attackType = 0;
                            return;
                        }
                        if ((self.buttons & 0x80000) != 0) {
                            self.attackType = 1;
                            return;
                        }
                        if ((self.buttons & 0x100000) != 0) {
                            self.attackType = 2;
                            return;
                        }
                        if ((self.buttons & 0x400000) != 0) {
                            self.attackType = 3;
                            return;
                        }
                        if ((self.buttons & 0x800000) != 0) {
                            self.attackType = 4;
                            return;
                        }
                        if ((self.buttons & 0x1000000) != 0) {
                            self.attackType = 5;
                            return;
                        }
                        if ((self.buttons & 0x2000000) != 0) {
                            self.attackType = 6;
                        }
                    }
                }
            }
            return;
        }
        if (mode == 2) {
            int keyBits = keys;
            GameCanvas self = this;
            // Key 0x200 is accepted here even before the offset reaches 400.
            if (owner.cameraOffset >= 400 || (keyBits & 0x200) == 512) {
                if ((keyBits & 0x200) == 512) {
                    self.comboReady = true;
                    return;
                }
                if (self.comboStep == 16) {
                    if ((keyBits & 0x100) == 256 || (keyBits & 0x200000) == 2097152) {
                        self.comboStep++;
                        // Zeroing owner.cameraOffset closes the 400 gate again, so input waits
                        // until it climbs back.
                        self.owner.cameraOffset = 0;
                        self.bonusPos++;
                        // With the bonus disabled or the race finished, bonusPos jumps straight to
                        // 3 and the bonus is skipped.
                        if (!self.config.bonusEnabled || self.owner.config.isFinished()) {
                            self.bonusPos = 3;
                            return;
                        }
                    }
                } else if (((keyBits & 0x80) == 128 || (keyBits & 0x100) == 256 || (keyBits & 0x200000) == 2097152) && self.comboStep == 17) {
                    if (self.bonusPos < 3) {
                        self.updateSegments();
                        // bonusSpeed << 2 is four times bonusSpeed. For example, bonusSpeed 5 ends
                        // the bonus once elapsedRounds reaches 20.
                        if (self.elapsedRounds >= self.bonusSpeed << 2) {
                            self.bonusPos = 3;
                            return;
                        }
                    } else {
                        self.bonusPos++;
                    }
                }
            }
            return;
        }
        if (mode == 3) {
            int keyBits = keys;
            GameCanvas self = this;
            if (cameraOffset >= 400) {
                if (self.owner.audio.phase == 1) {
                    // The keys are remapped by camera.handleKey first, and the remapped bits are
                    // also what the settings toggles below test.
                    if (((keyBits = self.owner.camera.handleKey(keyBits)) & 0x40) == 64 || (keyBits & 0x200) == 512) {
                        self.owner.audio.closeTextScreen();
                    }
                } else if ((keyBits & 0x40) != 64 && (keyBits & 0x200) != 512) {
                    // Phases 6 and 7 use a two-entry list (0..1) with no canPlayerAct skipping.
                    if (self.owner.audio.phase != 6 && self.owner.audio.phase != 7) {
                        if ((keyBits & 0x80) != 128 && (keyBits & 0x100) != 256 && (keyBits & 0x200000) != 2097152 && (keyBits & 0x200) != 512) {
                            if ((keyBits & 1) != 1 && (keyBits & 0x40000) != 262144) {
                                if ((keyBits & 2) == 2 || (keyBits & 0x1000000) == 16777216) {
                                    // Steps forward until canPlayerAct accepts the entry, clamping
                                    // at 5 for choice 0 and at 1 for choice 1. The clamped end
                                    // entry must pass canPlayerAct, or this loop never ends.
                                    do {
                                        if (self.choice == 0) {
                                            if (++self.pendingAction >= 6) {
                                                self.pendingAction = 5;
                                            }
                                        } else if (self.choice == 1 && ++self.pendingAction >= 2) {
                                            self.pendingAction = 1;
                                        }
                                    } while (!self.canPlayerAct());
                                    self.owner.distance = 0;
                                }
                            } else {
                                // Same skip rule moving backward, clamped at 0. Entry 0 must pass
                                // canPlayerAct for the loop to end.
                                do {
                                    if (self.choice == 0) {
                                        if (--self.pendingAction < 0) {
                                            self.pendingAction = 0;
                                        }
                                    } else if (self.choice == 1 && --self.pendingAction < 0) {
                                        self.pendingAction = 0;
                                    }
                                } while (!self.canPlayerAct());
                                self.owner.distance = 0;
                            }
                        } else {
                            self.active3 = false;
                            if (self.choice == 0) {
                                // Entries 2 and 3 are toggled with left/right below, so select
                                // does not set bonusTicks for them.
                                if (self.pendingAction != 2 && self.pendingAction != 3) {
                                    self.bonusTicks = 2;
                                }
                            } else if (self.choice == 1) {
                                self.bonusTicks = 2;
                            }
                        }
                    } else {
                        if ((keyBits & 0x80) == 128 || (keyBits & 0x100) == 256 || (keyBits & 0x200000) == 2097152) {
                            self.bonusTicks = 2;
                        }
                        if ((keyBits & 1) != 1 && (keyBits & 0x40000) != 262144) {
                            if (((keyBits & 2) == 2 || (keyBits & 0x1000000) == 16777216) && self.pendingAction < 1) {
                                self.pendingAction++;
                                self.owner.distance = 0;
                            }
                        } else if (self.pendingAction > 0) {
                            self.pendingAction--;
                            self.owner.distance = 0;
                        }
                    }
                } else {
                    // Key 0x40 or 0x200 sets bonusTicks 1, where select sets 2.
                    self.bonusTicks = 1;
                    self.active3 = false;
                    self.owner.distance = 0;
                }
                if (self.choice == 0) {
                    if (self.pendingAction == 2) {
                        // Left and right both flip frameCount3 between 0 and 1. The new value is
                        // applied and saved before the sound plays.
                        if ((keyBits & 4) == 4 || (keyBits & 0x100000) == 1048576 || (keyBits & 8) == 8 || (keyBits & 0x400000) == 4194304) {
                            if (self.frameCount3 == 0) {
                                self.frameCount3 = 1;
                            } else {
                                self.frameCount3 = 0;
                            }
                            self.setState2(self.frameCount3);
                            self.saveSettings();
                            if (self.frameCount3 != 0) {
                                self.active2 = true;
                                self.playSound(605);
                                return;
                            }
                        }
                    } else if (self.pendingAction == 3 && ((keyBits & 4) == 4 || (keyBits & 0x100000) == 1048576 || (keyBits & 8) == 8 || (keyBits & 0x400000) == 4194304)) {
                        self.owner.finished4 = !self.owner.finished4;
                        self.saveSettings();
                    }
                }
            }
            return;
        }
        if (mode == 6) {
            int keyBits = keys;
            GameCanvas self = this;
            if (cameraOffset >= 400) {
                if ((keyBits & 0x80) == 128 || (keyBits & 0x200) == 512) {
                    // Any exception while leaving this mode is swallowed and the input is dropped.
                    try {
                        self.repaintNow();
                        self.resetInputState();
                        return;
                    } catch (Exception ex) {
                        return;
                    }
                }
                if ((keyBits & 0x40) == 64 || (keyBits & 0x100) == 256 || (keyBits & 0x200000) == 2097152) {
                    self.owner.prepareRace();
                }
            }
            return;
        }
        if (mode == 4 || mode == 5) {
            int keyBits = keys;
            GameCanvas self = this;
            if (cameraOffset >= 400) {
                if ((keyBits & 0x200) == 512) {
                    self.repaintNow();
                    self.resetInputState();
                    return;
                }
                // Up/down bits block left/right movement in the same call.
                if ((keyBits & 1) != 1 && (keyBits & 0x40000) != 262144 && (keyBits & 2) != 2 && (keyBits & 0x1000000) != 16777216) {
                    if ((keyBits & 4) != 4 && (keyBits & 0x100000) != 1048576) {
                        // fxTimer stays within 0..actorCount-1. For example, with actorCount 3 and
                        // fxTimer 2, right gives 3, which is set back to 2.
                        if (((keyBits & 8) == 8 || (keyBits & 0x400000) == 4194304) && ++self.fxTimer == self.actorCount) {
                            self.fxTimer = self.actorCount - 1;
                        }
                    } else if (--self.fxTimer < 0) {
                        self.fxTimer = 0;
                    }
                }
                if ((keyBits & 0x80) == 128 || (keyBits & 0x100) == 256 || (keyBits & 0x200000) == 2097152) {
                    self.repaintNow();
                    self.fadeOut = true;
                }
            }
        }
    }

    private void resetInputState() {
        buttons = 0;
        if (mode == 2) {
            GameCanvas self = this;
            // Mode 2 skips runPhase. audioPlayer starts as null, so it must be assigned before
            // this runs.
            audioPlayer.start();
            return;
        }
        // fadeEnd keeps the mode being left, except mode 3.
        if (mode != 3) {
            fadeEnd = mode;
        }
        runPhase(3);
    }
}
