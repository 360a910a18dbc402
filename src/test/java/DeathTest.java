/*
 * Runs one game through both ways of losing a life and the restart prompt that follows. The tests
 * run in name order because each one uses the lives, kitten count and position that the one before
 * left behind. Lives go from 3 to 2 to 1 to 0, then back to 3 when the stage starts over. The
 * kitten fetched in the first test lets the later tests check whether its flag outlasts a
 * checkpoint restore.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Both deaths, the restart prompt's answers, and a stage started over with no life left. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.newGame();
	}

	static void fallIntoThePit() throws Exception {
		// Puts the player at 440, 250 px, from where it falls below layer 2's pixel height;
		// updatePlayer then takes a life and changes to state 29.
		Phone.teleport(440, 250);
		Phone.waitState(29);
	}

	/** The kitten's record flag 2 keeps it from spawning. */
	static boolean kittenGone() throws Exception {
		byte[] level = (byte[]) Phone.get("GameCanvas", "levelData");
		// Byte 1 of sprite 1's record holds its flags; kill writes flags into it through
		// writeVar(0x4001), so bit 2 is set there.
		return (level[((short[]) Phone.get("GameCanvas", "spriteOffsets"))[1] + 1] & 2) != 0;
	}

	@Test
	public void a_aFallTakesALifeAndYesGoesOnFromTheSafeSpot() throws Exception {
		Phone.holdUntil(Phone.RIGHT, "the kitten", () -> Phone.i("Actor", "kittens") == 1);
		// The player stands still once the key is released, so this x is the last floor position
		// that updatePlayer kept in safeX.
		int safe = Phone.x();
		fallIntoThePit();
		assertEquals(2, Phone.i("Actor", "lives"));
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(10, Phone.state());
		assertEquals(safe, Phone.x());
		// 304 px is the feet height of the floor the player stands on.
		assertEquals(304, Phone.i(Phone.player(), "posY") >> 8);
	}

	@Test
	public void b_runningOutOfEnergyTakesALifeAndYesGoesOnFromTheCheckpoint() throws Exception {
		Phone.set(Phone.player(), "energy", 0);
		Phone.waitState(24);
		assertEquals(1, Phone.i("Actor", "lives"));
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(10, Phone.state());
		assertEquals(40, Phone.x());
		assertEquals(3, Phone.i(Phone.player(), "energy"));
		// kill(true) also set flag 2 in checkpointData, so restoring the checkpoint keeps the
		// kitten gone.
		assertTrue("a kitten carried stays carried", kittenGone());
		assertEquals(1, Phone.i("Actor", "kittens"));
	}

	@Test
	public void c_withNoLifeLeftYesStartsTheStageOver() throws Exception {
		fallIntoThePit();
		assertEquals(0, Phone.i("Actor", "lives"));
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(10, Phone.state());
		assertEquals(3, Phone.i("Actor", "lives"));
		assertEquals(40, Phone.x());
		// Starting over clears the kitten's flag, so it can be taken again.
		assertFalse(kittenGone());
	}

	@Test
	public void d_noReturnsToTheTitle() throws Exception {
		fallIntoThePit();
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(7, Phone.state());
	}
}
