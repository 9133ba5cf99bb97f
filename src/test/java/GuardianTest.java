import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 11: the guardian areas (kinds 6, 5, 3, 4, 1), the story slides after them and the credits.
 * Each fight is played with keys; a full fight takes minutes, so each test first sets the guardian's
 * guardianEnergy so that the next hit of the player beats it (the least state), and lands that hit with keys.
 */
public class GuardianTest {

    private Game game;

    /** From the main menu into area level, as the map does: currentLevel and its reset flags, then the loader (26). */
    private void enterArea(int level, int items) throws Exception {
        game = Game.start();
        try {
            game.toMainMenu();
            // The items the earlier guardians gave: two bits each from bit 20 (completeLevel).
            game.set("itemProgress", items);
            game.set("currentLevel", level);
            game.set("levelResetFlags", 30489);
            game.set("nextScreen", 26);
            game.screen(7);
            game.waitFor("the area's name", new Game.Check() {
                public boolean ok() throws Exception {
                    return game.num("transitionTimer") <= 0;
                }
            }, 5000);
            game.press(Game.FIRE).screen(0);
        } catch (Throwable t) {
            game.stop();
            throw t;
        }
    }

    private int mode() throws Exception {
        return game.num("guardianMode");
    }

    /** The guardian's position. */
    private int gx() throws Exception {
        return ((int[]) game.get("guardianPos"))[0];
    }

    private int gy() throws Exception {
        return ((int[]) game.get("guardianPos"))[1];
    }

    /** The player's position. */
    private int x() throws Exception {
        return game.num("playerPixelX");
    }

    private boolean standing() throws Exception {
        return game.num("heroState") == 0 && game.num("playerPixelY") == 219;
    }

    /** One step on the floor toward x. True once there. */
    private boolean walkTo(int target) throws Exception {
        int x = x();
        if (Math.abs(target - x) <= 6) {
            return true;
        }
        if (!standing()) {
            Thread.sleep(20);
            return false;
        }
        walk(target - x);
        return false;
    }

    private void walk(int dx) throws Exception {
        game.hold(dx < 0 ? Game.LEFT : Game.RIGHT, Math.min(400, Math.max(30, Math.abs(dx) * 1000 / 55 - 60)));
    }

    private void waitMode(final int mode, int millis) throws Exception {
        game.waitFor("guardian mode " + mode, new Game.Check() {
            public boolean ok() throws Exception {
                return mode() == mode;
            }
        }, millis);
    }

    /** The text of the message panel. */
    private String messageText() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String line : (String[]) game.get("layoutTexts")) {
            sb.append(line).append(' ');
        }
        return sb.toString();
    }

    private String string(int id) throws Exception {
        return (String) game.call("getString", id);
    }

    /**
     * The guardian blinks and vanishes, then completeLevel shows the reward (9), which closes onto
     * the guardian's story slides (30).
     */
    private void assertBeaten(int dyingMode, int rewardName, int slides) throws Exception {
        waitMode(dyingMode, 1000);
        boolean hidden = false;
        boolean blinked = false;
        long end = System.currentTimeMillis() + 10000;
        while (game.num("gameState") == 0) {
            assertTrue(System.currentTimeMillis() < end);
            hidden |= game.flag("guardianHidden");
            blinked |= hidden && !game.flag("guardianHidden");
            Thread.sleep(10);
        }
        assertTrue(blinked);
        game.screen(9);
        assertTrue(game.flag("guardianHidden"));
        assertTrue(messageText(), messageText().replace(" ", "").contains(string(rewardName).replace(" ", "")));
        game.press(Game.OK).screen(30);
        assertEquals(slides, game.num("firstSlide"));
    }

    @Test
    public void forestGuardianKind6IsBeatenAndTheSlidesLeadToTheMap() throws Exception {
        enterArea(3, 0);
        try {
            assertNotNull(game.get("firstGuardianSprite"));
            // The hint comes once its cooldown (150 s) runs out; the least state brings it now.
            game.set("hintCooldown", 0);
            game.screen(8);
            assertTrue(messageText().startsWith(string(193).substring(0, 8)));
            game.press(Game.FIRE).screen(0);
            game.set("guardianEnergy", 0);
            // Mode 1 puts it on a route point, mode 3 (after the raised arms of mode 2) opens it to
            // a head-butt from beside it.
            long end = System.currentTimeMillis() + 60000;
            while (mode() != 5) {
                assertTrue("still fighting", System.currentTimeMillis() < end);
                int g = gx();
                int target = g - 40;
                if (mode() >= 1 && mode() <= 3 && walkTo(target) && mode() == 3 && standing()) {
                    game.press(target < g ? '9' : '7');
                }
                Thread.sleep(20);
            }
            assertEquals(-1, game.num("guardianEnergy"));
            assertBeaten(5, 10, 5);
            assertEquals(1, game.num("itemProgress") >> 20 & 3);
            assertEquals(0, game.num("selectedItem"));
            assertTrue((game.num("unlockedAreas") & 1 << 4) != 0);
            // Story slides 5 and 6, then the map (21).
            int pages = 0;
            while (game.num("gameState") == 30) {
                assertTrue(pages++ < 20);
                game.press(Game.OK);
            }
            assertEquals(1, game.num("slideIndex"));
            game.screen(21);
        } finally {
            game.stop();
        }
    }

    @Test
    public void iceGuardianKind5IsBeatenWithTheFireBreath() throws Exception {
        enterArea(6, 1 << 20);
        try {
            assertNotNull(game.get("secondGuardianSprite"));
            game.press('#');
            assertEquals(0, game.num("selectedItem"));
            game.set("guardianEnergy", 0);
            // From the ledge: three breaths into its mouth (mode 0) open it, then a breath from a
            // jump reaches the weak spot above (mode 2).
            long end = System.currentTimeMillis() + 60000;
            while (mode() != 4) {
                assertTrue("still fighting", System.currentTimeMillis() < end);
                int y = game.num("playerPixelY");
                if (game.num("heroState") != 0) {
                    Thread.sleep(20);
                } else if (y != 175) {
                    if (walkTo(100)) {
                        game.press(Game.UP);
                        Thread.sleep(1000);
                    }
                } else if (Math.abs(x() - 110) > 6) {
                    walk(110 - x());
                } else if (game.num("heading") < 0) {
                    game.press(Game.RIGHT);
                } else if (mode() == 0) {
                    game.press(Game.FIRE);
                    Thread.sleep(600);
                } else if (mode() == 2) {
                    game.press(Game.UP).press(Game.FIRE);
                    Thread.sleep(800);
                } else {
                    Thread.sleep(20);
                }
            }
            assertEquals(-1, game.num("guardianEnergy"));
            assertBeaten(4, 9, 7);
            assertEquals(1, game.num("selectedItem"));
            assertEquals(1, game.num("itemProgress") >> 22 & 3);
        } finally {
            game.stop();
        }
    }

    @Test
    public void caveGuardianKind3IsBeatenWithTheIceBreath() throws Exception {
        enterArea(9, 5 << 20);
        try {
            assertNotNull(game.get("thirdGuardianSprite"));
            game.press('#').press('#');
            assertEquals(1, game.num("selectedItem"));
            game.set("guardianEnergy", 0);
            // It lands beside the player (modes 3-4): a head-butt stuns it (modes 6-7), and a breath
            // from a jump then hurts it.
            long end = System.currentTimeMillis() + 60000;
            while (mode() != 14) {
                assertTrue("still fighting", System.currentTimeMillis() < end);
                int d = gx() - x();
                boolean low = gy() == 198;
                if (game.num("heroState") != 0 || game.num("playerPixelY") != 219) {
                    Thread.sleep(20);
                } else if (low && (mode() == 4 || mode() == 5) && Math.abs(d) <= 40) {
                    game.press(d < 0 ? '7' : '9');
                    Thread.sleep(500);
                } else if (mode() == 6 || mode() == 7) {
                    if (Math.abs(d) < 25 || Math.abs(d) > 50) {
                        walk(d - (d < 0 ? -36 : 36));
                    } else if (game.num("heading") * d < 0) {
                        game.press(d < 0 ? Game.LEFT : Game.RIGHT);
                    } else if (mode() == 7) {
                        game.press(Game.UP).press(Game.FIRE);
                        Thread.sleep(700);
                    }
                } else if (!low) {
                    walkTo(40);
                }
                Thread.sleep(20);
            }
            assertTrue(game.num("guardianEnergy") < 0);
            // Its landings hurt the player (full energy is 300 in 16.16).
            assertTrue(game.num("energy") < 300 << 16);
            assertBeaten(14, 7, 11);
            assertEquals(2, game.num("selectedItem"));
        } finally {
            game.stop();
        }
    }

    @Test
    public void aGuardianThrowsThePlayerAwayFromItsSide() throws Exception {
        enterArea(9, 5 << 20);
        try {
            // Each time it has landed (mode 4), the player is set 10 px to one side of it.
            for (int side = -1; side <= 1; side += 2) {
                waitMode(4, 20000);
                game.set("invulnerableTime", 0);
                game.call("setPosition", gx() + side * 10, 219);
                game.waitFor("a hit", new Game.Check() {
                    public boolean ok() throws Exception {
                        return game.num("invulnerableTime") > 0;
                    }
                }, 1000);
                assertEquals(side, Integer.signum(game.num("velocityX")));
                waitMode(5, 5000);
            }
        } finally {
            game.stop();
        }
    }

    @Test
    public void iceCaveGuardianKind4IsBeatenWithTheThunderBreath() throws Exception {
        enterArea(12, 21 << 20);
        try {
            assertNotNull(game.get("fourthGuardianSprite"));
            game.press('#').press('#').press('#');
            assertEquals(2, game.num("selectedItem"));
            game.set("guardianEnergy", 0);
            // A breath at its legs while they stand on the ground (modes 3, 4, 6) drops its body
            // to the ground (modes 9-11), where the next breath hurts it.
            long end = System.currentTimeMillis() + 60000;
            while (mode() != 15) {
                assertTrue("still fighting", System.currentTimeMillis() < end);
                int m = mode();
                int d = gx() - x();
                int t = gx() - (d < 0 ? -36 : 36);
                if (game.num("heroState") != 0 || game.num("playerPixelY") != 219) {
                    Thread.sleep(20);
                } else if (m != 3 && m != 4 && m != 6 && m != 9 && m != 10 && m != 11) {
                    walkTo(40);
                } else if (Math.abs(d) < 25 || Math.abs(d) > 50) {
                    walkTo(t);
                } else if (game.num("heading") * d < 0) {
                    game.press(d < 0 ? Game.LEFT : Game.RIGHT);
                } else {
                    game.press(Game.FIRE);
                    Thread.sleep(600);
                }
                Thread.sleep(20);
            }
            assertTrue(game.num("guardianEnergy") < 0);
            assertBeaten(15, 8, 14);
            assertEquals(3, game.num("selectedItem"));
        } finally {
            game.stop();
        }
    }

    /** The x of the player's breath in flight, or -1. */
    private int breathX() throws Exception {
        int[] e = (int[]) game.get("effectData");
        for (int k = 0; k + 7 <= e.length; k += 7) {
            if (e[k] != 0) {
                return e[k + 2] >> 16;
            }
        }
        return -1;
    }

    @Test
    public void theIceCaveGuardianHitAsItRisesGoesOnFromWhereItWas() throws Exception {
        enterArea(12, 21 << 20);
        try {
            game.press('#').press('#').press('#');
            long end = System.currentTimeMillis() + 60000;
            while (true) {
                assertTrue("still placing", System.currentTimeMillis() < end);
                int d = gx() - x();
                if (game.num("heroState") != 0 || game.num("playerPixelY") != 219) {
                    Thread.sleep(20);
                } else if (Math.abs(d) < 30 || Math.abs(d) > 42) {
                    walkTo(gx() - (d < 0 ? -36 : 36));
                } else if (game.num("heading") * d < 0) {
                    game.press(d < 0 ? Game.LEFT : Game.RIGHT);
                } else {
                    break;
                }
                Thread.sleep(20);
            }
            // The least state: a breath flies while it stands still (mode 5); as the breath reaches
            // it, its body lies on the ground and starts to rise (mode 11).
            game.call("setFourthGuardianMode", 5);
            game.press(Game.FIRE);
            game.waitFor("the breath beside it", new Game.Check() {
                public boolean ok() throws Exception {
                    int b = breathX();
                    return b >= 0 && Math.abs(b - gx()) <= 16;
                }
            }, 2000);
            game.call("setFourthGuardianMode", 11);
            waitMode(12, 1000);
            long start = System.currentTimeMillis();
            game.waitFor("the end of mode 12", new Game.Check() {
                public boolean ok() throws Exception {
                    return mode() != 12;
                }
            }, 2000);
            // Hit while still low, mode 12 raises it from there: most of its 500 ms are left, not
            // the last tenth.
            assertTrue(System.currentTimeMillis() - start > 250);
        } finally {
            game.stop();
        }
    }

    /** A spot dx beside the guardian on the player's side, or on the other side where that is a wall. */
    private int beside(int dx) throws Exception {
        int t = gx() + (x() < gx() ? -dx : dx);
        return t < 36 || t > 272 ? 2 * gx() - t : t;
    }

    @Test
    public void finalGuardianKind1IsBeatenInTwoPhases() throws Exception {
        enterArea(13, 85 << 20);
        try {
            assertNotNull(game.get("finalGuardianSprite"));
            // Its weak element (vulnerableBreathItem) is fire at first.
            game.press('#');
            assertEquals(0, game.num("selectedItem"));
            assertEquals(0, game.num("vulnerableBreathItem"));
            game.set("guardianEnergy", 0);
            // Phase 1: after its sweep (mode 4) it dives (mode 2), where a breath of its weak
            // element hurts it.
            long end = System.currentTimeMillis() + 60000;
            while (game.num("finalGuardianPhase") == 0) {
                assertTrue("still fighting", System.currentTimeMillis() < end);
                int d = gx() - x();
                if (!standing()) {
                    Thread.sleep(20);
                } else if (mode() != 0 && mode() != 2) {
                    walkTo(40);
                } else if (Math.abs(d) < 20 || Math.abs(d) > 45) {
                    walkTo(beside(32));
                } else if (game.num("heading") * d < 0) {
                    game.press(d < 0 ? Game.LEFT : Game.RIGHT);
                } else if (mode() == 2 && gy() >= 165) {
                    game.press(Game.UP).press(Game.FIRE);
                    Thread.sleep(700);
                }
                Thread.sleep(20);
            }
            // Phase 2 starts with fresh energy; again the next hit beats it.
            assertEquals(5, mode());
            assertEquals(6, game.num("guardianEnergy"));
            game.set("guardianEnergy", 0);
            // It drops beside the player (modes 7-8), where a head-butt hurts it.
            while (mode() != 12) {
                assertTrue("still fighting", System.currentTimeMillis() < end);
                int d = gx() - x();
                if (!standing() || mode() != 8) {
                    Thread.sleep(20);
                } else if (Math.abs(d) < 15 || Math.abs(d) > 28) {
                    walk(beside(22) - x());
                } else if (game.num("heading") * d < 0) {
                    game.press(d < 0 ? Game.LEFT : Game.RIGHT);
                } else {
                    game.press(d < 0 ? '7' : '9');
                    Thread.sleep(500);
                }
                Thread.sleep(20);
            }
            assertBeaten(12, 6, 18);
            assertTrue(game.flag("gameCompleted"));
        } finally {
            game.stop();
        }
    }

    @Test
    public void theLastSlidesLeadToTheCreditsAndTheGameCountsAsFinished() throws Exception {
        enterArea(13, 85 << 20);
        try {
            // No goal item ends the area: walking right meets the wall by x 286.
            game.hold(Game.RIGHT, 3000);
            assertEquals(0, game.num("gameState"));
            assertTrue(x() <= 286);
            // The least state of a won second phase: its energy runs out and it falls (mode 12).
            game.set("finalGuardianPhase", 1);
            game.set("guardianEnergy", -1);
            waitMode(12, 1000);
            game.screen(9);
            assertTrue(game.flag("gameCompleted"));
            // The first finish says that the hard difficulty is open.
            assertTrue(messageText().replace(" ", "").contains(string(92).replace(" ", "")));
            game.press(Game.OK).screen(30);
            assertEquals(18, game.num("firstSlide"));
            assertEquals(5, game.num("slideCount"));
            int pages = 0;
            while (game.num("gameState") == 30) {
                assertTrue(pages++ < 30);
                game.press(Game.OK);
            }
            assertEquals(4, game.num("slideIndex"));
            game.screen(14);
            // The credits turn their own pages and end in the main menu.
            game.waitFor("the main menu", new Game.Check() {
                public boolean ok() throws Exception {
                    return game.num("gameState") == 18;
                }
            }, 60000);
            // Finished once, kept: the hard difficulty is open for a new game.
            game.restart();
            game.screen(13).press(Game.OK);
            game.screen(18).press(Game.FIRE);
            assertTrue(game.flag("gameCompleted"));
            game.press(Game.FIRE).screen(15);
            game.press(Game.DOWN).press(Game.FIRE);
            assertEquals(0, ((int[]) game.get("menuItemStates"))[4]);
            game.press(Game.DOWN).press(Game.FIRE);
            assertEquals(2, game.num("difficultyLevel"));
        } finally {
            game.stop();
        }
    }
}
