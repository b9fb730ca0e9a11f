package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtension;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TElSessionTicketSSLExtension;
import ObnoRix.SSLCommon.TSBCertificateStatusType;
import ObnoRix.SSLCommon.TSBExtensionsReceivedEvent;

public class TElSSLClient extends TElSSLClass {

	protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
	protected TElClientSSLExtensions FExtensions;
    protected TElServerSSLExtensions FPeerExtensions;
    protected int FMaxFragmentLength;
    protected byte[] FSessionTicket;
    protected boolean FUseNewClientCertificateTypeExtension;
    protected boolean FUseNewServerCertificateTypeExtension;

    /**
     * Reads a server extension list: a 2-byte big-endian total length at StartIndex, then entries
     * made of a 2-byte type, a 2-byte length and the data. Size bounds the whole list including
     * the prefix. Known types fill the matching slot of FPeerExtensions; the rest go to its other
     * list.
     */
    protected final void tls1ParseExtensions(byte[] Buffer, int StartIndex, int Size) {
    	byte[] extData = new byte[0];
    	int Len = 0;
    	int Index = 0;
    	int ExtType = 0;
    	int ExtLen = 0;
    	int OldCount = 0;
    	TElSessionTicketSSLExtension Ticket = null;
    	if (Size >= 2) {
            Len = (((int)Buffer[StartIndex] & 0xFF) << 8) | ((int)Buffer[StartIndex + 1] & 0xFF);
            // The declared list length must fit after its own 2-byte prefix. Otherwise nothing is
            // parsed, the certificate-type and heartbeat flags keep their old values, and the
            // callback is not fired.
            if (Len + 2 <= Size) {
                // These are cleared on each call, so a newer certificate-type extension from an
                // earlier message cannot suppress type 9 here.
                FUseNewClientCertificateTypeExtension = false;
                FUseNewServerCertificateTypeExtension = false;
                Index = 2;
                try {
                    // Each entry needs a 4-byte header, and 1 to 3 trailing bytes are ignored. For
                    // example, the list bytes 00 09 | 00 17 00 00 | FF 01 00 01 00 give Len 9. The
                    // first entry (type 23, empty) leaves 5, and the second (type 65281, one byte
                    // of data) leaves 0.
                    while ((Len > 0) && (Len >= 4)) {
                        ExtType = (((int)Buffer[StartIndex + Index] & 0xFF) << 8) | ((int)Buffer[StartIndex + (Index + 1)] & 0xFF);
                        ExtLen = (((int)Buffer[StartIndex + (Index + 2)] & 0xFF) << 8) | ((int)Buffer[StartIndex + (Index + 3)] & 0xFF);
                        Len -= 4;
                        Index += 4;
                        // An entry longer than what remains stops the loop. Entries already
                        // applied stay applied, and the negotiation checks below still run.
                        if (ExtLen <= Len) {
                            byte[][] extDataRef = new byte[][] { extData };
                            SBUtils.setLength(extDataRef, ExtLen);
                            extData = extDataRef[0];
                            SBUtils.sbMove(Buffer, Index + StartIndex, extData, 0, ExtLen);
                            parse: {
                                // known extension types are matched by stepping through the gaps between them
                                int rest = ExtType;
                                // rest is ExtType minus the steps taken so far, so the matches
                                // below pick out types 0, 1, 2, 3, 4, 5, 6, then 9, 10, 11, 15,
                                // 17, 19, 20, 23, 35 and 65281. Changing one subtraction or moving
                                // one step shifts every match after it.
                                if (rest >= 0) {
                                    if (rest == 0) {
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getServerName()).setServer(true);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getServerName()).setExtensionData(extData);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getServerName()).setEnabled(true);
                                        break parse;
                                    }
                                    if (rest == 1) {
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getMaxFragmentLength()).setServer(true);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getMaxFragmentLength()).setExtensionData(extData);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getMaxFragmentLength()).setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 1;
                                    if (rest == 1) {
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getClientCertURLs()).setServer(true);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getClientCertURLs()).setExtensionData(extData);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getClientCertURLs()).setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 1;
                                    if (rest == 1) {
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getTrustedCAs()).setServer(true);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getTrustedCAs()).setExtensionData(extData);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getTrustedCAs()).setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 1;
                                    if (rest == 1) {
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getTruncatedHMAC()).setServer(true);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getTruncatedHMAC()).setExtensionData(extData);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getTruncatedHMAC()).setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 1;
                                    if (rest == 1) {
                                        ((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus().setStatusType(TSBCertificateStatusType.cstOCSP);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus()).setServer(true);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus()).setExtensionData(extData);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus()).setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 1;
                                    if (rest == 1) {
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getUserName()).setServer(true);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getUserName()).setExtensionData(extData);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getUserName()).setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 1;
                                    // Type 9 fills both certificate-type slots, but only those not
                                    // already set by type 19 or 20 earlier in this list. If 19 or
                                    // 20 come later, they overwrite it. Either way the newer types
                                    // win.
                                    if (rest == 3) {
                                        if (FUseNewServerCertificateTypeExtension == false) {
                                            ((TElCustomSSLExtension)FPeerExtensions.getServerCertificateType()).setServer(true);
                                            ((TElCustomSSLExtension)FPeerExtensions.getServerCertificateType()).setExtensionData(extData);
                                            ((TElCustomSSLExtension)FPeerExtensions.getServerCertificateType()).setEnabled(true);
                                        }
                                        if (FUseNewClientCertificateTypeExtension == false) {
                                            ((TElCustomSSLExtension)FPeerExtensions.getClientCertificateType()).setServer(true);
                                            ((TElCustomSSLExtension)FPeerExtensions.getClientCertificateType()).setExtensionData(extData);
                                            ((TElCustomSSLExtension)FPeerExtensions.getClientCertificateType()).setEnabled(true);
                                        }
                                        break parse;
                                    }
                                    rest -= 3;
                                    if (rest == 1) {
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getECCurves()).setServer(true);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getECCurves()).setExtensionData(extData);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getECCurves()).setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 1;
                                    if (rest == 1) {
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getECPoints()).setServer(true);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getECPoints()).setExtensionData(extData);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getECPoints()).setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 1;
                                    if (rest == 4) {
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getHeartbeat()).setServer(true);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getHeartbeat()).setExtensionData(extData);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getHeartbeat()).setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 4;
                                    if (rest == 2) {
                                        ((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus().setStatusType(TSBCertificateStatusType.cstMultiOCSP);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus()).setServer(true);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus()).setExtensionData(extData);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus()).setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 2;
                                    if (rest == 2) {
                                        ((TElCustomSSLExtension)FPeerExtensions.getClientCertificateType()).setServer(true);
                                        ((TElCustomSSLExtension)FPeerExtensions.getClientCertificateType()).setExtensionData(extData);
                                        ((TElCustomSSLExtension)FPeerExtensions.getClientCertificateType()).setEnabled(true);
                                        FUseNewClientCertificateTypeExtension = true;
                                        break parse;
                                    }
                                    rest -= 2;
                                    if (rest == 1) {
                                        ((TElCustomSSLExtension)FPeerExtensions.getServerCertificateType()).setServer(true);
                                        ((TElCustomSSLExtension)FPeerExtensions.getServerCertificateType()).setExtensionData(extData);
                                        ((TElCustomSSLExtension)FPeerExtensions.getServerCertificateType()).setEnabled(true);
                                        FUseNewServerCertificateTypeExtension = true;
                                        break parse;
                                    }
                                    rest -= 1;
                                    // Type 23 carries no data, so only its presence is recorded.
                                    if (rest == 3) {
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getExtendedMasterSecret()).setServer(true);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getExtendedMasterSecret()).setEnabled(true);
                                        break parse;
                                    }
                                    rest -= 3;
                                    if (rest == 12) {
                                        ((TElCustomSSLExtensions)FPeerExtensions).setStatelessTLS(true);
                                        // The ticket is read into FSessionTicket before the
                                        // temporary extension is freed in finally, which also runs
                                        // if reading the data throws.
                                        Ticket = new TElSessionTicketSSLExtension();
                                        try {
                                            ((TElCustomSSLExtension)Ticket).setExtensionData(extData);
                                            FSessionTicket = SBUtils.cloneArray(Ticket.getTicket());
                                        } finally {
                                            Object[] ticketRef = new Object[] { Ticket };
                                            SBUtils.freeAndNil(ticketRef);
                                            Ticket = (TElSessionTicketSSLExtension)ticketRef[0];
                                        }
                                        break parse;
                                    }
                                    rest -= 12;
                                    // By now rest equals ExtType minus 35, so 65246 matches type
                                    // 65281 (0xFF01).
                                    if (rest == 65246) {
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getRenegotiationInfo()).setServer(true);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getRenegotiationInfo()).setExtensionData(extData);
                                        ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getRenegotiationInfo()).setEnabled(true);
                                        break parse;
                                    }
                                }
                                // Unmatched types, repeats included, are appended to the other
                                // list in arrival order. Matched types instead overwrite their
                                // single slot.
                                OldCount = ((TElCustomSSLExtensions)FPeerExtensions).getOtherCount();
                                ((TElCustomSSLExtensions)FPeerExtensions).setOtherCount(OldCount + 1);
                                ((TElCustomSSLExtensions)FPeerExtensions).getOtherExtension(OldCount).setExtensionData(extData);
                                ((TElCustomSSLExtensions)FPeerExtensions).getOtherExtension(OldCount).setExtensionType(ExtType);
                            }
                            Index += ExtLen;
                            Len -= ExtLen;
                        }
                        else
                            break;
                    }
                    // Truncated HMAC takes effect only when both sides enabled it and the suite
                    // has a MAC. The MAC is then cut to 10 bytes (80 bits).
                    if ((((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getTruncatedHMAC()).getEnabled()) && (((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getTruncatedHMAC()).getEnabled()) && ((FTLS1CurrentCipherSuite.HashSize & 0xFF & 0xFF) > 0))
                        FTLS1CurrentCipherSuite.RealHashSize = 10;
                    // The fragment limit changes only if both sides enabled the extension and the
                    // peer echoed our value. Otherwise FMaxFragmentLength keeps its previous
                    // value. Ordinals 0 to 3 map to 512, 1024, 2048 and 4096; any other ordinal
                    // gives 2048.
                    if (((((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getMaxFragmentLength()).getEnabled())) && (((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getMaxFragmentLength()).getEnabled()))
                        if (((TElCustomSSLExtensions)FPeerExtensions).getMaxFragmentLength().getMaxLength().fpcOrdinal() == ((TElCustomSSLExtensions)FExtensions).getMaxFragmentLength().getMaxLength().fpcOrdinal())
                            { int maxLength = ((TElCustomSSLExtensions)FExtensions).getMaxFragmentLength().getMaxLength().fpcOrdinal(); if (maxLength >= 0) { if (maxLength == 0) { FMaxFragmentLength = 512;  } else { if (maxLength == 1) { FMaxFragmentLength = 1024;  } else { maxLength--; if (maxLength == 1) { FMaxFragmentLength = 2048;  } else { maxLength--; if (maxLength == 1) { FMaxFragmentLength = 4096;  } else { FMaxFragmentLength = 2048;  }  }  }  }  } else { FMaxFragmentLength = 2048;  } }
                    // Responses are allowed when our own heartbeat mode is 1, and requests (next
                    // check) when the peer's mode is 1. Both flags are recomputed on every parsed
                    // list and drop to false whenever either side lacks the extension.
                    if ((((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getHeartbeat()).getEnabled()) && (((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getHeartbeat()).getEnabled()) && ((((TElCustomSSLExtensions)FExtensions).getHeartbeat().getMode() & 0xFF) == (int) 1))
                        FHeartbeatAllowResponse = true;
                    else
                        FHeartbeatAllowResponse = false;
                    if ((((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getHeartbeat()).getEnabled()) && (((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getHeartbeat()).getEnabled()) && ((((TElCustomSSLExtensions)FPeerExtensions).getHeartbeat().getMode() & 0xFF) == (int) 1))
                        FHeartbeatAllowRequest = true;
                    else
                        FHeartbeatAllowRequest = false;
                    // Fires once per parsed list, after all entries and negotiated settings are
                    // applied, and only when a handler is attached.
                    if (((TSBExtensionsReceivedEvent)FOnExtensionsReceived).method.code != null)
                        ((TSBExtensionsReceivedEvent)FOnExtensionsReceived).invoke(this);
                } finally { // Release
                    // extData is released even when a setter or the callback throws.
                    byte[][] extDataRef = new byte[][] { extData };
                    SBUtils.releaseArray(extDataRef);
                    extData = extDataRef[0];
                } 
            }
        }
    }

}
