/*
 * MessageStream that ignores every packet and has a null address, so subclasses override only what
 * they handle.
 */
package com.caucho.bam.stream;

import com.caucho.bam.BamError;

import java.io.Serializable;

public abstract class AbstractMessageStream implements MessageStream {
  public String getAddress()
  {
    return null;
  }

  public void message(String to, String from, Serializable payload)
  {
  }

  /**
   * A query ignored here is never answered, so its sender hears nothing.
   */
  public void query(long id, String to, String from, Serializable payload)
  {
  }

  public void queryResult(long id, String to, String from, Serializable payload)
  {
  }

  public void queryError(long id, String to, String from, Serializable payload, BamError error)
  {
  }
}
