/*
 * Holds a message and a done flag set by a background task, and passes each change to at most one
 * MenuListener. A listener attached later gets the current message and, if done, onItem at once,
 * so it misses nothing set before it was attached. Leaving the item through continueItem or
 * switchToResult detaches the listener first.
 */
package com.prinono.menu;

import com.resources.Strings;

/**
 * ResultItem represents a result from a task run in the background.
 * 
 */
public abstract class ResultItem extends MenuItem {
    /**
     * Returns the notice listener label.
     * 
     * @return the notice listener label
     */
    public static String getLabel() {
        return Strings.get().getText(17);
    }

    private volatile String message;

    private volatile boolean done;

    private MenuItem nextItem;

    private MenuItem result;

    private volatile MenuListener listener;

    ResultItem(final MenuManager manager) {
        super(2, manager);
    }

    synchronized void setMessage(final String message) {
        this.message = message;

        if (listener != null) {
            listener.onText(message);
        }
    }

    /**
     * onItem fires only when done becomes true; setting it false notifies nothing.
     */
    final synchronized void setDone(final boolean done) {
        this.done = done;

        if (listener != null && done) {
            listener.onItem(this);
        }
    }

    public final boolean hasNext() {
        if (nextItem != null) {
            return true;
        } else {
            return false;
        }
    }

    final void setNext(final MenuItem nextItem) {
        this.nextItem = nextItem;
    }

    public final synchronized MenuItem continueItem() {
        if (hasNext()) {
            setListener(null);
            return getManager().switchTo(this, nextItem);
        } else {
            throw new IllegalStateException();
        }
    }

    final void setResult(final MenuItem result) {
        this.result = result;
    }

    /**
     * Throws IllegalStateException until setDone(true) has been called.
     */
    public final MenuItem switchToResult() {
        if (this.done) {
            setListener(null);
            return getManager().switchTo(this, result);
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Synchronized with setMessage and setDone, so the replay cannot interleave with an update.
     */
    public final synchronized void setListener(
            final MenuListener itemListener) {
        this.listener = itemListener;

        if (null != itemListener) {
            itemListener.onText(message);

            if (done) {
                itemListener.onItem(this);
            }
        }
    }
}
