/*
 * Reads big-endian integers, single bytes and NUL-stopped strings from a stream, and keeps a
 * running count of consumed bytes in offset. getHeaderLen uses these readers in sequence to walk a
 * UnityFS bundle header. It skips any 16-byte alignment padding and the compressed block-info
 * data, then returns where that data ends. The reader holds position state, so each call continues
 * from where the previous one stopped.
 */
package com.tencent.tp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class AssetBundleReader {

    private InputStream inputStream;
    private int offset;

    public AssetBundleReader(InputStream inputStream) {
        this.inputStream = inputStream;
        this.offset = 0;
    }

    /**
     * Big-endian, so bytes 00 00 01 02 yield 258. offset is advanced before reading, so it grows
     * by 4 even when EOFException is thrown.
     */
    public int readInt() throws IOException {
        offset += 4;
        int ch1 = inputStream.read();
        int ch2 = inputStream.read();
        int ch3 = inputStream.read();
        int ch4 = inputStream.read();
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        }
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }

    // read a byte
    public byte readByte() throws IOException {
        offset += 1;
        // At end of stream read() returns -1, which comes back as byte -1 instead of raising an
        // exception.
        return (byte) inputStream.read();
    }
    
    // 读取c string, 长度要定长，长度不够就填0.到length为止
    public String readStringNull(int length) throws IOException {
    	
    	byte data[] = new byte[length];    	
    	int i = 0;
        for (i = 0; i < data.length; i++) {
        	byte b = this.readByte();
            data[i] = b;
            if (b == 0) {
            	break;
            }
        }
        
        String str = new String(data, 0, i);    //第二个参数表示开始位置，第三个表示截取长度
        return str;
    }

    public long readLong() throws IOException {
        offset += 8;
        long ch1 = inputStream.read();
        long ch2 = inputStream.read();
        long ch3 = inputStream.read();
        long ch4 = inputStream.read();
        long ch5 = inputStream.read();
        long ch6 = inputStream.read();
        long ch7 = inputStream.read();
        long ch8 = inputStream.read();
        if ((ch1 | ch2 | ch3 | ch4 | ch5 | ch6 | ch7 | ch8) < 0) {
            throw new EOFException();
        }
        return ((ch1 << 56) + (ch2 << 48) + (ch3 << 40) + (ch4 << 32) + (ch5 << 24) + (ch6 << 16) + (ch7 << 8) + (ch8 << 0));
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Example: offset 45 with 16-byte blocks gives pos 13, so 3 is returned and offset becomes 48.
     * Only the counter moves and no bytes are read.
     */
    public int align(int bytePerBlock)// 返回所对齐的字节数
    {
        int pos = offset % bytePerBlock;
        if (pos > 0) {
            int skip = bytePerBlock - pos;
            offset += skip;
            return skip;
        }
        return 0;
    }

    /**
     * Returns 0 when the signature is not "UnityFS". Otherwise it returns the byte count from the
     * stream start through the end of the compressed block-info data.
     */
    public int getHeaderLen() throws IOException {
    		
        String signature = readStringNull(20);
    		if (!"UnityFS".equals(signature)) {
    			return 0;
    		}
  
        int version = readInt();
        String unityVersion = readStringNull(20);
        String unityRevision = readStringNull(20);
        long size = readLong();
        int compressedSize = readInt();
        int uncompressedSize = readInt();
        int flags = readInt();

        // 读离bundle文件头的距离有多少？ 
        int offset = getOffset();
     
        int padding = 0;
        // Only format version 7 and later pad to a 16-byte boundary. align moves the counter, and
        // the matching bytes are consumed just below.
        if (version >= 7) {            
            padding = align(16);
        }

        offset += padding;

        // padding
        if (padding > 0) {
            byte[] paddingbuf = new byte[padding];
            inputStream.read(paddingbuf);
        }

        // The compressed block info is read and discarded, so the result is header fields +
        // padding + compressedSize.
        byte[] blocks = new byte[compressedSize];
        inputStream.read(blocks);

        offset += compressedSize;
        return offset;
    }
}
