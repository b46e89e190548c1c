/*
 * Each constant lists primary, secondary and tertiary, so every ordering of 0, 1 and 2 appears
 * once; for example, B_C is 1, then 2, then 0.
 */
package com.caucho.cloud.topology;

/**
 * Triad servers A, B, C are indexes 0, 1, 2: primary, then secondary, then the one left.
 */
public enum TriadOwner {
  A_B(0, 1, 2),
  A_C(0, 2, 1),
  B_A(1, 0, 2),
  B_C(1, 2, 0),
  C_A(2, 0, 1),
  C_B(2, 1, 0);

  private final int _primary;
  private final int _secondary;
  private final int _tertiary;

  TriadOwner(int primary, int secondary, int tertiary)
  {
    _primary = primary;
    _secondary = secondary;
    _tertiary = tertiary;
  }

  public int getPrimary()
  {
    return _primary;
  }

  public int getSecondary()
  {
    return _secondary;
  }

  public int getTertiary()
  {
    return _tertiary;
  }
}
