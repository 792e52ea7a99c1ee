/*
 * Stand-in for Firebase Realtime Database: an unchanging copy of the value at one path of the
 * in-process tree (a Map for a node; String, Long, Double or Boolean for a leaf; null when absent).
 */
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    /** The value as the given type; a plain class is made with its no-argument constructor and filled from the node's keys. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(@NonNull Class<T> valueType) {
        return (T) convert(value, valueType);
    }

    @NonNull
    public DataSnapshot child(@NonNull String path) {
        Object node = value;
        List<String> segments = FirebaseDatabase.split(path);
        for (String segment : segments) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return new DataSnapshot(segments.isEmpty() ? key : segments.get(segments.size() - 1), node);
    }

    @NonNull
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        // Turns a number or Boolean into its text, where Firebase's mapper throws a
        // DatabaseException.
        if (type == String.class && !(value instanceof Map)) {
            return value.toString();
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == Long.class || type == long.class) {
                return number.longValue();
            } else if (type == Integer.class || type == int.class) {
                return number.intValue();
            } else if (type == Double.class || type == double.class) {
                return number.doubleValue();
            } else if (type == Float.class || type == float.class) {
                return number.floatValue();
            }
        }
        if (type == boolean.class && value instanceof Boolean || type.isInstance(value)) {
            return value;
        }
        if (!(value instanceof Map) || type.isPrimitive() || type.isInterface()) {
            // Firebase reports a failed conversion with DatabaseException; this stub throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("Cannot convert " + value.getClass().getSimpleName() + " to " + type.getName());
        }
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                setProperty(object, (String) entry.getKey(), entry.getValue());
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot fill " + type.getName(), e);
        }
    }

    /** Sets the key through its setter (setKey, any case) or else its field; an unknown key is skipped. */
    private static void setProperty(Object object, String key, Object value) throws ReflectiveOperationException {
        for (Method method : object.getClass().getMethods()) {
            if (method.getName().equalsIgnoreCase("set" + key) && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                method.invoke(object, convert(value, method.getParameterTypes()[0]));
                return;
            }
        }
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (field.getName().equals(key) && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                    field.setAccessible(true);
                    field.set(object, convert(value, field.getType()));
                    return;
                }
            }
        }
    }
}
