/*
 * Resolves a BAM address to the mailbox that carries traffic for its domain. findDomain strips the
 * user part before '@' and the resource after '/', then checks the local domain map. Otherwise it
 * parses names of the form index.cluster.admin.resin, finds that server through the cloud topology
 * and returns a DualSizeMailbox over two HmuxQueues to it. Mailboxes are cached per ClusterServer
 * in _serverMap and also stored on the CloudServer; close() closes every cached mailbox.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.broker.Broker;
import com.caucho.bam.mailbox.DualSizeMailbox;
import com.caucho.bam.mailbox.Mailbox;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.topology.CloudCluster;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.CloudSystem;
import com.caucho.hemp.broker.DomainManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the mailbox for a domain, creating queues to other cluster servers
 * for names of the form {@code index.cluster.admin.resin}.
 */
public class ProDomainManager extends DomainManager {
  private CloudServer _selfServer;

  private Broker _broker;

  private Map<String,Mailbox> _domainMap = new Hashtable<String,Mailbox>();

  /**
   * Lookups and inserts in findDomain happen inside synchronized (_serverMap), so two concurrent
   * lookups for one server build only one mailbox.
   */
  private ConcurrentHashMap<ClusterServer,MailboxRef> _serverMap
    = new ConcurrentHashMap<ClusterServer,MailboxRef>();

  public ProDomainManager(CloudServer selfServer, Broker broker)
  {
    _selfServer = selfServer;
    _broker = broker;
  }

  private Broker getBamBroker()
  {
    return _broker;
  }

  public Mailbox findDomain(String name)
  {
    int atIndex = name.indexOf('@');
    int slashIndex = name.indexOf('/');

    if (atIndex >= 0 && slashIndex >= 0)
      name = name.substring(atIndex + 1, slashIndex);
    else if (atIndex >= 0)
      name = name.substring(atIndex + 1);
    else if (slashIndex >= 0)
      name = name.substring(0, slashIndex);

    Mailbox mailbox = _domainMap.get(name);

    if (mailbox != null)
      return mailbox;

    int dotIndex = name.indexOf('.');
    int secondDotIndex = name.indexOf('.', dotIndex + 1);

    // For "3.web.admin.resin" dotIndex is 1 and secondDotIndex is 5, giving index "3", cluster
    // "web" and tail "admin.resin".
    if (! (dotIndex >= 0 && secondDotIndex >= 0 && dotIndex != secondDotIndex))
      return null;

    String indexString = name.substring(0, dotIndex);
    String clusterId = name.substring(dotIndex + 1, secondDotIndex);
    String tail = name.substring(secondDotIndex + 1);

    if (! "admin.resin".equals(tail))
      return null;

    CloudServer cloudServer = findClusterServer(clusterId, indexString);

    if (cloudServer == null)
      return null;

    ClusterServer server = (ClusterServer) cloudServer.getData(ClusterServer.class);

    if (server == null)
      return null;

    // No queue is built to the local server, so a lookup of its own address yields null.
    if (cloudServer.isSelf())
      return null;

    synchronized (_serverMap) {
      MailboxRef mailboxRef = _serverMap.get(server);

      // A cached entry for a different ClusterServer instance closes its old mailbox and yields
      // null, so a fresh queue pair is built below.
      if (mailboxRef != null)
        mailbox = mailboxRef.get(server);
      else
        mailbox = null;

      if (mailbox == null) {
        StringBuilder sb = new StringBuilder();
        sb.append("hmtp-");
        sb.append(_selfServer.getIdWithinCluster());
        sb.append("-to-");
        sb.append(server.getServerClusterId());
        // Example: self id "a" and target id "b" give the queue name "hmtp-a-to-b".
        String queueName = sb.toString();

        Mailbox smallQueue = new HmuxQueue(queueName, getBamBroker(), server);
        Mailbox largeQueue = new HmuxQueue(queueName, getBamBroker(), server);

        mailbox = new DualSizeMailbox(smallQueue.getAddress(), getBamBroker(), smallQueue, largeQueue);

        cloudServer.putDataIfAbsent(Mailbox.class, mailbox);

        _serverMap.put(server, new MailboxRef(server, mailbox));
      }

      return mailbox;
    }
  }

  private CloudServer findClusterServer(String clusterId, String indexString)
  {
    CloudCluster cluster = findCluster(clusterId);

    if (cluster != null) {
      return cluster.findServerByUniqueClusterId(indexString);
    }

    return null;
  }

  private CloudCluster findCluster(String clusterId)
  {
    CloudSystem cloudSystem = _selfServer.getSystem();

    if (cloudSystem == null)
      return null;

    for (CloudCluster cluster : cloudSystem.getClusterList()) {
      String id = cluster.getId();

      // An empty cluster id matches "default", and dots become underscores, so cluster "my.app"
      // matches "my_app" without clashing with the dots that separate address parts.
      if ("".equals(id))
        id = "default";

      id = id.replace('.', '_');

      if (clusterId.equals(id))
        return cluster;
    }

    return null;
  }

  public void close()
  {
    ArrayList<MailboxRef> list = new ArrayList<MailboxRef>(_serverMap.values());

    for (MailboxRef mailboxRef : list) {
      mailboxRef.close();
    }
  }

  static class MailboxRef {
    private final ClusterServer _server;
    private final Mailbox _mailbox;

    MailboxRef(ClusterServer server, Mailbox mailbox)
    {
      _server = server;
      _mailbox = mailbox;
    }

    /**
     * Compares by identity rather than equals, so an entry whose key equals a new server instance
     * is still closed and replaced.
     */
    Mailbox get(ClusterServer server)
    {
      if (_server == server)
        return _mailbox;
      else {
        _mailbox.close();

        return null;
      }
    }

    void close()
    {
      _mailbox.close();
    }
  }
}
