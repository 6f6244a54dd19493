package com.ixdenix.unpacker.engine;

/** 解压失败 (输入损坏或不支持); Zstd 的消息以 "zstd: " 开头 */
public class RecoveryException extends RuntimeException {

    public RecoveryException(final String message) {
        super(message);
    }
}
