/*
 * Stand-in for the Nokia UI API, which no registry serves: fills a triangle with an ARGB colour,
 * alpha included, through an RGB image drawn over the screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
		int left = Math.min(x1, Math.min(x2, x3)), right = Math.max(x1, Math.max(x2, x3));
		int top = Math.min(y1, Math.min(y2, y3)), bottom = Math.max(y1, Math.max(y2, y3));
		int w = right - left, h = bottom - top;
		if (w <= 0 || h <= 0) return;
		int[] rgb = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// A pixel centre is inside when it lies on the same side of all three edges.
				long px = 2 * (left + x) + 1, py = 2 * (top + y) + 1;
				long d1 = side(px, py, x1, y1, x2, y2), d2 = side(px, py, x2, y2, x3, y3), d3 = side(px, py, x3, y3, x1, y1);
				if ((d1 >= 0 && d2 >= 0 && d3 >= 0) || (d1 <= 0 && d2 <= 0 && d3 <= 0)) rgb[y * w + x] = argbColor;
			}
		}
		g.drawImage(Image.createRGBImage(rgb, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
	}

	private static long side(long px, long py, int ax, int ay, int bx, int by) {
		return (2L * bx - 2L * ax) * (py - 2L * ay) - (2L * by - 2L * ay) * (px - 2L * ax);
	}
}
