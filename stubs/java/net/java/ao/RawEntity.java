// Stand-in for ActiveObjects' net.java.ao.RawEntity: the base of stored entity interfaces.
package net.java.ao;

public interface RawEntity<T> {
    void save();
}
