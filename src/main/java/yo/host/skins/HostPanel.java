package yo.host.skins;

/**
 * A panel that the host puts over the app's view; the view releases it with dispose().
 */
public abstract class HostPanel {
    /**
     * Subclasses release here whatever the panel holds.
     */
    public abstract void dispose();
}
