/**
 * A moving platform. forward decreases the coordinate and stops at max, backward increases it and
 * stops at min; counter counts the paints of a stop.
 */
public class Monster {

    public int x;
    public int y;
    /**
     * min and max bound the moving coordinate in pixels. The test platform on level 5 stops at x
     * 72, three tiles in.
     */
    public int min;
    public int max;
    public boolean vertical;
    public boolean horizontal;
    public boolean forward;
    public boolean backward;
    /**
     * Starts at 0 for each platform. A test waits for x 72 with counter 1 to catch a platform that
     * has just stopped at that end.
     */
    public int counter = 0;

    public Monster(int x, int y, int min, int max, boolean vertical, boolean horizontal, boolean forward, boolean backward) {
        this.x = x;
        this.y = y;
        this.min = min;
        this.max = max;
        this.vertical = vertical;
        this.horizontal = horizontal;
        this.forward = forward;
        this.backward = backward;
    }
}
