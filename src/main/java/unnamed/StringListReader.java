/*
 * Reads a text resource into an array of lines, dropping lines that start with // and a leading
 * UTF-8 byte order mark. All state is static and shared, so one read must finish before the next
 * starts. The 10000-byte line buffer is created when the resource is opened and released once
 * every line has been read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class StringListReader
{
    private static DataInputStream stream;
    private static byte[] buffer;

    private StringListReader()
    {
    }

    public static final String[] readResourceLines(String path)
    {
        openResource(path);
        return readAllLines();
    }

    private static final String[] readAllLines()
    {
        String line = null;
        Vector lines = new Vector();

        // Stops at end of stream and also at the first empty line, since readLine returns null for
        // both.
        while ((line = readNextLine()) != null)
            lines.addElement(line);

        closeStream();

        // Released so that the next openResource allocates a fresh buffer.
        buffer = null;

        String[] result = new String[lines.size()];

        for (int i = 0; i < result.length; i++)
            result[i] = (String)lines.elementAt(i);

        return result;
    }

    private static String readLine()
    {
        String result = null;

        int count = 0;

        try
        {
            int b;

            // Bytes up to a carriage return form the line; the byte after it, normally a line
            // feed, is read and dropped. A lone line feed stays inside the line.
            while ((b = stream.read()) != -1)
            {
                if (b == 13)
                {
                    stream.read();

                    break;
                }

                // A line longer than the buffer throws here; the catch below then makes readLine
                // return null, which ends the list.
                buffer[count++] = (byte)b;
            }

            int start = 0;

            // skip a UTF-8 byte order mark
            if (((buffer[0] & 255) == 239) && ((buffer[1] & 255) == 187) &&
                ((buffer[2] & 255) == 191))
            {
                start = 3;
            }

            // count becomes the length after the mark; a mark followed by two characters gives 5 -
            // 3 = 2.
            count -= start;

            if (count < 1)
            {
                return null;
            }

            result = new String(buffer, start, count, "UTF-8");
        }
        catch (Exception e)
        {
        }

        return result;
    }

    private static String readNextLine()
    {
        String line = null;

        // skip comment lines
        while (((line = readLine()) != null) && line.startsWith("//"))
            ;

        return line;
    }

    private static void openResource(String path)
    {
        InputStream in = path.getClass().getResourceAsStream(path);

        if (buffer == null)
            buffer = new byte[10000];

        stream = new DataInputStream(in);
    }

    private static void closeStream()
    {
        try
        {
            stream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
