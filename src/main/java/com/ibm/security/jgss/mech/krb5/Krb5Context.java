/*
 * Implements one Kerberos GSS-API security context, acting as initiator or acceptor depending on
 * the constructor used. An initiator sets its flags through the request methods while the state is
 * NEW, then calls initSecContext: the first call obtains a service ticket and returns an AP-REQ
 * token, and a later call consumes the AP-REP or KRB-ERROR when mutual authentication was asked
 * for. An acceptor passes each received token through acceptSecContext to acceptInternal and
 * processApReq, which decrypt and check the ticket and authenticator, adopt the initiator's flags,
 * unpack any delegated credential and optionally build an AP-REP. Once protReady is set, wrap,
 * unwrap, getMIC and verifyMIC pick a key through getActiveKey and number tokens with the shared
 * localSeq and remoteSeq counters. dispose drops keys and credentials, after which most operations
 * fail with NO_CONTEXT.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.MessageBundle;
import com.ibm.security.jgss.i18n.MessageLog;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.EncAPRepPart;
import com.ibm.security.krb5.internal.EncKrbCredPart;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbCredInfo;
import com.ibm.security.krb5.internal.LocalSeqNumber;
import com.ibm.security.krb5.internal.ServiceName;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.security.auth.kerberos.DelegationPermission;
import javax.security.auth.kerberos.ServicePermission;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

class Krb5Context implements GSSContextSpi 
{
    /**
     * Bit masks OR-ed into ctxFlags; the initiator hands ctxFlags to Krb5ApToken, and the acceptor
     * replaces its own ctxFlags with the value decoded from the authenticator checksum.
     */
    private final static int DELEG_FLAG             = 0x01;
    private final static int MUTUAL_AUTH_FLAG       = 0x02;
    private final static int REPLAY_DET_FLAG        = 0x04;
    private final static int SEQUENCE_DET_FLAG      = 0x08;
    private final static int CONF_FLAG              = 0x10;
    private final static int INTEG_FLAG             = 0x20;
    private final static int ANONYMITY_FLAG         = 0x1000;
    private final static int TRANSFERABLE_FLAG      = 0x2000;
    private final static int PROT_READY_FLAG        = 0x4000;
    
    /**
     * Own credential, checked in the constructors to be an initiator or acceptor credential;
     * delegCred is filled only on the acceptor, when the initiator forwarded a credential.
     */
    private Krb5Credential      cred                = null;
    private Krb5Credential      delegCred           = null;
    /**
     * targName is the peer given to the initiator constructor; srcName is assigned only in
     * processApReq, from the client principal of the first accepted ticket.
     */
    private Krb5Name            targName            = null;
    private Krb5Name            srcName             = null;
    
    /**
     * Granted context lifetime in seconds, counted from startTime (epoch seconds);
     * Integer.MAX_VALUE is treated as unlimited by getLifetime and currentLifetime.
     */
    private int lifetime                            = -1;
    private long startTime                          = 0;
    
    /**
     * Set only through setChannelBinding; the initiator passes it into its AP-REQ token and the
     * acceptor compares it with the bindings digest sent by the peer.
     */
    private Krb5ChannelBinding  channelBinding      = null;
    
    /**
     * Fixed by the constructor that was used and checked by every method whose behaviour depends
     * on the role.
     */
    private boolean initiator                       = true;
    /**
     * Set once the context may protect messages; checkContextReady refuses per-message calls until
     * then.
     */
    private boolean protReady                       = false;
    /**
     * On the initiator this copies the mutual-auth flag; on the acceptor it is read from the AP
     * options, and it decides whether acceptInternal answers a failure with a KRB-ERROR token
     * instead of failing.
     */
    private boolean mutualRequired                  = false;
    private boolean negotiating                     = false;
    private boolean transferable                    = false;
    
    /**
     * Shared by every context for tracing; level 4 covers context setup and level 9 covers unwrap
     * input.
     */
    static private Debug debug                      = new Debug();
    
    /**
     * One generator shared by all contexts, used by initSeqNumber to pick a random starting
     * sequence number.
     */
    private static final SecureRandom seqRandom     = new SecureRandom();
    
    /**
     * State moves from NEW to PENDING when an initiator sends an AP-REQ that expects a reply, and
     * to ESTABLISHED when the exchange completes; an acceptor goes straight from NEW to
     * ESTABLISHED.
     */
    private final int STATE_NEW                     = 0;
    private final int STATE_PENDING                 = 1;
    private final int STATE_ESTABLISHED             = 2;
    
    /**
     * Most setters work only while the state is STATE_NEW, so flags and bindings must be set
     * before the first token is produced.
     */
    private int state                               = STATE_NEW;
    
    /* If more than one flag need to be set use the or operator */
    private int ctxFlags                            = 0x00;
    
    private boolean configurable                    = true;
    /**
     * Session key from the service ticket: the initiator takes it from the acquired service
     * credentials, the acceptor from the decrypted ticket.
     */
    private EncryptionKey sessionKey                = null;
    /**
     * Random key of the session key's encryption type, generated only on the initiator in
     * processInitToken and handed to the AP-REQ token.
     */
    private EncryptionKey derivedKey                = null;
    /**
     * On the initiator this comes from the peer's AP-REP; on the acceptor it comes from the
     * received authenticator, and it may stay null.
     */
    private EncryptionKey subKey                    = null;
    
    /**
     * localSeq numbers outgoing per-message tokens; remoteSeq tracks the next expected number from
     * the peer and stays null if the peer sent none, which turns sequence checks off.
     */
    private LocalSeqNumber localSeq;
    private LocalSeqNumber remoteSeq;
    
    /**
     * The initiator keeps its own AP-REQ token so checkApRep can compare the reply against the
     * authenticator it sent.
     */
    private Krb5ApToken krbToken;
    /**
     * Acceptor-only cache, obtained per acceptor name; authenticators are added after they pass
     * every check, and checkAuthenticator rejects any already held.
     */
    private AuthenticatorReplayCache replayCache;
    /**
     * Initiator-only: the credential for the target service and the initiator's own
     * ticket-granting credential it was obtained from.
     */
    private Credentials serviceCreds;
    private Credentials tgtCreds;
    /**
     * Set by dispose and never cleared; the public methods test it first.
     */
    private boolean disposed;      //default value is false
    
    /**
     * Initiator constructor: with no credential it obtains a default initiate-only one for the
     * requested lifetime; otherwise it rejects a nameless credential with DEFECTIVE_CREDENTIAL and
     * a non-initiator one with NO_CRED.
     */
    public Krb5Context(Krb5Name peer, Krb5Credential myCredential, int lifetime)
        throws GSSException
    {
        // life holds the credential's remaining initiate lifetime and caps the context lifetime.
        int life;
        if (myCredential == null) {
            myCredential = new Krb5Credential(null, lifetime, lifetime, 
                            GSSCredential.INITIATE_ONLY);
            life = myCredential.getInitLifetime();
        } else {
            if (myCredential.getName() == null) {
                MessageLog.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, decodeString(""));
            }
            if (true != myCredential.isInitiatorCredential()) {  //not initiate credential
                MessageLog.throwGSSException(GSSException.NO_CRED, 0, decodeString(""));
            }
            life = myCredential.getInitLifetime();
        }
        // A credential with no time left raises CREDENTIALS_EXPIRED before any state is stored.
        if (life <= 0) {
            MessageLog.throwGSSException(GSSException.CREDENTIALS_EXPIRED, 0, decodeString(""));
        }
        
        startTime = System.currentTimeMillis()/1000;
        // A request of 0 takes the credential's full lifetime; for example a request of 600
        // against a credential lifetime of 3600 grants 600, and a request of 7200 grants 3600.
        this.lifetime = clampLifetime(lifetime, life);
        cred = myCredential;
        targName = peer;
        initiator = true;
        state = STATE_NEW;
    }
    
    /**
     * Acceptor constructor: falls back to a default accept-only credential and applies the same
     * name, usage and expiry checks as the initiator constructor.
     */
    public Krb5Context(Krb5Credential acceptorCred) throws GSSException
    {
        int life;
        if (acceptorCred == null) {
            acceptorCred = new Krb5Credential(GSSCredential.ACCEPT_ONLY);
            life = acceptorCred.getAcceptLifetime();
        } else {
            if (acceptorCred.getName() == null) {
                MessageLog.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, decodeString(""));
            }
            if (true != acceptorCred.isAcceptorCredential()) {  //not accept credential
                MessageLog.throwGSSException(GSSException.NO_CRED, 0, decodeString(""));
            }
            life = acceptorCred.getAcceptLifetime();
        }
        if (life <= 0) {
            MessageLog.throwGSSException(GSSException.CREDENTIALS_EXPIRED, 0, decodeString(""));
        }
        
        startTime = System.currentTimeMillis()/1000;
        // Passing 0 to clampLifetime always grants the acceptor the credential's full accept
        // lifetime.
        this.lifetime = clampLifetime(0, life);
        cred = acceptorCred;
        initiator = false;
        state = STATE_NEW;
    }
    
    /**
     * Building a context from an exported token is not supported, so this constructor only raises
     * UNAVAILABLE.
     */
    public Krb5Context(byte[] token) throws GSSException
    {
        MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
    }
    
    /**
     * Initiator token step: in NEW it builds and returns the AP-REQ token, and in PENDING with
     * mutual authentication it parses the peer's reply and returns null; any other state also
     * returns null.
     */
    private byte[] processInitToken(byte[] inBuff, int offset, int len)
        throws GSSException
    {
        // Checked in this order so a disposed context reports NO_CONTEXT even when the role is
        // also wrong.
        if (disposed) {
            MessageLog.throwGSSException(GSSException.NO_CONTEXT, 0, decodeString(""));
            return null;
        }
        if (!initiator) {
            MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
            return null;
        }
        // First call: every key, credential and sequence number the later per-message calls rely
        // on is set up here.
        if (state == STATE_NEW) {
            debug.out(4, decodeString(""));
            APOptions options;
            String targetName = targName.toString();
            // With a security manager present, the caller must hold a ServicePermission for the
            // target before any ticket is requested.
            checkServicePermission(targetName, decodeString(""));
            // Any failure below becomes a GSSException; KrbException keeps its Kerberos return
            // code as the minor status.
            try {
                // Retrieve credentials of initiator
                tgtCreds = cred.getCredentials();
                debug.out(4, decodeString(
                                            "")
                                + targetName);
                // Acquire credentials of server
                try {
                    // Asks for a service ticket for the target using the initiator's
                    // ticket-granting credential; the session key from that ticket protects the
                    // rest of the exchange.
                    serviceCreds = Credentials.acquireServiceCreds(targetName,
                                                                    tgtCreds);
                    sessionKey = serviceCreds.getSessionKey();
                } catch (Exception e) {
                    // Any failure to get the service ticket is reported as a GSSException with no
                    // minor code.
                    e.printStackTrace();
                    MessageLog.throwGSSException(
                        decodeString(""),
                        new String[]{});
                }
                debug.out(4, 
                    decodeString("")
                    + EncryptedData.
                        encTypeToString(
                            sessionKey.getEType()));
                // Generated at most once per context, so a repeated call in NEW would reuse the
                // same key.
                if (derivedKey == null) {
                    derivedKey = generateSubKey(sessionKey);
                }
                
                // Create credentials for forwarding
                KRBCred krbCred = null;
                // Delegation runs before the token is built because buildKrbCred may clear
                // DELEG_FLAG, and the cleared flags must be the ones sent to the acceptor.
                if (getCredDelegState()) {
                    checkDelegationPermission(targName);
                    krbCred = buildKrbCred(targName,
                                    tgtCreds, serviceCreds);
                }
                
                // Create KerberosToken to send to peer.
                options = new APOptions();
                // The mutual-auth choice is taken from ctxFlags at this moment, so
                // requestMutualAuth only counts if called before the first initSecContext.
                mutualRequired = getMutualAuthState();
                if (mutualRequired) {
                    // AP option bit 2 is the one processApReq reads back into mutualRequired on
                    // the acceptor side.
                    options.set(2, true);
                }
                // The starting local sequence number is carried in the AP-REQ, so the acceptor's
                // remoteSeq begins at the same value.
                localSeq = new LocalSeqNumber();
                initSeqNumber(localSeq);
                // The token receives the service ticket, the sequence start, the channel bindings,
                // the context flags, any forwarded credential and the derived key in one step.
                krbToken = new Krb5ApToken(
                                1,
                                options,
                                serviceCreds,
                                localSeq.current(),
                                channelBinding,
                                ctxFlags,
                                krbCred, derivedKey);
                // Without mutual authentication no reply comes, so the context is usable at once
                // and a later call falls through to return null.
                state = STATE_PENDING;
                // Without mutual authentication no reply is expected
                if (!mutualRequired) {
                    protReady = true;
                    state = STATE_ESTABLISHED;
                }

                // The encoded AP-REQ is what the application must send to the acceptor.
                return krbToken.encode();        
            } catch (GSSException gsse) {
                // GSSExceptions raised above pass through unchanged so their major codes survive
                // the generic handlers below.
                throw gsse;
            } catch (KrbException ke) {
                MessageLog.throwGSSException(
                    GSSException.FAILURE,
                    ke.returnCode(),
                    decodeString(""),
                    new String[]{});
            } catch (Exception e) {
                MessageLog.throwGSSException(
                        GSSException.FAILURE,
                        0,
                        decodeString(""),
                        new String[]{});
            }
        } else if (state == STATE_PENDING) {
            // In PENDING a reply is expected only when mutual authentication was requested;
            // otherwise the call returns null.
            if (getMutualAuthState()) {            
                try {
                    // Unpack the AP_REPLY
                    Krb5ApToken replyToken 
                        = new Krb5ApToken(2,
                                            inBuff, offset, len);
                    
                    // Ensure it is valid
                    replyToken = (Krb5ApToken)replyToken.parse();
                    debug.out(4, 
                        decodeString(""));
                    
                    byte[] encPart;
                    // The reply is either an AP-REP, which completes the context, or a KRB-ERROR
                    // from an acceptor that rejected the AP-REQ.
                    if (replyToken.getTokenType() == Krb5ApToken.TYPE_AP_REP) {
                        // Decode the AP_REP
                        debug.out(4, decodeString(""));
                        APRep apRep = replyToken.getApRep();
                        // Decrypt and re-construct the AP_REPLY encoding
                        if (EncryptedData.isDesEncType(sessionKey.
                                                        getEType())) {
                            // For DES session keys the decrypted bytes are passed through reset
                            // before decoding; other types are decoded directly.
                            byte[] encipheredBuff 
                                = apRep.encPart.decrypt(sessionKey, 12);
                            encPart = apRep.
                                encPart.reset(encipheredBuff,true);
                        } else {
                            encPart = apRep.encPart.decrypt(sessionKey, 12);
                        }
                        
                        // Decode the bytes of the AP_REPLY as encoded BER
                        debug.out(4, decodeString("")); 
                        // The decoded reply carries the echoed authenticator time, an optional
                        // subkey and the acceptor's starting sequence number.
                        EncAPRepPart encRepPart = new EncAPRepPart(encPart);
                        if (this.krbToken == null)
                        {
                            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
                            protReady = true;
                            state = STATE_ESTABLISHED;
                            return null;
                        }
                        // Compares the echoed time against the authenticator this side sent, so a
                        // reply not produced for this AP-REQ is refused.
                        checkApRep(this.krbToken.getAuthenticator(),
                                                encRepPart);
                        
                        // Check the peer's sequence number
                        debug.out(4, decodeString(""));
                        // remoteSeq is created only when the acceptor sent a number; while it
                        // stays null, checkSeqNumber and verifyMIC skip ordering checks.
                        if (encRepPart.getSeqNumber() != null) {
                            remoteSeq = new LocalSeqNumber(
                                                encRepPart.getSeqNumber());
                            debug.out(4, decodeString("")
                                + encRepPart.getSeqNumber());
                        } else {
                            debug.out(4, decodeString(""));
                        }
                        // A subkey from the reply is stored, but getActiveKey on the initiator
                        // still prefers derivedKey whenever that is set.
                        subKey = encRepPart.getSubKey();
                        protReady = true;
                        state = STATE_ESTABLISHED;
                        return null;
                        
                    } else if (replyToken.getTokenType() == Krb5ApToken.TYPE_KRB_ERROR) {
                        // The peer's error is turned into a failure whose minor code is the
                        // Kerberos error code carried in the message.
                        KRBError krbErr = replyToken.getKrbError();

                        String msg = null;
                        // Log the ResourceBundle error message
                        MessageBundle mBundle =
                             MessageBundle.getInstance();
                        // The error text is added to the formatted message only when the peer
                        // supplied one.
                        if (krbErr.eText != null)
                            msg = mBundle.getFormattedString(
                                    decodeString(""),
                                    new Object[] {krbErr.sname,
                                        krbErr.realm,
                                        new Integer(krbErr.errorCode),
                                        krbErr.eText });
                         else
                            msg = mBundle.getFormattedString(
                                    decodeString(""),
                                    new Object[] {krbErr.sname,
                                        krbErr.realm,
                                        new Integer(krbErr.errorCode)});
                        //That will convert the code to a Major,Minor pair
                        debug.out(4, msg);
                        // The KRB-ERROR's errorCode becomes the minor status of the reported
                        // failure.
                        MessageLog.throwGSSException(GSSException.FAILURE,
                                            krbErr.errorCode, msg);
                        return null;

                    } else {
                        // Any other token type in this state is a DEFECTIVE_TOKEN.
                        MessageLog.throwGSSException(
                        GSSException.DEFECTIVE_TOKEN,
                        0,
                        decodeString(""),
                        new Integer[]{});
                        return null;
                    }
                } catch (GSSException gsse) {
                    throw gsse;
                } catch (KrbException ke) {
                    MessageLog.throwGSSException(GSSException.FAILURE,
                                ke.returnCode(),
                                decodeString(""),
                                new String[]{});
                } catch (Exception e) {
                    MessageLog.throwGSSException(
                        GSSException.FAILURE,
                        0,
                        decodeString(""),
                        new String[]{});
                }
            }
        }
        
        // Reached for ESTABLISHED contexts and for PENDING contexts without mutual authentication,
        // when there is nothing to send.
        return null;
        
    }
    
    /**
     * Before the first token the input stream is ignored; afterwards exactly len bytes are read
     * and handed to processInitToken.
     */
    public byte[] initSecContext(InputStream inStream, int len)
        throws GSSException
    {
        // The input is read only once the AP-REQ has been sent and the caller supplies both a
        // stream and a length.
        if (state != STATE_NEW && inStream != null && len != 0) {
            try {
                // readExactly blocks until len bytes arrive, so a short stream is reported as
                // DEFECTIVE_TOKEN rather than producing a partial token.
                byte[] inBuff = readExactly(inStream, len);
                debug.out(4, decodeString(
                    "")
                    + inBuff.length
                    + decodeString(""));
                debug.out(4, inBuff);
                return processInitToken(inBuff, 0, len);
            } catch (GSSException gsse) {
                throw gsse;
            } catch (Exception e) {
                MessageLog.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    decodeString(""),
                    new String[]{});
                return null;
            }
        }
        
        // First call, or a later call without input: processInitToken works from the context state
        // alone.
        return processInitToken(null, 0, 0);    
    }
    
    /**
     * Acceptor token step: checks and consumes one AP-REQ and returns the AP-REP, a KRB-ERROR
     * token, or null when no reply is needed.
     */
    private byte[] acceptInternal(byte[] inBuff, int offset, int len)
    throws GSSException
    {
        if (disposed) {
            MessageLog.throwGSSException(GSSException.NO_CONTEXT, 0, decodeString(""));
            return null;
        }
        // An initiator context reaching this method gets UNAVAILABLE from the else branch.
        if (!initiator) {
            try {
                // Only the first call sets up the permission check, replay cache and local
                // sequence number.
                if (state == STATE_NEW) {
                    String acceptorName = cred.getName().toString();
                    checkServicePermission(
                                acceptorName,
                                decodeString(""));
                    // The cache is looked up by acceptor name, so contexts accepting as the same
                    // name see each other's authenticators.
                    replayCache = 
                                AuthenticatorReplayCache.getInstance(acceptorName);
                    // The acceptor's starting sequence number is sent back in the AP-REP when
                    // mutual authentication is used.
                    localSeq = new LocalSeqNumber();
                    initSeqNumber(localSeq);
                }
                
                // The received bytes are parsed before the token type is checked in processApReq.
                Krb5ApToken requestToken 
                    = new Krb5ApToken(2,
                        inBuff, offset, len);
                requestToken = (Krb5ApToken)requestToken.parse();
                byte[] extraToken = null;
                try {
                    // processApReq also sets mutualRequired from the AP options, so the catch
                    // below knows whether the initiator expects a reply.
                    extraToken = processApReq(requestToken);
                } catch (GSSException gsse) {
                    // An initiator that did not ask for mutual authentication expects no reply, so
                    // the failure is raised here; mutualRequired is still false if processApReq
                    // failed before reading the options.
                    if (!mutualRequired) {
                        throw gsse;
                    }
                    // Answer the peer with a KRB-ERROR
                    try {
                        debug.out(4, 
                            decodeString("")
                            + gsse.getMajor()
                            + decodeString("")
                            + gsse.getMinor()
                            + "\n"
                            + gsse);
                        
                        // The error names this acceptor's own principal and realm as the service
                        // that refused the request.
                        Krb5Name myName = 
                            (Krb5Name)cred.getName();
                        PrincipalName sname = 
                            myName.getPrincipalName();
                        Realm realm = 
                            new Realm(myName.getRealm());
                        
                        // The current time fills both the time and microsecond fields of the
                        // error, and the exception's minor code and message become its code and
                        // text.
                        KerberosTime ctime = new KerberosTime(true);
                        // Build an KRBError message
                        KRBError krbError = 
                            new KRBError(
                            null, 
                            null, 
                            null, 
                            ctime, 
                            new Integer(
                            ctime.getMicroSeconds()), 
                            gsse.getMinor(), 
                            null, 
                            null, 
                            realm, 
                            sname, 
                            gsse.getMessage(),
                            null);
                        // Returning the encoded error instead of raising lets the caller send it,
                        // so the initiator's PENDING branch can report the reason.
                        Krb5ApToken errorToken = 
                            new Krb5ApToken(
                                1, 
                                krbError);
                        // This return skips the ESTABLISHED transition below, so a rejected
                        // context never becomes usable.
                        return errorToken.encode();
                    } catch (Exception e) {
                        MessageLog.throwGSSException(
                            decodeString(""),
                            new String[]{});
                    }
                }
                // Reached only when processApReq succeeded; extraToken is the AP-REP, or null
                // without mutual authentication.
                protReady = true;
                state = STATE_ESTABLISHED;
                return extraToken;
            } catch (GSSException gsse) {
                throw gsse;
            } catch (Exception e) {
                MessageLog.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    decodeString(""),
                    new String[]{});
            }
        } else {
            // The acceptor path is refused for a context built as an initiator.
            MessageLog.throwGSSException(
                GSSException.UNAVAILABLE, 0, decodeString(""));
        }
        return null;
    }
    
    /**
     * Reads exactly len bytes from the stream and passes them to acceptInternal as one token.
     */
    public byte[] acceptSecContext(InputStream inStream, int len)
        throws GSSException
    {
        try {
            // A negative len fails in array allocation inside readExactly, which the generic
            // handler turns into FAILURE.
            byte[] inBuff = readExactly(inStream, len); 
            debug.out(4, decodeString(
                            "") 
                            + inBuff.length
                            + decodeString(""));
            debug.out(4, inBuff);
            return acceptInternal(inBuff, 0, len);
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            MessageLog.throwGSSException(
                GSSException.FAILURE,
                0,
                decodeString(""),
                new String[]{});
        }
        return null;
    }
    
    /**
     * A disposed context reports false even if it had been established.
     */
    public boolean isEstablished()
    {
        return !disposed && (state == STATE_ESTABLISHED);
    }
    
    /**
     * Drops references to credentials, names, keys and the cached token; state, sequence counters
     * and srcName stay as they were, so every later use depends on the disposed flag.
     */
    public void dispose() throws GSSException
    {
        disposed = true;
        cred = null;
        tgtCreds = null;
        delegCred = null;
        serviceCreds = null;
        channelBinding = null;
        targName = null;
        replayCache = null;
        krbToken = null;
        sessionKey = null;
        derivedKey = null;
        subKey = null;
    }
    
    public int getWrapSizeLimit(int qopReq,
                                    boolean confReq,
                                    int maxTokenSize)
        throws GSSException
    {
        return 40;
    }
    
    /**
     * Stream form of wrap: reads whatever available() reports as one message, wraps it, then
     * writes and flushes the token.
     */
    public void wrap(InputStream inStream,
                        OutputStream outStream,
                        MessageProp msgProp)
        throws GSSException
    {
        try {
            // Only bytes already available are read, so a message still in transit is wrapped in
            // part.
            byte[] inBuff = readAvailable(inStream);
            byte[] outBuff = wrap(inBuff, 0, inBuff.length, msgProp);
            // With no output stream the token is discarded, although a local sequence number was
            // already consumed.
            if (outStream != null) {
                outStream.write(outBuff);
            } else {
                return;
            }
            outStream.flush();
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            MessageLog.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    decodeString(""),
                    new String[]{});
        }
    }
    
    /**
     * Core wrap: every other wrap overload ends up here.
     */
    public byte[] wrap(byte[] inBuff,
                        int offset,
                        int len,
                        MessageProp msgProp)
        throws GSSException
    {
        // Disposal, protReady and remaining lifetime are checked before the key is chosen.
        checkContextReady();
        // msgProp is required here because the token reads and reports the protection settings
        // through it.
        if (msgProp == null) {
            MessageLog.throwGSSException(
                GSSException.FAILURE, 0, decodeString(""));
        }
        try {
            // The key depends on role and on which of derivedKey, subKey and sessionKey are set;
            // see getActiveKey.
            EncryptionKey key = getActiveKey();
            // localSeq.step() gives every wrapped token its own sequence number, which the peer
            // compares in checkSeqNumber.
            return Krb5Token.createToken(
                                        1,
                                        inBuff,
                                        offset,
                                        len,
                                        msgProp,
                                        localSeq.step(),
                                        initiator,
                                        key).wrap();
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            MessageLog.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    decodeString(""),
                    new String[]{});    
        }
        return null;
    }
    
    /**
     * Wraps into a caller buffer: for example a 60-byte token with a 100-byte outBuff at offset 50
     * fails, since only 50 bytes remain.
     */
    public int wrap(byte[] inBuff,
                        int inOffset,
                        int len,
                        byte[] outBuff,
                        int outOffset,
                        MessageProp msgProp)
        throws GSSException
    {
        // The whole token is built before its size is known, so a failing copy still consumes a
        // sequence number.
        byte[] token = wrap(inBuff, inOffset, len, msgProp);
        if (token != null && outBuff != null) {
            // Space is checked against the buffer length minus offset; a fitting token is copied
            // and its length returned.
            if (token.length > outBuff.length - outOffset) {
                MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), 
                new Integer[]{});
            }
            System.arraycopy(token, 0, outBuff, outOffset, token.length);
            return token.length;
        } else {
            return 0;
        }
    }
    
    /**
     * Wraps a byte range and writes the token to the stream; a null stream discards the token
     * silently.
     */
    public void wrap(byte[] inBuff,
                        int offset,
                        int len,
                        OutputStream outStream,
                        MessageProp msgProp)
        throws GSSException
    {
        byte[] token = wrap(inBuff, offset, len, msgProp);
        // The write and the flush are handled separately so a failure in either raises FAILURE.
        if (token != null) {
            if( outStream != null ) {
                try{
                    outStream.write(token);
                }catch (Exception e) {
                    MessageLog.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    decodeString(""),
                    new String[]{});
                    return;
                }
            } else {
                return;
            }
            // The flush runs only after a successful write.
            try {
                outStream.flush();
            } catch (Exception e) {
                MessageLog.throwGSSException(
                GSSException.FAILURE,
                0,
                decodeString(""),
                new String[]{});
            }
        }
    }
    
    /**
     * Stream form of unwrap: reads one token from the stream, checks its sequence number and
     * writes the recovered data.
     */
    public void unwrap(InputStream inStream,
                        OutputStream outStream,
                        MessageProp msgProp)
        throws GSSException
    {
        // The same readiness checks as wrap apply before any input is read.
        checkContextReady();
        if (inStream == null) {
            MessageLog.throwGSSException(
                GSSException.FAILURE, 0, decodeString(""));
        }
        if (msgProp == null) {
            MessageLog.throwGSSException(
                GSSException.FAILURE, 0, decodeString(""));
        }
        try {
            // Both sides pick their key with getActiveKey, so unwrap needs the same key the peer's
            // wrap used.
            EncryptionKey key = getActiveKey();
            // The sequence argument is 0 because a received token brings its own number, which
            // checkSeqNumber inspects next.
            Krb5Token token = (Krb5Token) Krb5Token.createStreamToken(
                                        2,
                                        inStream,
                                        msgProp,
                                        0,
                                        initiator,
                                        key).unwrap();
            // Ordering problems are reported through msgProp supplementary states instead of as
            // failures.
            checkSeqNumber(msgProp, token);
            byte[] outBuff = token.getToken();
            if (outBuff != null) {
                if (outStream != null) {
                    outStream.write(outBuff);
                } else {
                    return;
                }
                outStream.flush();
            }
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            MessageLog.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    decodeString(""),
                    new String[]{});
        }
    }

    /**
     * Byte-array unwrap: parses and unprotects one token starting at offset and returns the
     * recovered message.
     */
    public byte[] unwrap(byte[] inBuff,
                        int offset,
                        int len,
                        MessageProp msgProp)
        throws GSSException
    {
        // msgProp is required because ordering results are written into it.
        checkContextReady();
        if (msgProp == null) {
            MessageLog.throwGSSException(
                GSSException.FAILURE, 0, decodeString(""));
        }
        try {
            debug.out(9, decodeString(
                                        "")
                                    + len
                                    + decodeString(
                                        "")
                                    + offset
                                    + decodeString(""));
            debug.out(9, inBuff);
            
            // Key choice mirrors the sender side; see getActiveKey.
            EncryptionKey key = getActiveKey();
            Krb5Token token = (Krb5Token) Krb5Token.createToken(
                                        2,
                                        inBuff,
                                        offset,
                                        len,
                                        msgProp,
                                        0,
                                        initiator,
                                        key).unwrap();
            // The returned data is handed back even when checkSeqNumber marked it as out of order.
            checkSeqNumber(msgProp, token);
            return token.getToken();
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            MessageLog.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    decodeString(""),
                    new String[]{});
        }
        return null;
    }
    
    /**
     * Unwraps into a caller buffer with the same fit rule as the matching wrap overload, returning
     * the bytes copied or 0 when there is nothing to copy.
     */
    public int unwrap(byte[] inBuff,
                        int inOffset,
                        int len,
                        byte[] outBuff,
                        int outOffset,
                        MessageProp msgProp)
        throws GSSException
    {
        byte[] token = unwrap(inBuff, inOffset, len, msgProp);
        if (token != null && outBuff != null) {
            // Space left is the buffer length minus outOffset; a larger message raises FAILURE
            // after the sequence counter has already moved.
            if (token.length > outBuff.length - outOffset) {
                MessageLog.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    decodeString(""),
                    new Integer[]{});
            }
            System.arraycopy(token, 0, outBuff, outOffset, token.length);
            return token.length;
        } else {
            return 0;
        }
    }
    
    
    /**
     * Reads one token from the stream, unwraps it and copies the data into outBuff at outOffset.
     */
    public int unwrap(InputStream inStream,
                        byte[] outBuff,
                        int outOffset,
                        MessageProp msgProp)
        throws GSSException
    {
        // Unlike the other stream unwrap, a null stream or msgProp is not checked before use.
        checkContextReady();
        EncryptionKey key = getActiveKey();
        // The token is read straight from the stream, so no length is needed.
        Krb5Token token = (Krb5Token) Krb5Token.createStreamToken(
                                    2,
                                    inStream,
                                    msgProp,
                                    0,
                                    initiator,
                                    key).unwrap();
        // The sequence check runs before the copy, so remoteSeq advances even if the copy then
        // fails for lack of space.
        checkSeqNumber(msgProp, token);
        byte[] data = token.getToken();
        // Returns 0 when the token has no data or no buffer is given; otherwise the number of
        // bytes copied.
        if (data != null && outBuff != null) {
            int len = data.length;
            if (len > outBuff.length - outOffset) {
                MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""),
                new Integer[]{});
            }
            System.arraycopy(data, 0, outBuff, outOffset, len);
        } else {
            return 0;
        }
        return data.length;
    }
    
    /**
     * Builds an integrity token over the byte range, numbered with the next local sequence number.
     */
    public byte[] getMIC(byte[] inBuff,
                            int offset,
                            int len,
                            MessageProp msgProp)
        throws GSSException
    {
        checkContextReady();
        try {
            // A missing msgProp becomes MessageProp(false), meaning QOP 0 without privacy.
            if (msgProp == null) {
                msgProp = new MessageProp(false);
            }
            // Same key choice as wrap, so verifyMIC on the peer can check it.
            EncryptionKey key = getActiveKey();
            // The MIC token consumes a local sequence number just as wrap does, so wrap and getMIC
            // share one counter.
            return WrapToken.createFromBytes(
                                            1,
                                            inBuff,
                                            offset,
                                            len,
                                            msgProp,
                                            localSeq.step(),
                                            initiator,
                                            key).computeMic();
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            MessageLog.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    decodeString(""),
                    new String[]{});
        }
        return null;
    }
    
    /**
     * Stream form of getMIC: reads all available bytes, computes the MIC and writes it to the
     * output stream.
     */
    public void getMIC(InputStream inStream,
                        OutputStream outStream,
                        MessageProp msgProp)
        throws GSSException
    {
        try {
            // Only bytes already available are covered by the MIC.
            byte[] inBuff = readAvailable(inStream);
            byte[] outBuff = getMIC(inBuff, 0, inBuff.length, msgProp);
            if (outBuff != null) {
                // Cannot assume that a valid outStream when outBuff == null
                if (outStream != null) {
                    outStream.write(outBuff);
                } else {
                    return;
                }
                outStream.flush();
            }
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            MessageLog.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    decodeString(""),
                    new String[]{});
        }
    }
    
    /**
     * Parses the MIC token, verifies it against the message range and then applies the same
     * ordering checks as checkSeqNumber.
     */
    public void verifyMIC(byte[] inToken,
                            int tOffset,
                            int tLen,
                            byte[] inBuff,
                            int mOffset,
                            int mLen,
                            MessageProp msgProp)
        throws GSSException
    {
        // Readiness is checked before parsing so a disposed or expired context fails first.
        checkContextReady();
        try {
            EncryptionKey key = getActiveKey();
            // The MIC token is parsed with sequence 0; its own number is read out after
            // verification.
            WrapToken token = (WrapToken) WrapToken.createFromBytes(2,
                inToken, tOffset, tLen, msgProp, 0, initiator, key).unwrap();
            // Verification runs before any sequence bookkeeping, so only a valid MIC moves
            // remoteSeq.
            token.verify(inBuff, mOffset, mLen);
            // Without sequence detection no ordering is tracked and msgProp is left as it is.
            if (!getSequenceDetState()) {
                return;
            }
            // A peer that sent no starting number leaves remoteSeq null, and then no ordering
            // check is done.
            if( remoteSeq != null ) {
                int seqNo = token.getSeqNumber();
                int currSeq = remoteSeq.current();
                // The expected number advances the counter; for example with remoteSeq at 5 a
                // token numbered 5 moves it to 6.
                if( seqNo == currSeq ) {
                    remoteSeq.step();
                    return;
                } else if( seqNo < currSeq ) {
                    // A lower number, such as 3 while 5 is expected, is marked unsequenced and the
                    // counter stays at 5.
                    msgProp.setSupplementaryStates(false,
                                                false,
                                                true,
                                                false,
                                                0,
                                                null);
                    return;
                }
                // seqNo > currSeqNo
                msgProp.setSupplementaryStates(false,
                                                false,
                                                false,
                                                true , // gap
                                                0,
                                                null);
            }
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            MessageLog.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    decodeString(""),
                    new String[]{});
        }
    }
    
    /**
     * Stream form of verifyMIC: reads all available message bytes and checks them against a MIC
     * token read from the token stream.
     */
    public void verifyMIC(InputStream inToken,
                            InputStream inBuff,
                            MessageProp msgProp)
        throws GSSException
    {
        checkContextReady();
        try {
            // Message bytes are taken from available() only, so they must be fully buffered before
            // the call.
            byte[] data = readAvailable(inBuff);
            EncryptionKey key = getActiveKey();
            ((WrapToken) WrapToken.createFromStream(
                                2,
                                inToken,
                                msgProp,
                                0,
                                initiator,
                                key).unwrap()).verify(data, 0, data.length);
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            MessageLog.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    decodeString(""),
                    new String[]{});
        }
    }
    
    /**
     * Exporting a context is not supported.
     */
    public byte[] export() throws GSSException
    {
        MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0,
                decodeString(""));
        return null;
    }

    /**
     * Like the other request methods, this changes ctxFlags only on an initiator in NEW that is
     * not disposed; otherwise it raises NO_CONTEXT when disposed and UNAVAILABLE in every other
     * case.
     */
    public void requestMutualAuth(boolean state) throws GSSException
    {
        // configurable is never changed here, so in practice the test comes down to disposal and
        // role.
        if( !disposed && configurable && initiator ) {
            if( this.state == STATE_NEW ) {
                if( state ) {
                    ctxFlags |= MUTUAL_AUTH_FLAG;
                } else {
                    ctxFlags &= ~MUTUAL_AUTH_FLAG;
                }
                return;
            }
        }
        // Disposal is reported before the generic refusal so callers can tell the two apart.
        if (disposed) {
            MessageLog.throwGSSException(GSSException.NO_CONTEXT, 0, decodeString(""));
            return;
        }
        // Reached for acceptors and for initiators past NEW.
        MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), 
            new String[]{});
    }
    
    /**
     * Sets or clears replay detection with the same gating as requestMutualAuth; the flag only
     * takes effect by being sent to the acceptor.
     */
    public void requestReplayDet(boolean state) throws GSSException
    {
        if( !disposed && configurable && initiator ) {
            if( this.state == STATE_NEW ) {
                if( state ) {
                    ctxFlags |= REPLAY_DET_FLAG;
                } else {
                    ctxFlags &= ~REPLAY_DET_FLAG;
                }
                return;
            }
        }
        if (disposed) {
            MessageLog.throwGSSException(GSSException.NO_CONTEXT, 0, decodeString(""));
            return;
        }
        MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), 
            new String[]{});
    }
    
    /**
     * Sets or clears sequence detection; checkSeqNumber and verifyMIC read this flag on both sides
     * once the acceptor has adopted the initiator's flags.
     */
    public void requestSequenceDet(boolean state) throws GSSException
    {
        if( !disposed && configurable && initiator ) {
            if( this.state == STATE_NEW ) {
                if( state ) {
                    ctxFlags |= SEQUENCE_DET_FLAG;
                } else {
                    ctxFlags &= ~SEQUENCE_DET_FLAG;
                }
                return;
            }
        }
        if (disposed) {
            MessageLog.throwGSSException(GSSException.NO_CONTEXT, 0, decodeString(""));
            return;
        }
        MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), 
            new String[]{});
    }
    
    /**
     * Sets or clears delegation; processInitToken then builds a forwarded credential, unless
     * buildKrbCred clears the flag again.
     */
    public void requestCredDeleg(boolean state) throws GSSException
    {
        if( !disposed && configurable && initiator ) {
            if( this.state == STATE_NEW ) {
                if( state ) {
                    ctxFlags |= DELEG_FLAG;
                } else {
                    ctxFlags &= ~DELEG_FLAG;
                }
                return;
            }
        }
        if (disposed) {
            MessageLog.throwGSSException(GSSException.NO_CONTEXT, 0, decodeString(""));
            return;
        }
        MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), 
            new String[]{});
    }
    
    /**
     * Anonymity cannot be requested; getAnonymityState always reports false.
     */
    public void requestAnonymity(boolean state) throws GSSException
    {
        MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0,
                decodeString(""));
    }
    
    /**
     * Setting confidentiality also sets integrity, while clearing it leaves integrity as it was.
     */
    public void requestConf(boolean state) throws GSSException
    {
        if( !disposed && configurable && initiator ) {
            if( this.state == STATE_NEW ) {
                // Confidentiality always comes with integrity, so CONF implies INTEG whenever the
                // flags are set here.
                if( state ) {
                    ctxFlags |= CONF_FLAG;
                    ctxFlags |= INTEG_FLAG;
                } else {
                    // Only the CONF bit is cleared; INTEG stays set.
                    ctxFlags &= ~CONF_FLAG;
                }
                return;
            }
        }
        if (disposed) {
            MessageLog.throwGSSException(GSSException.NO_CONTEXT, 0, decodeString(""));
            return;
        }
        MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), 
            new String[]{});
    }
    
    
    /**
     * Clearing integrity also clears confidentiality, keeping the rule that CONF never stands
     * without INTEG.
     */
    public void requestInteg(boolean state) throws GSSException
    {
        if( !disposed && configurable && initiator ) {
            if( this.state == STATE_NEW ) {
                if( state ) {
                    ctxFlags |= INTEG_FLAG;
                } else {
                    // Both bits go together, so a later getConfState reports false.
                    ctxFlags &= ~INTEG_FLAG;
                    ctxFlags &= ~CONF_FLAG;                    
                }
                return;
            }
        }
        if (disposed) {
            MessageLog.throwGSSException(GSSException.NO_CONTEXT, 0, decodeString(""));
            return;
        }
        MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), 
            new String[]{});
    }
    
    /**
     * Narrows the lifetime against the credential's initiate lifetime; startTime is not reset, so
     * the lifetime is still counted from construction.
     */
    public void requestLifetime(int lifetime) throws GSSException
    {
        if( !disposed && configurable && initiator ) {
            if( this.state == STATE_NEW ) {
                int max;
                if( initiator ) {
                    max = cred.getInitLifetime();
                } else {
                    max = cred.getAcceptLifetime();
                }
                // For example a request of 300 with a credential limit of 3600 gives 300, 0 gives
                // 3600, and a negative value raises FAILURE.
                this.lifetime = clampLifetime(lifetime, max);
                return;
            }
        }
        if (disposed) {
            MessageLog.throwGSSException(GSSException.NO_CONTEXT, 0, decodeString(""));
            return;
        }
        MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), 
            new String[]{});
    }
    
    /**
     * Both roles may set bindings, but only while NEW; the initiator sends them in the AP-REQ and
     * the acceptor compares the peer's digest against them.
     */
    public void setChannelBinding(ChannelBinding inCB) throws GSSException
    {
        // The binding must be set before the first token, since both token paths read
        // channelBinding only then.
        if( !disposed && configurable && this.state == STATE_NEW ) {
            // A null binding raises FAILURE.
            if( inCB == null ) {
                MessageLog.throwGSSException(GSSException.FAILURE, 0,
                    decodeString(""));
            }
            channelBinding = new Krb5ChannelBinding(inCB);
            return;
        }
        if (disposed) {
            MessageLog.throwGSSException(GSSException.NO_CONTEXT, 0, decodeString(""));
            return;
        }
        MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), 
            new String[]{});
    }
    
    /**
     * The flag getters report false after dispose and otherwise test their bit in ctxFlags; on an
     * acceptor the bits reflect what the initiator sent.
     */
    public boolean getCredDelegState()
    {
        if (!disposed) {
            return (ctxFlags&DELEG_FLAG) == DELEG_FLAG ? true: false;
        } else {
            return false;
        }
    }
    
    public boolean getMutualAuthState()
    {
        if (!disposed) {
            return (ctxFlags&MUTUAL_AUTH_FLAG) == MUTUAL_AUTH_FLAG ? true: false;
        } else {
            return false;
        }
    }
    
    public boolean getReplayDetState()
    {
        if (!disposed) {
            return (ctxFlags&REPLAY_DET_FLAG) == REPLAY_DET_FLAG ? true: false;
        } else {
            return false;
        }
    }
    
    public boolean getSequenceDetState()
    {
        if (!disposed) {
            return (ctxFlags&SEQUENCE_DET_FLAG) == SEQUENCE_DET_FLAG ? true: false;
        } else {
            return false;
        }
    }
    
    /**
     * Anonymity is never available.
     */
    public boolean getAnonymityState()
    {
        return false;
    }
    
    /**
     * transferable keeps its default here, so this reports false.
     */
    public boolean isTransferable() throws GSSException
    {
        if (!disposed)
            return transferable;
        else
            return false;
    }
    
    /**
     * True once the context may protect messages; a disposed context reports false.
     */
    public boolean isProtReady()
    {
        if (!disposed)
            return protReady;
        else
            return false;
    }
    
    public boolean getConfState()
    {
        if (!disposed) {
            return (ctxFlags&CONF_FLAG) == CONF_FLAG ? true: false;
        } else {
            return false;
        }    
    }
    
    
    public boolean getIntegState()
    {
        if (!disposed) {
            return (ctxFlags&INTEG_FLAG) == INTEG_FLAG ? true: false;
        } else {
            return false;
        }
    }
    
    /**
     * Remaining seconds: lifetime 3600 started at 1000 gives 2700 at 1900 and 0 from 4600 on;
     * unlimited stays Integer.MAX_VALUE.
     */
    public int getLifetime()
    {
        if( disposed ) {
            return 0;
        } else if( lifetime == Integer.MAX_VALUE ) {
            return Integer.MAX_VALUE;
        } else {
            // Epoch seconds, matching how startTime was recorded.
            long now = System.currentTimeMillis()/1000;
            // Computed in long so a large lifetime plus startTime cannot overflow before the clamp
            // to 0.
            long remaining =  lifetime + startTime - now;
            return remaining < 0 ? 0 : (int)remaining;
        }
    }

    /**
     * Only the acceptor fills srcName, in processApReq; otherwise this returns null.
     */
    public GSSNameSpi getSrcName() throws GSSException
    {
        if( disposed ) {
            MessageLog.throwGSSException(GSSException.NO_CONTEXT, 0, decodeString(""));
        }
        // return an Java GSSName representing the name of
        // the initiator 
        return srcName;
    }
    
    /**
     * On the acceptor targName is never assigned, so this returns null there.
     */
    public GSSNameSpi getTargName() throws GSSException
    {
       if( disposed ) {
            MessageLog.throwGSSException(GSSException.NO_CONTEXT, 0, decodeString(""));
        }
        // return an Java GSSName representing the name of
        // the acceptor.
        return targName;
    }

    /**
     * Reports the Kerberos mechanism OID from the factory.
     */
    public Oid getMech() throws GSSException
    {
       if( disposed ) {
            MessageLog.throwGSSException(GSSException.NO_CONTEXT, 0, decodeString(""));
        }
        return Krb5MechFactory.getKrb5MechOid();
    }
    
    /**
     * The delegated credential is only given out on an established acceptor, and may be null when
     * the initiator did not delegate.
     */
    public GSSCredentialSpi getDelegCred() throws GSSException
    {
        // An initiator or an unfinished acceptor gets UNAVAILABLE instead.
        if( !disposed && !initiator && isEstablished() ) {
            return delegCred;
        }
        if (disposed) {
            MessageLog.throwGSSException(GSSException.NO_CONTEXT, 0, decodeString(""));
            return null;
        }
        MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""), 
            new String[]{});
        return null;
    }
    
    /**
     * The role is reported only after the first token step has begun; a context still in NEW gets
     * UNAVAILABLE.
     */
    public boolean isInitiator() throws GSSException
    {
        if (disposed) {
            MessageLog.throwGSSException(GSSException.NO_CONTEXT, 0, decodeString(""));
            return false;
        }
        // Both PENDING and ESTABLISHED count as started.
        if( state != STATE_PENDING && state != STATE_ESTABLISHED ) {
            MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0,
                decodeString(""), new String[]{});
            return false;
        }
        return initiator;
    }
    
    /**
     * Returns the provider object shared through the mechanism factory.
     */
    public Provider getProvider() {
        return Krb5MechFactory.getKrb5Provider();
    }
    
    // Methods specific to this implementation 
    private void checkSeqNumber(MessageProp msgProp, Krb5Token token) 
    throws GSSException
    {
        // Received-token ordering check for unwrap: does nothing without sequence detection or a
        // peer start number, advances remoteSeq on the expected number, and otherwise flags
        // msgProp without advancing.
        if (!getSequenceDetState()) {
            return;
        }
        // remoteSeq is null when the peer sent no start number, and then nothing is checked.
        if( remoteSeq != null ) {
            int seqNo = token.getSeqNumber();
            int currSeq = remoteSeq.current();
            // For example with 7 expected, a token numbered 7 moves the expectation to 8.
            if( seqNo == currSeq ) {
                remoteSeq.step();
                return;
            } else if( seqNo < currSeq ) {
                // A lower number such as 5 while 7 is expected is flagged as unsequenced; the
                // expectation stays at 7.
                msgProp.setSupplementaryStates(false,
                                            false,
                                            true,
                                            false,
                                            0,
                                            null);
                return;
            }
            // seqNo > currSeqNo
            msgProp.setSupplementaryStates(false,
                                        false,
                                        false,
                                        true , // gap
                                        0,
                                        null);
        }
    }
    
    /**
     * Reads as many bytes as available() reports in one read; returns null when none are reported
     * and raises DEFECTIVE_TOKEN on a short read.
     */
    private byte[] readAvailable(InputStream inStream) throws GSSException
    {
        try {
            // available() is only an estimate, so a message still arriving on the stream is cut
            // short.
            int len = inStream.available();
            if (len < 1)
                return null;
            
            byte[] tok = new byte[len];
            // A single read must return the full count; a partial read is treated as a defective
            // token.
            int count = inStream.read(tok, 0, len);
            if (count == len)
                return tok;
            else
                MessageLog.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                    decodeString(""),
                    new Integer[]{});
            
            return tok;
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            MessageLog.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                    decodeString(""),
                    new String[]{});
        }
        return null;
    }
    
    /**
     * Reads exactly len bytes, blocking until they arrive or the stream ends.
     */
    private byte[] readExactly(InputStream inStream, int len) 
    throws GSSException
    {
        // A negative len fails here in allocation, outside the try block.
        byte[] tok = new byte[len];
        int count = 0;
        try {
            // readNBytes returns fewer than len bytes only at end of stream.
            count = inStream.readNBytes(tok, 0, len);
        } catch (Exception e) {
            MessageLog.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                decodeString(""), new String[]{});
        }

        // Ending early leaves the token incomplete, which is reported as DEFECTIVE_TOKEN.
        if (count == len)
            return tok;
        else
            MessageLog.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                    decodeString(""),
                    new Integer[]{});
                
        return tok;
    }
    
    /**
     * Acceptor-side validation of an AP-REQ: decrypts the ticket with the service key, checks
     * names, the authenticator, flags, delegation and bindings, records the authenticator, and
     * returns an AP-REP when mutual authentication was requested or null otherwise.
     */
    private byte[] processApReq(Krb5ApToken requestToken) throws GSSException
    {
        try {
            // Only an AP-REQ is accepted here; any other token type is DEFECTIVE_TOKEN.
            if (requestToken.getTokenType() != Krb5ApToken.TYPE_AP_REQ) {
                MessageLog.throwGSSException(
                    GSSException.DEFECTIVE_TOKEN,
                    0,
                    decodeString(""),
                    new Integer[]{});
            }
            
            EncryptedData encTicket;
            // The ticket and the encrypted authenticator are both pulled out before either is
            // decrypted.
            APReq apReq = requestToken.getApReq();
            APOptions options = apReq.getOptions();
            Ticket serviceTicket = apReq.getTicket();
            EncryptedData encAuthenticator = apReq.getEncryptedAuthenticator();
            
            // Read first, so that a later failure in this method can still be answered with a
            // KRB-ERROR by acceptInternal.
            mutualRequired = 
                options.get(2);
            
            // User to user is not implemented.            
            if (options.get(1)){
                // Option bit 1 asks for user-to-user, which is refused with UNAVAILABLE.
                MessageLog.throwGSSException(
                    GSSException.UNAVAILABLE, 0, decodeString(""));
            }
            
            // The ticket's encryption type selects the acceptor's long-term key.
            encTicket =  serviceTicket.getEncryptedPart(); 
            
            if (debug.on(4)) {
                debug.out(4, decodeString(
                                "") 
                            + encTicket.encTypeToString());
            }

            // Obtain the key that encrypted the service ticket
            
            EncryptionKey serviceKey = 
                        getServiceKey(encTicket.getEType());

            // No key of the ticket's type in the acceptor credential means this acceptor cannot
            // read the ticket, reported as NO_CRED.
            if (serviceKey == null) {
                MessageLog.throwGSSException(
                    GSSException.NO_CRED, 0, decodeString(""),
                new String[]{});
            }
            // Use the service key to decrypt the ticket
            boolean desEncType = encTicket.isDesEncType();
            // DES plaintext goes through reset before decoding, the same way the initiator treats
            // the AP-REP.
            byte[] plaintext;
            if (desEncType) {
                plaintext = encTicket.
                        reset(encTicket.decrypt(serviceKey, 2), true);
            } else {
                plaintext = encTicket.decrypt(serviceKey, 2);
            }

            debug.out(4, decodeString(""));
            
            // The decrypted ticket supplies the session key, client, times, flags and addresses
            // checked below.
            EncTicketPart encTicketPart =
                    new EncTicketPart(plaintext);

            // Ensure the encrypted sessions key is contained within
            // the EncTicketPart
            sessionKey = encTicketPart.getEncryptionKey();
            // A ticket without a session key cannot protect anything, so it is DEFECTIVE_TOKEN.
            if (sessionKey == null) {
                MessageLog.throwGSSException(
                    GSSException.DEFECTIVE_TOKEN, 0, decodeString(""));
            }
            debug.out(4, 
                decodeString("")
                + EncryptedData.
                    encTypeToString(sessionKey.getEType()));
            
            // Check the princial names are valid
            PrincipalName server = serviceTicket.getServer();
            // Principals lacking a realm take the realm from the ticket, so later comparisons
            // include realm parts.
            if (server.getRealm() == null) {
                server.setRealm(serviceTicket.getRealm());
            }
            // The client realm comes from the encrypted part, not from the ticket header.
            PrincipalName client = encTicketPart.getClient();
            if (client.getRealm() == null) {
                client.setRealm(encTicketPart.getClientRealm());
            }
            
            // Given the inferred realm name and client name within 
            // the tickets set the source name.
            
            if (srcName == null)
                srcName = new Krb5Name(client);
              
            // srcName is set on the first accepted token, and any later token must name the same
            // client or it is DEFECTIVE_TOKEN.
            Krb5Name cname = new Krb5Name(client);
            if (!srcName.equals(cname)) {
            MessageLog.throwGSSException( 
                    GSSException.DEFECTIVE_TOKEN,
                    0,
                    decodeString(""),
                    new String[]{});
            }        
                
            // The ticket must be issued to this acceptor; names are compared as strings, realm
            // included.
            String acceptorName = cred.getName().toString();
            String serverName = server.toString();
            if (! serverName.equals(acceptorName))
                  MessageLog.throwGSSException( 
                            GSSException.DEFECTIVE_TOKEN,
                            0,
                            decodeString(""),
                            new String[]{});

            // The authenticator is decrypted with the session key, not the service key.
            byte[] authBuff = null;
            // Recomputed from the session key, whose type may differ from the ticket key, and used
            // for the AP-REP below.
            desEncType = EncryptedData.isDesEncType(sessionKey.getEType());
            if (desEncType) {
                    authBuff = encAuthenticator.reset(
                    encAuthenticator.decrypt(
                    sessionKey,
                    11), true);
            } else {
                    authBuff = encAuthenticator.decrypt(
                    sessionKey, 11);
            }
                                                    
            // Decrypt the authenticator using the session key.
            debug.out(4, decodeString(""));
            // The decoded authenticator carries client, time, optional subkey, checksum and
            // sequence number.
            Authenticator authenticator = new Authenticator(authBuff);
            // When the initiator sent a subkey it becomes the acceptor's active key in
            // getActiveKey.
            subKey = authenticator.getSubKey();
            if (subKey != null) {
                debug.out(4, 
                decodeString("")
                + EncryptedData.
                    encTypeToString(subKey.getEType()));
            }
            // Client match, clock skew, ticket times, invalid flag, addresses and replay are all
            // checked before any flag or credential is taken over.
            checkAuthenticator(authenticator, encTicketPart);
            
            // Without a checksum, ctxFlags stays 0 and neither delegation nor channel bindings are
            // examined.
            if (authenticator.getChecksum() != null) {
                int checksumType = authenticator.getChecksum().getType();
                // Only the GSS checksum type carries context flags, so any other type is
                // DEFECTIVE_TOKEN.
                if (checksumType != Krb5ApToken.GSS_CHECKSUM_TYPE) {
                    MessageLog.throwGSSException(
                        GSSException.DEFECTIVE_TOKEN,
                        0,
                        decodeString(""),
                        new Integer[]{});
                }
                // Take over the context flags offered by the initiator
                requestToken.decodeFrom(authenticator.getChecksum().getBytes());
                // From here on the getters on this acceptor report the flags the initiator
                // requested.
                ctxFlags = requestToken.getContextFlags();
                
                // Delegation is taken only when the initiator's flags ask for it, and a missing
                // KRB-CRED is then DEFECTIVE_TOKEN.
                if (getCredDelegState()) {
                    KRBCred kcred = requestToken.getKrbCred();
                    // A delegation flag without a credential is rejected instead of being ignored.
                    if (kcred == null) {
                        MessageLog.throwGSSException(
                                GSSException.DEFECTIVE_TOKEN, 0, decodeString(""));
                    }
                    debug.out(4, decodeString(""));
                    
                    // Decrypt credentials and Non delegate
                    Credentials delegation =
                        decryptCreds(kcred, getActiveKey(),
                                                    false);
                    // The credential is decrypted with getActiveKey, which at this point is the
                    // authenticator subkey if one was sent and otherwise the session key.
                    delegCred = new Krb5Credential(delegation);
                } else {
                    debug.out(4, decodeString(""));
                }
                
                // Verify the channel binding
                byte[] bindings = requestToken.getBindingsDigest();
                debug.out(4, decodeString(""));
                
                // The peer's bindings digest must match this side's channelBinding, or
                // BAD_BINDINGS is raised.
                if (!Krb5ChannelBinding.bindingMatches(
                                            channelBinding, 
                                            bindings)) {
                    MessageLog.throwGSSException(GSSException.BAD_BINDINGS, 0,
                                        decodeString(""));
                }
            }
            // The initiator's start number seeds remoteSeq; without it, received tokens are never
            // checked for order.
            if (authenticator.getSeqNumber() != null) {
                remoteSeq = new LocalSeqNumber(
                                authenticator.getSeqNumber().intValue());
            }

            // Recorded only after every check has passed, so a second AP-REQ with this
            // authenticator fails the replay check.
            replayCache.addAuthenticator(authenticator);                        
            // The reply is built only when the initiator asked for mutual authentication.
            if (mutualRequired) {
                // The reply echoes the authenticator's time and microseconds, which the
                // initiator's checkApRep compares, plus the subkey and this side's start number.
                KerberosTime ctime = authenticator.getTime();
                EncAPRepPart encAPRepPart = new EncAPRepPart(ctime,
                                                    ctime.getMicroSeconds(),
                                                    subKey,
                                                    new Integer(localSeq.current()));
                
                if (desEncType) {
                    encTicket = new EncryptedData(sessionKey,
                    encAPRepPart.asn1Encode(),
                    12);
                } else {
                    encTicket = new EncryptedData(sessionKey,
                    encAPRepPart.asn1Encode(),
                    12);                    
                }
                // The encrypted part is wrapped into an AP-REP that acceptInternal returns for
                // sending.
                APRep apRep = new APRep(encTicket);
        
                // Build KRB5_AP_REPLY
                return new Krb5ApToken(1, apRep).encode();
            }
        } catch (GSSException gsse) {
            // With level 4 tracing the stack trace is printed before the exception is passed on
            // unchanged.
            if (debug.on(4)) {
                gsse.printStackTrace();
            }
            throw gsse;
        } catch (KrbException ke) {
            // Kerberos failures keep their return code as the minor status.
            if (debug.on(4)) {
                ke.printStackTrace();
            }
            MessageLog.throwGSSException(GSSException.FAILURE,
                ke.returnCode(),
                decodeString(""),
                new String[]{});
        } catch (Exception e) {
            if (debug.on(4)) {
                e.printStackTrace();
            }
            MessageLog.throwGSSException(GSSException.FAILURE,
                0,
                decodeString(""),
                new String[]{});
        }
        return null;
    }
    
    /**
     * Looks up the acceptor's long-term key for an encryption type; any lookup failure is FAILURE.
     */
    private EncryptionKey getServiceKey(int eType) 
                    throws GSSException
    {
        try {
            // The key comes from the acceptor credential's Kerberos credentials and may be null
            // when no key of that type exists.
            return cred.getCredentials().getServiceKey(eType);
        } catch (Exception e) {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""),
                new String[]{});    
        }
        return null;
    }
    
    /**
     * Initiator helper for delegation: may turn delegation off, otherwise obtains a forwarded
     * ticket and packs it into a KRB-CRED message.
     */
    private KRBCred buildKrbCred(Krb5Name name, Credentials tgtCred,
                                Credentials serviceCred)
        throws GSSException
    {
        try {
            // A configuration integer controls whether the service ticket's delegation check is
            // enforced.
            int defCredDeleg = 
                Config.getInstance().getDefaultIntValue(
                        decodeString(""), 
                    decodeString(""));
            debug.out(4, 
                decodeString(
                    "") + defCredDeleg);
                
            // With the setting at 1, a service ticket that fails checkDelegate stops delegation.
            if (defCredDeleg == 1) {
                if (!serviceCred.checkDelegate()) {
                    // The flag is cleared before processInitToken builds the token, so the
                    // acceptor sees no delegation request.
                    ctxFlags &= ~DELEG_FLAG;
                    debug.out(4, 
                        decodeString(
                                    ""));
                    return null;
                } else {
                    debug.out(4, 
                        decodeString(
                            ""));
                }
            } else {
                debug.out(4, 
                    decodeString(
                        ""));
            }
            
            // The KDC options for the forwarded ticket request set bit 2.
            KDCOptions kdcOptions = new KDCOptions();
            kdcOptions.set(2, true);
            
            // The service name for the request is built in the client's realm, taken from the
            // initiator's ticket-granting credential.
            String clientRealm = tgtCred.getClient().getRealmString();            
            ServiceName serviceName = new ServiceName(decodeString(""),
                                                        clientRealm, 
                                                        clientRealm);
            
            // Add the source name as the client name in credentials;
            PrincipalName clientName = name.getPrincipalName();             
            // The address list is built from the target's principal name and is sent both to the
            // KDC and in the KRB-CRED.
            HostAddresses otherClientAddresses = new HostAddresses(clientName);
            
            // The KDC request uses the initiator's ticket-granting credential.
            Credentials forwardedCred = 
                     Credentials.acquireServiceCreds(serviceName, tgtCred,
                     kdcOptions, otherClientAddresses);  
                                 
            debug.out(4,
                decodeString("")
                + name);                
            // The second overload encrypts the new ticket and its key for the acceptor.
            return buildKrbCred(otherClientAddresses, forwardedCred);
        } catch (KrbException ke) {
            if (debug.on(4)) {
                ke.printStackTrace();
            }
            MessageLog.throwGSSException(GSSException.FAILURE,
                ke.returnCode(),
                decodeString(""), new Integer[]{});
        } catch (Exception e) {
            if (debug.on(4)) {
                e.printStackTrace();
            }
            MessageLog.throwGSSException(GSSException.FAILURE,
                0,
                decodeString(""),
                new String[]{});
        }    
        return null;
    }
    
    /**
     * Unpacks a KRB-CRED carrying exactly one ticket into a Credentials object; any other ticket
     * count is UNAVAILABLE.
     */
    private static Credentials decryptCreds(KRBCred krbCred,
                                            EncryptionKey key,
                                            boolean nonDeleg)
        throws GSSException
    {
        // Only single-ticket messages are handled, since only the first ticket info is read below.
        if (krbCred.tickets.length != 1) {
            MessageLog.throwGSSException(
                GSSException.UNAVAILABLE,
                0,
                decodeString(""),
                new Integer[]{});
        }
        
        try {
            byte[] bytes = null;
            // DES keys decrypt and then pass the bytes through reset; other types use the plain
            // decrypt.
            if (EncryptedData.
                isDesEncType(key.getEType())) {
                    bytes = krbCred.encPart.decrypt(key, 14);
                    bytes = krbCred.encPart.reset(bytes, true);
            } else {
                bytes = krbCred.encPart.decrypt(key);
            }
            debug.out(4, decodeString(
                                ""));
            // The decrypted part carries the ticket info with key, flags and times.
            EncKrbCredPart encKrbCredPart = new EncKrbCredPart(bytes);
            
            // Only the first ticket info is used, matching the single ticket checked above.
            PrincipalName cname = encKrbCredPart.ticketInfo[0].pname;
            PrincipalName sname = encKrbCredPart.ticketInfo[0].sname;
    
            // Realms are applied from the ticket info so both principals are fully qualified.
            cname.setRealm(encKrbCredPart.ticketInfo[0].prealm);
            sname.setRealm(encKrbCredPart.ticketInfo[0].srealm);
    
            return
                new Credentials(krbCred.tickets[0],
                    cname,
                    sname,
                    encKrbCredPart.ticketInfo[0].key,
                    encKrbCredPart.ticketInfo[0].flags,
                    encKrbCredPart.ticketInfo[0].authtime,
                    encKrbCredPart.ticketInfo[0].starttime,
                    encKrbCredPart.ticketInfo[0].endtime,
                    encKrbCredPart.ticketInfo[0].renewTill,
                    encKrbCredPart.ticketInfo[0].caddr);
            } catch (KrbException ke) {
                MessageLog.throwGSSException(
                    GSSException.FAILURE,
                    ke.returnCode(),
                    decodeString(""),
                    new String[]{});
            } catch (Exception e) {
                MessageLog.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    decodeString(""),
                    new String[]{});
        }
        
        return null;
    }
    
    /**
     * Checks an authenticator against its ticket: same client, within clock skew, ticket started
     * and not ended, not flagged invalid, initiator address allowed, and not seen before.
     */
    private void checkAuthenticator(Authenticator authenticator,
                                    EncTicketPart encTicketPart)
        throws GSSException
    {
        // The time is joined with its microsecond field so replay and skew checks see the full
        // timestamp.
        KerberosTime authenticatorTime = authenticator.getTime();
        PrincipalName authenticatorClient = authenticator.getClient();
        try {
            // Adding microseconds and the realm can fail, which is reported as FAILURE.
            authenticatorTime.setMicroSeconds(authenticator.getMicroSeconds());
            // A realm-less client takes the authenticator's realm before being compared with the
            // ticket client.
            if (authenticatorClient.getRealm() == null) {
                authenticatorClient.setRealm(authenticator.getRealm());
            }
        } catch (KrbException ke) {
            MessageLog.throwGSSException(
                GSSException.FAILURE,
                ke.returnCode(),
                decodeString(""),
                new String[]{});
        } catch (Exception e) {
            MessageLog.throwGSSException(
                GSSException.FAILURE,
                0,
                decodeString(""),
                new String[]{});
        }
        // The authenticator and the ticket must name the same client, checked with realm included.
        PrincipalName ticketClient = encTicketPart.getClient();
        // A mismatch is DEFECTIVE_TOKEN with minor code 36, whether or not the ticket client has a
        // name.
        if (!authenticatorClient.equals(ticketClient)) {
            String ticketClientName = ticketClient != null ? 
                ticketClient.toString() : null;
            if (ticketClientName != null) {
                MessageLog.throwGSSException(
                    GSSException.DEFECTIVE_TOKEN, 36,
                    decodeString(""),
                    new String[]{});
            } else {
                MessageLog.throwGSSException(
                    GSSException.DEFECTIVE_TOKEN, 36,
                    decodeString(""),
                    new String[]{});
            }
        }
        // Check clock skew permitable value
        // If abs(authenticator time - current time) > allowable clock skew
        if (!authenticatorTime.inClockSkew()) {
        // The authenticator time must fall within the allowed clock skew of local time, or the
        // failure carries minor code 37.
        debug.out(4, 
                    decodeString("")
                    + authenticatorTime.toDate() 
                    + decodeString(""));
            MessageLog.throwGSSException(
                GSSException.DEFECTIVE_TOKEN, 
                37, 
                decodeString(""),
                new Date[]{});    
        }
    
        // If the starttime is not null than check it,
        // else check the auth time.
        KerberosTime stime = encTicketPart.getStartTime();
        // A ticket without a start time is checked from its auth time instead.
        stime = stime != null ? stime:
                encTicketPart.getAuthTime();
    
        // get current time
        KerberosTime ctime = new KerberosTime(true);
    
        // Check the start time against the local time 
        if (stime.greaterThanWRTClockSkew(ctime)) {
        // A ticket whose start lies beyond now plus skew is not yet valid and fails with minor
        // code 33.
        debug.out(4, 
                        decodeString("")
                        + stime.toDate() 
                    + decodeString("" )
                    + ctime.toDate() 
                    + decodeString(""));
            MessageLog.throwGSSException(
                GSSException.DEFECTIVE_TOKEN, 
                33,
                decodeString(""),
                new Date[]{});
        }
    
        // Check the end time against the local time
        if (ctime.greaterThanWRTClockSkew(encTicketPart.getEndTime())) {
        // A current time past the ticket end plus skew means the ticket has expired, which fails
        // with minor code 32.
        debug.out(4, 
                        decodeString("")
                        + ctime.toDate()
                        + decodeString("") 
                        + encTicketPart.getEndTime().toDate() 
                        + decodeString(""));
            MessageLog.throwGSSException(
                    GSSException.DEFECTIVE_TOKEN,
                    32,
                    decodeString(""),
                    new Date[]{});
        }
    
        // Reject a ticket flagged as invalid
        TicketFlags tflags = encTicketPart.getTicketFlags();
        // Ticket flag 7 is the invalid flag named above; such a ticket fails with minor code 33.
        if (tflags != null && tflags.get(7)) {
            MessageLog.throwGSSException(
                GSSException.DEFECTIVE_TOKEN,
                33,
                decodeString(""));
        }    
        // Finally check the replay cache to see if this authenticator
        // had already been entered
        boolean isReplay;
        // Without channel bindings only the replay cache is consulted.
        if (channelBinding == null) {
            isReplay = replayCache.containsAuthenticator(authenticator);
        } else {
            // Address checks happen only when the bindings carry an initiator address.
            HostAddress initiatorAddress = channelBinding.getInitiatorHostAddress();
            if (initiatorAddress != null) {
                // A ticket without client addresses may be used from any address.
                HostAddresses clientAddresses = encTicketPart.getClientAddresses();
                if (clientAddresses == null) {
                    isReplay = replayCache.
                    containsAuthenticator(authenticator);
                } else {
                    // An initiator address missing from the ticket's list fails with minor code
                    // 38.
                    if (!clientAddresses.inList(initiatorAddress)) {
                        String haddr = null;
                        InetAddress inetaddr;
                        try {
                            inetaddr = initiatorAddress.getInetAddress();
                        } catch (Exception e) {
                            inetaddr = null;
                        }
                        haddr = inetaddr == null ? decodeString(""):
                            inetaddr.toString();
                        MessageLog.throwGSSException(
                            GSSException.DEFECTIVE_TOKEN,
                            38,
                            decodeString(""),
                            new String[]{});
                    }
                    isReplay =
                        replayCache.
                        containsAuthenticator(authenticator);
                }
            } else {
                isReplay =
                    replayCache.containsAuthenticator(authenticator);
            }
        }
        // A repeated authenticator fails with DUPLICATE_TOKEN and minor code 34.
        if (isReplay) {
            MessageLog.throwGSSException(
                    GSSException.DUPLICATE_TOKEN,
                    34,
                    decodeString(""));    
        }
    }
    
    /**
     * Initiator check on the AP-REP: the echoed time and microseconds must equal those of the
     * authenticator sent, or the failure carries minor code 46.
     */
    private void checkApRep(Authenticator authenticator,
                                EncAPRepPart encAPRepPart)
        throws GSSException
    {
        // Both times have their microsecond fields added before the comparison.
        KerberosTime responseTime = encAPRepPart.getTime();
        KerberosTime authenticatorTime = authenticator.getTime();
        // A failure to add microseconds is reported as FAILURE.
        try {
            responseTime.setMicroSeconds(encAPRepPart.getMicroSeconds());
            authenticatorTime.setMicroSeconds(authenticator.getMicroSeconds());
        } catch (Exception e) {
            MessageLog.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    decodeString(""),
                    new String[]{});
        }
        // Equal full timestamps show the reply was made for this authenticator.
        if (!responseTime.equals(authenticatorTime)) {
            MessageLog.throwGSSException(
             GSSException.DEFECTIVE_TOKEN, 46,
             decodeString(""),
             new Date[]{});
        }
        // The microsecond fields are also compared directly.
        if (encAPRepPart.getMicroSeconds() !=
                            authenticator.getMicroSeconds()) {
            MessageLog.throwGSSException(
             GSSException.DEFECTIVE_TOKEN, 46,
             decodeString(""));
        }
    }
    
    /**
     * Turns a requested lifetime into a granted one: 0 means the maximum, a negative request
     * raises FAILURE, and anything else is capped.
     */
    private int clampLifetime(int requestedLifetime, int maxLifetime)
        throws GSSException
    {
        // For example a request of 0 with a maximum of 3600 grants 3600.
        if (requestedLifetime == 0) {
            return maxLifetime;
        }
        // Negative requests are refused rather than treated as 0.
        if (requestedLifetime < 0) {
            MessageLog.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    decodeString(""));
        }
        // For example 7200 against a maximum of 3600 grants 3600, and 600 grants 600.
        return Math.min(requestedLifetime, maxLifetime);
    }
    
    /**
     * Remaining seconds as in getLifetime, without the disposed check; checkContextReady uses it
     * to refuse expired contexts.
     */
    private int currentLifetime()
    {
        if( lifetime == Integer.MAX_VALUE ) {
            return Integer.MAX_VALUE;
        } else {
            long now = System.currentTimeMillis()/1000;
            long remaining =  lifetime + startTime - now;
            return remaining < 0 ? 0 : (int)remaining;
        }        
    }
    
    /**
     * Builds a localized description of the context's names, state, lifetime and flags; any
     * failure yields a fixed fallback string.
     */
    public String toString() {
        String msg = null;
        try {
            MessageBundle mb = 
                              MessageBundle.getInstance();
            String string = mb.getString(
                decodeString("")); 
            // A missing credential or target name is shown with the same placeholder string.
            String client = 
                (cred == null) ? string: 
                cred.getName().toString();
            String target = 
                (targName == null) ? string: 
                targName.toString();
            // States other than PENDING and ESTABLISHED share the third label.
            String stateS = 
                        state == STATE_PENDING? 
                mb.getString(decodeString(
                    "")): (
                state == STATE_ESTABLISHED? 
                    mb.getString(decodeString(""))
                        : mb.getString(decodeString(""))
                            );
            String lifetimeS = (lifetime == Integer.MAX_VALUE) ? 
                mb.getString(decodeString(""))
                 : (
                        (lifetime > 0) ? 
                                      mb.getFormattedString(decodeString(
                                      ""), new Integer[] {new Integer(lifetime)})
                              : mb.getString(decodeString(
                    "")));
            String protReadyS = isProtReady() ? mb.getString(decodeString(
                        "")):mb.getString(decodeString(
                "")); 
            String yes = mb.getString(decodeString(""));
            String no  = mb.getString(decodeString(
                                        ""));
            String confS = getConfState()     ? yes: no;
            String credS = getCredDelegState()?yes: no;
            String intS = getIntegState()     ? yes: no;
            String authS = getMutualAuthState()?yes: no;
            String replayS = getReplayDetState()?yes: no;
            String seqS = getSequenceDetState()?yes: no;
            String delegS = null;
            // getDelegCred raises on an initiator or an unfinished acceptor, so that case shows
            // the placeholder.
            try {
                GSSCredentialSpi delegated = getDelegCred();
                if (delegated != null) {
                    delegS = delegated.toString();
                }
                if (delegS == null) {
                    delegS = mb.getString(decodeString(
                                                        "")); 
                }
            } catch (Exception e) {
                // Any failure while reading the delegated credential falls back to the
                // placeholder.
                delegS = string;
            }
            String context = mb.getFormattedString(decodeString(
                            ""),
            new Object[] {
                            client,
                            target,
                            stateS,
                            lifetimeS,
                            protReadyS,
                            confS,
                            credS,
                            intS,
                            authS,
                            replayS});
            // The description is built from two formatted messages, the second holding the
            // sequence and delegation parts.
            msg = context +
            mb.getFormattedString(decodeString(
                                            ""),
            new Object[] {seqS, delegS});
        } catch (Exception e) {
            debug.out(4, 
                        decodeString(
                            "") 
                            + e.toString());
            // Failures while formatting give the fixed fallback instead of propagating.
            msg = decodeString("");
        }
        return msg;
    }
    
    /**
     * Sets the starting sequence number: a counter at 0 gets a random value, while any other value
     * is kept.
     */
    private void initSeqNumber(LocalSeqNumber seqNumber) {
        int next = seqNumber.current();
        // Masking with Integer.MAX_VALUE clears the sign bit, so a random start falls in 0 to
        // 2147483647.
        next = next == 0 ? (seqRandom.nextInt() & Integer.MAX_VALUE) : next;
        seqNumber.init(Math.abs(next));
    }
    
    /**
     * Per-message precondition: not disposed, then protReady, then lifetime left, each failing
     * with its own major code in that order.
     */
    private void checkContextReady() throws GSSException
    {
        if( disposed ) {
            MessageLog.throwGSSException(GSSException.NO_CONTEXT, 0,
                decodeString(""));         
        }
        // An initiator waiting for an AP-REP is not yet prot-ready and gets UNAVAILABLE.
        if( !protReady ) {
            MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0,
                decodeString(""));
        }
        // A context past its lifetime gets CONTEXT_EXPIRED even when established.
        if( currentLifetime() <= 0 ) {
            MessageLog.throwGSSException(GSSException.CONTEXT_EXPIRED, 0,
                 decodeString(""));
        }
    }
        
    /**
     * Checks a DelegationPermission built from the target name and a name in the target's realm,
     * only when a security manager is installed.
     */
    private void checkDelegationPermission(Krb5Name target) {
        // Without a security manager no permission is checked.
        SecurityManager sm = Krb5MechFactory.getSecurityManager();
        if (sm == null) {
            return;
        }
        // Create a javax.security.auth.kerberos.DelegationPermission
        String clientName = "";
        clientName += target.toString();
        clientName += "";
        String realm = target.getRealm();
        String serverName = decodeString("");
        serverName += realm;
        serverName += "";
        serverName += realm;
        serverName += "";
        // The permission string joins the two names with a space.
        sm.checkPermission(new DelegationPermission(clientName + " " + serverName));
    }
    
    /**
     * Checks a ServicePermission for the given name and actions, only when a security manager is
     * installed.
     */
    private void checkServicePermission(String serviceName, String actions) {
        SecurityManager sm = Krb5MechFactory.getSecurityManager();
        if (sm == null) {
            return;
        }
        // A denied permission comes back as whatever the security manager raises.
        sm.checkPermission(new ServicePermission(serviceName, actions));
    }
    
    /**
     * Chooses the per-message key: the initiator prefers derivedKey, then subKey, then sessionKey;
     * the acceptor prefers subKey, then derivedKey, then sessionKey.
     */
    private EncryptionKey getActiveKey()
    {
        // derivedKey is set on the initiator before its token is built, so the initiator uses it
        // from then on.
        if( initiator ) {
            if (derivedKey != null) {
                return derivedKey;
            }
            if (subKey != null) {
                return subKey;
            }
            return sessionKey;
        } else {
            // derivedKey is never set on the acceptor, so it uses the authenticator subkey when
            // one was sent and the session key otherwise.
            if (subKey != null) {
                return subKey;
            }
            if (derivedKey != null) {
                return derivedKey;
            }
            return sessionKey;
        }    
    }
    
    /**
     * Builds the KRB-CRED for a forwarded ticket: the ticket plus its session key, client, flags
     * and times, encrypted with the active key.
     */
    private KRBCred buildKrbCred(HostAddresses otherClientAddresses, 
                                 Credentials forwardedCred)
        throws KrbException, UnknownHostException, Exception
    {
        KrbCredInfo credInfo;
        EncKrbCredPart encKrbCredPart;
        KrbCredInfo[] credInfos;
        Ticket[] tickets;
        EncryptedData encPart; 
        
        // Build KRB-CRED message, place forwarded ticket
        // and session key in message
        
        Date authTime = forwardedCred.getAuthTime();
        // Absent times stay null in the credential info rather than becoming zero times.
        Date startTime = forwardedCred.getStartTime();
        Date endTime = forwardedCred.getEndTime();
        Date renewTillTime = forwardedCred.getRenewTill();
        // The info pairs the forwarded session key and client with the server and realm of the
        // forwarded ticket.
        credInfo =
            new KrbCredInfo(
                                        forwardedCred.getSessionKey(),
                                        forwardedCred.getClient().getRealm(),
                                        forwardedCred.getClient(),
                                        forwardedCred.getTicketFlags(),
                                        (authTime != null) ? 
                                            new KerberosTime(authTime) : null,
                                        (startTime != null) ? 
                                            new KerberosTime(startTime) : null,
                                        (endTime != null) ? 
                                            new KerberosTime(endTime) : null,
                                        (renewTillTime != null) ? 
                                            new KerberosTime(renewTillTime) : null,
                                        forwardedCred.getTicket().getRealm(),
                                        forwardedCred.getTicket().getServer(),
                                        new HostAddresses(forwardedCred.getClientAddresses()));
                                                        
        credInfos = new KrbCredInfo[] {credInfo};
        
        // Only one ticket is sent, which is what decryptCreds on the acceptor requires.
        tickets = new Ticket[] {forwardedCred.getTicket()};
        
        // One current timestamp fills the time fields of the encrypted part.
        KerberosTime timeStamp = new KerberosTime(true);
        encKrbCredPart = new EncKrbCredPart(
                                        credInfos,
                                        timeStamp,
                                        new Integer(timeStamp.getMicroSeconds()),
                        new Integer((int)(timeStamp.getTime())),
                                        new HostAddress(),
                                        otherClientAddresses);
                                            
        // On the initiator this is derivedKey, the key it also passed in its AP-REQ token.
        EncryptionKey key = getActiveKey();
        // DES keys pass an explicit usage number while other key types use the default usage.
        if (EncryptedData.
            isDesEncType(key.getEType())) {
            encPart = new EncryptedData(key,
                        encKrbCredPart.asn1Encode(),
                        14);
        } else {
            encPart = new EncryptedData(key,
                        encKrbCredPart.asn1Encode());
        }
        return new KRBCred(tickets, encPart);                                        
    }
    
    /**
     * Makes a fresh random key with the same encryption type and key version as the input key.
     */
    private EncryptionKey generateSubKey(EncryptionKey inKey) throws Exception {
        String algName;
        int encType = inKey.getEType();
        // The KeyGenerator algorithm depends on the encryption type: RC4-HMAC types take one
        // algorithm, type 16 another, and all others a third.
        if (EncryptedData.isRc4HMacEncType(encType)) {
            algName = decodeString("");
        } else {
            algName = encType == 16 ? 
                decodeString(""): 
                decodeString("");
        }
        // A new SecureRandom seeds the key generator for each key.
        SecureRandom random = new SecureRandom();
        KeyGenerator keyGen = KeyGenerator.getInstance(algName);
        keyGen.init(random);
        SecretKey secretKey = keyGen.generateKey();
    
        // The raw encoded key bytes become a Kerberos key with the input key's type and version
        // number.
        return new EncryptionKey( secretKey.getEncoded(),
                                encType,
                                inKey.getKeyVersionNumber());
    }
    
    /**
     * Choosing negotiation mechanisms is not supported.
     */
    public void setNegMechs(Oid[] oids, GSSCredential credential) 
    throws GSSException
    {
        MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0,
            decodeString(""));
    }

    /**
     * Every message key and text in this class passes through here; each character is XORed with
     * one of five values chosen by its index modulo 5, so the length is unchanged and a second
     * pass restores the input.
     */
    private static String decodeString(String in) {
        char[] charArray = in.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            charArray[i] ^=
                    ((i % 5) == 0) ? 'Q' :
                    ((i % 5) == 1) ? 'i' :
                    ((i % 5) == 2) ? '/' :
                    ((i % 5) == 3) ? '=' :
                    11;
        }
        return new String(charArray);
    }
}
