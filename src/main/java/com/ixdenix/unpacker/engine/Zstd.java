/*
 * Decodes one Zstandard frame held in a byte array into a new array sized by the frame's declared
 * content size. decompress parses the frame header and walks the blocks: raw blocks are copied,
 * RLE blocks are expanded, and compressed blocks go to decompressBlock, which writes straight into
 * the shared output at the current position. A compressed block first yields its literals, either
 * raw, one repeated byte, or Huffman-coded with a new or reused table. It then decodes the
 * sequence bitstream with three FSE state machines, for literal length, offset and match length,
 * and replays literals and back-references. One BlockState per frame carries the last Huffman
 * table, the last sequence tables and the three repeat offsets between blocks, so blocks must be
 * decoded in order; validation failures are raised as RecoveryException through err.
 */
package com.ixdenix.unpacker.engine;

/**
 * 纯 Java Zstandard 解压器 (只解压单帧)
 *
 * <p>支持:
 * <ul>
 *   <li>Raw_Block / RLE_Block / Compressed_Block</li>
 *   <li>Raw/RLE 字面量 · Huffman 1X/4X (含 FSE 压缩权重与 treeless 复用) · FSE 序列表 (Repeat/RLE/Predefined/FSE)</li>
 *   <li>偏移码重复 rep0/rep1/rep2</li>
 * </ul>
 *
 * <p>调试输出: 系统属性 {@code -Dzstd.debug=true} 时写到 stderr.
 *
 * <p>未实现: Dictionary, 内容校验和验证
 */
final class Zstd {

    private Zstd() {}

    /** 调试日志到 stderr, 由 -Dzstd.debug=true 控制 */
    static final boolean DEBUG = Boolean.getBoolean("zstd.debug");

    private static void dbg(final String msg) {
        if (DEBUG) System.err.println("[zstd] " + msg);
    }

    /* ============================================================
     * 常量 & 默认分布表
     * ============================================================ */

    /**
     * Highest code number for each sequence field: literal-length codes run 0..35, match-length
     * codes 0..52 and offset codes 0..31. Each is also the last valid index into that field's base
     * and bit tables, and it caps the symbols accepted in RLE and FSE table headers.
     */
    private static final int MAX_LL = 35;
    private static final int MAX_ML = 52;
    private static final int MAX_OFF = 31;
    /**
     * Largest accuracy log a block may declare for a custom FSE table of each sequence field;
     * buildSeqKind rejects larger values.
     */
    private static final int LL_FSE_LOG = 9;
    private static final int ML_FSE_LOG = 9;
    private static final int OFF_FSE_LOG = 8;

    /** LL baseValue (36 entries) */
    private static final int[] LL_BASE = {
        0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,
        16,18,20,22,24,28,32,40,48,64,128,256,512,1024,2048,4096,8192,16384,32768,65536
    };
    /**
     * Extra-bit counts parallel to LL_BASE: code c yields LL_BASE[c] plus an LL_BITS[c]-bit value
     * from the stream, e.g. code 24 gives 48 plus 4 bits, so lengths 48..63, and the next code
     * starts at 64.
     */
    private static final byte[] LL_BITS = {
        0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
        1,1,1,1,2,2,3,3,4,6,7,8,9,10,11,12,13,14,15,16
    };

    /** ML baseValue (53 entries) */
    private static final int[] ML_BASE = {
        3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,
        19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,
        37,39,41,43,47,51,59,67,83,99,131,259,515,1027,2051,4099,8195,16387,32771,65539
    };
    /**
     * Extra-bit counts parallel to ML_BASE: code 32 gives 35 plus 1 bit, i.e. 35 or 36, and code
     * 33 starts at 37.
     */
    private static final byte[] ML_BITS = {
        0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
        0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
        1,1,1,1,2,2,3,3,4,4,5,7,8,9,10,11,12,13,14,15,16
    };

    /** OF baseValue (32 entries) */
    private static final int[] OF_BASE = {
        0,1,1,5,13,29,61,125,253,509,1021,2045,4093,8189,16381,32765,
        65533,131069,262141,524285,1048573,2097149,4194301,8388605,16777213,33554429,67108861,134217725,
        268435453,536870909,1073741821,2147483645
    };
    /**
     * Offset code c reads c extra bits added to OF_BASE[c], e.g. code 3 gives 5 plus 3 bits,
     * values 5..12. decompressBlock treats codes with at most one extra bit as repeat-offset
     * selectors rather than explicit offsets.
     */
    private static final byte[] OF_BITS = {
        0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,
        16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31
    };

    /** LL 默认分布 (defaultNorm) */
    private static final short[] LL_DEF_NORM = {
        4, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1,
        2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 2, 1, 1, 1, 1, 1,
        -1, -1, -1, -1
    };
    /** ML 默认分布 */
    private static final short[] ML_DEF_NORM = {
        1, 4, 3, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1
    };
    /** OF 默认分布 */
    private static final short[] OF_DEF_NORM = {
        1, 1, 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, -1, -1, -1, -1, -1
    };

    /** block max 128 KiB (zstd spec 上限) */
    private static final int MAX_BLOCK = 128 * 1024;

    // FSE/Huffman 表最大尺寸 (按 spec)
    private static final int MAX_FSE_LOG = 15;      // FSE 表最大 log2
    private static final int MAX_HUF_LOG = 12;      // Huffman 表最大 log2
    private static final int MAX_HUF_WEIGHT = 12;   // Huffman 权重最大值
    private static final int MAX_FSE_SYMBOL = 255;  // Huffman header-compressed 权重最大符号号
    private static final int MIN_FSE_LOG = 5;       // FSE 表最小 log2
    /**
     * Four-stream Huffman literals need at least this many regenerated bytes; checked both in
     * decompressBlock and in hufDecode4X.
     */
    private static final int MIN_LITERALS_FOR_4_STREAMS = 6;

    /**
     * Every validation failure goes through here, so decoder errors surface as a RecoveryException
     * whose message starts with "zstd: ".
     */
    private static RecoveryException err(final String m) { return new RecoveryException("zstd: " + m); }
    private static void require(final boolean c, final String m) { if (!c) throw err(m); }

    /* ============================================================
     * 小工具
     * ============================================================ */

    private static long le64(final byte[] d, final int off) {
        // Bounds-checked so a read past the array fails through require; bytes are assembled least
        // significant first.
        require(off >= 0 && off + 8 <= d.length, "le64 越界");
        return (d[off] & 0xFFL) | ((d[off+1] & 0xFFL)<<8) | ((d[off+2] & 0xFFL)<<16)
             | ((d[off+3] & 0xFFL)<<24) | ((d[off+4] & 0xFFL)<<32) | ((d[off+5] & 0xFFL)<<40)
             | ((d[off+6] & 0xFFL)<<48) | ((d[off+7] & 0xFFL)<<56);
    }
    private static long le32(final byte[] d, final int off) {
        // Same little-endian read over four bytes, returned as long so the top byte stays
        // unsigned; callers cast to int when they want the raw 32 bits.
        require(off >= 0 && off + 4 <= d.length, "le32 越界");
        return (d[off] & 0xFFL) | ((d[off+1] & 0xFFL)<<8) | ((d[off+2] & 0xFFL)<<16) | ((d[off+3] & 0xFFL)<<24);
    }
    private static int highbit32(final int v) {
        // Index of the highest set bit, e.g. 27 (binary 11011) gives 4 and 1 gives 0; 0 would give
        // -1, and the callers here pass only positive values.
        return 31 - Integer.numberOfLeadingZeros(v);
    }

    /* ============================================================
     * Bit reader (零扩展 LE, 与 zstd BIT_DStream 语义一致)
     * ============================================================ */

    private static final class BitReader {
        /**
         * Reads a backward bitstream: start and limit bound the first eight bytes, ptr is where
         * the 8-byte window held in container begins, and bitsConsumed counts bits already taken
         * from that window's top end.
         */
        final byte[] buf; final int start; final int limit;
        int ptr; long container; int bitsConsumed;
        /**
         * Status codes from reload: more bytes ahead, window now pinned at the first byte, every
         * bit consumed, or more bits consumed than the stream held.
         */
        static final int BIT_UNFINISHED = 0;
        static final int BIT_END_OF_BUFFER = 1;
        static final int BIT_COMPLETED = 2;
        static final int BIT_OVERFLOW = 3;

        /**
         * The stream is read from its last byte toward its first. The last byte's highest set bit
         * is the end marker, and it and the zero bits above it count as consumed: last byte 0x05
         * has its top bit at 2, so bitsConsumed starts at 6. Inputs shorter than 8 bytes sit in
         * the low end of container and the empty high bytes also count as consumed, so 3 bytes
         * ending in 0x80 start at 1 + 40 = 41.
         */
        BitReader(final byte[] d, final int off, final int size) {
            this.buf = d; this.start = off; this.limit = off + 8;
            require(size >= 1, "位流为空");
            if (size >= 8) {
                final int end = off + size;
                this.ptr = end - 8;
                this.container = le64(d, this.ptr);
                final int last = d[end - 1] & 0xFF;
                require(last != 0, "位流无结束标记");
                this.bitsConsumed = 8 - highbit32(last);
            } else {
                this.ptr = off;
                long buffer = 0;
                for (int i = 0; i < size; i++) {
                    buffer |= (d[off + i] & 0xFFL) << (8 * i);
                }
                this.container = buffer;
                final int last = d[off + size - 1] & 0xFF;
                require(last != 0, "位流无结束标记");
                this.bitsConsumed = 8 - highbit32(last) + 8 * (8 - size);
            }
        }

        /** 取 bits 位 (不消费); 从 container MSB 端取 */
        long peek(final int bits) {
            if (bits == 0) return 0;
            // After the consumed bits are shifted off the top, the two right shifts bring the next
            // `bits` bits down to the low end; e.g. bits = 3 returns the top three unconsumed bits
            // as a value 0..7.
            return ((container << (bitsConsumed & 63)) >>> 1) >>> (63 - bits);
        }

        /** 跳 bits 位 (不返回 value) */
        void skip(final int bits) { bitsConsumed += bits; }

        /** 取并消费 (BIT_readBitsFast 等价) */
        long read(final int bits) {
            // Peeks then advances without reloading, so callers must reload before the window runs
            // out of unread bits.
            final long v = peek(bits);
            bitsConsumed += bits;
            return v;
        }

        /** 从缓冲区重新装载 container, 返回当前位流状态 */
        int reload() {
            // More than 64 consumed bits means reads ran past the data; fseDecompress uses this
            // status as its signal to stop emitting symbols.
            if (bitsConsumed > 64) return BIT_OVERFLOW;
            // At least eight bytes remain before the window, so it can move back by every whole
            // consumed byte, keeping the 0..7 leftover bits, without passing start.
            if (ptr >= limit) {
                final int nb = bitsConsumed >> 3;
                ptr -= nb; bitsConsumed &= 7;
                container = le64(buf, ptr);
                return BIT_UNFINISHED;
            }
            // The window already rests on the first byte and nothing more can be loaded; exactly
            // 64 consumed bits means the stream ended cleanly.
            if (ptr == start) {
                return bitsConsumed >= 64 ? BIT_COMPLETED : BIT_END_OF_BUFFER;
            }
            int nb = bitsConsumed >> 3;
            int res = BIT_UNFINISHED;
            // Near the front the move is clamped to the bytes left, so the window stops at start
            // and the unmoved consumed bits stay counted in bitsConsumed.
            if (ptr - nb < start) { nb = ptr - start; res = BIT_END_OF_BUFFER; }
            ptr -= nb; bitsConsumed -= nb * 8;
            container = le64(buf, ptr);
            return res;
        }

        /**
         * A stream ends exactly when the window sits on its first byte and all 64 bits, including
         * padding counted by the constructor, are consumed; the Huffman and sequence decoders
         * require this after their last symbol.
         */
        boolean endOfStream() { return (ptr == start) && bitsConsumed == 64; }
    }

    /* ============================================================
     * FSE — 表构建 + 解码 (零扩展 LE 位流)
     * ============================================================ */

    /** 一个归一化计数解析结果 */
    private static final class NCount {
        /**
         * norm holds one entry per symbol: a number of table cells, 0 for an absent symbol, or -1
         * for a less-than-one probability that still takes one cell. maxSV is the last symbol read
         * and headerSize the bytes the description used.
         */
        int tableLog;         // log2(size)
        int maxSV;            // 最大符号号 (inclusive)
        final short[] norm = new short[256];
        int headerSize;
    }

    /** 一个 FSE 解码表 (单符号版本, 用于字面量) */
    private static final class FseTable {
        /**
         * Per-state entries: the symbol emitted in that state, how many bits to read for the next
         * state, and the base those bits are added to.
         */
        byte[] symbol;       // [size]
        byte[] nbBits;       // [size]
        int[] newState;      // [size]
        int tableLog;
    }

    /** FSE 步长计算 */
    private static int tableStep(final int tableSize) {
        // Spreading step, e.g. size 32 gives 16+4+3 = 23 and size 64 gives 43; for the sizes built
        // here it is odd, so stepping by it modulo the size visits every cell once before
        // returning to 0.
        return (tableSize >>> 1) + (tableSize >>> 3) + 3;
    }

    /**
     * 解析 FSE 归一化计数表; headerSize 为消费的字节数.
     */
    private static NCount readNCount(final byte[] src, int pos, final int srcSize, final int maxSymbol) {
        // 不足 8 字节时复制到零填充的 8 字节缓冲区再解析
        final byte[] bf;
        final boolean shortBuf;
        final int avail;
        // With fewer than 8 bytes the description is copied into a zero-padded 8-byte buffer so
        // every 4-byte read below stays inside the array; pos then refers to that buffer.
        if (srcSize < 8) {
            bf = new byte[8];
            System.arraycopy(src, pos, bf, 0, srcSize);
            shortBuf = true;
            pos = 0; avail = 8;
        } else {
            shortBuf = false;
            bf = src;
            avail = srcSize;
        }
        final int endPtr = pos + avail;

        final NCount ns = new NCount();
        final int maxSV1 = maxSymbol + 1;

        final int bitStream0 = (int) le32(bf, pos);
        // The low four bits hold the accuracy log minus 5, so the log ranges 5..20 and values
        // above 15 are rejected.
        final int tableLog = (bitStream0 & 0xF) + MIN_FSE_LOG;
        require(tableLog <= MAX_FSE_LOG, "readNCount: tableLog 过大");
        int bitCount = 4;
        int bitStream = bitStream0 >>> 4;
        ns.tableLog = tableLog;
        int threshold = 1 << tableLog;
        // Counts are coded as count+1, and the cell budget is tracked plus one; decoding is
        // complete when only 1 remains, meaning all 1<<tableLog cells have been handed out.
        int remaining = threshold + 1;
        // nbBits is the width of the next count field, one more than the log of the current
        // threshold.
        int nbBits = tableLog + 1;
        boolean previous0 = false;
        int charnum = 0;
        int ip = pos;
        int nextCharnum;  // 当前字段解析后的符号数
        int nextBitCount; // 当前字段消费后的位计数

        for (;;) {
            if (previous0) {
                // 零计数之后的重复标记: 每 2 位给出 0~3 个额外零符号, 连续 12 组满值时整体跳 36 个
                int n = Integer.numberOfTrailingZeros(~bitStream | 0x80000000) / 2;
                // Twelve full pairs use 24 bits, so 36 symbols are skipped and ip moves 3 bytes
                // ahead, or, near the end of the buffer, ip is pinned at endPtr-4 and the offset
                // is carried in bitCount.
                while (n >= 12) {
                    charnum += 3 * 12;
                    if (ip <= endPtr - 7) {
                        ip += 3;
                    } else {
                        bitCount = (bitCount - (endPtr - 7 - ip) * 8) & 0x1F;
                        ip = endPtr - 4;
                    }
                    bitStream = (int) le32(bf, ip) >>> bitCount;
                    n = Integer.numberOfTrailingZeros(~bitStream | 0x80000000) / 2;
                }
                // The pair after the run of 3s gives the final 0..3 extra zeros; e.g. low bits
                // 1011 mean n = 1 and then 2, adding 3 + 2 = 5 zero symbols and consuming 4 bits.
                // Skipped symbols keep the array's default 0.
                nextCharnum = charnum + n * 3 + ((bitStream >>> (2 * n)) & 3);
                nextBitCount = bitCount + 2 * n + 2;
                if (nextCharnum >= maxSV1) break;
                // Once ip is past endPtr-7 and the next advance would read past endPtr-4, ip is
                // pinned at endPtr-4 and the surplus bytes move into bitCount.
                if (ip > endPtr - 7 && ip + (nextBitCount >> 3) > endPtr - 4) {
                    bitCount = (nextBitCount - (endPtr - 4 - ip) * 8) & 0x1F;
                    ip = endPtr - 4;
                } else {
                    ip += nextBitCount >> 3;
                    bitCount = nextBitCount & 7;
                }
                bitStream = (int) le32(bf, ip) >>> bitCount;
                charnum = nextCharnum;
            }

            // Values below max fit in nbBits-1 bits; larger ones take nbBits bits, with the upper
            // half folded back by subtracting max. Example: tableLog 5 gives threshold 32,
            // remaining 33, nbBits 6 and max 30, so a low 5-bit value of 7 uses 5 bits and decodes
            // to count 6.
            final int max = threshold * 2 - 1 - remaining;
            int count = bitStream & (threshold - 1);
            if (count < max) {
                nextBitCount = bitCount + nbBits - 1;
            } else {
                count = bitStream & (threshold * 2 - 1);
                if (count >= threshold) count -= max;
                nextBitCount = bitCount + nbBits;
            }
            // The stored value minus one: a stored 0 becomes -1, which costs one cell from the
            // budget just like count 1.
            count--;
            if (count >= 0) remaining -= count;
            else remaining--;

            nextCharnum = charnum + 1;
            ns.norm[charnum] = (short) count;
            previous0 = count == 0;

            // Once the budget falls below the threshold the fields shrink; continuing the example,
            // remaining 33 - 6 = 27 gives nbBits 5 and threshold 16.
            if (remaining < threshold) {
                if (remaining <= 1) break;
                nbBits = highbit32(remaining) + 1;
                threshold = 1 << (nbBits - 1);
            }
            if (nextCharnum >= maxSV1) break;

            if (ip > endPtr - 7 && ip + (nextBitCount >> 3) > endPtr - 4) {
                bitCount = (nextBitCount - (endPtr - 4 - ip) * 8) & 0x1F;
                ip = endPtr - 4;
            } else {
                ip += nextBitCount >> 3;
                bitCount = nextBitCount & 7;
            }
            bitStream = (int) le32(bf, ip) >>> bitCount;
            charnum = nextCharnum;
        }

        // A final budget other than 1 means the counts did not add up to the table size.
        require(remaining == 1, "readNCount: remaining != 1 (数据损坏)");
        require(nextCharnum <= maxSV1, "readNCount: 符号数超限");
        require(nextBitCount <= 32, "readNCount: bitCount > 32");

        ns.maxSV = nextCharnum - 1;
        // Adding 7 before dividing by 8 rounds a partly used byte up, so headerSize covers every
        // byte the description touched.
        nextBitCount += 7;
        ns.headerSize = ip + (nextBitCount >> 3) - pos;
        // With the padded buffer pos is 0, and the measured size must still fit in the real input.
        if (shortBuf) {
            require(ns.headerSize <= srcSize, "readNCount: 头部越界");
            ns.headerSize = Math.min(ns.headerSize, srcSize);
        }
        return ns;
    }

    /** 根据归一化计数构建 FSE 解码表 (单符号) */
    private static FseTable buildFseTable(final short[] norm, final int maxSV, final int tableLog) {
        // Symbols with -1 take single cells at the top, filled downward from mask, and their state
        // counter starts at 1; other symbols' counters start at their count.
        final int size = 1 << tableLog;
        final int mask = size - 1;

        final int[] symbolNext = new int[maxSV + 1];
        final int[] tableSymbol = new int[size];

        // 高端放 -1 (低概率) 符号
        int high = mask;
        for (int s = 0; s <= maxSV; s++) {
            final short n = norm[s];
            if (n == -1) {
                tableSymbol[high--] = s;
                symbolNext[s] = 1;
            } else {
                symbolNext[s] = n;
            }
        }

        // 铺开常规符号
        final int step = tableStep(size);
        int position = 0;
        // Regular symbols are spread over the cells below high by stepping with tableStep and
        // skipping the reserved top cells; when the counts sum to the table size the walk lands
        // back on 0, which the check below demands.
        for (int s = 0; s <= maxSV; s++) {
            final short n = norm[s];
            for (int i = 0; i < n; i++) {
                tableSymbol[position] = s;
                do { position = (position + step) & mask; }
                while (position > high);
            }
        }
        require(position == 0, "FSE 表构建: 铺开未闭合");

        // 构建 state 表
        final FseTable t = new FseTable();
        t.tableLog = tableLog;
        t.symbol = new byte[size];
        t.nbBits = new byte[size];
        t.newState = new int[size];

        // Each cell takes its symbol's next occurrence number n, from count up to 2*count-1, reads
        // nb = tableLog - highbit(n) bits and adds them to (n<<nb) - size. Example: tableLog 5 and
        // count 3 give n = 3, 4, 5 with bases 16, 0, 8 and widths 4, 3, 3, together covering all
        // 32 states.
        for (int u = 0; u < size; u++) {
            final int sym = tableSymbol[u];
            final int nextState = symbolNext[sym]++;
            t.symbol[u] = (byte) sym;
            final int nb = tableLog - highbit32(nextState);
            t.nbBits[u] = (byte) nb;
            t.newState[u] = (nextState << nb) - size;
        }
        return t;
    }

    /**
     * 用 FSE 解码 src[0..srcSize], 输出到 dst[0..dstMax).
     * 返回实际写入字节数.
     * 位流消费结束时直接停止; dstMax 决定可接受的最大 symbol 数.
     */
    private static int fseDecompress(final byte[] src, int srcPos, final int srcSize,
                                     final byte[] dst, final int dstMax, final int tableLog) {
        // 1) 读 NCount
        final NCount ns = readNCount(src, srcPos, srcSize, MAX_FSE_SYMBOL);
        // The description's log must fit the caller's limit, 6 for Huffman weights.
        require(ns.tableLog <= tableLog, "FSE: tableLog 超限");

        // 2) 构建单符号表
        final FseTable t = buildFseTable(ns.norm, ns.maxSV, ns.tableLog);
        final int dp0 = srcPos + ns.headerSize;
        final int cs = srcSize - ns.headerSize;
        require(cs > 0, "FSE: 位流为空");

        // 3) 解码 (双状态交错)
        final BitReader br = new BitReader(src, dp0, cs);
        // Two states alternate so symbols come out in encoded order; each initial state takes
        // tableLog bits.
        int s1 = (int) br.read(t.tableLog); br.reload();
        int s2 = (int) br.read(t.tableLog); br.reload();
        int op = 0;

        // Fast path: four symbols per reload while bytes remain ahead in the stream and at least
        // four output slots are free.
        while (br.reload() == BitReader.BIT_UNFINISHED && op < dstMax - 3) {
            dst[op++] = t.symbol[s1];
            s1 = t.newState[s1] + (int) br.read(t.nbBits[s1]);
            dst[op++] = t.symbol[s2];
            s2 = t.newState[s2] + (int) br.read(t.nbBits[s2]);
            dst[op++] = t.symbol[s1];
            s1 = t.newState[s1] + (int) br.read(t.nbBits[s1]);
            dst[op++] = t.symbol[s2];
            s2 = t.newState[s2] + (int) br.read(t.nbBits[s2]);
        }
        // 完成剩余符号
        while (true) {
            // Tail: single symbols alternate between the states with a reload after each; when a
            // reload reports overflow the stream is exhausted, and the other state's current
            // symbol is emitted as the last one.
            require(op <= dstMax - 2, "FSE: 输出超限");
            dst[op++] = t.symbol[s1];
            s1 = t.newState[s1] + (int) br.read(t.nbBits[s1]);
            if (br.reload() == BitReader.BIT_OVERFLOW) {
                require(op <= dstMax, "FSE: 输出超限");
                dst[op++] = t.symbol[s2];
                return op;
            }
            require(op <= dstMax - 2, "FSE: 输出超限");
            dst[op++] = t.symbol[s2];
            s2 = t.newState[s2] + (int) br.read(t.nbBits[s2]);
            if (br.reload() == BitReader.BIT_OVERFLOW) {
                require(op <= dstMax, "FSE: 输出超限");
                dst[op++] = t.symbol[s1];
                return op;
            }
        }
    }

    /* ============================================================
     * Huffman — 表描述读取 + 单/4 流解码
     * ============================================================ */

    private static final class HufTable {
        /**
         * Flat lookup table of 1<<tableLog entries indexed by the next tableLog bits; a symbol of
         * weight w occupies 2^(w-1) consecutive entries and consumes tableLog+1-w bits.
         */
        int tableLog;        // log2(size)
        byte[] symbol;       // [size]
        byte[] nbBits;       // [size]
    }

    /** Huffman 树描述解析结果: 解码表 + 消费字节数 */
    private static final class HufHeader {
        final HufTable table;
        int headerSize;

        HufHeader() {
            this.table = new HufTable();
        }
    }

    /**
     * 读取 Huffman 树描述 (src 位于树描述起点), 构建解码表.
     * headerSize 为消费字节数 (含 header-byte + payload).
     */
    private static HufHeader readHufTable(final byte[] src, final int pos, final int srcSize) {
        // Returns the decoding table and the byte length of the description; the last symbol's
        // weight is never stored and is derived from the others.
        require(srcSize >= 1, "Huffman 树描述为空");
        final int hdr = src[pos] & 0xFF;
        final int[] weights = new int[256 + 1]; // 最多 255 符号 + 隐含的最后一个符号
        final int nbSymbols;
        final int hsize;

        // A header byte of 128 or more means weights are stored directly as nibbles, e.g. 130
        // gives 3 symbols in 2 bytes, so hsize 3; below 128 the byte is the length of an
        // FSE-compressed weight stream.
        if (hdr >= 128) {
            // 直接权重模式 (4-bit packed, 每字节高 4 位为偶数序号符号)
            nbSymbols = hdr - 127;
            hsize = 1 + (nbSymbols + 1) / 2;
            require(hsize <= srcSize, "Huffman 直接权重越界");
            for (int n = 0; n < nbSymbols; n += 2) {
                final int b = src[pos + 1 + (n >> 1)] & 0xFF;
                weights[n + 0] = (b & 0xF0) >>> 4;
                // An odd symbol count leaves the low nibble of the last byte unused.
                if (n + 1 <= nbSymbols - 1) weights[n + 1] = b & 0xF;
            }
        } else {
            // FSE 压缩权重
            hsize = 1 + hdr;
            require(hsize <= srcSize, "Huffman FSE 权重越界");
            final byte[] tmp = new byte[255];
            // 返回值是解出的符号数
            nbSymbols = fseDecompress(src, pos + 1, hdr, tmp, tmp.length, 6);
            for (int n = 0; n < nbSymbols; n++) weights[n] = tmp[n] & 0xFF;
            // 最后一个符号权重为隐式推断, 下面统一处理
        }

        // 计算权重总和 (仅显式符号)
        int weightTotal = 0;
        // rankVal[w] counts symbols of each weight; each nonzero weight w stands for 2^(w-1) table
        // entries.
        int[] rankVal = new int[MAX_HUF_LOG + 2];
        for (int n = 0; n < nbSymbols; n++) {
            require(weights[n] <= MAX_HUF_WEIGHT, "Huffman 权重超限");
            rankVal[weights[n]]++;
            // 2^(w-1); w=0 贡献 0
            if (weights[n] == 0) continue;
            weightTotal += 1 << (weights[n] - 1);
        }

        require(weightTotal > 0, "Huffman 权重全零");

        // 计算 tableLog + 最后一个隐式符号
        final int tableLog = highbit32(weightTotal) + 1;
        require(tableLog <= MAX_HUF_LOG, "Huffman tableLog 超限");
        final int total = 1 << tableLog;
        final int rest = total - weightTotal;
        // rest 必须是 2 的幂
        final int lastW = highbit32(rest) + 1;
        require((1 << highbit32(rest)) == rest, "Huffman 树权重不完整");
        weights[nbSymbols] = lastW;
        rankVal[lastW]++;

        // 权重 1 的符号数必须 >= 2 且为偶数
        require(rankVal[1] >= 2 && (rankVal[1] % 2) == 0, "Huffman 树无效 (rank1)");

        final int nbSymbolsTotal = nbSymbols + 1;

        if (DEBUG) {
            final StringBuilder sb = new StringBuilder();
            for (int n = 0; n < nbSymbolsTotal; n++) sb.append(weights[n]).append(',');
            dbg("readHufTable: nbSym=" + nbSymbolsTotal + " tableLog=" + tableLog
                    + " weightTotal=" + weightTotal + " weights=[" + sb + "]");
        }

        // 构建起始 rank 位置
        final int[] rankStart = new int[MAX_HUF_LOG + 2];
        {
            // rankStart[w] becomes the first slot in huffSymbol for symbols of weight w.
            int cum = 0;
            for (int n = 0; n <= tableLog; n++) {
                rankStart[n] = cum;
                cum += rankVal[n];
            }
        }

        // 按权重排序符号 (stable: 按原始符号号升序填入同 rank 区)
        final int[] huffSymbol = new int[nbSymbolsTotal];
        // Counting sort by weight; symbols of equal weight keep ascending symbol order.
        for (int n = 0; n < nbSymbolsTotal; n++) {
            final int w = weights[n];
            huffSymbol[rankStart[w]++] = n;
        }

        // 构建单符号解码表
        final HufHeader header = new HufHeader();
        final HufTable t = header.table;
        t.tableLog = tableLog;
        t.symbol = new byte[total];
        t.nbBits = new byte[total];

        // Cells are filled from index 0 upward in increasing weight order. For the example,
        // symbols 1 and 2 take cells 0 and 1 with 3 bits, symbol 0 takes cells 2-3 with 2 bits,
        // and symbol 3 takes cells 4-7 with 1 bit.
        int symIdx = rankVal[0];  // 跳过权重 0 (无效)
        int filled = 0;
        for (int rank = 1; rank <= tableLog; rank++) {
            final int cnt = rankVal[rank];
            final int entries = 1 << (rank - 1);
            final byte nbBits = (byte) (tableLog + 1 - rank);
            for (int i = 0; i < cnt; i++) {
                final int sym = huffSymbol[symIdx + i];
                for (int j = 0; j < entries; j++) {
                    t.symbol[filled + j] = (byte) sym;
                    t.nbBits[filled + j] = nbBits;
                }
                filled += entries;
            }
            symIdx += cnt;
        }
        // Filling exactly the table size confirms the weights describe a complete code.
        require(filled == total, "Huffman 表未填满");

        header.headerSize = hsize;
        return header;
    }

    /** 单流 Huffman 解码 */
    private static void hufDecode1X(final HufTable t, final byte[] src,
                                    final int pos, final int srcSize,
                                    final byte[] dst, final int dstPos, final int dstSize) {
        // Each symbol is found by peeking tableLog bits and then skipping only its own code
        // length.
        final BitReader br = new BitReader(src, pos, srcSize);
        int p = dstPos;
        final int pEnd = dstPos + dstSize;
        int loops = 0;

        // 主循环: 4 次解码后 reload, 保证位容器不溢出.
        // 4×12 = 48 位, 加上初始 bitsConsumed ≤ 7, 总计 ≤ 55 < 64,
        // 故一次 reload 后可安全连续 4 次 peek.
        if (pEnd - dstPos > 3) {
            while (br.reload() == BitReader.BIT_UNFINISHED && p < pEnd - 3) {
                for (int i = 0; i < 4; i++) {
                    final int s = (int) br.peek(t.tableLog);
                    dst[p++] = t.symbol[s];
                    br.skip(t.nbBits[s]);
                }
                loops++;
                if (DEBUG && (loops % 4000) == 0) {
                    dbg("huf1X iter=" + loops + " p=" + (p - dstPos) + "/" + dstSize
                            + " ptr=" + (br.ptr - br.start)
                            + " bc=" + br.bitsConsumed
                            + " avail=" + (64 - br.bitsConsumed));
                }
            }
        } else {
            // 太短: 只用 reload 初始化 container
            br.reload();
        }
        if (DEBUG) dbg("huf1X 主循环退出: iter=" + loops + " p=" + (p - dstPos)
                + "/" + dstSize + " ptr=" + (br.ptr - br.start) + "/" + srcSize
                + " bc=" + br.bitsConsumed);

        // 逐个输出剩余符号
        while (p < pEnd) {
            // The remaining symbols are taken from the current window without further reloads, and
            // the end check then requires every bit and byte of the stream to be used.
            final int s = (int) br.peek(t.tableLog);
            final byte sym = t.symbol[s];
            final byte nb = t.nbBits[s];
            if (DEBUG) dbg("huf1X tail: p=" + (p - dstPos) + " idx=" + s
                    + " sym=" + (sym & 0xFF) + " nbBits=" + nb
                    + " bc=" + br.bitsConsumed
                    + " avail=" + (64 - br.bitsConsumed));
            dst[p++] = sym;
            br.skip(nb);
        }
        require(br.endOfStream(), "Huffman 单流未精确结束");
    }

    /** 4 流 Huffman 解码 */
    private static void hufDecode4X(final HufTable t, final byte[] src,
                                    final int pos, final int srcSize,
                                    final byte[] dst, final int dstPos, final int dstSize) {
        // Needs the 6-byte jump table plus at least one byte for each of the four streams.
        require(srcSize >= 10, "四流: 压缩数据过短");
        require(dstSize >= MIN_LITERALS_FOR_4_STREAMS, "四流: 字面量过少");

        // 跳转表: 前 3 段大小各 2 字节, 第 4 段为剩余部分
        final int s1 = (src[pos+0] & 0xFF) | ((src[pos+1] & 0xFF) << 8);
        final int s2 = (src[pos+2] & 0xFF) | ((src[pos+3] & 0xFF) << 8);
        final int s3 = (src[pos+4] & 0xFF) | ((src[pos+5] & 0xFF) << 8);
        final int s4 = srcSize - (6 + s1 + s2 + s3);
        require(s4 >= 0 && s4 <= srcSize, "四流: 长度越界");

        final int p0 = pos + 6;
        final int p1 = p0 + s1;
        final int p2 = p1 + s2;
        final int p3 = p2 + s3;

        // Each of the first three streams regenerates ceil(dstSize/4) bytes and the fourth the
        // rest, e.g. 10 literals split as 3, 3, 3 and 1.
        final int segmentSize = (dstSize + 3) / 4;
        final int oa = dstPos + segmentSize;
        final int ob = oa + segmentSize;
        final int oc = ob + segmentSize;
        final int oe = dstPos + dstSize;
        require(oc <= oe, "四流: 输出越界");

        // The streams are independent; each gets its own bit reader and must end exactly.
        hufDecode1X(t, src, p0, s1, dst, dstPos, oa - dstPos);
        hufDecode1X(t, src, p1, s2, dst, oa, ob - oa);
        hufDecode1X(t, src, p2, s3, dst, ob, oc - ob);
        hufDecode1X(t, src, p3, s4, dst, oc, oe - oc);
    }

    /* ============================================================
     * 序列模式 FSE 表 (含 nbAddBits / baseValue)
     * ============================================================ */

    private static final class SeqTable {
        /**
         * Like FseTable, but each state carries the base value and extra-bit count of its code
         * instead of the code itself, so the sequence decoder never consults the code tables.
         */
        int tableLog;
        int[] nextState;    // 重装基值 (减去 1<<tableLog)
        int[] baseValue;    // 符号基值
        byte[] nbBits;      // 状态转移位数
        byte[] nbAddBits;   // 附加位数
    }

    /** 从归一化计数构建序列 FSE 表 */
    private static SeqTable buildSeqTable(final short[] norm, final int maxSV, final int tableLog,
                                          final int[] baseVals, final byte[] bits) {
        // Same cell layout and state numbering as buildFseTable; only the payload stored per state
        // differs.
        final int size = 1 << tableLog;
        final int mask = size - 1;

        final int[] symbolNext = new int[maxSV + 1];
        final int[] tableSymbol = new int[size];

        // 高端放 -1 (低概率) 符号
        int high = mask;
        for (int s = 0; s <= maxSV; s++) {
            final short n = norm[s];
            if (n == -1) {
                tableSymbol[high--] = s;
                symbolNext[s] = 1;
            } else {
                symbolNext[s] = n;
            }
        }

        // 铺开
        final int step = tableStep(size);
        int position = 0;
        for (int s = 0; s <= maxSV; s++) {
            final short n = norm[s];
            for (int i = 0; i < n; i++) {
                tableSymbol[position] = s;
                do { position = (position + step) & mask; }
                while (position > high);
            }
        }
        require(position == 0, "序列 FSE 表铺开未闭合");

        // 构建
        final SeqTable t = new SeqTable();
        t.tableLog = tableLog;
        t.nextState = new int[size];
        t.baseValue = new int[size];
        t.nbBits = new byte[size];
        t.nbAddBits = new byte[size];

        for (int u = 0; u < size; u++) {
            final int sym = tableSymbol[u];
            final int nextState = symbolNext[sym]++;
            final int nb = tableLog - highbit32(nextState);
            t.nbBits[u] = (byte) nb;
            t.nextState[u] = (nextState << nb) - size;
            // The extra-bit count and base come from the field's tables, indexed by the cell's
            // code.
            t.nbAddBits[u] = bits[sym];
            t.baseValue[u] = baseVals[sym];
        }
        return t;
    }

    /** 从默认分布构建序列表 */
    private static SeqTable buildDefaultSeqTable(final short[] dist, final int tableLog,
                                                 final int[] baseVals, final byte[] bits) {
        // Predefined distributions list every symbol, so maxSV is the last index of the array.
        return buildSeqTable(dist, dist.length - 1, tableLog, baseVals, bits);
    }

    /** RLE 模式: 单符号 */
    private static SeqTable buildRleSeqTable(final int baseValue, final int addBits) {
        // A single state 0 with zero state bits: reading 0 bits returns 0, so the state never
        // changes and every sequence uses this symbol's base and extra bits.
        final SeqTable t = new SeqTable();
        t.tableLog = 0;
        t.nextState = new int[1];
        t.baseValue = new int[1];
        t.nbBits = new byte[1];
        t.nbAddBits = new byte[1];
        t.baseValue[0] = baseValue;
        t.nbAddBits[0] = (byte) addBits;
        return t;
    }

    /* ============================================================
     * 入口
     * ============================================================ */

    /**
     * 解压整个数组中的一个 zstd 帧.
     */
    public static byte[] decompress(final byte[] frame) {
        return decompress(frame, 0, frame.length);
    }

    /**
     * 指定范围解压.
     *
     * @param frame 输入字节 (不改动)
     * @param off   frame 起点
     * @param len   frame 长度
     */
    public static byte[] decompress(final byte[] frame, final int off, final int len) {
        // Six bytes are the minimum for magic, descriptor and a one-byte size; the magic is
        // compared byte by byte against the zstd frame magic.
        require(len >= 6, "帧过短");
        require((frame[off] & 0xFF) == 0x28 && (frame[off+1] & 0xFF) == 0xB5
                && (frame[off+2] & 0xFF) == 0x2F && (frame[off+3] & 0xFF) == 0xFD, "zstd 魔数无效");
        int p = off + 4;

        // Frame header descriptor: bits 7-6 choose the content-size field, bit 5 marks single
        // segment, bit 3 is reserved, bit 2 announces a checksum and bits 1-0 choose the
        // dictionary-ID width.
        final int fhd = frame[p++] & 0xFF;
        final int fcsFlag = (fhd >>> 6) & 0x3;
        final boolean singleSegment = (fhd & 0x20) != 0;
        final boolean contentChecksum = (fhd & 0x04) != 0;
        require((fhd & 0x08) == 0, "保留位非零");
        final int didFlag = fhd & 0x3;

        // 跳过 Window_Descriptor 与 Dictionary_ID
        if (!singleSegment) p += 1;
        // Dictionary-ID widths are 0, 1, 2 or 4 bytes; the ID is skipped, not used.
        p += didFlag == 3 ? 4 : didFlag;

        final long fcs;
        final int fcsLen;
        // 帧头 (含所有头部字段) 不应超出帧长; 内容长度字段宽 1, 2, 4 或 8 字节, 读之前先查
        require(p + (1 << fcsFlag) <= off + len, "帧头越界");
        // Two-byte sizes are stored minus 256, so bytes 0x10 0x00 mean 16 + 256 = 272.
        if (fcsFlag != 0) {
            switch (fcsFlag) {
                case 1: fcs = ((frame[p] & 0xFFL) | ((frame[p + 1] & 0xFFL) << 8)) + 256L; fcsLen = 2; break;
                case 2: fcs = (frame[p] & 0xFFL) | ((frame[p + 1] & 0xFFL) << 8)
                              | ((frame[p + 2] & 0xFFL) << 16) | ((frame[p + 3] & 0xFFL) << 24); fcsLen = 4; break;
                default: fcs = le64(frame, p); fcsLen = 8; break;
            }
        } else {
            // Without a size field only single-segment frames carry a one-byte size; other frames
            // are refused because the output is preallocated from this value.
            require(singleSegment, "无内容长度的流式帧");
            fcs = frame[p] & 0xFFL; fcsLen = 1;
        }
        p += fcsLen;
        // The 8-byte form can read as a negative long; that and anything above int range are
        // refused.
        require(fcs >= 0 && fcs <= Integer.MAX_VALUE, "内容长度超限");
        // 每个块至少占 4 字节 (3 字节块头 + 内容), 解压后不超过 MAX_BLOCK
        final long maxContent = ((long) (off + len - p) / 4) * MAX_BLOCK;
        require(fcs <= maxContent, "内容长度超出帧可容纳范围");

        // 按声明的内容长度预分配输出
        final int outSize = (int) fcs;
        final byte[] out = new byte[outSize];

        // Shared by every block of this frame; decompressBlock reads and updates it.
        final BlockState bs = new BlockState();
        boolean last = false;
        int dp = p;
        int writePos = 0;
        // 帧数据结束位置
        final int dataEnd = off + len;

        while (!last) {
            require(dp + 3 <= dataEnd, "块头越界");
            // The block header is 3 bytes little-endian: bit 0 last block, bits 1-2 type, bits
            // 3-23 size. Example: 0x21 0x00 0x00 is a last raw block of 4 bytes.
            final int hdr3 = (frame[dp] & 0xFF) | ((frame[dp + 1] & 0xFF) << 8)
                    | ((frame[dp + 2] & 0xFF) << 16);
            dp += 3;
            last = (hdr3 & 1) != 0;
            final int btype = (hdr3 >>> 1) & 3;
            final int bsize = hdr3 >>> 3;
            require(btype != 3, "保留块类型");
            require(bsize <= MAX_BLOCK, "块过大");
            // For RLE blocks the size is the regenerated length and only one byte is stored; for
            // raw and compressed blocks it is the stored length.
            final int bcap = btype == 1 ? 1 : bsize; // RLE 块只占 1 字节
            require(dp + bcap <= dataEnd, "块内容越界");

            switch (btype) {
                case 0:
                    require(writePos + bsize <= outSize, "Raw 块输出越界");
                    System.arraycopy(frame, dp, out, writePos, bsize);
                    dp += bsize;
                    writePos += bsize;
                    break;
                case 1:
                    require(writePos + bsize <= outSize, "RLE 块输出越界");
                    final byte b = frame[dp];
                    for (int i = 0; i < bsize; i++) out[writePos + i] = b;
                    dp += 1;
                    writePos += bsize;
                    break;
                case 2:
                    // A compressed block reports how many bytes it regenerated, which advances
                    // writePos; its own bounds checks use the whole output array.
                    final int dec = decompressBlock(frame, dp, bsize, out, writePos, bs);
                    dp += bsize;
                    writePos += dec;
                    break;
                default: throw err("保留块类型");
            }
        }

        // The output must match the declared content size exactly; a shorter decode fails here,
        // and blocks that would overrun it fail earlier.
        require(writePos == outSize,
                "输出长度不匹配: " + writePos + " != " + outSize);

        // Only the presence of the four trailing checksum bytes is checked; their value is not
        // compared.
        if (contentChecksum) {
            require(dp + 4 <= dataEnd, "校验和越界");
        }
        return out;
    }

    /* ============================================================
     * 压缩块解压
     * ============================================================ */

    private static final class BlockState {
        /**
         * State carried between blocks: hufTable for treeless literals, the three sequence tables
         * for repeat mode, and rep, the repeat offsets, which start as 1, 4 and 8.
         */
        HufTable hufTable;
        boolean hufValid;
        SeqTable llTable, ofTable, mlTable;
        boolean fseValid;
        final int[] rep = { 1, 4, 8 };
    }

    /**
     * Decodes one compressed block into dst at dstPos and returns the bytes written; literals go
     * into a separate array first, and the sequences then interleave copies from it with matches
     * taken from dst.
     */
    private static int decompressBlock(final byte[] src, final int pos, final int cSize,
                                       final byte[] dst, final int dstPos, final BlockState bs) {
        require(cSize >= 2, "压缩块过短");

        // === 1. 字面量节 ===
        int ip = pos;
        final int header0 = src[ip] & 0xFF;
        // The low two bits give the literals type: 0 raw, 1 one repeated byte, 2 Huffman with a
        // new table, 3 Huffman reusing the previous table; bits 2-3 give the size format.
        final int lt = header0 & 3;
        final int lsz;  // regenerated literals size
        final int lcsz; // compressed literals size (Raw/RLE 为 0)
        final int lhl;  // literals header length
        final byte[] literals; // decoded literals

        if (lt == 0) {
            // Raw_Literals_Block
            final int sh = (header0 >> 2) & 3;
            switch (sh) {
                case 1: {
                    lhl = 2;
                    lsz = (src[ip] & 0xFF | ((src[ip+1] & 0xFF) << 8)) >>> 4;
                    break;
                }
                case 3: {
                    lhl = 3;
                    lsz = (src[ip] & 0xFF | ((src[ip+1] & 0xFF) << 8) | ((src[ip+2] & 0xFF) << 16)) >>> 4;
                    break;
                }
                default: {
                    lhl = 1;
                    lsz = header0 >>> 3;
                    break;
                }
            }
            require(lsz <= MAX_BLOCK, "字面量过大");
            require(lhl + lsz <= cSize, "Raw 字面量越界");
            literals = new byte[lsz];
            System.arraycopy(src, ip + lhl, literals, 0, lsz);
            lcsz = 0;
        } else if (lt == 1) {
            // RLE_Literals_Block
            final int sh = (header0 >> 2) & 3;
            switch (sh) {
                case 1: {
                    require(cSize >= 3, "RLE 头越界");
                    lhl = 2;
                    lsz = (src[ip] & 0xFF | ((src[ip+1] & 0xFF) << 8)) >>> 4;
                    break;
                }
                case 3: {
                    require(cSize >= 4, "RLE 头越界");
                    lhl = 3;
                    lsz = (src[ip] & 0xFF | ((src[ip+1] & 0xFF) << 8) | ((src[ip+2] & 0xFF) << 16)) >>> 4;
                    break;
                }
                default: {
                    lhl = 1;
                    lsz = header0 >>> 3;
                    break;
                }
            }
            require(lsz <= MAX_BLOCK, "字面量过大");
            // Only the byte after the header is stored; it is repeated lsz times.
            final byte b = src[ip + lhl];
            literals = new byte[lsz];
            for (int i = 0; i < lsz; i++) literals[i] = b;
            lcsz = 0;
        } else {
            // Compressed_Literals_Block / Treeless_Literals_Block
            final int sh = (header0 >> 2) & 3;
            final int fourStream;
            // Four header bytes are read at once; each format takes its two sizes from different
            // bit ranges of this word.
            final int v = (int) ((src[ip] & 0xFFL) | ((src[ip+1] & 0xFFL) << 8) | ((src[ip+2] & 0xFFL) << 16) | ((src[ip+3] & 0xFFL) << 24));

            switch (sh) {
                // Formats 0 and 1 share a 3-byte header with two 10-bit sizes; 0 means one Huffman
                // stream and 1 four streams.
                case 1: {
                    lhl = 3;
                    lsz = (v >> 4) & 0x3FF;
                    lcsz = (v >> 14) & 0x3FF;
                    fourStream = 1;
                    break;
                }
                // 4-byte header with two 14-bit sizes and four streams.
                case 2: {
                    lhl = 4;
                    lsz = (v >> 4) & 0x3FFF;
                    lcsz = v >>> 18;
                    fourStream = 1;
                    break;
                }
                // 5-byte header with two 18-bit sizes; the compressed size spills into the fifth
                // byte.
                case 3: {
                    lhl = 5;
                    lsz = (v >> 4) & 0x3FFFF;
                    lcsz = (v >>> 22) + ((src[ip+4] & 0xFF) << 10);
                    fourStream = 1;
                    break;
                }
                default: {
                    lhl = 3;
                    lsz = (v >> 4) & 0x3FF;
                    lcsz = (v >> 14) & 0x3FF;
                    fourStream = 0;
                    break;
                }
            }
            require(lsz <= MAX_BLOCK, "字面量过大");
            if (fourStream == 1) require(lsz >= MIN_LITERALS_FOR_4_STREAMS, "四流模式字面量不足");
            require(lcsz + lhl <= cSize, "Huffman 字面量越界");

            ip += lhl;
            // 读 Huffman 表
            int treeBytes;
            // A new table description sits at the start of the compressed literals and is also
            // stored in the block state for later treeless blocks.
            if (lt == 2) {
                final HufHeader hdr = readHufTable(src, ip, lcsz);
                bs.hufTable = hdr.table;
                bs.hufValid = true;
                treeBytes = hdr.headerSize;
            } else {
                // lt == 3: treeless — 复用前次 Huffman 表
                require(bs.hufValid, "Repeat 字面量但无先验 Huffman 表");
                treeBytes = 0;
            }
            ip += treeBytes;
            // The compressed size includes the table description, so the Huffman streams get what
            // is left.
            final int streamSize = lcsz - treeBytes;
            require(streamSize > 0, "Huffman 位流为空");

            if (DEBUG) {
                dbg("litHdr: litType=" + lt
                        + " lhl=" + ((src[pos] >> 2) & 3)
                        + " litSize=" + lsz
                        + " litCSize=" + lcsz
                        + " lhSize=" + lhl
                        + " single=" + (fourStream == 0)
                        + " streamLen=" + streamSize
                        + " cSize=" + cSize);
            }

            literals = new byte[lsz];
            if (fourStream == 0) {
                // 单流
                hufDecode1X(bs.hufTable, src, ip, streamSize, literals, 0, lsz);
            } else {
                // 四流
                hufDecode4X(bs.hufTable, src, ip, streamSize, literals, 0, lsz);
            }
        }

        // === 2. 序列节 ===
        final int seqBase;      // first byte after literals section
        final int seqSize;      // remaining block size
        // The sequence section starts right after the literals section; for RLE literals only the
        // single stored byte counts, not lsz.
        if (lt == 0) {
            // Raw: header + data = lhl + lsz
            seqBase = pos + lhl + lsz;
            seqSize = cSize - lhl - lsz;
        } else if (lt == 1) {
            // RLE: header + 1 byte = lhl + 1
            seqBase = pos + lhl + 1;
            seqSize = cSize - lhl - 1;
        } else {
            // Compressed: header + compressed data = lhl + lcsz
            seqBase = pos + lhl + lcsz;
            seqSize = cSize - lhl - lcsz;
        }

        require(seqSize >= 1, "序列区为空");
        int sp = seqBase;

        // nbSeq 读取 (1-3 字节)
        int nbSeq = src[sp++] & 0xFF;
        // Sequence count: a byte below 128 is the count; 128-254 start a two-byte count
        // ((b0-128)<<8) + b1, e.g. 0x81 0x10 gives 272; 255 is followed by a 16-bit value plus
        // 0x7F00.
        if (nbSeq > 127) {
            if (nbSeq == 255) {
                require(sp + 2 <= seqBase + seqSize, "nbSeq 越界");
                nbSeq = (src[sp++] & 0xFF) | ((src[sp++] & 0xFF) << 8);
                nbSeq += 0x7F00; // 32512
            } else {
                require(sp < seqBase + seqSize, "nbSeq 越界");
                nbSeq = (nbSeq - 0x80) << 8;
                nbSeq += src[sp++] & 0xFF;
            }
        }

        // With no sequences the whole literal array is the block output, and nothing may follow
        // the count.
        if (nbSeq == 0) {
            // 仅字面量块
            require(seqBase + seqSize == sp, "序列区有多余数据");
            require(dstPos + literals.length <= dst.length, "输出越界");
            System.arraycopy(literals, 0, dst, dstPos, literals.length);
            return literals.length;
        }

        // === 3. 模式字节 ===
        final int blockEnd = seqBase + seqSize;
        require(sp < blockEnd, "模式字节越界");
        // Mode byte: bits 7-6 for literal lengths, 5-4 for offsets, 3-2 for match lengths; the
        // table descriptions follow in that same order.
        final int modes = src[sp++] & 0xFF;
        require((modes & 3) == 0, "保留模式位非零");

        final SeqKindResult llss = buildSeqKind(modes >>> 6, src, sp, blockEnd - sp,
                MAX_LL, LL_FSE_LOG, LL_BASE, LL_BITS, LL_DEF_NORM, bs.llTable, bs, true);
        sp += llss.headerSize;

        final SeqKindResult ofss = buildSeqKind((modes >> 4) & 3, src, sp, blockEnd - sp,
                MAX_OFF, OFF_FSE_LOG, OF_BASE, OF_BITS, OF_DEF_NORM, bs.ofTable, bs, false);
        sp += ofss.headerSize;

        final SeqKindResult mlss = buildSeqKind((modes >> 2) & 3, src, sp, blockEnd - sp,
                MAX_ML, ML_FSE_LOG, ML_BASE, ML_BITS, ML_DEF_NORM, bs.mlTable, bs, false);
        sp += mlss.headerSize;

        // === 4. 序列位流解码 ===
        final SeqTable ll = llss.table;
        final SeqTable ml = mlss.table;
        final SeqTable off = ofss.table;
        final int bitSize = (seqBase + seqSize) - sp;
        require(bitSize > 0, "序列位流为空");

        // The sequence bitstream runs to the end of the block; initial states are read in
        // literal-length, offset, match-length order.
        final BitReader br = new BitReader(src, sp, bitSize);
        int lp = 0; // literals position

        int stateLL = (int) br.read(ll.tableLog); br.reload();
        int stateOF = (int) br.read(off.tableLog); br.reload();
        int stateML = (int) br.read(ml.tableLog); br.reload();

        final int literalsSize = literals.length;
        int op = dstPos;
        // Repeat offsets are worked on in locals and written back to the block state only after
        // every sequence has decoded.
        int rep0 = bs.rep[0], rep1 = bs.rep[1], rep2 = bs.rep[2];

        for (int s = 0; s < nbSeq; s++) {
            final boolean last = (s == nbSeq - 1);

            // 取基值和附加位（state 转移前读取）
            final int ll_baseV = ll.baseValue[stateLL];
            final int ml_baseV = ml.baseValue[stateML];
            final int ofBaseV = off.baseValue[stateOF];
            final byte ll_addNb = ll.nbAddBits[stateLL];
            final byte ml_addNb = ml.nbAddBits[stateML];
            final byte ofAddNb = off.nbAddBits[stateOF];
            // 状态转移基值 + 下次位数（先取 baseValue/addBits，再取 nextState/nbBits，最后读附加位）
            final int ll_next = ll.nextState[stateLL];
            final int ml_next = ml.nextState[stateML];
            final int of_next = off.nextState[stateOF];
            final byte ll_nb = ll.nbBits[stateLL];
            final byte ml_nb = ml.nbBits[stateML];
            final byte ofNb = off.nbBits[stateOF];

            // 偏移与重复码; prevRep0 为本序列结束后成为 rep1 的值
            long offset;
            int prevRep0;
            // More than one offset extra bit means an explicit offset: base plus the bits becomes
            // the new rep0, and the old rep0 is kept in prevRep0 to become rep1 at the end of the
            // sequence.
            if (ofAddNb > 1) {
                offset = ofBaseV + br.read(ofAddNb);
                prevRep0 = rep0;
                rep0 = (int) offset;
            } else {
                // A zero literal length shifts which repeat offset a small offset code selects.
                final int ll0 = (ll_baseV == 0) ? 1 : 0;
                // With no extra bit the choice is rep0 normally, or rep1 when the literal length
                // is zero, in which case rep1 moves to the front.
                if (ofAddNb == 0) {
                    if (ll0 != 0) {
                        offset = rep1;
                        prevRep0 = rep0;
                        rep0 = (int) offset;
                    } else {
                        offset = rep0;
                        prevRep0 = rep1;
                    }
                    rep1 = rep2;
                } else {
                    // One extra bit plus the base and the zero-length shift form an index: 1 picks
                    // rep1, 3 picks rep0 minus 1, 2 picks rep2, and anything lower rep0. A result
                    // of 0 becomes -1, which the offset check before a match copy refuses.
                    final long repIdx = ofBaseV + ll0 + br.read(1);
                    int temp;
                    if (repIdx == 1L) {
                        temp = rep1;
                    } else if (repIdx == 3L) {
                        temp = rep0 - 1;
                    } else if (repIdx >= 2L) {
                        temp = rep2;
                    } else {
                        temp = rep0;
                    }
                    if (temp == 0) temp = -1;
                    if (repIdx != 1L) rep2 = rep1;
                    prevRep0 = rep0;
                    rep1 = rep2;
                    rep0 = temp;
                    offset = temp;
                }
            }

            // 匹配长度
            int mlBase = ml_baseV;
            // Extra bits are read in the order offset, match length, literal length.
            if (ml_addNb > 0) mlBase += (int) br.read(ml_addNb);
            // When the three fields' extra bits together reach 31 or more, a reload before the
            // literal-length bits keeps the reads within the 64-bit container.
            if (ml_addNb + ll_addNb + ofAddNb >= 31) {
                br.reload();
            }

            // 字面量长度
            int llBase = ll_baseV;
            if (ll_addNb > 0) llBase += (int) br.read(ll_addNb);

            if (DEBUG) {
                dbg("seq[" + s + "/" + nbSeq + "] ll=" + llBase + " ml=" + mlBase
                        + " off=" + offset
                        + " rep=[" + rep0 + "," + prevRep0 + "," + rep1 + "]"
                        + " ofBits=" + ofAddNb
                        + " ll0=" + (ll_baseV == 0 ? 1 : 0)
                        + " op=" + op
                        + " bc=" + br.bitsConsumed
                        + " stateOF=" + stateOF
                        + " | upd: llNb=" + ll_nb + " mlNb=" + ml_nb + " ofNb=" + ofNb
                        + " llNext=" + ll_next + " mlNext=" + ml_next + " ofNext=" + of_next
                        + " ptr=" + (br.ptr - br.start)
                        + " tbl=[" + ll.tableLog + "," + off.tableLog + "," + ml.tableLog + "]");
            }

            // 状态更新：LL, ML, OF 顺序
            if (!last) {
                // State bits are read after all extra bits, in the order literal length, match
                // length, offset; the last sequence reads none, so the stream can end exactly.
                stateLL = ll_next + (int) br.read(ll_nb);
                stateML = ml_next + (int) br.read(ml_nb);
                stateOF = of_next + (int) br.read(ofNb);
                br.reload();
                if (DEBUG) dbg("   -> 新状态 LL=" + stateLL + " ML=" + stateML + " OF=" + stateOF
                        + " bc=" + br.bitsConsumed
                        + " ptr=" + (br.ptr - br.start));
            }

            // 输出字面量
            final int litOp = op;
            op = litOp + llBase;
            final int matchEnd = op + mlBase;
            // Both the literal and match parts must fit in the output array, and the literals must
            // not run past the decoded literal array.
            require(matchEnd <= dst.length, "序列输出越界");
            final int litEnd = lp + llBase;
            require(litEnd <= literalsSize, "字面量越界");
            System.arraycopy(literals, lp, dst, litOp, llBase);

            // 输出匹配
            if (mlBase > 0) {
                // The offset is a distance back from the current write position; it may reach into
                // earlier blocks but not before index 0 of dst.
                require(offset > 0L && offset <= op, "匹配偏移越界 (offset=" + offset + ")");
                final int dist = (int) offset;
                int matchSrc = op - dist;
                // When the distance is at least the match length the ranges do not overlap, and n
                // equals the whole length, so one arraycopy does it. Otherwise bytes are copied
                // one at a time so freshly written bytes feed later ones: offset 1 with length 5
                // repeats the last byte five times, whereas System.arraycopy copies as if through
                // a temporary buffer.
                if (offset >= mlBase) {
                    // 无重叠
                    int n;
                    for (; mlBase > 0; mlBase -= n) {
                        n = Math.min(mlBase, Math.max(1, dist));
                        System.arraycopy(dst, matchSrc, dst, op, n);
                        op += n;
                        matchSrc += n;
                    }
                } else {
                    // 重叠复制: 逐字节
                    for (int i = 0; i < mlBase; i++) dst[op + i] = dst[matchSrc + i];
                    op = matchEnd;
                }
            }

            // 轮换 rep1/rep2
            rep2 = rep1; rep1 = prevRep0;
            lp = litEnd;
        }

        // After the last sequence every bit must be used; only then are the offsets and tables
        // saved for the next block to repeat.
        require(br.endOfStream(), "序列位流未精确结束");
        bs.rep[0] = rep0; bs.rep[1] = rep1; bs.rep[2] = rep2;
        bs.llTable = ll; bs.mlTable = ml; bs.ofTable = off;
        bs.fseValid = true;

        // === 5. 末尾字面量 (最后一个序列之后剩余的字面量) ===
        final int remainLiterals = literalsSize - lp;
        final int litDst = op + remainLiterals;
        require(litDst <= dst.length, "末段字面量越界");
        System.arraycopy(literals, lp, dst, op, remainLiterals);
        op = litDst;

        return op - dstPos;
    }

    /**
     * Returns the table for one sequence field and how many bytes its description used: mode 0
     * predefined, 1 RLE with one symbol byte, 2 an FSE description, 3 the previous block's table.
     */
    private static SeqKindResult buildSeqKind(final int mode, final byte[] src, final int ip,
                                              final int size, final int maxSym, final int maxLog,
                                              final int[] baseVals, final byte[] bits,
                                              final short[] defNorm, final SeqTable prev,
                                              final BlockState bs,
                                              final boolean isLL) {
        if (mode == 0) {
            final SeqTable t = buildDefaultSeqTable(defNorm, logOf(defNorm), baseVals, bits);
            return new SeqKindResult(t, 0);
        }
        if (mode == 1) {
            // RLE
            require(size >= 1, "RLE 表符号缺失");
            final int sym = src[ip] & 0xFF;
            require(sym <= maxSym, "RLE 符号超限");
            return new SeqKindResult(buildRleSeqTable(baseVals[sym], bits[sym]), 1);
        }
        if (mode == 3) {
            // Repeat
            require(prev != null && bs.fseValid, "Repeat 模式但无先验表");
            return new SeqKindResult(prev, 0);
        }
        // FSE
        final NCount nc = readNCount(src, ip, size, maxSym);
        require(nc.tableLog <= maxLog, "序列表 tableLog 超限");
        final SeqTable t = buildSeqTable(nc.norm, nc.maxSV, nc.tableLog, baseVals, bits);
        return new SeqKindResult(t, nc.headerSize);
    }

    /** 默认分布的 tableLog: OF 为 5, LL/ML 为 6 */
    private static int logOf(final short[] defNorm) {
        // Identified by reference, so only the OF_DEF_NORM array itself yields 5.
        if (defNorm == OF_DEF_NORM) return 5;
        return 6;
    }

    /**
     * Pairs a sequence table with the number of bytes its description consumed, so the caller can
     * advance to the next description.
     */
    private static final class SeqKindResult {
        final SeqTable table;
        final int headerSize;
        SeqKindResult(final SeqTable t, final int h) { this.table = t; this.headerSize = h; }
    }
}
