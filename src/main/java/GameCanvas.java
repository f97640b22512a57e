import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * The MIDlet: run calls its notifyDestroyed when the loop ends, and initGameData reads its app
     * properties.
     */
    public Game game;
    /**
     * Set by the constructor; static code such as playSoundThrottled and clearPhase reaches the
     * canvas through it.
     */
    public static GameCanvas instance;
    /**
     * Set by showNotify and cleared by startLoading. paintScreen case 2 clears it after it has
     * blanked the screen once.
     */
    public boolean clearLoadingScreen;
    /**
     * tick sleeps whatever is left of this budget after the frame's work, and always at least 1
     * ms; a frame that takes 30 ms then sleeps 70.
     */
    public int frameDelayMs = 100;
    public int frameSleep;
    public long frameStartMs;
    /**
     * Read by the loop in run; updatePhase sets it once the exit countdown of phase 36 has run
     * out.
     */
    public boolean done;
    /**
     * hideNotify sets it and showNotify clears it; while it is set, tick skips input and update
     * and only sleeps.
     */
    public boolean paused;
    /**
     * When this is set after update, tick clears it and calls refresh, which marks the parts of
     * the current state for a full redraw.
     */
    public boolean pendingRedraw;
    public boolean resumeSoundPending;
    /**
     * The sound to play again on return. -1 means there is nothing to resume.
     */
    public int savedSound = -1;
    /**
     * Loop count saved together with savedSound. 0 marks a looping sound, which playSound plays 99
     * times, and only such a sound is restarted when the pause screen is left.
     */
    public int savedLoopCount;
    /**
     * Set by run only after initialize, so show and hide notifications that arrive during start-up
     * are ignored.
     */
    public boolean active;
    /**
     * True from the save in hideNotify until the sound is restarted in tick or released when the
     * pause screen is left.
     */
    public boolean soundSaved;
    /**
     * Set once the sound dialog of phase 40 has been answered; from then on hiding the canvas
     * leads to the pause screen of state 4.
     */
    public boolean pauseEnabled;
    /**
     * Set by hideNotify and consumed by the next update, which then enters state 4. paintScreen
     * case 2 also clears it when it blanks the loading screen.
     */
    public boolean pauseRequested;
    /**
     * Non-null only while paint runs. Every draw helper uses it, so they can be called only from
     * paintState, from paintScreen and from what those two call.
     */
    public static Graphics graphics;
    public DirectGraphics directGraphics;
    /**
     * Taken from the overridden getWidth and getHeight, so every layout is worked out for a 128 by
     * 128 frame.
     */
    public int screenWidth = getWidth();
    /**
     * drawSoftKeys grows it by the bar height and shrinks it back afterwards, and phase 40 takes
     * softKeyBarHeight off it for good.
     */
    public int screenHeight = getHeight();
    public Image splashImage;
    /**
     * Set by waitForRepaint and cleared only at the end of paint; paint draws nothing while it is
     * false.
     */
    public boolean repaintPending;
    /**
     * Together with pauseLeftSoftKey and previousState, this is what update saves on entering
     * state 4 and restores on leaving it.
     */
    public int pauseRightSoftKey;
    public int pauseLeftSoftKey;
    public int previousState;
    /**
     * -1 selects paintState; the values 0 to 3 select a case of paintScreen.
     */
    public int requestedScreen = -1;
    // input seen during the current frame
    public int action;
    /**
     * horizontal is -1 for left and 1 for right, and vertical is -1 for up and 1 for down; they
     * come from keys 4, 6, 2 and 8 or from the game actions.
     */
    public int horizontal;
    public int vertical;
    /**
     * 1 to 9 for the digit keys, 10 for 0, 11 for * and 12 for #; 0 when no key is down.
     */
    public int keyNumber;
    // input collected by the key callbacks
    public int pressedAction;
    public int pressedHorizontal;
    public int pressedVertical;
    public int pressedKey;
    // input seen during the previous frame
    public int prevAction;
    public int prevHorizontal;
    public int prevVertical;
    public int prevKeyNumber;
    /**
     * When set, tick clears pressedAction after copying it, so a latched soft key or fire press is
     * seen for one frame only.
     */
    public boolean clearKeys;
    /**
     * Set by keyReleased; tick turns it into clearPending, which wipes every key field after that
     * frame's update.
     */
    public boolean keyUpPending;
    public boolean clearPending;
    /**
     * 0 runs updatePhase, 1 a menu, 2 a dialog and 4 the pause screen; refresh and paintState
     * branch on it as well.
     */
    public int state = 0;
    /**
     * The state that openDialog replaced; closeDialog restores it.
     */
    public int returnState;
    /**
     * Percent: 30, 60 or 100, taken from volumeLevel. playSound scales it to a gain from 0 to 255,
     * so 60 gives 153.
     */
    public int volume = 100;
    /**
     * Index 0 to 2 into the volume names of text group 13 and into the volume table of phase 40.
     */
    public int volumeLevel = 2;
    public boolean soundEnabled = true;
    public boolean vibrationEnabled = true;
    public boolean tutorialEnabled;
    /**
     * Text table read by getText and getTextGroup; cardTexts is a second table in the same format
     * that holds the skill card texts.
     */
    public byte[] textData;
    public byte[] cardTexts;
    /**
     * Width of backFrames frame 3, set in phase 10.
     */
    public int scrollBarWidth;
    /**
     * Height of backFrames frame 7. Menu rows are this tall, with 2 pixels between them.
     */
    public int itemFrameHeight;
    /**
     * Fill colour behind the header subtitle, chosen in openMenu from menuStyle.
     */
    public int menuColor;
    /**
     * Two strings drawn in a panel above the list: side by side, or one at each edge of the area
     * when centered is set.
     */
    public String[] footerLines;
    public boolean centered;
    /**
     * Two strings drawn in a right-aligned panel above the list, at labelsY.
     */
    public String[] labels;
    public int labelsY;
    public int scrollBarX;
    public int scrollBarY;
    public int scrollBarHeight;
    /**
     * Layout chosen by openMenu: 0 keys only, 1 a list, 2 wrapped text, 3 skill cards, 5 the squad
     * view, 7 a scrolling list and 8 the loading panel.
     */
    public int menuLayout;
    /**
     * The menu area. openMenu shrinks it step by step as the header, labels, description, ticker
     * and footer each take their space.
     */
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int areaHeight;
    /**
     * Where the rows, or the text of a card, start inside the area.
     */
    public int itemX;
    public int itemY;
    public int itemWidth;
    public int itemHeight;
    /**
     * Room kept at each end of a row for the arrow frames: half the width of frame 0, plus 2.
     */
    public int rowMarkerWidth;
    /**
     * Extra height taken off the centred list of style 3; reset sets it back to 0.
     */
    public int barWidth;
    /**
     * The area as it was before the style adjustments of layout 1. It is restored when fewer than
     * three rows would fit.
     */
    public int savedAreaY;
    public int savedAreaBottom;
    /**
     * Position and height of the descLines box, laid out in openMenu.
     */
    public int descY;
    public int descHeight;
    public String[] descLines;
    /**
     * Optional first line of the description box, drawn in font style 6.
     */
    public String title;
    public boolean hasFooter;
    /**
     * Draws two arrow frames to the left of the description, ordered by which side of the bracket
     * is tracked.
     */
    public boolean showSideArrows;
    /**
     * Size of the card preview, 28 by 36 pixels, set in phase 10.
     */
    public int cardWidth;
    public int cardHeight;
    /**
     * Odd values make layout 3 draw the card preview as a blank box.
     */
    public int blinkPhase;
    public String tickerText;
    public int tickerX;
    public int tickerY;
    public int tickerWidth;
    /**
     * x offset of the ticker text; updateMenu moves it 2 pixels to the left each frame.
     */
    public int tickerScroll;
    public int tickerTextWidth;
    public boolean tickerDirty;
    /**
     * Width given to the subtitle at the right of the header; the title gets the rest of the line.
     */
    public int titleSplit;
    public int subtitleScroll;
    public int subtitleWidth;
    public int titleScroll;
    public int titleWidth;
    /**
     * Frames before the title lines start to scroll; openMenu sets it to 10.
     */
    public int titleScrollDelay;
    public boolean titleDirty;
    public boolean titleScrolls;
    /**
     * Widths of the left cap, the tile and the right cap of the current panel frames, and the
     * panel height. paintMenu sets them and drawPanel uses them.
     */
    public int panelLeftWidth;
    public int panelTileWidth;
    public int panelRightWidth;
    public int panelHeight;
    /**
     * Skill page 0 to 2 of screen 14. It is also the card frame drawn in layout 3 and the icon
     * that is shown as active.
     */
    public int skillTab;
    /**
     * Top-left corner of the card preview in layout 3, or of the side image in layout 5.
     */
    public int previewX;
    public int previewY;
    public int sideImageWidth;
    public int sideImageHeight;
    /**
     * Rows shown at once, never more than the number of items.
     */
    public int visibleRows;
    /**
     * Set by updateMenu when it returns true; update passes it to handleAction.
     */
    public int pendingAction;
    public int lineHeight;
    /**
     * Scrolling of the selected row's label when it is wider than its space: sweepX is the offset,
     * lastRow the row it was measured for, sweepTimer the delay and sweepLimit the label's width.
     */
    public int sweepX;
    public int lastRow;
    public int sweepTimer;
    public int sweepLimit;
    /**
     * 0 to 2 draw lists on a panel in the lower part of the screen, and 3 draws a list over the
     * pitch. lastMenuStyle remembers the style for which the overlay was set.
     */
    public int menuStyle;
    public int lastMenuStyle;
    /**
     * No row is highlighted, and the vertical keys scroll the list instead of moving a selection.
     */
    public boolean noSelection;
    /**
     * Actions reported for a fresh negative or positive action key. A zero confirmAction lets an
     * item's own action be used instead.
     */
    public int cancelAction;
    public int confirmAction;
    /**
     * Passed to handleAction on a fresh left or right press wherever the layout allows it.
     */
    public int horizontalAction;
    /**
     * Frame table for backImage, 6 bytes per frame as drawFrameClipped reads them; frontFrames
     * serves frontImage in the same way.
     */
    public byte[] backFrames;
    public Image backImage;
    public Image frontImage;
    public byte[] frontFrames;
    /**
     * First of the three panel frames used for menu rows: 6, 12 or 0, depending on the style.
     */
    public int frameIndex;
    /**
     * Row drawn in font style 4 on screens 16 and 17; -1 for none.
     */
    public int swapSource;
    public boolean showCursor;
    /**
     * Per-row numbers drawn right-aligned in layout 1. When they are present, left and right run
     * horizontalAction.
     */
    public int[] menuValues;
    /**
     * True between openMenu and closeMenu; the refresh of a dialog redraws the menu only while it
     * is set.
     */
    public boolean menuOpen;
    /**
     * Forces paintMenu to redraw everything. Without it only the ticker, the header and the row
     * sweep are redrawn.
     */
    public boolean fullRedraw;
    public int lastMenuColor;
    /**
     * Frames a direction key has been held, used for key repeat in updateMenu.
     */
    public int horizontalHold;
    public int verticalHold;
    /**
     * Eleven layouts, each made of four rows of x,y pairs in the range 0 to 100. In every layout
     * the first three rows hold ten pairs together; placePlayers reads only those three rows.
     */
    public byte[][][] formations = {{{41, 24, 61, 24}, {18, 48, 41, 53, 61, 53, 85, 47}, {18, 74, 41, 78, 61, 78, 85, 74},
            {50, 92}}, {{50, 19}, {18, 43, 41, 50, 61, 50, 85, 43}, {12, 72, 31, 78, 50, 78, 69, 78, 89, 72}, {50, 92}},
            {{50, 19}, {12, 43, 31, 50, 50, 50, 69, 50, 89, 43}, {18, 72, 41, 78, 61, 78, 85, 72}, {50, 92}},
            {{41, 24, 61, 24}, {26, 46, 50, 54, 71, 46}, {12, 71, 31, 77, 50, 77, 69, 77, 89, 71}, {50, 92}},
            {{29, 22, 50, 22, 72, 22}, {28, 55, 50, 52, 72, 55}, {19, 77, 42, 79, 62, 79, 86, 77}, {50, 92}},
            {{28, 25, 50, 22, 72, 25}, {19, 52, 42, 55, 62, 55, 86, 52}, {29, 77, 50, 77, 72, 77}, {50, 92}},
            {{41, 24, 61, 24}, {12, 45, 31, 54, 50, 46, 69, 54, 89, 45}, {29, 77, 50, 77, 72, 77}, {50, 92}},
            {{18, 24, 41, 22, 61, 22, 85, 24}, {41, 47, 61, 51}, {18, 72, 41, 76, 61, 76, 85, 72}, {50, 92}},
            {{50, 19}, {26, 46, 50, 54, 71, 46}, {12, 71, 28, 77, 45, 78, 55, 78, 72, 77, 89, 71}, {50, 92}},
            {{12, 20, 31, 24, 50, 26, 69, 24, 89, 20}, {29, 45, 50, 45, 72, 45}, {41, 77, 61, 77}, {50, 92}},
            {{19, 25, 42, 22, 62, 22, 86, 25}, {28, 55, 50, 52, 72, 55}, {29, 77, 50, 77, 72, 77}, {50, 92}}};
    /**
     * Index of the top row shown; paintMenu keeps it around menuSelection.
     */
    public int firstVisibleRow;
    public int menuSelection;
    /**
     * For each item, its choices (or its wrapped lines in layout 2); menuItems holds a data row
     * for each item at the same index.
     */
    public String[][] menuTexts;
    /**
     * Flags in data[0]: 0x10 and 0x20 change the icon and the font, 0x40000000 and 0x80000000 add
     * a frame or a second text, bits 16 to 23 give a soft key label and bits 24 to 29 a marker
     * frame. A non-zero data[0] also makes a card in layout 3 unselectable.
     */
    public int[][] menuItems;
    /**
     * The dialog band from layoutDialog; openDialog derives the padded text box from it.
     */
    public int dialogX;
    public int dialogY;
    public int dialogWidth;
    public int dialogHeight;
    public int dialogPadLeft;
    public int dialogPadTop;
    public int dialogTextWidth;
    public int dialogTextHeight;
    public String[] dialogLines;
    /**
     * First wrapped line shown. menuY is reset together with it and picks the card text group for
     * the soft key of dialog type 1.
     */
    public int dialogTopLine;
    public int menuY;
    /**
     * Number of wrapped lines that fit in the text box, never more than the number of lines.
     */
    public int dialogVisibleLines;
    /**
     * True when the dialog was left with the positive key, false when it was left with the
     * negative one.
     */
    public boolean dialogConfirmed;
    /**
     * 0 is plain text and 2 is the volume chooser with left and right; drawSoftKeys treats type 1
     * on its own.
     */
    public int dialogType;
    /**
     * drawDialog draws only while this is set, and clears it.
     */
    public boolean dialogDirty;
    /**
     * Makes paintState skip paintMenu while a dialog covers the menu.
     */
    public boolean menuHidden;
    /**
     * Passed to runAction on the negative or the positive key; only the value 1 closes the dialog.
     */
    public int dialogCancelTarget;
    public int dialogConfirmTarget;
    /**
     * The soft keys in place before the dialog opened; closeDialog restores them.
     */
    public int dialogRightSoftKey;
    public int dialogLeftSoftKey;
    public boolean refreshAfterDialog = true;
    /**
     * Lets key 1 act as the positive key in updateDialog.
     */
    public boolean keyOneConfirms;
    /**
     * Set by runAction when a dialog closes; it ends the loop in waitForDialog.
     */
    public boolean dialogClosed;
    /**
     * Set when the tracked entrant did not advance; it is stored in the progress record together
     * with finalPlayed.
     */
    public boolean eliminated;
    public boolean finalPlayed;
    /**
     * For each side and skill category, the frames left until the category can be used again;
     * updateMatch counts them down. cooldownMax is the value each count started from, which sets
     * the scale of the icon's fill.
     */
    public int[][] cooldowns;
    public int[][] cooldownMax;
    /**
     * Non-zero once the match is over. updateMatch returns true from then on, and phase 21 ends
     * the match.
     */
    public int matchEnded;
    /**
     * For each side, frames counted down by updateMatch; updateFormation changes the controlled
     * player only while the count is 0.
     */
    public int[] switchCooldown = {0, 0};
    public boolean gameOver = false;
    public boolean pitchDirty;
    /**
     * Set to 60 when the restart prompt of phase 21 is confirmed.
     */
    public static int difficultyLevel;
    /**
     * Ticks of the current period. drawHud shows it as minutes, and updateReferee ends the period
     * when it reaches periodTicks.
     */
    public static int matchClock;
    /**
     * 0 is open play, 1 the shoot-out and 2 a stoppage after a whistle or a goal; resetPositions
     * returns it to 0. Phase 21 also tests for 7, and updateFormation tests for 8 and above.
     */
    public static int matchPhase;
    /**
     * Set by callOffside. While passCardsBlocked is set, tryUseSkill refuses category 0; while
     * shotCardsBlocked is set, it refuses category 1.
     */
    public static boolean passCardsBlocked;
    public static boolean shotCardsBlocked;
    public int turn;
    /**
     * Frames left in a stoppage: 50 after a goal or a whistle, counted down in moveAll.
     */
    public int stoppageTimer;
    public Player[] entities;
    /**
     * Eleven pieces for each side, with the keeper at index 10; entityGroups[side] points at the
     * same arrays.
     */
    public static Player[] homeTeam;
    public static Player[] awayTeam;
    public static Player[][] entityGroups;
    public Player homeKeeper;
    public Player awayKeeper;
    /**
     * A Player made with index -1; allPieces holds it at index 22.
     */
    public static Player ball;
    /**
     * The side that attacks the goal at y 0; it changes every period.
     */
    public static int topAttackingSide;
    /**
     * The team whose restart or kick comes next. possessionTeam is the team that updateFormation
     * treats as having the ball.
     */
    public static Player[] kickingTeam;
    public static Player[] possessionTeam;
    public static Random sharedRandom;
    /**
     * Score of the current match. During a shoot-out it counts the kicks, and finishShootout then
     * restores the match score.
     */
    public byte homeGoals;
    public byte awayGoals;
    /**
     * Penalty aim x of the kicker and of the keeper, in world units, kept between 120 and 180
     * while the user moves one of them.
     */
    public static int kickAimX;
    public static int keeperAimX;
    /**
     * Period lengths for the current cup, set in initMatch; resetTimers and updateReferee multiply
     * them by 100 and by 50.
     */
    public int extraHalfLength = 10;
    public int halfLength = 15;
    public static boolean matchOver;
    public static boolean inShootout;
    public static boolean matchLost;
    /**
     * Players found waiting at their kick-off spot during the current ten-step cycle.
     */
    public int waitingCount = 0;
    public int penaltyPoints;
    public static int totalScore;
    public static int bestScore;
    public static boolean newRecord;
    public static Player lastEntity;
    public static byte lastPlayer;
    public static boolean waitingInput = false;
    public static int matchesPlayed = 0;
    public static int kickerIndex = 0;
    public boolean showResult;
    public boolean resultShown;
    /**
     * For each side, the formation anchor and spread that updateFormation works out from the ball.
     */
    public static int[] formationX = new int[2];
    public static int[] formationY = new int[2];
    public static int[] formationSpread = new int[2];
    /**
     * For each side, set-piece taker indices: [1] takes the kick-off, [2] corners and [3]
     * throw-ins, as placePlayers fills them.
     */
    public static int[][] setPieceTakers = {{0, 0, 0, 0}, {0, 0, 0, 0}};
    /**
     * Players sent off for each side, at most 3; sentOffIndex holds the index of the last one, or
     * -1 if there is none.
     */
    public static int[] sendOffs = new int[2];
    public static int[] sentOffIndex = {-1, -1};
    /**
     * Set by drawPitch when the curtain reaches step 4.
     */
    public boolean curtainDone;
    /**
     * Steps of the black curtain: 6 starts it, updateMatch counts it down, and -1 means idle.
     */
    public int curtainStep;
    public boolean curtainActive;
    /**
     * Camera centre in world units, with 8 fraction bits.
     */
    public int pitchCameraX;
    public int pitchCameraY;
    public int animTargetX;
    public int animTargetY;
    public static int animSpeed;
    /**
     * Length of the current period in ticks. It must be non-zero, because drawHud, processScript
     * and chooseAttacks divide by it.
     */
    public int periodTicks;
    /**
     * Ticks since kick-off, counted over all periods; chooseAttacks uses it.
     */
    public int matchTicks;
    /**
     * Clock seconds that the period stands for: 2700 for a half and 900 for an extra-time half.
     */
    public int periodSeconds;
    public int animCount;
    public int stepCount;
    /**
     * Indices 0 to 10 are home, 11 to 21 away, and 22 is the ball.
     */
    public Player[] allPieces;
    public int homeFormation;
    public int awayFormation;
    /**
     * 0 when the tracked entrant plays as bracket.pair[0], otherwise 1.
     */
    public int userSide;
    /**
     * Top of the pitch band below the HUD bar; viewHeight is the height of that band.
     */
    public int viewTop;
    public boolean fullTime;
    /**
     * 0 and 1 are the halves, 2 and 3 extra time, and 4 the shoot-out.
     */
    public int period;
    public int shakeX = 0;
    public int shakeY = 0;
    public static boolean[] playerReady = new boolean[2];
    public static boolean[] playerPassed = new boolean[2];
    public static int[] playerTimers = new int[2];
    public int messageX;
    /**
     * The period whose end is being handled, or -1 when there is none; 4 marks the end of the
     * shoot-out.
     */
    public int endedPeriod;
    /**
     * Spread offsets added to formationSpread; sideSpread holds the one chosen for each side.
     */
    public int[] spreadOptions = {-20, -10, 0};
    public int[] sideSpread = {20, 20};
    /**
     * True while a penalty is being aimed. While aimLocked is set, phase 21 swallows the confirm
     * key.
     */
    public boolean aimingShot = false;
    public boolean aimLocked = false;
    /**
     * For each skill icon, whether drawSkillIcons draws it this frame and whether it is drawn as
     * active.
     */
    public static boolean[] iconVisible = {false, false, false};
    public static boolean[] iconActive = {false, false, false};
    public int viewHeight;
    /**
     * Two runs of five colours. aimColorBase, 0 or 5, picks the run, and aimColorPhase animates it
     * along the line.
     */
    public static final int[] aimColors = {35071, 4500223, 8965375, 13430527, 16777215, 16720675, 16733782, 16740464,
            16759996, 16777215};
    public static int aimColorPhase = 0;
    public static int aimColorBase = 0;
    public static boolean aimFromTarget = false;
    public Player lastHolder;
    public Player hoverEntity;
    public boolean showAllNames = false;
    /**
     * Pieces ringed on the pitch as a skill's source and destination; they are also the ends of
     * its aim line.
     */
    public Player sourceEntity = null;
    public Player destEntity = null;
    public boolean showAim;
    /**
     * Aim point. tryUseSkill sets it in world units and shifts it left by 8 when the skill is
     * accepted, and drawPitch shifts it back.
     */
    public int aimPointX;
    public int aimPointY;
    public int aimPointZ;
    /**
     * When set, drawFrame clips to the pitch band instead of the whole screen.
     */
    public boolean moveDone;
    /**
     * Half-width of the band the keeper covers. startShootout sets it to 5, then halves or doubles
     * it by cup level.
     */
    public static int aimTolerance = 5;
    public boolean hudDirty = false;
    public Image iconImage;
    /**
     * Colour of the current font style.
     */
    public int textColor;
    /**
     * Starts at -1, so the first call to setFontStyle always loads a font.
     */
    public int fontStyle;
    /**
     * The current text area. drawLines, drawFrameInArea and many layout steps read it after
     * setTextArea.
     */
    public int boxLeft;
    public int boxTop;
    public int boxW;
    public int boxH;
    public Font font;
    public int drawMode;
    public int fontHeight;
    /**
     * Number of lines each paragraph produced in the last wrapLines call.
     */
    public short[] glyphMetrics;
    public Random random;
    /**
     * Byte lengths of the ten entries packed one after another in data.pak.
     */
    public int[] resourceSizes;
    /**
     * Start and end pairs from splitText; 512 entries hold 256 lines.
     */
    public short[] lineBounds;
    /**
     * When playSoundThrottled last played a sound, in milliseconds.
     */
    public static long lastSoundTime;
    public Sound[] sounds;
    public int playingSound;
    public int loopCount;
    /**
     * Entry numbers of the soft key labels in text group 0.
     */
    public int rightSoftKey;
    public int leftSoftKey;
    public int defaultColor;
    public boolean softKeysDirty;
    /**
     * Becomes 1 plus fontHeight once initialize has set the font.
     */
    public int softKeyBarHeight;
    /**
     * A ring of 16 {screen, selection} pairs for goBack; historyIndex is the next free slot.
     */
    public int historyIndex;
    public int[][] history;
    /**
     * The screen shown by enterState; the layouts test for 13, 14, 16 and 17.
     */
    public int currentScreen;
    public String[] titleTexts;
    /**
     * Makes state 1 return to state 0 with the soft keys saved by resetHistory.
     */
    public boolean exitMenu;
    public String[] pageTitles;
    public String[] pageLines;
    public byte[] saveData;
    public int returnRightSoftKey;
    public int returnLeftSoftKey;
    public boolean firstRun;
    public boolean skillMenuBlocked;
    public int saveSlot;
    /**
     * Moves the loading panel low on the screen in drawLoadingPanel.
     */
    public boolean splashDone;
    /**
     * Calls left in phase 36 before done is set.
     */
    public int exitCountdown;
    /**
     * Step of the app flow in updatePhase: 0, 60 and 40 at start-up, 10 and 11 for loading and the
     * title screen, 12, 20 and 21 for matches, and 35 and 36 for exit.
     */
    public int appPhase;
    /**
     * Position and width of the loading bar, as the last drawLoadingPanel call left them.
     */
    public static int loadBarX;
    public static int loadBarY;
    public static int loadBarWidth;
    public boolean optionChanged;
    public boolean tipsDone;
    public boolean skillsLocked;
    public boolean skillTabsLocked;
    /**
     * Name entry fields, stored in the progress record as they stand.
     */
    public int nameLimit;
    public int nameLength;
    public int[] nameChars;
    public int nameCursor;
    public int charIndex;
    public String playerName;
    public int nameX;
    public int nameY;
    public int charX;
    public int charY;
    public int charWidth;
    public int charGap;
    public boolean cupInProgress;
    public int keyboardX;
    public int keyboardY;
    public int keyboardCols;
    public int keyboardRows;
    public int keyIndex;
    /**
     * 0, 1 or 2; it sets the period lengths, the penalty tolerance and the length of the aim line.
     */
    public int cupLevel;
    /**
     * Makes paintState repaint the overlay or the plain backdrop first.
     */
    public boolean backdropDirty;
    /**
     * Keeps phase 10 from building a new tournament on later passes.
     */
    public boolean tournamentBuilt;
    public byte[] recordData;
    public String resourcePath;
    public int recordId;
    public String moreGamesMode;
    public String moreGamesUrl;
    public boolean wapAllowed;
    /**
     * Fill colour used by paintScreen case 0.
     */
    public int backgroundColor;
    /**
     * Steps the loading bar has in all and steps done so far.
     */
    public int loadTotal;
    public int loadDone;
    /**
     * Row of formations for the user's side; the computer's side picks one of rows 0 to 5.
     */
    public int userFormation;
    public int spreadChoice;
    /**
     * Forty ints kept in the progress record.
     */
    public int[] menuBuffer;
    /**
     * True during a match; refresh then marks the pitch for a redraw under menus and dialogs.
     */
    public boolean overlayDefault;
    public Image overlayImage;
    public Bracket bracket;
    /**
     * Four rows of seven ints kept in the progress record.
     */
    public static final int[][] statTable = new int[4][7];
    /**
     * Tactic bonuses for each side, set by applyTactic.
     */
    public static int[] strengthBonus = new int[2];
    public static int[] roundBonus = new int[2];
    public static int[] paceBonus = new int[2];
    public static int[] roundMoves = new int[2];
    /**
     * Goal log of up to 24 entries: the scorer's name, the running score, and whether the user's
     * side scored.
     */
    public String[] goalScorers;
    public int[][] goalScores;
    public boolean[] goalByUser;
    public int goalCount;
    public int[] goalTally;
    /**
     * Five flags kept in the progress record.
     */
    public boolean[] achievements;
    public int levelsUnlocked;
    public int tipsDoneModes;
    /**
     * Charges per skill for the user's side and for the other side; tryUseSkill refuses a skill
     * that has no charge.
     */
    public byte[] userSkills;
    public byte[] rivalSkills;
    /**
     * Match message shown by drawMessage, or -1 for none; updateMatch clears it after 27 frames.
     */
    public static int messageType = -1;
    public int lastMessageType;
    public int messageTimer;
    public static Player messagePlayer = null;
    public static Player foulVictim = null;
    public int itemTimer;
    /**
     * Up to three card effects, each an int[5] of {x, 12, stage, stage counter, skill code};
     * addEffect fills them and updateEffects animates them.
     */
    public final int[][] effects;
    /**
     * Thirteen rows of eight bytes, one row per entry of userSkills and rivalSkills, which are also
     * sized 13.
     */
    public static final byte[][] skillStats = {{1, 1, -1, 1, 0, 2, 5, 10}, {1, 1, -1, 1, 0, 11, 5, 20},
            {1, 2, -1, 1, 0, 11, 5, 20}, {1, 2, 9, 1, 0, 2, 5, 25}, {1, 1, 5, 1, 0, 2, 5, 20},
            {1, 1, -1, 1, 1, 3, 1, 20}, {1, 2, -1, 1, 1, 3, 1, 20}, {1, 4, 20, 1, 1, 8, 2, 20},
            {1, 3, 17, 1, 1, 9, 2, 20}, {1, 2, -1, 1, 2, 1, 2, 2}, {1, 2, -1, 1, 2, 1, 6, 15},
            {1, 2, -1, 1, 2, 1, 6, 20}, {1, 5, 10, 1, 2, 1, 1, 30}};
    public String[][] playerLabels;
    public byte[][] playerItems;
    public byte activeSlot;
    public byte targetSlot;
    /**
     * Fourteen slots. targetCached must stay the same length and index for index with cachedTargets.
     */
    public static Player[] cachedTargets = {null, null, null, null, null, null, null, null, null, null, null, null, null, null};
    public static boolean[] targetCached = {false, false, false, false, false, false, false, false, false, false, false, false,
            false, false};
    /**
     * Tutorial steps; column 0 marks the steps that have already fired.
     */
    public short[][] tipScript;
    public int tipTicks;
    public int lastTipTime;
    public byte textMode;
    /**
     * A summary of the frame that chooseAttacks builds before it picks a skill for the computer's
     * side.
     */
    public boolean aiHadBall;
    public boolean userHadBall;
    public boolean aiLeading;
    public boolean aiTrailing;
    public Player[] aiTeam;
    public int aiSide;
    /**
     * Depth of the ball as the computer's side sees it, from 0 to 3.
     */
    public int aiBallZone;
    /**
     * Match progress, reaching 50 at the end of the first period, doubled when the computer trails
     * and halved when it leads.
     */
    public int aiUrgency;
    /**
     * Frames since the user last used a skill; a long gap raises aiStrength.
     */
    public int ticksSinceUserSkill;
    /**
     * Percent chances indexed [aiStrength][aiBallZone][k]: aiWeights for skills 5 to 9, aiChances
     * for skills 0 to 4, and aiThresholds for skills 9 to 12, of which only columns 0 to 3 are
     * read because the index is taken modulo 4.
     */
    public static final byte[][][] aiWeights = {{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 25, 0, 0, 0}, {15, 10, 25, 25, 5}},
            {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 15, 0, 0, 0}, {25, 10, 100, 25, 35}},
            {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 25, 0, 0, 0}, {100, 10, 100, 100, 100}}};
    public static final byte[][][] aiChances = {{{25, 25, 25, 25, 10}, {25, 25, 25, 25, 25}, {25, 50, 50, 25, 25},
            {25, 50, 75, 25, 10}},
            {{25, 25, 25, 25, 10}, {25, 25, 25, 25, 25}, {35, 35, 50, 25, 25}, {25, 25, 75, 25, 10}},
            {{25, 25, 25, 25, 10}, {25, 25, 25, 25, 25}, {50, 25, 50, 25, 25}, {25, 15, 75, 25, 10}}};
    public static final byte[][][] aiThresholds = {{{25, 5, 50, 75, 100}, {25, 15, 10, 50, 100}, {25, 15, 10, 25, 100},
            {25, 15, 10, 0, 100}},
            {{80, 50, 50, 75, 100}, {80, 50, 65, 50, 100}, {80, 50, 50, 25, 100}, {80, 0, 50, 0, 100}},
            {{100, 75, 25, 75, 100}, {100, 75, 100, 50, 100}, {100, 75, 75, 25, 100}, {100, 0, 100, 0, 100}}};
    /**
     * Computer level from 0 to 2, recomputed by chooseAttacks every frame.
     */
    public int aiStrength;
    /**
     * Kicks taken so far in the shoot-out; kickerIndex is half of this count.
     */
    public int shootoutKick;
    /**
     * Kicks each side has left in the current round of the shoot-out.
     */
    public int homeKicksLeft;
    public int awayKicksLeft;
    /**
     * -1 for a kick not yet taken, 0 for a miss and 1 for a goal, drawn as frame 45 plus the
     * value. The first kicksPerSide slots belong to topAttackingSide 0, the rest to side 1.
     */
    public byte[] kickResults;
    /**
     * 5 at first, then 1 for each round of sudden death.
     */
    public int kicksPerSide;

    /**
     * Fixed at 128 whatever the device reports, so every layout works on a 128 by 128 frame;
     * drawSoftKeys draws its bar below that frame.
     */
    public final int getWidth() {
        return 128;
    }

    public final int getHeight() {
        return 128;
    }

    /**
     * Only sets fields. Images, texts, sounds and records are loaded later by run, on the game
     * thread.
     */
    public GameCanvas(Game game) {
        this.fontStyle = -1;
        this.random = new Random();
        // loadResource adds up the earlier sizes to find an entry's offset in the pack.
        this.resourceSizes = new int[]{888, 406, 594, 511, 360, 120, 2017, 1344, 394, 384};
        this.lineBounds = new short[512];
        this.playingSound = -1;
        this.softKeyBarHeight = 1;
        this.historyIndex = 0;
        this.history = new int[16][2];
        this.firstRun = true;
        this.appPhase = 0;
        // 0x17 is 23.
        this.nameLimit = 0x17;
        this.nameChars = new int[5];
        this.playerName = "";
        this.charWidth = 0x0A;
        this.charGap = 0x02;
        this.resourcePath = "/";
        this.recordId = -1;
        this.wapAllowed = false;
        this.spreadChoice = 0;
        this.menuBuffer = new int[40];
        this.bracket = null;
        this.goalScorers = new String[24];
        this.goalScores = new int[24][2];
        this.goalByUser = new boolean[24];
        this.goalTally = new int[2];
        this.achievements = new boolean[5];
        this.userSkills = new byte[13];
        this.rivalSkills = new byte[13];
        this.lastMessageType = -1;
        this.messageTimer = 0;
        this.effects = new int[3][];
        this.playerLabels = new String[2][3];
        this.playerItems = new byte[2][3];
        // Eight tutorial steps, each {done flag, minutes since the previous step, text group};
        // processScript runs the first one whose flag is still 0.
        this.tipScript = new short[][] { { 0, 0, 75 }, { 0, 2, 76 }, { 0, 5, 77 }, { 0, 5, 78 }, { 0, 0, 79 }, { 0, 5, 80 }, { 0, 5, 81 }, { 0, 5, 82 } };
        this.aiHadBall = false;
        this.userHadBall = false;
        this.aiLeading = false;
        this.aiTrailing = false;
        this.aiStrength = 0;
        this.kicksPerSide = 5;
        this.game = game;
        GameCanvas.instance = this;
    }

    public final void showNotify() {
        // Notifications that arrive before run has finished initialize are ignored.
        if (!this.active) {
            return;
        }
        this.paused = false;
        // A key latched before the canvas was hidden must not act after it returns.
        this.pressedAction = 0;
        this.pressedKey = 0;
        this.pressedVertical = 0;
        this.pressedHorizontal = 0;
        // showIcon marks each icon visible again, so the skill icons are redrawn with their last
        // active flags.
        for (int i = 0; i < 3; ++i) {
            this.showIcon(i, iconActive[i]);
        }
        this.hudDirty = true;
        // Without the pause screen the game resumes at once: the screen is redrawn and, a second
        // later in tick, the saved sound restarts.
        if (!this.pauseEnabled) {
            this.pendingRedraw = true;
            this.resumeSoundPending = true;
        }
        // paintScreen case 2 then blanks the loading screen once.
        this.clearLoadingScreen = true;
    }

    /**
     * Stops the game loop's update through paused.
     */
    public final void hideNotify() {
        // Ignored during start-up, as in showNotify.
        if (!this.active) {
            return;
        }
        this.paused = true;
        // The playing sound and loop count are saved only once per pause, guarded by soundSaved, so a
        // second hide does not overwrite them. Nothing is saved while state 4 is already shown.
        if (!this.soundSaved && this.state != 4) {
            this.savedSound = this.playingSound;
            this.savedLoopCount = this.loopCount;
            this.soundSaved = true;
        }
        // When pauseEnabled is set, hiding leads to the state 4 pause screen on the next update instead
        // of the automatic resume in tick.
        if (this.pauseEnabled) {
            this.pauseRequested = true;
            this.stopSound();
        }
    }

    public final void run() {
        System.gc();
        this.initialize();
        System.gc();
        // active is set only now, so pause handling cannot interrupt initialize.
        this.active = true;
        while (!this.done) {
            this.tick();
        }
        // Once done is set, the sound and the resources are released and the MIDlet is told that
        // it has ended.
        this.stopSound();
        this.releaseResources();
        this.game.notifyDestroyed();
    }

    /**
     * One frame: copy the keys latched by the callbacks into the current-frame fields, run update,
     * then sleep out the rest of frameDelayMs. While paused is true (canvas hidden) only the sleep
     * runs.
     */
    public final void tick() {
        // frameStartMs times the whole frame, including update and the wait for paint.
        this.frameStartMs = System.currentTimeMillis();
        if (!this.paused) {
            // The current values move into the prev fields before the new ones are copied in, so
            // code can test for a fresh press with action != 0 && prevAction == 0.
            this.prevAction = this.action;
            this.prevHorizontal = this.horizontal;
            this.prevVertical = this.vertical;
            this.prevKeyNumber = this.keyNumber;
            this.action = this.pressedAction;
            this.horizontal = this.pressedHorizontal;
            this.vertical = this.pressedVertical;
            this.keyNumber = this.pressedKey;
            // A key release is handled one frame late: this update still sees the released key,
            // and everything is cleared after it.
            if (this.keyUpPending) {
                this.clearPending = true;
            }
            // the two soft keys report swapped values
            if (this.action == -1 || this.action == 1) {
                this.action *= -1;
            }
            if (this.clearKeys) {
                this.clearKeys = false;
                this.pressedAction = 0;
            }
            // An exception in update or paint ends only this frame; the loop carries on.
            try {
                this.update();
                if (this.clearPending) {
                    this.keyNumber = 0;
                    this.vertical = 0;
                    this.horizontal = 0;
                    this.action = 0;
                    this.pressedKey = 0;
                    this.pressedVertical = 0;
                    this.pressedHorizontal = 0;
                    this.pressedAction = 0;
                    this.keyUpPending = false;
                    this.clearPending = false;
                }
                if (this.pendingRedraw) {
                    this.pendingRedraw = false;
                    this.refresh();
                }
                this.waitForRepaint();
                // Set by showNotify on return to the screen. After a one-second pause the sound
                // saved in hideNotify restarts, and soundSaved is released so a later hide can save
                // again.
                if (this.resumeSoundPending) {
                    sleep(1000);
                    this.playSound(this.savedSound, this.savedLoopCount);
                    this.resumeSoundPending = false;
                    this.soundSaved = false;
                }
            } catch (Exception ex) {
            }
        }
        // Example: frameDelayMs 100 and 35 ms of work sleep 65 ms; 130 ms of work gives -30, and
        // the sleep is raised to 1 ms.
        this.frameSleep = this.frameDelayMs - (int) (System.currentTimeMillis() - this.frameStartMs);
        sleep((this.frameSleep < 1) ? 1 : this.frameSleep);
    }

    /**
     * Blocks the game thread until paint() has run once for this request. Only paint() clears
     * repaintPending, so the loop ends only after a paint that sees the flag set. requestedScreen is reset
     * to -1 afterwards so the next plain repaint goes back to paintState().
     */
    public final void waitForRepaint() {
        this.repaintPending = true;
        // serviceRepaints normally runs paint before it returns; the loop below also covers a
        // paint that arrives later.
        this.repaint();
        this.serviceRepaints();
        while (this.repaintPending) {
            sleep(2);
        }
        this.requestedScreen = -1;
    }

    /**
     * A non-negative requestedScreen makes the next paint use paintScreen instead of paintState, for this
     * one repaint only.
     */
    public final void requestScreen(final int requestedScreen) {
        this.requestedScreen = requestedScreen;
        this.waitForRepaint();
    }

    public final void paint(final Graphics g) {
        // Paints that the system asks for on its own find repaintPending false and draw nothing,
        // so the screen keeps what the game thread drew.
        if (this.repaintPending) {
            synchronized (this) {
                GameCanvas.graphics = g;
                this.directGraphics = DirectUtils.getDirectGraphics(g);
                try {
                    if (this.requestedScreen < 0) {
                        this.paintState();
                    } else {
                        this.paintScreen();
                    }
                } catch (Exception ex) {
                }
                GameCanvas.graphics = null;
                this.repaintPending = false;
            }
        }
    }

    public final void keyPressed(final int keyCode) {
        this.pressedKey = 0;
        this.pressedVertical = 0;
        this.pressedHorizontal = 0;
        this.pressedAction = 0;
        switch (keyCode) {
            case -6: {
                this.pressedAction = -1;
                return;
            }
            case -7: {
                this.pressedAction = 1;
                return;
            }
            case 42: {
                this.pressedKey = 11;
                return;
            }
            case 48: {
                this.pressedKey = 10;
                return;
            }
            case 35: {
                this.pressedKey = 12;
                return;
            }
            case 49: {
                this.pressedKey = 1;
                return;
            }
            case 50: {
                this.pressedKey = 2;
                this.pressedVertical = -1;
                return;
            }
            case 51: {
                this.pressedKey = 3;
                return;
            }
            case 52: {
                this.pressedKey = 4;
                this.pressedHorizontal = -1;
                return;
            }
            case 53: {
                this.pressedKey = 5;
                this.pressedAction = 2;
                return;
            }
            case 54: {
                this.pressedKey = 6;
                this.pressedHorizontal = 1;
                return;
            }
            case 55: {
                this.pressedKey = 7;
                return;
            }
            case 56: {
                this.pressedKey = 8;
                this.pressedVertical = 1;
                return;
            }
            case 57: {
                this.pressedKey = 9;
                return;
            }
            default: {
                // other keys are mapped through their game action
                switch (this.getGameAction(keyCode)) {
                    case 1: {
                        this.pressedVertical = -1;
                        return;
                    }
                    case 6: {
                        this.pressedVertical = 1;
                        return;
                    }
                    case 2: {
                        this.pressedHorizontal = -1;
                        return;
                    }
                    case 5: {
                        this.pressedHorizontal = 1;
                        return;
                    }
                    case 8: {
                        this.pressedAction = 2;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    public final void keyReleased(final int keyCode) {
        this.keyUpPending = true;
    }
    
    public final void initialize() {
        this.backgroundColor = 0;
        this.requestScreen(0);
        this.splashImage = this.loadImage(0);
        this.backgroundColor = 16777215;
        this.requestScreen(0);
        this.waitForRepaint();
        sleep(2000);
        this.splashImage = this.loadImage(3);
        this.backgroundColor = 16777215;
        this.requestScreen(0);
        this.waitForRepaint();
        sleep(2000);
        this.backgroundColor = 0;
        this.requestScreen(0);
        this.splashDone = true;
        this.textData = this.loadTextFile("Textos");
        this.cardTexts = this.loadTextFile("Cartas");
        this.waitForRepaint();
        this.requestScreen(1);
        this.startLoading(5);
        this.initGameData();
        this.setFontStyle(-5);
        this.setFontStyle(1);
        // softKeyBarHeight starts at 1 and moves down by fontHeight once the font is set.
        this.softKeyBarHeight += this.fontHeight;
        this.finishLoading();
    }

    public final void update() {
        if (this.pauseRequested && this.state != 4) {
            this.pauseRightSoftKey = this.rightSoftKey;
            this.pauseLeftSoftKey = this.leftSoftKey;
            this.previousState = this.state;
            this.state = 4;
            setSoftKeys(0, 4);
        }
        this.pauseRequested = false;
        switch (this.state) {
            case 0: {
                this.updatePhase();
                break;
            }
            case 4: {
                if (this.action > 0 && this.prevAction == 0) {
                    setSoftKeys(this.pauseRightSoftKey, this.pauseLeftSoftKey);
                    this.state = this.previousState;
                    this.pendingRedraw = true;
                    this.hudDirty = true;
                    showIcon(3, false);
                    if (this.savedSound >= 0 && this.savedLoopCount == 0) {
                        this.playSound(this.savedSound, this.savedLoopCount);
                    }
                    this.soundSaved = false;
                    break;
                }
                break;
            }
            case 1: {
                if (!this.exitMenu && this.updateMenu()) {
                    this.handleAction(this.pendingAction);
                }
                // exitMenu is checked again after handleAction, so an action that sets it leaves state 1
                // in the same frame.
                if (this.exitMenu) {
                    this.state = 0;
                    setSoftKeys(this.returnRightSoftKey, this.returnLeftSoftKey);
                    break;
                }
                break;
            }
            case 2: {
                // returnState takes effect only once updateDialog reports true.
                if (this.updateDialog()) {
                    this.state = this.returnState;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Sets the redraw flags for the current state. Any state without its own case, such as 4, only
     * marks softKeysDirty.
     */
    public final void refresh() {
        switch (this.state) {
            case 0: {
                this.refreshPhase();
                break;
            }
            case 1: {
                this.fullRedraw = true;
                this.pitchDirty = this.overlayDefault;
                break;
            }
            case 2: {
                this.fullRedraw = this.menuOpen;
                // backdropDirty is true exactly when appPhase equals 40.
                this.backdropDirty = (this.appPhase == 40);
                this.pitchDirty = this.overlayDefault;
                this.dialogDirty = true;
                break;
            }
            default: {
                this.softKeysDirty = true;
                break;
            }
        }
    }

    public final DataInputStream openStream(final String name) {
        InputStream resourceStream = null;
        System.gc();
        if (!this.resourcePath.equals("/")) {
            try {
                resourceStream = this.getResourceStream(this.resourcePath + name);
            }
            catch (Exception ex) {
                resourceStream = null;
            }
        }
        if (resourceStream == null) {
            try {
                resourceStream = this.getResourceStream("/" + name);
            }
            catch (Exception ex2) {
                resourceStream = null;
            }
        }
        return new DataInputStream(resourceStream);
    }

    public final InputStream getResourceStream(final String name) throws Exception {
        System.gc();
        return this.getClass().getResourceAsStream(name);
    }

    public final void readFully(final InputStream inputStream, final byte[] b) throws Exception {
        for (int read = inputStream.read(b, 0, b.length); read < b.length; read += inputStream.read(b, read, b.length - read)) {}
    }

    /**
     * -1 in swapSource, sweepTimer and lastRow marks "none". A zero would be read as a valid
     * first entry.
     */
    public final void reset() {
        this.titleTexts = null;
        this.footerLines = null;
        this.centered = false;
        this.labels = null;
        this.clearMenu();
        this.noSelection = false;
        this.swapSource = -1;
        this.sweepX = 0;
        this.sweepTimer = -1;
        this.lastRow = -1;
        this.descLines = null;
        this.title = null;
        this.hasFooter = false;
        this.showSideArrows = false;
        this.tickerText = null;
        this.horizontalAction = 0;
        this.menuValues = null;
        this.barWidth = 0;
    }



    public final void openMenu(int type, int selected, int cancelAction, int confirmAction, int style) {
        if (selected < 0) {
            selected = 0;
        } else if (menuItems != null && selected >= menuItems.length) {
            selected = menuItems.length - 1;
        }
        menuLayout = type;
        this.menuStyle = style;
        int color = this.menuStyle != 0 && this.menuStyle != 1 ? 1911594 : 12135;
        if (lastMenuColor != color) {
            lastMenuColor = color;
            if (color == 12135) {
                menuColor = 12135;
            } else {
                menuColor = 1911594;
            }
        }
        if (lastMenuStyle != this.menuStyle || overlayImage == null) {
            lastMenuStyle = this.menuStyle;
            overlayImage = null;
            switch (this.menuStyle) {
                case 3:
                    overlayImage = null;
                    fullRedraw = true;
                    pitchDirty = true;
                    break;
                default:
                    break;
            }
        }
        this.menuSelection = selected;
        this.cancelAction = cancelAction;
        this.confirmAction = confirmAction;
        setFontStyle(5);
        switch (this.menuStyle) {
            case 3:
                areaX = 2;
                areaY = 12;
                areaWidth = screenWidth - 4;
                areaHeight = screenHeight - areaY - 2;
                break;
            default:
                areaX = 2;
                areaY = fontHeight + 2;
                areaWidth = screenWidth - 4;
                areaHeight = screenHeight - areaY;
                break;
        }
        if (labels != null) {
            labelsY = areaY;
            areaY += panelHeight + 2;
            areaHeight -= panelHeight + 2;
        }
        if (descLines != null) {
            setFontStyle(5);
            descHeight = fontHeight + 6;
            setFontStyle(1);
            if (descLines.length > 1) {
                descHeight += fontHeight * (descLines.length - 1);
            }
            if (showSideArrows && descHeight <= (frameHeight(backFrames, 42) << 1) + 6) {
                descHeight += fontHeight;
            }
            descY = areaY + 2;
            areaY += descHeight + 4;
            areaHeight -= descHeight + 4;
            if (hasFooter) {
                areaY += panelHeight;
                areaHeight -= panelHeight;
            }
        }
        if (tickerText != null) {
            if (menuItems != null && menuItems[this.menuSelection][3] == -10) {
                tickerText = menuItems[this.menuSelection][4] == 0 ? tickerText : getText(textData, menuItems[this.menuSelection][4], 0);
            }
            setFontStyle(4);
            tickerScroll = screenWidth / 3;
            tickerTextWidth = textWidth(tickerText);
            areaHeight -= fontHeight;
            tickerY = areaY + areaHeight;
            tickerX = 0;
            tickerWidth = screenWidth;
        }
        if (footerLines != null) {
            areaY += panelHeight + 2;
            areaHeight -= panelHeight + 2;
        }
        if (titleTexts != null && titleTexts.length > 1) {
            setFontStyle(5);
            titleScrolls = false;
            subtitleScroll = 0;
            titleScroll = 0;
            titleSplit = screenWidth >> 1;
            titleWidth = textWidth(titleTexts[0]);
            if (titleWidth > screenWidth - screenWidth / 3) {
                titleScrolls = true;
            } else if (titleWidth >= (screenWidth >> 1) - 8) {
                titleSplit = screenWidth - titleWidth - 4;
            }
            titleScrollDelay = 10;
            subtitleWidth = textWidth(titleTexts[1]);
            if (subtitleWidth >= titleSplit - 4) {
                subtitleScroll = subtitleWidth - titleSplit + 6;
            }
            titleDirty = true;
        }
        switch (menuLayout) {
            case 7:
                // Type 7 lays out and draws its rows as type 1 does, with no selection.
                noSelection = true;
                // falls through
            case 1:
                if (currentScreen == 13) {
                    areaHeight -= messageX;
                }
                if (this.menuSelection >= menuTexts.length) {
                    this.menuSelection = 0;
                }
                setFontStyle(1);
                lineHeight = itemFrameHeight + 2;
                itemHeight = itemFrameHeight;
                itemWidth = areaWidth - (areaWidth >> 1);
                savedAreaY = areaY;
                savedAreaBottom = areaY + areaHeight;
                switch (this.menuStyle) {
                    case 0:
                    case 1:
                    case 2:
                        {
                            int top = this.menuStyle == 0 ? screenHeight - lineHeight * 4 : (screenHeight >> 1) - 4;
                            setFontStyle(1);
                            if (top > areaY) {
                                areaHeight -= top - areaY;
                                areaY = top;
                            }
                            areaY += 2;
                            areaHeight -= 6;
                            areaX += 6;
                            areaWidth -= 6;
                            itemX = areaX;
                            itemWidth = areaWidth;
                            break;
                        }
                    case 3:
                        areaX += 6;
                        areaWidth -= 6;
                        itemX = areaX;
                        itemWidth = areaWidth >> 1;
                        itemY = areaY + (areaHeight >> 1) - barWidth - (lineHeight + 2);
                        areaY = itemY;
                        areaHeight = screenHeight - areaY;
                        if (currentScreen == 14) {
                            areaHeight = 3 * lineHeight;
                            areaY = 20;
                            itemY = areaY;
                            areaWidth = itemWidth + 4;
                        }
                        break;
                    default:
                        break;
                }
                visibleRows = areaHeight / (lineHeight - 1);
                // Too few rows fit: fall back to the full saved area
                if (visibleRows < 3) {
                    areaY = savedAreaY;
                    areaHeight = savedAreaBottom - areaY - 2;
                    visibleRows = areaHeight / lineHeight;
                }
                if (visibleRows >= menuTexts.length) {
                    visibleRows = menuTexts.length;
                }
                itemY = areaY;
                rowMarkerWidth = (frameWidth(backFrames, 0) >> 1) + 2;
                break;
            case 2:
                {
                    setFontStyle(1);
                    lineHeight = fontHeight;
                    areaY += areaHeight / 3;
                    areaHeight -= areaHeight / 3;
                    areaWidth -= scrollBarWidth;
                    itemWidth = areaWidth - 8;
                    itemX = areaX + 4;
                    // Wrap every item and flatten the wrapped lines into one list
                    int lineCount = 0;
                    for (int item = 0; item < menuTexts.length; item++) {
                        menuTexts[item] = wrapText(menuTexts[item][0], itemWidth - 3);
                        lineCount += menuTexts[item].length;
                    }
                    int[][] lineData = new int[lineCount][];
                    String[][] lines = new String[lineCount][1];
                    int line = 0;
                    for (int item = 0; item < menuTexts.length; item++) {
                        for (int part = 0; part < menuTexts[item].length; part++) {
                            lineData[line] = menuItems[item];
                            lines[line++][0] = menuTexts[item][part];
                        }
                    }
                    menuItems = lineData;
                    menuTexts = lines;
                    visibleRows = areaHeight / lineHeight;
                    if (visibleRows >= menuTexts.length) {
                        visibleRows = menuTexts.length;
                        areaWidth += scrollBarWidth;
                        itemWidth += scrollBarWidth;
                    }
                    itemHeight = visibleRows * lineHeight;
                    // Centers the list vertically. The subtraction binds before the shift, so with
                    // areaHeight 100 and itemHeight 80 the list starts 10 below areaY.
                    itemY = areaY + (areaHeight - itemHeight >> 1);
                    scrollBarX = itemX + itemWidth;
                    scrollBarY = itemY;
                    scrollBarHeight = lineHeight * visibleRows;
                    break;
                }
            case 3:
                blinkPhase = 0;
                previewX = areaX + frameWidth(backFrames, 54) + 2;
                previewY = areaY + frameHeight(backFrames, 5) + 2;
                itemX = previewX + cardWidth + 2;
                itemY = previewY;
                itemWidth = areaX + areaWidth - itemX;
                itemHeight = panelHeight;
                tickerText = menuTexts[this.menuSelection][0];
                tickerTextWidth = textWidth(tickerText);
                tickerScroll = tickerTextWidth > itemWidth - 4 ? itemWidth / 6 : 0;
                break;
            case 5:
                {
                    setFontStyle(4);
                    areaHeight -= fontHeight * 2 + panelHeight;
                    int totalWidth = 49 + sideImageWidth;
                    // Centers a block 49 plus sideImageWidth wide. The subtraction binds before the
                    // shift, so width 176 with sideImageWidth 60 gives areaX 33.
                    areaX = screenWidth - totalWidth >> 1;
                    previewX = areaX;
                    previewY = areaY + (areaHeight - sideImageHeight - (frameHeight(backFrames, 4) << 1) >> 1);
                    areaWidth -= sideImageWidth + 2;
                    areaX += sideImageWidth + 2;
                    areaY += 51;
                    areaHeight -= 51;
                    break;
                }
            default:
                break;
        }
        if (descLines != null && menuLayout == 0) {
            descY += areaHeight / 3;
        }
        // An open menu is drawn, also after MenuScreen has hidden the menus for play.
        menuHidden = false;
        menuOpen = true;
        fullRedraw = true;
    }

    public final void closeMenu() {
        clearMenu();
        menuOpen = false;
        fullRedraw = false;
    }

    public final boolean updateMenu() {
        // Held keys repeat after a short hold
        if (vertical == 0) {
            verticalHold = 0;
        } else if (vertical == prevVertical && ++verticalHold > 6) {
            prevVertical = 0;
            verticalHold--;
        }
        if (horizontal == 0) {
            horizontalHold = 0;
        } else if (horizontal == prevHorizontal && ++horizontalHold > 6) {
            prevHorizontal = 0;
            horizontalHold--;
        }
        switch (menuLayout) {
            case 3:
                {
                    if (action == 2) {
                        keyNumber = 0;
                    }
                    if (keyNumber != 0 && prevKeyNumber == 0) {
                        if (!skillTabsLocked && keyNumber > 0 && keyNumber < 4) {
                            playSound(8, 1);
                            showIcon(skillTab, false);
                            skillTab = keyNumber - 1;
                            leaveScreen(true);
                            showScreen(currentScreen);
                            sourceEntity = null;
                            destEntity = null;
                            tryUseSkill(userSide, (short) menuItems[menuSelection][3], true);
                            showIcon(skillTab, true);
                        }
                        break;
                    }
                    if (!skillTabsLocked && horizontal != 0 && prevHorizontal == 0) {
                        playSound(8, 1);
                        showIcon(skillTab, false);
                        handleAction(horizontalAction);
                        sourceEntity = null;
                        destEntity = null;
                        showAim = false;
                        switch (skillTab) {
                            case 0:
                                if (userSkills[0] > 0) {
                                    tryUseSkill(userSide, (short) menuItems[menuSelection][3], true);
                                }
                                break;
                            case 1:
                                if (userSkills[5] > 0) {
                                    tryUseSkill(userSide, (short) menuItems[menuSelection][3], true);
                                }
                                break;
                            case 2:
                                if (userSkills[9] > 0) {
                                    tryUseSkill(userSide, (short) menuItems[menuSelection][3], true);
                                }
                                break;
                            default:
                                break;
                        }
                        showIcon(skillTab, true);
                        break;
                    }
                    if (action > 0 && prevAction == 0) {
                        // Only items whose data[0] is 0 can be chosen. A zero confirmAction returns
                        // the item's own data[1] instead.
                        if (menuItems[menuSelection][0] == 0) {
                            if (confirmAction == 0) {
                                pendingAction = menuItems[menuSelection][1];
                                showIcon(skillTab, false);
                                fullRedraw = true;
                            } else {
                                pendingAction = confirmAction;
                            }
                            // Short blink of the selection before returning
                            blinkPhase = 1;
                            while (blinkPhase < 2) {
                                requestScreen(3);
                                sleep(25);
                                blinkPhase++;
                            }
                            blinkPhase = 0;
                            return true;
                        }
                        hudDirty = true;
                    }
                    if (action < 0 && prevAction == 0) {
                        showIcon(skillTab, false);
                    }
                    if (vertical != 0 && prevVertical == 0) {
                        playSound(8, 1);
                        menuSelection += vertical;
                        if (menuSelection < 0) {
                            menuSelection = menuTexts.length - 1;
                        } else if (menuSelection >= menuTexts.length) {
                            menuSelection = 0;
                        }
                        tickerText = menuTexts[menuSelection][0];
                        tickerTextWidth = textWidth(tickerText);
                        tickerScroll = tickerTextWidth > itemWidth - 4 ? itemWidth / 6 : 0;
                        fullRedraw = true;
                        pitchDirty = true;
                        sourceEntity = null;
                        destEntity = null;
                        showAim = false;
                        switch (skillTab) {
                            case 0:
                                if (userSkills[0] > 0) {
                                    tryUseSkill(userSide, (short) menuItems[menuSelection][3], true);
                                }
                                break;
                            case 1:
                                if (userSkills[5] > 0) {
                                    tryUseSkill(userSide, (short) menuItems[menuSelection][3], true);
                                }
                                break;
                            case 2:
                                if (userSkills[9] > 0) {
                                    tryUseSkill(userSide, (short) menuItems[menuSelection][3], true);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    fullRedraw = true;
                    pitchDirty = true;
                    refresh();
                    int itemSoftKey = menuItems[menuSelection][0] >> 16 & 0xff;
                    setSoftKeys(rightSoftKey, itemSoftKey > 0 ? itemSoftKey : leftSoftKey);
                }
                // falls through
            case 0:
                if (action != 0 && prevAction == 0) {
                    pendingAction = action > 0 ? confirmAction : cancelAction;
                    return true;
                }
                break;
            case 1:
                {
                    if (prevVertical == 0 && vertical != 0) {
                        menuSelection += vertical;
                        if (noSelection) {
                            if (menuSelection < 0) {
                                menuSelection = 0;
                            } else if (menuSelection > menuTexts.length - visibleRows) {
                                menuSelection = menuTexts.length - visibleRows;
                            }
                        } else if (menuSelection < 0) {
                            menuSelection = menuTexts.length - 1;
                        } else if (menuSelection >= menuTexts.length) {
                            menuSelection = 0;
                        }
                        fullRedraw = true;
                        if (currentScreen == 14) {
                            tryUseSkill(userSide, (short) menuItems[menuSelection][3], true);
                        }
                        if (menuStyle == 3) {
                            pitchDirty = true;
                            showIcon(3, false);
                        }
                    }
                    if (fullRedraw && tickerText != null && menuItems[menuSelection][4] > 0) {
                        tickerText = getText(textData, menuItems[menuSelection][4], 0);
                        tickerTextWidth = textWidth(tickerText);
                        tickerScroll = screenWidth / 3;
                    }
                    if (horizontal != 0 && prevHorizontal == 0 && menuTexts[menuSelection].length > 1) {
                        sweepTimer = -1;
                        lastRow = -1;
                        menuItems[menuSelection][2] += horizontal;
                        if (menuItems[menuSelection][2] < 0) {
                            menuItems[menuSelection][2] = menuTexts[menuSelection].length - 1;
                        } else if (menuItems[menuSelection][2] == menuTexts[menuSelection].length) {
                            menuItems[menuSelection][2] = 0;
                        }
                        pendingAction = menuItems[menuSelection][1];
                        fullRedraw = true;
                        if (menuStyle == 3) {
                            pitchDirty = true;
                            showIcon(3, false);
                        }
                        return true;
                    }
                    if (horizontal != 0 && prevHorizontal == 0 && (menuValues != null || horizontalAction == 80)) {
                        handleAction(horizontalAction);
                        fullRedraw = true;
                    }
                    if (action > 0 && prevAction == 0) {
                        if (confirmAction == 0) {
                            // With a zero confirmAction, action also steps the item to its next
                            // choice and wraps to the first.
                            if (++menuItems[menuSelection][2] == menuTexts[menuSelection].length) {
                                menuItems[menuSelection][2] = 0;
                            }
                            pendingAction = menuItems[menuSelection][1];
                            fullRedraw = true;
                        } else {
                            pendingAction = confirmAction;
                        }
                        if (menuStyle == 3) {
                            pitchDirty = true;
                            showIcon(3, false);
                        }
                        return true;
                    }
                    if (action < 0 && prevAction == 0) {
                        pendingAction = cancelAction;
                        hudDirty = true;
                        showIcon(3, false);
                        return true;
                    }
                    int itemSoftKey = menuItems[menuSelection][0] >> 16 & 0xff;
                    setSoftKeys(rightSoftKey, itemSoftKey > 0 ? itemSoftKey : leftSoftKey);
                    break;
                }
            case 2:
            case 7:
                if (action > 0 && prevAction == 0) {
                    pendingAction = confirmAction;
                    return true;
                }
                if (action < 0 && prevAction == 0) {
                    pendingAction = cancelAction;
                    return true;
                }
                if (vertical < 0 && prevVertical == 0 && firstVisibleRow > 0) {
                    firstVisibleRow--;
                    fullRedraw = true;
                    if (menuLayout == 7) {
                        tickerText = null;
                    }
                }
                if (vertical > 0 && prevVertical == 0 && firstVisibleRow < menuTexts.length - visibleRows) {
                    firstVisibleRow++;
                    fullRedraw = true;
                    if (menuLayout == 7) {
                        tickerText = null;
                    }
                }
                break;
            case 5:
                if (action != 0 && prevAction == 0) {
                    pendingAction = action > 0 ? confirmAction : cancelAction;
                    if (pendingAction == cancelAction) {
                        hudDirty = true;
                        showIcon(4, false);
                    }
                    return true;
                }
                if (vertical != 0 && prevVertical == 0) {
                    menuSelection -= vertical;
                    if (menuSelection < 0) {
                        menuSelection = bracket.tracked.squadSize - 1;
                    } else if (menuSelection >= bracket.tracked.squadSize) {
                        menuSelection = 0;
                    }
                    fullRedraw = true;
                }
                if (horizontal != 0 && prevHorizontal == 0) {
                    handleAction(80);
                    fullRedraw = true;
                }
                break;
            default:
                break;
        }
        // Scroll the ticker text
        if (tickerText != null) {
            tickerScroll -= 2;
            if (tickerScroll + tickerTextWidth < 0) {
                tickerScroll = screenWidth;
            }
            tickerDirty = true;
        }
        // Scroll the title lines once the start delay has run out
        if (titleTexts != null && titleTexts.length > 1) {
            if (titleScrollDelay < 0) {
                if (subtitleWidth >= titleSplit - 4) {
                    subtitleScroll -= 2;
                    if (subtitleScroll + subtitleWidth < 0) {
                        subtitleScroll = screenWidth;
                    }
                    titleDirty = true;
                }
                if (titleScrolls) {
                    titleScroll -= 2;
                    if (titleScroll + titleWidth < 0) {
                        titleScroll = screenWidth >> 1;
                    }
                    titleDirty = true;
                }
            } else {
                titleScrollDelay--;
            }
        }
        return false;
    }

    public final void paintMenu() {
        if (!fullRedraw) {
            // Only the animated parts need redrawing
            if (tickerDirty) {
                tickerDirty = false;
                drawTicker();
            }
            if (titleDirty) {
                titleDirty = false;
                if (titleTexts != null) {
                    drawHeader();
                }
            }
            // A positive sweepTimer counts down first and 0 means scrolling. The -1 set in
            // updateMenu stops it. After wrapping, the row restarts at the list's right edge with
            // no delay.
            if (menuLayout == 1 && (sweepTimer == 0 || sweepTimer > 0 && --sweepTimer == 0)) {
                if ((sweepX -= 2) < -sweepLimit) {
                    sweepX = itemWidth;
                    sweepTimer = 0;
                }
                drawMenuItem(lastRow - firstVisibleRow, frameIndex);
            }
            return;
        }
        fullRedraw = false;
        tickerDirty = false;
        titleDirty = false;
        if (menuStyle >= 0 && menuStyle != 3) {
            if (overlayImage != null) {
                drawImage(overlayImage, 0, 0);
                softKeysDirty = true;
            } else {
                fillRect(2245717, 0, 0, screenWidth, screenHeight);
            }
        }
        if (titleTexts != null) {
            drawHeader();
        }
        if (descLines != null) {
            setTextArea(0, descY, screenWidth, descHeight);
            fillRect(1714215, boxLeft, boxTop, boxW, boxH);
            fillRect(10596928, boxLeft, boxTop, boxW, 1);
            fillRect(10596928, boxLeft, boxTop + boxH - 1, boxW, 1);
            if (title != null) {
                setFontStyle(6);
                boxTop += 2;
                boxH = fontHeight;
                drawText(title, 0, 0, textColor, 10);
                setFontStyle(1);
                boxTop += boxH + 2;
                boxH = fontHeight;
            }
            setFontStyle(1);
            if (descLines.length == 1) {
                drawText(descLines[0], 0, 0, textColor, 10);
            } else if (title == null) {
                drawLines(descLines, 0, 0, textColor, 10);
                setFontStyle(4);
                drawText(descLines[1], 0, 0, textColor, 10);
            } else {
                drawLines(descLines, 0, 0, textColor, 10);
            }
            if (showSideArrows) {
                int arrowBase = (screenWidth >> 1) - frameWidth(backFrames, 42) - 2;
                int centerY = descY + (descHeight >> 1);
                int arrowX;
                if (descLines[0].length() > descLines[2].length()) {
                    arrowX = arrowBase - (textWidth(descLines[0]) >> 1);
                } else {
                    arrowX = arrowBase - (textWidth(descLines[2]) >> 1);
                }
                int upperFrame;
                int lowerFrame;
                if (bracket.pair[0] == bracket.tracked) {
                    upperFrame = 42;
                    lowerFrame = 43;
                } else {
                    upperFrame = 43;
                    lowerFrame = 42;
                }
                drawFrame(backImage, arrowX, centerY - 1 - frameHeight(backFrames, 42), upperFrame, backFrames);
                drawFrame(backImage, arrowX, centerY + 1, lowerFrame, backFrames);
            }
        }
        if (tickerText != null) {
            drawTicker();
        }
        if (labels != null) {
            setFontStyle(2);
            int labelWidth = textWidth(labels[0]);
            int totalWidth = labelWidth + textWidth(labels[1]) + 6;
            setTextArea(screenWidth - totalWidth, labelsY, totalWidth, panelHeight);
            drawPanel(boxLeft, boxTop, boxW + panelRightWidth, boxH, 12);
            drawText(labels[0], 2, 0, textColor, 8);
            setFontStyle(1);
            drawText(labels[1], 4 + labelWidth, 0, textColor, 8);
        }
        switch (menuLayout) {
            case 1:
            case 7:
                switch (menuStyle) {
                    case 0:
                    case 1:
                        fillRectArgb(-2013261760, areaX, areaY - 2, areaWidth, areaHeight + 6);
                        break;
                    case 2:
                        fillRectArgb(-2013257720, areaX, areaY - 2, areaWidth, areaHeight + 6);
                        break;
                    case 3:
                        if (currentScreen != 14) {
                            fillRectArgb(-2013257720, 0, itemY - 4, itemWidth, screenHeight - (itemY - 4));
                        }
                        break;
                    default:
                        break;
                }
                // Keep the selection inside the visible rows
                if (!noSelection) {
                    if (firstVisibleRow > menuSelection) {
                        firstVisibleRow = menuSelection;
                    } else if (firstVisibleRow < menuSelection - visibleRows + 1) {
                        firstVisibleRow = menuSelection - visibleRows + 1;
                    }
                } else if (menuLayout == 1) {
                    firstVisibleRow = menuSelection;
                }
                frameIndex = 0;
                switch (menuStyle) {
                    case 0:
                        frameIndex = 6;
                        break;
                    case 1:
                        frameIndex = 6;
                        break;
                    case 2:
                        frameIndex = 12;
                        break;
                    case 3:
                        frameIndex = 12;
                        break;
                    default:
                        break;
                }
                panelLeftWidth = frameWidth(backFrames, frameIndex);
                panelTileWidth = frameWidth(backFrames, frameIndex + 1);
                panelRightWidth = frameWidth(backFrames, frameIndex + 2);
                panelHeight = frameHeight(backFrames, frameIndex + 1);
                if (footerLines != null) {
                    setFontStyle(2);
                    int leftWidth = textWidth(footerLines[0]);
                    int rightWidth = textWidth(footerLines[1]);
                    if (!centered) {
                        setTextArea(0, areaY - panelHeight - 2, leftWidth + rightWidth + 6, panelHeight);
                        drawPanel(boxLeft - panelLeftWidth, boxTop, boxW + panelLeftWidth, boxH, frameIndex);
                        drawText(footerLines[0], 2, 0, textColor, 8);
                        setFontStyle(1);
                        drawText(footerLines[1], 4 + leftWidth, 0, textColor, 8);
                    } else {
                        setFontStyle(1);
                        setTextArea(areaX, areaY - panelHeight - 2, leftWidth + 6, panelHeight);
                        drawPanel(boxLeft, boxTop, boxW, boxH, frameIndex);
                        drawText(footerLines[0], 0, 0, textColor, 10);
                        setTextArea(areaX + areaWidth - rowMarkerWidth - (rightWidth + 6), areaY - panelHeight - 2, rightWidth + 6, panelHeight);
                        drawPanel(boxLeft, boxTop, boxW, boxH, frameIndex);
                        drawText(footerLines[1], 0, 0, textColor, 10);
                    }
                }
                setFontStyle(1);
                for (int row = 0; row < visibleRows; row++) {
                    drawMenuItem(row, frameIndex);
                }
                if (currentScreen != 13) {
                    setTextArea(areaX, areaY - 2, areaWidth, areaHeight + 4);
                    if (firstVisibleRow > 0) {
                        drawFrameInArea(backImage, 0, 0, 5, 2, backFrames);
                    }
                    if (firstVisibleRow + visibleRows < menuTexts.length) {
                        drawFrameInArea(backImage, 0, 0, 4, 6, backFrames);
                        return;
                    }
                }
                break;
            case 2:
                setFontStyle(1);
                setTextArea(itemX, itemY, itemWidth, itemHeight);
                fillRectArgb(-1442840576, boxLeft, boxTop, boxW, boxH);
                for (int row = 0; row < visibleRows; row++) {
                    drawText(menuTexts[firstVisibleRow + row][menuItems[firstVisibleRow + row][2]], 1, row * lineHeight, textColor, 0);
                }
                drawScrollBar(firstVisibleRow, menuTexts.length - visibleRows, scrollBarX, scrollBarY, scrollBarHeight);
                return;
            case 3:
                {
                    int step = frameHeight(backFrames, 54) + 1;
                    for (int item = 0; item < menuTexts.length; item++) {
                        int frame = menuSelection == item ? 1 : 0;
                        if (menuItems[item][0] != 0) {
                            frame += 2;
                        }
                        drawFrame(backImage, areaX, previewY + item * step, 54 + frame, backFrames);
                    }
                    // Odd blink phases show a blank white preview
                    if ((blinkPhase & 1) == 0) {
                        fillRect(0, previewX, previewY, cardWidth, cardHeight);
                        fillRect(16777215, previewX + 1, previewY + 1, cardWidth - 2, cardHeight - 2);
                        if (menuItems[menuSelection][0] != 0) {
                            fillRect(4539717, previewX + 2, previewY + 2, cardWidth - 4, cardHeight - 4);
                            drawFrame(frontImage, previewX, previewY, skillTab, frontFrames);
                            for (int line = 0; line < 15; line++) {
                                fillRect(16711680, Math.max(previewX + 2 + 10 - line, previewX + 2), previewY + 2 + line, Math.min(5, 15 - line), 1);
                            }
                        } else {
                            int gradientColor = 809644;
                            for (int offset = 0; offset < cardHeight - 4; offset += 2) {
                                fillRect(gradientColor, previewX + 2, previewY - offset + cardHeight - 4, cardWidth - 4, 2);
                                gradientColor = Math.max(gradientColor - 1033, 0);
                            }
                            drawFrame(frontImage, previewX, previewY, skillTab, frontFrames);
                        }
                    } else {
                        fillRect(16777215, previewX, previewY, cardWidth, cardHeight);
                    }
                    setTextArea(previewX, areaY, cardWidth, cardHeight + (previewY - areaY << 1));
                    drawFrameInArea(backImage, 0, 0, 5, 2, backFrames);
                    drawFrameInArea(backImage, 0, 0, 4, 6, backFrames);
                    drawTicker();
                    return;
                }
            case 5:
                return;
            case 8:
                drawLoadingPanel();
                break;
            default:
                break;
        }
    }



	public final void drawTicker() {
		if (currentScreen == 14) {
			drawPanel(itemX, itemY, itemWidth, itemHeight, 12);
			setTextArea(itemX + 2, itemY, itemWidth - 4, itemHeight);
			setFontStyle(1);
			int offset = (tickerTextWidth > boxW ? tickerScroll : 0);
			drawText(tickerText, offset, 0, textColor, 24584);
		} else {
			setFontStyle(4);
			setTextArea(tickerX, tickerY, tickerWidth, fontHeight);
			fillRect(0, boxLeft, boxTop, boxW, boxH);
			drawText(tickerText, tickerScroll, 0, textColor, 24584);
		}
	}

	public final void drawHeader() {
		setFontStyle(6);
		setTextArea(screenWidth - titleSplit + 4, 0, titleSplit - 4, fontHeight);

		if (titleTexts.length > 1) {
			fillRect(menuColor, screenWidth - titleSplit + 2, 0, titleSplit, boxH);
			drawText(titleTexts[1], subtitleScroll, 0, textColor, 24585);
		}

		setFontStyle(5);
		setTextArea(2, 0, screenWidth - titleSplit - 2, fontHeight);

		if (titleTexts[0] != null) {
			fillRect(0, 0, 0, screenWidth - titleSplit + 2, boxH);
			drawText(titleTexts[0], titleScroll, 0, textColor, 24584);
		}
	}

	/** Draws one visible menu row; the selected row is highlighted and its label may scroll. */
	public final void drawMenuItem(int row, int frame) {
		int rowY = row * lineHeight;
		int selected = firstVisibleRow + row == menuSelection && !noSelection ? 1 : 0;
		setFontStyle(selected != 0 ? 1 : 2);
		if (selected == 0 && (menuItems[firstVisibleRow + row][0] & 0x20) != 0) {
			setFontStyle(4);
		}
		int indent = selected == 0 ? -4 : 0;
		int width;
		int labelSpace = (width = itemWidth) - (rowMarkerWidth << 1);
		if (menuTexts.length > 1 && (menuItems[row][0] & 0x80000000) != 0) {
			labelSpace -= textWidth(menuTexts[row][1]) + 2;
		} else if ((menuItems[row][0] & 0x10) != 0) {
			labelSpace -= frameWidth(backFrames, 16) + 2;
		}
		drawPanel(itemX + indent, itemY + rowY, width, itemHeight, frame);
		if ((menuItems[row][0] & 0x80000000) == 0 && selected != 0
				&& (menuTexts[firstVisibleRow + row].length > 1 || menuValues != null && horizontalAction != 0)) {
			setTextArea(itemX, itemY + rowY, 0, itemHeight);
			drawFrameInArea(backImage, 0, 0, 0, 10, backFrames);
			drawFrameInArea(backImage, itemWidth, 0, 1, 10, backFrames);
		}
		int column = menuItems[firstVisibleRow + row][2];
		if ((menuItems[row][0] & 0x80000000) != 0) {
			column = 0;
		}
		if (lastRow != menuSelection && selected != 0) {
			lastRow = menuSelection;
			sweepX = 0;
			sweepLimit = textWidth(menuTexts[firstVisibleRow + row][column]);
			if (sweepLimit > labelSpace) {
				sweepTimer = 15;
			} else {
				sweepTimer = -1;
			}
		}
		if ((menuItems[firstVisibleRow + row][0] & 0x3f000000) != 0) {
			setTextArea(itemX + indent + rowMarkerWidth, itemY + rowY, 1, itemHeight);
			drawFrameInArea(backImage, -2, 0, menuItems[firstVisibleRow + row][0] >> 24 & 0xff, 9, backFrames);
		}
		if (currentScreen == 16 || currentScreen == 17) {
			if (swapSource == firstVisibleRow + row) {
				setFontStyle(4);
			} else if (menuSelection == firstVisibleRow + row) {
				setFontStyle(1);
			} else {
				setFontStyle(2);
			}
		}
		setTextArea(itemX + indent + rowMarkerWidth, itemY + rowY, labelSpace, itemHeight);
		drawText(menuTexts[firstVisibleRow + row][column], selected != 0 ? sweepX : 0, 0, textColor, 24584);
		boxW = width - (rowMarkerWidth << 1);
		if ((menuItems[firstVisibleRow + row][0] & 0x40000000) != 0) {
			// sprite frame chosen by the first item's current column
			drawFrameInArea(backImage, 0, 0, (new int[]{20, 21, 19, 22, 18, 23})[menuItems[0][2]], 9, backFrames);
		} else if ((menuItems[firstVisibleRow + row][0] & 0x10) != 0) {
			drawFrameInArea(backImage, 0, 0, 28, 9, backFrames);
		}
		if ((menuItems[firstVisibleRow + row][0] & 0x80000000) != 0 || menuLayout == 7 && menuTexts[firstVisibleRow + row].length > 1) {
			drawText(menuTexts[firstVisibleRow + row][1], 0, 0, textColor, 24585);
		}
		if (menuValues != null) {
			drawText("" + menuValues[firstVisibleRow + row], 0, 0, textColor, 9);
		}
	}

	/** Draws a panel from a left cap, repeated middle tiles and a right cap. */
	public final void drawPanel(int x, int y, int width, int height, int frame) {
		int inner;
		int tiles = (inner = width - panelLeftWidth - panelRightWidth) / panelTileWidth;
		if (inner % panelTileWidth != 0) {
			tiles++;
		}
		drawFrameClipped(backImage, 0, 0, frame, backFrames, 16, x, y, width, height);
		for (int tile = 0; tile < tiles; tile++) {
			drawFrameClipped(backImage, scale(tile, tiles, inner) + panelLeftWidth, 0, frame + 1, backFrames, 16,
					x, y, width, height);
		}
		drawFrameClipped(backImage, 0, 0, frame + 2, backFrames, 17, x, y, width, height);
	}

	public final void drawScrollBar(int position, int total, int x, int y, int height) {
		if (total > 0) {
			setTextArea(x, y, scrollBarWidth, height);
			int trackY = y + (frameHeight(backFrames, 3) + 1);
			int trackH = height - ((frameHeight(backFrames, 3) << 1) + 2);
			int trackX = x + (frameWidth(backFrames, 3) - 7 >> 1);
			fillRect(0, trackX + 1, trackY, 5, trackH);
			trackX += 2;
			trackY += 2;
			trackH -= 4;
			int thumbH = trackH >> 2;
			fillRect(16777215, trackX, trackY + scale(position, total, trackH - thumbH), 3, thumbH);
			drawFrameInArea(backImage, 0, 0, 3, 0, backFrames);
			drawFrameInArea(backImage, 0, 0, 2, 4, backFrames);
		}
	}

	public final void showLoading() {
		menuLayout = 8;
		fullRedraw = true;
		waitForRepaint();
	}

	public final void clearMenu() {
		firstVisibleRow = 0;
		menuTexts = null;
		menuItems = null;
	}

	public final void addMenuItem(int flags, String label) {
		addMenuItem(flags, new String[]{label}, 0, 0);
	}

	public final void addMenuItems(int flags, String[] labels) {
		for (int index = 0; index < labels.length; index++) {
			addMenuItem(flags, labels[index]);
		}
	}

	public final void addMenuItem(int flags, String[] labels, int itemAction) {
		addMenuItem(flags, new String[]{labels[0]}, itemAction, 0, 0, 0);
	}

	public final void addMenuItem(int flags, String[] labels, int itemAction, int choice) {
		addMenuItem(flags, labels, itemAction, choice, 0, 0);
	}

	/** Appends a row to the menu tables, growing both arrays by one. */
	public final void addMenuItem(int flags, String[] labels, int itemAction, int choice, int tag, int tickerTextId) {
		int size;
		// Copies both tables to one longer array each time, keeping menuTexts and menuItems the
		// same length. A data row is {flags, itemAction, choice, tag, tickerTextId}.
		String[][] newTexts = new String[(size = menuItems != null ? menuItems.length : 0) + 1][];
		int[][] newData = new int[size + 1][];
		int index;
		for (index = 0; index < size; index++) {
			newData[index] = menuItems[index];
			newTexts[index] = menuTexts[index];
		}
		newTexts[index] = labels;
		newData[index] = new int[]{flags, itemAction, choice, tag, tickerTextId};
		menuTexts = newTexts;
		menuItems = newData;
	}

	public final int getSelectedChoice() {
		return menuItems[menuSelection][2];
	}

	public final void showDialog(String[] dialogLines, int cancelValue, int confirmValue) {
		clearPages();
		this.dialogLines = dialogLines;
		openDialog(0, cancelValue != 0 ? 1 : 0, confirmValue != 0 ? 1 : 0, cancelValue, confirmValue);
	}

	public final void showConfirmDialog(String[] dialogLines) {
		clearPages();
		this.dialogLines = dialogLines;
		openDialog(0, 0, 1, 0, 4);
	}

	public final void showCancelDialog(String[] dialogLines) {
		clearPages();
		this.dialogLines = dialogLines;
		openDialog(0, 1, 0, 3, 0);
	}

	public final void clearPages() {
		dialogLines = null;
	}

	public final void layoutDialog() {
		// The dialog band takes the lower half. For example, screen height 208 gives dialogHeight 100
		// and dialogY 108.
		dialogHeight = (screenHeight - 8) >> 1;
		dialogY = screenHeight - dialogHeight;
		dialogX = 2;
		dialogWidth = screenWidth - 4;
	}

	public final void openDialog(int dialogType, int dialogCancelTarget, int dialogConfirmTarget, int cancelLabel, int confirmLabel) {
		this.dialogType = dialogType;
		returnState = state;
		state = 2;
		dialogTopLine = 0;
		menuY = 0;
		this.dialogCancelTarget = dialogCancelTarget;
		this.dialogConfirmTarget = dialogConfirmTarget;
		dialogRightSoftKey = rightSoftKey;
		dialogLeftSoftKey = leftSoftKey;
		setSoftKeys(cancelLabel, confirmLabel);
		dialogPadLeft = 4;
		dialogPadTop = 4;
		dialogTextWidth = dialogWidth - 8;
		dialogTextHeight = dialogHeight - 8;

		switch (this.dialogType) {
			case 0:
				setFontStyle(1);
				dialogLines = wrapLines(dialogLines, dialogTextWidth - 6);
				dialogVisibleLines = dialogTextHeight / fontHeight;

				if (dialogVisibleLines >= dialogLines.length) {
					dialogVisibleLines = dialogLines.length;
				} else {
					dialogVisibleLines = (dialogTextHeight - (frameHeight(backFrames, 3) << 1)) / fontHeight;
					dialogTextWidth -= 6;
				}

				int textLines = dialogVisibleLines * fontHeight;
				// Centres the used rows vertically. For example, dialogTextHeight 60 with 4 rows of 12 adds
				// (60 - 48) / 2 = 6.
				dialogPadTop += (dialogTextHeight - textLines) >> 1;

				if ((dialogY + dialogPadTop + dialogTextHeight) >= screenHeight) {
					dialogY -= ((dialogY + dialogTextHeight) - screenHeight + 2);
				}

				// From here dialogTextHeight is the exact height of the visible rows. drawDialog sizes the
				// dark band from it.
				dialogTextHeight = textLines;
				break;
			default:
				break;
		}

		menuHidden = true;
		dialogDirty = true;
	}

	public final void closeDialog() {
		if (menuStyle == 3) {
			showIcon(3, false);
		}

		dialogDirty = false;
		menuHidden = false;
		setSoftKeys(dialogRightSoftKey, dialogLeftSoftKey);
		pendingRedraw = refreshAfterDialog;
		layoutDialog();
		state = returnState;
	}

	public final boolean updateDialog() {
		switch (dialogType) {
			case 2:
				if (horizontal != 0 && prevHorizontal == 0) {
					volumeLevel += horizontal;

					if (volumeLevel < 0) {
						volumeLevel = 2;
					} else if (volumeLevel > 2) {
						volumeLevel = 0;
					}

					// The last wrapped line is overwritten, so the volume text must be the
					// final line of pages.
					dialogLines[dialogLines.length - 1] = "< " + getTextGroup(textData, 13)[volumeLevel] + " >";
					backdropDirty = true;
					dialogDirty = true;
				}
				// falls through to the shared navigation handling

			case 0:
				if ((action < 0) && (prevAction == 0)) {
					dialogConfirmed = false;
					runAction(dialogCancelTarget);
				}

				if ((((action > 0) && (prevAction == 0)) || ((keyOneConfirms) && (keyNumber == 1) && (prevKeyNumber == 0)))) {
					dialogConfirmed = true;
					runAction(dialogConfirmTarget);
				}

				if (vertical < 0 && prevVertical == 0 && dialogTopLine > 0) {
					dialogTopLine--;
					pendingRedraw = true;
					dialogDirty = true;
				}

				// Keeps dialogTopLine within 0..dialogLines.length - dialogVisibleLines, so drawDialog never reads
				// past the last line.
				if (vertical > 0 && prevVertical == 0 && dialogTopLine < dialogLines.length - dialogVisibleLines) {
					dialogTopLine++;
					pendingRedraw = true;
					dialogDirty = true;
				}

				break;
			default:
				break;
		}

		return false;
	}

	public final void drawDialog() {
		if (!dialogDirty) {
			return;
		}

		dialogDirty = false;

		if (appPhase != 21) {
			if (overlayImage != null) {
				drawImage(overlayImage, 0, 0);
				softKeysDirty = true;
			} else {
				fillRect(2245717, 0, 0, screenWidth, screenHeight);
			}
		}

		int i;
		fillRectArgb(0xaa000000, 0, dialogY + dialogPadTop - 2, screenWidth, dialogTextHeight + 4);
		fillRect(10596928, 0, dialogY + dialogPadTop - 2, screenWidth, 1);
		fillRect(10596928, 0, dialogY + dialogPadTop + dialogTextHeight + 2, screenWidth, 1);

		if (titleTexts != null) {
			drawHeader();
		}

		switch (dialogType) {
			case 0:
			case 2:
				setFontStyle(1);
				setTextArea(dialogX + dialogPadLeft, dialogY + dialogPadTop, dialogTextWidth, dialogTextHeight);

				for (i = 0; i < dialogVisibleLines; i++) {
					drawText(dialogLines[dialogTopLine + i], 0, i * fontHeight, textColor, 32768);
				}

				if (dialogTopLine > 0) {
					drawFrameInArea(backImage, 0, -frameHeight(backFrames, 3), 3, 0, backFrames);
				}

				if (dialogTopLine < dialogLines.length - dialogVisibleLines) {
					drawFrameInArea(backImage, 0, 1 + frameHeight(backFrames, 2), 2, 4, backFrames);
				}

				break;
			default:
				break;
		}
	}

	/** Dismisses the dialog and ends the wait loop. */
	public final void runAction(int target) {
		// Only target 1 closes the dialog and ends waitForDialog. Any other target, including 0,
		// does nothing.
		switch (target) {
			case 1:
				closeDialog();
				dialogClosed = true;
				break;
			default:
				break;
		}
	}

	/** Runs frames until the dialog is dismissed, then shifts the key states one frame on. */
	public final void waitForDialog() {
		dialogClosed = false;
		while (!dialogClosed) {
			tick();
		}
		dialogClosed = false;
		// Shift the key state one frame on: current values become "previous" (prevAction,
		// prevHorizontal, prevVertical, prevKeyNumber) and the queued "next" values become current.
		// updateDialog reacts only when the previous value is zero, so each press acts once.
		prevAction = action;
		prevHorizontal = horizontal;
		prevVertical = vertical;
		prevKeyNumber = keyNumber;
		action = pressedAction;
		horizontal = pressedHorizontal;
		vertical = pressedVertical;
		keyNumber = pressedKey;
	}

	public final void startTournament() {
		eliminated = false;
		bracket.startTournament();
	}

	public final void advanceRound() {
		bracket.playRound();
		finalPlayed = Bracket.round > 12;
		if (!bracket.trackedAdvanced) {
			eliminated = true;
		}
	}

	/** Rolls both teams' power, never lower than the value already reached this match. */
	public final void rollPowers() {
		Entrant home = bracket.pair[0];
		Entrant away = bracket.pair[1];
		home.goals = (byte) (randomInt(3) + randomInt(2));
		away.goals = (byte) (randomInt(3) + randomInt(2));
		home.goals = (byte) Math.max(homeGoals, home.goals);
		away.goals = (byte) Math.max(awayGoals, away.goals);
		homeGoals = home.goals;
		awayGoals = away.goals;
	}

	public final void startMatch() {
		setSoftKeys(0, 0);
		showLoading();
		overlayImage = null;
		System.gc();
		skillsLocked = !tipsDone;
		skillTabsLocked = skillsLocked;
		resetKeys();
		cooldownMax = new int[2][3];
		cooldowns = new int[2][3];
		for (int i = 0; i < 3; i++) {
			cooldownMax[0][i] = 1;
			cooldowns[0][i] = 0;
			cooldownMax[1][i] = 1;
			cooldowns[1][i] = 0;
		}
		initMatch();
		overlayImage = null;
		overlayDefault = true;
		hudDirty = true;
		showIcon(3, false);
		skillMenuBlocked = false;
	}

	public final void endMatch() {
		pitchDirty = false;
		overlayDefault = false;
		bracket.pair[0].goals = homeGoals;
		bracket.pair[1].goals = awayGoals;
		releaseMatch();
		pitchDirty = false;
		sourceEntity = null;
		destEntity = null;
	}

	/** Advances the match by one frame; returns true once a result is set. */
	public final boolean updateMatch() {
		if (curtainStep >= 0) {
			curtainStep--;
		}
		if (!matchLost && !matchOver) {
			for (int side = 0; side < 2; side++) {
				for (int slot = 0; slot < 3; slot++) {
					if (cooldowns[side][slot] > 0) {
						cooldowns[side][slot]--;
					}
				}
			}
		}
		for (int side = 0; side < 2; side++) {
			if (switchCooldown[side] > 0) {
				switchCooldown[side]--;
			}
		}
		boolean finished = updateReferee();
		updateEffects();
		if (messageType != -1) {
			messageTimer++;
			if (messageTimer > 26) {
				messageType = -1;
				messageTimer = 0;
			}
		}
		pitchDirty = true;
		moveAll();
		updateCamera();
		if (finished) {
			matchEnded = 1;
		}
		// Once set, matchEnded keeps this returning true on every later call.
		return matchEnded != 0;
	}

	/** Formats seconds as mm:ss. */
	public final String formatTime(int seconds) {
		String minutes = "" + seconds / 60;
		String secs = "" + seconds % 60;
		return (minutes.length() < 2 ? "0" + minutes : minutes) + ":" + (secs.length() < 2 ? "0" + secs : secs);
	}

	public final String replaceAll(String text, String target, String replacement) {
		int index;
		do {
			if ((index = text.indexOf(target)) >= 0) {
				text = text.substring(0, index) + replacement
						+ (index + target.length() < text.length() ? text.substring(index + target.length(), text.length()) : "");
			}
		} while (index >= 0);
		return text;
	}

	public final void initMatch() {
		sharedRandom = new Random(System.currentTimeMillis());
		Player.initTables(this);
		inShootout = false;
		homeTeam = new Player[11];
		awayTeam = new Player[11];
		entityGroups = new Player[2][];
		entityGroups[0] = homeTeam;
		entityGroups[1] = awayTeam;
		messagePlayer = null;
		foulVictim = null;
		allPieces = new Player[23];
		stepCount = 0;
		if (bracket.pair[0].serial == bracket.tracked.serial) {
			userSide = 0;
		} else {
			userSide = 1;
		}
		if (userSide == 0) {
			homeFormation = userFormation;
			awayFormation = randomInt(6);
		} else {
			awayFormation = userFormation;
			homeFormation = randomInt(6);
		}
		homeGoals = 0;
		awayGoals = 0;
		ball = new Player(this, -1);
		ball.setPosition(150, 220);
		for (int i = 0; i < 11; i++) {
			allPieces[i] = homeTeam[i] = new Player(this, i);
			allPieces[i].ball = ball;
			allPieces[i + 11] = awayTeam[i] = new Player(this, i);
			allPieces[i + 11].ball = ball;
		}
		homeKeeper = homeTeam[10];
		awayKeeper = awayTeam[10];
		placePlayers();
		resetPositions(true);
		homeKeeper.setupKeeper(0);
		awayKeeper.setupKeeper(1);
		allPieces[22] = ball;
		// cupLevel 0 gives 5/4, 1 gives 8/6, and any other value gives 15/10.
		if (cupLevel == 0) {
			halfLength = 5;
			extraHalfLength = 4;
		} else if (cupLevel == 1) {
			halfLength = 8;
			extraHalfLength = 6;
		} else {
			halfLength = 15;
			extraHalfLength = 10;
		}
		endedPeriod = -1;
		sendOffs[0] = sendOffs[1] = 0;
		assignTeam(homeTeam, 0);
		assignTeam(awayTeam, 1);
		viewTop = 13;
		viewHeight = screenHeight - (viewTop + frameHeight(frontFrames, 0) + 2) - 1;
		activeSlot = 0;
		centerCamera();
		fullTime = false;
		resetTimers();
	}

	public final void releaseMatch() {
		allPieces = null;
		entityGroups[0] = entityGroups[1] = null;
		awayTeam = null;
		homeTeam = null;
		possessionTeam = null;
		kickingTeam = null;
		entityGroups = null;
		entities = null;
		ball = null;
		awayKeeper = null;
		homeKeeper = null;
		lastEntity = null;
		lastHolder = null;
		messagePlayer = null;
		foulVictim = null;
		for (int i = 0; i < playerLabels[0].length; i++) {
			playerLabels[0][i] = playerLabels[1][i] = null;
			playerItems[0][i] = playerItems[1][i] = 0;
		}
		for (int i = 0; i < cachedTargets.length; i++) {
			cachedTargets[i] = null;
			targetCached[i] = false;
		}
		aiTeam = null;
		System.gc();
	}

	/** Settles what the period that has just ended leads to and, when play allows, blows the whistle. */
	public final void blowWhistle(boolean resolve) {
		if (resolve) {
			switch (endedPeriod) {
				case 0:
				case 2:
					resultShown = true;
					break;
				case 1:
				case 3:
					// After the second half and the second half of extra time a decided match is over.
					if (isMatchDecided()) {
						fullTime = true;
						break;
					}
					resultShown = true;
					break;
				case 4:
					fullTime = true;
					break;
				default:
					break;
			}
		}
		// Continues only when matchPhase is 1, when a held ball is strictly between 110 and 330, or
		// when matchPhase is 0 and the ball is held by homeKeeper or awayKeeper.
		if (matchPhase != 1 && (ball.carrier == null || ball.posY <= 110 || ball.posY >= 330)
				&& (ball.carrier != homeKeeper && ball.carrier != awayKeeper || matchPhase != 0)) {
			return;
		}
		stoppageTimer = 50;
		matchPhase = 2;
		int sound = 5;
		switch (endedPeriod) {
			case 0:
				messageType = 1;
				sound = 6;
				break;
			case 1:
				messageType = 7;
				sound = 7;
				break;
			case 2:
				messageType = 8;
				break;
			case 3:
				messageType = 9;
				break;
			case 4:
				messageType = 10;
				break;
			default:
				break;
		}
		if (sound != 6 && sound != 7 || !resolve) {
			playSoundThrottled(sound);
		}
	}



    public final void updateFormation() {
        applyTactic(userSide, userFormation);
        sideSpread[0] = userSide == 0 ? spreadOptions[spreadChoice] : spreadOptions[1];
        sideSpread[1] = userSide == 0 ? spreadOptions[1] : spreadOptions[spreadChoice];
        int ballY = ball.posY;
        if (ball.carrier == homeKeeper || ball.carrier == awayKeeper) {
            ballY = 220;
        }
        for (int side = 0; side < 2; side++) {
            formationX[side] = 300 + (ball.posX - 150) / 6;
            if (topAttackingSide == side) {
                formationY[side] = 220 + ballY;
                int depth = (440 - ballY) * 150 / 440;
                if (entityGroups[side] == possessionTeam) {
                    formationSpread[side] = 140 + sideSpread[side] + 10;
                    formationY[side] = formationY[side] - (250 - (depth << 1));
                } else {
                    if (formationY[side] > 620) {
                        formationY[side] = 620;
                    }
                    formationY[side] = -10 + formationY[side] - (200 - (depth << 1));
                    formationSpread[side] = 30 + depth + sideSpread[side];
                }
            } else {
                formationX[side] = (ball.posX - 150) / 6;
                formationY[side] = ballY - 220;
                int depth = ballY * 150 / 440;
                if (entityGroups[side] == possessionTeam) {
                    formationSpread[side] = 140 + sideSpread[side] + 10;
                    formationY[side] = formationY[side] + (250 - (depth << 1));
                } else {
                    if (formationY[side] < -180) {
                        formationY[side] = -180;
                    }
                    formationY[side] = 10 + formationY[side] + (200 - (depth << 1));
                    formationSpread[side] = 30 + depth * 7 / 10 + sideSpread[side];
                }
            }
        }
        aimingShot = (kickingTeam[kickerIndex].state == 10 || kickingTeam[kickerIndex].state == 11)
                && kickingTeam[kickerIndex].atTarget && (homeKeeper.timer == -10 || awayKeeper.timer == -10);
        if (aimingShot) {
            showAim = true;
            aimPointX = kickAimX << 8;
            aimPointY = kickingTeam[kickerIndex].mirrorY(440) << 8;
            aimPointZ = 0;
            aimLocked = false;
        }
        int stopAway = 0;
        int stopHome = 0;
        for (int index = 0; index < 10; index++) {
            if (homeTeam[index].state == 13 || matchPhase >= 8) {
                stopAway = 1;
            }
            homeTeam[index].tick();
            if (stopAway != 0 && awayTeam[index].state > 0) {
                awayTeam[index].state = 0;
            }
            awayTeam[index].tick();
            if (awayTeam[index].state == 13 || stopHome != 0) {
                stopAway = 1;
                stopHome = 1;
            }
        }
        homeKeeper.tickKeeper(ball);
        awayKeeper.tickKeeper(ball);
        curtainDone = false;
        int slot;
        if ((slot = stepCount % 10) == 0) {
            waitingCount = 0;
        }
        // One player per team recomputes its target each tick
        Player homePlayer;
        (homePlayer = homeTeam[slot]).bestScore = homePlayer.scorePosition(false);
        homePlayer.score = homePlayer.scorePosition(true);
        if (homePlayer.state == 4 && homePlayer.atTarget) {
            waitingCount++;
        }
        Player awayPlayer;
        (awayPlayer = awayTeam[slot]).bestScore = awayPlayer.scorePosition(false);
        awayPlayer.score = awayPlayer.scorePosition(true);
        if (awayPlayer.state == 4 && awayPlayer.atTarget) {
            waitingCount++;
        }
        int takerIndex = setPieceTakers[kickingTeam[9].side][1];
        if (waitingCount >= 20 - sendOffs[0] - sendOffs[1] && kickingTeam[takerIndex].state == 4) {
            resetPlay(0);
            ball.tryTakeBall(kickingTeam[takerIndex]);
        }
        if (matchPhase != 1) {
            if (ball.carrier != homeKeeper && ball.carrier != awayKeeper) {
                if (ball.carrier == null || ball.carrier.side != 0) {
                    int chosen = -1;
                    if (matchPhase == 0) {
                        chosen = pickControlled(homeTeam);
                    }
                    if (chosen != -1 && stopHome == 0 && switchCooldown[0] == 0 && (ball.carrier == null || !ball.carrier.takingSetPiece)
                            && homeTeam[chosen].state == 0) {
                        for (int index = 0; index < 10; index++) {
                            if (homeTeam[index].state >= 0) {
                                homeTeam[index].state = 0;
                            }
                        }
                        homeTeam[chosen].state = 2;
                    }
                }
                if (ball.carrier == null || ball.carrier.side != 1) {
                    int chosen = -1;
                    if (matchPhase == 0) {
                        chosen = pickControlled(awayTeam);
                    }
                    if (chosen != -1 && stopAway == 0 && switchCooldown[1] == 0 && awayTeam[chosen].state == 0) {
                        for (int index = 0; index < 10; index++) {
                            if (awayTeam[index].state > 0) {
                                awayTeam[index].state = 0;
                            }
                        }
                        awayTeam[chosen].state = 2;
                        return;
                    }
                }
            } else {
                resetPlay(0);
            }
        }
    }

    public final void redrawIfNeeded() {
        if (!pitchDirty) {
            return;
        }
        pitchDirty = false;
        drawPitch();
        drawSkillIcons();
    }

    public final void showIcon(int index, boolean active) {
        if (index < 3) {
            iconVisible[index] = true;
            iconActive[index] = active;
            return;
        }
        iconVisible[0] = true;
        iconVisible[1] = true;
        iconVisible[2] = true;
        iconActive[0] = active;
        iconActive[1] = active;
        iconActive[2] = active;
    }

    public final void drawSkillIcon(int index) {
        int iconWidth = frameWidth(frontFrames, 0);
        int iconHeight = frameHeight(frontFrames, 0);
        int gap;
        if ((gap = (screenWidth - iconWidth * 3) / 4) * 3 + 1 + iconWidth * 3 != screenWidth) {
            gap++;
        }
        int iconX = gap + (iconWidth + gap) * index;
        int iconY = screenHeight - (iconHeight + 4);
        int level;
        if ((level = cooldowns[userSide][index] == 0 ? 0
                : (cooldowns[userSide][index] << 8) / (cooldownMax[userSide][index] << 8 >> 3) + 1) > 8) {
            level = 8;
        }
        if (level < 0) {
            level = 0;
        }
        setFontStyle(1);
        iconY += 2;
        fillRect(8021368, (iconWidth + gap) * index, iconY, iconWidth + (gap << 1), screenHeight - iconY);
        fillRect(16777215, (iconWidth + gap) * index, iconY - 1, iconWidth + (gap << 1), 1);
        fillRect(16777215, (iconWidth + gap) * index, screenHeight - 1, iconWidth + (gap << 1), 1);
        iconY++;
        setTextArea(0, iconY, screenWidth - iconWidth, iconHeight);
        drawFrameInArea(frontImage, iconX, 0, index, 0, frontFrames);
        if (level != 0) {
            fillRect(12996608, iconX + 2, iconY + 1 + 17 - level * 2, 18, level * 2 + 1);
        } else {
            iconVisible[index] = false;
        }
        if (iconActive[index]) {
            drawFrameInArea(frontImage, iconX, 0, 4, 0, frontFrames);
        } else {
            drawFrameInArea(frontImage, iconX, 0, 3, 0, frontFrames);
        }
        drawFrameInArea(frontImage, iconX, 0, 5 + index, 0, frontFrames);
    }

    public final void drawSkillIcons() {
        if (skillsLocked) {
            for (int i = 0; i < 3; i++) {
                cooldowns[userSide][i] = cooldownMax[userSide][i];
            }
        } else if (skillTabsLocked) {
            for (int i = 1; i < 3; i++) {
                cooldowns[userSide][i] = cooldownMax[userSide][i];
            }
        }
        for (int i = 0; i < 3; i++) {
            if (cooldowns[userSide][i] > 0) {
                iconVisible[i] = true;
            }
            if (iconVisible[i]) {
                drawSkillIcon(i);
            }
        }
    }

    public final void clipToView(int x, int y, int width, int height) {
        graphics.setClip(x, viewTop, screenWidth, viewHeight);
        graphics.clipRect(x, y, width, height);
    }

    public final int scaleLength(int length) {
        return 300 * length / 300;
    }

    public final void drawPitch() {
        clipToView(0, 0, this.screenWidth, screenHeight);
        setColor(38965);
        graphics.fillRect(0, viewTop, this.screenWidth, viewHeight);
        setColor(16777215);
        // Pitch markings: outline, halfway line, boxes, centre circle, corners, penalty spots
        graphics.drawRect(toScreenX(0), toScreenY(0), toScreenWidth(300), toScreenHeight(440));
        graphics.drawLine(toScreenX(0), toScreenY(220), toScreenX(300), toScreenY(220));
        graphics.drawRect(toScreenX(60), toScreenY(0), toScreenWidth(180), toScreenHeight(90));
        graphics.drawRect(toScreenX(105), toScreenY(0), toScreenWidth(90), toScreenHeight(35));
        graphics.drawRect(toScreenX(60), toScreenY(350), toScreenWidth(180), toScreenHeight(90));
        graphics.drawRect(toScreenX(105), toScreenY(440) - toScreenHeight(35), toScreenWidth(90), toScreenHeight(35));
        graphics.drawArc(toScreenX(150 - scaleLength(40)), toScreenY(220 - scaleLength(40)), toScreenWidth(80),
                toScreenHeight(80), 0, 360);
        graphics.drawLine(toScreenX(0), toScreenY(440 - scaleLength(6)), toScreenX(scaleLength(6)), toScreenY(440));
        graphics.drawLine(toScreenX(300), toScreenY(440 - scaleLength(6)), toScreenX(300 - scaleLength(6)), toScreenY(440));
        graphics.drawLine(toScreenX(scaleLength(6)), toScreenY(0), toScreenX(0), toScreenY(scaleLength(6)));
        graphics.drawLine(toScreenX(300 - scaleLength(6)), toScreenY(0), toScreenX(300), toScreenY(scaleLength(6)));
        graphics.fillArc(toScreenX(150 - scaleLength(2)), toScreenY(73 - scaleLength(2)), toScreenWidth(scaleLength(4)),
                toScreenHeight(scaleLength(4)), 0, 360);
        graphics.fillArc(toScreenX(150 - scaleLength(2)), toScreenY(367 - scaleLength(2)), toScreenWidth(scaleLength(4)),
                toScreenHeight(scaleLength(4)), 0, 360);
        clipToView(0, toScreenY(90), this.screenWidth, screenHeight);
        graphics.drawArc(toScreenX(115), toScreenY(38), toScreenWidth(70), toScreenHeight(70), 0, 360);
        clipToView(0, toScreenY(220), this.screenWidth, toScreenHeight(130));
        graphics.drawArc(toScreenX(115), toScreenY(332), toScreenWidth(70), toScreenHeight(70), 0, 360);
        clipToView(0, 0, this.screenWidth, screenHeight);
        graphics.drawRect(toScreenX(130), toScreenY(-6), toScreenWidth(40), toScreenHeight(6));
        graphics.drawRect(toScreenX(130), toScreenY(440), toScreenWidth(40), toScreenHeight(6));
        int markerWidth = frameWidth(frontFrames, 13);
        int starWidth = frameWidth(frontFrames, 10);
        boolean[][] onScreen = new boolean[2][];
        for (int side = 0; side < 2; side++) {
            onScreen[side] = new boolean[11];
            for (int index = 0; index < 11; index++) {
                Player piece = entityGroups[side][index];
                int screenX = toScreenX(piece.posX);
                int screenY = toScreenY(piece.posY);
                onScreen[side][index] = false;
                if (screenX > -3 && screenX < this.screenWidth + 3 && screenY > viewTop - 3
                        && screenY < viewTop + viewHeight + 3) {
                    int left = screenX - 3;
                    int top = screenY - 3;
                    onScreen[side][index] = true;
                    clipToView(left, top, 7, 7);
                    setColor(0);
                    if (side == 0) {
                        graphics.fillArc(left + piece.height / 300, top + piece.height / 300, 7, 7, 0, 360);
                        drawFrameClipped(frontImage, left, top, 15, frontFrames, 24576, left, viewTop, this.screenWidth,
                                viewHeight);
                    } else {
                        graphics.fillArc(left - 7 + piece.height / 300, top + piece.height / 300, 7, 7, 0, 360);
                        drawFrameClipped(frontImage, left, top, 16, frontFrames, 24576, left, viewTop, this.screenWidth,
                                viewHeight);
                    }
                }
            }
        }
        for (int side = 0; side < 2; side++) {
            for (int index = 0; index < 11; index++) {
                if (onScreen[side][index]) {
                    Player piece = entityGroups[side][index];
                    int screenX = toScreenX(piece.posX);
                    int screenY = toScreenY(piece.posY);
                    clipToView(0, 0, this.screenWidth, screenHeight);
                    if (piece.state == 1 && userSide == piece.side) {
                        graphics.setColor(12644472);
                        graphics.drawArc(screenX - 6, screenY - 6, 12, 12, 0, 360);
                    } else if (piece == sourceEntity) {
                        graphics.setColor(16296056);
                        graphics.drawArc(screenX - 6, screenY - 6, 12, 12, 0, 360);
                    } else if (piece == destEntity) {
                        graphics.setColor(9996536);
                        graphics.drawArc(screenX - 6, screenY - 6, 12, 12, 0, 360);
                    }
                    Player target = destEntity != null ? destEntity : sourceEntity;
                    if (ball.carrier != null && target != null && target != entityGroups[0][10] && target != entityGroups[1][10]) {
                        drawAimLine(target.distanceTo(ball.carrier), toScreenX(ball.carrier.posX), toScreenY(ball.carrier.posY),
                                toScreenX(target.posX), toScreenY(target.posY));
                    } else if (showAim) {
                        if (aimingShot) {
                            // aimColorBase picks the first or second five colours. The goal-mouth
                            // test (130 < x < 170 and outside keeperAimX ± aimTolerance) picks
                            // the opposite half for attacker and defender.
                            if (kickingTeam == entityGroups[userSide]) {
                                aimColorBase = 5;
                            } else if (170 > aimPointX >> 8 && 130 < aimPointX >> 8
                                    && (keeperAimX - aimTolerance > aimPointX >> 8 || keeperAimX + aimTolerance < aimPointX >> 8)) {
                                aimColorBase = 5;
                            } else {
                                aimColorBase = 0;
                            }
                            // Dotted band across the goal line showing the keeper's tolerance
                            // around keeperAimX.
                            drawAimLine(100, toScreenX(keeperAimX - aimTolerance),
                                    toScreenY(kickingTeam[kickerIndex].mirrorY(440)),
                                    toScreenX(keeperAimX + aimTolerance),
                                    toScreenY(kickingTeam[kickerIndex].mirrorY(440)));
                            int ballScreenX = toScreenX(ball.posX);
                            int ballScreenY = toScreenY(ball.posY);
                            int aimScreenX = toScreenX(aimPointX >> 8);
                            int aimScreenY = toScreenY(aimPointY >> 8);
                            if (kickingTeam == entityGroups[userSide]) {
                                if (170 > aimPointX >> 8 && 130 < aimPointX >> 8
                                        && (keeperAimX - aimTolerance > aimPointX >> 8 || keeperAimX + aimTolerance < aimPointX >> 8)) {
                                    aimColorBase = 0;
                                } else {
                                    aimColorBase = 5;
                                }
                            } else {
                                aimColorBase = 5;
                            }
                            // The shift is 1 + cupLevel, so the line reaches half way to the
                            // aim point at shift 0 and a quarter at shift 1.
                            drawAimLine(ball.approxDistance(aimPointX >> 8, aimPointY >> 8), ballScreenX, ballScreenY,
                                    ballScreenX + (aimScreenX - ballScreenX >> 1 + cupLevel),
                                    ballScreenY + (aimScreenY - ballScreenY >> 1 + cupLevel));
                        } else if (ball.carrier != null) {
                            if (aimFromTarget && sourceEntity != null) {
                                drawAimLine(sourceEntity.approxDistance(aimPointX >> 8, aimPointY >> 8), toScreenX(sourceEntity.posX),
                                        toScreenY(sourceEntity.posY), toScreenX(aimPointX >> 8), toScreenY(aimPointY >> 8));
                            } else {
                                drawAimLine(ball.approxDistance(aimPointX >> 8, aimPointY >> 8), toScreenX(ball.posX),
                                        toScreenY(ball.posY), toScreenX(aimPointX >> 8), toScreenY(aimPointY >> 8));
                            }
                        }
                    }
                    int labelOffset = 0;
                    if (piece.injured) {
                        labelOffset = starWidth + 1;
                    }
                    int labelWidth = labelOffset;
                    if (piece.name != null && (piece == lastHolder || showAllNames)) {
                        labelWidth += textWidth(piece.name);
                    }
                    int labelX = screenX - (labelWidth >> 1);
                    int labelY = screenY - 3 - 22;
                    if (piece.injured) {
                        drawFrameClipped(backImage, labelX, labelY, 10, frontFrames, 24576, 0, viewTop,
                                this.screenWidth, viewHeight);
                    }
                    if (piece.name != null && (piece == lastHolder || showAllNames)) {
                        setFontStyle(1);
                        setTextArea(0, viewTop, this.screenWidth, viewHeight);
                        drawText(piece.name,
                                screenX - (labelWidth >> 1) + labelOffset, labelY - 2, textColor, 24576);
                    }
                    // The receiver marker is raised to fontHeight * 2 + 2 when a name label sits
                    // under it.
                    if (piece.name != null && piece == ball.nearestUserPlayer) {
                        drawFrameClipped(backImage, screenX - (markerWidth >> 1),
                                screenY - (piece != lastHolder && !showAllNames ? fontHeight : (fontHeight << 1) + 2), 13,
                                frontFrames, 24576, 0, viewTop, this.screenWidth, viewHeight);
                    }
                }
            }
        }
        clipToView(0, viewTop, this.screenWidth, viewHeight);
        setColor(0);
        graphics.fillArc(toScreenX(ball.posX) + ball.height / 300, toScreenY(ball.posY) + ball.height / 300, 3, 3, 0, 360);
        clipToView(toScreenX(ball.posX) - 3, toScreenY(ball.posY) - 3, 7, 7);
        drawFrameClipped(frontImage, toScreenX(ball.posX) - 3, toScreenY(ball.posY) - 3, 17, frontFrames, 24576, 0, viewTop,
                this.screenWidth, viewHeight);
        if (ball.carrier != null) {
            lastHolder = ball.carrier;
        }
        if (curtainStep > 0) {
            if (curtainStep == 4) {
                curtainDone = true;
            }
            clipToView(0, 0, this.screenWidth, screenHeight);
            // Black curtain sliding across the screen
            int curtainX = -this.screenWidth + (this.screenWidth << 1) / 6 * (6 - curtainStep);
            int width = this.screenWidth;
            if (curtainX < 0) {
                width += curtainX;
                curtainX = 0;
            }
            if (curtainX + width > this.screenWidth) {
                width -= this.screenWidth - (curtainX + width);
            }
            graphics.setColor(0);
            graphics.fillRect(curtainX, 0, width, screenHeight);
            hudDirty = true;
            showIcon(3, false);
        }
        graphics.setClip(0, 0, this.screenWidth, screenHeight);
        drawHud();
    }

    // Camera position is 8.8 fixed point; the world is drawn at half scale around it
    public final int toScreenX(int worldX) {
        return (worldX - (pitchCameraX >> 8) >> 1) + (screenWidth >> 1);
    }

    public final int toScreenY(int worldY) {
        return (worldY - (pitchCameraY >> 8) >> 1) + (screenHeight >> 1);
    }

    public final int toScreenWidth(int length) {
        return length >> 1;
    }

    public final int toScreenHeight(int length) {
        return length >> 1;
    }

    public final void drawAimLine(int distance, int x1, int y1, int x2, int y2) {
        int steps;
        if ((steps = distance / 10) == 0) {
            steps = 1;
        }
        int startX = x1 << 8;
        int endX = x2 << 8;
        int startY = y1 << 8;
        int endY = y2 << 8;
        int shift = 0;
        for (int step = 0; step <= steps; step++) {
            graphics.setColor(aimColors[aimColorBase + (aimColorPhase + shift) % 5]);
            graphics.fillRect(startX + (endX - startX) / steps * step >> 8, startY + (endY - startY) / steps * step >> 8, 2, 2);
            shift = 5 + (shift - 1) % 5;
        }
        aimColorPhase++;
    }



    public final void drawHud() {
        beginFrame();
        int panelWidth = (screenWidth - 35 >> 1) - 13;
        // Names and scores are redrawn only while hudDirty is set, so it must be raised
        // whenever a name or score changes.
        if (hudDirty) {
            setFontStyle(4);
            setTextArea(0, 0, screenWidth, viewTop);
            fillRect(0, 0, 0, screenWidth, viewTop);
            fillRect(16777215, 0, viewTop - 1, screenWidth, 1);
            setFontStyle(1);
            fillRect(7368816, 1, 1, 10, 10);
            fillRect(255, 2, 2, 8, 8);
            setTextArea(15, 0, panelWidth - 4, viewTop);
            drawText(bracket.pair[0].name, 0, 0, textColor, 24584);
            setFontStyle(4);
            drawText("" + homeGoals, 0, 0, textColor, 24585);
            setFontStyle(1);
            fillRect(7368816, screenWidth - 11, 1, 10, 10);
            fillRect(16711680, screenWidth - 10, 2, 8, 8);
            setTextArea(13 + panelWidth + 35 + 2, 0, panelWidth - 4, viewTop);
            drawText(bracket.pair[1].name, 0, 0, textColor, 24585);
            setFontStyle(4);
            drawText("" + awayGoals, 0, 0, textColor, 24584);
            hudDirty = false;
        }
        // Time beyond periodTicks gets its own box below the HUD bar.
        int overtime = matchClock - periodTicks;
        setFontStyle(1);
        if (overtime > 0) {
            setTextArea(panelWidth + 13, viewTop + 2, 35, fontHeight);
            fillRect(4104, boxLeft - 2, boxTop - 2, boxW + 4, fontHeight + 4);
            fillRect(8951952, boxLeft - 1, boxTop - 1, boxW + 2, fontHeight + 2);
            fillRect(2109520, boxLeft, boxTop, boxW, fontHeight);
        }
        fillRect(4104, panelWidth + 13, 0, 35, 14);
        fillRect(8951952, panelWidth + 13 + 1, 0, 33, 13);
        fillRect(2109520, panelWidth + 13 + 2, 0, 31, 12);
        setTextArea(panelWidth + 13 + 2, 0, 35, viewTop);
        setFontStyle(matchClock > periodTicks ? 2 : 1);
        // Time already played in the periods before the current one
        int periodOffset = 0;
        switch (period) {
            case 0:
                periodOffset = 0;
                break;
            case 1:
                periodOffset = 2700;
                break;
            case 2:
                periodOffset = 5400;
                break;
            case 3:
                periodOffset = 6300;
                break;
            case 4:
                periodOffset = 7200;
                break;
            default:
                break;
        }
        int clampedTime = matchClock < periodTicks ? matchClock : periodTicks;
        // Clamped play time is scaled to the period length. For example, elapsed 300, periodTicks
        // 600 and periodSeconds 2700 give 1350. periodTicks must not be zero.
        int scaledTime = clampedTime * periodSeconds / periodTicks;
        drawText(formatTime(periodOffset + scaledTime), -2, 0, textColor, 24586);
        setFontStyle(4);
        if (overtime > 0) {
            setTextArea(panelWidth + 13, viewTop + 2, 35, fontHeight);
            drawText(formatTime(overtime), 0, 0, textColor, 24586);
        }
        if (matchPhase == 1) {
            int labelWidth = frameWidth(backFrames, 42);
            int rowHeight = frameHeight(backFrames, 42);
            int digitWidth = frameWidth(backFrames, 46);
            int digitHeight = frameHeight(backFrames, 44);
            for (int column = 0; column < kicksPerSide; column++) {
                // Each column draws a top-row digit and a bottom-row digit, so kickResults
                // holds 2 * kicksPerSide entries. The digit frames start at 45.
                drawFrame(backImage, labelWidth + 2 + column * (2 + digitWidth), viewTop + (rowHeight - digitHeight >> 1), 45 + kickResults[column], backFrames);
                drawFrame(backImage, labelWidth + 2 + column * (2 + digitWidth), viewTop + rowHeight + (rowHeight - digitHeight >> 1), 45 + kickResults[column + kicksPerSide], backFrames);
            }
            if (userSide == 0) {
                drawFrame(backImage, 0, viewTop, 42, backFrames);
                drawFrame(backImage, 0, viewTop + rowHeight, 43, backFrames);
            } else {
                drawFrame(backImage, 0, viewTop, 43, backFrames);
                drawFrame(backImage, 0, viewTop + rowHeight, 42, backFrames);
            }
            drawRect(16777215, 0, viewTop + rowHeight * (kickingTeam[kickerIndex] == homeTeam[kickerIndex] ? 0 : 1), labelWidth, rowHeight);
        }
        setFontStyle(1);
        setTextArea(screenWidth >> 2, screenHeight - (fontHeight << 1), screenWidth >> 1, fontHeight);
    }

    public final void setFontStyle(int fontStyle) {
        if (this.fontStyle == fontStyle) {
            return;
        }
        this.fontStyle = fontStyle;
        switch (fontStyle) {
            case 1:
                setFont(createFont());
                textColor = 16316664;
                return;
            case 2:
                setFont(createFont());
                textColor = 8947848;
                return;
            case 3:
                setFont(createFont());
                textColor = 15761432;
                return;
            case 4:
                setFont(createFont());
                textColor = 16316416;
                return;
            case 5:
                setFont(createFont());
                textColor = 2113640;
                return;
            case 6:
                setFont(createFont());
                textColor = 5798056;
                return;
            case 7:
                setFont(createFont());
                textColor = 16316664;
                break;
            default:
                break;
        }
    }

    public final Font createFont() {
        return Font.getFont(64, 0, 8);
    }

    public final void setTextArea(int boxLeft, int boxTop, int boxW, int boxH) {
        this.boxLeft = boxLeft;
        this.boxTop = boxTop;
        this.boxW = boxW;
        this.boxH = boxH;
    }

    public final void setFont(Font font) {
        this.font = font;
        fontHeight = font.getHeight();
        drawMode = 1;
    }

    public final void drawText(String s, int x, int y, int color, int flags) {
        drawLines(new String[]{s}, x, y, color, flags);
    }

    public final void drawLines(String[] lines, int x, int y, int color, int flags) {
        // 0x8000: wrap to the area width; 8/4: vertical centre/bottom; 2/1: horizontal centre/right
        if ((flags & 0x8000) != 0) {
            lines = wrapLines(lines, boxW);
        }
        if ((flags & 8) != 0) {
            y += boxH - fontHeight * lines.length >> 1;
        } else if ((flags & 4) != 0) {
            y += boxH - fontHeight * lines.length;
        }
        int baseX = x + boxLeft;
        int baseY = y + boxTop;
        for (int line = 0; line < lines.length; line++) {
            int lineX = baseX;
            int lineY = baseY + line * fontHeight;
            if ((flags & 2) != 0) {
                lineX += boxW - textWidth(lines[line]) >> 1;
            } else if ((flags & 1) != 0) {
                lineX += boxW - textWidth(lines[line]);
            }
            switch (drawMode) {
                case 1:
                    if ((flags & 0x6000) == 0) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    } else {
                        graphics.setClip(boxLeft, boxTop, boxW, boxH);
                    }
                    graphics.setFont(font);
                    setColor(color);
                    graphics.drawString(lines[line], lineX, lineY + 1, 20);
                    break;
                default:
                    break;
            }
        }
    }

    public final int textWidth(String s) {
        return font.stringWidth(s);
    }

    public final int frameWidth(byte[] frames, int frame) {
        return Math.abs(frames[frame * 6 + 2]);
    }

    public final int frameHeight(byte[] frames, int frame) {
        return Math.abs(frames[frame * 6 + 3]);
    }

    public final void drawFrameInArea(Image image, int x, int y, int frame, int flags, byte[] frames) {
        drawFrameClipped(image, x, y, frame, frames, 0x10 | flags, boxLeft, boxTop, boxW, boxH);
    }

    public final String[] wrapLines(String[] paragraphs, int width) {
        glyphMetrics = new short[paragraphs.length];
        String[] buffer = new String[256];
        int count = 0;
        for (int p = 0; p < paragraphs.length; p++) {
            String[] wrapped = wrapText(paragraphs[p], width);
            glyphMetrics[p] = (short) wrapped.length;
            for (int w = 0; w < wrapped.length; w++) {
                buffer[count++] = wrapped[w];
            }
        }
        String[] result = new String[count];
        for (int n = 0; n < count; n++) {
            result[n] = buffer[n];
        }
        return result;
    }

    public final String[] wrapText(String s, int width) {
        return splitText(s, width, font);
    }

    public final void sleep(int millis) {
        try {
            Thread.sleep(millis);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Writes the data to the first record when given, otherwise reads it back
    public final byte[] storeRecord(byte[] data, String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (data != null && data.length > 0) {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } else if (store.getNumRecords() == 0) {
                data = null;
            } else {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception f) {}
            return null;
        }
    }

    public final int scale(int value, int from, int to) {
        return value * to / from;
    }

    public final int randomInt(int bound) {
        if (bound == 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    public final byte[] loadResource(int index) {
        byte[] pack = readResource("/data.pak");
        int offset = 0;
        for (int n = 0; n < index; n++) {
            offset += resourceSizes[n];
        }
        byte[] data = new byte[resourceSizes[index]];
        System.arraycopy(pack, offset, data, 0, data.length);
        return data;
    }

    public final Image loadImage(int index) {
        byte[] data = loadResource(index);
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    public final byte[] loadTextFile(String name) {
        synchronized (this) {
            String fileName = name + ".ntxt";
            System.gc();
            DataInputStream stream = openStream(fileName);
            try {
                byte[] data = new byte[stream.readShort()];
                readFully(stream, data);
                return data;
            } catch (Exception e) {
                return null;
            } finally {
                try {
                    stream.close();
                } catch (Exception e) {}
            }
        }
    }

    // Text table: group count, group offsets, then per group an entry count and string offsets
    public final String[] getTextGroup(byte[] data, int group) {
        try {
            if (group >= readUnsignedShort(data, 0)) {
                return null;
            }
            int offset = readUnsignedShort(data, 2 + (group << 1));
            int count;
            if ((count = readUnsignedShort(data, offset)) <= 0) {
                return null;
            }
            String[] result = new String[count];
            int end = readUnsignedShort(data, offset + 2);
            for (int n = 0; n < count; n++) {
                offset += 2;
                int start = end;
                end = readUnsignedShort(data, offset + 2);
                result[n] = decodeUtf8(data, start, end);
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public final String getText(byte[] data, int group, int entry) {
        try {
            if (group >= readUnsignedShort(data, 0)) {
                return null;
            }
            int offset = readUnsignedShort(data, 2 + (group << 1));
            if (entry >= readUnsignedShort(data, offset)) {
                return null;
            }
            int position = offset + ((entry << 1) + 2);
            return decodeUtf8(data, readUnsignedShort(data, position), readUnsignedShort(data, position + 2));
        } catch (Exception e) {
            return null;
        }
    }

    public final int readUnsignedShort(byte[] data, int offset) {
        return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
    }

    public final String decodeUtf8(byte[] data, int start, int end) {
        StringBuffer buffer = new StringBuffer();
        try {
            while (start < end) {
                int first;
                if ((first = data[start] & 0xff) < 128) {
                    start++;
                    buffer.append((char) first);
                    continue;
                }
                if ((first & 0xe0) == 192) {
                    start += 2;
                    byte second;
                    if (((second = data[start - 1]) & 0xc0) == 128) {
                        buffer.append((char) ((first & 0x1f) << 6 | second & 0x3f));
                    }
                    continue;
                }
                if ((first & 0xf0) == 224) {
                    start += 3;
                    byte second = data[start - 2];
                    byte third = data[start - 1];
                    if ((second & 0xc0) == 128 && (third & 0xc0) == 128) {
                        buffer.append((char) ((first & 0xf) << 12 | (second & 0x3f) << 6 | third & 0x3f));
                    }
                    continue;
                }
                start++;
            }
        } catch (Exception e) {}
        return new String(buffer);
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public final void fillRect(int color, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public final void drawRect(int color, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        setColor(color);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    public final void fillRectArgb(int argb, int x, int y, int width, int height) {
        directGraphics.setARGBColor(argb);
        graphics.setClip(x, y, width, height);
        graphics.fillRect(x, y, width, height);
    }

    public final void drawImageCentered(Image image) {
        drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), screenWidth - image.getWidth() >> 1, screenHeight - image.getHeight() >> 1);
    }

    public final void drawImage(Image image, int x, int y) {
        drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), x, y);
    }

    public final void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int x, int y) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 20);
    }

    public final void drawFrame(Image image, int x, int y, int frame, byte[] frames) {
        if (moveDone) {
            drawFrameClipped(image, x, y, frame, frames, 24576, 0, viewTop, screenWidth, viewHeight);
            return;
        }
        drawFrameClipped(image, x, y, frame, frames, 24576, 0, 0, screenWidth, screenHeight);
    }

    // Each frame takes 6 bytes: offset x, offset y, width, height (negative = flipped), source x, source y
    public final void drawFrameClipped(Image image, int x, int y, int frame, byte[] frames, int flags, int areaX, int areaY, int areaWidth, int areaHeight) {
        if (image == null) {
            return;
        }
        int position = frame * 6;
        int drawX = frames[position++] + x;
        int drawY = frames[position++] + y;
        int width;
        if ((width = frames[position++]) != 0) {
            int height = frames[position++];
            int flip = 0;
            if (width < 0) {
                width *= -1;
                flip = 1;
            }
            if (height < 0) {
                height *= -1;
                flip |= 2;
            }
            int srcX = frames[position++] + 128;
            int srcY = frames[position] + 128;
            if ((flags & 0x10) != 0) {
                drawX += areaX;
                drawY += areaY;
                if ((flags & 2) != 0) {
                    drawX += areaWidth - width >> 1;
                } else if ((flags & 1) != 0) {
                    drawX += areaWidth - width;
                }
                if ((flags & 8) != 0) {
                    drawY += areaHeight - height >> 1;
                } else if ((flags & 4) != 0) {
                    drawY += areaHeight - height;
                }
            }
            if ((flags & 0x6000) != 0 && (drawX >= areaX + areaWidth || drawY >= areaY + areaHeight || drawX + width <= areaX || drawY + height <= areaY)) {
                return;
            }
            if ((flags & 0x6000) == 0) {
                graphics.setClip(drawX, drawY, width, height);
            } else {
                graphics.setClip(areaX, areaY, areaWidth, areaHeight);
                graphics.clipRect(drawX, drawY, width, height);
            }
            switch (flip) {
                case 0:
                    graphics.drawImage(image, drawX - srcX, drawY - srcY, 20);
                    return;
                case 1:
                    directGraphics.drawImage(image, drawX + srcX - image.getWidth() + width, drawY - srcY, 20, 8192);
                    return;
                case 2:
                    directGraphics.drawImage(image, drawX - srcX, drawY + srcY - image.getHeight() + height, 20, 16384);
                    return;
                case 3:
                    directGraphics.drawImage(image, drawX + srcX - image.getWidth() + width, drawY + srcY - image.getHeight() + height, 20,
                            180);
                    break;
                default:
                    break;
            }
        }
    }

    // Reads the resource twice: once to measure its size, once to fill the buffer
    public final byte[] readResource(String name) {
        System.gc();
        InputStream sizeStream = getClass().getResourceAsStream(name);
        byte[] chunk = new byte[1024];
        byte[] data;
        try {
            int size = 0;
            int read;
            while ((read = sizeStream.read(chunk, 0, chunk.length)) > 0) {
                size += read;
            }
            sizeStream.close();
            System.gc();
            data = new byte[size];
            InputStream dataStream;
            for (int total = (dataStream = getClass().getResourceAsStream(name))
                    .read(data, 0, data.length); total < data.length; total += dataStream.read(data, total,
                    data.length - total)) {}
            dataStream.close();
        } catch (Exception e) {
            return null;
        }
        System.gc();
        return data;
    }

    public final String[] splitText(String s, int width, Font font) {
        int start = 0;
        int boundCount = 0;
        while (start < s.length()) {
            int pos = start;
            int breakAt = start;
            char c;
            for (int lineWidth = 0; lineWidth < width; lineWidth += font.charWidth(c)) {
                if (pos == s.length()) {
                    breakAt = pos;
                    break;
                }
                if ((c = s.charAt(pos++)) == ' ') {
                    breakAt = pos - 1;
                }
            }
            if (breakAt == start) {
                if (start == pos - 1) {
                    breakAt = pos;
                } else {
                    breakAt = pos - 1;
                }
            }
            if (start < breakAt) {
                lineBounds[boundCount++] = (short) start;
                lineBounds[boundCount++] = (short) breakAt;
            }
            for (start = breakAt; start < s.length() && s.charAt(start) == ' '; start++) {}
        }
        String[] lines = new String[boundCount >> 1];
        int n = 0;
        while (n < boundCount) {
            lines[n >> 1] = s.substring(lineBounds[n++], lineBounds[n++]);
        }
        return lines;
    }

    // Plays a sound once, at most every 500 ms
    public static final void playSoundThrottled(int sound) {
        if (lastSoundTime + 500L > System.currentTimeMillis()) {
            return;
        }
        instance.playSound(sound, 1);
        lastSoundTime = System.currentTimeMillis();
    }

    public final void loadSounds(String[] hexData) {
        sounds = new Sound[hexData.length];
        for (int n = 0; n < hexData.length; n++) {
            try {
                sounds[n] = new Sound(hexToBytes(hexData[n]), 1);
                sounds[n].init(hexToBytes(hexData[n]), 1);
                sounds[n].setGain(scale(volume, 100, 255));
            } catch (Exception e) {}
        }
    }

    public final byte[] hexToBytes(String s) {
        byte[] data = new byte[s.length() >> 1];
        for (int n = 0; n < s.length(); n += 2) {
            char low;
            int lowValue;
            if ((low = s.charAt(n + 1)) >= '0' && low <= '9') {
                lowValue = low - 48;
            } else {
                lowValue = low - 65 + 10;
            }
            char high;
            int value;
            if ((high = s.charAt(n)) >= '0' && high <= '9') {
                value = lowValue + (high - 48) * 16;
            } else {
                value = lowValue + (high - 65 + 10) * 16;
            }
            data[n >> 1] = (byte) value;
        }
        return data;
    }

    public final void playSound(int playingSound, int loopCount) {
        this.loopCount = loopCount;
        stopSound();
        if (soundEnabled) {
            try {
                sounds[playingSound].setGain(scale(volume, 100, 255));
                sounds[playingSound].play(loopCount == 0 ? 99 : loopCount);
            } catch (Exception e) {}
            // playingSound is recorded only while sound is enabled, and -1 means nothing is
            // playing.
            this.playingSound = playingSound;
        }
    }

    public final void stopSound() {
        if (playingSound != -1) {
            try {
                sounds[playingSound].stop();
            } catch (Exception e) {}
            playingSound = -1;
        }
    }

    public final void vibrate(int duration) {
        if (vibrationEnabled) {
            try {
                DeviceControl.startVibra(32, duration);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    public final void setSoftKeys(int rightSoftKey, int leftSoftKey) {
        if (this.rightSoftKey != rightSoftKey || this.leftSoftKey != leftSoftKey) {
            this.rightSoftKey = rightSoftKey;
            this.leftSoftKey = leftSoftKey;
            softKeysDirty = true;
        }
    }

    public final void drawSoftKeys() {
        if (!softKeysDirty) {
            return;
        }
        setTextArea(0, screenHeight, screenWidth, softKeyBarHeight);
        fillRect(0, boxLeft, boxTop, boxW, boxH);
        setFontStyle(1);
        // Temporarily extend the screen so the bar below it is not clipped
        screenHeight += softKeyBarHeight;
        try {
            if (state == 2 && dialogType == 1) {
                drawText(getText(cardTexts, menuY, 1), 1, 0, textColor, 4);
                drawText(" ", -1, 0, textColor, 5);
            } else {
                drawText(getText(textData, 0, leftSoftKey), 1, 0, textColor, 4);
                drawText(getText(textData, 0, rightSoftKey), -1, 0, textColor, 5);
            }
        } catch (Exception e) {}
        softKeysDirty = false;
        screenHeight -= softKeyBarHeight;
    }

    public final void resetHistory() {
        returnRightSoftKey = rightSoftKey;
        returnLeftSoftKey = leftSoftKey;
        historyIndex = 1;
        history[0][0] = -1;
    }

    public final void showScreen(int screen) {
        enterState(screen, 0);
    }

    public final void closeScreen() {
        leaveScreen(false);
    }

    public final void leaveScreen(boolean skipHistory) {
        if (!skipHistory) {
            history[historyIndex][0] = currentScreen;
            history[historyIndex][1] = menuSelection;
            if (++historyIndex >= history.length) {
                historyIndex -= history.length;
            }
        }
        resetKeys();
        titleTexts = null;
        pageTitles = null;
        setSoftKeys(0, 0);
        refresh();
    }

    public final void goBack() {
        if ((historyIndex -= 2) < 0) {
            historyIndex += history.length;
        }
        if (history[historyIndex][0] >= 0) {
            enterState(history[historyIndex][0], history[historyIndex][1]);
            return;
        }
        handleAction(5);
    }


	public final void drawMessage()
	{
		// A changed message restarts messageTimer.
		if (lastMessageType != messageType)
		{
			messageTimer = 0;
		}
		lastMessageType = messageType;

		int i = 0;
		String[] sa = null;
		boolean showVictimBox = false;
		boolean showPlayerBox = false;

		setFontStyle(7);

		switch (messageType)
		{
			case -1:
				break;
				
			case 0:
				// Box height i is one text line plus 6, or two lines plus 6. With fontHeight at
				// 12 that gives 18 or 30.
				i = fontHeight * 2 + 6;

				sa = new String[2];
				sa[0] = getText(textData, 54, messageType);
				sa[1] = "" + homeGoals + " - " + awayGoals;
				showPlayerBox = true;

				break;
				
			case 6:
				showPlayerBox = true;

				// fall through
			case 4:
			case 5:
				i = fontHeight + 6;

				sa = new String[1];
				sa[0] = getText(textData, 54, messageType);

				break;
				
			case 2:
			case 3:
				i = fontHeight + 6;

				sa = new String[1];
				sa[0] = getText(textData, 54, messageType);
				showPlayerBox = showVictimBox = true;
				
				break;

			case 1:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				String text = getText(textData, 54, messageType);
				
				if (screenWidth > textWidth(text))
				{
					i = fontHeight + 6;

					sa = new String[1];
					sa[0] = text;
					
					break;
				}

				// too wide for one line: wrap into two
				i = fontHeight * 2 + 6;
				sa = wrapText(text, screenWidth);

				break;

			default:
				i = fontHeight * 2 + 6;

				break;
		}
		
		if (messageType != -1)
		{
			setFontStyle(7);
			setTextArea(0, 0, screenWidth, screenHeight); // reset clip rect
			// draw shadowed frame
			fillRectArgb(-1996488705, 0, ((screenHeight - i) >> 1) - 1, screenWidth, 1);
			fillRectArgb(-1442840576, 0, (screenHeight - i) >> 1, screenWidth, i);
			fillRectArgb(-1996488705, 0, ((screenHeight + i) >> 1) + 1, screenWidth, 1);
			fillRect(0xFFFFFF, 0, (screenHeight - i) >> 1, screenWidth, 1);
			fillRect(0xFFFFFF, 0, (screenHeight + i) >> 1, screenWidth, 1);
			
			drawLines(sa, 0, 0, textColor, 24586);
			
			if (showPlayerBox)
			{
				drawPlayerBox(messagePlayer, screenWidth, i, false);
			}
			if (showVictimBox)
			{
				drawPlayerBox(foulVictim, 0, i, true);
			}
		}
	}
	
	public final void drawPlayerBox(Player p, int pw, int ph, boolean b)
	{
		if (p == null)
		{
			return;
		}
		setFontStyle(1);

		int bw = textWidth(p.name) + 6;
		int cardFrame = 0;

		// Card priority: three fouls or state -3, then two fouls, then injured.
		if (p.fouls == 3 || p.state == -3)
		{
			cardFrame = 12;
		}
		else if (p.fouls == 2)
		{
			cardFrame = 11;
		}
		else if (p.injured)
		{
			cardFrame = 10;
		}
		
		if (cardFrame > 0)
		{
			bw += frameWidth(frontFrames, cardFrame);
		}
		
		int tempWidth = bw;
		if (b)
		{
			tempWidth *= -1;
			pw = -bw;
		}
		
		setTextArea(0, 0, screenWidth, screenHeight); // reset clip rect
		// draw shadowed frame
		fillRectArgb(-1442840576, pw - tempWidth, ((screenHeight + ph) >> 1) + 4, bw, fontHeight);
		fillRect(0xFFFFFF, pw - tempWidth, ((screenHeight + ph) >> 1) + 4 - 1, bw, 1);
		fillRect(0xFFFFFF, pw - tempWidth, ((screenHeight + ph) >> 1) + 4 + fontHeight, bw, 1);
		setTextArea(pw - tempWidth, ((screenHeight + ph) >> 1) + 4, bw, fontHeight);
		
		int x = 0;
		if (b)
		{
			drawText(p.name, 2, 0, textColor, 24584);
			x = pw - tempWidth + 4 + textWidth(p.name);
		}
		else
		{
			drawText(p.name, -2, 0, textColor, 24585);
			x = pw - tempWidth + 2;
		}
		
		if (cardFrame > 0)
		{
			int y = ((screenHeight + ph) >> 1) + 4;

			drawFrame(backImage, x, y, cardFrame, frontFrames);
		}
	}
	
	public void handleAction(int action)
	{
	}

	public void enterState(int screen, int selection)
	{
	}

	/**
	 * Adds ownAmount to side and otherAmount to the other side, capping at 45 with no lower bound. includeKeeper
	 * true covers all 11 pieces; false skips index 10.
	 */
	public final void addCooldowns(int side, byte ownAmount, byte otherAmount, boolean includeKeeper)
	{
		int count = includeKeeper ? 11 : 10;
		
		for (int i = 0; i < count; i++)
		{
			entityGroups[side][i].cooldown += ownAmount;
			if (entityGroups[side][i].cooldown > 45)
			{
				entityGroups[side][i].cooldown = 45;
			}

			entityGroups[1 - side][i].cooldown += otherAmount;
			if (entityGroups[1 - side][i].cooldown > 45)
			{
				entityGroups[1 - side][i].cooldown = 45;
			}
		}
	}

	public final void clearCooldowns()
	{
		for (int i = 0; i < 11; i++)
		{
			entityGroups[0][i].cooldown = 0;
			entityGroups[1][i].cooldown = 0;
		}
	}

	public final void addEffect(int skillCode)
	{
		for (int i = 0; i < effects.length; i++)
		{
			if (effects[i] == null)
			{
				effects[i] = new int[5];
				effects[i][0] = screenWidth;
				effects[i][1] = 12;
				effects[i][4] = skillCode;

				break;
			}
		}
	}

	public final void updateEffects()
	{
		for (int i = 0; i < effects.length; i++)
		{
			if (effects[i] != null)
			{
				switch (effects[i][2])
				{
				case 0:
					effects[i][0] = screenWidth - scale(effects[i][3], 4, cardWidth + 2);
					effects[i][3]++;
					if (effects[i][3] > 4)
					{
						effects[i][3] = 0;
						effects[i][2]++;
					}
					
					break;

				case 1:
					effects[i][3]++;
					if (effects[i][3] > 10)
					{
						effects[i][3] = 0;
						effects[i][2]++;
					}
					
					break;
					
				case 2:
					effects[i] = null;
					
					break;
				}
			}
		}
		
		// collect effects:
		for (int i = 0; i < effects.length - 1; i++)
		{
			if (effects[i] == null)
			{
				effects[i] = effects[i + 1];
				effects[i + 1] = null;
			}
		}
	}

	public final String getSkillName(short skillCode)
	{
		return getText(cardTexts, skillCode, 0);
	}

	public final String getSkillHint(short skillCode)
	{
		return getText(cardTexts, skillCode, 2);
	}

	public final boolean tryUseSkill(int side, short skillType, boolean simulateOnly)
	{
		int p2 = side != userSide ? 1 : 0;
		boolean ok = false;
		Player partner = null;
		Player target = null;

		aimFromTarget = false;
		showAim = false;
		
		if (homeTeam[0].state == 4)
		{
			return false;
		}

		// Charges come from userSkills for userSide and from rivalSkills otherwise.
		// A count of zero or less refuses the skill.
		byte[] charges = side == userSide ? userSkills : rivalSkills;

		if (charges[skillType] <= 0)
		{
			return false;
		}

		boolean success = false;
		// true when the ball carrier belongs to side
		boolean ownBall = ball.carrier != null ? ball.carrier.side == side : false;

		switch (skillStats[skillType][4]) // skill category
		{
			case 0:
				if (matchPhase == 0 && cooldowns[side][0] == 0 && !passCardsBlocked)
				{
					if (ball.carrier != null ? ball.carrier.side == side : false)
					{
						partner = findTarget(ball.carrier, side, skillType);
						
						if (partner == null && side == userSide)
						{
							aimColorBase = 5;

							switch (skillType)
							{
								case 1:
								case 2:
									showAim = true;
									aimPointX = 150;
									aimPointY = entityGroups[side][0].mirrorY(367);
									aimPointZ = 0;
									
									break;
									
								case 3:
									showAim = true;
									aimPointX = ball.carrier.posX < 150 ? 225 : 75;
									aimPointY = ball.carrier.posY;
									aimPointZ = 0;
									
									break;

								case 4:
									partner = entityGroups[side][10];
									
									break;
							}
						}
						else if (ball.carrier != null && partner != null)
						{
							if (ball.carrier.distanceSquaredTo(partner) < 12100)
							{
								aimColorBase = 0;
							}
							else
							{
								aimColorBase = 5;
							}
						}
						
						ok = true;
					}

					if (skillType == 3 && partner == null && ball.carrier != null && ball.carrier.state == 9)
					{
						ok = false;
						showAim = false;
					}

					if (skillType == 2 &&
						(partner == null ||
						(partner != null && (Math.abs(150 - ball.carrier.posX) < 45 ||
						ball.carrier.mirrorY(ball.carrier.posY) < 275))))
					{
						ok = false;
						showAim = false;
						partner = null;
					}
					
					if (skillType == 4 && ball.carrier != null && ball.carrier.role == 3)
					{
						ok = false;
						showAim = false;
						partner = null;
					}
					
					if (side == userSide)
					{
						destEntity = partner;
					}
				}
				break;

			case 1:

				if (!shotCardsBlocked && (ball.carrier == null || (ball.carrier != null && ball.carrier.state != 7)) &&
					matchPhase == 0 && cooldowns[side][1] == 0 && (ball.carrier == null || (ball.carrier != null && ball.carrier.role != 3)))
				{
					int minCarrierY = -1; // -1 means no limit
					boolean needsOwnBall = false;

					ok = true;

					switch (skillType)
					{
						case 5:
							minCarrierY = 330;
							needsOwnBall = true;

							if (ball.approxDistance(150, entityGroups[side][0].mirrorY(440)) < 110)
							{
								aimColorBase = 0;
							}
							else
							{
								aimColorBase = 5;
							}
							
							break;
							
						case 6:
							minCarrierY = 110;
							needsOwnBall = true;

							if (ball.carrier != null)
							{
								int dist;
								int x = ball.carrier.posX - 150;
								int y = ball.carrier.mirrorY(ball.carrier.posY) - 440;
								int sin = Player.sin(Player.angleOf(y, x));
								if (sin == 0)
								{
									dist = Math.abs(x);
								}
								else
								{
									dist = Math.abs((y << 10) / sin);
								}

								if (ball.carrier.distanceToGoal() > 176 || dist < 110)
								{
									aimColorBase = 5;
								}
								else
								{
									aimColorBase = 0;
								}
							}
							else
							{
								aimColorBase = 0;
							}
							
							break;

						case 7:
							if (ball.mirrorY(ball.posY) < 427)
							{
								aimColorBase = 0;
							}
							else
							{
								aimColorBase = 5;
							}

							// fall through
							
						case 8:
							// Skill 7 has already set aimColorBase from the player's own mirrored y.
							// Skill 8 sets it below with the reversed test.
							target = findTarget(ball, side, skillType);
							minCarrierY = 330;

							if (side == userSide && target != null)
							{
								sourceEntity = target;
							}

							// Shifting height right by 8 drops 8 fraction bits. The whole part
							// must exceed 12, so 3328 passes and 3072 fails.
							if (ball.height >> 8 <= 12)
							{
								ok = false;
							}

							if (skillType != 7)
							{
								if (ball.mirrorY(ball.posY) > 427)
								{
									aimColorBase = 0;
								}
								else
								{
									aimColorBase = 5;
								}
							}

							aimFromTarget = true;
							
							break;
					}

					if (needsOwnBall && !ownBall)
					{
						ok = false;
					}

					if (minCarrierY >= 0 && ok)
					{
						if (ball.carrier != null)
						{
							// the opponent's side only acts within the distance limit
							if (p2 != 0 && ball.carrier.mirrorY(ball.carrier.posY) < minCarrierY)
							{
								ok = false;
							}
						}
						else
						{
							if (target == null)
							{
								ok = false;
							}
						}
					}
					
					if (ok && side == userSide)
					{
						showAim = true;
						aimPointX = 150;
						aimPointY = entityGroups[side][0].mirrorY(440);
						aimPointZ = 0;
						
						if (skillType == 5)
						{
							if (entityGroups[1 - side][10].posX > 150)
							{
								aimPointX -= 15;
							}
							else
							{
								aimPointX += 15;
							}
						}
					}
				}
				
				break;
				
			case 2:
				
				int teammates = 1;

				for (int x = 0; x < 11 && teammates != 0; x++)
				{
					for (int y = 0; y < 2 && teammates != 0; y++)
					{
						switch (entityGroups[y][x].state)
						{
							case -7:
							case -6:
							case 4:
							case 6:
							case 7:
							case 8:
							case 9:
							case 10:
							case 11:
							case 13:
							case 15:
								teammates = 0; // any of the above states blocks these skills
								
								break;
						}
					}
				}

				if (teammates != 0 && matchPhase == 0 && cooldowns[side][2] == 0)
				{

					switch (skillType)
					{
					case 9:
												
						if (!(ball.carrier != null ? ball.carrier.side == side : false))
						{
							target = findTarget(ball, side, skillType);
							
							if (side == userSide)
							{
								destEntity = target;
							}
							
							if (target != null)
							{
								ok = true;
								aimColorBase = 0;
							}
						}
						
						break;

					case 10:
												
						if (!(ball.carrier != null ? ball.carrier.side == side : false))
						{
							target = findTarget(ball, side, skillType);
							if (side == userSide)
							{
								destEntity = target;
							}
							
							partner = ball.carrier;
							if (target != null)
							{
								ok = true;

								if (target.distanceSquaredTo(ball) < 289)
								{
									aimColorBase = 0;
								}
								else
								{
									aimColorBase = 5;
								}
							}
						}
						
						break;

					case 11:

						if (!(ball.carrier != null ? ball.carrier.side == side : false) &&
							matchPhase == 0)
						{
							target = findTarget(ball, side, skillType);
							if (side == userSide)
							{
								sourceEntity = target;
							}
							
							partner = ball;
							if (target != null)
							{
								ok = true;

								if (target.distanceSquaredTo(ball) < 729)
								{
									aimColorBase = 0;
								}
								else
								{
									aimColorBase = 5;
								}
							}
						}
						
						break;

					case 12:
						ok = (ball.carrier != null ? (ball.carrier.side == side) : false) &&
							ball.carrier.mirrorY(ball.carrier.posY) < 220;
						
						break;
					}
				}
				
				break;
		}

		if (ok)
		{
			if (showAim)
			{
				aimPointX <<= 8;
				aimPointY <<= 8;
				aimPointZ <<= 8;
			}

			success = true;

			// With simulateOnly the checks above still change aimColorBase, aimFromTarget, sourceEntity,
			// destEntity, the aim values and the target cache. Only the round timer, cooldown,
			// effect and the action itself are skipped.
			if (!simulateOnly)
			{
				// ticksSinceUserSkill is reset only for userSide, and the effect is added only
				// for the other side.
				if (side == userSide)
				{
					ticksSinceUserSkill = 0;
				}
				
				cooldownMax[side][skillStats[skillType][4]] = cooldowns[side][skillStats[skillType][4]] = (skillStats[skillType][7] & 0xFF) << 1;
				
				if (side != userSide)
				{
					addEffect(skillType);
				}

				if ((skillStats[skillType][6] & 1) != 0) // performed by the ball carrier
				{
					success = ball.carrier.performAction(skillType, partner);
				}
				else if ((skillStats[skillType][6] & 2) != 0 && target != null) // performed by the target
				{
					success = target.performAction(skillType, partner);
				}
			}
		}
		else
		{
			cachedTargets[skillType] = null;
		}

		return success;
	}

	public final Player findTarget(Player from, int actingSide, int skillType)
	{
		int originX = 0;
		int originY = 0;
		int minCenterDist = 0;
		int minDist = 0;
		int maxDist = 0;
		int direction = 0;
		int side = -1;
		int pickMode = 1;
		Player best = null;
		boolean rangeLimited = actingSide != userSide;

		// While targetCached is set, the cached piece is returned without a new search, even when
		// it is null.
		if (actingSide == userSide && targetCached[skillType])
		{
			return cachedTargets[skillType];
		}

		switch (skillType)
		{
			case 0:
				originX = from.posX;
				originY = from.posY;
				minDist = 27;
				maxDist = 55;
				side = actingSide;
				pickMode = 2;
				
				break;
				
			case 1:
				originX = from.posX;
				originY = from.posY;
				minDist = 55;
				maxDist = 110;
				side = actingSide;
				direction = 1;
				pickMode = 8;
				
				break;
				
			case 2:
				originX = 150;
				originY = from.mirrorY(440);
				minDist = 0;
				if (from.state == 9)
				{
					maxDist = 300;
					pickMode = 8;
				}
				else
				{
					maxDist = 165;
					pickMode = 2;
				}
				side = actingSide;
				rangeLimited = true;
				
				break;
				
			case 3:
				originX = from.posX;
				originY = from.posY;
				minDist = 37;
				maxDist = 187;
				minCenterDist = 38;
				direction = 1;
				side = actingSide;
				pickMode = 8;
				
				break;
				
			case 4:
				originX = from.posX;
				originY = from.posY;
				minDist = 27;
				maxDist = 110;
				direction = -1;
				side = actingSide;
				if (from.state == 9)
				{
					pickMode = 4;
				}
				else
				{
					pickMode = 2;
				}
				
				break;
				
			case 7:
			case 8:
				originX = from.posX;
				originY = from.posY;
				minDist = 0;
				maxDist = 55;
				side = actingSide;
				pickMode = 2;
				
				break;
				
			case 9:
				originX = from.posX;
				originY = from.posY;
				minDist = 0;
				maxDist = 110;
				direction = -1;
				side = actingSide;
				pickMode = 2;
				
				break;
				
			case 10:
				originX = from.posX;
				originY = from.posY;
				minDist = 0;
				maxDist = 27;
				side = actingSide;
				pickMode = 2;
				
				break;
				
			case 11:
				originX = from.posX;
				originY = from.posY;
				minDist = 0;
				maxDist = 55;
				side = actingSide;
				pickMode = 2;
				
				break;
		}

		// Only the side other than userSide is held to the skill range, except skill 2, which
		// always is. The userSide side gets a cap of 112640.
		if (!rangeLimited)
		{
			maxDist = 112640;
		}

		// start value for the best match, depending on how matches are compared
		int bestValue = 0;
		switch (pickMode)
		{
			case 2:
				bestValue = 3520;
				
				break;
				
			case 4:
				bestValue = -1;
				
				break;
				
			case 8:
				bestValue = -1;
				
				break;
				
			case 16:
				bestValue = 3520;
				
				break;
		}

		for (int team = 0; team < 2; team++)
		{
			if (side == -1 || side == team)
			{
				for (int index = 0; index < 10; index++)
				{
					Player candidate = entityGroups[team][index];
					// for category 0 skills, pieces already chosen by skills 0-4 are skipped
					boolean free = !(skillStats[skillType][4] == 0 &&
						(candidate == cachedTargets[0] || candidate == cachedTargets[1] ||
						candidate == cachedTargets[2] || candidate == cachedTargets[3] ||
						candidate == cachedTargets[4]));

					if (free && from != candidate && candidate.state != -3)
					{
						Player match = null;
						int dist;
						int dx = candidate.posX - originX;
						int dy = candidate.posY - originY;
						int sin = Player.sin(Player.angleOf(dy, dx));
						if (sin == 0)
						{
							dist = Math.abs(dx);
						}
						else
						{
							dist = Math.abs((dy << 10) / sin);
						}

						// Forward offset in mirrored y. Direction 1 keeps candidates with forward
						// >= 0, -1 keeps forward <= 0, and 0 keeps any. When from is the player,
						// piece 0 of side actingSide does the mirroring.
						int forward = from == null ? 0
							: from != ball ? from.mirrorY(candidate.posY) - from.mirrorY(originY)
							: entityGroups[actingSide][0].mirrorY(candidate.posY) - entityGroups[actingSide][0].mirrorY(originY);

						if (dist >= minDist && dist <= maxDist && Math.abs(150 - candidate.posX) >= minCenterDist)
						{
							switch (direction)
							{
								case -1:
									if (forward <= 0)
									{
										match = candidate;
									}
									
									break;
									
								case 0:
									match = candidate;
									
									break;
									
								case 1:
									if (forward >= 0)
									{
										match = candidate;
									}
									
									break;
							}
						}

						if (match != null)
						{
							switch (pickMode)
							{
								case 1:
									return match;
									
								case 2:
									if (dist < bestValue)
									{
										best = match;
										bestValue = dist;
									}
									
									break;
									
								case 4:
									if (dist > bestValue)
									{
										best = match;
										bestValue = dist;
									}
									
									break;
									
								case 8:
									if (candidate.mirrorY(candidate.posY) > bestValue)
									{
										best = match;
										bestValue = candidate.mirrorY(candidate.posY);
									}
									
									break;
									
								case 16:
									if (candidate.mirrorY(candidate.posY) < bestValue)
									{
										best = match;
										bestValue = candidate.mirrorY(candidate.posY);
									}
									
									break;
							}
						}
					}
				}
			}
		}

		if (skillType == 2 && best != null && rangeLimited)
		{
			int dist;
			int dx = best.posX - from.posX;
			int dy = best.posY - from.posY;
			int sin = Player.sin(Player.angleOf(dy, dx));
			if (sin == 0)
			{
				dist = Math.abs(dx);
			}
			else
			{
				dist = Math.abs((dy << 10) / sin);
			}

			if (dist > 150)
			{
				best = null;
			}
		}

		// Only userSide stores its result; the other side searches on every call.
		if (actingSide == userSide)
		{
			cachedTargets[skillType] = best;
			targetCached[skillType] = true;
		}

		return best;
	}



   public final void processScript() {
      if (this.matchEnded == 0 && !this.tipsDone && this.curtainStep <= 0) {
         // Precedence makes this (screenHeight - dialogHeight) >> 1. A height of 208 gives dialogHeight
         // 104 and dialogY 52.
         this.dialogHeight = this.screenHeight >> 1;
         this.dialogY = this.screenHeight - this.dialogHeight >> 1;
         int index = 0;

         // first script entry that has not run yet
         while(index < this.tipScript.length && this.tipScript[index][0] != 0) {
            ++index;
         }

         if (index < this.tipScript.length) {
            boolean doAction = false;
            // Integer division runs left to right, and periodTicks must be nonzero.
            int clockMinute = matchClock * this.periodSeconds / this.periodTicks / 60;
            // lastTipTime holds the value of clockMinute when the last entry fired, so the threshold
            // counts progress since that entry.
            boolean baseTrigger = this.tipScript[index][1] <= clockMinute - this.lastTipTime;
            boolean unlockSkills = false;
            switch(this.tipScript[index][2]) {
            case 75:
               if (this.tutorialEnabled) {
                  this.tipScript[index][0] = 1;
               } else {
                  // tipTicks rises once per call that passes the outer test, so this fires on
                  // the 41st such call unless the frame reaches its target first.
                  if (this.tipTicks == 40 || homeTeam[9].atTarget) {
                     doAction = true;
                     this.lastMessageType = -1;
                     messageType = -1;
                     this.pitchDirty = true;
                     this.waitForRepaint();
                  }
               }
               break;
            case 76:
            case 77:
            case 78:
            case 80:
               doAction = baseTrigger;
               break;
            case 79:
               this.cooldowns[this.userSide][0] = 0;
               unlockSkills = doAction = baseTrigger && this.tryUseSkill(this.userSide, (short)0, true);
               if (!doAction) {
                  this.cooldowns[this.userSide][0] = this.cooldownMax[this.userSide][0];
               }
               break;
            case 81:
               doAction = baseTrigger;
               unlockSkills = baseTrigger;
               break;
            case 82:
               if (baseTrigger && messageType == 1) {
                  doAction = true;
                  unlockSkills = true;
               }
            }

            if (doAction) {
               this.lastTipTime = clockMinute;
               this.tipScript[index][0] = 1;
               if (this.tipScript[index][2] == 75) {
                  this.showDialog(this.getTextGroup(this.textData, this.tipScript[index][2]), 7, 6);
                  this.waitForDialog();
                  this.messageTimer = 0;
                  this.tipsDone = !this.dialogConfirmed;
                  unlockSkills = !this.dialogConfirmed;
               } else if (this.tipScript[index][2] == 79) {
                  this.showDialog(this.getTextGroup(this.textData, this.tipScript[index][2]), 0, 32);
                  this.keyOneConfirms = true;
                  this.waitForDialog();
                  this.keyOneConfirms = false;
                  this.resetHistory();
                  this.skillTab = 0;
                  this.showScreen(14);
               } else {
                  this.showCancelDialog(this.getTextGroup(this.textData, this.tipScript[index][2]));
                  this.waitForDialog();
               }

               this.hudDirty = true;
               this.showIcon(3, false);
               if (unlockSkills) {
                  for(int j = 0; j < 3; ++j) {
                     this.cooldowns[this.userSide][j] = 0;
                  }

                  // skillTabsLocked stays only when skillsLocked is set and the kind is not 75, 81 or
                  // 82.
                  if (!this.skillsLocked || this.tipScript[index][2] == 75 || this.tipScript[index][2] == 81 || this.tipScript[index][2] == 82) {
                     this.skillTabsLocked = false;
                  }

                  this.skillsLocked = false;
               }
            }
         }

         ++this.tipTicks;
         this.refresh();
      }
   }

   public final void restoreCharges() {
      // rivalSkills is as long as userSkills.
      for(int i = 0; i < userSkills.length; ++i) {
         this.rivalSkills[i] = this.userSkills[i];
      }

   }
   public final void chooseAttacks() {
      if (!inShootout && !this.aimingShot && !this.aimLocked && !matchOver && !matchLost) {
         this.aiHadBall = false;
         this.userHadBall = false;
         this.aiLeading = false;
         this.aiTrailing = false;
         this.aiTeam = entityGroups[1 - this.userSide];
         this.aiSide = 1 - this.userSide;
         if (this.userSide == 0) {
            if (this.homeGoals > this.awayGoals) {
               this.aiTrailing = true;
            }

            if (this.awayGoals > this.homeGoals) {
               this.aiLeading = true;
            }
         } else {
            if (this.homeGoals > this.awayGoals) {
               this.aiLeading = true;
            }

            if (this.awayGoals > this.homeGoals) {
               this.aiTrailing = true;
            }
         }

         ++this.ticksSinceUserSkill;
         this.aiStrength = this.ticksSinceUserSkill / 45;
         if (this.aiStrength < 0) {
            this.aiStrength = 0;
         }

         if (this.aiStrength > 2) {
            this.aiStrength = 2;
         }

         if (this.aiSide == 0) {
            this.aiStrength += this.awayGoals - this.homeGoals;
         } else {
            this.aiStrength += this.homeGoals - this.awayGoals;
         }

         // The level starts as ticksSinceUserSkill / 45 clamped to 0..2 (100 ticks gives 2). Score
         // difference and the pursue difference are then added, and the result is clamped again.
         this.aiStrength += (bracket.pair[1 - this.userSide].averageWeight() - bracket.pair[this.userSide].averageWeight()) / 10;
         if (this.aiStrength < 0) {
            this.aiStrength = 0;
         }

         if (this.aiStrength > 2) {
            this.aiStrength = 2;
         }

         int quickCd = 0;
         int normalCd = 0;
         int validCd = 0;
         quickCd = 26 >> this.aiStrength;
         normalCd = 26 >> this.aiStrength;
         validCd = 130 >> this.aiStrength;
         if (this.lastHolder != null) {
            if (this.lastHolder.teammates == this.aiTeam) {
               this.aiHadBall = true;
            } else {
               this.userHadBall = true;
            }
         }

         // The value is scaled by 256/440. For example, 440 gives 256, which is 8 in ballEighth
         // and 4 before clamping, so strength becomes 3.
         this.aiBallZone = this.aiTeam[0].mirrorY(ball.posY) << 8;
         this.aiBallZone /= 440;
         int ballEighth = this.aiBallZone >> 5;

         this.aiBallZone >>= 6;
         if (this.aiBallZone < 0) {
            this.aiBallZone = 0;
         } else if (this.aiBallZone > 3) {
            this.aiBallZone = 3;
         }

         this.aiUrgency = this.matchTicks * 50 / this.periodTicks;
         if (this.aiTrailing) {
            this.aiUrgency <<= 1;
         }

         if (this.aiLeading) {
            this.aiUrgency >>= 1;
         }

         if (this.aiUrgency > 75) {
            validCd >>= 2;
         }

         if (this.aiBallZone == 3) {
            validCd >>= 1;
         }

         if (this.aiTrailing) {
            if (this.aiBallZone == 3) {
               validCd >>= 1;
            }

            normalCd >>= 1;
         }

         boolean found = false;
         int tries = 0;
         short attackId = 0;
         int pct = 0;

         // up to five tries to pick and start an action for the opponent
         while(!found && tries < 5 && (ball.carrier != null || ball.carrier != entityGroups[this.aiSide][10])) {
            if (this.userHadBall) {
               if (this.matchTicks % quickCd == 0) {
                  int idx = Math.abs(sharedRandom.nextInt()) % 4;
                  attackId = (short)(9 + idx);
                  pct = aiThresholds[this.aiStrength][this.aiBallZone][idx];
               }
            } else if (this.aiHadBall) {
               if (this.matchTicks % normalCd == 0 || ball.carrier != null && ball.carrier.nearestEnemy != null && ball.carrier.nearestEnemy.state == 5) {
                  int idx = Math.abs(sharedRandom.nextInt()) % 5;
                  attackId = (short) idx;
                  pct = aiChances[this.aiStrength][this.aiBallZone][idx];
                  if (ball.carrier != null && ball.carrier.state == 1 && (ball.carrier.nearestEnemy.state == 5 || ball.carrier.nearestEnemy.state == 20)) {
                     pct *= this.aiStrength + 1 << 1;
                  }
               }

               if (this.matchTicks % validCd == 0 || this.aiBallZone == 3) {
                  int idx = Math.abs(sharedRandom.nextInt()) % 5;
                  attackId = (short)(5 + idx);
                  pct = aiWeights[this.aiStrength][this.aiBallZone][idx];
                  if (ballEighth >= 7) {
                     pct *= this.aiStrength + 1 << 1;
                  }
               }
            }

            if (Math.abs(sharedRandom.nextInt() % 100) < pct) {
               if (this.tryUseSkill(this.aiSide, attackId, false)) {
                  found = true;
               } else {
                  ++tries;
               }
            } else {
               ++tries;
            }
         }

      }
   }
   public final void applyTactic(int side, int tactic) {
      switch(tactic) {
      case 0:
         spreadChoice = 1;
         strengthBonus[side] = 0;
         roundBonus[side] = 0;
         paceBonus[side] = 0;
         roundMoves[side] = 0;
         break;
      case 1:
         spreadChoice = 1;
         strengthBonus[side] = 500;
         roundBonus[side] = 0;
         paceBonus[side] = 0;
         roundMoves[side] = 0;
         break;
      case 2:
         spreadChoice = 1;
         strengthBonus[side] = 0;
         roundBonus[side] = -200;
         paceBonus[side] = -100;
         roundMoves[side] = 0;
         break;
      case 3:
         spreadChoice = 1;
         strengthBonus[side] = 100;
         roundBonus[side] = -300;
         paceBonus[side] = 200;
         roundMoves[side] = 0;
         break;
      case 4:
         spreadChoice = 1;
         strengthBonus[side] = 100;
         roundBonus[side] = 0;
         paceBonus[side] = 500;
         roundMoves[side] = 0;
      }

   }

   public final void startShootout() {
      matchPhase = 1;
      this.shootoutKick = 0;
      this.homeKicksLeft = 5;
      this.awayKicksLeft = 5;
      if (randomInt(256) >= 128) {
         kickingTeam = homeTeam;
         topAttackingSide = 0;
      } else {
         kickingTeam = awayTeam;
         topAttackingSide = 1;
      }

      this.kickResults = new byte[10];

      for(int i = 0; i < 10; ++i) {
         this.kickResults[i] = -1;
      }

      ball.place(150, 73);
      resetPlay(10);
      this.homeKeeper.state = 10;
      this.awayKeeper.state = 10;
      this.homeKeeper.frame = this.awayKeeper.frame = 0;
      inShootout = true;
      aimTolerance = 5;
      // aimTolerance starts at 5. Integer halving gives 2 and doubling gives 10, and the direction
      // flips depending on whether the tracked side owns the current slot's piece.
      if (this.bracket.tracked == this.bracket.pair[kickingTeam[kickerIndex].side]) {
         if (this.cupLevel == 0) {
            aimTolerance /= 2;
         } else if (this.cupLevel == 2) {
            aimTolerance *= 2;
         }
      } else if (this.cupLevel == 0) {
         aimTolerance *= 2;
      } else if (this.cupLevel == 2) {
         aimTolerance /= 2;
      }

   }

   public final void nextShootoutKick() {
      // A turn is played only while neither side leads by more than the other side's remaining
      // turns. For example, homeGoals 3, awayGoals 0 and awayKicksLeft 2 gives 3 > 0 + 2, so the
      // shootout ends at once.
      if (this.homeGoals <= this.awayGoals + this.awayKicksLeft && this.awayGoals <= this.homeGoals + this.homeKicksLeft) {
         this.curtainStep = 6;
         this.curtainActive = true;
         ++this.shootoutKick;
         kickerIndex = this.shootoutKick >> 1;
         kickerIndex %= 10;
         ball.place(150, 73);
         resetPlay(10);
         this.homeKeeper.state = 10;
         this.awayKeeper.state = 10;
         this.homeKeeper.frame = this.awayKeeper.frame = 0;
         matchPhase = 1;
         if (topAttackingSide == 0) {
            // With kicksPerSide 5, left turns mark indices 0 to 4 as homeKicksLeft falls from 5 to 1. A
            // slot already set to something other than -1 keeps its value.
            if (this.kickResults[this.kicksPerSide - this.homeKicksLeft] == -1) {
               this.kickResults[this.kicksPerSide - this.homeKicksLeft] = 0;
            }

            --this.homeKicksLeft;
            kickingTeam = awayTeam;
            topAttackingSide = 1;
         } else {
            // With kicksPerSide 5, right turns mark indices 5 to 9 as awayKicksLeft falls from 5 to 1.
            if (this.kickResults[(this.kicksPerSide << 1) - this.awayKicksLeft] == -1) {
               this.kickResults[(this.kicksPerSide << 1) - this.awayKicksLeft] = 0;
            }

            --this.awayKicksLeft;
            kickingTeam = homeTeam;
            topAttackingSide = 0;
         }

         if (this.homeGoals <= this.awayGoals + this.awayKicksLeft && this.awayGoals <= this.homeGoals + this.homeKicksLeft) {
            // both sides used up their turns while level: continue one by one
            if (this.homeKicksLeft == 0 && this.awayKicksLeft == 0) {
               // Both ranges can reach 0 here only when the counts are level. With kicksPerSide 1
               // the next left turn uses index 1 - 1 = 0 and the right uses 2 - 1 = 1, which fits
               // the two-entry array.
               this.homeKicksLeft = this.awayKicksLeft = 1;
               this.kicksPerSide = 1;
               this.kickResults = new byte[2];
               this.kickResults[1] = this.kickResults[0] = -1;
            }

            inShootout = true;
            aimTolerance = 5;
            if (this.bracket.tracked == this.bracket.pair[kickingTeam[kickerIndex].side]) {
               if (this.cupLevel == 0) {
                  aimTolerance /= 2;
               } else if (this.cupLevel == 2) {
                  aimTolerance *= 2;
               }
            } else if (this.cupLevel == 0) {
               aimTolerance *= 2;
            } else if (this.cupLevel == 2) {
               aimTolerance /= 2;
            }

         } else {
            this.finishShootout(false);
         }
      } else {
         this.finishShootout(false);
      }
   }



    public final void initGameData() {
        moreGamesMode = game.getAppProperty("MoreGames_Impl");
        if (moreGamesMode == null) {
            moreGamesMode = "off";
        } else {
            moreGamesMode = moreGamesMode.toLowerCase();
            if (!moreGamesMode.equals("static") && !moreGamesMode.equals("wap") && !moreGamesMode.equals("wapstatic")) {
                moreGamesMode = "off";
            } else {
                moreGamesUrl = game.getAppProperty("MoreGames_WAP_URI");
                if (moreGamesMode.equals("wap") && (!wapAllowed || moreGamesUrl == null || moreGamesUrl.trim().equals(""))) {
                    moreGamesMode = "off";
                }
                if (moreGamesMode.equals("wapstatic") && (!wapAllowed || moreGamesUrl == null || moreGamesUrl.trim().equals(""))) {
                    moreGamesMode = "static";
                }
            }
        }
        advanceLoading();
        loadSettings();
        advanceLoading();
        loadSounds(new String[]{"024A3A59B58D51BDB9940400A51C612A2302703044984A88C09C0B112612A2302702A826D2302A42642144984A88C09C0C112612A2302702C44984A88C09C0AA09B48C0C10850D24B308A0B408C0B30C24AB0890B24AB09A0AC09C0AB0C00D24B308A0B408C0B30C24C30C112612A22C2A44984A88B0B20AA0894000",
                "024A3A59B58D51BDB994040017284E05605A06206A0720A23027026800",
                "024A3A59B58D51BDB99404001128712A264270230270268000",
                "024A3A59B58D51BDB9940400191E4604604605A05A05A0620620620A228000",
                "024A3A59B58D51BDB99404001B1EA23023023049881881881681681681160000",
                "024A3A59B58D51BDB99404000724A22000", "024A3A59B58D51BDB99404000724A22000",
                "024A3A59B58D51BDB99404000724A22000", "024A3A59B58D51BDB99404000F24A2D449AA28B40000",
                "024A3A59B58D51BDB9940400091C620558410000"});
        advanceLoading();
        advanceLoading();
    }

    public final void updatePhase() {
        switch (appPhase) {
            case 0:
                appPhase = 60;
                return;
            case 10:
                {
                    setSoftKeys(0, 0);
                    splashDone = true;
                    resetKeys();
                    requestScreen(1);
                    startLoading(5);
                    // The tournament is built only once per run. loadProgress must come after
                    // newTournament because it writes straight into the bracket's entrants and
                    // bracket.tracked.
                    if (!tournamentBuilt) {
                        tournamentBuilt = true;
                        newTournament();
                        loadProgress();
                    }
                    advanceLoading();
                    advanceLoading();
                    if (backFrames == null) {
                        backFrames = loadResource(4);
                    }
                    if (backImage == null) {
                        backImage = loadImage(1);
                    }
                    advanceLoading();
                    if (frontFrames == null) {
                        frontFrames = loadResource(5);
                    }
                    if (frontImage == null) {
                        frontImage = loadImage(2);
                    }
                    advanceLoading();
                    splashDone = false;
                    scrollBarWidth = frameWidth(backFrames, 3);
                    itemFrameHeight = frameHeight(backFrames, 7);
                    sideImageWidth = frameWidth(backFrames, 36);
                    sideImageHeight = frameHeight(backFrames, 36);
                    cardWidth = 28;
                    cardHeight = 36;
                    advanceLoading();
                    appPhase = 11;
                    return;
                }
            case 11:
                setSoftKeys(0, 0);
                if (playingSound != 0) {
                    playSound(0, 0);
                }
                resetHistory();
                showScreen(0);
                appPhase = 12;
                return;
            case 12:
                setSoftKeys(0, 0);
                backgroundColor = 0;
                requestScreen(0);
                appPhase = 20;
                return;
            case 20:
                if (tutorialEnabled) {
                    tipsDone = false;
                }
                startMatch();
                setSoftKeys(26, 32);
                matchEnded = 0;
                tipTicks = 0;
                lastTipTime = 0;
                // Only the first element of each replay row is cleared. tipScript must already
                // be allocated with non-empty rows.
                for (int i = 0; i < tipScript.length; i++) {
                    tipScript[i][0] = 0;
                }
                appPhase++;
                return;
            case 21:
                {
                    // A non-zero i means the restart prompt is offered. In matchPhase 0 that
                    // happens only when homeTeam[0] is in state 4 and no restart is pending.
                    // Type 7 always schedules a restart, and every other type schedules one
                    // without the prompt.
                    int i = 0;
                    for (int j = 0; j < cachedTargets.length; j++) {
                        cachedTargets[j] = null;
                        targetCached[j] = false;
                    }
                    skillMenuBlocked = false;
                    switch (matchPhase) {
                        case 0:
                            if (homeTeam[0].state == 4 && !curtainActive) {
                                i = curtainStep == -1 ? 1 : 0;
                                skillMenuBlocked = true;
                            }
                            break;
                        case 7:
                            i = curtainStep == -1 ? 1 : 0;
                            skillMenuBlocked = true;
                            break;
                        default:
                            i = 0;
                            skillMenuBlocked = true;
                            break;
                    }
                    if (i != 0) {
                        setSoftKeys(0, 35);
                    } else if (!aimLocked && !aimingShot) {
                        if (messageTimer == 0 && !skillMenuBlocked) {
                            setSoftKeys(26, skillsLocked ? 0 : 32);
                        } else {
                            setSoftKeys(0, 0);
                        }
                    } else if (aimingShot) {
                        setSoftKeys(26, kickingTeam == entityGroups[userSide] ? 36 : 37);
                    } else {
                        setSoftKeys(26, 0);
                    }
                    if (action < 0 && prevAction == 0 && i == 0 && messageTimer == 0) {
                        resetHistory();
                        showScreen(13);
                        return;
                    }
                    if (aimLocked && action > 0) {
                        prevAction = 0;
                        action = 0;
                    }
                    if (action > 0 && prevAction == 0) {
                        if (i != 0) {
                            curtainStep = 6;
                            difficultyLevel = 60;
                            curtainActive = true;
                        } else if (aimingShot) {
                            if (Math.abs(keeperAimX - kickAimX) > aimTolerance) {
                                addCooldowns(0, (byte) 30, (byte) 30, true);
                            }
                            kickingTeam[kickerIndex].state = 11;
                            kickingTeam[kickerIndex].timer = 0;
                            homeKeeper.timer = 0;
                            awayKeeper.timer = 0;
                            aimingShot = false;
                            aimLocked = false;
                            showAim = false;
                        } else if (messageTimer == 0 && !skillMenuBlocked && !skillsLocked) {
                            resetHistory();
                            skillTab = 0;
                            showScreen(14);
                            return;
                        }
                    }
                    // Game keys 1, 2 and 3 open menu 14 at pages 0, 1 and 2; pages 1 and 2 are
                    // blocked by skillTabsLocked. Key 8 toggles the radar.
                    if (prevKeyNumber == 0 && !skillMenuBlocked && !skillsLocked) {
                        if (keyNumber == 1) {
                            resetHistory();
                            skillTab = 0;
                            showScreen(14);
                            return;
                        }
                        if (!skillTabsLocked) {
                            if (keyNumber == 2) {
                                resetHistory();
                                skillTab = 1;
                                showScreen(14);
                                return;
                            }
                            if (keyNumber == 3) {
                                resetHistory();
                                skillTab = 2;
                                showScreen(14);
                                return;
                            }
                        }
                        if (keyNumber == 8) {
                            showAllNames = !showAllNames;
                        }
                    }
                    try {
                        updateMatch();
                    } catch (Exception e) {}
                    // The match stays in phase 21 until matchEnded is set or updateReferee reports
                    // true.
                    if (matchEnded == 0 && !updateReferee()) {
                        return;
                    }
                    endMatch();
                    setSoftKeys(0, 0);
                    resetHistory();
                    showScreen(15);
                    appPhase = 12;
                    return;
                }
            // Case 35 deliberately falls through into 36. The countdown of 4 means done
            // is set on the fifth call overall: this call leaves it at 3, and three more calls
            // bring it to 0.
            case 35:
                prepareExit();
                exitCountdown = 4;
                appPhase++;
            case 36:
                if (exitCountdown != 0) {
                    exitCountdown--;
                    return;
                }
                done = true;
                break;
            case 40:
                screenHeight -= softKeyBarHeight;
                backdropDirty = true;
                showDialog(new String[]{getText(textData, 55, 0), " ",
                        "< " + getTextGroup(textData, 13)[volumeLevel] + " >"}, 7, 6);
                dialogType = 2;
                waitForDialog();
                soundEnabled = dialogConfirmed;
                volume = (new int[]{30, 60, 100})[volumeLevel];
                backgroundColor = 0;
                requestScreen(0);
                playSound(0, 0);
                pauseEnabled = true;
                appPhase = 10;
                return;
            case 60:
                if (playerName.length() == 0) {
                    playerName = getText(textData, 51, 0);
                }
                softKeysDirty = true;
                appPhase = 40;
                return;
            default:
                break;
        }
    }

    public final void refreshPhase() {
        switch (appPhase) {
            case 41:
                backdropDirty = true;
                break;
            default:
                break;
        }
    }

    public final void paintState() {
        if (state == 4) {
            fillRect(0, 0, 0, screenWidth, screenHeight);
            setTextArea(0, 0, screenWidth, screenHeight);
            setFontStyle(1);
            drawLines(getTextGroup(textData, 48), 0, 0, textColor, 10);
            softKeysDirty = true;
            drawSoftKeys();
            return;
        }
        if (splashImage != null) {
            drawImageCentered(splashImage);
            splashImage = null;
            System.gc();
        }
        if (backdropDirty) {
            backdropDirty = false;
            if (overlayImage != null) {
                drawImage(overlayImage, 0, 0);
            } else {
                fillRect(2245717, 0, 0, screenWidth, screenHeight);
            }
        }
        if (appPhase == 36) {
            fillRectArgb(1140850688, 0, 0, screenWidth, screenHeight);
        }
        redrawIfNeeded();
        if (!menuHidden) {
            paintMenu();
        }
        drawPopups();
        drawSoftKeys();
    }

    public final void paintScreen() {
        switch (requestedScreen) {
            case 0:
                fillRect(backgroundColor, 0, 0, screenWidth, screenHeight);
                return;
            case 1:
                drawLoadingPanel();
                return;
            case 2:
                {
                    if (loadDone != loadTotal) {
                        drawLoadingPanel();
                    }
                    if (clearLoadingScreen) {
                        fillRect(0, 0, 0, screenWidth, screenHeight);
                        softKeysDirty = true;
                        drawSoftKeys();
                        clearLoadingScreen = false;
                        pauseRequested = false;
                    }
                    // loadBarX, loadBarY and loadBarWidth come from the last drawLoadingPanel call. Once
                    // progress equals the total, the panel is skipped and those values are reused.
                    int filled = scale(loadDone, loadTotal, loadBarWidth - 2);
                    fillRect(8421504, loadBarX, loadBarY, loadBarWidth, 5);
                    if (filled > 0) {
                        fillRect(16776960, loadBarX + 1, loadBarY + 1, filled, 3);
                    }
                    if (textData != null && getTextGroup(textData, 46) != null) {
                        setTextArea(0, loadBarY, screenWidth, 1);
                        drawText(getText(textData, 46, 0), 0, -fontHeight - 2, textColor, 2);
                        return;
                    }
                    break;
                }
            case 3:
                fullRedraw = true;
                paintMenu();
                break;
            default:
                break;
        }
    }

    public final void drawLoadingPanel() {
        setFontStyle(1);
        // Shift binds looser than minus, so these expressions centre rather than shift. On a
        // 240-pixel-wide screen loadBarWidth is 160 and loadBarX is (240 - 160) >> 1 = 40.
        loadBarWidth = screenWidth - screenWidth / 3;
        int textHeight = 5 + fontHeight + 12;
        setTextArea(0, screenHeight - textHeight >> 1, screenWidth, textHeight);
        if (splashDone) {
            boxTop = screenHeight - screenHeight / 6 - (boxH >> 1);
        }
        fillRectArgb(-1442840576, boxLeft, boxTop, boxW, boxH);
        fillRect(10596928, boxLeft, boxTop, boxW, 1);
        fillRect(10596928, boxLeft, boxTop + boxH - 1, boxW, 1);
        loadBarY = boxTop + (boxH - 5 >> 1);
        if (getTextGroup(textData, 46) != null) {
            drawText(getText(textData, 46, 0), 0, 6, textColor, 2);
            loadBarY = boxTop + fontHeight + 8;
        }
        loadBarX = screenWidth - loadBarWidth >> 1;
    }

    public final void loadSettings() {
        byte[] bs;
        if ((bs = storeRecord(null, "uefa07p")) == null) {
            saveSettings();
            return;
        }
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bs));
            // the first byte holds the sum of all following bytes
            byte checksum = 0;
            for (int i = 1; i < bs.length; i++) {
                checksum += bs[i];
            }
            if (checksum != stream.readByte()) {
                saveSettings();
                return;
            }
            soundEnabled = stream.readByte() != 0;
            tutorialEnabled = stream.readByte() != 0;
            volumeLevel = stream.readInt();
            volume = stream.readInt();
            vibrationEnabled = stream.readByte() != 0;
            recordId = stream.readByte();
            textMode = stream.readByte();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void saveSettings() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            output.writeByte(0);
            output.writeByte(soundEnabled ? 1 : 0);
            output.writeByte(tutorialEnabled ? 1 : 0);
            output.writeInt(volumeLevel);
            output.writeInt(volume);
            output.writeByte(vibrationEnabled ? 1 : 0);
            output.writeByte(recordId);
            output.writeByte(textMode);
            byte[] bs = stream.toByteArray();
            byte checksum = 0;
            for (int i = 1; i < bs.length; i++) {
                checksum += bs[i];
            }
            bs[0] = checksum;
            storeRecord(bs, "uefa07p");
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void startLoading(int steps) {
        clearLoadingScreen = false;
        this.loadTotal = steps;
        loadDone = 0;
        requestScreen(2);
    }

    public final void advanceLoading() {
        loadDone++;
        requestScreen(2);
    }

    public final void loadProgress() {
        byte[] bs;
        if ((bs = storeRecord(null, "uefa07")) == null) {
            saveProgress();
            return;
        }
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bs));
            // the first byte holds the sum of all following bytes
            byte checksum = 0;
            for (int i = 1; i < bs.length; i++) {
                checksum += bs[i];
            }
            if (checksum != stream.readByte()) {
                saveProgress();
                return;
            }
            byte flags = stream.readByte();
            cupInProgress = (flags & 1) != 0;
            tipsDone = (flags & 2) != 0;
            // The menu's save flags, then an int written as zero and read only to keep the stream
            // aligned.
            tipsDoneModes = stream.readInt();
            stream.readInt();
            for (int i = 0; i < achievements.length; i++) {
                achievements[i] = stream.readByte() != 0;
            }
            nameLimit = stream.readInt();
            nameLength = stream.readInt();
            nameCursor = stream.readInt();
            charIndex = stream.readInt();
            playerName = stream.readUTF();
            nameY = stream.readInt();
            charX = stream.readInt();
            charY = stream.readInt();
            charWidth = stream.readInt();
            charGap = stream.readInt();
            nameX = stream.readInt();
            itemTimer = stream.readInt();
            keyboardX = stream.readInt();
            keyboardY = stream.readInt();
            keyboardCols = stream.readInt();
            keyboardRows = stream.readInt();
            for (int i = 0; i < nameChars.length; i++) {
                nameChars[i] = stream.readInt();
            }
            // The standings count is stored first, so the array is sized from the record. Every
            // stored id must resolve through bracket.findEntrant, or the group assignment below fails and the
            // rest of the record is skipped.
            bracket.current = new Entrant[stream.readInt()];
            for (int i = 0; i < bracket.current.length; i++) {
                bracket.current[i] = bracket.findEntrant(stream.readInt());
                bracket.current[i].firstLegGoals = stream.readByte();
                bracket.current[i].wins = stream.readByte();
                bracket.current[i].draws = stream.readByte();
                bracket.current[i].losses = stream.readByte();
                bracket.current[i].scored = stream.readByte();
                bracket.current[i].conceded = stream.readByte();
                bracket.current[i].points = stream.readByte();
            }
            byte unlocks = stream.readByte();
            eliminated = (unlocks & 1) != 0;
            finalPlayed = (unlocks & 2) != 0;
            bracket.groupIndex = stream.readInt();
            bracket.tracked = bracket.findEntrant(stream.readInt());
            cupLevel = stream.readInt();
            spreadChoice = stream.readInt();
            keyIndex = stream.readInt();
            Bracket.round = stream.readInt();
            bracket.tracked.squadSize = 0;
            for (int i = 0; i < 30; i++) {
                bracket.tracked.squad[i] = (short) stream.readInt();
                if (bracket.tracked.squad[i] != -1) {
                    bracket.tracked.squadSize++;
                }
            }
            userFormation = stream.readInt();
            for (int j = 0; j < menuBuffer.length; j++) {
                menuBuffer[j] = stream.readInt();
            }
            for (int j = 0; j < statTable.length; j++) {
                for (int n = 0; n < statTable[j].length; n++) {
                    statTable[j][n] = stream.readInt();
                }
            }
            levelsUnlocked = stream.readInt();
            for (int j = 0; j < 13; j++) {
                userSkills[j] = stream.readByte();
            }
            bracket.selectPair();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void saveProgress() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            output.writeByte(0);
            // Bit 0 stores cupInProgress and bit 1 stores tipsDone; loadProgress tests the
            // same bits.
            output.writeByte((cupInProgress ? 1 : 0) | (tipsDone ? 2 : 0));
            output.writeInt(tipsDoneModes);
            output.writeInt(0);
            for (int i = 0; i < achievements.length; i++) {
                output.writeByte(achievements[i] ? 1 : 0);
            }
            output.writeInt(nameLimit);
            output.writeInt(nameLength);
            output.writeInt(nameCursor);
            output.writeInt(charIndex);
            output.writeUTF(playerName);
            output.writeInt(nameY);
            output.writeInt(charX);
            output.writeInt(charY);
            output.writeInt(charWidth);
            output.writeInt(charGap);
            output.writeInt(nameX);
            output.writeInt(itemTimer);
            output.writeInt(keyboardX);
            output.writeInt(keyboardY);
            output.writeInt(keyboardCols);
            output.writeInt(keyboardRows);
            for (int i = 0; i < nameChars.length; i++) {
                output.writeInt(nameChars[i]);
            }
            output.writeInt(bracket.current.length);
            for (int i = 0; i < bracket.current.length; i++) {
                output.writeInt(bracket.current[i].serial);
                output.writeByte(bracket.current[i].firstLegGoals);
                output.writeByte(bracket.current[i].wins);
                output.writeByte(bracket.current[i].draws);
                output.writeByte(bracket.current[i].losses);
                output.writeByte(bracket.current[i].scored);
                output.writeByte(bracket.current[i].conceded);
                output.writeByte(bracket.current[i].points);
            }
            // Bit 0 stores eliminated and bit 1 stores finalPlayed.
            output.writeByte((eliminated ? 1 : 0) | (finalPlayed ? 2 : 0));
            output.writeInt(bracket.groupIndex);
            output.writeInt(bracket.tracked.serial);
            output.writeInt(cupLevel);
            output.writeInt(spreadChoice);
            output.writeInt(keyIndex);
            output.writeInt(Bracket.round);
            for (int i = 0; i < 30; i++) {
                if (i < bracket.tracked.squadSize) {
                    output.writeInt(bracket.tracked.squad[i]);
                } else {
                    output.writeInt(-1);
                }
            }
            output.writeInt(userFormation);
            for (int j = 0; j < menuBuffer.length; j++) {
                output.writeInt(menuBuffer[j]);
            }
            for (int j = 0; j < statTable.length; j++) {
                for (int n = 0; n < statTable[j].length; n++) {
                    output.writeInt(statTable[j][n]);
                }
            }
            output.writeInt(levelsUnlocked);
            for (int j = 0; j < 13; j++) {
                output.writeByte(userSkills[j]);
            }
            byte[] bs = stream.toByteArray();
            byte checksum = 0;
            for (int j = 1; j < bs.length; j++) {
                checksum += bs[j];
            }
            bs[0] = checksum;
            storeRecord(bs, "uefa07");
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void newTournament() {
        bracket = new Bracket(instance, textData);
        bracket.loadData();
        selectTeam(0);
        userFormation = 0;
    }

    /**
     * teamIndex indexes a team within the group given by bracket.groupIndex.
     */
    public final void selectTeam(int teamIndex) {
        bracket.tracked = bracket.groups[bracket.groupIndex][teamIndex];
        spreadChoice = 1;
    }

    public static final void clearHighlights() {
        for (int i = 0; i < 11; i++) {
            homeTeam[i].injured = false;
            awayTeam[i].injured = false;
        }
    }

    public final void resetGoalLog() {
        goalScorers = new String[24];
        goalScores = new int[24][2];
        goalCount = 0;
        goalTally = new int[2];
    }

    public final void addGoal(int scorerId, int side) {
        goalTally[side]++;
        if (goalCount < goalScores.length) {
            goalScorers[goalCount] = Bracket.getName(scorerId);
            goalScores[goalCount][0] = goalTally[0];
            goalScores[goalCount][1] = goalTally[1];
            goalByUser[goalCount] = side == userSide;
        }
        goalCount++;
    }

	// A set piece is being taken: players keep 48 px from the ball, the wall holds and the keepers
	// stay home. Set when a restart is awarded and by the taker, cleared by any kick and by resetPlay.
	public static boolean marking;
	// Free-kick wall: bits 1..16 of the members standing still, the taker's wait (up to 50 ticks)
	// and whether a wall was formed.
	public static int passMask;
	public static int wallTimer;
	public static boolean wallSet;
	// The kick-off taker's first pass is still to be played.
	public static boolean kickOffPassPending;
	// The next carrier crosses to a forward (role 1 or 2).
	public static boolean cornerKick;
	// Where the last restart was awarded.
	public static int restartX;
	public static int restartY;
	// The user's free-kick bonus near goal: on, armed (only the pass cards are refilled and shots
	// take the wide boosted path), and whether it was already on when the foul was given.
	public boolean boostOn;
	public boolean boostArmed;
	public boolean boostKept;
	/** The last start-up step: the dialog band is laid out before the first dialog, and the bar fills. */
	public final void finishLoading() {
		layoutDialog();
		advanceLoading();
	}

	/** Stops the sound and keeps the settings, before the exit countdown and on release. */
	public final void prepareExit() {
		stopSound();
		saveSettings();
	}

	/** After the loop ends (and when the MIDlet is destroyed): drops what the game holds. */
	public final void releaseResources() {
		prepareExit();
		sounds = null;
		bracket = null;
		splashImage = null;
		backImage = null;
		frontImage = null;
		overlayImage = null;
		textData = null;
		cardTexts = null;
	}

	/** Clears the current, previous and latched keys, as tick does after a release. */
	public final void resetKeys() {
		keyNumber = vertical = horizontal = action = 0;
		prevKeyNumber = prevVertical = prevHorizontal = prevAction = 0;
		pressedKey = pressedVertical = pressedHorizontal = pressedAction = 0;
		keyUpPending = clearPending = clearKeys = false;
	}

	/** Starts the HUD with the font style chosen afresh, so no colour set directly carries over. */
	public final void beginFrame() {
		setFontStyle(-5);
	}

	/** The layer above the menu: the match message band, then the dialog. */
	public final void drawPopups() {
		drawMessage();
		drawDialog();
	}
	/** A player has just gained the ball: the pass is over, so its markers and offside flags go. */
	public static void clearPhase() {
		instance.sourceEntity = null;
		instance.destEntity = null;
		instance.showAim = false;
		for (int side = 0; side < 2; side++) {
			for (int i = 0; i < 11; i++) {
				entityGroups[side][i].offside = false;
			}
		}
	}

	/**
	 * Every outfielder of both sides still on the pitch (not sent off, -3) takes state n: 0 is
	 * back to open play, others start a restart. The keepers are left to the caller.
	 */
	public static void resetPlay(int newState) {
		for (int side = 0; side < 2; side++) {
			for (int i = 0; i < 10; i++) {
				Player p = entityGroups[side][i];
				if (p.state != -3) {
					p.state = newState;
				}
			}
		}
		marking = false;
	}

	/** Announces a restart with match message type (5 = kick-off) and the whistle. */
	public static void startSetPiece(int type) {
		messageType = type;
		playSoundThrottled(5);
	}

	/**
	 * Player.commitFoul has booked messagePlayer for a foul on foulVictim (= lastEntity, on team):
	 * a penalty for a foul in the box, else a free kick where the ball is. commitFoul then puts the
	 * victim down and the fouler in a delay, so their next states are queued here.
	 */
	public final void awardFoul(Player[] team, boolean inBox) {
		Player fouler = messagePlayer;
		// Three fouls send him off while his side has lost fewer than three. A box foul gets one
		// more after this call, and commitFoul tests the count again after it, so the dismissal is
		// counted and queued here.
		boolean sentOff = fouler.fouls + (inBox ? 1 : 0) >= 3 && sendOffs[fouler.side] < 3;
		if (sentOff) {
			sendOffs[fouler.side]++;
			sentOffIndex[fouler.side] = fouler.index;
			fouler.nextState = -3;
		}
		marking = true;
		if (inBox) {
			// The ball goes on the spot 73 px out; everyone lines up (state 10), the kicker
			// (kickerIndex, set by commitFoul) behind the ball and the defending keeper on his line.
			restartX = 150;
			restartY = team[0].mirrorY(367);
			ball.place(restartX, restartY);
			for (int side = 0; side < 2; side++) {
				for (int i = 0; i < 10; i++) {
					if (entityGroups[side][i].state != -3) {
						entityGroups[side][i].state = 10;
					}
				}
			}
			homeKeeper.state = 10;
			awayKeeper.state = 10;
			lastEntity.nextState = 10;
			if (!sentOff) {
				fouler.nextState = 10;
			}
			startSetPiece(3);
		} else {
			// The kicking side holds its shape (-7) while the victim walks to the ball; the other
			// side marks and forms the wall.
			restartX = ball.posX;
			restartY = ball.posY;
			for (int i = 0; i < 10; i++) {
				if (team[i].state != -3) {
					team[i].state = -7;
				}
			}
			lastEntity.nextState = -7;
			startSetPiece(2);
		}
	}

	/**
	 * taker has received a pass while offside: an indirect free kick (no wall) where the ball is,
	 * taken by the defender nearest to it. tryTakeBall still gives taker the ball after this, so
	 * he stops and his side's pass and shot skills are locked until the kick.
	 */
	public final void callOffside(Player taker) {
		Player[] team = taker.rivals;
		Player kicker = null;
		for (int i = 0; i < 10; i++) {
			if (team[i].state != -3) {
				if (kicker == null || team[i].distanceSquaredTo(ball) < kicker.distanceSquaredTo(ball)) {
					kicker = team[i];
				}
				team[i].state = -7;
			}
		}
		lastEntity = kicker;
		kicker.kickAngle = 192 - kicker.facing * 32;
		messagePlayer = taker;
		restartX = ball.posX;
		restartY = ball.posY;
		marking = true;
		wallSet = false;
		passCardsBlocked = true;
		shotCardsBlocked = true;
		taker.enterDelay(20, 3);
		startSetPiece(6);
	}
	/**
	 * One match step. The clock (matchClock, and matchTicks over the whole match) runs except in the
	 * shoot-out and while a kick-off is set up (the outfielders walk to their places in state 4);
	 * stepCount counts every step. A whistle's stoppage counts down, the penalty aim is moved,
	 * then updateFormation moves both teams and the ball moves last. The tutorial script runs
	 * after the step.
	 */
	public final void moveAll() {
		if (matchPhase != 1 && homeTeam[0].state != 4) {
			matchClock++;
			matchTicks++;
		}
		stepCount++;
		if (matchPhase == 2 && stoppageTimer > 0) {
			stoppageTimer--;
		}
		// The walk-on skip stays offered again once the curtain is over and play has started.
		if (curtainActive && curtainStep < 0 && homeTeam[0].state != 4) {
			curtainActive = false;
		}
		// Penalty aim: until kicker and keeper are set (aimingShot) the computer's value is
		// drawn; then the user's key moves his own (the kick for his kicker, the keeper's band for
		// the other side's). updateFormation copies kickAimX into the aim line.
		if (kickingTeam[kickerIndex].state == 10 && !aimingShot) {
			if (kickingTeam == entityGroups[userSide]) {
				kickAimX = 150;
				keeperAimX = 130 + randomInt(41);
			} else {
				kickAimX = 130 + randomInt(41);
				keeperAimX = 150;
			}
		}
		if (aimingShot) {
			if (kickingTeam == entityGroups[userSide]) {
				kickAimX = Math.max(120, Math.min(180, kickAimX + horizontal * 2));
			} else {
				keeperAimX = Math.max(120, Math.min(180, keeperAimX + horizontal * 2));
			}
		}
		updateFormation();
		ball.updateBall();
		processScript();
	}

	/** The pitch camera (8.8) eases a quarter of the way toward the ball, kept inside the touchlines. */
	public final void updateCamera() {
		pitchCameraX += (ball.posX << 8) - pitchCameraX >> 2;
		pitchCameraY += (ball.posY << 8) - pitchCameraY >> 2;
		// Half scale shows screenWidth world pixels either side of the camera.
		pitchCameraX = Math.max(screenWidth << 8, Math.min(300 - screenWidth << 8, pitchCameraX));
		pitchCameraY = Math.max(0, Math.min(440 << 8, pitchCameraY));
	}

	/**
	 * The referee's look at the ball, once per call: goals (the shoot-out's too), the ball over a
	 * goal line (goal kick or corner) or a touchline (throw-in), the whistle when a period's time
	 * is up, and what follows a stoppage. True once the final whistle's stoppage is over.
	 */
	public final boolean updateReferee() {
		if (matchPhase == 2) {
			if (stoppageTimer > 0) {
				return false;
			}
			if (endedPeriod >= 0 && endedPeriod <= 4) {
				// A period has ended. With the ball back on the spot blowWhistle only decides
				// what follows: the end of the match, or the next period.
				ball.place(150, 220);
				blowWhistle(true);
				if (fullTime) {
					return true;
				}
				resultShown = false;
				endedPeriod = -1;
				period++;
				matchClock = 0;
				if (period == 4) {
					// The shoot-out counts its own goals from 0-0; finishShootout restores the
					// match score from the goal log.
					homeGoals = 0;
					awayGoals = 0;
					hudDirty = true;
					startShootout();
					return false;
				}
				if (period == 2) {
					periodTicks = extraHalfLength * 50;
					periodSeconds = 900;
				}
				// Ends change each period; side 0 kicks off the odd periods, side 1 the others.
				topAttackingSide = period & 1;
				kickingTeam = possessionTeam = entityGroups[topAttackingSide];
			}
			// Kick-off (after a goal the side that conceded was made kickingTeam), behind the
			// curtain.
			resetPositions(true);
			curtainStep = 6;
			curtainActive = true;
			return false;
		}
		if (matchPhase == 1) {
			// Shoot-out: the kicker attacks y 0; each kick's slot is marked once.
			if (ball.posY < 0 && ball.posX > 130 && ball.posX < 170 && ball.height < 8192) {
				int slot = topAttackingSide == 0 ? kicksPerSide - homeKicksLeft : (kicksPerSide << 1) - awayKicksLeft;
				if (kickResults[slot] == -1) {
					kickResults[slot] = 1;
					if (topAttackingSide == 0) {
						homeGoals++;
					} else {
						awayGoals++;
					}
					hudDirty = true;
					playSoundThrottled(1);
				}
			}
			return false;
		}
		if (ball.carrier == null && (ball.posY < 0 || ball.posY > 440)) {
			// The side attacking this goal line (topAttackingSide attacks y 0).
			int attackers = ball.posY < 0 ? topAttackingSide : 1 - topAttackingSide;
			if (ball.posX > 130 && ball.posX < 170 && ball.height < 8192) {
				// Goal: ball.playerId is the last kicker's player record.
				if (attackers == 0) {
					homeGoals++;
				} else {
					awayGoals++;
				}
				addGoal(ball.playerId, attackers);
				messagePlayer = ball.lastCarrier;
				foulVictim = null;
				messageType = 0;
				messageTimer = 0;
				ball.velocityX = 0;
				ball.velocityY = 0;
				resetPlay(0);
				kickingTeam = possessionTeam = entityGroups[1 - attackers];
				matchPhase = 2;
				stoppageTimer = 50;
				hudDirty = true;
				playSoundThrottled(1);
			} else if (kickingTeam == entityGroups[attackers]) {
				// Goal kick: the keeper walks to the ball on his six-yard line while everyone
				// holds his place.
				Player keeper = entityGroups[1 - attackers][10];
				ball.place(ball.posX < 150 ? 120 : 180, keeper.mirrorY(20));
				kickingTeam = possessionTeam = entityGroups[1 - attackers];
				resetPlay(-6);
				keeper.state = -6;
			} else {
				// Corner: setPieceTakers[side][2] takes it from the corner on that side.
				ball.place(ball.posX < 150 ? 0 : 300, ball.posY < 0 ? 0 : 440);
				restartX = ball.posX;
				restartY = ball.posY;
				cornerKick = true;
				kickingTeam = possessionTeam = entityGroups[attackers];
				resetPlay(8);
			}
			return false;
		}
		if (ball.carrier == null && (ball.posX < 0 || ball.posX > 300)) {
			// Throw-in for the side that did not touch it last, taken by setPieceTakers[side][3].
			ball.place(ball.posX < 0 ? 0 : 300, ball.posY);
			kickingTeam = possessionTeam = entityGroups[1 - kickingTeam[0].side];
			resetPlay(6);
			return false;
		}
		if (matchPhase == 0 && matchClock >= periodTicks) {
			// Time is up: the whistle waits for a safe ball (see blowWhistle); endedPeriod keeps
			// the period only once it has gone.
			endedPeriod = period;
			blowWhistle(false);
			if (matchPhase != 2) {
				endedPeriod = -1;
			} else {
				resetPlay(0);
			}
		}
		return false;
	}

	/**
	 * Names and stats of the side's first 11 entries (the keeper last) from the player records:
	 * stats 0..5 are the record's chances, stat 6 the record itself (Player.playerId, which the ball
	 * takes from its kicker and updateReferee logs as the scorer).
	 */
	public final void assignTeam(Player[] team, int side) {
		Entrant entrant = bracket.pair[side];
		for (int i = 0; i < 11; i++) {
			int id = entrant.squad[i];
			int[] stats = new int[7];
			for (int k = 0; k < 6; k++) {
				stats[k] = Bracket.chance(id, k);
			}
			stats[6] = id;
			team[i].assign(Bracket.getName(id), stats, Bracket.getWeight(id));
		}
	}

	/**
	 * Formation slots from the sides' tactics (formations rows: forwards, midfield, defence,
	 * keeper; x and y in 0..100 with the attack at y 0). Row r gives role r, x is scaled to the
	 * 300 px width and the depth from the own goal to 2 * (100 - y). The first half starts with
	 * side 0 attacking y 0 and kicking off.
	 */
	public final void placePlayers() {
		topAttackingSide = 0;
		kickingTeam = possessionTeam = homeTeam;
		for (int side = 0; side < 2; side++) {
			byte[][] layout = formations[side == 0 ? homeFormation : awayFormation];
			int index = 0;
			for (int row = 0; row < 3; row++) {
				for (int k = 0; k < layout[row].length; k += 2) {
					entityGroups[side][index++].setup(layout[row][k] * 3, (100 - layout[row][k + 1]) << 1, (byte) row, side, true);
				}
			}
			// Kick-off by the first forward to the next player, corners by the first midfielder,
			// throw-ins by the first defender.
			setPieceTakers[side][1] = 0;
			setPieceTakers[side][0] = 1;
			setPieceTakers[side][2] = layout[0].length >> 1;
			setPieceTakers[side][3] = 10 - (layout[2].length >> 1);
		}
	}

	/**
	 * Kick-off: the outfielders take their slots again (placeNow: walking on from the left in
	 * state 4), the keepers go to their lines, the ball to the centre spot, and the first pass of
	 * the kicking side (kickingTeam) is pending.
	 */
	public final void resetPositions(boolean placeNow) {
		for (int side = 0; side < 2; side++) {
			for (int i = 0; i < 10; i++) {
				Player p = entityGroups[side][i];
				p.setup(p.offsetX, p.depth, p.role, side, placeNow);
			}
			entityGroups[side][10].setupKeeper(side);
		}
		ball.place(150, 220);
		matchPhase = 0;
		kickOffPassPending = true;
	}

	/** Puts the pitch camera on the ball and has the HUD's names and scores drawn. */
	public final void centerCamera() {
		pitchCameraX = ball.posX << 8;
		pitchCameraY = ball.posY << 8;
		hudDirty = true;
	}

	/**
	 * First period, clock at 0. Halves last halfLength * 100 ticks (45 minutes on the clock),
	 * extra-time halves extraHalfLength * 50 (15 minutes); both come from the cup level. Also clears
	 * the stoppage, the curtain, the message, the tutorial counters and the goal log.
	 */
	public final void resetTimers() {
		period = 0;
		matchClock = 0;
		matchTicks = 0;
		periodTicks = halfLength * 100;
		periodSeconds = 2700;
		stoppageTimer = 0;
		resultShown = false;
		curtainStep = -1;
		curtainActive = false;
		inShootout = false;
		messageType = -1;
		messageTimer = 0;
		ticksSinceUserSkill = 0;
		tipTicks = 0;
		lastTipTime = 0;
		resetGoalLog();
	}

	/**
	 * blowWhistle's test at the end of normal and of extra time: true when the match ends on
	 * this score. Only a knock-out decider still level goes on: the final (round 12) on the
	 * score, a second leg (rounds 7, 9, 11) on the aggregate with the first leg (Entrant.firstLegGoals).
	 */
	public final boolean isMatchDecided() {
		switch (Bracket.round) {
			case 7:
			case 9:
			case 11:
				return homeGoals + bracket.pair[0].firstLegGoals != awayGoals + bracket.pair[1].firstLegGoals;
			case 12:
				return homeGoals != awayGoals;
			default:
				return true;
		}
	}

	/** The outfielder (0..9, in play) nearest to the ball, or -1. */
	public final int pickControlled(Player[] team) {
		int chosen = -1;
		int best = 0;
		for (int i = 0; i < 10; i++) {
			if (team[i].state >= 0) {
				int distance = team[i].distanceSquaredTo(ball);
				if (chosen == -1 || distance < best) {
					chosen = i;
					best = distance;
				}
			}
		}
		return chosen;
	}

	/**
	 * Ends the shoot-out: its winner gets one goal more than the match score (goalTally, the
	 * goals logged), which becomes the result. won ends the match at once; otherwise the final
	 * whistle (period type 4) is blown first.
	 */
	public final void finishShootout(boolean endNow) {
		int winner = homeGoals > awayGoals ? 0 : 1;
		homeGoals = (byte) (goalTally[0] + (winner == 0 ? 1 : 0));
		awayGoals = (byte) (goalTally[1] + (winner == 1 ? 1 : 0));
		inShootout = false;
		hudDirty = true;
		if (endNow) {
			matchEnded = 1;
			return;
		}
		endedPeriod = 4;
		blowWhistle(true);
	}
}
