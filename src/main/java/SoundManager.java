/*
 * Static helpers for music, sound effects, text resources and clipped drawing. playTrack records
 * the track, loop and mute settings, and while playing is true startTrack closes the old Player
 * and builds a MIDI Player from paths. Each updateFade call counts fadeCounter down and on
 * reaching zero runs one pending action: stop, restart, volume change or restart-or-stop. Effects
 * are MP3 Players cached by id minus 10, filled by loadEffect and started by playEffect. The text
 * helpers read a UTF-8 resource and pull values out of newline-ended key lines or tags.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
    /**
     * Gates both log overloads.
     */
    public static boolean debug = true;
    static final Random random = new Random();
    static Vector primaryList = new Vector();
    static Vector secondaryList = new Vector();
    private static String[] paths = GameConfig.trackFiles;
    /**
     * Level handed to VolumeControl.setLevel, whose scale runs 0 to 100.
     */
    private static int currentVolume = 80;
    private static Player currentPlayer = null;
    /**
     * Master switch: while false, playTrack only stores settings and playEffect does nothing.
     */
    public static boolean playing = false;
    public static int currentTrack = 0;
    /**
     * When true, startTrack sets an endless loop count and restartOrStop restarts the track.
     */
    private static boolean shouldLoop = false;
    private static boolean fading = false;
    /**
     * Delay in updateFade calls before the pending action runs; 0 means nothing is scheduled.
     */
    private static int fadeCounter = 0;
    private static boolean pendingMute = false;
    private static boolean pendingStop = false;
    private static boolean pendingVolumeChange = false;
    private static boolean pendingSoundControl = false;
    /**
     * Slot index is effect id minus 10, so the nine slots cover ids 10 to 18.
     */
    static Player[] Effects = new Player[9];
    static byte Eplay1 = -1;
    static byte Eplay2 = -1;
    /**
     * Selects the effect volume in loadEffect: 0 gives 30, 1 gives 65, 2 gives 100.
     */
    static int effect_type = 2;

    public static final int randomInt(int bound) {
        // A bound of 0 would divide by zero in the remainder, so it returns 0 instead.
        if (0 == bound) {
            return 0;
        }
        // The absolute remainder lies in 0 to |bound|-1; for example, bound 6 and nextInt -13 give
        // abs(-1) = 1.
        return Math.abs(random.nextInt() % bound);
    }

    // Returns the text between <tag> and </tag>, or the input unchanged if the tag is missing
    public static String getTagContent(String text, String tag) {
        try {
            String openTag = "<" + tag + ">";
            String closeTag = "</" + tag + ">";
            int openIndex = text.indexOf(openTag);
            // start is computed before the tag check; a missing tag, or a close tag before the
            // open tag, throws, and the text comes back unchanged. For example, "<a>5</a>" with
            // tag "a" gives start 3, end 4, and returns "5".
            int start = openIndex + openTag.length();
            int end = text.indexOf(closeTag);
            if (end == -1 || openIndex == -1) {
                throw new Exception("parse err!!!namespace not found");
            }
            text = text.substring(start, end);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * The stream is read to its end. An IOException returns null,
     * and the finally block yields and collects either way.
     */
    public static String readResourceText(String path) {
        byte[] data = null;
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies one byte at a time until read returns -1 at the end of the stream.
            for (int b = stream.read(); b >= 0; b = stream.read()) {
                out.write(b);
            }
            data = out.toByteArray();
            stream.close();
        } catch (IOException e) {
        } finally {
            Thread.yield();
            System.gc();
        }
        if (data != null) {
            String result = null;
            try {
                // Bytes are decoded as UTF-8; an unsupported encoding leaves the result null.
                result = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return result;
        }
        return null;
    }

    /**
     * Parses the line value from getValue. A missing key, or a value that is not a plain integer,
     * yields 0, and the bad value is logged.
     */
    public static int getTagInt(String text, String key) {
        int value = 0;
        String raw = getValue(text, key);
        if (raw == null) {
            return value;
        }
        try {
            value = Integer.parseInt(String.valueOf(raw));
        } catch (Exception e) {
            log("getStringToInteger!");
            log(text);
            log(key);
            log(raw);
            log(value);
            e.printStackTrace();
        }
        return value;
    }

    /**
     * A null text gives a single space rather than null; a missing key still gives null.
     */
    public static String getString(String text, String key) {
        if (text == null) {
            return " ";
        }
        return getValue(text, key);
    }

    /**
     * Only "true" in any letter case gives true; a null text, a missing key or any other value
     * gives false.
     */
    public static boolean getBoolean(String text, String key) {
        boolean result = false;
        if (text == null) {
            return result;
        }
        String value = getValue(text, key);
        if (value == null) {
            return result;
        }
        value = value.toLowerCase();
        if (value.equals("true")) {
            result = true;
        } else if (value.equals("false")) {
            result = false;
        }
        return result;
    }

    // Reads the rest of the line that follows "key" plus one separator character
    public static String getValue(String text, String key) {
        String value = null;
        try {
            // Takes the first match anywhere in the text, so a key can also match inside a longer
            // key that appears earlier.
            int indexOf = text.indexOf(key);
            if (indexOf <= -1) {
                return null;
            }
            // The +1 skips one separator after the key; for example, "speed=5\n" with key "speed"
            // gives start 6, newline at 7, and value "5".
            int start = indexOf + key.length() + 1;
            // Character 10 is the newline. Without a newline after the value, substring throws,
            // the error is caught, and null is returned, so the last line needs a trailing
            // newline.
            value = text.substring(start, text.indexOf(10, start));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return value == null ? null : value.trim();
    }

    /**
     * Empty parts are kept: "a,,b" gives "a", "", "b"; "a," gives "a", ""; an empty text gives one
     * empty string.
     */
    public static String[] split(String text, String delimiter) {
        Vector parts = new Vector();
        int start = 0;
        boolean done = false;
        while (!done) {
            int indexOf = text.indexOf(delimiter, start);
            if (indexOf == -1) {
                indexOf = text.length();
                done = true;
            }
            parts.addElement(text.substring(start, indexOf));
            // The next search starts one character past the match, so the delimiter is taken as
            // one character long.
            start = indexOf + 1;
        }
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.elementAt(i);
        }
        parts.removeAllElements();
        return result;
    }

    public static void log(String message) {
        if (debug) {
            System.out.println(message);
        }
    }

    public static void log(int value) {
        if (debug) {
            System.out.println(value);
        }
    }

    // Draws a region of an image clipped to the 240x320 screen; transform selects a rotation or mirror
    public static void drawClippedRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor, int transform) {
        if (image == null) {
            return;
        }
        // Fixed clip rectangle equal to the 240x320 screen.
        int[] clip = new int[4];
        clip[0] = 0;
        clip[1] = 0;
        clip[2] = 240;
        clip[3] = 320;
        int left = x;
        int top = y;
        int right = width + left;
        int bottom = height + top;
        if (clip != null) {
            // Returns early when the target lies wholly off screen horizontally, and likewise
            // vertically below. Otherwise the edges are clamped; for example, x 230 with width 20
            // gives right 250, clamped to 240.
            short clipLeft = (short) Math.max(left, clip[0]);
            if ((short) Math.min(right, clip[2]) <= clipLeft) {
                return;
            }
            short clipTop = (short) Math.max(top, clip[1]);
            if ((short) Math.min(bottom, clip[3]) <= clipTop) {
                return;
            }
            if (left < clip[0]) {
                left = clip[0];
            }
            if (top < clip[1]) {
                top = clip[1];
            }
            if (right > clip[2]) {
                right = clip[2];
            }
            if (bottom > clip[3]) {
                bottom = clip[3];
            }
        }
        if (right > left && bottom > top) {
            if (right > 0 && bottom > 0) {
                // A negative source origin trims the region and moves the destination by the same
                // amount, so the visible pixels stay in place. For example, srcX -5, width 20, x
                // 10 becomes srcX 0, width 15, x 15.
                if (srcX < 0) {
                    width += srcX;
                    x -= srcX;
                    srcX = 0;
                }
                if (srcY < 0) {
                    height += srcY;
                    y -= srcY;
                    srcY = 0;
                }
                // Caps the region at the image edges so drawRegion never reads outside the image.
                if (srcX + width > image.getWidth()) {
                    width = image.getWidth() - srcX;
                }
                if (srcY + height > image.getHeight()) {
                    height = image.getHeight() - srcY;
                }
                if (transform == 3 && width != height) {
                    g.setClip(left + (width - height) / 2, top + (height - width) / 2, height, width);
                } else if (transform == 1 && width != height) {
                    g.setClip(left + (width - height) / 2, top + (height - width) / 2, height, width);
                } else {
                    g.setClip(left, top, right - left, bottom - top);
                }
                // Codes 0 to 5 become the Sprite transforms NONE, ROT270, ROT180, ROT90, MIRROR
                // and MIRROR_ROT180, and any other code draws nothing.
                switch (transform) {
                    case 0:
                        g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        g.setClip(0, 0, 240, 320);
                        // Rotated by 90 or 270 degrees, the region is height wide and width tall,
                        // so the offset keeps its centre. For example, a 40x20 region at (0,0) is
                        // drawn at (10,-10) as 20x40.
                        g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT270, x + (width - height) / 2, y + (height - width) / 2,
                                Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        g.setClip(0, 0, 240, 320);
                        g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT90, x + (width - height) / 2, y + (height - width) / 2,
                                Graphics.TOP | Graphics.LEFT);
                        break;
                    case 4:
                        g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 5:
                        g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
                // Restores the full-screen clip so later drawing is not cut to this region.
                g.setClip(0, 0, 240, 320);
                return;
            }
            return;
        }
    }

    /**
     * An out-of-range track falls back to 0. The same track that is still STARTED is not
     * restarted. The settings are stored even while sound is off, so a later startTrack can use
     * them.
     */
    public static void playTrack(int track, boolean loop, boolean mute) {
        if (track < 0 || track >= paths.length) {
            track = 0;
        }

        // Stores the settings only when the request differs from what is playing now or no Player
        // is started.
        if (track != currentTrack || null == currentPlayer || currentPlayer.getState() != Player.STARTED) {
            currentTrack = track;
            shouldLoop = loop;
            pendingMute = mute;

            if (!playing) {
                return;
            }

            startTrack();
        }
    }

    public static void startTrack() {
        // playTrack never stores a negative track, but currentTrack is public and can be set
        // directly.
        if (currentTrack < 0) {
            return;
        }

        try {
           // The previous Player is closed first, so only one MIDI Player is held at a time. Any
           // failure below is printed, and currentPlayer can be left null.
           closePlayer(currentPlayer);
           currentPlayer = null;
           InputStream stream = null;
           stream = "".getClass().getResourceAsStream(paths[currentTrack]);
           currentPlayer = Manager.createPlayer(stream, "audio/midi");
           currentPlayer.realize();
           if (shouldLoop) {
              // -1 makes the Player loop without end.
              currentPlayer.setLoopCount(-1);
           }

           // Controls are read after realize, and start follows prefetch, in the order the Player
           // states require.
           VolumeControl volumeControl = (VolumeControl)currentPlayer.getControl("VolumeControl");
           volumeControl.setLevel(currentVolume);
           currentPlayer.prefetch();
           currentPlayer.start();
           System.out.println("sound_play2");
        } catch (Exception e) {
           e.printStackTrace();
        }

    }

    //关闭midi播放器
    private static final void closePlayer(Player player) throws Exception {
       // Stop, deallocate and close release the Player's resources in turn; exceptions pass to the
       // callers, which catch them.
       if (player != null) {
          player.stop();
          player.deallocate();
          player.close();
       }
    }

    public static void updateFade() {
        // Acts only on the call that takes the counter from 1 to 0, so a counter of 3 fires on the
        // third call and 0 never fires. Each expiry runs just the first pending action, in this
        // order, and leaves the other flags set.
        if (fadeCounter > 0 && --fadeCounter <= 0) {
            if (pendingStop) {
                pendingStop = false;
               stopCurrent();
            } else if (fading) {
                fading = false;
                startTrack();
            } else if (pendingVolumeChange) {
                pendingVolumeChange = false;
                applyVolume();
            } else if (pendingSoundControl) {
                pendingSoundControl = false;
                restartOrStop();
            }
        }

    }

    private static void stopCurrent() {
        try {
            closePlayer(currentPlayer);
            currentPlayer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Pushes currentVolume onto the live Player; without one it does nothing.
     */
    private static void applyVolume() {
        if (currentPlayer != null) {
           VolumeControl volumeControl = null;
           volumeControl = (VolumeControl)currentPlayer.getControl("VolumeControl");
           volumeControl.setLevel(currentVolume);
        }
     }

    private static void restartOrStop() {
        try {
            // Playing and looping restarts the track, playing without looping changes nothing, and
            // not playing closes the Player.
            if (playing) {
                if (shouldLoop) {
                    startTrack();
                }
            } else {
                closePlayer(currentPlayer);
                currentPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void stopMusic() {
        // Clearing the flag stops a later updateFade from stopping the music again.
        pendingStop = false;
        stopCurrent();
    }

    public static void loadEffect(int effectId) {
        try {
			// Loads resource "/<id>.mp3" into slot id minus 10; for example, id 10 uses slot 0 and
			// id 18 uses slot 8. An effect_type outside 0 to 2 keeps the Player's own level, and
			// any failure leaves the slot as it was set before the error.
			InputStream cis = "".getClass().getResourceAsStream("/" + effectId + ".mp3");
			Effects[effectId - 10] = Manager.createPlayer(cis, "audio/mpeg");
			Effects[effectId - 10].realize();
			Effects[effectId - 10].prefetch();
			VolumeControl vc = (VolumeControl)Effects[effectId - 10].getControl("VolumeControl");
            if (vc != null) {
                switch(effect_type) {
                case 0:
                    vc.setLevel(30);
                    break;
                case 1:
                    vc.setLevel(65);
                    break;
                case 2:
                    vc.setLevel(100);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * An effect that is already STARTED is not restarted. An unloaded or out-of-range id
     * throws, and the exception is ignored.
     */
    public static void playEffect(int effectId) {
        if (playing) {
            try {
                if (Effects[effectId - 10].getState() != Player.STARTED) {
                    System.out.println("sdf");
                    // Plays the effect once per start.
                    Effects[effectId - 10].setLoopCount(1);
                    Effects[effectId - 10].start();
                    Thread.sleep(10L);
                }
            } catch (Exception e) {
            }
        }

    }
}
