// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that puts itself in
// full-screen mode, nothing more.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
