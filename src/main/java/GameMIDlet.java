/*
 * Starts the game: it creates the canvas, shows it on the display and runs a loop thread that
 * repaints the canvas after a fixed delay.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
	static short frameDelay = 100;
	static int frameCount = 0;

	static GameMIDlet instance;

	static Display display;

	MainCanvas canvas = new MainCanvas();

	Thread thread;

	/**
	 * The loop thread starts here, before startApp has set display.
	 */
	public GameMIDlet() {
		instance = this;
		thread = new Thread(this);
		thread.start();
	}

	public void startApp() {
		display = Display.getDisplay(this);
		display.setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	/**
	 * Each tick counts the frame, sleeps frameDelay milliseconds (100) and waits for the repaint
	 * through serviceRepaints. Exceptions are dropped, and the loop never ends.
	 */
	public void run() {
		while (true) {
			try {
				frameCount++;
				Thread.sleep(frameDelay);
				canvas.repaint();
				canvas.serviceRepaints();
			} catch (Exception e) {
			}
		}
	}

}
