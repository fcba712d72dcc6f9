import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Build-time generator of the MIDlet's binary data files, run by Maven before packaging:
 * java src/gen/GenerateResources.java SPEC_DIR OUT_DIR
 *
 * From resources.txt it writes the placeholder pictures and sounds, the image records of
 * /resimg.png, the sprite sets of /resUI.bin and the header of /res.png; texts.txt holds the
 * texts that /res.png carries. The layouts are the ones GameCanvas reads (shared/RESOURCES.md).
 */
public class GenerateResources {
    static File out;

    public static void main(String[] args) throws IOException {
        File spec = new File(args[0]);
        out = new File(args[1]);
        List<byte[]> images = new ArrayList<>();
        List<int[]> imageSizes = new ArrayList<>();
        List<int[]> shapes = new ArrayList<>();
        List<Set<Integer>> setImages = new ArrayList<>();
        List<List<Integer>> setShapes = new ArrayList<>();
        for (String line : Files.readAllLines(new File(spec, "resources.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) {
                continue;
            }
            switch (w[0]) {
            case "png":
                write(w[1], png(w, 2));
                break;
            case "midi":
                write(w[1], silentMidi());
                break;
            case "mp3":
                write(w[1], silentMp3());
                break;
            case "image": {
                int index = Integer.parseInt(w[1]);
                while (images.size() <= index) {
                    images.add(new byte[0]);
                    imageSizes.add(new int[2]);
                }
                images.set(index, png(w, 2));
                imageSizes.set(index, new int[] { Integer.parseInt(w[2]), Integer.parseInt(w[3]) });
                break;
            }
            case "set":
                if (Integer.parseInt(w[1]) != setShapes.size()) {
                    throw new IOException("sets must be listed in order: " + line);
                }
                setImages.add(new LinkedHashSet<>());
                setShapes.add(new ArrayList<>());
                break;
            case "load":
                last(setImages).add(Integer.parseInt(w[1]));
                break;
            default: {
                // One frame of the current set: parts "image dx dy" separated by ';'.
                String[] parts = line.split(";");
                int[] shape = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    String[] p = parts[i].trim().split("\\s+");
                    int image = Integer.parseInt(p[0]);
                    last(setImages).add(image);
                    shape[i] = image << 20 | (Integer.parseInt(p[1]) + 512) << 10 | (Integer.parseInt(p[2]) + 512);
                }
                last(setShapes).add(shapes.size());
                shapes.add(shape);
            }
            }
        }

        // /resimg.png: a short length and the PNG bytes for each image, in index order.
        ByteArrayOutputStream imageFile = new ByteArrayOutputStream();
        DataOutputStream imageData = new DataOutputStream(imageFile);
        int[] imageOffsets = new int[images.size()];
        for (int i = 0; i < images.size(); i++) {
            imageOffsets[i] = imageData.size();
            if (images.get(i).length > 0) {
                imageData.writeShort(images.get(i).length);
                imageData.write(images.get(i));
            }
        }
        write("/resimg.png", imageFile.toByteArray());

        // /resUI.bin: for each set, the images it uses and its frames' shapes, both with counts.
        ByteArrayOutputStream setFile = new ByteArrayOutputStream();
        DataOutputStream setData = new DataOutputStream(setFile);
        int[] setOffsets = new int[setShapes.size()];
        for (int i = 0; i < setOffsets.length; i++) {
            setOffsets[i] = setData.size();
            for (short[] values : new short[][] { toShorts(setImages.get(i)), toShorts(setShapes.get(i)) }) {
                setData.writeShort(values.length);
                for (short value : values) {
                    setData.writeShort(value);
                }
            }
        }
        write("/resUI.bin", setFile.toByteArray());

        // /res.png: six tables, the texts, an empty global script, values and nested sprites,
        // then one frame per image (the whole image, untransformed) and the shapes.
        ByteArrayOutputStream headerFile = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(headerFile);
        header.writeInt(6 << 24);
        int[][] tables = { {}, {}, {}, imageOffsets, setOffsets, {} };
        for (int[] table : tables) {
            writeInts(header, table);
        }
        header.writeUTF("");
        String texts = new String(Files.readAllBytes(new File(spec, "texts.txt").toPath()), StandardCharsets.UTF_8);
        String[] entries = texts.replace("\r", "").split("\n---\n");
        header.writeShort(entries.length);
        for (String entry : entries) {
            header.writeUTF(entry.trim());
        }
        header.writeShort(0);
        header.writeShort(0);
        header.writeShort(0);
        header.writeShort(images.size());
        for (int i = 0; i < images.size(); i++) {
            header.writeInt(i << 24 | 2048 << 12 | 2048);
            header.writeInt(imageSizes.get(i)[0] << 12 | imageSizes.get(i)[1]);
        }
        header.writeShort(shapes.size());
        for (int[] shape : shapes) {
            writeInts(header, shape);
        }
        header.writeByte(0);
        write("/res.png", headerFile.toByteArray());
    }

    static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    static short[] toShorts(Iterable<Integer> values) {
        List<Integer> list = new ArrayList<>();
        values.forEach(list::add);
        short[] result = new short[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i).shortValue();
        }
        return result;
    }

    static void writeInts(DataOutputStream data, int[] values) throws IOException {
        data.writeShort(values.length);
        for (int value : values) {
            data.writeInt(value);
        }
    }

    /** A plain PNG of one colour: words[at] width, words[at+1] height, words[at+2] RRGGBB. */
    static byte[] png(String[] words, int at) throws IOException {
        BufferedImage image = new BufferedImage(Integer.parseInt(words[at]), Integer.parseInt(words[at + 1]),
                BufferedImage.TYPE_INT_RGB);
        int colour = Integer.parseInt(words[at + 2], 16);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A format-0 MIDI file whose one track holds no notes and ends after a quarter note. */
    static byte[] silentMidi() {
        return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0 };
    }

    /** Ten MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono) with empty side info: silence. */
    static byte[] silentMp3() {
        int frameLength = 144 * 128000 / 44100;
        byte[] data = new byte[frameLength * 10];
        for (int i = 0; i < data.length; i += frameLength) {
            data[i] = (byte) 0xFF;
            data[i + 1] = (byte) 0xFB;
            data[i + 2] = (byte) 0x90;
            data[i + 3] = (byte) 0xC4;
        }
        return data;
    }

    static void write(String path, byte[] data) throws IOException {
        File file = new File(out, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(data);
        }
    }
}
