package com.ixdenix.unpacker.engine;

import java.nio.file.Files;
import java.nio.file.Path;

/** 示例: 解压 args[0] 的 .zst 文件, 写到 args[1] */
public final class ZstdExample {

    public static void main(final String[] args) throws Exception {
        Files.write(Path.of(args[1]), Zstd.decompress(Files.readAllBytes(Path.of(args[0]))));
    }
}
