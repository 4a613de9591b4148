// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of one node of the
// in-memory tree.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.get(node, path));
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map)
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet())
                children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
        return children;
    }

    public boolean hasChildren() {
        return node instanceof Map;
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.get(node, path) != null;
    }

    public boolean exists() {
        return node != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public Object getValue() {
        return plain(node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(node, valueType);
    }

    // Maps whose keys are all integers 0..n (at least half of them present) become an ArrayList
    // with null in the holes; other maps a HashMap.
    @SuppressWarnings("unchecked")
    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = (Map<String, Object>) node;
        int max = -1;
        for (String key : map.keySet()) {
            Integer i = FirebaseDatabase.index(key);
            max = i == null || i < 0 ? Integer.MAX_VALUE : Math.max(max, i);
        }
        if (max < 2 * map.size()) {
            ArrayList<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<String, Object> e : map.entrySet()) list.set(Integer.parseInt(e.getKey()), plain(e.getValue()));
            return list;
        }
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) result.put(e.getKey(), plain(e.getValue()));
        return result;
    }

    // Numbers are narrowed to the wanted type; a map fills a new object through its setters or
    // public fields, one per child.
    @SuppressWarnings("unchecked")
    private static Object convert(Object node, Class<?> type) {
        if (node instanceof Number) {
            Number n = (Number) node;
            // intValue and the like narrow without a check, so a Long outside the int range wraps
            // here; Firebase's mapper throws a DatabaseException for it.
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
        }
        Object value = plain(node);
        if (value == null || type.isPrimitive() || type.isInstance(value)) return value;
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                String key = e.getKey();
                String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                Method method = null;
                for (Method m : type.getMethods())
                    if (m.getName().equals(setter) && m.getParameterTypes().length == 1) method = m;
                if (method != null) {
                    method.invoke(object, convert(e.getValue(), method.getParameterTypes()[0]));
                } else {
                    try {
                        Field f = type.getField(key);
                        f.set(object, convert(e.getValue(), f.getType()));
                    } catch (NoSuchFieldException ignored) {
                        // Like the real mapper, a child with no matching property is skipped.
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            // A type without a no-argument constructor ends here as a RuntimeException, where
            // Firebase's mapper throws a DatabaseException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
