/*
 * Stand-in for the network authorization client, whose server can't be had. It reads and
 * decodes nothing, and like any licence stand-in it always refuses: the check stays in force.
 */
import javax.microedition.midlet.MIDlet;

public class Resources {

    /**
     * A fresh id until GameCanvas loads the saved one from record store "mid".
     */
    public String userId;

    public Resources(MIDlet midlet, String name) {
        userId = String.valueOf(System.currentTimeMillis());
    }

    /**
     * Asks the server for one authorization step; the answer is always no.
     */
    public boolean loadLevel(int step, boolean connect) {
        return false;
    }
}
