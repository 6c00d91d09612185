package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite part: the frame part drawn for each animation frame, all cut from one image.
 */
public final class SpriteModel {
    // Every frame part of /adesc.bin
    public static FramePart[] frameParts;
    // The sprite images of /aimg.pak
    public static Image[] images;

    // Indexed by Animation.currentFrame; null where the model has no such frame
    public FramePart[] frames;
    public int imageIndex;

    /**
     * A record is the image index (short), the frame count (byte), then one frame part index
     * (short) per frame, -1 for none.
     */
    public final void read(DataInputStream dis) throws IOException {
        imageIndex = dis.readShort();
        frames = new FramePart[dis.readByte()];
        for (int i = 0; i < frames.length; i++) {
            int part = dis.readShort();
            frames[i] = part < 0 ? null : frameParts[part];
        }
    }

    public final void initImages() {
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] != null) {
                frames[i].image = images[imageIndex];
            }
        }
    }

    public final int draw(Graphics g, int x, int y, int frame, int progress) {
        if (frames[frame] == null) {
            return 0;
        }
        return frames[frame].draw(g, x, y, progress);
    }
}
