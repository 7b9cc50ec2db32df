/*
 * Holds one file's name, size, MIME type and raw bytes, and serializes them into a single
 * type-length-value byte array for transfer. encode writes the fields in a fixed order into a
 * buffer sized exactly for them. It returns null instead of throwing when a text field is too long
 * or any step fails. equals, hashCode and toString treat the content array by its elements rather
 * than by reference, so two packets with equal bytes compare and hash alike.
 */
package unnamed;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

public final class AlritixFilePacket {
    public final String fileName;
    public final long fileSize;
    public final String mimeType;
    public final byte[] content;

    public AlritixFilePacket(String fileName, long fileSize, String mimeType, byte[] content) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.mimeType = mimeType;
        this.content = content;
    }

    // Layout: name (type 1, 2-byte length), size (type 2, 4 bytes), mime (type 3, 2-byte length),
    // content (type 4, 4-byte length), all big-endian.
    public final byte[] encode() {
        String mimeType2 = this.mimeType;
        long fileSize2 = this.fileSize;
        String fileName2 = this.fileName;
        byte[] content2 = this.content;
        try {
            Log.d("AlritixFilePacket", "🔄 Encoding: name=" + fileName2 + ", size=" + fileSize2 + ", mime=" + mimeType2);
            Charset charset = Charset.forName("UTF-8");
            byte[] nameBytes = fileName2.getBytes(charset);
            byte[] mimeBytes = mimeType2.getBytes(charset);
            // Name and MIME lengths are written as 16-bit shorts, so each UTF-8 encoding must fit
            // in 65535 bytes; longer text makes encode return null rather than write a wrapped
            // length.
            boolean fieldsFit = nameBytes.length <= 65535 && mimeBytes.length <= 65535;
            if (!fieldsFit) {
                Log.e("AlritixFilePacket", "❌ TLV field too large: name=" + nameBytes.length + ", mime="
                        + mimeBytes.length + " (max: 65535)");
                return null;
            }
            int fileNameLen = nameBytes.length;
            // Either branch only logs; the content is written below as a single field whose length
            // takes 4 bytes.
            if (content2.length > 65535) {
                Log.d("AlritixFilePacket", "📦 Content exceeds 65535 bytes (" + content2.length
                        + "); will be split into multiple CONTENT TLVs");
            } else {
                Log.d("AlritixFilePacket", "📏 TLV sizes OK: name=" + nameBytes.length + ", mime="
                        + mimeBytes.length + ", content=" + content2.length);
            }
            int contentFieldLen = 4 + content2.length;
            // Capacity is exact, since each field is a 1-byte type, its length field and its
            // value. Example: name "a.txt" (5 bytes), mime "text/plain" (10 bytes) and 3 content
            // bytes give 8 + 7 + 13 + 8 = 36 bytes, so array() returns the whole buffer with no
            // slack.
            ByteBuffer buffer = ByteBuffer.allocate((1 + 2 + fileNameLen + 1 + 2 + 4 + 1 + 2 + mimeBytes.length + 1 + contentFieldLen)).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) 1);
            buffer.putShort((short) nameBytes.length);
            buffer.put(nameBytes);
            buffer.put((byte) 2);
            // The size field always declares a 4-byte value, and the long fileSize is narrowed to
            // int to fill it.
            buffer.putShort((short) 4);
            buffer.putInt((int) fileSize2);
            buffer.put((byte) 3);
            buffer.putShort((short) mimeBytes.length);
            buffer.put(mimeBytes);
            buffer.put((byte) 4);
            buffer.putInt(content2.length);
            buffer.put(content2);
            byte[] encoded = buffer.array();
            Log.d("AlritixFilePacket", "✅ Encoded successfully: " + encoded.length + " bytes total");
            return encoded;
        } catch (Exception e) {
            Log.e("AlritixFilePacket", "❌ Encoding failed: " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof AlritixFilePacket) {
                AlritixFilePacket alritixFilePacket = (AlritixFilePacket) o;
                // Content is compared element by element, matching the Arrays.hashCode used in
                // hashCode, so equal packets also hash equally.
                if (this.fileName.equals(alritixFilePacket.fileName) && this.fileSize == alritixFilePacket.fileSize && this.mimeType.equals(alritixFilePacket.mimeType) && Arrays.equals(this.content, alritixFilePacket.content)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = this.fileName.hashCode();
        return (((((result * 31) + Long.hashCode(this.fileSize)) * 31) + this.mimeType.hashCode()) * 31) + Arrays.hashCode(this.content);
    }

    @Override
    public final String toString() {
        // Every content byte is printed, so the string grows with the payload.
        String contentText = Arrays.toString(this.content);
        StringBuilder sb = new StringBuilder();
        sb.append("AlritixFilePacket(fileName=");
        sb.append(this.fileName);
        sb.append(", fileSize=");
        sb.append(this.fileSize);
        sb.append(", mimeType=");
        sb.append(this.mimeType);
        sb.append(", content=");
        sb.append(contentText);
        sb.append(")");
        return sb.toString();
    }
}
