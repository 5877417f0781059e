/*
 * Game MIDlet that owns the GameCanvas and turns controller input into the canvas's own key codes.
 * The constructor registers the canvas with the controller layer and turns on stick-to-direction
 * conversion. The direction and button hooks check game.mode, the landscape flag and whether car 0
 * steers by keys, then call game.keyPressed or keyReleased. Stick steering skips key codes and is
 * passed through the static stickInputSet, stickHeld and stickValue fields.
 */
package com.ixtatec.fastfurious63d;

import com.ixtatec.controller.ControllerMidlet;

public class FastFurious63D extends ControllerMidlet {

	private GameCanvas game;
	public static boolean stickInputSet = false;
	public static boolean stickHeld = false;
	public static int stickValue = 0;
	public static boolean idle;
	/**
	 * Lets the first startApp call start the game, while later calls only resume the canvas.
	 */
	private boolean started = false;

	public FastFurious63D() {
		game = new GameCanvas(this);
		// 240x240 selects the ZeemoteReady_REVERSE_240x240.png ready image; the non-zero
		// brightness is needed for updateDpad to derive directions from the stick.
		super.initialize(game, "240x240");
		super.enableStickInput(true);
		super.setBrightness(15);
		started = false;
	}

	protected void destroyApp(boolean unconditional) {
		game.releaseAll();
	}

	protected void pauseApp() {
		game.hideNotify();
	}

	protected void startApp() {
		try {
			if (!started) {
				started = true;
				game.startGame();
			} else {
				game.showNotify();
			}
		} catch (Error err) {
			System.out.println(err);
			notifyDestroyed();
		} catch (Exception exc) {
			System.out.println(exc);
			notifyDestroyed();
		}
	}

	public final ControllerMidlet getController() {
		return this;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Zeemote controller input handling
	// /////////////////////////////////////////////////////////////////////////
	protected final void onDirectionPressed(int directions) {
		// The whole direction bitmask arrives here, so only 1 (up), 2 (down), 4 (left) and 8
		// (right) send a key, and a diagonal such as 9 falls to default. In portrait these map to
		// -1/-2/-3/-4; in landscape they rotate to -4/-3/-1/-2.
		if (game.mode == 2) {
			return;
		}
		final byte gameModeMask = game.mode == 1 ? (byte) 1 : 0;
		byte canSteerMask = 0;
		if (game.cars != null && game.cars[0].keySteering) {
			canSteerMask = (byte) (1 & gameModeMask);
		}
		switch (directions) {
		case 1:
			if (!GameCanvas.landscapeMode) {
				game.keyPressed(-1);
				return;
			}
			break;
		case 2:
			if (GameCanvas.landscapeMode) {
				game.keyPressed(-3);
				return;
			}
			game.keyPressed(-2);
			return;
		case 4:
			// In a race (mode 1), left and right reach the canvas only when car 0 steers by keys.
			if (gameModeMask != 0 && canSteerMask == 0) {
				return;
			}
			if (GameCanvas.landscapeMode) {
				game.keyPressed(-1);
				return;
			}
			game.keyPressed(-3);
			return;
		case 8:
			if (gameModeMask != 0 && canSteerMask == 0) {
				return;
			}
			if (GameCanvas.landscapeMode) {
				game.keyPressed(-2);
				return;
			}
			break;
		default:
			return;
		}
		game.keyPressed(-4);
	}

	protected final void onDirectionReleased(int directions) {
		// This receives the previous bitmask, so a move from up to up-right releases up but
		// presses nothing.
		if (game.mode == 2) {
			return;
		}
		final byte gameModeMask = game.mode == 1 ? (byte) 1 : 0;
		byte canSteerMask = 0;
		if (game.cars != null && game.cars[0].keySteering) {
			canSteerMask = (byte) (1 & gameModeMask);
		}
		switch (directions) {
		case 1:
			if (!GameCanvas.landscapeMode) {
				game.keyReleased(-1);
				return;
			}
			break;
		case 2:
			if (GameCanvas.landscapeMode) {
				game.keyReleased(-3);
				return;
			}
			game.keyReleased(-2);
			return;
		case 4:
			if (gameModeMask != 0 && canSteerMask == 0) {
				return;
			}
			if (GameCanvas.landscapeMode) {
				game.keyReleased(-1);
				return;
			}
			game.keyReleased(-3);
			return;
		case 8:
			if (gameModeMask != 0 && canSteerMask == 0) {
				return;
			}
			if (GameCanvas.landscapeMode) {
				game.keyReleased(-2);
				return;
			}
			break;
		default:
			return;
		}
		game.keyReleased(-4);
	}

	protected final void onButtonPressed(int buttonBit) {
		// Buttons 16 and 32 act as one key: -6 while IntroScreen.phase is 5, otherwise -5.
		final byte gameModeMask = game.mode == 1 ? (byte) 1 : 0;
		byte menuModeMask = 0;
		if (IntroScreen.phase == 5) {
			menuModeMask = (byte) 1;
		}
		switch (buttonBit) {
		case 16:
		case 32:
			if (menuModeMask != 0) {
				game.keyPressed(-6);
			} else {
				game.keyPressed(-5);
			}
			break;
		case 64:
			game.keyPressed(48);
			break;
		case 128:
			if (gameModeMask != 0) {
				game.keyPressed(-6);
			} else {
				game.keyPressed(-7);
			}
			break;
		}
	}

	protected final void onButtonReleased(int buttonBit) {
		final byte gameModeMask = game.mode == 1 ? (byte) 1 : 0;
		switch (buttonBit) {
		case 16:
		case 32:
			if (IntroScreen.phase == 5) {
				game.keyReleased(-6);
			} else {
				game.keyReleased(-5);
			}
			break;
		case 64:
			game.keyReleased(48);
			break;
		case 128:
			if (gameModeMask != 0) {
				game.keyReleased(-6);
			} else {
				game.keyReleased(-7);
			}
			break;
		}
	}

	protected final void onStickMoved(int x, int y) {
		if (game.mode != 1) {
			return;
		}
		if (game.cars == null) {
			return;
		}
		if (game.cars[0].keySteering) {
			return;
		}
		// The dead zone is -9..9, where x/10 is 0. With x 5 and y 40, stickHeld is cleared and
		// stickValue becomes -5; x -50 gives stickValue 50 with stickHeld set.
		if (x / 10 == 0) // small amplitude - ignore
		{
			stickHeld = false;
			if (y / 10 == 0) {
				return;
			}
		} else // not centered - only process horizontal direction
		{
			stickHeld = true;
		}
		stickInputSet = true;
		stickValue = -x;
	}
}
