/*
 * Exercises the game's windows through the Phone harness: the start menu and sound toggle, a
 * wrapped popup, the pause menu reached from hideNotify or the right soft key, and saving and
 * continuing. Tests that check persistence start from an empty emulator store, act, then start a
 * new Phone on the "file" backend and read back option bytes, the menu entries and the restored
 * game fields. Melody checks read the canvas's Player array by index and compare Player states.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

/** The windows: start menu, sound, popup, pause menu, save and continue, options. */
public class WindowsTest {

    private static Phone freshFilePhone() throws Exception {
        // Deletes the emulator's store under the user's home so each persistence test begins with
        // nothing saved.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        return Phone.start("file");
    }

    private static void deleteTree(File f) {
        // listFiles is null for a plain file or a missing path, which ends the recursion; children
        // go first because File.delete cannot remove a non-empty directory.
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        f.delete();
    }

    private static Player melody(Phone phone, int i) throws Exception {
        return ((Player[]) phone.get("unnamed.DialogueCanvas", "players"))[i];
    }

    @Test
    public void startMenuMovesChoosesAndTogglesSound() throws Exception {
        Phone phone = Phone.start("memory");
        assertEquals(0, phone.topId());
        assertEquals(Arrays.asList("Новая игра", "Звук", "Выход"), phone.items(phone.top()));

        phone.press(Phone.DOWN);
        // DOWN moves to the sound entry; FIRE turns option byte 0 on and starts melody 0, and the
        // left soft key turns both off again.
        phone.press(Phone.FIRE);
        byte[] options = (byte[]) phone.get(phone.canvas, "optionBytes");
        assertEquals(1, options[0]);
        assertEquals(Player.STARTED, melody(phone, 0).getState());
        phone.press(Phone.LEFT_SOFT);
        assertEquals(0, options[0]);
        assertNotEquals(Player.STARTED, melody(phone, 0).getState());

        phone.press(Phone.UP);
        // From the sound entry, UP, UP, DOWN must land on the first entry for FIRE to start the
        // game, which holds when the cursor wraps at both ends.
        phone.press(Phone.UP);
        assertEquals("Выход", phone.items(phone.top()).elementAt(2));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(1, phone.topId());
    }

    @Test
    public void startMenuPlaysItsMelodyAfterARestartWithSoundSavedOn() throws Exception {
        Phone phone = freshFilePhone();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);

        // A new Phone on the same file store reads back sound on and starts the menu melody
        // straight away.
        phone = Phone.start("file");
        assertEquals(1, ((byte[]) phone.get(phone.canvas, "optionBytes"))[0]);
        assertEquals(0, phone.topId());
        assertEquals(Player.STARTED, melody(phone, 0).getState());
    }

    @Test
    public void musicStartsInTheNextRoomAfterARoomsMelodyHasEnded() throws Exception {
        Phone phone = Phone.start("memory");
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.UP);
        phone.newGame();
        assertEquals(Player.STARTED, melody(phone, 1).getState());
        // Waits up to three seconds, in 50 ms steps, for the room's melody to finish and close.
        for (int i = 0; i < 60 && melody(phone, 1).getState() != Player.CLOSED; i++) {
            Thread.sleep(50);
        }
        assertEquals(Player.CLOSED, melody(phone, 1).getState());

        // Door action 8 from room 0 leads to room 2, whose melody is index 3.
        phone.set(phone.actor("player"), "actionCode", Integer.valueOf(8));
        phone.tick();
        assertEquals(2, phone.getInt(phone.canvas, "room"));
        assertEquals(Player.STARTED, melody(phone, 3).getState());
    }

    @Test
    public void popupShowsWrappedLinesOverTheSceneAndCloses() throws Exception {
        Phone phone = Phone.start("memory");
        phone.newGame();
        phone.callStatic("unnamed.GameState", "showMessage",
                "ой!\nочень длинная строка, которая никак не помещается в одну строку окна");
        assertEquals(5, phone.topId());
        Vector lines = phone.items(phone.top());
        assertEquals("ой!", lines.elementAt(0));
        assertTrue(lines.size() >= 3);
        // One tick runs before FIRE closes the popup and returns to the scene.
        phone.tick();
        phone.press(Phone.FIRE);
        assertEquals(1, phone.topId());
    }

    @Test
    public void pauseMenuFromHideNotifyAndRightSoftKeyResumes() throws Exception {
        Phone phone = Phone.start("memory");
        phone.newGame();
        // Hiding and showing the canvas, then one tick, opens window 18; the right soft key opens
        // the same window.
        phone.call(phone.canvas, "hideNotify");
        phone.call(phone.canvas, "showNotify");
        phone.tick();
        assertEquals(18, phone.topId());
        phone.press(Phone.FIRE);
        assertEquals(1, phone.topId());

        phone.press(Phone.RIGHT_SOFT);
        assertEquals(18, phone.topId());
        phone.press(Phone.FIRE);
        assertEquals(1, phone.topId());
    }

    @Test
    public void saveAndExitThenContinueRestoresTheGame() throws Exception {
        Phone phone = freshFilePhone();
        phone.newGame();
        phone.set(phone.canvas, "room", Integer.valueOf(2));
        phone.set("unnamed.GameState", "loaded", Boolean.FALSE);
        phone.set("unnamed.GameState", "score", Integer.valueOf(1234));
        Object clock = phone.get("unnamed.GameState", "clock");
        phone.set(clock, "hour", Integer.valueOf(13));
        phone.set(clock, "minute", Integer.valueOf(37));
        phone.call(phone.canvas, "addItem", Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(0));
        phone.tick();
        int heroX = phone.getInt(phone.actor("hero"), "xFixed");
        // Right soft key opens window 18; UP then FIRE chooses the save-and-exit entry.
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);

        phone = Phone.start("file");
        // A saved game adds a continue entry as the second item.
        assertEquals(Arrays.asList("Новая игра", "Продолжить", "Звук", "Выход"), phone.items(phone.top()));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.tick();
        assertEquals(1, phone.topId());
        assertEquals(2, phone.getInt(phone.canvas, "room"));
        assertEquals(400, phone.getInt(phone.canvas, "roomWidth"));
        assertEquals(1234, phone.getInt("unnamed.GameState", "score"));
        clock = phone.get("unnamed.GameState", "clock");
        assertEquals(13, phone.getInt(clock, "hour"));
        assertEquals(heroX, phone.getInt(phone.actor("hero"), "xFixed"));
        int[] item = (int[]) ((Vector) phone.get(phone.canvas, "effects")).elementAt(0);
        // Arrays.toString compares the restored item's contents rather than the array reference.
        assertEquals(Arrays.toString(new int[] {1, 2, 0}), Arrays.toString(item));
    }

    @Test
    public void bubblesOptionSurvivesARestart() throws Exception {
        Phone phone = freshFilePhone();
        phone.newGame();
        phone.press(Phone.RIGHT_SOFT);
        // Two DOWN presses from the first entry reach the entry that sets option byte 1.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(1, ((byte[]) phone.get(phone.canvas, "optionBytes"))[1]);

        phone = Phone.start("file");
        assertEquals(1, ((byte[]) phone.get(phone.canvas, "optionBytes"))[1]);
    }
}
