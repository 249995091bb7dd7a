/*
 * Replacement for Cloud Firestore's DocumentSnapshot (com.google.firebase.firestore; Firebase is
 * not served by any registry): a document's fields as read, with bean mapping in toObject (setters
 * or public fields; Timestamp to Date, whole numbers to int/long).
 */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentSnapshot {

    final String path;
    /** The stored fields, or null when the document does not exist. */
    final Map<String, Object> data;

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Map<String, Object> getData() {
        return data == null ? null : new LinkedHashMap<>(data);
    }

    /** A field's value; a dotted path reaches into nested maps. Null when missing. */
    public Object get(String field) {
        Object value = data;
        for (String part : field.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    public String getString(String field) {
        return typed(field, String.class);
    }

    public Timestamp getTimestamp(String field) {
        return typed(field, Timestamp.class);
    }

    private <T> T typed(String field, Class<T> type) {
        Object value = get(field);
        if (value != null && !type.isInstance(value)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(value);
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : toBean(data, valueType);
    }

    static <T> T toBean(Map<?, ?> fields, Class<T> type) {
        T bean;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. Class " + type.getName()
                    + " does not define a no-argument constructor.", e);
        }
        for (Map.Entry<?, ?> entry : fields.entrySet()) {
            String name = String.valueOf(entry.getKey());
            try {
                Method setter = setter(type, name);
                if (setter != null) {
                    setter.invoke(bean, convert(entry.getValue(), setter.getParameterTypes()[0], name));
                    continue;
                }
                Field field = type.getField(name);
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.set(bean, convert(entry.getValue(), field.getType(), name));
                }
            } catch (NoSuchFieldException e) {
                // a stored field with no setter or public field in the class is skipped
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not deserialize object. Failed to set field '" + name + "'", e);
            }
        }
        return bean;
    }

    private static Method setter(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (method.getName().startsWith("set") && method.getParameterCount() == 1
                    && !Modifier.isStatic(method.getModifiers()) && propertyName(method.getName().substring(3)).equals(name)) {
                return method;
            }
        }
        return null;
    }

    /** "User_id" -> "user_id", "URL" -> "url": the leading capitals lowered. */
    private static String propertyName(String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static Object convert(Object value, Class<?> type, String field) {
        if (value == null) {
            if (type.isPrimitive()) {
                throw new RuntimeException("Could not deserialize object. Null for primitive field '" + field + "'");
            }
            return null;
        }
        if (type == Date.class && value instanceof Timestamp) {
            return ((Timestamp) value).toDate();
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                // Firestore throws for a value outside the 32-bit range, but this stub truncates,
                // so 3000000000 becomes -1294967296.
                return number.intValue();
            } else if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            } else if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
        }
        if (type == boolean.class && value instanceof Boolean) {
            return value;
        }
        // A List passes through as stored, with nested maps left as maps, and a String never
        // becomes an enum, whereas Firestore converts both to the declared element or enum type.
        if (type.isInstance(value)) {
            return value;
        }
        if (value instanceof Map && !type.isPrimitive() && !type.getName().startsWith("java.")) {
            return toBean((Map<?, ?>) value, type);
        }
        throw new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + value.getClass().getName() + " to " + type.getSimpleName() + " (found in field '" + field + "')");
    }
}
