/*
 * Mailbox for one remote server that writes each packet over a socket it opens lazily and reads
 * replies on a daemon thread, handing results and errors to the broker. Writes and connection
 * changes are synchronized on the queue, so all senders share one connection and packets never
 * interleave. A successful connect marks the ClusterServer active; a failed write or read drops
 * the connection and marks it inactive. Only a failed query is answered locally; failed messages
 * and replies are lost.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.BamError;
import com.caucho.bam.broker.Broker;
import com.caucho.bam.mailbox.Mailbox;
import com.caucho.cloud.network.ClusterServer;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.util.L10N;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;

/**
 * Writes each packet to another server as an Object[] of kind, id, to, from, payload and error;
 * the replies read back go to the broker.
 */
class HmuxQueue implements Mailbox {
  private static final L10N L = new L10N(HmuxQueue.class);

  private final String _address;
  private final Broker _broker;
  private final ClusterServer _server;

  /**
   * Null means no connection; the next write opens one.
   */
  private Socket _socket;
  private ObjectOutputStream _out;

  HmuxQueue(String address, Broker broker, ClusterServer server)
  {
    _address = address;
    _broker = broker;
    _server = server;
  }

  public String getAddress()
  {
    return _address;
  }

  public void message(String to, String from, Serializable payload)
  {
    // Messages carry id 0, since they have no reply.
    write("message", 0L, to, from, payload, null);
  }

  public void query(long id, String to, String from, Serializable payload)
  {
    // The error goes to the sender with to and from swapped, reading for example "hmtp-3-to-1
    // cannot reach server 1".
    if (! write("query", id, to, from, payload, null))
      _broker.queryError(id, from, to, payload,
                         new BamError(L.l("{0} cannot reach server {1}",
                                          _address, _server.getServerClusterId())));
  }

  public void queryResult(long id, String to, String from, Serializable payload)
  {
    write("queryResult", id, to, from, payload, null);
  }

  public void queryError(long id, String to, String from, Serializable payload, BamError error)
  {
    write("queryError", id, to, from, payload, error);
  }

  private synchronized boolean write(Object... packet)
  {
    try {
      // After close or a drop, _out is null, so a failure never stops later writes from
      // reconnecting.
      if (_out == null)
        connect();

      _out.writeObject(packet);
      // A payload sent again is written whole, not as a back reference.
      _out.reset();
      _out.flush();

      return true;
    } catch (IOException e) {
      // If new Socket failed, _socket is still null and drop(null) matches it, so the server is
      // marked inactive all the same.
      drop(_socket);

      return false;
    }
  }

  private void connect()
    throws IOException
  {
    CloudServer server = _server.getCloudServer();

    // The blocking connect runs inside the synchronized write, so other senders wait for it.
    Socket socket = new Socket(server.getAddress(), server.getPort());
    _socket = socket;
    _out = new ObjectOutputStream(socket.getOutputStream());

    // Any successful connect marks the server active again, undoing an earlier drop.
    _server.setActive(true);

    // Each reader is bound to its own socket, so a reader failing after a reconnect drops only
    // that socket. Daemon, so it does not keep the JVM alive.
    Thread thread = new Thread(() -> read(socket), _address + "-reader");
    thread.setDaemon(true);
    thread.start();
  }

  private void read(Socket socket)
  {
    try (ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
      while (true) {
        // Slots follow write's order: kind, id, to, from, payload, error. Incoming messages and
        // queries are ignored here.
        Object[] p = (Object[]) in.readObject();

        if ("queryResult".equals(p[0]))
          _broker.queryResult((Long) p[1], (String) p[2], (String) p[3], (Serializable) p[4]);
        else if ("queryError".equals(p[0]))
          _broker.queryError((Long) p[1], (String) p[2], (String) p[3], (Serializable) p[4],
                             (BamError) p[5]);
      }
    } catch (IOException | ClassNotFoundException e) {
      // Reached on any read or class failure, including the socket being closed by close.
      drop(socket);
    }
  }

  // Only the current socket is dropped; the one close() dropped is not the server's failure.
  private synchronized void drop(Socket socket)
  {
    if (socket != _socket)
      return;

    close();

    // After a drop the server counts as inactive until the next successful connect.
    _server.setActive(false);
  }

  public synchronized void close()
  {
    Socket socket = _socket;

    // Cleared under the lock first, so the next write reconnects and the old reader's drop call no
    // longer matches.
    _socket = null;
    _out = null;

    try {
      if (socket != null)
        socket.close();
    } catch (IOException e) {
    }
  }
}
