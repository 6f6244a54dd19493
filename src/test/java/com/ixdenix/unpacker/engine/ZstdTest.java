/*
 * Checks Zstd.decompress against frames produced by zstd-jni. It covers round trips of varied
 * inputs, a frame sitting at an offset inside a larger buffer, and a set of corrupted or
 * unsupported frames. Each rejected frame must raise RecoveryException with the "zstd: " prefix.
 */
package com.ixdenix.unpacker.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.luben.zstd.ZstdOutputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import org.junit.jupiter.api.Test;

class ZstdTest {

    /** 由 zstd-jni 压出的真实帧 */
    private static byte[] compress(final byte[] data, final int level) {
        return com.github.luben.zstd.Zstd.compress(data, level);
    }

    /** 类文本输入: 随机挑词, 大于一个 128 KiB 块 */
    private static byte[] text(final int size) {
        final String[] words = { "zstd", "frame", "block", "literal", "sequence", "offset", "解压", "数据", "\n" };
        // The fixed seed makes the generated text identical on every run, so a failure repeats.
        final Random r = new Random(1);
        final StringBuilder sb = new StringBuilder();
        while (sb.length() < size) sb.append(words[r.nextInt(words.length)]).append(r.nextInt(100)).append(' ');
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void roundTripsRealFrames() {
        final byte[] random = new byte[50_000];
        new Random(2).nextBytes(random);
        final byte[] run = new byte[300_000];
        Arrays.fill(run, (byte) 'a');
        // The inputs are multi-block text, incompressible random bytes, a long run of one byte,
        // and an empty array, each compressed at fast level 1 and strong level 19.
        for (final byte[] data : new byte[][] { text(300_000), random, run, new byte[0] }) {
            for (final int level : new int[] { 1, 19 }) {
                assertArrayEquals(data, Zstd.decompress(compress(data, level)), "level " + level);
            }
        }
    }

    @Test
    void decompressesFrameInsideLargerArray() {
        final byte[] data = text(5_000);
        final byte[] frame = compress(data, 3);
        final byte[] buf = new byte[frame.length + 20];
        // The 0x7F filler on both sides shows the decoder reads only the window starting at offset
        // 7 with frame.length bytes.
        Arrays.fill(buf, (byte) 0x7F);
        System.arraycopy(frame, 0, buf, 7, frame.length);
        assertArrayEquals(data, Zstd.decompress(buf, 7, frame.length));
    }

    @Test
    void refusesMalformedFrames() throws Exception {
        final byte[] data = text(5_000);
        final byte[] frame = compress(data, 3);

        final byte[] badMagic = frame.clone();
        // Changing the first byte breaks the magic number.
        badMagic[0] = 0x29;
        final byte[] reserved = frame.clone();
        // Bit 0x08 of the frame header descriptor is reserved in the zstd format, so a set bit
        // must be refused.
        reserved[4] |= 0x08;
        // A frame written through ZstdOutputStream is also expected to be refused.
        final ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        try (ZstdOutputStream zos = new ZstdOutputStream(streamed, 3)) {
            zos.write(data);
        }
        // Dropping the last 10 bytes makes the frame end before it is complete.
        final byte[] cut = Arrays.copyOf(frame, frame.length - 10);
        // 截断在帧头内: 2 字节内容长度只剩 1 字节
        final byte[] headerCut = Arrays.copyOf(frame, 6);
        // 单段帧, 2 字节内容长度 (减 256): 声明多一个字节
        final byte[] wrongSize = frame.clone();
        // Guard: top bits 011 mean single-segment with a 2-byte size, so byte 5 is the size field
        // being altered.
        assertTrue((wrongSize[4] & 0xE0) == 0x60);
        wrongSize[5]++;

        for (final byte[] bad : new byte[][] { badMagic, reserved, streamed.toByteArray(), cut, headerCut, wrongSize }) {
            final RecoveryException e = assertThrows(RecoveryException.class, () -> Zstd.decompress(bad));
            assertTrue(e.getMessage().startsWith("zstd: "), e.getMessage());
        }
    }
}
