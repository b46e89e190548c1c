/*
 * Receives a query's reply, either a result or an error, with its to and from addresses.
 */
package com.caucho.bam.query;

import com.caucho.bam.BamError;

import java.io.Serializable;

public interface QueryCallback {
  void onQueryResult(String to, String from, Serializable payload);

  void onQueryError(String to, String from, Serializable payload, BamError error);
}
