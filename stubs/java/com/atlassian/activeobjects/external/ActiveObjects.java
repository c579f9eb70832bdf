// Stand-in for ActiveObjects' com.atlassian.activeobjects.external.ActiveObjects: create and find entities.
package com.atlassian.activeobjects.external;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

public interface ActiveObjects {
    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

    <T extends RawEntity<K>, K> T[] find(Class<T> type);
}
