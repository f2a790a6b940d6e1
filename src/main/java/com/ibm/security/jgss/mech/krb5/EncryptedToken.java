/*
 * Holds, in final fields, what parsing a wrap token yields; processToken reads them back to check
 * the algorithms, decode the sequence number, decrypt and compare the checksum.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a parsed wrap token (Krb5Token.parseToken).
 */
class EncryptedToken {

    private final int signAlg;
    private final int sealAlg;
    private final byte[] header;
    private final byte[] sequenceNumber;
    private final byte[] checksum;
    private final byte[] encryptedData;

    /**
     * Keeps the given arrays themselves, not copies, and the getters return those same arrays, so
     * a change by one reader is seen by every other.
     */
    EncryptedToken(int signAlg, int sealAlg, byte[] header, byte[] sequenceNumber, byte[] checksum, byte[] encryptedData) {
        this.signAlg = signAlg;
        this.sealAlg = sealAlg;
        this.header = header;
        this.sequenceNumber = sequenceNumber;
        this.checksum = checksum;
        this.encryptedData = encryptedData;
    }

    byte[] getChecksum() {
        return checksum;
    }

    byte[] getEncryptedData() {
        return encryptedData;
    }

    byte[] getHeader() {
        return header;
    }

    byte[] getSequenceNumber() {
        return sequenceNumber;
    }

    /** The sealing algorithm (KrbAlgorithmPair seal algorithm 6/7/8/9). */
    int getSealAlg() {
        return sealAlg;
    }

    /** The signing algorithm (KrbAlgorithmPair sign algorithm 2/4/5). */
    int getSignAlg() {
        return signAlg;
    }
}
