/*
 * Keeps an ordered, index-addressed list of TElXMLReference objects and owns them. delete, clear
 * and Destroy call Free on the references they drop, including ones passed in through add or
 * insert. Neither add nor insert ever stores a null reference.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLError;

import org.freepascal.rtl.TObject;

/**
 * The class is an updatable collection of TElXMLReference objects.
 */
public class TElXMLReferenceList extends TObject
{












  protected ArrayList FRefs = new ArrayList();

  public final int getCount()
  {
    int result =0;
    result = FRefs.getCount();
    return result;
  }

  public final TElXMLReference getReference(int Index)
  {
    TElXMLReference result = null;
    // Valid indices run from 0 to getCount()-1; any other index throws error 724995.
    if ((Index < 0) || (getCount() <= Index))
      throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
    result = (TElXMLReference) (FRefs.getItem(Index));
    return result;
  }

  public void Destroy()
  {
    // The references are freed first, then the list that held them.
    clear();
    Object[] refRefs = new Object[] { FRefs };
    SBUtils.freeAndNil(refRefs);
    FRefs = (ArrayList) refRefs[0];
    super.Destroy();
  }

  public final int add()
  {
    int result = 0;
    result = FRefs.add(new TElXMLReference());
    return result;
  }

  public final int add(TElXMLReference AReference)
  {
    int result = 0;
    // A null reference is not stored, and -1 is returned in place of an index.
    if (AReference == null)
      result = -1;
    else
      result = FRefs.add(AReference);
    return result;
  }

  public final void insert(int Index, TElXMLReference AReference)
  {
    if (AReference != null)
      FRefs.insert(Index, AReference);
  }

  public final void delete(int Index)
  {
    if ((Index < 0) || (Index >= getCount()))
      throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
    else
    {
      ((TElXMLReference) (FRefs.getItem(Index))).Free();
      FRefs.removeAt(Index);
    }
  }

  public void clear()
  {
    {

      int index = 0;

      // On an empty list stop is -1 and the loop is skipped. Otherwise the do-while visits indices
      // 0 through stop, freeing each reference and nulling its slot before the list is emptied.
      int stop = FRefs.getCount() - 1;
      if (index <= stop)
        do
        {
          ((TElXMLReference) (FRefs.getItem(index))).Free();
          FRefs.setItem(index, null);
        }
        while (index++ != stop);
    }
    FRefs.clear();
  }

  public final int indexOf(TElXMLReference AReference)
  {
    int result = 0;
    result = FRefs.indexOf(AReference);
    return result;
  }

}
