/*
 * Runs the game's windows and its play scene on static state shared with the canvas and the
 * actors. Each window is a GameState registered in windows[] by id. show() or activate() moves a
 * window to the top of canvas.windowStack, update() reads the frame's keys and dispatches on id,
 * draw() paints it, and close() takes it off the stack. Window 1 is the scene: updateScene() sets
 * up the room on first use, advances the actors and once a second the clock, moves the cursor, and
 * turns fire presses into orders that arrive() carries out once the heroine stops. choose() acts
 * on the text of the picked menu item.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A window of the game (start menu, play scene, popup, end of day, pause menu), plus the state
 * that the windows and the actors share. Windows stack in canvas.windowStack; the top one is
 * updated and drawn, a type 5 window over the one beneath it.
 */
public final class GameState {
    /**
     * Must be assigned before show(), update() or draw() run, since each of them reaches the
     * canvas.
     */
    public static DialogueCanvas canvas;
    /**
     * drawIcon draws on this Graphics.
     */
    public static Graphics graphics;
    public static IniConfig fontConfig;
    /**
     * Measures and draws every menu, popup and HUD line; setText wraps text to 160 pixels of this
     * font's width.
     */
    public static IniConfig font;
    // Every window by id; windows 2 and 19 are reached only through this table
    public static GameState[] windows = new GameState[20];

    // The spots of the current room, filled by canvas.pushRecords()
    public static Vector records = new Vector();
    /**
     * One flag per event number; triggerEvent sets entry n to 1, so n must be below 37.
     */
    public static byte[] visited = new byte[37];
    public static int freeSlot;
    // False until the scene has set up its room
    public static boolean loaded = false;
    /**
     * Ticked once per second of frame time by updateScene; startDay puts it back to 8:00.
     */
    public static GameClock clock = new GameClock();
    /**
     * Raised by refreshHud and shown both in the scene's HUD and on the end-of-day window.
     */
    public static int score;
    /**
     * Counts days; window 15 adds one when fire is pressed.
     */
    public static int stage;
    /**
     * startDay sends the guest, as state 7, only while this is below 3.
     */
    public static int helpCount;
    /**
     * Picks the end-of-day text, dialogueLines[1 + ending], when window 15 is shown.
     */
    public static int ending;
    // -1 by day, 1 at night
    public static int mode = -1;
    public static boolean hintsOn = true;
    // Asks the scene to centre the camera on the heroine
    public static boolean redraw;
    /**
     * When set, updateScene adds the time since its last frame to every actor, then clears the
     * flag.
     */
    public static boolean wasHidden;
    // Added to score by refreshHud()
    public static int[] bonusValues = new int[4];
    /**
     * Null until updateScene starts one, with a 1 in 300 chance per frame; no new one starts while
     * it is set.
     */
    public static int[] floatingIcon;
    public static int[] iconOffsets = {0, -1, -2, -1, 0, 1, 2, 1};
    public static int[] randomIcons = {81, 82, 83};
    public static int[] bubbleIcons = {84, 85};
    // Width and height of each actor kind's sprite
    public static int[] spriteSizes = {16, 32, 14, 12, 16, 28, 18, 24, 16, 32, 20, 26, 10, 8, 16, 30, 12, 10, 12, 12};
    /**
     * Offset from floor y to screen y: screen y is floor y + baseY - 60, so floor y 0 is screen
     * row 140, where the grass starts.
     */
    public static int baseY = 200;
    /**
     * The line for the actor the heroine was last sent to by order(); a new order and showDialogue
     * clear it.
     */
    public static String pendingDialogue;

    /**
     * setRoles needs all thirteen of these actors to be set.
     */
    public static Actor kind0Actor, kind1Actor, kind2Actor, kind3Actor, kind4Actor, kind5Actor, kind7Actor, kind8Actor;
    public static Actor kind6FirstActor, kind6SecondActor, kind9FirstActor, kind9SecondActor, kind9ThirdActor;
    // Every actor in the scene but the helper, who comes later
    public static Vector actors = new Vector();
    /**
     * setRoles makes player kind0Actor, pet kind1Actor, helper kind4Actor and guest kind7Actor.
     */
    public static Actor player, pet, helper, guest;
    // The actors a save game keeps
    public static Actor hero, companion, rival;

    // Room x and floor y of the scene's cursor
    private static int cursorX, cursorY;
    /**
     * Frame times of updateScene's last frame and of its last clock tick.
     */
    private static long lastUpdate, lastSecond;

    /**
     * Index in windows[] and the switch key of update() and draw().
     */
    public int id;
    public int windowType;
    /**
     * Menu choices or wrapped text lines; for the scene window, extra lines drawn under the HUD.
     */
    public Vector items = new Vector();
    public int horizon;
    /**
     * Index into items of the highlighted choice; show() resets it to 0.
     */
    private int selection;

    /**
     * Registers itself in windows[id], replacing any earlier window with that id, so id must be
     * below 20. Window 18 gets its four choices once here, while window 0 rebuilds its list on
     * every show().
     */
    public GameState(int id) {
        this.id = id;
        windowType = id;
        windows[id] = this;
        if (id == 18) {
            items.addElement("Продолжить");
            items.addElement("Звук");
            items.addElement("Пузыри");
            items.addElement("Выход");
        }
    }

    // =========================================================================
    //  Window stack
    // =========================================================================

    public final void show() {
        // Raises the window to the top; selection then resets, so a menu shown again starts on its
        // first item.
        activate();
        selection = 0;
        // The start menu offers the continue item only when the canvas reports a save, so its
        // length and the index of each item can change between shows.
        if (id == 0) {
            items.removeAllElements();
            items.addElement("Новая игра");
            if (canvas.hasSave()) {
                items.addElement("Продолжить");
            }
            items.addElement("Звук");
            items.addElement("Выход");
            playMusic(0, -1);
        } else if (id == 15) {
            // Wraps the end-of-day text into items; with ending 0 that is dialogueLines[1].
            setText(items, canvas.dialogueLines[1 + ending]);
        }
    }

    /**
     * Removing before adding keeps each window in the stack at most once; a window already there
     * just moves to the top.
     */
    public final void activate() {
        canvas.windowStack.removeElement(this);
        canvas.windowStack.addElement(this);
    }

    /**
     * Takes this window out wherever it sits; the window beneath becomes the top and is updated
     * next frame.
     */
    private void close() {
        canvas.windowStack.removeElement(this);
    }

    // Key bits as DialogueCanvas.keyToMask gives them: 1 left soft, 2 right soft, 4 fire, 8 up,
    // 16 down, 32 left, 64 right, 512 key 1, 2048 key 3
    public final void update() {
        // The scene reads canvas.keyState separately for keys that are held down.
        int pressed = canvas.pressedKeys;
        switch (id) {
            case 0:
            case 18:
                if ((pressed & 8) != 0) {
                    // Adding size - 1 before the modulo steps up without going negative: with 4
                    // items, selection 0 becomes (0 + 3) % 4 = 3, the last item.
                    selection = (selection + items.size() - 1) % items.size();
                }
                if ((pressed & 16) != 0) {
                    selection = (selection + 1) % items.size();
                }
                // Mask 5 is left soft (1) or fire (4); either one picks the highlighted item.
                if ((pressed & 5) != 0) {
                    choose((String) items.elementAt(selection));
                }
                break;
            case 1:
                updateScene();
                break;
            case 5:
                // Window 5 closes on left soft or fire and uncovers the window beneath it.
                if ((pressed & 5) != 0) {
                    close();
                }
                break;
            case 15:
                // Only fire ends the end-of-day window: the day count rises, startDay resets the
                // clock for the next morning, and the window closes.
                if ((pressed & 4) != 0) {
                    stage++;
                    startDay();
                    close();
                }
                break;
        }
    }

    // 8:00, day time, and the guest sent while it has deliveries left
    private static void startDay() {
        clock.hour = 8;
        clock.minute = 0;
        // mode is set here because clock.tick() only recomputes it on its next tick.
        mode = -1;
        if (helpCount < 3) {
            guest.state = 7;
        }
    }

    /**
     * Works from the item's text, not its index, because the start menu's list depends on the save
     * check. The continue text loads a save on window 0 but just closes the pause menu on window
     * 18.
     */
    private void choose(String item) {
        // A new game and the start menu's continue both run setRoles first, so loadGame runs on
        // actors that have already been put at their start spots.
        if (item.equals("Новая игра") || (id == 0 && item.equals("Продолжить"))) {
            setRoles();
            if (item.equals("Продолжить")) {
                canvas.loadGame();
            } else {
                startDay();
            }
            // The start menu closes before the scene is shown, so the scene ends up on top.
            close();
            DialogueCanvas.sceneWindow.show();
        } else if (item.equals("Продолжить")) {
            close();
        } else if (item.equals("Звук")) {
            // Flips the sound byte between 0 and 1; any positive value counts as on.
            canvas.optionBytes[0] = (byte) (canvas.optionBytes[0] > 0 ? 0 : 1);
            if (canvas.optionBytes[0] > 0) {
                canvas.playMelody(id == 0 ? -1 : 1);
            } else {
                stopMusic();
            }
            // The options are stored after every toggle.
            canvas.saveOptions();
        } else if (item.equals("Пузыри")) {
            canvas.optionBytes[1] = (byte) (canvas.optionBytes[1] > 0 ? 0 : 1);
            canvas.saveOptions();
        } else if (item.equals("Выход")) {
            // Only the pause menu saves the game on exit; quitting from the start menu leaves the
            // stored save as it was.
            if (id == 18) {
                canvas.saveGame();
            }
            DialogueCanvas.midlet.destroyApp(true);
        }
    }

    public final void draw() {
        Graphics g = graphics;
        // Sets the font on g and clips to the 176 by 208 screen before any window paints.
        IniConfig.setupGraphics(g);
        g.setClip(0, 0, 176, 208);
        switch (id) {
            case 0:
                g.setColor(0x204060);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0xffffff);
                // The title is centred at x 88, half of the 176-pixel width.
                font.drawString(canvas.dialogueLines[0], 88, 40, Graphics.HCENTER | Graphics.TOP);
                drawBox(g, items, selection);
                break;
            case 1:
                drawScene(g);
                break;
            case 5:
                // Window 5 paints no background of its own, only its box.
                drawBox(g, items, -1);
                break;
            case 15:
                g.setColor(0x102030);
                g.fillRect(0, 0, 176, 208);
                drawBox(g, items, -1);
                g.setColor(0xffffff);
                // dialogueLines[6] labels the score, as it does in the scene's HUD.
                font.drawString(canvas.dialogueLines[6] + " " + score, 88, 180, Graphics.HCENTER | Graphics.TOP);
                break;
            case 18:
                drawBox(g, items, selection);
                break;
        }
    }

    // The lines in a framed box at the screen's centre, the selected one marked
    private static void drawBox(Graphics g, Vector lines, int selected) {
        // Centres the box on row 104: with 4 lines of height 12, top is 104 - 24 = 80 and the fill
        // spans rows 76 to 132.
        int h = font.height();
        int top = 104 - lines.size() * h / 2;
        g.setColor(0xffffff);
        g.fillRect(4, top - 4, 168, lines.size() * h + 8);
        g.setColor(0);
        // The outline is one pixel smaller than the fill because MIDP drawRect covers width + 1 by
        // height + 1 pixels.
        g.drawRect(4, top - 4, 167, lines.size() * h + 7);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // The two toggle items get their on or off state from optionBytes; only the local copy
            // of the text is extended.
            if (line.equals("Звук") || line.equals("Пузыри")) {
                line += canvas.optionBytes[line.equals("Звук") ? 0 : 1] > 0 ? ": вкл" : ": выкл";
            }
            // A selected value of -1 matches no row, so text windows are drawn with no highlight.
            if (i == selected) {
                g.setColor(0xffd040);
                g.fillRect(6, top + i * h, 164, h);
                g.setColor(0);
            }
            font.drawString(line, 88, top + i * h, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // Splits the text into lines at '\n' and wraps each to the popup's width
    private static void setText(Vector lines, String text) {
        // Appending a newline makes the last word go through the same flush as an explicit break.
        lines.removeAllElements();
        String line = "";
        int start = 0;
        text += "\n";
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ' || c == '\n') {
                String word = text.substring(start, i);
                start = i + 1;
                // A word starts a new line only when the current line already has text, so a
                // single word wider than 160 pixels still gets a line of its own.
                if (line.length() > 0 && font.stringWidth(line + " " + word) > 160) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = line.length() > 0 ? line + " " + word : word;
                }
                // Each newline ends the current line: "a b\nc" gives the lines "a b" and "c", and
                // two newlines in a row add an empty line.
                if (c == '\n') {
                    lines.addElement(line);
                    line = "";
                }
            }
        }
    }

    /**
     * The melody is stored even while sound is off; the sound toggle in choose() later calls
     * playMelody without naming one.
     */
    private static void playMusic(int melody, int loop) {
        canvas.nextMelody = melody;
        if (canvas.optionBytes[0] > 0) {
            canvas.playMelody(loop);
        }
    }

    private static void stopMusic() {
        // Exceptions from stopping are swallowed, so turning sound off does not throw out of
        // choose().
        try {
            for (int i = 0; i < DialogueCanvas.players.length; i++) {
                DialogueCanvas.players[i].stop();
            }
        } catch (Exception e) {
        }
    }

    // =========================================================================
    //  The play scene
    // =========================================================================

    // Gives the roles their actors and puts every actor but the helper in room 0
    private static void setRoles() {
        // hero, companion and rival, the roles a save keeps, are here the same actors as player,
        // pet and helper.
        hero = player = kind0Actor;
        companion = pet = kind1Actor;
        rival = helper = kind4Actor;
        guest = kind7Actor;
        // all and spots are parallel: actor i starts at room x spots[2i] and floor y spots[2i+1],
        // stored times 100 in the fixed-point fields, so the heroine's 250, 30 becomes xFixed
        // 25000 and yFixed 3000.
        Actor[] all = {kind0Actor, kind5Actor, kind1Actor, kind2Actor, kind3Actor, kind7Actor, kind8Actor,
            kind6FirstActor, kind6SecondActor, kind9FirstActor, kind9SecondActor, kind9ThirdActor, kind4Actor};
        int[] spots = {250, 30, 480, 20, 220, 35, 320, 15, 400, 25, -30, 20, 120, 30,
            30, -58, 130, -98, 170, 40, 360, 40, 530, 40, -50, 15};
        actors.removeAllElements();
        for (int i = 0; i < all.length; i++) {
            all[i].xFixed = spots[i * 2] * 100;
            all[i].yFixed = spots[i * 2 + 1] * 100;
            all[i].sprite.setFrame(0, 1000, -1);
            // The timestamps start at the current frame time, so elapsed time counts from the new
            // game.
            all[i].lastMoved = all[i].lastFed = all[i].lastPlayed = DialogueCanvas.lastFrameTime;
            // The helper gets a spot too, at x -50, but stays out of the list that is updated and
            // drawn.
            if (all[i] != helper) {
                actors.addElement(all[i]);
            }
        }
    }

    // Room r's spots, perches and width; door ids 8, 9 and 10 join the rooms in a ring
    private static void setUpRoom() {
        // Any room other than 0 and 1 uses room 2's tables; room 0 is 580 pixels wide and the
        // others 400.
        int r = canvas.room;
        canvas.roomSpots = r == 0 ? canvas.room0Spots : r == 1 ? canvas.room1Spots : canvas.room2Spots;
        canvas.perches = r == 0 ? canvas.room0Perches : r == 1 ? canvas.room1Perches : canvas.room2Perches;
        canvas.roomWidth = r == 0 ? 580 : 400;
        // pushRecords refills records with this room's spots, which findSpot and drawScene then
        // read.
        records.removeAllElements();
        canvas.pushRecords();
        // The icon set is flagged and loaded only on the first room setup, found by flag 53 still
        // being 0.
        if (canvas.imageFlags[53] == 0) {
            int[] icons = {53, 54, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 117, 118};
            for (int i = 0; i < icons.length; i++) {
                canvas.imageFlags[icons[i]] = 1;
            }
            canvas.loadImages();
        }
        // Each room has its own melody, 1 + room.
        playMusic(1 + r, 1);
        // Resetting lastUpdate keeps the room's setup time out of the actors' elapsed time.
        lastUpdate = DialogueCanvas.lastFrameTime;
        redraw = true;
        loaded = true;
    }

    private static void updateScene() {
        if (!loaded) {
            setUpRoom();
        }
        long now = DialogueCanvas.lastFrameTime;
        Animation.globalTime = DialogueCanvas.frameCount;
        // Time spent under another window or hidden does not count toward the actors' timeouts
        if (wasHidden || now - lastUpdate > 500) {
            // A normal 62 ms frame gap adds nothing here; a 600 ms gap, or any gap after
            // wasHidden, is added in full to every actor.
            for (int i = 0; i < actors.size(); i++) {
                ((Actor) actors.elementAt(i)).addTime(now - lastUpdate);
            }
            wasHidden = false;
        }
        lastUpdate = now;
        for (int i = 0; i < actors.size(); i++) {
            ((Actor) actors.elementAt(i)).update();
        }
        canvas.tickMessages();
        // lastSecond is set to now rather than advanced by 1000, so a long gap gives a single
        // tick.
        if (now - lastSecond >= 1000) {
            lastSecond = now;
            clock.tick();
            player.applyNeeds();
        }
        if (floatingIcon == null && DialogueCanvas.randomBelow(300) == 0) {
            floatingIcon = new int[] {-200, -1000, 15, 0, 0, 0, 130};
        }

        int held = canvas.keyState;
        int pressed = canvas.pressedKeys;
        // Held keys move the cursor 3 pixels a frame, right minus left and down minus up, so
        // opposite keys cancel.
        cursorX += ((held & 64) != 0 ? 3 : 0) - ((held & 32) != 0 ? 3 : 0);
        cursorY += ((held & 16) != 0 ? 3 : 0) - ((held & 8) != 0 ? 3 : 0);
        // Recentring puts the cursor 10 above the heroine's feet: xFixed 25000 and yFixed 3000
        // give a cursor at 250, 20.
        if (redraw) {
            cursorX = player.xFixed / 100;
            cursorY = player.yFixed / 100 - 10;
            redraw = false;
        }
        // Keeps the cursor inside the room's width and between floor y 60 - baseY and 267 - baseY,
        // which are screen rows 0 and 207.
        cursorX = Math.max(0, Math.min(canvas.roomWidth - 1, cursorX));
        cursorY = Math.max(60 - baseY, Math.min(267 - baseY, cursorY));
        // The camera keeps the cursor at screen x 88 where it can, without passing a room edge: in
        // room 0 a cursor at 570 gives 482, clamped to 580 - 176 = 404.
        canvas.cameraX = Math.max(0, Math.min(canvas.roomWidth - 176, cursorX - 88));

        // Right soft opens the pause menu and ends the frame, so fire or item keys pressed in the
        // same frame are ignored.
        if ((pressed & 2) != 0) {
            DialogueCanvas.pauseWindow.show();
            return;
        }
        if ((pressed & 4) != 0) {
            order();
        }
        // effects holds the usable items: key 1 steps selectedItem back, key 3 forward, and left
        // soft uses one to raise need entry[2] by 1000.
        int count = canvas.effects.size();
        if (count > 0 && (pressed & 512) != 0) {
            canvas.selectedItem = (canvas.selectedItem + count - 1) % count;
        }
        if (count > 0 && (pressed & 2048) != 0) {
            canvas.selectedItem = (canvas.selectedItem + 1) % count;
        }
        if (count > 0 && (pressed & 1) != 0) {
            int[] entry = (int[]) canvas.effects.elementAt(canvas.selectedItem);
            int need = entry[2];
            canvas.consumeItem(entry[0], 1);
            player.adjustNeed(need, 1000);
        }
        // Runs every frame, but does something only when the heroine has stopped with an action
        // pending.
        arrive();
    }

    // Fire in the scene: select the heroine, or send her to an actor, a spot or the cursor
    private static void order() {
        // Fire on the heroine toggles her selection even while paused; every other order needs her
        // selected and the game not paused.
        if (player.contains(cursorX, cursorY)) {
            Actor.selected = !Actor.selected;
            return;
        }
        if (!Actor.selected || canvas.paused) {
            return;
        }
        // Clearing the action first means a walk to an actor or to the cursor carries no spot
        // action.
        player.actionCode = -1;
        pendingDialogue = null;
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            if (a != player && a.contains(cursorX, cursorY)) {
                // Each kind has its own line, dialogueLines[9 + kind]; the first actor hit in list
                // order wins.
                pendingDialogue = canvas.dialogueLines[9 + a.kind];
                if (a.kind == Actor.KIND_PET) {
                    player.lastPlayed = DialogueCanvas.lastFrameTime;
                }
                if (a.kind == 9) {
                    a.state = 9;
                }
                player.moveTo(a.xFixed / 100, a.yFixed / 100);
                return;
            }
        }
        for (int i = 0; i < canvas.roomSpots.length; i++) {
            int[] spot = canvas.roomSpots[i];
            // Spots are hit-tested in screen y, so the floor-y cursor is shifted by baseY - 60;
            // she walks to the spot's stand point spot[4], spot[5] and keeps the spot's id as her
            // action.
            int spotId = DialogueCanvas.hitTestButton(cursorX, cursorY + baseY - 60, spot);
            if (spotId != -1) {
                player.moveTo(spot[4], spot[5]);
                player.actionCode = spotId;
                return;
            }
        }
        player.moveTo(cursorX, cursorY);
    }

    // What the heroine does on reaching the spot she was sent to
    private static void arrive() {
        // The action is cleared before it runs, so it fires once per arrival.
        if (player.state != 0 || player.actionCode == -1) {
            return;
        }
        int code = player.actionCode;
        player.actionCode = -1;
        if (code == 3) {
            player.state = 4;
            player.sprite.setFrame(8, 1000, -1);
        } else if (code == 4) {
            player.startSleep();
        } else if (code >= 8 && code <= 10) {
            // Door 8 joins rooms 0 and 2, door 9 rooms 2 and 1, door 10 rooms 1 and 0
            int[] roomSums = {2, 3, 1};
            // Each door id maps to the sum of the two rooms it joins, so subtracting the current
            // room gives the other: door 9 from room 2 leads to 3 - 2 = 1.
            canvas.room = roomSums[code - 8] - canvas.room;
            setUpRoom();
            // Each room must list a spot with the same door id in field 6, where the heroine
            // reappears.
            int[] door = (int[]) records.elementAt(findSpot(code));
            player.xFixed = door[4] * 100;
            player.yFixed = door[5] * 100;
        } else if (code == 12) {
            // Away to earn; Actor ends the absence when returnTime passes
            canvas.paused = true;
            // The absence lasts 20 seconds of frame time.
            player.returnTime = DialogueCanvas.lastFrameTime + 20000L;
            Actor[] away = {player, pet};
            for (int i = 0; i < away.length; i++) {
                away[i].state = 8;
                away[i].sprite.setFrame(0, 8, 3);
                away[i].done = true;
            }
            // The absence line goes first among the scene window's lines, drawn under the HUD.
            DialogueCanvas.sceneWindow.items.insertElementAt(canvas.dialogueLines[3], 0);
        }
    }

    private static void drawScene(Graphics g) {
        // Paints in layers: sky, grass from screen row 140, spot outlines, every actor, then every
        // speech bubble over all actors, then the cursor and HUD.
        int camera = canvas.cameraX;
        g.setColor(0x9fd0f0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0x70b050);
        g.fillRect(0, baseY - 60, 176, 208);
        g.setColor(0x605040);
        for (int i = 0; i < records.size(); i++) {
            int[] spot = (int[]) records.elementAt(i);
            // A spot is outlined unless both spot[0] and spot[1] are negative; only x is shifted
            // by the camera.
            if (spot[0] >= 0 || spot[1] >= 0) {
                g.drawRect(spot[0] - camera, spot[1], spot[2] - spot[0], spot[3] - spot[1]);
            }
        }
        for (int i = 0; i < actors.size(); i++) {
            ((Actor) actors.elementAt(i)).paintAll(g);
        }
        for (int i = 0; i < actors.size(); i++) {
            ((Actor) actors.elementAt(i)).paintSpeech(g);
        }
        // Clip and font are set again after the actors have painted, before the overlay.
        g.setClip(0, 0, 176, 208);
        IniConfig.setupGraphics(g);
        int x = cursorX - camera;
        int y = cursorY + baseY - 60;
        g.setColor(0xff0000);
        g.drawLine(x - 4, y, x + 4, y);
        g.drawLine(x, y - 4, x, y + 4);

        int h = font.height();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, h * 3);
        g.setColor(0);
        for (int i = 0; i < 4; i++) {
            // Four stats in two columns 88 pixels apart over two rows; stats are kept times 100,
            // so 7500 shows as 75%.
            font.drawString(Actor.moodNames[i] + " " + Actor.stats[i] / 100 + "%", 2 + i % 2 * 88, i / 2 * h, 0);
        }
        // Zero-pads hour and minute, so 8:05 shows as 08:05.
        font.drawString((clock.hour < 10 ? "0" : "") + clock.hour + (clock.minute < 10 ? ":0" : ":") + clock.minute, 2, h * 2, 0);
        font.drawString(canvas.dialogueLines[6] + " " + score, 174, h * 2, Graphics.TOP | Graphics.RIGHT);
        int line = 3;
        // At most three labels, stopping at the first null; the scene window's lines then follow
        // with no limit.
        for (int i = 0; i < 3 && canvas.labels[i] != null; i++) {
            font.drawString(canvas.labels[i], 2, h * line++, 0);
        }
        for (int i = 0; i < DialogueCanvas.sceneWindow.items.size(); i++) {
            font.drawString((String) DialogueCanvas.sceneWindow.items.elementAt(i), 2, h * line++, 0);
        }
        if (canvas.effects.size() > 0) {
            int[] entry = (int[]) canvas.effects.elementAt(canvas.selectedItem);
            // Item names start at dialogueLines[19]; the line shows the selected item and its
            // count, entry[1].
            font.drawString(canvas.dialogueLines[19 + entry[0]] + " x" + entry[1], 2, 206, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    // =========================================================================
    //  Shared helpers
    // =========================================================================

    // images[i], read from the archive the first time it is asked for
    private static Image image(int i) {
        // Loads on first use; the callers below rely on loadImage filling images[i].
        if (canvas.images[i] == null) {
            canvas.loadImage(i);
        }
        return canvas.images[i];
    }

    public static int imageWidth(int i) {
        return image(i).getWidth();
    }

    public static int imageHeight(int i) {
        return image(i).getHeight();
    }

    public static void drawIcon(int i, int x, int y, int anchor) {
        graphics.drawImage(image(i), x, y, anchor);
    }

    public static void showMessage(String text) {
        setText(DialogueCanvas.popupWindow.items, text);
        DialogueCanvas.popupWindow.show();
    }

    public static void showDialogue(String text) {
        pendingDialogue = null;
        showMessage(text);
    }

    // Events 14 (the guest's last delivery) and 27 (the helper comes) have texts 4 and 5
    public static void triggerEvent(int n) {
        // Any event other than 27 shows text 4.
        visited[n] = 1;
        showMessage(canvas.dialogueLines[n == 27 ? 5 : 4]);
    }

    public static boolean hasKind(int kind) {
        for (int i = 0; i < actors.size(); i++) {
            if (((Actor) actors.elementAt(i)).kind == kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares field 6 of each record, the spot's id, and returns the first matching index, or -1.
     */
    public static int findSpot(int id) {
        for (int i = 0; i < records.size(); i++) {
            if (((int[]) records.elementAt(i))[6] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves each pending bonus into score; zeroing after adding keeps a second call from counting
     * it again.
     */
    public static void refreshHud() {
        for (int i = 0; i < bonusValues.length; i++) {
            score += bonusValues[i];
            bonusValues[i] = 0;
        }
    }
}
