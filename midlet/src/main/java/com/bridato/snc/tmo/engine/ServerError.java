/*
 * Holds an error code and data text reported by a server, plus an optional table of parameters
 * looked up by a normalized key.
 */
package com.bridato.snc.tmo.engine;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ServerError {
  private String code = "";

  private String data = "";

  private Hashtable params;

  public ServerError(String c, String d) {
    code = c;
    data = d;
  }

  public void setParams(Hashtable p) {
    params = p;
  }

  /**
   * Normalizes the key, then returns its value if present; if it is absent and the table holds
   * exactly one entry, that sole value is returned whatever its key, otherwise an empty string.
   * setParams must be called first, as params starts null.
   */
  public String getParam(String key) {
    key = normalizeKey(key);
    Object object;
    if (params.containsKey(key)) {
      object = params.get(key);
    }
    else if (params.size() == 1) {
      Enumeration e = params.keys();
      object = e.hasMoreElements() ? params.get(e.nextElement()) : "";
    }
    else {
      object = "";
    }
    return (String) object;
  }

  public String getCode() {
    return code;
  }

  public String getData() {
    return data;
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("ServerErrorCode code: ").append(code).append(", data: ").append(data);
    return buffer.toString();
  }

  /**
   * Replaces only the first dash with an underscore, then lowercases: "Retry-After-X" becomes
   * "retry_after-x".
   */
  public static String normalizeKey(String name) {
    int dash = name.indexOf("-");
    if (dash != -1) {
      name = new StringBuffer().append(name.substring(0, dash)).append("_").append(
          name.substring(dash + 1)).toString();
    }
    return name.toLowerCase();
  }
}
