/*
 * Wall-clock milliseconds since the epoch.
 */
package com.caucho.util;

public class CurrentTime {
  public static long getCurrentTimeActual()
  {
    return System.currentTimeMillis();
  }
}
