import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Issue 10: the areas of kinds 7 (glvs), 0 (walking, e.g. glvf) and 2 (flying) played to their end, and
 * game over with its retries. Kind 7 is reached with keys from the title (new game); the others would
 * need earlier areas won, so the test enters them from the main menu as the map's confirm does
 * (currentLevel, the reset flags 30489, then the loader 26).
 */
public class PlayTest {

    private Game game;

    private void enterArea(int level) throws Exception {
        game = Game.start();
        game.toMainMenu();
        game.set("currentLevel", level);
        game.set("levelResetFlags", 30489);
        game.set("nextScreen", 26);
        toPlay();
    }

    /** From the level-start card (7) into play once the card waits for a key. */
    private void toPlay() throws Exception {
        game.screen(7);
        game.waitFor("the card", new Game.Check() {
            public boolean ok() throws Exception {
                return game.num("transitionTimer") <= 0;
            }
        }, 5000);
        game.press(Game.FIRE).screen(0);
    }

    /**
     * Plays until screen target: in play holds key (0: none), confirms messages (8, 9), cards (7) and
     * slides (30). Returns how many messages were shown.
     */
    private int playUntil(int key, int target, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int messages = 0, last = -1;
        for (int s; (s = game.num("gameState")) != target; last = s) {
            assertTrue("still on screen " + s, System.currentTimeMillis() < end);
            if (s != last && (s == 8 || s == 9)) {
                messages++;
            }
            if (s == 0 && key != 0) {
                game.hold(key, 300);
            } else if (s == 0 || s == 26) {
                Thread.sleep(100);
            } else {
                game.press(Game.FIRE);
            }
        }
        game.screen(target);
        return messages;
    }

    private int x() throws Exception {
        return game.num("playerPixelX");
    }

    @Test
    public void firstAreaUnlocksMovesByItsHintsAndEndsThroughTheSlides() throws Exception {
        game = Game.start();
        try {
            game.toMainMenu();
            game.press(Game.OK).screen(15);
            game.press(Game.OK).screen(29);
            playUntil(0, 26, 10000);
            // The card's first frame already stands in trigger 200: its hint opens at once.
            game.screen(8);
            assertEquals(177 & ~1, game.num("disabledMask"));
            game.press(Game.FIRE).screen(0);
            // Jumping is locked until trigger 201 says how.
            game.press(Game.UP);
            assertEquals(0, game.num("heroState"));
            game.hold(Game.RIGHT, 1500);
            assertTrue(x() > 60);
            playUntil(Game.RIGHT, 8, 5000);
            game.press(Game.FIRE).screen(0);
            game.press(Game.UP);
            assertEquals(3, game.num("heroState"));
            // The other five hints (orbs, glide, flag, attack, goal), then the goal's message.
            assertEquals(6, playUntil(Game.RIGHT, 30, 40000));
            assertEquals(0, game.num("disabledMask") & 0xB1);
            assertEquals(1, game.num("completedAreas") & 1);
            playUntil(0, 21, 15000);
        } finally {
            game.stop();
        }
    }

    @Test
    public void walkingAreaEndsAtTheGoalAndOpensTheNextArea() throws Exception {
        enterArea(2);
        try {
            assertEquals(198, x());
            // Orb, checkpoint, under the one-way ledge, goal: then the level-complete message.
            assertEquals(1, playUntil(Game.RIGHT, 7, 15000));
            assertTrue(game.flag("checkpointReached"));
            assertTrue(game.num("cameraLeft") > 150);
            playUntil(0, 21, 5000);
            assertEquals(2, game.num("currentLevel"));
            assertEquals(1 << 3, game.num("unlockedAreas") & 1 << 3);
        } finally {
            game.stop();
        }
    }

    @Test
    public void switchOpensTheGateToTheGem() throws Exception {
        enterArea(2);
        try {
            game.hold(Game.LEFT, 3000);
            assertEquals(96, x());                     // the gate at 66..87 holds
            while (x() < 165) {
                game.hold(Game.RIGHT, 100);
            }
            game.press('7');                           // attack left, into the switch at 143
            Thread.sleep(1200);
            playUntil(Game.LEFT, 9, 6000);             // the gem's message
            assertTrue(x() < 66);
            assertEquals(1 << 10, game.num("itemProgress") & 3 << 10);   // the red gem, item 5
        } finally {
            game.stop();
        }
    }

    @Test
    public void flyingAreaScrollsByItselfAndEndsPastTheRightEdge() throws Exception {
        enterArea(1);
        try {
            int x = x();
            Thread.sleep(2000);
            assertTrue(game.num("cameraLeft") > 50);
            assertTrue(x() > x + 50);
            assertEquals(1, playUntil(0, 21, 25000));
            assertTrue(game.flag("challengeUnlocked"));
            assertEquals(1 << 2, game.num("unlockedAreas") & 1 << 2);
        } finally {
            game.stop();
        }
    }

    /** A pixel of the game's back buffer. */
    private int pixel(int x, int y) throws Exception {
        Object image = game.get("GameCanvas.buffer");
        int[] rgb = new int[1];
        Method m = image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class,
                int.class, int.class);
        m.invoke(image, rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void pitFallsEndTheGameAndRetryStartsAtTheCheckpoint() throws Exception {
        enterArea(14);
        try {
            game.hold(Game.RIGHT, 1900);
            assertTrue(game.flag("checkpointReached"));  // the flag at 297
            int energy = game.num("energy");
            while (game.num("heroState") != 9) {           // into the pit at 110..153, left of the start
                assertTrue(x() > 130);
                game.hold(Game.LEFT, 100);
            }
            assertEquals(energy - (50 << 16), game.num("energy"));
            game.waitFor("a respawn at the pit's edge", new Game.Check() {
                public boolean ok() throws Exception {
                    return game.num("heroState") == 0;
                }
            }, 3000);
            assertTrue(x() > 150 && x() < 200);
            playUntil(Game.LEFT, 1, 40000);
            // Only the retry from the checkpoint (row 0) is offered; the one from the start is hidden.
            assertEquals(0, game.num("menuCursor"));
            assertEquals(2, ((int[]) game.get("menuItemStates"))[1]);
            game.press(Game.FIRE);
            toPlay();
            assertEquals(297, x());
            assertEquals(game.num("energyMax"), game.num("energy"));
            Thread.sleep(200);
            // The game-over list painted over the HUD band; the retry draws it again.
            assertEquals(0x2A1040, pixel(game.num("GameCanvas.width") / 2, 2));
        } finally {
            game.stop();
        }
    }

    @Test
    public void gameOverAsksBeforeLeavingAndRetriesFromTheStart() throws Exception {
        enterArea(1);
        try {
            // Down into the first pillar, which pushes the player out past the left edge.
            playUntil(Game.DOWN, 1, 12000);
            game.press(Game.DOWN).press(Game.FIRE).screen(6);
            assertEquals(2, game.num("confirmType"));  // main menu, asked first
            game.press(Game.BACK).screen(1);
            game.press(Game.DOWN).press(Game.DOWN).press(Game.FIRE).screen(6);
            assertEquals(3, game.num("confirmType"));  // exit, asked first
            game.press(Game.BACK).screen(1);
            game.press(Game.FIRE);
            toPlay();
            assertTrue(x() < 100);
            assertEquals(game.num("energyMax"), game.num("energy"));
        } finally {
            game.stop();
        }
    }
}
