// Stand-in for the Firebase Realtime Database SDK (not served here): a small working replacement.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * The value at one path at one moment: null, a String, Boolean, Long, Double or a Map of children.
 */
public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Reads the value as a String, Boolean, number, or a class whose public fields are filled from
     * the stored children of the same names; stored children the class lacks are ignored.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        if (value == null) {
            return null;
        }
        Object converted = convert(value, type);
        return (T) converted;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == String.class) {
            return value instanceof String ? value : String.valueOf(value);
        }
        if (type == Boolean.class || type == boolean.class) {
            return value;
        }
        if (type == Integer.class || type == int.class) {
            return ((Number) value).intValue();
        }
        if (type == Long.class || type == long.class) {
            return ((Number) value).longValue();
        }
        if (type == Double.class || type == double.class) {
            return ((Number) value).doubleValue();
        }
        if (type == Float.class || type == float.class) {
            return ((Number) value).floatValue();
        }
        if (type == Object.class) {
            return value;
        }
        if (!(value instanceof Map)) {
            throw new DatabaseException("Can't convert " + value.getClass().getSimpleName() + " to " + type.getName());
        }
        Map<?, ?> children = (Map<?, ?>) value;
        try {
            Object pojo = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !children.containsKey(field.getName())) {
                    continue;
                }
                Object child = children.get(field.getName());
                if (child == null && field.getType().isPrimitive()) {
                    continue;
                }
                field.set(pojo, convert(child, field.getType()));
            }
            return pojo;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't read " + type.getName() + ": " + e);
        }
    }
}
