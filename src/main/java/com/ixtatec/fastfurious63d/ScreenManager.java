package com.ixtatec.fastfurious63d;

/**
 * Follows the kind of screen the game state shows: mode 0 for the menus, 1 for a race.
 * refresh() has the new race screen drawn at once.
 */
final class ScreenManager {

    private final GameCanvas game;
    int mode;

    ScreenManager(GameCanvas game) {
        this.game = game;
    }

    final void setMode(int mode) {
        this.mode = mode;
    }

    final void refresh() {
        if (mode == 1) {
            game.repaint();
        }
    }
}
