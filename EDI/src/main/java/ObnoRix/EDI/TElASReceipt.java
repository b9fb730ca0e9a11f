/*
 * Reads and writes a disposition-notification receipt as a MIME multipart/report, optionally
 * wrapped in a signed multipart with a detached signature part. save fills defaults in
 * validateSettings, then writes headers with encodeHeader (built by assembleHeader) and bodies
 * with encodeText and encodeReport, separated by writeBoundary lines. load runs the reverse path:
 * decodeHeader and disassembleHeader read headers into the fields, and decodeText and
 * decodeDisposition read the two body parts. The decoded disposition lines are handed to
 * decodeDispositionField. Every problem goes through processError, which clears FResult, lets the
 * OnError handler decide whether a non-critical problem is ignored, and otherwise throws
 * EElASMessageError. The signature object from createSignature does the signing and verification,
 * and its callbacks are routed back into this object's own events.
 */
package ObnoRix.EDI;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.MIME.SBMIME;
import ObnoRix.MIME.TAnsiStringMIMEStream;
import ObnoRix.MIME.TEl7BitStream;
import ObnoRix.MIME.TEl8BitStream;
import ObnoRix.MIME.TElBase64Stream;
import ObnoRix.MIME.TElConverter;
import ObnoRix.MIME.TElMemoryMIMEStream;
import ObnoRix.MIME.TElMessage;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessageHeaderField;
import ObnoRix.MIME.TElMessagePart;
import ObnoRix.MIME.TElMimeEncodingStream;
import ObnoRix.MIME.TElMultiPartList;
import ObnoRix.MIME.TElQuotedPrintableStream;
import ObnoRix.MIME.TWideStringMIMEStream;

import java.util.Date;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Holds the receipt's state in protected fields that both save and load use. Subclasses supply the
 * signature object through createSignature, which the constructor calls before any field default
 * is set.
 */
public abstract class TElASReceipt extends TSBBaseObject {
	protected TSBASDispositionActionMode FActionMode;
	/**
	 * Multipart boundary. save sets it while assembling the hsReceipt header, and load sets it
	 * from the boundary parameter. writeBoundary reads it, so in save it must be set before the
	 * first body boundary is written.
	 */
	protected String FBoundary;
	protected Date FDate;
	protected boolean FDetailedErrors;
	/**
	 * Holds the overall status (processed or failed), the modifier, and the list of entries.
	 * encodeErrors writes all three, and the Disposition and Failure/Error/Warning/X-SB-Details
	 * fields fill them back in on load.
	 */
	protected TElASMessageErrorList FErrors;
	protected String FFinalRecipient;
	protected String FMDNGateway;
	protected String FMessageID;
	protected String FOriginalMessageID;
	protected String FOriginalRecipient;
	/**
	 * Raw digest bytes. It is written base64-encoded in Received-Content-MIC together with
	 * FReceivedContentDigestAlgorithm, and an empty array suppresses that field.
	 */
	protected byte[] FReceivedContentDigest;
	protected TSBASSignatureDigestAlgorithm FReceivedContentDigestAlgorithm;
	protected String FReportCharset;
	/**
	 * Mode ordinal 0 lets a charset parameter in the header overwrite FReportCharset, and lets
	 * clear reset it. Any other ordinal keeps the configured charset.
	 */
	protected TSBASCharsetMode FReportCharsetMode;
	protected TSBASHeaderTransferEncoding FReportEncoding;
	protected String FReportingUA;
	/**
	 * load sets this to true before parsing, and processError sets it to false on every reported
	 * problem, including ignored ones. load returns it.
	 */
	protected boolean FResult;
	protected TSBASDispositionSendingMode FSendingMode;
	protected TElASSignature FSignature;
	/**
	 * When true, encodeErrors sorts FErrors in place before writing the per-entry lines.
	 */
	protected boolean FSortErrors;
	protected String FSubject;
	protected String FText;
	protected String FTextCharset;
	protected TSBASCharsetMode FTextCharsetMode;
	protected String FTextContentType;
	protected TSBASHeaderTransferEncoding FTextEncoding;
	/**
	 * Chooses between one long Disposition field and a folded one. With folding, the status goes
	 * on a tab-indented continuation line, and the header is allowed to wrap.
	 */
	protected boolean FUseFolding;
	protected TSBASReceiptErrorEvent FOnError;
	protected TSBASHeaderEvent FOnHeaderAssembled;
	protected TSBASHeaderEvent FOnHeaderParsed;
	protected TSBASMessageSignEvent FOnSign;
	protected TSBASMessageSignEvent FOnSigning;
	protected TSBASProcessingStepStart FOnStepStart;
	protected TSBASMessageVerifyEvent FOnVerify;
	protected TSBASMessageVerifyEvent FOnVerifyIDs;
	protected TSBASMessageVerifyEvent FOnVerifying;

	/**
	 * Adds header fields for each scope bit set in s. hsMessage adds Date, Message-ID and an
	 * optional Subject. hsReceipt adds the multipart/report Content-Type with a new boundary.
	 * hsText and hsDisposition add the part Content-Type and Content-Transfer-Encoding. Signature
	 * fields come from FSignature when it is enabled, and then the OnHeaderAssembled hook runs.
	 */
	protected void assembleHeader(TElMessageHeader Header, short s) {
		String S = "";
		TElMessageHeaderField Field = null;
		// The scope set is a 16-bit flag mask, and it is widened to an unsigned int so the bit
		// tests below do not see sign extension.
		int Scopes = s & 0xffff;
		Scopes = Scopes & 0xffff;
		S = SBStrUtils.EmptyString;
		try {
			if ((SBASCommon.hsMessage & 0xffff & (Scopes & 0xffff) & 0xffff) != 0) {
				Header.addField("Date", TElHTTPUtils.dateTimeToHTTPTime(FDate), false);
				Header.addField("Message-ID", FMessageID, false);
				if (!SBStrUtils.stringIsEmpty(FSubject)) {
					Header.addField("Subject", FSubject, false);
				}
			}
			if ((SBASCommon.hsReceipt & 0xffff & (Scopes & 0xffff) & 0xffff) != 0) {
				// The third argument differs from the other addField calls. Here it is true, which
				// appears to be the flag that applies to this top-level Content-Type.
				Field = Header.addField("Content-Type", "multipart/report", true);
				Field.addParam("report-type", "disposition-notification");
				// A new boundary is generated on every call with hsReceipt. That replaces any
				// boundary kept from a previous load, and the body written afterwards must use
				// this value.
				FBoundary = TElMultiPartList.generateBoundary();
				Field.addParam("boundary", FBoundary);
			}
			if ((SBASCommon.hsText & 0xffff & (Scopes & 0xffff) & 0xffff) != 0) {
				Field = Header.addField("Content-Type", FTextContentType, false);
				Field.addParam("charset", FTextCharset);
				// Encoding ordinals 1 to 4 map to the four transfer-encoding names.
				// validateSettings replaces ordinal 0 before save, so on the save path one of
				// these cases always applies.
				switch (FTextEncoding.fpcOrdinal()) {
					case 1: S = "7bit"; break;
					case 2: S = "8bit"; break;
					case 3: S = "base64"; break;
					case 4: S = "quoted-printable"; break;
				}
				Header.addField("Content-Transfer-Encoding", S, false);
			}
			if ((SBASCommon.hsDisposition & 0xffff & (Scopes & 0xffff) & 0xffff) != 0) {
				Field = Header.addField("Content-Type", "message/disposition-notification", false);
				if (!SBStrUtils.stringIsEmpty(FReportCharset)) {
					Field.addParam("charset", FReportCharset);
				}
				switch (FReportEncoding.fpcOrdinal()) {
					case 1: S = "7bit"; break;
					case 2: S = "8bit"; break;
					case 3: S = "base64"; break;
					case 4: S = "quoted-printable"; break;
				}
				Header.addField("Content-Transfer-Encoding", S, false);
			}
			// Runs after the receipt's own fields, so any signature-related fields follow them in
			// the same header.
			if (FSignature.getEnabled()) {
				FSignature.assembleHeader(Header, (short) Scopes);
			}
			// Invoked inside the try, so a handler exception still reaches the finally block that
			// releases S.
			this.doHeaderAssembled(Header, (short) Scopes);
		}
		finally {
			Field = null;
			// Boxing passes S by reference to releaseString, and the possibly changed value is
			// then read back.
			String[] box = {S};
			SBUtils.releaseString(box);
			S = box[0];
		}
	}
	
	protected abstract TElASSignature createSignature();
	
	
	/**
	 * Decodes the disposition part's body. It undoes the transfer encoding over exactly getBodyLen
	 * bytes starting at the part's body start, converts the bytes from FReportCharset to UTF-16,
	 * and then unfolds the text into logical lines. Each non-empty logical line goes to
	 * decodeDispositionLine, which fills the receipt fields and FErrors.
	 */
	protected final void decodeDisposition(TElStream Stream, TElMessagePart Part) {
		String S = "";
		TElMimeEncodingStream Decoder = null;
		TAnsiStringMIMEStream Temp = null;
		TElConverter Converter = null;
		TElStringList List = null;
		int I = 0;
		char C = '\0';
		S = SBStrUtils.EmptyString;
		// FReportEncoding was set by disassembleHeader with hsDisposition just before this call in
		// load. It defaults to 8bit when the part has no Content-Transfer-Encoding.
		switch (FReportEncoding.fpcOrdinal()) {
			case 1: Decoder = new TEl7BitStream(Stream, Part.getBodyLen(), 0); break;
			case 2: Decoder = new TEl8BitStream(Stream, Part.getBodyLen(), 0); break;
			case 3: Decoder = new TElBase64Stream(Stream, Part.getBodyLen(), 0); break;
			case 4: Decoder = new TElQuotedPrintableStream(Stream, Part.getBodyLen(), 0); break;
		}
		try {
			// Text is treated as US-ASCII when no charset was found, and the field keeps that
			// value afterwards.
			if (SBStrUtils.stringIsEmpty(FReportCharset)) {
				FReportCharset = "us-ascii";
			}
			// Decoding starts at the body start recorded by the MIME parser. That way it does not
			// depend on where earlier reads left the shared stream.
			Stream.setPosition(Part.getStreamPosBegin());
			Temp = new TAnsiStringMIMEStream();
			try {
				// Copies exactly the body length, so the decoder never reads into the closing
				// boundary or the next part.
				SBASUtils.copyStream(Decoder, Temp, 0L, Part.getBodyLen(), false, new TSBProgressEvent());
				Decoder.flush();
				// Converts from the report charset into UTF-16, the form Java strings use.
				Converter = new TElConverter(FReportCharset, "utf-16");
				try {
					AnsistringClass ansiData = Temp.getAnsiData();
					String[] textBox = {""};
					Converter.convertToUnicode(ansiData, textBox, (short) 0);
					S = textBox[0];
				}
				finally {
					Object[] box = {Converter};
					SBUtils.freeAndNil(box);
					Converter = (TElConverter) box[0];
				}
			}
			finally {
				Object[] box = {Temp};
				SBUtils.freeAndNil(box);
				Temp = (TAnsiStringMIMEStream) box[0];
			}
		}
		finally {
			Object[] box = {Decoder};
			SBUtils.freeAndNil(box);
			Decoder = (TElMimeEncodingStream) box[0];
		}
		// An empty decoded body leaves all disposition fields at the values clear gave them.
		if (!SBStrUtils.stringIsEmpty(S)) {
			List = new TElStringList();
			try {
				List.setText(S);
				I = 0;
				S = "";
				// S collects the current logical line. Blank lines are skipped without ending it,
				// and the increment at the end covers the blank-line path.
				while (List.getCount() > I) {
					if (!SBStrUtils.stringIsEmpty(List.getString(I))) {
						C = List.getString(I).charAt(0);
						// lines starting with whitespace continue the previous field
						if (((C & 0xffff) == 9) || (((C & 0xffff) == 32))) {
							String[] box = {S};
							// The continuation is trimmed at its start and joined with one space.
							// For example, "Disposition: automatic-action/MDN-sent-automatically;"
							// followed by "\tprocessed" becomes "...automatically; processed",
							// which is exactly the folded form encodeErrors writes.
							system.fpc_unicodestr_concat_multi(box, new String[]{S, " ", SBStrUtils.stringTrimStart(List.getString(I))});
							S = box[0];
						}
						else {
							// A line without leading whitespace starts a new field, so the
							// previous logical line is complete and is decoded first.
							if (!SBStrUtils.stringIsEmpty(S)) {
								decodeDispositionLine(S);
							}
							S = List.getString(I);
						}
						I++;
						continue;
					}
					I++;
				}
				// The final logical line has no following line to trigger it, so it is decoded
				// here after the loop.
				if (!SBStrUtils.stringIsEmpty(S)) {
					decodeDispositionLine(S);
				}
			}
			finally {
				Object[] listBox = {List};
				SBUtils.freeAndNil(listBox);
				List = (TElStringList) listBox[0];
				String[] textBox = {S};
				SBUtils.releaseString(textBox);
				S = textBox[0];
			}
		}
	}
	
	/**
	 * Applies one disposition field by case-insensitive name. Unknown names are ignored. Recipient
	 * fields drop the address-type prefix up to the semicolon. Received-Content-MIC is split into
	 * a base64 digest and an algorithm name. Disposition is parsed in stages: action/sending mode,
	 * status, and an optional modifier with text. Failure/Error/Warning add entries to FErrors,
	 * and X-SB-Details sets the code and description of the last entry.
	 */
	protected void decodeDispositionField(String Name, String Value) {
		String S = "";
		int I = 0;
		S = SBStrUtils.EmptyString;
		try {
			if (SBStrUtils.stringEquals(Name, "Final-Recipient", true)) {
				// For "rfc822; abc", the semicolon is found and everything up to and including it
				// is removed. After trimming the leading space, the recipient is "abc". A value
				// without a semicolon is kept whole.
				I = SBStrUtils.stringIndexOf(Value, (char) 59);
				if (I >= 1) {
					Value = SBStrUtils.stringRemove(Value, 1, I);
				}
				FFinalRecipient = SBStrUtils.stringTrimStart(Value);
			}
			else
				if (SBStrUtils.stringEquals(Name, "Original-Recipient", true)) {
					I = SBStrUtils.stringIndexOf(Value, (char) 59);
					if (I >= 1) {
						Value = SBStrUtils.stringRemove(Value, 1, I);
					}
					FOriginalRecipient = SBStrUtils.stringTrimStart(Value);
				}
				else
					if (SBStrUtils.stringEquals(Name, "Original-Message-ID", true)) {
						// These three fields are stored trimmed, with no further parsing.
						FOriginalMessageID = SBStrUtils.stringTrim(Value);
					}
					else
						if (SBStrUtils.stringEquals(Name, "Reporting-UA", true)) {
							FReportingUA = SBStrUtils.stringTrim(Value);
						}
						else
							if (SBStrUtils.stringEquals(Name, "MDN-Gateway", true)) {
								FMDNGateway = SBStrUtils.stringTrim(Value);
							}
							else
								if (SBStrUtils.stringEquals(Name, "Received-Content-MIC", true)) {
									// The value has the form "<base64 digest>, <algorithm>". The
									// algorithm name after the comma is matched
									// case-insensitively, and most SHA-1/SHA-2 names are accepted
									// with or without the hyphen.
									I = SBStrUtils.stringIndexOf(Value, (char) 44);
									if (I >= 1) {
										S = SBStrUtils.stringTrim(SBStrUtils.stringSubstring(Value, I + 1));
										if ((SBStrUtils.stringEquals(S, "sha1", true)) || (SBStrUtils.stringEquals(S, "sha-1", true))) {
											FReceivedContentDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA1;
										}
										else
											if (SBStrUtils.stringEquals(S, "md5", true)) {
												FReceivedContentDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaMD5;
											}
											else
												if ((SBStrUtils.stringEquals(S, "sha-224", true)) || (SBStrUtils.stringEquals(S, "sha224", true))) {
													FReceivedContentDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA224;
												}
												else
													if ((SBStrUtils.stringEquals(S, "sha-256", true)) || (SBStrUtils.stringEquals(S, "sha256", true))) {
														FReceivedContentDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA256;
													}
													else
														if ((SBStrUtils.stringEquals(S, "sha-384", true)) || (SBStrUtils.stringEquals(S, "sha384", true))) {
															FReceivedContentDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA384;
														}
														else
															if ((SBStrUtils.stringEquals(S, "sha-512", true)) || (SBStrUtils.stringEquals(S, "sha512", true))) {
																FReceivedContentDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA512;
															}
															else
																if (SBStrUtils.stringEquals(S, "sha3-224", true)) {
																	FReceivedContentDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA3_224;
																}
																else
																	if (SBStrUtils.stringEquals(S, "sha3-256", true)) {
																		FReceivedContentDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA3_256;
																	}
																	else
																		if (SBStrUtils.stringEquals(S, "sha3-384", true)) {
																			FReceivedContentDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA3_384;
																		}
																		else
																			if (SBStrUtils.stringEquals(S, "sha3-512", true)) {
																				FReceivedContentDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA3_512;
																			}
																			else
																				if (SBStrUtils.stringEquals(S, "blake2s-128", true)) {
																					FReceivedContentDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2S_128;
																				}
																				else
																					if (SBStrUtils.stringEquals(S, "blake2s-160", true)) {
																						FReceivedContentDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2S_160;
																					}
																					else
																						if (SBStrUtils.stringEquals(S, "blake2s-224", true)) {
																							FReceivedContentDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2S_224;
																						}
																						else
																							if (SBStrUtils.stringEquals(S, "blake2s-256", true)) {
																								FReceivedContentDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2S_256;
																							}
																							else
																								if (SBStrUtils.stringEquals(S, "blake2b-160", true)) {
																									FReceivedContentDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2B_160;
																								}
																								else
																									if (SBStrUtils.stringEquals(S, "blake2b-256", true)) {
																										FReceivedContentDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2B_256;
																									}
																									else
																										if (SBStrUtils.stringEquals(S, "blake2b-384", true)) {
																											FReceivedContentDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2B_384;
																										}
																										else
																											if (SBStrUtils.stringEquals(S, "blake2b-512", true)) {
																												FReceivedContentDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2B_512;
																											}
																											else {
																												// An unknown algorithm is reported as non-critical.
																												// The algorithm stays at its previous value, and the
																												// digest is still decoded.
																												processError(SBASConstants.SB_AS_ERROR_INVALID_SIGNATURE_MICALG, SBStrUtils.format("'%s' is not a valid signature digest algorithm", new java.lang.Object[]{S}), false);
																											}
										// Removes everything from the comma to the end. For "AbC=,
										// sha256" this leaves "AbC=" to be base64-decoded below.
										Value = SBStrUtils.stringRemove(Value, I, (Value == null ? 0 : Value.length()) - I + 1);
									}
									// Without a comma, the whole value is decoded as the digest
									// and the algorithm keeps the default set by clear.
									FReceivedContentDigest = SBUtils.bytesOfString(SBEncoding.base64DecodeString(Value));
								}
								else
									if (SBStrUtils.stringEquals(Name, "Disposition", true)) {
										// Expected form: "action-mode/sending-mode;
										// status[/modifier[: text]]". The first stage splits at
										// the slash and matches the action mode.
										I = SBStrUtils.stringIndexOf(Value, (char) 47);
										// processError with Critical set always throws, so the
										// parsing below only runs when the slash was found.
										if (I < 1) {
											processError(SBASConstants.SB_AS_ERROR_INVALID_RECEIPT_DISPOSITION_FORMAT, "Invalid report disposition field format", true);
										}
										S = SBStrUtils.stringTrimEnd(SBStrUtils.stringSubstring(Value, 1, I - 1));
										Value = SBStrUtils.stringRemove(Value, 1, I);
										Value = SBStrUtils.stringTrimStart(Value);
										if (SBStrUtils.sameText(S, "automatic-action")) {
											FActionMode = TSBASDispositionActionMode.damAutomatic;
										}
										else
											if (SBStrUtils.sameText(S, "manual-action")) {
												FActionMode = TSBASDispositionActionMode.damManual;
											}
											else {
												processError(SBASConstants.SB_AS_ERROR_INVALID_DISPOSITION_ACTION_MODE, SBStrUtils.format("'%s' is not a valid report action mode", new java.lang.Object[]{S}), false);
											}
										// The second stage takes the sending mode up to the
										// semicolon. A missing semicolon is again a critical
										// error.
										I = SBStrUtils.stringIndexOf(Value, (char) 59);
										if (I < 1) {
											processError(SBASConstants.SB_AS_ERROR_INVALID_RECEIPT_DISPOSITION_FORMAT, "Invalid report disposition field format", true);
										}
										S = SBStrUtils.trimRight(SBStrUtils.stringSubstring(Value, 1, I - 1));
										Value = SBStrUtils.stringRemove(Value, 1, I);
										Value = SBStrUtils.trimLeft(Value);
										if (SBStrUtils.sameText(S, "MDN-sent-manually")) {
											FSendingMode = TSBASDispositionSendingMode.dsmSentManually;
										}
										else
											if (SBStrUtils.sameText(S, "MDN-sent-automatically")) {
												FSendingMode = TSBASDispositionSendingMode.dsmSentAutomatically;
											}
											else {
												processError(SBASConstants.SB_AS_ERROR_INVALID_DISPOSITION_SENDING_MODE, SBStrUtils.format("'%s' is not a valid report sending mode", new java.lang.Object[]{S}), false);
											}
										// The status runs up to an optional slash. Without one,
										// the rest of the value is the status and there is no
										// modifier.
										I = SBStrUtils.stringIndexOf(Value, (char) 47);
										if (I >= 1) {
											S = SBStrUtils.trimRight(SBStrUtils.stringSubstring(Value, 1, I - 1));
											Value = SBStrUtils.stringRemove(Value, 1, I);
											Value = SBStrUtils.trimLeft(Value);
										}
										else {
											S = SBStrUtils.stringTrim(Value);
											Value = SBStrUtils.EmptyString;
										}
										// The status is stored on FErrors rather than in a field
										// of its own, so encodeErrors reads it back from the same
										// list.
										if (SBStrUtils.sameText(S, "processed")) {
											FErrors.setStatus(TSBASDispositionStatus.dsProcessed);
										}
										else
											if (SBStrUtils.sameText(S, "failed")) {
												FErrors.setStatus(TSBASDispositionStatus.dsFailed);
											}
											else {
												processError(SBASConstants.SB_AS_ERROR_INVALID_DISPOSITION_STATUS, SBStrUtils.format("'%s' is not a valid report status", new java.lang.Object[]{S}), false);
											}
										// The modifier part is optional. Text after a colon
										// becomes a new entry, and "processed/error" with no colon
										// only sets the modifier.
										if (!SBStrUtils.stringIsEmpty(Value)) {
											I = SBStrUtils.stringIndexOf(Value, (char) 58);
											if (I >= 1) {
												S = SBStrUtils.trimRight(SBStrUtils.stringSubstring(Value, 1, I - 1));
												Value = SBStrUtils.stringRemove(Value, 1, I);
												Value = SBStrUtils.trimLeft(Value);
											}
											else {
												S = SBStrUtils.trimLeft(Value);
												Value = "";
											}
											if (SBStrUtils.sameText(S, "failure")) {
												FErrors.setModifier(TSBASDispositionModifier.dmFailure);
												if (!SBStrUtils.stringIsEmpty(Value)) {
													// The entry uses code 0 and the list's current
													// modifier. A later X-SB-Details line can set its
													// code and description.
													FErrors.add(0, Value, "", FErrors.getModifier(), false);
												}
											}
											else
												if (SBStrUtils.sameText(S, "error")) {
													FErrors.setModifier(TSBASDispositionModifier.dmError);
													if (!SBStrUtils.stringIsEmpty(Value)) {
														FErrors.add(0, Value, "", FErrors.getModifier(), false);
													}
												}
												else
													if (SBStrUtils.sameText(S, "warning")) {
														FErrors.setModifier(TSBASDispositionModifier.dmWarning);
														if (!SBStrUtils.stringIsEmpty(Value)) {
															FErrors.add(0, Value, "", FErrors.getModifier(), false);
														}
													}
													else {
														processError(SBASConstants.SB_AS_ERROR_INVALID_DISPOSITION_MODIFIER, SBStrUtils.format("'%s' is not a valid report modifier", new java.lang.Object[]{S}), false);
													}
										}
									}
									else
										if (SBStrUtils.sameText(Name, "Failure")) {
											// Separate Failure, Error and Warning fields each add
											// one entry with the matching modifier and code 0.
											// They are the per-entry lines encodeErrors writes.
											FErrors.add(0, Value, "", TSBASDispositionModifier.dmFailure, false);
										}
										else
											if (SBStrUtils.sameText(Name, "Error")) {
												FErrors.add(0, Value, "", TSBASDispositionModifier.dmError, false);
											}
											else
												if (SBStrUtils.sameText(Name, "Warning")) {
													FErrors.add(0, Value, "", TSBASDispositionModifier.dmWarning, false);
												}
												else
													if (SBStrUtils.sameText(Name, "X-SB-Details")) {
														// X-SB-Details only has an effect after at least one
														// entry exists, because it changes the last entry.
														if (FErrors.getCount() > 0) {
															I = SBStrUtils.stringIndexOf(Value, (char) 59);
															if (I >= 1) {
																S = SBStrUtils.trimRight(SBStrUtils.stringSubstring(Value, 1, I - 1));
																Value = SBStrUtils.stringRemove(Value, 1, I);
																Value = SBStrUtils.trimLeft(Value);
																// For "5; bad data", the code becomes 5 and the
																// description "bad data". A non-numeric code becomes
																// 0, and a value without a semicolon becomes the
																// description only.
																FErrors.last().setCode(SBStrUtils.strToIntDef(S, 0));
															}
															FErrors.last().setDescription(Value);
														}
													}
		}
		finally {
			String[] box = {S};
			SBUtils.releaseString(box);
			S = box[0];
		}
	}
	
	/**
	 * Splits a logical line at its first colon into a trimmed name and value, so a value may
	 * itself contain colons. Lines without a colon, or starting with one, are ignored.
	 */
	protected final void decodeDispositionLine(String Line) {
		String Name = "";
		String Value = "";
		int I = 0;
		I = SBStrUtils.stringIndexOf(Line, (char) 58);
		if (I >= 1) {
			// Positions are 1-based here: name is the text before the colon and value the text
			// after it.
			Name = SBStrUtils.stringTrim(SBStrUtils.stringSubstring(Line, 1, I - 1));
			Value = SBStrUtils.stringTrim(SBStrUtils.stringSubstring(Line, I + 1));
			decodeDispositionField(Name, Value);
			String[] nameBox = {Name};
			SBUtils.releaseString(nameBox);
			Name = nameBox[0];
			String[] valueBox = {Value};
			SBUtils.releaseString(valueBox);
			Value = valueBox[0];
		}
	}
	
	/**
	 * Reads the raw header block from the current stream position and parses it into a new header
	 * object, which the caller owns. A charset problem is reported as non-critical and any other
	 * parse failure as critical. If anything throws, the half-built header is freed before the
	 * exception propagates.
	 */
	protected TElMessageHeader decodeHeader(TElStream Stream) {
		TElMessageHeader result = null;
		AnsistringClass Buffer = null;
		String Charset = "";
		int Res = 0;
		Charset = SBStrUtils.EmptyString;
		try {
			Buffer = SBMIME.getHeaderFromStream(Stream);
			result = new TElMessageHeader();
			try {
				result.setAllowLongLines(true);
				result.setParseAddresses(false);
				// With charset mode ordinal 0 the parser gets an empty charset, so the header's
				// own declaration applies. Otherwise the configured text charset is passed in.
				if (FTextCharsetMode.fpcOrdinal() != 0) {
					Charset = FTextCharset;
				}
				else {
					String[] lengthBox = {Charset};
					SBUtils.setLength(lengthBox, 0);
					Charset = lengthBox[0];
				}
				String[] textBox = {Charset};
				// The final argument is true only for charset mode ordinal 1. The charset is
				// passed in a box, so the parser can return a different value.
				Res = result.parse(Buffer, textBox, FTextCharsetMode.fpcOrdinal() == 1);
				Charset = textBox[0];
				// Result 0 is success, 1 a charset problem (non-critical), and anything else a
				// malformed header (critical, always throws).
				switch (Res) {
					case 0: /* do nothing */ break;
					case 1: this.processError(SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_HEADER_CHARSET, "Invalid charset in message header", false); break;
					default: this.processError(SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_HEADER, "Invalid message header", true);
				}
			}
			catch (Throwable e) {
				// The caller never receives a header on failure, so it is freed here before
				// rethrowing.
				Object[] box = {result};
				SBUtils.freeAndNil(box);
				result = (TElMessageHeader) box[0];
				throw e;
			}
		}
		finally {
			String[] textBox = {Charset};
			SBUtils.releaseString(textBox);
			Charset = textBox[0];
			AnsistringClass[] ansiBox = {Buffer};
			SBUtils.releaseString(ansiBox);
			Buffer = ansiBox[0];
		}
		return result;
	}
	
	/**
	 * Decodes the text part the same way as decodeDisposition: undo the transfer encoding over the
	 * body length, then convert from FTextCharset into UTF-16. The result is stored whole in
	 * FText, without line processing.
	 */
	protected final void decodeText(TElStream Stream, TElMessagePart Part) {
		TElMimeEncodingStream Decoder = null;
		TAnsiStringMIMEStream Temp = null;
		TElConverter Converter = null;
		switch (FTextEncoding.fpcOrdinal()) {
			case 1: Decoder = new TEl7BitStream(Stream, Part.getBodyLen(), 0); break;
			case 2: Decoder = new TEl8BitStream(Stream, Part.getBodyLen(), 0); break;
			case 3: Decoder = new TElBase64Stream(Stream, Part.getBodyLen(), 0); break;
			case 4: Decoder = new TElQuotedPrintableStream(Stream, Part.getBodyLen(), 0); break;
		}
		try {
			Stream.setPosition(Part.getStreamPosBegin());
			Temp = new TAnsiStringMIMEStream();
			try {
				// An empty text charset falls back to US-ASCII before the converter is created,
				// and the field keeps that value.
				if (SBStrUtils.stringIsEmpty(FTextCharset)) {
					FTextCharset = "us-ascii";
				}
				SBASUtils.copyStream(Decoder, Temp, 0L, Part.getBodyLen(), false, new TSBProgressEvent());
				Decoder.flush();
				Converter = new TElConverter(FTextCharset, "utf-16");
				try {
					AnsistringClass ansiData = Temp.getAnsiData();
					String[] textBox = {""};
					Converter.convertToUnicode(ansiData, textBox, (short) 0);
					FText = textBox[0];
				}
				finally {
					Object[] box = {Converter};
					SBUtils.freeAndNil(box);
					Converter = (TElConverter) box[0];
				}
			}
			finally {
				Object[] box = {Temp};
				SBUtils.freeAndNil(box);
				Temp = (TAnsiStringMIMEStream) box[0];
			}
		}
		finally {
			Object[] box = {Decoder};
			SBUtils.freeAndNil(box);
			Decoder = (TElMimeEncodingStream) box[0];
		}
	}
	
	/**
	 * These detect methods supply the defaults validateSettings uses when a setting is empty or on
	 * auto. They are US-ASCII, 8bit and text/plain, and subclasses may override them.
	 */
	protected String detectReportCharset() {
		String result = "";
		result = "us-ascii";
		return result;
	}
	
	protected TSBASHeaderTransferEncoding detectReportEncoding() {
		TSBASHeaderTransferEncoding result = null;
		result = TSBASHeaderTransferEncoding.hte8Bit;
		return result;
	}
	
	protected String detectTextCharset() {
		String result = "";
		result = "us-ascii";
		return result;
	}
	
	protected String detectTextContentType() {
		String result = "";
		result = "text/plain";
		return result;
	}
	
	protected TSBASHeaderTransferEncoding detectTextEncoding() {
		TSBASHeaderTransferEncoding result = null;
		result = TSBASHeaderTransferEncoding.hte8Bit;
		return result;
	}
	
	/**
	 * Reads fields for the scopes in Scopes[0] from Header into the receipt fields. Scopes is
	 * passed by reference because the signature object, and hsMessage handling, can add bits that
	 * later branches then act on. Missing or invalid fields are reported through processError, and
	 * the critical ones always throw.
	 */
	protected void disassembleHeader(TElMessageHeader Header, short[] Scopes) {
		String S1 = "";
		TElMessageHeaderField Field = null;
		int I = 0;
		S1 = SBStrUtils.EmptyString;
		try {
			if ((SBASCommon.hsMessage & 0xffff & (Scopes[0] & 0xffff) & 0xffff) != 0) {
				// Date is reset first, so a header without Date leaves the epoch value rather than
				// an older date.
				FDate = new Date(0);
				Field = Header.getField("Date", 0);
				if (Field != null) {
					try {
						// HTTP date format is tried first. If it throws, the RFC 822 parser is
						// tried, and the date is reported invalid only when that fails too.
						FDate = TElHTTPUtils.httpTimeToDateTime(Field.getValue());
					}
					catch (Exception e) {
						// defaultExceptionHandler decides whether the exception is rethrown as is
						// instead of falling back.
						if (SBUtils.defaultExceptionHandler(e)) {
							throw e;
						}
						Date[] box = new Date[1];
						box[0] = FDate;
						boolean tempVar = SBUtils.parseRFC822TimeString(Field.getValue(), box);
						FDate = box[0];
						if (!tempVar) {
							processError(SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_DATE, "Invalid message date", false);
						}
					}
				}
				// Message-ID is required but only as a non-critical error. When it is missing and
				// the error is ignored, the ID stays empty.
				FMessageID = "";
				Field = Header.getField("Message-ID", 0);
				if (Field == null) {
					processError(SBASConstants.SB_AS_ERROR_NO_MESSAGE_ID, "No message ID specified", false);
				}
				else {
					FMessageID = Field.getValue();
				}
				FSubject = "";
				Field = Header.getField("Subject", 0);
				if (Field != null) {
					FSubject = Field.getValue();
				}
				// The signature object inspects the top-level header first and may enable itself
				// and change the scope bits.
				FSignature.disassembleHeader(Header, Scopes);
				Scopes[0] = (short) (Scopes[0] & 0xffff);
				if (!FSignature.getEnabled()) {
					// An unsigned receipt carries multipart/report directly in its top header, so
					// hsReceipt is added to check it in the same call. A signed receipt checks it
					// later on the inner part.
					SBASUtils.include(Scopes, (short) (SBASCommon.hsReceipt & 0xffff));
				}
			}
			if ((SBASCommon.hsReceipt & 0xffff & (Scopes[0] & 0xffff) & 0xffff) != 0) {
				Field = Header.getField("Content-Type", 0);
				if (Field == null) {
					// Critical, so Field is always non-null below.
					processError(SBASConstants.SB_AS_ERROR_NO_CONTENT_TYPE, "No content type specified", true);
				}
				// The Content-Type must be multipart/report. A missing or wrong report-type
				// parameter is only a non-critical error.
				S1 = Field.getValue();
				if (!SBStrUtils.sameText(S1, "multipart/report")) {
					processError(SBASConstants.SB_AS_ERROR_INVALID_CONTENT_TYPE, SBStrUtils.format("'%s' is not a valid content type", new java.lang.Object[]{S1}), true);
				}
				else {
					I = Field.getParamIndexByName("report-type");
					if (I >= 0) {
						S1 = Field.getParamValue(I);
						if (!SBStrUtils.sameText(S1, "disposition-notification")) {
							processError(SBASConstants.SB_AS_ERROR_INVALID_REPORT_TYPE, SBStrUtils.format("'%s' is not a valid report type", new java.lang.Object[]{S1}), false);
						}
					}
					else {
						processError(SBASConstants.SB_AS_ERROR_NO_REPORT_TYPE, "Report type is not specified", false);
					}
				}
				// A boundary parameter is required. Without it the critical error throws before
				// getParamValue is reached.
				I = Field.getParamIndexByName("boundary");
				if (I < 0) {
					processError(SBASConstants.SB_AS_ERROR_NO_REPORT_BOUNDARY, "No boundary line specified for multipart report", true);
				}
				FBoundary = Field.getParamValue(I);
				// In mode ordinal 0, a charset parameter on the outer multipart sets both the text
				// and the report charset. The part headers may override them later.
				I = Field.getParamIndexByName("charset");
				if (I >= 0) {
					if (FTextCharsetMode.fpcOrdinal() == 0) {
						FTextCharset = Field.getParamValue(I);
					}
					if (FReportCharsetMode.fpcOrdinal() == 0) {
						FReportCharset = Field.getParamValue(I);
					}
				}
			}
			// Text part: the Content-Type value is stored as-is, and its charset parameter applies
			// only in charset mode ordinal 0.
			if ((SBASCommon.hsText & 0xffff & (Scopes[0] & 0xffff) & 0xffff) != 0) {
				Field = Header.getField("Content-Type", 0);
				if (Field != null) {
					FTextContentType = Field.getValue();
					if (FTextCharsetMode.fpcOrdinal() == 0) {
						if (SBStrUtils.stringIsEmpty(FTextCharset)) {
							FTextCharset = "us-ascii";
						}
						I = Field.getParamIndexByName("charset");
						if (I >= 0) {
							FTextCharset = Field.getParamValue(I);
						}
					}
				}
				else {
					processError(SBASConstants.SB_AS_ERROR_NO_CONTENT_TYPE, "No content type specified", false);
				}
				// 8bit is assumed when Content-Transfer-Encoding is absent. An unknown name is
				// reported as non-critical and leaves 8bit in place.
				FTextEncoding = TSBASHeaderTransferEncoding.hte8Bit;
				Field = Header.getField("Content-Transfer-Encoding", 0);
				if (Field != null) {
					S1 = Field.getValue();
					if (SBStrUtils.sameText(S1, "7bit")) {
						FTextEncoding = TSBASHeaderTransferEncoding.hte7Bit;
					}
					else
						if (SBStrUtils.sameText(S1, "8bit")) {
							FTextEncoding = TSBASHeaderTransferEncoding.hte8Bit;
						}
						else
							if (SBStrUtils.sameText(S1, "base64")) {
								FTextEncoding = TSBASHeaderTransferEncoding.hteBase64;
							}
							else
								if (SBStrUtils.sameText(S1, "quoted-printable")) {
									FTextEncoding = TSBASHeaderTransferEncoding.hteQuotedPrintable;
								}
								else {
									processError(SBASConstants.SB_AS_ERROR_INVALID_CONTENT_TRANSFER_ENCODING, SBStrUtils.format("'%s' is invalid or not supported transfer encoding", new java.lang.Object[]{S1}), false);
								}
				}
			}
			// Disposition part: Content-Type must be message/disposition-notification, and a
			// missing one is critical. Charset and transfer encoding are read by the same rules as
			// the text part, but into the report fields.
			if ((SBASCommon.hsDisposition & 0xffff & (Scopes[0] & 0xffff) & 0xffff) != 0) {
				Field = Header.getField("Content-Type", 0);
				if (Field == null) {
					processError(SBASConstants.SB_AS_ERROR_NO_CONTENT_TYPE, "No content type specified", true);
				}
				S1 = Field.getValue();
				if (!SBStrUtils.sameText(S1, "message/disposition-notification")) {
					processError(SBASConstants.SB_AS_ERROR_INVALID_CONTENT_TYPE, SBStrUtils.format("'%s' is not a valid content type", new java.lang.Object[]{S1}), true);
				}
				// Charset falls back to US-ASCII unless the header supplies one, and only in mode
				// ordinal 0.
				if (FReportCharsetMode.fpcOrdinal() == 0) {
					if (SBStrUtils.stringIsEmpty(FReportCharset)) {
						FReportCharset = "us-ascii";
					}
					I = Field.getParamIndexByName("charset");
					if (I >= 0) {
						FReportCharset = Field.getParamValue(I);
					}
				}
				FReportEncoding = TSBASHeaderTransferEncoding.hte8Bit;
				Field = Header.getField("Content-Transfer-Encoding", 0);
				if (Field != null) {
					S1 = Field.getValue();
					if (SBStrUtils.sameText(S1, "7bit")) {
						FReportEncoding = TSBASHeaderTransferEncoding.hte7Bit;
					}
					else
						if (SBStrUtils.sameText(S1, "8bit")) {
							FReportEncoding = TSBASHeaderTransferEncoding.hte8Bit;
						}
						else
							if (SBStrUtils.sameText(S1, "base64")) {
								FReportEncoding = TSBASHeaderTransferEncoding.hteBase64;
							}
							else
								if (SBStrUtils.sameText(S1, "quoted-printable")) {
									FReportEncoding = TSBASHeaderTransferEncoding.hteQuotedPrintable;
								}
								else {
									processError(SBASConstants.SB_AS_ERROR_INVALID_CONTENT_TRANSFER_ENCODING, SBStrUtils.format("'%s' is invalid or not supported transfer encoding", new java.lang.Object[]{S1}), false);
								}
				}
			}
			// Both signature-related scopes are left wholly to the signature object.
			if ((SBASCommon.hsSigned & 0xffff & (Scopes[0] & 0xffff) & 0xffff) != 0) {
				FSignature.disassembleHeader(Header, Scopes);
				Scopes[0] = (short) (Scopes[0] & 0xffff);
			}
			if ((SBASCommon.hsSignatureData & 0xffff & (Scopes[0] & 0xffff) & 0xffff) != 0) {
				FSignature.disassembleHeader(Header, Scopes);
				Scopes[0] = (short) (Scopes[0] & 0xffff);
			}
		}
		finally {
			Field = null;
			String[] box = {S1};
			SBUtils.releaseString(box);
			S1 = box[0];
		}
	}
	
	/**
	 * Raises OnError only when a handler is assigned. Ignore arrives preset, so with no handler
	 * processError's default decision stands.
	 */
	protected void doError(int Code, String Message, boolean Critical, TSBBoolean Ignore) {
		if (FOnError.method.code != null) {
			FOnError.invoke(this, Code, Message, Critical, Ignore);
		}
	}
	
	/**
	 * The remaining do* methods each raise their event only when a handler is assigned, passing
	 * this receipt as the sender.
	 */
	protected void doHeaderAssembled(TElMessageHeader Header, short s) {
		int Scopes = s & 0xffff;
		Scopes = Scopes & 0xffff;
		if (FOnHeaderAssembled.method.code != null) {
			FOnHeaderAssembled.invoke(this, Header, (short) Scopes);
		}
	}
	
	protected void doHeaderParsed(TElMessageHeader Header, short s) {
		int Scopes = s & 0xffff;
		Scopes = Scopes & 0xffff;
		if (FOnHeaderParsed.method.code != null) {
			FOnHeaderParsed.invoke(this, Header, (short) Scopes);
		}
	}
	
	protected void doSign(TElASMessageSigner Signer) {
		if (FOnSign.method.code != null) {
			FOnSign.invoke(this, Signer);
		}
	}
	
	protected void doSigning(TElASMessageSigner Signer) {
		if (FOnSigning.method.code != null) {
			FOnSigning.invoke(this, Signer);
		}
	}
	
	protected void doStepStart(TSBASMessageProcessingStep Step, boolean ProgressAvailable) {
		if (FOnStepStart.method.code != null) {
			FOnStepStart.invoke(this, Step, ProgressAvailable);
		}
	}
	
	protected void doVerify(TElASMessageVerifier Verifier) {
		if (FOnVerify.method.code != null) {
			FOnVerify.invoke(this, Verifier);
		}
	}
	
	protected void doVerifyIDs(TElASMessageVerifier Verifier) {
		if (FOnVerifyIDs.method.code != null) {
			FOnVerifyIDs.invoke(this, Verifier);
		}
	}
	
	protected void doVerifying(TElASMessageVerifier Verifier) {
		if (FOnVerifying.method.code != null) {
			FOnVerifying.invoke(this, Verifier);
		}
	}
	
	/**
	 * Writes the Disposition field and one line per error entry. Without folding it writes, for
	 * example, "Disposition: automatic-action/MDN-sent-automatically; processed/error". With
	 * folding the part up to the semicolon is written as the field, and "\tprocessed/error"
	 * follows as a continuation line. Entries follow as "Error: summary" plus an optional
	 * "X-SB-Details: code; description" line.
	 */
	protected void encodeErrors(TElConverter Converter, TElStream Stream) {
		String S = "";
		StringBuilder SB = null;
		int I = 0;
		SB = new StringBuilder(100);
		// Action mode ordinal 0 writes manual-action, and any other ordinal writes
		// automatic-action. Sending mode follows the same rule.
		if (FActionMode.fpcOrdinal() != 0) {
			SB.append("automatic-action");
		}
		else {
			SB.append("manual-action");
		}
		SB.append((char) 47);
		if (FSendingMode.fpcOrdinal() != 0) {
			SB.append("MDN-sent-automatically");
		}
		else {
			SB.append("MDN-sent-manually");
		}
		SB.append((char) 59);
		// Without folding, a single space separates the semicolon from the status on the same
		// field line.
		if (!FUseFolding) {
			SB.append((char) 32);
		}
		else {
			S = SB.toString();
			SBStrUtils.stringClear(SB);
			SBASUtils.writeField(Stream, "Disposition", S);
			String[] box = {S};
			SBUtils.releaseString(box);
			S = box[0];
			// The folded continuation starts with a tab. decodeDisposition joins it back with a
			// single space.
			SB.append((char) 9);
		}
		// Status ordinal 0 writes processed, and any other ordinal writes failed.
		if (FErrors.getStatus().fpcOrdinal() != 0) {
			SB.append("failed");
		}
		else {
			SB.append("processed");
		}
		// The modifier suffix and the entry lines are written only when FErrors has entries. An
		// empty list writes just the status.
		if (FErrors.getCount() != 0) {
			SB.append((char) 47);
			switch (FErrors.getModifier().fpcOrdinal()) {
				case 0: SB.append("warning"); break;
				case 1: SB.append("error"); break;
				case 2: SB.append("failure"); break;
			}
			S = SB.toString();
			SBStrUtils.stringClear(SB);
			if (!FUseFolding) {
				SBASUtils.writeField(Stream, "Disposition", S);
			}
			else {
				SBASUtils.writeLine(Stream, S);
			}
			// Sorting happens after the modifier is written, so it only affects the order of the
			// entry lines.
			if (FSortErrors) {
				FErrors.sort();
			}
			// Modifier ordinals 0, 1 and 2 map to Warning, Error and Failure.
			// decodeDispositionField reads these same names back.
			for (I = 0; I <= FErrors.getCount() - 1; I++) {
				switch (FErrors.getItem(I).getModifier().fpcOrdinal()) {
					case 0: SB.append("Warning"); break;
					case 1: SB.append("Error"); break;
					case 2: SB.append("Failure"); break;
				}
				SB.append(": ");
				SB.append(FErrors.getItem(I).getSummary());
				S = SB.toString();
				SBStrUtils.stringClear(SB);
				this.encodeReportLine(S, Converter, Stream);
				// The detail line appears only if detailed errors are on and the entry has a
				// positive code or a non-empty description. For code 5 and description "bad data"
				// it reads "X-SB-Details: 5; bad data".
				if (FDetailedErrors && (FErrors.getItem(I).getCode() > 0 || (!SBStrUtils.stringIsEmpty(FErrors.getItem(I).getDescription())))) {
					SB.append("X-SB-Details");
					SB.append(": ");
					SB.append(SBStrUtils.intToStr(FErrors.getItem(I).getCode()));
					SB.append("; ");
					SB.append(FErrors.getItem(I).getDescription());
					S = SB.toString();
					SBStrUtils.stringClear(SB);
					this.encodeReportLine(S, Converter, Stream);
				}
			}
		}
		else {
			// No entries: the status alone completes the Disposition field, either as the field
			// itself or as its folded continuation.
			S = SB.toString();
			SBStrUtils.stringClear(SB);
			if (!FUseFolding) {
				SBASUtils.writeField(Stream, "Disposition", S);
			}
			else {
				SBASUtils.writeLine(Stream, S);
			}
		}
		String[] box = {S};
		SBUtils.releaseString(box);
		S = box[0];
	}
	
	/**
	 * Builds a header for the given scopes with assembleHeader and assembles it into bytes. The
	 * bytes are written to Stream, followed by an empty line that ends the header block. Assemble
	 * results 0 and 1 are accepted, and anything else throws with the scope mask in the message.
	 */
	protected void encodeHeader(short s, TElStream Stream) {
		int Scopes = s & 0xffff;
		Scopes = Scopes & 0xffff;
		TElMessageHeader Header = null;
		AnsistringClass Buffer = null;
		String Charset = "";
		TSBASHeaderTransferEncoding Encoding = null;
		byte[] Tmp = new byte[0];
		int Res = 0;
		Encoding = TSBASHeaderTransferEncoding.hteAuto;
		Header = new TElMessageHeader();
		try {
			// Long lines are allowed only when folding is off, so turning folding on lets the
			// header wrap.
			Header.setAllowLongLines(!FUseFolding);
			assembleHeader(Header, (short) Scopes);
			// A header containing the disposition scope is assembled with the report charset and
			// encoding. Every other header uses the text ones.
			if ((SBASCommon.hsDisposition & 0xffff & (Scopes & 0xffff) & 0xffff) == 0) {
				Charset = FTextCharset;
				Encoding = FTextEncoding;
			}
			else {
				Charset = FReportCharset;
				Encoding = FReportEncoding;
			}
			AnsistringClass[] ansiBox = {Buffer};
			// Encodings is indexed by the transfer-encoding ordinal to pick the encoding the
			// header assembler uses.
			Res = Header.assemble(ansiBox, Charset, SBASCommon.Encodings[Encoding.fpcOrdinal()], null);
			Buffer = ansiBox[0];
			String[] textBox = {Charset};
			SBUtils.releaseString(textBox);
			Charset = textBox[0];
			// Result 1 is accepted along with 0, so only results above 1 abort the save.
			if (Res != 0 && Res != 1) {
				throw new EElASMessageError(SBASConstants.SB_AS_ERROR_HEADER_ASSEMBLING_FAILED, "Failed to assemble a message header. Scopes: %s", Integer.valueOf(Scopes).toString());
			}
			Tmp = SBUtils.bytesOfAnsiString(Buffer);
			Stream.write(Tmp, 0, Buffer == null ? 0 : Buffer.length());
			byte[][] box = {Tmp};
			SBUtils.releaseArray(box);
			Tmp = box[0];
			// The empty line ends the header block, so the body that follows starts on the next
			// line.
			SBASUtils.writeLine(Stream, SBStrUtils.EmptyString);
		}
		finally {
			Object[] headerBox = {Header};
			SBUtils.freeAndNil(headerBox);
			Header = (TElMessageHeader) headerBox[0];
			AnsistringClass[] ansiBox = {Buffer};
			SBUtils.releaseString(ansiBox);
			Buffer = ansiBox[0];
		}
	}
	
	/**
	 * Writes the disposition part body through a transfer encoder in a fixed field order:
	 * Reporting-UA, MDN-Gateway, Original-Message-ID, Received-Content-MIC, Final-Recipient,
	 * Original-Recipient, then the Disposition and error lines. Empty fields are skipped. Lines
	 * built here pass through the charset converter, while Original-Message-ID and
	 * Received-Content-MIC go straight to writeField.
	 */
	protected void encodeReport(TElStream Stream) {
		String S = "";
		TElMimeEncodingStream Encoder = null;
		TElConverter Converter = null;
		StringBuilder SB = null;
		// Length -1 is passed because the encoder writes an open-ended output rather than reading
		// a bounded input.
		switch (FReportEncoding.fpcOrdinal()) {
			case 1: Encoder = new TEl7BitStream(Stream, -1, 0); break;
			case 2: Encoder = new TEl8BitStream(Stream, -1, 0); break;
			case 3: Encoder = new TElBase64Stream(Stream, -1, 0); break;
			case 4: Encoder = new TElQuotedPrintableStream(Stream, -1, 0); break;
		}
		try {
			// Converts from UTF-16 into the report charset, the reverse of the converter in
			// decodeDisposition.
			Converter = new TElConverter("utf-16", FReportCharset);
			try {
				SB = new StringBuilder(50);
				if (!SBStrUtils.stringIsEmpty(FReportingUA)) {
					SB.append("Reporting-UA");
					SB.append(": ");
					SB.append(FReportingUA);
					S = SB.toString();
					SBStrUtils.stringClear(SB);
					this.encodeReportLine(S, Converter, Encoder);
					String[] box = {S};
					SBUtils.releaseString(box);
					S = box[0];
				}
				if (!SBStrUtils.stringIsEmpty(FMDNGateway)) {
					SB.append("MDN-Gateway");
					SB.append(": ");
					SB.append(FMDNGateway);
					S = SB.toString();
					SBStrUtils.stringClear(SB);
					this.encodeReportLine(S, Converter, Encoder);
					String[] box = {S};
					SBUtils.releaseString(box);
					S = box[0];
				}
				if (!SBStrUtils.stringIsEmpty(FOriginalMessageID)) {
					// The message ID and the MIC are written with writeField directly and bypass
					// the report charset converter.
					SBASUtils.writeField(Encoder, "Original-Message-ID", FOriginalMessageID);
				}
				// An empty digest array writes no Received-Content-MIC field. Otherwise the value
				// is "<base64 digest>, <algorithm name>", which decodeDispositionField splits at
				// the comma.
				if (0 != (FReceivedContentDigest != null ? FReceivedContentDigest.length : 0)) {
					S = SBEncoding.base64EncodeString(SBUtils.stringOfBytes(FReceivedContentDigest), false);
					SB.append(S);
					String[] box = {S};
					SBUtils.releaseString(box);
					S = box[0];
					SB.append(", ");
					S = SBASCommon.digestAlgorithmToStr(FReceivedContentDigestAlgorithm);
					SB.append(S);
					String[] box1 = {S};
					SBUtils.releaseString(box1);
					S = box1[0];
					S = SB.toString();
					SBStrUtils.stringClear(SB);
					SBASUtils.writeField(Encoder, "Received-Content-MIC", S);
					String[] box2 = {S};
					SBUtils.releaseString(box2);
					S = box2[0];
				}
				// Recipients are written with the "rfc822; " prefix, which decodeDispositionField
				// strips again up to the semicolon.
				if (!SBStrUtils.stringIsEmpty(FFinalRecipient)) {
					SB.append("Final-Recipient");
					SB.append(": rfc822; ");
					SB.append(FFinalRecipient);
					S = SB.toString();
					SBStrUtils.stringClear(SB);
					this.encodeReportLine(S, Converter, Encoder);
					String[] box = {S};
					SBUtils.releaseString(box);
					S = box[0];
				}
				if (!SBStrUtils.stringIsEmpty(FOriginalRecipient)) {
					SB.append("Original-Recipient");
					SB.append(": rfc822; ");
					SB.append(FOriginalRecipient);
					S = SB.toString();
					SBStrUtils.stringClear(SB);
					this.encodeReportLine(S, Converter, Encoder);
					String[] box = {S};
					SBUtils.releaseString(box);
					S = box[0];
				}
				// Errors come last, after every other field has been written through the same
				// encoder.
				this.encodeErrors(Converter, Encoder);
			}
			finally {
				Object[] converterBox = {Converter};
				SBUtils.freeAndNil(converterBox);
				Converter = (TElConverter) converterBox[0];
				String[] textBox = {S};
				SBUtils.releaseString(textBox);
				S = textBox[0];
			}
			// Flushed inside the outer try, so buffered encoded output reaches Stream before the
			// encoder is freed.
			Encoder.flush();
		}
		finally {
			Object[] box = {Encoder};
			SBUtils.freeAndNil(box);
			Encoder = (TElMimeEncodingStream) box[0];
		}
	}
	
	/**
	 * Converts one line from UTF-16 into the converter's target charset, writes the bytes to
	 * Stream, and ends the line with CRLF. If conversion yields no bytes, nothing is written, not
	 * even the line break.
	 */
	protected final void encodeReportLine(String Line, TElConverter Converter, TElStream Stream) {
		AnsistringClass Buffer = null;
		byte[] Tmp = new byte[0];
		AnsistringClass[] ansiBox = {Buffer};
		Converter.convertFromUnicode(Line, ansiBox, (short) 0);
		Buffer = ansiBox[0];
		if ((Buffer == null ? 0 : Buffer.length()) > 0) {
			Tmp = SBUtils.bytesOfAnsiString(Buffer);
			Stream.write(Tmp, 0, Buffer == null ? 0 : Buffer.length());
			byte[][] box = {Tmp};
			SBUtils.releaseArray(box);
			Tmp = box[0];
			// A CRLF is written after each line, so every report field ends up on its own line in
			// the encoded part.
			Stream.write(TByteArrayConst.assign(SBConstants.CRLFByteArray), 0, 2);
			AnsistringClass[] releaseBox = {Buffer};
			SBUtils.releaseString(releaseBox);
			Buffer = releaseBox[0];
		}
	}
	
	/**
	 * Converts FText into FTextCharset in a memory stream first, then copies the whole result
	 * through the transfer encoder into Stream. The order is the reverse of decodeText: charset
	 * first, then transfer encoding.
	 */
	protected void encodeText(TElStream Stream) {
		TElConverter Converter = null;
		TWideStringMIMEStream Text = null;
		TElMemoryMIMEStream Temp = null;
		TElMimeEncodingStream Encoder = null;
		Temp = new TElMemoryMIMEStream();
		try {
			Converter = new TElConverter("utf-16", FTextCharset);
			try {
				Text = new TWideStringMIMEStream(FText);
				try {
					// The UTF-16 source stream and the converter are freed as soon as the
					// conversion is done. Only Temp stays alive for the copy below.
					Converter.convert(Text, Temp, (short) 0, 0);
				}
				finally {
					Object[] box = {Text};
					SBUtils.freeAndNil(box);
					Text = (TWideStringMIMEStream) box[0];
				}
			}
			finally {
				Object[] box = {Converter};
				SBUtils.freeAndNil(box);
				Converter = (TElConverter) box[0];
			}
			// Encoding ordinals 1 to 4 map to the four encoders. On the save path,
			// validateSettings has already replaced ordinal 0.
			switch (FTextEncoding.fpcOrdinal()) {
				case 1: Encoder = new TEl7BitStream(Stream, -1, 0); break;
				case 2: Encoder = new TEl8BitStream(Stream, -1, 0); break;
				case 3: Encoder = new TElBase64Stream(Stream, -1, 0); break;
				case 4: Encoder = new TElQuotedPrintableStream(Stream, -1, 0); break;
			}
			try {
				// The copy covers exactly the converted size, and flush pushes any pending encoded
				// bytes, such as trailing base64, into Stream.
				SBASUtils.copyStream(Temp, Encoder, 0L, Temp.getSize(), false, new TSBProgressEvent());
				Encoder.flush();
			}
			finally {
				Object[] box = {Encoder};
				SBUtils.freeAndNil(box);
				Encoder = (TElMimeEncodingStream) box[0];
			}
		}
		finally {
			Object[] box = {Temp};
			SBUtils.freeAndNil(box);
			Temp = (TElMemoryMIMEStream) box[0];
		}
	}
	
	/**
	 * Central error path. FResult is always cleared, and Ignore starts as the opposite of
	 * Critical. For a non-critical error with no handler, Ignore stays true, nothing is thrown and
	 * parsing continues. A critical error always throws, whatever the handler sets.
	 */
	protected void processError(int Code, String Message, boolean Critical) {
		TSBBoolean Ignore = new TSBBoolean();
		boolean tempVar = !Critical;
		FResult = false;
		// Copies the default into the shared box object, so a handler change to Ignore is seen
		// after doError returns.
		TSBBoolean.assign(tempVar).fpcDeepCopy(Ignore);
		this.doError(Code, Message, Critical, Ignore);
		// Critical wins over Ignore, so critical problems never return to the caller.
		if (Critical || TSBBoolean.not(Ignore)) {
			throw new EElASMessageError(Message, Code);
		}
	}
	
	/**
	 * Signature errors take the same path as the receipt's own errors, so they also clear FResult
	 * and may throw. The modifier argument is not used.
	 */
	protected final void signatureErrorHandler(TObject Sender, int Code, String Description, boolean Critical, TSBASDispositionModifier Modifier) {
		processError(Code, Description, Critical);
	}
	
	/**
	 * These handlers only re-raise the signature object's sign and verify events as this receipt's
	 * events.
	 */
	protected final void signatureSignHandler(TObject Sender, TElASMessageSigner Signer) {
		this.doSign(Signer);
	}
	
	protected final void signatureSigningHandler(TObject Sender, TElASMessageSigner Signer) {
		this.doSigning(Signer);
	}
	
	protected final void signatureVerifyHandler(TObject Sender, TElASMessageVerifier Verifier) {
		this.doVerify(Verifier);
	}
	
	protected final void signatureVerifyIDsHandler(TObject Sender, TElASMessageVerifier Verifier) {
		this.doVerifyIDs(Verifier);
	}
	
	protected final void signatureVerifyingHandler(TObject Sender, TElASMessageVerifier Verifier) {
		this.doVerifying(Verifier);
	}
	
	/**
	 * Fills unset values before save: the current time for an empty date, and a generated, quoted
	 * message ID. Charsets, content type and encodings come from the overridable detect methods,
	 * and only empty or ordinal-0 values are replaced. When the signature is enabled, it validates
	 * its own settings here as well.
	 */
	protected void validateSettings() {
		if (SBUtils.isEmptyDateTime(FDate)) {
			FDate = SBUtils.dateTimeNow();
		}
		if (SBStrUtils.stringIsEmpty(FMessageID)) {
			FMessageID = SBASUtils.quoteMessageID(TElMessage.generateMessageID());
		}
		if (SBStrUtils.stringIsEmpty(FReportCharset)) {
			FReportCharset = this.detectReportCharset();
		}
		if (FReportEncoding.fpcOrdinal() == 0) {
			FReportEncoding = this.detectReportEncoding();
		}
		// Signature validation sits between the report and text defaults. Both encodings are fixed
		// before any header is written.
		if (FSignature.getEnabled()) {
			FSignature.validateSettings(null);
		}
		if (SBStrUtils.stringIsEmpty(FTextCharset)) {
			FTextCharset = this.detectTextCharset();
		}
		if (SBStrUtils.stringIsEmpty(FTextContentType)) {
			FTextContentType = this.detectTextContentType();
		}
		if (FTextEncoding.fpcOrdinal() == 0) {
			FTextEncoding = this.detectTextEncoding();
		}
	}
	
	/**
	 * Writes a boundary delimiter line. The leading CRLF ends the previous part's last line, and
	 * the closing form adds "--". FBoundary must already hold the value written in the multipart
	 * header.
	 */
	protected void writeBoundary(TElStream Stream, boolean Ending) {
		if (!Ending) {
			String[] box = {""};
			system.fpc_unicodestr_concat(box, "\r\n--", FBoundary);
			SBASUtils.writeLine(Stream, box[0]);
		}
		else {
			String[] box = {""};
			system.fpc_unicodestr_concat_multi(box, new String[]{"\r\n--", FBoundary, "--"});
			SBASUtils.writeLine(Stream, box[0]);
		}
	}
	
	// Property access functions
	protected TSBASDispositionActionMode getActionMode() {
		// The plain getters and setters below read and write the matching field directly, with no
		// validation.
		TSBASDispositionActionMode result = TSBASDispositionActionMode.damManual;
		result = FActionMode;
		return result;
	}
	
	protected void setActionMode(TSBASDispositionActionMode Value) {
		FActionMode = Value;
	}
	
	protected Date getDate() {
		Date result = null;
		result = FDate;
		return result;
	}
	
	protected void setDate(Date Value) {
		FDate = Value;
	}
	
	protected boolean getDetailedErrors() {
		boolean result = false;
		result = FDetailedErrors;
		return result;
	}
	
	protected void setDetailedErrors(boolean Value) {
		FDetailedErrors = Value;
	}
	
	protected TElASMessageErrorList getErrors() {
		TElASMessageErrorList result = null;
		result = FErrors;
		return result;
	}
	
	protected String getFinalRecipient() {
		String result = "";
		result = FFinalRecipient;
		return result;
	}
	
	protected void setFinalRecipient(String Value) {
		FFinalRecipient = Value;
	}
	
	protected String getMDNGateway() {
		String result = "";
		result = FMDNGateway;
		return result;
	}
	
	protected void setMDNGateway(String Value) {
		FMDNGateway = Value;
	}
	
	protected String getMessageID() {
		String result = "";
		result = FMessageID;
		return result;
	}
	
	protected void setMessageID(String Value) {
		FMessageID = Value;
	}
	
	protected String getOriginalMessageID() {
		String result = "";
		result = FOriginalMessageID;
		return result;
	}
	
	protected void setOriginalMessageID(String Value) {
		FOriginalMessageID = Value;
	}
	
	protected String getOriginalRecipient() {
		String result = "";
		result = FOriginalRecipient;
		return result;
	}
	
	protected void setOriginalRecipient(String Value) {
		FOriginalRecipient = Value;
	}
	
	protected byte[] getReceivedContentDigest() {
		byte[] result = new byte[0];
		result = FReceivedContentDigest;
		return result;
	}
	
	protected void setReceivedContentDigest(byte[] Value) {
		FReceivedContentDigest = Value;
	}
	
	protected TSBASSignatureDigestAlgorithm getReceivedContentDigestAlgorithm() {
		TSBASSignatureDigestAlgorithm result = TSBASSignatureDigestAlgorithm.sdaSHA1;
		result = FReceivedContentDigestAlgorithm;
		return result;
	}
	
	protected void setReceivedContentDigestAlgorithm(TSBASSignatureDigestAlgorithm Value) {
		FReceivedContentDigestAlgorithm = Value;
	}
	
	protected String getReportCharset() {
		String result = "";
		result = FReportCharset;
		return result;
	}
	
	protected void setReportCharset(String Value) {
		FReportCharset = Value;
	}
	
	protected TSBASCharsetMode getReportCharsetMode() {
		TSBASCharsetMode result = TSBASCharsetMode.cmMessageDefined;
		result = FReportCharsetMode;
		return result;
	}
	
	protected void setReportCharsetMode(TSBASCharsetMode Value) {
		FReportCharsetMode = Value;
	}
	
	protected TSBASHeaderTransferEncoding getReportEncoding() {
		TSBASHeaderTransferEncoding result = TSBASHeaderTransferEncoding.hteAuto;
		result = FReportEncoding;
		return result;
	}
	
	protected void setReportEncoding(TSBASHeaderTransferEncoding Value) {
		FReportEncoding = Value;
	}
	
	protected String getReportingUA() {
		String result = "";
		result = FReportingUA;
		return result;
	}
	
	protected void setReportingUA(String Value) {
		FReportingUA = Value;
	}
	
	protected TSBASDispositionSendingMode getSendingMode() {
		TSBASDispositionSendingMode result = TSBASDispositionSendingMode.dsmSentManually;
		result = FSendingMode;
		return result;
	}
	
	protected void setSendingMode(TSBASDispositionSendingMode Value) {
		FSendingMode = Value;
	}
	
	protected boolean getSortErrors() {
		boolean result = false;
		result = FSortErrors;
		return result;
	}
	
	protected void setSortErrors(boolean Value) {
		FSortErrors = Value;
	}
	
	protected String getSubject() {
		String result = "";
		result = FSubject;
		return result;
	}
	
	protected void setSubject(String Value) {
		FSubject = Value;
	}
	
	protected String getText() {
		String result = "";
		result = FText;
		return result;
	}
	
	protected void setText(String Value) {
		FText = Value;
	}
	
	protected String getTextCharset() {
		String result = "";
		result = FTextCharset;
		return result;
	}
	
	protected void setTextCharset(String Value) {
		FTextCharset = Value;
	}
	
	protected TSBASCharsetMode getTextCharsetMode() {
		TSBASCharsetMode result = TSBASCharsetMode.cmMessageDefined;
		result = FTextCharsetMode;
		return result;
	}
	
	protected void setTextCharsetMode(TSBASCharsetMode Value) {
		FTextCharsetMode = Value;
	}
	
	protected String getTextContentType() {
		String result = "";
		result = FTextContentType;
		return result;
	}
	
	protected void setTextContentType(String Value) {
		FTextContentType = Value;
	}
	
	protected TSBASHeaderTransferEncoding getTextEncoding() {
		TSBASHeaderTransferEncoding result = TSBASHeaderTransferEncoding.hteAuto;
		result = FTextEncoding;
		return result;
	}
	
	protected void setTextEncoding(TSBASHeaderTransferEncoding Value) {
		FTextEncoding = Value;
	}
	
	protected boolean getUseFolding() {
		boolean result = false;
		result = FUseFolding;
		return result;
	}
	
	protected void setUseFolding(boolean Value) {
		FUseFolding = Value;
	}
	
	/**
	 * The event getters return a new event object filled from the stored one, so the stored field
	 * itself is never handed out. The setters fill the existing field from Value, so Value must
	 * not be null.
	 */
	protected TSBASReceiptErrorEvent getOnError() {
		TSBASReceiptErrorEvent result = new TSBASReceiptErrorEvent();
		FOnError.fpcDeepCopy(result);
		return result;
	}
	
	protected void setOnError(TSBASReceiptErrorEvent Value) {
		Value.fpcDeepCopy(FOnError);
	}
	
	protected TSBASHeaderEvent getOnHeaderAssembled() {
		TSBASHeaderEvent result = new TSBASHeaderEvent();
		FOnHeaderAssembled.fpcDeepCopy(result);
		return result;
	}
	
	protected void setOnHeaderAssembled(TSBASHeaderEvent Value) {
		Value.fpcDeepCopy(FOnHeaderAssembled);
	}
	
	protected TSBASHeaderEvent getOnHeaderParsed() {
		TSBASHeaderEvent result = new TSBASHeaderEvent();
		FOnHeaderParsed.fpcDeepCopy(result);
		return result;
	}
	
	protected void setOnHeaderParsed(TSBASHeaderEvent Value) {
		Value.fpcDeepCopy(FOnHeaderParsed);
	}
	
	protected TSBASMessageSignEvent getOnSign() {
		TSBASMessageSignEvent result = new TSBASMessageSignEvent();
		FOnSign.fpcDeepCopy(result);
		return result;
	}
	
	protected void setOnSign(TSBASMessageSignEvent Value) {
		Value.fpcDeepCopy(FOnSign);
	}
	
	protected TSBASMessageSignEvent getOnSigning() {
		TSBASMessageSignEvent result = new TSBASMessageSignEvent();
		FOnSigning.fpcDeepCopy(result);
		return result;
	}
	
	protected void setOnSigning(TSBASMessageSignEvent Value) {
		Value.fpcDeepCopy(FOnSigning);
	}
	
	protected TSBASProcessingStepStart getOnStepStart() {
		TSBASProcessingStepStart result = new TSBASProcessingStepStart();
		FOnStepStart.fpcDeepCopy(result);
		return result;
	}
	
	protected void setOnStepStart(TSBASProcessingStepStart Value) {
		Value.fpcDeepCopy(FOnStepStart);
	}
	
	protected TSBASMessageVerifyEvent getOnVerify() {
		TSBASMessageVerifyEvent result = new TSBASMessageVerifyEvent();
		FOnVerify.fpcDeepCopy(result);
		return result;
	}
	
	protected void setOnVerify(TSBASMessageVerifyEvent Value) {
		Value.fpcDeepCopy(FOnVerify);
	}
	
	protected TSBASMessageVerifyEvent getOnVerifyIDs() {
		TSBASMessageVerifyEvent result = new TSBASMessageVerifyEvent();
		FOnVerifyIDs.fpcDeepCopy(result);
		return result;
	}
	
	protected void setOnVerifyIDs(TSBASMessageVerifyEvent Value) {
		Value.fpcDeepCopy(FOnVerifyIDs);
	}
	
	protected TSBASMessageVerifyEvent getOnVerifying() {
		TSBASMessageVerifyEvent result = new TSBASMessageVerifyEvent();
		FOnVerifying.fpcDeepCopy(result);
		return result;
	}
	
	protected void setOnVerifying(TSBASMessageVerifyEvent Value) {
		Value.fpcDeepCopy(FOnVerifying);
	}
	
	// Constructor
	public TElASReceipt() {
		// Event fields are created before createSignature runs, so they exist even while a
		// subclass builds the signature.
		FOnError = new TSBASReceiptErrorEvent();
		FOnHeaderAssembled = new TSBASHeaderEvent();
		FOnHeaderParsed = new TSBASHeaderEvent();
		FOnSign = new TSBASMessageSignEvent();
		FOnSigning = new TSBASMessageSignEvent();
		FOnStepStart = new TSBASProcessingStepStart();
		FOnVerify = new TSBASMessageVerifyEvent();
		FOnVerifyIDs = new TSBASMessageVerifyEvent();
		FOnVerifying = new TSBASMessageVerifyEvent();
		// The signature is created through the abstract factory. Its error, sign and verify
		// callbacks are then bound by name to this object's handler methods, so its events come
		// out through this receipt.
		FSignature = createSignature();
		(new TSBASErrorNotifyEvent(this, "signatureErrorHandler", new Class[]{TObject.class, int.class, String.class, boolean.class, TSBASDispositionModifier.class})).fpcDeepCopy(FSignature.FOnError);
		(new TSBASMessageSignEvent(this, "signatureSignHandler", new Class[]{TObject.class, TElASMessageSigner.class})).fpcDeepCopy(FSignature.FOnSign);
		(new TSBASMessageSignEvent(this, "signatureSigningHandler", new Class[]{TObject.class, TElASMessageSigner.class})).fpcDeepCopy(FSignature.FOnSigning);
		(new TSBASMessageVerifyEvent(this, "signatureVerifyHandler", new Class[]{TObject.class, TElASMessageVerifier.class})).fpcDeepCopy(FSignature.FOnVerify);
		(new TSBASMessageVerifyEvent(this, "signatureVerifyIDsHandler", new Class[]{TObject.class, TElASMessageVerifier.class})).fpcDeepCopy(FSignature.FOnVerifyIDs);
		(new TSBASMessageVerifyEvent(this, "signatureVerifyingHandler", new Class[]{TObject.class, TElASMessageVerifier.class})).fpcDeepCopy(FSignature.FOnVerifying);
		// Defaults: automatic action and sending modes, detailed errors on, sorting and folding
		// off, SHA-1 as the digest algorithm, and auto encodings, which validateSettings resolves
		// on save.
		FActionMode = TSBASDispositionActionMode.damAutomatic;
		FBoundary = SBStrUtils.EmptyString;
		FDate = SBUtils.emptyDateTime();
		FDetailedErrors = true;
		FErrors = new TElASMessageErrorList();
		FFinalRecipient = SBStrUtils.EmptyString;
		FMDNGateway = SBStrUtils.EmptyString;
		FMessageID = SBStrUtils.EmptyString;
		FOriginalMessageID = SBStrUtils.EmptyString;
		FOriginalRecipient = SBStrUtils.EmptyString;
		FReceivedContentDigest = SBUtils.emptyArray();
		FReceivedContentDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA1;
		FReportCharset = SBStrUtils.EmptyString;
		FReportCharsetMode = TSBASCharsetMode.cmMessageDefined;
		FReportEncoding = TSBASHeaderTransferEncoding.hteAuto;
		FReportingUA = SBStrUtils.EmptyString;
		FSendingMode = TSBASDispositionSendingMode.dsmSentAutomatically;
		FSortErrors = false;
		FSubject = SBStrUtils.EmptyString;
		FText = SBStrUtils.EmptyString;
		FTextCharset = SBStrUtils.EmptyString;
		FTextCharsetMode = TSBASCharsetMode.cmMessageDefined;
		FTextContentType = SBStrUtils.EmptyString;
		FTextEncoding = TSBASHeaderTransferEncoding.hteAuto;
		FUseFolding = false;
	}
	
	// Destructor
	@Override
	public void Destroy() {
		// Frees the signature and the error list this object owns, then releases the string fields
		// before the base destructor runs.
		Object[] signatureBox = {FSignature};
		SBUtils.freeAndNil(signatureBox);
		FSignature = (TElASSignature) signatureBox[0];
		Object[] errorsBox = {FErrors};
		SBUtils.freeAndNil(errorsBox);
		FErrors = (TElASMessageErrorList) errorsBox[0];
		String[] boundaryBox = {FBoundary};
		SBUtils.releaseString(boundaryBox);
		FBoundary = boundaryBox[0];
		String[] finalRecipientBox = {FFinalRecipient};
		SBUtils.releaseString(finalRecipientBox);
		FFinalRecipient = finalRecipientBox[0];
		String[] gatewayBox = {FMDNGateway};
		SBUtils.releaseString(gatewayBox);
		FMDNGateway = gatewayBox[0];
		String[] messageIDBox = {FMessageID};
		SBUtils.releaseString(messageIDBox);
		FMessageID = messageIDBox[0];
		String[] originalMessageIDBox = {FOriginalMessageID};
		SBUtils.releaseString(originalMessageIDBox);
		FOriginalMessageID = originalMessageIDBox[0];
		String[] originalRecipientBox = {FOriginalRecipient};
		SBUtils.releaseString(originalRecipientBox);
		FOriginalRecipient = originalRecipientBox[0];
		byte[][] digestBox = {FReceivedContentDigest};
		SBUtils.releaseArray(digestBox);
		FReceivedContentDigest = digestBox[0];
		String[] reportCharsetBox = {FReportCharset};
		SBUtils.releaseString(reportCharsetBox);
		FReportCharset = reportCharsetBox[0];
		String[] reportingUABox = {FReportingUA};
		SBUtils.releaseString(reportingUABox);
		FReportingUA = reportingUABox[0];
		String[] subjectBox = {FSubject};
		SBUtils.releaseString(subjectBox);
		FSubject = subjectBox[0];
		String[] textBox = {FText};
		SBUtils.releaseString(textBox);
		FText = textBox[0];
		String[] textCharsetBox = {FTextCharset};
		SBUtils.releaseString(textCharsetBox);
		FTextCharset = textCharsetBox[0];
		String[] contentTypeBox = {FTextContentType};
		SBUtils.releaseString(contentTypeBox);
		FTextContentType = contentTypeBox[0];
		super.Destroy();
	}
	
	/**
	 * Copies from another receipt or builds a reply from a received message. From a receipt it
	 * copies content, settings, errors and signature settings, but not the action or sending mode,
	 * boundary, folding, sorting or detailed-errors flags. From a message it takes the message ID
	 * as the original, copies the digest and errors, and decides whether the reply is signed.
	 */
	public void assign(TObject Source) {
		if (Source instanceof TElASReceipt) {
			FDate = ((TElASReceipt) Source).FDate;
			FErrors.assign(((TElASReceipt) Source).FErrors);
			FFinalRecipient = ((TElASReceipt) Source).FFinalRecipient;
			FMDNGateway = ((TElASReceipt) Source).FMDNGateway;
			FMessageID = ((TElASReceipt) Source).FMessageID;
			FOriginalMessageID = ((TElASReceipt) Source).FOriginalMessageID;
			FOriginalRecipient = ((TElASReceipt) Source).FOriginalRecipient;
			FReceivedContentDigest = SBUtils.cloneArray(((TElASReceipt) Source).FReceivedContentDigest);
			FReceivedContentDigestAlgorithm = ((TElASReceipt) Source).FReceivedContentDigestAlgorithm;
			FReportCharset = ((TElASReceipt) Source).FReportCharset;
			FReportCharsetMode = ((TElASReceipt) Source).FReportCharsetMode;
			FReportEncoding = ((TElASReceipt) Source).FReportEncoding;
			FReportingUA = ((TElASReceipt) Source).FReportingUA;
			FSignature.assign(((TElASReceipt) Source).FSignature);
			FSubject = ((TElASReceipt) Source).FSubject;
			FText = ((TElASReceipt) Source).FText;
			FTextCharset = ((TElASReceipt) Source).FTextCharset;
			FTextCharsetMode = ((TElASReceipt) Source).FTextCharsetMode;
			FTextContentType = ((TElASReceipt) Source).FTextContentType;
			FTextEncoding = ((TElASReceipt) Source).FTextEncoding;
		}
		else
			if (Source instanceof TElASMessage) {
				FOriginalMessageID = ((TElASMessage) Source).getMessageID();
				FReceivedContentDigest = SBUtils.cloneArray(((TElASMessage) Source).getContentDigest());
				FReceivedContentDigestAlgorithm = ((TElASMessage) Source).getContentDigestAlgorithm();
				FErrors.assign(((TElASMessage) Source).FErrors);
				// Signing follows the request's signed flag.
				FSignature.setEnabled(((TElASMessage) Source).FReceiptRequest.getSigned());
				if (FSignature.getEnabled()) {
					// The signature is turned off again if the request's signature protocol was
					// missing or invalid.
					if (FErrors.indexOf(SBASConstants.SB_AS_ERROR_NO_RECEIPT_SIGNATURE_PROTOCOL) >= 0 || FErrors.indexOf(SBASConstants.SB_AS_ERROR_INVALID_RECEIPT_SIGNATURE_PROTOCOL) >= 0) {
						FSignature.setEnabled(false);
					}
					// A missing digest algorithm disables signing only when the request's
					// digest-algorithm-only flag is set.
					if (FErrors.indexOf(SBASConstants.SB_AS_ERROR_NO_RECEIPT_DIGEST_ALGORITHM) >= 0 && ((TElASMessage) Source).FReceiptRequest.getDigestAlgorithmOnly()) {
						FSignature.setEnabled(false);
					}
				}
			}
	}
	
	/**
	 * Resets the receipt to its constructor defaults before a load. Charsets are cleared only in
	 * charset mode ordinal 0, so configured charsets survive. The signature is cleared as well.
	 */
	public void clear() {
		FActionMode = TSBASDispositionActionMode.damAutomatic;
		FBoundary = SBStrUtils.EmptyString;
		FDate = SBUtils.emptyDateTime();
		FErrors.clear();
		FFinalRecipient = SBStrUtils.EmptyString;
		FMDNGateway = SBStrUtils.EmptyString;
		FMessageID = SBStrUtils.EmptyString;
		FOriginalMessageID = SBStrUtils.EmptyString;
		FOriginalRecipient = SBStrUtils.EmptyString;
		byte[][] digestBox = {FReceivedContentDigest};
		SBUtils.setLength(digestBox, 0);
		FReceivedContentDigest = digestBox[0];
		FReceivedContentDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA1;
		if (FReportCharsetMode.fpcOrdinal() == 0) {
			FReportCharset = SBStrUtils.EmptyString;
		}
		FReportEncoding = TSBASHeaderTransferEncoding.hteAuto;
		FReportingUA = SBStrUtils.EmptyString;
		FSendingMode = TSBASDispositionSendingMode.dsmSentAutomatically;
		FSubject = SBStrUtils.EmptyString;
		FText = SBStrUtils.EmptyString;
		if (FTextCharsetMode.fpcOrdinal() == 0) {
			FTextCharset = SBStrUtils.EmptyString;
		}
		FTextContentType = SBStrUtils.EmptyString;
		FTextEncoding = TSBASHeaderTransferEncoding.hteAuto;
		FSignature.clear();
	}
	
	/**
	 * Single-stream form: headers and body are read from the same stream in sequence.
	 */
	public final boolean load(TElStream Stream) {
		boolean result = false;
		result = this.load(Stream, Stream);
		return result;
	}
	
	/**
	 * Parses a receipt: top header first, then a two-part multipart body (text and disposition).
	 * When the top header shows a signature, the outer body has two parts instead: an inner
	 * two-part multipart, which is the signed content, and the signature data. That signature is
	 * decoded and then verified. The result is FResult: true only if no error was reported.
	 */
	public final boolean load(TElStream ReceiptHeaders, TElStream ReceiptBody) {
		boolean result = false;
		int Scopes = 0;
		TElMessageHeader Header = null;
		TElMultiPartList List = null;
		TElMessagePart Mime = null;
		TElMessagePart Mime2 = null;
		int Res = 0;
		// The license check runs before any state is touched.
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltEDI)) {
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		// FResult is set before clear and parsing, so any processError call during the load can
		// clear it.
		FResult = true;
		clear();
		Header = decodeHeader(ReceiptHeaders);
		try {
			// Only hsMessage is requested. disassembleHeader adds hsReceipt for unsigned receipts,
			// and the signature object may add its own bits.
			Scopes = SBASCommon.hsMessage & 0xffff;
			short[] box = new short[1];
			box[0] = (short) Scopes;
			disassembleHeader(Header, box);
			Scopes = box[0];
			Scopes = Scopes & 0xffff;
			doHeaderParsed(Header, (short) Scopes);
			// disassembleHeader has just let the signature object enable itself, so this check
			// reflects the top header rather than earlier settings.
			if (!FSignature.getEnabled()) {
				doStepStart(TSBASMessageProcessingStep.mpsDecodingData, false);
				List = new TElMultiPartList();
				try {
					// Parses ReceiptBody against the already-parsed top header, using the text
					// charset and the same mode-ordinal-1 flag as decodeHeader.
					Res = List.parse(Header, ReceiptBody, "", FTextCharset, "", (short) 17, FTextCharsetMode.fpcOrdinal() == 1, false, false);
					// If the list took Header as its own header, Header is set to null so the
					// finally block below does not free it a second time.
					if (((TElMessagePart) List).getHeader() == Header) {
						Header = null;
					}
					switch (Res) {
						case 0: /* do nothing */ break;
						case 1: this.processError(SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_CHARSET, "Invalid charset in message", false); break;
						default: this.processError(SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_FORMAT, "Invalid message format", true);
					}
					// Exactly two parts are required. A wrong count is critical, so getPart(0) and
					// getPart(1) below always exist.
					if (((TElMessagePart) List).getPartsCount() != 2) {
						processError(SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_FORMAT, "Invalid message format", true);
					}
					// Part 0 is read as the text, and its header fields set the text charset and
					// encoding that decodeText uses.
					Mime = List.getPart(0);
					Scopes = SBASCommon.hsText & 0xffff;
					short[] box1 = {(short) Scopes};
					disassembleHeader(Mime.getHeader(), box1);
					Scopes = box1[0];
					Scopes = Scopes & 0xffff;
					doHeaderParsed(Mime.getHeader(), (short) Scopes);
					// decodeText repositions ReceiptBody itself, so the parts can be read in any
					// order from the shared stream.
					decodeText(ReceiptBody, Mime);
					Mime = List.getPart(1);
					Scopes = SBASCommon.hsDisposition & 0xffff;
					short[] box2 = {(short) Scopes};
					disassembleHeader(Mime.getHeader(), box2);
					Scopes = box2[0];
					Scopes = Scopes & 0xffff;
					doHeaderParsed(Mime.getHeader(), (short) Scopes);
					// Part 1 is the disposition. Its header fixes the report charset and encoding
					// before decodeDisposition reads the body.
					decodeDisposition(ReceiptBody, Mime);
				}
				finally {
					Object[] listBox = {List};
					SBUtils.freeAndNil(listBox);
					List = (TElMultiPartList) listBox[0];
				}
			}
			else {
				doStepStart(TSBASMessageProcessingStep.mpsDecodingData, false);
				List = new TElMultiPartList();
				try {
					Res = List.parse(Header, ReceiptBody, "", FTextCharset, "", (short) 17, FTextCharsetMode.fpcOrdinal() == 1, false, false);
					if (((TElMessagePart) List).getHeader() == Header) {
						Header = null;
					}
					switch (Res) {
						case 0: /* do nothing */ break;
						case 1: this.processError(SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_CHARSET, "Invalid charset in message", false); break;
						default: this.processError(SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_FORMAT, "Invalid message format", true);
					}
					if (((TElMessagePart) List).getPartsCount() != 2) {
						processError(SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_FORMAT, "Invalid message format", true);
					}
					Mime = List.getPart(0);
					// The first outer part must itself be a two-part multipart. Its range, from
					// its header start over header and body length, is recorded as the signed data
					// for verify.
					if (Mime instanceof TElMultiPartList && ((Mime)).getPartsCount() == 2) {
						// The signed range starts at the header, so the inner header bytes are
						// covered by the signature too.
						FSignature.FSignedDataStart = Mime.getHeader().getStreamPosBegin();
						FSignature.FSignedDataSize = Mime.getBodyLen() + Mime.getHeader().getBodyLen();
					}
					else {
						processError(SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_FORMAT, "Invalid message format", true);
					}
					// The inner parts are read with hsSigned added, so the signature object can
					// also check their headers.
					Mime2 = Mime.getPart(0);
					Scopes = (SBASCommon.hsSigned & 0xffff) | (SBASCommon.hsText & 0xffff);
					short[] box1 = {(short) Scopes};
					disassembleHeader(Mime2.getHeader(), box1);
					Scopes = box1[0];
					Scopes = Scopes & 0xffff;
					doHeaderParsed(Mime2.getHeader(), (short) Scopes);
					decodeText(ReceiptBody, Mime2);
					Mime2 = Mime.getPart(1);
					Scopes = (SBASCommon.hsSigned & 0xffff) | (SBASCommon.hsDisposition & 0xffff);
					short[] box2 = {(short) Scopes};
					disassembleHeader(Mime2.getHeader(), box2);
					Scopes = box2[0];
					Scopes = Scopes & 0xffff;
					doHeaderParsed(Mime2.getHeader(), (short) Scopes);
					decodeDisposition(ReceiptBody, Mime2);
					// The step event marks the switch from decoding content to decoding the
					// signature part.
					doStepStart(TSBASMessageProcessingStep.mpsDecodingSignature, false);
					Mime = List.getPart(1);
					Scopes = SBASCommon.hsSignatureData & 0xffff;
					short[] box3 = {(short) Scopes};
					disassembleHeader(Mime.getHeader(), box3);
					Scopes = box3[0];
					Scopes = Scopes & 0xffff;
					doHeaderParsed(Mime.getHeader(), (short) Scopes);
					// The signature part's body is decoded first, then verify checks it against
					// the signed range recorded above.
					FSignature.decode(ReceiptBody, Mime.getStreamPosBegin(), Mime.getBodyLen());
					FSignature.verify(ReceiptBody);
				}
				finally {
					Object[] listBox = {List};
					SBUtils.freeAndNil(listBox);
					List = (TElMultiPartList) listBox[0];
				}
			}
		}
		finally {
			// Frees Header only if the multipart list did not take it over, since Header was set
			// to null in that case.
			Object[] headerBox = {Header};
			SBUtils.freeAndNil(headerBox);
			Header = (TElMessageHeader) headerBox[0];
		}
		// Non-critical errors that were ignored still make the result false.
		result = FResult;
		return result;
	}
	
	/**
	 * Opens the file read-only and loads it through the single-stream overload, closing the stream
	 * afterwards even on failure.
	 */
	public final boolean load(String FileName) {
		boolean result = false;
		TElFileStream Stream = null;
		try {
			Stream = new TElFileStream(FileName, "r", false);
		}
		catch (Exception e) {
			if (SBUtils.defaultExceptionHandler(e)) {
				throw e;
			}
			// Open failures that defaultExceptionHandler does not rethrow are reported as a
			// receipt error carrying the file name.
			throw new EElASMessageError(SBASConstants.SB_AS_ERROR_CANNOT_OPEN_INPUT, "Cannot open input file: %s", FileName);
		}
		try {
			result = this.load(Stream);
		}
		finally {
			Object[] box = {Stream};
			SBUtils.freeAndNil(box);
			Stream = (TElFileStream) box[0];
		}
		return result;
	}
	
	public final void save(TElStream Stream) {
		this.save(Stream, Stream);
	}
	
	/**
	 * Writes the receipt: top header to HeadersStream, parts to BodyStream. Unsigned: text and
	 * disposition parts between multipart/report boundaries. Signed: the whole multipart/report,
	 * including its own header, is written first, then signed over that span. The signature data
	 * part follows inside the signature's own boundaries.
	 */
	public final void save(TElStream HeadersStream, TElStream BodyStream) {
		long SavedPos = 0;
		long Size = 0;
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltEDI)) {
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		// Both streams are required, even when they are the same object.
		if ((HeadersStream == null) || BodyStream == null) {
			throw new EElASMessageError("There is no output stream specified", SBASConstants.SB_AS_ERROR_NO_OUTPUT_STREAM);
		}
		// Defaults must be filled before any header is written, because the headers read the
		// charsets, encodings, date and message ID.
		validateSettings();
		if (!FSignature.getEnabled()) {
			doStepStart(TSBASMessageProcessingStep.mpsEncoding, false);
			// The hsReceipt header generates FBoundary, so it is written before the first
			// writeBoundary in the body.
			encodeHeader((short) ((SBASCommon.hsReceipt & 0xffff) | (SBASCommon.hsMessage & 0xffff)), HeadersStream);
			// Each part is its own header block plus body, preceded by a boundary line. The last
			// boundary closes the multipart.
			writeBoundary(BodyStream, false);
			encodeHeader((short) (SBASCommon.hsText & 0xffff), BodyStream);
			encodeText(BodyStream);
			writeBoundary(BodyStream, false);
			encodeHeader((short) (SBASCommon.hsDisposition & 0xffff), BodyStream);
			encodeReport(BodyStream);
			writeBoundary(BodyStream, true);
		}
		else {
			doStepStart(TSBASMessageProcessingStep.mpsEncoding, false);
			// The top header carries the signature's multipart type and the message fields. The
			// report's multipart header moves inside the signed part.
			encodeHeader((short) ((SBASCommon.hsSignature & 0xffff) | (SBASCommon.hsMessage & 0xffff)), HeadersStream);
			FSignature.writeBoundary(BodyStream, false);
			// Marks where the signed content starts: the inner multipart/report header written
			// next.
			SavedPos = BodyStream.getPosition();
			encodeHeader((short) ((SBASCommon.hsSigned & 0xffff) | (SBASCommon.hsReceipt & 0xffff)), BodyStream);
			writeBoundary(BodyStream, false);
			encodeHeader((short) ((SBASCommon.hsSigned & 0xffff) | (SBASCommon.hsText & 0xffff)), BodyStream);
			encodeText(BodyStream);
			writeBoundary(BodyStream, false);
			encodeHeader((short) ((SBASCommon.hsSigned & 0xffff) | (SBASCommon.hsDisposition & 0xffff)), BodyStream);
			encodeReport(BodyStream);
			writeBoundary(BodyStream, true);
			doStepStart(TSBASMessageProcessingStep.mpsSigning, true);
			// The signed size covers the inner header, both parts and the closing inner boundary.
			// For example, if SavedPos is 300 and the position is now 1500, the signature covers
			// 1200 bytes.
			Size = BodyStream.getPosition() - SavedPos;
			BodyStream.setPosition(SavedPos);
			// The stream is rewound so sign reads the signed span starting at SavedPos.
			FSignature.sign(BodyStream, Size);
			FSignature.writeBoundary(BodyStream, false);
			// The signature data part comes after the signed content, with its own header and
			// encoded body, and the signature's boundaries frame both parts.
			encodeHeader((short) (SBASCommon.hsSignatureData & 0xffff), BodyStream);
			FSignature.encode(BodyStream);
			FSignature.writeBoundary(BodyStream, true);
		}
	}
	
	/**
	 * Opens the file for read-write and truncates it to zero length, so a shorter receipt leaves
	 * no old bytes behind. Then it saves through the single-stream overload.
	 */
	public final void save(String FileName) {
		TElFileStream Stream = null;
		try {
			Stream = new TElFileStream(FileName, "rw", false);
			// Truncation happens inside the same try as the open, so its failures are reported the
			// same way.
			Stream.setLength(0);
		}
		catch (Exception e) {
			if (SBUtils.defaultExceptionHandler(e)) {
				throw e;
			}
			throw new EElASMessageError(SBASConstants.SB_AS_ERROR_CANNOT_OPEN_OUTPUT, "Cannot open output file: %s", FileName);
		}
		try {
			this.save(Stream);
		}
		finally {
			Object[] box = {Stream};
			SBUtils.freeAndNil(box);
			Stream = (TElFileStream) box[0];
		}
	}
	
	/**
	 * Wraps a callable looked up by instance and method name, and returns its result as a
	 * TElASReceipt.
	 */
	private static final class CreateMethodProcVar extends FpcBaseProcVarType {
		public CreateMethodProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}
		public CreateMethodProcVar(TMethod meth) {
			super(meth);
		}
		public CreateMethodProcVar() {}
		public final TElASReceipt invoke() {
			TElASReceipt result = null;
			result = (TElASReceipt) (invokeObjectFunc(new Object[]{}));
			return result;
		}
	}

	/**
	 * The shown version of this static method returns null for every class argument.
	 */
	public static TElASReceipt create__fpcvirtualclassmethod__(Class<? extends TElASReceipt> c) {
		TElASReceipt result = null;
		return result;
	}
	//Virtual class method
	public static TElASReceipt create(Class<? extends TElASReceipt> c) {
		TElASReceipt result = null;
		// Looks up create__fpcvirtualclassmethod__ by name on class c through the wrapper and
		// returns whatever that call yields.
		CreateMethodProcVar procVar = new CreateMethodProcVar();
		((CreateMethodProcVar) (new CreateMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class}
		))).fpcDeepCopy(procVar);
		result = (procVar).invoke();
		return result;
	}

}
