/*
 * Base for actors that ignore every packet they do not override.
 */
package com.caucho.bam.actor;

import com.caucho.bam.stream.AbstractMessageStream;

public abstract class AbstractActor extends AbstractMessageStream {
}
