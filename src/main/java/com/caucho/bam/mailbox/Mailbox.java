/*
 * A MessageStream that also holds resources released by close.
 */
package com.caucho.bam.mailbox;

import com.caucho.bam.stream.MessageStream;

public interface Mailbox extends MessageStream {
  void close();
}
