package ObnoRix.SFTPServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.SFTPCommon.TElSFTPServerRequestAvailableSpaceEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestFileHashByHandleEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestFileHashEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestHomeDirectoryEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestStatVFSEvent;
import ObnoRix.SFTPCommon.TElSftpCheckFileExtension;
import ObnoRix.SFTPCommon.TElSftpCheckFileReply;
import ObnoRix.SFTPCommon.TElSftpExtendedReply;
import ObnoRix.SFTPCommon.TElSftpSpaceAvailableReply;
import ObnoRix.SFTPCommon.TElSftpStatVFSReply;
import ObnoRix.SFTPCommon.TElSftpVendorIDExtension;
import ObnoRix.SFTPCommon.TSBSftpExtendedAttribute;
import ObnoRix.SSHCommon.SBSSHUtils;

public class TElSFTPServer extends TSBBaseObject{

	protected TElSftpVendorIDExtension FClientVendorID;

	protected TElSFTPServerRequestFileHashEvent FOnRequestFileHash;
	protected TElSFTPServerRequestFileHashByHandleEvent FOnRequestFileHashByHandle;
	protected TElSFTPServerRequestAvailableSpaceEvent FOnRequestAvailableSpace;
	protected TElSFTPServerRequestStatVFSEvent FonRequestStatVFS;
	protected TElSFTPServerRequestHomeDirectoryEvent FOnRequestHomeDirectory;
	protected int FErrorCode;
	protected String FComment;
	protected boolean FUseUTF8;

	/**
	 * Handles a vendor-id extension request: Cont is cleared so the caller treats the request as
	 * answered here, and on a valid payload the parsed extension replaces the stored client vendor
	 * id.
	 */
	protected void sftpParseVendorID(int id, byte Ext_Name[], byte Ext_Data[], TSBBoolean Cont){
		TElSftpVendorIDExtension VendorIDExt = null;
		TSBBoolean.assign(false).fpcDeepCopy(Cont);
		VendorIDExt =  new TElSftpVendorIDExtension();
		((TSBSftpExtendedAttribute) VendorIDExt).setUseUTF8( FUseUTF8);
		((TSBSftpExtendedAttribute) VendorIDExt).setExtType( Ext_Name);
		((TSBSftpExtendedAttribute) VendorIDExt).setExtData( Ext_Data);
		try
		{
			if (!VendorIDExt.loadFromBuffer())
			{
				FErrorCode = 101;
				FComment = "Invalid packet";
				sftpSendFxpStatus(id, FErrorCode, FComment, "");
				Object[] wrap = new Object[1];
				wrap[0] = VendorIDExt;
				// freeAndNil takes a one-slot array to emulate a by-reference argument; copying
				// the slot back keeps the local reference in step with what was freed.
				SBUtils.freeAndNil(wrap);
				VendorIDExt = (TElSftpVendorIDExtension)wrap[0];
			}
			else
			{
				// Any vendor id stored by an earlier request is freed before being replaced, so
				// repeated requests keep a single stored instance.
				if (FClientVendorID != null)
				{
					Object[] wrap = new Object[1];
					wrap[0] = FClientVendorID;
					SBUtils.freeAndNil(wrap);
					FClientVendorID = (TElSftpVendorIDExtension)wrap[0];
				}
				// The new extension object now belongs to FClientVendorID, so it is not freed on
				// this path; only the failure and exception paths free it.
				FClientVendorID = VendorIDExt;
				sftpSendFxpStatus(id, 0, "", "");
			}
		}
		catch(Exception E)
		{
			// The exception is rethrown only when the default handler asks for it; otherwise it is
			// dropped after the local extension is freed.
			if (SBUtils.defaultExceptionHandler(E))
				throw E;
			Object[] wrap = new Object[1];
			wrap[0] = VendorIDExt;
			SBUtils.freeAndNil(wrap);
			VendorIDExt = (TElSftpVendorIDExtension)wrap[0];
		}
	}

	/**
	 * Handles a check-file request by path or by handle; Cont becomes true only when no matching
	 * handler is assigned, leaving the request to the caller.
	 */
	protected void sftpParseCheckFile(int id, byte Ext_Name[], byte Ext_Data[], TSBBoolean Cont){
		TSBInteger ErrorCode = new  TSBInteger();
		TSBString Comment = new  TSBString();
		TElSftpCheckFileExtension CheckFileExt = null;
		TElSftpCheckFileReply CheckFileReply = null;
		TSBSftpHandle Handle = null;
		TSBBoolean.assign(false).fpcDeepCopy(Cont);
		CheckFileExt = new  TElSftpCheckFileExtension();
		((TSBSftpExtendedAttribute) CheckFileExt).setUseUTF8( FUseUTF8);
		((TSBSftpExtendedAttribute) CheckFileExt).setExtType( Ext_Name);
		((TSBSftpExtendedAttribute) CheckFileExt).setExtData( Ext_Data);
		CheckFileReply = new  TElSftpCheckFileReply();
		TSBBoolean.assign(false).fpcDeepCopy(Cont);
		try
		{
			if (!CheckFileExt.loadFromBuffer())
			{
				FErrorCode = 101;
				FComment = "Invalid packet";
				sftpSendFxpStatus(id, FErrorCode, FComment, "");
				// A malformed check-file payload sends the error status and then closes the
				// server.
				close();
			}
			else
			{
				// A non-empty name takes precedence, so the handle is looked at only when the name
				// is empty or the name handler is unassigned.
				if ((CheckFileExt.getName() != null? CheckFileExt.getName().length()
						: 0) > 0 && FOnRequestFileHash.method.code != null)
				{
					// The handler is seeded with the current error code and comment, and whatever
					// it leaves in them decides the reply below.
					TSBInteger.assign(FErrorCode).fpcDeepCopy(ErrorCode);
					TSBString.assign(FComment).fpcDeepCopy(Comment);
					FOnRequestFileHash.invoke(this, CheckFileExt, CheckFileReply, ErrorCode, Comment);
					FErrorCode = ErrorCode.value;
					FComment = Comment.value;
				}
				else if ((CheckFileExt.getHandle() != null? CheckFileExt.getHandle().length: 0) > 0 && FOnRequestFileHashByHandle.method.code != null)
				{
					if (!isValidHandle(stringToHandle(CheckFileExt.getHandle())))
					{
						FErrorCode = 9;
						FComment = "Invalid handle";
					}
					else
					{
						Handle = getHandles(stringToHandle(CheckFileExt.getHandle()));
						if (Handle != null)
						{
							// Hashing by handle is refused for directory handles, which get a
							// different status code than an unknown handle.
							if (!Handle.getDirectory())
							{
								TSBInteger.assign(FErrorCode).fpcDeepCopy(ErrorCode);
								TSBString.assign(FComment).fpcDeepCopy(Comment);
								FOnRequestFileHashByHandle.invoke(this, Handle.getData(), CheckFileExt, CheckFileReply, ErrorCode, Comment);
								FErrorCode = TSBInteger.assign(ErrorCode);
								FComment = TSBString.assign(Comment);
							}
							else
							{
								FErrorCode = 24;
								FComment = "Invalid handle";
							}
						}
						else
						{
							FErrorCode = 9;
							FComment = "Invalid handle";
						}
					}
				}
				else
				{
					// no handler assigned: leave the request to the caller
					TSBBoolean.assign(true).fpcDeepCopy(Cont);
					return;
				}
				if (FErrorCode != 0)
				{
					sftpSendFxpStatus(id, FErrorCode, FComment, "");
				}
				else
				{
					CheckFileReply.saveToBuffer();
					// A reply that serializes to zero bytes is answered with an "Unsupported
					// value" status instead of an empty extended reply.
					if ((((TElSftpExtendedReply) CheckFileReply).getReplyData() != null? ((TElSftpExtendedReply) CheckFileReply).getReplyData().length: 0) != 0)
					{
						sftpSendFxpExtendedReply(id, ((TElSftpExtendedReply) CheckFileReply).getReplyData(), 0, ((TElSftpExtendedReply) CheckFileReply).getReplyData() != null? ((TElSftpExtendedReply) CheckFileReply).getReplyData().length: 0);
					}
					else
					{
						FErrorCode = 4;
						FComment = "Unsupported value";
						sftpSendFxpStatus(id, FErrorCode, FComment, "");
					}
				}
			}
		}
		finally
		{
			// This finally block also runs on the early return taken when no handler is assigned,
			// so both objects are always freed.
			Object[] wrap = new Object[1];
			wrap[0] = CheckFileExt;
			SBUtils.freeAndNil(wrap);
			CheckFileExt = (TElSftpCheckFileExtension)wrap[0];
			{
				Object[] wrap1 = new Object[1];
				wrap1[0] = CheckFileReply;
				SBUtils.freeAndNil(wrap1);
				CheckFileReply = (TElSftpCheckFileReply)wrap1[0];
			};
		};
	}

	/**
	 * Handles a space-available request; the payload holds one encoded path, and a decode failure
	 * is turned into an empty path.
	 */
	protected void sftpParseSpaceAvailable(int id, byte Ext_Name[], byte Ext_Data[], TSBBoolean Cont){
		TSBInteger ErrorCode = new  TSBInteger();
		TSBString Comment = new  TSBString();
		byte[] Buf = new byte[0];
		String Path = "";
		TElSftpSpaceAvailableReply SpaceAvailReply = null;
		TSBBoolean.assign(false).fpcDeepCopy(Cont);
		try
		{
			try
			{
				// A null payload is read as zero bytes.
				Buf = SBSSHUtils.readBuffer(Ext_Data, 0, Ext_Data != null? Ext_Data.length: 0);
				Path = decodeString(Buf);
			}
			catch(Exception E)
			{
				if (SBUtils.defaultExceptionHandler(E))
					throw E;
				Path = "";
			}
			SpaceAvailReply = new  TElSftpSpaceAvailableReply();
			try
			{
				// An empty path, including one produced by a failed decode, is answered as an
				// invalid packet without calling the handler.
				if ((Path == null ? 0 : Path.length()) <= 0)
				{
					FErrorCode = 101;
					FComment = "Invalid packet";
				}
				else
				{
					if (FOnRequestAvailableSpace.method.code != null)
					{
						TSBInteger.assign(FErrorCode).fpcDeepCopy(ErrorCode);
						TSBString.assign(FComment).fpcDeepCopy(Comment);
						FOnRequestAvailableSpace.invoke(this, Path, SpaceAvailReply, ErrorCode, Comment);
						FErrorCode = TSBInteger.assign(ErrorCode);
						FComment = TSBString.assign(Comment);
					}
					else
					{
						TSBBoolean.assign(true).fpcDeepCopy(Cont);
						return;
					}
				}
				// An extended reply is sent only when the error code is zero; any other value is
				// reported as a status with the current comment.
				if (FErrorCode == 0)
				{
					SpaceAvailReply.saveToBuffer();
					sftpSendFxpExtendedReply(id, ((TElSftpExtendedReply) SpaceAvailReply).getReplyData(), 0, ((TElSftpExtendedReply) SpaceAvailReply).getReplyData() != null? ((TElSftpExtendedReply) SpaceAvailReply).getReplyData().length: 0);
				}
				else
				{
					sftpSendFxpStatus(id, FErrorCode, FComment, "");
				}
			}
			finally
			{
				Object[] wrap = new Object[1];
				wrap[0] = SpaceAvailReply;
				SBUtils.freeAndNil(wrap);
				SpaceAvailReply = (TElSftpSpaceAvailableReply)wrap[0];
			};
		}
		finally
		{
			// The buffer and path are released on every exit, including the return taken when no
			// handler is assigned.
			byte[][] buf = new byte[1][];
			buf[0] = Buf;
			SBUtils.releaseArray(buf);
			Buf = buf[0];
			String[] strArr = new String[1];
			strArr[0] = Path;
			SBUtils.releaseString(strArr);
			Path = strArr[0];
		}
	}

	/**
	 * Handles a statvfs request using the same path decoding, empty-path check and reply rules as
	 * the space-available handler.
	 */
	protected void sftpParseStatVFS(int id, byte Ext_Name[], byte Ext_Data[], TSBBoolean Cont){
		TSBInteger ErrorCode =  new TSBInteger();
		TSBString Comment =  new TSBString();
		byte[] Buf = new byte[0];
		String Path = "";
		TElSftpStatVFSReply Reply = null;
		TSBBoolean.assign(false).fpcDeepCopy(Cont);
		try
		{
			try
			{
				Buf = SBSSHUtils.readBuffer(Ext_Data, 0, Ext_Data != null? Ext_Data.length: 0);
				Path = decodeString(Buf);
			}
			catch(Exception E)
			{
				if (SBUtils.defaultExceptionHandler(E))
					throw E;
				Path = "";
			}
			Reply = new  TElSftpStatVFSReply();
			try
			{
				if ((Path == null ? 0 : Path.length()) <= 0)
				{
					FErrorCode = 101;
					FComment = "Invalid packet";
				}
				else
				{
					if (FonRequestStatVFS.method.code != null)
					{
						TSBInteger.assign(FErrorCode).fpcDeepCopy(ErrorCode);
						TSBString.assign(FComment).fpcDeepCopy(Comment);
						FonRequestStatVFS.invoke(this, Path, Reply, ErrorCode, Comment);
						FErrorCode = TSBInteger.assign(ErrorCode);
						FComment = TSBString.assign(Comment);
					}
					else
					{
						TSBBoolean.assign(true).fpcDeepCopy(Cont);
						return;
					}
				};
				if (FErrorCode == 0)
				{
					Reply.saveToBuffer();
					sftpSendFxpExtendedReply(id, ((TElSftpExtendedReply) Reply).getReplyData(), 0, ((TElSftpExtendedReply) Reply).getReplyData() != null? ((TElSftpExtendedReply) Reply).getReplyData().length: 0);
				}
				else
				{
					sftpSendFxpStatus(id, FErrorCode, FComment, "");
				}
			}
			finally
			{
				Object[] wrap = new Object[1];
				wrap[0] = Reply;
				SBUtils.freeAndNil(wrap);
				Reply = (TElSftpStatVFSReply)wrap[0];
			}
		}
		finally
		{
			byte[][] buf = new byte[1][];
			buf[0] = Buf;
			SBUtils.releaseArray(buf);
			Buf = buf[0];
			String[] strArr = new String[1];
			strArr[0] = Path;
			SBUtils.releaseString(strArr);
			Path = strArr[0];
		}
	}

	/**
	 * Handles a home-directory request; the payload holds one encoded user name, and the reply
	 * carries the path set by the handler.
	 */
	protected void sftpParseHomeDirectory(int id, byte Ext_Name[], byte Ext_Data[], TSBBoolean Cont){
		TSBString Path = new  TSBString();
		TSBInteger ErrorCode = new  TSBInteger();
		TSBString Comment = new  TSBString();
		String Username = "";
		byte[] Buf = new byte[0];
		TSBBoolean.assign(false).fpcDeepCopy(Cont);
		try
		{
			try
			{
				Buf = SBSSHUtils.readBuffer(Ext_Data, 0, Ext_Data != null? Ext_Data.length: 0);
				Username = decodeString(Buf);
			}
			catch(Exception E)
			{
				if (SBUtils.defaultExceptionHandler(E))
					throw E;
				Username = "";
			};
			if ((Username == null ? 0 : Username.length()) <= 0)
			{
				FErrorCode = 101;
				FComment = "Invalid packet";
			}
			else
			{
				if (FOnRequestHomeDirectory.method.code != null)
				{
					TSBInteger.assign(FErrorCode).fpcDeepCopy(ErrorCode);
					TSBString.assign(FComment).fpcDeepCopy(Comment);
					// Path is reset before each call, so a handler that leaves it untouched
					// returns an empty path.
					TSBString.assign("").fpcDeepCopy(Path);
					FOnRequestHomeDirectory.invoke(this, Username, Path, ErrorCode, Comment);
					FErrorCode = TSBInteger.assign(ErrorCode);
					FComment = TSBString.assign(Comment);
				}
				else
				{
					TSBBoolean.assign(true).fpcDeepCopy(Cont);
					return;
				}
			};
			if (FErrorCode != 0)
			{
				sftpSendFxpStatus(id, FErrorCode, FComment, "");
			}
			else
			{
				sftpSendFxpName0(id, TSBString.assign(Path));
			}
		}
		finally
		{
			String[] strArr = new String[1];
			strArr[0] = Username;
			SBUtils.releaseString(strArr);
			Username = strArr[0];
			byte[][] buf = new byte[1][];
			buf[0] = Buf;
			SBUtils.releaseArray(buf);
			Buf = buf[0];
		}
	}

}
