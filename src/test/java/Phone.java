import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game as MicroEmulator's headless launcher starts it, presses its keys, and reads its
 * state through the MIDlet's own class loader (the only one in which the game finds its resources).
 */
public final class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public static final CountDownLatch ended = new CountDownLatch(1);
	/** Frames painted to the phone's screen, counted as each one is done. */
	public static final AtomicInteger frames = new AtomicInteger();

	public static void start() throws Exception {
		Thread launcher = new Thread(() -> Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "CMidlet" }));
		launcher.setDaemon(true);
		launcher.start();
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMidlet")
						&& get("CMidlet", "screen") != null);
		((EmulatorContext) get(DeviceFactory.getDevice().getDeviceDisplay(), "context")).getDisplayComponent()
				.addDisplayRepaintListener(image -> frames.incrementAndGet());
		// Tells the test when the MIDlet ends itself
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(Phone.class.getClassLoader(),
				new Class<?>[] { MicroEmulator.class }, (proxy, m, args) -> {
					if (m.getName().equals("notifyDestroyed")) {
						ended.countDown();
					}
					return m.invoke(emulator, args);
				}));
	}

	/** Through the sound prompt (left soft key yes, right no) and the intro to the title screen. */
	public static void toTitle(boolean sound) throws Exception {
		start();
		waitFor("the sound prompt", () -> i(canvas(), "introPhase") == 3);
		press(sound ? SOFT_LEFT : SOFT_RIGHT);
		waitState(7);
	}

	public static void newGame() throws Exception {
		toTitle(false);
		press(FIRE);
		waitState(10);
	}

	public static Object canvas() throws Exception {
		return get("CMidlet", "screen");
	}

	public static Object player() throws Exception {
		return get("Actor", "player");
	}

	/** The actor of a map sprite, or null while it is not spawned. */
	public static Object actorOf(int sprite) throws Exception {
		int slot = ((short[]) get("GameCanvas", "spriteSlots"))[sprite];
		return slot < 0 ? null : ((Object[]) get("GameCanvas", "actors"))[slot];
	}

	/** A static field when owner is a class name, else the owner's field. */
	public static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner instanceof String ? null : owner);
	}

	public static int i(Object owner, String name) throws Exception {
		return ((Number) get(owner, name)).intValue();
	}

	public static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner instanceof String ? null : owner, value);
	}

	private static Field field(Object owner, String name) throws Exception {
		Class<?> c = owner instanceof String ? Class.forName((String) owner, false, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()) : owner.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The player's x in px. */
	public static int x() throws Exception {
		return i(player(), "posX") >> 8;
	}

	public static int state() throws Exception {
		return i("GameCanvas", "screenState");
	}

	/** Puts the player at x, y px (feet); tests use it to reach a place without the walk there. */
	public static void teleport(int x, int y) throws Exception {
		set(player(), "posX", x << 8);
		set(player(), "posY", y << 8);
	}

	/** Moves a menu's cursor to the item (no menu has more than 7) and picks it. */
	public static void pick(int item) throws Exception {
		for (int presses = 0; i("GameCanvas", "menuCursor") != item; presses++) {
			if (presses == 7) {
				throw new AssertionError("the menu cursor never reached item " + item);
			}
			press(RIGHT);
		}
		press(FIRE);
	}

	public static void press(int key) throws Exception {
		holdUntil(key, "nothing", () -> true);
	}

	/** Holds the key for the frames that the game paints in ms at its 80 ms a frame, however busy the machine. */
	public static void hold(int key, long ms) throws Exception {
		final int end = frames.get() + (int) (ms / 80);
		holdUntil(key, ms / 80 + " frames", () -> frames.get() >= end);
	}

	/** Holds the key until the condition holds. */
	public static void holdUntil(int key, String what, Callable<Boolean> condition) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		taken("key " + key);
		waitFor(what, condition);
		// A key that ends the game is not released: the display has gone with it
		if (ended.getCount() != 0) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
			taken("the release of key " + key);
		}
	}

	/**
	 * Waits until the game has taken all it was sent: the event thread has passed it on, the key
	 * queue is empty, and the frame that read it is painted. A game that has ended takes nothing more.
	 */
	private static void taken(String what) throws Exception {
		passed(what);
		waitFor(what + " read from the key queue", () -> ended.getCount() == 0 || i("GameCanvas", "queueHead") == i("GameCanvas", "queueTail"));
		waitFrames(1);
	}

	/** Waits until the event thread has run all that was put on it before. */
	private static void passed(String what) throws Exception {
		final CountDownLatch marker = new CountDownLatch(1);
		MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(marker::countDown);
		waitFor(what + " passed on by the event thread", () -> ended.getCount() == 0 || marker.getCount() == 0);
	}

	/** Waits until n more frames are painted, or the game has ended. */
	public static void waitFrames(int n) throws Exception {
		final int end = frames.get() + n;
		waitFor(n + " frames", () -> ended.getCount() == 0 || frames.get() >= end);
	}

	/**
	 * Another screen takes the display, as a call or a browser does on a phone, then the game is
	 * shown again. The display hides the old screen in an event that it posts while showing the new
	 * one, hence two passes of the event thread.
	 */
	public static void hideAndShow() throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		Displayable game = display.getCurrent();
		display.setCurrent(new Form("call"));
		passed("the call shown");
		passed("the game hidden");
		display.setCurrent(game);
		passed("the game shown");
		waitFrames(1);
	}

	/** What the phone's screen shows now. */
	public static BufferedImage screen() {
		J2SEMutableImage shown = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(shown.getImage(), 0, 0, null);
		return copy;
	}

	public static void waitState(final int s) throws Exception {
		waitFor("state " + s, () -> state() == s);
		// A screen's first frames may take no keys
		waitFrames(3);
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
