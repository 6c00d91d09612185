/*
 * Loads shared sprite data from three resources and draws composite animations whose parts are
 * stacked by per-frame offsets. loadData fills SpriteModel.frameParts, the shared part models and
 * the animation table, where each animation refers to part models by index. loadImages must follow
 * loadData because it calls initImages on every part model. Per instance, setFrame or
 * setFrameWithRepeat picks a frame, animate turns the shared globalTime into a progress step of 0
 * to 15 and can queue a follow-up frame, and paint draws the parts at that step.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*******************************************************************************
 * Animation is a set of up to three sprite models painted one after another,
 * each part offset by the previous one's current frame.
 *
*******************************************************************************/
public final class Animation
{
    // Holds all loaded Animations
    public static Animation[] animations;
    /**
     * Shared clock for every animation. animate measures elapsed time as globalTime minus
     * lastTime.
     */
    public static int globalTime;
    /**
     * Base added to every requested frame number; it is kept when a caller passes a negative
     * offset.
     */
    public int frameOffset,
            // Holds the number of the current Frame
               currentFrame;
    /**
     * Shared table that readParts indexes into; loadData fills it before any animation record is
     * read.
     */
    public static SpriteModel[] partModels;
    /**
     * Up to three part models drawn in order, where paint skips a null slot. The copy constructor
     * shares these model objects rather than duplicating them.
     */
    public SpriteModel[] parts;
    /**
     * setFrameWithRepeat stores its next frame, duration and offset here. animate later passes
     * them to setFrame.
     */
    private int nextOffset,
                nextFrame,
                nextDuration,
                // Remaining repeats before switching to the target frame, -1 for none
                repeatCount,
                lastTime,
                duration;
    /**
     * Step within the current frame, 0 to 15, set by animate and passed to each part model when
     * painting.
     */
    public int progress;

    public Animation()
    {
        parts=new SpriteModel[3];
    }

    /**
     * Copies only the part list; frame, offset and timing fields start at zero, so a zero duration
     * makes animate fail until setFrame is called.
     */
    public Animation(Animation a)
    {
        parts=new SpriteModel[a.parts.length];

        for (int i=0;i<parts.length;i++)
            parts[i]=a.parts[i];
    }

    private void readParts(DataInputStream dis) throws IOException
    {
        short i,j;

            parts=new SpriteModel[3];
            for (j=0;j<parts.length;j++)
            {
                // A stored index above zero selects partModels[i]; zero or a negative value leaves
                // the slot empty.
                if ((i=dis.readShort())>0)
                    parts[j]=partModels[i];
                else
                    parts[j]=null;
            }
    }

    public final void paint(Graphics g,int x,int y)
    {
        SpriteModel model;
        FramePart part;
        int i,record;
        // Offsets accumulate, so the third part is placed relative to the second, which is placed
        // relative to the first.
        for (i=0;i<3;i++)
        {
            if ((model=parts[i])!=null)
            {
                record=model.draw(g,x,y,currentFrame,progress);
                if ((part=model.frames[currentFrame])!=null)
                {
                    // record indexes a five-byte record in frameData; bytes 3 and 4 move the
                    // position at which the next part is drawn.
                    x+=part.frameData[record+3];
                    y+=part.frameData[record+4];
                }
            }
        }
    }

    public final void animate()
    {
        try
        {
            // Elapsed time is scaled into sixteen steps: with duration 200 and 50 units elapsed,
            // progress is 16*50/200 = 4. A zero duration throws here and the catch below reports
            // it.
            progress=16*(globalTime-lastTime)/duration;
            if (progress >= 16)
            {
                progress=0;
                // Restarting the clock from now makes each cycle last one full duration.
                lastTime=globalTime;

                // With repeats 2 the switch happens after the second full cycle (2 to 1, then 1 to
                // 0); with repeats 0 it happens after the first, since 0 drops to -1.
                if (repeatCount>-1)
                {
                   repeatCount--;
                   // setFrame resets repeatCount to -1, so the queued frame then plays without
                   // further switching.
                   if (repeatCount<=0)
                       setFrame(nextFrame,nextDuration,nextOffset);
                }
            }
        }
        catch (Exception e)
        {
            System.out.println(e.toString() + " at animate()");
        }
    }


    public final void setFrame(int frame,int duration,int offset)
    {
        // A negative offset keeps the current frameOffset; with frameOffset 8, setFrame(2, d, -1)
        // shows frame 10.
        if (offset>=0)
            frameOffset=offset;
        // Cancels any switch still pending from setFrameWithRepeat.
        repeatCount=-1;
        lastTime=globalTime;
        currentFrame=frame+frameOffset;
        progress=0;
        this.duration=duration;
    }

    public final void setFrameWithRepeat(int frame,int duration,int offset,int repeats,int nextFrame,int nextDuration,int nextOffset)
    {
        if (offset>=0)
            frameOffset=offset;
        repeatCount=repeats;
        // With repeats of -1 nothing is queued and the call behaves like setFrame.
        if (repeatCount>-1)
        {
           this.nextDuration=nextDuration;
           this.nextOffset=nextOffset;
           this.nextFrame=nextFrame;
        }
        lastTime=globalTime;
        currentFrame=frame+frameOffset;
        progress=0;
        this.duration=duration;
    }

    public static void loadData()
    {
        // Loads only once; later calls return at once while animations is set.
        if (animations!=null)
            return;

        PngArchive pack=new PngArchive();
        Animation a;
        int i;
        DataInputStream dis;
        String s="/adesc.bin";
        // Each resource is read in its own try, so a failure is printed and the next stage still
        // runs with whatever was read.
        try
        {
            dis=new DataInputStream(s.getClass().getResourceAsStream(s));
            SpriteModel.frameParts=new FramePart[dis.readShort()];
            for (int j=0;j<SpriteModel.frameParts.length;j++)
            {
                SpriteModel.frameParts[j]=new FramePart();
                SpriteModel.frameParts[j].read(dis);
            }
            dis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Cleared first so that a failed read of the count leaves null instead of an older table.
        partModels=null;
        try
        {
            dis=new DataInputStream(pack.getClass().getResourceAsStream("/amod.bin"));
            partModels=new SpriteModel[dis.readShort()];
            for (int j=0;j<partModels.length;j++)
            {
                partModels[j]=new SpriteModel();
                partModels[j].read(dis);
            }
            dis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            dis=new DataInputStream(pack.getClass().getResourceAsStream("/afull.bin"));
            // Each animation record holds three shorts, one for each part slot.
            animations=new Animation[i=dis.readShort()];
            for (int j=0;j<i;j++)
            {
                a=new Animation();
                a.readParts(dis);
                animations[j]=a;
            }
            dis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static final void loadImages()
    {
        int i;
        // Images are decoded only on the first call, but the loop below binds the part models to
        // them on every call.
        if (SpriteModel.images==null)
        {
            PngArchive arch=new PngArchive();
            arch.open("/aimg.pak",(byte)17);
            byte[] d;
            SpriteModel.images=new Image[arch.getChunkCount()];
            for (int j=0;j<SpriteModel.images.length;j++)
            {
                // An empty chunk leaves its image slot null; a decode failure prints the index and
                // also leaves it null.
                if ((d=arch.readChunk()).length!=0)
                {
                    try
                    {
                        SpriteModel.images[j]=PngArchive.decodeImage(d);
                    }
                    catch (Exception e)
                    {
                        System.out.println(": "+j);
                    }
                }
            }
            arch.close();
        }
        // Needs loadData to have run first; with partModels null this loop throws.
        for (i=0;i<partModels.length;i++)
        {
            partModels[i].initImages();
        }
    }
}
