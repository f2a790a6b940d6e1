/*
 * Checks a received authenticator against the values the receiver expects, and throws
 * KrbApErrException with a numeric code at the first mismatch. validateAuthenticator first prints
 * the addresses, sequence numbers and client time when a boolean system property is set. It then
 * compares the sender and target addresses, checks the client time for clock skew, and finally
 * matches and advances the sequence number. The class keeps no state of its own, but it changes
 * the passed cTime and realSeqNum.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.SeqNumber;

abstract class AuthenticatorValidator {
    
    void validateAuthenticator(KerberosTime cTime, Integer cuSec,
        Integer authSeqNum, HostAddress realPAddr, HostAddress realTAddr,
        SeqNumber realSeqNum, HostAddress paddr, HostAddress taddr,
        boolean rQmutual, boolean rQusesubkey, PrincipalName rQcname,
        Realm rQcrealm) throws KrbApErrException {
        // Boolean.getBoolean reads a system property, so this dump runs only when that property is
        // set to true; the catch keeps a failing toString or address lookup from affecting
        // validation.
        if (Boolean.getBoolean(decodeString(""))) {
            try {
                if (realPAddr != null) {
                    System.out.println(decodeString("")
                        + realPAddr.getInetAddress().toString());
                }
                if (realTAddr != null) {
                    System.out.println(decodeString("")
                        + realTAddr.getInetAddress().toString());
                }
                if (paddr != null) {
                    System.out.println(decodeString("")
                        + paddr.getInetAddress().toString());
                }
                if (taddr != null) {
                    System.out.println(decodeString("")
                        + taddr.getInetAddress().toString());
                }
                if (authSeqNum != null) {
                    System.out.println(decodeString("")
                        + authSeqNum.intValue());
                }
                if (realSeqNum != null) {
                    System.out.println(decodeString("")
                        + realSeqNum.current());
                }
                if (cTime != null) {
                    System.out.println(decodeString("") + cTime.toString());
                }
            } catch (Exception e) {
                // debug output only; failures are ignored
            }
        }
      
      
      /* compare paddr, taddr, client time and sequence number */
        if (paddr != null && (realPAddr == null || !realPAddr.equals(paddr))) {
            if (realPAddr == null) {
                System.out.println(decodeString(""));
            }
            if (paddr == null) {
                System.out.println(decodeString(""));
            }
            // Reached when paddr is given but realPAddr is missing or differs; a null paddr skips
            // the sender address check entirely.
            throw new KrbApErrException(38);
        }
        // The target address is checked only when taddr is given, and then realTAddr must exist
        // and be equal; for example, a null realTAddr with a non-null taddr throws 38.
        if (taddr != null && (realTAddr == null || !realTAddr.equals(
                taddr)))
            throw new KrbApErrException(38);
        if (!(cTime == null)) {
            // Sets cuSec on cTime before the skew test, so the test runs on the time with its
            // microseconds set; this changes the caller's cTime object.
            cTime.setMicroSeconds(cuSec);
            if (!cTime.inClockSkew()) {
                throw new KrbApErrException(37);
            }
        } else if (rQmutual) {
            throw new KrbApErrException(37);
        }
        // Order matters here: with rQusesubkey set and no realSeqNum this throws 400 before the
        // code below could report 42.
        if (realSeqNum == null && rQusesubkey) {
            throw new KrbApErrException(400);
        }
        // When both numbers are present they must be equal; for example, authSeqNum 7 against
        // current() 7 passes, and step() then advances realSeqNum so a later call compares against
        // the stepped value.
        if (authSeqNum != null && realSeqNum != null) {
            if (authSeqNum != realSeqNum.current()) {
                throw new KrbApErrException(42);
            }
            realSeqNum.step();
            return;
        }
        // One or both sequence numbers are missing, which is an error only when rQusesubkey is
        // set; for example, a present realSeqNum with a null authSeqNum gives 42.
        if (rQusesubkey) {
            throw new KrbApErrException(42);
        }
    }
    /**
     * XORs each character with one of five constants picked by position modulo 5, so the length
     * never changes and applying it twice gives back the input.
     */
    private static String decodeString(String original) {

      char b[] = original.toCharArray();
      for (int i = 0, l = b.length; i < l; i++) {
        switch (i % 5) {
        case 0:
          b[i] = (char) (b[i] ^ 102);
          break;
        case 1:
          b[i] = (char) (b[i] ^ 37);
          break;
        case 2:
          b[i] = (char) (b[i] ^ 14);
          break;
        case 3:
          b[i] = (char) (b[i] ^ 5);
          break;
        default:
          b[i] = (char) (b[i] ^ 115);
          break;
        }
      }
      return new String(b);
  }
}
