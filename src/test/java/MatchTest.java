import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A friendly played from the menus to its result, and the in-match menus. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest extends GameTestSupport {

	@BeforeClass
	public static void toThePreMatchScreen() throws Exception {
		clearRecords();
		MenusTest.startToMainMenu();
		MenusTest.choose(6 << 16 | 4);
		MenusTest.waitForScreen(6);
		// the draw gives the user the last team, the friendly's opponent, unless it is kept out
		Bracket.random = new Random() {
			public int nextInt() {
				return 31;
			}
		};
		Bracket.round = 13; // a cup final has been played, as action 101 leaves it
		MenusTest.choose(79); // friendly: a random opponent
		MenusTest.waitForScreen(10);
		Bracket.random = null;
		press(FIRE); // easy
		MenusTest.waitForScreen(12);
		// the pre-match screen shows both teams, whatever round the cup reached
		waitFor(new Condition() {
			public boolean holds() {
				return canvas.descLines != null && canvas.descLines[2] == canvas.bracket.pair[1].name;
			}
		}, 5000);
		assertSame(canvas.bracket.pair[0].name, canvas.descLines[0]);
		press(FIRE); // kick off
		waitFor(new Condition() {
			public boolean holds() {
				return canvas.appPhase == 21;
			}
		}, 10000);
	}

	/** Runs the match fast, answering dialogs No, closing tips and taking set pieces, until the condition holds. */
	static void playUntil(Condition condition, long timeoutMs) throws Exception {
		canvas.frameDelayMs = 2;
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (!condition.holds()) {
				assertTrue("match still running", System.currentTimeMillis() < end);
				if (canvas.appPhase == 21 && canvas.state == 2) {
					// No, Back, or the one key a tip offers
					press(canvas.rightSoftKey != 0 ? SOFT_RIGHT : SOFT_LEFT);
				} else if (canvas.appPhase == 21 && canvas.state == 1 && canvas.currentScreen == 14) {
					press(SOFT_RIGHT);
				} else if (canvas.appPhase == 21 && canvas.aimingShot) {
					press(SOFT_LEFT);
				}
				Thread.sleep(10);
			}
		} finally {
			canvas.frameDelayMs = 100;
		}
	}

	@Test
	public void aFriendlyNeverPairsATeamWithItself() {
		assertNotSame(canvas.bracket.pair[0], canvas.bracket.pair[1]);
	}

	@Test
	public void aTutorialTipFollowsWhenTheCoachAsksForThem() throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return canvas.state == 2;
			}
		}, 10000);
		assertEquals(canvas.getText(canvas.textData, 75, 0).substring(0, 8), canvas.dialogLines[0].substring(0, 8));
		press(SOFT_LEFT); // yes
		playUntil(new Condition() {
			public boolean holds() {
				return canvas.tipScript[1][0] == 1 && canvas.state == 2;
			}
		}, 60000);
		assertEquals(canvas.getText(canvas.textData, 76, 0).substring(0, 8), canvas.dialogLines[0].substring(0, 8));
	}

	@Test
	public void clockStandsWhileTheTeamsWalkToAKickOff() throws Exception {
		playUntil(new Condition() {
			public boolean holds() {
				return GameCanvas.matchPhase == 0 && GameCanvas.homeTeam[0].state == 4;
			}
		}, 60000);
		int clock = GameCanvas.matchClock;
		playUntil(new Condition() {
			public boolean holds() {
				return GameCanvas.homeTeam[0].state != 4;
			}
		}, 60000);
		assertTrue(GameCanvas.matchClock - clock < 20);
	}

	/** The result screen (15) is open: its list is built once its soft keys are set. */
	static final Condition RESULT_SHOWN = new Condition() {
		public boolean holds() {
			return canvas.state == 1 && canvas.currentScreen == 15 && canvas.leftSoftKey == 4;
		}
	};

	static final Condition FREE_PLAY = new Condition() {
		public boolean holds() {
			return canvas.appPhase == 21 && canvas.state == 0 && !canvas.aimingShot && canvas.rightSoftKey == 26 && canvas.leftSoftKey == 32;
		}
	};

	/** In open play, presses the key until the screen it opens shows (a whistle may swallow a press). */
	static void openInPlay(int key, int screen) throws Exception {
		for (int i = 0; !(canvas.state == 1 && canvas.currentScreen == screen); i++) {
			assertTrue(i < 20);
			playUntil(FREE_PLAY, 60000);
			press(key);
		}
	}

	@Test
	public void inMatchMenusOpenAndCloseWithTheirKeys() throws Exception {
		// the radar toggles on key 8
		boolean radar = canvas.showAllNames;
		for (int i = 0; canvas.showAllNames == radar; i++) {
			assertTrue(i < 20);
			playUntil(FREE_PLAY, 60000);
			press(56);
		}
		// key 1: the skills screen, first tab
		openInPlay(49, 14);
		assertEquals(0, canvas.skillTab);
		press(SOFT_RIGHT);
		// the other soft key: the pause menu, with substitutes first and quit last
		openInPlay(SOFT_RIGHT, 13);
		assertEquals(17 << 16 | 4, canvas.menuItems[0][1]);
		assertEquals(100, canvas.menuItems[canvas.menuItems.length - 1][1]);
		press(SOFT_RIGHT); // continue: play goes on, where a tip may show at once
		waitFor(new Condition() {
			public boolean holds() {
				return canvas.state != 1 && canvas.appPhase == 21;
			}
		}, 5000);
	}

	@Test
	public void skillsWithoutChargesAreRefused() {
		byte charges = canvas.userSkills[2];
		canvas.userSkills[2] = 0;
		assertFalse(canvas.tryUseSkill(canvas.userSide, (short) 2, true));
		canvas.userSkills[2] = charges;
	}

	static Player at(int index, int x, int y) {
		Player player = new Player(canvas, index);
		player.posX = x;
		player.posY = y;
		return player;
	}

	@Test
	public void aKeeperWithAKickToTakePassesToTheCentralTeammateLeastMarked() {
		Player[] team = new Player[11], rivals = new Player[11];
		team[0] = at(0, 10, 60); // wide
		team[1] = at(1, 100, 60); // near
		team[2] = at(2, 150, 400); // central, far from every rival
		for (int i = 3; i < 10; i++) {
			team[i] = at(i, 10, 300);
		}
		for (int i = 0; i < 11; i++) {
			rivals[i] = at(i, 60, 60);
		}
		Player keeper = team[10] = at(10, 150, 10);
		keeper.teammates = team;
		keeper.rivals = rivals;
		keeper.awaitingKick = true;
		keeper.findNearest();
		assertSame(team[2], keeper.passTarget);
	}

	@Test
	public void theMatchIsPlayedToTheResultScreenWithItsGoalsLogged() throws Exception {
		playUntil(RESULT_SHOWN, 240000);
		int home = canvas.bracket.pair[0].goals, away = canvas.bracket.pair[1].goals;
		assertEquals(home + away, canvas.goalCount);
		int goalsForHome = 0;
		for (int i = 0; i < canvas.goalCount; i++) {
			assertNotNull(canvas.goalScorers[i]);
			if (canvas.goalScores[i][0] > (i == 0 ? 0 : canvas.goalScores[i - 1][0])) {
				goalsForHome++;
			}
		}
		assertEquals(home, goalsForHome);
		// the list is drawn under the header box: its first row is not bare background
		int[] screen = screen();
		int y = canvas.descY + canvas.descHeight + 10;
		boolean drawn = false;
		for (int x = 1; x < 128; x++) {
			drawn |= screen[y * 128 + x] != screen[y * 128];
		}
		assertTrue(drawn);
	}
}
