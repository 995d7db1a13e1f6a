/**
 * A special tile: a block, pad, spike, gate, switch or collapsing floor. x and y are in pixels;
 * code is the map value it came from.
 */
public class Cell {

    public int x;
    public int y;
    /**
     * The loop changes type in play. The tests see spikes flip from 5 to 6, a gate go from 7 to 8
     * when its switch turns 10, and a collapsing floor go to 11, then 12.
     */
    public int type;
    public int code;
    public boolean activated = false;
    public boolean triggered = false;

    public Cell(int x, int y, int type, int code) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.code = code;
    }
}
