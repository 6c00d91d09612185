package unnamed;

import Container.GameMIDlet;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class DialogueCanvas extends FullCanvas implements Runnable {
    public Thread gameThread = null;
    public boolean isActive = false;
    private boolean stopRequested = false;
    /**
     * Seeded from the clock, so each launch produces a different sequence. The instance is static
     * and shared by all canvases.
     */
    public static final Random random = new Random(System.currentTimeMillis());
    public static final Sprites sprites = new Sprites();
    public static PngArchive mainMenu = new PngArchive();
    public TrigTable dialog = new TrigTable();
    public static Graphics backBuffer;
    public static Image backgroundImage;
    /**
     * Static fields and static blocks run in textual order. GameState objects are built with ids
     * 0, 1, 2, 3 through 16, then 18, 17, 19, and no GameState(13) is built here.
     */
    public static final GameState startWindow = new GameState(0);
    public static final GameState pauseWindow = new GameState(1);

    static {
        // this state is only constructed, no reference is kept
        new GameState(2);
    }

    public static final GameState gameWindow = new GameState(3);
    public static final GameState menuWindow = new GameState(4);
    public static final GameState playState = new GameState(5);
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
    public static final GameState helpWindow = new GameState(18);
    public static final GameState stateTransition = new GameState(17);

    static {
        // this state is only constructed, no reference is kept
        new GameState(19);
    }

    public static int frameCount = 0;
    public static long lastFrameTime = 0;
    public static long lastTickTime = 0;
    public static GameMIDlet midlet = null;
    public int pressedKeys = 0;
    public int keyState = 0;
    public Vector messages = new Vector();
    /**
     * Holds four Player slots. They are static, so every canvas shares them.
     */
    public static Player[] players = new Player[4];
    /**
     * Starts at -1, meaning no level has been set yet. currentWindowIndex uses the same starting
     * value.
     */
    public int currentLevel = -1;
    public int currentWindowIndex = -1;
    public static int soundVolume = 0;
    public static int musicVolume = 0;
    /**
     * images and imageFlags are both sized 172. Keep the two lengths equal when adding entries.
     */
    public Image[] images = new Image[172];
    public byte[] imageFlags = new byte[172];
    public int score;
    public Vector effects = new Vector();
    public int lives;
    public boolean[] flags = new boolean[2];
    public boolean paused = false;
    public static int[] counters = new int[2];
    public byte[] optionBytes = new byte[2];
    public byte[] musicFlags = new byte[2];
    public String[] labels = {null, null, null};
    public int[] messageTimers = {0, 0, 0};
    public byte direction;
    public int playerY = 280;
    public int playerX = 0;
    public int targetX;
    public int[][] initialRecords;
    public int[][] hudLayout = new int[][]{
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
    public int[][] menuLayout = new int[][]{
        {10, 110, 165, 133, 100, 20, 7, 0, 0, 0},
        {213, 3, 373, 132, 293, 10, 12, 0, 0, 0},
        {100, 180, 189, 193, 113, 45, 3, 0, 0, 0},
        {-1, -1, 0, 0, 0, 0, 6, 0, 0, 1},
        {-1, 0, 20, 215, 10, 20, 9, 0, 0, 0},
        {380, 0, 400, 215, 385, 20, 10, 0, 0, 0}
    };
    public int[][] helpLayout = new int[][]{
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
    public int[][] collisionMap;
    public int mapWidth;
    public boolean loaded = false;
    /**
     * Rows have either three or six entries, so code reading this table must check each row's
     * length before using the later columns.
     */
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
    /**
     * Rows hold three or four entries, and only the four-entry rows carry the extra 400. Readers
     * must check the row length.
     */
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
    /**
     * Like spawnData, rows are three or four entries long, so indexing the fourth column needs a
     * length check.
     */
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
    public int[][] jumpTable = new int[][]{
        {30, -58},
        {130, -98},
        {260, 20},
        {420, -98},
        {560, -130}
    };
    public int[][] fallTable = new int[][]{
        {25, -38},
        {125, -95},
        {240, -140},
        {373, -33},
        {260, 15}
    };
    public int[][] defaultOffset = new int[][]{
        {-50, -50}
    };
    public boolean frozen = false;
    public boolean musicEnabled = false;
    public int[] blendBufferB;
    public int[] blendBufferA;
    public int[] paletteTable;
    public int[] blendBufferC;
    public String[] dialogueLines;
    public boolean needsRedraw = false;

    /**
     * The MIDlet goes into a static field, so a later canvas replaces it for every instance.
     */
    public DialogueCanvas(GameMIDlet midlet) {
        DialogueCanvas.midlet = midlet;
    }

    /**
     * Clears the stop flag before starting the thread, so the new thread cannot see a true value
     * left over from an earlier stop2(). Each call creates a new Thread; calling it again without
     * stop2() leaves the earlier thread running alongside.
     */
    public final void start2() {
        gameThread = new Thread(this);
        stopRequested = false;
        gameThread.start();
    }

    /**
     * Only raises the flag and drops the reference. It neither interrupts nor waits for the
     * thread, so the thread may still run until it next checks stopRequested.
     */
    public final void stop2() {
        stopRequested = true;
        gameThread = null;
    }

}
