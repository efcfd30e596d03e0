/*
 * Keeps a message in memory as a map from field number to an ordered list of values, with typed
 * setters and getters that convert between numbers, booleans and strings. When a field is absent,
 * a getter at index 0 falls back to the default from the attached ProtoBufType. outputTo and parse
 * use their own big-endian format built on DataOutputStream and DataInputStream: a version int,
 * the field count, then for each field its number, its value count and one tagged value after
 * another. A nested message is written as its type name plus its own complete encoding with a
 * length prefix, and parse reads it back recursively.
 */
package com.google.common.io.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProtoBuf implements Serializable {

    private static final long serialVersionUID = 0x1L;

    /**
     * outputTo writes this first and parse requires it to match exactly, throwing IOException for
     * any other value.
     */
    private static final int TYPE_STREAM_VERSION = 0x1;

    /**
     * One-byte tags before each encoded value. writeValue and readValue must use the same numbers,
     * or bytes written earlier will no longer read back.
     */
    private static final byte TYPE_NULL = (byte) 0x0;

    private static final byte TYPE_STRING = (byte) 0x1;

    private static final byte TYPE_INT = (byte) 0x2;

    private static final byte TYPE_LONG = (byte) 0x3;

    private static final byte TYPE_BOOL = (byte) 0x4;

    private static final byte TYPE_BYTES = (byte) 0x5;

    private static final byte TYPE_PROTO = (byte) 0x6;

    public static final Boolean FALSE = Boolean.FALSE;

    public static final Boolean TRUE = Boolean.TRUE;

    /**
     * None of the shown mutators leaves an empty list here: remove, setSingleValue and parse drop
     * or skip empty ones. Parsed lists may still hold null elements that came from TYPE_NULL. The
     * LinkedHashMap keeps fields in the order they were first inserted, and outputTo writes them
     * in that order.
     */
    private final Map<Integer, List<Object>> mValues = new LinkedHashMap<Integer, List<Object>>();

    /**
     * May be null. Then no defaults apply, and nested messages are typed during parse by their
     * written name.
     */
    private final ProtoBufType mType;

    public ProtoBuf(ProtoBufType type) {
        mType = type;
    }

    public ProtoBufType getType() {
        return mType;
    }

    /**
     * Only stored values count, not type defaults. So an unset field with a default gives false
     * here, yet getInt still returns that default.
     */
    public boolean has(int fieldNumber) {
        List<Object> values = mValues.get(fieldNumber);
        return values != null && !values.isEmpty();
    }

    public int getCount(int fieldNumber) {
        List<Object> values = mValues.get(fieldNumber);
        return values != null ? values.size() : 0;
    }

    /**
     * An index out of range is ignored. Because index is an int, List.remove(int) removes by
     * position. When the last value goes, the key is dropped too, so has, getCount and outputTo
     * all treat the field as absent.
     */
    public void remove(int fieldNumber, int index) {
        List<Object> values = mValues.get(fieldNumber);
        if (values == null || (index < 0) || (index >= values.size())) {
            return;
        }
        values.remove(index);
        if (values.isEmpty()) {
            mValues.remove(fieldNumber);
        }
    }

    /**
     * Returns a new empty message typed by this field's child type; it is not attached until
     * passed to setProtoBuf or addProtoBuf.
     */
    public ProtoBuf createGroup(int fieldNumber) {
        return new ProtoBuf(mType != null ? mType.getChildType(fieldNumber) : null);
    }

    /**
     * set replaces every value of the field with this one, and a null value clears the field.
     * addString with null adds nothing.
     */
    public void setString(int fieldNumber, String value) {
        setSingleValue(fieldNumber, value);
    }

    public void addString(int fieldNumber, String value) {
        addValue(fieldNumber, value);
    }

    public String getString(int fieldNumber) {
        return getString(fieldNumber, 0);
    }

    /**
     * Values that are not strings go through String.valueOf, so an Integer 42 gives "42". With no
     * stored value and no default, or with an index past the end other than 0, the result is null.
     */
    public String getString(int fieldNumber, int index) {
        Object value = getValue(fieldNumber, index);
        if (value == null) {
            return null;
        }
        return value instanceof String ? (String) value : String.valueOf(value);
    }

    public void setInt(int fieldNumber, int value) {
        setSingleValue(fieldNumber, value);
    }

    public void addInt(int fieldNumber, int value) {
        addValue(fieldNumber, value);
    }

    public int getInt(int fieldNumber) {
        return getInt(fieldNumber, 0);
    }

    /**
     * Converts whatever is stored: Boolean true gives 1, "17" gives 17, "abc" gives 0, and a Long
     * is cut down by intValue. An absent value with no default also gives 0.
     */
    public int getInt(int fieldNumber, int index) {
        Object value = getValue(fieldNumber, index);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public void setLong(int fieldNumber, long value) {
        setSingleValue(fieldNumber, value);
    }

    public void addLong(int fieldNumber, long value) {
        addValue(fieldNumber, value);
    }

    public long getLong(int fieldNumber) {
        return getLong(fieldNumber, 0);
    }

    /**
     * Uses the same conversions as getInt but keeps all 64 bits; text that fails to parse and
     * absent values give 0L.
     */
    public long getLong(int fieldNumber, int index) {
        Object value = getValue(fieldNumber, index);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1L : 0L;
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    public void setBool(int fieldNumber, boolean value) {
        setSingleValue(fieldNumber, value);
    }

    public void addBool(int fieldNumber, boolean value) {
        addValue(fieldNumber, value);
    }

    public boolean getBool(int fieldNumber) {
        return getBool(fieldNumber, 0);
    }

    /**
     * Any non-zero int counts as true, after intValue. For example, Long 4294967296 becomes 0 and
     * so returns false. A string is true only for "true", ignoring case.
     */
    public boolean getBool(int fieldNumber, int index) {
        Object value = getValue(fieldNumber, index);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return false;
    }

    /**
     * Stores a copy, so later changes to the caller's array do not reach the message; getBytes
     * also hands out copies. A null array clears the field.
     */
    public void setBytes(int fieldNumber, byte[] value) {
        setSingleValue(fieldNumber, copyBytes(value));
    }

    public void addBytes(int fieldNumber, byte[] value) {
        addValue(fieldNumber, copyBytes(value));
    }

    public byte[] getBytes(int fieldNumber) {
        return getBytes(fieldNumber, 0);
    }

    public byte[] getBytes(int fieldNumber, int index) {
        Object value = getValue(fieldNumber, index);
        return value instanceof byte[] ? copyBytes((byte[]) value) : null;
    }

    /**
     * The nested message is kept by reference, not copied, so later changes to it show up here and
     * are serialized. Null clears the field.
     */
    public void setProtoBuf(int fieldNumber, ProtoBuf value) {
        setSingleValue(fieldNumber, value);
    }

    public void addProtoBuf(int fieldNumber, ProtoBuf value) {
        addValue(fieldNumber, value);
    }

    public ProtoBuf getProtoBuf(int fieldNumber) {
        return getProtoBuf(fieldNumber, 0);
    }

    public ProtoBuf getProtoBuf(int fieldNumber, int index) {
        Object value = getValue(fieldNumber, index);
        return value instanceof ProtoBuf ? (ProtoBuf) value : null;
    }

    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        outputTo(out);
        return out.toByteArray();
    }

    /**
     * Layout: version, field count, then for each field its number, its value count and the tagged
     * values. The stream is flushed but not closed; the caller still owns it.
     */
    public void outputTo(OutputStream outputStream) throws IOException {
        DataOutputStream dos = new DataOutputStream(outputStream);
        dos.writeInt(TYPE_STREAM_VERSION);
        dos.writeInt(mValues.size());
        for (Map.Entry<Integer, List<Object>> entry : mValues.entrySet()) {
            dos.writeInt(entry.getKey().intValue());
            List<Object> values = entry.getValue();
            dos.writeInt(values.size());
            for (Object value : values) {
                writeValue(dos, value);
            }
        }
        dos.flush();
    }

    public void parse(byte[] bytes) throws IOException {
        parse(new ByteArrayInputStream(bytes));
    }

    /**
     * The old content is cleared before reading, so a stream that fails partway leaves the message
     * partly filled. If a field number appears twice, the later list replaces the earlier one.
     * Each nested value gets its field number so that readValue can use the parent's child type.
     */
    public void parse(InputStream inputStream) throws IOException {
        mValues.clear();
        DataInputStream dis = new DataInputStream(inputStream);
        int streamVersion = dis.readInt();
        if (streamVersion != TYPE_STREAM_VERSION) {
            throw new IOException("Unsupported proto stream version: " + streamVersion);
        }
        int fieldCount = dis.readInt();
        for (int i = 0; i < fieldCount; i++) {
            int fieldNumber = dis.readInt();
            int valueCount = dis.readInt();
            ArrayList<Object> values = new ArrayList<Object>();
            for (int j = 0; j < valueCount; j++) {
                values.add(readValue(dis, fieldNumber));
            }
            if (!values.isEmpty()) {
                mValues.put(Integer.valueOf(fieldNumber), values);
            }
        }
    }

    /**
     * Replaces the field's list with a one-element list. An existing key keeps its place in the
     * map's order.
     */
    private void setSingleValue(int fieldNumber, Object value) {
        if (value == null) {
            mValues.remove(Integer.valueOf(fieldNumber));
            return;
        }
        ArrayList<Object> values = new ArrayList<Object>(1);
        values.add(value);
        mValues.put(Integer.valueOf(fieldNumber), values);
    }

    private void addValue(int fieldNumber, Object value) {
        if (value == null) {
            return;
        }
        Integer key = Integer.valueOf(fieldNumber);
        List<Object> values = mValues.get(key);
        if (values == null) {
            values = new ArrayList<Object>();
            mValues.put(key, values);
        }
        values.add(value);
    }

    /**
     * A default is used only when the field has no stored values and index is 0, since a non-empty
     * list always covers index 0. For example, index 5 of a two-value field gives null. A default
     * byte array is copied so callers can't change the type's shared default.
     */
    private Object getValue(int fieldNumber, int index) {
        List<Object> values = mValues.get(Integer.valueOf(fieldNumber));
        if (values != null && (index >= 0) && index < values.size()) {
            return values.get(index);
        }
        if (index == 0 && mType != null) {
            Object value = mType.getDefaultValue(fieldNumber);
            return value instanceof byte[] ? copyBytes((byte[]) value) : value;
        }
        return null;
    }

    private static byte[] copyBytes(byte[] value) {
        if (value == null) {
            return null;
        }
        byte[] result = new byte[value.length];
        System.arraycopy(value, 0, result, 0, value.length);
        return result;
    }

    /**
     * Each value is its tag followed by its payload. A nested message also carries its type name,
     * so a reader without a schema can resolve the type. The typed setters store only the six
     * handled classes.
     */
    private void writeValue(DataOutputStream dos, Object value) throws IOException {
        if (value == null) {
            dos.writeByte(TYPE_NULL);
        } else if (value instanceof String) {
            dos.writeByte(TYPE_STRING);
            writeString(dos, (String) value);
        } else if (value instanceof Integer) {
            dos.writeByte(TYPE_INT);
            dos.writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
            dos.writeByte(TYPE_LONG);
            dos.writeLong(((Long) value).longValue());
        } else if (value instanceof Boolean) {
            dos.writeByte(TYPE_BOOL);
            dos.writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof byte[]) {
            dos.writeByte(TYPE_BYTES);
            writeBytes(dos, (byte[]) value);
        } else if (value instanceof ProtoBuf) {
            dos.writeByte(TYPE_PROTO);
            ProtoBuf nested = (ProtoBuf) value;
            ProtoBufType nestedType = nested.getType();
            writeString(dos, nestedType != null ? nestedType.getName() : null);
            writeBytes(dos, nested.toByteArray());
        } else {
            throw new IOException("Unsupported proto value type: " + value.getClass().getName());
        }
    }

    /**
     * A nested message is typed first by the parent's child type for this field, and only when
     * that is missing by the name read from the stream.
     */
    private Object readValue(DataInputStream dis, int fieldNumber) throws IOException {
        byte type = dis.readByte();
        switch (type) {
        case TYPE_NULL:
            return null;
        case TYPE_STRING:
            return readString(dis);
        case TYPE_INT:
            return Integer.valueOf(dis.readInt());
        case TYPE_LONG:
            return Long.valueOf(dis.readLong());
        case TYPE_BOOL:
            return Boolean.valueOf(dis.readBoolean());
        case TYPE_BYTES:
            return readBytes(dis);
        case TYPE_PROTO: {
            String typeName = readString(dis);
            byte[] nestedBytes = readBytes(dis);
            ProtoBufType nestedType = mType != null ? mType.getChildType(fieldNumber) : null;
            if (nestedType == null) {
                nestedType = ProtoBufType.resolveType(typeName);
            }
            ProtoBuf nested = new ProtoBuf(nestedType);
            nested.parse(nestedBytes);
            return nested;
        }
        default:
            throw new IOException("Unknown proto value type: " + type);
        }
    }

    /**
     * A length of -1 marks null, and readBytes turns any negative length back into null.
     */
    private static void writeBytes(DataOutputStream dos, byte[] value) throws IOException {
        if (value == null) {
            dos.writeInt(-1);
            return;
        }
        dos.writeInt(value.length);
        dos.write(value);
    }

    private static byte[] readBytes(DataInputStream dis) throws IOException {
        int length = dis.readInt();
        if (length < 0) {
            return null;
        }
        return readFully(dis, length);
    }

    /**
     * The buffer holds at most 4096 bytes, so a large declared length only allocates as data
     * arrives. For length 10000 the reads take at most 4096, 4096 and 1808 bytes. Reads can return
     * less, hence the loop, and end of stream before the length is reached throws EOFException.
     * Length 0 returns an empty array.
     */
    private static byte[] readFully(DataInputStream dis, int length) throws IOException {
        byte[] buffer = new byte[Math.min(length, 4096)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
        int remaining = length;
        while (remaining > 0) {
            int count = dis.read(buffer, 0, Math.min(remaining, buffer.length));
            if (count < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }

    /**
     * The prefix counts UTF-8 bytes, not chars, so "é" is written with length 2.
     */
    private static void writeString(DataOutputStream dos, String value) throws IOException {
        if (value == null) {
            dos.writeInt(-1);
            return;
        }
        byte[] bytes = value.getBytes("UTF-8");
        dos.writeInt(bytes.length);
        dos.write(bytes);
    }

    private static String readString(DataInputStream dis) throws IOException {
        int length = dis.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = readFully(dis, length);
        return new String(bytes, "UTF-8");
    }
}
