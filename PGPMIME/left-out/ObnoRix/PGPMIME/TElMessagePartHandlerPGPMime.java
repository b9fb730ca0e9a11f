/*
 * Assembles and parses PGP/MIME message parts for the MIME framework. When assembling, onAssemble
 * chooses signing, encryption or both in its state-0 step. In state 1 it hands the inner part,
 * already assembled into the destination stream, to signInternal, encryptInternal or
 * encryptAndSign. Each of these runs a PGP writer and rebuilds the destination as a
 * multipart/signed or multipart/encrypted body, re-entering onAssemble through header assembly
 * with FAssemblingOuterHeaders set so that the outer Content-Type is written. When parsing,
 * onParse calls decodePGPMime, which recognises the two-part structure, decrypts or verifies it
 * with a PGP reader and stores the inner part as the decoded part. Reader and writer callbacks are
 * bound by method name to the handle methods, which forward to user events and record failures as
 * bits in FErrors; setError turns those bits into text.
 */
package ObnoRix.PGPMIME;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;
import ObnoRix.MIME.SBMIME;
import ObnoRix.MIME.SBMIMEStream;
import ObnoRix.MIME.TAnsiStringMIMEStream;
import ObnoRix.MIME.TElCustomMIMEStream;
import ObnoRix.MIME.TElCustomMemoryMIMEStream;
import ObnoRix.MIME.TElHeaderEncoding;
import ObnoRix.MIME.TElMailAddressList;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessageHeaderField;
import ObnoRix.MIME.TElMessagePart;
import ObnoRix.MIME.TElMessagePartHandler;
import ObnoRix.MIME.TElMultiPartList;
import ObnoRix.MIME.TElOnAssembleState;
import ObnoRix.MIME.TElOnParseState;
import ObnoRix.PGP.TElPGPCreateStreamEventParams;
import ObnoRix.PGP.TElPGPCustomPublicKey;
import ObnoRix.PGP.TElPGPCustomSecretKey;
import ObnoRix.PGP.TElPGPKeyring;
import ObnoRix.PGP.TElPGPPublicKey;
import ObnoRix.PGP.TElPGPReader;
import ObnoRix.PGP.TElPGPSecretKey;
import ObnoRix.PGP.TElPGPSignature;
import ObnoRix.PGP.TElPGPWriter;
import ObnoRix.PGP.TSBPGPCreateOutputStreamEvent;
import ObnoRix.PGP.TSBPGPEncryptedEvent;
import ObnoRix.PGP.TSBPGPEncryptionType;
import ObnoRix.PGP.TSBPGPKeyPassphraseEvent;
import ObnoRix.PGP.TSBPGPPassphraseEvent;
import ObnoRix.PGP.TSBPGPProtectionType;
import ObnoRix.PGP.TSBPGPSignatureType;
import ObnoRix.PGP.TSBPGPSignatureValidity;
import ObnoRix.PGP.TSBPGPSignaturesEvent;
import ObnoRix.PGP.TSBPGPSignedEvent;

import java.util.Date;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElMessagePartHandlerPGPMime extends TElMessagePartHandler {
	/**
	 * The four keyrings are references supplied through the setters; the handler neither creates
	 * nor frees them. setupReader hands the decrypting and verifying keyrings to each reader it
	 * configures.
	 */
	protected TElPGPKeyring FDecryptingKeys;

	protected TElPGPKeyring FVerifyingKeys;

	/**
	 * Searched address by address for recipient keys, or handed to the writer whole when
	 * FIgnoreHeaderRecipients is set.
	 */
	protected TElPGPKeyring FEncryptingKeys;

	/**
	 * Searched for signing secret keys matching the From addresses, or handed to the writer whole
	 * when FIgnoreHeaderSigners is set.
	 */
	protected TElPGPKeyring FSigningKeys;

	/**
	 * FEncrypt and FSign are read only in onAssemble's state 0, where they decide which of the
	 * three writer paths runs in state 1.
	 */
	protected boolean FEncrypt;

	protected boolean FSign;

	protected boolean FCompress;

	/**
	 * Set by decodePGPMime to report what the parsed part was; handleReaderSignatures also sets
	 * FSigned whenever the reader reports signatures.
	 */
	protected boolean FSigned;

	protected boolean FEncrypted;

	/**
	 * Bit set decoded by setError: 1 unknown, 2 no PGP part, 4 invalid signature, 8 unverifiable
	 * signature, 16 and 32 recipient and sender key missing, 64 and 128 no parent message for
	 * recipients and signers, 256 no action chosen. Bits are only ever ORed in here and are
	 * cleared only by clear().
	 */
	protected int FErrors;

	/**
	 * 2 means sign, 4 encrypt and 8 encrypt and sign, chosen in state 0. The value 1 left by
	 * clear() makes onAssemble ignore every state except 0.
	 */
	protected int FType;

	/**
	 * Generated in each state-0 step. The string form goes into the outer Content-Type boundary
	 * parameter and the byte form into the delimiter lines the writer paths write.
	 */
	protected String FBoundary;

	protected byte[] FBoundaryBuf;

	protected TElMessagePart FDecryptedPart;

	/**
	 * Owned buffer that receives each plaintext the reader produces.
	 * handleReaderCreateOutputStream empties it before use, and decryptPart parses the inner part
	 * from it.
	 */
	protected TElMemoryStream FReaderOutputStream;

	/**
	 * True only while a writer path re-assembles the part header. During that pass onAssemble
	 * writes the PGP/MIME Content-Type instead of letting the inner content fields through.
	 */
	protected boolean FAssemblingOuterHeaders;

	/**
	 * Owned scratch keyrings refilled from message addresses on each assembly. Slot 0 receives
	 * recipient keys, or signer keys in signInternal; slot 1 receives signer keys in
	 * encryptAndSign, so both sets exist at the same time.
	 */
	protected TElPGPKeyring[] FInternalKeyrings = new TElPGPKeyring[2];

	/**
	 * When set, the To, CC and BCC lookups are skipped and FEncryptingKeys goes to the writer as
	 * it is; FIgnoreHeaderSigners does the same for From and FSigningKeys.
	 */
	protected boolean FIgnoreHeaderRecipients;

	protected boolean FIgnoreHeaderSigners;

	protected int FCompressionAlgorithm;

	protected int FCompressionLevel;

	/**
	 * The compression and hash algorithms, the symmetric algorithm and the two packet flags reach
	 * the writer only in encryptAndSign.
	 */
	protected int FHashAlgorithm;

	protected int FSymmetricKeyAlgorithm;

	protected boolean FUseNewFeatures;

	protected boolean FUseOldPackets;

	protected TSBPGPProtectionType FProtection;

	protected TSBPGPEncryptionType FEncryptionType;

	/**
	 * Both string lists are owned; the setters assign into them, so each field keeps the list
	 * object the constructor created.
	 */
	protected TElStringList FPassphrases;

	protected TElStringList FArmorHeaders;

	/**
	 * The event holders are never null. A holder whose method code is null counts as unassigned,
	 * and every handle method checks for this before invoking it.
	 */
	protected TSBPGPEncryptedEvent FOnEncrypted = new TSBPGPEncryptedEvent();

	protected TSBPGPSignedEvent FOnSigned = new TSBPGPSignedEvent();

	protected TSBPGPKeyPassphraseEvent FOnKeyPassphrase = new TSBPGPKeyPassphraseEvent();

	protected TSBPGPPassphraseEvent FOnPassphrase = new TSBPGPPassphraseEvent();

	protected TSBPGPSignaturesEvent FOnSignatures = new TSBPGPSignaturesEvent();

	/**
	 * Invoked for each address that has no usable key. Setting its Exclude argument to true skips
	 * that address instead of failing the whole operation.
	 */
	protected TSBPGPKeyNotFoundEvent FOnEncryptingKeyNotFound = new TSBPGPKeyNotFoundEvent();

	protected TSBPGPKeyNotFoundEvent FOnSigningKeyNotFound = new TSBPGPKeyNotFoundEvent();

	static {
		fpc_init_typed_consts_helper();
	}

	/**
	 * setupReader binds the reader callbacks below by method name and parameter types, so renaming
	 * one or changing its parameters breaks the binding at run time rather than at compile time.
	 * This callback only forwards to OnEncrypted when that event is assigned.
	 */
	protected final void handleReaderEncrypted(TObject Sender, byte[][] KeyIDs,
			boolean IntegrityProtected, boolean PassphraseUsed) {
		if (FOnEncrypted.method.code != null)
			FOnEncrypted.invoke(this, KeyIDs, IntegrityProtected, PassphraseUsed);
	}

	protected final void handleReaderCreateOutputStream(TObject Sender, String Filename,
			Date TimeStamp, TElPGPCreateStreamEventParams Params) {
		// Truncating first keeps bytes left from an earlier decryption out of the next parse.
		FReaderOutputStream.setLength(0);
		Params.Stream = FReaderOutputStream;
		// False keeps ownership of the buffer with the handler; decryptPart relies on this because
		// it reads the buffer after the reader has been freed.
		Params.FreeOnFinish = false;
	}

	/**
	 * Without an OnKeyPassphrase handler the request is cancelled rather than answered, so a
	 * secret key that needs a passphrase cannot be unlocked.
	 */
	protected final void handleReaderKeyPassphrase(TObject Sender, TElPGPCustomSecretKey Key,
			TSBString Passphrase, TSBBoolean Cancel) {
		if (FOnKeyPassphrase.method.code == null)
			TSBBoolean.assign(true).fpcDeepCopy(Cancel);
		else
			FOnKeyPassphrase.invoke(this, Key, Passphrase, Cancel);
	}

	/**
	 * Same rule for the reader's plain passphrase request: with no OnPassphrase handler attached
	 * the request is cancelled.
	 */
	protected final void handleReaderPassphrase(TObject Sender, TSBString Passphrase,
			TSBBoolean Cancel) {
		if (FOnPassphrase.method.code == null)
			TSBBoolean.assign(true).fpcDeepCopy(Cancel);
		else
			FOnPassphrase.invoke(this, Passphrase, Cancel);
	}

	protected final void handleReaderSigned(TObject Sender, byte[][] KeyIDs,
			TSBPGPSignatureType SignatureType) {
		if (FOnSigned.method.code != null)
			FOnSigned.invoke(this, KeyIDs, SignatureType);
	}

	/**
	 * Receives the reader's verification results, copies both arrays, notifies OnSignatures and
	 * then ORs a failure bit into FErrors for each entry that is not valid.
	 */
	protected final void handleReaderSignatures(TObject Sender, final TElPGPSignature[] Signatures,
			final TSBPGPSignatureValidity[] Validities) {
		int i;
		// A null input becomes a zero-length copy, so the loop further down sees no entries and
		// sets no bit.
		TElPGPSignature[] signatures = new TElPGPSignature[(
				null == Signatures) ? 0 : Signatures.length];
		system.fpc_copy_shallow_array(Signatures, signatures, -1, -1);
		final TElPGPSignature[] Signatures1 = signatures;
		TSBPGPSignatureValidity[] validitys = new TSBPGPSignatureValidity[(
				null == Validities) ? 0 : Validities.length];
		// Entries start as svValid and are then overwritten by the shallow copy, so the copy
		// matches the input entry for entry.
		system.fpc_initialize_array_object(validitys, 0, TSBPGPSignatureValidity.svValid);
		TSBPGPSignatureValidity[] validitys1 = validitys;
		system.fpc_copy_shallow_array(Validities, validitys1, -1, -1);
		final TSBPGPSignatureValidity[] Validities1 = validitys1;

		// Set here as well, so if the reader reports signatures while decrypting, FSigned ends up
		// true even though decodePGPMime had set it false for the encrypted part.
		FSigned = true;
		if (FOnSignatures.method.code != null)
			FOnSignatures.invoke(this, Signatures1, Validities1);

		int index;
		// With no validities imax is -1, the guard fails and the do-while body never runs.
		int imax = ((null == Validities1) ? 0 : Validities1.length) - 1;
		i = 0;
		if (imax >= i)
			do {
				i = i + 1;
				index = i - 1;
				// ordinal 1 sets the invalid-signature flag, ordinals 2 and 3 the unverified flag
				if (Validities1[index].fpcOrdinal() != 1) {
					// The check is an unsigned range test for ordinals 2 and 3. Ordinal 2 gives 0
					// ^ 0x80000000 = -2147483648, below -2147483646, so it matches. Ordinal 4
					// gives 2 ^ 0x80000000 = -2147483646, not below, so no match. Ordinal 0 gives
					// -2 ^ 0x80000000 = 2147483646, positive, so no match.
					if ((Validities1[index].fpcOrdinal() - 2 ^ 0x80000000) < -2147483646)
						FErrors |= 8;
				} else
					FErrors |= 4;
			} while (imax > index);
	}

	/**
	 * Writer-side twin of handleReaderKeyPassphrase, bound by name in each of the three writer
	 * paths; with no handler attached the writer is told to cancel.
	 */
	protected final void handleWriterKeyPassphrase(TObject Sender, TElPGPCustomSecretKey Key,
			TSBString Passphrase, TSBBoolean Cancel) {
		if (FOnKeyPassphrase.method.code == null)
			TSBBoolean.assign(true).fpcDeepCopy(Cancel);
		else
			FOnKeyPassphrase.invoke(this, Key, Passphrase, Cancel);
	}

	/**
	 * Returns false for every content type, so this handler never reports a part as text.
	 */
	protected static boolean isText__fpcvirtualclassmethod__(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		boolean result = false;

		result = false;

		return result;
	}

	/**
	 * Likewise returns false unconditionally, so no PGP/MIME part is ever reported as plain text.
	 */
	protected static boolean isTextPlain__fpcvirtualclassmethod__(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		boolean result = false;

		result = false;

		return result;
	}

	/**
	 * Only multipart/encrypted and multipart/signed, compared with wideSameText, count as
	 * multipart here; the protocol parameter is not looked at.
	 */
	protected static boolean isMultipart__fpcvirtualclassmethod__(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		boolean result = false;

		if (SBMIME.wideSameText(wsContentType, "multipart/encrypted")
				|| SBMIME.wideSameText(wsContentType, "multipart/signed")) {
			result = true;
		} else
			result = false;

		return result;
	}

	/**
	 * Claims a part only when the content type and its protocol parameter pair up: encrypted with
	 * application/pgp-encrypted, or signed with application/pgp-signature. A multipart/signed part
	 * with any other protocol is not claimed.
	 */
	protected static boolean isSupportedThisContentType__fpcvirtualclassmethod__(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		boolean result = false;

		if ((SBMIME.wideSameText(wsContentType, "multipart/encrypted")
				&& SBMIME.wideSameText(ContentTypeField.getParamValue("protocol"),
						"application/pgp-encrypted"))
				|| (SBMIME.wideSameText(wsContentType, "multipart/signed") && SBMIME
						.wideSameText(ContentTypeField.getParamValue("protocol"),
								"application/pgp-signature")))
			result = true;
		else
			result = false;

		return result;
	}

	/**
	 * Resets per-message state: the flags, the error bits, the reader buffer and both internal
	 * keyrings. Caller-supplied keyrings, algorithms, passphrases and armor headers are kept. Both
	 * action flags end up false and FType ends at 1, so setSign or setEncrypt must be called after
	 * clear and before assembling, or the part is assembled without any PGP transform.
	 */
	@Override
	protected void clear() {
		super.clear();
		FEncrypt = true;
		FSign = false;
		FType = 1;
		FErrors = 0;
		FSigned = false;
		FEncrypted = false;
		FSign = false;
		FEncrypt = false;
		FCompress = false;
		FReaderOutputStream.setLength(0);
		FInternalKeyrings[0].clear();
		FInternalKeyrings[1].clear();
		FIgnoreHeaderRecipients = false;
		FIgnoreHeaderSigners = false;

	}

	/**
	 * Builds a new handler with a null parameter object and copies settings and state by
	 * reference, so keyrings and the boundary bytes are shared with the original; only the
	 * decrypted part is cloned. Passphrases, armor headers, algorithms and events are not copied,
	 * so the clone keeps its constructor defaults for them.
	 */
	protected TElMessagePartHandler clone_2() {
		TElMessagePartHandler result = null;

		Object o = null;
		TElMessagePartHandlerPGPMime ph = new TElMessagePartHandlerPGPMime(null);

		result = ph;

		ph.FDecryptingKeys = FDecryptingKeys;
		ph.FVerifyingKeys = FVerifyingKeys;
		ph.FEncryptingKeys = FEncryptingKeys;
		ph.FSigningKeys = FSigningKeys;
		ph.FEncrypt = FEncrypt;
		ph.FSign = FSign;
		ph.FCompress = FCompress;
		ph.FSigned = FSigned;
		ph.FEncrypted = FEncrypted;
		ph.FType = FType;
		ph.FBoundary = FBoundary;
		ph.FBoundaryBuf = FBoundaryBuf;
		ph.FErrors = FErrors;
		ph.FIgnoreHeaderRecipients = FIgnoreHeaderRecipients;
		ph.FIgnoreHeaderSigners = FIgnoreHeaderSigners;
		if (FDecryptedPart != null)
			ph.FDecryptedPart = FDecryptedPart.clone();

		return result;
	}

	/**
	 * The assembler calls this once per state; bIsHandled tells it whether the handler took over
	 * that step. State 0 prepares, state 1 transforms the inner part already written to
	 * Destination, and states 4 and 8 filter what the default assembler writes. Returns 9 when an
	 * error bit is present and 0 otherwise.
	 */
	protected int onAssemble(TAnsiStringMIMEStream Destination, String Charset,
			TElHeaderEncoding HeaderEncoding, String BodyEncoding, String AttachEncoding,
			TElOnAssembleState State, int Item, String sBoundary, TSBBoolean bIsHandled,
			TSBBoolean bStopAssemble) {
		AssembleContext ctx = new AssembleContext();
		byte[] Tmp = new byte[0];
		int result = 0;

		TElMessageHeaderField h = null;
		boolean bS = false;
		ctx.HeaderEncoding = HeaderEncoding;
		ctx.Charset = Charset;
		ctx.Destination = Destination;
		ctx.handler = this;
		result = 0;
		TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);

		// State 1 is skipped when the caller asks to stop, and every state other than 0 is skipped
		// while FType is still 1, that is, while state 0 chose no action.
		if ((!TSBBoolean.assign(bStopAssemble) || State.fpcOrdinal() != 1)
				&& !(State.fpcOrdinal() != 0 && ctx.handler.FType == 1)) {

			switch (State.fpcOrdinal()) {
			case 0:
				ctx.handler.FAssemblingOuterHeaders = false;
				// The transform needs the parent message for its address lists. A part without a
				// parent message keeps FType 1 and is assembled unchanged.
				if ((ctx.handler.FSign || ctx.handler.FEncrypt)
						&& ((TElMessagePartHandler) ctx.handler).fElMessagePart.getParentMessage() != null) {
					// For example, FSign and FEncrypt both true give FType 8, FSign alone gives 2
					// and FEncrypt alone gives 4.
					if (ctx.handler.FSign && ctx.handler.FEncrypt)
						ctx.handler.FType = 8;
					else if (ctx.handler.FSign)
						ctx.handler.FType = 2;
					else if (ctx.handler.FEncrypt)
						ctx.handler.FType = 4;
					else {
						ctx.handler.FErrors |= 0x100;
						return result = 9;
					}

					// A fresh boundary is made for each assembly; state 8 writes it into the outer
					// header and the writer paths write it around the body parts, so both must
					// come from the same state-0 step.
					String s = TElMultiPartList.generateBoundary();
					ctx.handler.FBoundary = s;
					byte[] bs = SBUtils.bytesOfString(ctx.handler.FBoundary);
					ctx.handler.FBoundaryBuf = bs;
				}
				break;
			case 1:
				// By this state the inner part is fully assembled in Destination; the writer path
				// called below consumes it and replaces it with the outer body.
				if (TSBBoolean.or(bIsHandled, bStopAssemble))
					break;
				switch (ctx.handler.FType) {
				case 2:
					signInternal(ctx);
					break;
				case 4:
					encryptInternal(ctx);
					break;
				case 8:
					encryptAndSign(ctx);
					break;
				default:
					ctx.handler.FErrors |= 0x100;
				}
				// Any bit present in FErrors, not only one set by this call, turns the result into
				// 9.
				if (ctx.handler.FErrors != 0)
					result = 9;
				break;
			case 4:
				// During the outer-header pass nothing is claimed, so the default assembler
				// proceeds; during the inner pass this state is marked handled.
				if (ctx.handler.FAssemblingOuterHeaders)
					break;
				TSBBoolean.assign(true).fpcDeepCopy(bIsHandled);
				break;
			case 8:
				if (!ctx.handler.FAssemblingOuterHeaders) {
					// only the content fields are left to the default assembling of the inner part
					h = ((TElMessagePartHandler) ctx.handler).fElMessagePart.getHeader().getField(
							Item);
					if (h != null) {
						boolean z = !(SBMIME.wideSameText(h.getName(), "Content-Type")
								|| SBMIME.wideSameText(h.getName(), "Content-Transfer-Encoding")
								|| SBMIME.wideSameText(h.getName(), "Content-Disposition")
								|| SBMIME.wideSameText(h.getName(), "Content-Description")
								|| SBMIME.wideSameText(h.getName(), "Content-ID")
								|| SBMIME.wideSameText(h.getName(), "Content-Location"));
						TSBBoolean.assign(z).fpcDeepCopy(bIsHandled);
					}
				} else {
					// In the outer pass Content-Type is replaced by the PGP/MIME multipart type
					// with its protocol and boundary, and the inner part's
					// Content-Transfer-Encoding and Content-Disposition are suppressed; every
					// other field is left to the default assembler.
					h = ((TElMessagePartHandler) ctx.handler).fElMessagePart.getHeader().getField(
							Item);
					if (h != null) {
						if (SBMIME.wideSameText(h.getName(), "Content-Type")) {
							TSBBoolean.assign(true).fpcDeepCopy(bIsHandled);
							bS = false;
							// FType 2 writes multipart/signed with a fixed micalg of pgp-sha1,
							// while 4 and 8 both write multipart/encrypted.
							switch (ctx.handler.FType) {
							case 2:
								Tmp = SBUtils
										.bytesOfString("Content-Type: multipart/signed; micalg=pgp-sha1;\r\n\tprotocol=\"application/pgp-signature\";\r\n\t");
								SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
								bS = true;
								break;
							case 8:
							case 4:
								Tmp = SBUtils
										.bytesOfString("Content-Type: multipart/encrypted;\r\n\tprotocol=\"application/pgp-encrypted\";\r\n\t");
								SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
								bS = true;
							}
							// Each parameter line ends in semicolon, CRLF and tab, which folds the
							// next parameter onto a continuation line; the boundary line closes
							// the field with a plain CRLF.
							if (bS == true) {
								byte[][] bs = new byte[1][];
								system.fpc_initialize_array_dynarr(bs, 0);
								bs[0] = Tmp;
								SBUtils.releaseArray(bs);
								Tmp = bs[0];
								// HeaderEncoding ordinal 1 adds a charset parameter between the
								// protocol and the boundary.
								if (ctx.HeaderEncoding.fpcOrdinal() == 1) {
									Tmp = SBUtils.bytesOfString("charset=\"" + ctx.Charset
											+ "\";\r\n\t");
									SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
									byte[][] bs1 = new byte[1][];
									system.fpc_initialize_array_dynarr(bs1, 0);
									bs1[0] = Tmp;
									SBUtils.releaseArray(bs1);
									Tmp = bs1[0];
								}
								Tmp = SBUtils.bytesOfString("boundary=\"" + ctx.handler.FBoundary
										+ "\"\r\n");
								SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
								byte[][] bs2 = new byte[1][];
								system.fpc_initialize_array_dynarr(bs2, 0);
								bs2[0] = Tmp;
								SBUtils.releaseArray(bs2);
								Tmp = bs2[0];
							}
						} else if (SBMIME.wideSameText(h.getName(), "Content-Transfer-Encoding")
								|| SBMIME.wideSameText(h.getName(), "Content-Disposition")) {
							TSBBoolean.assign(true).fpcDeepCopy(bIsHandled);
						}
					}
				}
				break;
			}
		}
		return result;
	}

	/**
	 * Walks all keys matching the address, resuming each search just after the previous hit, and
	 * returns the first one usable for encryption, or null. For example, with matches at indexes 2
	 * and 5 where key 2 cannot encrypt, the next search starts at 3 and returns key 5.
	 */
	public final static TElPGPPublicKey findEncryptingKeyByAddress(AssembleContext ctx,
			String Address) {
		TElPGPPublicKey result = null;
		int index;

		result = null;
		index = -1;
		do {
			index = ctx.handler.FEncryptingKeys.findPublicKeyByEmailAddress(Address, index + 1);
			if (index >= 0) {
				if (((TElPGPCustomPublicKey) ctx.handler.FEncryptingKeys.getPublicKeys(index))
						.isEncryptingKey(true)) {
					result = ctx.handler.FEncryptingKeys.getPublicKeys(index);
					break;
				}
			}
		} while (index != -1);
		return result;
	}

	/**
	 * Same walk over secret keys, returning the first match usable for signing, or null when the
	 * search reports -1.
	 */
	public final static TElPGPSecretKey findSigningKeyByAddress(AssembleContext ctx, String Address) {
		TElPGPSecretKey result = null;
		int index;

		result = null;
		index = -1;
		do {
			index = ctx.handler.FSigningKeys.findSecretKeyByEmailAddress(Address, index + 1);
			if (index >= 0) {
				if (((TElPGPCustomSecretKey) ctx.handler.FSigningKeys.getSecretKeys(index))
						.isSigningKey(true)) {
					result = ctx.handler.FSigningKeys.getSecretKeys(index);
					break;
				}
			}
		} while (index != -1);
		return result;
	}

	/**
	 * Adds the encrypting key for each address in List to Storage. An address with no key fails
	 * the check unless OnEncryptingKeyNotFound sets Exclude, in which case that address is
	 * skipped. Keys added before a failure stay in Storage.
	 */
	public final static boolean checkRecipientKeysForAvailability(AssembleContext ctx,
			TElMailAddressList List, TElPGPKeyring Storage) {
		TSBBoolean Exclude = new TSBBoolean();
		boolean result = false;
		TElPGPPublicKey PublicKey = null;
		int index;

		result = true;
		// An empty list leaves imax at -1, so the loop is skipped and the result stays true.
		int imax = List.getCount() - 1;
		index = 0;
		if (imax >= index)
			do {
				index = index + 1;
				PublicKey = findEncryptingKeyByAddress(ctx, List.getAddress(index - 1).getAddress());
				if (PublicKey != null)
					Storage.addPublicKey(PublicKey);
				else {
					// Exclude is reset for each missing address; with no handler attached it stays
					// false, and the first missing key stops the loop with false.
					TSBBoolean.assign(false).fpcDeepCopy(Exclude);
					if (ctx.handler.FOnEncryptingKeyNotFound.method.code != null)
						ctx.handler.FOnEncryptingKeyNotFound.invoke(ctx.handler, List.getAddress(
								index - 1), Exclude);
					if (TSBBoolean.not(Exclude)) {
						result = false;
						break;
					}
				}
			} while (imax > index);
		return result;
	}

	/**
	 * Sender-side twin of checkRecipientKeysForAvailability: collects signing secret keys for each
	 * address, and OnSigningKeyNotFound may exclude an address whose key is missing.
	 */
	public final static boolean checkSenderKeysForAvailability(AssembleContext ctx,
			TElMailAddressList List, TElPGPKeyring Storage) {
		TSBBoolean Exclude = new TSBBoolean();
		boolean result = false;
		TElPGPSecretKey SecretKey = null;
		int index;

		result = true;
		int imax = List.getCount() - 1;
		index = 0;
		if (imax >= index)
			do {
				index = index + 1;
				SecretKey = findSigningKeyByAddress(ctx, List.getAddress(index - 1).getAddress());
				if (SecretKey != null)
					Storage.addSecretKey(SecretKey);
				else {
					TSBBoolean.assign(false).fpcDeepCopy(Exclude);
					if (ctx.handler.FOnSigningKeyNotFound.method.code != null)
						ctx.handler.FOnSigningKeyNotFound.invoke(ctx.handler, List
								.getAddress(index - 1), Exclude);
					if (TSBBoolean.not(Exclude)) {
						result = false;
						break;
					}
				}
			} while (imax > index);
		return result;
	}

	/**
	 * Encrypts the assembled inner part held in ctx.Destination and rewrites Destination as a
	 * two-part multipart/encrypted body. Key lookups run before any writer is created, so a lookup
	 * failure only sets an FErrors bit and leaves Destination untouched.
	 */
	public final static void encryptInternal(AssembleContext ctx) {
		AnsistringClass Hdr = null;
		byte[] HdrBuf = new byte[0];
		byte[] Tmp = new byte[0];

		Object o = null;
		TAnsiStringMIMEStream Dest = null;
		TElPGPKeyring EncKeyring = null;

		// FEncryptionType ordinal 1 gives the writer no keyring and skips all address lookups.
		if (ctx.handler.FEncryptionType.fpcOrdinal() == 1)
			EncKeyring = null;
		else if (!(ctx.handler.FIgnoreHeaderRecipients)) {
			// The address lists come from the parent message; without one, bit 0x40 is set and
			// nothing is written.
			if (((TElMessagePartHandler) ctx.handler).fElMessagePart.getParentMessage() == null) {
				ctx.handler.FErrors |= 0x40;
				return;
			}
			ctx.handler.FInternalKeyrings[0].clear();
			// The && chain stops at the first list that fails, so later lists are not searched;
			// keys from To, CC and BCC all collect in slot 0.
			if (!(checkRecipientKeysForAvailability(ctx, ((TElMessagePartHandler) ctx.handler).fElMessagePart
					.getParentMessage().getTo_(), ctx.handler.FInternalKeyrings[0])
					&& checkRecipientKeysForAvailability(ctx, ((TElMessagePartHandler) ctx.handler).fElMessagePart
							.getParentMessage().getCC(), ctx.handler.FInternalKeyrings[0]) && checkRecipientKeysForAvailability(
					ctx,
					((TElMessagePartHandler) ctx.handler).fElMessagePart.getParentMessage()
							.getBCC(), ctx.handler.FInternalKeyrings[0]))) {
				ctx.handler.FErrors |= 0x10;
				return;
			}
			EncKeyring = ctx.handler.FInternalKeyrings[0];
		} else
			EncKeyring = ctx.handler.FEncryptingKeys;

		// Writer settings are taken from the handler's properties. The algorithm properties and
		// the packet flags are not passed on in this path.
		TElPGPWriter Writer = new TElPGPWriter(null);

		try {
			Writer.setEncryptingKeys(EncKeyring);
			Writer.setTimestamp(SBUtils.utcNow());
			Writer.setArmor(true);
			Writer.setEncryptionType(ctx.handler.getEncryptionType());
			Writer.setProtection(ctx.handler.getProtection());
			Writer.getPassphrases().assign(ctx.handler.getPassphrases());
			Writer.setArmorBoundary("PGP MESSAGE");
			Writer.getArmorHeaders().assign(ctx.handler.getArmorHeaders());
			Writer.setFilename("");
			Writer.setCompress(ctx.handler.FCompress);
			// Passphrase requests from the writer are routed by method name to
			// handleWriterKeyPassphrase.
			Writer.setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent(ctx.handler,
					"handleWriterKeyPassphrase", new Class[] { TObject.class, TElPGPCustomSecretKey.class,
					TSBString.class, TSBBoolean.class }));

			((TElStream) ctx.Destination).setPosition(0);
			// Dest holds the armored ciphertext while Destination is cleared and rebuilt.
			Dest = new TAnsiStringMIMEStream();
			try {
				// Encrypts the whole current content of Destination, the assembled inner part
				// including its own headers, read from position 0.
				Writer.encrypt(ctx.Destination, Dest, 0);
				// With the flag set, header.assemble calls back into onAssemble state 8 in outer
				// mode and produces the multipart/encrypted Content-Type. The finally resets the
				// flag even if assembly throws, so later inner passes filter fields normally.
				ctx.handler.FAssemblingOuterHeaders = true;
				try {
					TElMessageHeader header = ((TElMessagePartHandler) ctx.handler).fElMessagePart
							.getHeader();
					AnsistringClass[] acs = new AnsistringClass[1];
					system.fpc_initialize_array_ansistring(acs, 0);
					AnsistringClass[] acs1 = acs;
					acs1[0] = Hdr;
					header.assemble(acs1, ctx.Charset, ctx.HeaderEncoding, ctx.handler);
					Hdr = acs1[0];
				} finally {
					ctx.handler.FAssemblingOuterHeaders = false;
				}
				// The CRLF after the header block forms the blank line that separates the outer
				// headers from the body.
				HdrBuf = SBUtils.sbConcatArrays(SBUtils.bytesOfAnsiString(Hdr),
						TByteArrayConst.assign(SBConstants.CRLFByteArray));
				AnsistringClass[] acs = new AnsistringClass[1];
				system.fpc_initialize_array_ansistring(acs, 0);
				AnsistringClass[] acs1 = acs;
				acs1[0] = Hdr;
				SBUtils.releaseString(acs1);
				Hdr = acs1[0];
				((TElCustomMemoryMIMEStream) ctx.Destination).clear(0);
				// Tmp is the delimiter line, two dashes plus the boundary plus CRLF, written
				// before each of the two body parts.
				Tmp = SBUtils.sbConcatArrays(
						TByteArrayConst.assign(SBConstants.TwoDashesByteArray),
						ctx.handler.FBoundaryBuf,
						TByteArrayConst.assign(SBConstants.CRLFByteArray));
				// Written in order: the outer headers, the preamble text, a delimiter, the version
				// part, a delimiter, the octet-stream part headers, the armored ciphertext, then
				// the closing delimiter.
				SBMIMEStream.writeStringToStream(HdrBuf, ctx.Destination, 0, -1);
				SBMIMEStream
						.writeStringToStream(
								SBUtils.bytesOfString("This is an OpenPGP/MIME encrypted message (RFC 2440 and 3156)\r\n"),
								ctx.Destination, 0, -1);
				SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
				SBMIMEStream
						.writeStringToStream(
								SBUtils.bytesOfString("Content-Type: application/pgp-encrypted\r\nContent-Description: PGP/MIME version identification\r\n\r\nVersion: 1\r\n\r\n"),
								ctx.Destination, 0, -1);
				SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
				SBMIMEStream
						.writeStringToStream(
								SBUtils.bytesOfString("Content-Type: application/octet-stream; name=\"encrypted.asc\"\r\nContent-Description: OpenPGP encrypted message\r\nContent-Disposition: inline; filename=\"encrypted.asc\"\r\n\r\n"),
								ctx.Destination, 0, -1);
				((TElStream) Dest).setPosition(0);
				SBMIMEStream.writeStreamToStream(Dest, ctx.Destination, -1);
				byte[][] rel = new byte[1][];
				system.fpc_initialize_array_dynarr(rel, 0);
				rel[0] = Tmp;
				SBUtils.releaseArray(rel);
				Tmp = rel[0];
				byte[][] bs = new byte[5][];
				system.fpc_initialize_array_dynarr(bs, 0);
				byte[][] bs1 = bs;
				byte[][] bs2 = bs1;
				bs2[0] = TByteArrayConst.assign(SBConstants.CRLFCRLFByteArray);
				bs2[1] = TByteArrayConst.assign(SBConstants.TwoDashesByteArray);
				bs2[2] = ctx.handler.FBoundaryBuf;
				bs2[3] = TByteArrayConst.assign(SBConstants.TwoDashesByteArray);
				bs2[4] = TByteArrayConst.assign(SBConstants.CRLFByteArray);
				// Closing delimiter: for a boundary b the bytes are CRLF CRLF, then --b--, then
				// CRLF.
				Tmp = SBUtils.sbConcatMultipleArrays(bs1);
				SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
				byte[][] rel1 = new byte[1][];
				system.fpc_initialize_array_dynarr(rel1, 0);
				rel1[0] = Tmp;
				SBUtils.releaseArray(rel1);
				Tmp = rel1[0];
				byte[][] rel2 = new byte[1][];
				system.fpc_initialize_array_dynarr(rel2, 0);
				rel2[0] = HdrBuf;
				SBUtils.releaseArray(rel2);
				HdrBuf = rel2[0];
			} finally {
				// Dest and the writer are freed in finally blocks whether or not encryption
				// throws; freeAndNil writes null back through the one-element array.
				Object[] os = new Object[1];
				os[0] = Dest;
				SBUtils.freeAndNil(os);
				Dest = (TAnsiStringMIMEStream) os[0];
			}
		} finally {
			Object[] os = new Object[1];
			os[0] = Writer;
			SBUtils.freeAndNil(os);
			Writer = (TElPGPWriter) os[0];
		}
	}

	/**
	 * Signs the inner part held in ctx.Destination and rewrites Destination as a multipart/signed
	 * body whose first part is the original content and whose second part is the armored
	 * signature. Signer lookup runs before any writer is created, so a lookup failure leaves
	 * Destination untouched.
	 */
	public final static void signInternal(AssembleContext ctx) {
		AnsistringClass Hdr = null;
		byte[] HdrBuf = new byte[0];
		byte[] Tmp = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];

		Object o = null;
		TAnsiStringMIMEStream Dest = null;
		TAnsiStringMIMEStream Temp = null;
		TElPGPKeyring SgnKeyring = null;
		// Signing keys come from the From list into slot 0; a missing parent message sets bit 0x80
		// and a missing key sets bit 0x20.
		if (!(ctx.handler.FIgnoreHeaderSigners)) {
			if (((TElMessagePartHandler) ctx.handler).fElMessagePart.getParentMessage() == null) {
				ctx.handler.FErrors |= 0x80;
				return;
			}
			ctx.handler.FInternalKeyrings[0].clear();
			if (!(checkSenderKeysForAvailability(ctx,
						((TElMessagePartHandler) ctx.handler).fElMessagePart.getParentMessage().getFrom(),
						ctx.handler.FInternalKeyrings[0]))) {
				ctx.handler.FErrors |= 0x20;
				return;
			}
			SgnKeyring = ctx.handler.FInternalKeyrings[0];
		} else
			SgnKeyring = ctx.handler.FSigningKeys;
		TElPGPWriter Writer = new TElPGPWriter(null);

		try {
			Writer.setSigningKeys(SgnKeyring);
			Writer.setTimestamp(SBUtils.utcNow());
			Writer.setArmor(true);
			Writer.setArmorBoundary("PGP SIGNATURE");
			Writer.getArmorHeaders().assign(ctx.handler.getArmorHeaders());
			Writer.setFilename("");
			// The input is marked as text and armored under the PGP SIGNATURE label; only the
			// signing keys, not the encryption settings, are given to the writer.
			Writer.setInputIsText(true);
			Writer.setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent(ctx.handler,
					"handleWriterKeyPassphrase", new Class[] { TObject.class, TElPGPCustomSecretKey.class,
					TSBString.class, TSBBoolean.class }));

			((TElStream) ctx.Destination).setPosition(0);
			Dest = new TAnsiStringMIMEStream();
			try {
				// Reads the inner part from position 0 and writes the armored signature into Dest.
				Writer.sign(ctx.Destination, Dest, true, 0);
				ctx.handler.FAssemblingOuterHeaders = true;
				try {
					TElMessageHeader header = ((TElMessagePartHandler) ctx.handler).fElMessagePart
							.getHeader();
					AnsistringClass[] acs = new AnsistringClass[1];
					system.fpc_initialize_array_ansistring(acs, 0);
					AnsistringClass[] acs1 = acs;
					acs1[0] = Hdr;
					header.assemble(acs1, ctx.Charset, ctx.HeaderEncoding, ctx.handler);
					Hdr = acs1[0];
				} finally {
					ctx.handler.FAssemblingOuterHeaders = false;
				}
				Tmp = SBUtils.bytesOfAnsiString(Hdr);
				HdrBuf = SBUtils.sbConcatArrays(Tmp,
						TByteArrayConst.assign(SBConstants.CRLFByteArray));
				byte[][] bs = new byte[1][];
				system.fpc_initialize_array_dynarr(bs, 0);
				byte[][] bs1 = bs;
				bs1[0] = Tmp;
				SBUtils.releaseArray(bs1);
				Tmp = bs1[0];
				// Temp keeps a copy of the inner part because Destination has to be cleared before
				// the outer header is written, yet the same bytes must appear again as the first
				// body part that the signature covers.
				Temp = new TAnsiStringMIMEStream();
				try {
					((TElStream) ctx.Destination).setPosition(0);
					SBMIMEStream.writeStreamToStream(ctx.Destination, Temp, -1);
					((TElStream) Temp).setPosition(0);
					((TElCustomMemoryMIMEStream) ctx.Destination).clear(0);
					SBMIMEStream.writeStringToStream(HdrBuf, ctx.Destination, 0, -1);
					Tmp = SBUtils
							.bytesOfString("This is an OpenPGP/MIME signed message (RFC 2440 and 3156)\r\n");
					SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
					byte[][] bs2 = new byte[1][];
					system.fpc_initialize_array_dynarr(bs2, 0);
					byte[][] bs3 = bs2;
					bs3[0] = Tmp;
					SBUtils.releaseArray(bs3);
					Tmp = bs3[0];
					Tmp1 = SBUtils
							.sbConcatArrays(TByteArrayConst.assign(SBConstants.TwoDashesByteArray),
									ctx.handler.FBoundaryBuf,
									TByteArrayConst.assign(SBConstants.CRLFByteArray));
					SBMIMEStream.writeStringToStream(Tmp1, ctx.Destination, 0, -1);
					SBMIMEStream.writeStreamToStream(Temp, ctx.Destination, -1);
					// Tmp1 becomes CRLF plus the delimiter: the CRLF in front belongs to the
					// delimiter, so the signed content in the output ends exactly where the inner
					// part ended.
					Tmp2 = Tmp1;
					Tmp1 = SBUtils
							.sbConcatArrays(TByteArrayConst.assign(SBConstants.CRLFByteArray), Tmp1);
					byte[][] bs4 = new byte[1][];
					system.fpc_initialize_array_dynarr(bs4, 0);
					byte[][] bs5 = bs4;
					bs5[0] = Tmp2;
					SBUtils.releaseArray(bs5);
					Tmp2 = bs5[0];
					SBMIMEStream.writeStringToStream(Tmp1, ctx.Destination, 0, -1);
					byte[][] bs8 = new byte[1][];
					system.fpc_initialize_array_dynarr(bs8, 0);
					byte[][] bs9 = bs8;
					bs9[0] = Tmp1;
					SBUtils.releaseArray(bs9);
					Tmp1 = bs9[0];
					// Headers of the second part, which labels the detached signature as an
					// application/pgp-signature attachment.
					Tmp1 = SBUtils
							.bytesOfString("Content-Type: application/pgp-signature; name=\"signature.asc\"\r\nContent-Description: OpenPGP digital signature\r\nContent-Disposition: attachment; filename=\"signature.asc\"\r\n\r\n");
					SBMIMEStream.writeStringToStream(Tmp1, ctx.Destination, 0, -1);
					byte[][] bs10 = new byte[1][];
					system.fpc_initialize_array_dynarr(bs10, 0);
					byte[][] bs11 = bs10;
					bs11[0] = Tmp1;
					SBUtils.releaseArray(bs11);
					Tmp1 = bs11[0];
					((TElStream) Dest).setPosition(0);
					SBMIMEStream.writeStreamToStream(Dest, ctx.Destination, -1);
					byte[][] bs12 = new byte[5][];
					system.fpc_initialize_array_dynarr(bs12, 0);
					byte[][] bs13 = bs12;
					byte[][] bs14 = bs13;
					bs14[0] = TByteArrayConst.assign(SBConstants.CRLFCRLFByteArray);
					bs14[1] = TByteArrayConst.assign(SBConstants.TwoDashesByteArray);
					bs14[2] = ctx.handler.FBoundaryBuf;
					bs14[3] = TByteArrayConst.assign(SBConstants.TwoDashesByteArray);
					bs14[4] = TByteArrayConst.assign(SBConstants.CRLFByteArray);
					// The closing delimiter has the same CRLF CRLF --boundary-- CRLF layout as in
					// encryptInternal.
					Tmp1 = SBUtils.sbConcatMultipleArrays(bs13);
					SBMIMEStream.writeStringToStream(Tmp1, ctx.Destination, 0, -1);
					byte[][] bs15 = new byte[1][];
					system.fpc_initialize_array_dynarr(bs15, 0);
					byte[][] bs16 = bs15;
					bs16[0] = Tmp1;
					SBUtils.releaseArray(bs16);
					Tmp1 = bs16[0];
					byte[][] bs17 = new byte[1][];
					system.fpc_initialize_array_dynarr(bs17, 0);
					byte[][] bs18 = bs17;
					bs18[0] = HdrBuf;
					SBUtils.releaseArray(bs18);
					HdrBuf = bs18[0];
				} finally {
					Object[] os = new Object[1];
					os[0] = Temp;
					SBUtils.freeAndNil(os);
					Temp = (TAnsiStringMIMEStream) os[0];
				}
			} finally {
				Object[] os = new Object[1];
				os[0] = Dest;
				SBUtils.freeAndNil(os);
				Dest = (TAnsiStringMIMEStream) os[0];
			}
		} finally {
			Object[] os = new Object[1];
			os[0] = Writer;
			SBUtils.freeAndNil(os);
			Writer = (TElPGPWriter) os[0];
		}
	}

	/**
	 * Encrypts and signs the inner part in one writer call and rewrites Destination as
	 * multipart/encrypted with the same layout as encryptInternal. Recipient keys collect in slot
	 * 0 and signer keys in slot 1; both lookups finish before the writer is created, so a failure
	 * in either leaves Destination untouched.
	 */
	public final static void encryptAndSign(AssembleContext ctx) {
		AnsistringClass Hdr = null;
		byte[] HdrBuf = new byte[0];
		byte[] Tmp = new byte[0];

		Object o = null;
		TAnsiStringMIMEStream Dest = null;
		TElPGPKeyring EncKeyring = null;
		TElPGPKeyring SgnKeyring = null;
		if (!(ctx.handler.FIgnoreHeaderRecipients)) {
			if (((TElMessagePartHandler) ctx.handler).fElMessagePart.getParentMessage() == null) {
				ctx.handler.FErrors |= 0x40;
				return;
			}
			ctx.handler.FInternalKeyrings[0].clear();
			if (!(checkRecipientKeysForAvailability(ctx, ((TElMessagePartHandler) ctx.handler).fElMessagePart
					.getParentMessage().getTo_(), ctx.handler.FInternalKeyrings[0])
					&& checkRecipientKeysForAvailability(ctx, ((TElMessagePartHandler) ctx.handler).fElMessagePart
							.getParentMessage().getCC(), ctx.handler.FInternalKeyrings[0]) && checkRecipientKeysForAvailability(
					ctx,
					((TElMessagePartHandler) ctx.handler).fElMessagePart.getParentMessage()
							.getBCC(), ctx.handler.FInternalKeyrings[0]))) {
				ctx.handler.FErrors |= 0x10;
				return;
			}
			EncKeyring = ctx.handler.FInternalKeyrings[0];
		} else
			EncKeyring = ctx.handler.FEncryptingKeys;
		// Runs only after the recipient lookup has succeeded; a signer failure still returns
		// before anything is written.
		if (!(ctx.handler.FIgnoreHeaderSigners)) {
			if (((TElMessagePartHandler) ctx.handler).fElMessagePart.getParentMessage() == null) {
				ctx.handler.FErrors |= 0x80;
				return;
			}
			ctx.handler.FInternalKeyrings[1].clear();
			if (!(checkSenderKeysForAvailability(ctx,
						((TElMessagePartHandler) ctx.handler).fElMessagePart.getParentMessage().getFrom(),
						ctx.handler.FInternalKeyrings[1]))) {
				ctx.handler.FErrors |= 0x20;
				return;
			}
			SgnKeyring = ctx.handler.FInternalKeyrings[1];
		} else
			SgnKeyring = ctx.handler.FSigningKeys;

		TElPGPWriter Writer = new TElPGPWriter(null);

		try {
			Writer.setEncryptingKeys(EncKeyring);
			Writer.setSigningKeys(SgnKeyring);
			Writer.setTimestamp(SBUtils.utcNow());
			Writer.setArmor(true);
			Writer.setCompress(ctx.handler.FCompress);
			// This path always uses public-key encryption whatever FEncryptionType holds, and it
			// passes no passphrases or protection setting to the writer.
			Writer.setEncryptionType(TSBPGPEncryptionType.etPublicKey);
			Writer.setArmorBoundary("PGP MESSAGE");
			Writer.getArmorHeaders().assign(ctx.handler.getArmorHeaders());
			Writer.setFilename("");
			Writer.setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent(ctx.handler,
					"handleWriterKeyPassphrase", new Class[] { TObject.class, TElPGPCustomSecretKey.class,
					TSBString.class, TSBBoolean.class }));
			// Only this path hands the algorithm and packet settings to the writer.
			Writer.setCompressionAlgorithm(ctx.handler.getCompressionAlgorithm());
			Writer.setHashAlgorithm(ctx.handler.getHashAlgorithm());
			Writer.setSymmetricKeyAlgorithm(ctx.handler.getSymmetricKeyAlgorithm());
			Writer.setUseNewFeatures(ctx.handler.getUseNewFeatures());
			Writer.setUseOldPackets(ctx.handler.getUseOldPackets());

			((TElStream) ctx.Destination).setPosition(0);
			Dest = new TAnsiStringMIMEStream();
			try {
				// The armored output is a single PGP MESSAGE that carries both the ciphertext and
				// the signature.
				Writer.encryptAndSign(ctx.Destination, Dest, 0);
				ctx.handler.FAssemblingOuterHeaders = true;
				try {
					TElMessageHeader header = ((TElMessagePartHandler) ctx.handler).fElMessagePart
							.getHeader();
					AnsistringClass[] acs = new AnsistringClass[1];
					system.fpc_initialize_array_ansistring(acs, 0);
					AnsistringClass[] acs1 = acs;
					acs1[0] = Hdr;
					header.assemble(acs1, ctx.Charset, ctx.HeaderEncoding, ctx.handler);
					Hdr = acs1[0];
				} finally {
					ctx.handler.FAssemblingOuterHeaders = false;
				}
				Tmp = SBUtils.bytesOfAnsiString(Hdr);
				HdrBuf = SBUtils.sbConcatArrays(Tmp,
						TByteArrayConst.assign(SBConstants.CRLFByteArray));
				byte[][] bs = new byte[1][];
				system.fpc_initialize_array_dynarr(bs, 0);
				byte[][] bs1 = bs;
				bs1[0] = Tmp;
				SBUtils.releaseArray(bs1);
				Tmp = bs1[0];
				((TElCustomMemoryMIMEStream) ctx.Destination).clear(0);
				Tmp = SBUtils.sbConcatArrays(
						TByteArrayConst.assign(SBConstants.TwoDashesByteArray),
						ctx.handler.FBoundaryBuf,
						TByteArrayConst.assign(SBConstants.CRLFByteArray));
				SBMIMEStream.writeStringToStream(HdrBuf, ctx.Destination, 0, -1);
				SBMIMEStream
						.writeStringToStream(
								SBUtils.bytesOfString("This is an OpenPGP/MIME encrypted message (RFC 2440 and 3156)\r\n"),
								ctx.Destination, 0, -1);
				SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
				SBMIMEStream
						.writeStringToStream(
								SBUtils.bytesOfString("Content-Type: application/pgp-encrypted\r\nContent-Description: PGP/MIME version identification\r\n\r\nVersion: 1\r\n\r\n"),
								ctx.Destination, 0, -1);
				SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
				SBMIMEStream
						.writeStringToStream(
								SBUtils.bytesOfString("Content-Type: application/octet-stream; name=\"encrypted.asc\"\r\nContent-Description: OpenPGP encrypted message\r\nContent-Disposition: inline; filename=\"encrypted.asc\"\r\n\r\n"),
								ctx.Destination, 0, -1);
				((TElStream) Dest).setPosition(0);
				SBMIMEStream.writeStreamToStream(Dest, ctx.Destination, -1);
				byte[][] bs2 = new byte[1][];
				system.fpc_initialize_array_dynarr(bs2, 0);
				byte[][] bs3 = bs2;
				bs3[0] = Tmp;
				SBUtils.releaseArray(bs3);
				Tmp = bs3[0];
				byte[][] bs4 = new byte[5][];
				system.fpc_initialize_array_dynarr(bs4, 0);
				byte[][] bs5 = bs4;
				byte[][] bs6 = bs5;
				bs6[0] = TByteArrayConst.assign(SBConstants.CRLFCRLFByteArray);
				bs6[1] = TByteArrayConst.assign(SBConstants.TwoDashesByteArray);
				bs6[2] = ctx.handler.FBoundaryBuf;
				bs6[3] = TByteArrayConst.assign(SBConstants.TwoDashesByteArray);
				bs6[4] = TByteArrayConst.assign(SBConstants.CRLFByteArray);
				Tmp = SBUtils.sbConcatMultipleArrays(bs5);
				SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
				byte[][] bs7 = new byte[1][];
				system.fpc_initialize_array_dynarr(bs7, 0);
				byte[][] bs8 = bs7;
				bs8[0] = Tmp;
				SBUtils.releaseArray(bs8);
				Tmp = bs8[0];
				byte[][] bs9 = new byte[1][];
				system.fpc_initialize_array_dynarr(bs9, 0);
				byte[][] bs10 = bs9;
				bs10[0] = HdrBuf;
				SBUtils.releaseArray(bs10);
				HdrBuf = bs10[0];
			} finally {
				Object[] os = new Object[1];
				os[0] = Dest;
				SBUtils.freeAndNil(os);
				Dest = (TAnsiStringMIMEStream) os[0];
			}
		} finally {
			Object[] os = new Object[1];
			os[0] = Writer;
			SBUtils.freeAndNil(os);
			Writer = (TElPGPWriter) os[0];
		}
	}

	/**
	 * Acts only in parse state 15 and maps the decode outcome to a result code. decodePGPMime
	 * returning false gives 9. Otherwise FErrors exactly 8, meaning only unverifiable signatures,
	 * gives 1; any value with bit 4 gives 9; anything else gives 0. For example, 12 gives 9 and 24
	 * gives 0.
	 */
	protected int onParse(TElStream Source, String Boundary, String HeaderCharset,
			String BodyCharset, short AOptions, boolean IgnoreHeaderNativeCharset,
			boolean IgnoreBodyNativeCharset, boolean bActivatePartHandlers, TElOnParseState State,
			int Item, TSBBoolean bIsHandled, TSBBoolean bStopParse) {
		int result = 0;

		result = 0;
		if (State.fpcOrdinal() != 15)
			return result;
		// Returns early only when both bIsHandled and bStopParse are set.
		if ((TSBBoolean.and(bIsHandled, bStopParse) == true))
			return result;
		if (!decodePGPMime(HeaderCharset, BodyCharset, AOptions, IgnoreHeaderNativeCharset,
				IgnoreBodyNativeCharset, bActivatePartHandlers, null))
			return result = 9;
		else if (FErrors == 8)
			return result = 1;
		else if ((FErrors & 4) == 4)
			return result = 9;
		return result;

	}

	/**
	 * Rebuilds the error text from FErrors. For example, FErrors 20 matches i = 20, which has no
	 * case, then i = 16 appends the recipient message and i = 4 the invalid-signature message, so
	 * the text reads " Recipient's key not found. Invalid signature."
	 */
	protected void setError() {
		int i;

		super.fErrorText = "";
		// Counting down from 256 puts the messages in order from the highest bit to the lowest;
		// composite values of i match too but have no case.
		i = 257;
		do {
			i = i - 1;
			if (i == (i & FErrors))
				switch (i) {
				case 1:
					super.fErrorText = super.fErrorText + " Unknown error.";
					break;
				case 2:
					super.fErrorText = super.fErrorText + " PGP part not found.";
					break;
				case 4:
					super.fErrorText = super.fErrorText + " Invalid signature.";
					break;
				case 8:
					super.fErrorText = super.fErrorText + " Some signatures can not be verified. ";
					break;
				case 16:
					super.fErrorText = super.fErrorText + " Recipient's key not found.";
					break;
				case 32:
					super.fErrorText = super.fErrorText + " Sender's key not found.";
					break;
				case 64:
					super.fErrorText = super.fErrorText + " No recipients.";
					break;
				case 128:
					super.fErrorText = super.fErrorText + " No signers.";
					break;
				case 256:
					super.fErrorText = super.fErrorText + " Action (encryption/signing) not selected.";
					break;
				}
		} while (i > 1);
	}

	/**
	 * Recognises the part's PGP/MIME structure and decodes it into fDecodedPart, returning false
	 * when no structure matches or the decrypted part fails to parse. RootHandler is not read.
	 */
	protected final boolean decodePGPMime(String HeaderCharset, String BodyCharset, short AOptions,
			boolean IgnoreHeaderNativeCharset, boolean IgnoreBodyNativeCharset,
			boolean bActivatePartHandlers, TElMessagePartHandlerPGPMime RootHandler) {
		DecodeContext ctx = new DecodeContext();
		boolean result = false;

		ctx.bActivatePartHandlers = bActivatePartHandlers;
		ctx.IgnoreBodyNativeCharset = IgnoreBodyNativeCharset;
		ctx.BodyCharset = BodyCharset;
		ctx.AOptions = AOptions;
		ctx.IgnoreHeaderNativeCharset = IgnoreHeaderNativeCharset;
		ctx.HeaderCharset = HeaderCharset;
		ctx.handler = this;

		// The signed structure is tested first. The encrypted test runs only if the signed one
		// fails, and a part matching neither gets bit 2.
		if (!(isSignedInternal(ctx, ((TElMessagePartHandler) ctx.handler).fElMessagePart))) {
			if (!isEncryptedInternal(ctx, ((TElMessagePartHandler) ctx.handler).fElMessagePart)) {
				ctx.handler.FErrors |= 2;
				result = false;
			} else {
				ctx.handler.FSigned = false;
				ctx.handler.FEncrypted = true;

				// Part 1 is the ciphertext part; part 0, the version part, is not read.
				TElMessagePart part = ((TElMessagePartHandler) ctx.handler).fElMessagePart
						.getPart(1);
				TElMessagePart[] parts = new TElMessagePart[1]; // OUT
				parts[0] = ((TElMessagePartHandler) ctx.handler).fDecodedPart;
				boolean z = decryptPart(ctx, part, parts);
				((TElMessagePartHandler) ctx.handler).fDecodedPart = parts[0];
				result = z;
			}
		} else {
			ctx.handler.FSigned = true;
			ctx.handler.FEncrypted = false;

			result = verifyPart(ctx,
					((TElMessagePartHandler) ctx.handler).fElMessagePart.getPart(0),
					((TElMessagePartHandler) ctx.handler).fElMessagePart.getPart(1));
			// The decoded part is a clone of the signed content, made whether or not verification
			// reported bad signatures; verification failures show up only as FErrors bits.
			TElMessagePart part = ((TElMessagePartHandler) ctx.handler).fElMessagePart.getPart(0)
					.clone();
			((TElMessagePartHandler) ctx.handler).fDecodedPart = part;
		}

		return result;
	}

	/**
	 * True only for a two-part multipart/signed whose micalg is non-empty, whose protocol is
	 * application/pgp-signature and whose second part has that same content type. The parts-count
	 * check runs before getPart(1), so the index is always in range.
	 */
	public final static boolean isSignedInternal(DecodeContext ctx, TElMessagePart mp) {
		String wsParam = "";
		boolean result = false;

		TElMessageHeaderField h = null;
		result = false;
		if (mp == null)
			return result;
		if (!mp.isMultipart())
			return result;
		if (mp.getPartsCount() != 2)
			return result;
		h = mp.getHeader().getField("Content-Type", 0);
		if (h == null)
			return result;
		if (!SBMIME.wideSameText(h.getValue(), "multipart/signed"))
			return result;
		wsParam = h.getParamValue("micalg");
		if (((null == wsParam) ? 0 : wsParam.length()) == 0)
			return result;
		wsParam = h.getParamValue("protocol");
		if (!SBMIME.wideSameText(wsParam, "application/pgp-signature"))
			return result;

		h = mp.getPart(1).getHeader().getField("Content-Type", 0);
		if (h == null)
			return result;
		if (!SBMIME.wideSameText(h.getValue(), "application/pgp-signature"))
			return result;
		result = true;
		return result;
	}

	/**
	 * The result depends only on the outer part: it must be a two-part multipart/encrypted with
	 * protocol application/pgp-encrypted.
	 */
	public final static boolean isEncryptedInternal(DecodeContext ctx, TElMessagePart mp) {
		String wsParam = "";
		boolean result = false;

		TElMessageHeaderField h = null;
		result = false;
		if (mp == null)
			return result;
		if (!mp.isMultipart())
			return result;
		if (mp.getPartsCount() != 2)
			return result;
		h = mp.getHeader().getField("Content-Type", 0);
		if (h == null)
			return result;
		if (!SBMIME.wideSameText(h.getValue(), "multipart/encrypted"))
			return result;
		wsParam = h.getParamValue("protocol");
		if (SBMIME.wideSameText(wsParam, "application/pgp-encrypted"))
			result = true;

		// the content types of the inner parts do not affect the result
		h = mp.getPart(0).getHeader().getField("Content-Type", 0);
		if (h != null && SBMIME.wideSameText(h.getValue(), "application/pgp-encrypted")) {
			h = mp.getPart(1).getHeader().getField("Content-Type", 0);
			if (h != null && !SBMIME.wideSameText(h.getValue(), "application/octet-stream")) {
			}
		}

		return result;
	}

	/**
	 * Binds all six reader callbacks to this handler's methods by name and hands over the caller's
	 * decrypting and verifying keyrings. decryptPart and verifyPart each call it on a freshly
	 * created reader.
	 */
	public final static void setupReader(DecodeContext ctx, TElPGPReader Reader) {
		Reader.setOnEncrypted(new TSBPGPEncryptedEvent(ctx.handler, "handleReaderEncrypted",
				new Class[] { TObject.class, byte[][].class, boolean.class, boolean.class }));
		Reader.setOnCreateOutputStream(new TSBPGPCreateOutputStreamEvent(ctx.handler,
				"handleReaderCreateOutputStream", new Class[] { TObject.class, String.class, Date.class,
				TElPGPCreateStreamEventParams.class }));
		Reader.setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent(ctx.handler,
				"handleReaderKeyPassphrase", new Class[] { TObject.class, TElPGPCustomSecretKey.class,
				TSBString.class, TSBBoolean.class }));
		Reader.setOnPassphrase(new TSBPGPPassphraseEvent(ctx.handler, "handleReaderPassphrase",
				new Class[] { TObject.class, TSBString.class, TSBBoolean.class }));
		Reader.setOnSigned(new TSBPGPSignedEvent(ctx.handler, "handleReaderSigned", new Class[] { TObject.class,
				byte[][].class, TSBPGPSignatureType.class }));
		Reader.setOnSignatures(new TSBPGPSignaturesEvent(ctx.handler, "handleReaderSignatures",
				new Class[] { TObject.class, TElPGPSignature[].class,
				TSBPGPSignatureValidity[].class }));
		Reader.setDecryptingKeys(ctx.handler.FDecryptingKeys);
		Reader.setVerifyingKeys(ctx.handler.FVerifyingKeys);
	}

	/**
	 * Decrypts SrcPart's data, then parses the plaintext collected in FReaderOutputStream as a
	 * complete MIME part and returns it through DestPart[0]. Returns false when that nested parse
	 * fails; reader exceptions propagate after both the stream and the reader are freed.
	 */
	public final static boolean decryptPart(DecodeContext ctx, TElMessagePart SrcPart,
			TElMessagePart[] DestPart) {
		AnsistringClass AStr = null;
		String Str = "";
		String ACharset = "";
		boolean result = false;

		TElPGPReader Reader = null;
		Object o = null;

		// The part's data is copied into a stream that the reader consumes from position 0.
		TAnsiStringMIMEStream Strm = new TAnsiStringMIMEStream();
		try {
			((TElCustomMIMEStream) Strm).write(SrcPart.getData(), 0, SrcPart.getDataSize());
			((TElStream) Strm).setPosition(0);
			Reader = new TElPGPReader(null);
			try {
				setupReader(ctx, Reader);
				// The plaintext lands in FReaderOutputStream through
				// handleReaderCreateOutputStream rather than in a stream the reader owns.
				Reader.decryptAndVerify(Strm, 0);
			} finally {
				Object[] os = new Object[1];
				os[0] = Reader;
				SBUtils.freeAndNil(os);
				Reader = (TElPGPReader) os[0];
			}
		} finally {
			Object[] os = new Object[1];
			os[0] = Strm;
			SBUtils.freeAndNil(os);
			Strm = (TAnsiStringMIMEStream) os[0];
		}

		((TElStream) ctx.handler.FReaderOutputStream).setPosition(0);
		// Reads the plaintext's own MIME header from the start of the buffer.
		AStr = SBMIME.getHeaderFromStream(ctx.handler.FReaderOutputStream);

		TElMessageHeader h = new TElMessageHeader();
		ACharset = ctx.HeaderCharset;
		String[] ss = new String[1];
		system.fpc_initialize_array_unicodestring(ss, 0);
		String[] ss1 = ss;
		ss1[0] = ACharset;
		// parse can change the charset through the one-element array; ACharset receives the new
		// value, but only ctx.HeaderCharset is passed on below.
		h.parse(AStr, ss1, ctx.IgnoreHeaderNativeCharset);
		ACharset = ss1[0];
		AnsistringClass[] acs = new AnsistringClass[1];
		system.fpc_initialize_array_ansistring(acs, 0);
		AnsistringClass[] acs1 = acs;
		acs1[0] = AStr;
		SBUtils.releaseString(acs1);
		AStr = acs1[0];
		Str = "";

		// With option bit 1 the header's position is recorded: it starts at 0, and its length is
		// the buffer position reached after the header was read.
		if ((ctx.AOptions & 1) == 1) {
			h.setStreamPosBegin(0);
			h.setBodyLen((int) ((TElStream) ctx.handler.FReaderOutputStream).getPosition());
		}

		// The new part gets the outer part's parent message and parent, then parses the rest of
		// the buffer with option bit 2 added; a nonzero parse result makes the method return
		// false.
		DestPart[0] = TElMessagePart
				.createPartForHeader(h,
						((TElMessagePartHandler) ctx.handler).fElMessagePart.getParentMessage(),
						((TElMessagePartHandler) ctx.handler).fElMessagePart.getParent());
		if (DestPart[0].parse(h, ctx.handler.FReaderOutputStream, Str, ctx.HeaderCharset,
				ctx.BodyCharset,
				(short) (ctx.AOptions | 2),
				ctx.IgnoreHeaderNativeCharset, ctx.IgnoreBodyNativeCharset,
				ctx.bActivatePartHandlers) != 0)
			result = false;
		else
			result = true;
		return result;
	}

	/**
	 * Verifies the detached signature in SigPart against the raw bytes of SrcPart. Verification
	 * results reach FErrors through handleReaderSignatures.
	 */
	public final static boolean verifyPart(DecodeContext ctx, TElMessagePart SrcPart,
			TElMessagePart SigPart) {
		boolean result = false;

		TAnsiStringMIMEStream SrcStrm;
		TElPGPReader Reader = null;
		Object o = null;

		TAnsiStringMIMEStream SigStrm = null;
		// The result starts true and no later step changes it, so a false return never happens
		// here; failures show up as FErrors bits or as exceptions.
		result = true;

		SrcStrm = new TAnsiStringMIMEStream();
		try {
			// Copies the header plus the body of the signed part, starting at the header's stream
			// position, because the detached signature covers the whole entity including its
			// headers. For example, a header length of 120 and a body length of 900 copy 1020
			// bytes.
			SrcPart.getStream().setPosition(SrcPart.getHeader().getStreamPosBegin());
			SBMIMEStream.writeStreamToStream(SrcPart.getStream(), SrcStrm, SrcPart.getHeader()
					.getBodyLen()
					+ SrcPart.getBodyLen());
			((TElStream) SrcStrm).setPosition(0);
			SigStrm = new TAnsiStringMIMEStream();
			try {
				((TElCustomMIMEStream) SigStrm)
						.write(SigPart.getData(), 0, SigPart.getDataSize());
				((TElStream) SigStrm).setPosition(0);
				Reader = new TElPGPReader(null);
				try {
					setupReader(ctx, Reader);

					Reader.verifyDetached(SrcStrm, SigStrm, 0, 0);
				} finally {
					Object[] os = new Object[1];
					os[0] = Reader;
					SBUtils.freeAndNil(os);
					Reader = (TElPGPReader) os[0];
				}
			} finally {
				Object[] os = new Object[1];
				os[0] = SigStrm;
				SBUtils.freeAndNil(os);
				SigStrm = (TAnsiStringMIMEStream) os[0];
			}
		} finally {
			Object[] os = new Object[1];
			os[0] = SrcStrm;
			SBUtils.freeAndNil(os);
			SrcStrm = (TAnsiStringMIMEStream) os[0];
		}

		return result;
	}

	/**
	 * Fills the owned list through assign instead of replacing the field, so the list Destroy
	 * frees is always the one the constructor created.
	 */
	public final void setPassphrases(TElStringList Value) {
		FPassphrases.assign(Value);
	}

	/**
	 * Stores the caller's reference; the keyring stays owned by the caller and Destroy does not
	 * free it. The other three keyring setters work the same way.
	 */
	public final void setDecryptingKeys(TElPGPKeyring Value) {
		FDecryptingKeys = Value;
	}

	public final void setVerifyingKeys(TElPGPKeyring Value) {
		FVerifyingKeys = Value;
	}

	public final void setEncryptingKeys(TElPGPKeyring Value) {
		FEncryptingKeys = Value;
	}

	public final void setSigningKeys(TElPGPKeyring Value) {
		FSigningKeys = Value;
	}

	/**
	 * Assigns into the owned armor-header list; each writer path assigns this list to its writer's
	 * armor headers.
	 */
	public final void setArmorHeaders(TElStringList Value) {
		FArmorHeaders.assign(Value);
	}

	/**
	 * Fixed display name for this handler class.
	 */
	public static String getDescription__fpcvirtualclassmethod__(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__) {
		String result = "";

		result = "PGP/MIME";

		return result;
	}

	/**
	 * Creates the owned buffer, internal keyrings and string lists, then sets the defaults that
	 * clear leaves alone.
	 */
	public TElMessagePartHandlerPGPMime(TObject aParams) {
		super(aParams);
		FReaderOutputStream = new TElMemoryStream();
		TElPGPKeyring keyring = new TElPGPKeyring(null);
		FInternalKeyrings[0] = keyring;
		TElPGPKeyring keyring1 = new TElPGPKeyring(null);
		FInternalKeyrings[1] = keyring1;
		FPassphrases = new TElStringList();
		FArmorHeaders = new TElStringList();
		// Default armor header line, passed to every writer through getArmorHeaders.
		FArmorHeaders.add("Version: ObnoRix 15.1.301.0");
		FEncryptionType = TSBPGPEncryptionType.etPublicKey;
		FProtection = TSBPGPProtectionType.ptNormal;
		// Default symmetric algorithm identifier; it reaches the writer only in encryptAndSign.
		FSymmetricKeyAlgorithm = 3;
		// clear runs last because it uses the stream and the keyrings created above, and it also
		// sets the initial flags and FType.
		clear();
	}

	/**
	 * Frees only what the constructor created, while the keyrings from the setters remain the
	 * caller's. clear runs first because it touches the buffer and the internal keyrings before
	 * they are freed.
	 */
	@Override
	public void Destroy() {
		clear();
		Object[] os = new Object[1];
		os[0] = FReaderOutputStream;
		SBUtils.freeAndNil(os);
		FReaderOutputStream = (TElMemoryStream) os[0];
		Object[] os1 = new Object[1];
		os1[0] = FInternalKeyrings[0];
		SBUtils.freeAndNil(os1);
		TElPGPKeyring keyring = (TElPGPKeyring) os1[0];
		FInternalKeyrings[0] = keyring;
		Object[] os2 = new Object[1];
		os2[0] = FInternalKeyrings[1];
		SBUtils.freeAndNil(os2);
		TElPGPKeyring keyring1 = (TElPGPKeyring) os2[0];
		FInternalKeyrings[1] = keyring1;
		Object[] os3 = new Object[1];
		os3[0] = FPassphrases;
		SBUtils.freeAndNil(os3);
		FPassphrases = (TElStringList) os3[0];
		Object[] os4 = new Object[1];
		os4[0] = FArmorHeaders;
		SBUtils.freeAndNil(os4);
		FArmorHeaders = (TElStringList) os4[0];
		super.Destroy();
	}

	/**
	 * Reflects the last decodePGPMime call, or true after any signature report from the reader.
	 */
	public final boolean isSigned() {
		boolean result = false;

		result = FSigned;

		return result;
	}

	public final boolean isEncrypted() {
		boolean result = false;

		result = FEncrypted;

		return result;
	}

	/**
	 * Returns the raw bit set; setError describes each bit in text.
	 */
	public int getErrors() {
		int result = 0;

		result = FErrors;

		return result;
	}

	public boolean getEncrypt() {
		boolean result = false;

		result = FEncrypt;

		return result;
	}

	/**
	 * Takes effect at the next state-0 step of onAssemble; clear resets the flag to false.
	 */
	public void setEncrypt(boolean __fpc_newval__) {
		FEncrypt = __fpc_newval__;
	}

	public boolean getSign() {
		boolean result = false;

		result = FSign;

		return result;
	}

	/**
	 * Like setEncrypt, read only at the next state-0 step and reset to false by clear.
	 */
	public void setSign(boolean __fpc_newval__) {
		FSign = __fpc_newval__;
	}

	public boolean getCompress() {
		boolean result = false;

		result = FCompress;

		return result;
	}

	/**
	 * Passed to the writer in encryptInternal and encryptAndSign; signInternal does not read it.
	 */
	public void setCompress(boolean __fpc_newval__) {
		FCompress = __fpc_newval__;
	}

	public boolean getIgnoreHeaderRecipients() {
		boolean result = false;

		result = FIgnoreHeaderRecipients;

		return result;
	}

	/**
	 * Checked in encryptInternal and encryptAndSign before any address lookup; clear resets it to
	 * false.
	 */
	public void setIgnoreHeaderRecipients(boolean __fpc_newval__) {
		FIgnoreHeaderRecipients = __fpc_newval__;
	}

	public boolean getIgnoreHeaderSigners() {
		boolean result = false;

		result = FIgnoreHeaderSigners;

		return result;
	}

	public void setIgnoreHeaderSigners(boolean __fpc_newval__) {
		FIgnoreHeaderSigners = __fpc_newval__;
	}

	public TElPGPKeyring getDecryptingKeys() {
		TElPGPKeyring result = null;

		result = FDecryptingKeys;

		return result;
	}

	public TElPGPKeyring getVerifyingKeys() {
		TElPGPKeyring result = null;

		result = FVerifyingKeys;

		return result;
	}

	public TElPGPKeyring getEncryptingKeys() {
		TElPGPKeyring result = null;

		result = FEncryptingKeys;

		return result;
	}

	public TElPGPKeyring getSigningKeys() {
		TElPGPKeyring result = null;

		result = FSigningKeys;

		return result;
	}

	public TSBPGPEncryptionType getEncryptionType() {
		TSBPGPEncryptionType result = TSBPGPEncryptionType.etPublicKey;

		result = FEncryptionType;

		return result;
	}

	/**
	 * Read only by encryptInternal; encryptAndSign always uses public-key encryption.
	 */
	public void setEncryptionType(TSBPGPEncryptionType __fpc_newval__) {
		FEncryptionType = __fpc_newval__;
	}

	public TElStringList getPassphrases() {
		TElStringList result = null;

		result = FPassphrases;

		return result;
	}

	public TSBPGPProtectionType getProtection() {
		TSBPGPProtectionType result = TSBPGPProtectionType.ptNone;

		result = FProtection;

		return result;
	}

	/**
	 * Passed to the writer only in encryptInternal.
	 */
	public void setProtection(TSBPGPProtectionType __fpc_newval__) {
		FProtection = __fpc_newval__;
	}

	public int getCompressionAlgorithm() {
		int result = 0;

		result = FCompressionAlgorithm;

		return result;
	}

	public void setCompressionAlgorithm(int __fpc_newval__) {
		FCompressionAlgorithm = __fpc_newval__;
	}

	public int getCompressionLevel() {
		int result = 0;

		result = FCompressionLevel;

		return result;
	}

	public void setCompressionLevel(int __fpc_newval__) {
		FCompressionLevel = __fpc_newval__;
	}

	public int getHashAlgorithm() {
		int result = 0;

		result = FHashAlgorithm;

		return result;
	}

	public void setHashAlgorithm(int __fpc_newval__) {
		FHashAlgorithm = __fpc_newval__;
	}

	public int getSymmetricKeyAlgorithm() {
		int result = 0;

		result = FSymmetricKeyAlgorithm;

		return result;
	}

	public void setSymmetricKeyAlgorithm(int __fpc_newval__) {
		FSymmetricKeyAlgorithm = __fpc_newval__;
	}

	public boolean getUseNewFeatures() {
		boolean result = false;

		result = FUseNewFeatures;

		return result;
	}

	public void setUseNewFeatures(boolean __fpc_newval__) {
		FUseNewFeatures = __fpc_newval__;
	}

	public boolean getUseOldPackets() {
		boolean result = false;

		result = FUseOldPackets;

		return result;
	}

	public void setUseOldPackets(boolean __fpc_newval__) {
		FUseOldPackets = __fpc_newval__;
	}

	public TElStringList getArmorHeaders() {
		TElStringList result = null;

		result = FArmorHeaders;

		return result;
	}

	/**
	 * Returns a copy of the holder, so changing the result does not change the handler; the event
	 * setters copy into the existing holder instead of replacing it.
	 */
	public TSBPGPEncryptedEvent getOnEncrypted() {
		TSBPGPEncryptedEvent result = new TSBPGPEncryptedEvent();

		FOnEncrypted.fpcDeepCopy(result);

		return result;
	}

	public void setOnEncrypted(TSBPGPEncryptedEvent __fpc_newval__) {
		__fpc_newval__.fpcDeepCopy(FOnEncrypted);
	}

	public TSBPGPSignedEvent getOnSigned() {
		TSBPGPSignedEvent result = new TSBPGPSignedEvent();

		FOnSigned.fpcDeepCopy(result);

		return result;
	}

	public void setOnSigned(TSBPGPSignedEvent __fpc_newval__) {
		__fpc_newval__.fpcDeepCopy(FOnSigned);
	}

	public TSBPGPKeyPassphraseEvent getOnKeyPassphrase() {
		TSBPGPKeyPassphraseEvent result = new TSBPGPKeyPassphraseEvent();

		FOnKeyPassphrase.fpcDeepCopy(result);

		return result;
	}

	public void setOnKeyPassphrase(TSBPGPKeyPassphraseEvent __fpc_newval__) {
		__fpc_newval__.fpcDeepCopy(FOnKeyPassphrase);
	}

	public TSBPGPPassphraseEvent getOnPassphrase() {
		TSBPGPPassphraseEvent result = new TSBPGPPassphraseEvent();

		FOnPassphrase.fpcDeepCopy(result);

		return result;
	}

	public void setOnPassphrase(TSBPGPPassphraseEvent __fpc_newval__) {
		__fpc_newval__.fpcDeepCopy(FOnPassphrase);
	}

	public TSBPGPSignaturesEvent getOnSignatures() {
		TSBPGPSignaturesEvent result = new TSBPGPSignaturesEvent();

		FOnSignatures.fpcDeepCopy(result);

		return result;
	}

	public void setOnSignatures(TSBPGPSignaturesEvent __fpc_newval__) {
		__fpc_newval__.fpcDeepCopy(FOnSignatures);
	}

	public TSBPGPKeyNotFoundEvent getOnEncryptingKeyNotFound() {
		TSBPGPKeyNotFoundEvent result = new TSBPGPKeyNotFoundEvent();

		FOnEncryptingKeyNotFound.fpcDeepCopy(result);

		return result;
	}

	public void setOnEncryptingKeyNotFound(TSBPGPKeyNotFoundEvent __fpc_newval__) {
		__fpc_newval__.fpcDeepCopy(FOnEncryptingKeyNotFound);
	}

	public TSBPGPKeyNotFoundEvent getOnSigningKeyNotFound() {
		TSBPGPKeyNotFoundEvent result = new TSBPGPKeyNotFoundEvent();

		FOnSigningKeyNotFound.fpcDeepCopy(result);

		return result;
	}

	public void setOnSigningKeyNotFound(TSBPGPKeyNotFoundEvent __fpc_newval__) {
		__fpc_newval__.fpcDeepCopy(FOnSigningKeyNotFound);
	}

	/**
	 * Defers to the base class test. CreateParams[0] travels through a one-element array and is
	 * written back, so a value the base class sets reaches the caller.
	 */
	protected static boolean isSupportedThisBody__fpcvirtualclassmethod__(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			TElMessagePart mp, TObject[] CreateParams) {
		int i = 0;

		TObject[] objects = new TObject[1];
		objects[0] = CreateParams[0];
		boolean result = TElMessagePartHandler.isSupportedThisBody__fpcvirtualclassmethod__(
				__fpcvirtualclasstype__, mp, objects);
		CreateParams[0] = objects[0];

		return result;
	}

	/**
	 * Delegates unchanged to the base class test, as do the image, audio, video, attachment and
	 * inline tests below.
	 */
	protected static boolean isMessage__fpcvirtualclassmethod__(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;

		boolean result = TElMessagePartHandler.isMessage__fpcvirtualclassmethod__(
				__fpcvirtualclasstype__, wsContentType, ContentTypeField, Header);

		return result;
	}

	protected static boolean isImage__fpcvirtualclassmethod__(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;

		boolean result = TElMessagePartHandler.isImage__fpcvirtualclassmethod__(
				__fpcvirtualclasstype__, wsContentType, ContentTypeField, Header);

		return result;
	}

	protected static boolean isAudio__fpcvirtualclassmethod__(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;

		boolean result = TElMessagePartHandler.isAudio__fpcvirtualclassmethod__(
				__fpcvirtualclasstype__, wsContentType, ContentTypeField, Header);

		return result;
	}

	protected static boolean isVideo__fpcvirtualclassmethod__(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;

		boolean result = TElMessagePartHandler.isVideo__fpcvirtualclassmethod__(
				__fpcvirtualclasstype__, wsContentType, ContentTypeField, Header);

		return result;
	}

	protected static boolean isAttachment__fpcvirtualclassmethod__(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;

		boolean result = TElMessagePartHandler.isAttachment__fpcvirtualclassmethod__(
				__fpcvirtualclasstype__, wsContentType, ContentTypeField, Header);

		return result;
	}

	protected static boolean isInline__fpcvirtualclassmethod__(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;

		boolean result = TElMessagePartHandler.isInline__fpcvirtualclassmethod__(
				__fpcvirtualclasstype__, wsContentType, ContentTypeField, Header);

		return result;
	}

	/**
	 * Leaves the reader buffer, the internal keyrings and the string lists null. Only the
	 * parameterised constructor creates them, and clear, the writer paths and Destroy all use
	 * them.
	 */
	public TElMessagePartHandlerPGPMime() {
	}

	/**
	 * The class tests without the suffix pass straight to the base class method of the same name.
	 */
	protected static boolean isText(Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;

		boolean result = TElMessagePartHandler.isText(__fpcvirtualclasstype__, wsContentType,
				ContentTypeField, Header);

		return result;
	}

	protected static boolean isTextPlain(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;

		boolean result = TElMessagePartHandler.isTextPlain(__fpcvirtualclasstype__, wsContentType,
				ContentTypeField, Header);

		return result;
	}

	protected static boolean isMultipart(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;

		boolean result = TElMessagePartHandler.isMultipart(__fpcvirtualclasstype__, wsContentType,
				ContentTypeField, Header);

		return result;
	}

	protected static boolean isSupportedThisContentType(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;

		boolean result = TElMessagePartHandler.isSupportedThisContentType(__fpcvirtualclasstype__,
				wsContentType, ContentTypeField, Header);

		return result;
	}

	public static String getDescription(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__) {
		String result = "";

		result = TElMessagePartHandler.getDescription(__fpcvirtualclasstype__);

		return result;
	}

	/**
	 * Target of the reflective lookup in create; builds a handler with the given parameter object.
	 */
	public static TElMessagePartHandlerPGPMime create__fpcvirtualclassmethod__(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__, TObject aParams) {

		Object o = null;
		TElMessagePartHandlerPGPMime result = new TElMessagePartHandlerPGPMime(aParams);

		return result;

	}

	/**
	 * Looks up create__fpcvirtualclassmethod__ on the given class by name, with Class and TObject
	 * parameter types, and invokes it, so the factory method of the class passed in determines
	 * what gets built.
	 */
	public static TElMessagePartHandlerPGPMime create(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__, TObject aParams) {

		Object o = null;
		VirtualClassMethodPv pv = new VirtualClassMethodPv();
		((VirtualClassMethodPv) new VirtualClassMethodPv(__fpcvirtualclasstype__,
				"create__fpcvirtualclassmethod__", Class.class, TObject.class)).fpcDeepCopy(pv);
		TElMessagePartHandlerPGPMime result = pv.invoke(aParams);

		return result;

	}

	protected static boolean isSupportedThisBody(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			TElMessagePart mp, TObject[] CreateParams) {
		int i = 0;

		TObject[] objects = new TObject[1];
		objects[0] = CreateParams[0];
		boolean result = TElMessagePartHandler.isSupportedThisBody(__fpcvirtualclasstype__, mp,
				objects);
		CreateParams[0] = objects[0];

		return result;
	}

	protected static boolean isMessage(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;

		boolean result = TElMessagePartHandler.isMessage(__fpcvirtualclasstype__, wsContentType,
				ContentTypeField, Header);

		return result;
	}

	protected static boolean isImage(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;

		boolean result = TElMessagePartHandler.isImage(__fpcvirtualclasstype__, wsContentType,
				ContentTypeField, Header);

		return result;
	}

	protected static boolean isAudio(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;

		boolean result = TElMessagePartHandler.isAudio(__fpcvirtualclasstype__, wsContentType,
				ContentTypeField, Header);

		return result;
	}

	protected static boolean isVideo(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;

		boolean result = TElMessagePartHandler.isVideo(__fpcvirtualclasstype__, wsContentType,
				ContentTypeField, Header);

		return result;
	}

	protected static boolean isAttachment(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;

		boolean result = TElMessagePartHandler.isAttachment(__fpcvirtualclasstype__,
				wsContentType, ContentTypeField, Header);

		return result;
	}

	protected static boolean isInline(
			Class<? extends TElMessagePartHandlerPGPMime> __fpcvirtualclasstype__,
			String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;

		boolean result = TElMessagePartHandler.isInline(__fpcvirtualclasstype__, wsContentType,
				ContentTypeField, Header);

		return result;
	}

	/**
	 * Carries the parse options from decodePGPMime to the static helpers, together with the
	 * handler whose fields those helpers update.
	 */
	public final static class DecodeContext {
		boolean bActivatePartHandlers;

		boolean IgnoreBodyNativeCharset;

		String BodyCharset;

		short AOptions;

		boolean IgnoreHeaderNativeCharset;

		String HeaderCharset;

		TElMessagePartHandlerPGPMime handler;
	}

	/**
	 * Carries onAssemble's destination stream, charset and header encoding to the static writer
	 * paths. Destination holds the inner part on entry and the rebuilt outer body after a
	 * successful transform.
	 */
	public final static class AssembleContext {
		TElHeaderEncoding HeaderEncoding;

		String Charset;

		TAnsiStringMIMEStream Destination;

		TElMessagePartHandlerPGPMime handler;
	}

	/**
	 * Procedure-variable wrapper that create uses to call a class's factory method reflectively.
	 */
	private static final class VirtualClassMethodPv extends FpcBaseProcVarType {
		public VirtualClassMethodPv(Object inst, String methodName, Class... argTypes) {
			super(inst, methodName, argTypes);
		}

		public VirtualClassMethodPv(TMethod meth) {
			super(meth);
		}

		public VirtualClassMethodPv() {
		}

		/**
		 * Casts the reflective call's result, so a factory returning any other type fails here
		 * with a ClassCastException.
		 */
		public final TElMessagePartHandlerPGPMime invoke(TObject aParams) {
			TElMessagePartHandlerPGPMime result = null;
			result = (TElMessagePartHandlerPGPMime) this
					.invokeObjectFunc(new Object[] { aParams });
			return result;
		}

	}

	/**
	 * Called from the static initializer; its body is empty.
	 */
	public static void fpc_init_typed_consts_helper() {
	}
}
