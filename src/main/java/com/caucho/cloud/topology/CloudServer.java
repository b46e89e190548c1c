/*
 * Identity and location of one server, plus a per-class data map that other layers use to attach
 * their own objects to it.
 */
package com.caucho.cloud.topology;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudServer {
  private final CloudCluster _cluster;
  private final int _index;
  private final String _address;
  private final int _port;
  private final boolean _isSelf;

  /**
   * Holds one value per class key.
   */
  private final Map<Class<?>,Object> _dataMap = new ConcurrentHashMap<Class<?>,Object>();

  CloudServer(CloudCluster cluster, int index, String address, int port, boolean isSelf)
  {
    _cluster = cluster;
    _index = index;
    _address = address;
    _port = port;
    _isSelf = isSelf;
  }

  public CloudCluster getCluster()
  {
    return _cluster;
  }

  public CloudSystem getSystem()
  {
    return _cluster.getSystem();
  }

  public String getIdWithinCluster()
  {
    // The id is the index in decimal, so index 3 gives "3".
    return String.valueOf(_index);
  }

  public boolean isSelf()
  {
    return _isSelf;
  }

  public String getAddress()
  {
    return _address;
  }

  public int getPort()
  {
    return _port;
  }

  public Object getData(Class<?> cl)
  {
    return _dataMap.get(cl);
  }

  public void putDataIfAbsent(Class<?> cl, Object value)
  {
    // The first value stored under a class wins; later puts are ignored.
    _dataMap.putIfAbsent(cl, value);
  }
}
