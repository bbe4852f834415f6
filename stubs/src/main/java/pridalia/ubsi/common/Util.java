// 替身: UBSI客户端库的工具函数
package pridalia.ubsi.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class Util {
    public static String checkEmpty(String str) {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        return str.trim();
    }

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> toMap(Object... keyValues) {
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((K)keyValues[i], (V)keyValues[i + 1]);
        }
        return map;
    }

    public static Object readJsonFile(File file, Type type, Type... typeArguments) throws Exception {
        if (!file.exists()) {
            return null;
        }
        if (typeArguments.length > 0) {
            type = TypeToken.getParameterized(type, typeArguments).getType();
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, type);
        }
    }

    public static void saveJsonFile(File file, Object data) throws Exception {
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new GsonBuilder().setPrettyPrinting().create().toJson(data, writer);
        }
    }
}
