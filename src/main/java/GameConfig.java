/*
 * Shared constants: the small system font and its metrics, six tables of score thresholds, and the
 * MIDI resources that SoundManager plays by track index.
 */
import javax.microedition.lcdui.Font;

public interface GameConfig {
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Measured on a CJK ideograph, so it gives the width of one full-width character.
     */
    int charWidth = font.charWidth('\u4e00');
    int fontHeight = font.getHeight();
    int[] levelIndices = new int[]{0, 1, 2, 3, 4, 5};
    int[] scoreTier1 = new int[]{100, 200, 300, 400};
    int[] scoreTier2 = new int[]{600, 900, 1100, 1500};
    int[] scoreTier3 = new int[]{2000, 2500, 3000, 3600, 4200, 4800, 5500, 6200, 6900};
    int[] scoreTier4 = new int[]{7600, 8300, 9000, 9800, 10600, 11400, 12300, 13200, 14100};
    int[] scoreTier5 = new int[]{15200, 16300, 17400, 18500, 19800, 21100, 22400, 23700, 25100, 26500, 27900, 29300, 30800, 32300, 33800, 35300};
    int[] scoreTier6 = new int[]{36800, 38300, 39800, 41300, 42900, 44500, 46100, 47700, 49400, 51100, 52800, 54500, 56300, 58100, 59900, 62000};
    /**
     * The rows hold 4, 4, 9, 9, 16 and 16 ascending scores, one row for each value 0 to 5 in
     * levelIndices.
     */
    int[][] scoreTables = new int[][]{scoreTier1, scoreTier2, scoreTier3, scoreTier4, scoreTier5, scoreTier6};
    /**
     * Index is the track number passed to SoundManager.playTrack.
     */
    String[] trackFiles = new String[]{"/1.mid", "/2.mid", "/3.mid", "/4.mid"};
}
