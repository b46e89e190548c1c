/*
 * Endpoint that registers itself on the broker under its address, sends messages and queries from
 * that address, and matches replies back to callbacks by query id. Each query gets a fresh id. Its
 * callback is kept until the first result or error for that id arrives and is then removed.
 */
package com.caucho.bam.query;

import com.caucho.bam.BamError;
import com.caucho.bam.broker.Broker;
import com.caucho.bam.stream.AbstractMessageStream;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class QuerySender extends AbstractMessageStream {
  private final String _address;
  private final Broker _broker;

  /**
   * incrementAndGet makes the first id 1, so id 0 is never issued to a query.
   */
  private final AtomicLong _idSequence = new AtomicLong();
  private final Map<Long,QueryCallback> _callbackMap = new ConcurrentHashMap<Long,QueryCallback>();

  public QuerySender(String address, Broker broker)
  {
    _address = address;
    _broker = broker;

    // Registering here is what lets replies addressed to _address find this object's callback map.
    broker.addMailbox(address, this);
  }

  @Override
  public String getAddress()
  {
    return _address;
  }

  public void message(String to, Serializable payload)
  {
    _broker.message(to, _address, payload);
  }

  public void query(String to, Serializable payload, QueryCallback cb)
  {
    long id = _idSequence.incrementAndGet();

    // Registered first: a query to nowhere is answered before broker.query returns.
    _callbackMap.put(id, cb);

    _broker.query(id, to, _address, payload);
  }

  @Override
  public void queryResult(long id, String to, String from, Serializable payload)
  {
    // remove rather than get, so a callback fires at most once per id. A reply with an unknown or
    // already answered id is dropped.
    QueryCallback cb = _callbackMap.remove(id);

    if (cb != null)
      cb.onQueryResult(to, from, payload);
  }

  @Override
  public void queryError(long id, String to, String from, Serializable payload, BamError error)
  {
    QueryCallback cb = _callbackMap.remove(id);

    if (cb != null)
      cb.onQueryError(to, from, payload, error);
  }
}
