/*
 * Wraps another ValueCodec so that JSON null is handled before it. encode writes null for a null
 * value and otherwise delegates. decode consumes a null token and returns null; otherwise it lets
 * the wrapped codec read the value.
 */
package unnamed;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import java.io.IOException;

/** A codec that also passes JSON null through as null, around the codec it wraps. */
public final class CodecAdapter extends ValueCodec {
    public final ValueCodec codec;

    public CodecAdapter(ValueCodec codec) {
        this.codec = codec;
    }

    @Override
    public void encode(JsonWriter out, Object value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            codec.encode(out, value);
        }
    }

    @Override
    public Object decode(JsonReader in) throws java.net.MalformedURLException, java.net.UnknownHostException, CodecException {
        try {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
        } catch (IOException e) {
            // An IOException from peek is rethrown as CodecException, the checked failure that
            // decode declares.
            throw new CodecException(e);
        }
        return codec.decode(in);
    }
}
