/*
 * Holds the raw payload of an SFTP extended reply together with the settings used to convert
 * strings between the remote charset and local Unicode. setRemoteCharset creates or frees a pair
 * of converters that use the same remote charset in opposite directions, and assign and Destroy
 * keep that pair consistent. write calls saveToBuffer and then returns whatever FReplyData holds.
 * In this class saveToBuffer empties FReplyData and loadFromBuffer reports false.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TPlConverter;

import org.freepascal.rtl.TObject;

public class TElSftpExtendedReply extends TObject 
{
	public final void				      setRemoteCharset(String value)
	{
		// A null or empty value clears the charset and frees both converters, and any other value
		// reconfigures them.
		if ((value == null ? 0 : value.length()) != 0)
		{
			// Both converters are created together on first use with their Unicode side fixed, so
			// later calls only change the remote side of each.
			if (FRemoteEncodingToLocal == null)
			{
				FRemoteEncodingToLocal = new TPlConverter();
				FRemoteEncodingFromLocal = new TPlConverter();
				FRemoteEncodingToLocal.setDstCharsetName("unicode");
				FRemoteEncodingFromLocal.setSrcCharsetName("unicode");
			}
			
			FRemoteCharset = value;
			FRemoteEncodingToLocal.setSrcCharsetName(value);
			FRemoteEncodingFromLocal.setDstCharsetName(value);
		}
		else
		{
			// Testing one converter is enough because both are always created and freed as a pair.
			if (FRemoteEncodingToLocal != null)
			{
				// freeAndNil takes a one-element array so it can replace the reference, and the
				// element is copied back into the field afterwards.
				Object[] toLocal = { FRemoteEncodingToLocal };
				SBUtils.freeAndNil(toLocal);
				FRemoteEncodingToLocal = (TPlConverter) toLocal[0];
				Object[] fromLocal = { FRemoteEncodingFromLocal };
				SBUtils.freeAndNil(fromLocal);
				FRemoteEncodingFromLocal = (TPlConverter) fromLocal[0];
			}
			
			FRemoteCharset = "";
		}
	}
	
	
	boolean                  FUseUTF8;

	TPlConverter    FRemoteEncodingFromLocal;
	
	String FRemoteCharset;
	TPlConverter    FRemoteEncodingToLocal;
	
	byte[] FReplyData;

	public  TElSftpExtendedReply()
	{
		super();
		
		
		FUseUTF8 = false;
		FRemoteEncodingToLocal = null;
		FRemoteEncodingFromLocal = null;
		FRemoteCharset = "";
	}

	public  void Destroy()
	{
		if (FRemoteEncodingToLocal != null)
		{
			Object[] toLocal = { FRemoteEncodingToLocal };
			SBUtils.freeAndNil(toLocal);
			FRemoteEncodingToLocal = (TPlConverter) toLocal[0];
			Object[] fromLocal = { FRemoteEncodingFromLocal };
			SBUtils.freeAndNil(fromLocal);
			FRemoteEncodingFromLocal = (TPlConverter) fromLocal[0];
		}
		
		byte[][] replyData = { FReplyData };
		SBUtils.releaseArray(replyData);
		FReplyData = replyData[0];
		String[] remoteCharset = { FRemoteCharset };
		SBUtils.releaseString(remoteCharset);
		FRemoteCharset = remoteCharset[0];
		super.Destroy();
	}

	public  void     assign(TElSftpExtendedReply Source)
	{
		// Source is already typed as this class, so this test fails only for null, which is
		// rejected here.
		if (!(Source instanceof TElSftpExtendedReply))
		{
			throw new EElSFTPError("Invalid parameter");
		}
		
		FReplyData = SBUtils.cloneArray(Source.FReplyData);
		FUseUTF8 = Source.FUseUTF8;
		// Going through the setter builds this object's own converters instead of sharing the ones
		// held by Source.
		setRemoteCharset(Source.getRemoteCharset());
	}

	public  void     assignTo(TElSftpExtendedReply Dest)
	{
	}

	public  boolean   loadFromBuffer()
	{
		boolean result = false;
		result = false;
		return result;
	}

	public  void     saveToBuffer()
	{
		byte[][] replyData = { FReplyData };
		SBUtils.setLength(replyData, 0);
		FReplyData = replyData[0];
	}

	public final byte[] 	write()
	{
		byte[] result = new byte[0];
		
		try 
		{
			saveToBuffer();
			result = FReplyData;
		} 
		
		catch (Exception E)
		{
			// When the default handler returns true the exception propagates; otherwise write
			// returns an empty array.
			if (SBUtils.defaultExceptionHandler(E))
		 		throw E;
			byte[][] resultData = { result };
			SBUtils.setLength(resultData, 0);
			result = resultData[0];
		}
		
		return result;
	}

	public boolean   getUseUTF8()
	{
		boolean result = false;
		result = FUseUTF8;
		return result;
	}

	public void      setUseUTF8(boolean value)
	{
		FUseUTF8 = value;
	}

	public String getRemoteCharset()
	{
		String result = "";
		result = FRemoteCharset;
		return result;
	}

	public byte[] getReplyData()
	{
		byte[] result = new byte[0];
		result = FReplyData;
		return result;
	}

	public void      setReplyData(byte[] value)
	{
		FReplyData = value;
	}

}  /*class*/
