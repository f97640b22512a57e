/*
 * Builds a MenuScreen canvas, shows it, and runs it on its own thread, while the lifecycle
 * callbacks toggle that canvas's paused and done flags.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
	public GameCanvas canvas;
	
	public Game() {
		System.gc();
		
		canvas = new MenuScreen(this);
		Display.getDisplay(this).setCurrent(canvas);
		
		// Passing the canvas to Thread means its run method executes on this new thread.
		new Thread(canvas).start();
	}
	
	public final void startApp() {		
		Display.getDisplay(this).setCurrent(canvas);
		canvas.paused = false;
  }
	
	public final void pauseApp() { 
		canvas.paused = true; 
	}
	
	public final void destroyApp(boolean unconditional) { 
		canvas.releaseResources();
		
		canvas.done = true;
		
		notifyDestroyed(); 
	}
}
