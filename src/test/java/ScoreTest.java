/*
 * Checks the score table in record store jjjjjj. A score is saved when the splash gives way to the
 * title, and a restarted canvas loads it again. Inserting keeps the top three in order, with a tie
 * going below the equal score. backToTitleWith drives each insert through the stage select and
 * back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The score table in record store jjjjjj.
 */
public class ScoreTest extends Phone {

    @Test
    public void tableSavedIntoAFreshStoreIsShownAfterANewStart() throws Exception {
        start();
        canvas.unlockLevel = 3;
        // Score 42, set before SELECT, is inserted as the title comes, so record 1 holds 42
        // straight away.
        canvas.score = 42;
        press(SELECT);
        waitState(2);
        waitFrame(2);
        assertEquals(42, PlayTest.record(1));

        restart();
        canvas.unlockLevel = 3;
        press(SELECT);
        waitState(2);
        waitFrame(20);
        // After restart, highScores[0] is 42 again, read back from the store.
        press(RIGHT);
        assertEquals(1, canvas.menuIndex);
        assertEquals(42, canvas.highScores[0]);
        assertEquals(1, canvas.highScores[3]);
    }

    @Test
    public void insertScoreKeepsTheTopThreeAndATieDisplacesNone() {
        title();
        canvas.highScores[0] = 50;
        canvas.highScores[1] = 30;
        canvas.highScores[2] = 10;
        // 40 goes between 50 and 30 and drops 10. A second 50 goes under the first. Another 40
        // only ties last place and changes nothing. 60 goes on top and pushes out 40.
        backToTitleWith(40);
        assertTable(50, 40, 30);
        backToTitleWith(50);
        assertTable(50, 50, 40);
        backToTitleWith(40);
        assertTable(50, 50, 40);
        backToTitleWith(60);
        assertTable(60, 50, 50);
    }

    /**
     * Enters the stage select and goes back to the title, which inserts score.
     */
    static void backToTitleWith(int score) {
        press(SELECT);
        waitState(3);
        waitFrame(1);
        // Set once the stage select shows, so the RIGHT_SOFT back to the title inserts this score.
        canvas.score = score;
        press(RIGHT_SOFT);
        waitState(2);
        waitFrame(20);
    }

    static void assertTable(int first, int second, int third) {
        assertEquals(first, canvas.highScores[0]);
        assertEquals(second, canvas.highScores[1]);
        assertEquals(third, canvas.highScores[2]);
    }
}
