/*
 * Reads a krb5.conf-style file into nested insertion-ordered maps and answers lookups against
 * them. getInstance picks the file name and caches one Config for it, the constructor reads the
 * file through parse, and getDefault with its recursive find serves the other getters. The only
 * mutable state is the cached instance, guarded by the synchronized getInstance, and the
 * defaultRealm override.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The krb5.conf settings: [sections] of "name = value" lines with "name = { ... }"
 * sub-sections. The file is named by the system property java.security.krb5.conf,
 * else the environment variable KRB5_CONFIG, else /etc/krb5.conf.
 */
public class Config {

    private static Config instance;

    private static final Map<String, Integer> TYPES = new HashMap<String, Integer>();
    static {
        // Name and number pairs, read two at a time below; aliases share a number, such as
        // aes128-cts and aes128-cts-hmac-sha1-96, and encryption and checksum names share one map,
        // so every name must be unique across both lists.
        String[] names = { "des-cbc-crc", "1", "des-cbc-md4", "2", "des-cbc-md5", "3",
            "des3-cbc-sha1", "16", "des3-hmac-sha1", "16", "des3-cbc-sha1-kd", "16",
            "aes128-cts-hmac-sha1-96", "17", "aes128-cts", "17", "aes256-cts-hmac-sha1-96", "18",
            "aes256-cts", "18", "arcfour-hmac", "23", "arcfour-hmac-md5", "23", "rc4-hmac", "23",
            "arcfour-hmac-exp", "24", "arcfour-hmac-md5-exp", "24", "rc4-hmac-exp", "24",
            // checksum types (RFC 3961 and RFC 4757)
            "crc32", "1", "rsa-md4", "2", "rsa-md4-des", "3", "des-mac", "4", "des-mac-k", "5",
            "rsa-md5", "7", "rsa-md5-des", "8", "hmac-sha1-des3-kd", "12", "hmac-md5-rc4", "-138",
            "hmac-md5-arcfour", "-138" };
        for (int i = 0; i < names.length; i += 2)
            TYPES.put(names[i], Integer.valueOf(names[i + 1]));
    }

    private final String fileName;
    private final Map<String, Object> sections;
    private String defaultRealm;

    private Config(String fileName) throws KrbException {
        this.fileName = fileName;
        try (BufferedReader in = Files.newBufferedReader(Paths.get(fileName))) {
            sections = parse(in);
        } catch (IOException e) {
            // A missing or unreadable file becomes a KrbException with code 60 that carries the
            // I/O error as its cause.
            throw (KrbException) new KrbException(60, "Cannot read {0}: {1}",
                new Object[] { fileName, e.toString() }).initCause(e);
        }
    }

    /** The configuration of the current krb5.conf; read again when another file is named. */
    public static synchronized Config getInstance() throws KrbException {
        String name = System.getProperty("java.security.krb5.conf");
        if (name == null)
            name = System.getenv("KRB5_CONFIG");
        if (name == null)
            name = "/etc/krb5.conf";
        // The file name is worked out on every call, so a changed property or environment takes
        // effect on the next call; the new instance starts without any resetDefaultRealm override.
        if (instance == null || !instance.fileName.equals(name))
            instance = new Config(name);
        return instance;
    }

    /**
     * current is the map receiving entries and outer the stack of enclosing maps for open braces.
     * Example: "[realms]", "R = {", "kdc = a", "kdc = b", "}" gives {realms={R={kdc="a b"}}}.
     */
    private Map<String, Object> parse(BufferedReader in) throws IOException, KrbException {
        Map<String, Object> top = new LinkedHashMap<String, Object>();
        Deque<Map<String, Object>> outer = new ArrayDeque<Map<String, Object>>();
        Map<String, Object> current = null;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#") || line.startsWith(";"))
                continue;
            int eq = line.indexOf('=');
            // A new [section] resets nesting, so an unclosed brace never spills into the next
            // section; a repeated header reopens the same map.
            if (line.startsWith("[") && line.indexOf(']') > 0) {
                current = subSection(top, line.substring(1, line.indexOf(']')).trim());
                outer.clear();
            } else if (line.startsWith("}") && !outer.isEmpty()) {
                current = outer.pop();
            } else if (eq > 0 && current != null) {
                String name = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if (value.equals("{")) {
                    outer.push(current);
                    current = subSection(current, name);
                } else {
                    // An existing sub-section under the same name is replaced by a plain value,
                    // since only a String old value is appended to.
                    Object old = current.get(name);
                    // a repeated name lists its values separated by blanks
                    current.put(name, old instanceof String ? old + " " + value : value);
                }
            } else {
                throw new KrbException(60, "Syntax error in {0}: {1}", new Object[] { fileName, line });
            }
        }
        return top;
    }

    private static Map<String, Object> subSection(Map<String, Object> map, String name) {
        Object sub = map.get(name);
        if (!(sub instanceof Map)) {
            sub = new LinkedHashMap<String, Object>();
            map.put(name, sub);
        }
        return (Map<String, Object>) sub;
    }

    /** The value of name in the section or sub-section (at any depth) called section; null if none. */
    public String getDefault(String name, String section) {
        Object value = find(sections, name, section);
        return value instanceof String ? (String) value : null;
    }

    /**
     * Walks map-valued entries depth-first in file order; a sub-map whose key equals section
     * answers with its own name entry, otherwise its children are searched, and the first non-null
     * hit wins even if it is a sub-map, which getDefault then reports as null.
     */
    private static Object find(Map<String, Object> map, String name, String section) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (!(e.getValue() instanceof Map))
                continue;
            Map<String, Object> sub = (Map<String, Object>) e.getValue();
            Object value = e.getKey().equals(section) ? sub.get(name) : null;
            if (value == null)
                value = find(sub, name, section);
            if (value != null)
                return value;
        }
        return null;
    }

    public String getDefaultRealm() {
        // The override from resetDefaultRealm wins; setting it to null returns to the libdefaults
        // value.
        return defaultRealm != null ? defaultRealm : getDefault("default_realm", "libdefaults");
    }

    public void resetDefaultRealm(String defaultRealm) {
        this.defaultRealm = defaultRealm;
    }

    /** The kdc entry of the realm. */
    public String getMasterKDC(String realm) {
        return getDefault("kdc", realm);
    }

    /** The value as an int; -1 when missing or not a number. */
    public int getDefaultIntValue(String name, String section) {
        try {
            // A missing entry hands null to parseInt, which also throws NumberFormatException, so
            // both cases give -1.
            return Integer.parseInt(getDefault(name, section));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The number of an encryption or checksum type name; -1 when unknown. */
    public int getType(String typeName) {
        // The name is lowercased first, so "AES256-CTS" gives 18 like "aes256-cts".
        Integer type = typeName == null ? null : TYPES.get(typeName.toLowerCase());
        return type == null ? -1 : type.intValue();
    }
}
