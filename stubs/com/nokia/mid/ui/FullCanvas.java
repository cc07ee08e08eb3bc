/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
 * a Canvas that takes the whole screen, as Nokia's FullCanvas does.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas also defines soft and arrow key codes.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
