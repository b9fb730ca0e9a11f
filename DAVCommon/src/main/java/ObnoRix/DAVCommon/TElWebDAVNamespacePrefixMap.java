/*
 * Keeps a sorted, duplicate-free list of namespace URIs and derives a short letter prefix for each
 * from its position. Because a prefix is an index in the sorted list, adding or removing a
 * namespace can change the prefixes of the namespaces that sort after it.
 */
package ObnoRix.DAVCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

public class TElWebDAVNamespacePrefixMap extends TSBBaseObject
{
  protected TElStringList FList;

  public TElWebDAVNamespacePrefixMap(boolean WithDAV) 
  {
    FList = new TElStringList();
    // it has binary search implemented
    FList.setSorted(true);
    if (WithDAV)
    {
      addNS("DAV:");
      addNS("urn:ietf:params:xml:ns:carddav");
    }
  }

  @Override
  public void Destroy()
  {
    Object[] listRef = new Object[]{FList};
    SBUtils.freeAndNil(listRef);
    FList = (TElStringList) listRef[0];
    super.Destroy();
  }

  public final void clear() 
  {
    FList.clear();
  }

  public final void addNS(String NS) 
  {
    int Idx = 0;
    int[] idxRef = new int[1];
    boolean found = FList.find(NS, idxRef);
    Idx = idxRef[0];
    // Duplicates are ignored, so each namespace appears once.
    if (!found)
      FList.add(NS);
  }

  public final void removeNS(String NS) 
  {
    int Idx = 0;
    int[] idxRef = new int[1];
    boolean found = FList.find(NS, idxRef);
    Idx = idxRef[0];
    if (found)
      FList.removeAt(Idx);
  }

  final static String prefixChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

  public final String getPrefix(String NS) 
  {
    String result;
    int Idx = 0;
    result = "";
    int[] idxRef = new int[1];
    boolean found = FList.find(NS, idxRef);
    Idx = idxRef[0];
    // An unknown namespace yields an empty string.
    if (found)
    {
      // Unsigned comparison: indices 0 to 25 get one letter, and any larger index, or a negative
      // one, takes the two-letter branch.
      if ((Idx ^ 0x8000000000000000l) >= (26 ^ 0x8000000000000000l))
      {
        if (Idx >= 26 && Idx <= 676)
        {
          String[] parts = new String[3];
          parts[0] = result;
          // Two letters come from the index: 26 gives "AA", 27 gives "AB", 51 gives "AZ" and 52
          // gives "BA"; indices above 676 raise an exception.
          parts[1] = system.fpc_uchar_to_unicodestr(prefixChars.charAt(Idx / 26 - 1));
          parts[2] = system.fpc_uchar_to_unicodestr(prefixChars.charAt(Idx % 26));
          String[] dest = new String[]{result};
          system.fpc_unicodestr_concat_multi(dest, parts);
          result = dest[0];
        }
        else
          throw sneakyThrow(new Exception("TElWebDAVNamespacePrefixMap supports only 2-character prefixes"));
      }
      else
      {
        String[] dest = new String[]{result};
        system.fpc_unicodestr_concat(dest, result, 
          system.fpc_uchar_to_unicodestr(prefixChars.charAt(Idx)));
        result = dest[0];
      }
    }
    return result;
  }

  public TElWebDAVNamespacePrefixMap()
  {
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
