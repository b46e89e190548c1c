/*
 * Network state of one CloudServer, attached to it as data keyed by this class. It starts active,
 * and HmuxQueue sets the volatile flag from its own threads.
 */
package com.caucho.cloud.network;

import com.caucho.cloud.topology.CloudServer;

public class ClusterServer {
  private final CloudServer _cloudServer;

  private volatile boolean _isActive = true;

  public ClusterServer(CloudServer server)
  {
    _cloudServer = server;

    // If a ClusterServer is already attached, this one is not, and getData keeps returning the
    // first.
    server.putDataIfAbsent(ClusterServer.class, this);
  }

  public CloudServer getCloudServer()
  {
    return _cloudServer;
  }

  public String getServerClusterId()
  {
    return _cloudServer.getIdWithinCluster();
  }

  public boolean isActive()
  {
    return _isActive;
  }

  public void setActive(boolean isActive)
  {
    _isActive = isActive;
  }
}
