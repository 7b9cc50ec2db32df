package unnamed;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

public abstract class ValueCodec {

    /**
     * Returns this codec as a {@link CodecAdapter}, wrapping it if it is not one already.
     *
     * @return this codec, or a {@link CodecAdapter} wrapping it
     */
    public final CodecAdapter toAdapter() {
        // Returns the same instance when already a CodecAdapter, so repeated calls never stack one
        // wrapper inside another.
        return this instanceof CodecAdapter ? (CodecAdapter) this : new CodecAdapter(this);
    }

    /**
     * Writes a value to JSON.
     *
     * @param out   the JSON output stream
     * @param value the value to encode
     */
    public abstract void encode(JsonWriter out, Object value) throws IOException;

    /**
     * Reads a value from JSON.
     *
     * @param in the JSON input stream
     * @return the decoded value
     */
    public abstract Object decode(JsonReader in) throws MalformedURLException, UnknownHostException, CodecException;
}
