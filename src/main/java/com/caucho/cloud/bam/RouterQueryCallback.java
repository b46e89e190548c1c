/*
 * Remembers the id, to and from of the query being routed. Whichever reply arrives is sent back
 * through the broker with to and from swapped, under that id. The reply's own addresses are
 * ignored. If several forwarded queries share one callback, every reply is passed on, but the
 * sender's QuerySender keeps only the first for that id.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.BamError;
import com.caucho.bam.broker.Broker;
import com.caucho.bam.query.AbstractQueryCallback;

import java.io.Serializable;

/**
 * Sends the reply of a routed query back through the broker, under the original query's id, to
 * whoever asked.
 */
class RouterQueryCallback extends AbstractQueryCallback {
  private final long _id;
  private final String _to;
  private final String _from;
  private final Broker _broker;

  RouterQueryCallback(long id, String to, String from, Broker broker)
  {
    _id = id;
    _to = to;
    _from = from;
    _broker = broker;
  }

  public void onQueryResult(String to, String from, Serializable payload)
  {
    _broker.queryResult(_id, _from, _to, payload);
  }

  public void onQueryError(String to, String from, Serializable payload, BamError error)
  {
    _broker.queryError(_id, _from, _to, payload, error);
  }
}
