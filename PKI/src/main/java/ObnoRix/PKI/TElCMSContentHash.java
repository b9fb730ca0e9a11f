/*
 * Maps integer hash-algorithm identifiers to hash values using two parallel arrays, where index i
 * of FHashAlgorithms pairs with index i of FHashValues. setHash updates an existing entry or
 * appends a new pair, and getHash does a linear lookup.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElCMSContentHash extends TObject
{
  int[] FHashAlgorithms;
  byte[][] FHashValues;

  public TElCMSContentHash()
  {
    super();
    clear();
  }

  @Override
  public void Destroy()
  {
    int i = 0;
    FHashAlgorithms = new int[0];
    for (i = 0; i <= (FHashValues != null ? FHashValues.length : 0)-1; i++)
    {
      FHashValues[i] = new byte[0];
    }
    FHashValues = new byte[0][];
    super.Destroy();
  }
  
  public final void clear()
  {
    {
      int[][] hashAlgorithmsRef = new int[1][];
      hashAlgorithmsRef[0] = FHashAlgorithms;
      SBUtils.setLength(hashAlgorithmsRef, 0);
      FHashAlgorithms = hashAlgorithmsRef[0];
    }
    {
      byte[][][] hashValuesRef = new byte[1][][];
      hashValuesRef[0] = FHashValues;
      SBUtils.setLength(hashValuesRef, 0);
      FHashValues = hashValuesRef[0];
    }
  }
  
  
  /**
   * Returns the stored array itself, not a copy, or an empty array when Alg is absent.
   */
  public final byte[] getHash(int Alg)
  {
    byte[] result = new byte[0];
    int i = 0;
    result = SBUtils.emptyArray();
    for (i = 0; i <= (FHashAlgorithms != null ? FHashAlgorithms.length : 0)-1; i++)
    {
      if (FHashAlgorithms[i] == Alg)
      {
        result = FHashValues[i];
        return result;
      }      
    }
    return result;
  }

  
  /**
   * Stores a copy of Value. An existing Alg is overwritten in place; otherwise both arrays grow by
   * one, e.g. with algorithms [A], setting B gives [A, B] with B's value at index 1.
   */
  public final void setHash(int Alg, byte[] Value)
  {
    int i = 0;
    int OldLen = 0;
    for (i = 0; i <= (FHashAlgorithms != null ? FHashAlgorithms.length : 0)-1; i++)
    {
      if (FHashAlgorithms[i] == Alg)
      {
        FHashValues[i] = SBUtils.cloneArray(Value);
        return;
      }
    }
    
    OldLen = (FHashAlgorithms != null ? FHashAlgorithms.length : 0);
    {
      int[][] hashAlgorithmsRef = new int[1][];
      hashAlgorithmsRef[0] = FHashAlgorithms;
      SBUtils.setLength(hashAlgorithmsRef, OldLen + 1);
      FHashAlgorithms = hashAlgorithmsRef[0];
    }
    {
      byte[][][] hashValuesRef = new byte[1][][];
      hashValuesRef[0] = FHashValues;
      SBUtils.setLength(hashValuesRef, OldLen + 1);
      FHashValues = hashValuesRef[0];
    }
    FHashAlgorithms[OldLen] = Alg;
    FHashValues[OldLen] = SBUtils.cloneArray(Value);
  }
}
