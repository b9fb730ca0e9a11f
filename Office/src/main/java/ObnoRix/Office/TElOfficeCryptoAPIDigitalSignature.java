/*
 * Reads and writes a signature block made of three parts: a length-prefixed intermediate
 * certificate store, a reserved word that must be zero, and a chain of length-prefixed certificate
 * info records ended by a zero length. loadFromStream empties the object, then fills the store and
 * FCertificateInfoList, checking each length against the bytes actually consumed. saveToStream
 * writes zero placeholders and seeks back to patch each one once its item is written. The list
 * owns its entries, and clear, deleteCertificateInfo and Destroy free them.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

public class TElOfficeCryptoAPIDigitalSignature extends TElOfficeBinaryObject
{
	/**
	 * Certificate info entries in stream order; each is freed when it is cleared or deleted.
	 */
	ArrayList FCertificateInfoList;

	TElOfficeDocSigSerializedCertStore FIntermediateCertificatesStore;

	public final int getCertificateInfoCount()
	{
		int result = 0;
		result = FCertificateInfoList.getCount();
		return result;
	}

	public final TElOfficeCertificateInfo getCertificateInfo(int Index)
	{
		TElOfficeCertificateInfo result = null;
		if (Index < 0 || FCertificateInfoList.getCount() <= Index)
			throw new EElOfficeError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
		result = (TElOfficeCertificateInfo) FCertificateInfoList.getItem(Index);
		return result;
	}

	public TElOfficeCryptoAPIDigitalSignature()
	{
		FCertificateInfoList = new ArrayList();
		FIntermediateCertificatesStore = new TElOfficeDocSigSerializedCertStore();
	}

	public void Destroy()
	{
		// Entries and store contents are released while the list and store still exist, so clear
		// has to run before either is freed.
		clear();
		Object[] storeRef = new Object[] { FIntermediateCertificatesStore };
		SBUtils.freeAndNil(storeRef);
		FIntermediateCertificatesStore = (TElOfficeDocSigSerializedCertStore) storeRef[0];
		Object[] listRef = new Object[] { FCertificateInfoList };
		SBUtils.freeAndNil(listRef);
		FCertificateInfoList = (ArrayList) listRef[0];
		super.Destroy();
	}

	public void loadFromStream(TElStream Stream)
	{
		TElOfficeCertificateInfo CertificateInfo;
		long Pos;
		int Size;
		CertificateInfo = null;
		// Earlier contents are dropped first. A read that fails partway keeps only the records
		// parsed before the error.
		clear();
		if (Stream== null)
			throw new EElOfficeReadError (SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER ,  "No Stream Available" ); 
		// A zero length means no store bytes follow, and the store stays empty after clear.
		Size = readUInt32(Stream);
    if (Size != 0)
    {
      Pos = Stream.getPosition();
      FIntermediateCertificatesStore.loadFromStream(Stream);
      // Size is an unsigned 32-bit length. Masking with 0xffffffffL keeps a word such as
      // 0xFFFFFFFF from comparing as -1 against the count of bytes the store consumed.
      if ((Size & 0xffffffffL) != (Stream.getPosition() - Pos))
        throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_INTERMEDIATE_CERTIFICATES_STORE_SIZE, "Invalid IntermediateCertificatesStore size");
    }
    if (readUInt32(Stream) != 0)
      throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_RESERVED_VALUE, "Invalid reserved value");
    Size = readUInt32(Stream);
    // Each record is preceded by its length, and a zero length ends the list, which matches the
    // trailing zero that saveToStream leaves.
    while (Size != 0)
    {
      Pos = Stream.getPosition();
      CertificateInfo = new TElOfficeCertificateInfo();
      try
      {
          CertificateInfo.loadFromStream(Stream);
          if ((Size & 0xffffffffL) != (Stream.getPosition() - Pos))
            throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_CERTIFICATE_INFO_SIZE, "Invalid CertificateInfo size");
          FCertificateInfoList.add(CertificateInfo);
      }
      catch ( Throwable e)
      {
        // The failed info is not yet in the list, so it is freed here before the error is
        // rethrown.
        Object[] infoRef = new Object[] { CertificateInfo };
        SBUtils.freeAndNil(infoRef);
        CertificateInfo = (TElOfficeCertificateInfo) infoRef[0];
        throw e;
      };
      Size = readUInt32(Stream);
    };
	
	}

	public void saveToStream(TElStream Stream)
	{
		long CertInfoPos;
		long TmpPos;
		long Pos;
		int index;
		CertInfoPos = 0;
		TmpPos = 0;
		Pos = 0;
		index = 0;
		if (Stream== null)
			throw new EElOfficeWriteError (SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER ,  "No Stream Available" ); 

				// Writes a zero placeholder, saves the store, then seeks back and overwrites the
				// placeholder with the store's byte count. For example, Pos 10 and TmpPos 114 give
				// 114 - 10 - 4 = 100, where 4 is the length word itself.
				Pos = Stream.getPosition();
        getBytes32(Stream, 0);	
      	FIntermediateCertificatesStore.saveToStream(Stream);
		    TmpPos = Stream.getPosition();
        Stream.setPosition(Pos);
		    getBytes32(Stream, (int) ((TmpPos - Pos) - 4));	
        Stream.setPosition(TmpPos);
				getBytes32(Stream, 0);	
    // CertInfoPos always marks the pending zero length word in front of the next record.
    CertInfoPos = Stream.getPosition();
        	getBytes32(Stream, 0);	
   
			// After each record, the pending word is patched with that record's size and a fresh
			// zero is written after it. The final unpatched zero is the terminator for the reading
			// loop, and with no records it is the only word written here.
			for(index = 0; index < getCertificateInfoCount(); index++)
        {
				getCertificateInfo(index).saveToStream(Stream);
        Pos = Stream.getPosition();
        Stream.setPosition(CertInfoPos);
				getBytes32(Stream, (int) ((Pos - CertInfoPos) - 4));	
        Stream.setPosition(Pos);
        CertInfoPos = Pos;
				getBytes32(Stream, 0);	
 
        }	
		
	}

	public final void clear()
	{
		int index;
		index = 0;
		for(index = 0; index < FCertificateInfoList.getCount(); index++)
		{
			((TElOfficeCertificateInfo) FCertificateInfoList.getItem(index)).Free();
			FCertificateInfoList.setItem(index, null);
		}
		((java.util.ArrayList) FCertificateInfoList).clear();
		FIntermediateCertificatesStore.clear();
	}

	public final int addCertificateInfo(TElOfficeCertificateInfo CertInfo)
	{
		int result = 0;
		// A null info is not stored, and -1 is returned in place of the list's add result.
		if (CertInfo== null)
			result = -1;
		else
			result = FCertificateInfoList.add(CertInfo);
		return result;
	}

	public final void insertCertificateInfo(int Index, TElOfficeCertificateInfo CertInfo)
	{
		// A null info is ignored without any signal, unlike addCertificateInfo.
		if (CertInfo!= null)
		{
			FCertificateInfoList.insert(Index, CertInfo);
		}
	}

	public final void deleteCertificateInfo( int Index)
	{
		if (Index < 0 || FCertificateInfoList.getCount() <= Index)
			throw new EElOfficeError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
		((TElOfficeCertificateInfo) FCertificateInfoList.getItem(Index)).Free();
		FCertificateInfoList.removeAt(Index);
	}

	public TElOfficeDocSigSerializedCertStore getIntermediateCertificatesStore()
	{
		TElOfficeDocSigSerializedCertStore result = null;
		result = FIntermediateCertificatesStore;
		return result;
	}

}
