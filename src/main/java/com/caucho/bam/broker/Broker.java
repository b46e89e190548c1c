/*
 * Routes every packet by its to address: first to a mailbox added under that exact address,
 * otherwise to whatever the domain manager finds for it. Messages, results and errors with nowhere
 * to go are dropped silently. Only a query to an unknown address is answered, with an error sent
 * back to its sender.
 */
package com.caucho.bam.broker;

import com.caucho.bam.BamError;
import com.caucho.bam.stream.MessageStream;
import com.caucho.hemp.broker.DomainManager;
import com.caucho.util.L10N;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Broker {
  private static final L10N L = new L10N(Broker.class);

  /**
   * Concurrent because reader threads deliver replies while other threads add mailboxes; adding to
   * an address already present replaces the old mailbox.
   */
  private final Map<String,MessageStream> _streamMap = new ConcurrentHashMap<String,MessageStream>();

  private DomainManager _domainManager;

  public void addMailbox(String address, MessageStream stream)
  {
    _streamMap.put(address, stream);
  }

  public void setDomainManager(DomainManager manager)
  {
    _domainManager = manager;
  }

  private MessageStream findStream(String to)
  {
    MessageStream stream = _streamMap.get(to);

    if (stream == null && _domainManager != null)
      stream = _domainManager.findDomain(to);

    return stream;
  }

  public void message(String to, String from, Serializable payload)
  {
    MessageStream stream = findStream(to);

    if (stream != null)
      stream.message(to, from, payload);
  }

  public void query(long id, String to, String from, Serializable payload)
  {
    MessageStream stream = findStream(to);

    if (stream != null)
      stream.query(id, to, from, payload);
    else
      queryError(id, from, to, payload, new BamError(L.l("{0} is an unknown address", to)));
  }

  public void queryResult(long id, String to, String from, Serializable payload)
  {
    MessageStream stream = findStream(to);

    if (stream != null)
      stream.queryResult(id, to, from, payload);
  }

  public void queryError(long id, String to, String from, Serializable payload, BamError error)
  {
    MessageStream stream = findStream(to);

    if (stream != null)
      stream.queryError(id, to, from, payload, error);
  }
}
