package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import scoreserver.ScoreServer;

/**
 * The online score jobs through the game's score client (its EffectSystem, with the app
 * properties of game.jad pointed at the score server stand-in on a free loopback port). The game
 * waits on its language list meanwhile; other players are second clients of the same kind.
 */
public class OnlineScoreTest {
    private static final String NEWS = "Cup 3 is open", MESSAGE = "Welcome back";
    private static GameCanvas game;
    private static EffectSystem client;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        int port = free.getLocalPort();
        free.close();
        ScoreServer.main(new String[] { "" + port, NEWS, MESSAGE });
        String jad = new String(Files.readAllBytes(Paths.get("game.jad")), "UTF-8")
                .replaceAll("SCORESERVERURL:.*", "SCORESERVERURL: http://127.0.0.1:" + port + "/");
        File file = File.createTempFile("online", ".jad");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(jad.getBytes("UTF-8"));
        out.close();
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad",
                file.getPath(), "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice",
                "240", "320", FastFurious63D.class.getName() });
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof GameCanvas); i++) {
            Thread.sleep(100);
        }
        game = (GameCanvas) display.getCurrent();
        for (int i = 0; i < 600 && IntroScreen.phase != 3; i++) {
            Thread.sleep(100); // the language list: the score client is set up
        }
        assertEquals(3, IntroScreen.phase);
        client = game.scoreService;
        assertTrue(client.enabled);
    }

    @Test
    public void registerNameTakenNameRefused() throws Exception {
        EffectSystem other = register(otherPlayer(), "ZED");
        assertTrue(other.accepted);
        register(client, "ZED");
        assertTrue(client.responseReceived);
        assertFalse(client.accepted);
        register(client, "AEG");
        assertTrue(client.accepted);
        assertEquals("AEG", client.playerName);
    }

    @Test
    public void submittedScoresComeBackInRankOrderWithOwnEntry() throws Exception {
        EffectSystem other = register(otherPlayer(), "BOB");
        other.submitScore(client.boardIds[0], ghost(1), "I_SCORE", "65000");
        await(other);
        register(client, "DAN");
        client.submitScore(client.boardIds[0], ghost(1), "I_SCORE", "40000");
        await(client);
        assertTrue(client.uploaded);
        assertEquals(1, client.status); // the submit screen leaves for the menus

        assertTrue(client.requestBoard(true, client.boardIds[0]));
        await(client);
        assertTrue(client.connected);
        assertEquals(2, client.entryCount);
        assertEquals("DAN", client.entryNames[0]);
        assertEquals(40000, client.entryTimes[0]);
        assertEquals("BOB", client.entryNames[1]);
        assertEquals(2, client.entryRanks[1]);
        assertEquals(1, client.playerRank);

        assertTrue(client.requestPlayerEntry(true)); // the top scores over all boards
        await(client);
        assertEquals("DAN", client.entryNames[0]);
        assertEquals(1, client.playerRank);
    }

    @Test
    public void downloadedGhostIsWhatLoadGhostReads() throws Exception {
        register(client, "EVE");
        byte[] ghost = ghost(3);
        client.submitScore(client.boardIds[1], ghost, "I_SCORE", "61230");
        await(client);
        client.requestBoard(true, client.boardIds[1]);
        await(client);
        // The player picks the entry (MenuScreen kind 47), the race asks for its ghost, and the
        // waiting screen sends "car,time" for it.
        String entry = client.entryPayloads[0].trim();
        client.payload = entry.substring(entry.indexOf(',') + 1);
        client.requestGhost();
        assertEquals(7, client.status);
        client.downloadGhost(client.chosenEntryRank, client.boardIds[1],
                client.chosenEntryCar + "," + Integer.parseInt(client.scoreText));
        await(client);
        assertEquals(8, client.status);
        assertArrayEquals(ghost, client.ghostBytes);

        game.ghostBytes = client.ghostBytes;
        game.resetGhostAndRecordBuffers();
        game.loadGhost();
        assertEquals(3, game.recordCount);
        assertEquals(5, game.ghostStartX);
        assertEquals(2 * 7 + 6, game.ghostDurations[2]);

        client.downloadGhost(0, client.boardIds[1], "9,1"); // no such entry
        await(client);
        assertEquals(1, client.status);
    }

    @Test
    public void newsAndPlayerMessageComeFromTheServer() throws Exception {
        client.requestNews();
        await(client);
        assertTrue(client.connected);
        assertEquals(NEWS, client.newsText);
        assertEquals(MESSAGE, client.playerMessage);
    }

    private static EffectSystem otherPlayer() {
        EffectSystem other = new EffectSystem(game);
        other.init();
        return other;
    }

    private static EffectSystem register(EffectSystem s, String name) throws InterruptedException {
        s.registerName(name, null);
        await(s);
        return s;
    }

    private static void await(EffectSystem s) throws InterruptedException {
        for (int i = 0; i < 100 && s.isBusy(); i++) {
            Thread.sleep(50);
        }
        assertFalse(s.isBusy());
        assertFalse(s.failed);
    }

    /**
     * A ghost race as the race end packs it: six big-endian ints (car, record count, loop end,
     * frame, keys, cars finished), then seven bytes per record.
     */
    private static byte[] ghost(int records) {
        byte[] b = new byte[24 + records * 7];
        int[] header = { 2, records, 0, 5, 0, 1 };
        for (int i = 0; i < 24; i++) {
            b[i] = (byte) (header[i >> 2] >> (24 - (i & 3) * 8));
        }
        for (int i = 24; i < b.length; i++) {
            b[i] = (byte) (i - 24);
        }
        return b;
    }

    /** The message screen shown again with a null text shows the text it showed. */
    @Test
    public void messageShownAgainKeepsItsText() {
        game.gameText.selectLanguage(0);
        game.showMessage(NEWS, false);
        int[] shown = messageScreen();
        game.showMessage(null, false);
        assertArrayEquals(shown, messageScreen());
    }

    private static int[] messageScreen() {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(w, h);
        synchronized (game) { // paint holds the canvas while it owns GameCanvas.graphics
            GameCanvas.graphics = image.getGraphics();
            try {
                game.renderScreen();
            } finally {
                GameCanvas.graphics = null;
            }
        }
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    /**
     * Name entry with a number field (service type 2): a digit typed in the number field, then the
     * same key back in the empty name field within the multi-tap pause starts the name.
     */
    @Test
    public void sameKeyAfterTheFieldSwitchStartsTheName() throws Exception {
        game.gameText.selectLanguage(0);
        client.serviceType = 2;
        // the entry screen as phase 7 opens it: blank fields, cursors at -1, the name field first
        String[] labels = (String[]) field("keypadLetters");
        String[] keys = { "0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", "_" };
        System.arraycopy(keys, 0, labels, 0, keys.length);
        char[] name = (char[]) field("inputBuffer"), number = (char[]) field("digitBuffer");
        java.util.Arrays.fill(name, ' ');
        java.util.Arrays.fill(number, ' ');
        setField("nameCursor", -1);
        setField("codeCursor", -1);
        setField("editingName", true);
        setField("entryState", 1);
        IntroScreen.phase = 7;
        org.microemu.DisplayAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        try {
            for (int key : new int[] { -2, '2', -2, '2' }) { // down switches the field
                access.keyPressed(key);
                access.keyReleased(key);
                Thread.sleep(150);
            }
            assertEquals('2', number[0]);
            assertEquals('A', name[0]);
            assertEquals(0, ((Integer) field("nameCursor")).intValue());
        } finally {
            IntroScreen.phase = 3;
            client.serviceType = 1;
        }
    }

    private static Object field(String name) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    private static void setField(String name, Object value) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(game, value);
    }
}
