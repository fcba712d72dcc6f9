/*
 * Checks the exit prompt of main-menu item 7 both ways: the right soft key closes it and leaves
 * the game in MENU, while the left soft key shows the last screen, where a second left soft key
 * ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void promptRightSoftBackLeftSoftLastScreenThenDestroyed() throws Exception {
        Game game = Game.atMainMenu(false);
        game.choose(7);
        game.until("the exit prompt", () -> game.flag("GameCanvas", "showExitPrompt"));
        game.press(Game.RIGHT_SOFT);
        assertFalse(game.flag("GameCanvas", "showExitPrompt"));
        assertEquals(Game.MENU, game.state());

        game.choose(7);
        game.until("the exit prompt", () -> game.flag("GameCanvas", "showExitPrompt"));
        game.press(Game.LEFT_SOFT);
        assertTrue(game.flag("GameCanvas", "showLastScreen"));
        game.press(Game.LEFT_SOFT);
        // The MIDlet counts as destroyed once the emulator's current MIDlet is no longer this one.
        game.until("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
    }
}
