/*
 * Checks the byte layout that encode produces, reading it back with a ByteBuffer, whose default
 * order is big-endian. There are four tagged fields, each a one-byte tag, a length and the value.
 * The name, size and MIME fields take a two-byte length and the content a four-byte one. A name
 * too long for its two-byte length makes encode return null.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlritixFilePacketTest {
    @Test
    public void encodeWritesTheTlvLayout() {
        byte[] content = new byte[100];
        Arrays.fill(content, (byte) 7);
        byte[] encoded = new AlritixFilePacket("a.txt", 100, "text/plain", content).encode();
        // Value plus header for each field: 5+3, 4+3, 10+3 and 100+5 bytes, so 8 + 7 + 13 + 105 =
        // 133.
        assertEquals(133, encoded.length);
        ByteBuffer b = ByteBuffer.wrap(encoded);
        assertEquals(1, b.get());
        assertEquals(5, b.getShort());
        byte[] name = new byte[5];
        b.get(name);
        assertEquals("a.txt", new String(name, StandardCharsets.UTF_8));
        assertEquals(2, b.get());
        assertEquals(4, b.getShort());
        assertEquals(100, b.getInt());
        assertEquals(3, b.get());
        assertEquals(10, b.getShort());
        byte[] mime = new byte[10];
        b.get(mime);
        assertEquals("text/plain", new String(mime, StandardCharsets.UTF_8));
        assertEquals(4, b.get());
        assertEquals(100, b.getInt());
        byte[] body = new byte[100];
        b.get(body);
        assertArrayEquals(content, body);
    }

    @Test
    public void encodeRefusesANameTooLongForItsField() {
        // 65536 one-byte characters are one more than a two-byte length can hold (65535).
        char[] name = new char[65536];
        Arrays.fill(name, 'n');
        assertNull(new AlritixFilePacket(new String(name), 1, "text/plain", new byte[1]).encode());
    }
}
