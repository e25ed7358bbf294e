/*
 * Reads values in order and little-endian from the first count bytes of an array; it is used to
 * walk serialized user properties. Any read past that limit throws BufferUnderflowException.
 */
package io.seltatro.seltatro_client.file_sharing.database;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

class DataStream {
    private ByteBuffer buffer;

    public DataStream(byte[] bytes, int count) {
        buffer = ByteBuffer.wrap(bytes, 0, count);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public boolean atEnd() {
        return !buffer.hasRemaining();
    }

    public byte readByte() {
        return buffer.get();
    }

    public short readShort() {
        return buffer.getShort();
    }

    public int readInt() {
        return buffer.getInt();
    }

    /**
     * A string is stored as a 4-byte length followed by that many UTF-8 bytes.
     */
    public String readString() {
        int length = readInt();
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Calls position through Buffer, the type where that method is declared.
     */
    public void skip(int count) {
        ((Buffer) buffer).position(buffer.position() + count);
    }
}
