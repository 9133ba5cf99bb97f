/*
 * Drives the running game through the Game harness to check the main-menu carousel and the Help,
 * About, Exit and special-mode screens it leads to. Each test starts its own Game, moves with key
 * presses, and asserts on fields read back by name. screen(n) checks the state reached, and stop()
 * in finally shuts the game down even when an assertion fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 14: the main menu carousel, Help, About and Exit. */
public class MenuTest {

    @Test
    public void helpTurnsItsThreePagesAndReturns() throws Exception {
        Game game = Game.start();
        try {
            // The carousel starts on cursor 1, so two RIGHT presses reach cursor 3, the item
            // asserted again after Help closes.
            game.toMainMenu().press(Game.RIGHT).press(Game.RIGHT).press(Game.OK).screen(16);
            for (int page = 0; page < 3; page++) {
                assertEquals(page, game.num("textPage"));
                // Joining all layout lines into one string lets a single regex scan every line,
                // and the same string becomes the failure message.
                String text = String.valueOf(java.util.Arrays.asList((String[]) game.get("layoutTexts")));
                // the controls page names the keys of the current layout, no placeholder is left
                assertFalse(text, text.matches("(?s).*[%@$].*"));
                // OK is pressed at most ten times per page, and only until the page changes or a
                // next screen is queued, so no extra OK reaches the menu after the last page.
                for (int i = 0; i < 10 && game.num("textPage") == page && game.num("nextScreen") < 0; i++) {
                    game.press(Game.OK);
                }
            }
            game.screen(18);
            // the carousel comes back on the item that was chosen
            assertEquals(3, game.num("menuCursor"));
            // Opens Help again and turns one page, checking that BACK also leaves from a page
            // after the first.
            game.press(Game.OK).screen(16).press(Game.OK).press(Game.BACK).screen(18);
        } finally {
            game.stop();
        }
    }

    @Test
    public void aboutShowsVersionAndVendorFromTheJadAndReturnsOnBack() throws Exception {
        // The game is started with a JAD properties file, and About reads its version and vendor
        // text from that file.
        Game game = Game.start("--propertiesjad", "SNBMidlet.jad");
        try {
            game.toMainMenu().press(Game.LEFT).press(Game.LEFT).press(Game.OK).screen(14);
            String text = java.util.Arrays.asList((String[]) game.get("layoutTexts")).toString();
            assertTrue(text, text.contains(" 1.0") && text.contains("SNB project."));
            game.press(Game.BACK).screen(18);
        } finally {
            game.stop();
        }
    }

    @Test
    public void aboutTurnsItsPagesEveryFiveSecondsThenReturns() throws Exception {
        Game game = Game.start();
        try {
            game.toMainMenu().press(Game.LEFT).press(Game.LEFT).press(Game.OK).screen(14);
            assertEquals(0, game.num("pageStart"));
            // At 4 s the page has not turned, and by 6 s it has, which places the turn between the
            // two readings.
            Thread.sleep(4000);
            assertEquals(0, game.num("pageStart"));
            Thread.sleep(2000);
            assertTrue(game.num("pageStart") > 0);
            assertEquals(14, game.num("gameState"));
            game.screen(18);
        } finally {
            game.stop();
        }
    }

    @Test
    public void exitAsksAndOkEndsTheMidlet() throws Exception {
        Game game = Game.start();
        try {
            // Starting from cursor 1, one LEFT wraps to cursor 5, the last item.
            game.toMainMenu().press(Game.LEFT).press(Game.OK).screen(17);
            assertEquals(4, game.num("confirmType"));
            game.press(Game.BACK).screen(18);
            assertEquals(5, game.num("menuCursor"));
            // OK on the confirmation ends the midlet, so awaitEnd must return before stop runs.
            game.press(Game.OK).screen(17).press(Game.OK);
            game.awaitEnd();
        } finally {
            game.stop();
        }
    }

    @Test
    public void specialModeIsInTheCarouselOnlyOnceUnlocked() throws Exception {
        Game game = Game.start();
        try {
            // While the mode is locked, one RIGHT from 1 gives 2, and two LEFTs from 2 give 5, so
            // the carousel wraps past 0 and skips it.
            game.toMainMenu().press(Game.RIGHT);
            assertEquals(2, game.num("menuCursor"));
            game.press(Game.LEFT).press(Game.LEFT);
            assertEquals(5, game.num("menuCursor"));
            // unlocking takes the whole story; the flag, set before the menu is built, stands in for it
            game.restart();
            game.screen(13);
            // The flag is set while the sound prompt is still up, before OK leads on to the menu.
            game.set("challengeUnlocked", true);
            game.press(Game.OK).screen(18).press(Game.FIRE).press(Game.RIGHT);
            // Once the mode is unlocked, the carousel starts on 0, so one RIGHT lands on 1.
            assertEquals(1, game.num("menuCursor"));
            game.press(Game.OK).screen(19);
        } finally {
            game.stop();
        }
    }
}
