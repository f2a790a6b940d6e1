package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.MessageLog;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class Krb5Name implements GSSNameSpi {

  private PrincipalName principalName = null;

  private byte[] prefix = {0x04, 0x01};

  private Debug debug = new Debug();

  private static Oid krb5Oid = null;

  private static final Oid[] nameTypes;

  static {
    // Load the additional name type oid.
    try {
      krb5Oid = new Oid(decodeString(""));
    } catch (Exception e) {
      Debug debug = new Debug();
      debug.out(5, decodeString("") + e);
    }

    // This defines the set of name types supported.
    nameTypes = new Oid[] { GSSName.NT_HOSTBASED_SERVICE,
        GSSName.NT_USER_NAME,
        GSSName.NT_EXPORT_NAME,
        GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743, krb5Oid };
  }

  /**
   * Returns the relevant mechanism provider associated for this object.
   */
  public Provider getProvider() {
    return Krb5MechFactory.getKrb5Provider();
  }

  /**
   * Tests to see if this name is the same as another.
   * 
   * @param name
   * @returns true if they both refer to the same entity, false otherwise.
   */
  public boolean equals(GSSNameSpi name) throws GSSException {

    if (name == null)
      return false;

    if (!(name instanceof Krb5Name))
      return false;

    if (isAnonymousName() || name.isAnonymousName())
      return false;

    Krb5Name krbName = (Krb5Name) name;

    if (principalName == null || krbName.principalName == null)
      return false;

    return principalName.equals(krbName.principalName);
  }

  /**
   * Returns a flat name representation for this object.
   * 
   * @returns the name as a byte array.
   * @exception GSSException
   */
  public byte[] export() throws GSSException {

    if (principalName == null)
      return new byte[0];

    try {
      String pname = principalName.toString();
      byte[] bytes = null;
      try {
        bytes = pname.getBytes(decodeString(""));
      } catch (Exception e) {
        bytes = pname.getBytes();
      }
      int krb5NameLength = bytes.length;

      /* 4 bytes for length + length of the actual krb5 name */
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // Write the length in network byte order
      bos.write((krb5NameLength >>> 24) & 0xff);
      bos.write((krb5NameLength >>> 16) & 0xff);
      bos.write((krb5NameLength >>> 8) & 0xff);
      bos.write((krb5NameLength >>> 0) & 0xff);

      bos.write(bytes, 0, krb5NameLength);

      return bos.toByteArray();

    } catch (Exception e) {
      MessageLog.throwGSSException(GSSException.BAD_NAME, 0, decodeString(""), new String[] {});
      return null;
    }
  }

  /**
   * Gets the mechanism for which this object is generated.
   */
  public Oid getMechanism() {
    return Krb5MechFactory.getKrb5MechOid();
  }

  /**
   * Returns the name as a string.
   * 
   * @return the name as a string, null if the underlying name cannot be
   *         represented as a string.
   */
  public String toString() {

    if (principalName == null)
      return null;

    return principalName.toString();
  }

  /**
   * Returns whether this name object is an anonymous entity.
   * 
   * @return true if this is an anonymous entity, false otherwise.
   */
  public boolean isAnonymousName() {
    return false; /* This library does not support anonymous names. */
  }

  /**
   * Returns the name types that are supported.
   */
  static Oid[] getNameTypes() {
    return nameTypes;
  }

  /**
   * Reads an exported name
   */
  private PrincipalName readExportedName(byte[] name)
      throws GSSException {

    /* The format is namelength + name */
    int offset = 0;

    int length = name.length;

    if (length < offset + 4) {
      MessageLog.throwGSSException(GSSException.BAD_NAME, 0,
          decodeString(""),
          new Integer[] {});
    }

    int nameLength = (((name[offset] & 0xff) << 24)
        + ((name[offset + 1] & 0xff) << 16)
        + ((name[offset + 2] & 0xff) << 8)
        + ((name[offset + 3] & 0xff) << 0));
    offset += 4;

    if (nameLength < 0 || length - offset < nameLength) {
      MessageLog.throwGSSException(GSSException.BAD_NAME, 0,
          decodeString(""),
          new Integer[] {});
    }

    byte[] nameBytes = new byte[nameLength];
    System.arraycopy(name, offset, nameBytes, 0, nameLength);

    String pname = null;
    try {
      pname = new String(nameBytes, decodeString(""));
    } catch (Exception e) {
      pname = new String(nameBytes);
    }

    debug.out(5, decodeString("") + pname);

    try {
      return (new PrincipalName(pname));

    } catch (KrbException e) {
      MessageLog.throwGSSException(GSSException.BAD_NAME, e.returnCode(),
          decodeString(""), new String[] {});

    } catch (Exception e) {
      MessageLog.throwGSSException(GSSException.BAD_NAME, 0,
          decodeString(""), new String[] {});
    }

    return null;
  }

  private void init(String name, Oid nameType)
      throws GSSException {

    if (name == null)
      MessageLog.throwGSSException(GSSException.BAD_NAME, 0,
          decodeString(""));

    if (nameType == null) {
      nameType = GSSName.NT_USER_NAME;
      parseName(name, nameType);
      return;

    } else {
      // containedIn checks whether the oid is one of the supported name types
      if (nameType.containedIn(getNameTypes())) {

        parseName(name, nameType);
        return;
      } else {
        MessageLog.throwGSSException(GSSException.BAD_NAMETYPE, 0,
            decodeString(""), new String[] {});
        parseName(name, nameType);
      }
    }
  }

  /**
   * Constructs a Krb5Name.
   * 
   * @param name
   *          The name's string representation.
   * @param nameType
   *          The standard OID specifying the type of the name contained
   *          in the string representation.
   * @see #getNameTypes()
   * @exception GSSException
   */
  Krb5Name(String name, Oid nameType) throws GSSException {
    init(name, nameType);
  }

  /**
   * Constructs a Krb5Name.
   * 
   * @param nameValue
   *          The name's byte representation.
   * @param nameType
   *          The standard OID specifying the type of the name contained
   *          in the byte representation.
   * @see #getNameTypes()
   * @exception GSSException
   */
  Krb5Name(byte[] nameValue, Oid nameType)
      throws GSSException {

    if (nameValue == null)
      MessageLog.throwGSSException(GSSException.BAD_NAME, 0,
          decodeString(""));

    if (nameType != null) {
      if (nameType.equals(GSSName.NT_EXPORT_NAME)) {
        principalName = readExportedName(nameValue);
        return;
      }
    }

    String namestr = null;
    try {
      namestr = new String(nameValue, decodeString(""));
    } catch (java.io.UnsupportedEncodingException e) {
      namestr = new String(nameValue);
    }

    init(namestr, nameType);
  }

  /**
   * Constructs a Krb5Name.
   * 
   * @param princName
   *          The PrincipalName.
   * @exception GSSException
   */
  Krb5Name(PrincipalName princName) throws GSSException {
    if (princName == null)
      MessageLog.throwGSSException(GSSException.BAD_NAME, 0,
          decodeString(""));

    principalName = princName;
  }

  private void parseName(String name, Oid nameType)
      throws GSSException {

    int type = -1;

    if (nameType.equals(GSSName.NT_HOSTBASED_SERVICE)
        || nameType.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {

      name = canonicalizeHost(name);
      debug.out(5, decodeString("") + name);

      /*
       * The Krb5 representation is: primary/instance@realm. Replace '@' with
       * '/'.
       */

      int pos = name.indexOf('@');

      if (pos == -1) {
        MessageLog.throwGSSException(GSSException.BAD_NAME, 0, decodeString(""),
            new String[] {});
      }

      name = name.replace('@', '/');
      String domain = name.substring(pos + 1);

      debug.out(5, decodeString("") + domain);

      Config config = null;
      try {
        config = Config.getInstance();
      } catch (KrbException e) {
        MessageLog.throwGSSException(GSSException.FAILURE, 0,
            decodeString(""), new String[] {});
      }

      /*
       * The realm is taken from a system property, then from the
       * configuration entry for the domain, then from the entry for the
       * domain suffix, and finally from the upper-cased domain suffix or a
       * configured default.
       */

      String realm = (String) AccessController
          .doPrivileged(new SystemPropertyAction(this));
      if (realm == null)
        realm = config.getDefault(domain, decodeString(""));

      if (realm == null) {
        String suffix = null;
        int index = -1;

        debug.out(5, decodeString(""));
        if ((index = domain.indexOf('.')) != -1)
          suffix = domain.substring(index);

        if (suffix != null) {
          debug.out(5, decodeString("") + suffix);
          realm = config.getDefault(suffix, decodeString(""));

          if (realm == null) {
            debug.out(5, decodeString(""));
            realm = suffix.substring(1).toUpperCase();
          }

        } else {
          debug.out(5, decodeString(""));
          realm = config.getDefault(decodeString(""), decodeString(""));
        }
      }

      if (realm == null) {
        MessageLog.throwGSSException(GSSException.BAD_NAME, 0,
            decodeString(""), new String[] {});
      }

      debug.out(5, decodeString("") + realm);
      name += "" + realm;

      type = oidToNameType(nameType);

    } else if (nameType.equals(GSSName.NT_USER_NAME)) {
      Config config = null;
      try {
        config = Config.getInstance();
      } catch (Exception e) {
        MessageLog.throwGSSException(GSSException.FAILURE, 0,
            decodeString(""), new String[] {});
      }
      int pos = name.indexOf('@');
      if (pos == -1) {
        name += "" + config.getDefault(decodeString(""), decodeString(""));
      }
      type = oidToNameType(nameType);
    } else {
      type = oidToNameType(nameType);
    }

    try {
      principalName = new PrincipalName(name, type);

    } catch (KrbException e) {
      MessageLog.throwGSSException(GSSException.BAD_NAME, e.returnCode(),
          decodeString(""), new String[] {});

    } catch (Exception e) {
      MessageLog.throwGSSException(GSSException.BAD_NAME, 0,
          decodeString(""), new String[] {});
    }

    debug.out(5, decodeString("") + principalName.toString());
  }

  public Oid getStringNameType() {
    if (principalName == null)
      return null;

    try {
      int type = principalName.getNameType();
      debug.out(5, decodeString("") + type);

      return nameTypeToOid(type);

    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private static Oid nameTypeToOid(int type)
      throws GSSException {
    switch (type) {
      case PrincipalName.KRB5_NT_PRINCIPAL:
      case PrincipalName.KRB5_NT_UNKNOWN:
        return GSSName.NT_USER_NAME;
      case PrincipalName.KRB5_NT_SRV_HST:
        return GSSName.NT_HOSTBASED_SERVICE;
      default:
        MessageLog.throwGSSException(GSSException.BAD_NAMETYPE, 0,
            decodeString(""), new Integer[] {});
        return null;
    }
  }

  private static int oidToNameType(Oid oid)
      throws GSSException {

    if (oid.equals(GSSName.NT_USER_NAME)
        || oid.equals(krb5Oid))
      return PrincipalName.KRB5_NT_PRINCIPAL;

    else if (oid.equals(GSSName.NT_HOSTBASED_SERVICE)
        || oid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743))
      return PrincipalName.KRB5_NT_SRV_HST;

    else
      return 0; /* unknown type */
  }

  /**
   * Returns a canonicalized host name
   **/
  private String canonicalizeHost(String name)
      throws GSSException {
    try {

      String sep = (new Character('@')).toString();
      int pos = name.indexOf('@');
      String host;
      String prefix;

      if (pos == -1) {
        // Without a host part the local host is used
        host = InetAddress.getLocalHost().getHostName();
        prefix = name;
      } else {
        if (name.startsWith(sep) || name.endsWith(sep)) {
          MessageLog.throwGSSException(GSSException.BAD_NAME, 0, decodeString(""), new String[] {});
        }
        if (name.charAt(pos - 1) == 92) {
          MessageLog.throwGSSException(GSSException.BAD_NAME, 0, decodeString(""), new String[] {});
        }
        if (name.indexOf('@', pos + 1) != -1) {
          MessageLog.throwGSSException(GSSException.BAD_NAME, 0, decodeString(""), new String[] {});
        }
        host = name.substring(pos + 1);
        prefix = name.substring(0, pos);
      }
      String cname = null;
      InetAddress address = null;
      try {
        address = InetAddress.getByName(host);
        address = InetAddress.getByName(address.getHostAddress());
        cname = address.getHostName();
        debug.out(5, decodeString("") + cname);
      } catch (Exception e) {
        debug.out(5, decodeString(""));
        cname = null;
      }

      if (cname != null)
        host = cname;
      return prefix + sep + host.toLowerCase();

    } catch (GSSException ex) {
      throw ex;
    } catch (Exception e) {
      MessageLog.throwGSSException(GSSException.FAILURE, 0,
          decodeString(""), new String[] {});
    }
    return null;
  }

  /**
   * Returns the realm of this name.
   */
  String getRealm() {
    String realmName = (principalName != null
        ? principalName.getRealmString()
        : null);

    if (realmName == null)
      realmName = getDefaultRealm();

    return realmName;
  }

  /**
   * Returns the principal name of this object. The principal name consists
   * of entity name and the realm.
   */
  PrincipalName getPrincipalName() {
    return principalName;
  }

  /**
   * Normalizes the input name according to the principal naming syntax.
   * 
   * This should always use the same principal naming syntax that is used by
   * this implementation.
   * 
   * @param serverName
   *          The name that needs to be normalized.
   * @return The normalized name.
   * @exception GSSException
   *              if unable to normalize the input name.
   */
  static String normalizeName(String serverName)
      throws GSSException {

    return toPrincipalName(serverName).toString();
  }

  static PrincipalName toPrincipalName(String serverName)
      throws GSSException {

    if (serverName == null)
      serverName = decodeString("");

    Krb5Name sname = new Krb5Name(serverName,
        GSSName.NT_HOSTBASED_SERVICE);

    return sname.getPrincipalName();
  }

  static String getDefaultRealm() {
    Config config;
    try {
      config = Config.getInstance();
    } catch (KrbException e) {
      return null;
    }
    String defaultRealm = ((String) AccessController
        .doPrivileged(new SystemPropertyAction2()));
    if (defaultRealm == null)
      defaultRealm = config.getDefault(decodeString(""),
          decodeString(""));
    return defaultRealm;
  }

  // Decodes a masked string literal.
  private static String decodeString(String str) {
    char[] chs = str.toCharArray();
    int len = chs.length;
    int i = 0;
    while (i < len) {
      chs[i] = (char) (chs[i]
          ^ (char) ((i % 5 == 0) ? 112
              : ((i % 5 == 1) ? 90
                  : ((i % 5 == 2) ? 89
                      : ((i % 5 == 3) ? 60 : 74)))));
      i++;
    }
    return new String(chs);
  }
}
