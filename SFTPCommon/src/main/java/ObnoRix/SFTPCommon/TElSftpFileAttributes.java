/*
 * Holds the attributes of one SFTP file and converts them to and from their wire form, with one
 * layout for protocol version 3 and below and another for 4 and above, where some fields need
 * version 5 or 6. A bitmask of included attributes decides which fields saveToBuffer writes.
 * loadFromBuffer rebuilds that mask from the flags word it reads, so callers must set the mask as
 * well as the values before saving. Times are kept as seconds plus a separate sub-second field,
 * and the Date accessors convert through SBSftpCommon. The permissions word carries both mode bits
 * and file-type bits, which getFileType and getDirectory read alongside a one-byte type code. ACEs
 * and extended attributes live in two owned lists whose entries the remove, clear and Destroy
 * methods free.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.SSHCommon.SBSSHUtils;

import java.util.Date;

import org.freepascal.rtl.TObject;

public class TElSftpFileAttributes extends TObject { 
	/**
	 * Size in bytes, written as 8 bytes when attribute code 1 is included.
	 */
	long FSize; 

	/**
	 * Allocated size, carried only for version 6 and above under attribute code 16384.
	 */
	long FAllocationSize; 
	/**
	 * Owner and group as raw bytes, written as length-prefixed strings from version 4 on; version
	 * 3 sends the numeric FUID and FGID instead.
	 */
	byte[] FOwner; 
	byte[] FGroup; 
	int FUID;
	int FGID;

	/**
	 * Seconds part of each timestamp; the matching ...MS field holds the sub-second value, which
	 * is used on the wire only when attribute code 512 is included.
	 */
	long FATime;
	long FMTime;
	
	long FCTime;

	/**
	 * Bitmask of internal attribute codes: 1 size, 2 owner, 4 group, 8 UID, 16 GID, 32
	 * permissions, 64 FATime, 128 FMTime, 256 FCTime, 512 sub-second parts, 1024 attrib bits, 2048
	 * ACL, 4096 extended, 8192 FCATime, 16384 allocation size, 32768 text hint, 65536 MIME type,
	 * 131072 link count, 262144 untranslated name. These differ from the wire flag values, which
	 * saveToBuffer and loadFromBuffer translate.
	 */
	int FIncludedAttributes; 
	/**
	 * Owned lists of TSBSftpExtendedAttribute and TSBSftpACE entries; each entry is freed before
	 * it leaves its list.
	 */
	ArrayList FExtendedAttributes;
	ArrayList FACEs; 
	int FACLFlags; 
	long FCATime;

	/**
	 * FAttribBits is written from version 5, while FAttribBitsValid goes out only from version 6.
	 */
	int FAttribBits; 
	int FAttribBitsValid; 
	
	int FATimeMS;
	int FCTimeMS;
    int FCATimeMS;
    
    /**
     * Wire type code. Codes 1 to 9 map to TSBSftpFileType values in getFileType, and 0 defers to
     * the type bits of FPermissions.
     */
    byte FFileType;

    int FMTimeMS;	

    /**
     * Permission bits sit in the low 12 bits and file-type bits in 0xF000.
     */
    int FPermissions;
    TSBSftpTextHint FTextHint;
    String FMimeType;
    int FLinkCount;
    String FUntranslatedName;
    
/**
 * Without code 512, the seconds are rounded by getATimeSeconds and the sub-second part passed is
 * 0. With it, the raw seconds and FATimeMS go to encodeSFTPTime unchanged.
 */
public final Date getATime() {
	Date result = null;
	if (!isAttributeIncluded(512))
		result = SBSftpCommon.encodeSFTPTime(getATimeSeconds(), 0);
	else
		result = SBSftpCommon.encodeSFTPTime(FATime, FATimeMS);
	return result;
}

/**
 * Same rule as getATime, applied to FMTime and FMTimeMS.
 */
public final Date getMTime() {
	Date result = null;
	if (!isAttributeIncluded(512))
		result = SBSftpCommon.encodeSFTPTime(getMTimeSeconds(), 0);
	else
		result = SBSftpCommon.encodeSFTPTime(FMTime, FMTimeMS);
	return result;
}

/**
 * Same rule as getATime, applied to FCTime and FCTimeMS.
 */
public final Date getCTime() {
	Date result = null;
	if (!isAttributeIncluded(512))
		result = SBSftpCommon.encodeSFTPTime(getCTimeSeconds(), 0);
	else
		result = SBSftpCommon.encodeSFTPTime(FCTime, FCTimeMS);
	return result;
}

/**
 * Same rule as getATime, applied to FCATime and FCATimeMS.
 */
public final Date getCATime() {
	Date result = null;
	if (!isAttributeIncluded(512))
		result = SBSftpCommon.encodeSFTPTime(getCATimeSeconds(), 0);
	else
		result = SBSftpCommon.encodeSFTPTime(FCATime, FCATimeMS);
	return result;
}

/**
 * Keeps only the low 32 bits of FATime: values from 2147483648 come back negative, and 4294967296
 * or more wraps.
 */
public final int getATimeCardinal() {
	int result = 0;
	result = (int) FATime;
	return result;
}

public final int getMTimeCardinal() {
	int result = 0;
	result = (int) FMTime;
	return result;
}

public final int getCTimeCardinal() {
	int result = 0;
	result = (int) FCTime;
	return result;
}

public final int getCATimeCardinal() {
	int result = 0;
	result = (int) FCATime;
	return result;
}

// Rounds up when the sub-second part, taken as unsigned, is at least 500000000.
public final long getATimeSeconds() {
	long result = 0;
	result = FATime;
	// XOR with 0x80000000 shifts the unsigned range onto the signed one so a signed compare works
	// unsigned; -1647483648 is 500000000 shifted this way. Example: FATime 100 gives 101 with
	// FATimeMS 600000000, 100 with 499999999, and 101 with -1, which is unsigned 4294967295.
	if ((FATimeMS ^ 0x80000000) >= -1647483648)
		result++;
	return result;
}

public final long getMTimeSeconds() {
	long result = 0;
	result = FMTime;
	if ((FMTimeMS ^ 0x80000000) >= -1647483648)
		result++;
	return result;
}

public final long getCTimeSeconds() {
	long result = 0;
	result = FCTime;
	if ((FCTimeMS ^ 0x80000000) >= -1647483648)
		result++;
	return result;
}

public final long getCATimeSeconds() {
	long result = 0;
	result = FCATime;
	if ((FCATimeMS ^ 0x80000000) >= -1647483648)
		result++;
	return result;
}

public final TSBSftpFileType getFileType() {
	TSBSftpFileType result = TSBSftpFileType.ftFile;
	// Masking with 0xFF reads the byte as 0 to 255, so a stored byte such as (byte) 200 reaches
	// the default and gives ftUnknown.
	switch (FFileType & ((short) 0xFF)) {
		case 1:
			result = TSBSftpFileType.ftFile;
			break;
		case 2:
			result = TSBSftpFileType.ftDirectory;
			break;
		case 3:
			result = TSBSftpFileType.ftSymblink;
			break;
		case 4:
			result = TSBSftpFileType.ftSpecial;
			break;
		case 5:
			result = TSBSftpFileType.ftUnknown;
			break;
		case 6:
			result = TSBSftpFileType.ftSocket;
			break;
		case 7:
			result = TSBSftpFileType.ftCharDevice;
			break;
		case 8:
			result = TSBSftpFileType.ftBlockDevice;
			break;
		case 9:
			result = TSBSftpFileType.ftFIFO;
			break;
		case 0:
			// no explicit type: derive it from the file type bits of the permissions
			if ((FPermissions & 0xF000) >= 0x1000) {
				switch (FPermissions & 0xF000) {
					case 0x1000:
						result = TSBSftpFileType.ftFIFO;
						return result;
					case 0x2000:
						result = TSBSftpFileType.ftCharDevice;
						return result;
					case 0x4000:
						result = TSBSftpFileType.ftDirectory;
						return result;
					case 0x6000:
						result = TSBSftpFileType.ftBlockDevice;
						return result;
					case 0x8000:
						result = TSBSftpFileType.ftFile;
						return result;
					case 0xA000:
						result = TSBSftpFileType.ftSymblink;
						return result;
					case 0xC000:
						result = TSBSftpFileType.ftSocket;
						return result;
				}
			}
			result = TSBSftpFileType.ftUnknown;
			break;
		default:
			result = TSBSftpFileType.ftUnknown;
	}
	return result;
}

public final boolean getUserRead() {
	boolean result = false;
	// Masking leaves either 0 or the bit itself, and the XOR then compares it unsigned against 0,
	// so the result is true only when 0x100 is set. Example: permissions 0x1A4 give true and 0x0A4
	// give false.
	if (((FPermissions & 0x100) ^ 0x80000000) <= ((int) 0x80000000))
		result = false;
	else
		result = true;
	return result;
}

public final boolean getUserWrite() {
	boolean result = false;
	// Same unsigned test as getUserRead, on bit 0x80.
	if (((FPermissions & 0x80) ^ 0x80000000) <= ((int) 0x80000000))
		result = false;
	else
		result = true;
	return result;
}

public final boolean getUserExecute() {
	boolean result = false;
	if (((FPermissions & 0x40) ^ 0x80000000) <= ((int) 0x80000000))
		result = false;
	else
		result = true;
	return result;
}

public final boolean getGroupRead() {
	boolean result = false;
	if (((FPermissions & 0x20) ^ 0x80000000) <= ((int) 0x80000000))
		result = false;
	else
		result = true;
	return result;
}

public final boolean getGroupWrite() {
	boolean result = false;
	if (((FPermissions & 0x10) ^ 0x80000000) <= ((int) 0x80000000))
		result = false;
	else
		result = true;
	return result;
}

public final boolean getGroupExecute() {
	boolean result = false;
	if (((FPermissions & 0x08) ^ 0x80000000) <= ((int) 0x80000000))
		result = false;
	else
		result = true;
	return result;
}

public final boolean getOtherRead() {
	boolean result = false;
	if (((FPermissions & 0x04) ^ 0x80000000) <= ((int) 0x80000000))
		result = false;
	else
		result = true;
	return result;
}

public final boolean getOtherWrite() {
	boolean result = false;
	if (((FPermissions & 0x02) ^ 0x80000000) <= ((int) 0x80000000))
		result = false;
	else
		result = true;
	return result;
}

public final boolean getOtherExecute() {
	boolean result = false;
	if (((FPermissions & 0x01) ^ 0x80000000) <= ((int) 0x80000000))
		result = false;
	else
		result = true;
	return result;
}

public final boolean getUIDBit() {
	boolean result = false;
	// Tests bit 0x800, the highest of the twelve permission bits; the type bits above it play no
	// part.
	if (((FPermissions & 0x800) ^ 0x80000000) <= ((int) 0x80000000))
		result = false;
	else
		result = true;
	return result;
}

public final boolean getGIDBit() {
	boolean result = false;
	if (((FPermissions & 0x400) ^ 0x80000000) <= ((int) 0x80000000))
		result = false;
	else
		result = true;
	return result;
}

public final boolean getStickyBit() {
	boolean result = false;
	if (((FPermissions & 0x200) ^ 0x80000000) <= ((int) 0x80000000))
		result = false;
	else
		result = true;
	return result;
}

/**
 * Valid indexes for getACE run from 0 to this count minus 1.
 */
public final int getACECount() {
	int result = 0;
	result = FACEs.getCount();
	return result;
}

public final int getExtendedAttributeCount() {
	int result = 0;
	result = FExtendedAttributes.getCount();
	return result;
}

public final boolean getDirectory() {
	boolean result = false;
	// The result is true if either source says directory. FFileType 2 with regular-file type bits
	// still reads as a directory, and setDirectory updates both sources together.
	result = ((FPermissions & 0xF000) == 0x4000);
	if (!result)
		result = ((FFileType & ((short) 0xFF)) == 2);
	return result;
}

public final void setATime(Date Value) {
	long[] seconds = new long[1];
	seconds[0] = FATime;
	int[] millis = new int[1];
	millis[0] = FATimeMS;
	// One-element arrays act as in/out parameters: they carry the current values into
	// decodeSFTPTime, and whatever is left in them is stored back. The included mask is not
	// touched, so saveToBuffer writes the new time only if code 64 is already set.
	SBSftpCommon.decodeSFTPTime(Value, seconds, millis);
	FATime = seconds[0];
	FATimeMS = millis[0];
}

public final void setMTime(Date Value) {
	long[] seconds = new long[1];
	seconds[0] = FMTime;
	int[] millis = new int[1];
	millis[0] = FMTimeMS;
	SBSftpCommon.decodeSFTPTime(Value, seconds, millis);
	FMTime = seconds[0];
	FMTimeMS = millis[0];
}

public final void setCTime(Date Value) {
	long[] seconds = new long[1];
	seconds[0] = FCTime;
	int[] millis = new int[1];
	millis[0] = FCTimeMS;
	SBSftpCommon.decodeSFTPTime(Value, seconds, millis);
	FCTime = seconds[0];
	FCTimeMS = millis[0];
}

public final void setCATime(Date Value) {
	long[] seconds = new long[1];
	seconds[0] = FCATime;
	int[] millis = new int[1];
	millis[0] = FCATimeMS;
	SBSftpCommon.decodeSFTPTime(Value, seconds, millis);
	FCATime = seconds[0];
	FCATimeMS = millis[0];
}

public final void setATimeCardinal(int Value) {
	// Stores Value as unsigned, because masking with 0xFFFFFFFFL zero-extends: -1 becomes
	// 4294967295.
	FATime = Value & 0xFFFFFFFFl;
}

public final void setMTimeCardinal(int Value) {
	FMTime = Value & 0xFFFFFFFFl;
}

public final void setCTimeCardinal(int Value) {
	FCTime = Value & 0xFFFFFFFFl;
}

public final void setCATimeCardinal(int Value) {
	FCATime = Value & 0xFFFFFFFFl;
}

public final void setFileType(TSBSftpFileType Value) {
	// ftUnknown and any value without a case get 5, the code that getFileType reads back as
	// ftUnknown; this setter never produces 0.
	switch (Value) {
		case ftFile: {
			FFileType = 1;
			break;
		}
		case ftDirectory: {
			FFileType = 2;
			break;
		}
		case ftSymblink: {
			FFileType = 3;
			break;
		}
		case ftSpecial: {
			FFileType = 4;
			break;
		}
		case ftSocket: {
			FFileType = 6;
			break;
		}
		case ftCharDevice: {
			FFileType = 7;
			break;
		}
		case ftBlockDevice: {
			FFileType = 8;
			break;
		}
		case ftFIFO: {
			FFileType = 9;
			break;
		}
		default:
			FFileType = 5;
	}
}

/**
 * Sets or clears 0x100 alone; every other permission and type bit keeps its value.
 */
public final void setUserRead(boolean Value) {
	if (!Value)
		FPermissions = FPermissions & ~0x100;
	else
		FPermissions = FPermissions | 0x100;
}

public final void setUserWrite(boolean Value) {
	if (!Value)
		FPermissions = FPermissions & ~0x80;
	else
		FPermissions = FPermissions | 0x80;
}

public final void setUserExecute(boolean Value) {
	if (!Value)
		FPermissions = FPermissions & ~0x40;
	else
		FPermissions = FPermissions | 0x40;
}

public final void setGroupRead(boolean Value) {
	if (!Value)
		FPermissions = FPermissions & ~0x20;
	else
		FPermissions = FPermissions | 0x20;
}

public final void setGroupWrite(boolean Value) {
	if (!Value)
		FPermissions = FPermissions & ~0x10;
	else
		FPermissions = FPermissions | 0x10;
}

public final void setGroupExecute(boolean Value) {
	if (!Value)
		FPermissions = FPermissions & ~0x08;
	else
		FPermissions = FPermissions | 0x08;
}

public final void setOtherRead(boolean Value) {
	if (!Value)
		FPermissions = FPermissions & ~0x04;
	else
		FPermissions = FPermissions | 0x04;
}

public final void setOtherWrite(boolean Value) {
	if (!Value)
		FPermissions = FPermissions & ~0x02;
	else
		FPermissions = FPermissions | 0x02;
}

public final void setOtherExecute(boolean Value) {
	if (!Value)
		FPermissions = FPermissions & ~0x01;
	else
		FPermissions = FPermissions | 0x01;
}

public final void setUIDBit(boolean Value) {
	if (!Value)
		FPermissions = FPermissions & ~0x800;
	else
		FPermissions = FPermissions | 0x800;
}

public final void setGIDBit(boolean Value) {
	if (!Value)
		FPermissions = FPermissions & ~0x400;
	else
		FPermissions = FPermissions | 0x400;
}

public final void setStickyBit(boolean Value) {
	if (!Value)
		FPermissions = FPermissions & ~0x200;
	else
		FPermissions = FPermissions | 0x200;
}

/**
 * Keeps FFileType and the permission type bits in step: false gives regular file (1 and 0x8000),
 * true gives directory (2 and 0x4000), and the twelve permission bits are kept. Example: 0x41ED
 * with false becomes 0x81ED.
 */
public final void setDirectory(boolean Value) {
	if (!Value) {
		FFileType = 1;
		FPermissions = (FPermissions & ~0xF000) | 0x8000;
	}
	else {
		FFileType = 2;
		FPermissions = (FPermissions & ~0xF000) | 0x4000;
	}
}

public final TSBSftpACE getACE(int Index) {
	TSBSftpACE result = null;
	// A negative index or one at or past the count returns null instead of throwing, so callers
	// must check the result.
	if ((Index < 0) || (FACEs.getCount() <= Index))
		result = null;
	else
		result = (TSBSftpACE) FACEs.getItem(Index);
	return result;
}

public final TSBSftpExtendedAttribute getExtendedAttribute(int Index) {
	TSBSftpExtendedAttribute result = null;
	if ((Index < 0) || (FExtendedAttributes.getCount() <= Index))
		result = null;
	else
		result = (TSBSftpExtendedAttribute) FExtendedAttributes.getItem(Index);
	return result;
}

/**
 * Starts with an empty mask, so every nonzero code reads as not included. Until codes are set,
 * saveToBuffer writes only the flags word, plus the type byte for version 4 and above.
 */
public TElSftpFileAttributes() {
	TElSftpFileAttributes attributes = this;
	FIncludedAttributes = 0;

	FACEs = new ArrayList();
	FExtendedAttributes = new ArrayList();
	FAttribBitsValid = 0;
	FACLFlags = 0;
}

@Override
public void Destroy() {
	// Entries are freed through clearACEs and clearExtendedAttributes before each list is
	// released. Each one-element holder lets the helper replace the reference, and the field takes
	// back whatever the helper leaves. The base Destroy runs last.
	clearACEs();
	Object[] os = new Object[1];
	os[0] = FACEs;
	SBUtils.freeAndNil(os);
	FACEs = (ArrayList) os[0];
	clearExtendedAttributes();
	Object[] os1 = new Object[1];
	os1[0] = FExtendedAttributes;
	SBUtils.freeAndNil(os1);
	FExtendedAttributes = (ArrayList) os1[0];
	byte[][] bs = new byte[1][];
	bs[0] = FOwner;
	SBUtils.releaseArray(bs);
	FOwner = bs[0];
	byte[][] bs1 = new byte[1][];
	bs1[0] = FGroup;
	SBUtils.releaseArray(bs1);
	FGroup = bs1[0];
	String[] ss = new String[1];
	ss[0] = FMimeType;
	SBUtils.releaseString(ss);
	FMimeType = ss[0];
	String[] ss1 = new String[1];
	ss1[0] = FUntranslatedName;
	SBUtils.releaseString(ss1);
	FUntranslatedName = ss1[0];
	super.Destroy();
}

/**
 * Does nothing when dst is null. Scalars and strings are copied, but the FOwner and FGroup arrays
 * are shared by reference, so an in-place change to one array shows in both objects. The ACE and
 * extended-attribute lists of dst are emptied and rebuilt from new entries whose byte arrays are
 * cloned.
 */
public final void copyTo(TElSftpFileAttributes dst) {
	int i = 0;
	int ind = 0;
	if (dst != null) {
		dst.FFileType = (byte) (FFileType & ((short) 0xFF));
		dst.FSize = FSize;
		dst.FAllocationSize = FAllocationSize;
		dst.FUID = FUID;
		dst.FGID = FGID;
		dst.FPermissions = FPermissions;
		dst.FIncludedAttributes = FIncludedAttributes;
		dst.FOwner = FOwner;
		dst.FGroup = FGroup;
		dst.FATime = FATime;
		dst.FMTime = FMTime;
		dst.FCTime = FCTime;
		dst.FCATime = FCATime;
		dst.FATimeMS = FATimeMS;
		dst.FMTimeMS = FMTimeMS;
		dst.FCTimeMS = FCTimeMS;
		dst.FCATimeMS = FCATimeMS;
		dst.FAttribBits = FAttribBits;
		dst.FAttribBitsValid = FAttribBitsValid;
		dst.FACLFlags = FACLFlags;
		dst.FTextHint = FTextHint;
		dst.FMimeType = FMimeType;
		dst.FLinkCount = FLinkCount;
		dst.FUntranslatedName = FUntranslatedName;
		dst.clearExtendedAttributes();
		dst.clearACEs();
		// Each ACE is appended to dst and filled through the index addACE returns, so dst keeps
		// the source order.
		for (i = 0; i <= getACECount() - 1; i++) {
			ind = dst.addACE();
			dst.getACE(ind).FACEType = getACE(i).FACEType;
			dst.getACE(ind).FACEFlags = getACE(i).FACEFlags;
			dst.getACE(ind).FACEMask = getACE(i).FACEMask;
			dst.getACE(ind).setWho(SBUtils.cloneArray(getACE(i).FWho));
		}
		for (i = 0; i <= getExtendedAttributeCount() - 1; i++) {
			ind = dst.addExtendedAttribute();
			dst.getExtendedAttribute(ind).setExtType(SBUtils.cloneArray(getExtendedAttribute(i).FExtType));
			dst.getExtendedAttribute(ind).setExtData(SBUtils.cloneArray(getExtendedAttribute(i).FExtData));
		}
	}
}

/**
 * Builds the attribute body for version Ver, then prefixes a 4-byte flags word naming the fields
 * present. Example: version 3 with only code 1 gives flag value 1 plus 8 size bytes, 12 bytes in
 * all; version 4 with the same mask gives 13 bytes, the extra one being the type byte.
 */
public final byte[] saveToBuffer(int Ver) {
	byte[] result = new byte[0];
	byte[] LACL = new byte[0];
	byte[] Tmp1 = new byte[0];
	byte[] Tmp2 = new byte[0];
	byte[] Tmp3 = new byte[0];
	int Flags = 0;
	int I = 0;
	if (Ver <= 3) {
		Flags = 0;
		result = SBUtils.emptyArray();
		if (isAttributeIncluded(1)) {
			Flags = Flags | 0x01;
			// result is still empty here, so the 8-byte size becomes the body directly without a
			// concatenation.
			result = SBUtils.getBytes64(getSize());
		}
		// Either UID or GID alone sends both as a pair under wire flag 0x02, because this layout
		// has no separate flags; a code that is not set still sends its current field value.
		if (isAttributeIncluded(8) || isAttributeIncluded(16)) {
			Flags = Flags | 0x02;
			Tmp1 = result;
			Tmp2 = SBUtils.getBytes32(getUID());
			Tmp3 = SBUtils.getBytes32(getGID());
			result = SBUtils.sbConcatArrays(Tmp1, Tmp2, Tmp3);
			{
				{
					// After each concatenation, the pieces go to releaseArray through a
					// one-element holder; result already holds the joined bytes, so the pieces are
					// no longer needed.
					byte[][] holder = new byte[1][];
					holder[0] = Tmp1;
					SBUtils.releaseArray(holder);
					Tmp1 = holder[0];
				}
			}
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp2;
					SBUtils.releaseArray(holder);
					Tmp2 = holder[0];
				}
			}
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp3;
					SBUtils.releaseArray(holder);
					Tmp3 = holder[0];
				}
			}
		}
		if (isAttributeIncluded(32)) {
			Flags = Flags | 0x04;
			Tmp1 = result;
			Tmp2 = SBUtils.getBytes32(getPermissions());
			result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp1;
					SBUtils.releaseArray(holder);
					Tmp1 = holder[0];
				}
			}
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp2;
					SBUtils.releaseArray(holder);
					Tmp2 = holder[0];
				}
			}
		}
		// Either time sends both under 0x08 as 32-bit seconds, rounded by the sub-second value,
		// with the cast keeping only the low 32 bits.
		if (isAttributeIncluded(64) || isAttributeIncluded(128)) {
			Flags = Flags | 0x08;
			Tmp1 = result;
			Tmp2 = SBUtils.getBytes32((int) getATimeSeconds());
			Tmp3 = SBUtils.getBytes32((int) getMTimeSeconds());
			result = SBUtils.sbConcatArrays(Tmp1, Tmp2, Tmp3);
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp1;
					SBUtils.releaseArray(holder);
					Tmp1 = holder[0];
				}
			}
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp2;
					SBUtils.releaseArray(holder);
					Tmp2 = holder[0];
				}
			}
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp3;
					SBUtils.releaseArray(holder);
					Tmp3 = holder[0];
				}
			}
		}
		// Extended attributes go out as a 32-bit count, then type and data as length-prefixed
		// strings for each entry; wire flag 0x80000000 is the top bit of the flags word.
		if (isAttributeIncluded(4096)) {
			Flags = Flags | 0x80000000;
			Tmp1 = result;
			Tmp2 = SBUtils.getBytes32(getExtendedAttributeCount());
			result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp1;
					SBUtils.releaseArray(holder);
					Tmp1 = holder[0];
				}
			}
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp2;
					SBUtils.releaseArray(holder);
					Tmp2 = holder[0];
				}
			}
			for (I = 0; I <= getExtendedAttributeCount() - 1; I++) {
				Tmp1 = result;
				Tmp2 = SBSSHUtils.writeString(getExtendedAttribute(I).getExtType(), false);
				Tmp3 = SBSSHUtils.writeString(getExtendedAttribute(I).getExtData(), false);
				result = SBUtils.sbConcatArrays(Tmp1, Tmp2, Tmp3);
				{
					{
						byte[][] holder = new byte[1][];
						holder[0] = Tmp1;
						SBUtils.releaseArray(holder);
						Tmp1 = holder[0];
					}
				}
				{
					{
						byte[][] holder = new byte[1][];
						holder[0] = Tmp2;
						SBUtils.releaseArray(holder);
						Tmp2 = holder[0];
					}
				}
				{
					{
						byte[][] holder = new byte[1][];
						holder[0] = Tmp3;
						SBUtils.releaseArray(holder);
						Tmp3 = holder[0];
					}
				}
			}
		}
	}
	else {
		Flags = 0;
		// From version 4 the body opens with the single type byte, ahead of every optional field.
		result = SBUtils.getByteArrayFromByte((byte) (getFileTypeByte() & ((short) 0xFF) & 0xFF));
		if (isAttributeIncluded(1)) {
			Flags = Flags | 0x01;
			Tmp1 = result;
			Tmp2 = SBUtils.getBytes64(getSize());
			result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp1;
					SBUtils.releaseArray(holder);
					Tmp1 = holder[0];
				}
			}
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp2;
					SBUtils.releaseArray(holder);
					Tmp2 = holder[0];
				}
			}
		}
		// Allocation size is written only from version 6, under wire flag 0x400.
		if ((Ver > 5) && isAttributeIncluded(16384)) {
			Flags = Flags | 0x0400;
			Tmp1 = result;
			Tmp2 = SBUtils.getBytes64(getAllocationSize());
			result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp1;
					SBUtils.releaseArray(holder);
					Tmp1 = holder[0];
				}
			}
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp2;
					SBUtils.releaseArray(holder);
					Tmp2 = holder[0];
				}
			}
		}
		// Owner and group share wire flag 0x80, so either code writes both, each as a
		// length-prefixed string.
		if (isAttributeIncluded(4) || isAttributeIncluded(2)) {
			Flags = Flags | 0x80;
			Tmp1 = result;
			Tmp2 = SBSSHUtils.writeString(getOwner(), false);
			Tmp3 = SBSSHUtils.writeString(getGroup(), false);
			result = SBUtils.sbConcatArrays(Tmp1, Tmp2, Tmp3);
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp1;
					SBUtils.releaseArray(holder);
					Tmp1 = holder[0];
				}
			}
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp2;
					SBUtils.releaseArray(holder);
					Tmp2 = holder[0];
				}
			}
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp3;
					SBUtils.releaseArray(holder);
					Tmp3 = holder[0];
				}
			}
		}
		if (isAttributeIncluded(32)) {
			Flags = Flags | 0x04;
			Tmp1 = result;
			// The 0x4000 type bit is cleared before writing, while the type byte at the start of
			// the body carries the kind. Example: 0x41ED goes out as 0x01ED.
			Tmp2 = SBUtils.getBytes32(getPermissions() & ~0x4000);
			result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp1;
					SBUtils.releaseArray(holder);
					Tmp1 = holder[0];
				}
			}
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp2;
					SBUtils.releaseArray(holder);
					Tmp2 = holder[0];
				}
			}
		}
		// Code 512 only sets wire flag 0x100 here, but it changes every time field that follows by
		// adding a 4-byte sub-second value.
		if (isAttributeIncluded(512)) {
			Flags |= 0x100;
		}
		// Times go out in the order FATime (0x08), FCTime (0x10), FMTime (0x20), then FCATime
		// (0x8000, version 6 and above). loadFromBuffer reads them in the same order, so
		// reordering one side breaks the other.
		if (isAttributeIncluded(64)) {
			Flags = Flags | 0x08;
			Tmp1 = result;
			if (!isAttributeIncluded(512)) {
				// Without 512, the field is 8 bytes of seconds, rounded by getATimeSeconds.
				Tmp2 = SBUtils.getBytes64(getATimeSeconds());
				result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
				{
					{
						byte[][] holder = new byte[1][];
						holder[0] = Tmp2;
						SBUtils.releaseArray(holder);
						Tmp2 = holder[0];
					}
				}
			}
			else {
				// With 512, the stored seconds are cut to their low 32 bits and zero-extended into
				// 8 bytes, followed by 4 bytes of FATimeMS without rounding. Example: FATime 7 and
				// FATimeMS 250 give 8 bytes for 7, then 4 bytes for 250.
				Tmp2 = SBUtils.getBytes64(getATimeCardinal() & 0xFFFFFFFFl);
				Tmp3 = SBUtils.getBytes32(getATimeMS());
				result = SBUtils.sbConcatArrays(Tmp1, Tmp2, Tmp3);
				{
					{
						byte[][] holder = new byte[1][];
						holder[0] = Tmp2;
						SBUtils.releaseArray(holder);
						Tmp2 = holder[0];
					}
				}
				{
					{
						byte[][] holder = new byte[1][];
						holder[0] = Tmp3;
						SBUtils.releaseArray(holder);
						Tmp3 = holder[0];
					}
				}
			}
			{
				// Tmp1 aliased the previous result, so it is released once after either branch.
				byte[][] holder = new byte[1][];
				holder[0] = Tmp1;
				SBUtils.releaseArray(holder);
				Tmp1 = holder[0];
			}
		}
		if (isAttributeIncluded(256)) {
			Flags = Flags | 0x0010;
			Tmp1 = result;
			if (!isAttributeIncluded(512)) {
				Tmp2 = SBUtils.getBytes64(getCTimeSeconds());
				result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
				{
					{
						byte[][] holder = new byte[1][];
						holder[0] = Tmp2;
						SBUtils.releaseArray(holder);
						Tmp2 = holder[0];
					}
				}
			}
			else {
				Tmp2 = SBUtils.getBytes64(getCTimeCardinal() & 0xFFFFFFFFl);
				Tmp3 = SBUtils.getBytes32(getCTimeMS());
				result = SBUtils.sbConcatArrays(Tmp1, Tmp2, Tmp3);
				{
					{
						byte[][] holder = new byte[1][];
						holder[0] = Tmp2;
						SBUtils.releaseArray(holder);
						Tmp2 = holder[0];
					}
				}
				{
					{
						byte[][] holder = new byte[1][];
						holder[0] = Tmp3;
						SBUtils.releaseArray(holder);
						Tmp3 = holder[0];
					}
				}
			}
			{
				byte[][] holder = new byte[1][];
				holder[0] = Tmp1;
				SBUtils.releaseArray(holder);
				Tmp1 = holder[0];
			}
		}
		if (isAttributeIncluded(128)) {
			Flags = Flags | 0x20;
			Tmp1 = result;
			if (!isAttributeIncluded(512)) {
				Tmp2 = SBUtils.getBytes64(getMTimeSeconds());
				result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
				{
					{
						byte[][] holder = new byte[1][];
						holder[0] = Tmp2;
						SBUtils.releaseArray(holder);
						Tmp2 = holder[0];
					}
				}
			}
			else {
				Tmp2 = SBUtils.getBytes64(getMTimeCardinal() & 0xFFFFFFFFl);
				Tmp3 = SBUtils.getBytes32(getMTimeMS());
				result = SBUtils.sbConcatArrays(Tmp1, Tmp2, Tmp3);
				{
					{
						byte[][] holder = new byte[1][];
						holder[0] = Tmp2;
						SBUtils.releaseArray(holder);
						Tmp2 = holder[0];
					}
				}
				{
					{
						byte[][] holder = new byte[1][];
						holder[0] = Tmp3;
						SBUtils.releaseArray(holder);
						Tmp3 = holder[0];
					}
				}
			}
			{
				byte[][] holder = new byte[1][];
				holder[0] = Tmp1;
				SBUtils.releaseArray(holder);
				Tmp1 = holder[0];
			}
		}
		if ((Ver > 5) && isAttributeIncluded(8192)) {
			Flags = Flags | 0x8000;
			Tmp1 = result;
			if (!isAttributeIncluded(512)) {
				Tmp2 = SBUtils.getBytes64(getCATimeSeconds());
				result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
				{
					{
						byte[][] holder = new byte[1][];
						holder[0] = Tmp2;
						SBUtils.releaseArray(holder);
						Tmp2 = holder[0];
					}
				}
			}
			else {
				Tmp2 = SBUtils.getBytes64(getCATimeCardinal() & 0xFFFFFFFFl);
				Tmp3 = SBUtils.getBytes32(getCATimeMS());
				result = SBUtils.sbConcatArrays(Tmp1, Tmp2, Tmp3);
				{
					{
						byte[][] holder = new byte[1][];
						holder[0] = Tmp2;
						SBUtils.releaseArray(holder);
						Tmp2 = holder[0];
					}
				}
				{
					{
						byte[][] holder = new byte[1][];
						holder[0] = Tmp3;
						SBUtils.releaseArray(holder);
						Tmp3 = holder[0];
					}
				}
			}
			{
				byte[][] holder = new byte[1][];
				holder[0] = Tmp1;
				SBUtils.releaseArray(holder);
				Tmp1 = holder[0];
			}
		}
		if (isAttributeIncluded(2048)) {
			Flags = Flags | 0x40;
			// The ACL is serialized by SBSftpCommon.writeACL from this object and wrapped as one
			// length-prefixed string under wire flag 0x40.
			LACL = SBSSHUtils.writeString(SBSftpCommon.writeACL(this), false);
			Tmp1 = result;
			result = SBUtils.sbConcatArrays(Tmp1, LACL);
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp1;
					SBUtils.releaseArray(holder);
					Tmp1 = holder[0];
				}
			}
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = LACL;
					SBUtils.releaseArray(holder);
					LACL = holder[0];
				}
			}
		}
		// Attrib bits need version 5 or above and use wire flag 0x200. Version 5 writes
		// FAttribBits alone, and version 6 and above add FAttribBitsValid after it.
		if ((Ver > 4) && isAttributeIncluded(1024)) {
			Flags = Flags | 0x0200;
			Tmp1 = result;
			Tmp2 = SBUtils.getBytes32(getAttribBits());
			if (Ver <= 5) {
				result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
			}
			else {
				Tmp3 = SBUtils.getBytes32(getAttribBitsValid());
				result = SBUtils.sbConcatArrays(Tmp1, Tmp2, Tmp3);
				{
					{
						byte[][] holder = new byte[1][];
						holder[0] = Tmp3;
						SBUtils.releaseArray(holder);
						Tmp3 = holder[0];
					}
				}
			}
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp1;
					SBUtils.releaseArray(holder);
					Tmp1 = holder[0];
				}
			}
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp2;
					SBUtils.releaseArray(holder);
					Tmp2 = holder[0];
				}
			}
		}
		if ((Ver > 5) && isAttributeIncluded(32768)) {
			Flags = Flags | 0x0800;
			Tmp1 = result;
			// The text hint goes out as one raw byte, with no length prefix.
			result = SBUtils.sbConcatArrays(Tmp1, (byte) (SBSftpCommon.textHintToByte(getTextHint()) & ((short) 0xFF)));
			{
				byte[][] holder = new byte[1][];
				holder[0] = Tmp1;
				SBUtils.releaseArray(holder);
				Tmp1 = holder[0];
			}
		}
		if ((Ver > 5) && isAttributeIncluded(65536)) {
			Flags = Flags | 0x1000;
			Tmp1 = result;
			// The MIME string becomes bytes through bytesOfString, then a length-prefixed string.
			Tmp2 = SBUtils.bytesOfString(getMimeType());
			Tmp3 = SBSSHUtils.writeString(Tmp2, false);
			result = SBUtils.sbConcatArrays(Tmp1, Tmp3);
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp1;
					SBUtils.releaseArray(holder);
					Tmp1 = holder[0];
				}
			}
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp2;
					SBUtils.releaseArray(holder);
					Tmp2 = holder[0];
				}
			}
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp3;
					SBUtils.releaseArray(holder);
					Tmp3 = holder[0];
				}
			}
		}
		if ((Ver > 5) && isAttributeIncluded(131072)) {
			Flags = Flags | 0x2000;
			Tmp1 = result;
			// Link count is a plain 32-bit value, written from version 6 under wire flag 0x2000.
			Tmp2 = SBUtils.getBytes32(getLinkCount());
			result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp1;
					SBUtils.releaseArray(holder);
					Tmp1 = holder[0];
				}
			}
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp2;
					SBUtils.releaseArray(holder);
					Tmp2 = holder[0];
				}
			}
		}
		if ((Ver > 5) && isAttributeIncluded(262144)) {
			Flags = Flags | 0x4000;
			Tmp1 = result;
			// The untranslated name is encoded like the MIME type, under wire flag 0x4000.
			Tmp2 = SBUtils.bytesOfString(getUntranslatedName());
			Tmp3 = SBSSHUtils.writeString(Tmp2, false);
			result = SBUtils.sbConcatArrays(Tmp1, Tmp3);
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp1;
					SBUtils.releaseArray(holder);
					Tmp1 = holder[0];
				}
			}
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp2;
					SBUtils.releaseArray(holder);
					Tmp2 = holder[0];
				}
			}
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp3;
					SBUtils.releaseArray(holder);
					Tmp3 = holder[0];
				}
			}
		}
		// Same extended-attribute layout as in the version 3 branch, written last in the body.
		if (isAttributeIncluded(4096)) {
			Flags = Flags | 0x80000000;
			Tmp1 = result;
			Tmp2 = SBUtils.getBytes32(getExtendedAttributeCount());
			result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp1;
					SBUtils.releaseArray(holder);
					Tmp1 = holder[0];
				}
			}
			{
				{
					byte[][] holder = new byte[1][];
					holder[0] = Tmp2;
					SBUtils.releaseArray(holder);
					Tmp2 = holder[0];
				}
			}
			for (I = 0; I <= getExtendedAttributeCount() - 1; I++) {
				Tmp1 = result;
				Tmp2 = SBSSHUtils.writeString(getExtendedAttribute(I).getExtType(), false);
				Tmp3 = SBSSHUtils.writeString(getExtendedAttribute(I).getExtData(), false);
				result = SBUtils.sbConcatArrays(Tmp1, Tmp2, Tmp3);
				{
					{
						byte[][] holder = new byte[1][];
						holder[0] = Tmp1;
						SBUtils.releaseArray(holder);
						Tmp1 = holder[0];
					}
				}
				{
					{
						byte[][] holder = new byte[1][];
						holder[0] = Tmp2;
						SBUtils.releaseArray(holder);
						Tmp2 = holder[0];
					}
				}
				{
					{
						byte[][] holder = new byte[1][];
						holder[0] = Tmp3;
						SBUtils.releaseArray(holder);
						Tmp3 = holder[0];
					}
				}
			}
		}
	}
	// The flags word is complete only after every field is handled, so it is prepended at the end
	// and becomes the first 4 bytes of the result.
	Tmp1 = SBUtils.getBytes32(Flags);
	Tmp2 = result;
	result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
	{
		{
			byte[][] holder = new byte[1][];
			holder[0] = Tmp1;
			SBUtils.releaseArray(holder);
			Tmp1 = holder[0];
		}
	}
	{
		{
			byte[][] holder = new byte[1][];
			holder[0] = Tmp2;
			SBUtils.releaseArray(holder);
			Tmp2 = holder[0];
		}
	}
	return result;
}

/**
 * Parses a flags word and the fields it announces from Buffer, starting at offset 0, and returns
 * the number of bytes consumed; Size is the bound passed to every reader. The included mask is
 * rebuilt from the flags, so absent fields keep old values but read as not included. Version
 * checks throw EElSFTPError.
 */
public final int loadFromBuffer(byte[] Buffer, int Size, int Ver) {
	byte[] LACL = new byte[0];
	int result = 0;
	int Flags = 0;
	int CurrP = 0;
	int I = 0;
	int Index = 0;
	int ExCount = 0;
	try {
		if (Ver <= 3) {
			CurrP = 0;
			Flags = SBSSHUtils.readLength(Buffer, CurrP, Size);
			CurrP += 4;
			// The mask and extended list are reset before any field is read, so after a throw the
			// object holds only what was parsed so far.
			setIncludedAttributes(0);
			clearExtendedAttributes();
			// Each test is an unsigned nonzero check of one flag bit: the XOR turns 0 into the
			// minimum int, so only a set bit compares greater.
			if (((Flags & 0x01) ^ 0x80000000) > ((int) 0x80000000)) {
				setIncludedAttributes(getIncludedAttributes() | 1);
			}
			// In this layout, wire flag 0x02 marks both UID and GID, and 0x08 marks both times,
			// because they travel in pairs.
			if (((Flags & 0x02) ^ 0x80000000) > ((int) 0x80000000)) {
				setIncludedAttributes(getIncludedAttributes() | (8 | 16));
			}
			if (((Flags & 0x04) ^ 0x80000000) > ((int) 0x80000000)) {
				setIncludedAttributes(getIncludedAttributes() | 32);
			}
			if (((Flags & 0x08) ^ 0x80000000) > ((int) 0x80000000)) {
				setIncludedAttributes(getIncludedAttributes() | (64 | 128));
			}
			if (((Flags & 0x80000000) ^ 0x80000000) > ((int) 0x80000000)) {
				setIncludedAttributes(getIncludedAttributes() | 4096);
			}
			if (isAttributeIncluded(1)) {
				// Fields are read in the order saveToBuffer writes them, each one moving CurrP by
				// its fixed size.
				setSize(SBSSHUtils.readUINT64(Buffer, CurrP, Size));
				CurrP += 8;
			}
			if (isAttributeIncluded(8)) {
				setUID(SBSSHUtils.readLength(Buffer, CurrP, Size));
				CurrP += 4;
			}
			if (isAttributeIncluded(16)) {
				setGID(SBSSHUtils.readLength(Buffer, CurrP, Size));
				CurrP += 4;
			}
			if (isAttributeIncluded(32)) {
				setPermissions(SBSSHUtils.readLength(Buffer, CurrP, Size));
				CurrP += 4;
			}
			if (isAttributeIncluded(64)) {
				// Version 3 times have no sub-second part, so it is zeroed and the 32-bit seconds
				// are stored unsigned.
				setATimeMS(0);
				setATimeCardinal(SBSSHUtils.readLength(Buffer, CurrP, Size));
				CurrP += 4;
			}
			if (isAttributeIncluded(128)) {
				setMTimeMS(0);
				setMTimeCardinal(SBSSHUtils.readLength(Buffer, CurrP, Size));
				CurrP += 4;
			}
			if (isAttributeIncluded(4096)) {
				ExCount = SBSSHUtils.readLength(Buffer, CurrP, Size);
				CurrP += 4;
				// Each entry needs at least 8 bytes (two 4-byte length prefixes), so a count above
				// the remaining bytes divided by 8 cannot fit. Example: Size 40 with CurrP 32
				// leaves 8, allowing 1 entry; a count of 2 throws before any entry is added.
				if ((ExCount > 0) && (ExCount > (Size - CurrP) / 8)) {
					throw new EElSFTPError("Invalid Packet");
				}
				for (I = 0; I <= ExCount - 1; I++) {
					Index = addExtendedAttribute();
					getExtendedAttribute(Index).setExtType(SBSSHUtils.readBuffer(Buffer, CurrP, Size));
					// CurrP moves past the 4-byte length prefix plus the bytes read, and a null
					// result counts as length 0.
					CurrP += (getExtendedAttribute(Index).getExtType() == null?0:getExtendedAttribute(Index).getExtType().length) + 4;
					getExtendedAttribute(Index).setExtData(SBSSHUtils.readBuffer(Buffer, CurrP, Size));
					CurrP += (getExtendedAttribute(Index).getExtData() == null?0:getExtendedAttribute(Index).getExtData().length) + 4;
				}
			}
		}
		else {
			CurrP = 0;
			Flags = SBSSHUtils.readLength(Buffer, CurrP, Size);
			CurrP += 4;
			clearExtendedAttributes();
			// Version 4 and above can carry an ACL, so ACEs are cleared as well.
			clearACEs();
			setIncludedAttributes(0);
			if (((Flags & 0x01) ^ 0x80000000) > ((int) 0x80000000)) {
				setIncludedAttributes(getIncludedAttributes() | 1);
			}
			// 0x80 covers owner and group together.
			if (((Flags & 0x80) ^ 0x80000000) > ((int) 0x80000000)) {
				setIncludedAttributes(getIncludedAttributes() | (2 | 4));
			}
			if (((Flags & 0x04) ^ 0x80000000) > ((int) 0x80000000)) {
				setIncludedAttributes(getIncludedAttributes() | 32);
			}
			if (((Flags & 0x100) ^ 0x80000000) > ((int) 0x80000000)) {
				setIncludedAttributes(getIncludedAttributes() | 512);
			}
			if (((Flags & 0x08) ^ 0x80000000) > ((int) 0x80000000)) {
				setIncludedAttributes(getIncludedAttributes() | 64);
			}
			if (((Flags & 0x10) ^ 0x80000000) > ((int) 0x80000000)) {
				setIncludedAttributes(getIncludedAttributes() | 256);
			}
			if (((Flags & 0x20) ^ 0x80000000) > ((int) 0x80000000)) {
				setIncludedAttributes(getIncludedAttributes() | 128);
			}
			if (((Flags & 0x40) ^ 0x80000000) > ((int) 0x80000000)) {
				setIncludedAttributes(getIncludedAttributes() | 2048);
			}
			// Below version 5, a set 0x200 flag is dropped, so attrib bits are neither marked
			// included nor read.
			if ((Ver < 5) && (((Flags & 0x200) ^ 0x80000000) > ((int) 0x80000000))) {
				Flags = Flags & ~0x200;
			}
			if (((Flags & 0x200) ^ 0x80000000) > ((int) 0x80000000)) {
				if (Ver < 5) {
					throw new EElSFTPError("Invalid Packet");
				}
				setIncludedAttributes(getIncludedAttributes() | 1024);
			}
			// Flags 0x400, 0x8000, 0x800, 0x1000, 0x2000 and 0x4000 are accepted only from version
			// 6; earlier versions reject them as an invalid packet.
			if (((Flags & 0x400) ^ 0x80000000) > ((int) 0x80000000)) {
				if (Ver < 6) {
					throw new EElSFTPError("Invalid Packet");
				}
				setIncludedAttributes(getIncludedAttributes() | 16384);
			}
			if (((Flags & 0x8000) ^ 0x80000000) > ((int) 0x80000000)) {
				if (Ver < 6) {
					throw new EElSFTPError("Invalid Packet");
				}
				setIncludedAttributes(getIncludedAttributes() | 8192);
			}
			if (((Flags & 0x800) ^ 0x80000000) > ((int) 0x80000000)) {
				if (Ver < 6) {
					throw new EElSFTPError("Invalid Packet");
				}
				setIncludedAttributes(getIncludedAttributes() | 32768);
			}
			if (((Flags & 0x1000) ^ 0x80000000) > ((int) 0x80000000)) {
				if (Ver < 6) {
					throw new EElSFTPError("Invalid Packet");
				}
				setIncludedAttributes(getIncludedAttributes() | 65536);
			}
			if (((Flags & 0x2000) ^ 0x80000000) > ((int) 0x80000000)) {
				if (Ver < 6) {
					throw new EElSFTPError("Invalid Packet");
				}
				setIncludedAttributes(getIncludedAttributes() | 131072);
			}
			if (((Flags & 0x4000) ^ 0x80000000) > ((int) 0x80000000)) {
				if (Ver < 6) {
					throw new EElSFTPError("Invalid Packet");
				}
				setIncludedAttributes(getIncludedAttributes() | 262144);
			}
			if (((Flags & 0x80000000) ^ 0x80000000) > ((int) 0x80000000)) {
				setIncludedAttributes(getIncludedAttributes() | 4096);
			}
			// The type byte sits at offset 4, right after the flags word, and is always present in
			// this layout.
			setFileTypeByte((byte) (Buffer[CurrP] & ((short) 0xFF) & 0xFF));
			CurrP++;
			if (isAttributeIncluded(1)) {
				setSize(SBSSHUtils.readUINT64(Buffer, CurrP, Size));
				CurrP += 8;
			}
			if (isAttributeIncluded(16384)) {
				setAllocationSize(SBSSHUtils.readUINT64(Buffer, CurrP, Size));
				CurrP += 8;
			}
			if (isAttributeIncluded(2)) {
				// Owner and group are length-prefixed strings, and CurrP skips the 4-byte prefix
				// plus the content.
				setOwner(SBSSHUtils.readBuffer(Buffer, CurrP, Size));
				CurrP += (getOwner() == null?0:getOwner().length) + 4;
			}
			if (isAttributeIncluded(4)) {
				setGroup(SBSSHUtils.readBuffer(Buffer, CurrP, Size));
				CurrP += (getGroup() == null?0:getGroup().length) + 4;
			}
			if (isAttributeIncluded(32)) {
				setPermissions(SBSSHUtils.readLength(Buffer, CurrP, Size));
				CurrP += 4;
			}
			if (isAttributeIncluded(64)) {
				// Each time is 8 bytes of seconds, followed by a 4-byte sub-second value only when
				// 512 was flagged; otherwise the sub-second field is set to 0.
				setATimeInt64(SBSSHUtils.readUINT64(Buffer, CurrP, Size));
				CurrP += 8;
				if (!isAttributeIncluded(512)) {
					setATimeMS(0);
				}
				else {
					setATimeMS(SBSSHUtils.readLength(Buffer, CurrP, Size));
					CurrP += 4;
				}
			}
			if (isAttributeIncluded(256)) {
				setCTimeInt64(SBSSHUtils.readUINT64(Buffer, CurrP, Size));
				CurrP += 8;
				if (!isAttributeIncluded(512)) {
					setCTimeMS(0);
				}
				else {
					setCTimeMS(SBSSHUtils.readLength(Buffer, CurrP, Size));
					CurrP += 4;
				}
			}
			if (isAttributeIncluded(128)) {
				setMTimeInt64(SBSSHUtils.readUINT64(Buffer, CurrP, Size));
				CurrP += 8;
				if (!isAttributeIncluded(512)) {
					setMTimeMS(0);
				}
				else {
					setMTimeMS(SBSSHUtils.readLength(Buffer, CurrP, Size));
					CurrP += 4;
				}
			}
			// Code 8192 can be set here only when Ver is 6 or above, because flag 0x8000 throws
			// earlier for lower versions.
			if (isAttributeIncluded(8192)) {
				setCATimeInt64(SBSSHUtils.readUINT64(Buffer, CurrP, Size));
				CurrP += 8;
				if (!isAttributeIncluded(512)) {
					setCATimeMS(0);
				}
				else {
					setCATimeMS(SBSSHUtils.readLength(Buffer, CurrP, Size));
					CurrP += 4;
				}
			}
			if (isAttributeIncluded(2048)) {
				// The ACL string is skipped even when empty, readACL parses only a nonempty body,
				// and the finally block releases LACL whether or not readACL throws.
				LACL = SBSSHUtils.readBuffer(Buffer, CurrP, Size);
				CurrP += (LACL == null?0:LACL.length) + 4;
				if ((LACL == null?0:LACL.length) > 0) {
					try {
						SBSftpCommon.readACL(this, LACL);
					}
					finally {
						{
							byte[][] holder = new byte[1][];
							holder[0] = LACL;
							SBUtils.releaseArray(holder);
							LACL = holder[0];
						}
					}
				}
			}
			if (isAttributeIncluded(1024)) {
				setAttribBits(SBSSHUtils.readLength(Buffer, CurrP, Size));
				CurrP += 4;
				// The valid mask follows only from version 6, matching saveToBuffer.
				if (Ver > 5) {
					setAttribBitsValid(SBSSHUtils.readLength(Buffer, CurrP, Size));
					CurrP += 4;
				}
			}
			if (isAttributeIncluded(32768)) {
				// The text hint is a single raw byte, converted by byteToTextHint.
				setTextHint(SBSftpCommon.byteToTextHint((byte) (Buffer[CurrP] & ((short) 0xFF) & 0xFF)));
				CurrP++;
			}
			if (isAttributeIncluded(65536)) {
				setMimeType(SBUtils.stringOfBytes(SBSSHUtils.readBuffer(Buffer, CurrP, Size)));
				// The advance uses the 4-byte length prefix read again, not the decoded string's
				// length, which can differ from the byte count.
				I = SBSSHUtils.readLength(Buffer, CurrP, Size);
				I += 4;
				CurrP += I;
			}
			if (isAttributeIncluded(131072)) {
				setLinkCount(SBSSHUtils.readLength(Buffer, CurrP, Size));
				CurrP += 4;
			}
			if (isAttributeIncluded(262144)) {
				setUntranslatedName(SBUtils.stringOfBytes(SBSSHUtils.readBuffer(Buffer, CurrP, Size)));
				I = SBSSHUtils.readLength(Buffer, CurrP, Size);
				I = I + 4;
				CurrP += I;
			}
			if (isAttributeIncluded(4096)) {
				ExCount = SBSSHUtils.readLength(Buffer, CurrP, Size);
				CurrP += 4;
				// Same 8-bytes-per-entry bound as in the version 3 branch.
				if ((ExCount > 0) && (ExCount > (Size - CurrP) / 8)) {
					throw new EElSFTPError("Invalid Packet");
				}
				for (I = 0; I <= ExCount - 1; I++) {
					Index = addExtendedAttribute();
					getExtendedAttribute(Index).setExtType(SBSSHUtils.readBuffer(Buffer, CurrP, Size));
					CurrP += (getExtendedAttribute(Index).getExtType() == null?0:getExtendedAttribute(Index).getExtType().length) + 4;
					getExtendedAttribute(Index).setExtData(SBSSHUtils.readBuffer(Buffer, CurrP, Size));
					CurrP += (getExtendedAttribute(Index).getExtData() == null?0:getExtendedAttribute(Index).getExtData().length) + 4;
				}
			}
		}
		// CurrP now equals the bytes consumed, which lets a caller locate whatever follows the
		// attributes in Buffer.
		result = CurrP;
	}
	catch (Throwable e) {
		throw e;
	}
	return result;
}

public final int addACE() {
	int result = 0;
	// Appends an empty entry and returns the index ArrayList.add reports; the caller fills the
	// entry through getACE.
	result = FACEs.add(new TSBSftpACE());
	return result;
}

public final void removeACE(int Index) {
	// Out-of-range indexes are ignored. In range, the entry is freed before removal, and later
	// entries shift down by one.
	if ((Index >= 0) && (FACEs.getCount() > Index)) {
		((TSBSftpACE) FACEs.getItem(Index)).Free();
		FACEs.removeAt(Index);
	}
}

public final void clearACEs() {
	int i = 0;
	// Frees every entry, then empties the list; on an empty list only clear runs.
	for (i = 0; i <= FACEs.getCount() - 1; i++)
		((TSBSftpACE) FACEs.getItem(i)).Free();
	FACEs.clear();
}

public final int addExtendedAttribute() {
	int result = 0;
	// Appends an empty extended attribute and returns its index; the caller sets type and data
	// through getExtendedAttribute.
	result = FExtendedAttributes.add(new TSBSftpExtendedAttribute());
	return result;
}

public final void removeExtendedAttribute(int Index) {
	// Same rules as removeACE: out-of-range indexes are ignored, and the entry is freed before
	// removal.
	if ((Index >= 0) && (FExtendedAttributes.getCount() > Index)) {
		((TSBSftpExtendedAttribute) FExtendedAttributes.getItem(Index)).Free();
		FExtendedAttributes.removeAt(Index);
	}
}

public final void clearExtendedAttributes() {
	int i = 0;
	for (i = 0; i <= FExtendedAttributes.getCount() - 1; i++)
		((TSBSftpExtendedAttribute) FExtendedAttributes.getItem(i)).Free();
	FExtendedAttributes.clear();
}

public final boolean isAttributeIncluded(int Attribute) {
	boolean result = false;
	// True only when every bit of Attribute is set in the mask, so a combined code such as 8 | 16
	// needs both, and 0 always gives true. Example: with mask 65, code 1 gives true, code 65 true,
	// and code 3 false.
	if ((Attribute & getIncludedAttributes()) != Attribute)
		result = false;
	else
		result = true;
	return result;
}

public long getSize() {
	long result;
	result = FSize;
	return result;
}

public void setSize(long value) {
	FSize = value;
}

public long getAllocationSize() {
	long result;
	result = FAllocationSize;
	return result;
}

public void setAllocationSize(long value) {
	FAllocationSize = value;
}

public int getUID() {
	int result;
	result = FUID;
	return result;
}

public void setUID(int value) {
	FUID = value;
}

public int getGID() {
	int result;
	result = FGID;
	return result;
}

public void setGID(int value) {
	FGID = value;
}

public byte[] getOwner() {
	// Returns the stored reference itself, which may be null; the empty array assigned first is
	// discarded.
	byte[] result = new byte[0];
	result = FOwner;
	return result;
}

public void setOwner(byte[] value) {
	FOwner = value;
}

public byte[] getGroup() {
	byte[] result = new byte[0];
	result = FGroup;
	return result;
}

public void setGroup(byte[] value) {
	FGroup = value;
}

public int getIncludedAttributes() {
	int result;
	result = FIncludedAttributes;
	return result;
}

/**
 * Replaces the whole mask. To add one code, combine it with getIncludedAttributes, as
 * loadFromBuffer does.
 */
public void setIncludedAttributes(int value) {
	FIncludedAttributes = value;
}

public int getACLFlags() {
	int result;
	result = FACLFlags;
	return result;
}

public void setACLFlags(int value) {
	FACLFlags = value;
}

public long getATimeInt64() {
	long result;
	result = FATime;
	return result;
}

/**
 * Stores the full 64-bit seconds, with no 32-bit mask as in setATimeCardinal.
 */
public void setATimeInt64(long value) {
	FATime = value;
}

public long getMTimeInt64() {
	long result;
	result = FMTime;
	return result;
}

public void setMTimeInt64(long value) {
	FMTime = value;
}

public long getCTimeInt64() {
	long result;
	result = FCTime;
	return result;
}

public void setCTimeInt64(long value) {
	FCTime = value;
}

public long getCATimeInt64() {
	long result;
	result = FCATime;
	return result;
}

public void setCATimeInt64(long value) {
	FCATime = value;
}

public int getATimeMS() {
	int result;
	result = FATimeMS;
	return result;
}

/**
 * The Date getters and saveToBuffer use this value only when code 512 is included.
 */
public void setATimeMS(int value) {
	FATimeMS = value;
}

public int getCTimeMS() {
	int result;
	result = FCTimeMS;
	return result;
}

public void setCTimeMS(int value) {
	FCTimeMS = value;
}

public int getCATimeMS() {
	int result;
	result = FCATimeMS;
	return result;
}

public void setCATimeMS(int value) {
	FCATimeMS = value;
}

public int getMTimeMS() {
	int result;
	result = FMTimeMS;
	return result;
}

public void setMTimeMS(int value) {
	FMTimeMS = value;
}

public int getAttribBits() {
	int result;
	result = FAttribBits;
	return result;
}

public void setAttribBits(int value) {
	FAttribBits = value;
}

public int getAttribBitsValid() {
	int result;
	result = FAttribBitsValid;
	return result;
}

public void setAttribBitsValid(int value) {
	FAttribBitsValid = value;
}

public byte getFileTypeByte() {
	short result;
	// Masking with 0xFF has no effect on the returned byte; codes above 127 come back negative as
	// Java bytes.
	result = (short) (FFileType & ((short) 0xFF) & 0xFF);
	return (byte) result;
}

public void setFileTypeByte(byte value) {
	short fileType = (short) (value & ((short) 0xFF) & 0xFF);
	FFileType = (byte) fileType;
}

/**
 * Returns the whole word, including the type bits in 0xF000.
 */
public int getPermissions() {
	int result;
	result = FPermissions;
	return result;
}

public void setPermissions(int value) {
	FPermissions = value;
}

public TSBSftpTextHint getTextHint() {
	// The first enum value, set as a default, is replaced by FTextHint, which stays null until
	// set.
	TSBSftpTextHint result = TSBSftpTextHint.values()[0];
	result = FTextHint;
	return result;
}

public void setTextHint(TSBSftpTextHint value) {
	FTextHint = value;
}

public String getMimeType() {
	// Returns FMimeType, which is null until set; saveToBuffer passes this value to bytesOfString.
	String result = "";
	result = FMimeType;
	return result;
}

public void setMimeType(String value) {
	FMimeType = value;
}

public int getLinkCount() {
	int result;
	result = FLinkCount;
	return result;
}

public void setLinkCount(int value) {
	FLinkCount = value;
}

public String getUntranslatedName() {
	String result = "";
	result = FUntranslatedName;
	return result;
}

public void setUntranslatedName(String value) {
	FUntranslatedName = value;
}

}
