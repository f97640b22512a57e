package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics: the two members the game calls, done on MIDP 2.0
 * by DirectUtils.getDirectGraphics.
 */
public interface DirectGraphics {
	void drawImage(Image image, int x, int y, int anchor, int manipulation);

	void setARGBColor(int argb);
}
