/*
 * Keeps an owned list of certificate groups and reads or writes it as a serialized store. The
 * store is a 32-bit version of 0, a 32-bit file type constant, the groups one after another, and
 * an end marker of three zero words. With no count to go by, loadFromStream peeks at each next
 * word. A non-zero word means another group, which it rewinds and lets
 * TElOfficeCertStoreCertificateGroup parse, while zero starts the end marker. saveToStream writes
 * the same layout through getCertificate in list order, and clear, deleteCertificate and Destroy
 * free the groups the store owns.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

public class TElOfficeDocSigSerializedCertStore extends TElOfficeBinaryObject {

	/**
	 * Holds only TElOfficeCertStoreCertificateGroup objects, which the store frees. Each add path
	 * refuses null input, and addCertificate also refuses empty input.
	 */
	ArrayList FCertificateList = new ArrayList();

	final int getCertificateCount() {
		int result = 0;
		result = FCertificateList.getCount();
		return result;
	}

	public final TElOfficeCertStoreCertificateGroup getCertificate(int Index) {
        TElOfficeCertStoreCertificateGroup result = null;
		if (Index < 0 || FCertificateList.getCount() <= Index) {
			throw new EElOfficeError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
		}
		result = (TElOfficeCertStoreCertificateGroup) FCertificateList.getItem(Index);
		return result;
	}

	@Override
	public void Destroy() {
		clear();
		Object[] holder = new Object[1];
		holder[0] = FCertificateList;
		SBUtils.freeAndNil(holder);
		FCertificateList = (ArrayList) holder[0];
		super.Destroy();
	}

	@Override
	public void loadFromStream(TElStream Stream) {
		TElOfficeCertStoreCertificateGroup Cert = null;
        long Pos = 0;
		// Unlike the add methods, loading replaces the contents: existing groups are freed before
		// anything is read, even if the stream is then rejected.
		clear();
		if (Stream != null) {
			// The version word must be 0 and the next word must equal the file type constant
			// written by saveToStream, or the read stops with the matching error.
			if (readUInt32(Stream) == 0) {
				if (readUInt32(Stream) == 0x54524543) {
					Pos = Stream.getPosition();
					while (true) {
						// This word is read only to look ahead. For a group, the stream goes back
						// to Pos so the group reads its own first word.
						if (readUInt32(Stream) != 0) {
							Stream.setPosition(Pos);
							Cert = new TElOfficeCertStoreCertificateGroup();
							try {
								Cert.loadFromStream(Stream);
								FCertificateList.add(Cert);
							} catch (Throwable e) {
								Object[] holder2 = new Object[1];
								holder2[0] = Cert;
								SBUtils.freeAndNil(holder2);
								Cert = (TElOfficeCertStoreCertificateGroup) holder2[0];
								throw e;
							}
							// Pos moves past the group just read so the next look-ahead can rewind
							// to the right place.
							Pos = Stream.getPosition();
						} else {
							break;
						}
					}
					// the remaining two words of the end marker must be zero as well
					if (readUInt32(Stream) != 0 || readUInt32(Stream) != 0) {
						// The end marker needs three zero words: one ends the loop and these two
						// complete the marker. A non-zero word in either raises an error.
						throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_END_ELEMENT_MARKER_ENTRY, "Invalid EndElementMarkerEntry");
					}
				} else {
					throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_DOC_SIG_SERIALIZED_CERT_STORE_FILE_TYPE, "Invalid DocSigSerializedCertStore file type");
				}
			} else {
				throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_DOC_SIG_SERIALIZED_CERT_STORE_VERSION, "Invalid DocSigSerializedCertStore version");
			}
		} else {
			throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
		}
	}

	@Override
	public void saveToStream(TElStream Stream) {
		int index = 0;
		if (Stream != null) {
			getBytes32(Stream, 0);
			getBytes32(Stream, 0x54524543);
			// getCount and getCertificate bound the loop, so each group is written in index order
			// with no count in front.
			for (int stop = (getCount() - 1), index_ = 0; stop >= index_; index_++) {
				index = index_;
				getCertificate(index).saveToStream(Stream);
			}
			// These three zeros form the end marker the loader looks for.
			getBytes32(Stream, 0);
			getBytes32(Stream, 0);
			getBytes32(Stream, 0);
		} else {
			throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
		}
	}

	public final void clear() {
		for (int stop = (FCertificateList.getCount() - 1), index = 0; stop >= index; index++) {
			((TElOfficeCertStoreCertificateGroup) FCertificateList.getItem(index)).Free();
			FCertificateList.setItem(index, null);
		}
		FCertificateList.clear();
	}

	public final int addCertificate(byte[] Buf) {
		int result = 0;
		TElOfficeCertStoreCertificateGroup Cert = null;
		// A null or empty buffer adds nothing and returns -1. Otherwise a new group is made with
		// encoding type 1 and the buffer as its data.
		if ((Buf != null ? Buf.length : 0) <= 0) {
			result = -1;
		} else {
			Cert = new TElOfficeCertStoreCertificateGroup();
			Cert.setEncodingType(1);
			Cert.setCertificateData(Buf);
			result = FCertificateList.add(Cert);
		}
		return result;
	}

	/**
	 * Takes ownership of the given group; null returns -1 and nothing is stored.
	 */
	public final int addCertificate(TElOfficeCertStoreCertificateGroup Cert) {
		int result = 0;
		if (Cert == null) {
			result = -1;
		} else {
			result = FCertificateList.add(Cert);
		}
		return result;
	}

	public final void insertCertificate(int Index, TElOfficeCertStoreCertificateGroup Cert) {
		if (Cert != null) {
			FCertificateList.insert(Index, Cert);
		}
	}

	public final void deleteCertificate(int Index) {
		// The index is checked before the group is freed and removed, so a bad index leaves the
		// store unchanged.
		if (Index < 0 || FCertificateList.getCount() <= Index) {
			throw new EElOfficeError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
		}
		((TElOfficeCertStoreCertificateGroup) FCertificateList.getItem(Index)).Free();
		FCertificateList.removeAt(Index);
	}

	public final int getCount() {
		int result = 0;
		result = getCertificateCount();
		return result;
	}

	;
}
