/**
 * Stand-in for another cluster server, on loopback: keeps a message's payload under its to
 * address and answers a query with what is kept under the query's to address.
 */
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ClusterPeer {
  private final ServerSocket _serverSocket;
  private final Thread _acceptThread;

  private final Map<Object,Object> _valueMap = Collections.synchronizedMap(new HashMap<>());
  private final Set<Socket> _socketSet = ConcurrentHashMap.newKeySet();

  public ClusterPeer(int port)
    throws IOException
  {
    _serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());

    _acceptThread = new Thread(this::accept);
    _acceptThread.start();
  }

  public int getPort()
  {
    return _serverSocket.getLocalPort();
  }

  private void accept()
  {
    try {
      while (true) {
        Socket socket = _serverSocket.accept();

        _socketSet.add(socket);
        new Thread(() -> serve(socket)).start();
      }
    } catch (IOException e) {
    }
  }

  private void serve(Socket socket)
  {
    try (socket; ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
      ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());

      while (true) {
        Object[] packet = (Object[]) in.readObject();

        if ("message".equals(packet[0]))
          _valueMap.put(packet[2], packet[4]);
        else if ("query".equals(packet[0])) {
          out.writeObject(new Object[] { "queryResult", packet[1], packet[3], packet[2],
                                         _valueMap.get(packet[2]), null });
          out.reset();
          out.flush();
        }
      }
    } catch (IOException | ClassNotFoundException e) {
    } finally {
      _socketSet.remove(socket);
    }
  }

  public void close()
    throws IOException, InterruptedException
  {
    _serverSocket.close();
    _acceptThread.join();

    for (Socket socket : _socketSet)
      socket.close();
  }
}
