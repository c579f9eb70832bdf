// Stand-in for ofbiz's org.ofbiz.core.entity.GenericEntityException, thrown by Jira's entity layer.
package org.ofbiz.core.entity;

public class GenericEntityException extends Exception {
}
