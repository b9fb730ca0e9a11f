/*
 * Provides LDAP client helpers: a default port constant, a global counter that tickCounter
 * increments, and a string splitter. The splitter walks a string once, drops the characters listed
 * in Skip and cuts a token at each delimiter. split calls inArray for every character to test
 * whether it is in Skip.
 */
package ObnoRix.LDAP;

import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.system;

public final class SBLDAPSClient {
  /**
   * This is the standard LDAP port, stored as a short; 389 is well within the short range.
   */
  public static final short SB_LDAP_PORT = (short)389;
  static long G_TickCounter = 0;
  static int tickMaxCount = 64;

  /**
   * Adds one to G_TickCounter on each call.
   */
  static final void tickCounter() {
      G_TickCounter = G_TickCounter + 1;
      
  }
  
  /**
   * Appends tokens to List[0], whose element must already exist. Example: with InStr "a,,b", Delim
   * ',' and Skip {' '}, position 1 builds "a", position 2 adds "a", position 3 adds "" and
   * position 4 builds "b" and, being last, adds it. A trailing delimiter adds no empty token, and
   * a null or empty InStr adds nothing.
   */
  static final void split(String InStr, char Delim, char[] Skip, TElStringList[] List) {
    TSBLDAPSClientSplitVars nestedVars = new TSBLDAPSClientSplitVars();
    
    String s = "";
    int pos = 0;
    int Last = 0;
    int inputLength;
    if ((InStr) == null) {
        inputLength = 0;
    } else {
        inputLength = (InStr).length();
    }
    
    Last = inputLength;
    s = "";
    {
        int bound = Last;
        pos = 1;
        if (bound >= pos)
        {
            // pos is one-based. Stepping it back here lets the loop's increment start at 1, and
            // charAt(pos - 1) maps it to the Java index.
            pos--;
            do
            {
                pos++;
                {
                    if (!inArray(nestedVars, InStr.charAt(pos - 1), Skip))
                    {
                        if (InStr.charAt(pos - 1) == Delim)
                        {
                            (List)[0].add(s);
                            s = "";
                        }
                        else
                        {
                            // Appends the current character to s through a one-element holder
                            // array.
                            String[] sHolder = new String[1];
                            system.fpc_initialize_array_unicodestring(sHolder, 0);
                            String[] sCopy = sHolder;
                            sCopy[0] = s;
                            system.fpc_unicodestr_concat(sCopy, s, system.fpc_uchar_to_unicodestr(InStr.charAt(pos - 1)));
                            s = sCopy[0];
                            // Flushes the pending token at the final position, because no closing
                            // delimiter will follow it.
                            if (Last == pos)
                            {
                                (List)[0].add(s);
                                s = "";
                            }
                        }
                    }
                }
            }
            while (!(bound <= pos));
        }
    }
  }

  /**
   * Scans Arr linearly and returns true at the first element equal to C1. A null or empty Arr
   * gives false.
   */
  public static final boolean inArray(TSBLDAPSClientSplitVars nestedVars, char C1, char[] Arr) {
    boolean result = false;
    
    int indexStart;
    indexStart = 0;
    result = false;
    {
      int indexEnd;
      if ((Arr) == null) {
          indexEnd = 0;
      } else {
          indexEnd = (Arr).length;
      }
      indexEnd -= 1;
      indexStart = 0;
      if (indexEnd >= indexStart) {
        indexStart--;
        do {
          indexStart++;
          if ((Arr)[indexStart] == C1) {
            result = true;
            return result;
          }
        } while (!(indexEnd <= indexStart));
      }
    }
    

    return result;
  }

}
