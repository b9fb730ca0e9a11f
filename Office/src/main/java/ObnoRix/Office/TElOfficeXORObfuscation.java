package ObnoRix.Office;

import ObnoRix.Base.TElStream;

public class TElOfficeXORObfuscation extends TElOfficeBinaryObject
{
    
	short FKey;
	short FVerificationBytes;
public     void loadFromStream(TElStream Stream) 
{
		if (Stream == null) 
		{
			throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
		}
		FKey = readUInt16(Stream);
		FVerificationBytes = readUInt16(Stream);
	}

public     void saveToStream(TElStream Stream) 
{
		throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NOT_IMPLEMENTED, "Not implemented");
	}

public     short getKey() 
{
		short result = 0;
		// Java short is signed, so a stored 0xFFFF comes back as -1; a caller that needs the
		// unsigned number must widen it and mask with 0xFFFF.
		result = (short)(FKey & (short)0xffff);
		return result;
	}

public     void setKey(short key) 
{
		FKey = (short)(key & (int)0xffff);
	}

public     short getVerificationBytes() 
{
		short result = 0;
		result = (short)(FVerificationBytes & (short)0xffff);
		return result;
	}

public     void setVerificationBytes(short verificationBytes) 
{
		FVerificationBytes = (short)(verificationBytes & (int)0xffff);
	}

}
