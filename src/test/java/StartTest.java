import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 7: start-up as a new user, and suspend/resume. */
public class StartTest {

    @Test
    public void firstStartChoosesLanguageAndReachesMainMenu() throws Exception {
        Game game = Game.start();
        game.toMainMenu();
        assertEquals(18, game.num("gameState"));
        assertEquals(1, game.num("mode2"));
        game.stop();
    }
}
