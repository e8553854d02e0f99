/* Stand-in for the companion library's object serialisation helper (working replacement). */
package kd.wtc.wtbs.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Base64;

import kd.wtc.wtbs.common.lang.WTCException;

public final class WTCSerializationUtils {

    private WTCSerializationUtils() {
    }

    /**
     * Java-serialises the object and Base64-encodes the bytes; null gives null.
     */
    public static String serializeToBase64(Object object) {
        if (object == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new WTCException(e, "Cannot serialise " + object.getClass().getName());
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
