// Stand-in for Firebase Realtime Database's DataSnapshot: one stored bean, rebuilt on request.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.util.Map;

public class DataSnapshot {
    private final Map<String, Object> values;

    DataSnapshot(Map<String, Object> values) {
        this.values = values;
    }

    public <T> T getValue(Class<T> valueType) {
        try {
            T bean = valueType.getConstructor().newInstance();
            // Fills setters only, not public fields, and never returns null, unlike Firebase.
            for (Method setter : valueType.getMethods()) {
                String name = setter.getName();
                if (name.startsWith("set") && setter.getParameterTypes().length == 1 && values.containsKey(name.substring(3))) {
                    setter.invoke(bean, values.get(name.substring(3)));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
