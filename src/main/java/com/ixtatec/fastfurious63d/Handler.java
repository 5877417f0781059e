package com.ixtatec.fastfurious63d;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The game's sound players (MMAPI). Sound id n is the MIDI resource /n.mid, made into a Player
 * on first use and kept in one of three slots. GameCanvas starts and loops them; this class
 * finds, makes, stops, pauses (on hide) and restarts them. Where the phone cannot make a MIDI
 * player, disabled is set and the game runs silent.
 */
final class Handler implements PlayerListener {

    /**
     * One cached player. state: 0 idle or stopped, 1 started, 2 paused by pause().
     */
    static final class Slot {
        Player player;
        int id;
        int state;
    }

    GameCanvas owner;
    boolean disabled;
    int currentSound = -1;
    int soundStartTime = -1;
    Slot[] slots = new Slot[3];

    Handler(GameCanvas owner) {
        this.owner = owner;
    }

    final Player findPlayer(int id) {
        for (int i = 0; i < 3; i++) {
            if (slots[i] != null && slots[i].id == id) {
                return slots[i].player;
            }
        }
        return null;
    }

    /**
     * Returns the cached player of id, or makes one (realized and prefetched) in a free slot. A
     * missing resource gives null; a player that cannot be made disables sound.
     */
    final Player createPlayer(int id) {
        Player player = findPlayer(id);
        if (player != null || disabled) {
            return player;
        }
        InputStream in = getClass().getResourceAsStream("/" + id + ".mid");
        if (in == null) {
            return null;
        }
        try {
            player = Manager.createPlayer(in, "audio/midi");
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
        } catch (Throwable e) {
            disabled = true;
            return null;
        }
        // With every slot taken, the first one is released for the new player.
        int free = 0;
        for (int i = 2; i >= 0; i--) {
            if (slots[i] == null) {
                free = i;
            }
        }
        if (slots[free] != null) {
            releaseSlot(free);
        }
        Slot slot = new Slot();
        slot.player = player;
        slot.id = id;
        slots[free] = slot;
        return player;
    }

    private void releaseSlot(int i) {
        try {
            slots[i].player.stop();
            slots[i].player.removePlayerListener(this);
            slots[i].player.deallocate();
            slots[i].player.close();
        } catch (Throwable e) {
        }
        slots[i] = null;
    }

    private Slot slotOf(Player player) {
        for (int i = 0; i < 3; i++) {
            if (slots[i] != null && slots[i].player == player) {
                return slots[i];
            }
        }
        return null;
    }

    /**
     * Stops the player and rewinds it, so its next start plays from the beginning.
     */
    final void stopPlayer(Player player) {
        if (player == null) {
            return;
        }
        Slot slot = slotOf(player);
        if (slot != null) {
            slot.state = 0;
        }
        try {
            player.stop();
            player.setMediaTime(0);
        } catch (Throwable e) {
        }
    }

    final void stopSound(int id) {
        stopPlayer(findPlayer(id));
    }

    final void stopAll() {
        currentSound = -1;
        for (int i = 0; i < 3; i++) {
            if (slots[i] != null) {
                stopPlayer(slots[i].player);
            }
        }
    }

    /**
     * Stops the started players and marks them paused, for resume() to restart.
     */
    final void pause() {
        for (int i = 0; i < 3; i++) {
            if (slots[i] != null && slots[i].player.getState() == Player.STARTED) {
                try {
                    slots[i].player.stop();
                } catch (Throwable e) {
                }
                slots[i].state = 2;
            }
        }
    }

    /**
     * Resumes the players pause() stopped, unless sound has been switched off meanwhile.
     */
    final void resume() {
        for (int i = 0; i < 3; i++) {
            if (slots[i] != null && slots[i].state == 2) {
                slots[i].state = 0;
                if (!disabled && owner.soundEnabled) {
                    try {
                        slots[i].player.start();
                    } catch (Throwable e) {
                    }
                }
            }
        }
    }

    public void playerUpdate(Player player, String event, Object data) {
        Slot slot = slotOf(player);
        if (slot == null || slot.state == 2) {
            return;
        }
        if (PlayerListener.STARTED.equals(event)) {
            slot.state = 1;
        } else if (PlayerListener.STOPPED.equals(event) || PlayerListener.END_OF_MEDIA.equals(event)) {
            slot.state = 0;
        }
    }
}
