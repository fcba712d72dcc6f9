/*
 * Checks that hideNotify during play (item 2, after hint 14) sets hiddenInGame and freezes the
 * game. After showNotify, a DOWN changes neither the time counter progress nor the selected
 * answer. Only 5 clears hiddenInGame and lets progress grow again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterruptionTest {
    @Test
    public void hidingInPlayHidesTheGameUntilFiveAfterShowing() throws Exception {
        Game game = Game.atMainMenu(true);
        game.choose(2);
        game.dismissHint(14);
        Object level = game.level();
        game.untilAnswersShown();
        game.until("the start flash's end", () -> !game.flag(level, "showOverlay"));

        game.call(game.canvas, "hideNotify");
        assertTrue(game.flag("GameCanvas", "hiddenInGame"));
        Thread.sleep(100);
        int progress = game.num(level, "progress");
        // Progress must stay put over this half second of hidden time and over the 500 ms that
        // follow showNotify.
        Thread.sleep(500);
        game.call(game.canvas, "showNotify");
        game.press(Game.DOWN);
        Thread.sleep(500);
        assertTrue(game.flag("GameCanvas", "hiddenInGame"));
        assertEquals(progress, game.num(level, "progress"));
        assertEquals(0, game.num(level, "selectedAnswer"));

        game.press(Game.KEY5);
        game.until("the game again", () -> !game.flag("GameCanvas", "hiddenInGame"));
        game.until("time running again", () -> game.num(level, "progress") > progress);
    }
}
