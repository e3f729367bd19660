package dream.game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Config;

/**
 * <b>ImageUtil</b>
 * <p>
 * A utility class to aid with common functions related to
 *   manipulating and creating Images.
 * </p>
 * <hr>
 */
public final class ImageUtil
{

	// The first 18 bytes precede the resource data, the last 12 follow it.
	private static byte[] PNG_HEADER = {
		(byte) 137,80,78,71,13,10,26,10,  //header
		0,  0 , 0, 13,  //IHDR chunk


		73, 72 , 68, 82,// IHDR

		0,0,
		0,0,0,0,
		73, 69 , 78, 68, (byte)174, 66, 96, (byte)130   //IEND and CRC
	};
	private static final int screenWidth = Config.width;

	/**
	 * Loads Image from Resource and returns a loaded
	 * Image object, or null in the event of a failure
	 * @param imagePath The location of the image
	 * @return Image object. Will be null in the event of error.
	 */
	public static Image loadImage(String imagePath)
	{
		// Returns null when both the packed and the plain resource fail to load.
		Image image = null;

		// Perform checks to make sure the image path is valid
		if(!imagePath.startsWith("/")) imagePath = "/"+imagePath;
		String tmp = imagePath;
		try {
			// Any path containing ".png" is read from the same name ending in ".dat", which holds
			// only the middle of the file.
			if(imagePath.indexOf(".png")!=-1){
				imagePath = imagePath.substring(0,
						imagePath.length()-".png".length());
				imagePath = imagePath + ".dat";
			}
			InputStream is = "".getClass().getResourceAsStream(imagePath);
			// This relies on available() reporting the whole resource and on one read() filling
			// it.
			byte[] imgbuf = new byte[is.available()];
			is.read(imgbuf);
			is.close();
			// The result is 18 header bytes, then the resource bytes, then 12 trailer bytes. A
			// 100-byte resource gives 130 bytes.
			byte[] buf = new byte[imgbuf.length + PNG_HEADER.length];
			//PNG头
			System.arraycopy(PNG_HEADER,0,buf,0,18);
			//IDAT
			System.arraycopy(imgbuf,0,buf,18,imgbuf.length);
			System.arraycopy(PNG_HEADER,18,buf,buf.length-12,12);
			ByteArrayInputStream inputstream = new ByteArrayInputStream(buf);
			image = Image.createImage(inputstream);
		} catch(Exception ex) {
			// Fallback: if the packed form is missing or broken, the original path is loaded as an
			// ordinary image.
			try {
				imagePath = tmp;
				if(!imagePath.startsWith("/")) imagePath = "/"+imagePath;
				Object object = new Object();
				InputStream stream = object.getClass().getResourceAsStream(
						imagePath);
				if(stream == null){
					GameCanvas.logMessage(false, "资源加载错误"+imagePath);
				} else {
					image = Image.createImage(stream);
					stream.close();
				}
			} catch(Exception ex2) {
				GameCanvas.logMessage(false, "资源加载错误"+imagePath);
			}
		}
		return image;
	} // ENDMETHOD

	/**
	 * It simply clears the background with
	 *   the specified color.
	 * @param color The color of the Screen
	 */
	static final void clearScreen(int color, Graphics graphics)
	{
		graphics.setColor(color);
		graphics.fillRect(0, 0, Config.width, Config.height);
	}

	/**
	 * Eight copies shifted one pixel in every direction form a border, and the foreground copy
	 * drawn last covers the middle.
	 */
	public static void drawOutlinedString(Graphics graphics, String str, int drawX, int drawY,
			int foreGroundColor, int borderColor, int anchor)
	{
		graphics.setColor(borderColor); // color for outline text
		graphics.drawString(str, drawX - 1, drawY - 1, anchor); // upper left
		graphics.drawString(str, drawX + 1, drawY - 1, anchor); // upper right
		graphics.drawString(str, drawX - 1, drawY + 1, anchor); // lower left
		graphics.drawString(str, drawX + 1, drawY + 1, anchor); // lower right
		graphics.drawString(str, drawX , drawY + 1, anchor); // bottom
		graphics.drawString(str, drawX, drawY - 1, anchor); // top
		graphics.drawString(str, drawX + 1, drawY, anchor); // right
		graphics.drawString(str, drawX - 1, drawY, anchor); // left

		graphics.setColor(foreGroundColor); // color for text
		graphics.drawString(str, drawX, drawY, anchor);
	}
	public static String[] wrapText(String content, int textWidth, Font font) {
		return wrapTextWithBreaks(content, textWidth, font, "");
	}

	/**
	 * Splits text into lines no wider than textWidth. Both a literal backslash-n and a real
	 * newline end a line. Empty input gives an empty array.
	 */
	private static String[] wrapTextWithBreaks(String content, int textWidth, Font font,
			String breakChars)
	{
		String rest;
		Vector vector;

		vector = new Vector();
		rest = content;

		int searchFrom = 1;
		// A width below one space is raised to two spaces. A character wider than the line still
		// takes a line of its own, so the text always shrinks.
		if (textWidth < font.stringWidth(" "))
			textWidth = font.stringWidth("  ");
		try
		{
			//Extract the String[]
			while (!rest.equals(""))
			{

				int index1 = rest.indexOf("\\n");
				int index2 = rest.indexOf("\n");
				int breakAt = 0;
				int cutAt = -1;
				int skipChars;

				//Choose which index to use.
				breakAt = Math.min(index1, index2);
				if (breakAt < 0)
					breakAt = Math.max(index1, index2);
				if (breakAt < 0)
					skipChars = 0;
				else
				{
					cutAt = breakAt;
					// A backslash-n pair takes two characters, a real newline one.
					skipChars = breakAt == index2 ? 1 : 2;
				}
				//See if the text before the line break is too wide.
				if (cutAt > 0)
				{
					// If the text before the break is too wide, the break is ignored and the line
					// is cut by width instead.
					if (font.stringWidth(rest.substring(0, cutAt)) >= textWidth)
					{
						skipChars = 0;
						cutAt = -1;
					}
				}
				if (cutAt == -1)
				{
					// The search starts from the previous line's length, then steps up or down
					// until the prefix fits and one more character would not.
					if (searchFrom > rest.length())
						cutAt = rest.length();
					else
					{
						int sign = 1;
						cutAt = searchFrom;
						if (font.stringWidth(rest.substring(0, cutAt)) > textWidth)
							sign = -1;
						if (cutAt < rest.length())
						{
							while (font.stringWidth(rest.substring(0, cutAt)) > textWidth
									|| font.stringWidth(rest
											.substring(0, cutAt + 1)) <= textWidth)
							{
								cutAt += sign;
								if (cutAt == rest.length())
									break;
							}
						}
						if (cutAt == 0)
							cutAt = 1;
					}
					//Find the most appropriate breaking point (if necessary)
					if (!breakChars.equals(""))
					{
						int widthCut = cutAt;
						if (cutAt < rest.length())
						{
							do
							{
								if (breakChars.indexOf(rest.substring(cutAt - 1, cutAt)) != -1)
									break;
							} while (--cutAt != 0);
							if (cutAt == 0)
								cutAt = widthCut;
						}
					}
				}
				searchFrom = cutAt;
				vector.addElement(rest.substring(0, cutAt));
				if (cutAt == rest.length())
					rest = "";
				else
					rest = rest.substring(cutAt + skipChars);
			}
		}
		catch (Exception e)
		{
		}
		String[] strArray = new String[vector.size()];
		vector.copyInto(strArray);
		return (strArray);
	}

	/**
	 * 缩放图片尺寸为115x90
	 * @param src 原始图片
	 * @param newWidth 未使用
	 * @param newHeight 未使用
	 * @return imgRet
	 */
	public static Image scaleImage(Image src, int newWidth, int newHeight)
	{
		int sw = src.getWidth();
		int sh = src.getHeight();
		int srcPixels[] = new int[sw * sh];
		int pixels[] = new int[115 * 90];
		src.getRGB(srcPixels, 0, sw, 0, 0, sw, sh);
		for(int i = 0; i < 115; i++)
		{
			for(int j = 0; j < 90; j++)
			{
				// Nearest-neighbour sampling: a source 230 wide maps target column i to source
				// column about 2*i.
				int h = roundDiv(j, sh, 90);
				if(h >= sh) h = sh - 1;
				int w = roundDiv(i, sw, 115);
				if(w >= sw) w = sw - 1;
				pixels[j * 115 + i] = srcPixels[h * sw + w];
			}
		}
		return Image.createRGBImage(pixels, 115, 90, true);
	}

	private static int roundDiv(int n, int b, int x)
	{
		// Computes n*b/x rounded to the nearest integer. For n=1, b=3, x=2: (3+1)/2 = 2.
		return (n * b + (x >> 1)) / x;
	}
	public static Image applyMask(String imagePath, String maskPath){

		int width = 0;
		int height = 0;
		int[] pixels = null;
		try {
			Image srcImg = loadImage(imagePath);
			width = srcImg.getWidth();
			height = srcImg.getHeight();
			pixels = new int[width * height];
			srcImg.getRGB(pixels, 0, width, 0, 0, width, height);

			Image maskImg = loadImage(maskPath);
			int maskWidth = maskImg.getWidth();
			int maskHeight = maskImg.getHeight();
			int[] pixelsMask = new int[maskWidth * maskHeight];
			maskImg.getRGB(pixelsMask, 0, maskWidth, 0, 0, maskWidth, maskHeight);

			for (int i = 0; i < pixelsMask.length; i++) {
				// Only the mask's blue byte is used, inverted. Blue 255 gives alpha 0, so the
				// pixel becomes transparent.
				pixelsMask[i] = 255 - (pixelsMask[i] & 0x000000ff);
			}
			// The mask is indexed with the source width, so it must be at least as large as the
			// source.
			for (int i = 0; i < width; i++) {
				for (int j = 0; j < height; j++) {
					pixels[(width * j) + i] = pixels[(width * j) + i]
					                                 & ((pixelsMask[(width * j) + i] << 24) | 0x00ffffff);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Returning from finally hides any exception. After a failure it may build from a null
			// or partly filled array.
			return Image.createRGBImage(pixels, width, height, true);
		}
	}

}
