/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
 * the image drawing with a manipulation that the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Nokia's interface also has other manipulations and drawing methods.
 */
public interface DirectGraphics {

	int FLIP_HORIZONTAL = 8192;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
