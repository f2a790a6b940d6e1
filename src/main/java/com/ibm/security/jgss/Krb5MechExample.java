/*
 * Runs both sides of a Kerberos v5 exchange in one process and passes tokens directly between the
 * two contexts. The order matters: names come before credentials, credentials before contexts, and
 * context requests before the first token. Both contexts share one MessageProp for the protection
 * calls. The first exception skips every later step, including disposal.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.mech.krb5.Krb5MechProvider;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.io.ByteArrayInputStream;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Does the GSS framework's part for the Kerberos v5 mechanism: finds its
 * factory through the provider, makes the names, an initiator credential (the
 * default ccache) and an acceptor credential (the keytab), both contexts, runs
 * the token exchange, then wrap/unwrap and getMIC/verifyMIC of the message
 * given as the first argument. Prints each step, or the exception that stops it.
 */
public final class Krb5MechExample {

    public static void main(String[] args) {
        // getBytes uses the platform default charset, and the unwrap step decodes with the same
        // one, so a text argument prints back as given.
        byte[] msg = (args.length > 0 ? args[0] : "hello").getBytes();
        try {
            Oid krb5 = new Oid("1.2.840.113554.1.2.2");
            // The printed OID is the first one that ProviderMechanism reports for the provider.
            ProviderMechanism mech = new ProviderMechanism(new Krb5MechProvider(), krb5);
            MechanismFactory factory = mech.getMechanismFactory(krb5);
            step("mechanism", mech.getMechanismOids()[0] + " -> " + factory.getClass().getName());

            GSSNameSpi client = factory.getNameElement("alice@EXAMPLE.COM", GSSName.NT_USER_NAME);
            step("initiator name", client);
            // The service is named with the user name type, so it is given as a full principal
            // with its realm.
            GSSNameSpi service = factory.getNameElement("host/server.example.com@EXAMPLE.COM",
                    GSSName.NT_USER_NAME);
            step("acceptor name", service);

            // Both lifetimes are 0 in each call; only the usage differs, INITIATE_ONLY for the
            // client and ACCEPT_ONLY for the service.
            GSSCredentialSpi initCred = factory.getCredentialElement(client, 0, 0, GSSCredential.INITIATE_ONLY);
            step("initiator credential", "acquired [" + initCred + "]");
            GSSCredentialSpi acceptCred = factory.getCredentialElement(service, 0, 0, GSSCredential.ACCEPT_ONLY);
            step("acceptor credential", "acquired [" + acceptCred + "]");

            GSSContextSpi initiator = factory.getMechanismContext(service, initCred, 0);
            GSSContextSpi acceptor = factory.getMechanismContext(acceptCred);
            // The requests are made after both contexts exist and before the loop, because they
            // must be set before the first initSecContext call.
            initiator.requestMutualAuth(true);
            initiator.requestConf(true);
            initiator.requestInteg(true);
            step("contexts", "mutual, conf, integ requested");

            // The first initSecContext call gets an empty input token; each later call gets the
            // acceptor's reply.
            byte[] token = new byte[0];
            // If the acceptor returns null, this test ends the loop even when the initiator is not
            // yet established, and the established line then shows false.
            while (!initiator.isEstablished() && token != null) {
                token = initiator.initSecContext(new ByteArrayInputStream(token), token.length);
                step("initSecContext", token == null ? "no token" : token.length + " bytes");
                if (token != null) {
                    token = acceptor.acceptSecContext(new ByteArrayInputStream(token), token.length);
                    step("acceptSecContext", token == null ? "no token" : token.length + " bytes");
                }
            }
            step("established", initiator.isEstablished() + " / " + acceptor.isEstablished());

            // QOP 0 with privacy on. The same MessageProp goes to wrap, unwrap, getMIC and
            // verifyMIC, so any state one call writes into it carries over to the next.
            MessageProp prop = new MessageProp(0, true);
            byte[] wrapped = initiator.wrap(msg, 0, msg.length, prop);
            step("wrap", wrapped.length + " bytes");
            byte[] unwrapped = acceptor.unwrap(wrapped, 0, wrapped.length, prop);
            step("unwrap", new String(unwrapped));

            byte[] mic = initiator.getMIC(msg, 0, msg.length, prop);
            step("getMIC", mic.length + " bytes");
            // verifyMIC returns nothing, so the ok line is printed only when it returned without
            // throwing.
            acceptor.verifyMIC(mic, 0, mic.length, msg, 0, msg.length, prop);
            step("verifyMIC", "ok");

            // Reached only when every step succeeded; an exception jumps straight to the catch
            // without disposing.
            initiator.dispose();
            acceptor.dispose();
        } catch (Exception e) {
            // Prints the cause as well, because the mechanism's GSSExceptions built with initCause
            // keep the underlying error there.
            System.out.println("stopped: " + e + (e.getCause() != null ? " (cause: " + e.getCause() + ")" : ""));
        }
    }

    private static void step(String name, Object result) {
        System.out.println(name + ": " + result);
    }
}
