package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*******************************************************************************
 * FramePart holds the clip size of one sprite part and the layout data of its
 * frames inside a horizontal image strip.
 *
*******************************************************************************/
public final class FramePart
{
    public int width,
               height,
               // length of frameData
               dataCount,
               pivot;
    /* Five bytes per frame: the frame's column in the image strip, its x and y
       offsets, and the x and y offsets applied to the next part. */
    public byte[] frameData;
    public Image image;

    public FramePart()
    {
    }

    public final void read(DataInputStream dis) throws IOException
    {
        // Read as signed bytes.
        width=dis.readByte();
        height=dis.readByte();
        pivot=dis.readShort();

        dataCount=dis.readByte();
        frameData=new byte[dataCount];

        for (int i=0;i<frameData.length;i++)
        {
            frameData[i]=dis.readByte();
        }
    }

    public final int draw(Graphics g, int x,int y,int progress)
    {
        // maps progress (0..15) onto the stored frames, five bytes each
        int i=progress*frameData.length/80*5;

            if (image!=null)
            {
                int x1,y1;
                // The clip is one width-by-height cell. Shifting the strip left by column*width
                // puts only that frame's column inside it.
                g.setClip(
                    x1=x-frameData[i+1],
                    y1=y-frameData[i+2],
                    width,
                    height
                );
                g.drawImage(image,x1-frameData[i]*width,y1,0);
            }

        // Returns the record's start index so the caller can read the next-part offsets.
        return i;
    }
}
