/**
 * A key (fruit). x and y are in pixels; dx and dy are its steps once collected.
 */
public class Key {

    public int x;
    public int y;
    public int frame;
    public int dx;
    public int dy;
    public boolean collected = false;

    /**
     * Unlike Item, x and y are taken as pixels just as given, not multiplied by the tile size.
     */
    public Key(int x, int y, int frame) {
        this.x = x;
        this.y = y;
        this.frame = frame;
    }
}
