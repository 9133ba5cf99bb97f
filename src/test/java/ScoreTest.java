import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 13: the special mode (challenge), its results with initials, the high-score table and the game-over menu. */
public class ScoreTest {

    /**
     * From the first start to the special-mode menu (19). The mode is unlocked by the first win of the story, minutes
     * of play, so the least state is set instead: challengeUnlocked, saved into the settings record as that win does, while
     * the sound prompt (13) shows, before the main menu is built (19 reads the record again).
     */
    private static void toSpecialMenu(Game game) throws Exception {
        game.screen(23).press(Game.OK);
        game.screen(13);
        game.set("challengeUnlocked", Boolean.TRUE);
        game.call("saveSettings");
        game.press(Game.OK);
        game.screen(18).press(Game.FIRE);
        game.screen(18).press(Game.RIGHT).press(Game.FIRE);
        game.screen(19);
    }

    /** Play from 19: loading (26), the start card (7, waits for a key), then the run (0). */
    private static void play(Game game) throws Exception {
        game.press(Game.FIRE).screen(7);
        Thread.sleep(600);
        game.press(Game.FIRE).screen(0);
        assertEquals(0, game.num("storyMode"));
    }

    @Test
    public void topScoreInitialsGoIntoTheTableAndSurviveRestart() throws Exception {
        Game game = Game.start();
        try {
            toSpecialMenu(game);
            play(game);
            // Flying on through day 0 or 1 (the items on the line count) into the jump to a later day (some 15 s):
            // the view jumps along, and the run goes on.
            game.waitFor("the first day change", new Game.Check() {
                public boolean ok() throws Exception {
                    return game.num("currentSection") >= 2;
                }
            }, 25000);
            Thread.sleep(300);
            assertEquals(0, game.num("gameState"));
            assertEquals(-1, game.num("nextScreen"));
            // Then down onto the floor and into the next pillar: game over, some 5 s later.
            game.hold(Game.DOWN, 1500);
            game.waitFor("the run to end", new Game.Check() {
                public boolean ok() throws Exception {
                    return game.num("gameState") != 0;
                }
            }, 15000);
            game.screen(3);
            int score = game.num("challengeScore");
            assertTrue(game.num("pickupsTaken") > 0 && game.num("pickupPoints") > 0);
            assertEquals(game.num("runTimeMs") / 100 + game.num("pickupPoints"), score);
            int[] defaults = {1000, 500, 400, 200, 30};
            int rank = 0;
            while (score < defaults[rank]) {
                rank++;
            }
            // OK shows the whole table at once, then the initials: C (two on), 9 (one back from A), A; OK after each.
            game.press(Game.OK).press(Game.OK);
            game.press(Game.DOWN).press(Game.DOWN).press(Game.OK);
            game.press(Game.UP).press(Game.OK);
            game.press(Game.OK).screen(20);
            assertEquals(rank, game.num("rank"));
            String row = ((String[]) game.get("layoutTexts"))[rank];
            assertTrue(row, row.startsWith("C9A ") && row.endsWith("" + score));

            game.restart();
            game.screen(13).press(Game.OK);
            game.screen(18).press(Game.FIRE);
            game.screen(18).press(Game.RIGHT).press(Game.FIRE);
            game.screen(19).press(Game.DOWN).press(Game.FIRE).screen(20);
            assertEquals(row, ((String[]) game.get("layoutTexts"))[rank]);
            assertEquals(score, ((int[]) game.get("highScores"))[rank]);
        } finally {
            game.stop();
        }
    }

    @Test
    public void lowScoreReachesTheGameOverMenu() throws Exception {
        Game game = Game.start();
        try {
            toSpecialMenu(game);
            play(game);
            // At once: pause, then End run (item 4; item 1 is hidden in this mode), well under the fifth score of 30.
            game.press(Game.OK).screen(2);
            game.press(Game.DOWN).press(Game.DOWN).press(Game.DOWN);
            assertEquals(4, game.num("menuCursor"));
            game.press(Game.FIRE).screen(1);
            assertTrue(game.num("challengeScore") <= 30);
            assertArrayEquals(new int[] {1000, 500, 400, 200, 30}, (int[]) game.get("highScores"));
            // Item 1 of the game-over menu shows the table.
            game.press(Game.DOWN).press(Game.FIRE).screen(20);
            assertTrue(((String[]) game.get("layoutTexts"))[4].endsWith("000030"));
        } finally {
            game.stop();
        }
    }
}
