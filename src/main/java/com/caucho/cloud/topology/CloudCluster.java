/*
 * Ordered list of the servers in one cluster. A server's index is its position, fixed at creation,
 * and doubles as its id within the cluster.
 */
package com.caucho.cloud.topology;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudCluster {
  private final CloudSystem _system;
  private final String _id;

  private final List<CloudServer> _serverList = new CopyOnWriteArrayList<CloudServer>();

  CloudCluster(CloudSystem system, String id)
  {
    _system = system;
    _id = id;
  }

  public String getId()
  {
    return _id;
  }

  public CloudSystem getSystem()
  {
    return _system;
  }

  /**
   * Synchronized so reading the size and adding are one step, giving distinct consecutive indexes
   * 0, 1, 2 and so on.
   */
  public synchronized CloudServer createServer(String address, int port, boolean isSelf)
  {
    CloudServer server = new CloudServer(this, _serverList.size(), address, port, isSelf);

    _serverList.add(server);

    return server;
  }

  public CloudServer getServer(int index)
  {
    // An index past the end returns null instead of throwing.
    return index < _serverList.size() ? _serverList.get(index) : null;
  }

  public CloudServer findServerByUniqueClusterId(String id)
  {
    // Linear scan returning the first match; ids are decimal indexes such as "1".
    for (CloudServer server : _serverList) {
      if (server.getIdWithinCluster().equals(id))
        return server;
    }

    return null;
  }
}
