/*
 * Wraps one encoded TGS-REQ for KdcClient: the constructor puts the bytes in the inherited request
 * field, and exchange calls send for the realm, then returns the inherited response field that
 * send fills.
 */
package com.ibm.security.krb5;

import java.io.IOException;

/**
 * The TGS exchange's client: sends one encoded TGS-REQ to the realm's KDC
 * through KdcClient (UDP, configured time-out) and returns the reply bytes.
 */
class KdcTgsClient extends KdcClient {

    KdcTgsClient(byte[] tgsReq) {
        request = tgsReq;
    }

    byte[] exchange(String realm) throws IOException, KrbException {
        send(realm);
        return response;
    }
}
