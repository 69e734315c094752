/*
 * Converts a Serializable object to a one-line Base64 string and back, so it can be stored as
 * text. deserialize reverses serialize and reports any decoding or class lookup failure as an
 * IOException.
 */
package AppResources;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable object (e.g. the crash-key lists of AppUtils) into a String that fits in
 * SharedPreferences, and back: Java serialization, then Base64.
 */
public class ObjectSerializer {

    private ObjectSerializer() {
    }

    public static String serialize(Serializable obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(obj);
        out.close();
        // NO_WRAP keeps the text on one line with no line breaks, and deserialize decodes with the
        // same flag.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed text, and readObject throws
     * ClassNotFoundException when the stored class is absent. Both are wrapped in IOException, so
     * callers handle one exception type.
     */
    public static Object deserialize(String str) throws IOException {
        try {
            ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
            Object obj = in.readObject();
            in.close();
            return obj;
        } catch (ClassNotFoundException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
