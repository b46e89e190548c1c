/*
 * The packet kinds every endpoint handles; a query and its reply share a long id that the sender
 * matches on.
 */
package com.caucho.bam.stream;

import com.caucho.bam.BamError;

import java.io.Serializable;

public interface MessageStream {
  String getAddress();

  void message(String to, String from, Serializable payload);

  void query(long id, String to, String from, Serializable payload);

  void queryResult(long id, String to, String from, Serializable payload);

  void queryError(long id, String to, String from, Serializable payload, BamError error);
}
