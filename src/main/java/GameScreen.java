/*
 * Runs the whole game on one GameCanvas. Its own thread, started in showNotify and stopped when
 * hideNotify clears gameThread, advances a state machine keyed by mode and step once per frame and
 * then calls render. keyPressed and keyReleased turn raw keys into internal codes in the
 * 65280–65291 range and set or clear inputPending, which run reads inside a block synchronized on
 * this object. Most screens are panels: a builder fills the shared scene rows, setupScene lays
 * them out, translateKey moves the selection, and render redraws only the regions whose dirty
 * flags a step has set. GameData supplies tables, map cells, actors and sprites, and run waits for
 * its runStage work by polling eventFlags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

	/**
	 * Only used at the end of shutdown, to call destroyApp.
	 */
	public Main midlet;

	/**
	 * Set to 176 by 220 in the constructor rather than read from the display; the 208 by 220 map
	 * is therefore 32 px wider than the screen and exactly as tall.
	 */
	public static short screenWidth;
	public static short screenHeight;

	/**
	 * Screen centre, used for the splash image and the growing panel.
	 */
	public static short halfWidth;
	public static short halfHeight;

	/**
	 * Drawn centred when dirty[1] is set; startup swaps in successive splash images, and loading
	 * step 6 drops it.
	 */
	public static Image splashImage;

	/**
	 * Holds the pre-rendered map. Loading step 6 draws every tile into it, and play then blits it
	 * at the camera offset instead of drawing tiles, painting collected coins over it in place.
	 */
	public static Image backBuffer;
	public static Graphics backGraphics;

	/**
	 * Offset added to every map coordinate when drawing. Horizontally it lies between screenWidth
	 * - 208 (-32) and 0; vertically it is always 0, because screenHeight equals the map height.
	 */
	public static short cameraX;
	public static short cameraY;

	/**
	 * Map point the camera follows while panning or in map view, kept within minX..maxX and
	 * minY..maxY.
	 */
	public static short viewX;
	public static short viewY;

	/**
	 * Camera focus bounds set at loading step 6: minX = (176-16)>>1 = 80, minY = (220-16)>>1 =
	 * 102, maxX = 208-80-16 = 112, maxY = 220-102-16 = 102. A focus at or below the minimum pins
	 * the camera to 0, and one above the maximum pins it to the far edge.
	 */
	public static short minX;
	public static short minY;
	public static short maxX;
	public static short maxY;
	/**
	 * True when the camera follows viewX/viewY instead of the hero; actors stop updating and the
	 * HUD (dirty[4]) is drawn.
	 */
	public static boolean mapView;

	/**
	 * Intro sweep of the camera after a level loads; the first key press in play ends it.
	 */
	public static boolean panning;
	/**
	 * Per-frame pan movement in pixels; only one axis is nonzero at a time.
	 */
	public static byte velocityX;
	public static byte velocityY;

	/**
	 * Coins still to collect; reaching 0 opens the exit.
	 */
	public static byte itemCount;
	/**
	 * Raised by 2 for each coin of kind 3 and lowered by 1 for each fire use; it pays 50 points
	 * per unit at level end.
	 */
	public static byte bonusCount;

	/**
	 * 0 or 1. It is added to sprite 55 to choose the exit tile, and it must be 1 before the exit
	 * cell can end the level.
	 */
	public static byte exitOpen;
	/**
	 * 0 while a level runs. Play sets 1 when the hero stops on the open exit and 2 when its
	 * state-2 countdown ends. Mode 12 turns 2 into 4 when lives reach 0 and turns a win into 5 at
	 * level 100, and the pause menu sets 3. Any nonzero value hands play to mode 12.
	 */
	public static byte outcome;
	public static byte stars;
	/**
	 * Points earned in the current level: 20 per coin plus the end-of-level bonuses. Mode 12 adds
	 * it to GameData.totalScore.
	 */
	public static int score;
	/**
	 * Lives as three decimal digits for the HUD. It is built lazily in play while panning or in
	 * map view, and set to null to force a rebuild.
	 */
	public static byte[] livesDigits;
	/**
	 * Tens and units of bonusCount for the HUD; fire use decrements them in place with a borrow.
	 */
	public static byte[] coinDigits = new byte[2];
	/**
	 * Decimal digits of totalScore + score, most significant first, rebuilt the same way as
	 * livesDigits.
	 */
	public static byte[] totalDigits;
	/**
	 * One flag per award index 0 to 4. Mode 12 picks an index not yet flagged and clears all five
	 * once every one is taken.
	 */
	public static byte[] achievements = new byte[5];
	/**
	 * Four 0/1 switches shown in the settings list, which the constructor starts at 0,1,1,1.
	 * Entries 0 and 1 exclude each other. Entry 2 at 1 makes mode 8 show the fixed table instead
	 * of the records, and entry 3 at 0 adds a third entry to the start list.
	 */
	public static byte[] settings;

	/**
	 * Selects the branch of run: 0 loading, 1 main menu, 2 page list, 3 two-key confirm panel, 4
	 * and 5 text panels, 6 shutdown, 7 settings, 8 records, 9 start and save slots, 10 pause menu,
	 * 11 play, 12 level result.
	 */
	public static short mode;
	/**
	 * Screen to return to or load next: 1 is the main menu, 10 the pause menu and 11 play. The
	 * shared back and loading paths branch on it.
	 */
	public static short nextMode;
	/**
	 * Progress within a mode. Panel screens use -1 to build the scene, 0 to 9 for the opening
	 * animation that render draws, and 10 for input. Values from 50 and from 100 start loading
	 * chains in modes 3, 9 and 12, and mode 0 counts its own stages.
	 */
	public static short step;
	/**
	 * Main menu row, wrapping across menuLabels. lastMenuIndex is the row render last highlighted,
	 * so render can repaint just the two rows that changed.
	 */
	public static byte menuIndex;
	public static byte lastMenuIndex;
	/**
	 * Rows of the current panel, indexed from 1; row 0 is never drawn. Each row is an encoded text
	 * line whose byte 0 the code sets to an x position when centring or indenting. Some builders
	 * leave entries null between lines.
	 */
	public static byte[][] scene;
	/**
	 * Title, left and right soft-key rows of the panel. A null soft row hides that key's box and
	 * makes translateKey ignore that key.
	 */
	public static byte[] titleMessage;
	public static byte[] leftSoftText;
	public static byte[] rightSoftText;
	/**
	 * Three colours per theme, indexed from theme*3. The first fills panels; the second and third
	 * draw the two edge lines, the selection box and the scrollbar.
	 */
	public static final int[] palette;
	public static byte theme;

	/**
	 * 3 for a selectable list with a highlighted row, 4 for a paged text view; translateKey and
	 * render branch on it.
	 */
	public static byte layout;

	/**
	 * Panel geometry computed by setupScene. panelY is the top of the title strip, panelHeight is
	 * the body height capped at 150 px, and visibleRows is how many 12 px rows fit.
	 */
	public static short panelY;
	public static short panelHeight;
	public static short visibleRows;
	/**
	 * Selected row in layout 3, or top row of the page in layout 4. lastSelected is the row render
	 * last highlighted, and equal values make render repaint the whole body.
	 */
	public static short selected;
	public static short lastSelected;
	/**
	 * First scene row shown; it is kept at most scene.length - visibleRows so the last page is
	 * full.
	 */
	public static short firstVisible;

	/**
	 * Y of the first text row inside the panel body.
	 */
	public static short textY;
	/**
	 * Row to reopen a list at when returning to it. In mode 9 it also records how the summary was
	 * reached: 2 from name entry, 3 from the slot list, any other value continues the current
	 * game.
	 */
	public static short lastAction;
	/**
	 * 0, or 6 when the scene has more rows than fit; that width is taken off the highlight and the
	 * body fill.
	 */
	public static short scrollbarVisible;

	/**
	 * Current sub-screen: 0 or 1..8 in mode 2, 10 for the list or 11..14 for a page in mode 7, and
	 * 0..4 in mode 9.
	 */
	public static short subMenu;
	/**
	 * Scrollbar thumb position in 1/256 px, moved by rowStep per page.
	 */
	public static int scrollOffset;
	/**
	 * Scrollbar thumb length in 1/256 px: visibleRows * panelHeight / rows, shifted left 8.
	 */
	public static int rowStep;

	/**
	 * Name being typed: eight encoded characters with -1 for an empty slot. It is allocated on
	 * entering name entry and nulled to start over.
	 */
	public static byte[] nameChars;
	/**
	 * Cursor slot, 0 to 7.
	 */
	public static byte cursorSlot;

	/**
	 * Character under the cursor as an unsigned code; 255 is the empty slot, since -1 & 255 = 255.
	 */
	public static int currentChar;

	/**
	 * Which range the up/down keys cycle through: 32 to 63 when true, 64 to 95 when false.
	 */
	public static boolean upperCase;
	/**
	 * Values shown on the mode 9 summary and the level result, copied into GameData when the
	 * summary is confirmed.
	 */
	int shownScore;
	byte shownLives;
	byte shownLevel;
	byte shownAward;
	byte slotIndex;
	byte[] shownName;

	/**
	 * fps receives the frame count once elapsedMs reaches 1000.
	 */
	public static int fps;
	public static int frames;
	public static int elapsedMs;

	public static long lastFrameTime;
	/**
	 * Set when shutdown begins; the final frame sleeps until 2000 ms have passed since then.
	 */
	public static long startTime;
	/**
	 * Set when a level below 7 loads with a story panel. While it is true, play shows only that
	 * panel until it is dismissed.
	 */
	public static boolean cutscene;
	Thread gameThread;

	/**
	 * Deadline for showing the current splash image.
	 */
	public static long waitUntil;
	/**
	 * Twelve redraw requests that render serves: 0 clear, 1 splash, 2 progress bar, 3 map and
	 * actors, 4 map-view HUD, 5 main menu, 6 panel frame, 7 panel rows, 8 shutdown text, 9 name
	 * field, 10 and 11 loading text. Render clears each one once drawn, except dirty[9], which
	 * stays on so the cursor blinks.
	 */
	public static boolean[] dirty;
	/**
	 * Frame counter for the name cursor, which is visible for the first 10 frames of each 30.
	 */
	public static short blinkTimer;
	/**
	 * Progress bar fill in pixels, 0 to 100; in map view render reuses it to blink the top text.
	 */
	public static short progress;
	/**
	 * Set before each render(null) and cleared by render after flushGraphics.
	 */
	public static boolean repaintPending;
	/**
	 * Set by keyPressed and by key repeat, and cleared by keyReleased and by handlers that consume
	 * a key. Movement keys in play are not cleared, so the flag also tells whether a key is still
	 * held.
	 */
	public static boolean inputPending = false;
	/**
	 * Turned on by the up/down keys in name entry and off when that key is released.
	 */
	public static boolean keyRepeat = false;
	public static long lastKeyTime;
	/**
	 * Last key as an internal code from keyPressed; it is kept after release so repeats can see
	 * it.
	 */
	public static int keyCode;

	public GameScreen(Main midlet) {
		// Passing false keeps keyPressed and keyReleased events coming, and all input here relies
		// on them.
		super(false);

		setFullScreenMode(true);
		this.midlet = midlet;

		screenWidth = 176;
		screenHeight = 220;

		halfWidth = (short) (screenWidth >> 1);
		halfHeight = (short) (screenHeight >> 1);

		this.settings = new byte[4];
		this.settings[1] = this.settings[2] = this.settings[3] = 1;

		this.dirty = new boolean[12];

		try {
			backBuffer = Image.createImage(208, 220);
			backGraphics = backBuffer.getGraphics();

			splashImage = Image.createImage("/pp.png");
		} catch (Exception error) {
		}

		// The first frame clears the screen and draws the splash.
		this.dirty[0] = true;
		this.dirty[1] = true;

		// Startup walks the splash steps from -4 and ends in the main menu.
		nextMode = 1;
		step = -4;
	}

	/**
	 * Starts the frame thread when none is running; on resume it also restores the current screen.
	 */
	public void showNotify() {
		if (this.gameThread == null) {
			// Resuming in a screen other than loading, and not already rebuilding its panel,
			// redraws it and restarts its sound.
			if (mode != 0 && step != -1) {
				inputPending = false;
				// During play this turns map view off and queues a synthetic 65291 key, which the
				// first frame handles like the 0 key: play comes back in map view.
				if (mode == 11) {
					mapView = false;
					keyCode = 65291;
					inputPending = true;
					SoundPlayer.play((byte) 10);
				} else if (mode != 0) {
					// Outside play the map area is redrawn; the main menu repaints its labels, and
					// other screens rebuild their panel from step -1.
					this.dirty[3] = true;
					SoundPlayer.play((byte) 9);
					if (mode == 1) {
						this.dirty[5] = true;
					} else {
						step = -1;
					}
				} else {
					this.dirty[0] = true;
					this.dirty[2] = true;
				}
			}

			// Resetting the frame clock keeps the paused time out of the first frame's pacing.
			lastFrameTime = System.currentTimeMillis();
			(this.gameThread = new Thread(this)).start();
		}
	}

	/**
	 * Clearing gameThread makes run's loop fail its identity check and end after the current
	 * frame.
	 */
	public void hideNotify() {
		SoundPlayer.stop();
		this.gameThread = null;
	}

	/**
	 * Frame loop. Each pass handles one step of the current mode, applies a pending panel reset,
	 * renders, then sleeps toward a 70 ms frame. An exception in a frame is printed and the loop
	 * carries on.
	 */
	public void run() {
		Thread current = Thread.currentThread();
		// resetScene asks the end of the frame to drop the panel rows and soft labels; shutdown is
		// set by the last shutdown step.
		boolean resetScene = false;
		boolean shutdown = false;
		lastFrameTime = System.currentTimeMillis();
		// The loop exits when hideNotify clears gameThread, or after the shutdown frame, which sets
		// current to null before destroyApp leads to hideNotify clearing gameThread as well.
		while (current != null && current == this.gameThread) {
			try {

				// The whole frame, render and sleeps included, runs while holding this object's
				// lock.
				synchronized (this) {

					// a held key repeats once it has been down for 125 ms
					if (keyRepeat && System.currentTimeMillis() - lastKeyTime > 125L) {
						inputPending = true;
					}

					switch (mode) {
					case 0:
						switch (step) {
						// Step -4 waits 1500 ms on the first splash; steps -3 to -1 each load the
						// next image once the wait expires and restart the wait.
						case -4:
							waitUntil = System.currentTimeMillis() + 1500L;
							++step;
							break;
						case -3:
						case -2:
						case -1:
							if (waitUntil < System.currentTimeMillis()) {
								try {
									if (step == -3) {
										splashImage = Image.createImage("/nmc.png");
									} else if (step == -2) {
										splashImage = Image.createImage("/mobgames.png");
									} else {
										splashImage = Image.createImage("/splash.png");
									}
								} catch (Exception error) {
								}

								waitUntil = System.currentTimeMillis() + 1500L;
								// After the last splash the deadline is cleared, and loading
								// starts on the next frame.
								if (step == -1) {
									waitUntil = 0L;
								}

								this.dirty[0] = true;
								this.dirty[1] = true;
								++step;
							}
							break;
						// Steps 0 to 5 load data in stages: each asks GameData.runStage for the
						// next stage and waits until the matching eventFlags entry turns on.
						case 0:
							GameData.runStage((byte) 5);
							++step;
							break;
						case 1:
							if (GameData.eventFlags[5]) {
								GameData.runStage((byte) 0);
								++step;
							}
							break;
						case 2:
							if (GameData.eventFlags[0]) {
								GameData.runStage((byte) 1);
								++step;
							}
							break;
						case 3:
							if (GameData.eventFlags[1]) {
								GameData.runStage((byte) 2);
								++step;
							}
							break;
						case 4:
							if (GameData.eventFlags[2]) {
								// The last stage differs: 3 when a level is to be played, 4
								// otherwise.
								if (nextMode == 11) {
									GameData.runStage((byte) 3);
								} else {
									GameData.runStage((byte) 4);
								}

								++step;
							}
							break;
						case 5:
							if ((nextMode == 11 && GameData.eventFlags[3])
									|| (nextMode != 11 && GameData.eventFlags[4])) {
								// The bar is filled once the final stage is done.
								progress = 100;
								this.dirty[2] = true;
								++step;
							}
							break;
						case 6:
							splashImage = null;
							// Before play the whole map is drawn into backBuffer. With the camera
							// at 0,0 and mode still 0, render sets a 208 by 220 clip, draws every
							// tile and returns early, leaving dirty[3] set.
							if (nextMode == 11) {
								exitOpen = 0;
								cameraY = 0;
								cameraX = 0;
								this.dirty[3] = true;
								render(backGraphics);

								SoundPlayer.play((byte) 10);
								// Levels 1 to 6 get a story panel. Level n uses table 23 + n - 1,
								// except that levels 4 and 5 use table 24 and level 6 uses table
								// 26.
								if (GameData.level < 7) {
									int sceneIndex = GameData.level - 1;
									if (GameData.level == 4 || GameData.level == 5) {
										sceneIndex = 1;
									} else if (GameData.level == 6) {
										sceneIndex = 3;
									}

									// Rows 1..A-1 come from the level table and rows A onward from
									// table 27, skipping row 0 of each. With A = 4 and three rows
									// in table 27, the scene has 6 entries: rows 1-3, then rows
									// 4-5.
									scene = new byte[GameData.tables[23 + sceneIndex].length
											+ GameData.tables[27].length - 1][];

									for (int index = 1; index < GameData.tables[23 + sceneIndex].length; ++index) {
										scene[index] = GameData.tables[23 + sceneIndex][index];
									}

									for (int index = GameData.tables[23 + sceneIndex].length; index < GameData.tables[23
											+ sceneIndex].length + GameData.tables[27].length - 1; ++index) {
										scene[index] = GameData.tables[27][index
												- GameData.tables[23 + sceneIndex].length + 1];
									}

									setupScene(null, GameData.tables[23][0], GameData.tables[17][9], null, (byte) 4,
											(byte) 2, (short) 0);
									cutscene = true;
								}
							}

							// Places the camera for the hero's starting point with the same clamp
							// play uses each frame. For example, hero.x 100 gives cameraX 80 - 100
							// = -20, and hero.x 120 pins it at -32.
							minX = (short) (screenWidth - 16 >> 1);
							minY = (short) (screenHeight - 16 >> 1);
							maxX = (short) (208 - minX - 16);
							maxY = (short) (220 - minY - 16);
							if (GameData.hero.x <= minX) {
								cameraX = 0;
							} else if (GameData.hero.x > maxX) {
								cameraX = (short) (screenWidth - 208);
							} else {
								cameraX = (short) (minX - GameData.hero.x);
							}

							if (GameData.hero.y <= minY) {
								cameraY = 0;
							} else if (GameData.hero.y > maxY) {
								cameraY = (short) (screenHeight - 220);
							} else {
								cameraY = (short) (minY - GameData.hero.y);
							}

							// The intro pan starts at the hero and heads right at 8 px a frame.
							viewX = GameData.hero.x;
							viewY = GameData.hero.y;
							panning = true;
							mapView = true;
							velocityX = 8;
							velocityY = 0;
							progress = 0;
							// Per-level counters restart, and GameData.cache is set to null once
							// loading is done.
							itemCount = (byte) GameData.coinIds.length;
							stars = 0;
							outcome = 0;
							exitOpen = 0;
							bonusCount = 0;
							score = 0;
							GameData.cache = null;
							this.dirty[3] = true;
							step = 0;
							mode = nextMode;
							// Entry into the new screen: mode 5 builds its panel from step -1 with
							// row 1 selected, the main menu repaints and starts sound 9, and play
							// starts at step -1 for the story panel.
							if (nextMode == 5) {
								--step;
								lastAction = 1;
							} else if (nextMode == 1) {
								this.dirty[5] = true;
								SoundPlayer.play((byte) 9);
							} else if (nextMode == 11) {
								step = -1;
							}
						default:
							break;
						}
						break;
					case 1:
						if (inputPending) {
							switch (keyCode) {
							// 65280 (raw key -6 or star) and 65286 (fire or 5) both activate the
							// highlighted label. Each label sends control to its screen with
							// nextMode 1, so the way back leads here.
							case 65280:
								nextMode = 1;
								if (menuLabels[menuIndex].equals("\u0421\u0422\u0410\u0420\u0422")) {
									step = -1;
									mode = 9;
									subMenu = 0;
									lastAction = 1;
								} else if (menuLabels[menuIndex].equals("\u0420\u0415\u0417\u0423\u041b\u042c\u0422\u0410\u0422")) {
									step = -1;
									mode = 8;
								} else if (menuLabels[menuIndex].equals("\u041d\u0410\u0421\u0422\u0420\u041e\u0419\u041a\u0418")) {
									subMenu = 10;
									step = -1;
									mode = 7;
									lastAction = 1;
								} else if (menuLabels[menuIndex].equals("\u0421\u041f\u0420\u0410\u0412\u041a\u0410")) {
									subMenu = 0;
									step = -1;
									mode = 2;
									lastAction = 1;
								} else if (menuLabels[menuIndex].equals("\u0412\u042b\u0425\u041e\u0414")) {
									// Step -2 costs one extra frame before the confirm panel is
									// built, and that frame also drops the key that opened the
									// panel.
									step = -2;
									mode = 3;
								}
								break;
							case 65286:
								nextMode = 1;

								if (menuLabels[menuIndex].equals("\u0421\u0422\u0410\u0420\u0422")) {
									step = -1;
									mode = 9;
									subMenu = 0;
									lastAction = 1;
								} else if (menuLabels[menuIndex].equals("\u0420\u0415\u0417\u0423\u041b\u042c\u0422\u0410\u0422")) {
									step = -1;
									mode = 8;
								} else if (menuLabels[menuIndex].equals("\u041d\u0410\u0421\u0422\u0420\u041e\u0419\u041a\u0418")) {
									subMenu = 10;
									step = -1;
									mode = 7;
									lastAction = 1;
								} else if (menuLabels[menuIndex].equals("\u0421\u041f\u0420\u0410\u0412\u041a\u0410")) {
									subMenu = 0;
									step = -1;
									mode = 2;
									lastAction = 1;
								} else if (menuLabels[menuIndex].equals("\u0412\u042b\u0425\u041e\u0414")) {
									step = -2;
									mode = 3;
								}
								break;
							case 65288:
								// Down wraps from the last label to the first and up from the
								// first to the last; only the menu labels are repainted.
								if (++menuIndex == menuLabels.length) {
									menuIndex = 0;
								}

								this.dirty[5] = true;
								SoundPlayer.play((byte) 0);
								break;
							case 65290:
								if (--menuIndex < 0) {
									menuIndex = (byte) (menuLabels.length - 1);
								}

								this.dirty[5] = true;
								SoundPlayer.play((byte) 0);
								break;
							}

							// Any other key is dropped too.
							inputPending = false;
						}
						break;
					case 2:
						// Row n of the list (subMenu 0) is row 0 of table n-1, for tables 0 to 7.
						// Choosing it shows table n-1 as a paged view with only a right soft key.
						if (step == -1) {
							if (subMenu == 0) {
								scene = new byte[9][];

								for (int index = 0; index < 8; ++index) {
									scene[index + 1] = GameData.tables[index][0];
								}

								setupScene(null, GameData.tables[17][22], GameData.tables[17][7], GameData.tables[17][10],
										(byte) 3, (byte) 0, lastAction);
							} else {
								setupScene(GameData.tables[subMenu - 1], GameData.tables[subMenu - 1][0], null,
										GameData.tables[17][10], (byte) 4, (byte) 0, (short) 0);
							}

							++step;
							this.dirty[6] = true;
						} else if (step < 10) {
							++step;
							inputPending = false;
						} else if (inputPending) {
							// translateKey returns the soft-key code, the selected row on fire in
							// the list, or -2; -2 leaves the screen as it is.
							int action = translateKey(keyCode);
							if (action == 65280) {
								action = selected;
							} else if (action == 65281) {
								if (subMenu == 0) {
									resetScene = true;
									lastAction = 1;
									action = -2;

									step = 0;
									this.dirty[3] = true;
									mode = nextMode;
									if (nextMode == 1) {
										this.dirty[5] = true;
									} else {
										// Returning anywhere other than the main menu rebuilds
										// that screen's panel from step -1.
										--step;
										lastAction = 4;
									}
								} else {
									action = 0;
								}
							}

							if (action > -2) {
								step = -1;
								if (subMenu == 0) {
									lastAction = (short) action;
								}

								subMenu = (short) action;

								this.dirty[3] = true;
								if (nextMode == 1) {
									this.dirty[5] = true;
								}
							}
						}
						break;
					case 3:
					case 4:
					case 5:
						// Mode 3 is a two-key panel from table 8. Modes 4 and 5 show the four
						// centred lines of table 9, with mode 5 putting the rows of table 28
						// before them.
						if (step == -1) {
							if (mode == 3) {
								setupScene(GameData.tables[8], GameData.tables[8][0], GameData.tables[17][8],
										GameData.tables[17][11], (byte) 4, (byte) 1, (short) 0);
							} else {
								// Byte 0 of each line gets its centred x: with a width of 100,
								// (176 - 100) >> 1 = 38.
								GameData.tables[9][1][0] = (byte) (screenWidth
										- GameData.renderText(GameData.tables[9][1], 1, 0) >> 1);
								GameData.tables[9][2][0] = (byte) (screenWidth
										- GameData.renderText(GameData.tables[9][2], 1, 0) >> 1);
								GameData.tables[9][3][0] = (byte) (screenWidth
										- GameData.renderText(GameData.tables[9][3], 1, 0) >> 1);
								GameData.tables[9][4][0] = (byte) (screenWidth
										- GameData.renderText(GameData.tables[9][4], 1, 0) >> 1);
								int numLines = 7;
								if (mode == 5) {
									numLines += GameData.tables[28].length;
								}

								scene = new byte[numLines][];
								if (mode == 5) {
									for (int index = 1; index < GameData.tables[28].length; ++index) {
										scene[index] = GameData.tables[28][index];
									}
								}

								// The four lines go to rows n-6, n-4, n-3 and n-1 of n rows,
								// leaving blank rows between them; for mode 4, n is 7, giving rows
								// 1, 3, 4 and 6.
								scene[numLines - 6] = GameData.tables[9][1];
								scene[numLines - 4] = GameData.tables[9][2];
								scene[numLines - 3] = GameData.tables[9][3];
								scene[numLines - 1] = GameData.tables[9][4];
								byte[] title = GameData.tables[9][0];
								if (mode == 5) {
									title = GameData.tables[28][0];
								}

								setupScene(null, title, GameData.tables[17][9], null, (byte) 4, (byte) 2, (short) 0);
							}

							++step;
							this.dirty[6] = true;
						} else if (step < 10) {
							++step;
							inputPending = false;
						} else if (step == 100) {
							nextMode = 1;
							mode = 0;
							step = 3;
							progress = 5;
							this.dirty[2] = true;
							this.dirty[11] = true;
							mapView = false;
							GameData.runStage((byte) 1);
							resetScene = true;
						} else if (inputPending) {
							int selection = translateKey(keyCode);
							// Confirm in mode 3 moves on to mode 4 when reached from the main
							// menu, and otherwise starts the reload. Confirm in mode 4 starts
							// shutdown with progress from 0, and mode 5 returns to the main menu.
							if (selection == 65280) {
								step = -1;
								this.dirty[3] = true;
								if (mode == 3) {
									if (nextMode == 1) {
										mode = 4;
									} else {
										step = 100;
									}
								} else if (mode == 4) {
									progress = 0;
									mode = 6;
									this.dirty[8] = true;
								} else if (mode == 5) {
									step = 0;
									this.dirty[5] = true;
									mode = 1;
								}
							} else if (selection == 65281) {
								// Only mode 3 reacts to the right soft key, going back to
								// nextMode.
								if (mode == 3) {
									resetScene = true;
									this.dirty[3] = true;
									mode = nextMode;

									step = 0;
									if (nextMode == 1) {
										this.dirty[5] = true;
									} else {
										--step;
										lastAction = 5;
									}
								}
							}
						}
						break;
					case 6:
						// releases the game data a piece per frame before quitting
						if (step == -1) {
							startTime = System.currentTimeMillis();
							GameData.savedName = null;
							GameData.textBuffer = null;
							GameData.pickupIds = null;
							GameData.enemyIds = null;
							GameData.decorIds = null;
							GameData.slotsData = null;
							GameData.records = null;
							GameData.mapCache = null;
							GameData.cells = null;
							GameData.frameCache = null;
							GameData.textTable = null;
						} else if (step == 0) {
							GameData.eventFlags = null;
							GameData.flagCache = null;
							GameData.mapTiles = null;
							GameData.itemData = null;
							GameData.actors = null;
							GameData.cache = null;
							GameData.hero = null;
							GameData.tables = null;
							GameData.continueSlot = 0;
						} else if (step == 1) {
							for (int index = 0; index < GameData.sprites.length; ++index) {
								GameData.sprites[index] = null;
							}

							GameData.sprites = null;
						} else if (step == 2) {
							Main.screen = null;
							settings = null;
						} else if (step == 8) {
							progress = 90;
							shutdown = true;
						}

						++step;
						// Progress grows by 10 per frame over ten frames from step -1 to step 8,
						// the last fixed at 90 + 10 = 100.
						progress += 10;
						this.dirty[2] = true;
						System.gc();
						break;
					case 7:
						if (step == -1) {
							// The list holds row 0 of tables 10 to 13, or only tables 10 and 11
							// when opened from the pause menu (nextMode 10). Each row is copied so
							// byte 0 can be set to x = 33 without altering the table, which leaves
							// room for the switch drawn at x = 21.
							if (subMenu == 10) {
								int numRows = 5;
								if (nextMode == 10) {
									numRows -= 2;
								}

								scene = new byte[numRows][];

								for (int table = 10; table < 10 + numRows - 1; ++table) {
									scene[table + 1 - 10] = new byte[GameData.tables[table][0].length];
									System.arraycopy(GameData.tables[table][0],
											0, scene[table + 1 - 10], 0,
											GameData.tables[table][0].length);
									scene[table + 1 - 10][0] = 33;
								}

								setupScene(null, GameData.tables[17][21], GameData.tables[17][7], GameData.tables[17][10],
										(byte) 3, (byte) 0, lastAction);
							} else {
								// Pages 11 and 12 are tables 10 and 11, with row 1 centred 6 px
								// left and row 2 swapped for the on or off text of
								// settings[subMenu - 11]. Pages 13 and 14 show table 14 or 15 with
								// only a back key when their setting is 1, and tables 12 or 13
								// with both keys otherwise.
								int width;
								if (subMenu - 10 < 3) {
									scene = GameData.tables[subMenu - 1];
									width = GameData.renderText(scene[1], 0, 0);
									scene[1][0] = (byte) ((screenWidth - width >> 1) - 6);
									if (this.settings[subMenu - 1 - 10] == 1) {
										scene[2] = GameData.tables[17][12];
									} else {
										scene[2] = GameData.tables[17][13];
									}

									setupScene(GameData.tables[subMenu - 1],
											GameData.tables[subMenu - 1][0], GameData.tables[17][8],
											GameData.tables[17][11], (byte) 4, (byte) 2, (short) 0);
								} else if (this.settings[subMenu - 10 - 1] == 1) {
									setupScene(GameData.tables[subMenu + 1],
											GameData.tables[subMenu - 1][0], null, GameData.tables[17][10],
											(byte) 4, (byte) 1, (short) 0);
								} else {
									setupScene(GameData.tables[subMenu - 1],
											GameData.tables[subMenu - 1][0], GameData.tables[17][8],
											GameData.tables[17][11], (byte) 4, (byte) 1, (short) 0);
								}
							}

							this.dirty[6] = true;
							++step;
						} else if (step < 10) {
							++step;
							inputPending = false;
						} else if (inputPending) {
							int selection = translateKey(keyCode);
							// In a page, confirm flips settings[lastAction - 1] through abs(x -
							// 1), turning 1 into 0 and 0 into 1. lastAction is the list row, so
							// row n toggles entry n - 1.
							if (selection == 65280) {
								if (subMenu == 10) {
									selection = selected;
								} else {
									this.settings[lastAction - 1] = (byte) Math
											.abs(this.settings[lastAction - 1] - 1);
									// Entries 0 and 1 cannot both be on: switching one on clears
									// the other and plays a cue, and switching entry 0 off stops
									// sound.
									if (lastAction - 1 == 1 && this.settings[1] == 1) {
										this.settings[0] = 0;
										SoundPlayer.play((byte) 0);
									}

									if (lastAction - 1 == 0) {
										if (this.settings[0] == 1) {
											this.settings[1] = 0;
											SoundPlayer.play((byte) 9);
										} else {
											SoundPlayer.stop();
										}
									}

									// Selection 0 sends control back to the list (subMenu 10),
									// which reopens at the toggled row.
									selection = 0;
									// Pages 13 and 14 also start GameData stages; page 14 waits in
									// place for stage 10 before starting stage 6.
									if (subMenu == 13) {
										GameData.runStage((byte) 9);
									}

									if (subMenu == 14) {
										GameData.runStage((byte) 10);

										while (!GameData.eventFlags[10]) {
											;
										}

										GameData.runStage((byte) 6);
									}
								}
							} else if (selection == 65281) {
								// Right soft in the list runs stage 6 and leaves; when the screen
								// was opened from the pause menu, that menu is rebuilt with
								// subMenu 0.
								if (subMenu == 10) {
									GameData.runStage((byte) 6);
									resetScene = true;
									lastAction = 1;
									selection = -2;

									step = 0;
									this.dirty[3] = true;
									mode = nextMode;
									if (nextMode == 1) {
										this.dirty[5] = true;
									} else {
										--step;
										subMenu = 0;
										lastAction = 3;
									}
								} else {
									selection = 0;
								}
							}

							if (selection > -2) {
								step = -1;
								if (subMenu == 10) {
									lastAction = (short) selection;
								}

								subMenu = (short) (10 + selection);

								this.dirty[3] = true;
								if (nextMode == 1) {
									this.dirty[5] = true;
								}
							}
						}
						break;
					case 8:
						if (step == -1) {
							// A value of 1 in settings[2] shows a fixed table instead of the
							// records.
							if (this.settings[2] != 1) {
								int lineCount = 0;
								// Records are read at GameData.recordSize intervals until one has
								// a zero first byte, and each record gets four rows.
								for (int offset = 0; offset < GameData.records.length
										&& GameData.records[offset] != 0; offset += GameData.recordSize) {
									lineCount += 4;
								}

								scene = new byte[lineCount][];
								int row = 1;
								int offset = 0;

								// Each record gives an 8-byte label plus the 8-byte name, then a
								// 12-byte label plus the big-endian score (bytes 0,0,1,44 give
								// 300). Next comes a level row with a 10-byte label, or the fixed
								// row tables[17][6] when that byte is 99. The fourth row stays
								// blank, so with two records rows 1-3 and 5-7 are filled.
								while (offset < GameData.records.length && GameData.records[offset] != 0) {
									scene[row] = new byte[16];
									System.arraycopy(GameData.tables[17][1], 0, scene[row], 0, 8);
									System.arraycopy(GameData.records, offset, scene[row++], 8, 8);
									offset += 8;
									GameData.renderText(new StringBuffer()
											.append(((GameData.records[offset++] & 255) << 24)
													+ ((GameData.records[offset++] & 255) << 16)
													+ ((GameData.records[offset++] & 255) << 8)
													+ (GameData.records[offset++] & 255))
											.toString(), 0, 0);
									scene[row] = new byte[12 + GameData.textBuffer.length];
									System.arraycopy(GameData.tables[17][2], 0, scene[row], 0, 12);
									System.arraycopy(GameData.textBuffer, 0, scene[row++], 12,
											GameData.textBuffer.length);
									if (GameData.records[offset++] == 99) {
										scene[row] = GameData.tables[17][6];
									} else {
										GameData.renderText(
												new StringBuffer()
														.append(GameData.records[offset - 1] & 255).toString(),
												0, 0);
										scene[row] = new byte[10 + GameData.textBuffer.length];
										System.arraycopy(GameData.tables[17][3], 0, scene[row], 0, 10);
										System.arraycopy(GameData.textBuffer, 0, scene[row], 10,
												GameData.textBuffer.length);
									}

									row += 2;
								}

								System.gc();
							} else {
								scene = GameData.tables[14];
							}

							byte[] leftText = null;
							byte[] rightText = null;
							// When reached from the main menu (outcome 0), only the right key
							// returns; after a finished game, only the left key continues.
							if (outcome == 0) {
								rightText = GameData.tables[17][10];
							} else {
								leftText = GameData.tables[17][9];
							}

							// A start index of 1 + recordIndex * 4 lands on the first row of
							// record recordIndex.
							setupScene(null, GameData.tables[14][0], leftText, rightText, (byte) 4, (byte) 0,
									(short) (1 + GameData.recordIndex * 4));
							this.dirty[6] = true;
							++step;
						} else if (step < 10) {
							++step;
							inputPending = false;
						} else if (inputPending) {
							int selection = translateKey(keyCode);
							if (selection == 65281 && rightSoftText != null) {
								resetScene = true;
								step = 0;
								this.dirty[3] = true;
								this.dirty[5] = true;
								mode = 1;
							} else if (keyCode == 65280 && leftSoftText != null) {
								resetScene = true;
								this.dirty[3] = true;
								if (outcome == 4) {
									if (nextMode == 1) {
										step = 100;
										mode = 3;
									} else {
										step = -1;
										mode = 9;
										lastAction = 1;
										subMenu = 1;
									}
								}
							}
						}
						break;
					case 9:
						if (step == -1) {
							// Entries, in order: continue when a continue slot exists, new game,
							// and the slot list when settings[3] is 0. numEntries counts them plus
							// the unused row 0.
							if (subMenu == 0) {
								int numEntries = 2;
								int row = 1;
								if (this.settings[3] == 0) {
									++numEntries;
								}

								if (GameData.continueSlot != 0) {
									++numEntries;
								}

								scene = new byte[numEntries][];
								if (GameData.continueSlot != 0) {
									scene[row++] = GameData.tables[17][15];
								}

								scene[row++] = GameData.tables[17][14];
								if (this.settings[3] == 0) {
									scene[row++] = GameData.tables[15][0];
								}

								setupScene(null, "\u0421\u0422\u0410\u0420\u0422", GameData.tables[17][7],
										GameData.tables[17][10], (byte) 3, (byte) 0, lastAction);
							} else if (subMenu == 1) {
								scene = new byte[6][];
								this.shownScore = GameData.totalScore;
								this.shownLives = GameData.lives;
								this.shownLevel = GameData.level;
								this.shownAward = GameData.award;
								this.shownName = GameData.savedName;
								// lastAction 2 previews a new game from the typed name, with 0
								// points, 5 lives, level 1 and award 0.
								if (lastAction == 2) {
									this.shownName = nameChars;
									this.shownScore = 0;
									this.shownLives = 5;
									this.shownLevel = 1;
									this.shownAward = 0;
								} else if (lastAction == 3) {
									// Slot layout: 1 byte id, 8 bytes name, a 4-byte big-endian
									// score, then level, award and lives bytes.
									int offset = (this.slotIndex - 1) * GameData.slotStride + 1;
									this.shownName = new byte[8];
									System.arraycopy(GameData.slotsData, offset, this.shownName, 0, 8);
									offset += 8;
									this.shownScore = ((GameData.slotsData[offset++] & 255) << 24)
											+ ((GameData.slotsData[offset++] & 255) << 16)
											+ ((GameData.slotsData[offset++] & 255) << 8)
											+ (GameData.slotsData[offset++] & 255);
									this.shownLevel = GameData.slotsData[offset++];
									this.shownAward = GameData.slotsData[offset++];
									this.shownLives = GameData.slotsData[offset++];
								} else {
									// Otherwise the current game's values are shown and slotIndex
									// follows the continue slot.
									this.slotIndex = GameData.continueSlot;
								}

								scene[1] = new byte[16];
								System.arraycopy(GameData.tables[17][1], 0, scene[1], 0, 8);
								System.arraycopy(this.shownName, 0, scene[1], 8, 8);
								GameData.renderText(new StringBuffer().append(this.shownScore)
										.toString(), 0, 0);
								scene[2] = new byte[12 + GameData.textBuffer.length];
								System.arraycopy(GameData.tables[17][2], 0, scene[2], 0, 12);
								System.arraycopy(GameData.textBuffer, 0, scene[2], 12,
										GameData.textBuffer.length);
								GameData.renderText(
										new StringBuffer().append(this.shownLives).toString(), 0,
										0);
								scene[3] = new byte[8 + GameData.textBuffer.length];
								System.arraycopy(GameData.tables[17][5], 0, scene[3], 0, 8);
								System.arraycopy(GameData.textBuffer, 0, scene[3], 8,
										GameData.textBuffer.length);
								GameData.renderText(
										new StringBuffer().append(this.shownLevel).toString(), 0,
										0);
								scene[4] = new byte[10 + GameData.textBuffer.length];
								System.arraycopy(GameData.tables[17][3], 0, scene[4], 0, 10);
								System.arraycopy(GameData.textBuffer, 0, scene[4], 10,
										GameData.textBuffer.length);
								// Row 5 joins a fixed label with one of the tables 17[16..20]
								// chosen by the award, skipping that table's byte 0.
								scene[5] = new byte[6
										+ GameData.tables[17][16 + this.shownAward].length
										- 1];
								System.arraycopy(GameData.tables[17][4], 0, scene[5], 0, 6);
								System.arraycopy(GameData.tables[17][16 + this.shownAward], 1, scene[5], 6,
										GameData.tables[17][16 + this.shownAward].length - 1);
								setupScene(null, "\u0421\u0422\u0410\u0420\u0422", GameData.tables[17][9],
										GameData.tables[17][10], (byte) 4, (byte) 0, (short) 0);
							} else if (subMenu == 2) {
								// slotIndex becomes one more than the number of occupied slots
								// before the first empty one: slots 1 and 2 taken and slot 3 free
								// give 3. With every slot taken, the full-slots panel (subMenu 4)
								// replaces name entry.
								this.slotIndex = 1;
								if (GameData.slotsData != null) {
									for (int offset = 0; offset < GameData.slotCount * GameData.slotStride
											&& GameData.slotsData[offset] != 0; offset += GameData.slotStride) {
										++this.slotIndex;
									}
								}

								if (this.slotIndex > GameData.slotCount) {
									subMenu = 4;
									setupScene(GameData.tables[18], GameData.tables[18][0], null, GameData.tables[17][10], (byte) 4, (byte) 1, (short) 0);
								} else {
									setupScene(GameData.tables[16], GameData.tables[16][0], GameData.tables[17][9],
											GameData.tables[17][10], (byte) 3, (byte) 0, (short) 0);
									// A name already typed survives a return to this screen; a
									// fresh one is eight empty slots with the cursor at 0.
									if (nameChars == null) {
										nameChars = new byte[8];

										for (int index = 0; index < 8; ++index) {
											nameChars[index] = -1;
										}

										upperCase = true;
										cursorSlot = 0;
										blinkTimer = 0;
										currentChar = 255;
									}
								}
							} else if (subMenu == 3) {
								// The slot list shows the name of each occupied slot at x = 25,
								// and returning from a load preview reopens it at that slot's row.
								int usedSlots = 0;

								for (int offset = 0; offset < GameData.slotCount * GameData.slotStride; offset += GameData.slotStride) {
									if (GameData.slotsData[offset] != 0) {
										++usedSlots;
									}
								}

								scene = new byte[usedSlots + 1][];
								int row = 1;

								for (int offset = 0; offset < GameData.slotCount * GameData.slotStride; offset += GameData.slotStride) {
									if (GameData.slotsData[offset] != 0) {
										scene[row] = new byte[16];
										System.arraycopy(GameData.tables[17][1], 0, scene[row], 0, 8);
										System.arraycopy(GameData.slotsData, offset + 1, scene[row], 8, 8);
										scene[row++][0] = 25;
									}
								}

								int startRow = 1;
								if (lastAction == 3) {
									for (int offset = 0; offset < GameData.slotCount * GameData.slotStride; offset += GameData.slotStride) {
										if (GameData.slotsData[offset] != 0) {
											if (GameData.slotsData[offset] == this.slotIndex) {
												break;
											}

											++startRow;
										}
									}
								}

								setupScene(null, GameData.tables[15][0], GameData.tables[17][9],
										GameData.tables[17][10], (byte) 3, (byte) 0, (short) startRow);
							}

							this.dirty[6] = true;
							++step;
							break;
						}

						// Step 9 is the last animation frame; name entry turns on its field redraw
						// here, so the field appears on top of the finished panel.
						if (step == 9) {
							++step;
							if (subMenu == 2) {
								this.dirty[9] = true;
							}

							inputPending = false;
							break;
						}

						if (step < 10) {
							++step;
							inputPending = false;
							break;
						}

						// Loading chain after a confirmed summary: stage 6, then stage 8, then
						// stage 1, each waiting for its flag, before mode 0 takes over at step 3
						// and loads the level. After a game over in play it branches to mode 12
						// step 50 instead.
						if (step == 100) {
							progress = 5;
							GameData.runStage((byte) 6);
							this.dirty[2] = true;
							++step;
						} else if (step == 101 && GameData.eventFlags[6]) {
							progress += 5;
							GameData.runStage((byte) 8);
							++step;
							this.dirty[2] = true;
							if (nextMode == 11 && outcome == 4) {
								step = 50;
								mode = 12;
							}
						} else if (step == 102 && GameData.eventFlags[8]) {
							GameData.runStage((byte) 1);
							step = 3;
							nextMode = 11;
							inputPending = false;
							mode = 0;
						}

						if (inputPending && step < 100) {
							// Name entry reads raw codes, so it skips translateKey and clears
							// inputPending itself.
							if (subMenu != 2) {
								translateKey(keyCode);
							}

							switch (subMenu) {
							case 0:
								// Row numbers depend on which entries exist. With a continue slot,
								// 1 continues, 2 starts a new name and 3 opens the list; without
								// one, 1 starts a new name and 2 opens the list when it is shown.
								if (keyCode == 65280 || keyCode == 65286) {
									if (GameData.continueSlot != 0 && selected == 1) {
										subMenu = 1;
									} else if (this.settings[3] == 0 && (selected == 3 || (selected == 2 && GameData.continueSlot == 0))) {
										subMenu = 3;
									} else {
										subMenu = 2;
									}

									lastAction = 0;
									step = -1;
									this.dirty[3] = true;
									this.dirty[5] = true;
								}
								break;
							case 1:
								if (keyCode == 65280) {
									// Confirming writes the previewed game into GameData and runs
									// the loading chain from step 100; the typed name is copied
									// into savedName unless it already is that array.
									if (GameData.savedName != this.shownName) {
										if (GameData.savedName == null) {
											GameData.savedName = new byte[8];
										}

										System.arraycopy(this.shownName, 0, GameData.savedName, 0, 8);
									}

									GameData.totalScore = this.shownScore;
									GameData.level = this.shownLevel;
									GameData.lives = this.shownLives;
									GameData.award = this.shownAward;
									GameData.continueSlot = this.slotIndex;
									resetScene = true;
									step = 100;
									subMenu = 0;
									nameChars = null;
									this.shownName = null;
									this.dirty[3] = true;
									this.dirty[10] = true;
								}
								break;
							case 2:
								// name entry
								switch (keyCode) {
								case 65280: {
									// Confirm needs at least one non-empty slot before the preview
									// opens with lastAction 2.
									boolean anyChar = false;
									for (int slot = 0; slot < 8; ++slot) {
										if (nameChars[slot] != -1) {
											anyChar = true;
											break;
										}
									}

									if (anyChar) {
										this.dirty[5] = this.dirty[3] = true;
										this.dirty[9] = false;
										step = -1;
										subMenu = 1;
										lastAction = 2;
									}
									break;
								}
								case 65281:
									// Right soft discards the typed name, and the common right-key
									// handling below then leaves name entry.
									nameChars = null;
									break;
								case 65284:
									// Toggling case moves the current character by 32 between the
									// ranges 32-63 and 64-95; for example, 40 becomes 72 when
									// switching to the 64-95 range.
									upperCase = !upperCase;
									if (nameChars[cursorSlot] != -1) {
										if (upperCase && nameChars[cursorSlot] > 63
												&& nameChars[cursorSlot] < 96) {
											nameChars[cursorSlot] = (byte) (nameChars[cursorSlot] - 32);
										} else if (!upperCase && nameChars[cursorSlot] > 31
												&& nameChars[cursorSlot] < 64) {
											nameChars[cursorSlot] = (byte) (nameChars[cursorSlot] + 32);
										}

										currentChar = nameChars[cursorSlot];
									}
									break;
								case 65285:
									// Deleting shifts the slots after the cursor one place left
									// and empties slot 7.
									for (int slot = cursorSlot; slot < 7; ++slot) {
										nameChars[slot] = nameChars[slot + 1];
									}

									nameChars[7] = -1;
									break;
								case 65287:
									// Moving the cursor clamps it to 0..7 and sets upperCase from
									// the character found there; an empty slot keeps the current
									// case.
									if (++cursorSlot > 7) {
										cursorSlot = 7;
									}

									currentChar = nameChars[cursorSlot] & 255;
									if (currentChar > 63 && currentChar < 96) {
										upperCase = false;
									} else if (currentChar != 255) {
										upperCase = true;
									}
									break;
								case 65288:
									// Down steps back through the range, with the empty code
									// between its ends. In the upper range 32 goes to 255 and 255
									// goes to 63; in the lower range 64 goes to 255 and 255 goes
									// to 95.
									--currentChar;
									if (upperCase) {
										if (currentChar < 32) {
											currentChar = 255;
										} else if (currentChar == 254) {
											currentChar = 63;
										}
									} else if (currentChar < 64) {
										currentChar = 255;
									} else if (currentChar == 254) {
										currentChar = 95;
									}
									nameChars[cursorSlot] = (byte) currentChar;
									// With keyRepeat on, a held key repeats after 125 ms.
									keyRepeat = true;
									lastKeyTime = System.currentTimeMillis();
									break;
								case 65289:
									if (--cursorSlot < 0) {
										cursorSlot = 0;
									}

									currentChar = nameChars[cursorSlot] & 255;
									if (currentChar > 63 && currentChar < 96) {
										upperCase = false;
									} else if (currentChar != 255) {
										upperCase = true;
									}
									break;
								case 65290:
									// Up is the reverse: in the upper range 63 goes to 255 and 255
									// to 32; in the lower range 95 goes to 255 and 255 to 64.
									++currentChar;
									if (upperCase) {
										if (currentChar == 256) {
											currentChar = 32;
										} else if (currentChar > 63) {
											currentChar = 255;
										}
									} else if (currentChar == 256) {
										currentChar = 64;
									} else if (currentChar > 95) {
										currentChar = 255;
									}

									nameChars[cursorSlot] = (byte) currentChar;
									keyRepeat = true;
									lastKeyTime = System.currentTimeMillis();
									break;
								default:
									break;
								}

								inputPending = false;
								break;
							case 3:
								if (keyCode == 65280) {
									// Finds the slot on the selected row by counting occupied
									// slots. slotIndex takes that slot's id byte, which the
									// preview then uses as a 1-based slot number.
									int row = 1;
									int chosen = 0;

									for (int offset = 0; offset < GameData.slotCount * GameData.slotStride; offset += GameData.slotStride) {
										if (GameData.slotsData[offset] != 0) {
											chosen = offset;
											if (row++ == selected) {
												break;
											}
										}
									}

									this.slotIndex = GameData.slotsData[chosen];
									this.dirty[3] = true;
									this.dirty[5] = true;
									step = -1;
									subMenu = 1;
									lastAction = 3;
								}
								break;
							default:
								break;
							}

							// Right soft during play (nextMode 11) reloads the main menu, dropping
							// the continue data after a game over. Elsewhere it steps back: from
							// the start list to the main menu, from a sub-screen to the start list
							// at the row that opened it, and from the preview to the screen held
							// in lastAction.
							if (keyCode == 65281) {
								resetScene = true;
								if (nextMode == 11) {
									if (outcome == 4) {
										GameData.continueSlot = 0;
										this.slotIndex = 0;
										GameData.savedName = null;
										this.shownName = null;
									}

									this.dirty[3] = true;
									step = 100;
									mode = 3;
									break;
								}

								if (subMenu == 0) {
									step = 0;
									this.dirty[5] = true;
									mode = 1;
								} else {
									// The row to reopen: with a continue slot, subMenu 2 or 4 maps
									// to row 2 and subMenu 3 to row 3; without one, 2 or 4 maps to
									// row 1 and 3 to row 2.
									if (subMenu != 1) {
										if (GameData.continueSlot != 0) {
											if (subMenu == 4) {
												lastAction = 2;
											} else {
												lastAction = subMenu;
											}
										} else if (subMenu == 4) {
											lastAction = 1;
										} else {
											lastAction = (short) (subMenu - 1);
										}

										subMenu = 0;
									} else {
										// From the preview, lastAction 2 goes back to name entry,
										// 3 to the slot list and 0 to the start list.
										subMenu = lastAction;
									}

									this.dirty[9] = false;
									step = -1;
								}

								this.dirty[5] = true;
								this.dirty[3] = true;
							}
						}
						break;
					case 10:
						if (step == -1) {
							// Pause menu of five rows; right soft acts as row 1.
							scene = new byte[6][];
							scene[1] = GameData.tables[17][15];
							scene[2] = GameData.tables[19][0];
							scene[3] = GameData.tables[17][21];
							scene[4] = GameData.tables[17][22];
							scene[5] = GameData.tables[17][23];
							lastAction = 1;
							setupScene(null, GameData.tables[17][0], GameData.tables[17][7],
									GameData.tables[17][10], (byte) 3, (byte) 0, lastAction);
							this.dirty[6] = true;
							++step;
						} else if (step < 10) {
							++step;
							inputPending = false;
						} else if (inputPending) {
							int choice = translateKey(keyCode);
							if (choice == 65280) {
								choice = selected;
							} else if (choice == 65281) {
								choice = 1;
							}

							if (choice > 0 && choice < 6) {
								step = -1;
								this.dirty[3] = true;
								lastAction = 1;

								// Row 1 resumes play and row 2 opens the outcome 3 panel. Rows 3
								// and 4 open the settings and page lists with nextMode 10 so they
								// return here, and row 5 opens the mode 3 panel, whose confirm
								// reloads the main menu.
								switch (choice) {
								case 1:
									resetScene = true;
									mode = 11;
									SoundPlayer.play((byte) 10);
									step = -1;
									break;
								case 2:
									step = -1;
									mode = 12;
									outcome = 3;
									break;
								case 3:
									nextMode = 10;
									subMenu = 10;
									mode = 7;
									break;
								case 4:
									nextMode = 10;
									subMenu = 0;
									mode = 2;
									break;
								case 5:
									nextMode = 10;
									mode = 3;
									break;
								default:
									break;
								}
							}
						}
						break;
					case 11: {
						GameActor hero = GameData.hero;
						if (panning) {
							// intro pan around the level edges
							if (velocityX != 0) {
								viewX += velocityX;
								if (viewX > maxX) {
									viewX = maxX;
									velocityX = 0;
									velocityY = 4;
								} else if (viewX < minX) {
									viewX = minX;
									velocityX = 0;
									velocityY = -4;
								}
							}

							// Because minY equals maxY, a vertical leg stops on its first step:
							// viewY 102 + 4 is clamped back to 102 and the pan turns, so the sweep
							// runs left and right between 80 and 112.
							if (velocityY != 0) {
								viewY += velocityY;
								if (viewY > maxY) {
									viewY = maxY;
									velocityX = -4;
									velocityY = 0;
								} else if (viewY < minY) {
									viewY = minY;
									velocityX = 4;
									velocityY = 0;
								}
							}
						} else if (cutscene) {
							if (step == -1) {
								this.dirty[6] = true;
								++step;
							} else if (step < 10) {
								++step;
								inputPending = false;
								break;
							}

							if (inputPending) {
								if (translateKey(keyCode) == 65280) {
									resetScene = true;
									cutscene = false;
								}

								inputPending = false;
							}
							break;
						}

						// Hero state 2 skips all play and counts hero.delay down before setting
						// outcome 2; state 3 skips key handling but still moves.
						if (hero.state != 2) {
							if (hero.state != 3) {
								if (inputPending) {
									// The first key ends the intro pan and is itself discarded,
									// and the HUD digits are dropped so they are rebuilt.
									if (panning) {
										mapView = false;
										panning = false;
										totalDigits = null;
										livesDigits = null;
										keyCode = 0;
										inputPending = false;
									}

									// Either soft key opens the pause menu.
									if (keyCode == 65280 || keyCode == 65281) {
										SoundPlayer.play((byte) 9);
										mode = 10;
										step = -1;
										inputPending = false;
									} else if (keyCode == 65291) {
										// Entering map view starts the view at the hero, clamped
										// to the focus bounds, and restarts the HUD blink.
										if (!mapView) {
											viewX = hero.x;
											if (viewX < minX) {
												viewX = minX;
											} else if (viewX > maxX) {
												viewX = maxX;
											}

											viewY = hero.y;
											if (viewY < minY) {
												viewY = minY;
											} else if (viewY > maxY) {
												viewY = maxY;
											}

											progress = 0;
										} else {
											totalDigits = null;
											livesDigits = null;
										}

										mapView = !mapView;
										inputPending = false;
									}

									// Arrow keys pan the view 8 px per frame while held, because
									// inputPending stays set until release.
									if (mapView) {
										switch (keyCode) {
										case 65287:
											viewX = (short) (viewX + 8);
											if (viewX > maxX) {
												viewX = maxX;
											}
											break;
										case 65288:
											viewY = (short) (viewY + 8);
											if (viewY > maxY) {
												viewY = maxY;
											}
											break;
										case 65289:
											viewX = (short) (viewX - 8);
											if (viewX < minX) {
												viewX = minX;
											}
											break;
										case 65290:
											viewY = (short) (viewY - 8);
											if (viewY < minY) {
												viewY = minY;
											}
											break;
										default:
											break;
										}
									} else if (keyCode == 65286
											&& GameData.actors[hero.slot + 1].state == -1) {
										if (hero.phase % 2 == 0 && hero.tick % 2 == 0 && bonusCount > 0) {
											--bonusCount;
											if (coinDigits[1] > 0) {
												--coinDigits[1];
											} else if (coinDigits[0] > 0) {
												--coinDigits[0];
												coinDigits[1] = 9;
											}

											SoundPlayer.play((byte) 3);
											hero.act();
										}

										inputPending = false;
									} else if (keyCode >= 65287 && keyCode <= 65290) {
										// An arrow other than the current direction only turns the
										// hero, and only on a grid point; repeating the current
										// direction walks.
										if (hero.direction != keyCode - 65287) {
											if (hero.phase % 2 == 0 && hero.tick % 2 == 0) {
												hero.direction = (byte) (keyCode - 65287);
											}

											hero.state = 0;
										} else {
											hero.state = 1;
										}
									} else {
										hero.state = 0;
									}
								} else {
									hero.state = 0;
								}
							}

							short focusX = hero.x;
							short focusY = hero.y;
							// A standing hero still finishes a step it is halfway through, so it
							// comes to rest on a grid point.
							if (hero.state == 1 || (hero.state == 0 && (hero.phase % 2 != 0 || hero.tick % 2 != 0))) {
								hero.move();
								// The level is won when the hero stops exactly on an exit cell
								// after the exit has opened.
								if (exitOpen == 1 && GameData.cells[hero.index] == 15 && hero.phase == 0
										&& hero.tick == 0) {
									SoundPlayer.play((byte) 8);
									outcome = 1;
								}
							}

							// Outside map view, the hero's new position is checked against live
							// coins and pickups and enemies update; in map view the world holds
							// still.
							if (!mapView) {
								if (focusX != hero.x || focusY != hero.y) {
									focusX = hero.x;
									focusY = hero.y;

									// When the hero has moved, at most one coin is taken per
									// frame: the first whose position equals the hero's.
									for (int index = 0; index < GameData.coinIds.length; ++index) {
										GameActor collectibleActor = GameData.actors[GameData.coinIds[index]];
										if (collectibleActor.state != -1
												&& collectibleActor.x == focusX && collectibleActor.y == focusY) {
											SoundPlayer.play((byte) 4);
											score += 20;
											// The coin is painted out on backBuffer with floor
											// sprite 48. The wall shadows it covered are then
											// redrawn from its neighbours 13 cells above and below
											// and 1 cell left and right.
											backGraphics.drawImage(GameData.sprites[48], collectibleActor.x,
													collectibleActor.y, 0);
											if (GameData.sprites[59] != null) {
												boolean wallBelow = false;
												boolean wallRight = false;
												boolean wallAbove = false;
												boolean wallLeft = false;
												int cell = collectibleActor.index;
												int below = cell + 13;
												if (GameData.cells[below] >= 5
														&& GameData.cells[below] <= 9) {
													wallBelow = true;
												}

												int right = cell + 1;
												if (GameData.cells[right] >= 5
														&& GameData.cells[right] <= 9) {
													wallRight = true;
												}

												int above = cell - 13;
												if (above > 0 && GameData.cells[above] >= 5
														&& GameData.cells[above] <= 9) {
													wallAbove = true;
												}

												int left = cell - 1;
												if (left > 0 && GameData.cells[left] >= 5
														&& GameData.cells[left] <= 9) {
													wallLeft = true;
												}

												if (wallBelow) {
													backGraphics.drawImage(GameData.sprites[64],
															collectibleActor.x, collectibleActor.y + 16 - 2, 0);
												}

												if (wallRight) {
													backGraphics.drawImage(GameData.sprites[63],
															collectibleActor.x + 16 - 1, collectibleActor.y, 0);
												}

												if (wallAbove) {
													backGraphics.drawImage(GameData.sprites[62],
															collectibleActor.x, collectibleActor.y - 1, 0);
												}

												if (wallLeft) {
													backGraphics.drawImage(GameData.sprites[65],
															collectibleActor.x - 1, collectibleActor.y, 0);
												}
											}

											// Kind 3 coins add 2 to the bonus and refresh both HUD
											// digits: a bonus of 14 gives 1 and 4.
											if (collectibleActor.kind == 3) {
												bonusCount += 2;
												coinDigits[1] = (byte) (bonusCount % 10);
												coinDigits[0] = (byte) (bonusCount / 10);
											}

											// The cell is cleared so later full redraws show
											// floor. The last coin draws the open exit on
											// backBuffer and wakes every pickup actor.
											GameData.cells[collectibleActor.index] = 0;
											--itemCount;
											collectibleActor.state = -1;
											if (itemCount == 0) {
												SoundPlayer.play((byte) 6);
												exitOpen = 1;
												backGraphics.drawImage(GameData.sprites[56], GameData.exitX,
														GameData.exitY, 0);

												for (int pickup = 0; pickup < GameData.pickupIds.length; ++pickup) {
													GameData.actors[GameData.pickupIds[pickup]].awake = 1;
												}
											}
											break;
										}
									}
								}

								for (int index = 0; index < GameData.pickupIds.length; ++index) {
									GameData.actors[GameData.pickupIds[index]].update();
								}

								for (int index = 0; index < GameData.enemyIds.length; ++index) {
									if (GameData.actors[GameData.enemyIds[index]].state != -1) {
										GameData.actors[GameData.enemyIds[index]].update();
									}
								}
							} else {
								// In map view the camera follows viewX/viewY, and the HUD is
								// redrawn every frame.
								focusX = viewX;
								focusY = viewY;
								this.dirty[4] = true;
							}

							// Same clamp as at loading: a focus at or below minX pins cameraX to
							// 0, one above maxX pins it to -32, and otherwise cameraX is minX -
							// focus.
							if (focusX <= minX) {
								cameraX = 0;
							} else if (focusX > maxX) {
								cameraX = (short) (screenWidth - 208);
							} else {
								cameraX = (short) (minX - focusX);
							}

							if (focusY <= minY) {
								cameraY = 0;
							} else if (focusY > maxY) {
								cameraY = (short) (screenHeight - 220);
							} else {
								cameraY = (short) (minY - focusY);
							}
						} else if (hero.delay > 0) {
							--hero.delay;
						} else {
							outcome = 2;
						}

						this.dirty[3] = true;
						// Any outcome ends play, and mode 12 does its bookkeeping at step -2.
						if (outcome != 0) {
							step = -2;
							mode = 12;
						}

						if (panning || mapView) {
							// Digits are built once per pan or map view. For a total of 1234,
							// digitCount is 4 and the array is 1,2,3,4; for 0, the default leaves
							// one zero digit.
							if (livesDigits == null) {
								livesDigits = new byte[3];
								livesDigits[2] = (byte) (GameData.lives % 10);
								livesDigits[1] = (byte) (GameData.lives / 10 % 10);
								livesDigits[0] = (byte) (GameData.lives / 100);
								coinDigits[1] = (byte) (bonusCount % 10);
								coinDigits[0] = (byte) (bonusCount / 10);
								int total = GameData.totalScore + score;
								int digitCount = 1;

								while ((total /= 10) != 0) {
									++digitCount;
								}

								int remaining = GameData.totalScore + score;
								totalDigits = new byte[digitCount];

								for (; remaining != 0; remaining /= 10) {
									totalDigits[--digitCount] = (byte) (remaining % 10);
								}
							}
						}
						break;
					}
					case 12:
						if (step == -2) {
							// Bookkeeping runs once: a death costs a life and becomes outcome 4 at
							// 0 lives.
							if (outcome == 2) {
								--GameData.lives;
								if (GameData.lives == 0) {
									outcome = 4;
								}
							} else {
								// Level bonus: 50 per bonus unit, plus 500, plus 250 for every 5
								// in shownLevel, read before it is replaced below. A bonus of 4
								// with shownLevel 7 adds 200 + 500 + 250 = 950. shownLives and
								// shownLevel keep the values from before the increments.
								score += bonusCount * 50 + (500 + (shownLevel / 5) * 250);
								shownScore = GameData.totalScore += score;
								shownLives = GameData.lives++;
								shownLevel = GameData.level++;
								// Below level 100 an award index not yet flagged is drawn at
								// random from 0 to 4. When all five are flagged they are cleared
								// first, so the loop always finds a free index.
								if (GameData.level != 100) {
									int taken = 0;

									for (int index = 0; index < achievements.length; ++index) {
										if (achievements[index] == 1) {
											++taken;
										}
									}

									if (taken == 5) {
										achievements[0] = achievements[1] = achievements[2] = achievements[3] = achievements[4] = 0;
									}

									while (achievements[GameData.award = (byte) Math
											.abs(GameData.random.nextInt() % 5)] == 1) {
										;
									}

									achievements[GameData.award] = 1;
								}

								shownAward = GameData.award;
								shownName = GameData.savedName;
								// Reaching level 100 undoes the level and life increments and ends
								// the game as outcome 5, with 300 points per remaining life: 3
								// lives add 900.
								if (GameData.level == 100) {
									--GameData.level;
									--GameData.lives;
									outcome = 5;
									GameData.totalScore += GameData.lives * 300;
									shownLives = GameData.lives;
									GameData.lives = 0;
								}
							}

							// At game end the continue slot is set to 0 while stages 6 and 7 run,
							// waiting for each flag, and is then set to slotIndex. Stage 8 runs
							// every time. For outcome 5, lives are restored afterwards so the
							// summary can still show them.
							if (outcome == 4 || outcome == 5) {
								GameData.continueSlot = 0;
								GameData.runStage((byte) 6);

								while (!GameData.eventFlags[6]) {
									;
								}

								GameData.runStage((byte) 7);

								while (!GameData.eventFlags[7]) {
									;
								}

								GameData.continueSlot = slotIndex;
							}

							GameData.runStage((byte) 8);

							while (!GameData.eventFlags[8]) {
								;
							}

							if (outcome == 5) {
								GameData.lives = shownLives;
							}

							++step;
						}

						if (step == -1) {
							if (outcome == 3) {
								setupScene(GameData.tables[19], GameData.tables[19][0],
										GameData.tables[17][8], GameData.tables[17][11], (byte) 4, (byte) 1,
										(short) 0);
							} else if (outcome == 2) {
								// The lives count gets one of three suffixes (for 1, for other
								// values below 5, and for 5 or more) and leading spaces by its
								// size. The result is copied into row 2 of table 20 from byte 10.
								String livesText = new StringBuffer().append(GameData.lives)
										.append(" \u0436\u0438\u0437\u043d")
										.toString();
								String message;
								if (GameData.lives < 5) {
									if (GameData.lives == 1) {
										message = new StringBuffer().append("  ").append(livesText)
												.append("\u044c. ").toString();
									} else {
										message = new StringBuffer().append("  ").append(livesText)
												.append("\u0438. ").toString();
									}
								} else if (GameData.lives < 10) {
									message = new StringBuffer().append(" ").append(livesText)
											.append("\u0435\u0439.").toString();
								} else {
									message = new StringBuffer().append(livesText)
											.append("\u0435\u0439.").toString();
								}

								GameData.renderText(message, 0, 0);
								System.arraycopy(GameData.textBuffer, 0, GameData.tables[20][2], 10,
										GameData.textBuffer.length);
								setupScene(GameData.tables[20], GameData.tables[20][0],
										GameData.tables[17][8], GameData.tables[17][11], (byte) 4, (byte) 1,
										(short) 0);
							} else if (outcome == 4) {
								setupScene(GameData.tables[21], GameData.tables[21][0],
										GameData.tables[17][8], GameData.tables[17][11], (byte) 4, (byte) 1,
										(short) 0);
							} else if (GameData.lives == 0) {
								scene = new byte[GameData.tables[22].length + 5][];
								int row = 1;
								scene[row++] = GameData.tables[17][32];
								int width = GameData.renderText(
										new StringBuffer().append(shownLives).append(" * 300 = ")
												.append(shownLives * 300).toString(),
										0, 0);
								scene[row] = new byte[GameData.textBuffer.length + 1];
								System.arraycopy(GameData.textBuffer, 0, scene[row], 1,
										GameData.textBuffer.length);
								scene[row++][0] = (byte) (screenWidth - width >> 1);
								scene[row++] = GameData.tables[17][35];
								width = GameData.renderText(new StringBuffer()
										.append(shownScore + shownLives * 300)
										.toString(), 0, 0);
								scene[row] = new byte[GameData.textBuffer.length + 1];
								System.arraycopy(GameData.textBuffer, 0, scene[row], 1,
										GameData.textBuffer.length);
								scene[row++][0] = (byte) (screenWidth - width >> 1);
								++row;

								for (int index = row; index < GameData.tables[22].length
										+ 5; ++index) {
									scene[index] = GameData.tables[22][index - row + 1];
								}

								setupScene(null, GameData.tables[21][0], GameData.tables[17][9], null, (byte) 4,
										(byte) 2, (short) 0);
							} else {
								// Level summary: label and centred value pairs for coins, bonus,
								// stars, level bonus, level score and total, plus a closing row
								// after a blank one when the level was won. Outcome 5 has two rows
								// fewer and only a left key.
								int row = 1;
								int lines = 15;
								if (outcome == 5) {
									lines -= 2;
								}

								scene = new byte[lines][];
								scene[row++] = GameData.tables[17][29];
								int width = GameData.renderText(
										new StringBuffer()
												.append(GameData.coinIds.length)
												.append(" * 20 = ")
												.append(GameData.coinIds.length * 20).toString(),
										0, 0);
								scene[row] = new byte[GameData.textBuffer.length + 1];
								System.arraycopy(GameData.textBuffer, 0, scene[row], 1,
										GameData.textBuffer.length);
								scene[row++][0] = (byte) (screenWidth - width >> 1);
								scene[row++] = GameData.tables[17][30];
								width = GameData.renderText(new StringBuffer().append(bonusCount)
										.append(" * 50 = ").append(bonusCount * 50).toString(), 0, 0);
								scene[row] = new byte[GameData.textBuffer.length + 1];
								System.arraycopy(GameData.textBuffer, 0, scene[row], 1,
										GameData.textBuffer.length);
								scene[row++][0] = (byte) (screenWidth - width >> 1);
								scene[row++] = GameData.tables[17][31];
								width = GameData.renderText(new StringBuffer().append(stars)
										.append(" * 250 = ").append(stars * 250).toString(), 0, 0);
								scene[row] = new byte[GameData.textBuffer.length + 1];
								System.arraycopy(GameData.textBuffer, 0, scene[row], 1,
										GameData.textBuffer.length);
								scene[row++][0] = (byte) (screenWidth - width >> 1);
								scene[row++] = GameData.tables[17][33];
								width = GameData.renderText(new StringBuffer()
										.append(500 + (shownLevel / 5) * 250)
										.toString(), 0, 0);
								scene[row] = new byte[GameData.textBuffer.length + 1];
								System.arraycopy(GameData.textBuffer, 0, scene[row], 1,
										GameData.textBuffer.length);
								scene[row++][0] = (byte) (screenWidth - width >> 1);
								scene[row++] = GameData.tables[17][34];
								width = GameData.renderText(
										new StringBuffer().append(score).toString(), 0,
										0);
								scene[row] = new byte[GameData.textBuffer.length + 1];
								System.arraycopy(GameData.textBuffer, 0, scene[row], 1,
										GameData.textBuffer.length);
								scene[row++][0] = (byte) (screenWidth - width >> 1);
								scene[row++] = GameData.tables[17][35];
								width = GameData.renderText(
										new StringBuffer().append(GameData.totalScore)
												.toString(),
										0, 0);
								scene[row] = new byte[GameData.textBuffer.length + 1];
								System.arraycopy(GameData.textBuffer, 0, scene[row], 1,
										GameData.textBuffer.length);
								scene[row++][0] = (byte) (screenWidth - width >> 1);
								if (outcome == 1) {
									++row;
									scene[row++] = GameData.tables[17][36];
								}

								byte[] leftText = GameData.tables[17][8];
								byte[] rightText = GameData.tables[17][11];
								if (outcome == 5) {
									leftText = GameData.tables[17][9];
									rightText = null;
								}

								setupScene(null, GameData.tables[22][0], leftText, rightText, (byte) 4, (byte) 2, (short) 0);
							}

							this.dirty[6] = true;
							++step;
						} else if (step < 10) {
							++step;
							inputPending = false;
						} else if (step == 50) {
							progress = 50;
							this.dirty[2] = true;
							System.arraycopy(GameData.originalCells, 0, GameData.cells, 0,
									GameData.cells.length);
							GameData.runStage((byte) 2);
							++step;
						} else if (step == 51 && GameData.eventFlags[2]) {
							mode = 0;
							nextMode = 11;
							step = 6;
						} else if (inputPending) {
							translateKey(keyCode);
							// Right key: from the outcome 3 panel back to the pause menu; after a
							// game over to the records, with the continue data dropped; after a
							// won level or a death to the main-menu reload.
							if (keyCode == 65281 && rightSoftText != null) {
								this.dirty[3] = true;
								if (outcome == 3) {
									step = -1;
									lastAction = 2;
									mode = 10;
									outcome = 0;
								} else {
									if (outcome != 2 && outcome != 1) {
										if (outcome == 4) {
											nextMode = 1;
											mode = 8;
											step = -1;
											this.slotIndex = 0;
											GameData.continueSlot = 0;
											this.shownName = null;
											GameData.savedName = null;
										}
									} else {
										step = 100;
										mode = 3;
									}
								}
							} else if (keyCode == 65280 && leftSoftText != null) {
								this.dirty[3] = true;
								// Left key: a death or outcome 3 replays the level from step 50. A
								// game over opens the records in play context with a fresh 5-life
								// game, and a won level opens the mode 9 preview with lastAction
								// 1. Outcome 5 first shows the final summary, then the records as
								// a game over.
								if (outcome != 3 && outcome != 2) {
									if (outcome == 4) {
										nextMode = 11;
										mode = 8;
										step = -1;
										GameData.totalScore = 0;
										this.shownScore = 0;
										this.shownLevel = GameData.level;
										GameData.lives = 5;
										this.shownLives = 5;
										this.shownAward = GameData.award;
										this.shownName = GameData.savedName;
									} else if (outcome == 1) {
										step = -1;
										mode = 9;
										nextMode = 11;
										lastAction = 1;
										subMenu = 1;
									} else if (outcome == 5) {
										if (GameData.lives != 0) {
											GameData.lives = 0;
											this.slotIndex = 0;
											GameData.continueSlot = 0;
											GameData.totalScore = 0;
											this.shownName = null;
											GameData.savedName = null;
											step = -1;
										} else {
											nextMode = 1;
											mode = 8;
											outcome = 4;
											step = -1;
										}
									}
								} else {
									this.dirty[10] = true;
									step = 50;
									resetScene = true;
								}
							}

							inputPending = false;
						}
						break;
					default:
						break;
					}

					// Dropping the panel references lets their rows be collected before the next
					// screen builds its own.
					if (resetScene) {
						rightSoftText = null;
						leftSoftText = null;
						titleMessage = null;
						scene = null;
						System.gc();
						resetScene = false;
					}

					repaintPending = true;
					// render(null) draws straight to the display, and render clears repaintPending
					// after flushGraphics.
					render(null);

					while (repaintPending) {
						Thread.sleep(10L);
					}

					// frames are paced to 70 ms outside the loading screen
					int sleepTime = 5;
					long currentTime = System.currentTimeMillis();
					int timeDelta;
					// A frame that took 30 ms sleeps 40 and counts 70; one that took 90 ms sleeps
					// the minimum 5 and counts 95. Loading always sleeps 5.
					if (mode != 0 && currentTime - lastFrameTime < 70L) {
						sleepTime = (int) (70L - (currentTime - lastFrameTime));
						timeDelta = 70;
					} else {
						timeDelta = (int) (currentTime - lastFrameTime) + sleepTime;
					}

					lastFrameTime = currentTime;
					Thread.sleep(sleepTime);

					elapsedMs += timeDelta;
					++frames;
					if (elapsedMs >= 1000) {
						fps = frames;
						frames = -1;
						elapsedMs = 0;
					}

					// After the last shutdown step, sound is released, state is reset, and the
					// shutdown screen stays up until 2000 ms after startTime before destroyApp.
					if (shutdown) {
						SoundPlayer.release();
						current = null;
						this.dirty = null;
						lastMenuIndex = 0;
						menuIndex = 0;
						blinkTimer = 0;
						progress = 0;
						mode = 0;
						step = 0;
						int remaining = (int) (2000L - (System.currentTimeMillis() - startTime));
						if (remaining > 0) {
							Thread.sleep(remaining);
						}

						this.midlet.destroyApp(true);
					}

					System.gc();
				}
			} catch (Exception error) {
				error.printStackTrace();
			}
		}

	}

	/**
	 * Prepares a panel. It optionally replaces scene, resets the selection to row 1, sizes the
	 * panel from the row count, optionally starts at startIndex, and encodes the title. scene must
	 * already be set when newScene is null, since its length drives the layout.
	 */
	public static final void setupScene(byte[][] newScene, Object title, byte[] leftText, byte[] rightText,
			byte layoutType, byte themeIndex, short startIndex) {
		if (newScene != null) {
			scene = newScene;
		}

		layout = layoutType;
		theme = themeIndex;
		firstVisible = 1;
		lastSelected = 1;
		selected = 1;
		scrollbarVisible = 0;
		scrollOffset = 0;

		// Four rows give panelHeight 50, panelY (220 - 50 - 30) >> 1 = 70, visibleRows 4 and textY
		// 70 + 16 + 1 = 87.
		panelHeight = (short) ((scene.length - 1) * 12 + 2);
		if (panelHeight > 150) {
			panelHeight = 150;
		}

		panelY = (short) (screenHeight - panelHeight - 4 - 26 >> 1);
		visibleRows = (short) (panelHeight / 12);
		textY = (short) (panelY + 13 + 3 + (panelHeight - (visibleRows * 12) >> 1));
		// This holds only when there are more rows than fit: 20 rows give a height of 150, 12
		// visible rows and a thumb of 12 * 150 / 20 = 90 px, stored as 90 << 8.
		if (scene.length - 1 != visibleRows) {
			rowStep = visibleRows * panelHeight / (scene.length - 1) << 8;
			scrollbarVisible = 6;
		}

		// A start row past 1 selects it and scrolls to it, keeping the last page full and the
		// thumb inside the track.
		if (startIndex > 1) {
			lastSelected = startIndex;
			selected = startIndex;
			firstVisible = startIndex;
			if (firstVisible + visibleRows > scene.length) {
				firstVisible = (short) (scene.length - visibleRows);
			}

			scrollOffset = (short) (firstVisible * (rowStep / visibleRows));
			if (scrollOffset + rowStep > panelHeight << 8) {
				scrollOffset = (short) (panelHeight - (rowStep >> 8) << 8);
			}
		}

		// textBuffer is cleared first. If renderText leaves it null, the title is cast and used as
		// an already encoded row; otherwise the encoded title gets its centred x in byte 0.
		GameData.textBuffer = null;
		int titleWidth = GameData.renderText(title, 0, 0);
		if (GameData.textBuffer != null) {
			titleMessage = new byte[GameData.textBuffer.length + 1];
			System.arraycopy(GameData.textBuffer, 0, titleMessage, 1, GameData.textBuffer.length);
			titleMessage[0] = (byte) (screenWidth - titleWidth >> 1);
		} else {
			titleMessage = (byte[]) title;
		}

		leftSoftText = leftText;
		rightSoftText = rightText;
	}

	/**
	 * Turns an internal key code into a panel action and applies list movement. It returns the
	 * code for a soft key whose label is shown, the selected row for fire in layout 3, and -2
	 * otherwise, and it always clears inputPending.
	 */
	public static int translateKey(int key) {
		int action = -2;
		if (key == 65280 && leftSoftText != null || key == 65281 && rightSoftText != null) {
			action = key;
		} else if (layout == 3) {
			if (key == 65286) {
				action = selected;
			} else if (key == 65290) {
				// Up from row 1 wraps to the last row and scrolls to the end; up past the top
				// visible row pages back by visibleRows.
				if (--selected == 0) {
					short last = (short) (scene.length - 1);
					selected = last;
					lastSelected = last;
					firstVisible = last;
					scrollOffset = (short) (panelHeight - (rowStep >> 8) << 8);
					if (firstVisible + visibleRows > scene.length) {
						firstVisible = (short) (scene.length - visibleRows);
					}
				} else if (selected == firstVisible - 1) {
					if ((firstVisible -= visibleRows) < 1) {
						firstVisible = 1;
					}

					if ((scrollOffset -= rowStep) < 0) {
						scrollOffset = 0;
					}

					lastSelected = selected;
				}

				SoundPlayer.play((byte) 0);
				dirty[7] = true;
			} else if (key == 65288) {
				// Down from the last row wraps to row 1, and entering a new page advances it. With
				// 10 rows and 4 visible (scene.length 11), row 5 pages to rows 5-8 and row 9 to
				// rows 7-10, clamped so the page stays full.
				if (++selected == scene.length) {
					selected = 1;
					lastSelected = 1;
					firstVisible = 1;
					scrollOffset = 0;
				} else if ((selected - 1) % visibleRows == 0) {
					if ((firstVisible += visibleRows) + visibleRows > scene.length) {
						firstVisible = (short) (scene.length - visibleRows);
					}

					if ((scrollOffset += rowStep) + rowStep > panelHeight << 8) {
						scrollOffset = (short) (panelHeight - (rowStep >> 8) << 8);
					}

					// Equal selected and lastSelected make render redraw every visible row after a
					// page change.
					lastSelected = selected;
				}

				SoundPlayer.play((byte) 0);
				dirty[7] = true;
			}
		} else if (layout == 4) {
			// Layout 4 pages the text by visibleRows, and fire does nothing here.
			if (key == 65290) {
				if ((selected -= visibleRows) < 1) {
					selected = 1;
				}

				if ((scrollOffset -= rowStep) < 0) {
					scrollOffset = 0;
				}

				firstVisible = lastSelected = selected;
				dirty[7] = true;
			}

			if (key == 65288) {
				if ((selected += visibleRows) + visibleRows > scene.length) {
					selected = (short) (scene.length - visibleRows);
				}

				if ((scrollOffset += rowStep) + rowStep > panelHeight << 8) {
					scrollOffset = (short) (panelHeight - (rowStep >> 8) << 8);
				}

				firstVisible = lastSelected = selected;
				dirty[7] = true;
			}
		}

		inputPending = false;
		return action;
	}

	/**
	 * Draws whatever the dirty flags request, on the given Graphics or, for null, on the canvas
	 * clipped to the screen, then flushes and clears repaintPending. The early return used to fill
	 * backBuffer skips the flush and leaves dirty[3] set.
	 */
	public void render(Graphics graphics) {
		if (graphics == null) {
			graphics = getGraphics();
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}

		if (dirty[0]) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			dirty[0] = false;
		}

		// The first splash is centred exactly; later ones sit 6 px higher.
		if (dirty[1] && splashImage != null) {
			int offset = 6;
			if (step <= -3) {
				offset = 0;
			}

			graphics.drawImage(splashImage, halfWidth, halfHeight - offset, Graphics.HCENTER | Graphics.VCENTER);
			dirty[1] = false;
		}

		if (dirty[2]) {
			graphics.setColor(0xffffff);
			// A 104 by 10 outline centred near the bottom, filled to progress pixels wide.
			graphics.drawRect((screenWidth - 100 - 4 >> 1), screenHeight - 11, 103, 9);
			if (progress > 100) {
				progress = 100;
			}

			graphics.fillRect((screenWidth - 100 >> 1), screenHeight - 9, progress, 6);
			dirty[2] = false;
		}

		if (dirty[3]) {
			if (mode != 11) {
				// map is 13 cells wide, 16 pixels per cell
				int column = -cameraX / 16;
				int row = -cameraY / 16;
				int startIndex = row * 13 + column;
				int drawX = cameraX + (column * 16);
				int drawY = cameraY + (row * 16);
				int startX = drawX;
				int rowStart = startIndex;
				short maxX = screenWidth;
				short maxY = screenHeight;
				// When filling backBuffer before play, the whole 208 by 220 map is covered.
				if (mode == 0 && nextMode == 11) {
					maxX = 208;
					maxY = 220;
					graphics.setClip(0, 0, 208, 220);
				}

				// Cells run 13 per row. When drawX passes the right edge, drawing wraps to the
				// next row and i jumps to that row's start, stopping once 16 px below maxY.
				for (int i = startIndex; i < 195; ++i) {
					byte cellType = GameData.cells[i];
					int spriteId = 48;
					int spriteY = drawY;
					boolean wallAbove = false;
					boolean topEdge = false;
					boolean wallLeft = false;
					boolean leftEdge = false;
					if (cellType > 0 && cellType < 5) {
						// Cell type to sprite: 1 to 4 floors, 15 the exit (closed or open by
						// exitOpen), 100 to 103 tall sprites drawn 16 px higher.
						spriteId += cellType;
					} else if (cellType >= 16 && cellType < 18) {
						spriteId = 53 + cellType - 16;
					} else if (cellType == 15) {
						spriteId = 55 + exitOpen;
					} else if (cellType >= 104) {
						spriteId = 57 + cellType - 104;
					} else if (cellType >= 100 && cellType < 104) {
						spriteId = 66 + (cellType - 100);
						spriteY -= 16;
					}

					// Sprite 59 being loaded turns on the wall set. Cells 10-11 use sprites 60-61,
					// and wall cells 5-9 use sprite 59 with edge strips where the cell above or
					// left is not 5-11. Other cells get shadow strips from a wall above or to the
					// left.
					if (GameData.sprites[59] != null) {
						if (cellType >= 10 && cellType < 12) {
							spriteId = 60 + cellType - 10;
						} else if (cellType >= 5 && cellType <= 9) {
							spriteId = 59;
							int above = i - 13;
							if (GameData.cells[above] < 5 || GameData.cells[above] > 11) {
								topEdge = true;
							}

							int left = i - 1;
							if (GameData.cells[left] < 5 || GameData.cells[left] > 11) {
								leftEdge = true;
							}
						} else {
							int above = i - 13;
							if (above > 0 && GameData.cells[above] >= 5
									&& GameData.cells[above] <= 9) {
								wallAbove = true;
							}

							int left = i - 1;
							if (left > 0 && GameData.cells[left] >= 5
									&& GameData.cells[left] <= 9) {
								wallLeft = true;
							}
						}
					}

					graphics.drawImage(GameData.sprites[spriteId], drawX, spriteY, 0);
					if (GameData.sprites[59] != null) {
						if (topEdge) {
							graphics.drawImage(GameData.sprites[64], drawX, drawY - 2, 0);
						}

						if (leftEdge) {
							graphics.drawImage(GameData.sprites[63], drawX - 1, drawY, 0);
						}

						if (wallAbove) {
							graphics.drawImage(GameData.sprites[62], drawX, drawY - 1, 0);
						}

						if (wallLeft) {
							graphics.drawImage(GameData.sprites[65], drawX - 1, drawY, 0);
						}
					}

					drawX += 16;
					if (drawX > maxX) {
						drawX = startX;
						drawY += 16;
						if (drawY > maxY + 16) {
							break;
						}

						rowStart += 13;
						i = rowStart - 1;
					}
				}

				if (mode == 0 && nextMode == 11) {
					return;
				}
			} else {
				// During play the pre-rendered map is blitted at the camera offset.
				graphics.drawImage(backBuffer, cameraX, cameraY, 0);
			}

			// Actors are layered as pickups, decorations, hero, then enemies; pickups whose frame
			// is -1 are skipped.
			for (int collectibleIndex = 0; collectibleIndex < GameData.pickupIds.length; ++collectibleIndex) {
				GameActor collectibleActor = GameData.actors[GameData.pickupIds[collectibleIndex]];
				int frame;
				if ((frame = collectibleActor.frameIndex()) != -1) {
					graphics.drawImage(GameData.sprites[frame], collectibleActor.x + cameraX,
							collectibleActor.y + cameraY, 0);
				}
			}

			for (int decorIndex = 0; decorIndex < GameData.decorIds.length; ++decorIndex) {
				GameActor decorActor = GameData.actors[GameData.decorIds[decorIndex]];
				graphics.drawImage(GameData.sprites[47], decorActor.x + cameraX, decorActor.y + cameraY, 0);
			}

			GameActor hero = GameData.hero;
			graphics.drawImage(GameData.sprites[hero.frameIndex()], hero.x + cameraX, hero.y + cameraY, 0);

			for (int i = 0; i < GameData.enemyIds.length; ++i) {
				GameActor enemyActor = GameData.actors[GameData.enemyIds[i]];
				if (enemyActor.state != -1) {
					// An enemy's sprite depends on the actor just before it. Kind 0 gives 10 and
					// kind 4 gives 16 or 17; otherwise a moving enemy faces 33 + 3 * direction (41
					// for direction 3), and sprite 42 shows while its delay is above 12.
					GameActor ownerActor = GameData.actors[GameData.enemyIds[i] - 1];
					int spriteId = 0;
					if (ownerActor.kind == 0) {
						spriteId = 10;
					} else if (ownerActor.kind == 4) {
						spriteId = 16;
						if (enemyActor.state != 1) {
							++spriteId;
						}
					} else if (enemyActor.state == 1) {
						spriteId = 33 + enemyActor.direction * 3;
						if (enemyActor.direction == 3) {
							--spriteId;
						}
					} else if (enemyActor.delay > 12) {
						spriteId = 42;
					}

					if (spriteId != 0) {
						graphics.drawImage(GameData.sprites[spriteId], enemyActor.x + cameraX, enemyActor.y + cameraY, 0);
					}
				}
			}

			// Bonus icon and digits in the corner, in normal play only.
			if (bonusCount != 0 && !panning && !mapView) {
				graphics.drawImage(GameData.sprites[10], -2, -2, 0);
				GameData.drawText(graphics, 12, 2, coinDigits);
			}

			dirty[3] = false;
		}

		// baseY = (220 - 16 * 5) >> 1 = 70, so label i sits at 70 + 16i. On entry all labels are
		// redrawn; otherwise only the old and new rows.
		if (dirty[5]) {
			int itemHeight = 16;
			int baseY = (screenHeight - itemHeight * menuLabels.length) >> 1;
			if (menuIndex == lastMenuIndex) {
				int itemY = baseY - itemHeight;

				for (int i = 0; i < menuLabels.length; ++i) {
					if (i != menuIndex) {
						GameData.textColor = 2;
					} else {
						GameData.textColor = 1;
					}

					GameData.drawText(graphics, (screenWidth - GameData.renderText(menuLabels[i], 0, 0)) >> 1,
							itemY += itemHeight, GameData.textBuffer);
				}
			} else {
				GameData.textColor = 2;
				GameData.drawText(graphics,
						(screenWidth - GameData.renderText(menuLabels[lastMenuIndex], 0, 0)) >> 1,
						baseY + itemHeight * lastMenuIndex, GameData.textBuffer);
				GameData.textColor = 1;
				GameData.drawText(graphics, (screenWidth - GameData.renderText(menuLabels[menuIndex], 0, 0)) >> 1,
						baseY + itemHeight * menuIndex, GameData.textBuffer);
				lastMenuIndex = menuIndex;
			}

			GameData.textColor = 0;
			dirty[5] = false;
		}

		// Boxed name field at textY with a one-pixel underline cursor under slot cursorSlot, sized
		// by that character's width.
		if (dirty[9]) {
			int textWidth = GameData.renderText(nameChars, 0, 0);
			int textX = (screenWidth - textWidth) >> 1;
			int cursorX = 0;
			graphics.setColor(palette[(theme * 3) + 2]);
			graphics.fillRect(17, textY - 1, 142, 12);
			graphics.setColor(palette[(theme * 3) + 1]);
			graphics.drawRect(16, textY - 2, 143, 13);

			GameData.drawText(graphics, textX, textY, nameChars);
			int cursorWidth = GameData.renderText(nameChars, cursorSlot, 1) - 1;
			if (cursorSlot > 0) {
				cursorX = GameData.renderText(nameChars, 0, cursorSlot);
			}

			if (++blinkTimer < 10) {
				graphics.setColor(0xffffff);
				graphics.fillRect(textX + cursorX, textY + 9 - 1, cursorWidth, 1);// cursor
			} else if (blinkTimer > 29) {
				blinkTimer = 0;
			}
		}

		if (dirty[6] && step > -1) {
			if (step < 9) {
				if (step < 8) {
					// the panel grows over the first eight frames
					int stepW = 9 * (step + 1);
					int stepH = (panelHeight >> 4) * (step + 1);
					graphics.setColor(palette[theme * 3]);
					graphics.fillRect(halfWidth - stepW, halfHeight - stepH, stepW << 1, stepH << 1);

					int stepIdx = step + 1;
					if (titleMessage != null) {
						graphics.fillRect(halfWidth - stepW, (panelY + ((13 - stepIdx) >> 1)), stepW << 1, stepIdx);
					}

					int barW = 2 * (step + 1);
					if (leftSoftText != null) {
						graphics.fillRect(34 - barW, panelY + 4 + panelHeight + 13 + ((13 - stepIdx) >> 1),
								barW << 1, stepIdx);
					}

					if (rightSoftText != null) {
						graphics.fillRect(142 - barW, panelY + 4 + panelHeight + 13 + ((13 - stepIdx) >> 1),
								barW << 1, stepIdx);
					}
				} else if (step == 8) {
					graphics.setColor(palette[theme * 3]);
					graphics.fillRect(15, panelY + 13 + 2, 146, panelHeight);
					if (titleMessage != null) {
						graphics.fillRect(14, panelY + 1, 148, 11);
					}

					if (leftSoftText != null) {
						graphics.fillRect(14, panelY + 13 + panelHeight + 5, 40, 11);
					}

					if (rightSoftText != null) {
						graphics.fillRect(122, panelY + 13 + panelHeight + 5, 40, 11);
					}

					graphics.setColor(palette[(theme * 3) + 1]);
					graphics.drawRect(13, panelY + 13, 148, panelHeight + 2);
					if (scrollbarVisible != 0) {
						graphics.fillRect(155, panelY + 13, 1, panelHeight + 4);
					}

					if (titleMessage != null) {
						graphics.fillRect(13, panelY, 150, 1);
						graphics.fillRect(13, panelY + 1, 1, 12);
					}

					if (leftSoftText != null) {
						graphics.fillRect(13, panelY + 13 + panelHeight + 3, 1, 14);
						graphics.fillRect(14, panelY + 13 + panelHeight + 4, 41, 1);
					}

					if (rightSoftText != null) {
						graphics.fillRect(122, panelY + 13 + panelHeight + 3, 1, 14);
						graphics.fillRect(122, panelY + 13 + panelHeight + 4, 40, 1);
					}

					graphics.setColor(palette[(theme * 3) + 2]);
					graphics.drawRect(14, panelY + 13 + 1, 148, panelHeight + 2);
					if (scrollbarVisible != 0) {
						graphics.fillRect(156, panelY + 13 + 2, 1, panelHeight);
					}

					if (titleMessage != null) {
						graphics.fillRect(162, panelY + 1, 1, 13);
						graphics.fillRect(14, panelY + 13 - 1, 148, 1);
					}

					if (leftSoftText != null) {
						graphics.fillRect(14, panelY + 26 + panelHeight + 3, 41, 1);
						graphics.fillRect(54, panelY + 13 + panelHeight + 3, 1, 13);
					}

					if (rightSoftText != null) {
						graphics.fillRect(162, panelY + 13 + panelHeight + 2, 1, 14);
						graphics.fillRect(123, panelY + 26 + panelHeight + 3, 40, 1);
					}
				}
			} else {
				if (titleMessage != null) {
					GameData.drawText(graphics, -1, panelY + 2, titleMessage);
				}

				if (leftSoftText != null) {
					GameData.drawText(graphics, -1, panelY + 13 + panelHeight + 6, leftSoftText);
				}

				if (rightSoftText != null) {
					GameData.drawText(graphics, -1, panelY + 13 + panelHeight + 6, rightSoftText);
				}

				dirty[7] = true;
				dirty[6] = false;
			}
		}

		if (dirty[7]) {
			// Rows are drawn only once the panel is interactive (step 10).
			if (step == 10) {
				if (selected == lastSelected) {
					if (scrollbarVisible != 0) {
						graphics.setColor(palette[theme * 3]);
						graphics.fillRect(157, panelY + 13 + 2, 4, panelHeight);
						graphics.setColor(palette[(theme * 3) + 1]);
						graphics.fillRect(157, (panelY + 13 + 2 + (scrollOffset >> 8)), 4, 1);
						graphics.fillRect(157, (panelY + 13 + 2 + (scrollOffset >> 8)), 1, rowStep >> 8);
						graphics.setColor(palette[(theme * 3) + 2]);
						graphics.fillRect(158, panelY + 13 + 1 + (scrollOffset + rowStep >> 8), 3, 1);
						graphics.fillRect(160, (panelY + 13 + 3 + (scrollOffset >> 8)), 1, (rowStep >> 8) - 1);
					}
				}

				int y = textY;
				graphics.setColor(palette[theme * 3]);

				// Full repaint after a page change or on entry; lists with a scrollbar shift their
				// text 3 px left.
				if (selected == lastSelected) {
					graphics.fillRect(15, panelY + 13 + 2, 146 - scrollbarVisible, panelHeight);
					if (layout == 3 && scrollbarVisible != 0) {
						graphics.translate(-3, 0);
					}

					for (int index = firstVisible; index < firstVisible + visibleRows; ++index) {
						GameData.drawText(graphics, -1, y, scene[index]);
						y += 12;
					}

					if (layout == 3 && scrollbarVisible != 0) {
						graphics.translate(3, 0);
					}

					y = textY;
				} else if (layout == 3) {
					graphics.fillRect(16, y + (lastSelected - firstVisible) * 12 - 2, 144 - scrollbarVisible, 12);
					if (scrollbarVisible != 0) {
						graphics.translate(-3, 0);
					}

					GameData.drawText(graphics, -1, y + (lastSelected - firstVisible) * 12, scene[lastSelected]);
					if (scrollbarVisible != 0) {
						graphics.translate(3, 0);
					}

					lastSelected = selected;
				}

				if (layout == 3) {
					graphics.setColor(palette[(theme * 3) + 2]);
					graphics.fillRect(17, y + (selected - firstVisible) * 12 - 1, 142 - scrollbarVisible, 10);
					graphics.setColor(palette[(theme * 3) + 1]);
					graphics.drawRect(16, y + (selected - firstVisible) * 12 - 2, 143 - scrollbarVisible, 11);
					if (scrollbarVisible != 0) {
						graphics.translate(-3, 0);
					}

					GameData.drawText(graphics, -1, y + (selected - firstVisible) * 12, scene[selected]);
					if (scrollbarVisible != 0) {
						graphics.translate(3, 0);
					}

					if (subMenu == 10) {
						// on/off switches of the settings list
						int left = 21;
						y--;

						for (int entry = firstVisible; entry < firstVisible + visibleRows; ++entry) {
							int shapes = 0;
							int dotIndex = 0;

							// dotPattern is read as groups. A header byte holds a colour index in
							// its high nibble (above 2 means white) and a rectangle count in its
							// low nibble, then two bytes per rectangle give x,y and width,height
							// nibbles. Three groups are drawn for a setting at 0 and five for a
							// setting at 1.
							while (dotIndex < dotPattern.length) {
								int colorIndex = (dotPattern[dotIndex] & 255) >> 4;
								int rectCount = dotPattern[dotIndex++] & 15;
								int dotColor;
								if (colorIndex > 2) {
									dotColor = 0xffffff;
								} else {
									dotColor = palette[(theme * 3) + colorIndex];
								}

								graphics.setColor(dotColor);

								for (int rect = 0; rect < rectCount; ++rect) {
									graphics.fillRect(left + ((dotPattern[dotIndex] & 255) >> 4),
											y + (dotPattern[dotIndex++] & 15),
											(dotPattern[dotIndex] & 255) >> 4, dotPattern[dotIndex++] & 15);
								}

								shapes++;
								if (shapes == 3 + settings[entry - 1] * 2) {
									break;
								}
							}

							y += 12;
						}
					}
				}

				dirty[7] = false;
			}
		}

		// Map-view HUD: the pan shows two text rows, and afterwards the top row blinks with
		// progress, on while it is below 5 and off until it passes 10. Total digits are
		// right-aligned at 7 px each, so 4 digits start at 176 - 28 - 2 = 146.
		if (dirty[4]) {
			if (panning) {
				GameData.drawText(graphics, -1, 16, GameData.tables[17][24]);
				GameData.drawText(graphics, -1, screenHeight - 5 - 9, GameData.tables[17][25]);
			} else if (progress++ < 5) {
				GameData.drawText(graphics, -1, 16, GameData.tables[17][24]);
			} else if (progress > 10) {
				progress = 0;
			}

			graphics.drawImage(GameData.sprites[1], 2, 0, 0);
			GameData.drawText(graphics, 20, 4, livesDigits);
			graphics.drawImage(GameData.sprites[10], 37, 0, 0);
			GameData.drawText(graphics, 51, 4, coinDigits);
			GameData.drawText(graphics, screenWidth - totalDigits.length * 7 - 2, 4, totalDigits);
			dirty[4] = false;
		}

		if (dirty[8]) {
			GameData.textColor = 1;
			// Three lines cut from one string at characters 0-6, 7-8 and 9-12, centred and 19 px
			// apart, starting at y = 85.
			int row = (screenHeight - 57 >> 1) - 15;
			int textX = (screenWidth
					- GameData.renderText(
							"\u0421\u041f\u0410\u0421\u0418\u0411\u041e\u0417\u0410\u0418\u0413"
									+ "\u0420\u0423",
							0, 7))
					>> 1;
			row += 19;
			GameData.drawText(graphics, textX, row, GameData.textBuffer);
			textX = (screenWidth
					- GameData.renderText(
							"\u0421\u041f\u0410\u0421\u0418\u0411\u041e\u0417\u0410\u0418\u0413"
									+ "\u0420\u0423",
							7, 2))
					>> 1;
			row += 19;
			GameData.drawText(graphics, textX, row, GameData.textBuffer);
			textX = (screenWidth
					- GameData.renderText(
							"\u0421\u041f\u0410\u0421\u0418\u0411\u041e\u0417\u0410\u0418\u0413"
									+ "\u0420\u0423",
							9, 4))
					>> 1;
			row += 19;
			GameData.drawText(graphics, textX, row, GameData.textBuffer);
			GameData.textColor = 0;
			dirty[8] = false;
		}

		// Loading text: row 26 of table 17, then row 27, or row 28 for dirty[11].
		if (dirty[10] || dirty[11]) {
			int row = (screenHeight - 28 >> 1) - 15;
			row += 17;
			GameData.drawText(graphics, -1, row, GameData.tables[17][26]);
			int line = 27;
			if (dirty[11]) {
				line = 28;
			}

			row += 17;
			GameData.drawText(graphics, -1, row, GameData.tables[17][line]);
			dirty[11] = false;
			dirty[10] = false;
		}

		flushGraphics();
		repaintPending = false;
	}

	/**
	 * Maps a raw key to an internal code and flags it pending. Raw -6 and -7 skip getGameAction.
	 * The checks run in order, so the -6/star and -7/pound tests win over FIRE, and FIRE wins over
	 * directions. keyCode is zeroed first so an unmapped key leaves no input.
	 */
	public void keyPressed(int key) {
		keyCode = 0;

		int action = 0;
		if (key != -6 && key != -7) {
			action = getGameAction(key);
		}

		if (key == -6 || key == KEY_STAR) {
			keyCode = 65280;
		} else if (key == -7 || key == KEY_POUND) {
			keyCode = 65281;
		} else if (action == FIRE || key == KEY_NUM5) {
			keyCode = 65286;
		} else if (action == LEFT || key == KEY_NUM4) {
			keyCode = 65289;
		} else if (action == RIGHT || key == KEY_NUM6) {
			keyCode = 65287;
		} else if (action == UP || key == KEY_NUM2) {
			keyCode = 65290;
		} else if (action == DOWN || key == KEY_NUM8) {
			keyCode = 65288;
		} else if (key == KEY_NUM3) {
			keyCode = 65282;
		} else if (key == KEY_NUM9) {
			keyCode = 65283;
		} else if (key == KEY_NUM1) {
			keyCode = 65284;
		} else if (key == KEY_NUM7) {
			keyCode = 65285;
		} else if (key == KEY_NUM0) {
			keyCode = 65291;
		}

		if (keyCode != 0) {
			inputPending = true;
		}

	}

	/**
	 * Uses the same mapping, but only releasing the key stored in keyCode clears the pending input
	 * and the repeat, so letting go of an earlier key leaves a newer one active.
	 */
	public void keyReleased(int key) {
		int button = 0;

		int action = 0;
		if (key != -6 && key != -7) {
			action = getGameAction(key);
		}
		if (key == -6 || key == KEY_STAR) {
			button = 65280;
		} else if (key == -7 || key == KEY_POUND) {
			button = 65281;
		} else if (action == FIRE || key == KEY_NUM5) {
			button = 65286;
		} else if (action == LEFT || key == KEY_NUM4) {
			button = 65289;
		} else if (action == RIGHT || key == KEY_NUM6) {
			button = 65287;
		} else if (action == UP || key == KEY_NUM2) {
			button = 65290;
		} else if (action == DOWN || key == KEY_NUM8) {
			button = 65288;
		} else if (key == KEY_NUM3) {
			button = 65282;
		} else if (key == KEY_NUM9) {
			button = 65283;
		} else if (key == KEY_NUM1) {
			button = 65284;
		} else if (key == KEY_NUM7) {
			button = 65285;
		} else if (key == KEY_NUM0) {
			button = 65291;
		}

		if (keyCode == button) {
			inputPending = false;
			keyRepeat = false;
			lastKeyTime = 0L;
		}
	}

	static {
		// Nine colours, three per theme for themes 0 to 2.
		palette = new int[] { 1324156, 6597856, 64, 8062744, 15953294, 4194304, 744448, 7648838, 9728 };
	}

	/**
	 * Read only by the settings-list switch drawing in render.
	 */
	public static final byte[] dotPattern = { 5, 17, -120, 48, 65, 57, 65, 3, 20, -109, 20, 19, 56, 65, 119, 17, -125,
			20, 37, 39, 17, 19, 20, 34, 17, 49, 65, 114, 17, 18, 67, 36, 52, 66, 49, 68, 34 };

	/**
	 * Main menu labels in display order; mode 1 compares the highlighted label with these strings
	 * to pick its target.
	 */
	public static final String[] menuLabels = new String[] { "\u0421\u0422\u0410\u0420\u0422",
			"\u0420\u0415\u0417\u0423\u041b\u042c\u0422\u0410\u0422", "\u041d\u0410\u0421\u0422\u0420\u041e\u0419\u041a\u0418",
			"\u0421\u041f\u0420\u0410\u0412\u041a\u0410", "\u0412\u042b\u0425\u041e\u0414" };

}
