// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of one node as it was when the event fired.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Offers no exists, hasChild or getChildrenCount, which Firebase's DataSnapshot has; a missing
 * node shows here only as a null getValue().
 */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public Object getValue() {
        return CustomClassMapper.toJava(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return (T) CustomClassMapper.convert(value, valueType);
    }

    public DataSnapshot child(String path) {
        DatabaseReference child = ref.child(path);
        return new DataSnapshot(child, FirebaseDatabase.get(value, Arrays.copyOfRange(child.path, ref.path.length, child.path.length)));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet())
                children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
        return children;
    }
}
