// Stand-in for Firebase Realtime Database's Query: an ordered, bounded view of one path of the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final String[] path;
    private final String orderBy;
    private final Object end;
    private final boolean hasEnd;
    private final int limitLast;

    Query(String[] path, String orderBy, Object end, boolean hasEnd, int limitLast) {
        this.path = path;
        this.orderBy = orderBy;
        this.end = end;
        this.hasEnd = hasEnd;
        this.limitLast = limitLast;
    }

    /**
     * Does nothing, as there is no disk cache to keep in step.
     */
    public void keepSynced(boolean keepSynced) {
    }

    /**
     * A second orderBy call silently replaces the first, where Firebase throws on combining
     * orderBy calls.
     */
    public Query orderByChild(String path) {
        return new Query(this.path, path, end, hasEnd, limitLast);
    }

    public Query orderByKey() {
        return new Query(path, null, end, hasEnd, limitLast);
    }

    /**
     * A limit of zero or less means no limit here, where Firebase throws for a limit that is not
     * positive and for a second limit.
     */
    public Query limitToLast(int limit) {
        return new Query(path, orderBy, end, hasEnd, limit);
    }

    public Query endAt(String value) {
        return new Query(path, orderBy, value, true, limitLast);
    }

    public Query endAt(double value) {
        return new Query(path, orderBy, value, true, limitLast);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().unlisten(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().unlisten(listener);
    }

    /** The children of node in this query's order, bound and limit; a leaf as it is. */
    Object result(Object node) {
        if (!(node instanceof Map) || (orderBy == null && !hasEnd && limitLast == 0)) return node;
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (orderBy != null) entries.sort((a, b) -> {
            int c = compare(sortValue(a), sortValue(b));
            return c != 0 ? c : FirebaseDatabase.KEYS.compare(a.getKey(), b.getKey());
        });
        if (hasEnd) entries.removeIf(e -> orderBy == null
                ? FirebaseDatabase.KEYS.compare(e.getKey(), String.valueOf(end)) > 0 : compare(sortValue(e), end) > 0);
        if (limitLast > 0 && entries.size() > limitLast) entries = entries.subList(entries.size() - limitLast, entries.size());
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) result.put(e.getKey(), e.getValue());
        return result.isEmpty() ? null : result;
    }

    private Object sortValue(Map.Entry<String, Object> entry) {
        return FirebaseDatabase.get(entry.getValue(), orderBy.split("/"));
    }

    /** Firebase's value order: null, false, true, numbers, strings, then objects. */
    private static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null || a instanceof Map) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a instanceof Boolean ? Boolean.compare((Boolean) a, (Boolean) b) : ((String) a).compareTo((String) b);
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }
}
