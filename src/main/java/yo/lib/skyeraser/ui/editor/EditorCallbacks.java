package yo.lib.skyeraser.ui.editor;

/**
 * Callbacks from the editor: finishing, and rotating by a number of steps.
 */
public interface EditorCallbacks {

    void onDone();

    void onRotate(int rotationSteps);

    /**
     * Closes the editor with its result.
     */
    void finish();

    /**
     * Closes the editor without a result.
     */
    void close();

    /**
     * Returns from the screen that reports the given step code to the one before it.
     */
    void goBack(int step);

    /**
     * Closes the editor once the new landscape is saved.
     */
    void finishEditing();
}
