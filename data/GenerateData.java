// Writes the game's data into the folder named by the first argument, in the formats that the
// game's loaders read: images /res/img/NAME.res (loadImage), role files /res/NAME.bin (loadRoles),
// maps /res/NAME.map (loadMap), talks /res/talk/N.bin (loadTalk) and MIDI tracks
// /res/mid/NAME.mid (createMusicPlayer). The art is blank placeholders: plain shapes in plain
// colours.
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

    /**
     * Root folder of all output, taken from the first argument. open() resolves every relative
     * path against it, so main must set it before any writer runs.
     */
    static File out;

    // The image table that every .bin carries: one plain colour each.
    static final String[] ROLE_IMAGES = {"c0.png", "c1.png", "c2.png", "c3.png", "c4.png", "c5.png", "c6.png", "c7.png"};
    /**
     * Parallel to ROLE_IMAGES: entry i colours the image named by the first two characters of
     * ROLE_IMAGES[i], so index 3 gives c3.res in green.
     */
    static final Color[] ROLE_COLOURS = {new Color(200, 120, 40), Color.BLACK, new Color(220, 30, 30),
            new Color(40, 160, 60), new Color(130, 50, 170), new Color(240, 200, 20), new Color(40, 110, 230),
            new Color(230, 230, 230)};
    /**
     * Indexes into both tables. The first value of each frame part is one of these and is written
     * as that part's image byte.
     */
    static final int BODY = 0, EYE = 1, RED = 2, GREEN = 3, PURPLE = 4, YELLOW = 5, BLUE = 6, WHITE = 7;

    /**
     * No writer reads another's output, so this order only decides the order in which files are
     * created. A missing first argument fails at args[0] before anything is written.
     */
    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        images();
        roles();
        monsters();
        maps();
        talks();
        music();
    }

    // ---- images ----

    static void images() throws IOException {
        // Writes c0 to c7, each a 48x48 square of its colour. The role files keep the .png names
        // from the table.
        for (int i = 0; i < ROLE_IMAGES.length; i++) {
            image(ROLE_IMAGES[i].substring(0, 2), 48, 48, ROLE_COLOURS[i]);
        }
        image("waplogo", 100, 40, new Color(30, 60, 160));
        image("gamelogo", 176, 208, new Color(160, 40, 20));
        // The colour starts a group, and both rectangles after it take that colour. Cells (0,0)
        // and (32,16), each 32x16, over the base colour give a two-by-two checker.
        image("menuback", 64, 32, new Color(250, 225, 160), new Color(240, 205, 130), 0, 0, 32, 16, 32, 16, 32, 16);
        image("menuselect", 24, 21, new Color(240, 200, 20), new Color(200, 40, 20), 4, 4, 16, 13);
        image("cpname", 82, 9, new Color(90, 90, 90));
        image("gamename", 120, 40, new Color(200, 60, 20), new Color(240, 200, 20), 4, 4, 112, 32);
        // Four 3-pixel strips along the top, left, right and bottom edges. The right strip starts
        // at x 116 = 119 - 3 and the bottom strip at y 90 = 93 - 3.
        image("helpback", 119, 93, new Color(255, 245, 215), new Color(150, 100, 40), 0, 0, 119, 3, 0, 0, 3, 93,
                116, 0, 3, 93, 0, 90, 119, 3);
        // Six colour groups of one rectangle each. Each colour must come before its four numbers,
        // because image() reads a Color only at the start of a group.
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
        // Writes stage0 to stage5. The base's red part is 40 * i and the white bar is 10 + 15 * i
        // wide, so stage0 has a 10-pixel bar and stage5 one of 85 pixels.
        for (int i = 0; i <= 5; i++) {
            image("stage" + i, 100, 24, new Color(40 * i, 60, 160), Color.WHITE, 4, 4, 10 + 15 * i, 16);
        }
        // Two bars on a dark base: a 50-wide red one at y 5 and a 25-wide blue one at y 13.
        image("blood", 86, 20, new Color(60, 60, 60), new Color(220, 30, 30), 7, 5, 50, 5,
                new Color(40, 110, 230), 7, 13, 25, 5);
        image("bossblood", 162, 13, new Color(60, 60, 60), new Color(220, 30, 30), 13, 4, 151, 5);
        image("bossname", 38, 52, new Color(40, 160, 60), new Color(130, 50, 170), 0, 13, 38, 13,
                new Color(200, 120, 40), 0, 26, 38, 13, new Color(40, 110, 230), 0, 39, 38, 13);
        // numexp has cells 0 to 9 in a 70x7 strip. numlevel has eleven 9-pixel cells (99x9), and
        // the last of them is the bar cell.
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
        // TYPE_INT_RGB has no alpha channel, so every pixel of the written PNG is opaque.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        // The index moves inside the body: one step past a Color, then four past the rectangle.
        // Each group must therefore be an optional Color and exactly four Integers, or a cast or
        // the read at i + 3 throws.
        for (int i = 0; i < rects.length; ) {
            if (rects[i] instanceof Color) {
                g.setColor((Color) rects[i++]);
            }
            // The varargs ints arrive boxed as Integer, and the casts unbox them. The Graphics2D
            // colour stays set, so a group without a Color reuses the last one.
            g.fillRect((Integer) rects[i], (Integer) rects[i + 1], (Integer) rects[i + 2], (Integer) rects[i + 3]);
            i += 4;
        }
        writeRes(name, img);
    }

    /** Digit cells side by side, each digit drawn as seven-segment bars; cell 10 is a bar. */
    static void digits(String name, int cell, int count) throws IOException {
        // Indexed by cell number, so count may be at most 11.
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F, 0x40};
        BufferedImage img = new BufferedImage(cell * count, cell, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, cell * count, cell);
        g.setColor(Color.BLACK);
        // w is the bar length and h the half height. For a 7-pixel cell w = 5 and h = 3, so the
        // bars sit at y 0, 3 and 6 and the right bars at x 4, leaving two blank columns before the
        // next cell.
        int w = cell - 2, h = (cell - 1) / 2, x0, y0 = 0;
        for (int d = 0; d < count; d++) {
            x0 = d * cell;
            int s = segments[d];
            // Bits 1, 2, 4, 8, 16, 32 and 64 draw the top, upper right, lower right, bottom, lower
            // left, upper left and middle bars. Verticals are h + 1 tall, so the upper and lower
            // ones meet on the middle row.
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
        // The whole PNG is encoded in memory first, because its length prefix must be written
        // before any of its data.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        byte[] all = png.toByteArray();
        // Drops the 8-byte PNG signature plus the IHDR chunk's length and type fields, which
        // together make the first 16 bytes of any PNG.
        byte[] data = Arrays.copyOfRange(all, 16, all.length - 12);
        // For 101 data bytes half is 50, so the file gets 51 bytes, the zero filler, then the
        // remaining 50. The prefix says 101, so it does not count the filler.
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
        // One role with hp 100 and 24 actions. The loop below must write exactly 24, the count
        // that startRole promises.
        DataOutputStream o = roleFile("wukong", 1);
        startRole(o, 0, 0, 0, 0, 100, 0, 24);
        for (int a = 0; a < 24; a++) {
            // Effects carry neither a body box nor an attack box, so frame() writes a 0 presence
            // byte for each.
            if (a == 20) {
                // Offering: a blaze over a 50x20 area above its point.
                action(o, 6, new int[]{RED, -25, -20, 50, 20}, null, null);
            } else if (a == 21) {
                action(o, 2, new int[]{BLUE, -3, -3, 6, 6}, null, null);
            } else if (a == 23) {
                action(o, 4, new int[]{YELLOW, -4, -4, 8, 8}, null, null);
            } else {
                int[] attack = null;
                // Actions 7 to 11 hit a 22x24 box running from x 6 to 28 on the anchor's
                // positive-x side, and action 13 a 60-wide one. Action 15 hits a 60x20 box centred
                // on the anchor.
                if (a >= 7 && a <= 11 || a == 13) {
                    attack = new int[]{6, -28, a == 13 ? 60 : 22, 24};
                } else if (a == 15) {
                    attack = new int[]{-30, -20, 60, 20};
                }
                int colour = a == 14 || a == 15 ? WHITE : a >= 16 && a <= 19 ? RED : BODY;
                int frames = a <= 6 ? 4 : a == 13 ? 12 : 6;
                // The drawn figure is 16x32 with its bottom edge on the anchor and a 3x3 eye at
                // (3, -28). The 12x30 body box sits 2 pixels inside its sides and top.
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
            // Actions 1, 3, 6 and 8 get 6 frames and the rest get 4. Each is a 12x12 square whose
            // body box matches it exactly.
            boolean pickup = a == 1 || a == 3 || a == 6 || a == 8;
            action(o, pickup ? 6 : 4, new int[]{idleColour[a], -6, -12, 12, 12}, itemBody, null);
        }
        o.close();

        o = roleFile("loading", 1);
        startRole(o, 0, 0, 0, 0, 0, 0, 1);
        // This single action is written by hand rather than through action(). The 4 is its frame
        // count, and its frames have no bob and no boxes.
        o.writeByte(4);
        // Four 8x8 squares at x -20, -8, 4 and 16. Frame f paints square f yellow and the others
        // white, so the yellow square steps right across the row.
        for (int f = 0; f < 4; f++) {
            frame(o, new int[]{f == 0 ? YELLOW : WHITE, -20, -4, 8, 8, f == 1 ? YELLOW : WHITE, -8, -4, 8, 8,
                    f == 2 ? YELLOW : WHITE, 4, -4, 8, 8, f == 3 ? YELLOW : WHITE, 16, -4, 8, 8}, null, null);
        }
        o.close();

        // The shifu: 0 talks, 1 appears and 2 leaves (both played once).
        o = roleFile("shifu", 1);
        startRole(o, 0, 0, 0, 0, 0, 0, 3);
        for (int a = 0; a < 3; a++) {
            // Action 0 has 2 frames and actions 1 and 2 have 8. The 16x34 figure stands on the
            // anchor and reuses the player's body box.
            action(o, a == 0 ? 2 : 8, new int[]{WHITE, -8, -34, 16, 34, EYE, -6, -30, 3, 3}, body, null);
        }
        o.close();
    }

    /**
     * Header shared by every .bin: the image count byte, each image name in writeUTF form, then
     * the role count. The caller must follow it with exactly roleCount roles, each a startRole and
     * its actions, and then close the stream.
     */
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
        // The zero bytes and ints fill fields this generator does not set. Nothing in the stream
        // marks where a field ends, so one field too many or too few shifts everything after it.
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
        // Written as one byte, so it must match the number of actions that follow, whether written
        // by action() or by hand.
        o.writeByte(actionCount);
        o.writeByte(0);
    }

    /** An action of frames that differ only by a one-pixel bob; attack boxes from the second frame. */
    static void action(DataOutputStream o, int frames, int[] parts, int[] body, int[] attack) throws IOException {
        o.writeByte(frames);
        for (int f = 0; f < frames; f++) {
            // Cloned so that a shared parts array keeps its original y values, such as a
            // template's figure used by three actions.
            int[] moved = parts.clone();
            for (int p = 0; p < moved.length; p += 5) {
                // Odd frames move every part up 1 pixel. With y -32, frames 0 and 2 draw at -32
                // and frames 1 and 3 at -33.
                moved[p + 2] -= f % 2;
            }
            // The first frame gets no attack box, so an action's attack box appears only from its
            // second frame on.
            frame(o, moved, body, f == 0 ? null : attack);
        }
    }

    /** A frame in loadFrame's order; parts are {image, x, y, width, height} from the anchor. */
    static void frame(DataOutputStream o, int[] parts, int[] body, int[] attack) throws IOException {
        // The part count is one byte, so parts.length must be a multiple of 5. Each part has zeros
        // written around its x, y, width and height.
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
        // After a zero byte come the two boxes, body first and attack second, each in box()'s
        // present-or-absent form.
        o.writeByte(0);
        box(o, body);
        box(o, attack);
    }

    static void box(DataOutputStream o, int[] box) throws IOException {
        // A 1 followed by the box's ints (four in every call here), or a single 0 when the box is
        // null.
        o.writeByte(box == null ? 0 : 1);
        if (box != null) {
            for (int v : box) {
                o.writeInt(v);
            }
        }
    }

    // ---- monsters and bosses ----

    /** Template files: each row is {type, range, speed, hp, colour}. */
    static void monsters() throws IOException {
        // g0 has three type-0 rows of 100 hp that differ only in colour.
        templates("g0", new int[][]{{0, 0, 0, 100, WHITE}, {0, 0, 0, 100, PURPLE}, {0, 0, 0, 100, BLUE}});
        // Type 12 rows have hp 30000, no range and no speed. templates() gives them a 16x40 figure
        // with a yellow eye.
        templates("g1", new int[][]{{2, 40, 1, 40, GREEN}, {12, 0, 0, 30000, EYE}, {5, 40, 1, 40, RED},
                {10, 0, 0, 60, WHITE}, {9, 80, 1, 20, PURPLE}});
        templates("g2", new int[][]{{7, 50, 2, 40, GREEN}, {12, 0, 0, 30000, EYE}, {17, 90, 1, 40, RED},
                {11, 0, 0, 60, WHITE}, {19, 80, 1, 20, PURPLE}});
        templates("g3", new int[][]{{8, 40, 1, 40, GREEN}, {23, 60, 1, 40, RED}, {6, 40, 1, 40, BLUE},
                {18, 50, 0, 40, WHITE}, {22, 40, 1, 40, PURPLE}});
        templates("g4", new int[][]{{24, 90, 1, 40, RED}, {25, 40, 1, 40, GREEN}, {27, 40, 1, 40, BLUE},
                {28, 40, 1, 40, WHITE}, {13, 40, 1, 40, PURPLE}, {33, 40, 1, 40, YELLOW}});
        // Bosses: level 1's is of type 4, levels 2, 3 and 4 have types 14, 15 and 16.
        templates("b1", new int[][]{{4, 40, 1, 200, GREEN}});
        templates("b2", new int[][]{{14, 40, 1, 450, PURPLE}});
        templates("b3", new int[][]{{15, 40, 1, 450, BLUE}});
        templates("b4", new int[][]{{16, 40, 1, 450, WHITE}});
    }

    static void templates(String name, int[][] rows) throws IOException {
        DataOutputStream o = roleFile(name, rows.length);
        for (int[] r : rows) {
            int type = r[0];
            // A boss file is recognised only by its name starting with b, which b1 to b4 do and g0
            // to g4 do not.
            boolean boss = name.startsWith("b");
            boolean flying = type == 9 || type == 19;
            // Bosses are 32x48, types 9 and 19 are 14x14, type 12 is 16x40 and all other types are
            // 20x24.
            int w = boss ? 32 : flying ? 14 : type == 12 ? 16 : 20;
            int h = boss ? 48 : flying ? 14 : type == 12 ? 40 : 24;
            // The body box is centred on the anchor with its bottom edge on it. For 20x24 it is
            // {-10, -24, 20, 24}.
            int[] body = {-w / 2, -h, w, h};
            // The attack box reaches 24 pixels past the body's negative-x edge, overlaps the body
            // by 2 and is trimmed 2 pixels at top and bottom. For 20x24 it is {-34, -22, 26, 20}.
            int[] attack = {-w / 2 - 24, -h + 2, 26, h - 4};
            // These types get an idle action whose attack box equals the body box from its second
            // frame on.
            boolean contact = type == 5 || type == 13 || type == 9 || type == 19 || type == 15 || type == 18 || type == 22;
            // The eye sits 1 pixel in from the left edge and 3 down from the top. Type 12 gets a
            // yellow eye and every other type the black EYE image.
            int[] figure = {r[4], -w / 2, -h, w, h, type == 12 ? YELLOW : EYE, -w / 2 + 1, -h + 3, 3, 3};
            // Every template has power 10, defense 0 and 4 actions. Range, speed and hp come from
            // the row.
            startRole(o, type, 10, r[1], r[2], r[3], 0, 4);
            // 0 idle, 1 and 2 attacks (or the death of types whose death action is 1 or 2), 3 the
            // death of types 5 and 7, or the projectile and bullets of types 17, 23 and 24.
            action(o, 4, figure, body, contact ? body : null);
            action(o, 8, figure, body, attack);
            action(o, 8, figure, body, attack);
            // Types 17, 23 and 24 get a 2-frame 8x8 red square with no boxes as action 3, instead
            // of another copy of the figure.
            if (type == 17 || type == 23 || type == 24) {
                action(o, 2, new int[]{RED, -4, -4, 8, 8}, null, null);
            } else {
                action(o, 8, figure, body, null);
            }
        }
        o.close();
    }

    // ---- maps ----

    // Tiles, numbered as the layers hold them: 1 ground, 2 floor, 3 moving platform, 4 grass, 5 hill, 6 sky.
    static final int GROUND = 1, GRASS = 4;

    /**
     * A map drawn in characters: '#' solid ground, 'X' solid ground without the ground marker (a
     * monster's patrol turns there, and a wall there stops a step), '=' a floor that only holds
     * from above, '~' a moving platform, '"' grass in front of the roles, 'H' hills and ':' sky (backdrops),
     * 'a' to 'f' monsters of template 1 to 6 (the boss on boss stages). Ground and floor cells carry
     * the ground marker that monsters and drops stand on.
     */
    static class MapBuilder {
        /**
         * Indexed [row][column]. The row count is cells.length and the column count is the length
         * of row 0.
         */
        final char[][] cells;
        int dropCount, portalCount;
        /**
         * Portals and drops are buffered because write() must put their counts before them, and
         * the counts are known only once every call has been made.
         */
        final ByteArrayOutputStream portalBytes = new ByteArrayOutputStream();
        final DataOutputStream portals = new DataOutputStream(portalBytes);
        final ByteArrayOutputStream dropBytes = new ByteArrayOutputStream();
        final DataOutputStream dropOut = new DataOutputStream(dropBytes);

        /**
         * In the shown calls fill is '.', which matches no character write() knows and so becomes
         * an empty cell, or ':' for a sky backdrop.
         */
        MapBuilder(int columns, int rows, char fill) {
            cells = new char[rows][columns];
            for (char[] row : cells) {
                Arrays.fill(row, fill);
            }
        }

        /** Solid ground from the row down, between the columns (inclusive). */
        MapBuilder ground(int row, int from, int to) {
            // Fills from the given row to the last one, so in a 20-row map ground(17, 0, 19) makes
            // rows 17 to 19 solid over columns 0 to 19. Later put() calls overwrite these cells.
            for (int r = row; r < cells.length; r++) {
                Arrays.fill(cells[r], from, to + 1, '#');
            }
            return this;
        }

        /**
         * Overwrites cells left to right from col. Text that runs past the last column throws.
         */
        MapBuilder put(int row, int col, String text) {
            for (int i = 0; i < text.length(); i++) {
                cells[row][col + i] = text.charAt(i);
            }
            return this;
        }

        /** What the monster spawned in this cell drops: pairs of item kind and weight. */
        MapBuilder drop(int row, int col, int... kindsAndWeights) throws IOException {
            // Each record is the pair count, row and column, then the raw pairs. drop(16, 12, 0,
            // 50, 2, 50) writes 2, 16, 12, 0, 50, 2, 50, and the row and column are those of the
            // monster's cell.
            dropOut.writeInt(kindsAndWeights.length / 2);
            dropOut.writeInt(row);
            dropOut.writeInt(col);
            for (int v : kindsAndWeights) {
                dropOut.writeInt(v);
            }
            dropCount++;
            return this;
        }

        MapBuilder portal(int row, int col, String name, int targetRow, int targetCol, String background, int level,
                int stage, String roles) throws IOException {
            // Nine strings in a fixed order, with the numbers as decimal text. The background may
            // be the text "null", as level 2's portal uses.
            for (String v : new String[]{name, "" + row, "" + col, "" + targetRow, "" + targetCol, background,
                    "" + level, "" + stage, roles}) {
                portals.writeUTF(v);
            }
            portalCount++;
            return this;
        }

        void write(String name) throws IOException {
            // Counts every 'a' to 'f' cell, and the total goes into the header as one byte.
            int monsters = 0;
            for (char[] row : cells) {
                for (char c : row) {
                    monsters += c >= 'a' && c <= 'f' ? 1 : 0;
                }
            }
            DataOutputStream o = open("res/" + name + ".map");
            // Header: the column count, the row count, two 16s (the strip's cells are 16 pixels
            // square), a 1, and the 6 tile definitions count. The monster count and the tile image
            // name follow.
            o.writeByte(cells[0].length);
            o.writeByte(cells.length);
            o.writeByte(16);
            o.writeByte(16);
            o.writeByte(1);
            o.writeByte(6);
            o.writeByte(monsters);
            o.writeUTF("tiles.png");
            // Tile 1, ground, is the strip's first 16x16 cell with collision 3 over the whole
            // cell. Tile 2, floor, is a 6-pixel clip of the second cell with collision 1 over its
            // top 4 pixels.
            tile(o, 0, 3, 0, 0, 16, 16, 0, 16);
            tile(o, 16, 1, 0, 0, 16, 4, 0, 6);
            // The moving platform: four frames 12 px apart, there and back.
            o.writeInt(0);
            o.writeInt(0);
            o.writeByte(4);
            o.writeByte(6);
            for (int f = 0; f < 4; f++) {
                // Frame f shows the third cell's 6-pixel clip, with both the clip and its
                // collision box shifted 12 * f to the right, from 0 to 36 pixels.
                tileFrame(o, 32, 1, 12 * f, 0, 16, 6, 12 * f, 0, 6);
            }
            // Each step writes a frame index, a delay of 8 and a zero. With Tile.draw's counting,
            // each frame holds for 8 drawn frames, so the six steps out and back repeat every 48.
            for (int step : new int[]{0, 1, 2, 3, 2, 1}) {
                o.writeInt(step);
                o.writeInt(8);
                o.writeInt(0);
            }
            // Tiles 4 to 6 have no collision. Grass draws only the clip from y 10 to 16 of the
            // fifth cell, placed at y 10, while hill and sky draw the sixth and seventh cells
            // whole.
            tile(o, 64, 0, 0, 0, 0, 0, 10, 6);
            tile(o, 80, 0, 0, 0, 0, 0, 0, 16);
            tile(o, 96, 0, 0, 0, 0, 0, 0, 16);
            for (char[] row : cells) {
                for (char c : row) {
                    // -127 marks ground and floor cells. 'X' gets the ground tile two bytes later
                    // but no marker.
                    o.writeByte(c == '#' || c == '=' ? -127 : 0);
                    // Monster layer: 'a' to 'f' become template numbers 1 to 6, and any other cell
                    // gets 0.
                    o.writeByte(c >= 'a' && c <= 'f' ? c - 'a' + 1 : 0);
                    // indexOf gives '#' 1, '=' 2, '~' 3, '_' 4, 'H' 5, ':' 6, and -1 for any other
                    // character, so those cells get tile 0.
                    o.writeByte(c == 'X' ? GROUND : "#=~_H:".indexOf(c) + 1);
                    // Grass has its own layer, so a grass cell has tile 0 in the layer before it.
                    o.writeByte(c == '"' ? GRASS : 0);
                }
            }
            // Drops, then portals, each a count byte followed by the records that drop() and
            // portal() buffered.
            o.writeByte(dropCount);
            dropBytes.writeTo(o);
            o.writeByte(portalCount);
            portalBytes.writeTo(o);
            o.close();
        }
    }

    /** A still tile: its cell of the tile strip and its collision box. */
    static void tile(DataOutputStream o, int clipX, int collision, int boxX, int boxY, int boxWidth, int boxHeight,
            int imageY, int clipHeight) throws IOException {
        // Two zero ints, one frame and a sequence length of 0, which is the case where
        // Tile.currentFrame uses frames[0].
        o.writeInt(0);
        o.writeInt(0);
        o.writeByte(1);
        o.writeByte(0);
        tileFrame(o, clipX, collision, boxX, boxY, boxWidth, boxHeight, 0, imageY, clipHeight);
    }

    /**
     * The box comes first, then where the clip is drawn (imageX, imageY), then the clip itself: x
     * clipX, y imageY again, 16 wide and clipHeight tall.
     */
    static void tileFrame(DataOutputStream o, int clipX, int collision, int boxX, int boxY, int boxWidth,
            int boxHeight, int imageX, int imageY, int clipHeight) throws IOException {
        o.writeByte(1);
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(0);
        o.writeByte(0);
        o.writeByte(collision);
        o.writeInt(boxX);
        o.writeInt(boxY);
        o.writeInt(boxWidth);
        o.writeInt(boxHeight);
        o.writeInt(0);
        o.writeInt(imageX);
        o.writeInt(imageY);
        o.writeInt(clipX);
        o.writeInt(imageY);
        o.writeInt(16);
        o.writeInt(clipHeight);
    }

    static void maps() throws IOException {
        // The 112x16 strip has seven 16-pixel cells. Ground in the brown base is at 0, floor green
        // 4 pixels at 16, platform grey 6 pixels at 32, and 48 is left in the base colour. Grass
        // is in the bottom 6 pixels of 64, hill at 80 and sky at 96.
        image("tiles", 112, 16, new Color(140, 90, 40), new Color(60, 170, 60), 16, 0, 16, 4,
                new Color(150, 150, 150), 32, 0, 16, 6,
                new Color(40, 200, 40), 64, 10, 16, 6, new Color(40, 120, 60), 80, 0, 16, 16,
                new Color(150, 200, 250), 96, 0, 16, 16);
        // Backdrop maps named in the portals: 20x16 cells of sky with hills from row 9 down, and
        // no monsters, drops or portals.
        for (String name : new String[]{"bm1", "bm3", "bm4"}) {
            MapBuilder m = new MapBuilder(20, 16, ':');
            for (int r = 9; r < 16; r++) {
                m.put(r, 0, "HHHHHHHHHHHHHHHHHHHH");
            }
            m.write(name);
        }
        // Cutscenes and training (template file g0): the ground's top is at y 144 (208 in training).
        new MapBuilder(40, 13, '.').ground(9, 0, 39).put(8, 2, "a").write("m0_0");
        new MapBuilder(40, 13, '.').ground(9, 0, 39).put(8, 3, "a").put(8, 16, "b").write("m0_1");
        new MapBuilder(30, 16, ':').ground(13, 0, 29).put(12, 14, "c").put(12, 22, "a").put(11, 6, "==")
                .write("m0_2");
        new MapBuilder(40, 13, '.').ground(9, 0, 39).put(8, 30, "a").write("m0_3");
        new MapBuilder(24, 13, '.').ground(9, 0, 23).put(8, 8, "a").put(8, 17, "b").put(8, 20, "c").write("m0_4");
        new MapBuilder(24, 13, '.').ground(9, 0, 23).put(8, 6, "a").write("m0_5");
        // Level 1: four stages; a gate (b) beside each portal; the scroll on each of the first three.
        new MapBuilder(40, 20, '.').ground(17, 0, 19).ground(17, 22, 39).put(14, 8, "====").put(14, 20, "~")
                .put(15, 30, "X").put(16, 30, "X").put(17, 28, "XXXXX").put(16, 12, "a").put(16, 25, "c")
                .put(16, 34, "d")
                .put(12, 16, "e").put(16, 38, "b").put(16, 3, "\"\"\"")
                .drop(16, 12, 0, 50, 2, 50).drop(16, 25, 1, 100).drop(16, 34, 5, 100)
                .portal(16, 38, "m1_2", 16, 4, "bm1", 1, 2, "g1").write("m1_1");
        // A gate stands at each end, each sharing a cell with a portal. One portal leads back to
        // m1_1 at column 35 and the other on to m1_3 at column 4.
        new MapBuilder(40, 20, '.').ground(17, 0, 39).put(16, 1, "b").put(16, 10, "a").put(16, 20, "c")
                .put(12, 26, "e").put(16, 38, "b").put(14, 14, "===")
                .drop(16, 10, 3, 100).drop(16, 20, 5, 100)
                .portal(16, 1, "m1_1", 16, 35, "bm1", 1, 1, "g1")
                .portal(16, 38, "m1_3", 16, 4, "bm1", 1, 3, "g1").write("m1_2");
        // A gap at columns 16 and 17 with a moving platform above it at row 14. The far portal
        // leads to the boss stage m1_4 with template file b1.
        new MapBuilder(40, 20, '.').ground(17, 0, 15).ground(17, 18, 39).put(14, 16, "~").put(16, 10, "a")
                .put(16, 22, "d").put(16, 38, "b").put(16, 1, "b")
                .drop(16, 10, 4, 100).drop(16, 22, 5, 100)
                .portal(16, 1, "m1_2", 16, 35, "bm1", 1, 2, "g1")
                .portal(16, 38, "m1_4", 16, 3, "bm1", 1, 4, "b1").write("m1_3");
        // Boss stages hold one 'a', which is template 1 of their b file, the boss.
        new MapBuilder(24, 20, '.').ground(17, 0, 23).put(16, 18, "a").write("m1_4");
        // Levels 2 to 4: a first map and the boss stage. Levels 3 and 4 walk into their portals.
        new MapBuilder(40, 17, '.').ground(14, 0, 39).put(13, 12, "a").put(13, 22, "c").put(13, 28, "d")
                .put(10, 18, "e").put(13, 38, "b").drop(13, 28, 0, 100)
                .portal(13, 38, "m2_3", 13, 3, "null", 2, 3, "b2").write("m2_1");
        new MapBuilder(24, 17, '.').ground(14, 0, 23).put(13, 18, "a").write("m2_3");
        // The ground starts at row 8, so in this 13-row map its top is at y 128 = 8 * 16.
        new MapBuilder(40, 13, '.').ground(8, 0, 39).put(7, 10, "a").put(7, 18, "b").put(7, 24, "c")
                .put(7, 30, "d").put(7, 34, "e").drop(7, 24, 4, 100)
                .portal(7, 38, "m3_3", 7, 3, "bm3", 3, 3, "b3").write("m3_1");
        new MapBuilder(24, 13, '.').ground(8, 0, 23).put(7, 18, "a").write("m3_3");
        new MapBuilder(40, 16, '.').ground(13, 0, 39).put(12, 8, "a").put(12, 14, "b").put(12, 20, "c")
                .put(12, 25, "d").put(12, 30, "e").put(12, 34, "f").drop(12, 20, 2, 100)
                .portal(12, 38, "m4_3", 12, 3, "bm4", 4, 3, "b4").write("m4_1");
        new MapBuilder(24, 16, '.').ground(13, 0, 23).put(12, 18, "a").write("m4_3");
    }

    // ---- talks ----

    /** Each line starts with its speaker: 1 the monkey (left), 0 and 2 the other side. */
    static void talks() throws IOException {
        // Entry t becomes talk/t.bin, 23 files in all. Entries 8 and 9 start with no speaker
        // digit.
        String[][] talks = {
            {"0Help! The demons are taking me away!", "1Hold on, I am coming!"},
            {"2You will never catch us, monkey.", "1Let her go!"},
            {"0Find the old master, he will teach you."},
            {"2Training is over. Now go and find her."},
            {"1The first demon is beaten.", "0The road goes on into the caves."},
            {"1The cave demon is beaten.", "0Next, the underground halls."},
            {"2Welcome, young monkey. Let us train.", "1I am ready."},
            {"2You have learned every move. Go now!"},
            {"A story of a brave monkey", "and the demons he fought.", "Press the right soft key to skip."},
            {"So the monkey won the day", "and brought her home.", "The end."},
            {"2I will give you my scrolls.", "1Thank you, master.", "0Let us hurry."},
            {"0Who dares to come into my wood?", "1Step aside, demon!"},
            {"0This cave is mine, monkey.", "1Not for long."},
            {"0No... I am beaten..."},
            {"0You will not leave these halls.", "1We will see."},
            {"0How can a monkey be so strong?"},
            {"0So you reached the sky at last.", "1Give her back!"},
            {"0Take her... and go..."},
            {"0The last gate is before you.", "1Then I will open it."},
            {"2You found my scroll: now learn the fire."},
            {"2You found my scroll: now learn the offering."},
            {"2You found my scroll: now learn to freeze."},
            {"2I have nothing to teach you yet. Find my scroll first."},
        };
        for (int t = 0; t < talks.length; t++) {
            // Each file holds the line count as an int, then every line in writeUTF form.
            DataOutputStream o = open("res/talk/" + t + ".bin");
            o.writeInt(talks[t].length);
            for (String line : talks[t]) {
                o.writeUTF(line);
            }
            o.close();
        }
    }

    // ---- music ----

    static void music() throws IOException {
        String[] tracks = {"menu", "miao", "gameover", "road", "hole", "di", "air", "pass"};
        for (int t = 0; t < tracks.length; t++) {
            ByteArrayOutputStream events = new ByteArrayOutputStream();
            // Delta 0, then a program change on channel 0 (0xC0) to program t * 8, which runs from
            // 0 to 56.
            events.write(new byte[]{0, (byte) 0xC0, (byte) (t * 8)});
            for (int n = 0; n < 8; n++) {
                // (n * 5) % 12 steps through 0, 5, 10, 3, 8, 1, 6, 11. Track 0 plays 60, 65, 70,
                // 63, 68, 61, 66, 71, and track t plays the same notes raised by t.
                int note = 60 + t + (n * 5) % 12;
                // Note on at delta 0 with velocity 80, then note off 0x60 = 96 ticks later, which
                // is one quarter note at this header's division.
                events.write(new byte[]{0, (byte) 0x90, (byte) note, 80, 0x60, (byte) 0x80, (byte) note, 0});
            }
            // End-of-track meta event, which must close every track chunk.
            events.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
            DataOutputStream o = open("res/mid/" + tracks[t] + ".mid");
            // Standard MIDI file header: chunk length 6, format 0, one track, 96 ticks per quarter
            // note.
            o.writeBytes("MThd");
            o.writeInt(6);
            o.writeShort(0);
            o.writeShort(1);
            o.writeShort(96);
            o.writeBytes("MTrk");
            // The track length is the byte size of the buffered events, which is why the events
            // are built in memory first.
            o.writeInt(events.size());
            events.writeTo(o);
            o.close();
        }
    }

    /**
     * Creates any missing folders on the path. Each caller closes the stream it gets.
     */
    static DataOutputStream open(String path) throws IOException {
        File file = new File(out, path);
        file.getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(file));
    }
}
