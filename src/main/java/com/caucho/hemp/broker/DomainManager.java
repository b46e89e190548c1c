/*
 * Resolves addresses with no named mailbox; Broker treats null as unknown.
 */
package com.caucho.hemp.broker;

import com.caucho.bam.mailbox.Mailbox;

public abstract class DomainManager {
  public abstract Mailbox findDomain(String name);
}
