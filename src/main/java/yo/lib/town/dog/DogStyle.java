/*
 * Holds one color value; DogBody keeps one style per dog color.
 */
package yo.lib.town.dog;

public class DogStyle {
    public int color = 0;
    public DogStyle(int color) {
        this.color = color;
    }
}
