/*
 * Paints the race HUD each frame from state read off the shared GameCanvas, through draw(), which
 * is the only public drawing entry point. draw() lays down the footer and top strip, then takes
 * one branch per config.raceType that calls the private helpers for timer, lap counter, minimap,
 * style rating, tachometer, gear gate, progress bar and score popups, and finally adds wrong-way
 * text, countdown lights or a message, and debug coordinates. Helpers pass text through
 * game.scratchText, which each one rebuilds and draws at once, and several of them narrow the clip
 * rectangle, which draw() sets back to full screen at fixed points. The only state held here is
 * the popup ring, which reset() empties and drawScorePopups fills and expires.
 */
package com.ixtatec.fastfurious63d;

/**
 * Draws the in-race HUD on top of the 3D scene. All timing uses game.gameTime, whose first 4000
 * units are the start countdown, so elapsed race time is gameTime - 4000 throughout. It also
 * keeps a five-slot ring of recent score popups in valueLog/tickLog, indexed by logIndex.
 */
final class HudRenderer {
    /**
     * Canvas that supplies every value read here and receives every draw call; set once in the
     * constructor.
     */
    private GameCanvas game;
    /**
     * Next ring slot to write. drawScorePopups advances it modulo 5, so it stays in 0..4, and
     * reset() returns it to 0.
     */
    private int logIndex;
    /**
     * Popup values per slot. A value of 0 marks an empty slot, and drawScorePopups zeroes a slot
     * once its popup is 1500 units old.
     */
    private long[] valueLog;
    /**
     * gameTime at which each slot was written, used to work out the popup's age and position.
     */
    private int[] tickLog;

    public HudRenderer(GameCanvas game) {  // init
        this.game = game;
        this.valueLog = new long[5];
        this.tickLog = new int[5];
        // Java already zero-fills new arrays, so this call mostly sets logIndex, and a new HUD
        // starts in the same state as one that has been reset.
        this.reset();
    }

    /**
     * Empties every slot, so no popup from earlier play is drawn until a new score is logged. The
     * bound 5 must match the array sizes and the modulo in drawScorePopups.
     */
    public final void reset() {
        this.logIndex = 0;
        for (int i = 0; i < 5; i++) {
            this.valueLog[i] = 0L;
            this.tickLog[i] = 0;
        }
    }

    /**
     * Order matters because later items draw over earlier ones: over the scene that renderScene
     * has drawn, the footer, then the black top strip, then speed, nitro and mode HUD, then the
     * countdown or message layer. In mode 6 only the footer and the strip appear.
     */
    public final void draw() {  // draw whole HUD
        // Full-screen clip first, so a clip left narrowed by earlier drawing does not cut off the
        // footer.
        this.game.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.game.gameText.drawFooter();
        if (this.game.mode == 1) {
            this.game.gameText.drawCaption(7, 0);
        }

        // Set again so the strip spans the whole width, whatever clip the footer calls leave
        // behind.
        this.game.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The 29 px strip height is also the top of the area that drawProgressBar centres its bar
        // in, and the timer and rating rows start just below it at y 33.
        this.game.fillRect(0, 0, GameCanvas.screenWidth, 29, 0);
        if (this.game.mode == 6) {
            return;
        }
        // The test is strictly greater: at exactly 4000 neither this block nor the countdown
        // lights (gameTime < 4000) draw, so only the footer, the strip and the message layer
        // appear for that frame.
        if (this.game.gameTime > 4000) {
            // The speed text is built in scratchText. Math.abs makes a negative speed show as a
            // positive number in either unit.
            this.game.scratchText = "";
            if (this.game.alternateUnits) {
                this.game.scratchText = new StringBuffer().append(this.game.scratchText).append(Math.abs(GameCanvas.speedToMph(this.game.cars[0].speed))).toString();
                this.game.scratchText = new StringBuffer().append(this.game.scratchText).append(this.game.gameText.strings[64]).toString();
            } else {
                this.game.scratchText = new StringBuffer().append(this.game.scratchText).append(Math.abs(GameCanvas.speedToKmh(this.game.cars[0].speed))).toString();
                this.game.scratchText = new StringBuffer().append(this.game.scratchText).append(this.game.gameText.strings[63]).toString();
            }

            // Right side, 16 px above the bottom, just above the 14 px footer band used throughout
            // this class.
            this.game.bodyFont.drawString(this.game.scratchText, 0, this.game.scratchText.length(), GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 14 - 2, 10);
            // The progress bar is drawn for every race type once the countdown is over.
            this.drawProgressBar();
            // The nitro gauge sits 4 px above the footer, with its top placed by the height of
            // frame sprite 200.
            int barY = GameCanvas.screenHeight - this.game.getSpriteHeight(200) - 14 - 4;
            int barWidth;
            // Three gauge states. Any nitroState outside 0..2 draws no gauge, and barWidth is used
            // only by the two fill states.
            if (this.game.cars[0].nitroState == 1) {
                // Fill ratio of the current phase times the frame width. For example, nitroAmount
                // 30 of nitroCapacity 120 on a 64 px frame gives 16 px. Only sprite 196 is
                // clipped, over the full frame 200, and the clip's right edge is measured from
                // x=0. A zero divisor makes the float ratio infinite or NaN, and the int cast
                // turns those into Integer.MAX_VALUE or 0 without throwing.
                barWidth = (int) ((float) this.game.cars[0].nitroAmount / (float) this.game.cars[0].nitroCapacity * (float) this.game.getSpriteWidth(200));
                this.game.drawSprite(200, 4, barY);
                this.game.setClipRect(0, 0, barWidth, GameCanvas.screenHeight);
                this.game.drawSprite(196, 4, barY);
                this.game.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } else if (this.game.cars[0].nitroState == 2) {
                // Same drawing as state 1, but the ratio is taken against nitroBurnTime. For
                // example, 45 of 90 on a 64 px frame gives 32 px.
                barWidth = (int) ((float) this.game.cars[0].nitroAmount / (float) this.game.cars[0].nitroBurnTime * (float) this.game.getSpriteWidth(200));
                this.game.drawSprite(200, 4, barY);
                this.game.setClipRect(0, 0, barWidth, GameCanvas.screenHeight);
                this.game.drawSprite(196, 4, barY);
                this.game.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } else if (this.game.cars[0].nitroState == 0) {
                // Alternates between two sprites every 64 units of gameTime (bit 6).
                if ((this.game.gameTime >> 6 & 1) != 0) {
                    // For example, gameTime 4100 >> 6 is 64, which has bit 0 clear, so sprite 196
                    // is drawn instead.
                    this.game.drawSprite(192, 4, barY);
                } else {
                    this.game.drawSprite(196, 4, barY);
                }
            }

            // In this race type the finish time and strings[236] appear only while finishTime is
            // at most timeLimit.
            if (this.game.config.raceType == 5) {
                if (this.game.config.finishTime <= this.game.config.timeLimit) {
                    // formatTime leaves the formatted finish time in scratchText, which the next
                    // call draws.
                    this.game.formatTime(this.game.config.finishTime);
                    // Centring on the width of the "00:00.00" template, not of the real string,
                    // keeps the left edge still as the digits change.
                    int timeWidth = this.game.titleFont.stringWidth("00:00.00", 0, "00:00.00".length());
                    // The returned y is used to place strings[236] on the following line, centred
                    // at half the screen width.
                    int nextY = this.game.titleFont.drawWrapped(this.game.scratchText, 0, this.game.scratchText.length(), GameCanvas.screenWidth, (GameCanvas.screenWidth >> 1) - (timeWidth >> 1), 33, 0, 0, -1, -1);
                    this.game.titleFont.drawWrapped(this.game.gameText.strings[236], 0, this.game.gameText.strings[236].length(), GameCanvas.screenWidth, GameCanvas.screenWidth >> 1, nextY, 1, 0, -1, -1);
                }
            } else if (this.game.config.raceType == 6) {
                // Elapsed time, right-aligned at the screen edge: anchor bit 2 makes drawTimer
                // subtract the template width.
                this.drawTimer(false, 1, GameCanvas.screenWidth, this.game.bodyFont.getHeight(), 2);
                int styleScore = this.game.cars[0].styleScore;
                // Each argument slot picks one of two sprites: 256 or 260, 248 or 252, 240 or 244.
                // For example, styleScore 50000 passes 44799 and gives 256, 248, 244. Above 74665
                // the set switches every 256 units of gameTime.
                if (styleScore > 74665) {
                    if ((this.game.gameTime >> 8 & 1) != 0) {
                        this.drawRating(256, 248, 240);
                    } else {
                        this.drawRating(260, 252, 244);
                    }
                } else if (styleScore > 44799) {
                    this.drawRating(256, 248, 244);
                } else if (styleScore > 14933) {
                    this.drawRating(256, 252, 244);
                } else {
                    this.drawRating(260, 252, 244);
                }
            } else if (this.game.config.raceType == 3) {
                // Lap counter at the top of the screen. The minimap, when shown, goes in the lower
                // right.
                this.drawLapCounter(42, 0);
                boolean showMap = true;
                // For the first 4500 units after the countdown the minimap blinks. It is visible
                // when (gameTime - 4000) % 800 > 250, that is 550 of every 800 units.
                if (this.game.gameTime < 8500) {
                    showMap = (this.game.gameTime - 4000) % 800 > 250;
                }

                if (showMap) {
                    // drawMiniMap leaves the clip at its 40x50 viewport. The lap time code below
                    // sets its own clip before drawing.
                    this.drawMiniMap(this.game.config.mapSprite);
                }

                // Nothing is drawn for lapTime 0 or below.
                int lapTime = this.game.cars[0].lapTime;
                if (lapTime > 0) {
                    // Counted from the lap start. While under 4000, the time shows only when
                    // shownFor % 800 > 200.
                    int shownFor = this.game.gameTime - this.game.cars[0].lapStart;
                    // blinks during the first four seconds
                    if (shownFor >= 4000 || shownFor % 800 > 200) {
                        int centerX = GameCanvas.screenWidth >> 1;
                        // Text row just under the title font height. The clip keeps both parts
                        // within the top 50 rows.
                        int textY = 3 + this.game.titleFont.getHeight();
                        this.game.setClipRect(0, 0, GameCanvas.screenWidth, 50);
                        this.game.scratchText = "";
                        // Whole thousands of lapTime go in the large font. For example, 65432
                        // gives "65".
                        this.game.scratchText = new StringBuffer().append(this.game.scratchText).append(lapTime / 1000).toString();
                        this.game.fontLarge.drawString(this.game.scratchText, 0, this.game.scratchText.length(), centerX, textY, 10);
                        this.game.scratchText = "";
                        // The remainder in hundredths, zero-padded to two digits. For example,
                        // 65432 gives 432 / 10 = 43, and 1070 gives 7, which becomes "07".
                        int hundredths = lapTime % 1000 / 10;
                        this.game.scratchText = new StringBuffer().append(this.game.scratchText).append(hundredths).toString();
                        if (hundredths < 10) {
                            this.game.scratchText = new StringBuffer().append("0").append(this.game.scratchText).toString();
                        }

                        this.game.timerFont.drawString(this.game.scratchText, 0, this.game.scratchText.length(), centerX, textY, 8);
                    }
                }
            } else if (this.game.config.raceType == 0) {
                // Elapsed timer at the right edge, plus the lap counter.
                this.drawTimer(false, 1, GameCanvas.screenWidth, this.game.bodyFont.getHeight(), 2);
                this.drawLapCounter(42, 0);
            } else if (this.game.config.raceType == 1) {
                // This race type shows score popups instead of a timer.
                this.drawScorePopups();
                this.drawLapCounter(42, 0);
            } else if (this.game.config.raceType == 2) {
                // The lap counter is moved down by the body font height minus 2 so it does not
                // collide with the timer row at the top.
                this.drawTimer(false, 1, GameCanvas.screenWidth, this.game.bodyFont.getHeight(), 2);
                this.drawTachometer();
                this.drawLapCounter(42, this.game.bodyFont.getHeight() - 2);
                this.drawGearShifter();
            } else if (this.game.config.raceType == 4) {
                boolean showTimer = true;
                // Time left in the limit, negative once it has passed. In the last 10000 units it
                // is hidden whenever bit 8 of gameTime is 0, that is every other 256-unit span.
                int remaining = this.game.config.timeLimit - (this.game.gameTime - 4000);
                // blinks during the last ten seconds
                if (remaining < 10000 && (this.game.gameTime >> 8 & 1) == 0) {
                    showTimer = false;
                }
                // Timer row placed a quarter of the large font height below the strip area that
                // starts at y 33.
                int timerY = 33 + (this.game.fontLarge.getHeight() >> 2);
                if (showTimer) {
                    // Font type 3 centres the countdown on half the screen width, and drawTimer
                    // handles negative times with a different anchor.
                    this.drawTimer(true, 3, GameCanvas.screenWidth >> 1, timerY, 5);
                }

                // The arrow row stays one large font line below the timer row, even on frames when
                // the timer is hidden.
                int arrowY = timerY + this.game.fontLarge.getHeight();
                // Read on every frame in this race type, but drawn only on kind-0 steps that pass
                // the check below.
                int direction = this.game.arrowSequence[this.game.arrowIndex];
                if (this.game.currentKind == 0) {
                    // In a kind-0 zone zones holds six ints per zone, and entry 5 is its last
                    // step. The arrow and the awaited attack appear only from the step before it.
                    int stepCount = this.game.zones[this.game.activeZone * 6 + 5];
                    if (this.game.nextZonePoint >= stepCount - 1) {
                        // Every arrow and attack sprite is centred using the width of sprite 294,
                        // so sprites of other widths come out slightly off centre.
                        int arrowX = (GameCanvas.screenWidth >> 1) - (this.game.getSpriteWidth(294) >> 1);
                        // Directions 0 to 3 each map to one arrow sprite. Any other value draws no
                        // arrow.
                        switch (direction) {
                            case 0:
                                this.game.drawSprite(278, arrowX, arrowY);
                                break;
                            case 1:
                                this.game.drawSprite(294, arrowX, arrowY);
                                break;
                            case 2:
                                this.game.drawSprite(290, arrowX, arrowY);
                                break;
                            case 3:
                                this.game.drawSprite(274, arrowX, arrowY);
                                break;
                            default:
                                break;
                        }

                        if (this.game.attackType == -1) {
                            // Until an attack is chosen, the awaited one (expectedAttack) blinks with bit 8.
                            // Values outside 0..6 draw nothing.
                            int gradeY = GameCanvas.screenHeight - 24 - this.game.getSpriteHeight(322);
                            if ((this.game.gameTime >> 8 & 1) != 0) {
                                switch (this.game.expectedAttack) {
                                    case 0:
                                        this.game.drawSprite(322, arrowX, gradeY);
                                        break;
                                    case 1:
                                        this.game.drawSprite(318, arrowX, gradeY);
                                        break;
                                    case 2:
                                        this.game.drawSprite(314, arrowX, gradeY);
                                        break;
                                    case 3:
                                        this.game.drawSprite(310, arrowX, gradeY);
                                        break;
                                    case 4:
                                        this.game.drawSprite(306, arrowX, gradeY);
                                        break;
                                    case 5:
                                        this.game.drawSprite(302, arrowX, gradeY);
                                        break;
                                    case 6:
                                        this.game.drawSprite(298, arrowX, gradeY);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                } else {
                    // Outside kind-0 zones this race type shows the driving gauges instead of
                    // arrows.
                    this.drawTachometer();
                    this.drawGearShifter();
                }
            }
        }

        // The wrong-way text needs one of these four race types, a positive wrongWayTime, an
        // unfinished race and positive speed. Reversing, with negative speed, never shows it. It
        // also draws during the countdown.
        if ((this.game.config.raceType == 0 || this.game.config.raceType == 3 || this.game.config.raceType == 1 || this.game.config.raceType == 6) && this.game.cars[0].wrongWayTime > 0 && !this.game.cars[0].finished && this.game.cars[0].speed > 0) {
            this.game.bodyFont.drawWrapped(this.game.gameText.strings[61], 0, this.game.gameText.strings[61].length(), GameCanvas.screenWidth - 20, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 1, 0, -1, -1);
        }

        // Full-screen clip again, because the race-type branch may have left it narrowed by the
        // minimap or the lap time.
        this.game.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (this.game.gameTime < 4000 && this.game.mode != 6) {
            // countdown
            int lightsX = (GameCanvas.screenWidth >> 1) - (this.game.getSpriteWidth(176) >> 1);
            int stepHeight = this.game.getSpriteHeight(180) + 1;
            int signalX = (GameCanvas.screenWidth >> 1) - (this.game.getSpriteWidth(180) >> 1);
            this.game.drawSprite(176, lightsX, 0);
            // With skipCountdown the last signal shows for the whole countdown. Otherwise,
            // gameTime 2500 gives sprite 264 at one step down, and up to 1000 only the frame
            // shows.
            if (this.game.config.skipCountdown) {
                this.game.drawSprite(224, signalX, stepHeight << 1);
            } else if (this.game.gameTime > 3000) {
                this.game.drawSprite(224, signalX, stepHeight << 1);
            } else if (this.game.gameTime > 2000) {
                this.game.drawSprite(264, signalX, stepHeight);
            } else if (this.game.gameTime > 1000) {
                this.game.drawSprite(180, signalX, 0);
            }
        } else if (this.game.messageTimer > this.game.gameTime && this.game.mode == 1) {
            // In mode 1 a message stays until messageTimer, drawn as text if set, otherwise as a
            // sprite.
            if (this.game.messageText != null) {
                // The text wraps within 16 px less than the screen width, centred a quarter of the
                // way down plus 10 px.
                this.game.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.game.bodyFont.drawWrapped(this.game.messageText, 0, this.game.messageText.length(), GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 2) + 10, 1, 0, -1, -1);
            } else if (this.game.messageSprite != -1) {
                this.game.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Sprite placed at fixed offsets of 68 and 20 px from the screen centre, not by
                // its real size.
                this.game.drawSprite(this.game.messageSprite, (GameCanvas.screenWidth >> 1) - 68, (GameCanvas.screenHeight >> 1) - 20);
            } else {
                // With neither text nor sprite, messageTimer is set just behind gameTime. The
                // next frame then takes the clearMessage branch, provided that value is still
                // positive.
                this.game.messageTimer = this.game.gameTime - 1;
            }
        } else if (this.game.messageTimer > 0) {
            // The message is cleared here only after the countdown, because during the countdown
            // the first branch of this chain is taken.
            this.game.clearMessage();
        }

        // Debug readout of the player position when bit value 2 of cheatFlags is set. Each
        // coordinate is shifted right by 8, i.e. divided by 256 and rounded toward negative
        // infinity.
        if ((this.game.cheatFlags & 2) != 0) {
            this.game.scratchText = new StringBuffer().append("").append(this.game.cars[0].x >> 8).toString();
            this.game.bodyFont.drawString(this.game.scratchText, 0, this.game.scratchText.length(), GameCanvas.screenWidth - 68, GameCanvas.screenHeight - 68, 0);
            this.game.scratchText = new StringBuffer().append("").append(this.game.cars[0].y >> 8).toString();
            this.game.bodyFont.drawString(this.game.scratchText, 0, this.game.scratchText.length(), GameCanvas.screenWidth - 68, GameCanvas.screenHeight - 58, 0);
            this.game.scratchText = new StringBuffer().append("").append(this.game.cars[0].z >> 8).toString();
            this.game.bodyFont.drawString(this.game.scratchText, 0, this.game.scratchText.length(), GameCanvas.screenWidth - 68, GameCanvas.screenHeight - 48, 0);
        }
    }

    private void drawMiniMap(int spriteId) { // minimap with racers and checkpoint
        // Larger map sprites get smaller shifts, so world coordinates map to more pixels. For
        // example, 256 gives shift 11, so x 204800 becomes 100 px. Widths other than 512, 256 and
        // 128 use 13.
        int mapSize = this.game.getSpriteWidth(spriteId);
        int shift;
        if (mapSize == 512) {
            shift = 10;
        } else if (mapSize == 256) {
            shift = 11;
        } else if (mapSize == 128) {
            shift = 12;
        } else {
            shift = 13;
        }

        // Negating the player's scaled position scrolls the map so the player sits at the viewport
        // centre. The player's dot then works out to exactly centerX and centerY.
        int offsetX = -(this.game.cars[0].x >> shift);
        int offsetY = -(this.game.cars[0].y >> shift);
        // A 40x50 viewport in the lower right, 15 px from the right edge and 30 px from the
        // bottom.
        int left = GameCanvas.screenWidth - 15 - 40;
        int top = GameCanvas.screenHeight - 30 - 50;
        int centerX = left + 20;
        int centerY = top + 25;
        int mapX = centerX - (mapSize >> 1) + offsetX;
        int mapY = centerY - (mapSize >> 1) + offsetY;
        // The clip keeps the large map sprite within the viewport. It is still set when this
        // method returns.
        this.game.setClipRect(left, top, 40, 50);
        this.game.drawSprite(spriteId, mapX, mapY);

        // The 11 matches the number of entries read from allCars. Retired, hidden and wrecked
        // racers get no dot.
        for (int racer = 0; racer < 11; racer++) {
            if (!this.game.allCars[racer].retired && !this.game.allCars[racer].hidden && !this.game.allCars[racer].wrecked) {
                int dotX = mapX + (mapSize >> 1) + (this.game.allCars[racer].x >> shift);
                int dotY = mapY + (mapSize >> 1) + (this.game.allCars[racer].y >> shift);
                // Dots outside the view are clamped to its edges, so distant racers stay visible
                // at the border. Because of the -1, a dot stays inside the 40x50 clip.
                if (dotX < left) {
                    dotX = left;
                }

                if (dotX > left + 40 - 1) {
                    dotX = left + 40 - 1;
                }

                if (dotY < top) {
                    dotY = top;
                }

                if (dotY > top + 50 - 1) {
                    dotY = top + 50 - 1;
                }

                // Sprite 158 for the player, 154 for everyone else.
                if (this.game.allCars[racer].isPlayer) {
                    this.drawCentered(dotX, dotY, 158);
                } else {
                    this.drawCentered(dotX, dotY, 154);
                }
            }
        }

        // The checkpoint marker shows only while checkpoints remain, and it is clamped to the
        // viewport the same way as the dots.
        if (this.game.checkpointsPassed < this.game.checkpointCount) {
            int markX = mapX + (mapSize >> 1) + (this.game.markerX >> shift);
            int markY = mapY + (mapSize >> 1) + (this.game.markerY >> shift);
            if (markX < left) {
                markX = left;
            }

            if (markX > left + 40 - 1) {
                markX = left + 40 - 1;
            }

            if (markY < top) {
                markY = top;
            }

            if (markY > top + 50 - 1) {
                markY = top + 50 - 1;
            }

            this.drawCentered(markX, markY, 150);
        }
    }

    private void drawCentered(int centerX, int centerY, int spriteId) { // draw sprite centered on position
        // Half sizes are taken with a shift, so an odd size puts the sprite half a pixel up or to
        // the left of true centre.
        int left = centerX - (this.game.getSpriteWidth(spriteId) >> 1);
        int top = centerY - (this.game.getSpriteHeight(spriteId) >> 1);
        this.game.drawSprite(spriteId, left, top);
    }

    private void drawRating(int first, int second, int third) {
        // Three sprites in a row at y 33, starting at x 4 with 2 px gaps. For example, widths of
        // 10 each give x 4, 16 and 28.
        this.game.drawSprite(first, 4, 33);
        int x = 4 + (this.game.getSpriteWidth(first) + 2);
        this.game.drawSprite(second, x, 33);
        x += this.game.getSpriteWidth(second) + 2;
        this.game.drawSprite(third, x, 33);
    }

    private void drawLapCounter(int x, int y) { // current lap / last lap
        // lapCount is zero-based, so it is shown plus one at x 46, and the total follows right
        // after the measured width. For example, lapCount 0 with lastLap 2 gives "1/3".
        this.game.scratchText = "";
        this.game.scratchText = new StringBuffer()
                .append(this.game.scratchText)
                .append((this.game.cars[0].lapCount + 1))
                .toString();
        this.game.bodyFont.drawString(this.game.scratchText, 0, this.game.scratchText.length(), 46, y, 0);
        int width = this.game.bodyFont.stringWidth(this.game.scratchText, 0, this.game.scratchText.length());
        this.game.scratchText = "";
        this.game.scratchText = new StringBuffer()
                .append(this.game.scratchText)
                .append("/")
                .toString();
        // Short races always show "/2", whatever lastLap holds.
        if (this.game.config.isShortRace()) {
            this.game.scratchText = new StringBuffer()
                    .append(this.game.scratchText)
                    .append(2)
                    .toString();
        } else {
            this.game.scratchText = new StringBuffer()
                    .append(this.game.scratchText)
                    .append(this.game.config.lastLap + 1)
                    .toString();
        }

        this.game.bodyFont.drawString(this.game.scratchText, 0, this.game.scratchText.length(), width + 46, y, 0);
    }

    private void drawScorePopups() { // combo score and rising score popups
        // Combo text is anchored at the centre, a quarter of the height up from the bottom less 14
        // px. Popups drift from there toward the bottom centre, so deltaX is always 0 and only y
        // changes.
        int baseX = GameCanvas.screenWidth >> 1;
        int baseY = GameCanvas.screenHeight - (GameCanvas.screenHeight >> 2) - 14;
        int targetX = GameCanvas.screenWidth >> 1;
        int targetY = GameCanvas.screenHeight;
        int deltaX = targetX - baseX;
        int deltaY = targetY - baseY;
        // A new score is logged once: comboScore and the current time overwrite the oldest slot,
        // and newScore is cleared. That frame shows no combo text.
        if (this.game.cars[0].newScore != 0L) {
            this.valueLog[this.logIndex] = this.game.cars[0].comboScore;
            this.tickLog[this.logIndex] = this.game.gameTime;
            this.logIndex = (this.logIndex + 1) % 5;
            this.game.cars[0].newScore = 0L;
        } else if (this.game.cars[0].comboStartTime != 0L) {
            this.game.scratchText = "";
            this.game.scratchText = new StringBuffer()
                    .append(this.game.scratchText)
                    .append("x")
                    .toString();
            this.game.scratchText = new StringBuffer()
                    .append(this.game.scratchText)
                    .append(this.game.cars[0].comboMultiplier)
                    .toString();
            this.game.bodyFont.drawString(this.game.scratchText, 0, this.game.scratchText.length(), baseX, baseY - this.game.bodyFont.getHeight(), 1);
            this.game.scratchText = "";
            this.game.scratchText = new StringBuffer()
                    .append(this.game.scratchText)
                    .append(this.game.cars[0].comboScore * 6553L >> 16)
                    .toString();
            this.game.bodyFont.drawString(this.game.scratchText, 0, this.game.scratchText.length(), baseX, baseY, 1);
        } else if (this.game.cars[0].bonusShownTime != 0L) {
            this.game.scratchText = "";
            this.game.scratchText = new StringBuffer()
                    .append(this.game.scratchText)
                    .append("x")
                    .toString();
            this.game.scratchText = new StringBuffer()
                    .append(this.game.scratchText)
                    .append(this.game.cars[0].comboMultiplier)
                    .toString();
            this.game.bodyFont.drawString(this.game.scratchText, 0, this.game.scratchText.length(), baseX, baseY - this.game.bodyFont.getHeight(), 1);
            this.game.scratchText = "";
            this.game.scratchText = new StringBuffer()
                    .append(this.game.scratchText)
                    .append("+")
                    .toString();
            this.game.scratchText = new StringBuffer()
                    .append(this.game.scratchText)
                    .append(this.game.cars[0].comboScore * 6553L >> 16)
                    .toString();
            this.game.bodyFont.drawString(this.game.scratchText, 0, this.game.scratchText.length(), baseX, baseY, 1);
        }

        for (int slot = 0; slot < 5; slot++) {
            if (this.valueLog[slot] != 0L) {
                // Age is measured in gameTime units from when the slot was written. At 1500 or
                // more the slot is emptied.
                int age = this.game.gameTime - this.tickLog[slot];
                if (age < 1500) {
                    // Multiplying by 43 and shifting right by 16 moves about 1/1524 of the offset
                    // per unit of age. For example, deltaY 94 at age 750 gives 3031500 >> 16 = 46
                    // px down, so a popup has nearly reached its target by 1500.
                    int popupX = baseX + (deltaX * age * 43 >> 16);
                    int popupY = baseY + (deltaY * age * 43 >> 16);
                    this.game.scratchText = "";
                    this.game.scratchText = new StringBuffer()
                            .append(this.game.scratchText)
                            .append("+")
                            .toString();
                    this.game.scratchText = new StringBuffer()
                            .append(this.game.scratchText)
                            .append(this.valueLog[slot])
                            .toString();
                    this.game.bodyFont.drawString(this.game.scratchText, 0, this.game.scratchText.length(), popupX, popupY, 1);
                } else {
                    this.valueLog[slot] = 0L;
                }
            }
        }
    }

    /**
     * Counting down shows timeLimit minus elapsed, or the full limit during the countdown.
     * Counting up shows elapsed time, which is negative during the countdown. formatTime fills
     * game.scratchText.
     */
    private void drawTimer(boolean countdown, int fontType, int x, int y, int anchor) {
        int time;
        // Counting down before the race starts shows the whole limit. After the limit has passed,
        // the value goes negative.
        if (countdown) {
            if (this.game.gameTime > 4000) {
                time = this.game.config.timeLimit - (this.game.gameTime - 4000);
            } else {
                time = this.game.config.timeLimit;
            }
        } else {
            // Elapsed time. For example, gameTime 10000 shows 6000.
            time = this.game.gameTime - 4000;
        }

        this.game.formatTime(time);
        // Font type selects timerFont (0), bodyFont (1), fontLarge (3) or titleFont (anything
        // else).
        switch (fontType) {
            case 0:
                // Anchor bit 2 is handled here: x moves left by the template width and the bit is
                // cleared, so the text is right-aligned to a fixed width that does not shift as
                // the digits change.
                if ((anchor & 2) != 0) {
                    x -= this.game.timerFont.stringWidth("00:00.00", 0, "00:00.00".length());
                    anchor ^= 2;
                }

                this.game.timerFont.drawString(this.game.scratchText, 0, this.game.scratchText.length(), x, y, anchor);
                break;
            case 1:
                if ((anchor & 2) != 0) {
                    x -= this.game.bodyFont.stringWidth("00:00.00", 0, "00:00.00".length());
                    anchor ^= 2;
                }

                this.game.bodyFont.drawString(this.game.scratchText, 0, this.game.scratchText.length(), x, y, anchor);
                break;
            case 3:
                // fontLarge ignores the caller's anchor. A non-negative time starts half a
                // template width left of x with anchor 4, and a negative time is drawn at x with
                // anchor 5.
                if (time >= 0) {
                    int width = this.game.fontLarge.stringWidth("00:00.00", 0, "00:00.00".length());
                    this.game.fontLarge.drawString(this.game.scratchText, 0, this.game.scratchText.length(), x - (width >> 1), y, 4);
                } else {
                    this.game.fontLarge.drawString(this.game.scratchText, 0, this.game.scratchText.length(), x, y, 5);
                }
                break;
            default:
                if ((anchor & 2) != 0) {
                    x -= this.game.titleFont.stringWidth("00:00.00", 0, "00:00.00".length());
                    anchor ^= 2;
                }

                this.game.titleFont.drawString(this.game.scratchText, 0, this.game.scratchText.length(), x, y, anchor);
        }
    }

    private void drawProgressBar() {
        // The bar's usable height leaves 9 px margins at both ends of sprite 184.
        int trackHeight = this.game.getSpriteHeight(184) - 9 - 9;
        int barX = GameCanvas.screenWidth - this.game.getSpriteWidth(184);
        // The bar is centred vertically between the 29 px top strip and the 14 px footer, and
        // placed against the right screen edge.
        int barY = 29 + ((GameCanvas.screenHeight - 29 - 14 - trackHeight) >> 1);
        int bottom = barY + trackHeight + 9 + 9;
        this.game.drawSprite(184, barX, barY);

        for (int racer = 0; racer < 11; racer++) {
            if (!this.game.allCars[racer].retired && !this.game.allCars[racer].hidden && this.game.allCars[racer].leader == null) {
                // Progress is a fraction of progressSteps - 1 measured up from the bottom margin.
                // For example, trackHeight 100 and progress 5 of 11 steps give 50 px, so markerY =
                // bottom - 59. Progress 0 lands on the track bottom and progressSteps - 1 on its
                // top.
                int markerY = bottom - (int) ((float) this.game.allCars[racer].progress / (float) (this.game.allCars[racer].progressSteps - 1) * (float) trackHeight) - 9;
                int markerX;
                // The player, and team-0 racers in modes 2 and 4, get sprite 208 on the left of
                // the bar. Others go on the right as wrecked, leader or plain markers. Racers with
                // leader set are skipped.
                if (!this.game.allCars[racer].isPlayer && (this.game.config.raceType != 2 || this.game.allCars[racer].team != 0) && (this.game.config.raceType != 4 || this.game.allCars[racer].team != 0)) {
                    if (this.game.allCars[racer].wrecked) {
                        // The wrecked marker is moved 3 px right of flush and the plain marker 3
                        // px left of flush. The leader marker sits flush with the right edge.
                        markerX = GameCanvas.screenWidth - this.game.getSpriteWidth(204) + 3;
                        this.game.drawSprite(204, markerX, markerY - (this.game.getSpriteHeight(204) >> 1));
                    } else if (this.game.allCars[racer].isLeader) {
                        markerX = GameCanvas.screenWidth - this.game.getSpriteWidth(216);
                        this.game.drawSprite(216, markerX, markerY - (this.game.getSpriteHeight(216) >> 1));
                    } else {
                        markerX = GameCanvas.screenWidth - this.game.getSpriteWidth(212) - 3;
                        this.game.drawSprite(212, markerX, markerY - (this.game.getSpriteHeight(212) >> 1));
                    }
                } else {
                    // Left-side markers overlap the bar by 3 px.
                    markerX = barX + 3 - this.game.getSpriteWidth(208);
                    this.game.drawSprite(208, markerX, markerY - (this.game.getSpriteHeight(208) >> 1));
                }
            }
        }
    }

    private void drawGearShifter() {
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        // The knob is centred on a corner or mid-edge point of gate sprite 228, which sits centred
        // 4 px above the footer.
        int gateHeight = this.game.getSpriteHeight(228);
        int gateX = (width >> 1) - (this.game.getSpriteWidth(228) >> 1);
        int gateY = height - 14 - 4 - gateHeight;
        int knobHalf = this.game.getSpriteWidth(232) >> 1;
        int centerX = GameCanvas.screenWidth >> 1;
        int gateHalf = this.game.getSpriteWidth(228) >> 1;
        this.game.drawSprite(228, gateX, gateY);
        int knobX = 0;
        int knobY = 0;
        // Even values of leftBaseCount put the knob on the top edge of the gate and odd values on
        // the bottom. Values outside 0..5 leave knobY at 0.
        switch (this.game.leftBaseCount) {
            case 0:
            case 2:
            case 4:
                knobY = gateY - knobHalf;
                break;
            case 1:
            case 3:
            case 5:
                knobY = gateY + gateHeight - knobHalf;
                break;
            default:
                break;
        }

        // Pairs pick the column: 0-1 left edge, 2-3 centre, 4-5 right edge. For example, 3 gives
        // bottom centre. Values outside 0..5 leave knobX at 0.
        switch (this.game.leftBaseCount) {
            case 0:
            case 1:
                knobX = centerX - gateHalf - knobHalf;
                break;
            case 2:
            case 3:
                knobX = centerX - knobHalf;
                break;
            case 4:
            case 5:
                knobX = centerX + gateHalf - knobHalf;
                break;
            default:
                break;
        }

        this.game.drawSprite(232, knobX, knobY);
    }

    /**
     * The needle is two filled arcs on the top half of an ellipse twice the dial height. A black
     * 7-degree span (-3..+4 around gaugeAngle - gaugeJitter) is drawn first, then a coloured
     * 3-degree span (-1..+2) over it. Angles are mirrored as 180 minus the value and clamped to
     * 0..180.
     */
    private void drawTachometer() {
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        int dialWidth = this.game.getSpriteWidth(236);
        int dialHeight = this.game.getSpriteHeight(236);
        int dialX = (width >> 1) - (dialWidth >> 1);
        int dialY = height - 14 - 4 - dialHeight;
        this.game.drawSprite(236, dialX, dialY);
        // For example, gaugeAngle 90 with jitter 0 gives start 93 and end 86. Higher gauge angles
        // therefore sweep from the left toward the right of the dial.
        int startAngle = 180 - (this.game.gaugeAngle - this.game.gaugeJitter - 3);
        int endAngle = 180 - (this.game.gaugeAngle - this.game.gaugeJitter + 4);
        if (startAngle < 0) {
            startAngle = 0;
        }

        if (startAngle > 180) {
            startAngle = 180;
        }

        if (endAngle < 0) {
            endAngle = 0;
        }

        if (endAngle > 180) {
            endAngle = 180;
        }

        int red;
        int green;
        int blue;
        // Bands are quarters of the gear's rpm range, and a value equal to a threshold falls into
        // the lower band. For example, min 1000 and max 5000: above 5000 red, above 4000 green,
        // above 3000 light green, above 2000 yellow, below 1000 red, otherwise orange. Dividing by
        // 4 before multiplying can set the top threshold slightly below max.
        if (this.game.cars[0].rpm > this.game.cars[0].gearMinRpm[this.game.leftBaseCount] + (this.game.cars[0].gearMaxRpm[this.game.leftBaseCount] - this.game.cars[0].gearMinRpm[this.game.leftBaseCount]) / 4 * 4) {
            red = 255;
            green = 0;
            blue = 0;
        } else if (this.game.cars[0].rpm > this.game.cars[0].gearMinRpm[this.game.leftBaseCount] + (this.game.cars[0].gearMaxRpm[this.game.leftBaseCount] - this.game.cars[0].gearMinRpm[this.game.leftBaseCount]) / 4 * 3) {
            red = 0;
            green = 255;
            blue = 0;
        } else if (this.game.cars[0].rpm > this.game.cars[0].gearMinRpm[this.game.leftBaseCount] + (this.game.cars[0].gearMaxRpm[this.game.leftBaseCount] - this.game.cars[0].gearMinRpm[this.game.leftBaseCount]) / 4 * 2) {
            red = 192;
            green = 255;
            blue = 128;
        } else if (this.game.cars[0].rpm > this.game.cars[0].gearMinRpm[this.game.leftBaseCount] + (this.game.cars[0].gearMaxRpm[this.game.leftBaseCount] - this.game.cars[0].gearMinRpm[this.game.leftBaseCount]) / 4) {
            red = 255;
            green = 255;
            blue = 0;
        } else if (this.game.cars[0].rpm < this.game.cars[0].gearMinRpm[this.game.leftBaseCount]) {
            red = 255;
            green = 0;
            blue = 0;
        } else {
            red = 255;
            green = 128;
            blue = 0;
        }

        // When leftBaseCount is 4 or more, the needle is white whatever the rpm.
        if (this.game.leftBaseCount >= 4) {
            red = 255;
            green = 255;
            blue = 255;
        }

        // The ellipse is twice the dial height, so its upper half fills the dial sprite. Colour 0
        // draws the wider dark span under the coloured one.
        this.game.fillArc(dialX, dialY, dialWidth, dialHeight << 1, startAngle, endAngle, 0);
        startAngle = 180 - (this.game.gaugeAngle - this.game.gaugeJitter - 1);
        endAngle = 180 - (this.game.gaugeAngle - this.game.gaugeJitter + 2);
        if (startAngle < 0) {
            startAngle = 0;
        }

        if (startAngle > 180) {
            startAngle = 180;
        }

        if (endAngle < 0) {
            endAngle = 0;
        }

        if (endAngle > 180) {
            endAngle = 180;
        }

        // The narrower span is drawn last, in the band colour packed as 0xRRGGBB, so a dark edge
        // shows on both sides of it.
        this.game.fillArc(dialX, dialY, dialWidth, dialHeight << 1, startAngle, endAngle, red << 16 | green << 8 | blue);
    }
}
