/*
 * Runs one query through the triad of servers as a state machine, stopping at the first non-null
 * result. The constructor calls next(), which asks the dispatcher to send to the server of the
 * current state. A true return means a query is in flight, and this object, as the QueryCallback,
 * waits for onQueryResult or onQueryError to advance the state and call next() again. When no
 * state is left, onFail completes with a null result or the last error, delivered both to the
 * TriadFuture for blocking get() and to the optional callback.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.BamError;
import com.caucho.bam.query.AbstractQueryCallback;
import com.caucho.bam.query.QueryCallback;
import com.caucho.bam.query.QuerySender;
import com.caucho.cloud.topology.TriadOwner;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Queries the triad servers in order, first the active ones, then any,
 * until one returns a non-null result.
 */
class TriadFirstQuery extends AbstractQueryCallback
{
  private final String _uid;
  private final TriadOwner _owner;

  private final BamTriadDispatcher _bamDispatcher;
  private final QuerySender _sender;
  private final Serializable _payload;
  private QueryCallback _cb;

  private final BamTriadDispatcher.RemoteEnum _remote;

  /**
   * The active pass comes first (primary, secondary, tertiary with ActiveEnum.ACTIVE), then the
   * same three with ANY.
   */
  private State _state = State.PRIMARY_ACTIVE;
  /**
   * Set when that server answered with a null payload, so the ANY pass does not ask it again.
   */
  private boolean _isPrimaryResult;
  private boolean _isSecondaryResult;
  private boolean _isTertiaryResult;

  /**
   * Only the latest error is kept and it is never cleared; if the search runs out, onFail reports
   * it even when later servers answered null.
   */
  private BamError _failError;

  private TriadFuture _future;

  /**
   * Lets onFail complete the future and callback at most once, though both next() and onQueryError
   * can reach it.
   */
  private final AtomicBoolean _isComplete = new AtomicBoolean();

  TriadFirstQuery(String uid,
                  TriadOwner owner,
                  BamTriadDispatcher bamDispatcher,
                  QuerySender sender,
                  Serializable payload,
                  QueryCallback cb,
                  BamTriadDispatcher.RemoteEnum remote)
  {
    _uid = uid;

    _owner = owner;

    _sender = sender;
    _bamDispatcher = bamDispatcher;
    _future = new TriadFuture(sender.getAddress(),
                              bamDispatcher.getPrimaryAddress(owner),
                              payload);

    _payload = payload;

    _remote = remote;

    _cb = cb;

    next();
  }

  TriadFuture getFuture()
  {
    return _future;
  }

  boolean next()
  {
    while (_state != State.END) {
      switch (_state) {
      case PRIMARY_ACTIVE:
        // A false return means nothing was sent, so the loop moves straight to the next server
        // instead of waiting for a callback.
        if (_bamDispatcher.queryPrimary(_uid, _owner, _sender, _payload,
                                        this, _remote, BamTriadDispatcher.ActiveEnum.ACTIVE))
          return true;
        else
          _state = State.SECONDARY_ACTIVE;
        break;

      case SECONDARY_ACTIVE:
        if (_bamDispatcher.querySecondary(_uid, _owner, _sender, _payload,
                                          this, _remote, BamTriadDispatcher.ActiveEnum.ACTIVE))
          return true;
        else
          _state = State.TERTIARY_ACTIVE;
        break;
      case TERTIARY_ACTIVE:
        if (_bamDispatcher.queryTertiary(_uid, _owner, _sender, _payload,
                                         this, _remote, BamTriadDispatcher.ActiveEnum.ACTIVE))
          return true;
        else
          _state = State.PRIMARY_ANY;
        break;

      case PRIMARY_ANY:
        // Example: primary answered null in PRIMARY_ACTIVE, secondary returned an error and
        // tertiary sent nothing; then PRIMARY_ANY is skipped and the secondary is asked again with
        // ANY.
        if (! _isPrimaryResult
            && _bamDispatcher.queryPrimary(_uid, _owner, _sender, _payload,
                                           this, _remote, BamTriadDispatcher.ActiveEnum.ANY))
          return true;
        else
          _state = State.SECONDARY_ANY;
        break;

      case SECONDARY_ANY:
        if (! _isSecondaryResult
            && _bamDispatcher.querySecondary(_uid, _owner, _sender, _payload,
                                             this, _remote, BamTriadDispatcher.ActiveEnum.ANY))
          return true;
        else
          _state = State.TERTIARY_ANY;
        break;
      case TERTIARY_ANY:
        if (! _isTertiaryResult
            && _bamDispatcher.queryTertiary(_uid, _owner, _sender, _payload,
                                            this, _remote, BamTriadDispatcher.ActiveEnum.ANY))
          return true;
        else
          _state = State.END;
        break;

      default:
        throw new IllegalStateException(String.valueOf(_state));
      }
    }

    onFail();
    return false;
  }

  public void onSuccess(String from, String to, Serializable result)
  {
    // The future is completed before the callback, so a thread blocked in get() is released even
    // if the callback throws.
    _future.finish(result);

    if (_cb != null)
      _cb.onQueryResult(from, to, result);
  }

  public void onFail()
  {
    if (_isComplete.getAndSet(true))
      return;

    BamError error = _failError;

    // No error means every reachable server answered null or none could be sent to, so the caller
    // gets a null result.
    if (error == null) {
      _future.finish(null);

      if (_cb != null)
        _cb.onQueryResult(null, null, null);
    }
    else {
      _future.finish(null);

      if (_cb != null)
        _cb.onQueryError(null, null, null, error);
    }
  }

  public Object get(long timeout)
  {
    return _future.get(timeout);
  }

  @Override
  public void onQueryResult(String to, String from, Serializable payload)
  {
    if (payload != null) {
      _state = State.END;
      onSuccess(from, to, payload);
      return;
    }

    // A null payload marks the current server as answered and advances; in END no case matches, so
    // next() goes straight to onFail.
    switch (_state) {
    case PRIMARY_ACTIVE:
      _isPrimaryResult = true;
      _state = State.SECONDARY_ACTIVE;
      break;

    case SECONDARY_ACTIVE:
      _isSecondaryResult = true;
      _state = State.TERTIARY_ACTIVE;
      break;

    case TERTIARY_ACTIVE:
      _isTertiaryResult = true;
      _state = State.PRIMARY_ANY;
      break;

    case PRIMARY_ANY:
      _isPrimaryResult = true;
      _state = State.SECONDARY_ANY;
      break;

    case SECONDARY_ANY:
      _isSecondaryResult = true;
      _state = State.TERTIARY_ANY;
      break;

    case TERTIARY_ANY:
      _isTertiaryResult = true;
      _state = State.END;
      break;
    }

    next();
  }

  @Override
  public void onQueryError(String to, String from,
                           Serializable payload,
                           BamError error)
  {
    // An error does not set the answered flag, so a server that failed in the active pass is asked
    // again in the ANY pass.
    _failError = error;

    switch (_state) {
    case PRIMARY_ACTIVE:
      _state = State.SECONDARY_ACTIVE;
      break;

    case SECONDARY_ACTIVE:
      _state = State.TERTIARY_ACTIVE;
      break;

    case TERTIARY_ACTIVE:
      _state = State.PRIMARY_ANY;
      break;

    case PRIMARY_ANY:
      _state = State.SECONDARY_ANY;
      break;

    case SECONDARY_ANY:
      _state = State.TERTIARY_ANY;
      break;

    case TERTIARY_ANY:
      _state = State.END;
      break;
    }

    if (! next())
      onFail();
  }

  @Override
  public String toString()
  {
    return (getClass().getSimpleName()
            + "[" + _payload + "," + _sender.getAddress() + "," + _state + "]");
  }

  enum State {
    PRIMARY_ACTIVE,
    SECONDARY_ACTIVE,
    TERTIARY_ACTIVE,
    PRIMARY_ANY,
    SECONDARY_ANY,
    TERTIARY_ANY,
    END
  }
}
