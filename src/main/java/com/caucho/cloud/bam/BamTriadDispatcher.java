/*
 * Maps a triad position to a server of this server's cluster and to the address an actor there is
 * reached at, then sends one query there through a given QuerySender. The primary, secondary and
 * tertiary entry points differ only in which TriadOwner index they pass. Each returns false
 * without sending when that server is missing, or when it fails the LOCAL or ACTIVE condition
 * asked for.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.query.QueryCallback;
import com.caucho.bam.query.QuerySender;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.TriadOwner;

import java.io.Serializable;

public class BamTriadDispatcher {
  private final CloudServer _selfServer;

  public BamTriadDispatcher(CloudServer selfServer)
  {
    _selfServer = selfServer;
  }

  // The address ProDomainManager parses.
  static String getServerAddress(CloudServer server)
  {
    String clusterId = server.getCluster().getId();

    // An empty cluster id is spelled "default", so server 1 of cluster "" gives
    // 1.default.admin.resin.
    if ("".equals(clusterId))
      clusterId = "default";

    // Dots in the id become underscores, so server 0 of cluster "a.b" gives 0.a_b.admin.resin.
    return (server.getIdWithinCluster() + "." + clusterId.replace('.', '_')
            + ".admin.resin");
  }

  static String getActorAddress(String uid, CloudServer server)
  {
    return uid + "@" + getServerAddress(server);
  }

  static boolean isActive(CloudServer server)
  {
    // This requires a ClusterServer to have been attached to the server. Otherwise getData returns
    // null and the call throws NullPointerException.
    return ((ClusterServer) server.getData(ClusterServer.class)).isActive();
  }

  CloudServer getServer(int index)
  {
    // An index past the end yields null, which query treats as unreachable.
    return _selfServer.getCluster().getServer(index);
  }

  public String getPrimaryAddress(TriadOwner owner)
  {
    CloudServer server = getServer(owner.getPrimary());

    return server != null ? getServerAddress(server) : null;
  }

  public boolean queryPrimary(String uid, TriadOwner owner, QuerySender sender, Serializable payload,
                              QueryCallback cb, RemoteEnum remote, ActiveEnum active)
  {
    return query(owner.getPrimary(), uid, sender, payload, cb, remote, active);
  }

  public boolean querySecondary(String uid, TriadOwner owner, QuerySender sender, Serializable payload,
                                QueryCallback cb, RemoteEnum remote, ActiveEnum active)
  {
    return query(owner.getSecondary(), uid, sender, payload, cb, remote, active);
  }

  public boolean queryTertiary(String uid, TriadOwner owner, QuerySender sender, Serializable payload,
                               QueryCallback cb, RemoteEnum remote, ActiveEnum active)
  {
    return query(owner.getTertiary(), uid, sender, payload, cb, remote, active);
  }

  private boolean query(int index, String uid, QuerySender sender, Serializable payload,
                        QueryCallback cb, RemoteEnum remote, ActiveEnum active)
  {
    CloudServer server = getServer(index);

    // && binds tighter than ||, giving three separate refusals. Example: with LOCAL and owner B_C,
    // primary 1 is not this server, so false is returned.
    if (server == null
        || remote == RemoteEnum.LOCAL && ! server.isSelf()
        || active == ActiveEnum.ACTIVE && ! isActive(server))
      return false;

    // true only means the query was sent; its result or error reaches cb later.
    sender.query(getActorAddress(uid, server), payload, cb);

    return true;
  }

  public enum RemoteEnum { LOCAL, REMOTE }

  /**
   * ANY skips the isActive check.
   */
  public enum ActiveEnum { ACTIVE, ANY }
}
