/*
 * Turns a MIME message part into an OpenPGP/MIME multipart/encrypted or multipart/signed body when
 * assembling, and unpacks such bodies when parsing. On assembly, onAssemble picks the action at
 * state 0 and lets the inner part be written with only its Content-* headers. At state 1 it hands
 * the written bytes to a PGP writer through encryptInternal, signInternal or encryptAndSign, which
 * rewrite the destination as the outer multipart around a fresh boundary. On parsing, onParse
 * calls decodePGPMime, which checks the part's shape and runs a PGP reader through verifyPart or
 * decryptPart, while the handleReader* callbacks record what the reader reports. Every step adds
 * bits to FErrors, which picks the numeric result codes and which setError turns into text.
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

public class TElMessagePartHandlerPGPMime extends TElMessagePartHandler
{
	/**
	 * Keyring given to every PGP reader for decryption; stored by reference and not freed by
	 * Destroy.
	 */
	protected TElPGPKeyring FDecryptingKeys;
	/**
	 * Keyring given to every PGP reader for signature checks; stored by reference and not freed by
	 * Destroy.
	 */
	protected TElPGPKeyring FVerifyingKeys;
	/**
	 * Public keys are searched here by e-mail address for recipients, or the whole ring is used
	 * when FIgnoreHeaderRecipients is set; stored by reference and not freed by Destroy.
	 */
	protected TElPGPKeyring FEncryptingKeys;
	/**
	 * Secret keys are searched here by e-mail address for signers, or the whole ring is used when
	 * FIgnoreHeaderSigners is set; stored by reference and not freed by Destroy.
	 */
	protected TElPGPKeyring FSigningKeys;
	/**
	 * Requested actions for assembly; onAssemble turns the pair into FType at state 0.
	 */
	protected boolean FEncrypt;
	protected boolean FSign;
	protected boolean FCompress;
	/**
	 * Parse results: FSigned is set once the reader reports signatures, and it is forced true for
	 * multipart/signed bodies; FEncrypted is set for multipart/encrypted bodies.
	 */
	protected boolean FSigned;
	protected boolean FEncrypted;
	/**
	 * Bit set of failures: 1 unknown, 2 no PGP part, 4 invalid signature, 8 unverifiable
	 * signature, 16 recipient key missing, 32 sender key missing, 64 no recipients, 128 no
	 * signers, 256 no action. Bits only accumulate until clear resets them.
	 */
	protected int FErrors;
	/**
	 * Chosen action: 1 none, 2 sign, 4 encrypt, 8 encrypt and sign. While it is 1, onAssemble does
	 * nothing after state 0.
	 */
	protected int FType;
	/**
	 * Boundary generated at state 0 for the outer multipart. The string form goes into the
	 * Content-Type parameter and the byte form into the delimiter lines.
	 */
	protected String FBoundary;
	protected byte[] FBoundaryBuf;
	/**
	 * Copied by clone_2; decodePGPMime stores its result in the inherited fDecodedPart instead.
	 */
	protected TElMessagePart FDecryptedPart;
	/**
	 * Owned buffer that the reader writes plaintext into via handleReaderCreateOutputStream.
	 * decryptPart parses from it, so each decryption overwrites the previous content.
	 */
	protected TElMemoryStream FReaderOutputStream;
	/**
	 * True only while one of the writer helpers assembles the outer header. It switches
	 * onAssemble's header handling from filtering inner headers to rewriting the outer
	 * Content-Type.
	 */
	protected boolean FAssemblingOuterHeaders;
	/**
	 * Owned keyrings filled on each assembly. Slot 0 collects recipient keys, or signer keys in
	 * sign-only mode; slot 1 collects signer keys for encrypt-and-sign, where slot 0 already holds
	 * the recipients.
	 */
	protected TElPGPKeyring [] FInternalKeyrings = new TElPGPKeyring[2];
	/**
	 * When set, the whole FEncryptingKeys ring is used instead of keys matched to the To, CC and
	 * BCC addresses.
	 */
	protected boolean FIgnoreHeaderRecipients;
	/**
	 * When set, the whole FSigningKeys ring is used instead of keys matched to the From addresses.
	 */
	protected boolean FIgnoreHeaderSigners;
	/**
	 * Writer settings; compression algorithm, hash, symmetric-key algorithm, new features and old
	 * packets are passed to the writer only by encryptAndSign.
	 */
	protected int FCompressionAlgorithm;
	protected int FCompressionLevel;
	protected int FHashAlgorithm;
	protected int FSymmetricKeyAlgorithm;
	protected boolean FUseNewFeatures;
	protected boolean FUseOldPackets;
	/**
	 * FProtection is passed to the writer by encryptInternal, and FEncryptionType decides there
	 * whether a recipient keyring is built.
	 */
	protected TSBPGPProtectionType FProtection;
	protected TSBPGPEncryptionType FEncryptionType;
	/**
	 * Owned lists; their setters copy contents in rather than replacing the objects. FPassphrases
	 * goes to the writer in encryptInternal, and FArmorHeaders goes to every writer.
	 */
	protected TElStringList FPassphrases;
	protected TElStringList FArmorHeaders;
	/**
	 * Event holders; each is invoked only when its method code is non-null, and the setters copy
	 * into these same objects.
	 */
	protected TSBPGPEncryptedEvent FOnEncrypted = new TSBPGPEncryptedEvent();
	protected TSBPGPSignedEvent FOnSigned = new TSBPGPSignedEvent();
	protected TSBPGPKeyPassphraseEvent FOnKeyPassphrase = new TSBPGPKeyPassphraseEvent();
	protected TSBPGPPassphraseEvent FOnPassphrase = new TSBPGPPassphraseEvent();
	protected TSBPGPSignaturesEvent FOnSignatures = new TSBPGPSignaturesEvent();
	/**
	 * Raised for each address whose key is missing; a handler that sets Exclude to true skips that
	 * address instead of failing the whole assembly.
	 */
	protected TSBPGPKeyNotFoundEvent FOnEncryptingKeyNotFound = new TSBPGPKeyNotFoundEvent();
	protected TSBPGPKeyNotFoundEvent FOnSigningKeyNotFound = new TSBPGPKeyNotFoundEvent();

	/**
	 * Passes the reader's encryption report on to OnEncrypted, with this handler as the sender.
	 */
	protected final void handleReaderEncrypted(TObject Sender, byte [][] KeyIDs, boolean IntegrityProtected, boolean PassphraseUsed)
	{
		if (FOnEncrypted.method.code != null)
		{
			FOnEncrypted.invoke(this, KeyIDs, IntegrityProtected, PassphraseUsed);
		}
	}

	/**
	 * Points the reader's output at FReaderOutputStream, emptied first so that only this message's
	 * plaintext is left in it. FreeOnFinish false keeps the handler-owned stream alive after the
	 * reader finishes, because decryptPart reads it afterwards.
	 */
	protected final void handleReaderCreateOutputStream(TObject Sender, String Filename, Date TimeStamp, TElPGPCreateStreamEventParams Params)
	{
		FReaderOutputStream.setLength(0);
		Params.Stream = FReaderOutputStream;
		Params.FreeOnFinish = false;
	}

	/**
	 * Without an OnKeyPassphrase handler the request is cancelled, so the reader gets no
	 * passphrase for the secret key.
	 */
	protected final void handleReaderKeyPassphrase(TObject Sender, TElPGPCustomSecretKey Key, TSBString Passphrase, TSBBoolean Cancel)
	{
		if (FOnKeyPassphrase.method.code == null)
		{
			TSBBoolean.assign(true).fpcDeepCopy(Cancel);
		}
		else
		{
			FOnKeyPassphrase.invoke(this, Key, Passphrase, Cancel);
		}
	}

	/**
	 * Same rule for a passphrase that is not tied to a key: without a handler, Cancel is set.
	 */
	protected final void handleReaderPassphrase(TObject Sender, TSBString Passphrase, TSBBoolean Cancel)
	{
		if (FOnPassphrase.method.code == null)
		{
			TSBBoolean.assign(true).fpcDeepCopy(Cancel);
		}
		else
		{
			FOnPassphrase.invoke(this, Passphrase, Cancel);
		}
	}

	protected final void handleReaderSigned(TObject Sender, byte [][] KeyIDs, TSBPGPSignatureType SignatureType)
	{
		if (FOnSigned.method.code != null)
		{
			FOnSigned.invoke(this, KeyIDs, SignatureType);
		}
	}

	/**
	 * Works on fresh array copies, so the event handler and the loop below both see arrays owned
	 * by this method, then marks the part signed. Each validity adds a bit to FErrors. For
	 * example, validities 0, 1 and 2 add 4 and then 8, so FErrors gains 12, and onParse returns 9
	 * because it tests bit 4 first. Null arrays become empty copies and leave FErrors unchanged.
	 */
	protected final void handleReaderSignatures(TObject Sender, TElPGPSignature [] Signatures, TSBPGPSignatureValidity [] Validities)
	{
		TElPGPSignature [] signaturesCopy = new TElPGPSignature[(Signatures != null) ? Signatures.length : 0];
		system.fpc_copy_shallow_array(Signatures, signaturesCopy, -1, -1);
		Signatures = signaturesCopy;
		TSBPGPSignatureValidity [] validitiesCopy = new TSBPGPSignatureValidity[(Validities != null) ? Validities.length : 0];
		// Slots are prefilled with svValid before the copy overwrites them.
		system.fpc_initialize_array_object(validitiesCopy, 0, TSBPGPSignatureValidity.svValid);
		system.fpc_copy_shallow_array(Validities, validitiesCopy, -1, -1);
		Validities = validitiesCopy;
		FSigned = true;
		if (FOnSignatures.method.code != null)
		{
			FOnSignatures.invoke(this, Signatures, Validities);
		}
		for (int ValIterator = 0, ValCount = ((Validities != null) ? Validities.length : 0); ValIterator < ValCount; ValIterator++)
		{
			// validity 0 marks a valid signature, 1 an invalid signature, any other value a signature that could not be verified
			int validity = Validities[ValIterator].fpcOrdinal();
			if (validity == 1)
			{
				FErrors |= 4;
			}
			else if (validity != 0)
			{
				FErrors |= 8;
			}
		}
	}

	/**
	 * Writer-side counterpart: without an OnKeyPassphrase handler, the secret key's passphrase
	 * request is cancelled.
	 */
	protected final void handleWriterKeyPassphrase(TObject Sender, TElPGPCustomSecretKey Key, TSBString Passphrase, TSBBoolean Cancel)
	{
		if (FOnKeyPassphrase.method.code == null)
		{
			TSBBoolean.assign(true).fpcDeepCopy(Cancel);
		}
		else
		{
			FOnKeyPassphrase.invoke(this, Key, Passphrase, Cancel);
		}
	}

	/**
	 * Always reports false, whatever the content type.
	 */
	protected static boolean isText__fpcvirtualclassmethod__(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean Result = false;
		Result = false;
		return Result;
	}

	/**
	 * Always reports false, whatever the content type.
	 */
	protected static boolean isTextPlain__fpcvirtualclassmethod__(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean Result = false;
		Result = false;
		return Result;
	}

	/**
	 * True for multipart/encrypted and multipart/signed, compared without regard to case and
	 * whatever the protocol parameter; isSupportedThisContentType adds the protocol check.
	 */
	protected static boolean isMultipart__fpcvirtualclassmethod__(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean Result = false;
		if (SBMIME.wideSameText(wsContentType, "multipart/encrypted") || SBMIME.wideSameText(wsContentType, "multipart/signed"))
		{
			Result = true;
		}
		else
		{
			Result = false;
		}
		return Result;
	}

	/**
	 * Forwards to the base class's static of the same name; the other unsuffixed is* methods here
	 * do the same.
	 */
	protected static boolean isImage(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean Result = false;
		Result = TElMessagePartHandler.isImage(cls, wsContentType, ContentTypeField, Header);
		return Result;
	}

	protected static boolean isAudio(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean Result = false;
		Result = TElMessagePartHandler.isAudio(cls, wsContentType, ContentTypeField, Header);
		return Result;
	}

	protected static boolean isVideo(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean Result = false;
		Result = TElMessagePartHandler.isVideo(cls, wsContentType, ContentTypeField, Header);
		return Result;
	}

	protected static boolean isAttachment(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean Result = false;
		Result = TElMessagePartHandler.isAttachment(cls, wsContentType, ContentTypeField, Header);
		return Result;
	}

	protected static boolean isInline(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean Result = false;
		Result = TElMessagePartHandler.isInline(cls, wsContentType, ContentTypeField, Header);
		return Result;
	}

	protected static boolean isMessage(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean Result = false;
		Result = TElMessagePartHandler.isMessage(cls, wsContentType, ContentTypeField, Header);
		return Result;
	}

	/**
	 * Supported only when type and protocol pair up: multipart/encrypted with
	 * application/pgp-encrypted, or multipart/signed with application/pgp-signature.
	 * Multipart/signed with any other protocol gives false. ContentTypeField must be non-null,
	 * since its protocol parameter is read.
	 */
	protected static boolean isSupportedThisContentType__fpcvirtualclassmethod__(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean Result = false;
		if ((SBMIME.wideSameText(wsContentType, "multipart/encrypted") && SBMIME.wideSameText(ContentTypeField.getParamValue("protocol"), "application/pgp-encrypted")) || (SBMIME.wideSameText(wsContentType, "multipart/signed") && SBMIME.wideSameText(ContentTypeField.getParamValue("protocol"), "application/pgp-signature")))
		{
			Result = true;
		}
		else
		{
			Result = false;
		}
		return Result;
	}

	/**
	 * Passes CreateParams[0] in a one-element array and writes back whatever the base left there,
	 * so the base can replace the value; CreateParams needs at least one element.
	 */
	protected static boolean isSupportedThisBody(Class cls, TElMessagePart mp, TObject [] CreateParams)
	{
		boolean Result = false;
		boolean supported = false;
		TObject [] params = new TObject [] { CreateParams[0] };
		supported = TElMessagePartHandler.isSupportedThisBody(cls, mp, params);
		CreateParams[0] = params[0];
		Result = supported;
		return Result;
	}

	public static String getDescription(Class cls)
	{
		String Result = "";
		Result = TElMessagePartHandler.getDescription(cls);
		return Result;
	}

	/**
	 * Builds a CreateProcVar bound to cls and create__fpcvirtualclassmethod__ with the (Class,
	 * TObject) signature, then invokes it with aParams. Creation therefore runs through the
	 * factory method named for cls rather than a fixed constructor.
	 */
	public static TElMessagePartHandlerPGPMime create(Class cls, TObject aParams)
	{
		CreateProcVar pv = new CreateProcVar();
		TElMessagePartHandlerPGPMime Result = null;
		((CreateProcVar)(new CreateProcVar(cls, "create__fpcvirtualclassmethod__", new java.lang.Class[]{Class.class, TObject.class}))).fpcDeepCopy(pv);
		Result = ((CreateProcVar)(pv)).invoke(aParams);
		return Result;
	}

	/**
	 * Factory reached through create; builds a handler from aParams.
	 */
	public static TElMessagePartHandlerPGPMime create__fpcvirtualclassmethod__(Class cls, TObject aParams)
	{
		TElMessagePartHandlerPGPMime Result = null;
		Result = new TElMessagePartHandlerPGPMime(aParams);
		return Result;
	}

	/**
	 * Description reported for this handler type.
	 */
	public static String getDescription__fpcvirtualclassmethod__(Class cls)
	{
		String Result = "";
		Result = "PGP/MIME";
		return Result;
	}

	/**
	 * Same write-back through a one-element array as isSupportedThisBody, forwarding to the base's
	 * suffixed version.
	 */
	protected static boolean isSupportedThisBody__fpcvirtualclassmethod__(Class cls, TElMessagePart mp, TObject [] CreateParams)
	{
		boolean Result = false;
		boolean supported = false;
		TObject [] params = new TObject [] { CreateParams[0] };
		supported = TElMessagePartHandler.isSupportedThisBody__fpcvirtualclassmethod__(cls, mp, params);
		CreateParams[0] = params[0];
		Result = supported;
		return Result;
	}

	protected static boolean isMessage__fpcvirtualclassmethod__(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean Result = false;
		Result = TElMessagePartHandler.isMessage__fpcvirtualclassmethod__(cls, wsContentType, ContentTypeField, Header);
		return Result;
	}

	protected static boolean isImage__fpcvirtualclassmethod__(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean Result = false;
		Result = TElMessagePartHandler.isImage__fpcvirtualclassmethod__(cls, wsContentType, ContentTypeField, Header);
		return Result;
	}

	protected static boolean isAudio__fpcvirtualclassmethod__(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean Result = false;
		Result = TElMessagePartHandler.isAudio__fpcvirtualclassmethod__(cls, wsContentType, ContentTypeField, Header);
		return Result;
	}

	protected static boolean isVideo__fpcvirtualclassmethod__(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean Result = false;
		Result = TElMessagePartHandler.isVideo__fpcvirtualclassmethod__(cls, wsContentType, ContentTypeField, Header);
		return Result;
	}

	protected static boolean isAttachment__fpcvirtualclassmethod__(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean Result = false;
		Result = TElMessagePartHandler.isAttachment__fpcvirtualclassmethod__(cls, wsContentType, ContentTypeField, Header);
		return Result;
	}

	protected static boolean isInline__fpcvirtualclassmethod__(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean Result = false;
		Result = TElMessagePartHandler.isInline__fpcvirtualclassmethod__(cls, wsContentType, ContentTypeField, Header);
		return Result;
	}

	/**
	 * The unsuffixed forms below also forward to the base statics of the same name.
	 */
	protected static boolean isText(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean Result = false;
		Result = TElMessagePartHandler.isText(cls, wsContentType, ContentTypeField, Header);
		return Result;
	}

	protected static boolean isTextPlain(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean Result = false;
		Result = TElMessagePartHandler.isTextPlain(cls, wsContentType, ContentTypeField, Header);
		return Result;
	}

	protected static boolean isMultipart(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean Result = false;
		Result = TElMessagePartHandler.isMultipart(cls, wsContentType, ContentTypeField, Header);
		return Result;
	}

	protected static boolean isSupportedThisContentType(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean Result = false;
		Result = TElMessagePartHandler.isSupportedThisContentType(cls, wsContentType, ContentTypeField, Header);
		return Result;
	}

	/**
	 * Resets per-message state before reuse. It uses FReaderOutputStream and both internal
	 * keyrings, which is why the constructor calls it only after creating them. It leaves
	 * FEncrypt, FSign and FCompress false and FType at 1, so nothing is assembled until an action
	 * is set again; the keyrings assigned from outside and the writer settings are kept.
	 */
	protected void clear()
	{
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
		// Drops the keys collected by the previous assembly.
		FInternalKeyrings[0].clear();
		FInternalKeyrings[1].clear();
		FIgnoreHeaderRecipients = false;
		FIgnoreHeaderSigners = false;
	}

	/**
	 * Builds a new handler with null params and copies the keyring references, so the clone shares
	 * those rings, along with the flags, action type, boundary and error bits. A decrypted part,
	 * when present, is cloned instead of shared.
	 */
	protected TElMessagePartHandler clone_2()
	{
		TElMessagePartHandler Result = null;
		TElMessagePartHandlerPGPMime ph = null;
		ph = new TElMessagePartHandlerPGPMime(null);
		Result = ph;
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
		{
			ph.FDecryptedPart = FDecryptedPart.clone_2();
		}
		return Result;
	}

	/**
	 * Called by the assembler with State and Item. It sets bIsHandled to claim an item and returns
	 * 0, or 9 when FErrors is non-zero after the PGP step. State 0 picks the action and boundary,
	 * header items are filtered or rewritten, and state 1 runs the PGP writer on what has been
	 * written to Destination.
	 */
	protected int onAssemble(TAnsiStringMIMEStream Destination, String Charset, TElHeaderEncoding HeaderEncoding, String BodyEncoding, String AttachEncoding, TElOnAssembleState State, int Item, String sBoundary, TSBBoolean bIsHandled, TSBBoolean bStopAssemble)
	{
		// ctx carries the arguments to the static helpers, which reach the handler's state through
		// ctx.self.
		TSBPGPMIMEOnAssembleVars ctx = new TSBPGPMIMEOnAssembleVars();
		byte [] Tmp = new byte[0];
		int Result = 0;
		TElMessageHeaderField h = null;
		boolean bS = false;

		ctx.HeaderEncoding = HeaderEncoding;
		ctx.Charset = Charset;
		ctx.Destination = Destination;
		ctx.self = this;
		Result = 0;
		// Default is not handled, so the base writes the item unless a branch below claims it.
		TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
		// Nothing to do once a stop is requested at state 1, or at any state after 0 when state 0
		// chose no action and FType is still 1.
		if ((TSBBoolean.assign(bStopAssemble) && (State.fpcOrdinal() == 1)) || ((State.fpcOrdinal() != 0) && (FType == 1)))
		{
			return Result;
		}
		switch (State.fpcOrdinal())
		{
		// By state 1 the inner part is complete in Destination, and the chosen helper replaces it
		// with the outer multipart body.
		case 1:
			{
			// bIsHandled was cleared above, so only bStopAssemble ends the step here.
			if (TSBBoolean.or(bIsHandled, bStopAssemble))
			{
				return Result;
			}
			switch (FType)
			{
			case 4:
				encryptInternal(ctx);
				break;
			case 2:
				signInternal(ctx);
				break;
			case 8:
				encryptAndSign(ctx);
				break;
			default:
				FErrors |= 256;
				break;
			}
			// Any bit, including bits set by earlier steps, turns the result into 9.
			if (FErrors != 0)
			{
				Result = 9;
				return Result;
			}
			}
			break;
		case 0:
			{
			// Actions are taken only for parts that belong to a message. Both flags give type 8;
			// for example, FSign true with FEncrypt false gives 2. A new boundary on each assembly
			// keeps the delimiters of successive assemblies apart.
			FAssemblingOuterHeaders = false;
			if ((FSign || FEncrypt) && (fElMessagePart.getParentMessage() != null))
			{
				if (FSign && FEncrypt)
				{
					FType = 8;
				}
				else if (FSign)
				{
					FType = 2;
				}
				else if (FEncrypt)
				{
					FType = 4;
				}
				else
				{
					FErrors |= 256;
					Result = 9;
					return Result;
				}
				FBoundary = TElMultiPartList.generateBoundary();
				FBoundaryBuf = SBUtils.bytesOfString(FBoundary);
			}
			}
			break;
		// Header items arrive in two passes: during the inner pass FAssemblingOuterHeaders is
		// false, and during the outer pass started by the helpers it is true.
		case 8:
			// Inner pass: every field except the six Content-* fields is claimed, so only those
			// fields reach the encrypted or signed content and the rest are left for the outer
			// header.
			if (!FAssemblingOuterHeaders)
			{
				h = fElMessagePart.getHeader().getField(Item);
				if (h == null)
				{
					return Result;
				}
				TSBBoolean.assign(!SBMIME.wideSameText(h.getName(), "Content-Type") && !SBMIME.wideSameText(h.getName(), "Content-Transfer-Encoding") && !SBMIME.wideSameText(h.getName(), "Content-Disposition") && !SBMIME.wideSameText(h.getName(), "Content-Description") && !SBMIME.wideSameText(h.getName(), "Content-ID") && !SBMIME.wideSameText(h.getName(), "Content-Location")).fpcDeepCopy(bIsHandled);
				return Result;
			}
			// Outer pass: Content-Type is replaced by the PGP/MIME multipart type,
			// Content-Transfer-Encoding and Content-Disposition are dropped, and all other fields
			// pass through unchanged.
			h = fElMessagePart.getHeader().getField(Item);
			if (h == null)
			{
				return Result;
			}
			if (SBMIME.wideSameText(h.getName(), "Content-Type"))
			{
				TSBBoolean.assign(true).fpcDeepCopy(bIsHandled);
				bS = false;
				switch (FType)
				{
				case 2:
					// The written parameters end with a tab continuation, so the following charset
					// or boundary parameter continues on a folded line.
					Tmp = SBUtils.bytesOfString("Content-Type: multipart/signed; micalg=pgp-sha1;\r\n\tprotocol=\"application/pgp-signature\";\r\n\t");
					SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
					bS = true;
					break;
				case 4:
				case 8:
					Tmp = SBUtils.bytesOfString("Content-Type: multipart/encrypted;\r\n\tprotocol=\"application/pgp-encrypted\";\r\n\t");
					SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
					bS = true;
					break;
				}
				if (bS)
				{
					SBUtils.releaseArray(new byte [][] { Tmp });
					// HeaderEncoding ordinal 1 adds a charset parameter before the boundary.
					if (ctx.HeaderEncoding.fpcOrdinal() == 1)
					{
						Tmp = SBUtils.bytesOfString("" + "charset=\"" + ctx.Charset + "\";\r\n\t");
						SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
						SBUtils.releaseArray(new byte [][] { Tmp });
					}
					// The boundary parameter ends the field with CRLF; for example, boundary b1 is
					// written as boundary="b1".
					Tmp = SBUtils.bytesOfString("" + "boundary=\"" + ctx.self.FBoundary + "\"\r\n");
					SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
					SBUtils.releaseArray(new byte [][] { Tmp });
				}
			}
			else if (SBMIME.wideSameText(h.getName(), "Content-Transfer-Encoding") || SBMIME.wideSameText(h.getName(), "Content-Disposition"))
			{
				TSBBoolean.assign(true).fpcDeepCopy(bIsHandled);
			}
			break;
		// State 4 items are claimed during the inner pass only.
		case 4:
			if (!ctx.self.FAssemblingOuterHeaders)
			{
				TSBBoolean.assign(true).fpcDeepCopy(bIsHandled);
			}
			break;
		}
		return Result;
	}

	/**
	 * Acts only at state 15, unless bIsHandled and bStopParse are both set. It returns 9 when
	 * decoding fails or a signature is invalid, 1 when some signature could not be verified, and 0
	 * otherwise. Bit 4 is tested before bit 8, so FErrors 12 gives 9.
	 */
	protected int onParse(TElStream Source, String Boundary, String HeaderCharset, String BodyCharset, short AOptions, boolean IgnoreHeaderNativeCharset, boolean IgnoreBodyNativeCharset, boolean bActivatePartHandlers, TElOnParseState State, int Item, TSBBoolean bIsHandled, TSBBoolean bStopParse)
	{
		int Result = 0;
		Result = 0;
		if ((State.fpcOrdinal() == 15) && !TSBBoolean.and(bIsHandled, bStopParse))
		{
			if (!decodePGPMime(HeaderCharset, BodyCharset, AOptions, IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset, bActivatePartHandlers, null))
			{
				Result = 9;
				return Result;
			}
			if ((FErrors & 4) == 4)
			{
				Result = 9;
				return Result;
			}
			else if ((FErrors & 8) == 8)
			{
				Result = 1;
				return Result;
			}
			else
			{
				Result = 0;
				return Result;
			}
		}
		return Result;
	}

	/**
	 * Rebuilds fErrorText from FErrors by testing each bit from 256 down to 1, halving the mask
	 * each round. For example, FErrors 12 yields " Some signatures can not be verified.  Invalid
	 * signature." in that order. Bits above 256 are never tested, and FErrors 0 leaves the text
	 * empty.
	 */
	protected void setError()
	{
		int Errors = 0;
		super.fErrorText = "";
		Errors = 256;
		while (true)
		{
			if (Errors == (Errors & FErrors))
			{
				switch (Errors)
				{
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
				default:
					break;
				}
			}
			Errors >>= 1;
			if (Errors < 1)
			{
				break;
			}
		}
	}

	/**
	 * Decides the part's shape and routes it. Multipart/signed goes to verifyPart with content
	 * part 0 and signature part 1, multipart/encrypted goes to decryptPart on part 1, and anything
	 * else sets bit 2 and returns false. The reader callbacks fill FSigned and FErrors on either
	 * route.
	 */
	protected final boolean decodePGPMime(String HeaderCharset, String BodyCharset, short AOptions, boolean IgnoreHeaderNativeCharset, boolean IgnoreBodyNativeCharset, boolean bActivatePartHandlers, TElMessagePartHandlerPGPMime RootHandler)
	{
		TSBPGPMIMEDecodePGPMimeVars ctx = new TSBPGPMIMEDecodePGPMimeVars();
		boolean Result = false;

		ctx.bActivatePartHandlers = bActivatePartHandlers;
		ctx.IgnoreBodyNativeCharset = IgnoreBodyNativeCharset;
		ctx.BodyCharset = BodyCharset;
		ctx.AOptions = AOptions;
		ctx.IgnoreHeaderNativeCharset = IgnoreHeaderNativeCharset;
		ctx.HeaderCharset = HeaderCharset;
		ctx.self = this;
		if (isSignedInternal(ctx, fElMessagePart))
		{
			// FSigned is cleared so that only a signature report from this verification sets it.
			// If no report arrives, bit 8 is set, and FSigned is then set anyway because the shape
			// says the part is signed.
			FSigned = false;
			FEncrypted = false;
			Result = verifyPart(ctx, fElMessagePart.getPart(0), fElMessagePart.getPart(1));
			if (!FSigned)
			{
				FErrors |= 8;
			}
			FSigned = true;
			// The decoded result is a clone of the signed content, made whether or not
			// verification succeeded.
			fDecodedPart = fElMessagePart.getPart(0).clone_2();
		}
		else if (isEncryptedInternal(ctx, fElMessagePart))
		{
			// FSigned can still become true if the reader reports signatures inside the encrypted
			// data.
			FSigned = false;
			FEncrypted = true;
			TElMessagePart encryptedPart = fElMessagePart.getPart(1);
			// The one-element array lets decryptPart hand back the new part.
			TElMessagePart [] decodedPart = new TElMessagePart [] { fDecodedPart };
			Result = decryptPart(ctx, encryptedPart, decodedPart);
			fDecodedPart = decodedPart[0];
		}
		else
		{
			FErrors |= 2;
			Result = false;
		}
		return Result;
	}

	/**
	 * True only for a two-part multipart whose Content-Type is multipart/signed with a non-empty
	 * micalg, protocol application/pgp-signature, and a second part typed
	 * application/pgp-signature. The first part's type is not checked.
	 */
	public final static boolean isSignedInternal(TSBPGPMIMEDecodePGPMimeVars ctx, TElMessagePart mp)
	{
		String wsParam = "";
		boolean Result = false;
		TElMessageHeaderField h = null;

		wsParam = "";
		Result = false;
		if ((mp == null) || !mp.isMultipart() || (mp.getPartsCount() != 2))
		{
			return Result;
		}
		h = mp.getHeader().getField("Content-Type", 0);
		if ((h == null) || !SBMIME.wideSameText(h.getValue(), "multipart/signed"))
		{
			return Result;
		}
		wsParam = h.getParamValue("micalg");
		if ((wsParam == null || wsParam.length() == 0))
		{
			return Result;
		}
		wsParam = h.getParamValue("protocol");
		if (!SBMIME.wideSameText(wsParam, "application/pgp-signature"))
		{
			return Result;
		}
		h = mp.getPart(1).getHeader().getField("Content-Type", 0);
		if ((h == null) || !SBMIME.wideSameText(h.getValue(), "application/pgp-signature"))
		{
			return Result;
		}
		Result = true;
		return Result;
	}

	/**
	 * True for a two-part multipart/encrypted whose protocol parameter is
	 * application/pgp-encrypted.
	 */
	public final static boolean isEncryptedInternal(TSBPGPMIMEDecodePGPMimeVars ctx, TElMessagePart mp)
	{
		String wsParam = "";
		boolean Result = false;
		TElMessageHeaderField h = null;

		wsParam = "";
		Result = false;
		if ((mp == null) || !mp.isMultipart() || (mp.getPartsCount() != 2))
		{
			return Result;
		}
		h = mp.getHeader().getField("Content-Type", 0);
		if ((h == null) || !SBMIME.wideSameText(h.getValue(), "multipart/encrypted"))
		{
			return Result;
		}
		wsParam = h.getParamValue("protocol");
		if (SBMIME.wideSameText(wsParam, "application/pgp-encrypted"))
		{
			Result = true;
		}
		// the content types of the two parts are read but do not change the result
		h = mp.getPart(0).getHeader().getField("Content-Type", 0);
		if ((h != null) && SBMIME.wideSameText(h.getValue(), "application/pgp-encrypted"))
		{
			h = mp.getPart(1).getHeader().getField("Content-Type", 0);
			if ((h != null) && !SBMIME.wideSameText(h.getValue(), "application/octet-stream"))
			{
			}
		}
		return Result;
	}

	/**
	 * Routes every reader event back to the handleReader* methods of ctx.self and gives the reader
	 * the handler's keyrings. It must run before the reader reads anything, so that the plaintext
	 * lands in FReaderOutputStream. The Class.forName calls name the array parameter types of the
	 * callbacks.
	 */
	public final static void setupReader(TSBPGPMIMEDecodePGPMimeVars ctx, TElPGPReader Reader)
	{
		try
		{
			Reader.setOnEncrypted(new TSBPGPEncryptedEvent(ctx.self, "handleReaderEncrypted", new java.lang.Class[]{TObject.class, java.lang.Class.forName("[[B"), boolean.class, boolean.class}));
			Reader.setOnCreateOutputStream(new TSBPGPCreateOutputStreamEvent(ctx.self, "handleReaderCreateOutputStream", new java.lang.Class[]{TObject.class, String.class, Date.class, TElPGPCreateStreamEventParams.class}));
			Reader.setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent(ctx.self, "handleReaderKeyPassphrase", new java.lang.Class[]{TObject.class, TElPGPCustomSecretKey.class, TSBString.class, TSBBoolean.class}));
			Reader.setOnPassphrase(new TSBPGPPassphraseEvent(ctx.self, "handleReaderPassphrase", new java.lang.Class[]{TObject.class, TSBString.class, TSBBoolean.class}));
			Reader.setOnSigned(new TSBPGPSignedEvent(ctx.self, "handleReaderSigned", new java.lang.Class[]{TObject.class, java.lang.Class.forName("[[B"), TSBPGPSignatureType.class}));
			Reader.setOnSignatures(new TSBPGPSignaturesEvent(ctx.self, "handleReaderSignatures", new java.lang.Class[]{TObject.class, java.lang.Class.forName("[LObnoRix.PGP.TElPGPSignature;"), java.lang.Class.forName("[LObnoRix.PGP.TSBPGPSignatureValidity;")}));
			Reader.setDecryptingKeys(ctx.self.FDecryptingKeys);
			Reader.setVerifyingKeys(ctx.self.FVerifyingKeys);
		}
		catch (Throwable thrown)
		{
			// passes checked exceptions of Class.forName on unchanged
			throw rethrow(thrown);
		}
	}

	/**
	 * Decrypts SrcPart's data and parses the plaintext as a new MIME part in DestPart[0], under
	 * the same parent message and parent as this handler's part. It returns true when that parse
	 * gives 0. Exceptions from the reader propagate after the reader and the stream have been
	 * freed.
	 */
	public final static boolean decryptPart(TSBPGPMIMEDecodePGPMimeVars ctx, TElMessagePart SrcPart, TElMessagePart [] DestPart)
	{
		AnsistringClass AStr = null;
		String Str = "";
		String ACharset = "";
		boolean Result = false;
		TElPGPReader Reader = null;
		TAnsiStringMIMEStream Strm = null;
		TElMessageHeader h = null;

		Strm = new TAnsiStringMIMEStream();
		try 
		{
			// The reader works on an in-memory copy of the part's data, read from position 0.
			Strm.write(SrcPart.getData(), 0, SrcPart.getDataSize());
			Strm.setPosition(0);
			Reader = new TElPGPReader(null);
			try 
			{
				setupReader(ctx, Reader);
				Reader.decryptAndVerify(Strm, 0);
			}
			finally
			{
				SBUtils.freeAndNil(new Object [] { Reader });
			}
		}
		finally
		{
			SBUtils.freeAndNil(new Object [] { Strm });
		}
		// The plaintext is in FReaderOutputStream only because handleReaderCreateOutputStream
		// routed it there, so the stream is rewound before its header is read.
		ctx.self.FReaderOutputStream.setPosition(0);
		AStr =  SBMIME.getHeaderFromStream(ctx.self.FReaderOutputStream);
		h = new TElMessageHeader();
		ACharset = ctx.HeaderCharset;
		h.parse(AStr, new String [] { ACharset}, ctx.IgnoreHeaderNativeCharset);
		SBUtils.releaseString(new AnsistringClass [] { AStr });
		SBUtils.setLength(new String [] { Str }, 0);
		// With AOptions bit 1 set, the header is given start 0 and the stream position reached
		// after reading the header.
		if (((short)(ctx.AOptions & 1) == 1))
		{
			h.setStreamPosBegin(0);
			h.setBodyLen((int)(ctx.self.FReaderOutputStream.getPosition()));
		}
		DestPart[0] = TElMessagePart.createPartForHeader(h, ctx.self.fElMessagePart.getParentMessage(), ctx.self.fElMessagePart.getParent());
		// Bit 2 is added to AOptions for this inner parse, which reads the rest of the plaintext
		// stream.
		if (DestPart[0].parse(h, ctx.self.FReaderOutputStream, Str, ctx.HeaderCharset, ctx.BodyCharset, (short)(ctx.AOptions | 2), ctx.IgnoreHeaderNativeCharset, ctx.IgnoreBodyNativeCharset, ctx.bActivatePartHandlers) != 0)
		{
			Result = false;
		}
		else
		{
			Result = true;
		}
		return Result;
	}

	/**
	 * Checks a detached signature. The signed part's bytes, header included, are copied from its
	 * source stream and given to the reader together with the signature part's data. Result stays
	 * true; the outcome reaches the caller through handleReaderSignatures, which sets FSigned and
	 * the FErrors bits.
	 */
	public final static boolean verifyPart(TSBPGPMIMEDecodePGPMimeVars ctx, TElMessagePart SrcPart, TElMessagePart SigPart)
	{
		boolean Result = false;
		TElPGPReader Reader = null;
		TAnsiStringMIMEStream SrcStrm = null;
		TAnsiStringMIMEStream SigStrm = null;

		Result = true;
		SrcStrm = new TAnsiStringMIMEStream();
		try 
		{
			// Copies from the header's start for the header length plus the body length, so the
			// bytes as received are verified rather than a reassembled form.
			SrcPart.getStream().setPosition(SrcPart.getHeader().getStreamPosBegin());
			SBMIMEStream.writeStreamToStream(SrcPart.getStream(), SrcStrm, SrcPart.getBodyLen() + SrcPart.getHeader().getBodyLen());
			SrcStrm.setPosition(0);
			SigStrm = new TAnsiStringMIMEStream();
			try 
			{
				SigStrm.write(SigPart.getData(), 0, SigPart.getDataSize());
				SigStrm.setPosition(0);
				Reader = new TElPGPReader(null);
				try 
				{
					setupReader(ctx, Reader);
					Reader.verifyDetached(SrcStrm, SigStrm, 0, 0);
				}
				finally
				{
					SBUtils.freeAndNil(new Object [] { Reader });
				}
			}
			finally
			{
				SBUtils.freeAndNil(new Object [] { SigStrm });
			}
		}
		finally
		{
			SBUtils.freeAndNil(new Object [] { SrcStrm });
		}
		return Result;
	}

	/**
	 * Encrypts the assembled inner part held in Destination, then replaces Destination with a
	 * multipart/encrypted body. The body holds the outer header, a preamble, a version part, and
	 * the armored ciphertext as encrypted.asc, closed by the final delimiter. A missing parent
	 * message sets bit 64 and a missing recipient key sets bit 16; both return before anything is
	 * written, leaving Destination unchanged.
	 */
	public final static void encryptInternal(final TSBPGPMIMEOnAssembleVars ctx)
	{
		AnsistringClass Hdr = null;
		byte [] HdrBuf = new byte[0];
		byte [] Tmp = new byte[0];
		TElPGPWriter Writer = null;
		TAnsiStringMIMEStream Dest = null;
		TElPGPKeyring EncKeyring = null;

		// For the encryption type with ordinal 1 no keyring is built, and the writer gets null
		// encrypting keys.
		if (ctx.self.FEncryptionType.fpcOrdinal() != 1)
		{
			if (!ctx.self.FIgnoreHeaderRecipients)
			{
				if (ctx.self.fElMessagePart.getParentMessage() == null)
				{
					ctx.self.FErrors |= 64;
					return;
				}
				// Recipient keys are looked up per address in To, CC and BCC. The || chain stops
				// at the first list that fails, so later lists are not searched.
				ctx.self.FInternalKeyrings[0].clear();
				if (!checkRecipientKeysForAvailability(ctx, ctx.self.fElMessagePart.getParentMessage().getTo_(), ctx.self.FInternalKeyrings[0]) || !checkRecipientKeysForAvailability(ctx, ctx.self.fElMessagePart.getParentMessage().getCC(), ctx.self.FInternalKeyrings[0]) || !checkRecipientKeysForAvailability(ctx, ctx.self.fElMessagePart.getParentMessage().getBCC(), ctx.self.FInternalKeyrings[0]))
				{
					ctx.self.FErrors |= 16;
					return;
				}
				EncKeyring = ctx.self.FInternalKeyrings[0];
			}
			else
			{
				EncKeyring = ctx.self.FEncryptingKeys;
			}
		}
		else
		{
			EncKeyring = null;
		}
		Writer = new TElPGPWriter(null);
		try 
		{
			Writer.setEncryptingKeys(EncKeyring);
			// The writer uses the handler's encryption type, protection, passphrases and armor
			// headers, and its key passphrase requests go to handleWriterKeyPassphrase.
			Writer.setTimestamp(SBUtils.utcNow());
			Writer.setArmor(true);
			Writer.setEncryptionType(ctx.self.getEncryptionType());
			Writer.setProtection(ctx.self.getProtection());
			Writer.getPassphrases().assign(ctx.self.getPassphrases());
			Writer.setArmorBoundary("PGP MESSAGE");
			Writer.getArmorHeaders().assign(ctx.self.getArmorHeaders());
			Writer.setFilename("");
			Writer.setCompress(ctx.self.FCompress);
			Writer.setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent(ctx.self, "handleWriterKeyPassphrase", new java.lang.Class[]{TObject.class, TElPGPCustomSecretKey.class, TSBString.class, TSBBoolean.class}));
			((TElStream)(ctx.Destination)).setPosition(0);
			// The ciphertext is collected in Dest, because Destination is cleared and rewritten
			// once the writer has read it from position 0.
			Dest = new TAnsiStringMIMEStream();
			try 
			{
				Writer.encrypt(ctx.Destination, Dest, 0);
				// The outer header is assembled with the flag set, so onAssemble rewrites
				// Content-Type. The finally block clears the flag even when assembly throws, so
				// later header items are filtered as inner ones again.
				ctx.self.FAssemblingOuterHeaders = true;
				try 
				{
					AnsistringClass [] hdrRef = new AnsistringClass [] { Hdr };
					ctx.self.fElMessagePart.getHeader().assemble(hdrRef, ctx.Charset, ctx.HeaderEncoding, ctx.self);
					Hdr = hdrRef[0];
				}
				finally
				{
					ctx.self.FAssemblingOuterHeaders = false;
				}
				// Header plus CRLF gives the blank line that ends the outer header.
				HdrBuf = SBUtils.sbConcatArrays(SBUtils.bytesOfAnsiString(Hdr), TByteArrayConst.assign(SBConstants.CRLFByteArray));
				SBUtils.releaseString(new AnsistringClass [] { Hdr });
				((TElCustomMemoryMIMEStream)(ctx.Destination)).clear(0);
				// The delimiter line, -- followed by the boundary and CRLF, is written twice:
				// before the version part and before the ciphertext part. For example, boundary b1
				// gives --b1 followed by CRLF.
				Tmp = SBUtils.sbConcatArrays(TByteArrayConst.assign(SBConstants.TwoDashesByteArray), ctx.self.FBoundaryBuf, TByteArrayConst.assign(SBConstants.CRLFByteArray));
				SBMIMEStream.writeStringToStream(HdrBuf, ctx.Destination, 0, -1);
				SBMIMEStream.writeStringToStream(SBUtils.bytesOfString("This is an OpenPGP/MIME encrypted message (RFC 2440 and 3156)\r\n"), ctx.Destination, 0, -1);
				SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
				SBMIMEStream.writeStringToStream(SBUtils.bytesOfString("Content-Type: application/pgp-encrypted\r\nContent-Description: PGP/MIME version identification\r\n\r\nVersion: 1\r\n\r\n"), ctx.Destination, 0, -1);
				SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
				SBMIMEStream.writeStringToStream(SBUtils.bytesOfString("Content-Type: application/octet-stream; name=\"encrypted.asc\"\r\nContent-Description: OpenPGP encrypted message\r\nContent-Disposition: inline; filename=\"encrypted.asc\"\r\n\r\n"), ctx.Destination, 0, -1);
				Dest.setPosition(0);
				SBMIMEStream.writeStreamToStream(Dest, ctx.Destination, -1);
				SBUtils.releaseArray(new byte [][] { Tmp });
				// Closing delimiter: CRLF CRLF, then -- boundary -- and CRLF, for example --b1--.
				Tmp = SBUtils.sbConcatMultipleArrays(new byte [][] { TByteArrayConst.assign(SBConstants.CRLFCRLFByteArray), TByteArrayConst.assign(SBConstants.TwoDashesByteArray), ctx.self.FBoundaryBuf, TByteArrayConst.assign(SBConstants.TwoDashesByteArray), TByteArrayConst.assign(SBConstants.CRLFByteArray)}
				);
				SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
				SBUtils.releaseArray(new byte [][] { Tmp });
				SBUtils.releaseArray(new byte [][] { HdrBuf });
			}
			finally
			{
				SBUtils.freeAndNil(new Object [] { Dest });
			}
		}
		finally
		{
			SBUtils.freeAndNil(new Object [] { Writer });
		}
	}

	/**
	 * Signs the assembled inner part and rewrites Destination as multipart/signed. The result
	 * holds the outer header, a preamble, the original content unchanged as the first part, and
	 * the armored signature as signature.asc. A missing parent message sets bit 128 and a missing
	 * sender key sets bit 32; both return early.
	 */
	public final static void signInternal(final TSBPGPMIMEOnAssembleVars ctx)
	{
		AnsistringClass Hdr = null;
		byte [] HdrBuf = new byte[0];
		byte [] Tmp = new byte[0];
		byte [] Tmp1 = new byte[0];
		byte [] Tmp2 = new byte[0];
		TElPGPWriter Writer = null;
		TAnsiStringMIMEStream Dest = null;
		TAnsiStringMIMEStream Temp = null;
		TElPGPKeyring SgnKeyring = null;

		if (!ctx.self.FIgnoreHeaderSigners)
		{
			if (ctx.self.fElMessagePart.getParentMessage() == null)
			{
				ctx.self.FErrors |= 128;
				return;
			}
			ctx.self.FInternalKeyrings[0].clear();
			// Signer keys come from the From addresses only.
			if (!checkSenderKeysForAvailability(ctx, ctx.self.fElMessagePart.getParentMessage().getFrom(), ctx.self.FInternalKeyrings[0]))
			{
				ctx.self.FErrors |= 32;
				return;
			}
			SgnKeyring = ctx.self.FInternalKeyrings[0];
		}
		else
		{
			SgnKeyring = ctx.self.FSigningKeys;
		}
		Writer = new TElPGPWriter(null);
		try 
		{
			Writer.setSigningKeys(SgnKeyring);
			Writer.setTimestamp(SBUtils.utcNow());
			Writer.setArmor(true);
			Writer.setArmorBoundary("PGP SIGNATURE");
			Writer.getArmorHeaders().assign(ctx.self.getArmorHeaders());
			Writer.setFilename("");
			// The input is marked as text, and key passphrase requests go to
			// handleWriterKeyPassphrase.
			Writer.setInputIsText(true);
			Writer.setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent(ctx.self, "handleWriterKeyPassphrase", new java.lang.Class[]{TObject.class, TElPGPCustomSecretKey.class, TSBString.class, TSBBoolean.class}));
			((TElStream)(ctx.Destination)).setPosition(0);
			Dest = new TAnsiStringMIMEStream();
			try 
			{
				// Dest receives only the signature, while ctx.Destination still holds the content.
				Writer.sign(ctx.Destination, Dest, true, 0);
				ctx.self.FAssemblingOuterHeaders = true;
				try 
				{
					AnsistringClass [] hdrRef = new AnsistringClass [] { Hdr };
					ctx.self.fElMessagePart.getHeader().assemble(hdrRef, ctx.Charset, ctx.HeaderEncoding, ctx.self);
					Hdr = hdrRef[0];
				}
				finally
				{
					ctx.self.FAssemblingOuterHeaders = false;
				}
				Tmp = SBUtils.bytesOfAnsiString(Hdr);
				HdrBuf = SBUtils.sbConcatArrays(Tmp, TByteArrayConst.assign(SBConstants.CRLFByteArray));
				SBUtils.releaseArray(new byte [][] { Tmp });
				// The content is copied to Temp before Destination is cleared, because the same
				// bytes must be written back as the first part.
				Temp = new TAnsiStringMIMEStream();
				try 
				{
					((TElStream)(ctx.Destination)).setPosition(0);
					SBMIMEStream.writeStreamToStream(ctx.Destination, Temp, -1);
					((TElStream)(Temp)).setPosition(0);
					((TElCustomMemoryMIMEStream)(ctx.Destination)).clear(0);
					SBMIMEStream.writeStringToStream(HdrBuf, ctx.Destination, 0, -1);
					Tmp = SBUtils.bytesOfString("This is an OpenPGP/MIME signed message (RFC 2440 and 3156)\r\n");
					SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
					SBUtils.releaseArray(new byte [][] { Tmp });
					Tmp1 = SBUtils.sbConcatArrays(TByteArrayConst.assign(SBConstants.TwoDashesByteArray), ctx.self.FBoundaryBuf, TByteArrayConst.assign(SBConstants.CRLFByteArray));
					SBMIMEStream.writeStringToStream(Tmp1, ctx.Destination, 0, -1);
					SBMIMEStream.writeStreamToStream(Temp, ctx.Destination, -1);
					// Tmp2 keeps the old delimiter so that its array can be released once the
					// CRLF-prefixed copy is built; the CRLF ends the content before the second
					// delimiter.
					Tmp2 = Tmp1;
					Tmp1 = SBUtils.sbConcatArrays(TByteArrayConst.assign(SBConstants.CRLFByteArray), Tmp1);
					SBUtils.releaseArray(new byte [][] { Tmp2 });
					SBMIMEStream.writeStringToStream(Tmp1, ctx.Destination, 0, -1);
					SBUtils.releaseArray(new byte [][] { Tmp1 });
					Tmp1 = SBUtils.bytesOfString("Content-Type: application/pgp-signature; name=\"signature.asc\"\r\nContent-Description: OpenPGP digital signature\r\nContent-Disposition: attachment; filename=\"signature.asc\"\r\n\r\n");
					SBMIMEStream.writeStringToStream(Tmp1, ctx.Destination, 0, -1);
					SBUtils.releaseArray(new byte [][] { Tmp1 });
					Dest.setPosition(0);
					SBMIMEStream.writeStreamToStream(Dest, ctx.Destination, -1);
					// Closing delimiter, laid out as in encryptInternal.
					Tmp1 = SBUtils.sbConcatMultipleArrays(new byte [][] { TByteArrayConst.assign(SBConstants.CRLFCRLFByteArray), TByteArrayConst.assign(SBConstants.TwoDashesByteArray), ctx.self.FBoundaryBuf, TByteArrayConst.assign(SBConstants.TwoDashesByteArray), TByteArrayConst.assign(SBConstants.CRLFByteArray)}
					);
					SBMIMEStream.writeStringToStream(Tmp1, ctx.Destination, 0, -1);
					SBUtils.releaseArray(new byte [][] { Tmp1 });
					SBUtils.releaseArray(new byte [][] { HdrBuf });
				}
				finally
				{
					SBUtils.freeAndNil(new Object [] { Temp });
				}
			}
			finally
			{
				SBUtils.freeAndNil(new Object [] { Dest });
			}
		}
		finally
		{
			SBUtils.freeAndNil(new Object [] { Writer });
		}
	}

	/**
	 * Encrypts and signs in one writer pass, always with public-key encryption and with the
	 * handler's compression, hash, symmetric-key, new-features and old-packets settings. It writes
	 * the same multipart/encrypted layout as encryptInternal. Recipients go to ring slot 0 and
	 * signers to slot 1, so both sets are held at once. Recipients are checked first, so a bit 64
	 * or 16 stops it before the signers are looked up.
	 */
	public final static void encryptAndSign(final TSBPGPMIMEOnAssembleVars ctx)
	{
		AnsistringClass Hdr = null;
		byte [] HdrBuf = new byte[0];
		byte [] Tmp = new byte[0];
		TElPGPWriter Writer = null;
		TAnsiStringMIMEStream Dest = null;
		TElPGPKeyring EncKeyring = null;
		TElPGPKeyring SgnKeyring = null;

		if (!ctx.self.FIgnoreHeaderRecipients)
		{
			if (ctx.self.fElMessagePart.getParentMessage() == null)
			{
				ctx.self.FErrors |= 64;
				return;
			}
			ctx.self.FInternalKeyrings[0].clear();
			if (!checkRecipientKeysForAvailability(ctx, ctx.self.fElMessagePart.getParentMessage().getTo_(), ctx.self.FInternalKeyrings[0]) || !checkRecipientKeysForAvailability(ctx, ctx.self.fElMessagePart.getParentMessage().getCC(), ctx.self.FInternalKeyrings[0]) || !checkRecipientKeysForAvailability(ctx, ctx.self.fElMessagePart.getParentMessage().getBCC(), ctx.self.FInternalKeyrings[0]))
			{
				ctx.self.FErrors |= 16;
				return;
			}
			EncKeyring = ctx.self.FInternalKeyrings[0];
		}
		else
		{
			EncKeyring = ctx.self.FEncryptingKeys;
		}
		if (!ctx.self.FIgnoreHeaderSigners)
		{
			if (ctx.self.fElMessagePart.getParentMessage() == null)
			{
				ctx.self.FErrors |= 128;
				return;
			}
			ctx.self.FInternalKeyrings[1].clear();
			if (!checkSenderKeysForAvailability(ctx, ctx.self.fElMessagePart.getParentMessage().getFrom(), ctx.self.FInternalKeyrings[1]))
			{
				ctx.self.FErrors |= 32;
				return;
			}
			SgnKeyring = ctx.self.FInternalKeyrings[1];
		}
		else
		{
			SgnKeyring = ctx.self.FSigningKeys;
		}
		Writer = new TElPGPWriter(null);
		try 
		{
			Writer.setEncryptingKeys(EncKeyring);
			Writer.setSigningKeys(SgnKeyring);
			Writer.setTimestamp(SBUtils.utcNow());
			Writer.setArmor(true);
			Writer.setCompress(ctx.self.FCompress);
			Writer.setEncryptionType(TSBPGPEncryptionType.etPublicKey);
			Writer.setArmorBoundary("PGP MESSAGE");
			Writer.getArmorHeaders().assign(ctx.self.getArmorHeaders());
			Writer.setFilename("");
			Writer.setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent(ctx.self, "handleWriterKeyPassphrase", new java.lang.Class[]{TObject.class, TElPGPCustomSecretKey.class, TSBString.class, TSBBoolean.class}));
			Writer.setCompressionAlgorithm(ctx.self.getCompressionAlgorithm());
			Writer.setHashAlgorithm(ctx.self.getHashAlgorithm());
			Writer.setSymmetricKeyAlgorithm(ctx.self.getSymmetricKeyAlgorithm());
			Writer.setUseNewFeatures(ctx.self.getUseNewFeatures());
			Writer.setUseOldPackets(ctx.self.getUseOldPackets());
			((TElStream)(ctx.Destination)).setPosition(0);
			Dest = new TAnsiStringMIMEStream();
			try 
			{
				Writer.encryptAndSign(ctx.Destination, Dest, 0);
				ctx.self.FAssemblingOuterHeaders = true;
				try 
				{
					AnsistringClass [] hdrRef = new AnsistringClass [] { Hdr };
					ctx.self.fElMessagePart.getHeader().assemble(hdrRef, ctx.Charset, ctx.HeaderEncoding, ctx.self);
					Hdr = hdrRef[0];
				}
				finally
				{
					ctx.self.FAssemblingOuterHeaders = false;
				}
				Tmp = SBUtils.bytesOfAnsiString(Hdr);
				HdrBuf = SBUtils.sbConcatArrays(Tmp, TByteArrayConst.assign(SBConstants.CRLFByteArray));
				SBUtils.releaseArray(new byte [][] { Tmp });
				((TElCustomMemoryMIMEStream)(ctx.Destination)).clear(0);
				Tmp = SBUtils.sbConcatArrays(TByteArrayConst.assign(SBConstants.TwoDashesByteArray), ctx.self.FBoundaryBuf, TByteArrayConst.assign(SBConstants.CRLFByteArray));
				SBMIMEStream.writeStringToStream(HdrBuf, ctx.Destination, 0, -1);
				SBMIMEStream.writeStringToStream(SBUtils.bytesOfString("This is an OpenPGP/MIME encrypted message (RFC 2440 and 3156)\r\n"), ctx.Destination, 0, -1);
				SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
				SBMIMEStream.writeStringToStream(SBUtils.bytesOfString("Content-Type: application/pgp-encrypted\r\nContent-Description: PGP/MIME version identification\r\n\r\nVersion: 1\r\n\r\n"), ctx.Destination, 0, -1);
				SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
				SBMIMEStream.writeStringToStream(SBUtils.bytesOfString("Content-Type: application/octet-stream; name=\"encrypted.asc\"\r\nContent-Description: OpenPGP encrypted message\r\nContent-Disposition: inline; filename=\"encrypted.asc\"\r\n\r\n"), ctx.Destination, 0, -1);
				Dest.setPosition(0);
				SBMIMEStream.writeStreamToStream(Dest, ctx.Destination, -1);
				SBUtils.releaseArray(new byte [][] { Tmp });
				Tmp = SBUtils.sbConcatMultipleArrays(new byte [][] { TByteArrayConst.assign(SBConstants.CRLFCRLFByteArray), TByteArrayConst.assign(SBConstants.TwoDashesByteArray), ctx.self.FBoundaryBuf, TByteArrayConst.assign(SBConstants.TwoDashesByteArray), TByteArrayConst.assign(SBConstants.CRLFByteArray)}
				);
				SBMIMEStream.writeStringToStream(Tmp, ctx.Destination, 0, -1);
				SBUtils.releaseArray(new byte [][] { Tmp });
				SBUtils.releaseArray(new byte [][] { HdrBuf });
			}
			finally
			{
				SBUtils.freeAndNil(new Object [] { Dest });
			}
		}
		finally
		{
			SBUtils.freeAndNil(new Object [] { Writer });
		}
	}

	/**
	 * Returns true when every address has an encrypting key in FEncryptingKeys or was excluded by
	 * OnEncryptingKeyNotFound; found keys are added to Storage. The first missing key that is not
	 * excluded returns false at once, and keys added before it stay in Storage. An empty list
	 * returns true with nothing added. For example, with two addresses where only the first has a
	 * key: without a handler the result is false, and with a handler that sets Exclude it is true
	 * and Storage holds one key.
	 */
	public final static boolean checkRecipientKeysForAvailability(final TSBPGPMIMEOnAssembleVars ctx, TElMailAddressList List, TElPGPKeyring Storage)
	{
		TSBBoolean Exclude = new TSBBoolean();
		boolean Result = false;
		TElPGPPublicKey PublicKey = null;
		int I = 0;

		Result = true;
		for (int I_ITERATOR = 0, I_COUNT = List.getCount() - 1; I_ITERATOR <= I_COUNT; I_ITERATOR++)
		{
			I = I_ITERATOR;
			PublicKey = findEncryptingKeyByAddress(ctx, List.getAddress(I).getAddress());
			if (PublicKey != null)
			{
				Storage.addPublicKey(PublicKey);
			}
			else
			{
				// Exclude starts false for each missing key, so without a handler a missing key
				// fails the check.
				TSBBoolean.assign(false).fpcDeepCopy(Exclude);
				if (ctx.self.FOnEncryptingKeyNotFound.method.code != null)
				{
					ctx.self.FOnEncryptingKeyNotFound.invoke(ctx.self, List.getAddress(I), Exclude);
				}
				if (TSBBoolean.not(Exclude))
				{
					Result = false;
					return Result;
				}
			}
		}
		return Result;
	}

	/**
	 * Same rules as checkRecipientKeysForAvailability, for secret signing keys from FSigningKeys
	 * and the OnSigningKeyNotFound event.
	 */
	public final static boolean checkSenderKeysForAvailability(final TSBPGPMIMEOnAssembleVars ctx, TElMailAddressList List, TElPGPKeyring Storage)
	{
		TSBBoolean Exclude = new TSBBoolean();
		boolean Result = false;
		TElPGPSecretKey SecretKey = null;
		int I = 0;

		Result = true;
		for (int I_ITERATOR = 0, I_COUNT = List.getCount() - 1; I_ITERATOR <= I_COUNT; I_ITERATOR++)
		{
			I = I_ITERATOR;
			SecretKey = findSigningKeyByAddress(ctx, List.getAddress(I).getAddress());
			if (SecretKey != null)
			{
				Storage.addSecretKey(SecretKey);
			}
			else
			{
				TSBBoolean.assign(false).fpcDeepCopy(Exclude);
				if (ctx.self.FOnSigningKeyNotFound.method.code != null)
				{
					ctx.self.FOnSigningKeyNotFound.invoke(ctx.self, List.getAddress(I), Exclude);
				}
				if (TSBBoolean.not(Exclude))
				{
					Result = false;
					return Result;
				}
			}
		}
		return Result;
	}

	/**
	 * Scans FEncryptingKeys for keys bearing Address, resuming each search after the previous hit,
	 * and returns the first key that passes isEncryptingKey(true); it returns null once the search
	 * reports -1. For example, with hits at 2 and 5 where key 2 cannot encrypt, the next search
	 * starts at 3 and key 5 is returned. FEncryptingKeys must be assigned.
	 */
	public final static TElPGPPublicKey findEncryptingKeyByAddress(final TSBPGPMIMEOnAssembleVars ctx, String Address)
	{
		TElPGPPublicKey Result = null;
		int Index = 0;

		Result = null;
		Index = -1;
		while (true)
		{
			Index = ctx.self.FEncryptingKeys.findPublicKeyByEmailAddress(Address, Index + 1);
			if ((Index >= 0) && (((TElPGPCustomPublicKey)(ctx.self.FEncryptingKeys.getPublicKeys(Index))).isEncryptingKey(true)))
			{
				Result = ctx.self.FEncryptingKeys.getPublicKeys(Index);
				return Result;
			}
			if (Index == -1)
			{
				break;
			}
		}
		return Result;
	}

	/**
	 * Same scan over FSigningKeys, returning the first secret key that passes isSigningKey(true);
	 * FSigningKeys must be assigned.
	 */
	public final static TElPGPSecretKey findSigningKeyByAddress(final TSBPGPMIMEOnAssembleVars ctx, String Address)
	{
		TElPGPSecretKey Result = null;
		int Index = 0;

		Result = null;
		Index = -1;
		while (true)
		{
			Index = ctx.self.FSigningKeys.findSecretKeyByEmailAddress(Address, Index + 1);
			if ((Index >= 0) && (((TElPGPCustomSecretKey)(ctx.self.FSigningKeys.getSecretKeys(Index))).isSigningKey(true)))
			{
				Result = ctx.self.FSigningKeys.getSecretKeys(Index);
				return Result;
			}
			if (Index == -1)
			{
				break;
			}
		}
		return Result;
	}

	/**
	 * Copies the list's contents into the owned FPassphrases.
	 */
	public final void setPassphrases(TElStringList Value)
	{
		FPassphrases.assign(Value);
	}

	/**
	 * Stores the reference only; the handler does not free this ring.
	 */
	public final void setDecryptingKeys(TElPGPKeyring Value)
	{
		FDecryptingKeys = Value;
	}

	public final void setVerifyingKeys(TElPGPKeyring Value)
	{
		FVerifyingKeys = Value;
	}

	public final void setEncryptingKeys(TElPGPKeyring Value)
	{
		FEncryptingKeys = Value;
	}

	public final void setSigningKeys(TElPGPKeyring Value)
	{
		FSigningKeys = Value;
	}

	/**
	 * Copies the list's contents into the owned FArmorHeaders.
	 */
	public final void setArmorHeaders(TElStringList Value)
	{
		FArmorHeaders.assign(Value);
	}

	/**
	 * Meaningful after parsing; it is set by decodePGPMime and handleReaderSignatures.
	 */
	public final boolean isSigned()
	{
		boolean Result = false;
		Result = FSigned;
		return Result;
	}

	public final boolean isEncrypted()
	{
		boolean Result = false;
		Result = FEncrypted;
		return Result;
	}

	/**
	 * Raw bit set described at FErrors; onParse and setError read the same bits.
	 */
	public int getErrors()
	{
		int Result = 0;
		Result = FErrors;
		return Result;
	}

	public boolean getEncrypt()
	{
		boolean Result = false;
		Result = FEncrypt;
		return Result;
	}

	/**
	 * Takes effect at the next assembly's state 0, where the encrypt and sign flags pick FType.
	 */
	public void setEncrypt(boolean value)
	{
		FEncrypt = value;
	}

	public boolean getSign()
	{
		boolean Result = false;
		Result = FSign;
		return Result;
	}

	/**
	 * Takes effect at the next assembly's state 0, where the encrypt and sign flags pick FType.
	 */
	public void setSign(boolean value)
	{
		FSign = value;
	}

	public boolean getCompress()
	{
		boolean Result = false;
		Result = FCompress;
		return Result;
	}

	public void setCompress(boolean value)
	{
		FCompress = value;
	}

	public boolean getIgnoreHeaderRecipients()
	{
		boolean Result = false;
		Result = FIgnoreHeaderRecipients;
		return Result;
	}

	public void setIgnoreHeaderRecipients(boolean value)
	{
		FIgnoreHeaderRecipients = value;
	}

	public boolean getIgnoreHeaderSigners()
	{
		boolean Result = false;
		Result = FIgnoreHeaderSigners;
		return Result;
	}

	public void setIgnoreHeaderSigners(boolean value)
	{
		FIgnoreHeaderSigners = value;
	}

	public TElPGPKeyring getDecryptingKeys()
	{
		TElPGPKeyring Result = null;
		Result = FDecryptingKeys;
		return Result;
	}

	public TElPGPKeyring getVerifyingKeys()
	{
		TElPGPKeyring Result = null;
		Result = FVerifyingKeys;
		return Result;
	}

	public TElPGPKeyring getEncryptingKeys()
	{
		TElPGPKeyring Result = null;
		Result = FEncryptingKeys;
		return Result;
	}

	public TElPGPKeyring getSigningKeys()
	{
		TElPGPKeyring Result = null;
		Result = FSigningKeys;
		return Result;
	}

	/**
	 * encryptInternal collects recipient keys for any type except the one with ordinal 1.
	 */
	public TSBPGPEncryptionType getEncryptionType()
	{
		TSBPGPEncryptionType Result = TSBPGPEncryptionType.etPublicKey;
		Result = FEncryptionType;
		return Result;
	}

	public void setEncryptionType(TSBPGPEncryptionType value)
	{
		FEncryptionType = value;
	}

	/**
	 * Returns the owned list itself, so changes made through it reach the next writer.
	 */
	public TElStringList getPassphrases()
	{
		return FPassphrases;
	}

	public TSBPGPProtectionType getProtection()
	{
		TSBPGPProtectionType Result = TSBPGPProtectionType.ptNone;
		Result = FProtection;
		return Result;
	}

	public void setProtection(TSBPGPProtectionType value)
	{
		FProtection = value;
	}

	/**
	 * Read only by encryptAndSign.
	 */
	public int getCompressionAlgorithm()
	{
		int Result = 0;
		Result = FCompressionAlgorithm;
		return Result;
	}

	public void setCompressionAlgorithm(int value)
	{
		FCompressionAlgorithm = value;
	}

	public int getCompressionLevel()
	{
		int Result = 0;
		Result = FCompressionLevel;
		return Result;
	}

	public void setCompressionLevel(int value)
	{
		FCompressionLevel = value;
	}

	/**
	 * Read only by encryptAndSign; the sign-only Content-Type still writes its fixed micalg.
	 */
	public int getHashAlgorithm()
	{
		int Result = 0;
		Result = FHashAlgorithm;
		return Result;
	}

	public void setHashAlgorithm(int value)
	{
		FHashAlgorithm = value;
	}

	/**
	 * Read only by encryptAndSign.
	 */
	public int getSymmetricKeyAlgorithm()
	{
		int Result = 0;
		Result = FSymmetricKeyAlgorithm;
		return Result;
	}

	public void setSymmetricKeyAlgorithm(int value)
	{
		FSymmetricKeyAlgorithm = value;
	}

	/**
	 * Read only by encryptAndSign.
	 */
	public boolean getUseNewFeatures()
	{
		boolean Result = false;
		Result = FUseNewFeatures;
		return Result;
	}

	public void setUseNewFeatures(boolean value)
	{
		FUseNewFeatures = value;
	}

	/**
	 * Read only by encryptAndSign.
	 */
	public boolean getUseOldPackets()
	{
		boolean Result = false;
		Result = FUseOldPackets;
		return Result;
	}

	public void setUseOldPackets(boolean value)
	{
		FUseOldPackets = value;
	}

	/**
	 * Returns the owned list itself; every writer copies its contents.
	 */
	public TElStringList getArmorHeaders()
	{
		return FArmorHeaders;
	}

	/**
	 * Returns a copy of the holder, so changing the result does not change the handler.
	 */
	public TSBPGPEncryptedEvent getOnEncrypted()
	{
		TSBPGPEncryptedEvent Result = new TSBPGPEncryptedEvent();
		FOnEncrypted.fpcDeepCopy(Result);
		return Result;
	}

	/**
	 * Copies value into the held object. handleReaderEncrypted reads it at call time, so the
	 * change applies to the next reader event.
	 */
	public void setOnEncrypted(TSBPGPEncryptedEvent value)
	{
		value.fpcDeepCopy(FOnEncrypted);
	}

	public TSBPGPSignedEvent getOnSigned()
	{
		TSBPGPSignedEvent Result = new TSBPGPSignedEvent();
		FOnSigned.fpcDeepCopy(Result);
		return Result;
	}

	public void setOnSigned(TSBPGPSignedEvent value)
	{
		value.fpcDeepCopy(FOnSigned);
	}

	/**
	 * Returns a copy; the held value is consulted by both the reader and writer passphrase
	 * handlers.
	 */
	public TSBPGPKeyPassphraseEvent getOnKeyPassphrase()
	{
		TSBPGPKeyPassphraseEvent Result = new TSBPGPKeyPassphraseEvent();
		FOnKeyPassphrase.fpcDeepCopy(Result);
		return Result;
	}

	public void setOnKeyPassphrase(TSBPGPKeyPassphraseEvent value)
	{
		value.fpcDeepCopy(FOnKeyPassphrase);
	}

	/**
	 * Returns a copy; the held value is consulted by handleReaderPassphrase.
	 */
	public TSBPGPPassphraseEvent getOnPassphrase()
	{
		TSBPGPPassphraseEvent Result = new TSBPGPPassphraseEvent();
		FOnPassphrase.fpcDeepCopy(Result);
		return Result;
	}

	public void setOnPassphrase(TSBPGPPassphraseEvent value)
	{
		value.fpcDeepCopy(FOnPassphrase);
	}

	/**
	 * Returns a copy; the held value is invoked by handleReaderSignatures before the validities
	 * are turned into error bits.
	 */
	public TSBPGPSignaturesEvent getOnSignatures()
	{
		TSBPGPSignaturesEvent Result = new TSBPGPSignaturesEvent();
		FOnSignatures.fpcDeepCopy(Result);
		return Result;
	}

	public void setOnSignatures(TSBPGPSignaturesEvent value)
	{
		value.fpcDeepCopy(FOnSignatures);
	}

	/**
	 * Returns a copy; the held value is consulted by checkRecipientKeysForAvailability.
	 */
	public TSBPGPKeyNotFoundEvent getOnEncryptingKeyNotFound()
	{
		TSBPGPKeyNotFoundEvent Result = new TSBPGPKeyNotFoundEvent();
		FOnEncryptingKeyNotFound.fpcDeepCopy(Result);
		return Result;
	}

	public void setOnEncryptingKeyNotFound(TSBPGPKeyNotFoundEvent value)
	{
		value.fpcDeepCopy(FOnEncryptingKeyNotFound);
	}

	/**
	 * Returns a copy; the held value is consulted by checkSenderKeysForAvailability.
	 */
	public TSBPGPKeyNotFoundEvent getOnSigningKeyNotFound()
	{
		TSBPGPKeyNotFoundEvent Result = new TSBPGPKeyNotFoundEvent();
		FOnSigningKeyNotFound.fpcDeepCopy(Result);
		return Result;
	}

	public void setOnSigningKeyNotFound(TSBPGPKeyNotFoundEvent value)
	{
		value.fpcDeepCopy(FOnSigningKeyNotFound);
	}

	/**
	 * Creates the owned stream, keyrings and lists and sets the writer defaults before calling
	 * clear, which needs the stream and both rings. The armor header, encryption type, protection
	 * and symmetric algorithm set here are not touched by clear.
	 */
	public TElMessagePartHandlerPGPMime(TObject aParams)
	{
		super(aParams);
		TElPGPKeyring kr = null;
		FReaderOutputStream = new TElMemoryStream();
		kr = new TElPGPKeyring(null);
		FInternalKeyrings[0] = kr;
		kr = new TElPGPKeyring(null);
		FInternalKeyrings[1] = kr;
		FPassphrases = new TElStringList();
		FArmorHeaders = new TElStringList();
		FArmorHeaders.add("Version: ObnoRix 15.1.301.0");
		FEncryptionType = TSBPGPEncryptionType.etPublicKey;
		FProtection = TSBPGPProtectionType.ptNormal;
		FSymmetricKeyAlgorithm = 3;
		this.clear();
	}

	/**
	 * Leaves every owned object null, while clear and Destroy expect the objects made by the other
	 * constructor.
	 */
	public TElMessagePartHandlerPGPMime()
	{
	}

	/**
	 * clear runs first because it uses the stream and the internal rings. Each owned object is
	 * then freed and its field takes whatever freeAndNil left in the slot, and super.Destroy runs
	 * last. Keyrings assigned from outside are not freed.
	 */
	public void Destroy()
	{
		this.clear();
		Object [] streamRef = new Object [] { FReaderOutputStream };
		SBUtils.freeAndNil(streamRef);
		FReaderOutputStream = (TElMemoryStream) streamRef[0];
		Object [] keyringRef0 = new Object [] { FInternalKeyrings[0] };
		SBUtils.freeAndNil(keyringRef0);
		FInternalKeyrings[0] = (TElPGPKeyring) keyringRef0[0];
		Object [] keyringRef1 = new Object [] { FInternalKeyrings[1] };
		SBUtils.freeAndNil(keyringRef1);
		FInternalKeyrings[1] = (TElPGPKeyring) keyringRef1[0];
		Object [] passphrasesRef = new Object [] { FPassphrases };
		SBUtils.freeAndNil(passphrasesRef);
		FPassphrases = (TElStringList) passphrasesRef[0];
		Object [] armorHeadersRef = new Object [] { FArmorHeaders };
		SBUtils.freeAndNil(armorHeadersRef);
		FArmorHeaders = (TElStringList) armorHeadersRef[0];
		super.Destroy();
	}

	/**
	 * The cast to T lets a checked exception leave without a throws clause. The declared
	 * RuntimeException return type only lets callers write throw rethrow(...); the method never
	 * returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	/**
	 * Typed wrapper whose invoke calls the bound factory method and casts what it returns.
	 */
	private final static class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, java.lang.Class [] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}

		public CreateProcVar()
		{
		}

		/**
		 * Passes aParams as the only argument and casts the returned object to this handler type.
		 */
		public final TElMessagePartHandlerPGPMime invoke(TObject aParams)
		{
			TElMessagePartHandlerPGPMime Result = null;
			Result = (TElMessagePartHandlerPGPMime)invokeObjectFunc(new Object [] { aParams});
			return Result;
		}

	}

}
