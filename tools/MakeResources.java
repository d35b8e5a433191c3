import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder resources of the MIDlet jar, each in the format its reader in the game
 * reads. Every image but the font atlas is a solid block; the font atlas is drawn from DejaVu Sans.
 * Run from /work/main: java tools/MakeResources.java src/main/resources
 */
public class MakeResources {
    static File out;

    /** Languages of the descriptor's locales, in the order of localeIndex (en, fr, it, de, es, pt). */
    static final String[] LANGS = {"English", "Francais", "Italiano", "Deutsch", "Espanol", "Portugues"};
    static final String[] LOGOS = {"UK", "FR", "IT", "DE", "ES", "PT"};

    /** 16 colours; index 0 is always transparent in the built PNG. */
    static final int[] COLORS = {0x000000, 0x2050C0, 0xC03020, 0x30A040, 0xE0C020, 0x8040C0, 0x20A0C0, 0xE07020,
            0x806040, 0x909090, 0xFFFFFF, 0x404040, 0xF080A0, 0x60E0E0, 0xA0A020, 0x203060};

    /** Sprite sheets whose images are image codes of a fixed table (Sprite2.loadPartImages). */
    static final int[][] PART_SHEETS = {{26, 13824, 14080, 15616}, {27, 14336}, {28, 14592}, {30, 12800},
            {31, 15360, 13056}, {32, 13568, 13312}, {33, 14848}, {34, 15104}};

    static final int LEVELS = 25;
    static final int BOSS_LEVEL = 19;

    public static void main(String[] args) throws Exception {
        // Without an argument the files go to src/main/resources, relative to the working folder;
        // mkdirs leaves an existing folder as it is.
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        // c.p: s8, s8, s8, s16; zeros keep every default (pausing on hideNotify stays on)
        write("c.p", new byte[5]);
        // spl0.png only: the splash ends at the first missing spl<n>.png
        solidPng("spl0.png", 240, 320, 0x203060);
        solidPng("landscape.png", 160, 40, 0x404040);
        font();
        texts();
        palettes();
        imageBanks();
        for (int i = 0; i < LOGOS.length; i++) {
            solidPng("CB08_IMG_LOGO_" + LOGOS[i] + ".png", 200, 80, 0xC03020);
        }
        for (int i = 1; i <= 3; i++) {
            solidPng("CB08_IMG_CINE0" + i + ".png", 200, 120, 0x2050C0);
        }
        sheets();
        objects();
        for (int n = 0; n < LEVELS; n++) {
            level(n);
        }
        tiles();
        for (String name : new String[] {"rf", "ri", "re", "rc", "rm", "rs"}) {
            sequences(name);
        }
        sounds();
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    interface Body {
        void to(DataOutputStream d) throws IOException;
    }

    /**
     * The body is built in memory first, so a body that throws leaves no file, not a truncated
     * one.
     */
    static void write(String name, Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        body.to(d);
        d.flush();
        write(name, b.toByteArray());
    }

    /** A paletted PNG, so the splash reader finds its colour in the first PLTE entry. */
    static void solidPng(String name, int w, int h, int rgb) throws IOException {
        // A one-entry IndexColorModel makes every pixel index 0, so the PNG holds one palette
        // colour and no other.
        byte[] r = {(byte) (rgb >> 16)}, g = {(byte) (rgb >> 8)}, b = {(byte) rgb};
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 1, r, g, b));
        ImageIO.write(img, "png", new File(out, name));
    }

    // ---- Font_nb_0 (+ .png): s8 line height, s8 ascent, s8 space advance, s16 N,
    // N x {char, s8 width, s8 height, u8 atlas x, u8 atlas y, s8 top above the baseline}
    static void font() throws Exception {
        // Digits and '-' come first in the table and the atlas, then the rest of printable ASCII
        // (33 to 126), each once.
        StringBuilder chars = new StringBuilder("0123456789-");
        for (char c = 33; c < 127; c++) {
            if (chars.indexOf(String.valueOf(c)) < 0) {
                chars.append(c);
            }
        }
        // The font is read from this fixed path; createFont throws if it is missing, and the run
        // ends there.
        Font f = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"))
                .deriveFont(11f);
        BufferedImage atlas = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        FontMetrics m = g.getFontMetrics();
        // Ascent gets 1 and line height 2 extra pixels for the one-pixel outline above and below
        // each glyph.
        int ascent = m.getAscent() + 1, lineHeight = m.getAscent() + m.getDescent() + 2;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(lineHeight);
        d.writeByte(ascent);
        d.writeByte(m.charWidth(' '));
        d.writeShort(chars.length());
        int x = 0, y = 0, maxW = 0;
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            // Each cell is 2 px wider than the advance, for the outline on each side.
            int w = m.charWidth(c) + 2;
            // A row ends before x passes 255, since atlas x is stored as one unsigned byte; y must
            // stay under 256 too.
            if (x + w > 255) {
                x = 0;
                y += lineHeight;
            }
            // a dark outline, then the glyph in white
            g.setColor(Color.BLACK);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    g.drawString(String.valueOf(c), x + 1 + dx, y + ascent + dy);
                }
            }
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), x + 1, y + ascent);
            d.writeChar(c);
            d.writeByte(w);
            // Every glyph gets the full line height and the same top (the ascent), so all cells
            // share one baseline.
            d.writeByte(lineHeight);
            d.writeByte(x);
            d.writeByte(y);
            d.writeByte(ascent);
            x += w;
            maxW = Math.max(maxW, x);
        }
        g.dispose();
        write("Font_nb_0", b.toByteArray());
        // The atlas is cut to the widest row used and the last row's bottom.
        ImageIO.write(atlas.getSubimage(0, 0, maxW, y + lineHeight), "png", new File(out, "Font_nb_0.png"));
    }

    // ---- Txts_Packs_Indexes.txt: s8 L, L x {UTF name, s8 pack offset}
    // ---- Txts_Pack_nb_<i>: six u16 offsets (entry k: bytes from just past it to block k);
    // block = s16 first page, s16 count, count x UTF. "\n" breaks a line, U+FFFF k inserts label k.
    static void texts() throws IOException {
        write("Txts_Packs_Indexes.txt", d -> {
            d.writeByte(LANGS.length);
            for (int i = 0; i < LANGS.length; i++) {
                d.writeUTF(LANGS[i]);
                // Pack offset i is pack number i, so language i reads Txts_Pack_nb_i.
                d.writeByte(i);
            }
        });
        String[] pages = pages();
        for (int lang = 0; lang < LANGS.length; lang++) {
            write("Txts_Pack_nb_" + lang, d -> {
                // block 0 holds all 151 pages; blocks 1-5 are empty (first 0, count 0)
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream blk = new DataOutputStream(b);
                blk.writeShort(0);
                blk.writeShort(pages.length);
                for (String p : pages) {
                    blk.writeUTF(p);
                }
                // Block 0 starts at 12, just past the six 2-byte entries, and the empty 4-byte
                // blocks follow it; a 3000-byte block 0 puts block 1 at 3012 and block 2 at 3016.
                int[] starts = {12, 12 + b.size(), 16 + b.size(), 20 + b.size(), 24 + b.size(), 28 + b.size()};
                for (int k = 0; k < 6; k++) {
                    // Entry k ends at byte 2k + 2, so it stores the distance from there: block 0
                    // gives 12 - 2 = 10.
                    d.writeShort(starts[k] - (2 * k + 2));
                }
                d.write(b.toByteArray());
                for (int k = 1; k < 6; k++) {
                    d.writeShort(0);
                    d.writeShort(0);
                }
            });
        }
    }

    static String label(int k) {
        // U+FFFF, then a char whose value is the label number k.
        return "\uffff" + (char) k;
    }

    /** One short label a page, from where the code shows it; "Text n" where no use was found. */
    static String[] pages() {
        // Pages 0 to 150; a page the game asks for and nobody sets here reads "Text n".
        String[] p = new String[151];
        for (int i = 0; i < p.length; i++) {
            p[i] = "Text " + i;
        }
        p[0] = "Open the web page?";
        p[1] = "Open";
        p[2] = "Back";
        p[6] = "Loading" + label(0);
        p[10] = "Paused";
        p[11] = "Yes";
        p[12] = "No";
        p[13] = "Sound";
        p[15] = "Paused\nPress " + label(5);
        p[16] = "Language";
        p[19] = "Press a key";
        p[23] = "Continue";
        p[24] = "New game";
        p[25] = "Options";
        p[26] = "Help";
        p[27] = "About";
        p[28] = "Version " + label(3);
        p[30] = "Leave the game?";
        p[32] = "Start";
        p[33] = "Resume";
        p[34] = "Quit level";
        p[35] = "Quit the level?";
        // Pairs of (page, level number): page 39 reads "Level 0", page 37 "Level 2".
        int[] levelItems = {39, 0, 37, 2, 40, 3, 43, 5, 41, 7, 49, 8, 36, 9, 42, 11, 38, 13, 46, 14, 47, 17, 50, 18,
                52, 19, 51, 20, 53, 21, 60, 22, 61, 23, 62, 24};
        for (int i = 0; i < levelItems.length; i += 2) {
            p[levelItems[i]] = "Level " + levelItems[i + 1];
        }
        p[48] = "World map";
        p[59] = "Select level";
        p[63] = "no";
        p[64] = " s left";
        p[65] = " games left";
        p[66] = "OK";
        p[67] = "New game";
        p[68] = "Get the full game";
        p[69] = "More games";
        p[70] = "Leave the game?";
        p[71] = "Demo";
        p[72] = "The demo is over";
        p[73] = "Controls";
        p[74] = "Left soft key: pause";
        p[75] = "Right soft key: pause";
        // play keys (Game.2 playKeyMasks1): 4/6 and the arrows move, 2/up jump, 5/fire attack
        p[76] = "4/6: run\n2: jump\n5: attack\n2/8: climb\n" + label(4);
        p[77] = "Continue";
        p[80] = "Game over";
        p[81] = "Try again";
        // story pages 18-20 (with CB08_IMG_CINE01..03): one item to go on, then lines of story
        p[95] = "Play";
        p[96] = "The hero sets out.";
        p[97] = "Reach the end of each level.";
        p[99] = "Next";
        p[100] = "A new land lies ahead.";
        p[101] = "Cross the world map.";
        p[102] = "Next";
        p[103] = "The journey is over.";
        // in-game messages (queueMessage: an event flag picks the page); 131-133 come with the
        // theme's difficulty, 136 with a newly opened path on the world map
        for (int id : new int[] {107, 108, 113, 114, 115, 116, 119, 120, 122, 123, 124, 125, 126, 127, 128, 129,
                130, 136, 137, 143}) {
            p[id] = "Hint " + id;
        }
        p[131] = "A harder land";
        p[132] = "An even harder land";
        p[133] = "The hardest land";
        // This runs after the hint loop, so page 136 shows this text, not "Hint 136".
        p[136] = "A new path is open";
        return p;
    }

    // ---- Boards_Palettes.bin: u8 P, P x {s16 len, u8 alpha-pair bytes, RGB x C, 4 CRC bytes, pairs}
    // ---- Boards_Styles_Datas.bin: u8 P, P x {u8 S, S x {u8 E, E x (index, R, G, B, alpha)}}
    static void palettes() throws IOException {
        write("Boards_Palettes.bin", d -> {
            // Eight palettes, all with the same 16 colours.
            d.writeByte(8);
            for (int p = 0; p < 8; p++) {
                byte[] rgb = new byte[COLORS.length * 3];
                for (int i = 0; i < COLORS.length; i++) {
                    rgb[3 * i] = (byte) (COLORS[i] >> 16);
                    rgb[3 * i + 1] = (byte) (COLORS[i] >> 8);
                    rgb[3 * i + 2] = (byte) COLORS[i];
                }
                CRC32 crc = new CRC32();
                // The CRC covers the chunk type and its data, as a PNG PLTE chunk's does.
                crc.update("PLTE".getBytes());
                crc.update(rgb);
                // Length 1 + 48 + 4 + 2 = 55: the pair count byte, 16 RGB triples, the CRC and two
                // pair bytes.
                d.writeShort(1 + rgb.length + 4 + 2);
                d.writeByte(2);
                d.write(rgb);
                d.writeInt((int) crc.getValue());
                d.writeByte(0);
                d.writeByte(0);
            }
        });
        // 15 styles a palette (a nibble of 15 keeps the stored palette); each leaves it unchanged
        write("Boards_Styles_Datas.bin", d -> {
            d.writeByte(8);
            for (int p = 0; p < 8; p++) {
                // Each style has a count byte of 0, so it changes no entry.
                d.writeByte(15);
                for (int s = 0; s < 15; s++) {
                    d.writeByte(0);
                }
            }
        });
    }

    // ---- image bank "<n>" ("0", "01".."09", "10"..): u8 count, count x s32 absolute offset,
    // entries: u16 len, u8 w, u8 h, s8 palette, u8 0, w*h indices, Adler-32 of the filtered rows,
    // CRC-32 of "IDAT" + the stored zlib stream (Game.buildImage wraps them into a PNG); len is read
    // as a signed short, so w*h stays below 32756
    static void bank(int n, int[][] entries) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] offsets = new int[entries.length];
        // Offsets are absolute from the file start, past 1 count byte and 4 bytes an entry; with 3
        // entries the first lies at 13.
        int head = 1 + 4 * entries.length;
        for (int i = 0; i < entries.length; i++) {
            offsets[i] = head + body.size();
            byte[] e = entry(entries[i][0], entries[i][1], entries[i][2]);
            // A big-endian 2-byte length comes before each entry and is not counted in its offset.
            body.write(e.length >> 8);
            body.write(e.length);
            body.write(e, 0, e.length);
        }
        // Bank 0 is "0", banks 1 to 9 get a leading zero ("01"), and 10 and up are plain ("105").
        write(n > 0 && n < 10 ? "0" + n : "" + n, d -> {
            d.writeByte(entries.length);
            for (int o : offsets) {
                d.writeInt(o);
            }
            d.write(body.toByteArray());
        });
    }

    static byte[] entry(int w, int h, int color) {
        // The length is w*h + 12: 4 header bytes, the indices, then 4 Adler and 4 CRC bytes. Read
        // as a signed short it must stay at or under 32767, so 240 x 125 (30012) fits and 240 x
        // 149 does not.
        byte[] e = new byte[4 + w * h + 8];
        // Width and height are single bytes, so neither may pass 255; bytes 2 and 3 stay 0, which
        // is palette 0.
        e[0] = (byte) w;
        e[1] = (byte) h;
        java.util.Arrays.fill(e, 4, 4 + w * h, (byte) color);
        // Each row is led by a filter byte of 0 (PNG's None filter), so a 24 x 24 image gives 25 *
        // 24 = 600 bytes.
        byte[] rows = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            System.arraycopy(e, 4 + y * w, rows, y * (w + 1) + 1, w);
        }
        Adler32 adler = new Adler32();
        adler.update(rows);
        int len = rows.length;
        CRC32 crc = new CRC32();
        crc.update("IDAT".getBytes());
        // The zlib header, then one final stored deflate block: 1, the length low and high byte,
        // and its ones' complement. A stored block holds at most 65535 bytes.
        crc.update(new byte[] {120, -38, 1, (byte) len, (byte) (len >> 8), (byte) ~len, (byte) ~(len >> 8)});
        crc.update(rows);
        // The Adler-32 is taken over the filtered rows, not the bare indices, so a reader must
        // rebuild the same rows for the checksums to hold.
        int a = (int) adler.getValue();
        byte[] ab = {(byte) (a >> 24), (byte) (a >> 16), (byte) (a >> 8), (byte) a};
        // The CRC spans "IDAT" and the whole zlib stream, the Adler trailer included, as a PNG
        // chunk CRC does.
        crc.update(ab);
        int c = (int) crc.getValue();
        int p = 4 + w * h;
        System.arraycopy(ab, 0, e, p, 4);
        e[p + 4] = (byte) (c >> 24);
        e[p + 5] = (byte) (c >> 16);
        e[p + 6] = (byte) (c >> 8);
        e[p + 7] = (byte) c;
        return e;
    }

    static int[][] same(int count, int w, int h, int color) {
        int[][] e = new int[count][];
        for (int i = 0; i < count; i++) {
            e[i] = new int[] {w, h, color};
        }
        return e;
    }

    /** Banks read by image code (high byte bank, low byte entry) and the tile textures of bank 0. */
    static void imageBanks() throws IOException {
        bank(0, new int[][] {{24, 24, 8}, {24, 24, 3}, {24, 24, 6}}); // textures: 0 ground, 1 block, 2 water
        // #0/#1: the full and empty halves of a life icon, one size (drawHud draws either with #0's
        // size; a pair of halves fills a 15-pixel column, rows 11 pixels apart)
        bank(98, new int[][] {{7, 10, 2}, {7, 10, 11}, {16, 16, 3}, {40, 16, 11}, {16, 16, 4}, {16, 16, 2},
                {120, 24, 15}, {16, 16, 11}, {16, 16, 9}, {16, 16, 4}}); // HUD
        bank(104, same(1, 240, 60, 6)); // backdrop layers
        // #0: the sky strip the level/menu scenes tile across the view at y 0 and again at y 160
        // (setScene 4, buildLevelScene): 160 tall, so the two cover the screen under the tiles;
        // sky colour 13, apart from the ground and crates (8)
        bank(105, same(1, 48, 160, 13));
        bank(107, same(8, 16, 16, 4)); // world map marks and arrows
        bank(108, same(2, 120, 40, 15)); // #1 menu frame
        bank(109, same(3, 24, 24, 3));
        bank(110, same(2, 48, 24, 9));
        bank(111, same(4, 48, 24, 6));
        // the theme-0 level and menu scenes' layers (setScene 8, buildIntroScene) reach the screen's bottom: #0 at y 0
        // down to the sky strip at 45 (drawn last, so no taller), #2 at 115 over the strip, #1 at 190 down to 320
        bank(112, new int[][] {{240, 45, 13}, {240, 130, 13}, {240, 40, 13}});
        // the theme-2 scene's layers (buildHelpScene): 118 at y 0, 117 at 46 down to 116 at 195, 116 down to 320; 115
        // is drawn centred on the top and bottom edges. 117 is tiled across the view at half width: 240 x 149 passes
        // an entry's length
        bank(115, same(1, 240, 50, 6));
        bank(116, same(1, 240, 125, 6));
        bank(117, same(1, 120, 149, 6));
        bank(118, same(1, 240, 50, 6));
        // menu: soft key corner marks, #2 the list arrows
        bank(119, new int[][] {{30, 20, 3}, {30, 20, 2}, {8, 8, 10}, {30, 20, 2}, {30, 20, 3}, {30, 20, 6},
                {30, 20, 6}, {30, 20, 2}});
        bank(120, new int[][] {{16, 24, 4}, {16, 24, 3}, {16, 24, 2}, {8, 24, 9}, {8, 24, 9}, {8, 24, 9},
                {8, 24, 9}, {120, 40, 15}}); // menu icons, bars, logo frame
        bank(121, same(2, 24, 24, 10));
        bank(122, same(3, 16, 16, 12));
        for (int[] s : PART_SHEETS) {
            for (int k = 1; k < s.length; k++) {
                // The bank is the image code's high byte: 13824 >> 8 = 54. Each part bank holds
                // one 32 x 32 entry, entry 0. These banks (50 to 61) and the ones above (0 and 98
                // to 122) meet none of sheets' banks 1 to 36, so no file is written twice.
                bank(s[k] >> 8, same(1, 32, 32, 5));
            }
        }
    }

    // ---- Sprites_nb_<n> (+ bank n, entry k = image k): u8 flags (bit 0 clear), u8 part ids,
    // u8 keys, u8 images I, u8 shared images; I x {u8 parts, u8 key, parts x {u8 id, s16 x, y, w, h}};
    // u8 A, A x {s8 x, s8 y, u8 w, u8 h, u8 parts, parts x s8 key, u8 frames,
    // frames x {s16 ms, parts x (u8 part id, s8 dx, s8 dy, s8 transform)}}
    static void sheet(int n, int w, int h, int images, int anims) throws IOException {
        write("Sprites_nb_" + n, d -> {
            // Flags 0, bit 0 clear; the part ids and shared images both equal the image count, and
            // there are 16 keys.
            d.writeByte(0);
            d.writeByte(images);
            d.writeByte(16);
            d.writeByte(images);
            d.writeByte(images);
            for (int k = 0; k < images; k++) {
                // Each image is one part with key 0, using bank entry k at 0,0 over the whole w x
                // h.
                d.writeByte(1);
                d.writeByte(0);
                d.writeByte(k);
                d.writeShort(0);
                d.writeShort(0);
                d.writeShort(w);
                d.writeShort(h);
            }
            d.writeByte(anims);
            for (int a = 0; a < anims; a++) {
                // the hero's attacks (GameScreen.onStateChange 6/14: 4/5, 59-64) reach a body width
                // to each side: the animation's box is the attack box collideAndSlide tests
                boolean reach = n == 1 && (a == 4 || a == 5 || a >= 59 && a <= 64);
                // the boss's overlays (27/33) give it its box: its body, over which its jump and hit spots lie
                // (Game.tableA, positionsA: up to 112 px to a side, 528 over its floor), 224 x 508 at 4x
                boolean body = n == 27 || n == 33;
                // For the hero (w 24) the reach box runs from -36 over 72 px: his own width plus
                // one body width to each side.
                d.writeByte(reach ? -w / 2 - w : body ? -28 : -w / 2);
                d.writeByte(body ? -127 : -h);
                d.writeByte(reach ? 3 * w : body ? 56 : w);
                d.writeByte(body ? 127 : h);
                // the boss's body: four parts a frame (BattleScreen.paintArrowDot reads the offsets of
                // parts 0-3 as its eyes)
                int parts = n == 13 ? 4 : 1;
                d.writeByte(parts);
                d.write(new byte[parts]);
                // Eight frames of 100 ms each.
                d.writeByte(8);
                for (int f = 0; f < 8; f++) {
                    d.writeShort(100);
                    for (int p = 0; p < parts; p++) {
                        d.writeByte(0);
                        // Each part is drawn centred on the anchor and standing on it: dx -w/2, dy
                        // -h.
                        d.writeByte(-w / 2);
                        d.writeByte(-h);
                        d.writeByte(0);
                    }
                }
            }
        });
    }

    /** Sheets 0-36: 1 hero, 3 platforms, 7 pickups, 9 crates, 13 boss, the rest 24x24; sheet 0
     * takes its image from bank 0, the textures. */
    static void sheets() throws IOException {
        // Sheet 0 is written here but gets no bank of its own; its image comes from bank 0.
        sheet(0, 24, 24, 1, 64);
        for (int n = 1; n <= 36; n++) {
            boolean parts = false;
            for (int[] s : PART_SHEETS) {
                if (s[0] == n) {
                    // 27/33, the boss's overlays, are drawn at 4x (Sprite2.setScale): regions of a quarter size
                    sheet(n, n == 27 || n == 33 ? 8 : 32, n == 27 || n == 33 ? 8 : 32, s.length - 1, 64);
                    parts = true;
                }
            }
            if (parts) {
                continue;
            }
            int w = 24, h = 24, color = 2;
            switch (n) {
                case 1: h = 40; color = 4; break;
                case 3: w = 48; h = 12; color = 8; break;
                case 7: w = 12; h = 12; color = 4; break;
                case 9: color = 8; break;
                case 13: w = 64; h = 64; color = 5; break;
                default: break;
            }
            // the hero's sheet and its overlay sheet 6 (GameScreen's extraSprite, set to the same
            // animation) need animations up to 68 (GameScreen.onStateChange)
            // the boss's body (13) is drawn at 4x (Sprite2.setScale): regions of a quarter of its image
            sheet(n, n == 13 ? w / 4 : w, n == 13 ? h / 4 : h, 1, n == 1 || n == 6 ? 69 : 64);
            // The bank keeps the full image size, even where the sheet's regions are a quarter of
            // it (sheet 13: a 64 x 64 image, 16 x 16 regions).
            bank(n, same(1, w, h, color));
        }
    }

    /**
     * Object type to sprite sheet; a type not listed uses sheet 2.
     */
    static int sheetOfType(int type) {
        switch (type) {
            case 0: case 11: return 1; // 11: the hero's four slot sets (GameScreen.loadGraphics 2816-2819)
            case 7: return 13;
            case 21: case 27: return 3;
            case 13: case 20: return 7;
            case 23: return 9;
            case 22: return 8;
            default: return 2;
        }
    }

    // ---- Maps_Objects_Datas.bin: u8 G types, G x {u8 T, T x {s16 B, s16 S, B bytes, S x s16}};
    // bytes: sheet, list count, lists (u8 n, n keys), u8 m, m mask bytes; shorts: the type's
    // values, the last one the starting animation
    static void objects() throws IOException {
        write("Maps_Objects_Datas.bin", d -> {
            d.writeByte(30);
            for (int type = 0; type < 30; type++) {
                // at most 200 entries in all (SpriteObject.loadData); type 6 has a sub a zone kind (0-10), type 7 a boss type (0-4)
                int subs = type == 6 ? 11 : type == 13 ? 10 : type == 7 ? 5 : 4;
                d.writeByte(subs);
                for (int sub = 0; sub < subs; sub++) {
                    // eight animation lists of one key (0) each, so any list index up to 7 is found
                    short[] values = objectValues(type, sub);
                    // 19 bytes: the sheet, the list count, 8 lists of 2 bytes and a mask count of
                    // 0. This must change with the lists.
                    d.writeShort(19);
                    d.writeShort(values.length);
                    d.writeByte(type == 6 && (sub == 7 || sub == 8) ? 3 : sheetOfType(type)); // the level reader's platforms (zone kinds 7, 8) look as slot 21's
                    d.writeByte(8);
                    for (int l = 0; l < 8; l++) {
                        d.writeByte(1);
                        d.writeByte(0);
                    }
                    d.writeByte(0);
                    for (short v : values) {
                        d.writeShort(v);
                    }
                }
            }
        });
    }

    /** The hero's stats (GameScreen.queryTile reads 0-32): walk speed, alt walk speed, hurt speed %,
     * push speed, bonus delay, jump (energy, up), jump run speed, second jump, its run speed, accel,
     * attack delay, 3 shot ranges, facing, lives, alt time, regen, reserve, 3 x (cost, rate),
     * 6 damages, default speed, max run speed. */
    static final short[] HERO = {120, 160, 50, 60, 2000, 220, 100, 200, 100, 20, 300, 96, 120, 144, 0, 3, 20, 1, 0,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 30, 120};

    /** A type's values; the last one is the starting animation (SpriteObject.getDuration). */
    static short[] objectValues(int type, int sub) {
        if (type == 0) {
            // copyOf appends one 0, the starting animation, giving 34 values.
            short[] v = java.util.Arrays.copyOf(HERO, HERO.length + 1);
            return v;
        }
        if (type == 7) {
            // The closing 0 is the starting animation.
            return new short[] {4, 1000, 2000, (short) sub, 0}; // boss: health (hits), delay min/max, boss type
        }
        // The last 0 is the starting animation.
        return new short[] {(short) (type == 6 ? sub : 0), 0, 0}; // type 6: the zone kind
    }

    // ---- Maps_LvlDatas_nb_<N>: s8 format 0, u8 W, u8 H, 3 bytes, W*H cells column by column
    // (row 0 at the bottom), u16 n objects {s16 type<<8|sub, u8 x, u8 y, s8 k, k x s16},
    // u8 K, K x s16 header (kind, theme, variant, areas across, areas down)
    static final int W = 40, H = 14;

    static void level(int n) throws IOException {
        java.util.List<short[]> objs = new java.util.ArrayList<>();
        // Positions are cells; row 2 is the first above the two ground rows.
        obj(objs, 0, 0, 2, 2); // the hero's start
        obj(objs, 20, 0, 6, 2); // pickups
        obj(objs, 20, 0, 7, 2);
        obj(objs, 13, 0, 10, 2, 1, 0);
        obj(objs, 23, 0, 8, 2); // crate
        obj(objs, 2, 0, 14, 2, 18, 48, 1); // enemy walking to column 18
        obj(objs, 6, 7, 18, 3, 21, 3, 6); // moving platform (zone kind 7: Platform mode 1), row 3, columns 18-21, id 6
        obj(objs, 11, 0, 22, 2); // checkpoint
        obj(objs, 29, 0, 28, 2, 2, 0, 0, 0, 1, 1000, 5, 1000, 1); // launcher, actor id 2, facing left; its shots' power (lives a hit costs) 1
        obj(objs, 6, 1, 24, 2, 27, 4, 2); // sensor zone (kind 1, edge 500) of actor 2: it shoots
        // the boss: on each world's last level (8, 17, 18) and on the last level
        boolean boss = n == BOSS_LEVEL || n == 8 || n == 17 || n == 18;
        // a boss level is 34 rows high: the boss's jump spots (Game.tableA) lie up to 528 px over its floor, a jump between
        // two of them (2 s) rises 150 px over them, and the arena of its hit phase reaches 600 px up
        int h = boss ? 34 : H;
        if (boss) {
            // boss types 1 and 4 stand on their floor from the start (0 and 2 rise in their intro); type 4, world 2's,
            // has the drone (Radar)
            obj(objs, 7, n == 18 ? 4 : 1, 32, 2);
        } else {
            // the level's Mine: actor id 4, facing left, 1 hit point, its strike 500 ms after its alert; the level
            // ends (event 101) when the last Mine is beaten
            obj(objs, 26, 0, 34, 2, 4, 1, 1, 0, 0, 0, 0, 500);
        }
        obj(objs, 6, 1, 36, 2, 38, 4, 4); // sensor zone (kind 1, edge 500) of actor 4
        write("Maps_LvlDatas_nb_" + n, d -> {
            d.writeByte(0);
            d.writeByte(W);
            d.writeByte(h);
            d.write(new byte[3]);
            for (int x = 0; x < W; x++) {
                for (int y = 0; y < h; y++) {
                    // Rows 0 and 1 are ground everywhere; the edge columns are walled up to the
                    // row under the top, which stays open.
                    boolean ground = y < 2 || ((x == 0 || x == W - 1) && y < h - 1);
                    // a floating ledge over columns 4-5 at row 4 (tile 4 kind 7, tile 3 kind 6), the walk passes under it;
                    // the boss's arena, where its hit phase holds the hero (BattleScreen: 120 px either side of it, its hit
                    // spots 320-512 px over its floor), is water
                    boolean water = boss && x >= 27 && x <= 37 && y >= 12;
                    // Ground is tested first, then the ledge, then water. 8 - x puts tile 4 in
                    // column 4 and tile 3 in column 5.
                    d.writeByte(ground ? 1 : y == 4 && (x == 4 || x == 5) ? 8 - x : water ? 5 : 0);
                }
            }
            d.writeShort(objs.size());
            for (short[] o : objs) {
                d.writeShort(o[0]);
                d.writeByte(o[1]);
                d.writeByte(o[2]);
                // The count written is the padded one, so every object carries at least 10 values.
                d.writeByte(o.length - 3);
                for (int i = 3; i < o.length; i++) {
                    d.writeShort(o[i]);
                }
            }
            // Five header shorts: kind 0, the theme from world(n), variant 0, and 1 x 1 areas.
            d.writeByte(5);
            d.writeShort(0);
            d.writeShort(world(n));
            d.writeShort(0);
            d.writeShort(1);
            d.writeShort(1);
        });
    }

    /** Header short 1, the level's world: the slot (0-2) that Game.chooseAction/saveStageState match against
     * the world map's node groups (3-5: levels 9, 2, 13 and boss 8; 0-2: 14, 21, 22 and 17; 6-8: 11, 23, 24
     * and 18); the other levels keep a theme of their own. */
    static int world(int n) {
        switch (n) {
            case 9: case 2: case 13: case 8: return 0;
            case 14: case 21: case 22: case 17: return 1;
            case 11: case 23: case 24: case 18: return 2;
            case 19: return 2; // the last level's boss: its colours (BattleScreen.paint, 3 sets) take worlds 0-2 only
            // Any other level takes n % 4, so its theme is 0 to 3.
            default: return n % 4;
        }
    }

    static void obj(java.util.List<short[]> objs, int type, int sub, int x, int y, int... params) {
        // At least 10 parameters, unset ones 0; a longer list is kept whole.
        short[] o = new short[3 + Math.max(params.length, 10)];
        // The type is the high byte and the sub the low one, so a sub must stay from 0 to 255.
        o[0] = (short) (type << 8 | sub);
        o[1] = (short) x;
        o[2] = (short) y;
        for (int i = 0; i < params.length; i++) {
            o[3 + i] = (short) params[i];
        }
        objs.add(o);
    }

    // ---- tiles shared by the levels
    static void tiles() throws IOException {
        // Maps_Textures_Datas_nb_: s8 format 0, s8, u8 count, count x {u8 bank-0 entry, u8, s8 extra,
        // (extra+1)/2 bytes, s16 n, n x s16 (kind, ...; kind 1 is solid)}
        write("Maps_Textures_Datas_nb_", d -> {
            d.writeByte(0);
            d.writeByte(0);
            // textures 2/3: the block's colour, kinds 6/7 with no insets (Game.updateActor: a whole solid tile;
            // GameScreen.tryClimb grabs kind 7 moving right (facing 0), kind 6 moving left): the ledge's ends
            // texture 4: water, a whole tile of kind 1 in class 1 (GameScreen.onHitShape: it holds the hero afloat,
            // Sprite.hitsTileShape: not solid), of bank 0's entry 2
            d.writeByte(5);
            for (int t = 0; t < 5; t++) {
                // The bank-0 entry: texture 0 uses entry 0, textures 1 to 3 use entry 1, and
                // texture 4 uses entry 2 (1 + 4/4).
                d.writeByte(Math.min(t, 1) + t / 4);
                d.writeByte(0);
                d.writeByte(0);
                d.writeShort(4);
                // Four shorts: the kind (1 for textures 0, 1 and 4; 6 for 2; 7 for 3), two zeros,
                // and the class t/4, which is 1 only for water.
                d.writeShort(t < 2 || t == 4 ? 1 : t + 4);
                d.writeShort(0);
                d.writeShort(0);
                d.writeShort(t / 4);
            }
        });
        // Maps_Tileset_nb_<N>: u8 format 1, u16 count, count x {u16 texture (0xFFFF none), u8 layers,
        // layers x (u16 texture, u8, u8)}; tile 0 empty, tile 1 ground, tile 2 block, tiles 3/4 ledge ends (kinds 6/7), tile 5
        // water. Format 1: the readers test a tile's texture against -1, which only the u16 form gives (u8 255 stays 255).
        for (int n = 0; n < LEVELS; n++) {
            write("Maps_Tileset_nb_" + n, d -> {
                d.writeByte(1);
                d.writeShort(6);
                // Tile n uses texture n - 1, with no layers; tile 0's 255, 255 is the u16 0xFFFF,
                // meaning none.
                d.write(new byte[] {(byte) 255, (byte) 255, 0, 0, 0, 0, 0, 1, 0, 0, 2, 0, 0, 3, 0, 0, 4, 0});
            });
        }
        // Maps_Brushes_Tileset_nb_: the same (the level tileset's format is used for both), its
        // tiles follow the level's; one block tile
        write("Maps_Brushes_Tileset_nb_", d -> {
            d.writeByte(1);
            d.writeShort(1);
            // One tile on texture 1, the block, with no layers.
            d.write(new byte[] {0, 1, 0});
        });
        // Maps_Brushes_Datas_nb_: s8 format 0, s8 count, count x {s8 cells, cells x (s8 x, s8 -y, s8 tile)}
        write("Maps_Brushes_Datas_nb_", d -> {
            d.writeByte(0);
            d.writeByte(1);
            d.writeByte(1);
            // One cell at 0,0 that places tile 2.
            d.write(new byte[] {0, 0, 2});
        });
    }

    // ---- rf ri re rc rm rs: s16 N, N-1 x s16: [N, x, groups]; group [len, count, records];
    // record [len, x, frames]; frame [len, key (-1 timed), ms, event (-1 none), values]. A group's count
    // is its records (Game.getFrameData: the boss's waves wrap there). A record is one timed step, but in
    // the boss's tables (all but rc) the first group's records 0 and 1, its intro and its outro
    // (BattleScreen.onReset, case 1001), are five steps of event 500 (advanceIntro, advanceOutro)
    static void sequences(String name) throws IOException {
        int groups = 8, records = 8;
        java.util.List<Short> t = new java.util.ArrayList<>();
        t.add((short) 0);
        // Short 0, the total, is set at the end; short 1, the x, is -1.
        t.add((short) -1);
        for (int g = 0; g < groups; g++) {
            int group = t.size();
            t.add((short) 0);
            t.add((short) records);
            for (int r = 0; r < records; r++) {
                boolean steps = !name.equals("rc") && g == 0 && r < 2;
                // A record's length counts its own length and x shorts plus 7 a frame: 2 + 7 = 9,
                // or 2 + 35 = 37 for five steps.
                t.add((short) (2 + (steps ? 5 : 1) * 7));
                t.add((short) -1);
                for (int f = 0; f < (steps ? 5 : 1); f++) {
                    // A frame: length 7, key -1 (timed), 500 ms, event 500 or -1 for none, then
                    // three zeros.
                    for (int v : new int[] {7, -1, 500, steps ? 500 : -1, 0, 0, 0}) {
                        t.add((short) v);
                    }
                }
            }
            // The group length counts its own length and count shorts: 2 + 8 * 9 = 74, or 130 for
            // the boss tables' first group.
            t.set(group, (short) (t.size() - group));
        }
        // N counts every short, itself included.
        t.set(0, (short) t.size());
        write(name, d -> {
            for (short v : t) {
                d.writeShort(v);
            }
        });
    }

    // ---- a<n>: n = id & 511; ids 0x8000.. are MIDI (a0-a13), 0x4000.. WAV (a14-a54)
    static void sounds() throws IOException {
        for (int n = 0; n <= 13; n++) {
            // Notes 60 to 73, one for each MIDI sound.
            write("a" + n, midi(60 + n));
        }
        for (int n = 14; n <= 54; n++) {
            // 680 Hz for a14, rising by 20 up to 1480 Hz for a54.
            write("a" + n, wav(400 + 20 * n));
        }
    }

    static byte[] midi(int note) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        // Format 0, one track, 96 ticks a quarter note. The track holds a note-on at velocity 100,
        // a note-off 96 ticks later, then end of track.
        d.writeShort(96);
        byte[] track = {0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0};
        d.writeBytes("MTrk");
        d.writeInt(track.length);
        d.write(track);
        return b.toByteArray();
    }

    static byte[] wav(int hz) {
        // 800 samples at 8000 Hz make 0.1 s of 8-bit mono sound.
        int rate = 8000, count = 800;
        byte[] w = new byte[44 + count];
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(w).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length less 8: 44 + count - 8.
        bb.put("RIFF".getBytes()).putInt(36 + count).put("WAVE".getBytes());
        // PCM (1), mono (1), the rate, a byte rate equal to the rate, block align 1 and 8 bits,
        // since each sample is one byte.
        bb.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
                .putShort((short) 1).putShort((short) 8);
        bb.put("data".getBytes()).putInt(count);
        for (int i = 0; i < count; i++) {
            // A square wave around the unsigned midpoint 128, at ±40. At 1000 Hz the level flips
            // every 4 samples, a period of 8 samples.
            bb.put((byte) (128 + (((i * hz * 2 / rate) & 1) == 0 ? 40 : -40)));
        }
        return w;
    }
}
