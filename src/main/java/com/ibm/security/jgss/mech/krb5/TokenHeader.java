/*
 * Holds, in final fields, what parsing a MIC token yields: the signing algorithm, the header
 * bytes, the encoded sequence number and the checksum.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a parsed MIC token (WrapToken.parseHeader).
 */
class TokenHeader {

    private final int signAlg;
    private final byte[] header;
    private final byte[] seqNumber;
    private final byte[] checksum;

    /**
     * Stores the given arrays themselves, and the getters return them unchanged, so every caller
     * shares one instance of each.
     */
    TokenHeader(int signAlg, byte[] header, byte[] seqNumber, byte[] checksum) {
        this.signAlg = signAlg;
        this.header = header;
        this.seqNumber = seqNumber;
        this.checksum = checksum;
    }

    byte[] getChecksum() {
        return checksum;
    }

    byte[] getHeader() {
        return header;
    }

    /** The encrypted sequence number field. */
    byte[] getSeqNumber() {
        return seqNumber;
    }

    /** The signing algorithm (KrbAlgorithmPair sign algorithm 2/4/5). */
    int getSignAlg() {
        return signAlg;
    }
}
