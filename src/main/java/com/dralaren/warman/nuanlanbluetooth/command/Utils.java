/*
 * Converts ints to and from the little-endian byte runs used in command frames. littleBys2Uint32
 * reverses Int2Bin, so 70000 written in three bytes reads back as 70000.
 */
package com.dralaren.warman.nuanlanbluetooth.command;

/**
 * 字节转换工具：命令帧中的数值均为小端序
 */
public class Utils {

    /**
     * 整数转为 length 个字节（小端序，低位在前）
     */
    public static byte[] Int2Bin(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Bytes of the value above length are dropped.
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /**
     * 从 offset 起读取 length 个字节（小端序）为无符号整数，是 Int2Bin 的逆运算
     */
    public static int littleBys2Uint32(byte[] bytes, int offset, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xff);
        }
        return value;
    }
}
