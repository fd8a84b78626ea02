/*
 * Holds constants shared across the protocol stack: the two-byte negotiation layout, masks that
 * split a leading byte into a high flag bit and a low 7-bit version, timeouts, and the app-ID
 * range treated as security mode.
 */
package org.calrarex.internal.protocol;

/** EPS constants that are used throughout the protocol stack. */
public class EPSConst {
  public static final int NEGOTIATION_LEN = 2;
  public static final int NEGOTIATION_ENP_POS = 0;
  public static final int NEGOTIATION_EPP_POS = 1;

  public static final int VERSION_MASK = 0x7F;
  public static final int FLAGS_MASK = 0x80;

  public static final int VERSION_POS = 0;
  public static final int FLAG_POS = 1;
  public static final int VERSION_LEN = 1;

  public static final int NEGOTIATION_TIMEOUT = 10000;
  public static final int MAX_PING_RESPONSE_DELAY = 10000;
  public static final int ESP_NEGOTIATION_TIMEOUT = 30000;

  public static final int APPID_SECURITY_MODE_LOWER = 0x6000;
  public static final int APPID_SECURITY_MODE_UPPER = 0x6FFF;

  /**
   * Both bounds are inclusive, so 0x6000 and 0x6FFF match while 0x7000 does not.
   */
  public static boolean isAppSecureMode(short app) {
    return ((app >= APPID_SECURITY_MODE_LOWER) && (app <= APPID_SECURITY_MODE_UPPER));
  }
}
