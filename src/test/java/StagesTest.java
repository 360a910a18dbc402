/*
 * Follows one game across its stages in name order. Stage 1 is cleared by teleporting onto the
 * exit. Stage 2 is then saved from the in-game menu, restarted and reloaded, and the game is left
 * for the title and continued. Clearing that stage once more ends the game. Each test relies on
 * the state left by the one before.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level clear, the in-game menu, continue from a save, and the game's end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StagesTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.newGame();
	}

	static void clearStage() throws Exception {
		// At 716, 304 the player touches the exit, whose touched case sets gameOverPending and
		// records elapsedMillis from sessionStart.
		Phone.teleport(716, 304);
		Phone.waitFor("the exit", () -> (Boolean) Phone.get("GameCanvas", "gameOverPending"));
		Phone.waitFor("the fireworks", () -> Phone.get("GameCanvas", "fireworks") != null);
		Phone.waitState(19);
		assertTrue(Phone.i("GameCanvas", "elapsedMillis") > 0);
	}

	/**
	 * In the tests below, item 0 resumes, 1 restarts, 2 saves, 3 loads, 4 shows options, 5 help,
	 * and 6 goes to the main menu.
	 */
	static void menu(int item) throws Exception {
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(11, Phone.state());
		Phone.pick(item);
	}

	@Test
	public void a_theExitClearsTheStageAndTheNextLoads() throws Exception {
		clearStage();
		Phone.press(Phone.FIRE);
		Phone.waitState(10);
		assertEquals(1, Phone.i("GameCanvas", "levelIndex"));
	}

	@Test
	public void b_theInGameMenuResumesSavesAndShowsOptionsAndHelp() throws Exception {
		menu(0);
		assertEquals(10, Phone.state());
		menu(2);
		assertEquals(97, Phone.state());
		// saveFlag 1 shows that a save is now stored, which the continue in the last tests needs.
		assertEquals(1, Phone.i("GameCanvas", "saveFlag"));
		// Two right soft keys leave the save screen and the menu, so menu() can open state 11
		// again.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_RIGHT);
		menu(4);
		assertEquals(18, Phone.state());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(11, Phone.state());
		Phone.press(Phone.FIRE);
		menu(5);
		assertEquals(22, Phone.state());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(11, Phone.state());
		Phone.press(Phone.FIRE);
	}

	@Test
	public void c_restartAndLoadPutThePlayerBackAtTheStart() throws Exception {
		// Walking away from x 40 makes the return to the start visible.
		Phone.hold(Phone.RIGHT, 500);
		menu(1);
		Phone.waitState(10);
		assertEquals(40, Phone.x());
		Phone.hold(Phone.RIGHT, 500);
		menu(3);
		Phone.waitState(10);
		assertEquals(1, Phone.i("GameCanvas", "levelIndex"));
		assertEquals(40, Phone.x());
	}

	@Test
	public void d_hiddenInPlayOpensTheMenu() throws Exception {
		// Hidden during play, the game opens the in-game menu instead of pausing.
		Phone.hideAndShow();
		assertEquals(11, Phone.state());
		Phone.press(Phone.FIRE);
		assertEquals(10, Phone.state());
	}

	@Test
	public void e_mainMenuThenContinueLoadsTheSavedStage() throws Exception {
		menu(6);
		assertEquals(3, Phone.state());
		// State 3 is a yes/no prompt; the left soft key answers yes and goes to the title.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(7, Phone.state());
		// Right then fire picks title item 1, continue, which loads the save from the second test.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitState(10);
		assertEquals(1, Phone.i("GameCanvas", "levelIndex"));
	}

	@Test
	public void f_theLastStageEndsTheGameThenAboutThenTitle() throws Exception {
		clearStage();
		Phone.press(Phone.FIRE);
		// Clearing stage index 1 leads to state 32 instead of loading another stage.
		assertEquals(32, Phone.state());
		Phone.press(Phone.FIRE);
		assertEquals(6, Phone.state());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(7, Phone.state());
	}
}
