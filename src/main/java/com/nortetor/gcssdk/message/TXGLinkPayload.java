package com.nortetor.gcssdk.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Payload of a TXGLinkPacket: a little-endian buffer written from the start and read through its
 * own cursor, which resetIndex() moves back to the first byte.
 */
public class TXGLinkPayload {

    public ByteBuffer payload;

    /**
     * Read cursor, separate from the buffer's write position, so reading never changes size().
     */
    public int index;

    public TXGLinkPayload(int capacity) {
        payload = ByteBuffer.allocate(capacity);
        payload.order(ByteOrder.LITTLE_ENDIAN);
    }

    public ByteBuffer getData() {
        return payload;
    }

    /** Bytes written so far. */
    public int size() {
        // After fillPayload this equals the full capacity.
        return payload.position();
    }

    public void add(byte c) {
        // Writing past the capacity throws BufferOverflowException.
        payload.put(c);
    }

    public void resetIndex() {
        index = 0;
    }

    public byte getByte() {
        // Absolute read: it does not move the write position; an index past the capacity throws
        // IndexOutOfBoundsException.
        byte result = payload.get(index);
        index += 1;
        return result;
    }

    public short getUnsignedByte() {
        return (short) (getByte() & 0xFF);
    }

    public short getShort() {
        short result = payload.getShort(index);
        index += 2;
        return result;
    }

    public int getUnsignedShort() {
        return getShort() & 0xFFFF;
    }

    public int getInt() {
        int result = payload.getInt(index);
        index += 4;
        return result;
    }

    public long getUnsignedInt() {
        return getInt() & 0xFFFFFFFFL;
    }

    public void putByte(byte data) {
        add(data);
    }

    public void putShort(short data) {
        payload.putShort(data);
    }

    public void putUnsignedShort(int data) {
        // Only the low 16 bits are kept; 70000 would be stored as 4464.
        payload.putShort((short) data);
    }

    public void putInt(int data) {
        payload.putInt(data);
    }

    public void putByteArr(byte[] data) {
        payload.put(data);
    }

    /** Pads the payload with zeros up to its capacity. */
    public void fillPayload() {
        while (payload.hasRemaining()) {
            payload.put((byte) 0);
        }
    }
}
