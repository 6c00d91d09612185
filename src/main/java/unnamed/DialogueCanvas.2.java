package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Main canvas: runs the game loop and handles input, drawing, sound and image resources.
public final class DialogueCanvas extends FullCanvas implements Runnable {

	public boolean isActive = false;

	private boolean stopRequested = false;

	public static Graphics backBuffer;

	public static Image backgroundImage;

	public static final Random random = new Random(System.currentTimeMillis());

	public static PngArchive mainMenu = new PngArchive();

	public static final GameState startWindow = new GameState(0);

	public static final GameState pauseWindow = new GameState(1);

	public static final GameState gameWindow;

	public static final GameState menuWindow;

	public static final GameState sceneTable;

	public static final GameState actTable;

	public static final GameState roomWindow;

	public static final GameState mapWindow;

	public static final GameState endWindow;

	public static final GameState helpWindow;

	public static int frameCount;

	public static long lastFrameTime;

	public static long lastTickTime;

	public int pressedKeys = 0;

	public int keyState = 0;

	public Vector messages = new Vector();

	public static Player[] players;

	public int currentLevel = -1;

	public int currentWindowIndex = -1;

	public static int soundVolume;

	public static int musicVolume;

	public Image[] images = new Image[172];

	public byte[] imageFlags = new byte[172];

	public Vector effects = new Vector();

	public int lives;

	public boolean[] flags = new boolean[2];

	public byte[] optionBytes = new byte[2];

	public boolean frozen = false;

	public int[] blendBufferB;

	public int[] blendBufferA;

	public int[] paletteTable;

	public int[] blendBufferC;

	public boolean needsRedraw = false;

	public final void run() {
		try {
			GameState.canvas = this;
			backgroundImage = Image.createImage(176, 208);
			backBuffer = backgroundImage.getGraphics();
			GameState.fontConfig = new IniConfig(1);
			GameState.fontConfig.load("/fn.ini");
			IniConfig.setGraphics(backBuffer);
			GameState.fontConfig.mode = 1;
			GameState.fontConfig.select(1);
			startWindow.show();

			System.gc();

			try {
				// A failure is only logged; players made before it remain, and later ones are not
				// created.
				players[0] = Manager.createPlayer(getClass().getResourceAsStream("/midi/che.mid"), "audio/midi");
				players[1] = Manager.createPlayer(getClass().getResourceAsStream("/midi/gena.mid"), "audio/midi");
				players[2] = Manager.createPlayer(getClass().getResourceAsStream("/midi/shapo.mid"), "audio/midi");
				players[3] = Manager.createPlayer(getClass().getResourceAsStream("/midi/vagon.mid"), "audio/midi");
				VolumeControl control0;
				(control0 = (VolumeControl)(VolumeControl)players[0].getControl("VolumeControl")).setLevel(50);
				VolumeControl control1;
				(control1 = (VolumeControl)(VolumeControl)players[1].getControl("VolumeControl")).setLevel(50);
				VolumeControl control;
				(control = (VolumeControl)(VolumeControl)players[2].getControl("VolumeControl")).setLevel(50);
				VolumeControl control3;
				(control3 = (VolumeControl)(VolumeControl)players[3].getControl("VolumeControl")).setLevel(50);
			} catch (Exception e) {
				System.out.println(new StringBuffer().append("create player: ").append(e).toString());
			}

			System.gc();
			soundVolume = GameState.imageWidth(64);
			musicVolume = GameState.imageHeight(64);

			Animation.loadData();
			Animation.loadImages();
			blendBufferA = new int[GameState.imageWidth(100) * GameState.imageHeight(100)];
			blendBufferB = new int[GameState.imageWidth(101) * GameState.imageHeight(101)];
			paletteTable = new int[646];
			blendBufferC = new int[GameState.imageWidth(112) * GameState.imageHeight(112)];

			for (int i = 0; i < paletteTable.length; i++) {
				paletteTable[i] = 1694498815;
			}

			GameState.imageWidth(112);
			GameState.imageWidth(112);
			GameState.imageHeight(112);
			int alphaMask = -16777216;
			int i;

			// Non-transparent pixels keep their colour with a fixed alpha; transparent ones become 0.
			for (i = 0; i < blendBufferA.length; i++) {
				int pixel;

				if (((pixel = blendBufferA[i]) & alphaMask) != 0) {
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
			lives = 0;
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
			flags[0] = true;
			flags[1] = false;
		} catch (Exception e) {
			System.out.println("trace ");
			e.printStackTrace();
		}

		// The outer loop restarts the frame loop after an exception, so one failing frame does not
		// end the thread.
		while (!stopRequested) {
			try {
				while (!stopRequested) {
					lastFrameTime = System.currentTimeMillis();
					long delta = lastFrameTime - lastTickTime;

					// Ticks run only while isActive is false; hideNotify sets it true and
					// showNotify clears it, so the game stands still while hidden.
					if (!isActive) {
						if (delta >= 0) {
							if (!frozen) {
								frameCount++;
							}

							// The next tick may run no earlier than 62 ms from now, so the game
							// advances about 16 times a second while the loop polls every 1 ms.
							lastTickTime = lastFrameTime + 62L;
							tick();
							// Press bits last for exactly one tick, while keyState keeps held keys
							// until they are released.
							pressedKeys = 0;

							if (!stopRequested) {
								render();
								repaint();
								serviceRepaints();
							}
						}
					}

					Thread.sleep(1L);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			pressedKeys = 0;
		}
	}

	private void tick() {
		int i;

		if ((i = messages.size() - 1) >= 0) {
			((GameState)messages.elementAt(i)).update();
		}

		// Set by hideNotify; on return, music restarts by the top window's type when
		// optionBytes[0] is positive.
		if (needsRedraw) {
			needsRedraw = false;
			int windowType = ((GameState)messages.elementAt(i)).windowType;

			if (optionBytes[0] > 0) {
				currentWindowIndex = currentLevel;

				if (windowType == 0 || windowType == 11) {
					playMelody(-1);
				} else {
					playMelody(1);
				}
			}
		}
	}

	/**
	 * Keys held while the canvas was hidden are dropped so they do not stay set.
	 */
	public synchronized final void showNotify() {
		clearKeys();
		keyState = 0;
		isActive = false;
	}

	// Pauses the game when hidden and stops all players.
	public synchronized final void hideNotify() {
		int i = messages.size() - 1;

		if (i >= 0) {
			if ((GameState)messages.elementAt(i) == pauseWindow) {
				helpWindow.show();
			}

			GameState.wasHidden = true;
		}

		try {
			int index = 0;

			while (index < players.length) {
				players[index].stop();
				index++;
			}
		} catch (Exception ex) {
		}

		clearKeys();
		keyState = 0;
		isActive = true;
		needsRedraw = true;
	}

	public final void paint(Graphics graphics) {
		// Until the off-screen image exists, the screen is cleared to black.
		if (backgroundImage == null) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			return;
		}

		graphics.drawImage(backgroundImage, 0, 0, 0);
	}

	private void render() {
		backBuffer.setClip(0, 0, 176, 208);
		GameState.graphics = backBuffer;

		int i;

		if ((i = messages.size() - 1) >= 0) {
			// A type 5 window is drawn over the window beneath it, so it needs at least two
			// windows on the stack.
			if (((GameState)messages.elementAt(i)).windowType == 5) {
				((GameState)messages.elementAt(i - 1)).draw();
			}

			((GameState)messages.elementAt(i)).draw();
		} else {
			drawWithoutWindows();
		}
	}

	private static void drawWithoutWindows() {
		System.out.println("draw, vWindows.size < 0");
	}

	/**
	 * Integer.MIN_VALUE stays negative, since its negation overflows.
	 */
	public static final int abs(int i) {
		return i < 0 ? -i : i;
	}

	public static final int randomBelow(int id) {
		int value = random.nextInt();
		// The remainder lies in -(id-1)..id-1 and abs folds it into 0..id-1; for example, -7 % 5
		// is -2, giving 2. An id of 0 throws ArithmeticException.
		return abs(value % id);
	}

	public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Comparisons are strict, so rectangles that only touch count as overlapping; for example,
		// x1=0, w1=10 and x2=10 overlap.
		return x1 > x2 + w2 || x1 + w1 < x2 || y1 > y2 + h2 || y1 + h1 < y2 ? false : true;
	}

	// Maps a key code to its bit in the key masks.
	private int keyToMask(int key) {
		// Soft keys share bits with '*' and '#', and '5' shares the fire bit.
		switch (key) {
		case -7:
			return 2;

		case -6:
			return 1;

		case 35:
			return 2;

		case 42:
			return 1;

		case 48:
			return 262144;

		case 49:
			return 512;

		case 51:
			return 2048;

		case 53:
			return 4;

		case 55:
			return 32768;

		case 57:
			return 131072;

		default:
			int action = getGameAction(key);

			// These are the MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE.
			switch (action) {
			case 1:
				return 8;

			case 2:
				return 32;

			case 5:
				return 64;

			case 6:
				return 16;

			case 8:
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
		pressedKeys |= mask;
		keyState |= mask;
	}

	// Clears the held-key bit of the released key.
	public final void keyReleased(int key) {
		keyState &= ~keyToMask(key);
	}

	public final void loadImages() {
		System.out.println("loadImages");
		// The same byte value is passed by loadImage when reading a single entry.
		mainMenu.open("/res.pak", (byte)83);

		// Each index must read or skip exactly one chunk, so the archive position stays in step
		// with the index.
		for (int i = 0; i < imageFlags.length; i++) {
			if (imageFlags[i] == 1 && images[i] == null) {
				byte[] raw = mainMenu.readChunk();
				images[i] = Image.createImage(raw, 0, raw.length);
			} else {
				mainMenu.skipChunks(1);
			}
		}

		mainMenu.close();
	}

	public final void loadImage(int i) {
		System.out.println(new StringBuffer().append("idx: ").append(i).toString());

		// Already loaded images are kept, so repeated calls do not read the archive again.
		if (images[i] != null) {
			return;
		}

		byte[] raw = mainMenu.readEntry(i, "/res.pak", (byte)83);
		images[i] = Image.createImage(raw, 0, raw.length);
	}

	public static int hitTestButton(int x, int y, int[] buttonData) {
		// buttonData holds left, top, right and bottom at 0..3 and the result id at 6; points on
		// an edge miss and give -1.
		return x > buttonData[0] && x < buttonData[2] && y > buttonData[1] && y < buttonData[3] ? buttonData[6] : -1;
	}

	/**
	 * An existing entry of the type grows by one whatever count is passed, type 5 never grows, and
	 * param is used only for a new entry.
	 */
	public final void addItem(int type, int count, int param) {
		int found = 0;

		for (int i = 0; i < effects.size(); i++) {
			int[] entry;

			if ((entry = (int[])(int[])effects.elementAt(i))[0] == type) {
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
			if ((entry = (int[])(int[])effects.elementAt(i))[0] == type) {
				entry[1] -= amount;

				// An entry is removed once its count reaches zero or less, and only the first such
				// removal is handled before returning.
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

					// lives is kept as an index into effects, or 0 when effects is empty.
					if (lives >= effects.size()) {
						lives = effects.size() - 1;
					}

					if (lives < 0) {
						lives = 0;
					}

					return;
				}
			}
		}
	}


}
