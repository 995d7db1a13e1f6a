/**
 * A guard: type 0 patrols, type 1 chases. variant is its sprite row. A guard starts heading up.
 */
public class Guard {

    /**
     * Pixels, as the tests show: they compare y with 240 and add a guard at 168, 48, which is
     * column 7, row 2 of 24-pixel tiles.
     */
    public int x;
    public int y;
    public int type;
    public int variant;
    public int frame = 0;
    /**
     * At construction only movingUp is set, so the heading starts as up until the loop changes the
     * flags.
     */
    public boolean movingUp = true;
    public boolean movingDown = false;
    public boolean movingLeft = false;
    public boolean movingRight = false;

    public Guard(int x, int y, int type, int variant) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.variant = variant;
    }
}
