/*
 * Plays stage 1 with real key presses, in name order, each test starting where the player was left
 * by the one before. It covers jumps from the start x of 40, a walk into the map's left wall, a
 * walk right past the kitten, an attack and the first enemy. The last two tests reach into
 * GameCanvas directly. Heights are feet y in px, with 304 as the floor and smaller values higher.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, then stage 1 played with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.newGame();
	}

	static int y() throws Exception {
		return Phone.i(Phone.player(), "posY") >> 8;
	}

	static boolean heart(int i) {
		// Hearts are sampled at y 5 and x = i * 12 + 5; heart 2, for example, is read at pixel 29,
		// 5.
		return Phone.screen().getRGB(i * 12 + 5, 5) == 0xFFFF2222;
	}

	/** The jump's highest point, sampled until the player stands again. */
	static int jump(int key, long ms) throws Exception {
		// Starts at the floor, 304, and only goes lower as y samples come in, so it ends at the
		// jump's highest point.
		int[] top = { 304 };
		int end = Phone.frames.get() + (int) (ms / 80);
		Phone.holdUntil(key, "the hold", () -> {
			top[0] = Math.min(top[0], y());
			return Phone.frames.get() >= end;
		});
		Phone.waitFor("the landing", () -> {
			top[0] = Math.min(top[0], y());
			// A landing counts only after the player has been seen above the floor, so a check
			// made before the rise begins is not taken as landed.
			return top[0] < 304 && y() == 304;
		});
		return top[0];
	}

	@Test
	public void a_newGameShowsStageOneWithTheHud() throws Exception {
		assertEquals(0, Phone.i("GameCanvas", "levelIndex"));
		assertEquals(3, Phone.i(Phone.player(), "energy"));
		assertEquals(0, Phone.i("Actor", "kittens"));
		assertEquals(40, Phone.x());
		assertTrue(heart(0) && heart(2) && !heart(3));
	}

	@Test
	public void b_jumpsRiseHigherWhenHeldAndLeapForwardAndBack() throws Exception {
		int tapped = jump(Phone.UP, 100);
		int held = jump(Phone.UP, 900);
		// 100 ms is one 80 ms frame of lift, while 900 ms outlasts all 4 frames of held lift that
		// updatePlayer allows, so the held jump must top out more than 20 px higher.
		assertTrue(tapped < 290 && held < tapped - 20);
		assertEquals("an up jump goes straight up", 40, Phone.x());
		// '1' and '3' are the digit key codes: 1 leaps forward and 3 back, at walk speed, until
		// the player lands.
		jump('1', 100);
		int forward = Phone.x();
		assertTrue(forward > 80);
		jump('3', 100);
		assertTrue(Phone.x() < forward - 40);
	}

	@Test
	public void c_wallsAndFloorsHold() throws Exception {
		Phone.hold(Phone.LEFT, 1500);
		// solid treats columns left of the map as walls, so move stops the player when its left
		// edge is at px 0; an x of 6 means halfWidth is 6.
		assertEquals("the map's left side is a wall", 6, Phone.x());
		assertEquals(304, y());
	}

	@Test
	public void d_aKittenRaisesTheCounterAndTheCameraFollows() throws Exception {
		Phone.holdUntil(Phone.RIGHT, "the player past the kitten", () -> Phone.x() >= 170);
		assertEquals(1, Phone.i("Actor", "kittens"));
		// kill removes the kitten's actor from its slot, so actorOf returns null.
		assertNull(Phone.actorOf(1));
		assertTrue(Phone.i("GameCanvas", "cameraX") > 0);
	}

	@Test
	public void e_fireAttacks() throws Exception {
		Phone.press(Phone.FIRE);
		// Animation group 3 is chosen while attackCooldown, set to 4 by fire, is above 0.
		assertEquals(3, Phone.i(Phone.player(), "animId"));
		Phone.waitFor("the attack's end", () -> Phone.i(Phone.player(), "animId") != 3);
	}

	@Test
	public void f_theEnemyCostsEnergyOnceAndFallsToAnAttack() throws Exception {
		// Moving near the enemy lets sprite 3 spawn; the player is then placed on it to be
		// touched.
		Phone.teleport(340, 304);
		Phone.waitFor("the enemy", () -> Phone.actorOf(3) != null);
		Phone.teleport(Phone.i(Phone.actorOf(3), "posX") >> 8, 304);
		Phone.waitFor("the touch", () -> Phone.i(Phone.player(), "energy") == 2);
		// The touch sets graceTicks to 20, so a further 6 frames of contact must not take more
		// energy.
		Phone.waitFrames(6);
		assertEquals("a grace time follows a touch", 2, Phone.i(Phone.player(), "energy"));
		assertFalse(heart(2));
		Phone.teleport(Phone.i(Phone.actorOf(3), "posX") >> 8, 304);
		Phone.press(Phone.FIRE);
		// The strike box is the player's box stretched 20 px ahead; while attackCooldown lasts it
		// kills the enemy and raises hits.
		assertEquals(1, Phone.i("Actor", "hits"));
		assertNull(Phone.actorOf(3));
	}

	@Test
	public void g_aSpriteWhoseImagesAreNotLoadedLeavesTheFrameWhole() throws Exception {
		Object[] banks = (Object[]) Phone.get("GameCanvas", "imageBanks");
		int bank = Phone.i(((Object[]) Phone.get("GameCanvas", "animations"))[Phone.i(Phone.player(), "animSet")], "setIndex");
		Object images = banks[bank];
		// With the bank emptied the player's draw has no images; the finally block puts them back
		// so later frames draw normally.
		banks[bank] = null;
		try {
			Phone.press(Phone.SOFT_RIGHT);
			assertEquals("the frame goes on to the menu key", 11, Phone.state());
		} finally {
			banks[bank] = images;
		}
		Phone.press(Phone.FIRE);
		assertEquals(10, Phone.state());
	}

	@Test
	public void h_anImageChunkIsStoredInItsBank() throws Exception {
		ByteArrayOutputStream chunk = new ByteArrayOutputStream();
		chunk.write(1); // not a FrameSet: the chunk holds an encoded image
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", chunk);
		// Offsets 0 and the chunk's size make chunk 0 cover every byte written above.
		Phone.set("GameCanvas", "dataStream", new DataInputStream(new ByteArrayInputStream(chunk.toByteArray())));
		Phone.set("GameCanvas", "chunkOffsets", new int[] { 0, chunk.size() });
		Method load = Class.forName("GameCanvas", false, Phone.canvas().getClass().getClassLoader()).getDeclaredMethod("loadImageChunk", int.class, int.class);
		load.setAccessible(true);
		load.invoke(null, 0, 0);
		// Cleared so no later load reads the test's stream.
		Phone.set("GameCanvas", "dataStream", null);
		assertEquals(4, ((javax.microedition.lcdui.Image) ((Object[][]) Phone.get("GameCanvas", "rawImages"))[0][0]).getWidth());
	}
}
