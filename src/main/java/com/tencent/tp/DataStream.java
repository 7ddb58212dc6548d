/*
 * Reads big-endian integers, single bytes and NUL-stopped strings from a stream, and counts
 * consumed bytes in offset. readInt also prints each of its four raw byte values to standard
 * output. The reader keeps its position, so successive calls continue from where the last one
 * stopped.
 */
package com.tencent.tp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class DataStream {

    private InputStream inputStream;
    private int offset;

    public DataStream(InputStream inputStream) {
        this.inputStream = inputStream;
        this.offset = 0;
    }

    /**
     * offset grows by 4 before reading, even if EOFException follows. Each raw byte, or -1 at end
     * of stream, is printed.
     */
    public int readInt() throws IOException {
        offset += 4;
        int ch1 = inputStream.read();
        int ch2 = inputStream.read();
        int ch3 = inputStream.read();
        int ch4 = inputStream.read();
        System.out.println("ch1: " + ch1);
        System.out.println("ch2: " + ch2);
        System.out.println("ch3: " + ch3);
        System.out.println("ch4: " + ch4);
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        }
        // Example: bytes 00 00 01 02 give 258.
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }

    // read a byte
    public byte readByte() throws IOException {
        offset += 1;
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

    /**
     * Eight bytes combined most significant first. Any -1 from end of stream makes the OR negative
     * and raises EOFException.
     */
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

    /**
     * Counts bytes requested through these readers, including those from reads that hit end of
     * stream.
     */
    public int getOffset() {
        return offset;
    }
}
