/*
 * Draws one step of an intro and language-choice sequence, choosing what to paint from the static
 * phase counter. draw does nothing unless stateTimer lies strictly between 0 and 3000. When it
 * runs, it clears the screen to white and then paints, depending on phase, a centred sprite, a
 * language list with a highlighted row, a wrapped text page with footer and captions, or the game
 * screen. draw itself only advances phase from 0 to 1, and from 6 or -99 by one, which also ends
 * drawing by pushing stateTimer past the limit.
 */
package com.ixtatec.fastfurious63d;

final class IntroScreen {
   
    /**
     * Static, so every instance shares it; each new IntroScreen resets it to 0.
     */
    public static int phase;
    GameCanvas game;
    int stateTimer;
    int lastChoice; 
    boolean ready;
    /**
     * Row of the language list drawn highlighted in phase 3.
     */
    int selectedIndex;
    boolean confirmed;
    int waitTime;
    
    public IntroScreen(GameCanvas game) {
        this.game = game;
        
        phase = 0;
        ready = false;
    }

final void draw() {
        LanguageText text = game.gameText;
        
        if (stateTimer >= 3000 || stateTimer <= 0) {
                return;
        }
        
        // clear the screen
        game.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        game.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0xffffff);
        
        switch (phase) {
        case -99: // ----- fallthrough -----
        case 6: {
                // Phases 6 and -99 draw only the white clear. They then set the timer to 3001 so
                // later calls return at once, and step phase on, for example 6 to 7.
                stateTimer = 3001;
                ++phase;
                break;
        }
        
        case 0: // ----- fallthrough -----
        case 1: {
                // The subtraction binds before the shift, so this centres the sprite: a screen
                // width of 240 and a sprite width of 100 give x 70.
                game.drawSprite(512, GameCanvas.screenWidth - game.getSpriteWidth(512) >> 1, GameCanvas.screenHeight - game.getSpriteHeight(512) >> 1);
                // Phase 0 shows the same logo as phase 1 and moves to 1 after its first frame.
                if (phase == 0) {
                        ++phase;
                }
                break;
        }
        case 2: {
                game.drawSprite(512, GameCanvas.screenWidth - game.getSpriteWidth(512) >> 1, GameCanvas.screenHeight - game.getSpriteHeight(512) >> 1);
                break;
        }
        case 3: {
                game.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
                int centerX = GameCanvas.screenWidth >> 1;
                int rowY = 17;
                // Highlight rows are 34 pixels tall starting at y 13, matching text rows that
                // start at 17 and step by 34. selectedIndex 2 therefore puts the bar at y 81
                // behind text drawn at y 85.
                game.fillRect(4, 13 + 34*selectedIndex, GameCanvas.screenWidth - 4, 34, 0x80a08c);
                
                for (int i = 0; i < game.gameText.langCount; i++) {
                        game.bodyFont.drawString(game.gameText.langEntries[i].name, 0, game.gameText.langEntries[i].name.length(), centerX, rowY, 1);
                        rowY += 34;
                }
                if (!GameCanvas.landscapeMode) {
                        // Sprite 340 goes in the bottom-left corner, or the bottom-right corner in
                        // landscape mode.
                        game.drawSprite(340, 0, GameCanvas.screenHeight - game.getSpriteHeight(340));
                } else {
                        game.drawSprite(340, GameCanvas.screenWidth - game.getSpriteWidth(340), GameCanvas.screenHeight - game.getSpriteHeight(340));
                }
                break;
        }
        case 4: {
                // Settings are saved once each time showWelcome is set, because the flag is cleared
                // first.
                if (game.showWelcome) {
                        game.showWelcome = false;
                        game.saveSettings();
                }
                game.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
                game.bodyFont.drawWrapped(text.strings[75], 0, text.strings[75].length(), GameCanvas.screenWidth - 16, 
                GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 3, 1, 0, -1, -1);
                game.gameText.drawFooter();
                game.gameText.drawCaption(0, 0);
                break;
        }
        case 5: {
                // clear the screen
                game.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
                // Phase 5 uses a narrower wrap and half the screen height, and it empties
                // scratchText on every drawn frame.
                game.bodyFont.drawWrapped(text.strings[0], 0, text.strings[0].length(), GameCanvas.screenWidth - 24, 
                GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 1, 0, -1, -1);
                game.scratchText = "";
                game.gameText.drawFooter();
                game.gameText.drawCaption(0, 0);
                game.gameText.drawCaption(1, 1);
                break;
        }
        case 7: {
                game.renderScreen();
                break;
        }
        case 8: {
                // Phases 8 and 9 differ only in the sprite. Both centre string 67, wrapped to
                // screenWidth - 16, at three quarters of the screen height.
                game.drawSprite(518, GameCanvas.screenWidth - game.getSpriteWidth(518) >> 1, GameCanvas.screenHeight - game.getSpriteHeight(518) >> 1);
                game.bodyFont.drawWrapped(text.strings[67], 0, text.strings[67].length(), GameCanvas.screenWidth - 16, 
                GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - (GameCanvas.screenHeight >> 2), 1, 0, -1, -1);
                break;
        }
        case 9: {
                game.drawSprite(522, GameCanvas.screenWidth - game.getSpriteWidth(522) >> 1, GameCanvas.screenHeight - game.getSpriteHeight(522) >> 1);
                game.bodyFont.drawWrapped(text.strings[67], 0, text.strings[67].length(), GameCanvas.screenWidth - 16, 
                GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - (GameCanvas.screenHeight >> 2), 1, 0, -1, -1);
                break;
        }
        default:
                break;
        }
}
}
