/*
 * Replaces each {i} with String.valueOf of argument i; the class argument is ignored.
 */
package com.caucho.util;

/**
 * Fills {0}, {1}, ... in a message from its arguments.
 */
public class L10N {
  public L10N(Class<?> cl)
  {
  }

  public String l(String msg, Object... args)
  {
    // Placeholders without a matching argument stay as written, and a null argument becomes
    // "null".
    for (int i = 0; i < args.length; i++)
      msg = msg.replace("{" + i + "}", String.valueOf(args[i]));

    return msg;
  }
}
