/*
 * Reads and writes boolean flags by name; reads take a default value.
 */
package yo.lib.skyeraser.ui.editor;

public interface BooleanStore {

    void setFlag(String name, boolean value);

    boolean getFlag(String name, boolean defaultValue);
}
