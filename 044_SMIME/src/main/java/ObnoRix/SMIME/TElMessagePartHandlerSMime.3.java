package ObnoRix.SMIME;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.MIME.SBMIME;
import ObnoRix.MIME.SBMIMEStream;
import ObnoRix.MIME.TAnsiStringMIMEStream;
import ObnoRix.MIME.TElHeaderEncoding;
import ObnoRix.MIME.TElMessageHeaderField;
import ObnoRix.MIME.TElMessagePartHandler;
import ObnoRix.MIME.TElMultiPartList;
import ObnoRix.MIME.TElOnAssembleState;
import ObnoRix.MIME.TElOnParseState;
import org.freepascal.rtl.system;

/**
 * <summary> The handler class to encode or decode S/MIME messages.</summary>
 */
public class TElMessagePartHandlerSMime extends TElMessagePartHandler
{
	/**
	 * Any nonzero value left here after decoding makes onParse report 1 even though decoderDecode
	 * itself succeeded.
	 */
	protected short fErrors;
	/**
	 * Set once the replacement S/MIME Content-Type has been written, and cleared in state 7, so
	 * state 9 writes it only if the header pass did not.
	 */
	protected boolean fContentTypeHandled;

	//parameters for encoder
	protected boolean fEncoderSignBeforeCrypt;
	protected boolean fEncoderSignOnlyClearFormat;
	protected String fEncoderMicalg;
	/**
	 * Ordinal 0 disables every assembly step except state 0. Ordinal 1 is treated as sign-only, 2
	 * as encrypt-only, and any other value as sign-and-crypt.
	 */
	protected TElSMimeType fSMimeType;
	/**
	 * Created in state 0 only for the roles in use, so the storage for an unused role is not
	 * created there. releaseResources is called before each new pass and after the body is
	 * assembled.
	 */
	protected TElMemoryCertStorage  FIntEncoderSignCertStorage;
	protected TElMemoryCertStorage  FIntEncoderCryptCertStorage;

	protected boolean fEncoderSignRootHeader;
	/**
	 * Generated only after loadCertificates succeeds. It is used only in the multipart/signed
	 * Content-Type line.
	 */
	protected String fBoundary;
	/**
	 * When true, the part's own Content-Type, Content-Transfer-Encoding and Content-Disposition
	 * are swallowed and replaced by one S/MIME header block.
	 */
	protected boolean fHideContentFields;

	/**
	 * Drives S/MIME encoding across the assembly states. State 0 picks the mode and loads
	 * certificates, state 1 writes the body, and states 4, 7, 8 and 9 decide which header fields
	 * this handler takes over. It always returns 0.
	 */
	protected int onAssemble(TAnsiStringMIMEStream Destination, String Charset, TElHeaderEncoding HeaderEncoding, String BodyEncoding, String AttachEncoding, TElOnAssembleState State, int Item, String sBoundary, TSBBoolean bIsHandled, TSBBoolean bStopAssemble)
	{
		String s;
		byte[] writer = new byte[0];
		int result = 0;
		TElMessageHeaderField h;
		h = null;
		result = 0;

		// Each call starts unhandled. Only the branches below that claim a field set it back to
		// true.
		TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
		if (!TSBBoolean.assign(bStopAssemble))
		{
			// State 0 must run while no S/MIME type is chosen yet, because it is what chooses one.
			// Every other state is ignored until then.
			if (State.fpcOrdinal() == 0 || fSMimeType.fpcOrdinal() != 0)
			{
				switch (State.fpcOrdinal())
				{
					case 0:
						// Drops certificate storages left from an earlier pass before new ones are
						// allocated.
						releaseResources();
						// A part with no parent message is left alone even if signing or
						// encryption is requested.
						if ((getEncoderSigned() || getEncoderCrypted()) && (super.fElMessagePart.getParentMessage() != null))
						{
							if (getEncoderSigned() && getEncoderCrypted())
							{
								fSMimeType = TElSMimeType.smtSignAndCrypt;
								FIntEncoderCryptCertStorage = new TElMemoryCertStorage(null);
								FIntEncoderSignCertStorage = new TElMemoryCertStorage(null);
							}
							else
								if (getEncoderSigned())
								{
									fSMimeType = TElSMimeType.smtSignOnly;
									FIntEncoderSignCertStorage = new TElMemoryCertStorage(null);
								}
								else
									if (getEncoderCrypted())
									{
										fSMimeType = TElSMimeType.smtCryptOnly;
										FIntEncoderCryptCertStorage = new TElMemoryCertStorage(null);
									}
									else
									{
										return result;
									}

							// Storage for an unused role is passed as it stands, because only the
							// storages for the chosen roles were created above. No boundary is
							// generated if loading fails.
							if (loadCertificates(FIntEncoderSignCertStorage, FIntEncoderCryptCertStorage))
							{
								fBoundary = TElMultiPartList.generateBoundary();
							}
						}
						break;
					case 1:
						// The body is written only if neither flag is set. Either flag alone skips
						// assembly but still frees the resources.
						if (!TSBBoolean.or(bIsHandled, bStopAssemble))
						{
							try
							{
								switch (fSMimeType.fpcOrdinal())
								{
									case 1:
										// Destination is passed twice, as both the source and the
										// target of the signed body.
										assembleSigned(Destination, Destination, false, fEncoderSignOnlyClearFormat, Charset, HeaderEncoding);
										break;
									case 2:
										assembleEncrypted(Destination, Destination, false, Charset, HeaderEncoding);
										break;
									default:
										assembleSignedAndEncrypted(Destination, Charset, HeaderEncoding);
										break;
								}

							}
							finally
							{
								// Runs even if assembly throws, so certificate storages never
								// outlive the body pass.
								releaseResources();
							}
							result = 0;
						}
						else
						{
							releaseResources();
						}
						break;
					case 4:
						// Claims the state only while content fields are kept visible.
						if (!fHideContentFields)
						{
							TSBBoolean.assign(true).fpcDeepCopy(bIsHandled);
						}
						break;
					case 7:
						// Reset so that each assembly decides afresh whether Content-Type was
						// already replaced.
						fContentTypeHandled = false;
						break;
					case 8:
						if (!fHideContentFields)
						{
							h = super.fElMessagePart.getHeader().getField(Item);
							if (h != null)
							{
								// These two fields stay unhandled and are left to the default
								// writer. Every other field is claimed when it is message-scoped,
								// or when the root header is not being signed.
								if (SBMIME.wideSameText(h.getName(), "Content-Type") || SBMIME.wideSameText(h.getName(), "Content-Transfer-Encoding"))
								{
									TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
								}
								else
								{
									TSBBoolean.assign((SBMIME.isMessageScopeField(h.getName()) || !fEncoderSignRootHeader)).fpcDeepCopy(bIsHandled);
								}
							}
						}
						else
						{
							h = super.fElMessagePart.getHeader().getField(Item);
							if (h != null)
							{
								// In hiding mode the original Content-Type is claimed and replaced
								// in place by the S/MIME header.
								if (SBMIME.wideSameText(h.getName(), "Content-Type"))
								{
									TSBBoolean.assign(true).fpcDeepCopy(bIsHandled);
									fContentTypeHandled = true;
									switch (fSMimeType.fpcOrdinal())
									{
										case 1:
											if (!fEncoderSignOnlyClearFormat)
											{
												// This pkcs7-mime block carries its own
												// Content-Transfer-Encoding and Content-Disposition,
												// which is why the originals of those fields are
												// swallowed below.
												s = SBStrUtils.format("Content-Type: application/pkcs7-mime; smime-type=signed-data;\r\n\tname=smime.p7m; charset=\"%s\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7m\r\n", 
													new Object[] { Charset});
												writer = SBUtils.bytesOfString(s);
												// The string is passed through a one-element array
												// so the helper can clear the slot. The slot's value
												// is then read back into s. The same pattern follows
												// for writer.
												String[] strs = new String[1];
                                                system.fpc_initialize_array_unicodestring(strs, 0);
                                                String[] strsCopy = strs;
                                                strsCopy[0] = s;
                                                SBUtils.releaseString(strsCopy);
                                                s = strsCopy[0];
                                                SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                                byte[][] arrs = new byte[1][];
                                                system.fpc_initialize_array_dynarr(arrs, 0);
                                                byte[][] arrsCopy = arrs;
                                                arrsCopy[0] = writer;
                                                SBUtils.releaseArray(arrsCopy);
                                                writer = arrsCopy[0];
											}
											else
											{
												// The clear-signed form keeps the body readable. Its
												// boundary and micalg come from fBoundary and
												// fEncoderMicalg, set before this state.
												s = SBStrUtils.format("Content-Type: multipart/signed; charset=\"%s\";\r\n\tprotocol=\"application/pkcs7-signature\"; micalg=%s;\r\n\tboundary=\"%s\"\r\n", new Object[] { Charset, fEncoderMicalg, fBoundary});
												writer = SBUtils.bytesOfString(s);
												String[] strs = new String[1];
                                                system.fpc_initialize_array_unicodestring(strs, 0);
                                                String[] strsCopy = strs;
                                                strsCopy[0] = s;
                                                SBUtils.releaseString(strsCopy);
                                                s = strsCopy[0];
                                                SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                                byte[][] arrs = new byte[1][];
                                                system.fpc_initialize_array_dynarr(arrs, 0);
                                                byte[][] arrsCopy = arrs;
                                                arrsCopy[0] = writer;
                                                SBUtils.releaseArray(arrsCopy);
                                                writer = arrsCopy[0];
											}
											return result;
										case 2:
										{
											s = SBStrUtils.format("Content-Type: application/pkcs7-mime; smime-type=enveloped-data;\r\n\tname=smime.p7m; charset=\"%s\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7m\r\n", 
												new Object[] { Charset});
											writer = SBUtils.bytesOfString(s);
											String[] strs = new String[1];
                                            system.fpc_initialize_array_unicodestring(strs, 0);
                                            String[] strsCopy = strs;
                                            strsCopy[0] = s;
                                            SBUtils.releaseString(strsCopy);
                                            s = strsCopy[0];
                                            SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                            byte[][] arrs = new byte[1][];
                                            system.fpc_initialize_array_dynarr(arrs, 0);
                                            byte[][] arrsCopy = arrs;
                                            arrsCopy[0] = writer;
                                            SBUtils.releaseArray(arrsCopy);
                                            writer = arrsCopy[0];
											return result;
										}
									}
			
									// Sign-and-crypt: the header describes the outer layer.
									// Signing first leaves an envelope outside. Otherwise the
									// outer layer is the signature, in pkcs7-mime or clear form.
									if (!fEncoderSignBeforeCrypt)
									{
										if (!fEncoderSignOnlyClearFormat)
										{
											s = SBStrUtils.format("Content-Type: application/pkcs7-mime; smime-type=signed-data;\r\n\tname=smime.p7m; charset=\"%s\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7m\r\n", 
												new Object[] { Charset});
											writer = SBUtils.bytesOfString(s);
											String[] strs = new String[1];
                                            system.fpc_initialize_array_unicodestring(strs, 0);
                                            String[] strsCopy = strs;
                                            strsCopy[0] = s;
                                            SBUtils.releaseString(strsCopy);
                                            s = strsCopy[0];
                                            SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                            byte[][] arrs = new byte[1][];
                                            system.fpc_initialize_array_dynarr(arrs, 0);
                                            byte[][] arrsCopy = arrs;
                                            arrsCopy[0] = writer;
                                            SBUtils.releaseArray(arrsCopy);
                                            writer = arrsCopy[0];
										}
										else
										{
											s = SBStrUtils.format("Content-Type: multipart/signed; charset=\"%s\";\r\n\tprotocol=\"application/pkcs7-signature\"; micalg=%s;\r\n\tboundary=\"%s\"\r\n", new Object[] { Charset, fEncoderMicalg, fBoundary});
											writer = SBUtils.bytesOfString(s);
											String[] strs = new String[1];
                                            system.fpc_initialize_array_unicodestring(strs, 0);
                                            String[] strsCopy = strs;
                                            strsCopy[0] = s;
                                            SBUtils.releaseString(strsCopy);
                                            s = strsCopy[0];
                                            SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                            byte[][] arrs = new byte[1][];
                                            system.fpc_initialize_array_dynarr(arrs, 0);
                                            byte[][] arrsCopy = arrs;
                                            arrsCopy[0] = writer;
                                            SBUtils.releaseArray(arrsCopy);
                                            writer = arrsCopy[0];
										}
									}
									else
									{
										s = SBStrUtils.format("Content-Type: application/pkcs7-mime; smime-type=enveloped-data;\r\n\tname=smime.p7m; charset=\"%s\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7m\r\n", 
											new Object[] { Charset});
										writer = SBUtils.bytesOfString(s);
										String[] strs = new String[1];
                                        system.fpc_initialize_array_unicodestring(strs, 0);
                                        String[] strsCopy = strs;
                                        strsCopy[0] = s;
                                        SBUtils.releaseString(strsCopy);
                                        s = strsCopy[0];
                                        SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                        byte[][] arrs = new byte[1][];
                                        system.fpc_initialize_array_dynarr(arrs, 0);
                                        byte[][] arrsCopy = arrs;
                                        arrsCopy[0] = writer;
                                        SBUtils.releaseArray(arrsCopy);
                                        writer = arrsCopy[0];
									}
			
								}
								else
								{
									// Swallowed in hiding mode regardless of the S/MIME type,
									// since the replacement header supplies or omits them.
									if (SBMIME.wideSameText(h.getName(), "Content-Transfer-Encoding"))
									{
										TSBBoolean.assign(true).fpcDeepCopy(bIsHandled);
									}
									else
									{
										if (SBMIME.wideSameText(h.getName(), "Content-Disposition"))
										{
											TSBBoolean.assign(true).fpcDeepCopy(bIsHandled);
										}
									}
								}
							}
						}
						break;
					case 9:
						// Fallback for a header with no Content-Type field. It writes the same
						// S/MIME block once, at the end of the header.
						if (!fContentTypeHandled && fHideContentFields)
						{
							fContentTypeHandled = true;
							switch (fSMimeType.fpcOrdinal())
							{
								case 1:
									if (!fEncoderSignOnlyClearFormat)
									{
										s = SBStrUtils.format("Content-Type: application/pkcs7-mime; smime-type=signed-data;\r\n\tname=smime.p7m; charset=\"%s\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7m\r\n", 
											new Object[] { Charset});
										writer = SBUtils.bytesOfString(s);
										String[] strs = new String[1];
                                        system.fpc_initialize_array_unicodestring(strs, 0);
                                        String[] strsCopy = strs;
                                        strsCopy[0] = s;
                                        SBUtils.releaseString(strsCopy);
                                        s = strsCopy[0];
                                        SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                        byte[][] arrs = new byte[1][];
                                        system.fpc_initialize_array_dynarr(arrs, 0);
                                        byte[][] arrsCopy = arrs;
                                        arrsCopy[0] = writer;
                                        SBUtils.releaseArray(arrsCopy);
                                        writer = arrsCopy[0];
									}
									else
									{
										s = SBStrUtils.format("Content-Type: multipart/signed; charset=\"%s\";\r\n\tprotocol=\"application/pkcs7-signature\"; micalg=%s;\r\n\tboundary=\"%s\"\r\n", new Object[] { Charset, fEncoderMicalg, fBoundary});
										writer = SBUtils.bytesOfString(s);
										String[] strs = new String[1];
                                        system.fpc_initialize_array_unicodestring(strs, 0);
                                        String[] strsCopy = strs;
                                        strsCopy[0] = s;
                                        SBUtils.releaseString(strsCopy);
                                        s = strsCopy[0];
                                        SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                        byte[][] arrs = new byte[1][];
                                        system.fpc_initialize_array_dynarr(arrs, 0);
                                        byte[][] arrsCopy = arrs;
                                        arrsCopy[0] = writer;
                                        SBUtils.releaseArray(arrsCopy);
                                        writer = arrsCopy[0];
									}
									return result;
								case 2:
								{
									s = SBStrUtils.format("Content-Type: application/pkcs7-mime; smime-type=enveloped-data;\r\n\tname=smime.p7m; charset=\"%s\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7m\r\n", 
										new Object[] { Charset});
									writer = SBUtils.bytesOfString(s);
									String[] strs = new String[1];
                                    system.fpc_initialize_array_unicodestring(strs, 0);
                                    String[] strsCopy = strs;
                                    strsCopy[0] = s;
                                    SBUtils.releaseString(strsCopy);
                                    s = strsCopy[0];
                                    SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                    byte[][] arrs = new byte[1][];
                                    system.fpc_initialize_array_dynarr(arrs, 0);
                                    byte[][] arrsCopy = arrs;
                                    arrsCopy[0] = writer;
                                    SBUtils.releaseArray(arrsCopy);
                                    writer = arrsCopy[0];
									return result;
								}
							}

							if (!fEncoderSignBeforeCrypt)
							{
								if (!fEncoderSignOnlyClearFormat)
								{
									s = SBStrUtils.format("Content-Type: application/pkcs7-mime; smime-type=signed-data;\r\n\tname=smime.p7m; charset=\"%s\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7m\r\n", 
										new Object[] { Charset});
									writer = SBUtils.bytesOfString(s);
									String[] strs = new String[1];
                                    system.fpc_initialize_array_unicodestring(strs, 0);
                                    String[] strsCopy = strs;
                                    strsCopy[0] = s;
                                    SBUtils.releaseString(strsCopy);
                                    s = strsCopy[0];
                                    SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                    byte[][] arrs = new byte[1][];
                                    system.fpc_initialize_array_dynarr(arrs, 0);
                                    byte[][] arrsCopy = arrs;
                                    arrsCopy[0] = writer;
                                    SBUtils.releaseArray(arrsCopy);
                                    writer = arrsCopy[0];
								}
								else
								{
									s = SBStrUtils.format("Content-Type: multipart/signed; charset=\"%s\";\r\n\tprotocol=\"application/pkcs7-signature\"; micalg=%s;\r\n\tboundary=\"%s\"\r\n", new Object[] { Charset, fEncoderMicalg, fBoundary});
									writer = SBUtils.bytesOfString(s);
									String[] strs = new String[1];
                                    system.fpc_initialize_array_unicodestring(strs, 0);
                                    String[] strsCopy = strs;
                                    strsCopy[0] = s;
                                    SBUtils.releaseString(strsCopy);
                                    s = strsCopy[0];
                                    SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                    byte[][] arrs = new byte[1][];
                                    system.fpc_initialize_array_dynarr(arrs, 0);
                                    byte[][] arrsCopy = arrs;
                                    arrsCopy[0] = writer;
                                    SBUtils.releaseArray(arrsCopy);
                                    writer = arrsCopy[0];
								}
							}
							else
							{
								s = SBStrUtils.format("Content-Type: application/pkcs7-mime; smime-type=enveloped-data;\r\n\tname=smime.p7m; charset=\"%s\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7m\r\n", 
									new Object[] { Charset});
								writer = SBUtils.bytesOfString(s);
								String[] strs = new String[1];
                                system.fpc_initialize_array_unicodestring(strs, 0);
                                String[] strsCopy = strs;
                                strsCopy[0] = s;
                                SBUtils.releaseString(strsCopy);
                                s = strsCopy[0];
                                SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                byte[][] arrs = new byte[1][];
                                system.fpc_initialize_array_dynarr(arrs, 0);
                                byte[][] arrsCopy = arrs;
                                arrsCopy[0] = writer;
                                SBUtils.releaseArray(arrsCopy);
                                writer = arrsCopy[0];
							}

						}
						break;
				}

			}

		}
		else
			if (State.fpcOrdinal() == 1)
			{
				// A stop request during the body state still frees the certificate storages.
				releaseResources();
			}

		return result;

	}

	/**
	 * Decodes the part when parsing reaches state 15. It returns 9 if decoderDecode fails, 1 if it
	 * succeeds but fErrors is nonzero, and 0 otherwise, including for every other state.
	 */
	protected int onParse(TElStream Source, String Boundary, String HeaderCharset, String BodyCharset, short AOptions, boolean IgnoreHeaderNativeCharset, boolean IgnoreBodyNativeCharset, boolean bActivatePartHandlers, TElOnParseState State, int Item, TSBBoolean bIsHandled, TSBBoolean bStopParse)
	{
		int result = 0;
		result = 0;
		if (State.fpcOrdinal() == 15)
		{
			// Decoding is skipped only when both flags are set. This differs from onAssemble,
			// where either flag alone skips the body.
			if (!TSBBoolean.and(bIsHandled, bStopParse))
			{
				if (!decoderDecode(HeaderCharset, BodyCharset, AOptions, IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset, bActivatePartHandlers, this))
				{
					result = 9;
				}
				else
				{
					if (fErrors != 0)
					{
						result = 1;
					}
				}
			}
		}

		return result;
	}

}
