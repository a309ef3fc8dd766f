// Stand-in for Walle (not served on Maven Central): a small reader of the channel payload kept in
// an APK Signing Block, written from the APK format. Only the members WalleChannelReader calls.
package com.meituan.android.walle;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelReader {
    /** ID of the ID-value pair holding the UTF-8 JSON channel payload. */
    public static final int CHANNEL_BLOCK_ID = 0x71777777;
    public static final String CHANNEL_KEY = "channel";

    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_MIN_SIZE = 22;
    private static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    /** The channel and the other entries, or null when the APK carries no channel payload. */
    public static ChannelInfo get(File apk) {
        Map<String, String> extra = getMap(apk);
        return extra == null ? null : new ChannelInfo(extra.remove(CHANNEL_KEY), extra);
    }

    /** Every string entry of the payload JSON (channel included), or null. */
    public static Map<String, String> getMap(File apk) {
        if (apk == null) {
            return null;
        }
        try (RandomAccessFile raf = new RandomAccessFile(apk, "r")) {
            byte[] payload = readPayload(raf, CHANNEL_BLOCK_ID);
            if (payload == null) {
                return null;
            }
            JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            Map<String, String> map = new LinkedHashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = json.get(key);
                if (value instanceof String) {
                    map.put(key, (String) value);
                }
            }
            return map;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private static byte[] readPayload(RandomAccessFile raf, int id) throws IOException {
        long fileSize = raf.length();
        // The EOCD record ends the file, followed only by its comment (at most 65535 bytes).
        int tailSize = (int) Math.min(fileSize, EOCD_MIN_SIZE + 0xFFFF);
        if (tailSize < EOCD_MIN_SIZE) {
            return null;
        }
        ByteBuffer tail = read(raf, fileSize - tailSize, tailSize);
        long cdOffset = -1;
        for (int pos = tailSize - EOCD_MIN_SIZE; pos >= 0; pos--) {
            int commentLength = tail.getShort(pos + 20) & 0xFFFF;
            if (tail.getInt(pos) == EOCD_SIGNATURE && pos + EOCD_MIN_SIZE + commentLength == tailSize) {
                cdOffset = tail.getInt(pos + 16) & 0xFFFFFFFFL;
                break;
            }
        }
        // Before the central directory: uint64 block size, then the 16-byte magic.
        if (cdOffset < 32 || cdOffset > fileSize) {
            return null;
        }
        ByteBuffer footer = read(raf, cdOffset - 24, 24);
        byte[] magic = new byte[16];
        footer.position(8);
        footer.get(magic);
        long blockSize = footer.getLong(0);
        if (!Arrays.equals(magic, MAGIC) || blockSize < 24 || blockSize > cdOffset - 8) {
            return null;
        }
        // The block starts with the same uint64 size, which counts everything after it.
        long blockStart = cdOffset - blockSize - 8;
        if (read(raf, blockStart, 8).getLong(0) != blockSize) {
            return null;
        }
        // ID-value pairs: uint64 length (id + value), uint32 id, value of length - 4 bytes.
        long pos = blockStart + 8;
        long end = cdOffset - 24;
        while (pos + 12 <= end) {
            ByteBuffer header = read(raf, pos, 12);
            long length = header.getLong(0);
            if (length < 4 || length > end - pos - 8 || length - 4 > Integer.MAX_VALUE) {
                return null;
            }
            if (header.getInt(8) == id) {
                return read(raf, pos + 12, (int) (length - 4)).array();
            }
            pos += 8 + length;
        }
        return null;
    }

    private static ByteBuffer read(RandomAccessFile raf, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        raf.seek(offset);
        raf.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
