/*
 * Animates one grid icon sliding exactly one cell (icon size plus a 5-pixel gap) left, right, up
 * or down. A slide call sets the direction and target, and each update call then moves the icon by
 * an eased step until it reaches or passes the target. On arrival it snaps to the target, tells
 * the owning TileMap which way it went, and clears its motion state.
 */
package unnamed;

import dream.game.GameCanvas;
import dream.game.ImageUtil;
import javax.microedition.lcdui.Image;

public final class SlidingIcon {
	private int posX;
	private int posY;
	public  Image image;
	
	private final TileMap owner;
	
	public SlidingIcon(TileMap owner, int index, int x, int y, Image image) {
		this.owner = owner;
		this.posX = 0;
		this.posY = 0;
		this.posX = x;
		this.posY = y;
		this.image = image;
		// Fills TileMap's shared static marker array on first use; slots that are already loaded
		// are kept, so later icons load nothing.
		try {
			if (TileMap.markerImages == null) {
				TileMap.markerImages = new Image[3];
			}
			for (int i = 0; i < 3; i++) {
				if (TileMap.markerImages[i] == null) {
					TileMap.markerImages[i] = ImageUtil.loadImage("/mhead_" + i + ".png");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final int[] getScreenPosition() {
		int[] pos = new int[2];
		// Centres the grid: half the spare width goes to the left margin, e.g. a 240-wide screen
		// with 4 columns of 40-pixel icons gives (240 - 4 * 45) >> 1 = 30.
		int offsetX = (Config.screenWidth  - owner.columns * (image.getWidth()  + 5)) >> 1;
		int offsetY = (Config.screenHeight - owner.rows    * (image.getHeight() + 5)) >> 1;
		
		pos[0] = posX + offsetX;
		pos[1] = posY + offsetY;
		return pos;
	}
	
	private static final int SPEED = 3;
	private boolean moving;
	private byte direction; 
           // 0-none
           // 1-left
           // 2-right
           // 3-up
           // 4-down
	private int current;
	private int target;
	private int tick;

	public final void update() {
		// Only a slide call starts motion, and reset stops it after arrival.
		if (moving && direction != 0) {
			switch (direction) {
				case 1: {
						current = posX - nextOffset();
						// A step may pass the target; clamping to it keeps each slide exactly one
						// cell.
						if (current <= target) {
							setX(target);
							notifyOwner(direction);
							reset();
						} else {
							setX(current);
						}
					}
					break;
				case 2: {
						current = posX + nextOffset();
						if (current >= target) {
							setX(target);
							notifyOwner(direction);
							reset();
						} else {
							setX(current);
						}
					}
					break;
				case 3: {
						current = posY - nextOffset();
						if (current <= target) {
							setY(target);
							notifyOwner(direction);
							reset();
						} else {
							setY(current);
						}
					}
					break;
				case 4: {
						current = posY + nextOffset();
						if (current >= target) {
							setY(target);
							notifyOwner(direction);
							reset();
						} else {
							setY(current);
						}
					}
					break;
			}
		}
	}
	
	private void notifyOwner(int direction) {
		switch (direction) {
		case 1: 
			TileMap.onLeftArrived(owner);
			break;
		case 2:
			TileMap.onRightArrived(owner);
			break;
		case 3:
			TileMap.onUpArrived(owner, owner.columns);
			break;
		case 4:
			TileMap.onDownArrived(owner, owner.columns);
			break;
		}
	}
	
	// step grows each tick and is eased through the sine table
	private int nextOffset() {
		// The angle passed is tick doubled, so successive calls use 6, 12, 18 degrees and so on.
		tick += SPEED;
		return GameCanvas.sinDegrees(tick << 1);
	}
	
	private void reset() {
		moving = false;
		direction = 0;
		current = 0;
		target  = 0;
		tick    = 0;
	}
	
	private void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}
	
	private void setX(int x) {
		setPosition(x, posY);
	}
	
	private void setY(int y) {
		setPosition(posX, y);
	}
	
	public final void slideLeft() {
		moving = true;
		direction = 1;
		current   = posX;
		// One cell away, using the same 5-pixel gap as getScreenPosition.
		target    = posX - image.getWidth() - 5;
	}
	
	public final void slideRight() {
		moving = true;
		direction = 2;
		current   = posX;
		target    = posX + image.getWidth() + 5;
	}
	
	public final void slideUp() {
		moving = true;
		direction = 3;
		current   = posY;
		target    = posY - image.getHeight() - 5;
	}
	
	public final void slideDown() {
		moving = true;
		direction = 4;
		current   = posY;
		target    = posY + image.getHeight() + 5;
	}

	/**
	 * Lets other code in the package check whether an icon is still sliding.
	 */
	static boolean isMoving(SlidingIcon icon) {
		return icon.moving;
	}
}
