/*
 * One file record holding a CRC, a size and a name. toByteArray writes it as a little-endian
 * block: 16-bit length, 16-bit zero, 32-bit CRC, 32-bit size and NUL-terminated UTF-8 name.
 */
package com.tencent.tp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

class FileInfo {
    protected long crc;
    protected long size;
    protected String name;

    public FileInfo(long crc, long size, String name) {
        this.crc = crc;
        this.size = size;
        this.name = name;
    }

    public byte[] toByteArray() {
        byte[] nameBuffer = name.getBytes(Charset.forName("UTF-8"));
        // Example: name "a.txt" gives 2 + 2 + 4 + 4 + 5 + 1 = 18 bytes.
        int blockSize = 2 + 2 + 4 + 4 + nameBuffer.length + 1;
        ByteBuffer buffer = ByteBuffer.allocate(blockSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) (blockSize & 0xffff));
        // 不知道是啥玩意
        buffer.putShort ((short) 0);
        // Only the low 32 bits of crc and size are kept.
        buffer.putInt((int) (crc & 0xffffffffL));
        buffer.putInt((int) (size & 0xffffffffL));
        buffer.put(nameBuffer);
        buffer.put((byte) 0);
        return buffer.array();
    }
}
