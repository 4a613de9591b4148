// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, null, null, 0);
    }

    public DatabaseReference child(String pathString) {
        String p = path;
        for (String s : FirebaseDatabase.segments(pathString))
            p = p.isEmpty() ? s : p + "/" + s;
        return new DatabaseReference(p);
    }

    public DatabaseReference push() {
        return child(FirebaseDatabase.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(path, tree(value));
        // The returned task is already complete; Firebase completes it only after the server
        // accepts the write.
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    // Turns a value into a tree node: numbers become Long or Double, maps, lists (keys 0..n) and
    // plain objects (public fields and getters) become maps; null entries and empty maps vanish.
    private static Object tree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> raw = new LinkedHashMap<>();
        if (value instanceof Map) {
            // Keys are turned into text with toString here, where Firebase's mapper rejects maps
            // whose keys are not strings.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) raw.put(e.getKey().toString(), e.getValue());
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) raw.put("" + i, list.get(i));
        } else {
            try {
                for (Field f : value.getClass().getFields())
                    if (!Modifier.isStatic(f.getModifiers())) raw.put(f.getName(), f.get(value));
                for (Method m : value.getClass().getMethods()) {
                    String n = m.getName();
                    int p = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
                    if (p > 0 && n.length() > p && Character.isUpperCase(n.charAt(p)) && m.getParameterTypes().length == 0
                            && !Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class)
                        raw.put(Character.toLowerCase(n.charAt(p)) + n.substring(p + 1), m.invoke(value));
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        TreeMap<String, Object> map = new TreeMap<>(FirebaseDatabase.ORDER);
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            Object child = tree(e.getValue());
            if (child != null) map.put(e.getKey(), child);
        }
        return map.isEmpty() ? null : map;
    }
}
