/*
 * Unchecked, so callers of the blocking query need not declare it.
 */
package com.caucho.bam;

public class TimeoutException extends RuntimeException {
  public TimeoutException(String msg)
  {
    super(msg);
  }
}
