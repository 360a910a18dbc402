import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {
	public static CMidlet instance = null;
	public static GameCanvas screen = null;

	public CMidlet() {
		instance = this;
	}

	public final void startApp() {
		// The display is fetched before the loop's thread asks for it too; two threads asking at
		// once can get two displays, and the canvas is then never painted.
		Display display = Display.getDisplay(instance);
		// startApp runs again after every pause, so the canvas and its loop are created only once.
		if (screen == null) {
			screen = new GameCanvas();
			screen.startLoop();
		}
		display.setCurrent(screen);
	}

	public final void pauseApp() {
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
