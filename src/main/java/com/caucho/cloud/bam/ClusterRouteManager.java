/*
 * Sends messages and queries to actor uid on the triad servers, those at indexes 0 to 2 of this
 * server's cluster, through one QuerySender that it registers on the broker. The "all" forms
 * address every triad server except this one. The "first" forms go through the owner's primary,
 * secondary and tertiary in that order. The query-first forms hand the work to TriadFirstQuery,
 * either with a callback or blocking until a reply arrives or the timeout passes.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.broker.Broker;
import com.caucho.bam.query.QueryCallback;
import com.caucho.bam.query.QuerySender;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadOwner;

import java.io.Serializable;
import java.util.ArrayList;

public class ClusterRouteManager {
  private final BamTriadDispatcher _bamDispatcher;
  private final QuerySender _sender;

  public ClusterRouteManager(CloudServer selfServer, Broker broker)
  {
    _bamDispatcher = new BamTriadDispatcher(selfServer);
    _sender = new QuerySender("cluster-route@" + BamTriadDispatcher.getServerAddress(selfServer),
                              broker);
  }

  private ArrayList<CloudServer> getTriadRemoteList()
  {
    ArrayList<CloudServer> list = new ArrayList<CloudServer>();

    // The triad is fixed at indexes 0 to 2; a missing index is skipped, so a smaller cluster gives
    // a shorter list.
    for (int i = 0; i < 3; i++) {
      CloudServer server = _bamDispatcher.getServer(i);

      if (server != null && ! server.isSelf())
        list.add(server);
    }

    return list;
  }

  public void messageAllTriadRemote(String uid, Serializable payload)
  {
    for (CloudServer server : getTriadRemoteList())
      _sender.message(BamTriadDispatcher.getActorAddress(uid, server), payload);
  }

  // Every reply goes to cb; whoever asked keeps only the first.
  public void queryAllTriadRemote(String uid, Serializable payload, QueryCallback cb)
  {
    ArrayList<CloudServer> list = getTriadRemoteList();

    // With no remote triad server, cb gets one null result at once on the caller's thread, so a
    // waiting caller still hears something. The loop after it then sends nothing.
    if (list.isEmpty())
      cb.onQueryResult(null, null, null);

    for (CloudServer server : list)
      _sender.query(BamTriadDispatcher.getActorAddress(uid, server), payload, cb);
  }

  public void messageFirstTriadActive(String uid, Serializable payload, TriadOwner owner)
  {
    // For B_C this tries 1, then 2, then 0.
    int []indexes = { owner.getPrimary(), owner.getSecondary(), owner.getTertiary() };

    for (int index : indexes) {
      CloudServer server = _bamDispatcher.getServer(index);

      // Only the first existing active server gets the message. If none is active, nothing is sent
      // and no error is raised.
      if (server != null && BamTriadDispatcher.isActive(server)) {
        _sender.message(BamTriadDispatcher.getActorAddress(uid, server), payload);
        return;
      }
    }
  }

  public void queryTriadFirst(String uid, TriadOwner owner, Serializable payload,
                              QueryCallback cb, BamTriadDispatcher.RemoteEnum remote)
  {
    new TriadFirstQuery(uid, owner, _bamDispatcher, _sender, payload, cb, remote);
  }

  public Serializable queryTriadFirst(String uid, TriadOwner owner, Serializable payload,
                                      BamTriadDispatcher.RemoteEnum remote, long timeout)
  {
    TriadFirstQuery query
      = new TriadFirstQuery(uid, owner, _bamDispatcher, _sender, payload, null, remote);

    // The result payload is returned cast to Serializable.
    return (Serializable) query.get(timeout);
  }
}
