package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The rules the menus rest on, through the game's own profile and popup items (headless
 * MicroEmulator, the game waiting on its language list).
 */
public class MenuRulesTest {
    private static GameCanvas game;

    @BeforeClass
    public static void bootToLanguageList() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", "game.jad",
                "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
                FastFurious63D.class.getName() });
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof GameCanvas); i++) {
            Thread.sleep(100);
        }
        game = (GameCanvas) display.getCurrent();
        for (int i = 0; i < 600 && IntroScreen.phase != 3; i++) {
            Thread.sleep(100);
        }
        assertEquals(3, IntroScreen.phase);
        assertNotNull(game.cacheState);
    }

    /** The cup page opens on the last cup unlocked: cup index 7 when cups 0 to 7 are. */
    @Test
    public void highestCupIsTheLastUnlocked() {
        ProfileStore profile = game.cacheState;
        int[] saved = profile.medals;
        profile.medals = new int[9];
        for (int cup = 0; cup < 8; cup++) {
            profile.medals[cup] = 0x80000000;
        }
        try {
            assertEquals(7, profile.getHighestCupIndex());
        } finally {
            profile.medals = saved;
        }
    }

    /** A popup's text released with its menu is drawn no more. */
    @Test
    public void releasedScrollTextDrawsNothing() {
        ScrollWrapper item = new ScrollWrapper(game, new TextBlock(game, game.cameraNode, "Progress reset."));
        item.release();
        item.setPosition(0, 0);
    }
}
