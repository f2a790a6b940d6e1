/*
 * Works out the chain of Kerberos realms to walk from a source realm to a target realm.
 * getRealmPaths tries three strategies in turn and moves on whenever one yields null or an empty
 * array: a match of identical realms, a search of intermediate realms given by the configuration,
 * and a path built from the realm names themselves. Every result starts with the source realm. A
 * static debug flag, read once from a system property, makes the methods print trace lines built
 * with decodeString.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class CapathResolver
{

    public CapathResolver()
    {
    }

    /**
     * Handles the trivial case. A null realm is rejected with KrbException code 400. Equal realms
     * give a one-element array holding a copy of sourceRealm. Any other pair gives null, so the
     * caller tries the next strategy. The outer debug test only decides whether the block is
     * entered and changes no result.
     */
    private static String[] matchRealmList(String sourceRealm, String targetRealm)
        throws KrbException
    {
        {
            if(sourceRealm == null || targetRealm == null)
            {
                throw new KrbException(400);
            }
            if(debug || sourceRealm.equals(targetRealm))
            {
                if(debug)
                {
                    System.out.println(decodeString("") + sourceRealm + decodeString("") + targetRealm + "");
                }
                if(sourceRealm.equals(targetRealm))
                {
                    String path[] = new String[1];
                    path[0] = new String(sourceRealm);
                    if(debug)
                    {
                        System.out.println(decodeString("") + path[0]);
                    }
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * Exceptions from matchRealmList on null realms reach the caller. A configuration that cannot
     * be loaded only makes the search step return null, so the path is then built from the names.
     */
    public static String[] getRealmPaths(String sourceRealm, String targetRealm)
        throws KrbException
    {
        String path[] = matchRealmList(sourceRealm, targetRealm);
        if(path != null && path.length != 0)
        {
            return path;
        }
        path = searchCapaths(sourceRealm, targetRealm);
        if(path != null && path.length != 0)
        {
            return path;
        }
        return buildRealmPaths(sourceRealm, targetRealm);
    }

    private static String[] searchCapaths(String sourceRealm, String targetRealm)
        throws KrbException
    {
        Config config = null;
        try
        {
            config = Config.getInstance();
        }
        catch(Exception exception)
        {
            return null;
        }
        // A null entry means config holds nothing for this pair, so the method returns null and
        // getRealmPaths falls back to buildRealmPaths.
        String intermediates = config.getDefault(targetRealm, sourceRealm);
        if (intermediates == null)
        {
            if (debug)
                System.out.println(decodeString(""));
            return null;
        }
        // realm currently being expanded; only tracked from the start when debugging
        String currentRealm = null;
        // The stack holds realms still waiting to be expanded. The vector collects the result in
        // order, starting with sourceRealm, and grows by 8 slots at a time.
        Stack stack = new Stack();
        Vector realms = new Vector(8, 8);
        realms.add(sourceRealm);
        int round = 0;
        if(debug)
        {
            currentRealm = targetRealm;
        }
        do
        {
            if(debug)
            {
                round++;
                System.out.println(decodeString("") + round + decodeString("") + currentRealm);
            }
            if (intermediates == null || intermediates.equals(""))
            {
                if (debug)
                    System.out.println(decodeString("") + round + decodeString(""));
            } else
            {
                if (debug)
                    System.out.println(decodeString("") + round + decodeString("") + intermediates + "");
                StringTokenizer tokenizer = new StringTokenizer(intermediates, " ");
                while (tokenizer.hasMoreTokens())
                {
                    String realm = tokenizer.nextToken();
                    // Empty tokens and realms already waiting on the stack are skipped. The check
                    // looks only at realms still on the stack, not at ones popped earlier.
                    if (realm.equals("") || stack.contains(realm))
                    {
                        if (debug)
                            System.out.println(decodeString("") + round + decodeString("") + realm + "");
                    } else
                    {
                        stack.push(realm);
                        if (debug)
                            System.out.println(decodeString("") + round + decodeString("") + realm);
                    }
                }
            }
            try
            {
                // The realm pushed last is expanded first. For intermediates "R1 R2", R2 is pushed
                // last, so realms becomes [source, R2, ...] before R1 is reached. An empty stack
                // ends the walk.
                currentRealm = (String)stack.pop();
            }
            catch (EmptyStackException e)
            {
                currentRealm = null;
            }

            if (currentRealm == null) {
                break;
            }

            realms.add(currentRealm);

            if (debug)
            {
                System.out.println(decodeString("") + round + decodeString("") + currentRealm);
            }

            // Looks up the popped realm against the same sourceRealm, so each intermediate can
            // name further intermediates of its own.
            intermediates = config.getDefault(currentRealm, sourceRealm);
        } while(true);

        String array[] = new String[realms.size()];
        String path[] = null;
        try
        {
            // An ArrayStoreException here yields null, which getRealmPaths treats the same as no
            // configured path.
            path = (String[])realms.toArray(array);
        }
        catch (ArrayStoreException e)
        {
            path = null;
        }

        if (debug && path != null)
        {
            for (int i = 0; i < path.length; i++)
            {
                System.out.println(decodeString("") + i + decodeString("") + path[i]);
            }
        }
        return path;
    }

    /**
     * Counts the trailing tokens the two names share. It then lists sourceRealm, its successively
     * shorter suffixes, and suffixes of targetRealm on the way back down. When no trailing token
     * matches, the path holds only sourceRealm.
     */
    private static String[] buildRealmPaths(String sourceRealm, String targetRealm)
        throws KrbException
    {
        StringTokenizer tokenizer = new StringTokenizer(sourceRealm, "");

        String sourceParts[] = new String[tokenizer.countTokens()];
        int sourceIndex = 0;
        while (tokenizer.hasMoreTokens())
        {
            sourceParts[sourceIndex] = tokenizer.nextToken();
            sourceIndex++;
        }

        if (debug)
        {
            System.out.println(decodeString("") + sourceIndex + decodeString(""));
            for (int j = 0; j < sourceIndex; j++)
                System.out.println(decodeString("") + j + decodeString("") + sourceParts[j]);
        }
        tokenizer = new StringTokenizer(targetRealm, "");
        String targetParts[] = new String[tokenizer.countTokens()];
        int targetIndex = 0;
        while (tokenizer.hasMoreTokens())
        {
            targetParts[targetIndex] = tokenizer.nextToken();
            targetIndex++;
        }

        if (debug)
        {
            System.out.println(decodeString("") + targetIndex + decodeString(""));
            for (int j = 0; j < targetIndex; j++)
                System.out.println(decodeString("") + j + decodeString("") + targetParts[j]);
        }

        // count the trailing components both realms share
        int shared = 0;
        // Both indices start at the last token of each name and move left while the tokens match.
        // After the loop they point at the last unmatched token, or at -1.
        targetIndex--;
        sourceIndex--;
        while (targetIndex >= 0 && sourceIndex >= 0 && targetParts[targetIndex].equals(sourceParts[sourceIndex]))
        {
            shared++;
            targetIndex--;
            sourceIndex--;
        }

        // components of sourceRealm and of targetRealm in front of the shared part
        int sourceSteps = -1;
        int targetSteps = -1;
        int pathLength;
        // No common suffix gives a one-entry path. Otherwise the length is the sum of the
        // unmatched token counts of both names; for example, 2 source and 1 target token give 3
        // entries.
        if (shared <= 0)
        {
            pathLength = 1;
        } else
        {
            targetSteps = targetIndex + 1;
            sourceSteps = sourceIndex + 1;
            pathLength = targetSteps + sourceSteps;
        }
        if (debug)
        {
            if (shared > 0)
            {
                System.out.println(decodeString("") + shared + decodeString("") + (shared > 1 ? "" : " "));
                System.out.println(decodeString("") + sourceSteps + "");
                System.out.println(decodeString("") + targetSteps + "");
                System.out.println(decodeString("") + getDomainPart(sourceRealm, sourceSteps));
                System.out.println(decodeString("") + getDomainPart(targetRealm, targetSteps));
            } else
            {
                System.out.println(decodeString(""));
            }
        }
        if (debug)
            System.out.println(decodeString("") + pathLength);
        String path[] = new String[pathLength];
        path[0] = new String(sourceRealm);
        if (debug)
            System.out.println(decodeString("") + path[0]);

        int next = 1;
        // walk up from the source realm
        for (int i = 0; next < pathLength && i < sourceSteps; i++)
        {
            path[next++] = new String(getDomainPart(sourceRealm, i + 1));
            if (debug)
                System.out.println(decodeString("") + (next - 1) + decodeString("") + path[next - 1]);
        }
        // walk down towards the target realm
        for (int j = targetSteps; next < pathLength && j - 1 > 0; j--)
        {
            path[next++] = new String(getDomainPart(targetRealm, j - 1));
            if (debug)
                System.out.println(decodeString("") + (next - 1) + decodeString("") + path[next - 1]);
        }
        return path;
    }

    // Returns the part of realm after the n-th '.'
    private static String getDomainPart(String realm, int n)
    {
        // Scans forward, counting dots, until n of them have been passed. For example, ("A.B.C",
        // 1) gives "B.C". An n of 0 returns the whole string, and an n larger than the dot count
        // returns an empty string.
        int pos = 0;
        int dots = 0;
        int length = realm.length();
        while (pos < length && dots != n)
        {
            if (realm.charAt(pos++) == '.')
                dots++;
        }
        return realm.substring(pos);
    }

    private static String decodeString(String s)
    {
        // Each character is XORed with one of five fixed values picked by its index modulo 5, so
        // applying the method twice restores the input. An empty string stays empty.
        char ac[] = s.toCharArray();
        int i = ac.length;
        int j = 0;
        while (j < i)
        {
            char ac1[] = ac;
            int k = j;
            char c = ac1[k];
            int i1;
            switch (j % 5)
            {
            case 0: // '\0'
                i1 = '8';
                break;

            case 1: // '\001'
                i1 = '\002';
                break;

            case 2: // '\002'
                i1 = '5';
                break;

            case 3: // '\003'
                i1 = 's';
                break;

            default:
                i1 = 'l';
                break;
            }
            ac1[k] = (char)(c ^ i1);
            j++;
        }
        return new String(ac);
    }

    /**
     * True only when the system property named by the decoded string equals "true", as
     * Boolean.getBoolean checks. It is read once, when the class initialises.
     */
    private static boolean debug = Boolean.getBoolean(decodeString(""));

}
