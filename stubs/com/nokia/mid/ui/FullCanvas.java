package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which Nokia phones bring and no registry
 * serves. Being a Canvas is all the game needs; the host shows it like any other canvas.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
	}
}
