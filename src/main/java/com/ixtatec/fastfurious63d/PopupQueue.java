package com.ixtatec.fastfurious63d;

import java.util.Vector;

/**
 * The popups waiting to be shown, one at a time. The head popup slides in, takes every key until
 * it is closed, slides out and is released; then the next one starts. While paused nothing moves,
 * draws or takes keys.
 */
final class PopupQueue {

    private Vector popups;
    private boolean paused;

    public PopupQueue(GameCanvas game) {
        popups = new Vector();
    }

    final void init() {
        popups.removeAllElements();
        paused = false;
    }

    /**
     * position -1 appends; 0 puts the popup in front of all others.
     */
    final void enqueue(Menu menu, int position) {
        if (position < 0 || position > popups.size()) {
            popups.addElement(menu);
        } else {
            popups.insertElementAt(menu, position);
        }
    }

    final boolean isActive() {
        return !paused && !popups.isEmpty();
    }

    /**
     * Returns the key for the screens: 0 while a popup is up, which eats it.
     */
    final int update(int key) {
        if (!isActive()) {
            return key;
        }
        return ((Menu) popups.elementAt(0)).handleKey(key);
    }

    /**
     * Drops the head popup once it has slid away and starts the one after it.
     */
    final void update() {
        if (popups.isEmpty()) {
            return;
        }
        Menu head = (Menu) popups.elementAt(0);
        if (head.state == 0) {
            popups.removeElementAt(0);
            head.release();
            if (popups.isEmpty()) {
                return;
            }
            head = (Menu) popups.elementAt(0);
        }
        if (head.state == -1) {
            head.setState(1);
        }
    }

    final void dispatch(int ticks) {
        if (paused) {
            return;
        }
        update();
        if (!popups.isEmpty()) {
            ((Menu) popups.elementAt(0)).update(ticks);
        }
    }

    /**
     * Draws the head popup over the finished frame.
     */
    final void draw() {
        if (isActive()) {
            Menu head = (Menu) popups.elementAt(0);
            if (head.state != -1) {
                head.draw();
            }
        }
    }

    final void pause() {
        paused = true;
    }

    final void resume() {
        paused = false;
    }

    /**
     * Moves the head popup to state (0 ends it) and goes on to the next.
     */
    final void advance(int state) {
        resetCurrent(state);
        update();
    }

    /**
     * Puts the head popup in state; -1 shows it again from the start.
     */
    final void resetCurrent(int state) {
        if (!popups.isEmpty()) {
            ((Menu) popups.elementAt(0)).setState(state);
        }
    }

    final void release() {
        for (int i = 0; i < popups.size(); i++) {
            ((Menu) popups.elementAt(i)).release();
        }
        popups.removeAllElements();
    }
}
