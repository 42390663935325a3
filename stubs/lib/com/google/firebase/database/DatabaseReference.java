// Stand-in for Firebase Realtime Database's DatabaseReference: a location of the in-memory tree.
// setValue stores a bean as the map of its getter values and tells that location's child
// listeners.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {
    private static long pushCount;

    DatabaseReference(String path) {
        super(path, Integer.MAX_VALUE);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public DatabaseReference push() {
        // Keys are a zero-padded counter shared by all references, not Firebase's time-based push
        // ids, yet sort in push order.
        return child(String.format("%020d", pushCount++));
    }

    public Task<Void> setValue(Object value) {
        Map<String, Object> values = new HashMap<>();
        try {
            for (Method getter : value.getClass().getMethods()) {
                String name = getter.getName();
                // Public fields and @Exclude are ignored, unlike Firebase.
                if (name.startsWith("get") && getter.getParameterTypes().length == 0 && !name.equals("getClass")) {
                    values.put(name.substring(3), getter.invoke(value));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        int slash = path.lastIndexOf('/');
        String parent = slash < 0 ? "" : path.substring(0, slash);
        String key = path.substring(slash + 1);
        children(parent).put(key, values);
        for (Map.Entry<ChildEventListener, String> entry : LISTENERS.entrySet()) {
            if (entry.getValue().equals(parent)) {
                deliver(entry.getKey(), parent, key);
            }
        }
        return new Task<>(null, null);
    }
}
