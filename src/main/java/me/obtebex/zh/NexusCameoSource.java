/*
 * Parses INI text into named crop rectangles and decodes one rectangle's pixels from a 24- or
 * 32-bit TGA, either uncompressed or run-length encoded. mappings walks the text line by line,
 * tracking the current MappedImage block. It records a Region only when End closes a block that
 * has a usable texture name and a crop of positive size. pixels checks the header and the crop
 * against the image size, then reads pixels either by direct index or by walking RLE packets. It
 * returns ARGB ints in row-major order within the crop.
 */
package me.obtebex.zh;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small strict loader for mapped-image INI entries and true-color TGA cameo files. */
public final class NexusCameoSource {
    /**
     * Rectangle inside a named texture. width and height are derived from Right minus Left and
     * Bottom minus Top, so they are always positive when built by mappings.
     */
    public static final class Region {
        public final String texture;
        public final int x;
        public final int y;
        public final int width;
        public final int height;
        Region(String texture, int x, int y, int width, int height) {
            this.texture = texture;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Map keys and texture names are lowercased with Locale.ROOT, and a later block with the same
     * name replaces an earlier one. Example: "Coords = Left:10 Top:20 Right:42 Bottom:52" yields
     * x=10, y=20, width=32, height=32.
     */
    public static Map<String, Region> mappings(String ini) {
        Map<String, Region> out = new HashMap<>();
        Pattern coords = Pattern.compile("(?i)Left:(\\d+)\\s+Top:(\\d+)\\s+Right:(\\d+)\\s+Bottom:(\\d+)");
        String name = null;
        String texture = null;
        int[] crop = null;
        // Turning '\r' into '\n' makes CRLF input produce extra empty lines, which match no branch
        // and are skipped.
        for (String raw : ini.replace('\r', '\n').split("\n")) {
            String line = raw.split(";", 2)[0].trim();
            // A new header resets texture and crop, so data from an earlier block that never
            // reached End is discarded.
            if (line.regionMatches(true, 0, "MappedImage ", 0, 12)) {
                name = line.substring(12).trim();
                texture = null;
                crop = null;
            } else if (name != null && line.regionMatches(true, 0, "Texture =", 0, 9)) {
                texture = line.substring(9).trim();
            } else if (name != null && line.regionMatches(true, 0, "Coords", 0, 6)) {
                Matcher m = coords.matcher(line);
                // When the Coords line lacks all four fields, crop keeps its previous value. A
                // digit run too large for an int makes parseInt throw out of mappings.
                if (m.find()) crop = new int[]{
                    Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))
                };
            } else if (name != null && line.equalsIgnoreCase("End")) {
                // Texture names are limited to letters, digits, '_', '.' and '-'. Blocks with a
                // missing texture, missing crop or zero-size crop are dropped silently.
                if (texture != null && texture.matches("[A-Za-z0-9_.-]+")
                        && crop != null && crop[2] > crop[0] && crop[3] > crop[1]) {
                    out.put(name.toLowerCase(Locale.ROOT),
                        new Region(texture.toLowerCase(Locale.ROOT), crop[0], crop[1],
                        crop[2] - crop[0], crop[3] - crop[1]));
                }
                // The name is cleared whether or not the entry was kept, so Texture and Coords
                // lines are ignored until the next MappedImage header.
                name = null;
            }
        }
        return out;
    }

    /**
     * Reads an unsigned little-endian 16-bit value, as TGA header fields are stored.
     */
    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    /**
     * Only image types 2 (uncompressed) and 10 (RLE) with no color map are accepted. The image may
     * be at most 8192 pixels per side and the crop at most 512 per side.
     */
    public static int[] pixels(byte[] data, Region crop) throws IOException {
        if (data.length < 18 || data[1] != 0 || ((data[2] & 0xff) != 2 && (data[2] & 0xff) != 10)) {
            throw new IOException("Unsupported true-color TGA");
        }
        // Bits per pixel divided by 8: 24 gives 3 and 32 gives 4, and any other depth is rejected
        // below.
        int width = u16(data, 12), height = u16(data, 14), bpp = (data[16] & 0xff) / 8;
        if (width <= 0 || height <= 0 || width > 8192 || height > 8192
                || (bpp != 3 && bpp != 4) || crop.width > 512 || crop.height > 512
                || crop.x < 0 || crop.y < 0 || crop.width < 1 || crop.height < 1
                || crop.x + crop.width > width || crop.y + crop.height > height) {
            throw new IOException("Invalid cameo bounds");
        }
        // Pixel data starts after the 18-byte header plus the image ID, whose length is byte 0.
        // count is at most 8192*8192, so it fits in an int.
        int offset = 18 + (data[0] & 0xff); int count = width * height;
        int[] pixels = new int[crop.width * crop.height];
        if ((data[2] & 0xff) == 2) {
            if (offset + (long) count * bpp > data.length) throw new IOException("Truncated TGA");
            for (int y = 0; y < crop.height; y++) {
                for (int x = 0; x < crop.width; x++) {
                    int sx = crop.x + x, sy = crop.y + y;
                    // Descriptor bit 0x10 marks right-to-left storage. A clear bit 0x20 marks
                    // bottom-up rows, so with height 100, crop row 0 reads stored row 99.
                    if ((data[17] & 0x10) != 0) sx = width - 1 - sx;
                    if ((data[17] & 0x20) == 0) sy = height - 1 - sy;
                    int src = offset + (sy * width + sx) * bpp;
                    pixels[y * crop.width + x] = color(data, src, bpp);
                }
            }
            return pixels;
        }
        int decoded = 0;
        while (decoded < count) {
            if (offset >= data.length) throw new IOException("Truncated RLE TGA");
            // run is 1 to 128. A set top bit means one color repeated run times; otherwise run
            // literal colors follow.
            int packet = data[offset++], run = (packet & 0x7f) + 1;
            // Packets that would run past the last pixel of the image are rejected.
            if (run > count - decoded) throw new IOException("Invalid RLE packet");
            boolean rle = (packet & 0x80) != 0;
            int source = offset;
            // offset is moved past this packet's color data before decoding, so the next loop pass
            // reads the next packet header.
            offset += rle ? bpp : run * bpp;
            if (offset > data.length) throw new IOException("Truncated RLE color");
            for (int i = 0; i < run; i++, decoded++) {
                // decoded counts pixels in storage order. It is mapped to image coordinates
                // through the same flips, and pixels outside the crop are consumed but not stored.
                int sx = decoded % width, sy = decoded / width;
                if ((data[17] & 0x10) != 0) sx = width - 1 - sx;
                if ((data[17] & 0x20) == 0) sy = height - 1 - sy;
                if (sx < crop.x || sx >= crop.x + crop.width
                        || sy < crop.y || sy >= crop.y + crop.height) continue;
                int src = source + (rle ? 0 : i * bpp);
                pixels[(sy - crop.y) * crop.width + sx - crop.x] = color(data, src, bpp);
            }
        }
        return pixels;
    }

    /**
     * TGA stores blue, green, red, then an optional alpha. This packs them as ARGB and uses full
     * opacity for 24-bit data.
     */
    private static int color(byte[] data, int src, int bpp) {
        return ((bpp == 4 ? (data[src + 3] & 0xff) << 24 : 0xff000000))
            | ((data[src + 2] & 0xff) << 16) | ((data[src + 1] & 0xff) << 8)
            | (data[src] & 0xff);
    }
}
