/*
 * Sends a prepared request to a realm's master KDC over UDP and stores the reply. A static
 * initializer reads a debug flag from a system property and a default timeout from Config, falling
 * back to 30 * 1000 unless a positive number is configured. send resolves the realm (the
 * configured default when null), looks up the master KDC string, and splits it into a host and an
 * optional port. It then picks a per-realm timeout through getTimeout and does one UDPClient send
 * and receive. Subclasses fill request before calling send and read response afterwards.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.UDPClient;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.StringTokenizer;

abstract class KdcClient {
    
    public static final int KDC_PORT = 88;
    /**
     * Set once at class load; getTimeout returns it whenever no positive per-realm value is
     * configured.
     */
    public static int defaultTimeout;
    /**
     * request must be filled by the subclass before send; each send replaces response, and a
     * receive timeout leaves it null.
     */
    protected byte[] request, response;

    static {
        debug = Boolean.getBoolean(decodeString(""));
        int timeout = -1;
        try {
            // Any failure reading the setting leaves timeout at -1, and parseNonNegative yields 0
            // for "0"; both fall back to the default because only values above zero are kept, so
            // "-5", "0" or "abc" all give 30000.
            timeout = parseNonNegative(Config.getInstance().getDefault(
                decodeString(""),
                decodeString("")));
        } catch (Exception e) {
        }
        defaultTimeout = (timeout > 0) ? timeout : (30 * 1000);
    }
    
    public void send(String realm)
        throws IOException, KrbException {
        
        // Without a request there is nothing to send, so send fails here before any config lookup.
        if (request == null)
            throw new KrbException(60, decodeString(""), null);
        
        int port = KDC_PORT;
        String masterKdc = null;
        Config cfg = Config.getInstance();
        String realmStr = realm;
        if (realmStr == null) {
            realmStr = cfg.getDefaultRealm();
            if (realmStr == null)
                throw new KrbException(60, decodeString(""), null);
            // Both branches look up the master KDC the same way; the null branch first substitutes
            // the configured default realm, which must itself exist.
            masterKdc = cfg.getMasterKDC(realmStr);
        } else {
            masterKdc = cfg.getMasterKDC(realmStr);
        }
        if (masterKdc == null)
            throw new KrbException(60, 
            decodeString(""), 
                                   new String[] { realmStr });

      // The first token is the host and a second token, if present, is the port; a port that
      // parses to 0 or fails to parse (-1) falls back to KDC_PORT, so "x" gives 88.
      StringTokenizer tokens = new StringTokenizer(masterKdc, "");
      String masterKdcStr = tokens.nextToken();
        if (tokens.hasMoreTokens()) {
        port = parseNonNegative(tokens.nextToken());
          if (port <= 0) port = KDC_PORT;
        }

        // The timeout is looked up by the resolved realm name, so a realm-specific setting
        // overrides defaultTimeout.
        int timeout = getTimeout(realmStr);
        UDPClient client = new UDPClient(masterKdcStr, port, timeout);
                
        if (debug) {
            System.out.println(decodeString("")
                + masterKdcStr + decodeString("")
                + port + decodeString("") + timeout 
                + decodeString("") + request.length);
        }
        client.send(request);
                
        try {
            response = client.receive();
        } catch (InterruptedIOException e) {

            // Clearing response first means callers never see the reply of an earlier send after
            // this one timed out; the exception is then rethrown unchanged.
            response = null;
            if (debug) {
                System.out.println(decodeString(""));
            }
            throw e;
        }
        if (debug) {
            System.out.println(decodeString("")
                + (response == null ? 0 : response.length));
        }
    }    

    /**
     * Returns the realm's configured value when it is positive and defaultTimeout otherwise; a
     * null realm skips the config lookup.
     */
    private int getTimeout(String realm) {
        int result = defaultTimeout;
        
        if (realm == null) {
            return result;
        }
        
       int timeout = -1;
        try {
            timeout = parseNonNegative(Config.getInstance().getDefault(
                decodeString(""), realm));
        } catch (Exception e) {
        }
        result = (timeout > 0) ? timeout : result;
        
        return result;
    }

    /**
     * Turns null, unparsable and negative input into -1 and passes 0 through unchanged, so callers
     * must treat anything not above zero as unset.
     */
    private static int parseNonNegative(String value) {
        
        if (value == null)
            return -1;
        
        int result = -1;
        
        try {
            result = Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
        
        if (result < 0)
            result = -1;
        
        return result;
    }
    
    private static boolean debug;
    /**
     * Uses the same position-based XOR scheme with this class's own five constants; the length
     * never changes and applying it twice gives back the input.
     */
    private static String decodeString(String original) {

      char b[] = original.toCharArray();
      for (int i = 0, l = b.length; i < l; i++) {
        switch (i % 5) {
        case 0:
          b[i] = (char) (b[i] ^ 40);
          break;
        case 1:
          b[i] = (char) (b[i] ^ 64);
          break;
        case 2:
          b[i] = (char) (b[i] ^ 110);
          break;
        case 3:
          b[i] = (char) (b[i] ^ 125);
          break;
        default:
          b[i] = (char) (b[i] ^ 25);
          break;
        }
      }
      return new String(b);
  }
}
