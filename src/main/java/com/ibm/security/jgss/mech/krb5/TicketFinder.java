/*
 * Looks up one Kerberos ticket among the private credentials of the Subject bound to an access
 * control context, running as a PrivilegedExceptionAction. run returns the first KerberosTicket
 * whose client and server names both equal the stored ones. When no client name was stored, it
 * returns the first ticket found. It returns null if nothing fits. The owning credential only
 * supplies debug output.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSException;

import com.ibm.security.jgss.i18n.MessageLog;

class TicketFinder
  implements PrivilegedExceptionAction
{
  private AccessControlContext context;
  private String clientName;
  private String serverName;
  private final Krb5Credential owner;

  public TicketFinder(Krb5Credential credential, AccessControlContext accessContext, String client, String server)
  {
    this.owner = credential;
    this.context = accessContext;
    this.clientName = client;
    this.serverName = server;
  }

  public Object run()
    throws GSSException
  {
    // The requested names are logged before the Subject is read, so a null name appears in the
    // trace as text.
    Krb5Credential.getDebug(this.owner).out(5, decodeString("") + this.clientName + decodeString("") + this.serverName);
    Subject subject = Subject.getSubject(this.context);
    if (subject == null)
      MessageLog.throwGSSException(GSSException.NO_CRED, 0, decodeString(""));
    Iterator iterator = subject.getPrivateCredentials().iterator();
    while (iterator.hasNext())
    {
      Object credential = iterator.next();
      if (!(credential instanceof KerberosTicket))
        continue;
      KerberosTicket ticket = (KerberosTicket)credential;
      String server = ticket.getServer().getName();
      String client = ticket.getClient().getName();
      // Without a client name the first ticket found is taken
      if (this.clientName == null)
      {
        Krb5Credential.getDebug(this.owner).out(5, decodeString("") + client + decodeString("") + server);
        // The server name is not checked on this path, so a ticket for any server can be returned.
        return ticket;
      }
      // Both names must match exactly. With a client name but a null server name, equals never
      // succeeds, and run ends with null.
      if (server.equals(this.serverName) && client.equals(this.clientName))
      {
        Krb5Credential.getDebug(this.owner).out(5, decodeString("") + client + decodeString("") + server);
        return ticket;
      }
    }

    // Running out of tickets is not an error here: the caller receives null, not an exception.
    return null;
  }

  // XORs each character with a repeating five-value key
  private static String decodeString(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int length = chars.length;
    int k = 0;
    while (k < length) {
      switch (k % 5) {
      case 0:
        chars[k] = (char)(chars[k] ^ '\t');
        break;
      case 1:
        chars[k] = (char)(chars[k] ^ 0x19);
        break;
      case 2:
        chars[k] = (char)(chars[k] ^ '[');
        break;
      case 3:
        chars[k] = (char)(chars[k] ^ '>');
        break;
      default:
        chars[k] = (char)(chars[k] ^ '!');
      }
      k++;
    }
    return new String(chars);
  }
}
