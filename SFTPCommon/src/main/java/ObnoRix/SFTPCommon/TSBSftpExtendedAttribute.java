/*
 * Holds one SFTP extended attribute as a raw type and data byte pair, plus an optional remote
 * charset with two TPlConverter instances. write serialises the pair as two SSH strings, type
 * first. Before writing, it calls saveToBuffer only when the object's class is not exactly this
 * one. assign and assignTo copy state between instances, and Destroy frees the converters before
 * releasing the data and charset.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TPlConverter;
import ObnoRix.SSHCommon.SBSSHUtils;

import org.freepascal.rtl.TObject;

public class TSBSftpExtendedAttribute extends TObject 
{
  byte[] FExtType;
  byte[] FExtData;
  boolean FUseUTF8 = false;
  String FRemoteCharset = "";
  /**
   * Both converters exist only while FRemoteCharset is non-empty; setRemoteCharset creates and
   * frees them as a pair.
   */
  TPlConverter FRemoteEncodingToLocal = null, FRemoteEncodingFromLocal = null;
  
  public TSBSftpExtendedAttribute() 
  {
  }

  public void assign(/*const*/ TSBSftpExtendedAttribute Source) 
  {
    // Source already has this static type, so the check fails only for null, which raises
    // EElSFTPError.
    if (!(Source instanceof TSBSftpExtendedAttribute))
      throw new EElSFTPError("Invalid parameter");
      	  
    FExtType = SBUtils.cloneArray(Source.FExtType);
    FExtData = SBUtils.cloneArray(Source.FExtData);
    FUseUTF8 = Source.FUseUTF8;
    // Going through the setter gives this object its own converters for the source charset rather
    // than the source's converter objects.
    setRemoteCharset(Source.getRemoteCharset());
  }

  public void assignTo(/*const*/ TSBSftpExtendedAttribute Dest) 
  {
    // A null Dest raises EElSFTPError; otherwise Dest takes this object's state through assign.
    if (Dest instanceof TSBSftpExtendedAttribute) 
      Dest.assign(this);
    else
      throw new EElSFTPError("Invalid parameter");
  }

  public boolean loadFromBuffer()
  {
    // The base class parses nothing and reports false.
    return false;
  }

  /**
   * The base version resets type and data to zero-length arrays through SBUtils.setLength.
   */
  public void saveToBuffer() 
  {
    // SBUtils helpers take a one-element holder so they can replace the reference
    byte[][] extType = {FExtType};
    SBUtils.setLength(extType, 0);
    FExtType = extType[0];
    byte[][] extData = {FExtData};
    SBUtils.setLength(extData, 0);
    FExtData = extData[0];
  }

  public byte[] getExtType() 
  {
	return FExtType;
  }

  public void setExtType( final byte[] value ) 
  {
	FExtType = value;
  }

  public byte[] getExtData() 
  {
	return FExtData;
  }

  public void setExtData( final byte[] value ) 
  {
	FExtData = value;
  }

  public final byte[] write() 
  {
    byte[] Tmp1 = new byte[0];
    byte[] Tmp2 = new byte[0];
    byte[] result = new byte[0];
    try 
    {
      // A base attribute holds its type and data directly; subclasses build them in saveToBuffer.
      if (getClass() != TSBSftpExtendedAttribute.class)
        saveToBuffer();
      // Each field goes out through writeString with the flag false, and the result is the type
      // string followed by the data string.
      Tmp1 = SBSSHUtils.writeString(FExtType, false);
      Tmp2 = SBSSHUtils.writeString(FExtData, false);
      result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
      byte[][] tmp1Holder = {Tmp1};
      SBUtils.releaseArray(tmp1Holder);
      Tmp1 = tmp1Holder[0];
      byte[][] tmp2Holder = {Tmp2};
      SBUtils.releaseArray(tmp2Holder);
      Tmp2 = tmp2Holder[0];
    }
    catch (Exception e)
    {
      // defaultExceptionHandler decides whether the failure propagates; if it does not, write
      // returns an empty array.
      if (SBUtils.defaultExceptionHandler(e))
        throw e;
      else
      {
        byte[][] resultHolder = {result};
        SBUtils.setLength(resultHolder, 0);
        result = resultHolder[0];
      }
    }
	
    return result;
  }

  public boolean getUseUTF8() 
  {
	return FUseUTF8;
  }

  public void setUseUTF8( boolean value ) 
  {
	FUseUTF8 = value;
  }

  public String getRemoteCharset() 
  {
	return FRemoteCharset;
  }

  public final void setRemoteCharset( /*const*/ String Value ) 
  {
    // Null and the empty string both take the else branch, which frees the converters and stores
    // an empty charset.
    if ((Value == null ? 0 : Value.length()) != 0) 
    {
      // Created once: ToLocal converts into "unicode" and FromLocal converts from it; later calls
      // only retarget the remote side to Value.
      if (FRemoteEncodingToLocal == null) 
      {
        FRemoteEncodingToLocal = new TPlConverter();
        FRemoteEncodingFromLocal = new TPlConverter();
        FRemoteEncodingToLocal.setDstCharsetName("unicode");
        FRemoteEncodingFromLocal.setSrcCharsetName("unicode");
      }
      
      FRemoteCharset = Value;
      FRemoteEncodingToLocal.setSrcCharsetName(Value);
      FRemoteEncodingFromLocal.setDstCharsetName(Value);
    } else 
    {
      // Checking one converter is enough because both are created and freed together.
      if (FRemoteEncodingToLocal != null) 
      {
        Object[] toLocal = {FRemoteEncodingToLocal};
        SBUtils.freeAndNil(toLocal);
        FRemoteEncodingToLocal = (TPlConverter) toLocal[0];
        Object[] fromLocal = {FRemoteEncodingFromLocal};
        SBUtils.freeAndNil(fromLocal);
        FRemoteEncodingFromLocal = (TPlConverter) fromLocal[0];
      }
      
      FRemoteCharset = "";
    }
  }
  
  public void Destroy() 
  {
    if (FRemoteEncodingToLocal != null) 
    {
      Object[] toLocal = {FRemoteEncodingToLocal};
      SBUtils.freeAndNil(toLocal);
      FRemoteEncodingToLocal = (TPlConverter) toLocal[0];
      Object[] fromLocal = {FRemoteEncodingFromLocal};
      SBUtils.freeAndNil(fromLocal);
      FRemoteEncodingFromLocal = (TPlConverter) fromLocal[0];
    }
    
    byte[][] extData = {FExtData};
    SBUtils.releaseArray(extData);
    FExtData = extData[0];
    String[] remoteCharset = {FRemoteCharset};
    SBUtils.releaseString(remoteCharset);
    FRemoteCharset = remoteCharset[0];

	super.Destroy();
  }
}
