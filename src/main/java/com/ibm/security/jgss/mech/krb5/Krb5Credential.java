/*
 * Represents a Kerberos credential for the GSS-API layer. The constructors acquire a Credentials
 * object for the requested usage, record a start time, and set per-usage lifetimes that the
 * lifetime getters measure against the clock. Acquisition takes one of two paths, chosen by
 * GSSManagerImpl.useSubjectCredsOnly(): tickets and keys are found by TicketFinder and KeyFinder
 * run under doPrivileged, or they come straight from the Credentials factory methods. For combined
 * use, the key or service credentials are fetched first, and their client name selects the ticket
 * credentials, which then receive the service keys.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.i18n.MessageBundle;
import com.ibm.security.jgss.i18n.MessageLog;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.io.File;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.Provider;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

class Krb5Credential
  implements GSSCredentialSpi
{
  /**
   * Set by the constructors and cleared by dispose; toString copes with it being null.
   */
  private Credentials credentials = null;
  /**
   * Stays INITIATE_ONLY until the public constructor has set the lifetimes, because it is assigned
   * only after setLifetimes succeeds.
   */
  private int usage = GSSCredential.INITIATE_ONLY;
  /**
   * Duration in seconds counted from startTime, not an absolute time; INDEFINITE_LIFETIME means no
   * limit.
   */
  private long acceptExpiry = 0L;
  /**
   * Same meaning as acceptExpiry, but for initiating; it never exceeds the ticket's remaining life
   * unless the caller asked for less.
   */
  private long initExpiry = 0L;
  /**
   * Seconds since the epoch, taken when the credential was built; both lifetime getters add an
   * expiry to it.
   */
  private long startTime = 0L;
  private GSSNameSpi principalName = null;
  private boolean disposed = false;
  private Debug debug = new Debug(null);

  public Provider getProvider()
  {
    return Krb5MechFactory.getKrb5Provider();
  }

  /**
   * Marks the object disposed so that later lifetime queries are reported as UNAVAILABLE; the
   * usage and expiry fields stay as they were.
   */
  public void dispose()
    throws GSSException
  {
    this.disposed = true;
    this.principalName = null;
    this.credentials = null;
  }

  public GSSNameSpi getName()
    throws GSSException
  {
    return this.principalName;
  }

  /**
   * Gives the seconds left for initiating: startTime plus initExpiry minus now, floored at zero.
   * For example, start 5000 with initExpiry 600, queried at 5100, gives 500.
   */
  public int getInitLifetime()
    throws GSSException
  {
    int lifetime;
    long remaining;
    if (this.disposed) {
      MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
    }

    // A credential that cannot initiate reports zero rather than failing.
    if (!isInitiatorCredential())
    {
      this.debug.out(5, decodeString(""));
      return 0;
    }
    if (this.initExpiry == GSSCredential.INDEFINITE_LIFETIME)
    {
      lifetime = GSSCredential.INDEFINITE_LIFETIME;
    }
    else
    {
      remaining = this.startTime + this.initExpiry - System.currentTimeMillis() / 1000L;
      // Once the credential has expired the result stays at zero instead of going negative.
      if (remaining < 0L)
        remaining = 0L;
      lifetime = (int)remaining;
    }

    return lifetime;
  }

  /**
   * Mirrors getInitLifetime using acceptExpiry; the default accept request stores
   * INDEFINITE_LIFETIME, so this usually returns it unchanged.
   */
  public int getAcceptLifetime()
    throws GSSException
  {
    int lifetime;
    long remaining;
    if (this.disposed) {
      MessageLog.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
    }

    if (!isAcceptorCredential())
    {
      this.debug.out(5, decodeString(""));
      return 0;
    }
    if (this.acceptExpiry == GSSCredential.INDEFINITE_LIFETIME)
    {
      lifetime = GSSCredential.INDEFINITE_LIFETIME;
    }
    else
    {
      remaining = this.startTime + this.acceptExpiry - System.currentTimeMillis() / 1000L;
      if (remaining < 0L)
        remaining = 0L;
      lifetime = (int)remaining;
    }

    return lifetime;
  }

  /**
   * True for INITIATE_ONLY and INITIATE_AND_ACCEPT; it ignores whether the credential has been
   * disposed.
   */
  public boolean isInitiatorCredential()
    throws GSSException
  {
    boolean result;
    if ((this.usage != GSSCredential.INITIATE_ONLY) && (this.usage != GSSCredential.INITIATE_AND_ACCEPT))
      result = false;
    else {
      result = true; }

    return result;
  }

  /**
   * True for ACCEPT_ONLY and INITIATE_AND_ACCEPT.
   */
  public boolean isAcceptorCredential()
    throws GSSException
  {
    boolean result;
    if ((this.usage != GSSCredential.ACCEPT_ONLY) && (this.usage != GSSCredential.INITIATE_AND_ACCEPT))
      result = false;
    else {
      result = true; }

    return result;
  }

  public Oid getMechanism()
  {
    return Krb5MechFactory.getKrb5MechOid();
  }

  /**
   * Acquires credentials, names the principal after their client, fixes startTime, then derives
   * the lifetimes from the credentials' end time. Any non-GSS exception along the way is turned
   * into a FAILURE GSSException.
   */
  public Krb5Credential(GSSNameSpi name, int initLifetime, int acceptLifetime, int usage)
    throws GSSException
  {
    try
    {
      this.credentials = acquireCredentials(name, usage);
      this.principalName = new Krb5Name(this.credentials.getClient());

      this.debug.out(5, decodeString("") + this.principalName);

      this.startTime = (System.currentTimeMillis() / 1000L);

      // Must run after startTime is set and before usage is assigned, because it reads the start
      // time and may reject an unknown or expired usage.
      setLifetimes(usage, initLifetime, acceptLifetime, this.startTime, this.credentials);

      this.usage = usage;

      logExpiries();
    }
    catch (GSSException e) {
      throw e;
    }
    catch (Exception e)
    {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
    }
  }

  /**
   * A null name and zero requests select the default principal, init lifetime equal to the
   * ticket's remaining life, and an indefinite accept lifetime.
   */
  Krb5Credential(int usage)
    throws GSSException
  {
    this(null, 0, 0, usage);
  }

  /**
   * A request of 0 takes the whole remaining lifetime, a positive request is capped by it, and a
   * negative request is reported as FAILURE. For example, lifetime 3600 with request 600 gives
   * 600, and request 7200 gives 3600.
   */
  private void setInitExpiry(long lifetime, long requested)
    throws GSSException
  {
    this.debug.out(5, decodeString("") + requested + decodeString(""));

    if (requested == 0L) {
      this.initExpiry = lifetime;
    }
    else if (requested > 0L)
      this.initExpiry = Math.min(lifetime, requested);
    else {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
    }
  }

  /**
   * Unlike the init case, a positive request is stored uncapped, and 0 means INDEFINITE_LIFETIME
   * rather than the ticket lifetime.
   */
  private void setAcceptExpiry(long lifetime, long requested)
    throws GSSException
  {
    this.debug.out(5, decodeString("") + requested + decodeString(""));

    if (requested == 0L)
      this.acceptExpiry = GSSCredential.INDEFINITE_LIFETIME;
    else if (requested > 0L)
      this.acceptExpiry = requested;
    else {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
    }
  }

  /**
   * Works out how many seconds the credentials remain valid and hands that to the expiry setters
   * that match usage. The now argument is compared with the end time, but the lifetime itself is
   * measured against a fresh clock reading.
   */
  private void setLifetimes(int usage, long initLifetime, long acceptLifetime, long now, Credentials creds)
    throws GSSException
  {
    long lifetime = -1L;

    if (creds == null) {
      MessageLog.throwGSSException(GSSException.NO_CRED, 0, decodeString(""));
    }

    if (creds.getEndTime() != null) {
      // Converted to seconds so that it can be compared with now and with
      // currentTimeMillis()/1000.
      long endTime = creds.getEndTime().getTime() / 1000L;

      if (this.debug.on(5)) {
        this.debug.out(5, decodeString("") + endTime + decodeString("") + new Date(endTime * 1000L));
      }

      if (endTime <= now) {
        MessageLog.throwGSSException(GSSException.CREDENTIALS_EXPIRED, 0, decodeString(""));
      }

      // Start 5000 and end 8600 give a lifetime of 3600, assuming the clock has not moved since
      // now was taken.
      lifetime = endTime - System.currentTimeMillis() / 1000L;
      this.debug.out(5, decodeString("") + lifetime + decodeString(""));
    }
    else
    {
      // No end time on the credentials: assume one day
      lifetime = 86400L;
      this.debug.out(5, decodeString("") + lifetime + decodeString(""));
    }

    // A second guard, because the clock is read again after the end-time check and may have passed
    // the end time in between.
    if (lifetime <= 0L) {
      MessageLog.throwGSSException(GSSException.CREDENTIALS_EXPIRED, 0, decodeString(""));
    }

    if (usage == GSSCredential.INITIATE_ONLY) setInitExpiry(lifetime, initLifetime);
    else if (usage == GSSCredential.ACCEPT_ONLY) setAcceptExpiry(lifetime, acceptLifetime); else {
      if (usage == GSSCredential.INITIATE_AND_ACCEPT) {
        setInitExpiry(lifetime, initLifetime);
        setAcceptExpiry(lifetime, acceptLifetime);
      } else {
        // Any usage value other than the three GSSCredential constants ends up here.
        MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[0]);
      }

    }
  }

  Credentials getCredentials()
  {
    return this.credentials;
  }

  /**
   * Both branches use the same order for combined usage: the acceptor side first, then the
   * initiator side for the acceptor's own client name. This keeps both halves on the same
   * principal even when name is null.
   */
  private Credentials acquireCredentials(GSSNameSpi name, int usage)
    throws GSSException
  {
    Credentials result = null;

    if (GSSManagerImpl.useSubjectCredsOnly())
        switch (usage)
        {
        case GSSCredential.INITIATE_ONLY:
          result = acquireTicketCredentials(name);
          break;
        case GSSCredential.ACCEPT_ONLY:
          result = acquireKeyCredentials(name);
          break;
        case GSSCredential.INITIATE_AND_ACCEPT:
          Credentials keyCredentials = acquireKeyCredentials(name);
          // If the key lookup failed, keyCredentials would be null here; acquireKeyCredentials
          // reports NO_CRED instead of returning null.
          result = acquireTicketCredentials(new Krb5Name(keyCredentials.getClient()));
          try
          {
            // The ticket-based result carries no keys of its own, so the keys found for the same
            // principal are attached so that it can also accept.
            result.setServiceKeys(keyCredentials.getServiceKeys());
          }
          catch (Exception e)
          {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
          }
          break;
        default:
          MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[0]);
        }
      else
        switch (usage) {
        case GSSCredential.INITIATE_ONLY:
          result = acquireNamedCredentials(name);
          break;
        case GSSCredential.ACCEPT_ONLY:
          result = acquireServiceCredentials(name);
          break;
        case GSSCredential.INITIATE_AND_ACCEPT:
          Credentials serviceCredentials = acquireServiceCredentials(name);
          result = acquireNamedCredentials(new Krb5Name(serviceCredentials.getClient()));
          try
          {
            result.setServiceKeys(serviceCredentials.getServiceKeys());
          }
          catch (Exception e)
          {
            MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
          }
          break;
        default:
          MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[0]);
        }

    return result;
  }

  /**
   * With no name, the default credentials are used. With a name, credentials whose client does not
   * match the name text exactly are discarded, and the result is NO_CRED.
   */
  private Credentials acquireNamedCredentials(GSSNameSpi name)
    throws GSSException
  {
    String nameText = null;
    Credentials creds = null;
    try
    {
      if (name == null) {
        this.debug.out(5, decodeString(""));
        creds = Credentials.acquireDefaultCreds();
      }
      else {
        nameText = name.toString();
        this.debug.out(5, decodeString("") + nameText);
        creds = Credentials.acquireCreds(nameText, null);
        // The comparison is exact string equality on principal names, so a differently written
        // form of the same principal is rejected.
        if ((creds != null) && (!creds.getClient().toString().equals(nameText))) {
          this.debug.out(5, decodeString("") + creds.getClient().toString());

          creds = null;
        }
      }
    } catch (Exception e) {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
    }
    if (creds == null) {
      MessageLog.throwGSSException(GSSException.NO_CRED, 0, decodeString(""), new String[] { nameText == null ? decodeString("") : nameText });
    }

    this.debug.out(5, decodeString(""));

    return creds;
  }

  /**
   * Passes the name text, which may be null, to Credentials.getServiceCreds with a null File
   * argument. A null result is reported as FAILURE rather than NO_CRED.
   */
  private Credentials acquireServiceCredentials(GSSNameSpi name)
    throws GSSException
  {
    Credentials creds = null;
    String nameText = null;
    String description = null;
    try
    {
      if (name != null) {
        nameText = name.toString();
      }

      description = nameText == null ? decodeString("") : new StringBuffer().append(decodeString("")).append(nameText).toString();

      this.debug.out(5, decodeString("") + description);

      creds = Credentials.getServiceCreds(nameText, (File)null);
    } catch (Exception e) {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
    }
    if (creds == null) {
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new String[0]);
    }

    this.debug.out(5, decodeString("") + description);

    return creds;
  }

  /**
   * Finds a KerberosTicket through TicketFinder under doPrivileged, using the caller's
   * AccessControlContext, and copies its encoded form, principals, session key, flags and times
   * into a Credentials.
   */
  private Credentials acquireTicketCredentials(GSSNameSpi name)
    throws GSSException
  {
    String nameText = null;
    KerberosTicket ticket = null;
    String serverName = null;
    if (name != null)
    {
      // Only Krb5Name supplies getRealm, so other GSSNameSpi implementations are rejected.
      if ((name instanceof Krb5Name))
      {
        nameText = name.toString();
        String realm = ((Krb5Name)name).getRealm();
        // The server name is built from the client's realm, which appears twice; it is null when
        // no name is given.
        serverName = new StringBuffer().append(decodeString("")).append(realm).append("").append(realm).toString();
      }
      else
      {
        MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
      }
    }

    this.debug.out(5, decodeString("") + (name == null ? decodeString("") : nameText));

    try {
      AccessControlContext context = AccessController.getContext();

      ticket = (KerberosTicket)AccessController.doPrivileged(new TicketFinder(this, context, nameText, serverName));
    }
    catch (PrivilegedActionException e)
    {
      // The cast assumes the privileged action only throws GSSException; any other checked
      // exception would cause a ClassCastException here.
      throw ((GSSException)e.getException());
    }
    Credentials creds = null;
    if (ticket != null) {
      try
      {
        creds = new Credentials(ticket.getEncoded(), ticket.getClient().getName(), ticket.getServer().getName(), ticket.getSessionKey().getEncoded(), ticket.getSessionKeyType(), ticket.getFlags(), ticket.getAuthTime(), ticket.getStartTime(), ticket.getEndTime(), ticket.getRenewTill(), ticket.getClientAddresses());
      }
      catch (KrbException e) {
        // Conversion failures of any kind become NO_CRED, the same outcome as finding no ticket.
        MessageLog.throwGSSException(GSSException.NO_CRED, 0, decodeString(""), new String[0]);
      }
      catch (Exception e) {
        MessageLog.throwGSSException(GSSException.NO_CRED, 0, decodeString(""), new String[0]);
      }
    }

    if (creds == null) {
      MessageLog.throwGSSException(GSSException.NO_CRED, 0, decodeString(""), new String[] { nameText == null ? decodeString("") : nameText.toString() });
    }

    this.debug.out(5, decodeString(""));

    return creds;
  }

  /**
   * Gets the principal's KerberosKeys through KeyFinder under doPrivileged, converts each one into
   * an EncryptionKey with the same type and version, and builds service Credentials named after
   * the first key's principal.
   */
  private Credentials acquireKeyCredentials(GSSNameSpi name)
    throws GSSException
  {
    Credentials creds = null;
    String nameText = null;
    KerberosKey[] kerberosKeys = null;
    EncryptionKey[] encryptionKeys = null;
    if (name != null) {
      nameText = name.toString();
    }

    this.debug.out(5, new StringBuffer().append(decodeString("")).append(nameText == null ? decodeString("") : new StringBuffer().append(decodeString("")).append(nameText).toString()).toString());

    try {
      AccessControlContext context = AccessController.getContext();

      kerberosKeys = (KerberosKey[])AccessController.doPrivileged(new KeyFinder(this, context, nameText));
    } catch (PrivilegedActionException e) {
      throw ((GSSException)e.getException());
    }

    if (kerberosKeys != null) {
      encryptionKeys = new EncryptionKey[kerberosKeys.length];
      for (int i = 0; i < kerberosKeys.length; i++) {
        encryptionKeys[i] = new EncryptionKey(kerberosKeys[i].getEncoded(), kerberosKeys[i].getKeyType(), new Integer(kerberosKeys[i].getVersionNumber()));
      }

      try {
        // Assumes every key belongs to one principal, so the name is taken from index 0 only.
        creds = new Credentials(kerberosKeys[0].getPrincipal().getName(), encryptionKeys);
      }
      catch (KrbException e)
      {
        MessageLog.throwGSSException(GSSException.NO_CRED, 0, decodeString(""), new String[0]);
      }
    }

    if (creds == null) {
      MessageLog.throwGSSException(GSSException.NO_CRED, 0, decodeString(""), new String[0]);
    }

    this.debug.out(5, decodeString(""));

    return creds;
  }

  /**
   * Wraps existing credentials as an initiator-only credential whose init lifetime is their
   * remaining life. setLifetimes runs before the fields are assigned, so null or expired
   * credentials are rejected without being stored.
   */
  Krb5Credential(Credentials creds)
    throws GSSException
  {
    this.usage = GSSCredential.INITIATE_ONLY;
    this.startTime = (System.currentTimeMillis() / 1000L);
    setLifetimes(this.usage, 0L, 0L, this.startTime, creds);
    this.credentials = creds;
    this.principalName = new Krb5Name(this.credentials.getClient());
    logExpiries();
  }

  /**
   * Builds a localized summary from MessageBundle messages, using a fallback text for any missing
   * part. Any exception, including UNAVAILABLE from a disposed credential's lifetime getters, is
   * logged and replaced by a fixed message.
   */
  public String toString()
  {
    String result;
    try
    {
      MessageBundle bundle = MessageBundle.getInstance();
      String fallbackText = bundle.getString(decodeString(""));

      String mechanism = getMechanism().toString();

      String nameText = this.principalName == null ? fallbackText : this.principalName.toString();

      String usageText = describeUsage(this.usage);

      SimpleDateFormat format = new SimpleDateFormat();

      String startText = null;
      // A startTime of 0 means no start was recorded, so the fallback text is shown instead of the
      // epoch.
      if (this.startTime > 0L)
        startText = format.format(new Date(this.startTime * 1000L));
      else {
        startText = fallbackText;
      }

      String indefiniteText = bundle.getString(decodeString(""));

      int lifetime = -1;
      String initText = null;

      if (isInitiatorCredential())
      {
        // Indefinite, positive and zero lifetimes each map to a different message; zero covers an
        // expired credential.
        if ((lifetime = getInitLifetime()) == GSSCredential.INDEFINITE_LIFETIME) {
          initText = indefiniteText;
        }
        else if (lifetime > 0) {
          initText = bundle.getFormattedString(decodeString(""), new Integer[] { new Integer(lifetime) });
        }
        else
        {
          initText = bundle.getString(decodeString(""));
        }
      }
      if (initText == null) initText = fallbackText;

      String acceptText = null;

      if (isAcceptorCredential())
      {
        if ((lifetime = getAcceptLifetime()) == GSSCredential.INDEFINITE_LIFETIME) {
          acceptText = indefiniteText;
        }
        else if (lifetime > 0) {
          acceptText = bundle.getFormattedString(decodeString(""), new Integer[] { new Integer(lifetime) });
        }
        else
        {
          acceptText = bundle.getString(decodeString(""));
        }
      }
      if (acceptText == null) acceptText = fallbackText;

      String clientText = null;
      String serverText = null;
      if (this.credentials != null) {
        PrincipalName principal = this.credentials.getClient();
        clientText = principal != null ? principal.toString() : null;
        principal = this.credentials.getServer();
        serverText = principal != null ? principal.toString() : null;
      }
      if (clientText == null) clientText = fallbackText;
      if (serverText == null) serverText = fallbackText;

      result = bundle.getFormattedString(decodeString(""), new String[] { mechanism, nameText, usageText, startText, initText, acceptText, clientText, serverText });
    }
    catch (Exception e) {
      this.debug.out(5, decodeString("") + e.toString());
      result = decodeString("");
    }
    return result;
  }

  /**
   * Maps each of the three usage constants to its own message key; any other value is reported as
   * FAILURE before the lookup.
   */
  private static String describeUsage(int usage) throws GSSException
  {
    String key = decodeString("");
    switch (usage)
    {
    case GSSCredential.INITIATE_ONLY:
      key = decodeString("");

      break;
    case GSSCredential.ACCEPT_ONLY:
      key = decodeString("");

      break;
    case GSSCredential.INITIATE_AND_ACCEPT:
      key = decodeString("");

      break;
    default:
      MessageLog.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Integer[0]);
    }

    return MessageBundle.getInstance().getString(key);
  }

  /**
   * Returns early when level-5 debugging is off, which avoids building the strings and Date
   * objects.
   */
  private void logExpiries()
  {
    if (!debug.on(5)) {
      return;
    }

    debug.out(5, new StringBuffer().append(decodeString("")).append(this.startTime).append(decodeString("")).append(new Date(this.startTime * 1000L).toString()).toString());

    if (this.usage == GSSCredential.INITIATE_ONLY)
      debug.out(5, new StringBuffer().append(decodeString("")).append(formatLifetime(this.initExpiry)).toString());
    else if (this.usage == GSSCredential.ACCEPT_ONLY)
      debug.out(5, new StringBuffer().append(decodeString("")).append(formatLifetime(this.acceptExpiry)).toString());
    else if (this.usage == GSSCredential.INITIATE_AND_ACCEPT) {
      debug.out(5, new StringBuffer().append(decodeString("")).append(formatLifetime(this.initExpiry)).toString());

      debug.out(5, new StringBuffer().append(decodeString("")).append(formatLifetime(this.acceptExpiry)).toString());
    }
  }

  /**
   * Shows INDEFINITE_LIFETIME as its own word instead of the raw number, and shows other values
   * followed by a unit suffix.
   */
  private String formatLifetime(long lifetime) {
    String text = null;
    if (lifetime == GSSCredential.INDEFINITE_LIFETIME)
      text = decodeString("");
    else
      text = new StringBuffer().append(String.valueOf(lifetime)).append(decodeString("")).toString();
    return text;
  }

  /**
   * Lets other code in the package write to this credential's Debug instance.
   */
  static Debug getDebug(Krb5Credential credential) {
    return credential.debug;
  }

  // Decodes a masked string constant by XOR with a repeating five-value key.
  private static String decodeString(String s) {
    // XOR with the same key sequence is its own inverse, and the output has exactly as many chars
    // as the input.
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 9;
        break;
      case 1:
        key = 67;
        break;
      case 2:
        key = 27;
        break;
      case 3:
        key = 105;
        break;
      default:
        key = 12;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
