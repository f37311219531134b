/*
 * Assembles a little-endian binary XML document with one element named "view" and the given
 * attributes, then parses it with the platform's XmlBlock so tests get a real AttributeSet. The
 * method of writes a string pool, a start-element chunk and an end-element chunk behind an 8-byte
 * file header; stringPool and buffer are its helpers.
 */
package com.norlenia;

import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

/**
 * The attributes of one element of a compiled layout, as aapt would compile them for an app's
 * layout (booleans and numbers typed, the rest strings), read through the platform's XmlBlock.
 */
public final class LayoutAttributes {

    private LayoutAttributes() {
    }

    public static AttributeSet of(String... namesAndValues) throws Exception {
        // String 0 is the element name, and attribute i has its name at index 1 + 2i and its value
        // at 2 + 2i. For example, of("enabled", "true") gives [view, enabled, true].
        List<String> strings = new ArrayList<String>();
        strings.add("view");
        for (String s : namesAndValues) {
            strings.add(s);
        }
        ByteBuffer pool = stringPool(strings);
        // A trailing name with no value is dropped by the integer division.
        int count = namesAndValues.length / 2;
        // The chunk is a 36-byte header plus 20 bytes per attribute, so two attributes give 76
        // bytes.
        ByteBuffer start = buffer(36 + 20 * count);
        start.putShort((short) 0x0102).putShort((short) 16).putInt(36 + 20 * count).putInt(1).putInt(-1);
        start.putInt(-1).putInt(0).putShort((short) 20).putShort((short) 20).putShort((short) count)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0);
        for (int i = 0; i < count; i++) {
            int name = 1 + 2 * i;
            String value = namesAndValues[2 * i + 1];
            int type = 0x03;
            int data = name + 1;
            // Only the exact words true and false and unsigned digit strings get typed values:
            // booleans store -1 or 0, and numbers store their parsed value. Anything else, such as
            // "-5" or "1.5", stays a string whose data is its pool index. A digit string beyond
            // int range makes parseInt throw.
            if (value.equals("true") || value.equals("false")) {
                type = 0x12;
                data = value.equals("true") ? -1 : 0;
            } else if (value.matches("\\d+")) {
                type = 0x10;
                data = Integer.parseInt(value);
            }
            start.putInt(-1).putInt(name).putInt(type == 0x03 ? name + 1 : -1)
                    .putShort((short) 8).put((byte) 0).put((byte) type).putInt(data);
        }
        ByteBuffer end = buffer(24);
        end.putShort((short) 0x0103).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(0);

        // The total counts the file's own 8-byte header plus the three chunks, and each chunk's
        // capacity equals the size written in its header.
        int size = 8 + pool.capacity() + start.capacity() + end.capacity();
        ByteBuffer file = buffer(size);
        file.putShort((short) 0x0003).putShort((short) 8).putInt(size);
        file.put(pool.array()).put(start.array()).put(end.array());

        Object block = ReflectionHelpers.callConstructor(Class.forName("android.content.res.XmlBlock"),
                ClassParameter.from(byte[].class, file.array()));
        XmlResourceParser parser = ReflectionHelpers.callInstanceMethod(block, "newParser");
        // The parser starts before the document, so it is advanced to the element. It is returned
        // as it is because XmlResourceParser is also an AttributeSet.
        while (parser.next() != XmlPullParser.START_TAG) {
            // up to the element
        }
        return parser;
    }

    private static ByteBuffer stringPool(List<String> strings) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[strings.size()];
        for (int i = 0; i < strings.size(); i++) {
            offsets[i] = data.size();
            byte[] bytes = strings.get(i).getBytes(StandardCharsets.UTF_8);
            // Each entry holds its character count and its byte count as single bytes, then the
            // UTF-8 bytes, then a zero terminator. For [view, a, b] the offsets are 0, 7 and 11,
            // and the data comes to 15 bytes.
            data.write(strings.get(i).length());
            data.write(bytes.length);
            data.write(bytes, 0, bytes.length);
            data.write(0);
        }
        // The data is padded to a multiple of four so the next chunk stays aligned; the 15 bytes
        // above become 16.
        while (data.size() % 4 != 0) {
            data.write(0);
        }
        // A 28-byte header comes first, then one 4-byte offset per string. Three strings therefore
        // put the string data at 40 and make the pool 56 bytes.
        int stringsStart = 28 + 4 * strings.size();
        ByteBuffer pool = buffer(stringsStart + data.size());
        pool.putShort((short) 0x0001).putShort((short) 28).putInt(pool.capacity()).putInt(strings.size()).putInt(0)
                .putInt(0x100).putInt(stringsStart).putInt(0);
        for (int offset : offsets) {
            pool.putInt(offset);
        }
        pool.put(data.toByteArray());
        return pool;
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
