package com.ixtatec.controller;

import static org.junit.Assert.fail;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.resources.Strings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import standin.gamepad.GamepadStandIn;

/**
 * Shared by the tests: the emulated Bluetooth radio in this process, the controller stand-in on
 * its own stack, and a game MIDlet in MicroEmulator (headless) whose own stack every other
 * thread uses. ControllerMidlet keeps its state in statics, so there is one of each per run.
 */
public final class ControllerRig {
    /** The stand-in's name, from bluecove.emulator.properties. */
    static final String PAD = "Test Pad";
    static Game game;
    static GamepadStandIn pad;
    static Display display;
    private static DisplayAccess access;
    /** The thread that the canvas's last hide started. */
    private static volatile Thread hideHandler;
    /** What reached the game, in order. */
    static final java.util.List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /** The game: shows a canvas and records what the controller sends it. */
    public static final class Game extends ControllerMidlet {
        final Canvas canvas = new Canvas() {
            protected void paint(Graphics g) {
            }

            /** What GameCanvas's main loop does once the controller screens hide it. */
            protected void hideNotify() {
                if (ControllerMidlet.isConnected()) {
                    hideHandler = new Thread(() -> {
                        ControllerMidlet.forceDisconnect();
                        ControllerMidlet.showReadyScreen();
                    });
                    hideHandler.start();
                }
            }
        };

        public Game() {
            game = this;
        }

        protected void startApp() {
            Display.getDisplay(this).setCurrent(canvas);
            initialize(canvas, "240x240");
            enableStickInput(true);
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }

        protected void onDirectionPressed(int direction) {
            events.add("dir+" + direction);
        }

        protected void onDirectionReleased(int direction) {
            events.add("dir-" + direction);
        }

        protected void onButtonPressed(int id) {
            events.add("press " + id);
        }

        protected void onButtonReleased(int id) {
            events.add("release " + id);
        }

        protected void onStickMoved(int x, int y) {
            events.add("stick " + x + "," + y);
        }
    }

    public static synchronized void start() throws Exception {
        if (game != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        EmulatorTestsHelper.startInProcessServer();
        pad = new GamepadStandIn();
        EmulatorTestsHelper.runNewEmulatorStack(pad);
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        Headless.main(new String[] { "--appclassloader", "system", Game.class.getName() });
        display = Display.getDisplay(game);
        access = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
    }

    static String t(int id) {
        return Strings.get().getText(id);
    }

    static String t(int id, String arg) {
        return Strings.get().getText(id, new String[] { arg });
    }

    /** The screen shown: "game", or the title and the entries or texts. */
    static String screen() {
        Displayable d = display.getCurrent();
        if (d == game.canvas) {
            return "game";
        }
        StringBuilder s = new StringBuilder(d.getTitle() + ":");
        if (d instanceof List) {
            try {
                for (int i = 0; i < ((List) d).size(); i++) {
                    s.append(" [").append(((List) d).getString(i)).append("]");
                }
            } catch (IndexOutOfBoundsException e) {
                return "(list being filled)";
            }
        } else {
            for (int i = 0; i < ((Form) d).size(); i++) {
                if (((Form) d).get(i) instanceof StringItem) {
                    s.append(" ").append(((StringItem) ((Form) d).get(i)).getText());
                }
            }
        }
        return s.toString();
    }

    /** Waits for a screen holding the given text; fails after 20 s. */
    static String await(String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            String s = screen();
            if (s.contains(text)) {
                return s;
            }
            Thread.sleep(100);
        }
        fail("no \"" + text + "\" on " + screen());
        return null;
    }

    /** Waits until exactly these events have reached the game, then forgets them. */
    static void awaitEvents(String... expected) throws InterruptedException {
        for (int i = 0; i < 50 && events.size() < expected.length; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(100);
        synchronized (events) {
            org.junit.Assert.assertEquals(Arrays.asList(expected), new ArrayList<String>(events));
            events.clear();
        }
    }

    /** Waits until the game has handled the last hide of its canvas, as a user does before a press. */
    private static void awaitHideHandled() throws InterruptedException {
        // the old screen's hideNotify is queued when the new one shows: let it run first
        CountDownLatch queued = new CountDownLatch(1);
        display.callSerially(queued::countDown);
        queued.await();
        Thread handler = hideHandler;
        if (handler != null) {
            handler.join();
        }
    }

    /** Picks an entry of the list shown, as the user does with the fire key. */
    static void choose(String entry) throws InterruptedException {
        awaitHideHandled();
        List list = (List) display.getCurrent();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                access.keyPressed(-5);
                access.keyReleased(-5);
                return;
            }
        }
        fail("no [" + entry + "] on " + screen());
    }

    /** Gives a command of the screen shown, e.g. Back, OK or Cancel. */
    static void command(String label) throws Exception {
        awaitHideHandled();
        final Displayable d = display.getCurrent();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector v = (Vector) commands.invoke(d);
        for (int i = 0; i < v.size(); i++) {
            final Command c = (Command) v.elementAt(i);
            if (c.getLabel().equals(label)) {
                display.callSerially(() -> access.commandAction(c, d));
                return;
            }
        }
        fail("no command " + label + " on " + screen());
    }

    /** Opens the controller screen from the game's Options entry, as each press of it does. */
    static String openMenu() throws InterruptedException {
        ControllerMidlet.onExtraItemSelected();
        return await(t(0) + ":");
    }

    /** Leaves the controller screens for the game. */
    static void back() throws Exception {
        command(t(18));
        await("game");
    }

    /** Connects the stand-in through the search, unless it is connected. */
    static void connect() throws Exception {
        if (ControllerMidlet.isConnected()) {
            return;
        }
        openMenu();
        choose(t(3));
        await("[" + PAD + "]");
        choose(PAD);
        await(t(11, PAD));
        await("game");
        org.junit.Assert.assertTrue(ControllerMidlet.isConnected());
    }

    /** Disconnects through the menu, if connected. */
    static void disconnect() throws Exception {
        if (!ControllerMidlet.isConnected()) {
            return;
        }
        openMenu();
        choose(t(4));
        await("[" + t(3) + "]");
        back();
    }
}
