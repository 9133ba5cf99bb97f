import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 9: new game, continue and the world map. */
public class MapTest {

    /** Main menu → Play (15) → Normal → (overwrite question when a save exists) → story pages (29) → loading (26). */
    private static void newGame(Game game, boolean saveExists) throws Exception {
        game.press(Game.OK).screen(15);
        if (saveExists) {
            game.press(Game.DOWN).press(Game.OK);     // the page opens on "continue"; "new game" is below it
        }
        game.press(Game.OK);                          // difficulty page: Normal
        if (saveExists) {
            game.screen(17);
            assertEquals(0, game.num("confirmType"));  // "start a new game? your saved progress will be lost"
            game.press(Game.OK);
        }
        game.screen(29);
        while (game.num("gameState") == 29) {
            game.press(Game.OK);
        }
    }

    /** Plays level 0: walk right, dismiss the hints, through the level-end message and the story slides to the map. */
    private static void winLevelZero(Game game) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (game.num("gameState") != 21 && System.currentTimeMillis() < end) {
            int s = game.num("gameState");
            if (s == 0) {
                game.hold(Game.RIGHT, 300);
            } else if (s == 8 || s == 9 || s == 30) {
                game.press(Game.OK);
            } else {
                Thread.sleep(50);
            }
        }
        game.screen(21);
    }

    /** A later start: the language is stored, so splash → sound prompt (13) → title → main menu. */
    private static void restartToMainMenu(Game game) throws Exception {
        game.restart();
        game.screen(13).press(Game.OK);
        game.screen(18).press(Game.FIRE);
    }

    @Test
    public void newGameReachesPlayOnLevelZero() throws Exception {
        Game game = Game.start();
        try {
            game.toMainMenu();
            newGame(game, false);
            game.screen(26);
            game.intoPlay();
            assertEquals(0, game.num("currentLevel"));
            assertEquals(7, ((Number) game.call("getAreaKind")).intValue());
        } finally {
            game.stop();
        }
    }

    @Test
    public void afterWinningContinueShowsMapWithNextAreaOpenAndEntersIt() throws Exception {
        Game game = Game.start();
        try {
            game.toMainMenu();
            newGame(game, false);
            game.intoPlay();
            winLevelZero(game);
            restartToMainMenu(game);                     // the progress must come from the run record
            game.press(Game.OK).screen(15);
            game.press(Game.OK).screen(21);              // continue
            assertEquals(0, game.num("currentNode"));
            int[] links = (int[]) game.get("linkData");
            assertEquals(1, links[2]);                   // link 0 (area 0 → area 1) is open
            assertEquals(0, links[5]);                   // link 1 (area 1 → area 2) is still closed
            Thread.sleep(700);                           // the iris opens
            game.press(Game.RIGHT);
            assertEquals(1, game.num("currentNode"));
            game.press(Game.RIGHT);                      // no open link leads on from area 1
            assertEquals(1, game.num("currentNode"));
            game.press(Game.OK);                         // the area's message
            assertTrue(game.flag("inMessage"));
            Thread.sleep(500);
            game.press(Game.OK);                         // saves and enters the area
            game.screen(26);
            game.screen(7);
            game.intoPlay();                             // the level-start card, then play
            assertEquals(1, game.num("currentLevel"));
            assertEquals(2, ((Number) game.call("getAreaKind")).intValue());
            restartToMainMenu(game);
            assertEquals(1, game.num("currentLevel"));   // the chosen area was saved
        } finally {
            game.stop();
        }
    }

    /** Level 0 won without playing it: levelEndTimer is the goal's countdown to completeLevel, set to 1 ms. */
    private static void quickWinLevelZero(Game game) throws Exception {
        game.toMainMenu();
        newGame(game, false);
        game.intoPlay();
        game.set("levelEndTimer", Integer.valueOf(1));
        winLevelZero(game);
    }

    @Test
    public void newGameOverASaveAsksAndStartsAfresh() throws Exception {
        Game game = Game.start();
        try {
            quickWinLevelZero(game);
            restartToMainMenu(game);
            newGame(game, true);
            game.intoPlay();
            assertEquals(0, game.num("currentLevel"));
            assertEquals(1, game.num("unlockedAreas"));   // only area 0 open again
            assertEquals(0, game.num("completedAreas"));  // no area finished
            assertTrue(!game.flag("storySaveExists"));    // continue is hidden until a level is won
        } finally {
            game.stop();
        }
    }

    @Test
    public void wonAreaOpensItsLinkAndBackAsksBeforeLeaving() throws Exception {
        Game game = Game.start();
        try {
            quickWinLevelZero(game);
            assertEquals(0, ((int[]) game.get("linkData"))[2]);
            Thread.sleep(2500);                          // iris and the growing link
            assertEquals(1, ((int[]) game.get("linkData"))[2]);   // the won area's link has opened
            game.press(Game.OK);                         // message of the area under the cursor
            game.press(Game.BACK);                       // Back first closes the message
            assertEquals(21, game.num("gameState"));
            assertTrue(!game.flag("inMessage"));
            game.press(Game.BACK).screen(17);
            assertEquals(5, game.num("confirmType"));
            game.press(Game.BACK).screen(21);            // no: back on the map
            Thread.sleep(800);                           // keys wait for the iris
            game.press(Game.BACK).screen(17);
            game.press(Game.OK).screen(18);              // yes: main menu
        } finally {
            game.stop();
        }
    }
}
