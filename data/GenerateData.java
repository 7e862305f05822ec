// Writes the game's data into the folder named by the first argument, in the formats that the
// game's loaders read: images /res/img/NAME.res (loadImage), role files /res/NAME.bin (loadRoles),
// and MIDI tracks /res/mid/NAME.mid (createMusicPlayer). The art is blank placeholders: plain
// shapes in plain colours.
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class GenerateData {

    static File out;

    // The image table that every .bin carries: one plain colour each.
    static final String[] ROLE_IMAGES = {"c0.png", "c1.png", "c2.png", "c3.png", "c4.png", "c5.png", "c6.png", "c7.png"};
    static final Color[] ROLE_COLOURS = {new Color(200, 120, 40), Color.BLACK, new Color(220, 30, 30),
            new Color(40, 160, 60), new Color(130, 50, 170), new Color(240, 200, 20), new Color(40, 110, 230),
            new Color(230, 230, 230)};
    static final int BODY = 0, EYE = 1, RED = 2, GREEN = 3, PURPLE = 4, YELLOW = 5, BLUE = 6, WHITE = 7;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        images();
        roles();
        music();
    }

    // ---- images ----

    static void images() throws IOException {
        for (int i = 0; i < ROLE_IMAGES.length; i++) {
            image(ROLE_IMAGES[i].substring(0, 2), 48, 48, ROLE_COLOURS[i]);
        }
        image("waplogo", 100, 40, new Color(30, 60, 160));
        image("gamelogo", 176, 208, new Color(160, 40, 20));
        image("menuback", 64, 32, new Color(250, 225, 160), new Color(240, 205, 130), 0, 0, 32, 16, 32, 16, 32, 16);
        image("menuselect", 24, 21, new Color(240, 200, 20), new Color(200, 40, 20), 4, 4, 16, 13);
        image("cpname", 82, 9, new Color(90, 90, 90));
        image("gamename", 120, 40, new Color(200, 60, 20), new Color(240, 200, 20), 4, 4, 112, 32);
        image("helpback", 119, 93, new Color(255, 245, 215), new Color(150, 100, 40), 0, 0, 119, 3, 0, 0, 3, 93,
                116, 0, 3, 93, 0, 90, 119, 3);
        image("48", 70, 70, Color.WHITE, new Color(240, 200, 20), 14, 16, 14, 19, new Color(250, 230, 60), 0, 0, 16, 16,
                new Color(220, 30, 30), 40, 30, 12, 16, new Color(40, 110, 230), 28, 30, 12, 16, new Color(130, 50, 170),
                47, 47, 20, 22, new Color(250, 150, 170), 53, 30, 15, 15);
        image("triangle", 15, 20, new Color(200, 40, 20), Color.WHITE, 0, 9, 15, 2);
        image("talkkuang", 176, 56, new Color(255, 245, 215), new Color(150, 100, 40), 0, 0, 176, 3, 0, 53, 176, 3);
        image("head123", 104, 41, new Color(200, 120, 40), new Color(250, 150, 170), 35, 0, 38, 41,
                new Color(240, 220, 180), 73, 0, 31, 41);
        image("head4", 31, 31, new Color(40, 160, 60));
        image("head5", 50, 44, new Color(130, 50, 170));
        image("head6", 51, 53, new Color(230, 230, 230));
        image("head8", 40, 44, new Color(40, 110, 230));
        for (int i = 0; i <= 5; i++) {
            image("stage" + i, 100, 24, new Color(40 * i, 60, 160), Color.WHITE, 4, 4, 10 + 15 * i, 16);
        }
        image("blood", 86, 20, new Color(60, 60, 60), new Color(220, 30, 30), 7, 5, 50, 5,
                new Color(40, 110, 230), 7, 13, 25, 5);
        image("bossblood", 162, 13, new Color(60, 60, 60), new Color(220, 30, 30), 13, 4, 151, 5);
        image("bossname", 38, 52, new Color(40, 160, 60), new Color(130, 50, 170), 0, 13, 38, 13,
                new Color(200, 120, 40), 0, 26, 38, 13, new Color(40, 110, 230), 0, 39, 38, 13);
        digits("numexp", 7, 10);
        digits("numlevel", 9, 11);
        image("pauseback", 32, 32, new Color(60, 40, 20), new Color(80, 55, 30), 0, 0, 16, 16, 16, 16, 16, 16);
        image("start", 92, 83, new Color(120, 170, 230), new Color(40, 160, 60), 0, 60, 92, 23);
    }

    /**
     * An image of one colour, with rectangles over it: each group is either a colour followed by
     * x, y, width, height, or just x, y, width, height in the last colour given.
     */
    static void image(String name, int width, int height, Color background, Object... rects) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        for (int i = 0; i < rects.length; ) {
            if (rects[i] instanceof Color) {
                g.setColor((Color) rects[i++]);
            }
            g.fillRect((Integer) rects[i], (Integer) rects[i + 1], (Integer) rects[i + 2], (Integer) rects[i + 3]);
            i += 4;
        }
        writeRes(name, img);
    }

    /** Digit cells side by side, each digit drawn as seven-segment bars; cell 10 is a bar. */
    static void digits(String name, int cell, int count) throws IOException {
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F, 0x40};
        BufferedImage img = new BufferedImage(cell * count, cell, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, cell * count, cell);
        g.setColor(Color.BLACK);
        int w = cell - 2, h = (cell - 1) / 2, x0, y0 = 0;
        for (int d = 0; d < count; d++) {
            x0 = d * cell;
            int s = segments[d];
            if ((s & 1) != 0) g.fillRect(x0, y0, w, 1);
            if ((s & 2) != 0) g.fillRect(x0 + w - 1, y0, 1, h + 1);
            if ((s & 4) != 0) g.fillRect(x0 + w - 1, y0 + h, 1, h + 1);
            if ((s & 8) != 0) g.fillRect(x0, y0 + 2 * h, w, 1);
            if ((s & 16) != 0) g.fillRect(x0, y0 + h, 1, h + 1);
            if ((s & 32) != 0) g.fillRect(x0, y0, 1, h + 1);
            if ((s & 64) != 0) g.fillRect(x0, y0 + h, w, 1);
        }
        writeRes(name, img);
    }

    /**
     * The .res form that loadImage reads: an int length, then the PNG without its first 16 bytes
     * and its 12-byte IEND chunk, with one filler byte after the first length / 2 + 1 bytes.
     */
    static void writeRes(String name, BufferedImage img) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        byte[] all = png.toByteArray();
        byte[] data = Arrays.copyOfRange(all, 16, all.length - 12);
        int half = data.length / 2;
        DataOutputStream o = open("res/img/" + name + ".res");
        o.writeInt(data.length);
        o.write(data, 0, half + 1);
        o.writeByte(0);
        o.write(data, half + 1, data.length - half - 1);
        o.close();
    }

    // ---- roles ----

    static void roles() throws IOException {
        // The player: a 16x32 figure whose feet are at its anchor. Every action it plays as itself
        // keeps the same body box, so the ground holds it in each; 20, 21 and 23 are effects.
        int[] body = {-6, -30, 12, 30};
        DataOutputStream o = roleFile("wukong", 1);
        startRole(o, 0, 0, 0, 0, 100, 0, 24);
        for (int a = 0; a < 24; a++) {
            if (a == 20) {
                // Offering: a blaze over a 50x20 area above its point.
                action(o, 6, new int[]{RED, -25, -20, 50, 20}, null, null);
            } else if (a == 21) {
                action(o, 2, new int[]{BLUE, -3, -3, 6, 6}, null, null);
            } else if (a == 23) {
                action(o, 4, new int[]{YELLOW, -4, -4, 8, 8}, null, null);
            } else {
                int[] attack = null;
                if (a >= 7 && a <= 11 || a == 13) {
                    attack = new int[]{6, -28, a == 13 ? 60 : 22, 24};
                } else if (a == 15) {
                    attack = new int[]{-30, -20, 60, 20};
                }
                int colour = a == 14 || a == 15 ? WHITE : a >= 16 && a <= 19 ? RED : BODY;
                int frames = a <= 6 ? 4 : a == 13 ? 12 : 6;
                action(o, frames, new int[]{colour, -8, -32, 16, 32, EYE, 3, -28, 3, 3}, body, attack);
            }
        }
        o.close();

        // Items: one template whose actions are the idle and pickup animations of each kind.
        o = roleFile("goods", 1);
        startRole(o, 0, 0, 0, 0, 0, 0, 10);
        int[] itemBody = {-6, -12, 12, 12};
        int[] idleColour = {YELLOW, YELLOW, RED, BLUE, PURPLE, GREEN, RED, BLUE, BLUE, WHITE};
        for (int a = 0; a < 10; a++) {
            boolean pickup = a == 1 || a == 3 || a == 6 || a == 8;
            action(o, pickup ? 6 : 4, new int[]{idleColour[a], -6, -12, 12, 12}, itemBody, null);
        }
        o.close();

        o = roleFile("loading", 1);
        startRole(o, 0, 0, 0, 0, 0, 0, 1);
        o.writeByte(4);
        for (int f = 0; f < 4; f++) {
            frame(o, new int[]{f == 0 ? YELLOW : WHITE, -20, -4, 8, 8, f == 1 ? YELLOW : WHITE, -8, -4, 8, 8,
                    f == 2 ? YELLOW : WHITE, 4, -4, 8, 8, f == 3 ? YELLOW : WHITE, 16, -4, 8, 8}, null, null);
        }
        o.close();

        // The shifu: 0 talks, 1 appears and 2 leaves (both played once).
        o = roleFile("shifu", 1);
        startRole(o, 0, 0, 0, 0, 0, 0, 3);
        for (int a = 0; a < 3; a++) {
            action(o, a == 0 ? 2 : 8, new int[]{WHITE, -8, -34, 16, 34, EYE, -6, -30, 3, 3}, body, null);
        }
        o.close();
    }

    static DataOutputStream roleFile(String name, int roleCount) throws IOException {
        DataOutputStream o = open("res/" + name + ".bin");
        o.writeByte(ROLE_IMAGES.length);
        for (String image : ROLE_IMAGES) {
            o.writeUTF(image);
        }
        o.writeInt(roleCount);
        return o;
    }

    /** A role's fields in loadRole's order; its actions follow. */
    static void startRole(DataOutputStream o, int type, int power, int range, int speed, int hp, int defense,
            int actionCount) throws IOException {
        o.writeByte(0);
        o.writeUTF("");
        o.writeByte(type);
        o.writeByte(0);
        o.writeInt(power);
        o.writeInt(range);
        o.writeInt(speed);
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(hp);
        o.writeInt(defense);
        o.writeByte(actionCount);
        o.writeByte(0);
    }

    /** An action of frames that differ only by a one-pixel bob; attack boxes from the second frame. */
    static void action(DataOutputStream o, int frames, int[] parts, int[] body, int[] attack) throws IOException {
        o.writeByte(frames);
        for (int f = 0; f < frames; f++) {
            int[] moved = parts.clone();
            for (int p = 0; p < moved.length; p += 5) {
                moved[p + 2] -= f % 2;
            }
            frame(o, moved, body, f == 0 ? null : attack);
        }
    }

    /** A frame in loadFrame's order; parts are {image, x, y, width, height} from the anchor. */
    static void frame(DataOutputStream o, int[] parts, int[] body, int[] attack) throws IOException {
        o.writeByte(parts.length / 5);
        o.writeInt(0);
        o.writeInt(0);
        for (int p = 0; p < parts.length; p += 5) {
            o.writeByte(parts[p]);
            o.writeInt(0);
            o.writeInt(parts[p + 1]);
            o.writeInt(parts[p + 2]);
            o.writeInt(parts[p + 3]);
            o.writeInt(parts[p + 4]);
            o.writeInt(0);
        }
        o.writeByte(0);
        box(o, body);
        box(o, attack);
    }

    static void box(DataOutputStream o, int[] box) throws IOException {
        o.writeByte(box == null ? 0 : 1);
        if (box != null) {
            for (int v : box) {
                o.writeInt(v);
            }
        }
    }

    // ---- music ----

    static void music() throws IOException {
        String[] tracks = {"menu", "miao", "gameover", "road", "hole", "di", "air", "pass"};
        for (int t = 0; t < tracks.length; t++) {
            ByteArrayOutputStream events = new ByteArrayOutputStream();
            events.write(new byte[]{0, (byte) 0xC0, (byte) (t * 8)});
            for (int n = 0; n < 8; n++) {
                int note = 60 + t + (n * 5) % 12;
                events.write(new byte[]{0, (byte) 0x90, (byte) note, 80, 0x60, (byte) 0x80, (byte) note, 0});
            }
            events.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
            DataOutputStream o = open("res/mid/" + tracks[t] + ".mid");
            o.writeBytes("MThd");
            o.writeInt(6);
            o.writeShort(0);
            o.writeShort(1);
            o.writeShort(96);
            o.writeBytes("MTrk");
            o.writeInt(events.size());
            events.writeTo(o);
            o.close();
        }
    }

    static DataOutputStream open(String path) throws IOException {
        File file = new File(out, path);
        file.getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(file));
    }
}
