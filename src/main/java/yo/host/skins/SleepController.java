package yo.host.skins;

/**
 * Pauses the stage while someone asks it to sleep; requests nest.
 */
public interface SleepController {
    void requestSleep();

    /**
     * Each releaseSleep undoes one requestSleep; the stage wakes after the last one.
     */
    void releaseSleep();
}
