package rs.lib.ui3;

import rs.lib.render.Stage;

/**
 * Drag support of a stage: the stage makes one when it is built and disposes it with itself.
 */
public class DragHandler {
    private Stage stage;

    public DragHandler(Stage stage) {
        this.stage = stage;
    }

    public void dispose() {
        // Drops the stage so a disposed handler holds no reference to it.
        stage = null;
    }
}
