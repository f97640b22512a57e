package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectUtils on MIDP 2.0. The flips and the 180 degree rotation are
 * done with Graphics.drawRegion transforms. MIDP 2.0 Graphics can't blend, so setARGBColor keeps
 * the colour and drops the alpha: translucent fills are drawn opaque (this stand-in's limit).
 */
public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				int transform = Sprite.TRANS_NONE;
				if (manipulation == 8192) {
					transform = Sprite.TRANS_MIRROR;
				} else if (manipulation == 16384) {
					transform = Sprite.TRANS_MIRROR_ROT180;
				} else if (manipulation == 180 || manipulation == (8192 | 16384)) {
					transform = Sprite.TRANS_ROT180;
				}
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
			}

			public void setARGBColor(int argb) {
				g.setColor(argb & 0xFFFFFF);
			}
		};
	}
}
