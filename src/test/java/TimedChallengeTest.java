/*
 * Plays the timed challenge from main-menu item 2, where progress counts frames toward a timeLimit
 * of 400. answerAt picks a right or wrong answer, fixes progress at 200 just before confirming so
 * each time change is measured from there, and waits for the reveal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimedChallengeTest {
    Game game;
    Object level;

    @Test
    public void timeRunsAnswersScoreAndCostTimeAndTimeUpShowsTheScore() throws Exception {
        game = Game.atMainMenu(false);
        game.choose(2);
        level = game.level();
        game.dismissHint(14);
        assertTrue(game.flag(level, "timed"));
        assertEquals(400, game.num(level, "timeLimit"));
        game.untilAnswersShown();
        game.until("the start flash's end", () -> !game.flag(level, "showOverlay"));
        int before = game.num(level, "progress");
        Thread.sleep(1000);
        int ran = game.num(level, "progress") - before;
        // Frame timing varies by machine, so only a wide band of 5 to 40 frames per second is
        // required.
        assertTrue("time ran " + ran + " frames in a second", ran >= 5 && ran <= 40);

        answerAt(200, true);
        assertEquals(100, game.num(level, "totalScore"));
        // A right answer at 200 leaves 140 to 145, winning back about 60 frames; the slack covers
        // frames ticking before the read.
        assertBetween(140, 145, game.num(level, "progress"));
        game.next();
        answerAt(200, true);
        // The second right answer in a row adds 200 against the first's 100, once streak reaches
        // 2.
        assertEquals(300, game.num(level, "totalScore"));
        assertEquals(2, game.num(level, "streak"));
        game.next();
        answerAt(200, false);
        assertEquals(300, game.num(level, "totalScore"));
        assertEquals(0, game.num(level, "streak"));
        // The wrong answer adds no score, resets streak and costs about 40 frames.
        assertBetween(240, 245, game.num(level, "progress"));
        game.next();

        game.set(level, "progress", 395);
        game.until("time up", () -> game.flag(level, "timeUp"));
        // Time up stops the bar one frame short of timeLimit, at 399.
        game.until("the bar pinned short of full", () -> game.num(level, "progress") == 399);
        game.press(Game.KEY5);
        game.until("the score screen", () -> game.flag(level, "showingScore"));
        assertEquals(2, game.num(level, "correctCount"));
        assertEquals(1, game.num(level, "wrongCount"));
        game.press(Game.KEY5);
        game.untilMenu();
    }

    void answerAt(int progress, boolean right) throws Exception {
        game.select(right);
        game.set(level, "progress", progress);
        game.press(Game.KEY5);
        game.until("the answer shown", () -> game.flag(level, "answerRevealed"));
    }

    static void assertBetween(int low, int high, int value) {
        assertTrue(value + " outside " + low + ".." + high, value >= low && value <= high);
    }
}
