package yo.lib.skyeraser.ui.editor;

/**
 * Receives device orientation changes.
 */
public interface OrientationListener {
    void onOrientationChanged(int orientation);

    /**
     * Opens the screen with the given code.
     */
    void openScreen(int screen);

    /**
     * Moves on from the step that has the given code, to the step after it.
     */
    void goToStep(int step);

    /**
     * The screen with the given code is done; shows what comes after it.
     */
    void deliverResult(int screen);

    /**
     * Moves on once the step with the given code is saved.
     */
    void moveNext(int step);
}
