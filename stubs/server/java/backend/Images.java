// Stands in for the image hosts the app's data names (and OneMap's map images): every image URL
// is answered with a small PNG of one plain colour, chosen from the URL's path.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Apart from bytes that Accounts.uploaded returns for a path, no real picture is ever sent: every
 * image path gets a 160 by 120 PNG of one colour, picked from PALETTE by the hash of the path, so
 * the same URL always shows the same colour.
 */
public class Images {
    private static final int[] PALETTE = {
            0xE0785A, 0xF2B04C, 0x8CBF6A, 0x5FA8C8, 0xB07CC6, 0xD95F76, 0x7A9E7E, 0xC99A6E
    };

    static boolean isImage(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        return p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".gif");
    }

    static HttpResponse serve(HttpRequest r) throws IOException {
        byte[] uploaded = Accounts.uploaded(r.path);
        if (uploaded != null) {
            return new HttpResponse(200, "image/png", uploaded);
        }
        return png(r.path, 160, 120);
    }

    static HttpResponse png(String key, int width, int height) throws IOException {
        int rgb = PALETTE[Math.abs(key.hashCode() % PALETTE.length)];
        return new HttpResponse(200, "image/png", solidPng(width, height, rgb));
    }

    static byte[] solidPng(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});

        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());

        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(raw);
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        for (int y = 0; y < height; y++) {
            z.write(row);
        }
        z.close();
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("US-ASCII");
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
