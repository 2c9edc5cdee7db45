// Stand-in for the Nokia UI API's FullCanvas (not served by any registry): a MIDP Canvas that
// turns on full-screen mode. Nothing else of the Nokia API is called by the game.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
