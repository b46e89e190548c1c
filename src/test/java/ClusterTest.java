/*
 * Tests the broker and cluster routing with three ClusterPeer objects on loopback ports as triad
 * servers and this server after them. setUp starts the peers, and build wires the same routers and
 * managers as the example. Tests needing other ports call build again, which replaces the cluster,
 * broker and managers. Replies arrive on other threads through a blocking queue polled with a
 * five-second limit, so a missing reply shows up as null instead of hanging.
 */
import static org.junit.Assert.*;

import com.caucho.bam.BamError;
import com.caucho.bam.TimeoutException;
import com.caucho.bam.broker.Broker;
import com.caucho.bam.mailbox.Mailbox;
import com.caucho.bam.query.AbstractQueryCallback;
import com.caucho.bam.query.QuerySender;
import com.caucho.bam.stream.AbstractMessageStream;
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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ClusterTest {
  /**
   * Kept so tests can switch a triad server's active flag.
   */
  ClusterPeer[] _peers = new ClusterPeer[3];
  ClusterServer[] _servers = new ClusterServer[3];
  CloudCluster _cluster;
  Broker _broker;
  ProDomainManager _domainManager;
  ClusterRouteManager _routeManager;
  QuerySender _client;
  LinkedBlockingQueue<Object> _replies = new LinkedBlockingQueue<>();

  AbstractQueryCallback _cb = new AbstractQueryCallback() {
    public void onQueryResult(String to, String from, Serializable payload)
    {
      _replies.add(String.valueOf(payload));
    }

    public void onQueryError(String to, String from, Serializable payload, BamError error)
    {
      _replies.add(error);
    }
  };

  @Before
  public void setUp() throws Exception
  {
    for (int i = 0; i < 3; i++)
      _peers[i] = new ClusterPeer(0);
    build(_peers[0].getPort(), _peers[1].getPort(), _peers[2].getPort());
  }

  /**
   * This server's index is ports.length, so with one port it becomes triad member 1.
   */
  void build(int... ports)
  {
    _cluster = new CloudSystem().createCluster("");
    for (int i = 0; i < ports.length; i++)
      _servers[i] = new ClusterServer(_cluster.createServer("127.0.0.1", ports[i], false));
    CloudServer self = _cluster.createServer("127.0.0.1", 0, true);
    new ClusterServer(self);
    _broker = new Broker();
    _domainManager = new ProDomainManager(self, _broker);
    _broker.setDomainManager(_domainManager);
    _routeManager = new ClusterRouteManager(self, _broker);
    _broker.addMailbox("all", new TriadAllRouter("store", _routeManager, TriadOwner.B_C, _broker));
    _broker.addMailbox("first", new TriadFirstRouter("store", _routeManager, TriadOwner.B_C,
                                                     _broker, RemoteEnum.REMOTE));
    _client = new QuerySender("client", _broker);
  }

  @After
  public void tearDown() throws Exception
  {
    _domainManager.close();
    for (ClusterPeer peer : _peers)
      peer.close();
  }

  Object ask(String to) throws Exception
  {
    _client.query(to, "get", _cb);
    // Returns null if nothing arrives within five seconds.
    return _replies.poll(5, TimeUnit.SECONDS);
  }

  Object askFirst(String uid, RemoteEnum remote) throws Exception
  {
    _routeManager.queryTriadFirst(uid, TriadOwner.B_C, "get", _cb, remote);
    return _replies.poll(5, TimeUnit.SECONDS);
  }

  static String at(String uid, int index)
  {
    return uid + "@" + index + ".default.admin.resin";
  }

  @Test
  public void brokerRoutesAndSenderTakesOneReply() throws Exception
  {
    // A named mailbox wins over the domain manager, because Broker checks exact addresses first.
    _broker.addMailbox(at("x", 1), new AbstractMessageStream() {
      public void message(String to, String from, Serializable payload)
      {
        _replies.add(payload);
      }
    });
    _client.message(at("x", 1), "w");
    assertEquals("w", _replies.poll());
    // Nothing resolves "nowhere", so the broker answers with a BamError before query returns.
    assertTrue(ask("nowhere") instanceof BamError);
    // Id 1 was that query, already answered, so its callback is gone and this late result is
    // dropped.
    _broker.queryResult(1, "client", "nowhere", "again");
    assertNull(_replies.poll());
  }

  @Test
  public void findDomain()
  {
    // The test expects the uid prefix and the "/r" suffix to be ignored, and the mailbox's address
    // to name this server 3 and target 1.
    Mailbox mailbox = _domainManager.findDomain("x@1.default.admin.resin/r");
    assertEquals("hmtp-3-to-1", mailbox.getAddress());
    assertSame(mailbox, _domainManager.findDomain("1.default.admin.resin"));
    // Expected unknown: index 3 is this server, index 7 does not exist, then a wrong cluster, a
    // wrong suffix and a name too short.
    for (String name : new String[] { "3.default.admin.resin", "7.default.admin.resin",
                                      "1.other.admin.resin", "1.default.admin.x", "1.default" })
      assertNull(name, _domainManager.findDomain(name));
    // A cluster "a.b" in the same system is expected under "a_b", matching getServerAddress's dot
    // replacement.
    new ClusterServer(_cluster.getSystem().createCluster("a.b").createServer("h", 1, false));
    assertNotNull(_domainManager.findDomain("0.a_b.admin.resin"));
  }

  @Test(timeout = 10000)
  public void largePayloadTakesLargeQueueAndCloseClosesBoth() throws Exception
  {
    // A plain listener takes the place of server 0, so the test can see which connection each
    // payload opens.
    try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      build(listener.getLocalPort());
      Mailbox mailbox = _domainManager.findDomain("0.default.admin.resin");
      mailbox.message("a", "b", "small");
      Socket small = listener.accept();
      // 65536 bytes serialize past the 64 KiB limit, so this opens the second, large connection.
      mailbox.message("a", "b", new byte[64 * 1024]);
      Socket large = listener.accept();
      _domainManager.close();
      // readAllBytes ends once close shuts the sending sockets. The small stream holds only the
      // short packet; the large one holds more than the array.
      assertTrue(small.getInputStream().readAllBytes().length < 1024);
      assertTrue(large.getInputStream().readAllBytes().length > 64 * 1024);
    }
  }

  @Test
  public void routers() throws Exception
  {
    // Primary 1 of B_C is marked inactive, so the message to "first" is expected to reach only
    // secondary 2.
    _servers[1].setActive(false);
    _client.message("first", "v2");
    assertEquals("null", ask(at("store", 0)));
    assertEquals("null", ask(at("store", 1)));
    assertEquals("v2", ask(at("store", 2)));
    assertEquals("v2", ask("first"));
    // The test expects "all" to reach every triad server, since none of them is this server.
    _client.message("all", "v1");
    for (int i = 0; i < 3; i++)
      assertEquals("v1", ask(at("store", i)));
    assertEquals("v1", ask("all"));
  }

  @Test
  public void triadFirstMovesOn() throws Exception
  {
    // Stored straight at server 2, bypassing the routers.
    _client.message(at("a", 2), "secondary");
    assertEquals("secondary", askFirst("a", RemoteEnum.REMOTE));
    // The test expects "null" once every server has answered null.
    assertEquals("null", askFirst("b", RemoteEnum.REMOTE));
    _client.message(at("c", 1), "primary");
    // With LOCAL, no triad server is this one, so nothing can be asked and a null result is
    // expected rather than an error.
    assertEquals("null", askFirst("c", RemoteEnum.LOCAL));
    _servers[1].setActive(false);
    // With primary 1 inactive, its value is still expected once the active servers have answered
    // null.
    assertEquals("primary", askFirst("c", RemoteEnum.REMOTE));
    _servers[0].setActive(false);
    assertEquals("primary", askFirst("c", RemoteEnum.REMOTE));
    _client.message(at("c", 2), "secondary");
    // A value now at active server 2 is expected to win over the one at inactive primary 1.
    assertEquals("secondary", askFirst("c", RemoteEnum.REMOTE));
  }

  @Test
  public void triadFirstPassesOverFailures() throws Exception
  {
    // Opening and closing a listener yields a port where connections are refused.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    int dead = closed.getLocalPort();
    closed.close();
    build(_peers[0].getPort(), dead, _peers[2].getPort());
    _client.message(at("c", 2), "secondary");
    assertEquals("secondary", askFirst("c", RemoteEnum.REMOTE));
    // The refused connect leaves server 1 marked inactive.
    assertFalse(_servers[1].isActive());
    build(dead, dead, dead);
    // With every server refusing connections, an error is expected instead of a result.
    assertTrue(askFirst("c", RemoteEnum.REMOTE) instanceof BamError);
  }

  @Test(expected = TimeoutException.class)
  public void blockingQueryTimesOut() throws Exception
  {
    // The listener accepts connections but never replies; with one port, A_B's primary 0 is this
    // listener, so the 200 ms wait expires.
    try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      build(silent.getLocalPort());
      _routeManager.queryTriadFirst("a", TriadOwner.A_B, "get", RemoteEnum.REMOTE, 200);
    }
  }
}
