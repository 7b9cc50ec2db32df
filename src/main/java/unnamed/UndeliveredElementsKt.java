/*
 * Helpers for reporting failures of an undelivered-element handler and for parsing a byte blob of
 * type-length-value records. invokeHandler runs the handler once and passes any exception to
 * ExceptionReporting.handle with the context. Callers passing the previous result to
 * invokeHandlerCatching can gather several failures into one exception. parseRecord accepts a blob
 * only if it starts with byte 1 and holds exactly one key record and one 32-byte value record;
 * anything else gives null.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.CoroutineContext;

public abstract class UndeliveredElementsKt {
    /**
     * Starts with no prior exception, so a failing handler always yields a new
     * UndeliveredElementException.
     */
    public static final void invokeHandler(ChangeCallback onUndeliveredElement, Object element, CoroutineContext context) {
        UndeliveredElementException exception = invokeHandlerCatching(onUndeliveredElement, element, null);
        if (exception != null) {
            ExceptionReporting.handle(context, exception);
        }
    }

    /**
     * Returns the passed exception when the handler succeeds. On failure the throwable is added as
     * suppressed to an existing exception, unless it is that exception's cause. Otherwise it is
     * wrapped in a new UndeliveredElementException naming the element.
     */
    public static final UndeliveredElementException invokeHandlerCatching(ChangeCallback onUndeliveredElement, Object element, UndeliveredElementException undeliveredElementException) {
        try {
            onUndeliveredElement.invoke(element);
            return undeliveredElementException;
        } catch (Throwable e) {
            if (undeliveredElementException != null && undeliveredElementException.getCause() != e) {
                ThrowablesKt.addSuppressed(undeliveredElementException, e);
                return undeliveredElementException;
            } else {
                return new UndeliveredElementException("Exception in undelivered element handler for " + element, e);
            }
        }
    }

    public static ParsedRecord parseRecord(byte[] blob) {
        Byte first = blob.length == 0 ? null : blob[0];
        if (first == null || (first.byteValue() & 255) != 1) {
            return null;
        } else {
            int idx = 1;
            KeyRecord keyRecord = null;
            byte[] ciphertext = null;

            // Records are laid out as type byte, length byte, value bytes.
            while (idx < blob.length) {
                // At least a type byte and a length byte must remain; a record cut short rejects
                // the whole blob.
                if (idx + 2 > blob.length) {
                    return null;
                }

                int type = blob[idx++] & 255;
                int len = blob[idx++] & 255;
                if (idx + len > blob.length) {
                    return null;
                }

                byte[] value = BytesKt.copyOfRange(blob, idx, idx + len);
                idx += len;
                // Types other than 1 and 2 are skipped once their value is read, so unknown
                // records are tolerated.
                if (type != 1) {
                    if (type != 2) {
                        continue;
                    }

                    // A second type-2 record, or one that is not exactly 32 bytes long, rejects
                    // the blob.
                    if (ciphertext != null || len != 32) {
                        return null;
                    }

                    ciphertext = value;
                } else {
                    // Type 1 must appear once, with 1 to 8 value bytes.
                    if (keyRecord != null || 1 > len || len >= 9) {
                        return null;
                    }

                    // Little-endian value of up to eight bytes.
                    Iterator iterator = BytesKt.take(8, value).iterator();
                    long packed = 0L;
                    int index = 0;

                    while (iterator.hasNext()) {
                        Object element = iterator.next();
                        int position = index++;
                        if (position < 0) {
                            CollectionsKt.throwIndexOverflow();
                            throw null;
                        }

                        // Byte k is shifted left by 8·k, so [0x01, 0x02] packs to 0x0201, which is
                        // 513.
                        packed |= (((Number) element).byteValue() & 255L) << position * 8;
                    }

                    keyRecord = new KeyRecord(packed);
                    // The packed key must re-encode to exactly the value bytes, or the blob is
                    // rejected.
                    if (!Arrays.equals(keyRecord.toBytes(), value)) {
                        return null;
                    }
                }
            }

            return keyRecord != null && ciphertext != null ? new ParsedRecord(keyRecord, ciphertext) : null;
        }
    }
}
