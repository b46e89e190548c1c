/*
 * Splits traffic for one address over two mailboxes by the size of the payload's Java
 * serialization: 64 KiB or more goes to the large queue, anything smaller to the small one. Each
 * packet picks its queue from its payload alone, so a query and its reply may travel different
 * queues. close closes both queues.
 */
package com.caucho.bam.mailbox;

import com.caucho.bam.BamError;
import com.caucho.bam.broker.Broker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Sends large payloads through their own queue so that they do not hold up small ones.
 */
public class DualSizeMailbox implements Mailbox {
  /**
   * Measured in serialized bytes, stream header included. For example, new byte[64 * 1024]
   * serializes past this limit and goes large, while "small" stays small.
   */
  private static final int LARGE_SIZE = 64 * 1024;

  private final String _address;
  private final Mailbox _smallQueue;
  private final Mailbox _largeQueue;

  public DualSizeMailbox(String address, Broker broker, Mailbox smallQueue, Mailbox largeQueue)
  {
    _address = address;
    _smallQueue = smallQueue;
    _largeQueue = largeQueue;
  }

  public String getAddress()
  {
    return _address;
  }

  private Mailbox selectQueue(Serializable payload)
  {
    // The payload is serialized once here only to measure it, so the cost grows with its size.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(payload);
    } catch (IOException e) {
      // A payload that cannot be serialized falls back to the small queue.
      return _smallQueue;
    }

    return bytes.size() >= LARGE_SIZE ? _largeQueue : _smallQueue;
  }

  public void message(String to, String from, Serializable payload)
  {
    selectQueue(payload).message(to, from, payload);
  }

  public void query(long id, String to, String from, Serializable payload)
  {
    selectQueue(payload).query(id, to, from, payload);
  }

  public void queryResult(long id, String to, String from, Serializable payload)
  {
    selectQueue(payload).queryResult(id, to, from, payload);
  }

  public void queryError(long id, String to, String from, Serializable payload, BamError error)
  {
    selectQueue(payload).queryError(id, to, from, payload, error);
  }

  public void close()
  {
    _smallQueue.close();
    _largeQueue.close();
  }
}
