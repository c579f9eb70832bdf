// Stand-in for ActiveObjects' net.java.ao.Entity: an entity with a numeric id.
package net.java.ao;

public interface Entity extends RawEntity<Integer> {
}
