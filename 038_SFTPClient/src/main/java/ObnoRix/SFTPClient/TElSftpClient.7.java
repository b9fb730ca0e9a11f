package ObnoRix.SFTPClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.SFTPCommon.SBSftpCommon;
import ObnoRix.SFTPCommon.TElSftpExtendedProperties;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SSHCommon.SBSSHUtils;

/**
 * Builds SFTP request bodies in FOutBuffer and passes each body length and packet type to
 * sendOnTransportLayer. Every body starts with the 4-byte request ID.
 */
public class TElSftpClient extends TSBBaseObject
{
	
	/**
	 * Bodies are written from offset 5, so this buffer must hold at least the body length plus 5
	 * bytes.
	 */
	protected byte[] FOutBuffer;
	/**
	 * Holds an unsigned 32-bit version. Compares use Integer.compareUnsigned, so a value above
	 * 0x7FFFFFFF counts as a high version, not a negative one.
	 */
	protected int FSFTPVersion = 0;
	protected TElSftpExtendedProperties FExtendedProperties;

	/**
	 * Written as the request ID of every message. These methods never change it, so the caller
	 * sets it before each send.
	 */
	protected int FCurrentID = 0;

	/**
	 * Body is the ID, the old path and the new path. Above version 4 a uint32 of rename flags is
	 * appended, so at version 5 toSend is 4 bytes larger than at version 4.
	 */
	protected final void sendRenameFile(byte[] oldPath, byte[] newPath)
	{
		byte[] msg = new byte[0];
		byte[] tmp1 = new byte[0], tmp2 = new byte[0], tmp3 = new byte[0];
		int toSend = 0;
		byte[][] holder;
		tmp1 = SBUtils.getBytes32(FCurrentID);
		tmp2 = SBSSHUtils.writeString(oldPath, false);
		tmp3 = SBSSHUtils.writeString(newPath, false);
		msg = SBUtils.sbConcatArrays(tmp1, tmp2, tmp3);
		// releaseArray takes a holder so it can replace the reference; reading holder[0] back
		// keeps the local in step with it. The same pattern recurs in every method.
		holder = new byte[][] { tmp1 };
		SBUtils.releaseArray(holder);
		tmp1 = holder[0];
		holder = new byte[][] { tmp2 };
		SBUtils.releaseArray(holder);
		tmp2 = holder[0];
		holder = new byte[][] { tmp3 };
		SBUtils.releaseArray(holder);
		tmp3 = holder[0];
		// versions above 4 (compared unsigned) carry rename flags
		if (Integer.compareUnsigned(FSFTPVersion, 4) > 0)
		{
			// The old msg moves into tmp1 so it can be released once the flags are appended. After
			// that, msg refers only to the new array.
			tmp1 = msg;
			tmp2 = SBUtils.getBytes32(FExtendedProperties.getRenameFlagsUInt32());
			msg = SBUtils.sbConcatArrays(tmp1, tmp2);
			holder = new byte[][] { tmp1 };
			SBUtils.releaseArray(holder);
			tmp1 = holder[0];
			holder = new byte[][] { tmp2 };
			SBUtils.releaseArray(holder);
			tmp2 = holder[0];
		}
		// The 5 bytes left at the front are room for the SFTP header, a uint32 length and the
		// one-byte type passed to sendOnTransportLayer.
		SBUtils.sbMove(msg, 0, FOutBuffer, 5, msg != null ? msg.length : 0);
		// The length is read before msg is released, since the release may replace msg through
		// holder.
		toSend = msg != null ? msg.length : 0;
		holder = new byte[][] { msg };
		SBUtils.releaseArray(holder);
		msg = holder[0];
		// SSH_FXP_RENAME
		sendOnTransportLayer(toSend, (byte)18);
	}

	/**
	 * A null attributes is replaced by defaults made here and freed after serialization; a
	 * caller's object is never freed. Above version 3 the caller's object is changed to the
	 * directory file type.
	 */
	protected final void sendMkDir(byte[] path, TElSftpFileAttributes attributes)
	{
		byte[] msg = new byte[0];
		byte[] tmp1 = new byte[0], tmp2 = new byte[0], tmp3 = new byte[0];
		boolean defAttr = false;
		int toSend = 0;
		byte[][] holder;

		defAttr = false;
		if (attributes == null)
		{
			defAttr = true;
			TElSftpFileAttributes[] attributesRef = new TElSftpFileAttributes[] { attributes };
			SBSftpCommon.writeDefaultAttributes(attributesRef);
			attributes = attributesRef[0];
		}
		// versions above 3 (compared unsigned) carry the file type
		if (Integer.compareUnsigned(FSFTPVersion, 3) > 0)
		{
			// directory file type
			attributes.setFileTypeByte((byte)2);
		}
		tmp1 = SBUtils.getBytes32(FCurrentID);
		tmp2 = SBSSHUtils.writeString(path, false);
		// Serialized for the negotiated version, so the file type must already be set.
		tmp3 = attributes.saveToBuffer(FSFTPVersion);
		msg = SBUtils.sbConcatArrays(tmp1, tmp2, tmp3);
		holder = new byte[][] { tmp1 };
		SBUtils.releaseArray(holder);
		tmp1 = holder[0];
		holder = new byte[][] { tmp2 };
		SBUtils.releaseArray(holder);
		tmp2 = holder[0];
		holder = new byte[][] { tmp3 };
		SBUtils.releaseArray(holder);
		tmp3 = holder[0];
		SBUtils.sbMove(msg, 0, FOutBuffer, 5, msg != null ? msg.length : 0);
		// Freed only after tmp3 has been built and copied out, and only when the defaults were
		// made here.
		if (defAttr)
		{
			Object[] attributesObj = new Object[] { attributes };
			SBUtils.freeAndNil(attributesObj);
			attributes = (TElSftpFileAttributes)attributesObj[0];
		}
		toSend = msg != null ? msg.length : 0;
		holder = new byte[][] { msg };
		SBUtils.releaseArray(holder);
		msg = holder[0];
		// SSH_FXP_MKDIR
		sendOnTransportLayer(toSend, (byte)14);

	}

	/**
	 * Body is the ID followed by the path.
	 */
	protected final void sendRmDir(byte[] path)
	{
		byte[] msg = new byte[0];
		byte[] tmp1 = new byte[0], tmp2 = new byte[0];
		int toSend = 0;
		byte[][] holder;
		tmp1 = SBUtils.getBytes32(FCurrentID);
		tmp2 = SBSSHUtils.writeString(path, false);
		msg = SBUtils.sbConcatArrays(tmp1, tmp2);
		holder = new byte[][] { tmp1 };
		SBUtils.releaseArray(holder);
		tmp1 = holder[0];
		holder = new byte[][] { tmp2 };
		SBUtils.releaseArray(holder);
		tmp2 = holder[0];
		SBUtils.sbMove(msg, 0, FOutBuffer, 5, msg != null ? msg.length : 0);
		toSend = msg != null ? msg.length : 0;
		holder = new byte[][] { msg };
		SBUtils.releaseArray(holder);
		msg = holder[0];
		// SSH_FXP_RMDIR
		sendOnTransportLayer(toSend, (byte)15);
	}

	/**
	 * Above version 3, a uint32 of requested attribute flags taken from FExtendedProperties
	 * follows the path.
	 */
	protected final void sendStat(byte[] path)
	{
		byte[] msg = new byte[0];
		byte[] tmp1 = new byte[0], tmp2 = new byte[0], tmp3 = new byte[0];
		int toSend = 0;
		byte[][] holder;

		tmp1 = SBUtils.getBytes32(FCurrentID);
		tmp2 = SBSSHUtils.writeString(path, false);
		// versions up to 3 (compared unsigned) send no attribute flags
		if (Integer.compareUnsigned(FSFTPVersion, 3) <= 0)
		{
			msg = SBUtils.sbConcatArrays(tmp1, tmp2);
		}
		else
		{
			tmp3 = SBUtils.getBytes32(FExtendedProperties.requestAttributesByVersion(FSFTPVersion));
			msg = SBUtils.sbConcatArrays(tmp1, tmp2, tmp3);
			holder = new byte[][] { tmp3 };
			SBUtils.releaseArray(holder);
			tmp3 = holder[0];
		}
		holder = new byte[][] { tmp1 };
		SBUtils.releaseArray(holder);
		tmp1 = holder[0];
		holder = new byte[][] { tmp2 };
		SBUtils.releaseArray(holder);
		tmp2 = holder[0];
		SBUtils.sbMove(msg, 0, FOutBuffer, 5, msg != null ? msg.length : 0);
		toSend = msg != null ? msg.length : 0;
		holder = new byte[][] { msg };
		SBUtils.releaseArray(holder);
		msg = holder[0];
		// SSH_FXP_STAT
		sendOnTransportLayer(toSend, (byte)17);
	}

	/**
	 * Same layout and version rule as sendStat.
	 */
	protected final void sendLStat(byte[] path)
	{
		byte[] msg = new byte[0];
		byte[] tmp1 = new byte[0], tmp2 = new byte[0], tmp3 = new byte[0];
		int toSend = 0;
		byte[][] holder;

		tmp1 = SBUtils.getBytes32(FCurrentID);
		tmp2 = SBSSHUtils.writeString(path, false);
		// versions up to 3 (compared unsigned) send no attribute flags
		if (Integer.compareUnsigned(FSFTPVersion, 3) <= 0)
		{
			msg = SBUtils.sbConcatArrays(tmp1, tmp2);
		}
		else
		{
			tmp3 = SBUtils.getBytes32(FExtendedProperties.requestAttributesByVersion(FSFTPVersion));
			msg = SBUtils.sbConcatArrays(tmp1, tmp2, tmp3);
			holder = new byte[][] { tmp3 };
			SBUtils.releaseArray(holder);
			tmp3 = holder[0];
		}
		holder = new byte[][] { tmp1 };
		SBUtils.releaseArray(holder);
		tmp1 = holder[0];
		holder = new byte[][] { tmp2 };
		SBUtils.releaseArray(holder);
		tmp2 = holder[0];
		SBUtils.sbMove(msg, 0, FOutBuffer, 5, msg != null ? msg.length : 0);
		toSend = msg != null ? msg.length : 0;
		holder = new byte[][] { msg };
		SBUtils.releaseArray(holder);
		msg = holder[0];
		// SSH_FXP_LSTAT
		sendOnTransportLayer(toSend, (byte)7);
	}

	/**
	 * Same layout as sendStat, with the handle in place of the path.
	 */
	protected final void sendFStat(byte[] handle)
	{
		byte[] msg = new byte[0];
		byte[] tmp1 = new byte[0], tmp2 = new byte[0], tmp3 = new byte[0];
		int toSend = 0;
		byte[][] holder;

		tmp1 = SBUtils.getBytes32(FCurrentID);
		tmp2 = SBSSHUtils.writeString(handle, false);
		// versions up to 3 (compared unsigned) send no attribute flags
		if (Integer.compareUnsigned(FSFTPVersion, 3) <= 0)
		{
			msg = SBUtils.sbConcatArrays(tmp1, tmp2);
		}
		else
		{
			tmp3 = SBUtils.getBytes32(FExtendedProperties.requestAttributesByVersion(FSFTPVersion));
			msg = SBUtils.sbConcatArrays(tmp1, tmp2, tmp3);
			holder = new byte[][] { tmp3 };
			SBUtils.releaseArray(holder);
			tmp3 = holder[0];
		}
		holder = new byte[][] { tmp1 };
		SBUtils.releaseArray(holder);
		tmp1 = holder[0];
		holder = new byte[][] { tmp2 };
		SBUtils.releaseArray(holder);
		tmp2 = holder[0];
		SBUtils.sbMove(msg, 0, FOutBuffer, 5, msg != null ? msg.length : 0);
		toSend = msg != null ? msg.length : 0;
		holder = new byte[][] { msg };
		SBUtils.releaseArray(holder);
		msg = holder[0];
		// SSH_FXP_FSTAT
		sendOnTransportLayer(toSend, (byte)8);
	}

	/**
	 * attributes must not be null; unlike sendMkDir, no defaults are substituted.
	 */
	protected final void sendSetStat(byte[] path, TElSftpFileAttributes attributes)
	{
		byte[] msg = new byte[0];
		byte[] tmp1 = new byte[0], tmp2 = new byte[0], tmp3 = new byte[0];
		int toSend = 0;
		byte[][] holder;

		tmp1 = SBUtils.getBytes32(FCurrentID);
		tmp2 = SBSSHUtils.writeString(path, false);
		tmp3 = attributes.saveToBuffer(FSFTPVersion);
		msg = SBUtils.sbConcatArrays(tmp1, tmp2, tmp3);
		holder = new byte[][] { tmp3 };
		SBUtils.releaseArray(holder);
		tmp3 = holder[0];
		holder = new byte[][] { tmp1 };
		SBUtils.releaseArray(holder);
		tmp1 = holder[0];
		holder = new byte[][] { tmp2 };
		SBUtils.releaseArray(holder);
		tmp2 = holder[0];
		SBUtils.sbMove(msg, 0, FOutBuffer, 5, msg != null ? msg.length : 0);
		toSend = msg != null ? msg.length : 0;
		holder = new byte[][] { msg };
		SBUtils.releaseArray(holder);
		msg = holder[0];
		// SSH_FXP_SETSTAT
		sendOnTransportLayer(toSend, (byte)9);
	}

	/**
	 * Same layout as sendSetStat, with the handle in place of the path; attributes must not be
	 * null.
	 */
	protected final void sendFSetStat(byte[] handle, TElSftpFileAttributes attributes)
	{
		byte[] msg = new byte[0];
		byte[] tmp1 = new byte[0], tmp2 = new byte[0], tmp3 = new byte[0];
		int toSend = 0;
		byte[][] holder;

		tmp1 = SBUtils.getBytes32(FCurrentID);
		tmp2 = SBSSHUtils.writeString(handle, false);
		tmp3 = attributes.saveToBuffer(FSFTPVersion);
		msg = SBUtils.sbConcatArrays(tmp1, tmp2, tmp3);
		holder = new byte[][] { tmp3 };
		SBUtils.releaseArray(holder);
		tmp3 = holder[0];
		holder = new byte[][] { tmp1 };
		SBUtils.releaseArray(holder);
		tmp1 = holder[0];
		holder = new byte[][] { tmp2 };
		SBUtils.releaseArray(holder);
		tmp2 = holder[0];
		SBUtils.sbMove(msg, 0, FOutBuffer, 5, msg != null ? msg.length : 0);
		toSend = msg != null ? msg.length : 0;
		holder = new byte[][] { msg };
		SBUtils.releaseArray(holder);
		msg = holder[0];
		// SSH_FXP_FSETSTAT
		sendOnTransportLayer(toSend, (byte)10);
	}

	protected final void sendReadlink(byte[] path)
	{
		byte[] msg = new byte[0];
		byte[] tmp1 = new byte[0], tmp2 = new byte[0];
		int toSend = 0;
		byte[][] holder;
		tmp1 = SBUtils.getBytes32(FCurrentID);
		tmp2 = SBSSHUtils.writeString(path, false);
		msg = SBUtils.sbConcatArrays(tmp1, tmp2);
		holder = new byte[][] { tmp1 };
		SBUtils.releaseArray(holder);
		tmp1 = holder[0];
		holder = new byte[][] { tmp2 };
		SBUtils.releaseArray(holder);
		tmp2 = holder[0];
		SBUtils.sbMove(msg, 0, FOutBuffer, 5, msg != null ? msg.length : 0);
		toSend = msg != null ? msg.length : 0;
		holder = new byte[][] { msg };
		SBUtils.releaseArray(holder);
		msg = holder[0];
		// SSH_FXP_READLINK
		sendOnTransportLayer(toSend, (byte)19);
	}

	/**
	 * linkPath is written before targetPath. Swapping the arguments swaps which path becomes the
	 * link.
	 */
	protected final void sendSymlink(byte[] linkPath, byte[] targetPath)
	{
		byte[] msg = new byte[0];
		byte[] tmp1 = new byte[0], tmp2 = new byte[0], tmp3 = new byte[0];
		int toSend = 0;
		byte[][] holder;

		tmp1 = SBUtils.getBytes32(FCurrentID);
		tmp2 = SBSSHUtils.writeString(linkPath, false);
		tmp3 = SBSSHUtils.writeString(targetPath, false);
		msg = SBUtils.sbConcatArrays(tmp1, tmp2, tmp3);
		holder = new byte[][] { tmp3 };
		SBUtils.releaseArray(holder);
		tmp3 = holder[0];
		holder = new byte[][] { tmp1 };
		SBUtils.releaseArray(holder);
		tmp1 = holder[0];
		holder = new byte[][] { tmp2 };
		SBUtils.releaseArray(holder);
		tmp2 = holder[0];
		SBUtils.sbMove(msg, 0, FOutBuffer, 5, msg != null ? msg.length : 0);
		toSend = msg != null ? msg.length : 0;
		holder = new byte[][] { msg };
		SBUtils.releaseArray(holder);
		msg = holder[0];
		// SSH_FXP_SYMLINK
		sendOnTransportLayer(toSend, (byte)20);
	}

}
