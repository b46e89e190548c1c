/*
 * Message stream that fans every message and query out to all remote triad servers registered
 * under _uid, through ClusterRouteManager; the to and from addresses of messages are not
 * forwarded.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.broker.Broker;
import com.caucho.bam.stream.AbstractMessageStream;
import com.caucho.cloud.topology.TriadOwner;

import java.io.Serializable;

public class TriadAllRouter extends AbstractMessageStream {
  private final String _uid;

  private final ClusterRouteManager _routeManager;
  private final Broker _broker;

  public TriadAllRouter(String uid,
                        ClusterRouteManager routeManager,
                        TriadOwner owner,
                        Broker broker)
  {
    _uid = uid;
    _routeManager = routeManager;
    _broker = broker;
  }

  @Override
  public void message(String to, String from, Serializable payload)
  {
    _routeManager.messageAllTriadRemote(_uid, payload);
  }

  @Override
  public void query(long id, String to, String from, Serializable payload)
  {
    // The callback keeps the query id and both addresses so the reply returns through the broker
    // to the original sender.
    RouterQueryCallback cb = new RouterQueryCallback(id, to, from, _broker);

    _routeManager.queryAllTriadRemote(_uid, payload, cb);
  }
}
