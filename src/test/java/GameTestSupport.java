import java.io.File;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way a user does, in MicroEmulator's headless device (in-process, with the
 * properties of the built .jad and file record stores), and drives it through the canvas's key
 * callbacks.
 */
public class GameTestSupport {
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;

	public static GameCanvas canvas;

	/** Removes the record stores (the tests' user.home is their own), so the next start is a first start. */
	public static void clearRecords() {
		File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
		for (int i = 0; suites != null && i < suites.length; i++) {
			File[] files = suites[i].listFiles();
			for (int j = 0; files != null && j < files.length; j++) {
				files[j].delete();
			}
		}
	}

	/** Starts (or restarts) the MIDlet and waits until the canvas loop runs. */
	public static GameCanvas start() throws Exception {
		return start("target/football.jad");
	}

	public static GameCanvas start(String jad) throws Exception {
		if (canvas != null) {
			// The running MIDlet ends its loop first, as when the user leaves it.
			canvas.done = true;
			Thread.sleep(1000);
		}
		GameCanvas.instance = null;
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--propertiesjad",
				new File(jad).getAbsolutePath(), "Game" });
		waitFor(new Condition() {
			public boolean holds() {
				return GameCanvas.instance != null && GameCanvas.instance.active;
			}
		}, 20000);
		canvas = GameCanvas.instance;
		return canvas;
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(Condition condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Paints the canvas in full into an image, as the display would show it, and returns its pixels. */
	public static int[] screen() {
		Image image = Image.createImage(128, 128);
		synchronized (canvas) {
			canvas.fullRedraw = true;
			canvas.repaintPending = true;
			canvas.paint(image.getGraphics());
		}
		int[] pixels = new int[128 * 128];
		image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
		return pixels;
	}

	/** Presses and releases a key, leaving the loop a few frames to see each. */
	public static void press(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		Thread.sleep(3 * canvas.frameDelayMs);
		canvas.keyReleased(keyCode);
		Thread.sleep(3 * canvas.frameDelayMs);
	}
}
