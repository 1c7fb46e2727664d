// Stand-in for Firebase's CustomClassMapper: beans, maps, lists, enums and numbers to and from the tree's plain values.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class CustomClassMapper {
    private CustomClassMapper() {
    }

    /** A Java value as stored: String, Boolean, Long, Double or a key-sorted map; null for nothing. */
    static Object toData(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
        }
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof Enum) return ((Enum<?>) o).name();
        // A Character is stored as a one-letter string, where Firebase refuses to serialize
        // characters.
        if (o instanceof Character) return o.toString();
        Map<String, Object> map = new TreeMap<>(FirebaseDatabase.KEYS);
        try {
            // Keys of any type are turned into strings with String.valueOf, where Firebase rejects
            // maps whose keys are not strings.
            if (o instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) put(map, String.valueOf(e.getKey()), e.getValue());
            else if (o instanceof Collection) {
                // Any Collection, a Set included, is stored under the index keys 0, 1, 2 in
                // iteration order, where Firebase rejects collections that are not Lists.
                int i = 0;
                for (Object v : (Collection<?>) o) put(map, String.valueOf(i++), v);
            } else {
                for (Field f : o.getClass().getFields())
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class)) {
                        f.setAccessible(true);
                        put(map, f.getName(), f.get(o));
                    }
                for (Method m : o.getClass().getMethods()) {
                    String name = getterName(m);
                    if (name == null) continue;
                    m.setAccessible(true);
                    put(map, name, m.invoke(o));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not serialize " + o.getClass().getName(), e);
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        Object data = toData(value);
        if (data != null) map.put(key, data);
    }

    private static String getterName(Method m) {
        String n = m.getName();
        int prefix = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
        if (prefix == 0 || n.length() == prefix || m.getParameterTypes().length != 0 || m.getReturnType() == void.class
                || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class || m.isBridge()
                || m.isAnnotationPresent(Exclude.class)) return null;
        return propertyName(n.substring(prefix));
    }

    /** getFirebaseID -> firebaseID, getURL -> url: the leading capitals become lower case. */
    private static String propertyName(String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length && Character.isUpperCase(c[i]); i++) c[i] = Character.toLowerCase(c[i]);
        return new String(c);
    }

    /** The stored value as getValue() hands it out: maps as HashMap copies. */
    static Object toJava(Object data) {
        if (!(data instanceof Map)) return data;
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) data).entrySet()) map.put(e.getKey(), toJava(e.getValue()));
        return map;
    }

    /** The stored value as an instance of type, mapped back through setters and fields. */
    static Object convert(Object data, Type type) {
        if (data == null) return null;
        Type element = Object.class;
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            element = args[args.length - 1];
            type = ((ParameterizedType) type).getRawType();
        }
        if (!(type instanceof Class) || type == Object.class) return toJava(data);
        Class<?> c = (Class<?>) type;
        // Any stored value becomes a String through toString, where Firebase throws when the value
        // is not a string.
        if (c == String.class) return data.toString();
        if (c == Long.class || c == long.class) return ((Number) data).longValue();
        // A long outside the 32-bit range is cut down by intValue, where Firebase throws.
        if (c == Integer.class || c == int.class) return ((Number) data).intValue();
        if (c == Double.class || c == double.class) return ((Number) data).doubleValue();
        if (c == Float.class || c == float.class) return ((Number) data).floatValue();
        if (c == Boolean.class || c == boolean.class) return data;
        if (c.isEnum()) return Enum.valueOf((Class<Enum>) c, (String) data);
        Map<String, Object> map = (Map<String, Object>) data;
        if (Map.class.isAssignableFrom(c)) {
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<String, Object> e : map.entrySet()) result.put(e.getKey(), convert(e.getValue(), element));
            return result;
        }
        if (Collection.class.isAssignableFrom(c)) {
            List<Object> result = new ArrayList<>();
            for (Object v : map.values()) result.add(convert(v, element));
            return result;
        }
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<String, Object> e : map.entrySet()) set(bean, e.getKey(), e.getValue());
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize to " + c.getName(), e);
        }
    }

    /**
     * A name with neither a setter nor a field is skipped without a word, where Firebase logs a
     * warning naming the missing property.
     */
    private static void set(Object bean, String name, Object value) throws ReflectiveOperationException {
        for (Class<?> c = bean.getClass(); c != Object.class; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().startsWith("set") && m.getParameterTypes().length == 1 && !Modifier.isStatic(m.getModifiers())
                        && !m.isAnnotationPresent(Exclude.class) && propertyName(m.getName().substring(3)).equals(name)) {
                    m.setAccessible(true);
                    m.invoke(bean, convert(value, m.getGenericParameterTypes()[0]));
                    return;
                }
        for (Class<?> c = bean.getClass(); c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class)) {
                    f.setAccessible(true);
                    f.set(bean, convert(value, f.getGenericType()));
                    return;
                }
    }
}
