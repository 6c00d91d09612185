/*
 * Checks the packed resources and some geometry through the game's own classes, on one emulated
 * phone with in-memory record stores shared by every test. It opens the sprite archive and a
 * resource entry, reads the dialogue and font tables, checks the headings moveTo picks, and steps
 * a GameClock across hour, day and night boundaries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The resources, read by the game's own classes under the MIDlet class loader. */
public class ResourcesTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        // Memory record stores keep nothing between runs, so no earlier save changes the start.
        phone = Phone.start("memory");
    }

    @Test
    public void archiveReaderDecodesSpriteAndIconEntries() throws Exception {
        Object archive = phone.loader.loadClass("unnamed.PngArchive").newInstance();
        phone.call(archive, "open", "/aimg.pak", Byte.valueOf((byte) 17));
        assertEquals(10, ((Integer) phone.call(archive, "getChunkCount")).intValue());
        Image sprite = (Image) phone.callStatic("unnamed.PngArchive", "decodeImage", phone.call(archive, "readChunk"));
        int[] sizes = (int[]) phone.get("unnamed.GameState", "spriteSizes");
        assertEquals(sizes[0], sprite.getWidth());
        assertEquals(sizes[1], sprite.getHeight());
        int[] pixel = new int[1];
        sprite.getRGB(pixel, 0, 1, 5, 5, 1, 1);
        // Pixel 5, 5 of the first sprite must be fully opaque.
        assertEquals(0xff000000, pixel[0] & 0xff000000);

        byte[] png = (byte[]) phone.call(archive, "readEntry", Integer.valueOf(171), "/res.pak", Byte.valueOf((byte) 83));
        // A PNG starts with byte 0x89 followed by 'P'.
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        assertEquals(12, Image.createImage(png, 0, png.length).getWidth());

        int[] blend = (int[]) phone.get(phone.canvas, "blendBufferA");
        // Only the alpha byte of the blend buffer's first entry is compared.
        assertEquals(0x46000000, blend[0] & 0xff000000);
    }

    @Test
    public void moveToHeadsThroughTheSineTable() throws Exception {
        Object trig = phone.get(phone.canvas, "trig");
        assertEquals(Boolean.TRUE, phone.get(trig, "available"));
        assertEquals(30, ((Integer) phone.call(trig, "nearestAngleIndex", Integer.valueOf(512))).intValue());

        Object heroine = phone.get("unnamed.GameState", "kind0Actor");
        // Each row is dx and dy from the start point 100, 10, then the expected heading and sprite
        // frame: straight down gives heading 89.
        int[][] moves = {{40, 30, 37, 5}, {-40, 30, 143, 4}, {0, 30, 89, 7}};
        for (int i = 0; i < moves.length; i++) {
            phone.set(heroine, "state", Integer.valueOf(0));
            phone.set(heroine, "xFixed", Integer.valueOf(10000));
            phone.set(heroine, "yFixed", Integer.valueOf(1000));
            phone.call(heroine, "moveTo", Integer.valueOf(100 + moves[i][0]), Integer.valueOf(10 + moves[i][1]));
            assertEquals(moves[i][2], phone.getInt(heroine, "heading"));
            assertEquals(moves[i][3], phone.getInt(phone.get(heroine, "sprite"), "currentFrame"));
        }
    }

    @Test
    public void dialogueLinesSkipCommentsAndKeepWhatActorReads() throws Exception {
        String[] lines = (String[]) phone.callStatic("unnamed.StringListReader", "readResourceLines", "/dialogue.txt");
        // No line may be empty, a comment or carry a carriage return; 29 lines remain, the last at
        // index 28.
        assertEquals(29, lines.length);
        assertEquals("Отдых удался на славу!", lines[7]);
        assertEquals("Пойдём гулять!", lines[28]);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], lines[i].length() > 0 && !lines[i].startsWith("//") && lines[i].indexOf('\r') < 0);
        }
        String[] fonts = (String[]) phone.callStatic("unnamed.StringListReader", "readResourceLines", "/fn.ini");
        assertEquals(2, fonts.length);
    }

    @Test
    public void clockRollsHourAndDayAndTellsNight() throws Exception {
        // A fresh clock is used, so the game's own clock does not move, but mode is still the
        // shared static.
        Object clock = phone.loader.loadClass("unnamed.GameClock").newInstance();
        // Each row is the start hour and minute, then the expected hour, minute and mode: 23:59
        // rolls to 0:00 at night, and 5:59 to 6:00 by day.
        int[][] steps = {{20, 59, 21, 0, 1}, {5, 59, 6, 0, -1}, {23, 59, 0, 0, 1}, {8, 0, 8, 1, -1}};
        for (int i = 0; i < steps.length; i++) {
            phone.set(clock, "hour", Integer.valueOf(steps[i][0]));
            phone.set(clock, "minute", Integer.valueOf(steps[i][1]));
            phone.call(clock, "tick");
            assertEquals(steps[i][2], phone.getInt(clock, "hour"));
            assertEquals(steps[i][3], phone.getInt(clock, "minute"));
            assertEquals(steps[i][4], phone.getInt("unnamed.GameState", "mode"));
        }
    }
}
