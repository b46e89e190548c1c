/*
 * Builds a cluster with triad servers 0 to 2 on the peers' loopback ports and wires a broker that
 * reaches them through a domain manager. Two router mailboxes, "all" and "first", stand in front
 * of uid "store" with owner B_C. A QuerySender named "client" then sends one-way messages and
 * asynchronous queries, and a final query blocks for its answer. The domain manager must be set on
 * the broker before any packet goes to a remote address.
 */
import com.caucho.bam.BamError;
import com.caucho.bam.broker.Broker;
import com.caucho.bam.query.AbstractQueryCallback;
import com.caucho.bam.query.QuerySender;
import com.caucho.cloud.bam.BamTriadDispatcher.RemoteEnum;
import com.caucho.cloud.bam.ClusterRouteManager;
import com.caucho.cloud.bam.ProDomainManager;
import com.caucho.cloud.bam.TriadAllRouter;
import com.caucho.cloud.bam.TriadFirstRouter;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.topology.CloudCluster;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.cloud.topology.CloudSystem;
import com.caucho.cloud.topology.TriadOwner;

import java.io.Serializable;
import java.util.concurrent.LinkedBlockingQueue;

// Cluster "": its triad 0, 1, 2 played by ClusterPeer stand-ins, this server at index 3.
public class ClusterExample {
  public static void main(String[] args)
    throws Exception
  {
    CloudCluster cluster = new CloudSystem().createCluster("");
    ClusterPeer[] peers = { new ClusterPeer(0), new ClusterPeer(0), new ClusterPeer(0) };

    // createServer numbers servers in call order, so the peers become 0, 1 and 2 and this server
    // becomes 3. ClusterServer attaches itself to its CloudServer, so the object need not be kept.
    for (ClusterPeer peer : peers)
      new ClusterServer(cluster.createServer("127.0.0.1", peer.getPort(), false));

    CloudServer self = cluster.createServer("127.0.0.1", 0, true);
    new ClusterServer(self);

    Broker broker = new Broker();
    ProDomainManager domainManager = new ProDomainManager(self, broker);
    broker.setDomainManager(domainManager);

    ClusterRouteManager routeManager = new ClusterRouteManager(self, broker);
    broker.addMailbox("all", new TriadAllRouter("store", routeManager, TriadOwner.B_C, broker));
    broker.addMailbox("first", new TriadFirstRouter("store", routeManager, TriadOwner.B_C,
                                                    broker, RemoteEnum.REMOTE));
    QuerySender client = new QuerySender("client", broker);

    LinkedBlockingQueue<Object> replies = new LinkedBlockingQueue<Object>();
    // Results are stored as strings, so a null payload shows as "null"; errors are stored as
    // BamError. The blocking queue hands both to main from whatever thread delivers them.
    AbstractQueryCallback cb = new AbstractQueryCallback() {
      public void onQueryResult(String to, String from, Serializable payload)
      {
        replies.add(String.valueOf(payload));
      }

      public void onQueryError(String to, String from, Serializable payload, BamError error)
      {
        replies.add(error);
      }
    };

    client.message("all", "v1");
    System.out.println("message v1 to servers 0, 1, 2; v2 to server 1, B_C's primary");
    client.message("first", "v2");
    client.query("first", "get", cb);
    // take waits without limit, so a reply that never comes would hang here.
    System.out.println("first query: " + replies.take());
    client.query("all", "get", cb);
    System.out.println("all query, first answer: " + replies.take());
    // This form returns the reply payload itself and waits at most 5000 ms.
    System.out.println("blocking query: "
                       + routeManager.queryTriadFirst("store", TriadOwner.B_C, "get",
                                                      RemoteEnum.REMOTE, 5000));

    domainManager.close();
    for (ClusterPeer peer : peers)
      peer.close();
  }
}
