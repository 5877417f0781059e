package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The start path as a user goes through it: the game's MIDlet in MicroEmulator (headless, 240x320,
 * first run, no score service), keys sent as the phone sends them.
 */
public class StartPathTest {
    private Display display;
    private DisplayAccess access;
    private GameCanvas game;

    @Test
    public void bootLanguageSoundPromptReachTheMainMenu() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--device",
                "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
                FastFurious63D.class.getName() });
        display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof GameCanvas); i++) {
            Thread.sleep(100);
        }
        game = (GameCanvas) display.getCurrent();

        awaitPhase(3); // the splash, then the language list
        press(-5); // English
        closeControllerScreens(); // the controller library's screens, shown once a language is set
        awaitPhase(4); // first-run notice
        press(-5);
        awaitPhase(5); // sound prompt
        press(-6); // left soft key: sound on
        for (int i = 0; i < 300 && !(game.stateFlags == 4096 && loadStage() == 10); i++) {
            Thread.sleep(100); // publisher splashes, menu loading, title splash
        }
        for (int i = 0; i < 20 && loadStage() == 10; i++) {
            press(-5); // keys count once the title has been up for 250 ms
            Thread.sleep(300);
        }
        assertEquals(11, loadStage());
        assertSame(game.menuScreen.rootMenu, game.menuScreen.currentMenu);
        assertEquals(0, game.menuScreen.phase);
        assertEquals(1, game.menuScreen.currentMenu.kind);

        // The online prompt (screen 8) with "Not now" highlighted leaves the shared menu font
        // white: the demo goes from it straight to the race, whose texts use that font.
        Field entryState = GameCanvas.class.getDeclaredField("entryState");
        Field confirmState = GameCanvas.class.getDeclaredField("confirmState");
        Field color = BitmapFont.class.getDeclaredField("color");
        entryState.setAccessible(true);
        confirmState.setAccessible(true);
        color.setAccessible(true);
        synchronized (game) { // paint holds the canvas while it owns GameCanvas.graphics
            entryState.setInt(game, 8);
            confirmState.setInt(game, 1);
            GameCanvas.graphics = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
            game.renderScreen();
            GameCanvas.graphics = null;
            assertEquals(0xffffff, color.getInt(game.menuItemFont));
        }
    }

    private void press(int key) {
        access.keyPressed(key);
        access.keyReleased(key);
    }

    /** Waits for the phase's screen to be drawn: it takes keys once its stateTimer has started. */
    private void awaitPhase(int phase) throws Exception {
        Field f = GameCanvas.class.getDeclaredField("introScreen");
        f.setAccessible(true);
        for (int i = 0; i < 200 && (IntroScreen.phase != phase || ((IntroScreen) f.get(game)).stateTimer <= 0); i++) {
            Thread.sleep(100);
        }
        assertEquals(phase, IntroScreen.phase);
    }

    private int loadStage() throws Exception {
        Field f = MenuScreen.class.getDeclaredField("loadStage");
        f.setAccessible(true);
        return f.getInt(game.menuScreen);
    }

    /**
     * Waits for the library's screens and leaves them as a user does: a back or cancel command
     * where there is one, else the screen's own (the notice's OK).
     */
    private void closeControllerScreens() throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (int i = 0; i < 50 && display.getCurrent() == game; i++) {
            Thread.sleep(100);
        }
        for (int i = 0; i < 100 && display.getCurrent() != game; i++) {
            final Displayable d = display.getCurrent();
            Vector v = (Vector) commands.invoke(d);
            if (v.size() > 0) {
                Command pick = (Command) v.elementAt(0);
                for (int j = 0; j < v.size(); j++) {
                    int type = ((Command) v.elementAt(j)).getCommandType();
                    if (type == Command.BACK || type == Command.CANCEL) {
                        pick = (Command) v.elementAt(j);
                    }
                }
                final Command c = pick;
                display.callSerially(new Runnable() {
                    public void run() {
                        access.commandAction(c, d);
                    }
                });
            }
            for (int j = 0; j < 10 && display.getCurrent() == d; j++) {
                Thread.sleep(100);
            }
        }
        if (display.getCurrent() != game) {
            fail("controller screen stays: " + display.getCurrent());
        }
    }
}
