/*
 * Root of the topology; every createCluster call adds a new cluster, even for an id already used.
 */
package com.caucho.cloud.topology;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudSystem {
  private final List<CloudCluster> _clusterList = new CopyOnWriteArrayList<CloudCluster>();

  public CloudCluster createCluster(String id)
  {
    CloudCluster cluster = new CloudCluster(this, id);

    _clusterList.add(cluster);

    return cluster;
  }

  public List<CloudCluster> getClusterList()
  {
    // Returns the live list, not a copy.
    return _clusterList;
  }
}
