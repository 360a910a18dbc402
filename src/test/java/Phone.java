import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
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

	public static void start() throws Exception {
		Thread launcher = new Thread(() -> Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "CMidlet" }));
		launcher.setDaemon(true);
		launcher.start();
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMidlet")
						&& get("CMidlet", "screen") != null);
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

	/** Moves a menu's cursor to the item and picks it. */
	public static void pick(int item) throws Exception {
		while (i("GameCanvas", "menuCursor") != item) {
			press(RIGHT);
		}
		press(FIRE);
	}

	public static void press(int key) throws Exception {
		hold(key, 100);
	}

	public static void hold(int key, long ms) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		Thread.sleep(ms);
		release(key);
	}

	/** Holds the key until the condition holds. */
	public static void holdUntil(int key, String what, Callable<Boolean> condition) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		waitFor(what, condition);
		release(key);
	}

	private static void release(int key) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(200);
	}

	/** Another screen takes the display for a while, as a call or a browser does on a phone. */
	public static void hideAndShow() throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		Displayable game = display.getCurrent();
		display.setCurrent(new Form("call"));
		Thread.sleep(300);
		display.setCurrent(game);
		Thread.sleep(300);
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
		// A screen's first frame may take no keys
		Thread.sleep(250);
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
