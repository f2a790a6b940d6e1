package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.PrintStream;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

// Referenced classes of package com.ibm.security.krb5.internal:
//            Config

public class CapathResolver
{

    public CapathResolver()
    {
    }

    private static String[] matchRealmList(String s, String s1)
        throws KrbException
    {
        {
            if(s == null || s1 == null)
            {
                throw new KrbException(400);
            }
            if(debug || s.equals(s1))
            {
                if(debug)
                {
                    System.out.println(unscramble("") + s + unscramble("") + s1 + "");
                }
                if(s.equals(s1))
                {
                    String as[] = null;
                    as = new String[1];
                    as[0] = new String(s);
                    if(debug)
                    {
                        System.out.println(unscramble("") + as[0]);
                    }
                    return as;
                }
            }
        }
        return null;
    }

    public static String[] getRealmPaths(String s, String s1)
        throws KrbException
    {
        String as[] = matchRealmList(s, s1);
        if(as != null && as.length != 0)
        {
            return as;
        }
        as = searchCapaths(s, s1);
        if(as != null && as.length != 0)
        {
            return as;
        }
        as = buildRealmPaths(s, s1);
        return as;
    }

    private static String[] searchCapaths(String s, String s1)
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
        String s3 = config.getDefault(s1, s);
        if (s3 == null)
        {
            if (debug)
                System.out.println(unscramble(""));
            return null;
        }
        // realm currently being expanded; only tracked from the start when debugging
        String s4 = null;
        Stack stack = new Stack();
        Vector vector = new Vector(8, 8);
        vector.add(s);
        int i2 = 0;
        if(debug)
        {
            s4 = s1;
        }
        do
        {
            if(debug)
            {
                i2++;
                PrintStream printstream = System.out;
                String s6 = unscramble("") + i2 + unscramble("") + s4;
                printstream.println(s6);
            }
            if (s3 == null || s3.equals(""))
            {
                if (debug)
                    System.out.println(unscramble("") + i2 + unscramble(""));
            } else
            {
                if (debug)
                    System.out.println(unscramble("") + i2 + unscramble("") + s3 + "");
                StringTokenizer stringtokenizer = new StringTokenizer(s3, " ");
                while (stringtokenizer.hasMoreTokens())
                {
                    String s7 = stringtokenizer.nextToken();
                    if (s7.equals("") || stack.contains(s7))
                    {
                        if (debug)
                            System.out.println(unscramble("") + i2 + unscramble("") + s7 + "");
                    } else
                    {
                        stack.push(s7);
                        if (debug)
                            System.out.println(unscramble("") + i2 + unscramble("") + s7);
                    }
                }
            }
            try
            {
                s4 = (String)stack.pop();
            }
            catch (EmptyStackException emptystackexception)
            {
                s4 = null;
            }

            if (s4 == null) {
                break;
            }

            vector.add(s4);

            if (debug)
            {
                PrintStream printstream1 = System.out;
                String s8 = unscramble("") + i2 + unscramble("") + s4;
                printstream1.println(s8);
            }

            s3 = config.getDefault(s4, s);
        } while(true);

        String as[] = new String[vector.size()];
        String as1[] = null;
        try
        {
            as1 = (String[])vector.toArray(as);
        }
        catch (ArrayStoreException arraystoreexception)
        {
            as1 = null;
        }

        if (debug && as1 != null)
        {
            for (int k1 = 0; k1 < as1.length; k1++)
            {
                PrintStream printstream2 = System.out;
                String s9 = unscramble("") + k1 + unscramble("") + as1[k1];
                printstream2.println(s9);
            }
        }
        return as1;
    }

    private static String[] buildRealmPaths(String s, String s1)
        throws KrbException
    {
        StringTokenizer stringtokenizer = new StringTokenizer(s, "");

        String as[] = new String[stringtokenizer.countTokens()];
        int i = 0;
        while (stringtokenizer.hasMoreTokens())
        {
            as[i] = stringtokenizer.nextToken();
            i++;
        }

        if (debug)
        {
            System.out.println(unscramble("") + i + unscramble(""));
            for (int k2 = 0; k2 < i; k2++)
                System.out.println(unscramble("") + k2 + unscramble("") + as[k2]);
        }
        stringtokenizer = new StringTokenizer(s1, "");
        String as1[] = new String[stringtokenizer.countTokens()];
        int l = 0;
        while (stringtokenizer.hasMoreTokens())
        {
            as1[l] = stringtokenizer.nextToken();
            l++;
        }

        if (debug)
        {
            System.out.println(unscramble("") + l + unscramble(""));
            for (int l2 = 0; l2 < l; l2++)
                System.out.println(unscramble("") + l2 + unscramble("") + as1[l2]);
        }

        // count the trailing components both realms share
        int k = 0;
        l--;
        i--;
        while (l >= 0 && i >= 0 && as1[l].equals(as[i]))
        {
            k++;
            l--;
            i--;
        }

        // components of s and of s1 in front of the shared part
        int j1 = -1;
        int i1 = -1;
        int k1;
        if (k <= 0)
        {
            k1 = 1;
        } else
        {
            i1 = l + 1;
            j1 = i + 1;
            k1 = i1 + j1;
        }
        if (debug)
        {
            if (k > 0)
            {
                PrintStream printstream = System.out;
                String s3 = unscramble("") + k + unscramble("") + (k > 1 ? "" : " ");
                printstream.println(s3);
                System.out.println(unscramble("") + j1 + "");
                System.out.println(unscramble("") + i1 + "");
                String s4 = getDomainPart(s, j1);
                System.out.println(unscramble("") + s4);
                String s5 = getDomainPart(s1, i1);
                System.out.println(unscramble("") + s5);
            } else
            {
                System.out.println(unscramble(""));
            }
        }
        if (debug)
            System.out.println(unscramble("") + k1);
        String as2[] = new String[k1];
        as2[0] = new String(s);
        if (debug)
            System.out.println(unscramble("") + as2[0]);

        int l1 = 1;
        // walk up from the source realm
        for (int i2 = 0; l1 < k1 && i2 < j1; i2++)
        {
            String s6 = getDomainPart(s, i2 + 1);
            as2[l1++] = new String(s6);
            if (debug)
                System.out.println(unscramble("") + (l1 - 1) + unscramble("") + as2[l1 - 1]);
        }
        // walk down towards the target realm
        for (int i3 = i1; l1 < k1 && i3 - 1 > 0; i3--)
        {
            String s7 = getDomainPart(s1, i3 - 1);
            as2[l1++] = new String(s7);
            if (debug)
                System.out.println(unscramble("") + (l1 - 1) + unscramble("") + as2[l1 - 1]);
        }
        return as2;
    }

    // Returns the part of s after the i-th '.'
    private static String getDomainPart(String s, int i)
    {
        int j = 0;
        int k = 0;
        int l = s.length();
        while (j < l && k != i)
        {
            if (s.charAt(j++) == '.')
                k++;
        }
        return s.substring(j);
    }

    private static String unscramble(String s)
    {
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

    private static boolean debug = Boolean.getBoolean(unscramble(""));

}
