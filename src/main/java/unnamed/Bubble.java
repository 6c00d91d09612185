package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A bubble with an icon that rises above an actor.
 */
public final class Bubble {

    private final Actor owner;
    public int icon;
    public int x;
    public int y;
    /**
     * The bubble rises 1 px per tick, so it climbs 25 px before Actor.update drops it.
     */
    public int life;          // ticks left to live (25)
    public int screenX;
    public int screenY;

    public Bubble(Actor owner, int icon, int x, int y) {
        this.owner = owner;
        this.icon = icon;
        this.x = x;
        this.y = y;
        this.life = 25;
    }

    /** Moves the bubble up and shortens its life. */
    public final void tick() {
        this.y--;
        this.life--;
    }

    /**
     * Draws the bubble's icon with a slight horizontal sway.
     */
    public final void paint(Graphics graphics) {
        IniConfig.setupGraphics(graphics);
        graphics.setClip(0, 0, 176, 208);
        // Shifted by the camera offset and the owner's current wobble entry.
        screenX = x - Actor.game.cameraX + 10 + Actor.WOBBLE_OFFSETS[owner.wobbleIndex];
        screenY = y + 2 - Actor.game.cameraY + 12;
        GameState.drawIcon(icon, (screenX - 10), screenY - 2, Graphics.HCENTER | Graphics.TOP);
    }
}
