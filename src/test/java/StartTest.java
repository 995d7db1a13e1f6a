/*
 * Covers the phone from start to title menu: the splash (state 1) with its timer running, the user
 * id shown while 9 is held and saved by an authorization attempt, and quitting with the right soft
 * key. On the authorization screen (state 8) the worker is always refused through the stub
 * Resources, leaving loadState 2. It also covers an authorized phone read from record store sms,
 * the title menu's four wrapping entries, and wrapText.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Splash, authorization and title menu.
 */
public class StartTest extends Phone {

    @Test
    public void startShowsTheSplashUnauthorized() {
        start();
        int timer = canvas.timer;
        sleep(500);
        assertEquals(1, canvas.state);
        assertEquals(0, canvas.unlockLevel);
        // A rising timer with no key pressed shows the loop animates the splash by itself.
        assertTrue(canvas.timer > timer);
    }

    @Test
    public void key9ShowsTheUserIdWhichComesBackAtTheNextStart() {
        start();
        String id = canvas.resources.userId;
        // The id shows only while 9 is held; release hides it and the splash stays.
        canvas.keyPressed('9');
        assertTrue(canvas.showUserId);
        canvas.keyReleased('9');
        assertFalse(canvas.showUserId);
        assertEquals(1, canvas.state);

        // an authorization attempt saves the id
        press('1');
        waitState(8);
        // Waits for the refusal, loadState 2, so the id is saved before restart reloads it.
        for (int t = 0; t < 100 && canvas.loadState != 2; t++) {
            sleep(50);
        }
        restart();
        assertEquals(id, canvas.resources.userId);
    }

    @Test
    public void rightSoftKeyOnTheSplashQuits() {
        start();
        press(RIGHT_SOFT);
        sleep(300);
        assertTrue(quit());
    }

    @Test
    public void authorizationIsRefusedAndRetried() {
        start();
        press('1');
        waitState(8);
        assertEquals(0, canvas.loadState);
        // the worker starts by itself after about 3 s and is refused
        for (int t = 0; t < 100 && canvas.loadState != 2; t++) {
            sleep(50);
        }
        assertEquals(2, canvas.loadState);
        assertEquals(0, canvas.unlockLevel);
        assertEquals(8, canvas.state);

        // LEFT_SOFT retries with a new authThread, which is refused again and leaves loadState 2.
        press(LEFT_SOFT);
        Thread retry = canvas.authThread;
        for (int t = 0; t < 40 && retry.isAlive(); t++) {
            sleep(50);
        }
        assertEquals(2, canvas.loadState);
        assertEquals(0, canvas.unlockLevel);

        // RIGHT_SOFT after the refusal returns to the splash without quitting.
        press(RIGHT_SOFT);
        assertEquals(1, canvas.state);
        assertFalse(quit());
    }

    @Test
    public void rightSoftKeyWhileTheWorkerIsPendingQuitsAfterSaving() throws Exception {
        start();
        press('1');
        waitState(8);
        // While the worker is pending, RIGHT_SOFT does not quit at once. The MIDlet exits after
        // the worker ends, and by then record 1 of sms has first byte 0.
        press(RIGHT_SOFT);
        assertFalse(quit());
        for (int t = 0; t < 100 && !quit(); t++) {
            sleep(50);
        }
        assertTrue(quit());
        RecordStore sms = RecordStore.openRecordStore("sms", false);
        assertEquals(0, sms.getRecord(1)[0]);
        sms.closeRecordStore();
    }

    @Test
    public void authorizedPhoneGoesToTheTitleMenu() throws Exception {
        start();
        RecordStore sms = RecordStore.openRecordStore("sms", true);
        // A first byte of 3 in record sms makes the restarted canvas start with unlockLevel 3, so
        // key 1 goes straight to the title with the player built.
        sms.addRecord(new byte[] {3}, 0, 1);
        sms.closeRecordStore();
        restart();
        assertEquals(3, canvas.unlockLevel);
        press('1');
        waitState(2);
        waitFrame(2);
        assertEquals(2, canvas.state);
        assertTrue(canvas.player != null);
    }

    @Test
    public void titleMenuCyclesEntersAndLeaves() {
        title();
        // The four entries wrap: LEFT from 0 gives 3, and RIGHT from 3 wraps to 0.
        press(LEFT);
        assertEquals(3, canvas.menuIndex);
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, canvas.menuIndex);
        press(RIGHT);
        assertEquals(2, canvas.menuIndex);
        press(RIGHT);
        press(RIGHT);
        assertEquals(0, canvas.menuIndex);

        // Entry 0 opens the stage select at level 1; RIGHT_SOFT returns to the title.
        press(SELECT);
        assertEquals(3, canvas.state);
        assertEquals(1, canvas.level);
        waitFrame(1);
        press(RIGHT_SOFT);
        assertEquals(2, canvas.state);
        waitFrame(20);

        // LEFT to entry 3 and SELECT quits the MIDlet.
        press(LEFT);
        press(SELECT);
        assertTrue(quit());
    }

    @Test
    public void titleMenuIgnoresKeysUntilItShows() {
        start();
        canvas.unlockLevel = 3;
        press('1');
        // Before the menu shows, RIGHT is ignored and menuIndex stays 0.
        press(RIGHT);
        assertEquals(0, canvas.menuIndex);
    }

    @Test
    public void wrapTextBreaksOnBarAndOnWidth() {
        start();
        // A bar always breaks the line. Otherwise lines break by width, character by character, so
        // seven wide characters at a width fitting three give lines of 3, 3 and 1. An empty string
        // still gives one line.
        String[] lines = GameCanvas.wrapText("ab|cd", 176);
        assertEquals(2, lines.length);
        assertEquals("ab", lines[0]);
        assertEquals("cd", lines[1]);

        int w = GameCanvas.smallFont.stringWidth("测测测");
        lines = GameCanvas.wrapText("测测测测测测测", w);
        assertEquals(3, lines.length);
        assertEquals("测测测", lines[0]);
        assertEquals("测", lines[2]);
        assertEquals(1, GameCanvas.wrapText("", 100).length);
    }
}
