import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 12: the pause menu in play. */
public class PauseTest {

    /** From the title into the first level of a new story game, on the play screen. */
    static Game toPlay(Game game) throws Exception {
        game.screen(15).press(Game.FIRE);
        game.screen(29);
        while (game.num("gameState") == 29 || game.num("nextScreen") == 29) {
            game.press(Game.FIRE);
        }
        return toLevel(game);
    }

    /** Through the loading screen and the level-start card into play. */
    static Game toLevel(Game game) throws Exception {
        game.screen(7);
        // the level-start card waits for a key; the first story level then opens with a hint (8)
        while (game.num("gameState") != 0 || game.num("nextScreen") >= 0) {
            game.press(Game.FIRE);
        }
        return game.screen(0);
    }

    static Game startPlaying() throws Exception {
        Game game = Game.start();
        game.toMainMenu().press(Game.FIRE);
        return toPlay(game);
    }

    /** The pause soft key (either side) opens the pause menu. */
    static Game pause(Game game, int softKey) throws Exception {
        return game.press(softKey).screen(2);
    }

    @Test
    public void pauseAndResumeKeepThePlayersPosition() throws Exception {
        Game game = startPlaying();
        try {
            game.hold(Game.RIGHT, 600);
            pause(game, Game.OK);
            int x = game.num("playerFixedX"), y = game.num("playerFixedY");
            Thread.sleep(600);
            assertEquals("frozen while paused", x, game.num("playerFixedX"));
            // back resumes
            game.press(Game.BACK).screen(0);
            assertEquals(x, game.num("playerFixedX"));
            assertEquals(y, game.num("playerFixedY"));
            // the Resume item resumes too, and the level goes on from there
            pause(game, Game.BACK).press(Game.FIRE).screen(0);
            assertEquals(x, game.num("playerFixedX"));
            game.hold(Game.RIGHT, 400);
            assertTrue("the player walks on", game.num("playerFixedX") > x);
        } finally {
            game.stop();
        }
    }

    @Test
    public void pauseHelpBack() throws Exception {
        Game game = startPlaying();
        try {
            // "World map" is disabled before the game is completed, so two steps down is Help
            pause(game, Game.OK).press(Game.DOWN).press(Game.DOWN).press(Game.FIRE).screen(5);
            game.press(Game.FIRE).press(Game.BACK).screen(2);
            // paging through all of help also returns to the pause menu
            game.press(Game.DOWN).press(Game.DOWN).press(Game.FIRE).screen(5);
            for (int i = 0; i < 30 && game.num("gameState") == 5; i++) {
                game.press(Game.FIRE);
            }
            game.screen(2);
            // options (4) opens and back returns
            game.press(Game.DOWN).press(Game.FIRE).screen(4).press(Game.BACK).screen(2);
            game.press(Game.BACK).screen(0);
        } finally {
            game.stop();
        }
    }

    @Test
    public void pauseMainMenuConfirmedReachesMainMenu() throws Exception {
        Game game = startPlaying();
        try {
            pause(game, Game.OK).press(Game.UP).press(Game.UP).press(Game.FIRE).screen(6);
            // the question's cancel goes back to the pause menu
            game.press(Game.BACK).screen(2);
            game.press(Game.UP).press(Game.UP).press(Game.FIRE).screen(6);
            game.press(Game.OK).screen(18);
            assertEquals(1, game.num("titlePhase"));
        } finally {
            game.stop();
        }
    }

    /** The map item opens once the story has been completed; the flag is set on the sound prompt. */
    @Test
    public void returnToMapAsksFirst() throws Exception {
        Game game = Game.start();
        try {
            game.screen(23).press(Game.OK);
            game.screen(13).set("gameCompleted", Boolean.TRUE);
            game.press(Game.OK);
            game.screen(18).press(Game.FIRE).press(Game.FIRE);
            toPlay(game);
            pause(game, Game.OK).press(Game.DOWN).press(Game.FIRE).screen(6);
            assertEquals(1, game.num("confirmType"));
            game.press(Game.OK).screen(21);
        } finally {
            game.stop();
        }
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Game game = startPlaying();
        try {
            pause(game, Game.OK).press(Game.UP).press(Game.FIRE).screen(6);
            game.press(Game.OK);
            game.awaitEnd();
        } finally {
            game.stop();
        }
    }

    /**
     * The special mode is unlocked by completing the story; the flag is set on the sound prompt, before the
     * main menu reads it.
     */
    @Test
    public void endRunInSpecialModeShowsTheResults() throws Exception {
        Game game = Game.start();
        try {
            game.screen(23).press(Game.OK);
            game.screen(13).set("challengeUnlocked", Boolean.TRUE);
            game.press(Game.OK);
            game.screen(18).press(Game.FIRE).press(Game.RIGHT).press(Game.FIRE);
            game.screen(19).press(Game.FIRE);
            toLevel(game);
            assertEquals(0, game.num("storyMode"));
            // no map item in the special mode: Main menu is the fifth item, named "End run"
            pause(game, Game.OK).press(Game.UP).press(Game.UP).press(Game.FIRE).screen(7);
            // the results: the score table (3) for a high score, else the run-over menu (1)
            game.waitFor("the results", new Game.Check() {
                public boolean ok() throws Exception {
                    return game.num("gameState") == 1 || game.num("gameState") == 3;
                }
            }, 5000);
        } finally {
            game.stop();
        }
    }
}
