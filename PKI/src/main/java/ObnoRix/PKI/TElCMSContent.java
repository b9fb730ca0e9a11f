/*
 * Presents CMS content as one logical byte stream built from an ordered list of data sources,
 * together with optional raw multipart bytes and a list of known hashes. The constructors copy the
 * content parts of PKCS#7 signed or signed-and-enveloped data into new sources, while init
 * replaces everything with a single stream or buffer slice. read maps a logical offset onto the
 * sources in order, and getSize is the sum of their sizes. Sources and known hashes are owned here
 * and freed by clear, removeKnownHash, clearKnownHashes and Destroy.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1DataSource;
import ObnoRix.Base.TElPKCS7SignedAndEnvelopedData;
import ObnoRix.Base.TElPKCS7SignedData;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.TObject;

public class TElCMSContent extends TObject
{
  /**
   * Ordered pieces of the content; the logical start of each piece is the sum of the sizes of
   * those before it.
   */
  protected ArrayList FSources = new ArrayList();
  protected boolean FContentIsHash;
  protected byte[] FRawContent;
  /**
   * TElCMSHash entries owned by this object.
   */
  protected ArrayList FKnownHashes;

  protected final TElASN1DataSource getSource(int _Index)
  {
    TElASN1DataSource result = null;
    result = (TElASN1DataSource) FSources.getItem(_Index);
    return result;
  }

  protected final int getSourceCount()
  {
    int result = 0;
    result = FSources.getCount();
    return result;
  }

  public final long getSize()
  {
    long result = 0;
    int i = 0;
    result = 0L;
    for (i = 0; i <= FSources.getCount()-1; i++)
    {
      result += ((TElASN1DataSource) FSources.getItem(i)).getSize();
    }

    return result;
  }

  protected final TElCMSHash getKnownHash(int _Index)
  {
    TElCMSHash result = null;
    result = (TElCMSHash) FKnownHashes.getItem(_Index);
    return result;
  }

  public final int getKnownHashCount()
  {
    int result = 0;
    result = FKnownHashes.getCount();
    return result;
  }

  public TElCMSContent()
  {
    super();
    // Starts with an empty raw-content array.
    FContentIsHash = false;
    {
      byte[][] rawContentRef = new byte[1][];
      rawContentRef[0] = FRawContent;
      SBUtils.setLength(rawContentRef, 0);
      FRawContent = rawContentRef[0];
    }
    FKnownHashes = new ArrayList();
  }
  public TElCMSContent(TElPKCS7SignedData Data)
  {
      super();
    int i = 0;
    TElASN1DataSource Src = null;
    for (i = 0; i <= Data.getContentPartCount()-1; i++)
    {
      Src = new TElASN1DataSource();
      Data.getContentPart(i).clone(Src);
      FSources.add(Src);
    }

    FContentIsHash = false;
    // Raw content is copied only when non-empty; otherwise FRawContent stays null, so
    // getRawContent can return null.
    if ((Data.getRawMultipartContent() != null ? Data.getRawMultipartContent().length : 0) > 0)
    {
      FRawContent = SBUtils.cloneArray(Data.getRawMultipartContent());
    }

    FKnownHashes = new ArrayList();
  }

  
  public TElCMSContent(TElPKCS7SignedAndEnvelopedData Data)
  {
    super();
    int i = 0;
    TElASN1DataSource Src = null;
    // Takes the encrypted content parts; this constructor does not set raw content.
    for (i = 0; i <= Data.getEncryptedContent().getEncryptedContentPartCount()-1; i++)
    {
      Src = new TElASN1DataSource();
      Data.getEncryptedContent().getEncryptedContentPart(i).clone(Src);
      FSources.add(Src);
    }

    FContentIsHash = false;
    FKnownHashes = new ArrayList();
  }

  @Override
  public void Destroy()
  {
    // clear frees the sources and known hashes before the lists themselves are freed.
    clear();
    {
      Object[] sourcesRef = new Object[1];
      sourcesRef[0] = FSources;
      SBUtils.freeAndNil(sourcesRef);
      FSources = (ArrayList) sourcesRef[0];
    }
    {
      Object[] knownHashesRef = new Object[1];
      knownHashesRef[0] = FKnownHashes;
      SBUtils.freeAndNil(knownHashesRef);
      FKnownHashes = (ArrayList) knownHashesRef[0];
    }
    super.Destroy();
  }
  
  public final void clear()
  {
    int i = 0;
    // Frees every source, then releases the raw content, empties the source list and frees all
    // known hashes.
    for (i = 0; i <= FSources.getCount()-1; i++)
    {
      ((TElASN1DataSource) FSources.getItem(i)).Free();
    }

    {
      byte[][] rawContentRef = new byte[1][];
      rawContentRef[0] = FRawContent;
      SBUtils.releaseArray(rawContentRef);
      FRawContent = rawContentRef[0];
    }
    FSources.clear();
    clearKnownHashes();
  }
  
  public final void init(TElStream Stream, long Offset, long Size)
  {
    TElASN1DataSource Src = null;
    // Previous content is discarded, so after init the content consists of this one source.
    clear();
    Src = new TElASN1DataSource();
    Src.init(Stream, Offset, Size);
    FSources.add(Src);
  }
  

  public final void init(byte[] Buffer, int StartIndex, int Size)
  {
    TElASN1DataSource Src = null;
    clear();
    Src = new TElASN1DataSource();
    Src.init(Buffer, StartIndex, Size);
    FSources.add(Src);
  }
  
  /**
   * Copies up to Size bytes, starting at logical Offset, into Buffer from StartIndex, walking the
   * sources in order and skipping any that end at or before Offset. For sizes [10, 20], Offset 8
   * and Size 5: the first source is read from its position 8 (2 bytes if it returns all it has),
   * Offset becomes 10, then the second is read from position 0 for the remaining 3. Returns the
   * total copied, which is less than Size if the content ends first.
   */
  public final int read(byte[] Buffer, int StartIndex, int Size, long Offset)
  {
    int result = 0;
    long CurrOffset = 0;
    TElASN1DataSource Src = null;
    int Ptr = 0;
    int i = 0;
    int Read = 0;
  
    CurrOffset = 0L;
    result = 0;
    Ptr = StartIndex;
    for (i = 0; i <= FSources.getCount()-1; i++)
    {
      if (Size == 0)
      {
        break;
      }
  
      Src = (TElASN1DataSource) FSources.getItem(i);
      if ((CurrOffset + Src.getSize()) > Offset)
      {
        Read = Src.read(Buffer, Ptr, Size, Offset - CurrOffset);
        Ptr += Read;
        Offset += Read;
        result += Read;
        Size -= Read;
      }
      // Advanced for every source, read or not, so it always holds the logical start of the next
      // source.
      CurrOffset += Src.getSize();
    }
    return result;
  }
  
  public final int addKnownHash()
  {
    int result = 0;
    result = FKnownHashes.add(new TElCMSHash());
    return result;
  }

  /**
   * Adds a hash entry and fills in its algorithm, copied parameters and copied value; returns the
   * new entry's index.
   */
  public final int addKnownHash(int alg, byte[] algparams, byte[] value)
  {
    int result = 0;
    result = FKnownHashes.add(new TElCMSHash());
    ((TElCMSHash)FKnownHashes.getItem(result)).FHashAlgorithm = alg;
    ((TElCMSHash)FKnownHashes.getItem(result)).FHashAlgorithmParams = SBUtils.cloneArray(algparams);
    ((TElCMSHash)FKnownHashes.getItem(result)).FHashValue = SBUtils.cloneArray(value);
    return result;
  }

  /**
   * Frees the entry before removing it; later indexes shift down by one.
   */
  public final void removeKnownHash(int Index)
  {
    ((TElCMSHash) FKnownHashes.getItem(Index)).Free();
    FKnownHashes.removeAt(Index);
  }
  
  public final void clearKnownHashes()
  {
    int i = 0;
    for (i = 0; i <= FKnownHashes.getCount()-1; i++)
    {
      ((TElCMSHash) FKnownHashes.getItem(i)).Free();
    }

    FKnownHashes.clear();
  }

  public boolean getContentIsHash()
  {
    boolean result = false;
    result = FContentIsHash;
    return result;
  }
  public void setContentIsHash(boolean Value)
  {
    FContentIsHash = Value;
  }

  public byte[] getRawContent()
  {
    byte[] result = new byte[0];
    result = FRawContent;
    return result;
  }

  public final TElCMSHash getKnownHashes(int Index)
  {
    TElCMSHash result = null;
    result = getKnownHash(Index);
    return result;
  }

}
