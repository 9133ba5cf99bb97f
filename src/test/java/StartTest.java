/*
 * Drives the game through its start-up as a new user and through suspend and resume, checking
 * screen numbers, the stored language and the suspended flag. Each test starts a fresh Game, moves
 * it with key presses, waits for screens with screen(n) and reads fields by name with num, flag,
 * get and call. Each test stops the game in finally, so a failed test leaves nothing running for
 * the next one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 7: start-up as a new user, and suspend/resume. */
public class StartTest {

    @Test
    public void firstStartChoosesLanguageAndReachesMainMenu() throws Exception {
        // Taken before Game.start, so the elapsed time counts the splashes as well as the start-up
        // itself.
        long start = System.currentTimeMillis();
        Game game = Game.start();
        try {
            game.screen(23);
            // three splash images of 2 s each come first
            assertTrue(System.currentTimeMillis() - start >= 6000);
            assertEquals(28, game.num("previousScreen"));
            game.press(Game.OK).screen(13).press(Game.OK).screen(18);
            assertEquals(0, game.num("titlePhase"));
            // The first FIRE on the main menu only moves titlePhase from 0 to 1, while gameState
            // stays 18.
            game.press(Game.FIRE);
            assertEquals(18, game.num("gameState"));
            assertEquals(1, game.num("titlePhase"));
        } finally {
            game.stop();
        }
    }

    @Test
    public void secondLanguageIsLoadedStoredAndUsedOnRestart() throws Exception {
        Game game = Game.start();
        try {
            game.screen(23).press(Game.DOWN).press(Game.OK).screen(13);
            assertEquals("fr", game.get("languageCode"));
            assertEquals("Appuie sur une touche", game.call("getString", 190));
            // After the restart, French must still be in use without a second choice, so it has to
            // come from the stored setting.
            game.restart();
            // the stored language is loaded and the language menu is skipped: 28 goes straight to 13
            game.screen(13);
            assertEquals(28, game.num("previousScreen"));
            assertEquals("Appuie sur une touche", game.call("getString", 190));
        } finally {
            game.stop();
        }
    }

    @Test
    public void zeroOnTheFirstLanguageMenuKeepsItShown() throws Exception {
        Game game = Game.start();
        try {
            // The first menu offers OK alone: 0 does not leave it for the options (12).
            game.screen(23).press('0');
            Thread.sleep(300);
            assertEquals(23, game.num("gameState"));
            assertEquals(-1, game.num("nextScreen"));
            game.press(Game.OK).screen(13);
        } finally {
            game.stop();
        }
    }

    @Test
    public void pauseAndResumeShowSuspendedPageThatWaitsForAKey() throws Exception {
        Game game = Game.start();
        try {
            // RIGHT moves the menu cursor; after the resume the test expects it still on item 2
            // and not chosen.
            game.toMainMenu().press(Game.RIGHT);
            game.pause();
            Thread.sleep(200);
            game.resume();
            Thread.sleep(300);
            assertTrue(game.flag("isSuspended"));
            // This FIRE only clears the suspended page; it must not reach the menu, so nextScreen
            // stays -1.
            game.press(Game.FIRE);
            assertFalse(game.flag("isSuspended"));
            // back on the main menu at the item that was shown, and the key did not choose it
            assertEquals(18, game.num("gameState"));
            assertEquals(-1, game.num("nextScreen"));
            assertEquals(2, game.num("menuCursor"));
        } finally {
            game.stop();
        }
    }

    @Test
    public void pauseDuringTheFirstLanguageChoiceIsNotSuspended() throws Exception {
        Game game = Game.start();
        try {
            game.screen(23);
            game.pause();
            Thread.sleep(200);
            game.resume();
            Thread.sleep(300);
            // On the language menu (23), a pause and resume leave isSuspended false, and OK still
            // moves on to 13.
            assertFalse(game.flag("isSuspended"));
            game.press(Game.OK).screen(13);
        } finally {
            game.stop();
        }
    }
}
