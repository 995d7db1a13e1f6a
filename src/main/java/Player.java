/**
 * The girl. x and y are in pixels; mode 0 is play, 1..5 the failure animations.
 */
public class Player {

    public int x;
    public int y;
    /**
     * In the tests, walking onto a hazard gives mode 4, being caught by a guard gives 5, and
     * stepping back onto a collapsed floor gives 2.
     */
    public int mode = 0;
    public int frame;
    /**
     * Counts while she stands. A test sets it to 500 to make her frame reach the dance frames, 6
     * and up. Any key press resets it to 0 at once.
     */
    public int idleTime = 0;
    public int animFrame = 0;
    public int stateTimer = 0;
    public int direction;

    public boolean moveUp = false;
    public boolean moveDown = false;
    public boolean moveLeft = false;
    public boolean moveRight = false;
    /**
     * Set by the win: the dance after a clear.
     */
    public boolean won = false;
    /**
     * Sliding on tile 4 of themes 2 and 5.
     */
    public boolean sliding = false;
    /**
     * Riding a moving platform.
     */
    public boolean touchingMonster = false;
    public boolean moving = false;
    /**
     * Teleporting.
     */
    public boolean teleporting = false;

    public Player(int x, int y, int direction, int frame) {
        this.x = x;
        this.y = y;
        this.direction = direction;
        this.frame = frame;
    }
}
