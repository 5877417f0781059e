package com.ixtatec.fastfurious63d;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

/**
 * The cars shown in the menus with the ratings of their parts, built from GameData in the menu
 * loading stages, and the texture the car preview reflects on.
 */
final class CarCatalog {

    private ItemInfo[] cars;
    ItemInfo[] engines;
    ItemInfo[] handlings;
    ItemInfo[] brakes;
    Texture2D reflectionTexture;
    /** False while a race has the menus put away. */
    boolean active;
    /** True while a cutscene shows the cars. */
    boolean cutsceneMode;

    CarCatalog(GameCanvas game, MeshLoader renderer) {
    }

    /** The engines. */
    final void loadEngines() {
        engines = new ItemInfo[GameData.ENGINES.length];
        for (int i = 0; i < engines.length; i++) {
            engines[i] = new ItemInfo();
            engines[i].rating = GameData.ENGINES[i][0];
            engines[i].torque = GameData.ENGINES[i][1];
        }
    }

    /** Handling and brakes. */
    final void loadHandlingAndBrakes() {
        handlings = new ItemInfo[GameData.HANDLINGS.length];
        for (int i = 0; i < handlings.length; i++) {
            handlings[i] = new ItemInfo();
            handlings[i].rating = GameData.HANDLINGS[i];
        }
        brakes = new ItemInfo[GameData.BRAKES.length];
        for (int i = 0; i < brakes.length; i++) {
            brakes[i] = new ItemInfo();
            brakes[i].rating = GameData.BRAKES[i];
        }
    }

    /** The 36 cars. */
    final void loadCars() {
        cars = new ItemInfo[GameData.CAR_DATA.length];
        for (int i = 0; i < cars.length; i++) {
            int[] row = GameData.CAR_DATA[i];
            cars[i] = new ItemInfo();
            cars[i].classIndex = row[0];
            cars[i].engineId = row[1];
            cars[i].handlingId = row[2];
            cars[i].brakeId = row[3];
        }
    }

    /**
     * A floor gradient, dark at the far edge, as a 64x64 RGB texture.
     */
    final void createReflection() {
        Image image = Image.createImage(64, 64);
        Graphics g = image.getGraphics();
        for (int row = 0; row < 64; row++) {
            int level = 24 + row * 2;
            g.setColor(level, level, level + 16);
            g.drawLine(0, row, 63, row);
        }
        reflectionTexture = new Texture2D(new Image2D(Image2D.RGB, image));
    }

    final void finishLoading(boolean nowActive) {
        active = nowActive;
    }

    final ItemInfo getCar(int car) {
        return cars[car];
    }

    final void setMode(boolean cutscene) {
        cutsceneMode = cutscene;
    }

    /** Leaving the menus drops the preview texture; the menu load makes it again. */
    final void setActive(boolean nowActive) {
        active = nowActive;
        if (!nowActive)
            reflectionTexture = null;
    }

    final void release() {
        cars = null;
        engines = null;
        handlings = null;
        brakes = null;
        reflectionTexture = null;
    }
}
