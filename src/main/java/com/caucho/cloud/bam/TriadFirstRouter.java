/*
 * Actor that sends each message it receives to the first active triad server for its owner, and
 * hands each query to ClusterRouteManager.queryTriadFirst with the reply routed back through the
 * broker.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.actor.AbstractActor;
import com.caucho.bam.broker.Broker;
import com.caucho.cloud.topology.TriadOwner;

import java.io.Serializable;

public class TriadFirstRouter extends AbstractActor {
  private final String _uid;
  private final ClusterRouteManager _routeManager;
  private final TriadOwner _owner;
  private final Broker _broker;
  private final BamTriadDispatcher.RemoteEnum _remote;

  public TriadFirstRouter(String uid,
                          ClusterRouteManager routeManager,
                          TriadOwner owner,
                          Broker broker,
                          BamTriadDispatcher.RemoteEnum remote)
  {
    _uid = uid;
    _routeManager = routeManager;
    _owner = owner;
    _broker = broker;
    _remote = remote;
  }

  @Override
  public void message(String to, String from, Serializable payload)
  {
    // Only the payload travels; the original to and from addresses are dropped.
    _routeManager.messageFirstTriadActive(_uid, payload, _owner);
  }

  @Override
  public void query(long id, String to, String from, Serializable payload)
  {
    // Carries the query id and addresses so the remote answer can be sent back to the asker under
    // that id.
    RouterQueryCallback cb = new RouterQueryCallback(id, to, from, _broker);

    // _remote decides whether the query may go to remote servers.
    _routeManager.queryTriadFirst(_uid, _owner, payload, cb, _remote);
  }
}
