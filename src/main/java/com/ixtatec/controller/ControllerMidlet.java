package com.ixtatec.controller;

import com.gamepad.lang.LanguageManager;
import com.prinono.ServiceConnection;
import com.gamepad.link.event.BatteryEvent;
import com.gamepad.link.event.ButtonEvent;
import com.gamepad.link.event.ButtonListener;
import com.gamepad.link.event.StatusEvent;
import com.gamepad.link.event.StatusListener;
import com.gamepad.link.event.StickEvent;
import com.gamepad.link.event.StickListener;
import com.prinono.menu.MenuManager;
import com.prinono.menu.ui.lcdui.ScreenNavigator;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Maps Zeemote controller buttons and stick to game input and manages the
 * connection screens.
 */
public abstract class ControllerMidlet extends MIDlet implements StatusListener, ButtonListener, StickListener {
	/** Game implements this method, to process DPAD Key Down. */
	protected abstract void onDirectionPressed(int directions);

	/** Game implements this method, to process DPAD Key Up. */
	protected abstract void onDirectionReleased(int directions);

	/** Game implements this method, to process controller Button Down. */
	protected abstract void onButtonPressed(int buttonBit);

	/** Game implements this method, to process controller Button Up. */
	protected abstract void onButtonReleased(int buttonBit);

	/** Game implements this method, to process stick movement. */
	protected abstract void onStickMoved(int x, int y);

	// Language codes used by Zeemote SDK.
	private static final String[] languages = { "en-US", "fr-FR", "it-IT", "de-DE", "es-ES" };
	private static boolean sticksEnabled = false;
	private static int brightness = 15;

	protected static void setBrightness(int value) {
		brightness = value;
	}

	protected static void enableStickInput(boolean enabled) {
		// Bit set of held directions: 1 up, 2 down, 4 left, 8 right.
		sticksEnabled = enabled;
	}

	private static int dpadState = 0;
	private static Canvas canvas;
	private static Displayable currentDisplayable;
	private static Display display;
	private static ServiceConnection zeemote;
	private static ScreenNavigator zeemoteHelper;

	private static boolean initialized = false;
	private static boolean connected = false;
	private static boolean connecting = false;
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static boolean disconnecting = false;
	private static boolean ignoreNextCall = false;
	private static int splashState = 0;
	private static Image readyImage = null;
	private static int readyImageWidth = -1;
	private static int readyImageHeight = -1;
	private static Image batteryImage = null;
	private static int batteryImageWidth = -1;
	private static int batteryImageHeight = -1;
	private static int batteryState = 0;
	private static long blinkTime = 0;
	private static boolean blinkVisible = false;
	/**
	 * Scaled to -100..100 by onStickEvent; -1 until the first stick event.
	 */
	private static int stickX = -1;
	private static int stickY = -1;

	public ControllerMidlet() {
		initialized = false;
	}

	// Sets up the controller connection for the given canvas; viewRes
	// selects the ready screen image.
	public final void initialize(Displayable canv, String viewRes) {
		getAppProperty("ENABLE_ZEEMOTE");

		initialized = true;
		display = Display.getDisplay(this);
		currentDisplayable = canv;
		// canv must be a Canvas; anything else throws ClassCastException here, after initialized
		// is already true.
		canvas = (Canvas) canv;
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();

		zeemote = new ServiceConnection(1);
		zeemoteHelper = new ScreenNavigator(zeemote, this);
		zeemote.addStatusListener(this);
		zeemote.addButtonListener(this);
		zeemote.addJoystickListener(this);
		// A missing image is tolerated: it stays null and its size stays -1.
		try {
			readyImage = Image.createImage("/ZeemoteReady_REVERSE_" + viewRes+ ".png");
			readyImageWidth = readyImage.getWidth();
			readyImageHeight = readyImage.getHeight();
		} catch (Exception exc) {
		}
		try {
			batteryImage = Image.createImage("/ZeemoteBattery.png");
			batteryImageWidth = batteryImage.getWidth();
			batteryImageHeight = batteryImage.getHeight();
		} catch (Exception exc) {
		}
	}

	/**
	 * Non-positive values keep the current dimension.
	 */
	public static void setScreenSize(int newScreenWidth, int newScreenHeight) {
		if (newScreenWidth > 0) {
			screenWidth = newScreenWidth;
		}
		if (newScreenHeight > 0) {
			screenHeight = newScreenHeight;
		}
	}

	/**
	 * Returns an empty string before initialize().
	 */
	public static String getVersion() {
		if (initialized) {
			return "Zeemote, Inc. - ZControllerLib " + ServiceConnection.getVersion();
		} else {
			return "";
		}
	}

	public static String getControllerInfo() {
		return MenuManager.getControllerInfo();
	}

	public static boolean isSupported() {
		return initialized;
	}

	public static boolean isConnected() {
		return connected;
	}

	public static void setLocale(int locale) {
		if (!initialized) {
			return;
		}
		// locale indexes languages, so it must be 0 to 4.
		LanguageManager.getInstance().setLanguage(languages[locale]);
	}

	/**
	 * The game's language changed; languages past the five the controller knows are ignored.
	 */
	public static void setLanguage(int language) {
		if (language < languages.length) {
			setLocale(language);
		}
	}

	/**
	 * The game's Options menu has a controller entry when controller support is on.
	 */
	public static boolean isExtraItemEnabled() {
		return isSupported();
	}

	public static String getExtraItemLabel() {
		return MenuManager.getTitle();
	}

	/**
	 * The controller entry of the Options menu opens the controller screen. The screen hides the
	 * game's canvas, which then calls forceDisconnect and showReadyScreen while a controller is
	 * connected: the flag stays armed for that pair only, so the link stays up and every press opens.
	 */
	public static void onExtraItemSelected() {
		ignoreNextCall = false;
		showReadyScreen();
		ignoreNextCall = connected;
	}

	/**
	 * Shows controller status screen.
	 */
	public static void showReadyScreen() {
		if (!initialized) {
			return;
		}
		// A call made while not disconnecting arms ignoreNextCall, so the next call is swallowed
		// instead of showing the screen again.
		if (ignoreNextCall) {
			ignoreNextCall = false;
			return;
		}
		if (!disconnecting) {
			ignoreNextCall = true;
		}
		zeemoteHelper.showMain(currentDisplayable);
	}

	/**
	 * Forces disconnection of Zeemote controller.
	 */
	public static void forceDisconnect() {
		if (!initialized) {
			return;
		}
		// While ignoreNextCall is armed, the disconnect request is dropped and the flag stays set.
		if (ignoreNextCall) {
			return;
		}
		// onStatus skips its screens until onConnected clears this.
		disconnecting = true;
		try {
			zeemote.disconnect();
		} catch (Exception exc) {
		}
	}

	/**
	 * Runs splash screen and then pairs/connects controller.
	 */
	public static void runSplash() {
		if (!initialized) {
			return;
		}
		// 0 means the splash has not been shown, 1 means it is on screen (paintOverlay draws it),
		// and 2 means it is done. A call during 1 returns at once.
		switch (splashState) {
		case 0:
			splashState = 1;
			canvas.repaint();
			canvas.serviceRepaints();
			try {
				// Blocks the calling thread for 2 seconds while the splash stays up.
				Thread.sleep(2000);
			} catch (Exception exc) {
			}
			splashState = 2;
			break;
		case 1:
			return;
		default:
			break;
		}
		// connecting keeps later calls from opening the connection screen again.
		if (!connected && !connecting) {
			connecting = true;
			zeemoteHelper.showSecondary(currentDisplayable);
		}
	}

	/**
	 * Internal controller connection and status processing.
	 */
	public final void onConnected() {
		connected = true;
		disconnecting = false;
		batteryState = 0;
	}

	public final void onStatus(StatusEvent event) {
		// Any status event counts as a lost connection.
		connected = false;
		if (disconnecting) {
			return;
		}
		if (event.isError()) {
			// Offer to reconnect
			zeemoteHelper.showRetry(currentDisplayable);
		} else {
			// Zeemote was disconnected
			showReadyScreen();
		}
	}

	public final void onBatteryChanged(BatteryEvent event) {
		int level = event.getLevel();
		// Levels at or above the warning level leave batteryState unchanged; only onConnected
		// resets it to 0.
		if (level < event.getCriticalLevel()) {
			// Battery is critically low
			batteryState = 2;
		} else if (level < event.getWarningLevel()) {
			// Battery is low - warn user
			batteryState = 1;
		}
	}

	public final void onButtonPressEvent(ButtonEvent event) {
		// Turns the display backlight on at full level on controller input.
		DeviceControl.setLights(0, 100);
		// Controller ids 0-3 map to bits 16, 32, 64 and 128; other ids are ignored.
		switch (event.getButtonId()) {
		case 0:
			onButtonPressed(16);
			break;
		case 1:
			onButtonPressed(32);
			break;
		case 2:
			onButtonPressed(64);
			break;
		case 3:
			onButtonPressed(128);
			break;
		}
	}

	public final void onButtonReleaseEvent(ButtonEvent event) {
		switch (event.getButtonId()) {
		case 0:
			onButtonReleased(16);
			break;
		case 1:
			onButtonReleased(32);
			break;
		case 2:
			onButtonReleased(64);
			break;
		case 3:
			onButtonReleased(128);
			break;
		}
	}

	/**
	 * Stick move events (coordinates).
	 */
	public final void onStickEvent(StickEvent event) {
		DeviceControl.setLights(0, 100);
		stickX = event.getScaledX(-100, 100);
		stickY = event.getScaledY(-100, 100);
		// The position is stored even when stick input is off.
		if (sticksEnabled) {
			updateDpad();
		}
	}

	/**
	 * Converts 2d coordinates of a stick to DPAD.
	 */
	public final void updateDpad() {
		if (!initialized) {
			return;
		}
		if (!connected) {
			return;
		}

		int oldDpadState = dpadState;

		if (brightness != 0) {
			boolean right = (oldDpadState & 8) != 0;
			boolean left = (oldDpadState & 4) != 0;
			boolean top = (oldDpadState & 1) != 0;
			boolean bottom = (oldDpadState & 2) != 0;

			// Sign-bit tests: true when the value is 0 or more.
			boolean newRight = (stickX & 0x80000000) == 0;
			boolean newBottom = (stickY & 0x80000000) == 0;
			// Process Horizontal movement
			if (stickX / 30 == 0) // small amplitude - ignore
			{
				if (right) {
					// Simple release
					dpadState ^= 8;
				} else if (left) {
					dpadState ^= 4;
				}
			} else {
				if (newRight) {
					if (left) {
						dpadState ^= 4; // Opposite direction
					}
					// Subtraction binds before &, so this tests stickX >= 80. A direction is
					// pressed only at 80 or more but released only inside -29..29 or on crossing
					// to the other side, so 30..79 keeps the current state.
					if ((stickX - 80 & 0x80000000) == 0) {
						dpadState |= 8;
					}
				} else {
					if (right) {
						dpadState ^= 8; // Opposite direction
					}
					// True when stickX + 80 < 0, i.e. stickX <= -81.
					if ((stickX + 80 & 0x80000000) != 0) {
						dpadState |= 4;
					}
				}
			}
			// Process Vertical movement
			if (stickY / 30 == 0) // small amplitude - ignore
			{
				if (bottom) {
					// Simple release
					dpadState ^= 2;
				} else if (top) {
					dpadState ^= 1;
				}
			} else {
				if (newBottom) {
					if (top) {
						dpadState ^= 1; // Opposite direction
					}
					if ((stickY - 80 & 0x80000000) == 0) {
						dpadState |= 2;
					}
				} else {
					if (bottom) {
						dpadState ^= 2; // Opposite direction
					}
					if ((stickY + 80 & 0x80000000) != 0) {
						dpadState |= 1;
					}
				}
			}
			// Listeners get whole bit sets, e.g. 9 for up and right held together, not single
			// directions.
			if (oldDpadState != dpadState) {
				onDirectionReleased(oldDpadState);
				onDirectionPressed(dpadState);
			}
		}
		// Reported on every call, even when the bit set is unchanged.
		onStickMoved(stickX, stickY);
	}

	/**
	 * Paints Zeemote splash screen and battery warning.
	 */
	public static void paintOverlay(Graphics g) {
		if (!initialized) {
			return;
		}
		if (splashState == 1) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Subtraction binds before >>, so this centres the image: a 240-wide screen and a
			// 200-wide image give x = 20.
			g.drawImage(readyImage, screenWidth - readyImageWidth >> 1, screenHeight - readyImageHeight >> 1, 0);
		}
		long currentTime;
		switch (batteryState) {
		case 0:
			return;
		case 1:
			currentTime = System.currentTimeMillis();
			// Low battery blinks every 500 ms and critical every 150 ms; the phase toggles only
			// when a repaint comes after the interval.
			if (currentTime - blinkTime > 500) {
				blinkTime = currentTime;
				blinkVisible = !blinkVisible;
			}
			if (blinkVisible) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(batteryImage, screenWidth - batteryImageWidth >> 1, screenHeight - batteryImageHeight >> 1, 0);
				return;
			}
			break;
		case 2:
			currentTime = System.currentTimeMillis();
			if (currentTime - blinkTime > 150) {
				blinkTime = currentTime;
				blinkVisible = !blinkVisible;
			}
			if (blinkVisible) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(batteryImage, screenWidth - batteryImageWidth >> 1, screenHeight - batteryImageHeight >> 1, 0);
			}
		}
	}
}
