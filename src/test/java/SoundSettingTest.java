/*
 * Checks that the sound question starts the music on one key and stops it on the other. It is
 * reached from main-menu item 4 and from pause-menu item 1 during a game. The helper answer opens
 * an item, confirms the shown lines equal texts[21], presses a key and waits for the dialog to
 * close. The test then waits for the menu to return before reading SoundManager's playing flag.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundSettingTest {
    Game game;

    @Test
    public void yesTurnsMusicOnAndNoTurnsItOffFromBothMenus() throws Exception {
        // Starting with false leaves sound disabled, so both flags begin off and each later change
        // comes from an answer.
        game = Game.atMainMenu(false);
        assertFalse(game.flag("GameCanvas", "soundEnabled"));
        assertFalse(game.flag("SoundManager", "playing"));

        answer(4, Game.KEY5);
        game.untilMenu();
        assertTrue(game.flag("SoundManager", "playing"));
        answer(4, Game.RIGHT_SOFT);
        game.untilMenu();
        assertFalse(game.flag("SoundManager", "playing"));

        game.choose(2);
        game.dismissHint(14);
        game.untilAnswersShown();
        // LEFT_SOFT during play opens the pause menu, seen once messageLines is set.
        game.press(Game.LEFT_SOFT);
        game.until("the pause menu", () -> game.get(game.canvas, "messageLines") != null);
        answer(1, Game.LEFT_SOFT);
        game.until("the pause menu again", () -> game.get(game.canvas, "messageLines") != null);
        assertTrue(game.flag("SoundManager", "playing"));
        answer(1, Game.RIGHT_SOFT);
        game.until("the pause menu again", () -> game.get(game.canvas, "messageLines") != null);
        assertFalse(game.flag("SoundManager", "playing"));
    }

    /** Opens the sound item and answers its question (texts[21]) with a key. */
    void answer(int item, int key) throws Exception {
        game.choose(item);
        game.until("the sound question", () -> game.get(game.canvas, "wrappedLines") != null);
        String[] texts = (String[]) game.get(game.canvas, "texts");
        assertTrue(String.join("", (String[]) game.get(game.canvas, "wrappedLines")).equals(texts[21]));
        game.press(key);
        game.until("the answer", () -> game.get(game.canvas, "wrappedLines") == null);
    }
}
