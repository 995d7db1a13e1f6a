/**
 * A position in pixels.
 */
public class SpawnPoint {

    public int x;
    public int y;

    /**
     * Takes pixels as given; nothing here scales by the 24-pixel tile.
     */
    public SpawnPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
