package yo.lib.skyeraser.ui.editor;

/**
 * Callbacks from the editor: finishing, and rotating by a number of steps.
 */
public interface EditorCallbacks {

    void onDone();

    void onRotate(int rotationSteps);
}
