package ObnoRix.SSLClient;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm;

/**
 * Client-side parsing of the server key exchange message for the DHE_PSK, ECDHE_PSK and EC key
 * exchanges. Parsed values are stored in the F* fields.
 */
public class TElSSLClient extends TElSSLClass {

    protected TElDHKeyMaterial FDHParams;
    protected TElECKeyMaterial FECParams;
    protected byte[] FECKey;
    protected int FECCurve;
    protected byte[] FPSKIdentityHint;

    /**
     * Layout: a 2-byte hint length and the hint, then P, G and Ys, each with a 2-byte big-endian
     * length. On any overrun it sends a fatal handshake_failure alert, reports the error and
     * closes the connection. Bytes after Ys are not read.
     */
    protected final void sslParseDHEPSKKeyExchange(byte[] Buffer) {
        byte[] P;
        byte[] G;
        byte[] Y;
        byte[][] Ref;
        int PLen;
        int GLen;
        int YsLen;
        int Len;
        boolean Success;
        int HintLen;
        int PSKPartLen;

        P = new byte[0];
        G = new byte[0];
        Y = new byte[0];
        // SBUtils resizes and releases arrays through a one-element holder
        Ref = new byte[1][];
        try {
            Len = ((Buffer != null ? Buffer.length : 0));
            PLen = 0;
            GLen = 0;
            YsLen = 0;
            Success = false;
            PSKPartLen = 0;
            // try extracting psk identity hint
            if (Len >= 2) {
                // Big-endian length; bytes 0x00 0x05 give a hint of 5 bytes.
                HintLen = (int)((int)((Buffer[0] & 0xFF & 0xFF) << 8) | (int)(Buffer[1] & 0xFF & 0xFF));
                // A zero-length hint is accepted and leaves FPSKIdentityHint empty.
                if (Len - 2 >= HintLen) {
                    Ref[0] = FPSKIdentityHint;
                    SBUtils.setLength(Ref, HintLen);
                    FPSKIdentityHint = Ref[0];
                    SBUtils.sbMove(Buffer, 2, FPSKIdentityHint, 0, ((FPSKIdentityHint != null) ? FPSKIdentityHint.length : 0));

                    // Offset where the DH part starts; a 5-byte hint gives 7.
                    PSKPartLen = 2 + HintLen;
                    Success = true;
                }
            }

            if (Success) {
                if ((Len - PSKPartLen) < 2) {
                    Success = false;
                }
                else {
                    PLen = (int)((int)((Buffer[PSKPartLen] & 0xFF & 0xFF) << 8) | (int)(Buffer[PSKPartLen + 1] & 0xFF & 0xFF));
                    // P must fit entirely after its own 2-byte length field.
                    if ((Len - 2 - PSKPartLen) < PLen) {
                        PLen = 0;
                        Success = false;
                    }
                    else {
                        Ref[0] = P;
                        SBUtils.setLength(Ref, PLen);
                        P = Ref[0];
                        SBUtils.sbMove(Buffer, PSKPartLen + 2, P, 0, PLen);
                    }
                }
                // The 4 covers the length prefixes of P and G. With PSKPartLen 7 and PLen 3, G's
                // length sits at offsets 12 and 13, so Len must be at least 14.
                if (Success && ((Len - 4 - PLen - PSKPartLen) < 0)) {
                    Success = false;
                }
                if (Success) {
                    GLen = (int)((int)((Buffer[PSKPartLen + PLen + 2] & 0xFF & 0xFF) << 8) | (int)(Buffer[PSKPartLen + PLen + 3] & 0xFF & 0xFF));
                    if ((Len - 4 - PLen - PSKPartLen) < GLen) {
                        GLen = 0;
                        Success = false;
                    }
                    else {
                        Ref[0] = G;
                        SBUtils.setLength(Ref, GLen);
                        G = Ref[0];
                        SBUtils.sbMove(Buffer, PSKPartLen + PLen + 4, G, 0, GLen);
                    }
                }
                // The 6 covers the three 2-byte length prefixes of P, G and Ys.
                if (Success && ((Len - 6 - GLen - PLen - PSKPartLen) < 0)) {
                    Success = false;
                }
                if (Success) {
                    // Ys length sits after the two earlier prefixes, at PSKPartLen+PLen+GLen+4 and
                    // +5.
                    YsLen = (int)((int)((Buffer[PSKPartLen + PLen + GLen + 2 + 2] & 0xFF & 0xFF) << 8) | (int)(Buffer[PSKPartLen + PLen + GLen + 3 + 2] & 0xFF & 0xFF));
                    if ((Len - 6 - GLen - PLen - PSKPartLen) < YsLen) {
                        YsLen = 0;
                        Success = false;
                    }
                    else {
                        Ref[0] = Y;
                        SBUtils.setLength(Ref, YsLen);
                        Y = Ref[0];
                        SBUtils.sbMove(Buffer, PSKPartLen + PLen + GLen + 6, Y, 0, YsLen);
                    }
                }
            }

            // The alert goes out before the error is reported and the connection closed, so the
            // peer is told first.
            if (!Success) {
                this.sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
                this.doError((int)SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
                this.doCloseConnection(TSBCloseReason.crError);
            }
            else {
                // The lengths are passed explicitly, so an empty P, G or Ys reaches loadPublic as
                // length 0.
                this.FDHParams.loadPublic(P, 0, PLen, G, 0, GLen, Y, 0, YsLen);
            }
        }
        finally {
            // These run on both success and failure. FPSKIdentityHint is a field and is kept.
            SBUtils.releaseArray(new byte[][] { P });
            SBUtils.releaseArray(new byte[][] { G });
            SBUtils.releaseArray(new byte[][] { Y });
        }
    }

    /**
     * The identity hint is read here. The EC parameters are then parsed from a copy that starts
     * after the hint. The signature is checked over the whole buffer, hint included.
     */
    protected final void sslParseECDHEPSKKeyExchange(byte[] Buffer) {
        byte[] ECDHParamsAndSigBuf;
        byte[][] Ref;
        int Len;
        boolean Success;
        int HintLen;
        int PSKPartLen;
        int ECDHParamsPartLen;

        ECDHParamsAndSigBuf = new byte[0];
        Len = ((Buffer != null ? Buffer.length : 0));
        Success = false;
        PSKPartLen = 0;
        // try extracting psk identity hint
        if (Len >= 2) {
            HintLen = (int)((int)((Buffer[0] & 0xFF & 0xFF) << 8) | (int)(Buffer[1] & 0xFF & 0xFF));
            if (Len - 2 >= HintLen) {
                Ref = new byte[][] { FPSKIdentityHint };
                SBUtils.setLength(Ref, HintLen);
                FPSKIdentityHint = Ref[0];
                SBUtils.sbMove(Buffer, 2, FPSKIdentityHint, 0, ((FPSKIdentityHint != null) ? FPSKIdentityHint.length : 0));

                PSKPartLen = 2 + HintLen;
                Success = true;
            }
        }

        if (!Success) {
            this.sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
            this.doError((int)SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
            this.doCloseConnection(TSBCloseReason.crError);
        }
        else { // now parse ECDH params
            // Copy so that sslParseECKeyExchange finds the curve type byte at offset 0.
            ECDHParamsAndSigBuf = SBUtils.cloneArray(Buffer, PSKPartLen, Len - PSKPartLen);
            // Signature checking is off here because the signed data must include the hint, which
            // this copy lacks.
            ECDHParamsPartLen = sslParseECKeyExchange(TSBKeyExchangeAlgorithm.kaECDHE_PSK, ECDHParamsAndSigBuf, false );
            // A result of 0 means sslParseECKeyExchange failed, and no signature check is done.
            if (ECDHParamsPartLen != 0) {
                // Signed data is bytes 0 to PSKPartLen+ECDHParamsPartLen, and the rest is the
                // signature. With a 4-byte hint (PSKPartLen 6) and a 70-byte EC part, 76 bytes are
                // signed and the signature starts at 76.
                if (!this.ssl3ValidateKeyExchangeSignature(Buffer, 0, PSKPartLen + ECDHParamsPartLen, Buffer, PSKPartLen + ECDHParamsPartLen, Len - PSKPartLen - ECDHParamsPartLen))
                {
                    this.sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
                    this.doError((int)SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
                    this.doCloseConnection(TSBCloseReason.crError);
                }
            }
        }
    }

    /**
     * Returns the length of the curve and key part, which is the offset where the signature
     * starts, or 0 on failure. Curve type 1 is explicit prime, 2 explicit char2 and 3 named. Other
     * values match no case, and the key material is then read from offset 1.
     */
    protected final int sslParseECKeyExchange(TSBKeyExchangeAlgorithm Kex, byte[] Buffer, boolean ValidateSignature) {
        byte[] B1;
        byte[] Tmp;
        byte[][] Ref;
        int Len;
        int i;
        int j;
        int CurveType;
        int H;
        int TlsCurve;
        int Index;
        int ParamLen;
        int Tmp_N;

        B1 = new byte[0];
        Tmp = new byte[0];
        // SBUtils resizes and releases arrays through a one-element holder
        Ref = new byte[1][];
        H = 0;
        try {
            Len = ((Buffer != null ? Buffer.length : 0));
            // Under 3 bytes it returns 0 before any parsing and sends no alert.
            if (Len < 3) {
                H = 0;
                return H;
            }

            // All reads go through the copy B1, which is released in the finally block.
            Ref[0] = B1;
            SBUtils.setLength(Ref, Len);
            B1 = Ref[0];
            SBUtils.sbMove(Buffer, 0, B1, 0, Len);

            CurveType = (int)(B1[0] & 0xFF & 0xFF);
            Index = 1;

            try {
                switch (CurveType) {
                    case 1:	// explicit prime
                    case 2:	// explicit char2
                        if (CurveType != 1) {
                            // Char2 needs a 2-byte m, the Tmp_N byte and a 1-byte length before
                            // k1.
                            if (Index + 4 > Len) {
                                throw new EObnoRixError("");
                            }
                            // m is big-endian; 0x01 0x1B gives 283.
                            this.FECParams.setM( (int)(((int)(B1[Index + 1] & 0xFF & 0xFF)) | ((int) (((int)(B1[Index] & 0xFF & 0xFF)) << 8)) ));

                            // When Tmp_N is 2, two more values, k2 and k3, follow k1.
                            Tmp_N = (int)(B1[Index + 2] & 0xFF & 0xFF);
                            ParamLen = (int)(B1[Index + 3] & 0xFF & 0xFF);
                            if (Index + ParamLen + 4 <= Len) {
                                Ref[0] = Tmp;
                                SBUtils.setLength(Ref, ParamLen);
                                Tmp = Ref[0];
                                SBUtils.sbMove(B1, Index + 4, Tmp, 0, ParamLen);
                            }
                            else {
                                throw new EObnoRixError("");
                            }
                            // Limits the value to 31 bits so the shift loop below yields a
                            // non-negative int.
                            if (SBUtils.bufferBitCount(Tmp, 0, ParamLen) > 31) {
                                throw new EObnoRixError("");
                            }
                            // Big-endian accumulation; bytes 0x01 0x00 give 256, and an empty Tmp
                            // gives 0.
                            j = 0;
                            i = ((Tmp != null ? Tmp.length : 0)) - 1;
                            if (i >= 0) {
                                i--;
                                do {
                                    i++;
                                    j = (int)(((int)(j << 8) | (int)(Tmp[i] & 0xFF & 0xFF)));
                                } while (!(i == (((Tmp != null ? Tmp.length : 0)) - 1)));
                            }
                            this.FECParams.setK1(j);
                            // Skips m (2), Tmp_N (1), the length byte (1) and k1.
                            Index += (ParamLen+4);
                            // k2 and k3 are cleared first so they stay 0 unless Tmp_N is 2.
                            this.FECParams.setK2( 0);
                            this.FECParams.setK3( 0);

                            if (Tmp_N == 2) {
                                // calculating k2
                                if (Index >= Len) {
                                    throw new EObnoRixError("");
                                }
                                ParamLen = (int)(B1[Index] & 0xFF & 0xFF);
                                Ref[0] = Tmp;
                                SBUtils.setLength(Ref, ParamLen);
                                Tmp = Ref[0];
                                if (Index + ParamLen + 1 <= Len) {
                                    SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
                                }
                                else {
                                    throw new EObnoRixError("");
                                }

                                if (SBUtils.bufferBitCount(Tmp, 0, ParamLen) > 31) {
                                    throw new EObnoRixError("");
                                }
                                j = 0;
                                i = ((Tmp != null ? Tmp.length : 0)) - 1;

                                if (i >= 0) {
                                    i--;
                                    do {
                                        i++;
                                        j = (int)(((int)(j << 8) | (int)(Tmp[i] & 0xFF & 0xFF)));
                                    } while (!(i == (((Tmp != null ? Tmp.length : 0)) - 1)));
                                }
                                this.FECParams.setK2( j);
                                Index += (ParamLen+1);
                                // calculating k3
                                if (Index >= Len) {
                                    throw new EObnoRixError("");
                                }
                                ParamLen = (int)(B1[Index] & 0xFF & 0xFF);
                                if (Index + ParamLen + 1 <= Len) {
                                    Ref[0] = Tmp;
                                    SBUtils.setLength(Ref, ParamLen);
                                    Tmp = Ref[0];
                                    SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
                                }
                                else {
                                    throw new EObnoRixError("");
                                }

                                if (SBUtils.bufferBitCount(Tmp, 0, ParamLen) > 31) {
                                    throw new EObnoRixError("");
                                }
                                j = 0;
                                i = ((Tmp != null ? Tmp.length : 0)) - 1;
                                if (i >= 0) {
                                    i--;
                                    do {
                                        i++;
                                        j = (int)(((int)(j << 8) | (int)(Tmp[i] & 0xFF & 0xFF)));
                                    } while (!(i == (((Tmp != null ? Tmp.length : 0)) - 1)));
                                }
                                this.FECParams.setK3( j);
                                Index += (ParamLen+1);
                            }
                        }
                        else {
                            // p has a 1-byte length, so it is at most 255 bytes; the same applies
                            // to A, B, Base, N and H.
                            if (Index >= Len) {
                                throw new EObnoRixError("");
                            }
                            ParamLen = (int)(B1[Index] & 0xFF & 0xFF);
                            if (Index + ParamLen + 1 <= Len) {
                                Ref[0] = Tmp;
                                SBUtils.setLength(Ref, ParamLen);
                                Tmp = Ref[0];
                                SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
                            }
                            else {
                                throw new EObnoRixError("");
                            }
                            this.FECParams.setP( Tmp);
                            Index += (ParamLen+1);
                        }

                        // A
                        if (Index >= Len) {
                            throw new EObnoRixError("");
                        }
                        // Each check keeps Index + 1 + ParamLen within Len before copying, so a
                        // truncated field throws instead of reading past the end.
                        ParamLen = (int)(B1[Index] & 0xFF & 0xFF);
                        if (Index + ParamLen + 1 <= Len) {
                            Ref[0] = Tmp;
                            SBUtils.setLength(Ref, ParamLen);
                            Tmp = Ref[0];
                            SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
                        }
                        else {
                            throw new EObnoRixError("");
                        }
                        this.FECParams.setA( Tmp);
                        Index += (ParamLen+1);

                        // B
                        if (Index >= Len) {
                            throw new EObnoRixError("");
                        }
                        ParamLen = (int)(B1[Index] & 0xFF & 0xFF);
                        if (Index + ParamLen + 1 <= Len) {
                            Ref[0] = Tmp;
                            SBUtils.setLength(Ref, ParamLen);
                            Tmp = Ref[0];
                            SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
                        }
                        else {
                            throw new EObnoRixError("");
                        }
                        this.FECParams.setB( Tmp);
                        Index += (ParamLen+1);

                        // Base
                        if (Index >= Len) {
                            throw new EObnoRixError("");
                        }
                        ParamLen = (int)(B1[Index] & 0xFF & 0xFF);
                        if (Index + ParamLen + 1 <= Len) {
                            Ref[0] = Tmp;
                            SBUtils.setLength(Ref, ParamLen);
                            Tmp = Ref[0];
                            SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
                        }
                        else {
                            throw new EObnoRixError("");
                        }
                        this.FECParams.setBase( Tmp);
                        Index += (ParamLen+1);

                        // N
                        if (Index >= Len) {
                            throw new EObnoRixError("");
                        }
                        ParamLen = (int)(B1[Index] & 0xFF & 0xFF);
                        if (Index + ParamLen + 1 <= Len) {
                            Ref[0] = Tmp;
                            SBUtils.setLength(Ref, ParamLen);
                            Tmp = Ref[0];
                            SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
                        }
                        else {
                            throw new EObnoRixError("");
                        }
                        this.FECParams.setN( Tmp);
                        Index += (ParamLen+1);

                        // H
                        if (Index >= Len) {
                            throw new EObnoRixError("");
                        }
                        ParamLen = (int)(B1[Index] & 0xFF & 0xFF);
                        if (Index + ParamLen + 1 <= Len) {
                            Ref[0] = Tmp;
                            SBUtils.setLength(Ref, ParamLen);
                            Tmp = Ref[0];
                            SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
                        }
                        else {
                            throw new EObnoRixError("");
                        }
                        // The cofactor must also fit in 31 bits to be decoded into an int.
                        if (SBUtils.bufferBitCount(Tmp, 0, ParamLen) > 31) {
                            throw new EObnoRixError("");
                        }
                        // Index moves past H before the value is decoded from Tmp.
                        Index += (ParamLen+1);
                        j = 0;
                        i = ((Tmp != null ? Tmp.length : 0)) - 1;
                        if (i >= 0) {
                            i--;
                            do {
                                i++;
                                j = (int)(((int)(j << 8) | (int)(Tmp[i] & 0xFF & 0xFF)));
                            } while (!(i == (((Tmp != null ? Tmp.length : 0)) - 1)));
                        }
                        this.FECParams.setH( j);

                        break;
                    case 3:	// named curve
                        // The earlier Len >= 3 check ensures bytes 1 and 2 exist. The curve id is
                        // big-endian.
                        TlsCurve = (int)(((int)(B1[Index + 1] & 0xFF & 0xFF)) | ((int) (((int)(B1[Index] & 0xFF & 0xFF)) << 8)));
                        this.FECCurve = SBSSLCommon.getCurveByTlsCurve(TlsCurve);
                        // The type byte plus the 2-byte curve id; key material starts at 3.
                        Index = 3;
                        break;
                }

                // key material
                if (Index >= Len) {
                    throw new EObnoRixError("");
                }
                // The public point has a 1-byte length; it is copied into FECKey, which is kept
                // after return.
                ParamLen = (int)(B1[Index] & 0xFF & 0xFF);
                if (Index + ParamLen + 1 <= Len) {
                    Ref[0] = this.FECKey;
                    SBUtils.setLength(Ref, ParamLen);
                    this.FECKey = Ref[0];
                    SBUtils.sbMove(B1, Index + 1, this.FECKey, 0, ParamLen);
                }
                else {
                    throw new EObnoRixError("");
                }

                Index += (ParamLen + 1);

                // Offset just past the key material, which is both the return value and the signed
                // length.
                H = Index;

                if (ValidateSignature) {
                    // The signature covers bytes 0 to Index, and the bytes from Index to Len are
                    // the signature.
                    if (!this.ssl3ValidateKeyExchangeSignature(B1, 0, Index, B1, Index, Len - Index)) {
                        throw new EObnoRixError("");
                    }
                }
            }
            catch (java.lang.Exception e) {
                // Exceptions for which defaultExceptionHandler returns true propagate without an
                // alert. Others, including the bounds checks above, end in a fatal
                // handshake_failure.
                if (SBUtils.defaultExceptionHandler(e)) { throw e; }

                this.sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
                this.doError((int)SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
                this.doCloseConnection(TSBCloseReason.crError);

                // 0 tells the caller that parsing failed and the connection is already closed.
                H = 0;
            }
        }
        finally {
            SBUtils.releaseArray(new byte[][] { B1 });
            SBUtils.releaseArray(new byte[][] { Tmp });
        }

        return H;
    }
}
