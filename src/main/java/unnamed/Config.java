package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen, timing and key settings of the game: a 320x240 screen, map segments of 10x8 tiles of
 * 32 px, and the emulator's key codes.
 */
public final class Config {
	public static final int width = 320;
	public static final int height = 240;
	public static final int screenWidth = width;
	public static final int screenHeight = height;
	public static final int centerX = screenWidth >> 1;
	public static final int centerY = screenHeight >> 1;
	public static final int viewWidth = screenWidth;
	public static final int viewHeight = screenHeight;
	// The camera keeps the hero in the middle of the screen.
	public static final int cameraOffsetX = centerX;
	public static final int cameraOffsetY = centerY;
	public static final int frameRate = 20;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final int logoAnchor = Graphics.HCENTER | Graphics.VCENTER;
	// true: the left soft key is logical key 18 (pause, send), the right one 19 (map, back).
	public static final boolean swapSoftKeys = true;
	public static final int softKeyLeft = -6;
	public static final int softKeyRight = -7;
	public static final int keyFire = -5;
	public static final int keyUp = -1;
	public static final int keyDown = -2;
	public static final int keyLeft = -3;
	public static final int keyRight = -4;
	public static final boolean forceServiceRepaints = true;
	public static final boolean useSleep = true;
	public static final boolean gcOnExit = true;
	public static final boolean trackElapsed = true;
}
