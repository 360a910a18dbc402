/*
 * Reaches the title with sound refused, then visits its menu screens in name order: the cursor's
 * wrap, options, help, about, continue without a save, and a hide while the title shows. Each
 * screen is left with the right soft key, which must return state 7 so that the next test starts
 * from the title.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start with the sound prompt answered no, and the title menu's screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.toTitle(false);
	}

	@Test
	public void a_startReachesTheTitleAndItsMenuCycles() throws Exception {
		assertEquals(7, Phone.state());
		// Answering no at the sound prompt leaves the music off.
		assertFalse((Boolean) Phone.get("GameCanvas", "musicEnabled"));
		for (int item = 1; item <= 7; item++) {
			Phone.press(Phone.RIGHT);
			// Seven right presses wrap the cursor from 6 back to 0, so the expected item is item %
			// 7.
			assertEquals(item % 7, Phone.i("GameCanvas", "menuCursor"));
		}
		Phone.press(Phone.UP);
		// Up from 0 wraps to 6, and down from 6 wraps back to 0.
		assertEquals(6, Phone.i("GameCanvas", "menuCursor"));
		Phone.press(Phone.DOWN);
		assertEquals(0, Phone.i("GameCanvas", "menuCursor"));
	}

	@Test
	public void b_optionsFlipTheMusic() throws Exception {
		Phone.pick(3);
		assertEquals(18, Phone.state());
		Phone.press(Phone.FIRE);
		assertTrue("fire turns the music on", (Boolean) Phone.get("GameCanvas", "musicEnabled"));
		Phone.press(Phone.SOFT_LEFT);
		assertFalse("the left soft key turns it off", (Boolean) Phone.get("GameCanvas", "musicEnabled"));
		// Turning the music off leaves BackgroundMusic with no player.
		assertNull("no track plays with the music off", Phone.get("BackgroundMusic", "player"));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(7, Phone.state());
	}

	@Test
	public void c_helpScrollsWithinItsText() throws Exception {
		Phone.pick(5);
		assertEquals(22, Phone.state());
		// 3000 ms is 37 frames of scrolling; helpScroll goes negative as the text moves up.
		Phone.hold(Phone.DOWN, 3000);
		int bottom = Phone.i(Phone.canvas(), "helpScroll");
		assertTrue(bottom < 0);
		Phone.hold(Phone.DOWN, 500);
		assertEquals("stops at the end of the text", bottom, Phone.i(Phone.canvas(), "helpScroll"));
		Phone.hold(Phone.UP, 3000);
		// Holding up as long brings the scroll back to its top, 0.
		assertEquals(0, Phone.i(Phone.canvas(), "helpScroll"));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(7, Phone.state());
	}

	@Test
	public void d_aboutShowsAndReturns() throws Exception {
		Phone.pick(4);
		assertEquals(6, Phone.state());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(7, Phone.state());
	}

	@Test
	public void e_continueWithoutASaveSaysSo() throws Exception {
		Phone.pick(1);
		// Continue with no save leads to state 8, and saveFlag stays 0.
		Phone.waitState(8);
		assertEquals(0, Phone.i("GameCanvas", "saveFlag"));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(7, Phone.state());
	}

	@Test
	public void f_hiddenOutsidePlayPausesUntilFire() throws Exception {
		Phone.hideAndShow();
		// Hidden outside play, the canvas sets paused, and only fire clears it.
		assertTrue((Boolean) Phone.get(Phone.canvas(), "paused"));
		Phone.press(Phone.RIGHT);
		// The cursor stays at 0 because right is ignored while paused.
		assertEquals("keys other than fire do nothing", 0, Phone.i("GameCanvas", "menuCursor"));
		Phone.press(Phone.FIRE);
		assertFalse((Boolean) Phone.get(Phone.canvas(), "paused"));
		assertEquals(7, Phone.state());
	}
}
