/*
 * Checks main-menu item 3: it reaches EXIT_SCREEN with the retry prompt and asks the host to open
 * platformUrl, which shows up as a host message ending with that URL. DOWN and the right soft key
 * do nothing there; only 5 returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest {
    @Test
    public void requestsThePlatformAndWaitsForFiveOnTheBackToGameScreen() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        // The listener is added before the boot, so the request's message cannot be missed.
        Message.addListener((level, title, text, error) -> messages.add(text));
        Game game = Game.atMainMenu(false);
        game.choose(3);
        game.until("the back-to-game screen", () -> game.state() == Game.EXIT_SCREEN && game.flag("GameCanvas", "showRetryPrompt"));
        String url = (String) game.get(game.canvas, "platformUrl");
        game.until("the platform request", () -> messages.stream().anyMatch(text -> text.endsWith(url)));
        game.press(Game.DOWN);
        game.press(Game.RIGHT_SOFT);
        Thread.sleep(300);
        assertEquals(Game.EXIT_SCREEN, game.state());
        game.press(Game.KEY5);
        game.untilMenu();
        assertTrue(!game.flag("GameCanvas", "showRetryPrompt"));
    }
}
