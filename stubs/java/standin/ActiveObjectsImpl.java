// Stand-in for ActiveObjects: entities are proxies of the entity interfaces over in-memory rows.
// Setters change the entity; save() writes the changes to its row; find() reads the rows.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ActiveObjectsImpl implements ActiveObjects {
    private final Map<Class<?>, List<Map<String, Object>>> tables = new LinkedHashMap<Class<?>, List<Map<String, Object>>>();
    private int nextId = 1;

    public synchronized <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("ID", nextId++);
        for (DBParam param : params) {
            row.put(param.getField().toUpperCase(), param.getValue());
        }
        table(type).add(row);
        return entity(type, row);
    }

    public synchronized <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        List<Map<String, Object>> rows = table(type);
        T[] entities = (T[]) Array.newInstance(type, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            entities[i] = entity(type, rows.get(i));
        }
        return entities;
    }

    private List<Map<String, Object>> table(Class<?> type) {
        List<Map<String, Object>> rows = tables.get(type);
        if (rows == null) {
            rows = new ArrayList<Map<String, Object>>();
            tables.put(type, rows);
        }
        return rows;
    }

    private <T> T entity(Class<T> type, final Map<String, Object> row) {
        final Map<String, Object> changes = new HashMap<String, Object>();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("save")) {
                synchronized (ActiveObjectsImpl.this) {
                    row.putAll(changes);
                }
                return null;
            }
            if (name.startsWith("set") && args != null && args.length == 1) {
                changes.put(name.substring(3).toUpperCase(), args[0]);
                return null;
            }
            if (name.startsWith("get") && args == null) {
                String column = name.substring(3).toUpperCase();
                return changes.containsKey(column) ? changes.get(column) : row.get(column);
            }
            // Compares entities by proxy identity, so two proxies of one row, such as those from
            // two find() calls, are unequal; ActiveObjects compares entity type and primary key
            // instead.
            if (name.equals("equals")) {
                return proxy == args[0];
            }
            if (name.equals("hashCode")) {
                return System.identityHashCode(proxy);
            }
            if (name.equals("toString")) {
                return type.getSimpleName() + row.get("ID");
            }
            throw new UnsupportedOperationException(name);
        }));
    }
}
