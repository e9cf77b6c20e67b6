package ru.pelraro.utils.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.annotation.Nullable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Java serialization to and from byte arrays, as job parameters travel in intents and bundles.
 */
@LogConfig(logLevel = Level.D, logTag = "Serializer")
public final class Serializer {

    private static final Log LOG = Log.getLog(Serializer.class);

    private Serializer() {
    }

    /**
     * @throws IllegalArgumentException when the object graph cannot be serialized
     */
    public static byte[] serialize(Serializable object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot serialize " + object, e);
        }
        return bytes.toByteArray();
    }

    /**
     * The object read back, or null when there are no bytes or they cannot be read (e.g. written
     * by another version of the class).
     */
    @Nullable
    public static Object deserialize(@Nullable byte[] data) {
        if (data == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            LOG.e("Cannot deserialize", e);
            return null;
        }
    }
}
