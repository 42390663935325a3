// Stand-in for Firebase Realtime Database's Query: the children of one location of the in-memory
// tree, with child listeners that first get the last existing children, then every new one, on
// the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    static final Map<String, TreeMap<String, Map<String, Object>>> TREE = new HashMap<>();
    static final Map<ChildEventListener, String> LISTENERS = new LinkedHashMap<>();

    final String path;
    private final int limit;

    Query(String path, int limit) {
        this.path = path;
        this.limit = limit;
    }

    public Query limitToLast(int limit) {
        return new Query(path, limit);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        LISTENERS.put(listener, path);
        List<String> keys = new ArrayList<>(children(path).keySet());
        for (String key : keys.subList(Math.max(0, keys.size() - limit), keys.size())) {
            deliver(listener, path, key);
        }
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        LISTENERS.remove(listener);
    }

    static TreeMap<String, Map<String, Object>> children(String path) {
        TreeMap<String, Map<String, Object>> children = TREE.get(path);
        if (children == null) {
            children = new TreeMap<>();
            TREE.put(path, children);
        }
        return children;
    }

    static void deliver(final ChildEventListener listener, final String path, final String key) {
        final TreeMap<String, Map<String, Object>> children = children(path);
        final DataSnapshot snapshot = new DataSnapshot(children.get(key));
        final String previous = children.lowerKey(key);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (path.equals(LISTENERS.get(listener))) {
                    listener.onChildAdded(snapshot, previous);
                }
            }
        });
    }
}
