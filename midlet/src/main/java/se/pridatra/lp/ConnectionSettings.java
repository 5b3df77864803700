package se.pridatra.lp;

/**
 * Hint on the phone's internet settings, added to the connection error message when set.
 */
public class ConnectionSettings {
  public static String hint = null;
}
