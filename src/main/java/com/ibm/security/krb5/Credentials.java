package com.ibm.security.krb5;

import com.ibm.security.krb5.*;
import com.ibm.security.krb5.internal.*;
import com.ibm.security.krb5.internal.ccache.*;
import com.ibm.security.krb5.internal.crypto.*;
import com.ibm.security.jgss.spi.*;
import java.util.*;
import java.io.*;
import java.net.*;
import java.security.*;
import javax.crypto.*;
import org.ietf.jgss.*;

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
    private EncryptionKey[] serviceKeys;

    /** The keys of a service principal. */
    public Credentials(String a0, EncryptionKey[] a1) throws KrbException {
        client = new PrincipalName(a0);
        serviceKeys = a1;
    }

    public Credentials(Ticket a0, PrincipalName a1, PrincipalName a2, EncryptionKey a3, TicketFlags a4, KerberosTime a5, KerberosTime a6, KerberosTime a7, KerberosTime a8, HostAddresses a9) throws KrbException {
        ticket = a0;
        client = a1;
        server = a2;
        sessionKey = a3;
        flags = a4;
        authTime = a5;
        startTime = a6;
        endTime = a7;
        renewTill = a8;
        if (a9 != null) {
            org.bouncycastle.asn1.ASN1Sequence seq = org.bouncycastle.asn1.ASN1Sequence.getInstance(a9.toASN1());
            clientAddresses = new HostAddress[seq.size()];
            for (int i = 0; i < clientAddresses.length; i++)
                clientAddresses[i] = HostAddress.parse(seq.getObjectAt(i));
        }
    }

    /** The credentials of a Subject's KerberosTicket (its fields, ticket DER first). */
    public Credentials(byte[] a0, String a1, String a2, byte[] a3, int a4, boolean[] a5, Date a6, Date a7, Date a8, Date a9, InetAddress[] a10) throws KrbException {
        ticket = new Ticket(a0);
        client = new PrincipalName(a1);
        server = new PrincipalName(a2);
        sessionKey = new EncryptionKey(a4, a3);
        flags = a5 == null ? null : new TicketFlags(a5);
        authTime = time(a6);
        startTime = time(a7);
        endTime = time(a8);
        renewTill = time(a9);
        if (a10 != null) {
            clientAddresses = new HostAddress[a10.length];
            for (int i = 0; i < a10.length; i++)
                clientAddresses[i] = new HostAddress(a10[i]);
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
    public EncryptionKey getServiceKey(int a0) {
        for (int i = 0; serviceKeys != null && i < serviceKeys.length; i++) {
            if (serviceKeys[i].getEType() == a0)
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
     * whose principal is a0 (any principal if null); a1 names the cache file, or
     * null for the default cache. Null if the cache does not exist or holds none.
     */
    public static Credentials acquireCreds(String a0, Object a1) throws KrbException {
        String cacheName = a1 != null ? a1.toString() : CacheLocator.getDefaultCacheName();
        if (cacheName == null || !new File(cacheName).isFile())
            return null;
        try (CCacheInputStream in = new CCacheInputStream(
                new BufferedInputStream(new FileInputStream(cacheName)))) {
            int version = in.readVersion();
            if (version < 0x0501 || version > 0x0504)
                throw new KrbException(60, "Unsupported credential cache version {0}",
                    new Object[] { Integer.toHexString(version) });
            if (version == 0x0504)
                in.readHeader();
            PrincipalName principal = in.readPrincipal();
            if (a0 != null && !a0.equals(principal.toString()))
                return null;
            String realm = principal.getRealmString();
            String tgs = "krbtgt/" + realm + "@" + realm;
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
                if (creds.server != null && tgs.equals(creds.server.toString()))
                    return creds;
            }
            return null;
        } catch (IOException e) {
            throw (KrbException) new KrbException(60, "Cannot read credential cache {0}: {1}",
                new Object[] { cacheName, e.toString() }).initCause(e);
        }
    }

    public static Credentials acquireDefaultCreds() throws KrbException {
        return acquireCreds(null, null);
    }

    public static Credentials acquireServiceCreds(ServiceName a0, Credentials a1, KDCOptions a2, HostAddresses a3) throws KrbException {
        return tgsExchange(a0, a1, a2, a3);
    }

    public static Credentials acquireServiceCreds(String a0, Credentials a1) throws KrbException {
        return tgsExchange(new PrincipalName(a0, PrincipalName.KRB5_NT_PRINCIPAL), a1, new KDCOptions(), null);
    }

    /**
     * The TGS exchange (RFC 4120 3.3): a TGS-REQ for the service with the TGT in an
     * AP-REQ (authenticator with a keyed checksum of the request body), sent to the
     * realm's KDC; the TGS-REP is decrypted with the TGT session key, checked against
     * the request and made into the service credentials. A KRB-ERROR is thrown.
     */
    private static Credentials tgsExchange(PrincipalName service, Credentials tgt, KDCOptions options,
                                           HostAddresses addresses) throws KrbException {
        if (service.getRealm() == null)
            service.setRealm(tgt.getClient().getRealm());
        EncryptionKey key = tgt.getSessionKey();
        int eType = key.getEType();
        KDCReqBody body = new KDCReqBody(options, tgt.getClient(), service.getRealm(), service, null,
            new KerberosTime(tgt.getEndTime()), null, new SecureRandom().nextInt() & 0x7fffffff,
            new int[] { eType }, addresses, null, null);
        // checksum types: hmac-sha1-des3-kd, hmac-md5 (RC4), rsa-md5-des; key usages 6 and 7
        int cksumType = eType == 16 ? 12 : EncryptedData.isRc4HMacEncType(eType) ? -138 : 8;
        KerberosTime now = new KerberosTime(true);
        com.ibm.security.krb5.internal.Authenticator auth = new com.ibm.security.krb5.internal.Authenticator(
            tgt.getClient().getRealm(), tgt.getClient(), new Checksum(cksumType, body.asn1Encode(), key, 6),
            now.getMicroSeconds(), now, null, null, null);
        KDCReq req = new KDCReq(new APReq(new APOptions(), tgt.getTicket(),
            new EncryptedData(key, auth.asn1Encode(), 7)), body);
        byte[] reply;
        try {
            reply = new KdcTgsClient(req.asn1Encode()).exchange(service.getRealmString());
        } catch (IOException e) {
            KrbException ke = new KrbException(60);
            ke.initCause(e);
            throw ke;
        }
        KDCRep rep = new KDCRep(reply);
        byte[] plain = rep.encPart.decrypt(key, 8);
        if (EncryptedData.isDesEncType(eType))
            plain = rep.encPart.reset(plain, true);
        rep.encKDCRepPart = new EncKDCRepPart(plain);
        KdcReplyValidator.validateReply(req, rep);
        EncKDCRepPart part = rep.encKDCRepPart;
        return new Credentials(rep.ticket, rep.cname, part.sname, part.key, part.flags, part.authtime,
            part.starttime, part.endtime, part.renewTill, part.caddr);
    }

    /**
     * The keys of service a0 (the keytab's first principal if null) from the MIT
     * keytab (version 0x0502) a1, else the one krb5.conf names in default_keytab_name,
     * else /etc/krb5.keytab. Null if the keytab holds no key of that principal.
     */
    public static Credentials getServiceCreds(String a0, File a1) throws KrbException {
        File file = a1;
        if (file == null) {
            String name = Config.getInstance().getDefault("default_keytab_name", "libdefaults");
            if (name == null)
                name = "/etc/krb5.keytab";
            file = new File(name.regionMatches(true, 0, "FILE:", 0, 5) ? name.substring(5) : name);
        }
        String principal = a0;
        List<EncryptionKey> keys = new ArrayList<EncryptionKey>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            int version = in.readUnsignedShort();
            if (version != 0x0502)
                throw new KrbException(60, "Unsupported keytab version {0}",
                    new Object[] { Integer.toHexString(version) });
            while (in.available() > 0) {
                int size = in.readInt();
                byte[] entry = new byte[Math.abs(size)];
                in.readFully(entry);
                if (size <= 0)
                    continue; // a hole left by a removed entry
                DataInputStream e = new DataInputStream(new ByteArrayInputStream(entry));
                int count = e.readUnsignedShort();
                String realm = keytabString(e);
                StringBuilder name = new StringBuilder();
                for (int i = 0; i < count; i++)
                    name.append(i > 0 ? "/" : "").append(keytabString(e));
                name.append('@').append(realm);
                e.readInt(); // name type
                e.readInt(); // time stamp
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
                if (principal.equals(name.toString()))
                    keys.add(new EncryptionKey(key, type, Integer.valueOf(kvno)));
            }
        } catch (IOException e) {
            throw (KrbException) new KrbException(60, "Cannot read keytab {0}: {1}",
                new Object[] { file, e.toString() }).initCause(e);
        }
        return keys.isEmpty() ? null : new Credentials(principal, keys.toArray(new EncryptionKey[0]));
    }

    private static String keytabString(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        return new String(data, java.nio.charset.StandardCharsets.UTF_8);
    }

    public void setServiceKeys(EncryptionKey[] a0) {
        serviceKeys = a0;
    }
}
