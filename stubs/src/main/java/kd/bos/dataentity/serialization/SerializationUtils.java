// Stand-in for the platform: turns objects into text for the page cache and back.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * Objects go to the page cache by Java serialization as Base64, so only Serializable graphs
 * survive, and null or empty text reads back as null. JSON goes through fastjson.
 */
public class SerializationUtils {
    public static String serializeToBase64(Object o) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }

    public static <T> List<T> fromJsonStringToList(String text, Class<T> type) {
        return text == null || text.isEmpty() ? new ArrayList<>() : JSON.parseArray(text, type);
    }
}
