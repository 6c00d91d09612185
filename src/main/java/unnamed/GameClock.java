package unnamed;

/**
 * The game's time of day, one game minute per tick.
 */
public final class GameClock {
    public int hour = 8;
    public int minute = 0;

    /**
     * Moves one minute on, rolling the hour and the day, and sets GameState.mode to 1 at night
     * (21:00 to 6:00), else -1.
     */
    public final void tick() {
        if (++minute == 60) {
            minute = 0;
            if (++hour == 24) {
                hour = 0;
            }
        }
        GameState.mode = hour >= 21 || hour < 6 ? 1 : -1;
    }
}
