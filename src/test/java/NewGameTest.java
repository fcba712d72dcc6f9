/*
 * Checks main-menu item 1 once a save exists: it asks with text 6 before overwriting. The right
 * soft key declines and keeps the unlocks, while the left soft key starts over with only stage 0
 * open and stores that.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void withASaveAsksBeforeOverwritingAndYesResetsTheUnlocks() throws Exception {
        Game game = Game.atMainMenu(false);
        game.newGame();
        game.press(Game.RIGHT_SOFT);
        game.untilMenu();
        Object level = game.level();
        // Completing stage 0 directly makes the unlocks {2,1,0,...}, unlike a new game's, so the
        // two answers give different results.
        game.call(level, "completeStage", 0);

        game.choose(1);
        game.until("the overwrite question", () -> game.get(game.canvas, "wrappedLines") != null);
        assertEquals(game.call(game.canvas, "getText", 6, -1), String.join("", (String[]) game.get(game.canvas, "wrappedLines")));
        game.press(Game.RIGHT_SOFT);
        game.untilMenu();
        assertArrayEquals(new int[] { 2, 1, 0, 0, 0, 0 }, (int[]) game.get(level, "unlockState"));

        game.choose(1);
        game.until("the overwrite question", () -> game.get(game.canvas, "wrappedLines") != null);
        game.press(Game.LEFT_SOFT);
        game.dismissHint(8);
        game.until("the stage menu", () -> game.mode() == 6);
        assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0 }, (int[]) game.get(level, "unlockState"));
        // Zeroing and then reloading shows the reset reached the save; until retries because the
        // write may land after the stage menu appears.
        game.until("the reset unlocks saved", () -> {
            game.set(level, "unlockState", new int[6]);
            game.call(level, "loadGame", false);
            return Arrays.equals(new int[] { 1, 0, 0, 0, 0, 0 }, (int[]) game.get(level, "unlockState"));
        });
    }
}
