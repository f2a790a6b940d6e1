/*
 * Builds Kerberos credentials from four sources: fields given directly, a Subject's ticket fields,
 * the TGT entry of an MIT credential cache file (acquireCreds), and the keys of a principal in an
 * MIT keytab (getServiceCreds). tgsExchange uses a TGT's client, session key and ticket to get a
 * service ticket from the KDC and returns it as new Credentials. Ticket credentials leave
 * serviceKeys null. Keytab credentials set only client and serviceKeys, so the other getters
 * return null for them.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.ServiceName;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.ccache.CCacheInputStream;
import com.ibm.security.krb5.internal.ccache.CacheLocator;
import com.ibm.security.krb5.internal.ccache.Credentials2;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;

/**
 * Kerberos credentials: a ticket with its session key, client, server, flags,
 * times and addresses (initiator), and/or the long-term keys of a service (acceptor).
 */
public class Credentials {

    private Ticket ticket;
    private PrincipalName client;
    private PrincipalName server;
    private EncryptionKey sessionKey;
    private TicketFlags flags;
    private KerberosTime authTime;
    private KerberosTime startTime;
    private KerberosTime endTime;
    private KerberosTime renewTill;
    private HostAddress[] clientAddresses;
    /**
     * Set only by the keytab constructor and setServiceKeys. The array is stored and returned
     * without copying, so changes the caller makes to it show through getServiceKeys.
     */
    private EncryptionKey[] serviceKeys;

    /** The keys of a service principal. */
    public Credentials(String principal, EncryptionKey[] serviceKeys) throws KrbException {
        client = new PrincipalName(principal);
        this.serviceKeys = serviceKeys;
    }

    public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey sessionKey, TicketFlags flags, KerberosTime authTime, KerberosTime startTime, KerberosTime endTime, KerberosTime renewTill, HostAddresses addresses) throws KrbException {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
        this.flags = flags;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        if (addresses != null) {
            // HostAddresses keeps its array private, so the addresses are taken back out through
            // its DER form: each element of the sequence is parsed into a HostAddress.
            org.bouncycastle.asn1.ASN1Sequence seq = org.bouncycastle.asn1.ASN1Sequence.getInstance(addresses.toASN1());
            clientAddresses = new HostAddress[seq.size()];
            for (int i = 0; i < clientAddresses.length; i++)
                clientAddresses[i] = HostAddress.parse(seq.getObjectAt(i));
        }
    }

    /** The credentials of a Subject's KerberosTicket (its fields, ticket DER first). */
    public Credentials(byte[] asn1Encoding, String clientName, String serverName, byte[] keyBytes, int keyType, boolean[] flagBits, Date authDate, Date startDate, Date endDate, Date renewTillDate, InetAddress[] inetAddresses) throws KrbException {
        ticket = new Ticket(asn1Encoding);
        client = new PrincipalName(clientName);
        server = new PrincipalName(serverName);
        sessionKey = new EncryptionKey(keyType, keyBytes);
        // A null flag array leaves flags null, which checkDelegate treats as not delegable.
        flags = flagBits == null ? null : new TicketFlags(flagBits);
        // Each Date becomes a KerberosTime through time(), which keeps null as null, so absent
        // times stay absent and the Date getters return null for them.
        authTime = time(authDate);
        startTime = time(startDate);
        endTime = time(endDate);
        renewTill = time(renewTillDate);
        if (inetAddresses != null) {
            clientAddresses = new HostAddress[inetAddresses.length];
            for (int i = 0; i < inetAddresses.length; i++)
                clientAddresses[i] = new HostAddress(inetAddresses[i]);
        }
    }

    private static KerberosTime time(Date d) {
        return d == null ? null : new KerberosTime(d);
    }

    private static Date date(KerberosTime t) {
        return t == null ? null : t.toDate();
    }

    public Date getAuthTime() {
        return date(authTime);
    }

    public Date getEndTime() {
        return date(endTime);
    }

    public Date getRenewTill() {
        return date(renewTill);
    }

    public Date getStartTime() {
        return date(startTime);
    }

    /** The service key of the encryption type; null if there is none. */
    public EncryptionKey getServiceKey(int eType) {
        // Returns the first key whose etype matches, so with two keys of one etype the earlier
        // array entry wins. The null test lets ticket-only credentials answer null instead of
        // failing.
        for (int i = 0; serviceKeys != null && i < serviceKeys.length; i++) {
            if (serviceKeys[i].getEType() == eType)
                return serviceKeys[i];
        }
        return null;
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }

    public EncryptionKey[] getServiceKeys() {
        return serviceKeys;
    }

    public HostAddress[] getClientAddresses() {
        return clientAddresses;
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public TicketFlags getTicketFlags() {
        return flags;
    }

    /** Whether the ticket is flagged ok-as-delegate (RFC 4120 flag 13). */
    public boolean checkDelegate() {
        return flags != null && flags.get(13);
    }

    /**
     * The TGT (krbtgt/REALM@REALM of the client's realm) in a credential cache
     * whose principal is principalName (any principal if null); cache names the cache file, or
     * null for the default cache. Null if the cache does not exist or holds none.
     */
    public static Credentials acquireCreds(String principalName, Object cache) throws KrbException {
        // Any object names the cache through its toString. With no object, the default cache name
        // from CacheLocator is used.
        String cacheName = cache != null ? cache.toString() : CacheLocator.getDefaultCacheName();
        // A missing name, or a path that is not a regular file, means no cache and is answered
        // with null rather than an exception.
        if (cacheName == null || !new File(cacheName).isFile())
            return null;
        try (CCacheInputStream in = new CCacheInputStream(
                new BufferedInputStream(new FileInputStream(cacheName)))) {
            int version = in.readVersion();
            // Only versions 0x0501 through 0x0504 are read. Anything else fails, with the version
            // shown in hex.
            if (version < 0x0501 || version > 0x0504)
                throw new KrbException(60, "Unsupported credential cache version {0}",
                    new Object[] { Integer.toHexString(version) });
            // The header is read only for 0x0504; for the other versions the next field read is
            // the principal.
            if (version == 0x0504)
                in.readHeader();
            PrincipalName principal = in.readPrincipal();
            // A cache for a different principal gives null rather than an error. The match is an
            // exact string comparison with principal.toString().
            if (principalName != null && !principalName.equals(principal.toString()))
                return null;
            String realm = principal.getRealmString();
            // For a principal in realm R, the loop looks for the server krbtgt/R@R. Tickets for
            // any other server, including TGTs of other realms, are passed over.
            String tgs = "krbtgt/" + realm + "@" + realm;
            // available() on the buffered file stream serves as the end-of-file test, so entries
            // are read until no bytes remain. The stream is closed by the try-with-resources on
            // every return.
            while (in.available() > 0) {
                Credentials2 entry;
                try {
                    entry = in.readCredentials();
                } catch (Asn1Exception e) {
                    // a configuration entry (realm X-CACHECONF:) holds data, not a ticket:
                    // skip its second (empty) ticket and go on
                    in.readByteArray();
                    continue;
                }
                Credentials creds = entry.toCredentials();
                // The first entry whose server string equals the TGS name is returned. Entries
                // with a null server are skipped.
                if (creds.server != null && tgs.equals(creds.server.toString()))
                    return creds;
            }
            return null;
        } catch (IOException e) {
            // IOExceptions from the reads become a KrbException naming the cache, with the
            // original kept as its cause.
            throw (KrbException) new KrbException(60, "Cannot read credential cache {0}: {1}",
                new Object[] { cacheName, e.toString() }).initCause(e);
        }
    }

    public static Credentials acquireDefaultCreds() throws KrbException {
        return acquireCreds(null, null);
    }

    public static Credentials acquireServiceCreds(ServiceName service, Credentials tgt, KDCOptions options, HostAddresses addresses) throws KrbException {
        return tgsExchange(service, tgt, options, addresses);
    }

    public static Credentials acquireServiceCreds(String service, Credentials tgt) throws KrbException {
        // The service string is parsed with name type KRB5_NT_PRINCIPAL and sent with default KDC
        // options and no addresses.
        return tgsExchange(new PrincipalName(service, PrincipalName.KRB5_NT_PRINCIPAL), tgt, new KDCOptions(), null);
    }

    /**
     * The TGS exchange (RFC 4120 3.3): a TGS-REQ for the service with the TGT in an
     * AP-REQ (authenticator with a keyed checksum of the request body), sent to the
     * realm's KDC; the TGS-REP is decrypted with the TGT session key, checked against
     * the request and made into the service credentials. A KRB-ERROR is thrown.
     */
    private static Credentials tgsExchange(PrincipalName service, Credentials tgt, KDCOptions options,
                                           HostAddresses addresses) throws KrbException {
        // A missing service realm is filled from the client's realm. This changes the
        // PrincipalName passed in, so the caller sees the change.
        if (service.getRealm() == null)
            service.setRealm(tgt.getClient().getRealm());
        EncryptionKey key = tgt.getSessionKey();
        int eType = key.getEType();
        // The request asks for a ticket lasting until the TGT's end time and lists only the
        // session key's etype. The nonce is masked with 0x7fffffff so it stays in 0..2^31-1.
        KDCReqBody body = new KDCReqBody(options, tgt.getClient(), service.getRealm(), service, null,
            new KerberosTime(tgt.getEndTime()), null, new SecureRandom().nextInt() & 0x7fffffff,
            new int[] { eType }, addresses, null, null);
        // checksum types: hmac-sha1-des3-kd, hmac-md5 (RC4), rsa-md5-des; key usages 6 and 7
        int cksumType = eType == 16 ? 12 : EncryptedData.isRc4HMacEncType(eType) ? -138 : 8;
        KerberosTime now = new KerberosTime(true);
        // The checksum covers body.asn1Encode() as it is at this point, so the body must not
        // change afterwards, or the checksum would no longer match the body that is sent.
        com.ibm.security.krb5.internal.Authenticator auth = new com.ibm.security.krb5.internal.Authenticator(
            tgt.getClient().getRealm(), tgt.getClient(), new Checksum(cksumType, body.asn1Encode(), key, 6),
            now.getMicroSeconds(), now, null, null, null);
        // The authenticator is encrypted with the TGT session key under key usage 7 and placed in
        // an AP-REQ with the TGT, which KDCReq pairs with the body.
        KDCReq req = new KDCReq(new APReq(new APOptions(), tgt.getTicket(),
            new EncryptedData(key, auth.asn1Encode(), 7)), body);
        byte[] reply;
        try {
            // The request goes to the KDC of the service's realm. After the defaulting above, that
            // is the client's realm unless the caller named another.
            reply = new KdcTgsClient(req.asn1Encode()).exchange(service.getRealmString());
        } catch (IOException e) {
            // I/O failures of the exchange surface as a KrbException with the IOException kept as
            // its cause.
            KrbException ke = new KrbException(60);
            ke.initCause(e);
            throw ke;
        }
        KDCRep rep = new KDCRep(reply);
        // The reply's enc-part is decrypted with the same TGT session key under key usage 8.
        byte[] plain = rep.encPart.decrypt(key, 8);
        // For DES etypes, decrypt returns the whole decrypted buffer, so reset strips the
        // confounder, the checksum and the padding after the DER value before parsing. Etype 16 is
        // already trimmed inside decrypt.
        if (EncryptedData.isDesEncType(eType))
            plain = rep.encPart.reset(plain, true);
        rep.encKDCRepPart = new EncKDCRepPart(plain);
        // The reply is checked against the request before any of its fields are used to build the
        // credentials.
        KdcReplyValidator.validateReply(req, rep);
        EncKDCRepPart part = rep.encKDCRepPart;
        // The client comes from the reply's cname and the other fields from the decrypted part,
        // including caddr as the client addresses.
        return new Credentials(rep.ticket, rep.cname, part.sname, part.key, part.flags, part.authtime,
            part.starttime, part.endtime, part.renewTill, part.caddr);
    }

    /**
     * The keys of service servicePrincipal (the keytab's first principal if null) from the MIT
     * keytab (version 0x0502) keytabFile, else the one krb5.conf names in default_keytab_name,
     * else /etc/krb5.keytab. Null if the keytab holds no key of that principal.
     */
    public static Credentials getServiceCreds(String servicePrincipal, File keytabFile) throws KrbException {
        File file = keytabFile;
        if (file == null) {
            String name = Config.getInstance().getDefault("default_keytab_name", "libdefaults");
            if (name == null)
                name = "/etc/krb5.keytab";
            // A FILE: prefix is dropped in any letter case, so FILE:/path and /path name the same
            // file.
            file = new File(name.regionMatches(true, 0, "FILE:", 0, 5) ? name.substring(5) : name);
        }
        // If left null, the principal becomes the name of the first non-hole entry read, and only
        // that principal's keys are then collected.
        String principal = servicePrincipal;
        List<EncryptionKey> keys = new ArrayList<EncryptionKey>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            int version = in.readUnsignedShort();
            if (version != 0x0502)
                throw new KrbException(60, "Unsupported keytab version {0}",
                    new Object[] { Integer.toHexString(version) });
            while (in.available() > 0) {
                // Each entry is preceded by a signed 32-bit length. Its bytes are read in full
                // even when the length is negative, so a hole of size -40 skips 40 bytes and the
                // next length is read after them.
                int size = in.readInt();
                byte[] entry = new byte[Math.abs(size)];
                in.readFully(entry);
                if (size <= 0)
                    continue; // a hole left by a removed entry
                // The entry is parsed from its own byte buffer, so trailing bytes not read below
                // are ignored and cannot shift the next entry.
                DataInputStream e = new DataInputStream(new ByteArrayInputStream(entry));
                int count = e.readUnsignedShort();
                String realm = keytabString(e);
                StringBuilder name = new StringBuilder();
                // The components are joined with '/' and the realm is appended after '@'. For
                // example, count 2 with HTTP and host in realm REALM gives HTTP/host@REALM.
                for (int i = 0; i < count; i++)
                    name.append(i > 0 ? "/" : "").append(keytabString(e));
                name.append('@').append(realm);
                e.readInt(); // name type
                e.readInt(); // time stamp
                // The 8-bit key version is kept unless a non-zero 32-bit version follows the key.
                // For example, an 8-bit 3 followed by 259 gives kvno 259.
                int kvno = e.readUnsignedByte();
                int type = e.readUnsignedShort();
                byte[] key = new byte[e.readUnsignedShort()];
                e.readFully(key);
                if (e.available() >= 4) {
                    int kvno32 = e.readInt(); // the 32-bit key version, when present and not 0
                    if (kvno32 != 0)
                        kvno = kvno32;
                }
                if (principal == null)
                    principal = name.toString();
                // Keys keep the keytab's order, one per matching entry, including several versions
                // of one etype, so getServiceKey returns the one listed first in the file.
                if (principal.equals(name.toString()))
                    keys.add(new EncryptionKey(key, type, Integer.valueOf(kvno)));
            }
        } catch (IOException e) {
            throw (KrbException) new KrbException(60, "Cannot read keytab {0}: {1}",
                new Object[] { file, e.toString() }).initCause(e);
        }
        // No matching key gives null rather than credentials with an empty key array.
        return keys.isEmpty() ? null : new Credentials(principal, keys.toArray(new EncryptionKey[0]));
    }

    /**
     * Each string is a 16-bit length followed by that many bytes, decoded as UTF-8.
     */
    private static String keytabString(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        return new String(data, java.nio.charset.StandardCharsets.UTF_8);
    }

    public void setServiceKeys(EncryptionKey[] serviceKeys) {
        this.serviceKeys = serviceKeys;
    }
}
