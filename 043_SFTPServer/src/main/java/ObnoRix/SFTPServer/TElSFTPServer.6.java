package ObnoRix.SFTPServer;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.SFTPCommon.TElSFTPServerSendVendorIDEvent;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SFTPCommon.TElSftpFilenameCharsetExtension;
import ObnoRix.SFTPCommon.TElSftpNewlineExtension;
import ObnoRix.SFTPCommon.TElSftpSupportedExtension;
import ObnoRix.SFTPCommon.TElSftpVendorIDExtension;
import ObnoRix.SFTPCommon.TElSftpVersionsExtension;
import ObnoRix.SSHCommon.SBSSHUtils;

public class TElSFTPServer extends TSBBaseObject {
	// -----------------------------------------------------------------------

	protected byte[] FOutBuffer;

	protected boolean FVersionSelect;

	protected boolean FFTranslationControl;

	protected TElSftpSupportedExtension FSupported;

	protected byte[] FNewLineConvention;

	protected String FFilenameCharset;

	protected String FNegotiatedCharset;

	protected short FVersion;

	protected short FVersions;

	protected TElSFTPServerSendVendorIDEvent FOnSendVendorID;

	protected int FClientVersion;
	protected int FServerVersion;
	protected boolean FUseUTF8;
	protected boolean FUseUTF8OnSFTP3;

	// -----------------------------------------------------------------------
	// version flags, indexed by protocol version number

	static short[] sftpSendFxpVersionIndices = new short[7];

	protected void sftpSendFxpVersion() {
		TSBBoolean Flag = new TSBBoolean();
		byte[] Tmp = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		byte[][] Ref = new byte[1][];
		Object[] ObjRef = new Object[1];
		int I = 0;
		TElSftpNewlineExtension NewlineExt = null;
		TElSftpVersionsExtension VersionsExt = null;
		TElSftpFilenameCharsetExtension FCharsetExt = null;
		TElSftpVendorIDExtension VendorIDExt = null;
		try {

			// Pick the highest version not above the client's and not above 6 whose flag overlaps
			// FVersions; e.g. client 6 with only version 3 enabled gives I = 3, and no overlap
			// leaves I = -1.
			for (I = Math.min(FClientVersion,
					sftpSendFxpVersionIndices.length - 1); I >= 0; I--) {
				if ((sftpSendFxpVersionIndices[I] & FVersions) != 0) {
					break;
				}
			}
			// No common version: report error 100 and close without sending any reply.
			if (I >= 0) {
				FServerVersion = I;
			} else {
				doError(
						100,
						"Unsupported version");
				doClose();
				return;
			}

			// FVersion keeps the chosen version's flag, while FServerVersion keeps its number.
			FVersion = sftpSendFxpVersionIndices[FServerVersion];

			// build the reply packet

			Tmp1 = SBUtils.getBytes32(FServerVersion);
			// The reply starts with packet type 2, then the chosen version as a 32-bit value.
			Tmp = SBUtils.sbConcatArrays((byte) 2,
					Tmp1);

			// The one-element array lets releaseArray replace the caller's reference.
			Ref[0] = Tmp1;
			SBUtils.releaseArray(Ref);
			Tmp1 = Ref[0];

			// extensions to be sent, depending on the server version

			// 3:

			if (FServerVersion >= 3) {
				// add supported newline extension

				NewlineExt = new TElSftpNewlineExtension();
				NewlineExt.setNewline(FNewLineConvention);
				Tmp1 = Tmp;
				Tmp2 = NewlineExt.write();
				Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
				Ref[0] = Tmp1;
				SBUtils.releaseArray(Ref);
				Tmp1 = Ref[0];
				Ref[0] = Tmp2;
				SBUtils.releaseArray(Ref);
				Tmp2 = Ref[0];

				ObjRef[0] = NewlineExt;
				SBUtils.freeAndNil(ObjRef);
				NewlineExt = (TElSftpNewlineExtension) ObjRef[0];
			}

			// Extensions are appended only from version 3 up, in a fixed order: newline,
			// supported, versions, filename-charset, vendor ID.
			if (FServerVersion >= 3) {
				// add supported extensions (here: supported operations)

				if (FServerVersion >= 5) {
					// Version 5 and above get the second format of the supported extension, lower
					// versions the first.
					FSupported.setVersion(2);
				} else {
					FSupported
							.setVersion(1);
				}
				Tmp1 = Tmp;
				Tmp2 = FSupported.write();
				Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
				Ref[0] = Tmp1;
				SBUtils.releaseArray(Ref);
				Tmp1 = Ref[0];
				Ref[0] = Tmp2;
				SBUtils.releaseArray(Ref);
				Tmp2 = Ref[0];
			}

			// FVersionSelect is true only when the versions extension was actually advertised.
			FVersionSelect = false;
			if (FServerVersion >= 3) {
				// add versions extension (version select extension)

				VersionsExt = new TElSftpVersionsExtension();
				VersionsExt.setVersions(FVersions);

				Tmp1 = Tmp;
				Tmp2 = VersionsExt.write();
				Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
				Ref[0] = Tmp1;
				SBUtils.releaseArray(Ref);
				Tmp1 = Ref[0];
				Ref[0] = Tmp2;
				SBUtils.releaseArray(Ref);
				Tmp2 = Ref[0];
				ObjRef[0] = VersionsExt;
				SBUtils.freeAndNil(ObjRef);
				VersionsExt = (TElSftpVersionsExtension) ObjRef[0];

				FVersionSelect = true;
			}

			FFTranslationControl = false;
			// UTF-8 is the default above version 3, and on version 3 only when FUseUTF8OnSFTP3 is
			// set.
			if ((FServerVersion > 3) || (FUseUTF8OnSFTP3)) {
				// use UTF8 per default

				FNegotiatedCharset = "utf8";
				FUseUTF8 = true;
			} else {
				// don't use UTF8 per default

				FNegotiatedCharset = "";
				FUseUTF8 = false;
			}

			if (FServerVersion >= 6) {
				// send filename-charset extension

				if (((FFilenameCharset == null) ? 0 : FFilenameCharset.length()) > 0
						&& !FFilenameCharset.equals("utf8")) {
					// Sent only for a non-empty charset other than "utf8"; sending it turns on
					// FFTranslationControl.
					FCharsetExt = new TElSftpFilenameCharsetExtension();
					// The finally block frees the extension even if writing it fails.
					try {
						FCharsetExt.setCharset(FFilenameCharset);
						Tmp1 = Tmp;
						Tmp2 = FCharsetExt.write();
						Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
						Ref[0] = Tmp1;
						SBUtils.releaseArray(Ref);
						Tmp1 = Ref[0];
						Ref[0] = Tmp2;
						SBUtils.releaseArray(Ref);
						Tmp2 = Ref[0];
					} finally {
						ObjRef[0] = FCharsetExt;
						SBUtils.freeAndNil(ObjRef);
						FCharsetExt = (TElSftpFilenameCharsetExtension) ObjRef[0];
					}

					FFTranslationControl = true;
				}
			}

			if (FServerVersion >= 3) {
				// send vendor ID extension

				VendorIDExt = new TElSftpVendorIDExtension();

				// The vendor ID follows the same UTF-8 choice made above.
				VendorIDExt.setUseUTF8(FUseUTF8);
				// With no handler the vendor ID is always sent; a handler can suppress it by
				// clearing Flag.
				if (FOnSendVendorID.method.code == null) {
					Flag = TSBBoolean.assign(true);
				} else {
					FOnSendVendorID.invoke(this, VendorIDExt, Flag);
				}

				if (TSBBoolean.assign(Flag)) {
					Tmp1 = Tmp;
					Tmp2 = VendorIDExt.write();
					Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
					Ref[0] = Tmp1;
					SBUtils.releaseArray(Ref);
					Tmp1 = Ref[0];
					Ref[0] = Tmp2;
					SBUtils.releaseArray(Ref);
					Tmp2 = Ref[0];
				}

				ObjRef[0] = VendorIDExt;
				SBUtils.freeAndNil(ObjRef);
				VendorIDExt = (TElSftpVendorIDExtension) ObjRef[0];
			}

			// send reply
			SBUtils.sbMove(Tmp, 0, FOutBuffer, 4,
					Tmp != null ? Tmp.length : 0);

			// The payload was copied to FOutBuffer from offset 4, so its first four bytes are not
			// written here.
			sendReply(Tmp != null ? Tmp.length : 0);

			// The session is opened only after the version reply has gone out.
			doOpen();
		} finally {
			Ref[0] = Tmp;
			SBUtils.releaseArray(Ref);
			Tmp = Ref[0];
		}

	}

	// -----------------------------------------------------------------------

	protected void sftpSendFxpName0(int id, String name) {
		byte[] Tmp = new byte[0];
		byte[] Name1 = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		byte[] Tmp3 = new byte[0];
		byte[] Tmp4 = new byte[0];
		byte[] Tmp5 = new byte[0];
		byte[][] Ref = new byte[1][];
		int ToSend = 0;

		Name1 = encodeString(name);

		// Packet type 104, the request id and a name count of 1.
		Tmp1 = SBUtils.getByteArrayFromByte((byte) 104);
		Tmp2 = SBUtils.getBytes32(id);
		Tmp3 = SBUtils.getBytes32(1);
		Tmp4 = SBSSHUtils.writeString(Name1, false);
		Tmp5 = fakeAttrs();

		// From version 4 a name entry has no long name; below that the plain name is written twice
		// to fill the long-name field.
		if (FServerVersion >= 4) {
			Tmp = SBUtils.sbConcatMultipleArrays(new byte[][] { Tmp1, Tmp2,
					Tmp3, Tmp4, Tmp5 });
		} else {
			// the name doubles as the long name
			Tmp = SBUtils.sbConcatMultipleArrays(new byte[][] { Tmp1, Tmp2,
					Tmp3, Tmp4, Tmp4, Tmp5 });
		}

		Ref[0] = Tmp1;
		SBUtils.releaseArray(Ref);
		Tmp1 = Ref[0];
		Ref[0] = Tmp2;
		SBUtils.releaseArray(Ref);
		Tmp2 = Ref[0];
		Ref[0] = Tmp3;
		SBUtils.releaseArray(Ref);
		Tmp3 = Ref[0];
		Ref[0] = Tmp4;
		SBUtils.releaseArray(Ref);
		Tmp4 = Ref[0];
		Ref[0] = Tmp5;
		SBUtils.releaseArray(Ref);
		Tmp5 = Ref[0];

		// that should fit
		ToSend = (int) SBUtils.min(Tmp != null ? Tmp.length : 0,
				132068L);
		// Replies longer than 132068 bytes are cut to that length before being copied.
		SBUtils.sbMove(Tmp, 0, FOutBuffer, 4, ToSend);

		Ref[0] = Tmp;
		SBUtils.releaseArray(Ref);
		Tmp = Ref[0];

		Ref[0] = Name1;
		SBUtils.releaseArray(Ref);
		Name1 = Ref[0];

		sendReply(ToSend);
	}

	// -----------------------------------------------------------------------

	protected void sftpSendFxpName(int id, TElSftpFileInfo name) {
		byte[] Tmp = new byte[0];
		byte[] Name1 = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		byte[] Tmp3 = new byte[0];
		byte[] Tmp4 = new byte[0];
		byte[] Tmp4a = new byte[0];
		byte[] Tmp5 = new byte[0];
		byte[][] Ref = new byte[1][];
		int ToSend = 0;

		Name1 = encodeString(name.getName());

		Tmp1 = SBUtils.getByteArrayFromByte((byte) 104);
		Tmp2 = SBUtils.getBytes32(id);
		Tmp3 = SBUtils.getBytes32(1);
		Tmp4 = SBSSHUtils.writeString(Name1, false);

		// Only versions below 4 carry a long name, taken from the file info.
		if (FServerVersion < 4) {
			Name1 = encodeString(name.getLongName());
			Tmp4a = SBSSHUtils.writeString(Name1, false);
		}

		Tmp5 = makeAttrs(name);

		if (FServerVersion >= 4) {
			Tmp = SBUtils.sbConcatMultipleArrays(new byte[][] { Tmp1, Tmp2,
					Tmp3, Tmp4, Tmp5 });
		} else {
			Tmp = SBUtils.sbConcatMultipleArrays(new byte[][] { Tmp1, Tmp2,
					Tmp3, Tmp4, Tmp4a, Tmp5 });
			Ref[0] = Tmp4a;
			SBUtils.releaseArray(Ref);
			Tmp4a = Ref[0];
		}

		Ref[0] = Tmp1;
		SBUtils.releaseArray(Ref);
		Tmp1 = Ref[0];
		Ref[0] = Tmp2;
		SBUtils.releaseArray(Ref);
		Tmp2 = Ref[0];
		Ref[0] = Tmp3;
		SBUtils.releaseArray(Ref);
		Tmp3 = Ref[0];
		Ref[0] = Tmp4;
		SBUtils.releaseArray(Ref);
		Tmp4 = Ref[0];
		Ref[0] = Tmp5;
		SBUtils.releaseArray(Ref);
		Tmp5 = Ref[0];

		// that should fit
		ToSend = (int) SBUtils.min(Tmp != null ? Tmp.length : 0,
				132068L);
		SBUtils.sbMove(Tmp, 0, FOutBuffer, 4, ToSend);

		Ref[0] = Tmp;
		SBUtils.releaseArray(Ref);
		Tmp = Ref[0];

		Ref[0] = Name1;
		SBUtils.releaseArray(Ref);
		Name1 = Ref[0];

		sendReply(ToSend);
	}

	// -----------------------------------------------------------------------

}
