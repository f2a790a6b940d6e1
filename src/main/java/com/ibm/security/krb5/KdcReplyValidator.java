/*
 * Checks that a KDC reply answers the request it was sent for, and throws KrbApErrException at the
 * first field that disagrees. validateReply compares the client and server names, the server realm
 * and the client addresses. It also compares selected request option bits against the ticket
 * flags, and checks the start, end and renew times. Most mismatches call destroy() on the reply's
 * session key before throwing.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;

import com.ibm.security.jgss.i18n.MessageLog;

abstract class KdcReplyValidator {
    static void validateReply(KDCReq req, KDCRep rep)
        throws KrbApErrException {
        KDCReqBody cBody = req.getRequestBody();
           // A request without a body cannot be checked, so it is passed to
           // MessageLog.throwIllegalArgumentException before any field is read.
           if (cBody==null)
             MessageLog.throwIllegalArgumentException(decodeString(""));
        // The client name in the request body must match rep.cname; like most checks below, a
        // mismatch reports code 41.
        if (!cBody.getClient().match(rep.cname)) {
            rep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
        }
        if (!(cBody.getServer().match(rep.encKDCRepPart.sname))) {
            rep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
        }
                
            if (!cBody.getRealm().equals(rep.encKDCRepPart.srealm)) {
                rep.encKDCRepPart.key.destroy();
                throw new KrbApErrException(41);
            }
                
            // Addresses are compared only when both sides list them; a reply with no caddr, or a
            // request with no addresses, passes this step.
            if (cBody.getAddresses() != null && rep.encKDCRepPart.caddr != null) {
                if (!(cBody.getAddresses().equals(rep.encKDCRepPart.caddr))) {
                    rep.encKDCRepPart.key.destroy();
                    throw new KrbApErrException(41);
                }
            }
        KDCOptions options = cBody.getOptions();
                
        // the first five ticket flags must match the requested options
        for (int i = 1; i < 6; i++) {
            // Option bits 1 to 5 must equal flag bits 1 to 5 one for one; for example, a bit set
            // in the request but clear in the reply throws 41.
            if (options.get(i) != rep.encKDCRepPart.flags.get(i)) {
            
                throw new KrbApErrException(41);
            }       
        }
        
        // Bit 8 is compared the same way, and it is the same bit later read into renewable.
        if (options.get(8) !=
            rep.encKDCRepPart.flags.get(8)) {
            throw new KrbApErrException(41);
        }
        KerberosTime from = cBody.getStartTime();
        // With no requested start time (null or zero), any start time in the reply only has to be
        // within clock skew; when a start time was requested, the next check demands an exact
        // match instead.
        if (from == null || from.isZero()) {
            if (rep.encKDCRepPart.starttime != null
                && !rep.encKDCRepPart.starttime.inClockSkew()) {
                rep.encKDCRepPart.key.destroy();
               
                throw new KrbApErrException(37);
            }
        }
        if (from != null && !from.isZero() && rep.encKDCRepPart.starttime != null
            && !from.equals(rep.encKDCRepPart.starttime)) {
            rep.encKDCRepPart.key.destroy();
           
            throw new KrbApErrException(41);
        }
        KerberosTime till = cBody.getEndTime();
        // till is used here without a null check, so getEndTime must return a value; a zero till
        // puts no upper bound on endtime, while a reply endtime even one second past a nonzero
        // till throws 41.
        if (!till.isZero() && rep.encKDCRepPart.endtime.greaterThan(till)) {
            rep.encKDCRepPart.key.destroy();
        
            throw new KrbApErrException(41);
        }
        KerberosTime rtime = cBody.getRenewableTillTime();
        boolean renewable = options.get(8); 
        // When bit 8 is requested with a nonzero rtime, the reply must carry renewTill and it may
        // not exceed rtime; a missing renewTill counts as a mismatch.
        if (renewable && rtime != null && !rtime.isZero() &&
            (rep.encKDCRepPart.renewTill == null || 
            rep.encKDCRepPart.renewTill.greaterThan(rtime))) {
            rep.encKDCRepPart.key.destroy();
      
            throw new KrbApErrException(41);
        }
        // The last check applies only when option 27 is requested and the reply's flag 8 is set;
        // if either is clear, validation ends successfully.
        renewable = options.get(27);
        if (!renewable) {
            return;
        }
        renewable = rep.encKDCRepPart.flags.get(8);
        if (!renewable) {
            return;
        }
     
        // Here renewTill is bounded by till rather than rtime; for example, with till at 10:00 a
        // renewTill of 10:05 throws 41 while 09:59 passes.
        if (!till.isZero() && (rep.encKDCRepPart.renewTill == null ||
            rep.encKDCRepPart.renewTill.greaterThan(till))) {
        
            rep.encKDCRepPart.key.destroy();
            
            throw new KrbApErrException(41);
        }

    }
    /**
     * XORs each character with one of five constants picked by position modulo 5; the length never
     * changes and applying it twice gives back the input.
     */
    private static String decodeString(String original) {

      char b[] = original.toCharArray();
      for (int i = 0, l = b.length; i < l; i++) {
        switch (i % 5) {
        case 0:
          b[i] = (char) (b[i] ^ 44);
          break;
        case 1:
          b[i] = (char) (b[i] ^ 8);
          break;
        case 2:
          b[i] = (char) (b[i] ^ 85);
          break;
        case 3:
          b[i] = (char) (b[i] ^ 95);
          break;
        default:
          b[i] = (char) (b[i] ^ 23);
          break;
        }
      }
      return new String(b);
  }

}
