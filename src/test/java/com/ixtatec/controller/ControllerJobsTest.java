/*
 * Drives the controller screens end to end through the shared rig. Each test picks entries and
 * gives commands by their current texts, then waits for the screen or the game events it expects.
 * Setup starts the emulator once, and the tests run in name order against one game and one link.
 * Each test therefore starts from the link and remember setting that the previous test left, and
 * all but two call connect or disconnect first to fix that. Expected texts come from Strings
 * through t, so they follow the selected language.
 */
package com.ixtatec.controller;

import static com.ixtatec.controller.ControllerRig.*;
import static org.junit.Assert.*;

import com.gamepad.link.event.StickEvent;
import com.prinono.StoreRegistry;
import com.prinono.config.AppConfig;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The controller jobs, through ControllerMidlet and the real library on the emulated Bluetooth
 * stack, with the controller stand-in on the other end. Each test leaves the game on screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ControllerJobsTest {
    /**
     * start returns at once when the game already exists, so the emulator and the MIDlet are set
     * up only once per JVM.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        start();
    }

    @Test
    public void searchListsTheControllerAndConnects() throws Exception {
        disconnect();
        openMenu();
        choose(t(3));
        assertEquals(t(0) + ": [" + PAD + "]", await("[" + PAD + "]"));
        choose(PAD);
        await(t(11, PAD));
        await("game");
        assertTrue(ControllerMidlet.isConnected());
    }

    @Test
    public void cancelSearchReturnsToTheMenu() throws Exception {
        disconnect();
        openMenu();
        choose(t(3));
        await(t(5));
        // Cancel is given while the progress text t(5) is still up. After that, the search must
        // have stopped and the menu with Search must come back.
        command(t(17));
        await("[" + t(3) + "]");
        assertFalse(StoreRegistry.getDeviceSearch().isRunning());
        back();
    }

    @Test
    public void savedControllersAndConnectAtStart() throws Exception {
        connect();
        disconnect();
        assertTrue(openMenu().contains("[" + t(1) + "] [" + t(2) + "] [" + t(3) + "]"));
        choose(t(2));
        await("[" + PAD + "]");
        command(t(18));
        await("[" + t(3) + "]");
        back();
        // The start-up path, once per run: the saved controllers are offered first.
        ControllerMidlet.runSplash();
        assertEquals(t(0) + ": [" + PAD + "]", await("[" + PAD + "]"));
        choose(PAD);
        await("game");
        assertTrue(ControllerMidlet.isConnected());
    }

    @Test
    public void menusFollowTheLink() throws Exception {
        connect();
        for (int i = 0; i < 2; i++) {
            // The loop runs twice to check that the connected menu looks the same after a trip
            // into it and back, and that leaving it keeps the link up.
            assertEquals(t(0) + ": [" + t(4) + "] [" + t(20) + "]", openMenu());
            Thread.sleep(500);
            back();
            assertTrue("the link stays up", ControllerMidlet.isConnected());
        }
        disconnect();
        String menu = openMenu();
        assertTrue(menu, menu.contains("[" + t(3) + "]") && !menu.contains(t(4)));
        back();
    }

    @Test
    public void rememberCanBeSwitchedOffAndOn() throws Exception {
        // There is no connect here, so the menu is the one that the previous test in name order
        // left. It must end with entry 20.
        assertTrue(openMenu().endsWith("[" + t(20) + "]"));
        choose(t(20));
        await(t(22));
        command(t(16));
        await("[" + t(19) + "]");
        // Each switch is confirmed with OK and then read back from AppConfig, so the setting must
        // be stored and not only shown on screen.
        assertFalse(AppConfig.load(game).isStored());
        choose(t(19));
        await(t(21));
        command(t(16));
        await("[" + t(20) + "]");
        assertTrue(AppConfig.load(game).isStored());
        back();
    }

    @Test
    public void disconnectClosesTheLink() throws Exception {
        connect();
        openMenu();
        choose(t(4));
        await(t(14, PAD));
        await("[" + t(3) + "]");
        assertFalse(ControllerMidlet.isConnected());
        back();
    }

    @Test
    public void lostConnectionOffersToReconnect() throws Exception {
        connect();
        pad.command("drop");
        await(t(30));
        assertFalse(ControllerMidlet.isConnected());
        command(t(16));
        await("[" + t(1) + "]");
        back();
    }

    @Test
    public void buttonsAndStickReachTheGame() throws Exception {
        connect();
        events.clear();
        pad.command("press 0");
        pad.command("press 3");
        pad.command("release 0");
        pad.command("release 3");
        awaitEvents("press 16", "press 128", "release 16", "release 128");
        pad.command("press 1");
        pad.command("press 2");
        pad.command("release 1");
        pad.command("release 2");
        awaitEvents("press 32", "press 64", "release 32", "release 64");
        pad.command("stick 127 0");
        // Raw values from -128 to 127 arrive scaled: 127 becomes 100 and -128 becomes -100. Each
        // change first releases the held direction, then presses the new one, then reports the
        // stick. Positive x gives 8 and negative y gives 1.
        awaitEvents("dir-0", "dir+8", "stick 100,0");
        pad.command("stick 0 -128");
        awaitEvents("dir-8", "dir+1", "stick 0,-100");
        pad.command("stick 0 0");
        awaitEvents("dir-1", "dir+0", "stick 0,0");
    }

    @Test
    public void stickToDirectionThresholds() throws Exception {
        connect();
        events.clear();
        // Press at 80 or more, release inside -29..29; 30..79 keeps what is held.
        int[][] moves = { { 79, 0 }, { 80, 0 }, { 30, 0 }, { 29, 0 }, { -80, 0 }, { -81, 0 }, { 81, 0 },
                { 0, 100 }, { 0, -100 }, { 0, 0 } };
        for (int[] m : moves) {
            // These moves go straight to the game's handler and skip Bluetooth. The last four
            // arguments are the same for every move.
            game.onStickEvent(new StickEvent(m[0], m[1], -100, 100, -100, 100));
        }
        // Trace: 79 only reports the stick, 80 presses 8, and 30 keeps it. 29 releases it to 0.
        // -80 presses nothing, while -81 presses 4. 81 switches from 4 to 8 directly. y 100 gives
        // 2, y -100 gives 1, and 0,0 returns to 0.
        awaitEvents("stick 79,0", "dir-0", "dir+8", "stick 80,0", "stick 30,0", "dir-8", "dir+0",
                "stick 29,0", "stick -80,0", "dir-0", "dir+4", "stick -81,0", "dir-4", "dir+8", "stick 81,0",
                "dir-8", "dir+2", "stick 0,100", "dir-2", "dir+1", "stick 0,-100", "dir-1", "dir+0", "stick 0,0");
    }

    @Test
    public void batteryWarningsBlink() throws Exception {
        disconnect();
        connect();
        // With a fresh link the centre pixel must stay unchanged for the whole second.
        assertEquals(0, blinks());
        pad.command("battery 20");
        Thread.sleep(200);
        int low = blinks();
        assertTrue("low battery blinks every 500 ms: " + low, low >= 1 && low <= 3);
        pad.command("battery 10");
        Thread.sleep(200);
        int critical = blinks();
        assertTrue("critical battery blinks every 150 ms: " + critical, critical >= 5);
    }

    /** How often the battery warning appears or goes in a second of frames. */
    private static int blinks() throws InterruptedException {
        // Each pass paints only the overlay onto a new mutable image, which MIDP fills with white,
        // and reads the centre pixel. Any colour other than white counts as the warning being
        // shown. Over one second, a toggle every 500 ms gives about 2 changes and one every 150 ms
        // gives about 6.
        int w = game.canvas.getWidth(), h = game.canvas.getHeight(), changes = 0;
        boolean shown = false;
        int[] pixel = new int[1];
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end;) {
            Image frame = Image.createImage(w, h);
            Graphics g = frame.getGraphics();
            ControllerMidlet.paintOverlay(g);
            frame.getRGB(pixel, 0, 1, w / 2, h / 2, 1, 1);
            boolean now = (pixel[0] & 0xFFFFFF) != 0xFFFFFF;
            changes += now != shown ? 1 : 0;
            shown = now;
            Thread.sleep(20);
        }
        return changes;
    }

    @Test
    public void textsFollowTheGameLanguage() throws Exception {
        String search = t(3);
        try {
            ControllerMidlet.setLanguage(1);
            assertNotEquals(search, t(3));
            // With 9 the menu must still come up and end with t(20) as it reads in that state.
            ControllerMidlet.setLanguage(9);
            String menu = openMenu();
            assertTrue(menu, menu.endsWith("[" + t(20) + "]"));
            back();
        } finally {
            // Language 0 is restored even on failure, so t(3) matches the text captured at the
            // start.
            ControllerMidlet.setLanguage(0);
        }
        assertEquals(search, t(3));
    }

    @Test
    public void stickInputCanBeSwitchedOff() throws Exception {
        connect();
        events.clear();
        ControllerMidlet.enableStickInput(false);
        try {
            game.onStickEvent(new StickEvent(100, 0, -100, 100, -100, 100));
            // With no expected events the wait loop ends at once, so this checks that nothing
            // reached the game during the 100 ms pause.
            awaitEvents();
        } finally {
            ControllerMidlet.enableStickInput(true);
        }
    }

    @Test
    public void noticeShownAgainTimesOutOnce() throws Exception {
        connect();
        disconnect();
        openMenu();
        choose(t(1));
        await(t(11, PAD));
        // The ready screen is shown again 1 s into the 2 s notice, and the check runs at 2.5 s. It
        // passes only if that second show keeps the notice up past the first timeout, and the
        // screen must still end on the game.
        Thread.sleep(1000);
        // The game shows the controller screen again while the 2 s notice is up.
        ControllerMidlet.showReadyScreen();
        Thread.sleep(1500);
        assertTrue(screen(), screen().contains(t(11, PAD)));
        await("game");
        assertTrue(ControllerMidlet.isConnected());
    }
}
