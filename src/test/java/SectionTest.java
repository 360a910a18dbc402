/*
 * Walks right into stage 1's trigger, which sets currentSection, and follows the scripted run it
 * starts. While the section runs the keys do nothing; afterwards the trigger's actor is gone and
 * control returns. The second test restarts from the in-game menu, goes back to the trigger and
 * skips the section with the right soft key.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 1's trigger runs its cutscene section. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SectionTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.newGame();
	}

	static boolean running() throws Exception {
		return Phone.i("GameCanvas", "currentSection") >= 0;
	}

	@Test
	public void a_theTriggerRunsTheScriptWithoutTheKeysAndIsGone() throws Exception {
		Phone.holdUntil(Phone.RIGHT, "the trigger", SectionTest::running);
		assertTrue((Boolean) Phone.get("GameCanvas", "cutsceneActive"));
		int[] farthest = { Phone.x() };
		// Left is held during the section to show that the script, not the keys, moves the player.
		Phone.hold(Phone.LEFT, 600);
		Phone.waitFor("the section's end", () -> {
			farthest[0] = Math.max(farthest[0], Phone.x());
			assertEquals("the keys do nothing", 10, Phone.state());
			return !running();
		});
		int from = Phone.x();
		// The script carries the player 16 px right and back again, so it ends 16 px short of the
		// farthest x seen.
		assertEquals("the script walks 16 px ahead and back, the keys aside", farthest[0] - 16, from);
		assertFalse((Boolean) Phone.get("GameCanvas", "cutsceneActive"));
		// Sprite 2 is the trigger; its actor is gone once the section ends.
		assertNull(Phone.actorOf(2));
		Phone.hold(Phone.LEFT, 400);
		assertTrue("the player walks on", Phone.x() < from - 12);
	}

	@Test
	public void b_theRightSoftKeySkipsTheSection() throws Exception {
		// Opens the in-game menu; right then fire picks item 1, the restart.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitState(10);
		Phone.holdUntil(Phone.RIGHT, "the trigger again", SectionTest::running);
		Phone.press(Phone.SOFT_RIGHT);
		assertFalse("the section ends at once", running());
		assertEquals("skipping is not the menu", 10, Phone.state());
		assertNull(Phone.actorOf(2));
	}
}
