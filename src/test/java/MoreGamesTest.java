/*
 * With the cursor moved to item 2, the left soft key only sets exitOnPause and stays on the title;
 * hiding and showing the display then makes the MIDlet end.
 */
import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MoreGamesTest {

	@Test
	public void moreGamesEndsTheGameWhenItIsShownAgain() throws Exception {
		Phone.toTitle(false);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SOFT_LEFT);
		assertTrue((Boolean) Phone.get("GameCanvas", "exitOnPause"));
		assertEquals(7, Phone.state());
		assertEquals(1, Phone.ended.getCount());
		Phone.hideAndShow();
		assertTrue("the MIDlet ends", Phone.ended.await(5, TimeUnit.SECONDS));
	}
}
