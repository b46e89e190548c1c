/*
 * Single-use result slot that one thread blocks on while another completes it. finish stores the
 * result and unparks the waiter; get parks until a result appears or the timeout passes, then
 * rethrows any stored exception.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.TimeoutException;
import com.caucho.util.CurrentTime;
import com.caucho.util.L10N;

import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

final class TriadFuture {
  private static final L10N L = new L10N(TriadFuture.class);
  /**
   * Stands for a null result, because a null in _result means not yet finished.
   */
  private static final Object NULL = new Object();
  private final String _from;
  private final String _to;
  private final Object _query;

  private final AtomicReference<Object> _result = new AtomicReference<Object>();
  private RuntimeException _exn;

  private volatile Thread _parkThread;

  TriadFuture(String from, String to, Object query)
  {
    _from = from;
    _to = to;
    _query = query;
  }

  Object get(long timeout)
  {
    Object result = null;

    try {
      _parkThread = Thread.currentThread();

      long expireTime = CurrentTime.getCurrentTimeActual() + timeout;

      // parkUntil can return early or spuriously, so the loop rechecks the result and the deadline
      // each time.
      while ((result = _result.get()) == null) {
        long now = CurrentTime.getCurrentTimeActual();

        if (expireTime < now)
          throw new TimeoutException(L.l("{0} query timeout: {1}\n  to: {2}\n  query: {3}",
                                         this, timeout, _to, _query));

        LockSupport.parkUntil(expireTime);
      }
    } finally {
      _parkThread = null;
    }

    // finishError writes _exn before the atomic set in finish, so a waiter that has seen the
    // result also sees the exception.
    if (_exn != null)
      throw _exn;

    if (result == NULL)
      return null;
    else
      return result;
  }

  void finish(Object result)
  {
    if (result == null)
      _result.set(NULL);
    else
      _result.set(result);

    Thread thread = _parkThread;

    if (thread != null)
      LockSupport.unpark(thread);
  }

  void finishError(RuntimeException exn)
  {
    _exn = exn;
    finish(null);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _from + "]";
  }
}
