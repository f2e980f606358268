/*
 * Stands in for the phone's Nokia UI API, which is not available here. The polygon is filled row
 * by row (even-odd rule at pixel centres) into an ARGB image, which drawImage blends over the
 * screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
				int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
				for (int i = 0; i < nPoints; i++) {
					minX = Math.min(minX, xPoints[xOffset + i]);
					maxX = Math.max(maxX, xPoints[xOffset + i]);
					minY = Math.min(minY, yPoints[yOffset + i]);
					maxY = Math.max(maxY, yPoints[yOffset + i]);
				}
				int w = maxX - minX, h = maxY - minY;
				if (nPoints < 3 || w <= 0 || h <= 0) return;
				int[] rgb = new int[w * h];
				for (int row = 0; row < h; row++) {
					double py = minY + row + 0.5;
					for (int col = 0; col < w; col++) {
						double px = minX + col + 0.5;
						boolean inside = false;
						for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
							int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
							int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
							if ((yi > py) != (yj > py) && px < xi + (py - yi) * (xj - xi) / (yj - yi)) {
								inside = !inside;
							}
						}
						if (inside) rgb[row * w + col] = argbColor;
					}
				}
				g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
