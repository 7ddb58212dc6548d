/*
 * Builds a TSB image: a fixed 36-byte header followed by a body. The body holds every APK entry in
 * insertion order, then every file record grouped by APK in the same order. makeBodyBlock makes
 * two passes. The first sums entry sizes to find where the file lists start, and the second writes
 * entries and records while advancing that offset. makeHeaderBlock takes the finished body for its
 * CRC32 and lengths, so getData builds the body first.
 */
package com.tencent.tp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

class TsbFile {
    private List<ApkInfo> apkInfoList;
    private byte[] magic;
    private int version;
    private int headerSize;

    public TsbFile() {
        apkInfoList = new ArrayList<ApkInfo>();
        magic = new byte[] {0, 127, 84, 127, 83, 127, 66, 0};
        version = 0x00010001;
        // 36 bytes: 8 magic bytes plus the seven 4-byte fields that makeHeaderBlock writes.
        headerSize = 12 + 16 + 4 + 4;
    }

    public void addApkInfo(ApkInfo apkInfo) {
        apkInfoList.add(apkInfo);
    }

    /**
     * Fields after magic: zero, version, CRC32 of the body, total length, body length, header size
     * (where the body starts), zero.
     */
    public byte[] makeHeaderBlock(byte[] bodyBuffer) {
        CRC32 crcobj = new CRC32();
        crcobj.update(bodyBuffer);
        ByteBuffer buffer = ByteBuffer.allocate(headerSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(magic);
        buffer.putInt(0);
        buffer.putInt(version);
        buffer.putInt((int) (crcobj.getValue() & 0xffffffffL));
        buffer.putInt(headerSize + bodyBuffer.length);
        buffer.putInt(bodyBuffer.length);
        buffer.putInt(headerSize);
        buffer.putInt(0);
        return buffer.array();
    }

    public byte[] makeBodyBlock() {
        // Offsets count from the body start. Example: entries of 17 and 20 bytes put the first
        // file list at 37, and if its records total 30 bytes the second APK's list starts at 67.
        int fileListOffset = 0;
        for (ApkInfo apkInfo : apkInfoList) {
            fileListOffset += apkInfo.byteArraySize();
        }
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            try (ByteArrayOutputStream filelistStream = new ByteArrayOutputStream()) {
                for (ApkInfo apkInfo : apkInfoList) {
                    // The precomputed offsets hold only because toByteArray writes exactly
                    // byteArraySize bytes.
                    byte[] apkInfoBytes = apkInfo.toByteArray(fileListOffset);
                    baos.write(apkInfoBytes);
                    int size = 0;
                    for (FileInfo fi : apkInfo.getFileInfoList()) {
                        byte[] fileinfoBytes = fi.toByteArray();
                        size += fileinfoBytes.length;
                        filelistStream.write(fileinfoBytes);
                    }
                    fileListOffset += size;
                }
                try (ByteArrayOutputStream datastream = new ByteArrayOutputStream()) {
                    datastream.write(baos.toByteArray());
                    datastream.write(filelistStream.toByteArray());
                    return datastream.toByteArray();
                }
            }
        }
        catch (IOException e) {
            // Returns null if writing to the in-memory streams throws an IOException.
            return null;
        }
    }

    // 生成完整的TSB数据（头部 + body）
    public byte[] getData() {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] bodyBytes = makeBodyBlock();
            byte[] headerBytes = makeHeaderBlock(bodyBytes);
            if (bodyBytes != null && headerBytes != null) {
                baos.write(headerBytes);
                baos.write(bodyBytes);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

}
