/*
 * Carries the outcome of a verification call as a numeric result code plus secret, userid, ticket
 * and access token strings, all public and settable after construction.
 */
package com.daltedex.andes.net;

import com.daltedex.andes.tools.debug.TLog;

public class VerifyResult {
  public String accessToken;
  public String secret;
  public String userid;
  public String ticket;
  public int resultCode;

  public VerifyResult(int resultCode, String secret, String userid, String ticket, String accessToken) {
    // Logs the code at error level on every construction, whatever its value.
    TLog.e("verify result","code: " + resultCode);
    this.resultCode = resultCode;
    this.userid = userid;
    this.secret = secret;
    this.ticket  = ticket;
    this.accessToken = accessToken;
  }
  @Override
  public String toString() {
    // Produces text like "resultCode:0, secret:s, ticket:t, accessToken:a"; userid is not
    // included, and null fields print as "null".
    StringBuilder sb = new StringBuilder();
    sb.append("resultCode:");
    sb.append(resultCode);
    sb.append(", secret:");
    sb.append(secret);
    sb.append(", ticket:");
    sb.append(ticket);
    sb.append(", accessToken:");
    sb.append(accessToken);
    return sb.toString();
  }
}
