package org.calrarex.internal.protocol;

import org.calrarex.oal.DOFErrorException;

/** EPSException is a DOFException thrown when the EPS runs into trouble. */
public class EPSException extends DOFErrorException {
  private static final long serialVersionUID = 1;

  public EPSException(final String msg) {
    // Every EPSException carries the fixed error code 256.
    super(256, msg);
  }

  public EPSException(final String msg, final Throwable cause) {
    super(256, msg, cause);
  }
}
