/*
 * Checks each rule of play on a shipped level that has it: blocks, pads, gates and switches,
 * collapsing floors, spikes, the door, clear score, sliding floors, platforms, chase guards and
 * map loading. Tiles are read as canvas.cells[row][column], whose x and y are pixels on a 24-pixel
 * grid. Most tests end by checking she is still in play, state 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of play, on the shipped levels.
 */
public class RulesTest extends Phone {

    @Test
    public void blockMovesOnlyItsOwnWayOntoFloorAndNotTowardAGuard() {
        play(3);
        // She ends on column 3, x 72, with the pushed block ahead of her at column 4, x 96.
        walk(RIGHT, 2);
        assertEquals(72, canvas.player.x);
        assertEquals(96, canvas.cells[1][4].x);
        // a wall beyond
        walk(RIGHT, 1);
        // Neither she nor the block moves: x stays 72 and the cell stays at row 1, column 4.
        assertEquals(72, canvas.player.x);
        assertTrue(canvas.cells[1][4] != null);
        // a down block pushed left
        put(4, 4);
        // A block that only moves down stays at row 4, column 3 when pushed left, and she stays at
        // x 96.
        walk(LEFT, 1);
        assertEquals(96, canvas.player.x);
        assertTrue(canvas.cells[4][3] != null);
        // an up block with a guard beyond, then without
        put(7, 4);
        // The guard at 168, 48 stands on row 2, column 7, the square the up block would enter, so
        // the push is refused.
        canvas.guards.addElement(new Guard(168, 48, 1, 0));
        walk(UP, 1);
        assertEquals(96, canvas.player.y);
        assertTrue(canvas.cells[3][7] != null);
        canvas.guards.removeAllElements();
        // Without the guard, the block goes to row 2, y 48, and she follows from y 96 to y 72.
        walk(UP, 1);
        assertEquals(72, canvas.player.y);
        assertEquals(48, canvas.cells[2][7].y);
        assertEquals(4, canvas.state);
    }

    @Test
    public void teleportPadLandsOnTheOtherPad() {
        play(4);
        // Two tiles right lands her on a pad; 500 ms later she stands on the other pad at x 144, y
        // 24.
        walk(RIGHT, 2);
        sleep(500);
        assertEquals(144, canvas.player.x);
        assertEquals(24, canvas.player.y);
        // Stepping off and back onto the far pad teleports her again, back to x 72.
        walk(RIGHT, 1);
        walk(LEFT, 1);
        sleep(500);
        assertEquals(72, canvas.player.x);
    }

    @Test
    public void switchOpensOnlyTheGatesOfItsDigit() {
        play(4);
        assertEquals(7, canvas.cells[5][4].type);
        put(7, 5);
        // Stepping down onto the switch at row 6, column 7 turns it to 10. It opens the gate at
        // row 5, column 4 (7 to 8), while the row 6, column 2 gate of another digit stays 7.
        walk(DOWN, 1);
        assertEquals(10, canvas.cells[6][7].type);
        assertEquals(8, canvas.cells[5][4].type);
        assertEquals(7, canvas.cells[6][2].type);
        walk(UP, 1);
        // Four tiles left from column 7 passes the opened gate and stops at column 3, x 72.
        walk(LEFT, 4);
        assertEquals(72, canvas.player.x);
        assertEquals(4, canvas.state);
    }

    @Test
    public void collapsingFloorTurnsDeadlyOnceLeft() {
        play(4);
        put(9, 3);
        // Stepping onto the floor at row 4, column 9 makes it 11, and stepping off down makes it
        // 12. Going back up onto it then fails with mode 2.
        walk(DOWN, 1);
        assertEquals(11, canvas.cells[4][9].type);
        walk(DOWN, 1);
        assertEquals(12, canvas.cells[4][9].type);
        assertEquals(4, canvas.state);
        walk(UP, 1);
        waitState(7);
        assertEquals(2, canvas.player.mode);
    }

    @Test
    public void spikesToggle() {
        play(4);
        assertEquals(5, canvas.cells[2][9].type);
        // The spikes at row 2, column 9 flip from 5 to 6 by the timer alone, within 60 polls
        // (about 3 s).
        for (int t = 0; t < 60 && canvas.cells[2][9].type == 5; t++) {
            sleep(50);
        }
        assertEquals(6, canvas.cells[2][9].type);
    }

    @Test
    public void doorBlocksWhileKeysRemain() {
        play(1);
        // Down four and right seven leave one key untaken. The door at column 8 stops her at x
        // 168, and play goes on.
        walk(DOWN, 4);
        walk(RIGHT, 7);
        assertEquals(1, canvas.keys.size());
        assertEquals(168, canvas.player.x);
        assertEquals(4, canvas.state);
    }

    @Test
    public void clearScoreUnderAndOver600Ticks() {
        play(1);
        put(7, 5);
        canvas.keys.removeAllElements();
        walk(RIGHT, 1);
        // On a fresh play levelTime is under 600, so the time bonus counts.
        assertTrue(canvas.levelTime < 600);
        assertEquals(15 + (600 - canvas.levelTime) / 10, canvas.score);

        play(1);
        put(7, 5);
        canvas.keys.removeAllElements();
        // Pushing frame to 650 puts the clear past 600 ticks. The score is then a flat 15, not 15
        // + (600-650)/10 = 10: the bonus stops at zero rather than going negative.
        canvas.frame = 650;
        walk(RIGHT, 1);
        assertEquals(6, canvas.state);
        assertEquals(15, canvas.score);
    }

    @Test
    public void slidingFloorCarriesTheGirlToTheNextFloor() {
        play(9);
        // One step puts her on level 9's sliding floor, which carries her on to x 144. The extra
        // 200 ms checks she stays there with sliding cleared.
        walk(RIGHT, 1);
        for (int t = 0; t < 60 && canvas.player.x != 144; t++) {
            sleep(50);
        }
        sleep(200);
        assertEquals(144, canvas.player.x);
        assertFalse(canvas.player.sliding);
        assertEquals(4, canvas.state);
    }

    @Test
    public void platformCarriesTheGirlOverHazards() {
        play(5);
        walk(RIGHT, 1);
        Monster platform = (Monster) canvas.monsters.elementAt(0);
        // Catches the first platform at its x 72 stop, counter 1, so the next step lands on it.
        for (int t = 0; t < 800 && !(platform.x == 72 && platform.counter == 1); t++) {
            sleep(10);
        }
        walk(RIGHT, 1);
        assertEquals(4, canvas.state);
        // On the platform she crosses the hazards without failing until it brings her to x 144.
        // One more step puts her on floor at x 168.
        assertTrue(canvas.player.touchingMonster);
        for (int t = 0; t < 100 && canvas.player.x != 144; t++) {
            sleep(50);
        }
        assertEquals(144, canvas.player.x);
        walk(RIGHT, 1);
        assertEquals(168, canvas.player.x);
        assertEquals(4, canvas.state);
    }

    @Test
    public void chaseGuardWaitsOutOfRangeAndChasesWithin() {
        play(2);
        Guard guard = (Guard) canvas.guards.elementAt(1);
        // The second guard stays at y 240 while she is far off. Put at column 6, row 7 (y 168),
        // she is in range: it moves up and catches her, mode 5.
        sleep(500);
        assertEquals(240, guard.y);
        put(6, 7);
        waitState(7);
        assertEquals(5, canvas.player.mode);
        assertTrue(guard.y < 240);
    }

    @Test
    public void loadMapReadsLineNWithCrOrCrlf() {
        play(23);
        // 0.txt and 2.txt end lines with CRLF, 4.txt with CR
        int[] params = {5, 2, 10, 12, 0, 0, 1, 1, 0, 2};
        // levelParams[0] holds the ten level values in file order; index 0, the theme, is 5 here.
        for (int q = 0; q < 10; q++) {
            assertEquals(params[q], canvas.levelParams[0][q]);
        }
        // Entries beyond the first line of each file come out right, which shows lines are split
        // correctly whether they end in CR or CRLF.
        assertEquals(4, canvas.fruitSpawns[0][0]);
        assertEquals(7, canvas.fruitSpawns[1][1]);
        int[] chase = {6, 10, 1, 5};
        for (int q = 0; q < 4; q++) {
            assertEquals(chase[q], canvas.guardSpawns[1][q]);
        }
    }
}
