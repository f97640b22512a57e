/*
 * Builds each front-end and in-match menu screen and carries out the actions its items hold.
 * enterState records the screen being left, clears the menu, fills it with items from text groups
 * and opens it. Each item stores an action code that handleAction later dispatches, often by
 * closing the screen and showing another one, which re-enters enterState. Fields such as gameMode,
 * selectedTeam, groupIndex and subsUsed, together with GameCanvas state like swapSource and
 * tipsDoneModes, carry choices from one screen to the next. The two swap actions need swapSource
 * to be negative when no source is pending. sortTeamByName, using isNameAfter, orders the team
 * list before it is shown.
 */
import java.util.Random;


public final class MenuScreen extends GameCanvas
{

	/**
	 * Takes the value of currentScreen on each enterState, before id replaces it.
	 */
	public int previousScreen;
	/**
	 * Set to 4 by action 79 and to 0 by action 41; 4 changes team choice, screen 11, screen 12 and
	 * how action 101 ends a match.
	 */
	public int gameMode;
	public int stateTime;
	/**
	 * Set by action 100 whether or not the quit is confirmed; action 101 reads it to go back to
	 * the main menu instead of screen 12.
	 */
	public boolean quitChosen;
	/**
	 * Swaps made on screen 17; at 3 further swaps are refused, and action 101 resets it to 0.
	 */
	public int subsUsed;
	/**
	 * Holds the last action replayed through action 6.
	 */
	public int lastAction;
	/**
	 * Index into the name-sorted bracket.groups[0]; set by action 47, or at random for mode 4.
	 */
	public int selectedTeam;
	/**
	 * Copied into bracket.groupIndex when screen 11 starts play; actions 41 and 79 set it to 0.
	 */
	public int groupIndex;
	/**
	 * Set true by action 104 once a skill has been used.
	 */
	public boolean pendingSave;
	/**
	 * Help file loaded by action 3 on first use and kept for later topics; action 1 drops it.
	 */
	public byte[] helpText;
	/**
	 * Set by action 74 when it cancels a pending swap; with swapSource 5000 it makes 74 go back
	 * instead of running action 101.
	 */
	public boolean swapUsed;

	public MenuScreen(Game game)
	{
		super(game);
	}


	// State and action dispatch plus state entry.

	public final void enterState(int id, int selection)
	{
		// The old state and screen go into returnState and previousScreen before the new id takes
		// effect, and reset runs before any case builds its screen.
		returnState = state;
		state = 1;
		previousScreen = currentScreen;
		currentScreen = id;
		stateTime = 0;
		exitMenu = false;
		reset();

		// Ids with no case here get only the shared entry steps and the defaultColor update.
		switch (id)
		{
		case 0:
			if (playingSound != 0)
				playSound(0, 0);

			titleTexts = null;
			clearMenu();
			// The high half of an action carries the state to open.
			addMenuItem(0, getTextGroup(textData, 1), 6 << 16 | 4);
			// Read as parameter and action, 1 << 16 | 4 opens screen 1, and the next two items
			// open screens 4 and 5 the same way.
			addMenuItem(0, getTextGroup(textData, 2), 1 << 16 | 4);
			addMenuItem(0x100000, getTextGroup(textData, 4), 4 << 16 | 4);
			addMenuItem(0x100000, getTextGroup(textData, 3), 5 << 16 | 4);

			// Item 21 is left out when moreGamesMode is "off".
			if (!moreGamesMode.equals("off"))
				addMenuItem(0, getTextGroup(textData, 5), 21);

			// Action 20 asks for confirmation before it sets appPhase 35.
			addMenuItem(0, getTextGroup(textData, 6), 20);
			openMenu(1, selection, 0, 0, 0);
			setSoftKeys(0, 13);
			break;

		case 1:
			titleTexts = new String[]
			{
				getText(textData, 25, 0), getText(textData, 27, 0)
			};
			clearMenu();
			// Each option item starts on its current value as the chosen entry: sound and
			// vibration as 0 or 1, volume as 0 to 2. Actions 23, 22, 24 and 31 read back the
			// changed choice.
			addMenuItem(0xE0000, getTextGroup(textData, 12), 23, soundEnabled ? 1 : 0);
			addMenuItem(0xE0000, getTextGroup(textData, 13), 22, volumeLevel);
			addMenuItem(0xE0000, getTextGroup(textData, 14), 24, vibrationEnabled ? 1 : 0);
			addMenuItem(0xE0000, getTextGroup(textData, 15), 31, tutorialEnabled ? 1 : 0);
			openMenu(1, selection, 2, 0, 1);
			setSoftKeys(3, 13);
			break;

		case 3:
			// Screen 3 only displays pageTitles and pageLines, so the caller (screen 4 or action
			// 3) must fill them before showScreen(3).
			titleTexts = pageTitles;
			clearMenu();
			addMenuItems(0, pageLines);
			openMenu(2, 0, 2, 0, 1);
			setSoftKeys(3, 0);
			break;

		case 4:
		{
			setSoftKeys(0, 0);
			showLoading();
			pageTitles = new String[]
			{
				getText(textData, 25, 0), getText(textData, 29, 0)
			};
			pageLines = getTextGroup(textData, 65);

			String ver;
			// Show the midlet version when the descriptor provides one.
			if ((ver = game.getAppProperty("MIDlet-Version")) != null)
				pageLines[1] = ver;

			showScreen(3);
			break;
		}

		case 5:
		{
			System.gc();
			titleTexts = new String[]
			{
				getText(textData, 25, 0), getText(textData, 28, 0)
			};
			clearMenu();

			// Every topic gets action 3, which uses menuSelection to pick help group k for topic
			// k, so the order of topics must match the order of the help groups.
			String[] topics = getTextGroup(textData, 52);
			for (int i = 0; i < topics.length; i++)
				addMenuItem(0x100000, new String[]
						{
							topics[i]
						}, 3);

			openMenu(1, selection, 1, 0, 1);
			setSoftKeys(appPhase == 20 ? 1 : 3, 13);
			break;
		}

		case 6:
			titleTexts = new String[]
			{
				getText(textData, 25, 0), getText(textData, 26, 0)
			};
			clearMenu();

			// With a cup in progress the items are continue (49), a new cup with confirmation (40)
			// and mode 4 (79); otherwise mode 4 (79) and a new cup (41).
			if (cupInProgress)
			{
				addMenuItem(0, getTextGroup(textData, 7), 49);
				addMenuItem(0, getTextGroup(textData, 8), 40);
				addMenuItem(0, getTextGroup(textData, 9), 79);
			}
			else
			{
				addMenuItem(0, getTextGroup(textData, 9), 79);
				addMenuItem(0, getTextGroup(textData, 10), 41);
			}

			openMenu(1, selection, 2, 0, 1);
			setSoftKeys(3, 13);
			break;

		case 9:
		{
			// Sorting first keeps the displayed names and the selectedTeam index in the same order
			// that action 47 writes back.
			sortTeamByName();
			titleTexts = new String[]
			{
				getText(textData, 34, 0), getText(textData, 31, 0)
			};
			clearMenu();

			String[] names = new String[bracket.groups[0].length];

			// Return the cursor to the first entry if the selection no longer exists.
			if (selectedTeam >= names.length)
				selectedTeam = 0;

			for (int i = 0; i < names.length; i++)
				names[i] = bracket.groups[0][i].name;

			// One item holds all the names as its choices, starting on selectedTeam.
			addMenuItem(0, names, 0, selectedTeam);
			openMenu(1, selection, 2, 47, 1);
			setSoftKeys(3, 13);
			break;
		}

		case 10:
			titleTexts = new String[]
			{
				getText(textData, 30, 0), getText(textData, 32, 0)
			};
			tickerText = " ";
			clearMenu();
			addMenuItem(0, getTextGroup(textData, 16), 43, 0, -10, 83);
			addMenuItem(0, getTextGroup(textData, 17), 43, 0, -10, 84);
			addMenuItem(0, getTextGroup(textData, 18), 43, 0, -10, 86);
			openMenu(1, 0, 2, 0, 1);
			setSoftKeys(3, 13);
			break;

		case 11:
		{
			setSoftKeys(0, 0);
			showLoading();
			// bracket.groupIndex is set before selectTeam is called with the chosen index.
			bracket.groupIndex = groupIndex;

			selectTeam(selectedTeam);
			userFormation = 0;
			overlayImage = null;
			System.gc();

			menuColor = 1911594;
			sharedRandom = new Random(System.currentTimeMillis());
			openMenu(0, selection, 0, 0, 2);
			setSoftKeys(0, 0);

			// Mode 4 skips the popup and neither sets cupInProgress nor saves.
			if (gameMode == 4)
			{
				closeScreen();
				showScreen(12);
				break;
			}

			startTournament();
			String text = replaceAll(getText(textData, 57, 0), "[teamName]", bracket.tracked.name);
			showDialog(new String[]
					{
						text
					}, 0, 4);
			// The wait keeps cupInProgress, the save and screen 12 from running until the dialog
			// is closed.
			waitForDialog();
			closeScreen();

			// Set before saveProgress, so screen 6 later offers the continue item (49).
			cupInProgress = true;

			saveProgress();
			showScreen(12);
			break;
		}

		case 12:
			hasFooter = true;
			// Outside mode 4 the subtitle entry of group 38 depends on the round: rounds 0 to 5
			// give entry 1, 6 and 7 give 2, 8 and 9 give 3, 10 and 11 give 4, and 12 gives 5. For
			// example, round 7 picks entry 2.
			if (gameMode == 4)
			{
				titleTexts = new String[]
				{
					getText(textData, 37, 0), getText(textData, 33, 0)
				};
				bracket.pair[0] = bracket.tracked;
				bracket.pair[1] = bracket.groups[0][31];
			}
			else
				titleTexts = new String[]
				{
					getText(textData, 37, 0),
					        getText(textData, 38, (new int[] {1, 1, 1, 1, 1, 1, 2, 2, 3, 3, 4, 4, 5})[Bracket.round])
				};

			descLines = new String[]
			{
				bracket.pair[0].name, getText(textData, 20, 0), bracket.pair[1].name
			};
			showSideArrows = true;
			clearMenu();

			if (gameMode != 4)
			{
				switch (Bracket.round)
				{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				{
					// Show the group table around the tracked entrant.
					int position = 0;
					// Finds the tracked entrant's slot in bracket.current, which holds groups of
					// four.
					while (bracket.current[position] != bracket.tracked)
						position++;

					String[] groupLabels = new String[]
					{
						"A", "B", "C", "D", "E", "F", "G", "H"
					};

					// Slots run four to a group, so slot 9 is group 2 and shows label "C".
					int group = position / 4;

					footerLines = new String[]
					{
						getText(textData, 44, 0), " " + groupLabels[group]
					};
					Entrant[] groupTeams = new Entrant[4];

					// The four slots are copied into groupTeams, and that copy is the array handed
					// to sortGroup.
					for (int i = 0; i < 4; i++)
						groupTeams[i] = bracket.current[group * 4 + i];

					bracket.sortGroup(groupTeams, true);

					for (int i = 0; i < 4; i++)
						addMenuItem(0x80000000
								| (groupTeams[i] == bracket.tracked ? 32 : 0),
								new String[]
								{
									groupTeams[i].name, "" + groupTeams[i].points
								}, 0, 0);

					break;
				}
				case 7:
				case 9:
				case 11:
					// Rounds 7, 9 and 11 list first-leg goals with pair[1] first. Rounds 6, 8, 10
					// and 12 add no rows.
					addMenuItem(0x80000000
							| (bracket.pair[1] == bracket.tracked ? 32 : 0),
							new String[]
							{
								bracket.pair[1].name, "" + bracket.pair[1].firstLegGoals
							}, 0, 0);
					addMenuItem(0x80000000
							| (bracket.pair[0] == bracket.tracked ? 32 : 0),
							new String[]
							{
								bracket.pair[0].name, "" + bracket.pair[0].firstLegGoals
							}, 0, 0);
					break;
				default:
					break;
				}
			}

			openMenu(menuItems == null ? 0 : 1, selection, 0, 5, 2);
			setSoftKeys(0, 4);
			break;

		case 13:
			clearMenu();
			// 17 << 16 | 4 opens the swap screen 17, the sound items share actions 22 to 24 with
			// screen 1, 5 << 16 | 4 opens help, and 100 quits the match after confirmation.
			addMenuItem(0, getTextGroup(textData, 21), 17 << 16 | 4);
			addMenuItem(0xE0000, getTextGroup(textData, 12), 23, soundEnabled ? 1 : 0);
			addMenuItem(0xE0000, getTextGroup(textData, 13), 22, volumeLevel);
			addMenuItem(0xE0000, getTextGroup(textData, 14), 24, vibrationEnabled ? 1 : 0);
			addMenuItem(0, getTextGroup(textData, 3), 5 << 16 | 4);
			addMenuItem(0, getTextGroup(textData, 19), 100);
			openMenu(1, selection, 5, 0, 3);
			setSoftKeys(3, 13);
			break;

		case 14:
		{
			// Left and right run action 77, which cycles skillTab and rebuilds this screen.
			horizontalAction = 77;
			int target = -1;
			clearMenu();

			for (int i = 0; i < userSkills.length; i++)
			{
				// Only skills whose column 4 equals the tab and whose column 0 is 1 are
				// considered, and target keeps the first of them.
				if (GameCanvas.skillStats[i][4] == skillTab && GameCanvas.skillStats[i][0] == 1)
				{
					if (target == -1)
						target = i;

					if (skillTab == 0)
						tryUseSkill(userSide, (short) 2, true);

					// Skills with no uses left are not listed.
					if (userSkills[i] > 0)
					{
						String skillName = getSkillName((short) i);
						String hint;

						// A status that only adds a period to the name is shown as the name alone.
						String itemText = (hint = getSkillHint((short) i)).equals(skillName + ".") ? skillName
								: skillName + ": " + hint;

						// The result of tryUseSkill picks which variant of the item is added.
						if (tryUseSkill(userSide, (short) i, true))
							addMenuItem(0, new String[]
									{
										itemText
									}, 104, 0, i, 0);
						else
							addMenuItem(0x28220000, new String[]
									{
										itemText
									}, 0, 0, i, 0);
					}
				}
			}

			// With a skill found on this tab, the aim state is cleared, and tryUseSkill runs on
			// the first skill if it still has uses.
			if (target != -1)
			{
				sourceEntity = null;
				destEntity = null;
				showAim = false;

				if (userSkills[target] > 0)
					tryUseSkill(userSide, (short) target, true);
			}

			showIcon(skillTab, true);
			openMenu(3, selection, 5, 0, 3);
			setSoftKeys(3, 29);
			break;
		}

		case 15:
		{
			titleTexts = new String[]
			{
				getText(textData, 41, 0), getText(textData, 42, 0)
			};

			// Default to a draw; 0 means the user's side won, 1 that it lost.
			int outcome = 2;
			// userSlot is 0 or 1, and 1 - userSlot is the opposing side.
			int userSlot = bracket.tracked == bracket.pair[0] ? 0 : 1;

			// Equal goals leave the draw in place. Goals 3 against 1 give outcome 0.
			if (bracket.pair[userSlot].goals > bracket.pair[1 - userSlot].goals)
				outcome = 0;
			if (bracket.pair[userSlot].goals < bracket.pair[1 - userSlot].goals)
				outcome = 1;

			// outcome 0, 1 or 2 indexes group 62, so that group needs at least three entries.
			title = getTextGroup(textData, 62)[outcome];
			descLines = new String[]
			{
				"", bracket.pair[0].name + " " + bracket.pair[0].goals,
				        bracket.pair[1].name + " " + bracket.pair[1].goals
			};

			clearMenu();

			// The goals heading appears only when at least one goal was recorded.
			if (goalCount > 0)
				addMenuItems(0, new String[]
						{
							getText(textData, 63, 0) + ":"
						});

			for (int i = 0; i < goalCount; i++)
				addMenuItem(goalByUser[i] ? 32 : 0, new String[]
						{
							goalScorers[i], goalScores[i][0] + " - " + goalScores[i][1]
						}, 0, 0);

			addMenuItems(0, new String[]
					{
						" "
					});

			// headingAdded adds the heading once, before the first eliminated squad member; with
			// none, neither the heading nor any rows appear.
			boolean headingAdded = false;
			for (int i = 0; i < bracket.tracked.squadSize; i++)
				if (bracket.isEliminated(bracket.tracked.squad[i]))
				{
					if (!headingAdded)
					{
						headingAdded = true;
						addMenuItems(0, new String[]
								{
									getText(textData, 64, 0) + ":"
								});
					}

					addMenuItem(0, new String[]
							{
								Bracket.getName(bracket.tracked.squad[i]), " "
							}, 0, 0);
				}

			openMenu(7, 0, 0, 101, 2);
			setSoftKeys(0, 4);
			// Sound 3 plays for a win, sound 4 for a draw or a loss.
			playSound(outcome == 0 ? 3 : 4, 1);
			break;
		}

		case 17:
			// Only this screen limits the number of swaps.
			labels = new String[]
			{
				getText(textData, 45, 0) + ": ", "" + (3 - subsUsed)
			};
		// Case 17 falls through to share this list. Its extra line shows 3 - subsUsed, so
		// subsUsed 1 shows "2".
		case 16:
			System.gc();
			// The title takes group 43 on screen 17 and group 40 on screen 16.
			titleTexts = new String[]
			{
				getText(textData, 39, 0),
				        getTextGroup(textData, currentScreen == 17 ? 43 : 40)[0]
			};
			tickerText = getText(textData, 49, 0);
			clearMenu();
			// Left and right run action 80, which cycles userFormation.
			horizontalAction = 80;
			// Entries are numbered from 1 and flagged 32 when skipped; all of them run action 75,
			// which ignores skipped entries.
			for (int i = 0; i < bracket.tracked.squadSize; i++)
				addMenuItem(bracket.isSkipped(bracket.tracked.squad[i]) ? 32 : 0, new String[]
						{
							(i + 1) + ". " + Bracket.getName(bracket.tracked.squad[i])
						}, 75);
			openMenu(1, 0, 74, 75, 2);
			// Once three swaps are used, screen 17 sets its right soft key to 0.
			setSoftKeys(3, currentScreen == 17 && subsUsed >= 3 ? 0 : 13);
			break;

		default:
			break;
		}
		// defaultColor is refreshed on every entry, whatever the state.
		defaultColor = leftSoftKey;
	}

	/**
	 * Runs one menu action, either from an item or passed in by another action or by the menu
	 * code.
	 */
	public final void handleAction(int action)
	{
		// The high half of an action carries its parameter.
		int param = action >> 16;

		// Only non-negative actions are masked to their low half, so a negative action matches no
		// case. For example, 6 << 16 | 4 gives param 6 and action 4.
		if (action >= 0)
			action = action & 0xFFFF;

		switch (action)
		{
		case 1:
			// Falls through into case 2, so action 1 also goes back.
			helpText = null;
		case 2:
			closeScreen();
			goBack();
			if (appPhase == 21 && currentScreen == 13)
			{
				overlayImage = null;
				System.gc();
				return;
			}
			break;

		case 3:
			showLoading();
			// The help file is read once and kept until action 1 clears helpText.
			if (helpText == null)
				helpText = loadTextFile("help");
			closeScreen();
			pageTitles = new String[]
			{
				getText(textData, 28, 0), getTextGroup(textData, 53)[menuSelection]
			};

			// menuSelection picks both the title from group 53 and the page from helpText.
			pageLines = getTextGroup(helpText, menuSelection);

			// The third help page drops its last two lines.
			if (menuSelection == 2)
			{
				// A third page of 7 lines keeps its first 5.
				String[] tmp = new String[pageLines.length - 2];
				for (int i = 0; i < tmp.length; i++)
					tmp[i] = pageLines[i];
				pageLines = tmp;
			}

			showScreen(3);
			return;

		case 4:
			closeScreen();
			showScreen(param);
			return;

		case 5:
			// Leaving from screens 12 and 13 also stops sound, hides the menu and calls
			// showIcon(4, false).
			if (currentScreen == 12 || currentScreen == 13)
			{
				stopSound();
				menuHidden = true;
				showIcon(4, false);
			}

			closeScreen();
			exitMenu = true;
			return;

		case 6:
			// Runs the action stored in column 1 of the selected item through this same decoding.
			handleAction(lastAction = menuItems[menuSelection][1]);
			return;

		case 20:
			showDialog(getTextGroup(textData, 47), 7, 6);
			waitForDialog();
			// If the dialog is declined, break leaves the menu open.
			if (dialogConfirmed)
			{
				closeScreen();
				appPhase = 35;
				exitMenu = true;
				return;
			}
			break;

		case 21:
			showCancelDialog(getTextGroup(textData, 59));
			waitForDialog();
			return;

		case 22:
			volumeLevel = getSelectedChoice();
			final int volumes[] =
			{
				30, 60, 100
			};
			// getSelectedChoice must return 0 to 2 to index this table.
			volume = volumes[volumeLevel];
			// Replays the current sound so the new volume takes effect.
			playSound(playingSound, loopCount);
			return;

		case 23:
			soundEnabled = getSelectedChoice() != 0;
			if (!soundEnabled)
			{
				stopSound();
				return;
			}
			// The options screen restarts sound 0; other screens play sound 9.
			if (currentScreen == 1)
			{
				playSound(0, 0);
				return;
			}
			playSound(9, 1);
			return;

		case 24:
			vibrationEnabled = getSelectedChoice() != 0;
			if (vibrationEnabled)
			{
				vibrate(300);
				return;
			}
			break;

		case 31:
			tutorialEnabled = getSelectedChoice() != 0;
			return;

		case 40:
			// Confirmation is needed only when a cup is in progress, and declining it keeps the
			// cup.
			if (cupInProgress)
			{
				showDialog(getTextGroup(textData, 56), 7, 6);
				waitForDialog();

				if (!dialogConfirmed)
					return;
			}
			cupInProgress = false;

			// Rebuilding screen 6 after clearing cupInProgress shows its item set for no cup in
			// progress.
			leaveScreen(true);
			showScreen(6);
			return;

		case 41:
		case 79:
			closeScreen();
			setSoftKeys(0, 0);
			showLoading();
			gameMode = action == 79 ? 4 : 0;
			bracket.loadData();

			// Bit 1 of tipsDoneModes belongs to mode 0 and bit 4 to mode 4.
			if (gameMode == 0)
				tipsDone = (tipsDoneModes & 1) != 0;
			else if (gameMode == 4)
				tipsDone = (tipsDoneModes & 4) != 0;

			// With the tutorial option on the tips run, whatever tipsDoneModes holds.
			if (tutorialEnabled)
				tipsDone = false;

			// rivalSkills is as long as userSkills.
			for (int r = 0; r < userSkills.length; r++)
			{
				userSkills[r] = 1;
				rivalSkills[r] = 1;
			}

			groupIndex = 0;

			// The friendly's opponent is the last team (screen 12), so the user's is one of the others.
			if (gameMode == 4)
				selectedTeam = bracket.nextRandom() % (bracket.groups[groupIndex].length - 1);

			// Mode 0 goes through team choice (9, then action 47) before level choice (10); mode 4
			// goes straight to level choice.
			showScreen(gameMode == 4 ? 10 : 9);
			return;

		case 43:
			// An index equal to levelsUnlocked is still accepted. Only larger ones show the notice.
			if (menuSelection > levelsUnlocked)
			{
				showCancelDialog(getTextGroup(textData, 58));
				waitForDialog();
				return;
			}
			// With levelsUnlocked 1, selections 0 and 1 are accepted.
			cupLevel = menuSelection;
			closeScreen();
			showScreen(11);
			return;

		case 47:
			selectedTeam = getSelectedChoice();
			closeScreen();
			showScreen(10);
			return;

		case 49:
			setSoftKeys(0, 0);
			showLoading();
			// Restores the saved progress before screen 12 shows the bracket.
			loadProgress();
			closeScreen();
			showScreen(12);
			return;

		case 74:
			// 5000 is a swap source that is not a list index.
			if (swapSource < 0 || swapSource == 5000)
			{
				handleAction(swapSource == 5000 && !swapUsed ? 101 : 2);
				return;
			}
			// A pending source makes this a cancel: swapSource goes back to -1, and the ticker and
			// soft keys are restored.
			swapUsed = true;

			swapSource = -1;
			if (menuLayout == 5)
			{
				tickerText = getText(textData, 49, 0);
				tickerTextWidth = textWidth(tickerText);
				tickerScroll = screenHeight / 3;
				tickerDirty = true;
			}
			setSoftKeys(3, 13);
			defaultColor = leftSoftKey;
			return;

		case 75:
			if (currentScreen == 17 && subsUsed >= 3)
				return;

			if (bracket.isSkipped(bracket.tracked.squad[menuSelection]))
				return;

			// The first action records the source item, the second exchanges entries.
			if (swapSource < 0)
			{
				swapSource = menuSelection;

				if (currentScreen == 16 || currentScreen == 17)
				{
					tickerText = getText(textData, 50, 0);
					tickerTextWidth = textWidth(tickerText);
					tickerScroll = screenHeight / 3;
					tickerDirty = true;
				}

				setSoftKeys(5, 14);
				defaultColor = leftSoftKey;
				return;
			}

			if (currentScreen == 16 || currentScreen == 17)
			{
				// With source 2 and selection 5, squad[2] and squad[5] trade places; the screen is
				// then rebuilt with the cursor on the second item.
				short id = bracket.tracked.squad[swapSource];

				bracket.tracked.squad[swapSource] = bracket.tracked.squad[menuSelection];
				bracket.tracked.squad[menuSelection] = id;

				if (currentScreen == 17)
					subsUsed++;
			}
			leaveScreen(true);
			enterState(currentScreen, menuSelection);
			return;

		case 77:
			// Wraps within 0 to 2: tab 2 plus 1 gives 0, and tab 0 minus 1 gives 2.
			skillTab += horizontal;
			if (skillTab < 0)
				skillTab = 2;
			else if (skillTab > 2)
				skillTab = 0;
			leaveScreen(true);
			showScreen(currentScreen);
			return;

		case 80:
			userFormation += horizontal;
			// A wrap returns at once, while a move within range breaks; with 4 formations, -1
			// becomes 3.
			if (userFormation < 0)
			{
				userFormation = formations.length - 1;
				return;
			}
			if (userFormation >= formations.length)
			{
				userFormation = 0;
				return;
			}
			break;

		case 100:
			showDialog(getTextGroup(textData, 47), 7, 6);
			waitForDialog();
			if (dialogConfirmed)
			{
				closeScreen();
				ticksSinceUserSkill = 0;
				requestScreen(0);
				showLoading();
				resetKeys();
				tipsDone = true;

				// Mode 0 marks bit 1 and mode 4 marks bit 4 of tipsDoneModes.
				if (gameMode == 0)
					tipsDoneModes |= 1;
				else if (gameMode == 4)
					tipsDoneModes |= 4;

				// A confirmed quit ends the match 0 to 0 and leaves the menu.
				matchEnded = 1;
				homeGoals = 0;
				awayGoals = 0;
				exitMenu = true;
			}
			quitChosen = true;
			return;

		case 101:
			closeScreen();
			showLoading();
			tipsDone = true;
			// Ending a match marks its mode's bit, as action 100 does, and clears practice; the next
			// match has its three substitutions again.
			tipsDoneModes |= gameMode == 0 ? 1 : 4;
			tutorialEnabled = false;
			subsUsed = 0;
			// In mode 4 each closeScreen comes before the next showScreen, landing on screen 6
			// through screen 0, with no advanceRound and no save.
			if (gameMode == 4)
			{
				closeScreen();
				showScreen(0);
				closeScreen();
				showScreen(6);
				return;
			}

			// advanceRound runs before eliminated and finalPlayed are read.
			advanceRound();
			if (!eliminated && !finalPlayed)
			{
				if (quitChosen)
				{
					showScreen(0);
					closeScreen();
					showScreen(6);
				}
				else
					showScreen(12);
			}
			else
			{
				cupInProgress = false;

				int noticeText = 67;
				// Text 67 (knocked out) is the default. A won cup uses 88 below level 2 and 89 on
				// level 2.
				if (finalPlayed && !eliminated)
				{
					noticeText = cupLevel < 2 ? 88 : 89;
					// A cup won on the highest level opened so far opens the next level.
					if (cupLevel == levelsUnlocked && cupLevel < 2)
						levelsUnlocked++;
				}

				showConfirmDialog(getTextGroup(textData, noticeText));

				// refreshAfterDialog is false only during this wait.
				refreshAfterDialog = false;
				waitForDialog();
				refreshAfterDialog = true;

				showScreen(0);
				closeScreen();
				showScreen(10);
			}
			// Reached by both cup branches, so the cup result is always saved.
			saveProgress();
			return;

		case 104:
		{
			// Column 3 holds the skill index that screen 14 stored with each usable item.
			short skill = (short) menuItems[menuSelection][3];
			// The call with true decides whether the call with false runs; afterwards action 2
			// closes the list and goes back.
			if (tryUseSkill(userSide, skill, true))
			{
				tickerDirty = true;
				pendingSave = true;
				refresh();
				tryUseSkill(userSide, skill, false);
				handleAction(2);
			}
			break;
		}

		default:
			break;
		}
	}


	// Bubble sort of the first group by team name.
	public final void sortTeamByName()
	{
		// Each pass moves the largest remaining name to the end, so last shrinks by one; three
		// names need at most two passes to settle.
		int last = bracket.groups[0].length - 1;
		for (int i = 0; i < bracket.groups[0].length; i++)
		{
			for (int j = 0; j < last; j++)
				if (isNameAfter(bracket.groups[0][j].name, bracket.groups[0][j + 1].name))
				{
					Entrant t = bracket.groups[0][j];
					bracket.groups[0][j] = bracket.groups[0][j + 1];
					bracket.groups[0][j + 1] = t;
				}
			last--;
		}
	}

	// True when the first differing character of a is greater, or when b is a prefix of a.
	public final boolean isNameAfter(String a, String b)
	{
		// Characters compare by char value, so "Zeta" sorts before "alpha", and "Bc" comes after
		// "Bb" at index 1.
		int length = a.length() < b.length() ? a.length() : b.length();
		for (int i = 0; i < length; i++)
		{
			if (a.charAt(i) == b.charAt(i))
				continue;
			if (a.charAt(i) > b.charAt(i))
				return true;
			return false;
		}

		// Reached when the names are equal or one is a prefix of the other: the longer one, such as
		// "Abc" against "Ab", comes after.
		return a.length() > b.length();
	}

}
