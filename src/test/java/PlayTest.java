/*
 * Plays the shipped levels through the real canvas loop. Each test gets a phone with play or
 * stage, moves the girl with timed key holds or by putting her on a tile, then reads canvas fields
 * such as state, level, score, keys and highScores. Saved scores are also read back from record
 * store jjjjjj through record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Stage select, play, pause, clear and failure.
 */
public class PlayTest extends Phone {

    @Test
    public void stageSelectWrapsAndShowsThemeAndKeys() {
        stage(1);
        assertEquals(1, canvas.level);
        assertEquals(0, canvas.levelParams[0][0]);
        assertEquals(3, canvas.levelParams[0][1]);
        // LEFT from level 1 wraps to the last level, 25, whose levelParams[0][0], the theme, is 5.
        press(LEFT);
        assertEquals(25, canvas.level);
        assertEquals(5, canvas.levelParams[0][0]);
        press(RIGHT);
        // Two RIGHTs from 25 wrap through 1 to 2. Level 2 needs 2 keys, and highScores[3] reads 2
        // with level 2 selected.
        press(RIGHT);
        assertEquals(2, canvas.level);
        assertEquals(2, canvas.levelParams[0][1]);
        assertEquals(2, canvas.highScores[3]);

        // LEFT_SOFT starts the level as SELECT does; level 2's map has 12 rows.
        press(LEFT_SOFT);
        waitState(4);
        waitFrame(2);
        assertEquals(12, canvas.mapGrid.length);
        // Two LEFT_SOFTs lead from play back to the stage select, first pausing and then leaving
        // the pause.
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        assertEquals(3, canvas.state);
        // RIGHT_SOFT returns to the title. Once the menu takes keys, SELECT reopens the stage
        // select still on level 2.
        press(RIGHT_SOFT);
        assertEquals(2, canvas.state);
        waitFrame(20);
        press(SELECT);
        assertEquals(2, canvas.level);
    }

    @Test
    public void level1IsPlayedToItsDoor() {
        play(1);
        // Level 1 starts with three keys, and the counts after the walks track the pickups.
        assertEquals(3, canvas.keys.size());
        walk(RIGHT, 3);
        // She starts on column 1, so three tiles right ends at column 4, x 96.
        assertEquals(96, canvas.player.x);
        sleep(300);
        assertEquals(2, canvas.keys.size());
        // offsetX below 0 shows the view has scrolled to follow her.
        assertTrue(canvas.offsetX < 0);
        walk(UP, 1);
        assertEquals(24, canvas.player.y);
        walk(LEFT, 3);
        walk(DOWN, 4);
        sleep(300);
        assertEquals(0, canvas.keys.size());
        // With no keys left, walking into the door clears the level: state 6 with won set.
        walk(RIGHT, 7);
        assertEquals(6, canvas.state);
        assertTrue(canvas.player.won);
    }

    @Test
    public void keyTakenAtTheScreensLeftEdgeIsGone() {
        play(1);
        // mapGrid is indexed row then column, and 1 here makes floor for the added key at x 0, y
        // 24. The added key makes four; the count back at three shows it was taken and removed
        // even with the view unscrolled.
        canvas.mapGrid[1][0] = 1;
        canvas.keys.addElement(new Key(0, 24, 0));
        put(0, 1);
        assertEquals(0, canvas.offsetX);
        sleep(500);
        assertEquals(3, canvas.keys.size());
    }

    @Test
    public void girlDancesWhenIdle() {
        play(1);
        // At 500 idle ticks she starts the idle dance, and within 20 polls (1 s) her frame reaches
        // 6 or more.
        canvas.player.idleTime = 500;
        int most = 0;
        for (int t = 0; t < 20; t++) {
            most = Math.max(most, canvas.player.frame);
            sleep(50);
        }
        assertTrue(most >= 6);
        canvas.keyPressed(DOWN);
        assertEquals(0, canvas.player.idleTime);
        canvas.keyReleased(DOWN);
    }

    @Test
    public void pauseResumesOrGoesToTheStageSelect() {
        play(1);
        // SELECT in play pauses and RIGHT_SOFT resumes; the digit key 5 pauses too.
        press(SELECT);
        assertEquals(5, canvas.state);
        press(RIGHT_SOFT);
        assertEquals(4, canvas.state);
        walk(RIGHT, 1);
        // The pause left her on column 1, so one tile right is x 48.
        assertEquals(48, canvas.player.x);
        press('5');
        assertEquals(5, canvas.state);
        // LEFT_SOFT in the pause leaves to the stage select, still on the level that was played.
        press(LEFT_SOFT);
        assertEquals(3, canvas.state);
        assertEquals(1, canvas.level);
    }

    @Test
    public void clearedLevelScoresThenOpensTheNextStage() throws Exception {
        play(1);
        // Beside the door at column 7, row 5, with the keys cleared, one step right clears the
        // level.
        put(7, 5);
        canvas.keys.removeAllElements();
        walk(RIGHT, 1);
        assertEquals(6, canvas.state);
        // The clear score is 15 plus a tenth of the ticks left under 600, in integer division. At
        // levelTime 200 that gives 15 + 40 = 55.
        assertEquals(15 + (600 - canvas.levelTime) / 10, canvas.score);
        // SELECT does nothing early on the clear screen. After frame 23 it goes on to the stage
        // select, now on level 2.
        press(SELECT);
        assertEquals(6, canvas.state);
        waitFrame(23);
        press(SELECT);
        assertEquals(3, canvas.state);
        assertEquals(2, canvas.level);
        // Clearing level 1 puts 2 into highScores[4] and into record 5, opening the next stage.
        assertEquals(2, canvas.highScores[4]);
        assertEquals(2, record(5));
    }

    @Test
    public void hazardEndsTheLevel() {
        play(1);
        // Six tiles right on level 1 runs into a hazard. With score 0 the failure makes no new
        // record.
        walk(RIGHT, 6);
        waitState(7);
        assertEquals(4, canvas.player.mode);
        waitFrame(23);
        assertFalse(canvas.newRecord);
        press(SELECT);
        assertEquals(3, canvas.state);
    }

    @Test
    public void guardEndsTheLevelAndANewRecordIsSaved() throws Exception {
        play(2);
        // Score 30 beats the empty table, so the failure saves it: highScores[0] and record 1 hold
        // 30, score goes back to 0, and newRecord is set until she leaves the screen.
        canvas.score = 30;
        // Column 4, row 3 on level 2 is where a guard catches her, mode 5.
        put(4, 3);
        waitState(7);
        assertEquals(5, canvas.player.mode);
        waitFrame(21);
        assertTrue(canvas.newRecord);
        assertEquals(30, canvas.highScores[0]);
        assertEquals(0, canvas.score);
        assertEquals(30, record(1));
        waitFrame(23);
        press(SELECT);
        assertEquals(3, canvas.state);
        assertFalse(canvas.newRecord);
    }

    /**
     * The record id is the table index plus one, so record 1 is highScores[0] and record 5 is
     * highScores[4]. Each record starts with an int, read big-endian by readInt.
     */
    static int record(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("jjjjjj", false);
        int value = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))).readInt();
        rs.closeRecordStore();
        return value;
    }
}
