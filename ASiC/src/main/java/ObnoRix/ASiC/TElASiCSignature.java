/*
 * Holds one signature stored in an ASiC container: its raw bytes, its kind, its file name, its ZIP
 * directory entry, its validity state and the manifest tied to it. Each field is public and is
 * also reached through a getter and, except the type, a setter. The shown subclasses set
 * FSignatureType in their constructors. getIsCalculated reports whether any signature bytes are
 * present. Destroy releases the byte array and the name through one-element holders before the
 * base destroy runs.
 */
package ObnoRix.ASiC;

import ObnoRix.Base.SBUtils;
import ObnoRix.ZIP.TElZipArchiveDirectoryEntry;

import org.freepascal.rtl.TObject;

public class TElASiCSignature extends TObject
{
    public byte[] FContents;
  
    public TSBASiCSignatureType FSignatureType;
  
    public String FFileName;
  
    public TElZipArchiveDirectoryEntry FFileEntry;
  
    public TSBASiCSignatureValidity FValidity;
  
    public TElASiCManifest FManifest;
    
    public final boolean getIsCalculated() 
    {
        boolean result = false;
        // Null contents count as length 0, so the signature counts as calculated only when it
        // holds at least one byte.
        result = (FContents != null ? FContents.length : 0) > 0;
        return result;
    }
    

    public TElASiCSignature()
    {
        super();
        this.FFileEntry = null;
        this.FFileName = "";
        this.FManifest = null;
        // SBUtils.setLength works on a one-element holder, and the possibly replaced array is read
        // back from it on the next lines, so FContents starts as an empty array.
        byte[][] contentsHolder = new byte[][] { FContents };
        SBUtils.setLength(contentsHolder, 0);
        FContents = contentsHolder[0];
        // Validity stays unknown until a caller assigns it. The signature type is not set here;
        // subclasses assign it after super().
        this.FValidity = TSBASiCSignatureValidity.asvUnknown;
    }

    @Override
    public void Destroy()
    {
        // Same holder pattern as the constructor, so the helpers can update the fields they
        // release.
        byte[][] contentsHolder = new byte[][] { FContents };
        SBUtils.releaseArray(contentsHolder);
        FContents = contentsHolder[0];
        String[] fileNameHolder = new String[] { FFileName };
        SBUtils.releaseString(fileNameHolder);
        FFileName = fileNameHolder[0];
        super.Destroy();
    }

    public byte[] getContents()
    {
        byte[] result = new byte[0];
        result = this.FContents;
        return result;
    }

    public void setContents(byte[] Value)
    {
        this.FContents = Value;
    }

    public TSBASiCSignatureType getSignatureType()
    {
        TSBASiCSignatureType result = TSBASiCSignatureType.astTimestamp;
        result = this.FSignatureType;
        return result;
    }

    public String getFileName()
    {
        String result = "";
        result = this.FFileName;
        return result;
    }

    public void setFileName(String Value)
    {
        this.FFileName = Value;
    }

    public TElZipArchiveDirectoryEntry getFileEntry()
    {
        TElZipArchiveDirectoryEntry result = null;
        result = this.FFileEntry;
        return result;
    }

    public void setFileEntry(TElZipArchiveDirectoryEntry Value)
    {
        this.FFileEntry = Value;
    }

    public TSBASiCSignatureValidity getValidity()
    {
        TSBASiCSignatureValidity result = TSBASiCSignatureValidity.asvUnknown;
        result = this.FValidity;
        return result;
    }

    public void setValidity(TSBASiCSignatureValidity Value)
    {
        this.FValidity = Value;
    }

    public TElASiCManifest getManifest()
    {
        TElASiCManifest result = null;
        result = this.FManifest;
        return result;
    }

    public void setManifest(TElASiCManifest Value)
    {
        this.FManifest = Value;
    }
}
