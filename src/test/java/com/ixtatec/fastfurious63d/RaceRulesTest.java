package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The race rules the race jobs rest on, through the game's own Car and tables, with the shipped
 * data.bin and circuit as the game loads them by the language list (headless MicroEmulator); the
 * menus' profile, popup and drawing rules beside them.
 */
public class RaceRulesTest {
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
        assertNotNull(game.sinTable);
    }

    /** Every cup's races, their tracks, parameter rows, cars and data pages are there to load. */
    @Test
    public void everyCupRaceReachesItsTablesAndShippedPages() {
        assertEquals(GameData.LEVEL_DATA.length, GameData.CUP_GOALS.length);
        for (int cup = 0; cup < GameData.LEVEL_DATA.length; cup++) {
            for (int i = 0; i <= GameData.lastRaceIndex(cup); i++) {
                int race = GameData.LEVEL_DATA[cup][i + 1];
                int[] row = GameData.RACE_DATA[race];
                int[] track = GameData.TRACK_DATA[row[0]];
                for (int p = 2; p <= 4; p++) {
                    assertPage(row[p]);
                }
                for (int p = 6; p <= 14; p++) {
                    if (track[p] != -1) {
                        assertPage(track[p]);
                    }
                }
                if (row[8] != -1) {
                    int[] paths = GameData.RACE_PARAMS[row[8]][1];
                    for (int p = 1; p <= paths[0]; p++) {
                        assertPage(paths[p]);
                    }
                }
                int[][] cars = GameData.RACE_CARS[race];
                for (int side = 0; side < 2; side++) {
                    for (int c = 1; c <= cars[side][0]; c++) {
                        int[] car = GameData.CAR_DATA[cars[side][c]];
                        assertTrue(car[1] < GameData.ENGINES.length && car[2] < GameData.HANDLINGS.length
                                && car[3] < GameData.BRAKES.length);
                    }
                }
            }
        }
    }

    private static void assertPage(int page) {
        assertTrue("page " + page, (game.dataTable[page + 1] >>> 16) > 0);
    }

    /**
     * An opponent driven by the car rules on the shipped circuit runs its laps, finishes, then
     * stops.
     */
    @Test
    public void carLapsTheShippedCircuitAndFinishes() {
        Car car = carOnCircuit();
        game.config.lastLap = 1;
        car.setPath(car.waypoints, car.waypointCount, 0, car.waypointCount);
        assertTrue(car.closed);
        int[] lapAt = new int[3];
        for (game.gameTime = 0; game.gameTime < 300000 && !car.finished; game.gameTime += 40) {
            car.step(40, 65536 / 40);
            car.heading += car.headingRate * 40; // as GameCanvas turns every car
            car.applyMotion(40, 65536 / 40);
            if (car.lapCount < 3 && lapAt[car.lapCount] == 0) {
                lapAt[car.lapCount] = game.gameTime;
            }
        }
        assertTrue(car.finished);
        assertEquals(2, car.lapCount);
        assertEquals(1, car.outReason);
        // the second lap takes about as long as the first
        int first = lapAt[1], second = lapAt[2] - lapAt[1];
        assertTrue(first + " " + second, second > first / 2 && second < first * 2);
        assertEquals(game.gameTime - 40 - 4000, car.finishTime);
        // GameCanvas no longer steps a finished car, only moves it: it comes to a stop
        for (int t = 0; t < 10000; t += 40) {
            car.applyMotion(40, 65536 / 40);
        }
        assertEquals(0, car.forwardSpeed);
    }

    /**
     * Two cars that touch end apart, and a touch costs speed by how hard they close: a car that hits
     * another from behind gives it half the closing speed and the player takes damage; side by side,
     * each steering onto the other's line, both keep their race speed.
     */
    @Test
    public void touchingCarsPartAndKeepTheirSpeed() {
        Car a = carOnCircuit(), b = carOnCircuit();
        a.radiusX = b.radiusX = 230;
        a.isPlayer = true;
        int sin = game.sinLerp(a.heading >> 8), cos = game.cosLerp(a.heading >> 8);
        b.x += -sin * 400 >> 14;
        b.y += -cos * 400 >> 14;
        a.forwardSpeed = 14000;
        b.forwardSpeed = 6000;
        a.stepX = -sin * 14000 >> 14;
        a.stepY = -cos * 14000 >> 14;
        b.stepX = -sin * 6000 >> 14;
        b.stepY = -cos * 6000 >> 14;
        a.resolveCollision(b, 40, 65536 / 40);
        assertTrue((long) (a.x - b.x) * (a.x - b.x) + (long) (a.y - b.y) * (a.y - b.y) >= 460 * 460);
        assertTrue(a.forwardSpeed + " " + b.forwardSpeed, Math.abs(a.forwardSpeed - 10000) < 100 && Math.abs(b.forwardSpeed - 10000) < 100);
        assertTrue(a.damage > 0);
        game.cars = new Car[] { a, b };
        a.placeOnSegment(0);
        b.placeOnSegment(0);
        b.x += cos * 400 >> 14;
        b.y += -sin * 400 >> 14;
        a.forwardSpeed = b.forwardSpeed = 14000;
        for (int t = 0; t < 2000; t += 40) {
            a.step(40, 65536 / 40);
            b.step(40, 65536 / 40);
            a.heading += a.headingRate * 40;
            b.heading += b.headingRate * 40;
            a.resolveCollision(b, 40, 65536 / 40);
            a.applyMotion(40, 65536 / 40);
            b.applyMotion(40, 65536 / 40);
        }
        assertTrue(a.forwardSpeed + " " + b.forwardSpeed, a.forwardSpeed > 12000 && b.forwardSpeed > 12000);
    }

    /**
     * A reward race is judged against the opponent driving the car it pays: each car holds its
     * place, and one out of the race keeps it and stays ahead of those still driving. An opponent
     * fires its nitro only when it falls more than a segment behind the player.
     */
    @Test
    public void rewardRaceIsJudgedByTheRivalsPlace() {
        game.gameText.selectLanguage(0); // the race's messages are texts
        game.config.waiting = true;
        game.config.pendingValue = 2;
        game.config.load(0, 0);
        assertTrue(game.config.hasRival);
        assertEquals(2, game.config.rivalIndex);
        Car player = carOnCircuit(), rival = carOnCircuit();
        game.cars = new Car[] { player, new Car(game), rival };
        player.placeOnSegment(5);
        rival.placeOnSegment(9);
        player.refreshProgress(0);
        rival.refreshProgress(0);
        assertEquals(2, player.getPosition());
        assertEquals(1, rival.getPosition());
        // an opponent ahead of the player keeps its nitro
        rival.step(40, 65536 / 40);
        assertEquals(0, rival.nitroState);
        rival.outReason = 1;
        player.placeOnSegment(20);
        player.refreshProgress(0);
        rival.refreshProgress(0);
        assertEquals(2, player.getPosition());
        assertEquals(1, rival.getPosition());
        // one more than a segment behind fires it
        rival.step(40, 65536 / 40);
        assertEquals(1, rival.nitroState);
        // a refused pick (a car already owned) leaves -1: no reward, no rival
        game.config.pendingValue = -1;
        game.config.load(0, 0);
        assertFalse(game.config.rewardMode || game.config.hasRival);
    }

    /**
     * A style race (type 6) runs with list 1's cars as traffic and no opponents, other races the
     * other way round; a traffic car drives its path on and never finishes.
     */
    @Test
    public void trafficDrivesInTheStyleRace() {
        game.gameText.selectLanguage(0);
        game.config.waiting = false;
        game.config.load(2, 0);
        assertEquals(6, game.config.raceType);
        assertEquals(0, game.config.opponentCount);
        assertEquals(game.config.getCarListCount(1), game.config.aiCount);
        game.config.load(0, 0);
        assertEquals(3, game.config.opponentCount);
        assertEquals(0, game.config.aiCount);
        Car traffic = carOnCircuit();
        traffic.inactive = true;
        traffic.autoDrive = true;
        game.config.lastLap = 0;
        // brought back at rest, as GameCanvas does, with a step of 5000
        traffic.stepX = 5000;
        traffic.step(40, 65536 / 40);
        assertTrue(traffic.forwardSpeed >= 5000);
        for (game.gameTime = 0; game.gameTime < 120000; game.gameTime += 40) {
            traffic.step(40, 65536 / 40);
            traffic.heading += traffic.headingRate * 40;
            traffic.applyMotion(40, 65536 / 40);
        }
        assertTrue(traffic.lapCount >= 1);
        assertFalse(traffic.finished);
    }

    /** Loading hands opponents a path not read yet, with the last race's counts. */
    @Test
    public void pathNotLoadedYetIsTaken() {
        Car car = new Car(game);
        car.setPath(null, 79, 0, 74);
        assertFalse(car.closed);
    }

    /**
     * A car sliding along the road's edge keeps a triangle of the ground mesh (the camera's ground
     * probe asserts it): three triangles of the shipped circuit where the walk gave up.
     */
    @Test
    public void slideAlongTheMeshEdgeKeepsATriangle() {
        short[] v = {-1938, -639, -2155, -828, -2021, -528, -2263, -683, -2350, -525};
        short[] f = {0, 3, 1, 1, -1, -1, 0, 2, 3, -1, 2, 0, 2, 4, 3, -1, -1, 1};
        NavMesh mesh = new NavMesh();
        mesh.vertices = new ShortTriple[mesh.vertexCount = 5];
        for (int i = 0; i < 5; i++) {
            mesh.vertices[i] = new ShortTriple(mesh);
            mesh.vertices[i].x = v[i * 2];
            mesh.vertices[i].y = v[i * 2 + 1];
        }
        mesh.triangles = new FaceData[mesh.triangleCount = 3];
        for (int i = 0; i < 3; i++) {
            mesh.triangles[i] = new FaceData(mesh);
            mesh.triangles[i].flags = 1;
            for (int e = 0; e < 3; e++) {
                mesh.triangles[i].vertexIndices[e] = f[i * 6 + e];
                mesh.triangles[i].neighbours[e] = f[i * 6 + 3 + e];
            }
        }
        mesh.scaleShift = 4;
        mesh.flagMask = -1;
        TouchState contact = new TouchState();
        contact.triangleIndex = 0;
        contact.x = -9218240;
        contact.y = -2848944;
        mesh.snapToMesh(-36472 << 8, -10807 << 8, contact);
        assertTrue(contact.triangleIndex != -1);
    }

    /**
     * The platform may hide the canvas (a call comes in) before the game thread has made the
     * sound players: the canvas is taken as hidden all the same.
     */
    @Test
    public void hiddenBeforeTheGameThreadHasItsSound() throws Exception {
        GameCanvas fresh = new GameCanvas((FastFurious63D) MIDletBridge.getCurrentMIDlet());
        fresh.hideNotify();
        java.lang.reflect.Field hidden = GameCanvas.class.getDeclaredField("hidden");
        hidden.setAccessible(true);
        assertTrue(hidden.getBoolean(fresh));
    }

    /** A car on the first lane of track 0, read as the race loading reads it. */
    private static Car carOnCircuit() {
        int r = game.openPage(GameData.TRACK_DATA[0][8]);
        int count = game.readShort(r);
        short[] path = new short[count * 5];
        for (int i = 0; i < count; i++) {
            path[i * 5] = game.readShort(r);
            path[i * 5 + 1] = (short) -game.readShort(r);
            path[i * 5 + 2] = game.readShort(r);
            path[i * 5 + 3] = -1;
        }
        Car car = new Car(game);
        car.init(1);
        car.topSpeed = 14400;
        car.accel = 2000;
        car.grip = 3050;
        car.braking = 4000;
        car.setPath(path, count, 0, count);
        game.cars = new Car[] { new Car(game), car };
        car.placeOnSegment(0);
        return car;
    }

    /** The menus' outline and right arrow are drawn at the x they are given. */
    @Test
    public void outlineIsDrawnAtItsX() {
        javax.microedition.lcdui.Image image = drawn(() -> game.drawRect(50, 10, 20, 20, 0xffffff));
        assertEquals(0xffffff, rgb(image, 50, 20));
        assertEquals(0, rgb(image, 0, 20));
    }

    @Test
    public void rightArrowIsDrawnAtItsX() {
        javax.microedition.lcdui.Image image = drawn(() -> game.drawRightArrow(GameCanvas.screenWidth - 10 - 4, 100));
        boolean right = false, left = false;
        for (int x = 0; x < GameCanvas.screenWidth; x++) {
            for (int y = 80; y < 140; y++) {
                if (rgb(image, x, y) != 0) {
                    right |= x >= GameCanvas.screenWidth / 2;
                    left |= x < GameCanvas.screenWidth / 2;
                }
            }
        }
        assertTrue(right && !left);
    }

    /** What the game's drawing helpers draw while they hold a black screen-sized image. */
    private static javax.microedition.lcdui.Image drawn(Runnable draw) {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        synchronized (game) { // paint holds the canvas while it owns GameCanvas.graphics
            GameCanvas.graphics = g;
            game.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            draw.run();
            GameCanvas.graphics = null;
        }
        return image;
    }

    private static int rgb(javax.microedition.lcdui.Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** A move onto no triangle of the ground mesh leaves the follower where it was, in screen units. */
    @Test
    public void moveOffTheMeshKeepsTheFollowersPlace() {
        NavMesh mesh = new NavMesh();
        mesh.vertices = new ShortTriple[mesh.vertexCount = 3];
        for (int i = 0; i < 3; i++) {
            mesh.vertices[i] = new ShortTriple(mesh);
        }
        mesh.vertices[1].x = 100;
        mesh.vertices[2].y = 100;
        mesh.triangles = new FaceData[mesh.triangleCount = 1];
        mesh.triangles[0] = new FaceData(mesh);
        mesh.triangles[0].flags = 1;
        mesh.triangles[0].vertexIndices = new short[] { 0, 1, 2 };
        mesh.triangles[0].neighbours = new short[] { -1, -1, -1 };
        mesh.scaleShift = 4;
        mesh.flagMask = -1;
        TouchState follower = new TouchState();
        follower.x = 5000 << 12;
        follower.y = 3000 << 12;
        mesh.snapToMesh(5100 << 12, 3000 << 12, follower);
        assertEquals(-1, follower.triangleIndex);
        assertEquals(5000 << 12, follower.x);
        assertEquals(3000 << 12, follower.y);
    }

    /** The cup page opens on the last cup unlocked: cup index 7 when cups 0 to 7 are. */
    @Test
    public void highestCupIsTheLastUnlocked() {
        ProfileStore profile = game.profile;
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
        ScrollWrapper item = new ScrollWrapper(game, new TextBlock(game, game.smallTextFont, "Progress reset."));
        item.release();
        item.draw(0, 0);
    }
}
