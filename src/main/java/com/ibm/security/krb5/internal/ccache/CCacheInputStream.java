/*
 * Reads the binary credentials-cache layout from a stream, one field at a time, through the
 * fixed-width and length-prefixed readers of the inherited data-stream class. readCredentials
 * reads a whole record by calling readPrincipal, readKey, readTimes, readBoolean, readTicketFlags,
 * readHostAddresses, readAuthorizationData and readTicket in stream order, so each helper starts
 * where the previous one stopped. The inherited fileVersion field changes the layout of principals
 * (0x0501) and keys (0x0503), so it must hold the file's version before these readers run. A
 * 0x0504 file also carries a header, which readHeader reads. Diagnostic output is printed only
 * when the debug flag is set.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.InputStream;
import java.util.StringTokenizer;

/**
  * This class decodes credentials cache entries from an input stream.
  */
public class CCacheInputStream extends com.ibm.security.krb5.internal.util.KrbDataInputStream implements CCacheReader {

    /**
     * Read once when the class loads, through Boolean.getBoolean, so later changes to the system
     * property have no effect on diagnostic output.
     */
    private static boolean debug =
	    Boolean.getBoolean(decodeString(""));

    /**
      * Constructs an CCacheInputStream object to read
      * Credentials objects.
      *
      * @param is the data source.
      */
    public CCacheInputStream(InputStream is) {
        super(is);
    }

    /**
      * Reads the header of the credentials cache.
      */
    public CCacheHeader readHeader()
        throws java.io.IOException {
        // Only its length is used, as the upper bound of the header length
        char[] buffer = new char[1024];
        int tag = -1;
        // The total length is read as 2 bytes; values below zero or above 1024 are passed to
        // MessageLog's throwIllegalArgumentException before any tag is read.
        int headerLen = readIntOfSize(2);
        if (headerLen < 0)
	  com.ibm.security.jgss.i18n.MessageLog.throwIllegalArgumentException(decodeString(""));

        if (headerLen > buffer.length)
	    com.ibm.security.jgss.i18n.MessageLog.throwIllegalArgumentException(decodeString(""));

	Integer timeOffset = null;
	Integer usecOffset = null;
        // Each entry is a 2-byte tag and a 2-byte length plus its body, so 4 + tlen is taken off
        // per entry; for example, a length of 12 holding one tag-1 entry with tlen 8 drops to 0
        // and ends the loop.
        while (headerLen > 0) {
            tag = readIntOfSize(2);
            int tlen = readIntOfSize(2);
	    switch (tag) {
	    case 1:
		// Tag 1 carries two 4-byte values, kept as the time and microsecond offsets; in the
		// default case nothing beyond the tag and length is read.
		timeOffset = new Integer(readIntOfSize(4));
		usecOffset = new Integer(readIntOfSize(4));
		break;

	    default:
		break;
	    }

            headerLen -= (4 + tlen);
        }

        // tag is the last tag seen, or -1 if the loop never ran.
        return new CCacheHeader(headerLen, tag, timeOffset, usecOffset);
    }

    /**
      * Reads a principal name.
      */
    public PrincipalName readPrincipal()
        throws java.io.IOException, RealmException {

	// Obtain the version
	int version;
	// fileVersion is inherited; 0x0501 files have no 32-bit version field before the count, so
	// version is set to 0 and nothing is read.
	if (this.fileVersion == 0x0501) {
	    version = 0;
	}
	else {
	    version = readInt32();
	}

	// Read the count value; for version 0x0501 it
	// also counts the realm.
	int count = readInt32();
	// Example: a 0x0501 count of 3 becomes 2, meaning the realm string plus two components.
	if (this.fileVersion == 0x0501) {
	    count--;
	}
	// A negative count, including a 0x0501 count of 0, is passed to MessageLog's
	// throwIllegalArgumentException.
	if (count < 0)
	  com.ibm.security.jgss.i18n.MessageLog.throwIllegalArgumentException(decodeString(""), new Integer[] { new Integer(count)});

	// Read the realm
        String realm = readString();

	// Read the rest of the name components
	if (debug)
	    System.out.println(decodeString("") + realm);
        // Components follow the realm in stream order, each read as one readString value.
        String[] components = new String[count];
        for (int i = 0; i < count; i++) {
            components[i] = readString();
        }

	PrincipalName principal = new PrincipalName(components, version);
        // setRealm is skipped when readString gave null.
        if (realm != null)
            principal.setRealm(realm);
	if (debug)
	    System.out.println(decodeString("") + principal);
        return principal;

    }

    /**
      * Read the times for the credentials information
      */
    long[] readTimes()
        throws java.io.IOException {
	// The cast to long comes before multiplying by 1000, because a value such as 3,000,000 seconds
	// would give 3,000,000,000, which is past the int range.
	long[] times = new long[4];
	for (int i = 0; i < times.length; i++) {
	    times[i] = ((long) readInt32())*1000;
	}
	return times;

    }

    /**
      * Read the keyblock in cache
      */
    EncryptionKey readKey()
        throws java.io.IOException {

	int keytype = readInt16();
        // Version 0x0503 stores an extra 16-bit value after the key type; it is read and discarded
        // so that the key bytes start at the right place.
        if (this.fileVersion == 0x0503) {
            readInt16();
        }
	byte[] keydata = readByteArray();

	return new EncryptionKey(keytype, keydata);
    }

    /**
      * Read the host addresses in cache
      */
    HostAddresses readHostAddresses()
        throws java.io.IOException, KrbApErrException {

	// A count of 0 yields null rather than an empty HostAddresses; negative counts go to
	// MessageLog's throwIllegalArgumentException.
	int count = readInt32();
	if (count == 0) {
	    return null;
	}
	if (count <= 0) {
	  com.ibm.security.jgss.i18n.MessageLog.throwIllegalArgumentException(decodeString(""), new Integer[] { new Integer(count)});
	  return null;
	}

	HostAddress[] addresses = new HostAddress[count];
	// Each address is a 16-bit type followed by a length-prefixed byte array.
	for (int i = 0; i < count; i++) {
	    int addrtype = readInt16();
	    byte[] addrdata = readByteArray();
	    addresses[i] = new HostAddress(addrtype, addrdata);
	}

	return new HostAddresses(addresses);
    }

    /**
      * Read the authorization data in cache
      */
    AuthorizationData readAuthorizationData()
        throws java.io.IOException {

	// Same layout as readHostAddresses: 0 gives null, a negative count is rejected, and each entry
	// is a 16-bit type plus a byte array.
	int count = readInt32();
	if (count == 0) {
	    return null;
	}
	if (count <= 0) {
	  com.ibm.security.jgss.i18n.MessageLog.throwIllegalArgumentException(decodeString(""), new Integer[] { new Integer(count)});
	  return null;
	}

	AuthorizationDataEntry[] entries =
                new AuthorizationDataEntry[count];
	for (int i = 0; i < count; i++) {
	    int adType = readInt16();
	    byte[] adData = readByteArray();
	    entries[i] = new AuthorizationDataEntry(adType, adData);
	}

	return new AuthorizationData(entries);
    }

    /**
      * Read the ticket in cache
      */
    Ticket readTicket()
        throws java.io.IOException, RealmException, KrbApErrException, Asn1Exception {
	byte[] bytes = readByteArray();
	// A null byte array means no ticket is stored; otherwise the Ticket constructor parses the
	// bytes and may throw Asn1Exception or the realm-related exceptions.
	if (bytes == null) {
	    return null;
	}

	return new Ticket(bytes);
    }

    /**
      * Validate the realm: it must parse as a Realm and each
      * character of its components must lie below 0x8d.
      */
    boolean isValidRealmName(String realm) {
	// Returns false if the Realm constructor throws for this string, before any character is
	// checked.
	try {
	    new Realm(realm);
	} catch (Exception e) {
	    return false;
	}
	for (StringTokenizer st = new StringTokenizer(realm, ""); st.hasMoreTokens(); ) {
	    String component = st.nextToken();
	    for (int i = 0; i < component.length(); i++) {
		char ch = component.charAt(i);
		// Any character at or above 0x8d fails the whole realm.
		if (ch >= '\u008d') {
		    return false;
		}
	    }
	}
	return true;
    }

    /**
      * Read a boolean value from a single byte.
      */
    boolean readBoolean()
        throws java.io.IOException {
        // One byte is read; any nonzero value counts as true.
        int octet = 0xff & read();
        return (octet != 0) ? true : false;
    }

    /**
      * Read a set of boolean values from a 32-bit value.
      */
    boolean[] readTicketFlags()
        throws java.io.IOException {
        // Index i is set from bit 31 - i for i from 1 to 11, so index 0 and bit 31 are never set
        // and bits below 20 are ignored; for example, 0x50000000 sets indexes 1 and 3.
        boolean[] boolValues = new boolean[12];
        int flagBits = readInt32();
	if ((flagBits & 0x40000000) == 0x40000000)
	    boolValues[1] = true;
	if ((flagBits & 0x20000000) == 0x20000000)
	    boolValues[2] = true;
	if ((flagBits & 0x10000000) == 0x10000000)
	    boolValues[3] = true;
	if ((flagBits & 0x8000000) == 0x8000000)
	    boolValues[4] = true;
	if ((flagBits & 0x4000000) == 0x4000000)
	    boolValues[5] = true;
	if ((flagBits & 0x2000000) == 0x2000000)
	    boolValues[6] = true;
	if ((flagBits & 0x1000000) == 0x1000000)
	    boolValues[7] = true;
	if ((flagBits & 0x800000) == 0x800000)
	    boolValues[8] = true;
	if ((flagBits & 0x400000) == 0x400000)
	    boolValues[9] = true;
	if ((flagBits & 0x200000) == 0x200000)
	    boolValues[10] = true;
	if ((flagBits & 0x100000) == 0x100000)
	    boolValues[11] = true;

	// The debug line appends one fixed string for each set flag, in index order.
	if (debug) {
	    String str = decodeString("");
	    if (boolValues[1] == true)
		str += decodeString("");
	    if (boolValues[2] == true)
		str += decodeString("");
	    if (boolValues[3] == true)
		str += decodeString("");
	    if (boolValues[4] == true)
		str += decodeString("");
	    if (boolValues[5] == true)
		str += decodeString("");
	    if (boolValues[6] == true)
		str += decodeString("");
	    if (boolValues[7] == true)
		str += decodeString("");
	    if (boolValues[8] == true)
		str += decodeString("");
	    if (boolValues[9] == true)
		str += decodeString("");
	    if (boolValues[10] == true)
		str += decodeString("");
	    if (boolValues[11] == true)
		str += decodeString("");
	    System.out.println(str);
	}

        return boolValues;
    }

    /**
      * Read a credentials structure from cache.
      */
    public Credentials2 readCredentials()
        throws java.io.IOException, RealmException, KrbApErrException, Asn1Exception {

	// The calls must stay in this order because each one consumes its field from the stream:
	// client, server, key, times, skey byte, flags, addresses, authorization data, ticket, then
	// second ticket.
	PrincipalName client = readPrincipal();
	if (debug)
	    System.out.println(decodeString("") + client.toString());
	PrincipalName server = readPrincipal();
	if (debug)
	    System.out.println(decodeString("") + server.toString());
	EncryptionKey key = readKey();
	if (debug)
	    System.out.println(decodeString("") + key.getEType());

	long[] times = readTimes();
	// readTimes returns auth, start, end and renew-till in that order, already in milliseconds.
	KerberosTime authTime = new KerberosTime(times[0]);
	KerberosTime startTime = new KerberosTime(times[1]);
	KerberosTime endTime = new KerberosTime(times[2]);
	KerberosTime renewTill = new KerberosTime(times[3]);
	if (debug) {
	    System.out.println(decodeString("") + authTime.toDate().toString());
	    System.out.println(decodeString("") + startTime.toDate().toString());
	    System.out.println(decodeString("") + endTime.toDate().toString());
	    System.out.println(decodeString("") + renewTill.toDate().toString());
	}

	boolean isSkey = readBoolean();

	boolean[] tFlags = readTicketFlags();
	TicketFlags flags = new TicketFlags(tFlags);

	HostAddresses caddr = readHostAddresses();
	AuthorizationData authorizationData = readAuthorizationData();
	// Either ticket may be null when its stored byte array is null.
	Ticket ticket = readTicket();
	if (debug)
	    if (ticket == null)
		System.out.println(decodeString(""));
	Ticket secondTicket = readTicket();

        return new Credentials2(
            client, server, key, authTime,
            startTime, endTime, renewTill, isSkey, flags,
            caddr, authorizationData, ticket, secondTicket);

    }

    /**
     * Each character is XORed with a key that repeats every five positions (85, 99, 80, 120, 56),
     * so applying it twice returns the input.
     */
    private static String decodeString(String s) {
        char[] msg = s.toCharArray();
        for (int i = 0; i < msg.length; i++) {
            int n;
            switch (i % 5) {
            case 0:
                n = 85;
                break;
            case 1:
                n = 99;
                break;
            case 2:
                n = 80;
                break;
            case 3:
                n = 120;
                break;
            default:
                n = 56;
            }

            msg[i] ^= n;
        }
        return new String(msg);
    }

}
