/*
 * Describes a sprite sheet read from one binary stream: rectangular regions of an image, frames
 * built from several region pieces, and animations that list frame indices per step. An embedded
 * image can be decoded from the stream; otherwise one must be set with setImage before drawing.
 * readData, reached through loadFromResource, must run before any getter or draw call, since every
 * array is created there. drawAnimStep looks up a step's frame and passes it to drawFrame, which
 * draws each piece through Graphics.drawRegion.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSet {
	/**
	 * bounds and extents hold four signed bytes per frame; regions holds four shorts per region,
	 * used by drawFrame as x, y, width and height in the image.
	 */
	private byte[] bounds, extents;
	private short[] regions;
	/**
	 * frames[f] is a flat run of pieces, four shorts each: region index, flip bits, x offset and y
	 * offset from the draw point.
	 */
	private short[][] frames, animations;
	private byte[] stepCounts;
	private Image image;
	private boolean hasImage;
	private int regionCount;
	
	public final void loadFromResource(String path) {
		try {
			readData(new DataInputStream(getClass().getResourceAsStream(path)));
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public final void setImage(Image image) {
		this.image = image;
	}
	
	public final Image getImage() {
		return image;
	}
	
	/**
	 * Stream order is a flag byte, then regions, then frames with their bounds and extents, then
	 * animations, then a length-prefixed encoded image if the flag was nonzero; a short stream
	 * throws IOException, which loadFromResource only prints, leaving later fields unset.
	 */
	private void readData(DataInputStream stream) throws IOException {
		hasImage = stream.readByte() != 0;
		System.out.println(hasImage);
		
		int count = stream.readUnsignedShort();
		regionCount = count;
		regions = new short[count << 2];
		for(int i = 0; i < count; ++i) {
			for(int j = 0; j < 4; ++j) regions[i * 4 + j] = stream.readShort();
		}
		
		count = stream.readUnsignedShort();
		frames = new short[count][];
		bounds = new byte[count << 2];
		extents = new byte[count << 2];
		for(int i = 0; i < count; ++i) {
			// The piece count is an unsigned byte, so a frame has 0 to 255 pieces of four shorts.
			int length = stream.readUnsignedByte();
			frames[i] = new short[length << 2];
			for(int j = 0; j < length << 2; ++j) frames[i][j] = stream.readShort();
			
			stream.readFully(bounds, i << 2, 4);
			stream.readFully(extents, i << 2, 4);
		}
		
		count = stream.readUnsignedShort();
		stepCounts = new byte[count];
		animations = new short[count][];
		for(int i = 0; i < count; ++i) {
			int length = stream.readUnsignedByte();
			stepCounts[i] = (byte) length;
			// Each entry here holds two shorts; only the first, a frame index, is read by
			// getFrameIndex and drawAnimStep.
			animations[i] = new short[length << 1];
			for(int j = 0; j < length << 1; ++j) animations[i][j] = stream.readShort();
		}
		
		if(hasImage) {
			byte[] buf = new byte[stream.readUnsignedShort()];
			stream.readFully(buf);
			image = Image.createImage(buf, 0, buf.length);
			System.out.println(image);
		}
		stream.close();
	}
	
	public final int getFrameIndex(int anim, int step) {
		return animations[anim][step << 1];
	}
	
	public final int[] getBounds(int frame, boolean flipH, boolean flipV) {
		int[] result = new int[4];
		
		for(int i = 0; i < 4; ++i) result[i] = bounds[(frame << 2) + i];
		// Horizontal flip mirrors entries 0 and 2 around the origin and swaps them: (-4, _, 10, _)
		// becomes (-10, _, 4, _); vertical flip does the same to entries 1 and 3.
		if(flipH) {
			int temp = -result[2];
			result[2] = -result[0];
			result[0] = temp;
		}
		if(flipV) {
			int temp = -result[3];
			result[3] = -result[1];
			result[1] = temp;
		}
		
		return result;
	}
	
	public final int getStepCount(int anim) {
		return stepCounts[anim];
	}
	
	public final void drawAnimStep(Graphics g, int x, int y, boolean flipH, boolean flipV, int anim, int step) {
		drawFrame(g, x, y, flipH, flipV, animations[anim][step << 1]);
	}
	
	public final void drawFrame(Graphics g, int x, int y, boolean flipH, boolean flipV, int frame) {
		short[] data = frames[frame];
		
		for(int i = 0; i < data.length; i += 4) {
			// The region index is scaled by four to reach its entry in regions; in the flip byte,
			// bit value 2 mirrors the piece horizontally and 1 vertically, each XORed with the
			// caller's flip.
			int region = data[i] << 2;
			int flip = data[i + 1] & 0x000000FF;
			short reg_x = regions[region];
			short reg_y = regions[region + 1];
			short reg_width = regions[region + 2];
			short reg_height = regions[region + 3];
			boolean hFlip = (flipH ^ (flip & 2) != 0);
			boolean vFlip = (flipV ^ (flip & 1) != 0);
			// The caller's flip mirrors the offset around (x, y), and a mirrored piece also shifts
			// back by its size: x 100, offset 10, width 16, flipH gives 100 - 10 - 16 = 74, so the
			// piece spans 74..90 instead of 110..126.
			int draw_x = flipH ? (x - data[i + 2]) : (x + data[i + 2]);
			int draw_y = flipV ? (y - data[i + 3]) : (y + data[i + 3]);
			draw_x -= hFlip ? reg_width : 0;
			draw_y -= vFlip ? reg_height : 0;
			
			// A vertical-only flip maps to mirror plus 180-degree rotation, and both flips to a
			// plain 180-degree rotation.
			int trans = Sprite.TRANS_NONE;
			if(hFlip || vFlip) {
				if(hFlip && !vFlip) trans = Sprite.TRANS_MIRROR;
				else if(!hFlip && vFlip) trans = Sprite.TRANS_MIRROR_ROT180;
				else if(hFlip && vFlip) trans = Sprite.TRANS_ROT180;
			}
			g.drawRegion(image, reg_x, reg_y, reg_width, reg_height, trans, draw_x, draw_y, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public static void drawImageAligned(Graphics g, Image image, int x, int y, int w, int h, int anchor, int pos_x, int pos_y, int trans){
		// x, y, anchor and trans are ignored: source offset, transform and anchor are always zero
		int srcX = 0, srcY = 0, srcTrans = 0, srcAnchor = 0;
		int[] destPos = new int[] { pos_x, pos_y };
	    if ((srcTrans & Sprite.TRANS_MIRROR) != 0)
	      destPos[0] = (destPos[0] - image.getWidth() + srcX + w);
	    else {
	      destPos[0] = (destPos[0] - srcX);
	    }
	    if ((srcTrans & Sprite.TRANS_MIRROR_ROT180) != 0)
	      destPos[1] = (destPos[1] - image.getHeight() + srcY + h);
	    else {
	      destPos[1] = (destPos[1] - srcY);
	    }
	    if ((srcAnchor & Graphics.HCENTER) != 0)
	      destPos[0] -= w / 2;
	    else if ((srcAnchor & Graphics.RIGHT) != 0)
	      destPos[0] -= w;
	    if ((srcAnchor & Graphics.VCENTER) != 0)
	      destPos[1] -= h / 2;
	    else if ((srcAnchor & Graphics.BOTTOM) != 0) {
	      destPos[1] -= h;
	    }
	    // The image is drawn at (pos_x, pos_y) clipped to w by h, so only its top-left w by h area
	    // shows; the clip is then set to the full Config screen, replacing any earlier clip.
	    g.setClip(pos_x, pos_y, w, h);
	    g.drawImage(image, destPos[0], destPos[1], srcAnchor);
	    g.setClip(0, 0, Config.width,Config.height);
	}
}
