package com.ixtatec.fastfurious63d;

import com.ixtatec.controller.ControllerMidlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas. Its paint routine draws the menus, the loading and result screens, the
// achievement popups and the debug overlay.
public final class GameCanvas extends BaseScreen implements Runnable {

    int[] trackData;
    byte[][] chunkData = new byte[24][];
    static int screenWidth;
    static int screenHeight;
    boolean paused;
    int frameCount3;
    boolean finished3;
    boolean finished4;
    boolean finished5;
    String statusText;
    private int animFrame2;
    int level;
    boolean active3;
    boolean soundOn;
    int flags;
    int lives;
    int cameraOffset;
    private boolean inputEnabled;
    private boolean keyDown;
    BitmapFont hudLayer2;
    BitmapFont backSprites;
    BitmapFont fontLarge;
    BitmapFont activePanel;
    BitmapFont carSelectScreen;
    BitmapFont fontDebug;
    private boolean needsRedraw;
    private long startTime;
    private long currentFrameTime;
    private long frameDelay;
    LanguageText cameraRig;
    private IntroScreen effectManager;
    MenuScreen audio;
    AchievementTracker timer;
    PopupQueue overlay;
    GameCanvas owner;
    int mode;
    int gameTime;
    int distance;
    private int comboStep;
    private int frameDelay2;
    private int alertTimer;
    int distance2;
    private boolean bonusActive;
    private int bonusTicks;
    private int fadeEnd;
    byte[] soundData;
    byte[] imageData;
    byte[] musicData;
    RaceState config;
    private int fxTimer;
    int actorCount;
    ItemView[] actors;
    int boneIndex;
    private boolean bonusPaused;
    private int bonusPos;
    private int elapsedRounds;
    private int rowOffset;
    private int pendingAction;
    private int choice;
    String messageText2 = "";
    public static boolean debugMode = false;
    static Graphics graphics;
    private boolean repainting = false;
    /**
     * Fixed 320x240 off-screen image, used only while debugMode is set; its size does not follow
     * screenWidth or screenHeight.
     */
    private Image backBuffer = Image.createImage(320, 240);
    private static boolean fullScreen = false;

    /**
     * Synchronized, so one paint runs at a time on this canvas. Static graphics holds the surface
     * only while the frame is being drawn.
     */
    public final synchronized void paint(Graphics surface) {

        // A paused canvas draws nothing at all, not even the controller overlay drawn at the end.
        if (this.paused) {
            return;
        }
        Graphics original = surface;
        // In debug mode every layer is drawn into the 320x240 back buffer, and that buffer is
        // copied onto the real surface at the end.
        if (debugMode) {
            surface = backBuffer.getGraphics();
        }
        // Helper drawing calls reach the current surface through this static field. It is cleared
        // again after the frame so nothing can draw outside paint.
        graphics = surface;
        // Each paint advances one of four sprite ids (600, 596, 592, 588) and wraps back to the
        // first. This cycles the centred sprite while repainting is set.
        if (repainting) {
            int size = 600;
            switch (animFrame2) {
                case 0:
                    size = 600;
                    break;
                case 1:
                    size = 596;
                    break;
                case 2:
                    size = 592;
                    break;
                case 3:
                    size = 588;
                    break;
            }
            // Subtraction binds tighter than the shift, so this is (screen - sprite) / 2. With
            // width 240 and a 40-pixel sprite, x = 100.
            drawSprite(size, screenWidth - getSpriteWidth(size) >> 1, screenHeight - getSpriteHeight(size) >> 1);
            if (++animFrame2 >= 4) {
                animFrame2 = 0;
            }
        } else if (!this.paused && inputEnabled && this.keyDown) {
            // Any exception while drawing is swallowed. The rest of that frame is dropped, but the
            // controller overlay and debug copy below still run.
            try {
                // The lives bits choose one layer in priority order: 8192 the mode screens, then
                // 4096 the menu, then 16384 the intro.
                if ((lives & 8192) != 0) {
                    // While bonusPaused is set the mode screens are skipped, but the fps, memory
                    // and achievement overlays still draw.
                    if (!this.bonusPaused) {
                        if (this.mode == 1) {
                            this.renderScene();
                        } else if (this.mode == 4 || this.mode == 5) {
                            // fxTimer indexes the owner's actors array. It must stay within 0 to
                            // actorCount - 1, and the arrow checks below assume that range.
                            this.owner.actors[this.fxTimer].setPosition(0, 40);
                            this.owner.actors[this.fxTimer].setSize(screenWidth, (screenHeight - 40) - 15);
                            this.owner.setClipRect(0, 0, screenWidth, screenHeight);
                            LanguageText lang = this.owner.cameraRig;
                            fillArea(0, 0, screenWidth, screenHeight, 0);
                            lang.clearSoftkeys();
                            lang.setSoftkey(0, 0);
                            // The wrapped title is narrowed by both arrow sprite widths so it
                            // cannot run under them.
                            int titleWidth = (screenWidth - this.owner.getSpriteWidth(400)) - this.owner.getSpriteWidth(396);
                            this.carSelectScreen.drawWrapped(lang.strings[309], 0, lang.strings[309].length(), titleWidth, screenWidth >> 1, 0, 1, 0, -1, -1);
                            // Precedence makes this (cameraOffset >> 9) & 1. The arrows draw only
                            // while bit 9 of cameraOffset is set.
                            if ((this.owner.cameraOffset >> 9 & 1) == 1) {
                                // Each arrow shows only when there is another actor on that side.
                                if (this.fxTimer > 0) {
                                    this.owner.drawSprite(400, 0, 30);
                                }
                                if (this.fxTimer < this.actorCount - 1) {
                                    this.owner.drawSprite(396, screenWidth - this.owner.getSpriteWidth(396), 30);
                                }
                            }
                            this.owner.actors[this.fxTimer].draw();
                        } else if (this.mode == 3) {
                            GameCanvas game = this;
                            LanguageText lang = this.owner.cameraRig;
                            game.owner.activePanel.setColor(16777215);
                            game.fillArea(0, 0, screenWidth, screenHeight, 0);
                            lang.clearSoftkeys();
                            // Sub-screen 1 draws itself entirely. The branches below handle the
                            // other screen ids.
                            if (game.owner.audio.screenId == 1) {
                                game.owner.audio.drawSubScreen();
                            } else {
                                game.setClipRect(0, 0, screenWidth, screenHeight);
                                int rowY = 0;
                                // Screens 6 and 7 differ only in their heading string and share
                                // the two-row layout below.
                                if (game.owner.audio.screenId == 6) {
                                    game.backSprites.drawWrapped(lang.strings[54], 0, lang.strings[54].length(), screenWidth - 24, screenWidth >> 1, game.owner.getHeaderHeight() + 4, 1, 0, -1, -1);
                                    lang.setSoftkey(2, 1);
                                    lang.setSoftkey(0, 0);
                                    int iconHeight = game.getSpriteHeight(392);
                                    // Places two rows, each getHeaderHeight() + 4 tall, above the
                                    // icon and a 15-pixel bottom margin. With height 320, icon 20
                                    // and header 16, rowY = 320 - 15 - 20 - 20 - 20 = 245.
                                    rowY = ((((screenHeight - 15) - iconHeight) - (game.owner.getHeaderHeight() + 4)) - (game.owner.getHeaderHeight() + 4));
                                    // The selection bar sits one row pitch below rowY for each
                                    // step of pendingAction.
                                    game.drawSelectionBar(3, rowY + (game.owner.getHeaderHeight() + 4) * game.pendingAction, screenWidth - 6, game.distance);
                                    game.activePanel.drawString(lang.strings[1], 0, lang.strings[1].length(), screenWidth >> 1, (rowY + (game.owner.activePanel.getHeight() >> 1)) + 3, 5);
                                    rowY += game.owner.getHeaderHeight() + 4;
                                    game.activePanel.drawString(lang.strings[2], 0, lang.strings[2].length(), screenWidth >> 1, (rowY + (game.owner.activePanel.getHeight() >> 1)) + 3, 5);
                                } else if (game.owner.audio.screenId == 7) {
                                    game.backSprites.drawWrapped(lang.strings[53], 0, lang.strings[53].length(), screenWidth - 24, screenWidth >> 1, game.owner.getHeaderHeight() + 4, 1, 0, -1, -1);
                                    lang.setSoftkey(2, 1);
                                    lang.setSoftkey(0, 0);
                                    int iconHeight = game.getSpriteHeight(392);
                                    rowY = ((((screenHeight - 15) - iconHeight) - (game.owner.getHeaderHeight() + 4)) - (game.owner.getHeaderHeight() + 4));
                                    game.drawSelectionBar(3, rowY + (game.owner.getHeaderHeight() + 4) * game.pendingAction, screenWidth - 6, game.distance);
                                    game.activePanel.drawString(lang.strings[1], 0, lang.strings[1].length(), screenWidth >> 1, (rowY + (game.owner.activePanel.getHeight() >> 1)) + 3, 5);
                                    rowY += game.owner.getHeaderHeight() + 4;
                                    game.activePanel.drawString(lang.strings[2], 0, lang.strings[2].length(), screenWidth >> 1, (rowY + (game.owner.activePanel.getHeight() >> 1)) + 3, 5);
                                } else {
                                    // The heading is centred in half a row pitch, and the first
                                    // item starts one and a half pitches further down.
                                    rowY = (game.owner.getHeaderHeight() + 4) >> 1;
                                    if (game.choice == 0) {
                                        game.carSelectScreen.drawString(lang.strings[48], 0, lang.strings[48].length(), screenWidth >> 1, rowY + (game.owner.activePanel.getHeight() >> 1), 5);
                                    } else {
                                        game.carSelectScreen.drawString(lang.strings[11], 0, lang.strings[11].length(), screenWidth >> 1, rowY + (game.owner.activePanel.getHeight() >> 1), 5);
                                    }
                                    int rowY2 = rowY + (game.owner.getHeaderHeight() + 4) + ((game.owner.getHeaderHeight() + 4) >> 1);
                                    lang.clearSoftkeys();
                                    int index = game.pendingAction;
                                    // When fadeEnd is 2, any nonzero pendingAction highlights the
                                    // second row.
                                    if (game.fadeEnd == 2) {
                                        index = game.pendingAction != 0 ? 1 : 0;
                                    }
                                    game.drawSelectionBar(3, rowY2 + ((game.owner.getHeaderHeight() + 4) * index), screenWidth - 6, game.distance);
                                    lang.setSoftkey(2, 1);
                                    if (game.choice == 0) {
                                        game.activePanel.drawString(lang.strings[49], 0, lang.strings[49].length(), screenWidth >> 1, (rowY2 + (game.owner.activePanel.getHeight() >> 1)) + 3, 5);
                                        rowY2 += game.owner.getHeaderHeight() + 4;
                                        game.activePanel.drawString(lang.strings[52], 0, lang.strings[52].length(), screenWidth >> 1, (rowY2 + (game.owner.activePanel.getHeight() >> 1)) + 3, 5);
                                        rowY2 += game.owner.getHeaderHeight() + 4;
                                        // messageText2 is a shared scratch string that every
                                        // composed label overwrites. This one is strings[29] + " "
                                        // + strings[30] when frameCount3 is 0, otherwise
                                        // strings[31].
                                        game.owner.messageText2 = "";
                                        StringBuffer text = new StringBuffer();
                                        GameCanvas host = game.owner;
                                        host.messageText2 = text.append(host.messageText2).append(lang.strings[29]).toString();
                                        StringBuffer text1 = new StringBuffer();
                                        GameCanvas host1 = game.owner;
                                        host1.messageText2 = text1.append(host1.messageText2).append(" ").toString();
                                        if (game.frameCount3 == 0) {
                                            StringBuffer text2 = new StringBuffer();
                                            GameCanvas host2 = game.owner;
                                            host2.messageText2 = text2.append(host2.messageText2).append(lang.strings[30]).toString();
                                        } else {
                                            StringBuffer text2 = new StringBuffer();
                                            GameCanvas host2 = game.owner;
                                            host2.messageText2 = text2.append(host2.messageText2).append(lang.strings[31]).toString();
                                        }
                                        game.activePanel.drawString(game.messageText2, 0, game.messageText2.length(), screenWidth >> 1, (rowY2 + (game.owner.activePanel.getHeight() >> 1)) + 3, 5);
                                        // Left and right labels mark the row only while it is
                                        // selected and bit 9 of cameraOffset is set.
                                        if (game.pendingAction == 2 && (game.cameraOffset >> 9 & 1) == 1) {
                                            game.drawLeftLabel(10, (rowY2 + ((game.owner.getHeaderHeight() + 4) >> 1)) - 2);
                                            game.drawRightLabel(((screenWidth - 10) - 4), (rowY2 + ((game.owner.getHeaderHeight() + 4) >> 1)) - 2);
                                        }
                                        rowY2 += game.owner.getHeaderHeight() + 4;
                                        game.owner.messageText2 = "";
                                        StringBuffer text2 = new StringBuffer();
                                        GameCanvas host2 = game.owner;
                                        host2.messageText2 = text2.append(host2.messageText2).append(lang.strings[62]).toString();
                                        StringBuffer text3 = new StringBuffer();
                                        GameCanvas host3 = game.owner;
                                        host3.messageText2 = text3.append(host3.messageText2).append(" ").toString();
                                        // The value shown on this row is strings[64] when
                                        // finished4 is set, else strings[63].
                                        if (game.owner.finished4) {
                                            StringBuffer text4 = new StringBuffer();
                                            GameCanvas host4 = game.owner;
                                            host4.messageText2 = text4.append(host4.messageText2).append(lang.strings[64]).toString();
                                        } else {
                                            StringBuffer text4 = new StringBuffer();
                                            GameCanvas host4 = game.owner;
                                            host4.messageText2 = text4.append(host4.messageText2).append(lang.strings[63]).toString();
                                        }
                                        game.activePanel.drawString(game.messageText2, 0, game.messageText2.length(), screenWidth >> 1, (rowY2 + (game.owner.activePanel.getHeight() >> 1)) + 3, 5);
                                        if (game.pendingAction == 3 && (game.cameraOffset >> 9 & 1) == 1) {
                                            game.drawLeftLabel(10, (rowY2 + ((game.owner.getHeaderHeight() + 4) >> 1)) - 2);
                                            game.drawRightLabel(((screenWidth - 10) - 4), (rowY2 + ((game.owner.getHeaderHeight() + 4) >> 1)) - 2);
                                        }
                                        rowY2 += game.owner.getHeaderHeight() + 4;
                                        game.activePanel.drawString(lang.strings[11], 0, lang.strings[11].length(), screenWidth >> 1, (rowY2 + (game.owner.activePanel.getHeight() >> 1)) + 3, 5);
                                        rowY2 += game.owner.getHeaderHeight() + 4;
                                        game.activePanel.drawString(lang.strings[50], 0, lang.strings[50].length(), screenWidth >> 1, (rowY2 + (game.owner.activePanel.getHeight() >> 1)) + 3, 5);
                                        // Softkey 0 is offered only while the selection is on
                                        // neither of the two value rows.
                                        if (game.pendingAction != 2 && game.pendingAction != 3) {
                                            lang.setSoftkey(0, 0);
                                        }
                                    } else if (game.choice == 1) {
                                        game.activePanel.drawString(lang.strings[35], 0, lang.strings[35].length(), screenWidth >> 1, (rowY2 + (game.owner.activePanel.getHeight() >> 1)) + 3, 5);
                                        rowY2 += game.owner.getHeaderHeight() + 4;
                                        game.activePanel.drawString(lang.strings[37], 0, lang.strings[37].length(), screenWidth >> 1, (rowY2 + (game.owner.activePanel.getHeight() >> 1)) + 3, 5);
                                        lang.setSoftkey(0, 0);
                                    }
                                }
                                // bonusActive mirrors whether the centred sprite is drawn this
                                // frame.
                                if (game.bonusTicks != 0) {
                                    game.drawSprite(600, screenWidth - game.getSpriteWidth(600) >> 1, screenHeight - game.getSpriteHeight(600) >> 1);
                                    game.bonusActive = true;
                                } else {
                                    game.bonusActive = false;
                                }
                            }
                        } else if (this.mode == 2) {
                            GameCanvas game = this;
                            LanguageText lang = this.owner.cameraRig;
                            game.setClipRect(0, 0, screenWidth, screenHeight);
                            game.fillArea(0, 0, screenWidth, screenHeight, 0);
                            // The bar geometry scales with the screen. At 240x320: bar 192x12 at
                            // (24,288), inner fill area 187x6 at (26,291).
                            int barH = (int) ((float) screenHeight * 0.04F);
                            int barW = (int) ((float) screenWidth * 0.8F);
                            int barY = (int) (((float) screenHeight - (float) screenHeight * 0.1F));
                            int barX = (int) ((float) screenWidth * 0.1F);
                            int innerH = (int) ((float) screenHeight * 0.02F);
                            int innerW = (int) ((float) screenWidth * 0.78F);
                            int fillW = (int) ((float) screenWidth * 0.78F);
                            int innerY = barY + ((barH - innerH) >> 1);
                            int innerX = barX + ((barW - innerW) >> 1);
                            // Steps below 17 draw the progress screen, and step 16 shows a message
                            // instead of the bar. Later steps show the tip pages while bonusPos is
                            // below 3, then the result page.
                            if (game.comboStep < 17) {
                                int labelY = barY - game.owner.activePanel.getHeight();
                                if (game.comboStep == 16) {
                                    game.backSprites.drawWrapped(lang.strings[67], 0, lang.strings[67].length(), screenWidth, screenWidth >> 1, labelY, 1, 0, -1, -1);
                                } else {
                                    game.backSprites.drawString(lang.strings[46], 0, lang.strings[46].length(), screenWidth >> 1, labelY, 1);
                                    game.fillArea(barX - 1, barY - 1, barW + 2, barH + 2, 16416779);
                                    game.fillArea(barX, barY, barW, barH, 0);
                                    if (game.comboStep < 15) {
                                        // Steps 1 to 13 grow the fill in proportion to the step.
                                        // With innerW 187, step 6 fills 6 * 187 / 13 = 86. Step 14
                                        // takes the capped branch, and steps 15 and 16 are full.
                                        if (game.comboStep <= 0 || game.comboStep > 13) {
                                            if (game.comboStep > 0) {
                                                int i3;
                                                if ((i3 = fillW + game.comboStep * (innerW - fillW) / 15) > innerW) {
                                                    i3 = innerW;
                                                }
                                                game.fillArea(innerX, innerY, i3, innerH, 16416779);
                                            }
                                        } else {
                                            game.fillArea(innerX, innerY, game.comboStep * fillW / 13, innerH, 16416779);
                                        }
                                    } else {
                                        game.fillArea(innerX, innerY, innerW, innerH, 16416779);
                                    }
                                }
                                game.owner.fontLarge.drawString(lang.strings[303], 0, lang.strings[303].length(), screenWidth - 2, 10, 2);
                                // Each race type owns three consecutive strings from 171, chosen
                                // by rowOffset. Race type 2 with rowOffset 1 gives 178.
                                int textIndex = 171 + game.config.raceType * 3 + game.rowOffset;
                                int rowY = 10 + (game.carSelectScreen.getHeight() << 1);
                                game.backSprites.drawWrapped(lang.strings[textIndex], 0, lang.strings[textIndex].length(), screenWidth, screenWidth >> 1, rowY, 1, 0, -1, -1);
                            } else if (game.bonusPos < 3) {
                                lang.clearSoftkeys();
                                lang.setSoftkey(0, 0);
                                game.owner.carSelectScreen.drawString(lang.strings[307], 0, lang.strings[307].length(), screenWidth - 2, 10, 2);
                                int rowY = 48;
                                int track = game.config.trackIndex;
                                // Each track row holds groups of four entries starting at
                                // elapsedRounds: main sprite, two optional sprites (-1 skips them)
                                // and a string index.
                                int mainSprite = game.soundEvents[track][game.elapsedRounds];
                                int id = game.soundEvents[track][game.elapsedRounds + 1];
                                int useCt = game.soundEvents[track][game.elapsedRounds + 2];
                                int retry = game.soundEvents[track][game.elapsedRounds + 3];
                                game.drawSprite(mainSprite, (screenWidth >> 1) - (game.getSpriteWidth(mainSprite) >> 1), rowY);
                                rowY = 44;
                                if (id != -1) {
                                    game.drawSprite(id, (screenWidth >> 1) - (game.getSpriteWidth(id) >> 1), rowY);
                                }
                                if (useCt != -1) {
                                    game.drawSprite(useCt, (screenWidth >> 1) - (game.getSpriteWidth(useCt) >> 1), rowY);
                                }
                                rowY = 138;
                                game.backSprites.drawWrapped(lang.strings[retry], 0, lang.strings[retry].length(), screenWidth, screenWidth >> 1, rowY, 1, 0, -1, -1);
                            } else {
                                lang.clearSoftkeys();
                                lang.setSoftkey(0, 0);
                                game.owner.fontLarge.drawString(lang.strings[305], 0, lang.strings[305].length(), screenWidth >> 1, 5, 1);
                                int textIndex = 0;
                                int size = 77;
                                // Each race type picks a description string and a title pair, and
                                // a win takes the higher id of the pair. Types outside 0 to 6 keep
                                // index 0 and title 77.
                                if (game.config.raceType == 0) {
                                    textIndex = 156;
                                    size = game.config.won ? 85 : 84;
                                } else if (game.config.raceType == 1) {
                                    textIndex = 158;
                                    size = game.config.won ? 87 : 86;
                                } else if (game.config.raceType == 2) {
                                    textIndex = 160;
                                    size = game.config.won ? 83 : 82;
                                } else if (game.config.raceType == 4) {
                                    textIndex = 162;
                                    size = game.config.won ? 79 : 78;
                                } else if (game.config.raceType == 3) {
                                    textIndex = 164;
                                    size = game.config.won ? 81 : 80;
                                } else if (game.config.raceType == 5) {
                                    textIndex = 168;
                                    size = game.config.won ? 77 : 76;
                                } else if (game.config.raceType == 6) {
                                    textIndex = 166;
                                    size = game.config.won ? 89 : 88;
                                }
                                game.owner.hudLayer2.drawString(lang.strings[size], 0, lang.strings[size].length(), screenWidth >> 1, 20, 1);
                                game.owner.carSelectScreen.getHeight();
                                game.owner.fontDebug.getHeight();
                                int id = 0;
                                // The description starts a quarter of the way down the screen.
                                // drawWrapped returns the y used to place the reward line below
                                // it.
                                int retry = screenHeight >> 2;
                                int textEnd = game.hudLayer2.drawWrapped(lang.strings[textIndex], 0, lang.strings[textIndex].length(), screenWidth - 20, screenWidth >> 1, retry, 1, 0, -1, -1);

                                // The reward line is left out for race type 4 and whenever the
                                // reward is zero.
                                if (game.config.raceType != 4 && game.owner.config.reward != 0) {
                                    int rowY = textEnd + game.owner.activePanel.getHeight();
                                    game.owner.messageText2 = "";
                                    StringBuffer text = new StringBuffer();
                                    GameCanvas host = game.owner;
                                    host.messageText2 = text.append(host.messageText2).append(lang.strings[192]).toString();
                                    StringBuffer text1 = new StringBuffer();
                                    GameCanvas host1 = game.owner;
                                    host1.messageText2 = text1.append(host1.messageText2).append(game.owner.config.reward).toString();
                                    game.backSprites.drawWrapped(game.messageText2, 0, game.messageText2.length(), screenWidth, screenWidth >> 1, rowY, 1, 0, -1, -1);
                                }
                            }
                            // While frameDelay2 is positive, another repaint is requested from
                            // inside this paint.
                            if (game.frameDelay2 > 0) {
                                game.repaintNow();
                                game.bonusActive = true;
                            }
                            // A negative comboStep counts up by one per painted frame until it
                            // reaches zero.
                            if (game.comboStep < 0) {
                                game.comboStep++;
                            }
                        } else if (this.mode == 6 && this.alertTimer > 0) {
                            GameCanvas game = this;
                            game.owner.renderScene();
                            game.owner.cameraRig.clearSoftkeys();
                            game.owner.cameraRig.setSoftkey(7, 0);
                            game.owner.cameraRig.setSoftkey(94, 1);
                        }
                    }
                } else if ((lives & 4096) != 0) {
                    this.owner.audio.draw();
                } else if ((this.lives & 16384) != 0) {
                    this.owner.effectManager.draw();
                }
                // The fps overlay measures the time since the last frame that drew it.
                if (this.needsRedraw) {
                    this.currentFrameTime = System.currentTimeMillis();
                    this.frameDelay = this.currentFrameTime - this.startTime;
                    // The clamp to 1 ms keeps the division below from throwing when two frames
                    // share a millisecond or the clock steps back.
                    if (this.frameDelay <= 0L) {
                        this.frameDelay = 1L;
                    }

                    // A 40 ms gap gives 1000 / 40 = 25.
                    int fps = (int) (1000L / this.frameDelay);
                    this.owner.messageText2 = "" + fps;
                    this.backSprites.drawString(this.messageText2, 0, this.messageText2.length(), screenWidth >> 1, screenHeight, 9);
                    this.startTime = System.currentTimeMillis();
                }
                // Flag 128 shows boneIndex at three quarters of the screen width.
                if ((this.flags & 128) != 0) {
                    this.owner.messageText2 = "" + this.boneIndex;
                    this.backSprites.drawString(this.messageText2, 0, this.messageText2.length(), (screenWidth >> 1) + (screenWidth >> 2), screenHeight, 9);
                }
                // Flag 32 draws the memory overlay straight onto graphics over a black 50-pixel
                // strip. Flag 64 forces a collection first and adds "G" to the line, and
                // fullScreen adds "D".
                if ((this.flags & 32) != 0) {
                    if ((this.flags & 64) != 0) {
                        System.gc();
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, 50);
                    graphics.setColor(255, 255, 255);
                    long totalMem = Runtime.getRuntime().totalMemory();
                    long freeMem = Runtime.getRuntime().freeMemory();
                    graphics.drawString("TotalMem: " + String.valueOf(totalMem), screenWidth - 10, 10, Graphics.RIGHT | Graphics.TOP);
                    String suffix = "";
                    if (fullScreen) {
                        suffix += "D";
                    }
                    if ((this.flags & 64) != 0) {
                        suffix += "G";
                    }
                    graphics.drawString(suffix + " UsedMem: " + String.valueOf(totalMem - freeMem), screenWidth - 10, 30, Graphics.RIGHT | Graphics.TOP);
                }

                AchievementTracker tracker;
                if (this.owner.timer != null) {
                    // Achievement popups draw only when the tracker is enabled, not locked, and
                    // suspended.
                    if ((tracker = this.owner.timer).enabled && !tracker.isLocked() && tracker.suspended) {
                        int lineHeight = tracker.game.backSprites.getHeight();
                        int textX = screenWidth >> 1;
                        int rowY = screenWidth - 60;
                        LanguageText lang = tracker.game.cameraRig;
                        tracker.game.setClipRect(0, 0, screenWidth, screenHeight);
                        if (tracker.timer > 0) {
                            tracker.game.backSprites.getHeight();
                            // The popup height comes from the tracker's timer against a span of
                            // 3000 between 35 and screenHeight - 60.
                            int gauge = tracker.interpolate(tracker.pendingIndex, 35, screenHeight - 60, tracker.timer, 3000);
                            int iconWidth = tracker.game.getSpriteWidth(188);
                            int offset = tracker.game.curveValue(0, 0, 7, 7, gauge);
                            tracker.game.backSprites.drawString(lang.strings[251 + tracker.pendingIndex], 0, lang.strings[251 + tracker.pendingIndex].length(), textX + iconWidth, screenHeight - offset, 5);
                        }
                        if (tracker.cooldown > 0) {
                            // Achievement names start at string 240, and the pending ones start at
                            // 251.
                            tracker.game.backSprites.drawString(lang.strings[240 + tracker.lastIndex], 0, lang.strings[240 + tracker.lastIndex].length(), textX, rowY, 9);
                            int rowY1 = rowY + lineHeight;
                            tracker.game.messageText2 = "";
                            StringBuffer text = new StringBuffer();
                            GameCanvas host = tracker.game;
                            host.messageText2 = text.append(host.messageText2).append("+").toString();
                            StringBuffer text1 = new StringBuffer();
                            GameCanvas host1 = tracker.game;
                            host1.messageText2 = text1.append(host1.messageText2).append(tracker.lastValue).toString();
                            tracker.game.backSprites.drawString(tracker.game.messageText2, 0, tracker.game.messageText2.length(), textX, rowY1, 9);
                            rowY = rowY1 + lineHeight;
                        }
                        if (tracker.holdCounter > 0) {
                            tracker.game.backSprites.drawString(lang.strings[240 + tracker.pendingCount], 0, lang.strings[240 + tracker.pendingCount].length(), textX, rowY, 9);
                            int rowY1 = rowY + lineHeight;
                            tracker.game.messageText2 = "";
                            StringBuffer text = new StringBuffer();
                            GameCanvas host = tracker.game;
                            host.messageText2 = text.append(host.messageText2).append(tracker.lastSize).toString();
                            tracker.game.backSprites.drawString(tracker.game.messageText2, 0, tracker.game.messageText2.length(), textX, rowY1, 9);
                        }
                        // The running total appears at the top right only once gameTime reaches
                        // 4000.
                        if (tracker.suspended && tracker.game.gameTime >= 4000) {
                            tracker.game.messageText2 = "";
                            StringBuffer text = new StringBuffer();
                            GameCanvas host = tracker.game;
                            host.messageText2 = text.append(host.messageText2).append(tracker.total).toString();
                            tracker.game.backSprites.drawString(tracker.game.messageText2, 0, tracker.game.messageText2.length(), screenWidth - 4, 0, 2);
                        }
                    }
                }

                // Active overlay entries are cleared after every drawn frame.
                if (this.owner.overlay != null) {
                    this.owner.overlay.clearActive();
                }
            } catch (Exception ex) {
            }
        }
        // Cleared before the controller overlay, so helper calls cannot reach the surface after
        // this point.
        graphics = null;
        // In debug mode this lands in the back buffer and is rotated along with everything else.
        ControllerMidlet.paintOverlay(surface);
        if (debugMode) {
            // Transform 5 is TRANS_ROT90 in MIDP, so the 320x240 buffer is drawn turned a quarter
            // turn from the top-left corner.
            original.drawRegion(backBuffer, 0, 0, 320, 240, 5, 0, 0, 0);
        }
    }

}
