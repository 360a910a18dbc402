/*
 * Starts with sound on, opens the exit prompt (state 3) from the title and answers no and then
 * yes. It then presses the right soft key on the exit screen (state 98) and waits for
 * notifyDestroyed.
 */
import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The start with the sound prompt answered yes, then exit from the title. */
public class ExitTest {

	@Test
	public void exitAsksThenShowsTheExitScreenAndEnds() throws Exception {
		Phone.toTitle(true);
		assertTrue((Boolean) Phone.get("GameCanvas", "soundEnabled"));
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.state());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("no returns to the menu", 7, Phone.state());
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(98, Phone.state());
		// ended still counts 1: the exit screen waits for a key before the MIDlet ends.
		assertEquals(1, Phone.ended.getCount());
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue("the MIDlet ends", Phone.ended.await(5, TimeUnit.SECONDS));
	}
}
