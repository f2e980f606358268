/*
 * Stands in for the phone's Nokia UI API, which is not available here: only the member the game
 * calls, filling a polygon with an ARGB colour blended over what is already drawn.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
