/*
 * Keeps a time as epoch milliseconds plus the microseconds within its second, and converts it to
 * and from DER GeneralizedTime. It also compares times with or without the configured clock skew.
 * The encoded form holds whole seconds only, so sub-second parts travel separately in the cusec or
 * susec fields and are restored with setMicroSeconds.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERGeneralizedTime;

/**
 * A Kerberos time (RFC 4120 5.2.3; DER: GeneralizedTime "YYYYMMDDHHMMSSZ")
 * with the microseconds of its second (the cusec/susec fields). Clock skew:
 * [libdefaults] clockskew in seconds, default 300.
 */
public class KerberosTime {

    private long time;

    private int microSeconds;

    public KerberosTime(Date date) {
        this(date.getTime());
    }

    /**
     * The current time if true, else the zero time.
     */
    public KerberosTime(boolean now) {
        this(now ? System.currentTimeMillis() : 0L);
    }

    public KerberosTime(long millis) {
        time = millis;
        // floorMod keeps the result between 0 and 999000 even before the epoch. For example, 1500
        // ms gives 500000 microseconds and -1 ms gives 999000.
        microSeconds = (int) Math.floorMod(millis, 1000L) * 1000;
    }

    public Date toDate() {
        return new Date(time);
    }

    public long getTime() {
        return time;
    }

    public int getMicroSeconds() {
        return microSeconds;
    }

    /**
     * Sets the microseconds within the second (0..999999).
     */
    public void setMicroSeconds(Integer usec) throws KrbApErrException {
        int us = (usec == null) ? 0 : usec.intValue();
        if (us < 0 || us > 999999)
            throw new KrbApErrException(60);
        // Keeps the whole second and takes the milliseconds from the microseconds. For example,
        // time 1234567 with usec 250999 becomes 1234250, while microSeconds keeps the full 250999.
        time = Math.floorDiv(time, 1000L) * 1000L + us / 1000;
        microSeconds = us;
    }

    public boolean isZero() {
        return time == 0 && microSeconds == 0;
    }

    public boolean greaterThan(KerberosTime t) {
        // Whole seconds are compared first and microSeconds only breaks a tie, so the millisecond
        // part of time is not used directly.
        long d = Math.floorDiv(time, 1000L) - Math.floorDiv(t.time, 1000L);
        return d > 0 || (d == 0 && microSeconds > t.microSeconds);
    }

    /**
     * True if this time is later than the given one by more than the clock skew.
     */
    public boolean greaterThanWRTClockSkew(KerberosTime t) {
        // The comparison is strict. With the default 300 s, a time 300001 ms ahead gives true and
        // one exactly 300000 ms ahead gives false.
        return time - t.time > getClockSkew() * 1000L;
    }

    /**
     * True if this time is within the clock skew of the current time.
     */
    public boolean inClockSkew() {
        return Math.abs(time - System.currentTimeMillis()) <= getClockSkew() * 1000L;
    }

    static int getClockSkew() {
        int skew = -1;
        try {
            skew = Config.getInstance().getDefaultIntValue("clockskew", "libdefaults");
        } catch (KrbException e) {
            // no configuration: the default
        }
        // A KrbException from the configuration or a negative value both give 300 seconds.
        return skew >= 0 ? skew : 300;
    }

    public boolean equals(Object o) {
        return o instanceof KerberosTime && time == ((KerberosTime) o).time
            && microSeconds == ((KerberosTime) o).microSeconds;
    }

    public int hashCode() {
        return Long.hashCode(time) * 31 + microSeconds;
    }

    /**
     * The GeneralizedTime form, e.g. 20240131235959Z.
     */
    public String toString() {
        // Formats in UTC to whole seconds, so toASN1 drops the milliseconds and microseconds.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    /**
     * Decodes the DER value of this type (without its context tag).
     */
    public static KerberosTime parse(ASN1Encodable der) throws KrbException {
        try {
            return new KerberosTime(ASN1GeneralizedTime.getInstance(der).getDate());
        } catch (Exception e) {
            // Any failure, from a wrong ASN.1 type to an unparsable time, becomes ASN1_BAD_ID.
            throw new Asn1Exception(Ticket.ASN1_BAD_ID);
        }
    }

    /**
     * The DER value of this type (without a context tag).
     */
    public ASN1Primitive toASN1() {
        return new DERGeneralizedTime(toString());
    }
}
