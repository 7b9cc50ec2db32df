package unnamed;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * One file for transfer. encode turns it into a TLV byte array.
 */
public final class AlritixFilePacket {
    public final String fileName;
    public final long fileSize;
    public final String mimeType;
    public final byte[] content;

    public AlritixFilePacket(String fileName2, long fileSize2, String mimeType2, byte[] content2) {
        this.fileName = fileName2;
        this.fileSize = fileSize2;
        this.mimeType = mimeType2;
        this.content = content2;
    }

    // Layout: name (type 1, 2-byte length), size (type 2, 4 bytes), mime (type 3, 2-byte length),
    // content (type 4, 4-byte length), all big-endian.
    public final byte[] encode() {
        String mimeType2 = this.mimeType;
        long fileSize2 = this.fileSize;
        String fileName2 = this.fileName;
        byte[] content2 = this.content;
        // Returns null rather than throwing when a field is too long or any step fails, so callers
        // must check for null.
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("🔄 Encoding: name=");
            sb.append(fileName2);
            sb.append(", size=");
            sb.append(fileSize2);
            sb.append(", mime=");
            sb.append(mimeType2);
            Log.d("AlritixFilePacket", sb.toString());
            Charset charset = Charset.forName("UTF-8");
            byte[] nameBytes = fileName2.getBytes(charset);
            byte[] mimeBytes = mimeType2.getBytes(charset);
            // Name and mime lengths go into 2-byte fields, and 65535 is the largest unsigned
            // value; putShort of a larger length would wrap.
            boolean fieldsFit = nameBytes.length <= 65535 && mimeBytes.length <= 65535;
            if (!fieldsFit) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append("❌ TLV field too large: name=");
                sb2.append(nameBytes.length);
                sb2.append(", mime=");
                sb2.append(mimeBytes.length);
                sb2.append(" (max: 65535)");
                Log.e("AlritixFilePacket", sb2.toString());
                return null;
            }
            int fileNameLen = nameBytes.length;
            // Content length is written as a 4-byte int, so this 65535 check only changes what is
            // logged.
            if (content2.length > 65535) {
                StringBuilder sb3 = new StringBuilder();
                sb3.append("📦 Content exceeds 65535 bytes (");
                sb3.append(content2.length);
                sb3.append("); will be split into multiple CONTENT TLVs");
                Log.d("AlritixFilePacket", sb3.toString());
            } else {
                StringBuilder sb4 = new StringBuilder();
                sb4.append("📏 TLV sizes OK: name=");
                sb4.append(nameBytes.length);
                sb4.append(", mime=");
                sb4.append(mimeBytes.length);
                sb4.append(", content=");
                sb4.append(content2.length);
                Log.d("AlritixFilePacket", sb4.toString());
            }
            // The buffer is sized exactly. Name "a.txt" (5 bytes), mime "text/plain" (10) and 100
            // content bytes give 8 + 7 + 13 + 105 = 133 bytes.
            int contentFieldLen = 4 + content2.length;
            ByteBuffer buffer = ByteBuffer.allocate((1 + 2 + fileNameLen + 1 + 2 + 4 + 1 + 2 + mimeBytes.length + 1 + contentFieldLen)).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) 1);
            buffer.putShort((short) nameBytes.length);
            buffer.put(nameBytes);
            buffer.put((byte) 2);
            // The size field declares a length of 4 and holds the size as a 32-bit int.
            buffer.putShort((short) 4);
            buffer.putInt((int) fileSize2);
            buffer.put((byte) 3);
            buffer.putShort((short) mimeBytes.length);
            buffer.put(mimeBytes);
            buffer.put((byte) 4);
            buffer.putInt(content2.length);
            buffer.put(content2);
            // The buffer was allocated to the exact size, so array() holds just the encoded bytes.
            byte[] encoded = buffer.array();
            StringBuilder sb5 = new StringBuilder();
            sb5.append("✅ Encoded successfully: ");
            sb5.append(encoded.length);
            sb5.append(" bytes total");
            Log.d("AlritixFilePacket", sb5.toString());
            return encoded;
        } catch (Exception e) {
            StringBuilder sb6 = new StringBuilder();
            sb6.append("❌ Encoding failed: ");
            sb6.append(e.getMessage());
            Log.e("AlritixFilePacket", sb6.toString(), e);
            return null;
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof AlritixFilePacket) {
                AlritixFilePacket alritixFilePacket = (AlritixFilePacket) o;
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
        // Combines all four fields with the usual 31 multiplier, hashing content by value.
        int result = this.fileName.hashCode();
        return (((((result * 31) + Long.hashCode(this.fileSize)) * 31) + this.mimeType.hashCode()) * 31) + Arrays.hashCode(this.content);
    }

    @Override
    public final String toString() {
        // Content is printed element by element, so the string grows with the file size.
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
