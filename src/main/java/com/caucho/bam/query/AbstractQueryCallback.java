/*
 * Abstract base leaving both QueryCallback methods to subclasses.
 */
package com.caucho.bam.query;

public abstract class AbstractQueryCallback implements QueryCallback {
}
