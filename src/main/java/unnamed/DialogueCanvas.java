/*
 * Runs the game on its own thread: start launches run, which loads options, the font, the melody
 * players, images and texts, creates the actors, and then ticks about every 62 ms. Each tick
 * updates the top window of windowStack and draws it into a 176x208 back buffer, which paint
 * copies to the screen. Key events reach the game through keyToMask as bits in pressedKeys,
 * cleared after each tick, and in keyState, held until release. hideNotify stops ticking and the
 * music, and after the canvas is shown again the next tick restarts the melody. Inventory rows in
 * effects, a three-slot message queue, and game and option saves in record stores share state with
 * the static fields of GameState and Actor.
 */
package unnamed;

import Container.GameMIDlet;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Main canvas: runs the game loop and handles input, drawing, sound and image resources.
public final class DialogueCanvas extends FullCanvas implements Runnable {
    public Thread gameThread = null;
    public boolean hidden = false;
    /**
     * Only the game thread's loops poll this. stop sets it and start clears it.
     */
    private boolean stopRequested = false;
    public static final Random random = new Random(System.currentTimeMillis());
    public static final Sprites sprites = new Sprites();
    public static PngArchive imageArchive = new PngArchive();
    public TrigTable trig = new TrigTable();
    public static Graphics backBuffer;
    public static Image backBufferImage;
    /**
     * The windows are built once at class load, each with its own id from 0 to 19, and no window
     * takes id 13. tick and render only ever act on whichever of them is last in windowStack.
     */
    public static final GameState startWindow = new GameState(0);
    public static final GameState sceneWindow = new GameState(1);

    static {
        // this state is only constructed, no reference is kept
        new GameState(2);
    }

    public static final GameState gameWindow = new GameState(3);
    public static final GameState menuWindow = new GameState(4);
    public static final GameState popupWindow = new GameState(5);
    public static final GameState shopState = new GameState(6);
    public static final GameState stateGame = new GameState(7);
    public static final GameState statePause = new GameState(8);
    public static final GameState stateWin = new GameState(9);
    public static final GameState sceneTable = new GameState(10);
    public static final GameState actTable = new GameState(11);
    public static final GameState roomWindow = new GameState(12);
    public static final GameState mapWindow = new GameState(14);
    public static final GameState endWindow = new GameState(15);
    public static final GameState endState = new GameState(16);
    public static final GameState pauseWindow = new GameState(18);
    public static final GameState stateTransition = new GameState(17);

    static {
        // this state is only constructed, no reference is kept
        new GameState(19);
    }

    /**
     * Advanced once per tick unless frozen is set.
     */
    public static int frameCount = 0;
    public static long lastFrameTime = 0;
    /**
     * Starts at 0, so the first pass of the loop in run is already due and ticks at once.
     */
    public static long nextTickTime = 0;
    public static GameMIDlet midlet = null;
    /**
     * pressedKeys collects the keys pressed since the last tick and is zeroed after each tick, so
     * it only reports new presses. keyState keeps a bit set until that key is released.
     */
    public int pressedKeys = 0;
    public int keyState = 0;
    /**
     * The last element is the active window: tick updates only that one, and render draws only
     * that one, plus the one below it when the top has type 5.
     */
    public Vector windowStack = new Vector();
    /**
     * One player per melody slot, in the same order as the file names in createMelodyPlayer.
     */
    public static Player[] players = new Player[4];
    /**
     * Starts at -1, meaning no melody has been played yet. nextMelody uses the same starting
     * value.
     */
    public int currentMelody = -1;
    public int nextMelody = -1;
    public static int iconWidth = 0;
    public static int iconHeight = 0;
    /**
     * images and imageFlags run in parallel over the same 172 indices. A flag of 1 marks an image
     * that loadImages should decode.
     */
    public Image[] images = new Image[172];
    public byte[] imageFlags = new byte[172];
    public int stateFlags;
    /**
     * Each element is an int[3] holding {type, count, param}. addItem, consumeItem, findValue and
     * saveGame all rely on this layout.
     */
    public Vector effects = new Vector();
    public int selectedItem;
    public boolean[] flags = new boolean[2];
    public boolean paused = false;
    public static int[] counters = new int[2];
    /**
     * Both bytes are stored in the "cheburSimopt" record store. A positive optionBytes[0] allows
     * tick to restart the music.
     */
    public byte[] optionBytes = new byte[2];
    public byte[] musicFlags = new byte[2];
    /**
     * labels and messageTimers form a three-slot queue that is filled from slot 0. A null label
     * ends the used part, and each timer counts ticks until its label is dropped.
     */
    public String[] labels = {null, null, null};
    public int[] messageTimers = {0, 0, 0};
    public byte direction;
    public int cameraX = 280;
    public int cameraY = 0;
    public int roomWidth;
    public int[][] roomSpots;
    /**
     * Columns 0 to 3 of a row are the left, top, right and bottom of a rectangle, and column 6 is
     * the id that hitTestButton returns. Rows with -1 as left and 0 as right enclose no integer x,
     * so they never match.
     */
    public int[][] room0Spots = new int[][]{
        {230, 58, 273, 135, 251, 5, 0, 251, 20, 0},
        {338, 63, 381, 140, 359, 5, 1, 359, 20, 0},
        {100, 180, 189, 193, 150, 45, 3, 0, 0, 0},
        {10, 97, 58, 202, 32, 35, 2, 0, 0, 0},
        {70, 69, 127, 156, 99, 1, 4, 0, 0, 0},
        {525, 48, 560, 88, 540, 5, 5, 0, 0, 0},
        {-1, -1, 0, 0, 0, 0, 6, 0, 0, 1},
        {560, 0, 580, 215, 570, 20, 8, 0, 0, 0},
        {-1, 0, 20, 215, 10, 20, 10, 0, 0, 0}
    };
    public int[][] room1Spots = new int[][]{
        {10, 110, 165, 133, 100, 20, 7, 0, 0, 0},
        {213, 3, 373, 132, 293, 10, 12, 0, 0, 0},
        {100, 180, 189, 193, 113, 45, 3, 0, 0, 0},
        {-1, -1, 0, 0, 0, 0, 6, 0, 0, 1},
        {-1, 0, 20, 215, 10, 20, 9, 0, 0, 0},
        {380, 0, 400, 215, 385, 20, 10, 0, 0, 0}
    };
    public int[][] room2Spots = new int[][]{
        {-1, 0, 20, 215, 10, 20, 8, 0, 0, 0},
        {380, 0, 400, 215, 385, 20, 9, 0, 0, 0},
        {11, 122, 63, 146, 35, 10, 11, 0, 0, 0},
        {330, 95, 380, 145, 340, 10, 13, 0, 0, 0}
    };
    public int[] animationFrames = new int[]{
        0, 77, 48, 14, 3, 55, 11, 23, 4, 53, 9, 3,
        17, 63, 31, 16, 18, 56, 30, 9, 19, 53, 6, 4,
        34, 39, 14, 18, 36, 37, 10, 3, 48, 80, 23, 8,
        71, 79, 24, 9, 64, 75, 4, 6, 95, 55, 10, 32,
        97, 49, 6, 7, 105, 77, 71, 11, 107, 74, 41, 5,
        113, 62, 11, 14, 113, 58, 8, 5, 117, 54, 4, 5
    };
    public int[] animationTimes = new int[]{
        8, 51, 2, 10, 50, 3, 39, 35,
        2, 42, 30, 6, 65, 70, 5, 69,
        74, 6, 101, 43, 6, 123, 58, 4,
        158, 71, 6, 160, 71, 6
    };
    public int[][] tileMap;
    public int[][] perches;
    public int room;
    public boolean loaded = false;
    public int[][] enemyData = new int[][]{
        {5, 44, 30, 31, 32, 153},
        {0, 116, 44, 45, 46, 161},
        {3, 38, 37, 38, 39, 153},
        {1, 27, 22, 23, 24, 153},
        {15, 80, 52},
        {130, 44, 30, 31, 32, 153},
        {128, 116, 44, 45, 46, 161},
        {160, 72, 42},
        {160, 50, 41},
        {230, 73, 25},
        {225, 149, 26},
        {130, 38, 37, 38, 39, 155},
        {120, 27, 22, 23, 24, 169},
        {59, 0, 30, 31, 32, 84},
        {58, 67, 19, 18, 20, 85},
        {53, 120, 44, 45, 46, 96},
        {70, 69, 35},
        {82, 2, 21},
        {90, 36, 28},
        {57, 59, 37, 38, 39, 88},
        {445, 44, 30, 31, 32, 130},
        {445, 116, 44, 45, 46, 135},
        {470, 73, 25},
        {465, 149, 26},
        {525, 62, 21},
        {547, 90, 29},
        {455, 38, 37, 38, 39, 122},
        {440, 27, 22, 23, 24, 140},
        {535, 122, 51},
        {320, 0, 30, 31, 32, 140},
        {320, 67, 19, 18, 20, 140},
        {315, 120, 44, 45, 46, 150},
        {318, 59, 37, 38, 39, 144},
        {343, 2, 21},
        {351, 36, 28},
        {365, 30, 29},
        {398, 2, 21},
        {338, 78, 25},
        {333, 154, 26},
        {325, 53, 33},
        {385, 75, 34}
    };
    public int[][] spawnData = new int[][]{
        {156, 82, 120},
        {225, 82, 120},
        {350, 82, 120},
        {360, 82, 120},
        {0, 51, 124, 400},
        {0, 126, 125, 400},
        {0, 91, 127, 400},
        {0, 150, 126, 400},
        {46, 46, 130},
        {43, 65, 130},
        {69, 41, 130},
        {68, 11, 130},
        {85, 10, 130},
        {115, 5, 130},
        {130, 25, 130},
        {117, 40, 130},
        {152, 43, 130},
        {133, 58, 130},
        {46, 45, 128},
        {122, 33, 129},
        {65, 11, 133},
        {101, 6, 134},
        {65, 31, 132},
        {18, 103, 123},
        {9, 133, 122},
        {33, 80, 131},
        {27, 50, 131},
        {42, 25, 131},
        {70, 27, 131},
        {51, 5, 131},
        {74, 5, 131},
        {121, 16, 131},
        {110, 5, 131},
        {121, 5, 131},
        {152, 23, 131},
        {165, 52, 131},
        {203, 117, 139},
        {229, 24, 141},
        {225, 18, 135},
        {165, 128, 138},
        {320, 128, 140},
        {5, 122, 142},
        {365, 122, 143}
    };
    public int[][] itemData = new int[][]{
        {0, 0, 153, 400},
        {0, 154, 148, 400},
        {34, 34, 158},
        {12, 134, 151},
        {35, 162, 145},
        {204, 161, 146},
        {103, 22, 152},
        {131, 131, 149},
        {310, 50, 150},
        {360, 95, 159},
        {330, 107, 156},
        {293, 87, 157},
        {39, 179, 154},
        {111, 166, 147},
        {98, 188, 155},
        {5, 122, 160}
    };
    public int[][] room0Perches = new int[][]{
        {30, -58},
        {130, -98},
        {260, 20},
        {420, -98},
        {560, -130}
    };
    public int[][] room1Perches = new int[][]{
        {25, -38},
        {125, -95},
        {240, -140},
        {373, -33},
        {260, 15}
    };
    public int[][] room2Perches = new int[][]{
        {-50, -50}
    };
    public boolean frozen = false;
    public boolean musicEnabled = false;
    public int[] blendBufferB;
    public int[] blendBufferA;
    public int[] paletteTable;
    public int[] blendBufferC;
    public String[] dialogueLines;
    public boolean restartMusic = false;

    /**
     * Only stores the MIDlet in a static field. All loading happens later in run, on the game
     * thread.
     */
    public DialogueCanvas(GameMIDlet midlet) {
        DialogueCanvas.midlet = midlet;
    }

    /**
     * Clears the stop flag before starting the thread, so the new thread cannot see a true value
     * left over from an earlier stop(). Each call creates a new Thread; calling it again without
     * stop() leaves the earlier thread running alongside.
     */
    public final void start() {
        gameThread = new Thread(this);
        stopRequested = false;
        gameThread.start();
    }

    public final void stop() {
        stopRequested = true;
        gameThread = null;
    }

	public final void run() {
		try {
			// Set before anything else, so that the GameState code run below already reaches this
			// canvas.
			GameState.canvas = this;
			loadOptions();
			// Created before the font setup, because IniConfig.setGraphics is handed this buffer's
			// Graphics.
			backBufferImage = Image.createImage(176, 208);
			backBuffer = backBufferImage.getGraphics();
			GameState.fontConfig = new IniConfig(1);
			GameState.font = GameState.fontConfig;
			GameState.fontConfig.load("/fn.ini");
			IniConfig.setGraphics(backBuffer);
			GameState.fontConfig.mode = 1;
			GameState.fontConfig.select(1);
			System.gc();

			try {
				// This loop shares one try, so the first exception ends it, and the slots after
				// the failing one keep their earlier value.
				for (int i = 0; i < players.length; i++) {
					players[i] = createMelodyPlayer(i);
				}
			} catch (Exception e) {
				System.out.println("create player: " + e);
			}
			startWindow.show();

			System.gc();
			iconWidth = GameState.imageWidth(64);
			iconHeight = GameState.imageHeight(64);

			Animation.loadData();
			Animation.loadImages();
			// Each buffer holds exactly width times height pixels of its source image. The getRGB
			// calls below fill them with a scanlength equal to the width.
			blendBufferA = new int[GameState.imageWidth(100) * GameState.imageHeight(100)];
			blendBufferB = new int[GameState.imageWidth(101) * GameState.imageHeight(101)];
			paletteTable = new int[646];
			blendBufferC = new int[GameState.imageWidth(112) * GameState.imageHeight(112)];

			// Every entry of the 646-entry table gets the same constant.
			for (int i = 0; i < paletteTable.length; i++) {
				paletteTable[i] = 1694498815;
			}

			images[100].getRGB(blendBufferA, 0, GameState.imageWidth(100), 0, 0, GameState.imageWidth(100), GameState.imageHeight(100));
			images[101].getRGB(blendBufferB, 0, GameState.imageWidth(101), 0, 0, GameState.imageWidth(101), GameState.imageHeight(101));
			images[112].getRGB(blendBufferC, 0, GameState.imageWidth(112), 0, 0, GameState.imageWidth(112), GameState.imageHeight(112));
			int alphaMask = -16777216;
			int i;

			// Non-transparent pixels keep their colour with a fixed alpha; transparent ones become 0.
			for (i = 0; i < blendBufferA.length; i++) {
				int pixel;

				if (((pixel = blendBufferA[i]) & alphaMask) != 0) {
					// Keeps the RGB and replaces the alpha with 0x46, which is 70 of 255, or about
					// 27% opacity. For example, opaque 0xFF336699 becomes 0x46336699, while any
					// pixel with alpha 0 becomes fully transparent 0.
					blendBufferA[i] = (pixel & 0xffffff) | 0x46000000;
				} else {
					blendBufferA[i] = 0;
				}
			}

			for (i = 0; i < blendBufferC.length; i++) {
				int pixel;

				if (((pixel = blendBufferC[i]) & alphaMask) != 0) {
					blendBufferC[i] = (pixel & 0xffffff) | 0x46000000;
				} else {
					blendBufferC[i] = 0;
				}
			}

			for (i = 0; i < blendBufferB.length; i++) {
				int pixel;

				if (((pixel = blendBufferB[i]) & alphaMask) != 0) {
					blendBufferB[i] = (pixel & 0xffffff) | 0x46000000;
				} else {
					blendBufferB[i] = 0;
				}
			}

			loadDialogue();
			selectedItem = 0;
			GameState.kind0Actor = new Actor(this, 0);
			GameState.kind5Actor = new Actor(this, 5);
			GameState.kind1Actor = new Actor(this, 1);
			GameState.kind2Actor = new Actor(this, 2);
			GameState.kind3Actor = new Actor(this, 3);
			GameState.kind4Actor = new Actor(this, 4);
			GameState.kind7Actor = new Actor(this, 7);
			GameState.kind8Actor = new Actor(this, 8);
			GameState.kind6FirstActor = new Actor(this, 6);
			GameState.kind6SecondActor = new Actor(this, 6);
			GameState.kind9FirstActor = new Actor(this, 9);
			GameState.kind9SecondActor = new Actor(this, 9);
			GameState.kind9ThirdActor = new Actor(this, 9);
			// Both flags are saved as single bytes by saveGame and restored by loadGame.
			flags[0] = true;
			flags[1] = false;
		} catch (Exception e) {
			System.out.println("trace ");
			e.printStackTrace();
		}

		// The outer loop catches what the inner loop throws, clears pressedKeys and starts ticking
		// again, so one failed tick does not end the thread.
		while (!stopRequested) {
			try {
				while (!stopRequested) {
					lastFrameTime = System.currentTimeMillis();
					long delta = lastFrameTime - nextTickTime;

					// Ticks run only while the canvas is not hidden; hideNotify sets hidden and
					// showNotify clears it, so the game stands still while hidden.
					if (!hidden) {
						// delta is negative until nextTickTime is reached, so a pass of the loop
						// that comes too early does nothing but sleep.
						if (delta >= 0) {
							if (!frozen) {
								frameCount++;
							}

							// The next tick is scheduled 62 ms after the current time, about 16
							// ticks per second. A late tick moves the schedule forward rather than
							// running the missed ticks.
							nextTickTime = lastFrameTime + 62L;
							tick();
							// Cleared after tick has read it, so each press is seen by exactly one
							// tick.
							pressedKeys = 0;

							if (!stopRequested) {
								render();
								repaint();
								serviceRepaints();
							}
						}
					}

					// The 1 ms sleep yields the CPU between checks of the clock.
					Thread.sleep(1L);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			pressedKeys = 0;
		}
	}

	// The game's texts, one per line; Actor and GameState read them by index.
	public final void loadDialogue() {
		dialogueLines = StringListReader.readResourceLines("/dialogue.txt");
	}

	private void tick() {
		int i;

		// With an empty stack, i is -1 and no window is updated.
		if ((i = windowStack.size() - 1) >= 0) {
			((GameState)windowStack.elementAt(i)).update();
		}

		// Set by hideNotify. It replays the melody that was last played, when optionBytes[0] is
		// positive, looping it in windows of type 0 or 11 and playing it once elsewhere.
		if (restartMusic) {
			restartMusic = false;
			int windowType = ((GameState)windowStack.elementAt(i)).windowType;

			if (optionBytes[0] > 0) {
				nextMelody = currentMelody;

				if (windowType == 0 || windowType == 11) {
					playMelody(-1);
				} else {
					playMelody(1);
				}
			}
		}
	}

	public synchronized final void showNotify() {
		clearKeys();
		keyState = 0;
		hidden = false;
	}

	// Pauses the game when hidden and stops all players.
	public synchronized final void hideNotify() {
		// If the scene window is on top, the pause window is opened, so the game comes back
		// paused. wasHidden is set whenever any window exists.
		int i = windowStack.size() - 1;

		if (i >= 0) {
			if (windowStack.elementAt(i) == sceneWindow) {
				pauseWindow.show();
			}

			GameState.wasHidden = true;
		}

		try {
			int index = 0;

			// The first stop that throws ends the loop, and the players after it are not stopped.
			while (index < players.length) {
				players[index].stop();
				index++;
			}
		} catch (Exception ex) {
		}

		clearKeys();
		keyState = 0;
		hidden = true;
		// Makes the first tick after showNotify replay the music that was stopped here.
		restartMusic = true;
	}

	public final void paint(Graphics graphics) {
		// Until run has created the back buffer, the fixed 176x208 screen area is filled with
		// black.
		if (backBufferImage == null) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			return;
		}

		graphics.drawImage(backBufferImage, 0, 0, 0);
	}

	private void render() {
		backBuffer.setClip(0, 0, 176, 208);
		GameState.graphics = backBuffer;

		int i;

		if ((i = windowStack.size() - 1) >= 0) {
			// A top window of type 5 is drawn over the window below it, so the window below must
			// be drawn first.
			if (((GameState)windowStack.elementAt(i)).windowType == 5) {
				((GameState)windowStack.elementAt(i - 1)).draw();
			}

			((GameState)windowStack.elementAt(i)).draw();
		} else {
			drawWithoutWindows();
		}
	}

	private static void drawWithoutWindows() {
		System.out.println("draw, vWindows.size < 0");
	}

	public static final int abs(int i) {
		return i < 0 ? -i : i;
	}

	public static final int randomBelow(int bound) {
		int value = random.nextInt();
		// The remainder lies in -(bound-1)..bound-1 and abs folds it into 0..bound-1; for example,
		// -7 % 5 is -2, giving 2. A bound of 0 throws ArithmeticException.
		return abs(value % bound);
	}

	public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Edges count as touching. For example, with x1=0, w1=10 and x2=10, neither 0 > 10+w2 nor
		// 10 < 10 holds, so the x ranges overlap.
		return x1 > x2 + w2 || x1 + w1 < x2 || y1 > y2 + h2 || y1 + h1 < y2 ? false : true;
	}

	// Maps a key code to its bit in the key masks.
	private int keyToMask(int key) {
		// The soft keys -7 and -6 give the same bits as # and *, and 5 gives the same bit as FIRE.
		// Any key that is not matched gives 0 and changes no mask.
		switch (key) {
		case -7:
			return 2;

		case -6:
			return 1;

		case KEY_POUND:
			return 2;

		case KEY_STAR:
			return 1;

		case KEY_NUM0:
			return 262144;

		case KEY_NUM1:
			return 512;

		case KEY_NUM3:
			return 2048;

		case KEY_NUM5:
			return 4;

		case KEY_NUM7:
			return 32768;

		case KEY_NUM9:
			return 131072;

		default:
			int action = getGameAction(key);

			switch (action) {
			case UP:
				return 8;

			case LEFT:
				return 32;

			case RIGHT:
				return 64;

			case DOWN:
				return 16;

			case FIRE:
				return 4;

			default:
				return 0;
			}
		}
	}

	// Resets all currently pressed keys.
	public final void clearKeys() {
		pressedKeys = 0;
	}

	public final void keyPressed(int key) {
		int mask = keyToMask(key);
		// The same bit goes into both masks: pressedKeys reports the press for one tick, and
		// keyState reports the key as held.
		pressedKeys |= mask;
		keyState |= mask;
	}

	// Clears the held-key bit of the released key.
	public final void keyReleased(int key) {
		keyState &= ~keyToMask(key);
	}

	public final void loadImages() {
		System.out.println("loadImages");
		// The archive's chunks are in image-index order, and each index consumes one chunk, read
		// or skipped. This keeps index i aligned with chunk i, and images that are already loaded
		// are not decoded again.
		imageArchive.open("/res.pak", (byte)83);

		for (int i = 0; i < imageFlags.length; i++) {
			if (imageFlags[i] == 1 && images[i] == null) {
				byte[] raw = imageArchive.readChunk();
				images[i] = Image.createImage(raw, 0, raw.length);
			} else {
				imageArchive.skipChunks(1);
			}
		}

		imageArchive.close();
	}

	/**
	 * Loads a single image by its index straight from the archive, and does nothing if that image
	 * is already present.
	 */
	public final void loadImage(int i) {
		System.out.println("idx: " + i);

		if (images[i] != null) {
			return;
		}

		byte[] raw = imageArchive.readEntry(i, "/res.pak", (byte)83);
		images[i] = Image.createImage(raw, 0, raw.length);
	}

	public static int hitTestButton(int x, int y, int[] buttonData) {
		// Tests the strict interior of the row's rectangle, so points on its edges miss. For
		// example, with room0Spots row 0, (251, 100) lies inside 230..273 and 58..135 and returns
		// 0, while (230, 100) returns -1.
		return x > buttonData[0] && x < buttonData[2] && y > buttonData[1] && y < buttonData[3] ? buttonData[6] : -1;
	}

	public final void addItem(int type, int count, int param) {
		// When the type is already present, every matching row's count goes up by exactly 1,
		// ignoring count and param, except for type 5, which stays unchanged. Only a new type adds
		// a row {type, count, param}.
		int found = 0;

		for (int i = 0; i < effects.size(); i++) {
			int[] entry;

			if ((entry = (int[])effects.elementAt(i))[0] == type) {
				found = 1;

				if (entry[0] != 5) {
					entry[1] += 1;
				}
			}
		}

		if (found == 0) {
			int[] newEntry = new int[] { type, count, param };

			effects.addElement(newEntry);
		}
	}

	public final void consumeItem(int type, int amount) {
		for (int i = 0; i < effects.size(); i++) {
			int[] entry;
			// Subtracts amount from matching rows until one reaches zero or below. That row is
			// removed, and for types 0, 1, 8 and 3 a message is shown.
			if ((entry = (int[])effects.elementAt(i))[0] == type) {
				entry[1] -= amount;

				if (entry[1] <= 0) {
					effects.removeElementAt(i);

					if (entry[0] == 0) {
						GameState.showMessage("ой, мелки кончились!\nно я могу заработать еще в магазине или взять у кого-нибудь...");
					} else if (entry[0] == 1) {
						GameState.showMessage("ой, у меня кончился хлеб!\nно я могу заработать еще в магазине...");
					} else if (entry[0] == 8) {
						GameState.showMessage("печенье кончилось!\nно, кажется, на столе еще осталось...");
					} else if (entry[0] == 3) {
						GameState.showMessage("я потратил последнюю пилюльку...\nно в аптеке они никогда не кончаются!");
					}

					// selectedItem is kept as an index into effects, or 0 when effects is empty.
					if (selectedItem >= effects.size()) {
						selectedItem = effects.size() - 1;
					}

					if (selectedItem < 0) {
						selectedItem = 0;
					}

					return;
				}
			}
		}
	}

  /**
   * Returns the value stored with the given key among the effects, or 0.
   */
  public final int findValue(int key) {
     for (int i = 0; i < effects.size(); i++) {
        int[] pair = (int[])effects.elementAt(i);
        if (pair[0] == key) {
           // Returns the count of the first row with that type.
           return pair[1];
        }
     }
     return 0;
  }

  /**
   * Appends the current room's spot rows to GameState.records, the same arrays rather than copies.
   * When no room is set, it appends a single placeholder row instead.
   */
  public final void pushRecords() {
     if (roomSpots == null) {
        int[] records = new int[]{-10, -10, -5, -5, 0, 0, 6666};
        GameState.records.addElement(records);
        return;
     }
     for (int i = 0; i < roomSpots.length; i++) {
        GameState.records.addElement(roomSpots[i]);
     }
  }

  /**
   * Each call lowers the timer of every used slot by one. When a timer drops below 0, the later
   * slots shift down one place and slot 2 is emptied. A label added with 150 ticks lasts about 9.3
   * s at 62 ms per tick.
   */
  public final void tickMessages() {
     for (int i = 0; i < 3; i++) {
        if (labels[i] == null) {
           return;
        }
        messageTimers[i]--;
        if (messageTimers[i] < 0) {
           for (int j = i; j < 2; j++) {
              labels[j] = labels[j + 1];
              messageTimers[j] = messageTimers[j + 1];
           }
           labels[2] = null;
           messageTimers[2] = -1;
        }
     }
  }

  public final void addMessage(String msg) {
     int slot = -1;
     // Takes the first free slot. When all three slots are full, the oldest label in slot 0 is
     // dropped and the new one goes into slot 2.
     for (int i = 0; i < 3; i++) {
        if (labels[i] == null) {
           slot = i;
           break;
        }
     }
     if (slot == -1) {
        for (int i = 0; i < 2; i++) {
           labels[i] = labels[(i + 1)];
           messageTimers[i] = messageTimers[(i + 1)];
        }
        slot = 2;
     }
     labels[slot] = msg;
     messageTimers[slot] = 150;
  }

  /**
   * Writes the game state to the "cheburSim" record store.
   */
  public final void saveGame() {
    // 59 matches 4+8+8+37+2: the magic number, the timestamp, two counters, the 37 visited bytes
    // that loadGame reads, and two flags. The added 4, 8, 4, 24 and 12 cover the room, hour and
    // minute, score, six positions and three states, and then each effect row takes 12 bytes.
    int size = 59 + Actor.statTargets.length * 4;
    size += 4;
    size += 8;
    size += 4;
    size += 24;
    size += 12;
    size = size + effects.size() * 3 * 4;

    RecordStore rs = null;
    byte[] recordData;
    try {
      // The store is deleted first so that the record added below is record 1 in a fresh store.
      RecordStore.deleteRecordStore("cheburSim");
    } catch (Exception e) {
      System.out.println("delete rec store (saveSave): " + e);
    }
    try {
      rs = RecordStore.openRecordStore("cheburSim", true);
      // Creates record 1, which setRecord then overwrites with the full data.
      rs.addRecord(null, 0, 0);
      int index = 0;

      recordData = new byte[size];
      // loadGame skips these 12 bytes of magic and timestamp; hasSave checks the magic.
      writeInt(53, recordData, 0); //MAGIC
      index += 4;
      writeLong(System.currentTimeMillis(), recordData, 4);
      index += 8;
      for (int i = 0; i < counters.length; i++) {
        writeInt(counters[i], recordData, index);
        index += 4;
      }
      for (int i = 0; i < GameState.visited.length; i++) {
        recordData[index] = GameState.visited[i];
        index++;
      }
      for (int i = 0; i < flags.length; i++) {
        if (flags[i]) {
          recordData[index] = 1;
        } else {
          recordData[index] = 0;
        }
        index++;
      }
      for (int i = 0; i < Actor.statTargets.length; i++) {
        writeInt(Actor.statTargets[i], recordData, index);
        index += 4;
      }
      writeInt(room, recordData, index);
      index += 4;
      writeInt(GameState.clock.hour, recordData, index);
      index += 4;
      writeInt(GameState.clock.minute, recordData, index);
      index += 4;
      writeInt(GameState.score, recordData, index);
      index += 4;
      writeInt(GameState.hero.xFixed, recordData, index);
      index += 4;
      writeInt(GameState.hero.yFixed, recordData, index);
      index += 4;
      writeInt(GameState.companion.xFixed, recordData, index);
      index += 4;
      writeInt(GameState.companion.yFixed, recordData, index);
      index += 4;
      writeInt(GameState.rival.xFixed, recordData, index);
      index += 4;
      writeInt(GameState.rival.yFixed, recordData, index);
      index += 4;
      // Only state 8 is saved, as 1; every other state is saved as 0, and loadGame restores it as
      // 0.
      if (GameState.hero.state == 8) {
        writeInt(1, recordData, index);
      } else {
        writeInt(0, recordData, index);
      }
      index += 4;
      if (GameState.companion.state == 8) {
        writeInt(1, recordData, index);
      } else {
        writeInt(0, recordData, index);
      }
      index += 4;
      if (GameState.rival.state == 8) {
        writeInt(1, recordData, index);
      } else {
        writeInt(0, recordData, index);
      }
      index += 4;
      // Written last so that loadGame can derive the number of rows from the bytes that remain.
      for (int i = 0; i < effects.size(); i++) {
        int[] pair = (int[])effects.elementAt(i);
        for (int j = 0; j < 3; j++) {
          writeInt(pair[j], recordData, index);
          index += 4;
        }
      }

      rs.setRecord(1, recordData, 0, recordData.length);
      rs.closeRecordStore();
    } catch (Exception e) {
      try {
        // rs is still null if opening the store failed, and this inner catch then absorbs the
        // exception.
        rs.closeRecordStore();
      } catch (Exception ignored) {
      }
      System.out.println("open rec store: " + e);
    }
  }

  public final boolean hasSave() {
    RecordStore rs = null;
    byte[] recordData;
    int magic;
    try {
      rs = RecordStore.openRecordStore("cheburSim", false);
      recordData = rs.getRecord(1);
      magic = readInt(recordData, 0);
      rs.closeRecordStore();
    } catch (Exception e) {
      try {
        rs.closeRecordStore();
      } catch (Exception ignored) {
      }
      System.out.println("pre load save: return false 0: " + e);
      return false;
    }
    // A save counts as present only if record 1 exists and starts with 53, written through
    // writeInt.
    if (magic != 53) {
      return false;
    }
    return true;
  }

  /**
   * Reads fields in exactly the order saveGame writes them. Any failure is printed and leaves the
   * fields read so far applied, and the clock is ticked in either case.
   */
  public final void loadGame() {
    GameState.loaded = false;
    try {
      RecordStore rs;
      byte[] recordData;
      rs = RecordStore.openRecordStore("cheburSim", false);
      recordData = rs.getRecord(1);
      int index = 0;
      index += 4;
      index += 8;
      for (int i = 0; i < 2; i++) {
        counters[i] = readInt(recordData, index);
        index += 4;
      }
      for (int i = 0; i < 37; i++) {
        GameState.visited[i] = recordData[index];
        index++;
      }
      // freeSlot becomes the first index whose visited byte is 0. For example, bytes 1,1,0 give 2.
      // When index 36 is 1, freeSlot is forced to 37.
      for (int i = 0; i < GameState.visited.length; i++) {
        if (GameState.visited[i] == 0) {
          GameState.freeSlot = i;
          break;
        }
      }
      if (GameState.visited[36] == 1) {
        GameState.freeSlot = 37;
      }
      for (int i = 0; i < 2; i++) {
        if (recordData[index] == 1) {
          flags[i] = true;
        } else {
          flags[i] = false;
        }
        index++;
      }
      // Each value goes into both stats and statTargets, so the two start out equal after loading.
      for (int i = 0; i < Actor.stats.length; i++) {
        Actor.statTargets[i] = Actor.stats[i] = readInt(recordData, index);
        index += 4;
      }
      room = readInt(recordData, index);
      index += 4;
      GameState.clock.hour = readInt(recordData, index);
      index += 4;
      GameState.clock.minute = readInt(recordData, index);
      index += 4;
      GameState.score = readInt(recordData, index);
      index += 4;
      GameState.hero.xFixed = readInt(recordData, index);
      index += 4;
      GameState.hero.yFixed = readInt(recordData, index);
      index += 4;
      GameState.companion.xFixed = readInt(recordData, index);
      index += 4;
      GameState.companion.yFixed = readInt(recordData, index);
      index += 4;
      GameState.rival.xFixed = readInt(recordData, index);
      index += 4;
      GameState.rival.yFixed = readInt(recordData, index);
      index += 4;
      if (readInt(recordData, index) == 1) {
        GameState.hero.state = 8;
        GameState.hero.sprite.setFrame(0, 8, 3);
      } else {
        GameState.hero.state = 0;
      }
      index += 4;
      if (readInt(recordData, index) == 1) {
        GameState.companion.state = 8;
        GameState.companion.sprite.setFrame(0, 8, 3);
      } else {
        GameState.companion.state = 0;
      }
      index += 4;
      if (readInt(recordData, index) == 1) {
        GameState.rival.state = 8;
        GameState.rival.sprite.setFrame(0, 8, 3);
      } else {
        GameState.rival.state = 0;
      }
      index += 4;
      // Every remaining 12 bytes make one effect row. For example, 36 remaining bytes give 3 rows,
      // and a trailing partial row is ignored.
      int size = (recordData.length - index) / 4 / 3;
      effects.removeAllElements();
      for (int i = 0; i < size; i++) {
        int[] pair = new int[3];
        for (int j = 0; j < 3; j++) {
          pair[j] = readInt(recordData, index);
          index += 4;
        }
        effects.addElement(pair);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
    GameState.clock.tick();
  }
  public final void saveOptions() {
    try {
      RecordStore rs;
      rs = RecordStore.openRecordStore("cheburSimopt", true);
      // addRecord ensures that record 1 exists on a new store, and setRecord then overwrites
      // record 1 with the two option bytes.
      rs.addRecord(null, 0, 0);
      rs.setRecord(1, optionBytes, 0, optionBytes.length);
      rs.closeRecordStore();
      return;
    } catch (Exception e) {
      return;
    }
  }
  public final void loadOptions() {
    RecordStore rs = null;
    try {
      // Fails when the store or record 1 is missing or too short. The catch then zeroes the
      // options and rewrites the store.
      rs = RecordStore.openRecordStore("cheburSimopt", false);
      byte[] record = rs.getRecord(1);
      for (int i = 0; i < optionBytes.length; i++) {
        optionBytes[i] = record[i];
      }
      rs.closeRecordStore();
      return;
    } catch (Exception e) {
      try {
        rs.closeRecordStore();
      } catch (Exception ignored) {
      }
      resetOptions();
      return;
    }
  }
  private void resetOptions() {
    for (int i = 0; i < optionBytes.length; i++) {
      optionBytes[i] = 0;
    }
    try {
      RecordStore.deleteRecordStore("cheburSimopt");
    } catch (Exception e) {
    }
    try {
      RecordStore rs;
      rs = RecordStore.openRecordStore("cheburSimopt", true);
      rs.addRecord(null, 0, 0);
      rs.setRecord(1, optionBytes, 0, optionBytes.length);
      rs.closeRecordStore();
      return;
    } catch (Exception e) {
      return;
    }
  }


  /**
   * Adds a bias of 2^31 and writes four bytes, least significant first. For example, 53 becomes
   * 0x80000035, stored as 0x35, 0, 0, 0x80.
   */
  private static void writeInt(int num, byte[] dest, int pos) {
    num = num - Integer.MIN_VALUE;
    for (int i = 0; i < 4; i++) {
      dest[i+pos] = (byte)(num & 0xff);
      num = num >> 8;
    }
  }
  private static void writeLong(long num, byte[] dest, int pos) {
    // The same bias scheme over eight bytes, least significant first.
    num = num + Long.MIN_VALUE;
    for (int i = 0; i < 8; i++) {
      dest[i+pos] = (byte)(num & 0xff);
      num = num >> 8;
    }
  }

   /**
    * Inverts writeInt: the four bytes are read back as unsigned, least significant first, and the
    * bias is removed. For example, 0x35, 0, 0, 0x80 gives 0x80000035, then 53.
    */
   private static int readInt(byte[] src, int pos) {
    int num = 0, k;
    for (int i = 0; i < 4; i++) {
      k = src[pos+i];
      if (k < 0) k += 256;
      num += k << (8 * i);
    }
    return num + Integer.MIN_VALUE;
  }

  // Melody i's player, from the file of that slot, at volume 50.
  private Player createMelodyPlayer(int i) throws Exception {
    // Slot i plays "/midi/" + midi[i] + ".mid", so i must be 0 to 3.
    String[] midi = {"che", "gena", "shapo", "vagon"};
    Player player = Manager.createPlayer(getClass().getResourceAsStream("/midi/" + midi[i] + ".mid"), "audio/midi");
    ((VolumeControl)player.getControl("VolumeControl")).setLevel(50);
    return player;
  }

   /**
    * Stops all players and starts the selected melody.
    * @param num -1 to loop the melody
    */
  public final void playMelody(int num) {
    try {
      // The host closes a MIDI player at the end of its media, and stop() on it throws: make it anew.
      for (int i = 0; i < players.length; i++) {
        if (players[i].getState() == Player.CLOSED) {
          players[i] = createMelodyPlayer(i);
        }
      }
      players[0].stop();
      players[0].stop();
      players[1].stop();
      players[1].stop();
      players[2].stop();
      players[2].stop();
      players[3].stop();
      players[3].stop();
      // Starts the melody selected by nextMelody, not by num. num only decides looping,
      // and the index must be 0 to 3.
      players[nextMelody].prefetch();
        // setLoopCount(100) plays the melody 100 times in a row, not endlessly.
        if (num == -1) {
          players[nextMelody].setLoopCount(100);
        }
        players[nextMelody].start();
    }catch(Exception e) {
      System.out.println("play midi: " + e);
      System.out.println("newMelody: " + nextMelody);
    }
    // Recorded even when starting failed, so tick's restart will try this melody again.
    currentMelody = nextMelody;
  }
}
