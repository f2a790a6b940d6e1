/*
 * Binds a JCA Provider to an optional mechanism Oid and works out which GSS mechanisms it offers
 * and which MechanismFactory serves each one. getMechanismOids asks MechanismLookup once and
 * caches the answer: all of the provider's mechanisms when no Oid was given, or only the given Oid
 * if the provider lists it. getMechanismFactory checks support against that list, then returns a
 * cached factory or calls loadMechanismFactory. That method reads a class name from a provider
 * property, instantiates the class through the provider's class loader and checks the factory's
 * Oid. Failures are reported as GSSException BAD_MECH through MessageLog.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.MechanismFactory;
import com.ibm.security.jgss.i18n.MessageBundle;
import com.ibm.security.jgss.i18n.MessageLog;

import java.security.Provider;
import java.util.ArrayList;
import java.util.Iterator;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

final class ProviderMechanism {

    private Provider provider = null;
    private Oid oid = null;
    /**
     * Cached result of getMechanismOids; it stays null until a lookup succeeds and is not
     * recomputed after that.
     */
    private Oid[] mechanismOids = null;
    /**
     * Factories already loaded by getMechanismFactory, created lazily with capacity equal to the
     * mechanism count; only non-null factories are added.
     */
    private ArrayList factories = null;

    private static Debug debug = new Debug();

    /**
     * A null provider is reported as BAD_MECH, while a null oid is accepted and means every
     * mechanism the provider supports.
     */
    ProviderMechanism(Provider p, Oid oid) throws GSSException {
        if (p == null) {
            MessageLog.throwGSSException(GSSException.BAD_MECH, 0, decodeString(""));
        }

        provider = p;
        this.oid = oid;
    }

    public String toString() {
        MessageBundle msg = MessageBundle.getInstance();

        String providerName = null;
        String oidName = null;

        if (provider != null) {
            providerName = provider.getName();
        }
        if (oid != null) {
            oidName = oid.toString();
        }

        if ((providerName == null) || (oidName == null)) {
            // The same placeholder text stands in for whichever value is missing
            String placeholder = msg.getString(decodeString(""));
            if (providerName == null)
                providerName = placeholder;
            if (oidName == null) {
                oidName = placeholder;
            }
            return msg.getFormattedString(decodeString(""), new String[] { providerName, oidName });
        }

        return msg.getFormattedString(decodeString(""), new String[] { providerName, oidName });
    }

    Oid[] getMechanismOids() throws GSSException {
        // Example: if the provider lists mechanisms A and B, oid null caches {A, B}, oid B caches
        // {B}, and oid C reports BAD_MECH without assigning the cache, so the next call queries
        // the provider again.
        if (mechanismOids == null) {
            Oid[] provOids = MechanismLookup.getSupportedMechs(provider);
            if (provOids == null) {
                MessageLog.throwGSSException(GSSException.BAD_MECH, 0, decodeString(""), new String[] {});
            }
            if (oid == null) {
                mechanismOids = provOids;
            } else if (oid.containedIn(provOids)) {
                mechanismOids = new Oid[] { oid };
            } else {
                MessageLog.throwGSSException(GSSException.BAD_MECH, 0, decodeString(""), new String[] {});
            }
        }
        return mechanismOids;
    }

    Provider getProvider() {
        return provider;
    }

    Oid getOid() {
        return oid;
    }

    /**
     * Triggers the lazy lookup in getMechanismOids, so it can raise the same BAD_MECH errors; a
     * null mech is not handled here.
     */
    boolean supports(Oid mech) throws GSSException {
        return mech.containedIn(getMechanismOids());
    }

    MechanismFactory getMechanismFactory(Oid mech) throws GSSException {
        if (!supports(mech)) {
            debug.out(8, new StringBuffer().append(decodeString("")).append(provider).append(decodeString("")).append(mech).toString());
            return null;
        }
        Oid[] oids = getMechanismOids();
        if (oids == null) {
            debug.out(8, decodeString(""));
            return null;
        }
        if (factories == null) {
            factories = new ArrayList(oids.length);
            debug.out(8, new StringBuffer().append(decodeString("")).append(oids.length).append(decodeString("")).append(provider).toString());
        }

        // Linear search by Oid equality over the factories loaded so far, so a factory found here
        // is reused instead of being instantiated again.
        Iterator iterator = factories.iterator();
        while (iterator.hasNext()) {
            MechanismFactory factory = (MechanismFactory) iterator.next();
            if (factory != null && factory.getMechanismOid().equals(mech)) {
                return factory;
            }
        }

        debug.out(8, decodeString(""));
        // On a cache miss the factory is loaded and remembered; a null result is returned without
        // caching, so a later request tries to load it again.
        MechanismFactory factory = loadMechanismFactory(provider, mech);
        if (factory != null) {
            debug.out(8, decodeString(""));
            factories.add(factory);
            return factory;
        }
        debug.out(8, decodeString(""));
        return factory;
    }

    /**
     * Static and uncached, so every call creates a new instance; the property key comes from
     * getFactoryClassName.
     */
    static MechanismFactory loadMechanismFactory(Provider p, Oid mech) throws GSSException {
        String facClassName = getFactoryClassName(p, mech);
        if (facClassName == null) {
            MessageLog.throwGSSException(GSSException.BAD_MECH, 0, decodeString(""), new String[] {});
        }
        debug.out(8, new StringBuffer().append(decodeString("")).append(p).append(decodeString("")).append(facClassName).toString());
        try {
            Class facClass = null;
            // A null class loader means the provider came from the bootstrap loader, so
            // Class.forName is used, which resolves through this class's own loader.
            ClassLoader loader = p.getClass().getClassLoader();
            if (loader == null) {
                facClass = Class.forName(facClassName);
            } else {
                facClass = loader.loadClass(facClassName);
            }

            // Needs an accessible no-argument constructor, and the new factory must report exactly
            // the requested Oid or BAD_MECH is reported.
            MechanismFactory factory = (MechanismFactory) facClass.newInstance();
            Oid mechOid = factory.getMechanismOid();
            if (!mechOid.equals(mech)) {
                MessageLog.throwGSSException(GSSException.BAD_MECH, 0, decodeString(""), new String[] {});
            }
            debug.out(8, new StringBuffer().append(decodeString("")).append(p).toString());

            return factory;
        } catch (ClassNotFoundException e) {
            MessageLog.throwGSSException(GSSException.BAD_MECH, 0, decodeString(""), new String[] {});
        } catch (SecurityException e) {
            MessageLog.throwGSSException(GSSException.BAD_MECH, 0, decodeString(""), new String[] {});
        } catch (IllegalAccessException e) {
            MessageLog.throwGSSException(GSSException.BAD_MECH, 0, decodeString(""), new String[] {});
        } catch (InstantiationException e) {
            MessageLog.throwGSSException(GSSException.BAD_MECH, 0, decodeString(""), new String[] {});
        } catch (ClassCastException e) {
            MessageLog.throwGSSException(GSSException.BAD_MECH, 0, decodeString(""), new String[] {});
        }
        return null;
    }

    static String getFactoryClassName(Provider p, Oid mech) {
        // The key is a fixed prefix followed by the Oid's string form; the result is null when the
        // provider defines no such property.
        return p.getProperty(new StringBuffer().append(decodeString("")).append(mech).toString());
    }

    // Undoes the XOR masking of embedded string constants, cycling through five mask values
    private static String decodeString(String str) {
        char[] buf = str.toCharArray();
        int len = buf.length;
        int i = 0;
        while (i < len) {
            int mask;
            // Masks repeat by index modulo 5: characters 0 to 4 use 40, 112, 117, 121 and 19, and
            // character 5 starts again at 40.
            switch (i % 5) {
                case 0:
                    mask = 40;
                    break;
                case 1:
                    mask = 112;
                    break;
                case 2:
                    mask = 117;
                    break;
                case 3:
                    mask = 121;
                    break;
                default:
                    mask = 19;
                    break;
            }
            buf[i] = (char) (buf[i] ^ mask);
            i++;
        }
        return new String(buf);
    }
}
