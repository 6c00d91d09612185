/*
 * Drives a fresh in-memory game through the Phone harness: keys are pressed or held, the game is
 * stepped with tick or play, and private fields are read or overwritten by name to set up each
 * case and check the outcome. The @Before method starts a new game and keeps the heroine's actor
 * for every test. Helpers turn fixed-point positions into pixels, aim the cursor after selecting
 * her, and tick until a walk ends. Tests cover walking, talking, the door ring between the three
 * rooms, bench and house arrivals, the night ending, the guest's visits, items, and earning away
 * from the scene.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The play scene, driven with the phone's keys. */
public class SceneTest {
    /**
     * A new Phone per test, so no game state carries over between tests.
     */
    private Phone phone;
    private Object player;

    @Before
    public void newGame() throws Exception {
        // The "memory" backend is used so no saved data from earlier runs affects the scene.
        phone = Phone.start("memory");
        phone.newGame();
        player = phone.actor("player");
    }

    private int x(Object actor) throws Exception {
        // Positions are fixed-point with 100 units per pixel, so 22050 reads as 220; integer
        // division truncates toward zero.
        return phone.getInt(actor, "xFixed") / 100;
    }

    private int y(Object actor) throws Exception {
        return phone.getInt(actor, "yFixed") / 100;
    }

    private String line(int i) throws Exception {
        // Indexes the canvas's dialogue table, letting tests compare against the game's own text
        // rather than copies of it.
        return ((String[]) phone.get(phone.canvas, "dialogueLines"))[i];
    }

    /** Selects the heroine, under the cursor at the start, and moves the cursor by (dx, dy). */
    private void selectAndAim(int dx, int dy) throws Exception {
        // FIRE on the start cursor must select her, otherwise the moves below would aim with
        // nothing selected.
        phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, phone.get("unnamed.Actor", "selected"));
        // Each held step moves the cursor three pixels, as the walk test confirms by landing
        // exactly 30 to the right after dx = 30; remainders are dropped, so dx = 9 gives 3 steps
        // and dx = -30 gives 10 LEFT steps.
        phone.hold(dx < 0 ? Phone.LEFT : Phone.RIGHT, Math.abs(dx) / 3);
        phone.hold(dy < 0 ? Phone.UP : Phone.DOWN, Math.abs(dy) / 3);
    }

    private void walkUntilStanding() throws Exception {
        // State 1 is the walking state seen right after an order; the 400-tick cap makes a stuck
        // walk fail the following assertions instead of hanging the test.
        for (int i = 0; i < 400 && phone.getInt(player, "state") == 1; i++) {
            phone.tick();
        }
    }

    @Test
    public void newGameShowsRoomZeroWithActorsMoving() throws Exception {
        assertEquals(0, phone.getInt(phone.canvas, "room"));
        assertEquals(580, phone.getInt(phone.canvas, "roomWidth"));
        assertEquals(12, ((Vector) phone.get("unnamed.GameState", "actors")).size());
        Object pet = phone.actor("pet");
        Object guest = phone.actor("guest");
        int petX = x(pet);
        int guestX = x(guest);
        // Half a minute of play time lets the wandering actors leave their start columns.
        phone.play(31000);
        assertNotEquals(guestX, x(guest));
        assertNotEquals(petX, x(pet));
    }

    @Test
    public void heroineWalksWhereOrderedThenSaysSheIsHere() throws Exception {
        int startX = x(player);
        // Aims 30 pixels right and 15 down; the second FIRE gives the order.
        selectAndAim(30, 15);
        phone.press(Phone.FIRE);
        assertEquals(1, phone.getInt(player, "state"));
        walkUntilStanding();
        assertEquals(startX + 30, x(player));
        assertEquals(35, y(player));

        // Once she has stood long enough, she says her arrival line.
        phone.play(31000);
        assertEquals("я здесь!", phone.get(player, "speech"));
    }

    @Test
    public void talkingToThePetOpensItsLine() throws Exception {
        Object pet = phone.actor("pet");
        selectAndAim(-30, 9);
        // The pet is moved under the aimed cursor, at x 220 and y 35, so the order targets it.
        phone.set(pet, "xFixed", Integer.valueOf(220 * 100));
        phone.set(pet, "yFixed", Integer.valueOf(35 * 100));
        phone.press(Phone.FIRE);
        // The line is queued when the order is given and shown only on arrival, after which the
        // queue is cleared.
        assertEquals(line(10), phone.get("unnamed.GameState", "pendingDialogue"));
        walkUntilStanding();
        assertEquals(5, phone.topId());
        assertEquals(line(10), phone.items(phone.top()).elementAt(0));
        assertNull(phone.get("unnamed.GameState", "pendingDialogue"));
    }

    @Test
    public void talkingToANeighbourOnePixelAwayEndsTheWalk() throws Exception {
        Object neighbour = phone.actor("kind3Actor");
        // One pixel is 100 fixed-point units, so the neighbour stands directly beside her and the
        // walk ends almost at once.
        phone.set(neighbour, "xFixed", Integer.valueOf(phone.getInt(player, "xFixed") + 100));
        phone.set(neighbour, "yFixed", Integer.valueOf(phone.getInt(player, "yFixed")));
        selectAndAim(9, 0);
        phone.press(Phone.FIRE);
        walkUntilStanding();
        assertEquals(0, phone.getInt(player, "state"));
        assertEquals(line(12), phone.items(phone.top()).elementAt(0));
    }

    @Test
    public void doorTakesHerToTheNextRoomOfTheRing() throws Exception {
        // Aims at x 570 from wherever she starts, which sets door action 8.
        selectAndAim(570 - x(player), 0);
        phone.press(Phone.FIRE);
        assertEquals(8, phone.getInt(player, "actionCode"));
        walkUntilStanding();
        // The room change happens on the tick after she stops, not when the walk ends.
        phone.tick();
        assertEquals(2, phone.getInt(phone.canvas, "room"));
        // She enters the next room at x 10 and her action is reset to -1 so the door does not fire
        // again.
        assertEquals(10, x(player));
        assertEquals(-1, phone.getInt(player, "actionCode"));
    }

    @Test
    public void doorRingJoinsEveryRoomBothWays() throws Exception {
        // Each row is {start room, door action, destination room}; the six rows cover both
        // directions between each pair of rooms 0, 1 and 2.
        int[][] ring = {{0, 8, 2}, {2, 8, 0}, {2, 9, 1}, {1, 9, 2}, {1, 10, 0}, {0, 10, 1}};
        for (int i = 0; i < ring.length; i++) {
            phone.set(phone.canvas, "room", Integer.valueOf(ring[i][0]));
            // Clearing loaded makes the next tick load the room just set, before the door action
            // is applied.
            phone.set("unnamed.GameState", "loaded", Boolean.FALSE);
            phone.tick();
            phone.set(player, "actionCode", Integer.valueOf(ring[i][1]));
            phone.tick();
            assertEquals("door " + ring[i][1] + " from room " + ring[i][0], ring[i][2], phone.getInt(phone.canvas, "room"));
            int spot = ((Integer) phone.callStatic("unnamed.GameState", "findSpot", Integer.valueOf(ring[i][1]))).intValue();
            int[] door = (int[]) ((Vector) phone.get("unnamed.GameState", "records")).elementAt(spot);
            // The records entry returned by findSpot holds the arrival x at index 4, and she must
            // appear there.
            assertEquals(door[4], x(player));
        }
        // Action 4 has no spot in the records, so findSpot returns -1.
        assertEquals(-1, ((Integer) phone.callStatic("unnamed.GameState", "findSpot", Integer.valueOf(4))).intValue());
    }

    @Test
    public void benchAndHouseArrivals() throws Exception {
        phone.set(player, "actionCode", Integer.valueOf(3));
        phone.tick();
        assertEquals(4, phone.getInt(player, "state"));
        // Only bits 2 to 5 of the frame are compared, so other frame bits may change freely.
        assertEquals(8, phone.getInt(phone.get(player, "sprite"), "currentFrame") & 60);
        // State is reset to 0 before the second arrival so that the house case starts from
        // standing.
        phone.set(player, "state", Integer.valueOf(0));
        phone.set(player, "actionCode", Integer.valueOf(4));
        phone.tick();
        assertEquals(2, phone.getInt(player, "state"));
    }

    @Test
    public void atNightSheGoesHomeSleepsAndTheDayEnds() throws Exception {
        Object clock = phone.get("unnamed.GameState", "clock");
        // 20:59 with 4.5 seconds of play is enough to cross the hour that switches the game mode
        // to 1.
        phone.set(clock, "hour", Integer.valueOf(20));
        phone.set(clock, "minute", Integer.valueOf(59));
        phone.play(4500);
        assertEquals(1, phone.getInt("unnamed.GameState", "mode"));
        assertEquals("я под крышу!", phone.get(player, "speech"));
        // Up to 2000 ticks for her to walk home and sleep before the ending window opens.
        for (int i = 0; i < 2000 && phone.topId() != 15; i++) {
            phone.tick();
        }
        assertEquals(15, phone.topId());
        assertEquals(1, phone.getInt("unnamed.GameState", "ending"));
        assertEquals(1300, phone.getInt("unnamed.GameState", "score"));

        // FIRE on the ending window starts the next day at 8 o'clock with stage 1.
        phone.press(Phone.FIRE);
        assertEquals(1, phone.topId());
        assertEquals(8, phone.getInt(clock, "hour"));
        assertEquals(1, phone.getInt("unnamed.GameState", "stage"));
    }

    @Test
    public void guestDeliversThreeTimesThenLeaves() throws Exception {
        Object guest = phone.actor("guest");
        for (int day = 1; day <= 3; day++) {
            // Ticks until the help count reaches today's day number, capped at 2000 ticks.
            for (int i = 0; i < 2000 && phone.getInt("unnamed.GameState", "helpCount") < day; i++) {
                phone.tick();
            }
            assertEquals(day, phone.getInt("unnamed.GameState", "helpCount"));
            if (day < 3) {
                // Showing the end window and confirming it advances to the next day; after the
                // third delivery the guest's leaving is checked instead.
                phone.call(phone.window("endWindow"), "show");
                phone.press(Phone.FIRE);
            }
        }
        assertEquals(Boolean.TRUE, phone.get(guest, "done"));
        assertEquals(5, phone.topId());
        assertTrue(line(4).startsWith((String) phone.items(phone.top()).elementAt(0)));
        assertEquals(1, ((byte[]) phone.get("unnamed.GameState", "visited"))[14]);
        assertEquals(15, phone.getInt("unnamed.GameState", "stage"));
    }

    @Test
    public void itemIsPickedAndUsedUntilItRunsOut() throws Exception {
        // Arguments are item id, count and a third value; one entry of id 6 and two of id 1 are
        // added.
        phone.call(phone.canvas, "addItem", Integer.valueOf(6), Integer.valueOf(1), Integer.valueOf(0));
        phone.call(phone.canvas, "addItem", Integer.valueOf(1), Integer.valueOf(1), Integer.valueOf(0));
        phone.call(phone.canvas, "addItem", Integer.valueOf(1), Integer.valueOf(1), Integer.valueOf(0));
        int[] targets = (int[]) phone.get("unnamed.Actor", "statTargets");
        // Key codes 49 and 51 are the MIDP number keys 1 and 3.
        phone.press(49);
        assertEquals(1, phone.getInt(phone.canvas, "selectedItem"));
        phone.press(51);
        phone.press(51);
        // Two presses of 3 leave the selection on item 1, so the cursor comes back round to the
        // same entry.
        assertEquals(1, phone.getInt(phone.canvas, "selectedItem"));
        int joy = targets[0];
        phone.press(Phone.LEFT_SOFT);
        // The soft key uses the item, raising the first stat target by 1000 while the scene stays
        // on top.
        assertEquals(joy + 1000, targets[0]);
        assertEquals(1, phone.topId());
        phone.press(Phone.LEFT_SOFT);
        // The second use exhausts id 1, so a message window opens, one effect entry remains and
        // the selection resets to 0.
        assertEquals(5, phone.topId());
        assertEquals("ой, у меня кончился хлеб!", phone.items(phone.top()).elementAt(0));
        assertEquals(1, ((Vector) phone.get(phone.canvas, "effects")).size());
        assertEquals(0, phone.getInt(phone.canvas, "selectedItem"));
    }

    @Test
    public void awayToEarnAndBackWithTheScoreRaised() throws Exception {
        // Switches to room 1 and forces a reload on the next tick.
        phone.set(phone.canvas, "room", Integer.valueOf(1));
        phone.set("unnamed.GameState", "loaded", Boolean.FALSE);
        phone.tick();
        // 45 pixels up is 15 UP steps, reaching the spot whose action code is 12.
        selectAndAim(0, -45);
        phone.press(Phone.FIRE);
        assertEquals(12, phone.getInt(player, "actionCode"));
        walkUntilStanding();
        phone.tick();
        assertEquals(Boolean.TRUE, phone.get(phone.canvas, "paused"));
        assertEquals(8, phone.getInt(player, "state"));
        // The same Vector is kept and later checked empty, so the status window's list must be
        // cleared in place, not replaced.
        Vector status = phone.items(phone.window("sceneWindow"));
        assertEquals(line(3), status.elementAt(0));

        // 21 seconds away ends the pause, returns her to standing and adds 500 to the score.
        phone.play(21000);
        assertFalse(((Boolean) phone.get(phone.canvas, "paused")).booleanValue());
        assertEquals(0, phone.getInt(player, "state"));
        assertTrue(status.isEmpty());
        assertEquals(500, phone.getInt("unnamed.GameState", "score"));
    }
}
