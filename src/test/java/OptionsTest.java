/*
 * Checks that each option on the options screen changes both its own field and the GameCanvas
 * copy. It also checks that each value survives game.restart(). After a restart, asserts made at
 * the sound prompt read values loaded from storage before any menu is shown. Layout and language
 * tests then use the restored setting, by moving the player or by looking up a translated string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 8: options (sound, vibration, key layout, language), each kept over a restart. */
public class OptionsTest {

    /** Main menu carousel: Adventure, then right to Options (12). */
    private static void toOptions(Game game) throws Exception {
        game.press(Game.RIGHT).press(Game.FIRE).screen(12);
    }

    @Test
    public void soundAndVibrationAreStoredAndReadBack() throws Exception {
        Game game = Game.start();
        try {
            game.toMainMenu();
            toOptions(game);
            // MicroEmulator cannot vibrate, so the code hides the vibration item.
            assertEquals(2, ((int[]) game.get("menuItemStates"))[1]);
            // FIRE on the first item toggles sound, which sets soundEnabled and the GameCanvas
            // flag together.
            game.press(Game.FIRE);
            assertTrue(game.flag("soundEnabled"));
            assertTrue(game.flag("GameCanvas.soundOn"));
            // The GameCanvas player list, indexed by soundIds[3], must hold the entry named "ms".
            assertEquals("ms", ((java.util.Vector<?>) game.get("GameCanvas.playerNames"))
                    .elementAt(((int[]) game.get("soundIds"))[3]));
            // Vibration cannot be reached on this emulator: the least state makes the item shown.
            game.set("vibrationSupported", Boolean.TRUE);
            // The carousel keeps Options selected on the way back.
            game.press(Game.BACK).screen(18).press(Game.FIRE).screen(12);
            // With vibration shown, DOWN moves from sound to the vibration item.
            game.press(Game.DOWN).press(Game.FIRE);
            assertTrue(game.flag("vibrationOn"));
            assertTrue(game.flag("GameCanvas.vibrationOn"));
            game.restart();
            game.screen(13);
            assertTrue(game.flag("soundEnabled"));
            assertTrue(game.flag("vibrationOn"));
            assertTrue(game.flag("GameCanvas.soundOn"));
            // Sound is turned off again here, so both directions of the toggle are checked for
            // storage.
            game.press(Game.OK).screen(18).press(Game.FIRE);
            toOptions(game);
            game.press(Game.FIRE);
            assertFalse(game.flag("soundEnabled"));
            assertFalse(game.flag("GameCanvas.soundOn"));
            game.restart();
            game.screen(13);
            assertFalse(game.flag("soundEnabled"));
        } finally {
            game.stop();
        }
    }

    /** Pages through the controls page (25) with OK until it returns to the layout choice (24). */
    private static void keepLayout(Game game) throws Exception {
        // The loop is capped at ten presses, so a page that never turns fails at screen(24)
        // instead of hanging.
        for (int i = 0; i < 10 && game.num("gameState") == 25; i++) {
            game.press(Game.OK);
        }
        game.screen(24);
    }

    @Test
    public void layoutThreeMovesThePlayerWithNine() throws Exception {
        Game game = Game.start();
        try {
            game.toMainMenu();
            toOptions(game);
            game.press(Game.DOWN).press(Game.FIRE).screen(24);
            // Back on the controls page restores the layout chosen before.
            game.press(Game.DOWN).press(Game.FIRE).screen(25);
            assertEquals(0, game.num("controlLayout"));
            game.press(Game.BACK).screen(24);
            // BACK puts back -1, the value held before any layout was chosen.
            assertEquals(-1, game.num("controlLayout"));
            // Two DOWNs move to the next layout, and paging through its controls page with OK
            // keeps it as 1.
            game.press(Game.DOWN).press(Game.DOWN).press(Game.FIRE).screen(25);
            keepLayout(game);
            assertEquals(1, game.num("controlLayout"));
            game.restart();
            game.screen(13);
            assertEquals(1, game.num("controlLayout"));
            game.press(Game.OK).screen(18).press(Game.FIRE);
            // No save exists, so Play and Normal lead straight to the story pages without the
            // overwrite question.
            game.press(Game.OK).screen(15);
            game.press(Game.OK).screen(29);
            for (int i = 0; i < 10 && game.num("gameState") == 29; i++) {
                game.press(Game.OK);
            }
            game.intoPlay();
            // The pause lets play settle before the starting x is sampled.
            Thread.sleep(500);
            int x = game.num("playerFixedX");
            // Layout 3 puts walk right (6) on the key 9.
            game.hold('9', 800);
            assertTrue(game.num("playerFixedX") > x);
        } finally {
            game.stop();
        }
    }

    @Test
    public void languageChangeTranslatesTheOptions() throws Exception {
        Game game = Game.start();
        try {
            game.toMainMenu();
            toOptions(game);
            assertEquals("Controls", ((String[][]) game.get("menuLines"))[2][0]);
            // The third option opens the language list, and choosing the second entry returns to
            // screen 12.
            game.press(Game.DOWN).press(Game.DOWN).press(Game.FIRE).screen(23);
            game.press(Game.DOWN).press(Game.FIRE).screen(12);
            assertEquals("Commandes", ((String[][]) game.get("menuLines"))[2][0]);
            game.restart();
            game.screen(13);
            assertEquals("fr", game.get("languageCode"));
            // getString(155) must return the same translated text after a restart, showing the
            // stored language code was applied.
            assertEquals("Commandes", game.call("getString", 155));
        } finally {
            game.stop();
        }
    }
}
