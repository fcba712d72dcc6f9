/*
 * Follows a fresh launch: the logo splash, then the sound question answered yes with LEFT_SOFT.
 * The title appears once loadProgress reads -1 and the music plays, and KEY5 then leads to a main
 * menu of eight lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoSoundQuestionTitleAndMainMenu() throws Exception {
        Game game = new Game();
        game.until("the logo splash", () -> game.flag("GameCanvas", "logoSplash"));
        game.until("the sound question", () -> !game.flag("GameCanvas", "logoSplash"));
        assertTrue(game.flag("GameCanvas", "soundAsking"));
        game.press(Game.LEFT_SOFT);
        assertTrue(game.flag("GameCanvas", "soundEnabled"));
        assertFalse(game.flag("GameCanvas", "soundAsking"));
        game.until("the title", () -> game.state() == Game.TITLE && game.num(game.canvas, "loadProgress") == -1);
        game.until("the music on", () -> game.flag("SoundManager", "playing"));
        game.press(Game.DOWN);
        // The pause gives DOWN time to act before checking that the title ignored it.
        Thread.sleep(300);
        assertEquals(Game.TITLE, game.state());
        game.press(Game.KEY5);
        game.untilMenu();
        assertEquals(8, ((String[]) game.get(game.canvas, "messageLines")).length);
    }
}
