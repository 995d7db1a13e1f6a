/**
 * An animated item, drawn where its tile is. frame is the map value it came from.
 */
public class Item {

    public int x;
    public int y;
    public int frame;
    public int timer = 0;

    /**
     * Column and row are tile indices on a 24-pixel grid, so column 3, row 2 gives x 72, y 48.
     */
    public Item(int column, int row, int frame) {
        x = column * 24;
        y = row * 24;
        this.frame = frame;
    }
}
