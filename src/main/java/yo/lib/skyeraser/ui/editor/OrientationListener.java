package yo.lib.skyeraser.ui.editor;

/**
 * Receives device orientation changes.
 */
public interface OrientationListener {
    void onOrientationChanged(int orientation);
}
