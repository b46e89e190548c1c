/*
 * Error text sent back for a failed query; it is serializable and toString returns it.
 */
package com.caucho.bam;

import java.io.Serializable;

public class BamError implements Serializable {
  private final String _text;

  public BamError(String text)
  {
    _text = text;
  }

  @Override
  public String toString()
  {
    return _text;
  }
}
