/*
 * Holds one APK's id, name and file records, and writes the APK's entry as a little-endian block.
 * The caller supplies the file-list offset, and the file count comes from the list. byteArraySize
 * must equal the length toByteArray writes, because callers add up sizes before any entry is
 * serialized. The id must be set before either method is called, since both encode it.
 */
package com.tencent.tp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

class ApkInfo {
    protected List<FileInfo> fileInfoList;
    protected String id;
    protected String name;

    public ApkInfo(String name) {
        this.fileInfoList = new ArrayList<FileInfo>();
        this.id = null;
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void addFileInfo(FileInfo fileInfo) {
        fileInfoList.add(fileInfo);
    }

    public List<FileInfo> getFileInfoList() {
        return fileInfoList;
    }

    public int byteArraySize() {
        byte[] idBuffer = id.getBytes(Charset.forName("UTF-8"));
        byte[] nameBuffer = name.getBytes(Charset.forName("UTF-8"));
        // Example: id "ab" and name "app" give 2 + 4 + 4 + 2 + 1 + 3 + 1 = 17 bytes, and the two
        // 1s are the NUL terminators.
        return 2 + 4 + 4 + idBuffer.length + 1 + nameBuffer.length + 1;
    }

    // uint16_t block_size;    // Block size in bytes.
    // block_size = 2 + 4 + 4 + id_length + 1 + name_length + 1
    // uint32_t file_num;
    // uint32_t file_list_offset; // 此apk的文件列表的offset，到TSB文件开头
    // std::string id;
    // std::string name;
    public byte[] toByteArray(int fileListOffset) {
        byte[] idBuffer = id.getBytes(Charset.forName("UTF-8"));
        byte[] nameBuffer = name.getBytes(Charset.forName("UTF-8"));
        int blockSize = this.byteArraySize();
        ByteBuffer buffer = ByteBuffer.allocate(blockSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Only the low 16 bits of the block size are stored.
        buffer.putShort((short) (blockSize & 0xffff));
        buffer.putInt(fileInfoList.size());
        buffer.putInt(fileListOffset);
        buffer.put(idBuffer);
        buffer.put((byte) 0);
        buffer.put(nameBuffer);
        buffer.put((byte) 0);
        return buffer.array();
    }
}
