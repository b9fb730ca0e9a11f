/*
 * Builds, signs and serialises a certificate revocation list with the private key of a given
 * certificate, as DER or PEM, into byte arrays or streams. The stream and PEM methods all reach
 * internalSaveToBuffer. It chooses a signature algorithm from the certificate's key algorithm and
 * FPreferredHashAlg, takes the issuer from the certificate's subject, and assembles the outer tag
 * around the signature from signCertList. Callers use two passes: a call with Size 0 reports the
 * needed length, and a second call with an array of that length does the real work. As side
 * effects a successful save rewrites the inherited FSignatureAlgorithm, FIssuer, FTBS, FSignature
 * and FCRLBinary.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElCRLError;
import ObnoRix.Base.SBPEM;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElAlgorithmIdentifier;
import ObnoRix.Base.TElCertificateRevocationList;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyCryptoFactory;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAPSSAlgorithmIdentifier;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBInteger;

public class TElCertificateRevocationListEx extends TElCertificateRevocationList
{
  /**
   * Preferred hash code that steers the signature algorithm choice in internalSaveToBuffer; the
   * default 32767 matches no case in any table, so each key type falls to its default (3, 5 or
   * 15).
   */
  int FPreferredHashAlg = 32767;

  /**
   * Signs Buffer (the encoded TBS part) with Certificate's key under FSignatureAlgorithm and
   * returns the signature bytes; with SizeCheck true it returns a zero-filled array of the
   * signature length and leaves FTBS and FSignature unchanged.
   */
  protected final byte[] signCertList(byte[] Buffer, TElX509Certificate Certificate, boolean SizeCheck)
  {
    byte[]  result = new byte[0];
    TElPublicKeyCrypto Crypto;
    TElPublicKeyMaterial KeyMaterial;
    TElPublicKeyCryptoFactory Factory;
    int SigSize;
    Crypto = null;
    KeyMaterial = null;
    Factory = null;
    SigSize = 0;
    // The factory is needed only to create Crypto, so it is freed in the finally block right away,
    // even if createInstance or getKeyMaterial throws.
    Factory = new TElPublicKeyCryptoFactory((org.freepascal.rtl.TObject) null);
    try
    {
      Crypto = Factory.createInstance(super.FSignatureAlgorithm.getAlgorithm());
      KeyMaterial = Certificate.getKeyMaterial();
    }
    finally
    {
      Object[] factoryRef = new Object[1];
      factoryRef[0] = Factory;
      SBUtils.freeAndNil(factoryRef);
      Factory = (TElPublicKeyCryptoFactory) factoryRef[0];
    }
    // If no crypto object exists for the algorithm or the certificate has no key material,
    // EElCRLError is thrown; internalSaveToBuffer turns that into 8715 unless the default
    // exception handler asks to rethrow.
    if ((Crypto != null) && (KeyMaterial != null))
    {
      try
      {
        // Key material and crypto both load parameters from the same FSignatureAlgorithm, so
        // RSA-PSS parameters copied in internalSaveToBuffer reach both.
        KeyMaterial.loadParameters(super.FSignatureAlgorithm);
        Crypto.setKeyMaterial(KeyMaterial);
        if ((Object) Crypto instanceof TElRSAPublicKeyCrypto)
          ((TElRSAPublicKeyCrypto) Crypto).setUseAlgorithmPrefix(true);
        Crypto.loadParameters(super.FSignatureAlgorithm);
        SigSize = 0;
        // This call gets an empty output array and SigSize 0, and the length it returns is used to
        // size result before anything is signed.
        SigSize = Crypto.signDetached(Buffer, 0, (Buffer != null ? Buffer.length : 0), result, 0, SigSize);
        byte[][] resultRef = new byte[1][];
        org.freepascal.rtl.system.fpc_initialize_array_dynarr(resultRef,0);
        resultRef[0] = result;
        SBUtils.setLength(resultRef, SigSize);
        result = resultRef[0];
        // SizeCheck is true on the measuring pass (Size 0), where only the signature length
        // matters, so the array is zero-filled instead of signed and the TBS and signature fields
        // are left alone.
        if (!SizeCheck)
        {
          // Real signing pass: SigSize takes the length actually written and result is cut to it,
          // so a signature shorter than the first estimate carries no trailing bytes.
          SigSize = Crypto.signDetached(Buffer, 0, (Buffer != null ? Buffer.length : 0), result, 0, SigSize);
          byte[][] sigRef = new byte[1][];
          org.freepascal.rtl.system.fpc_initialize_array_dynarr(sigRef,0);
          sigRef[0] = result;
          SBUtils.setLength(sigRef, SigSize);
          result = sigRef[0];
          byte[][] tbsRef = new byte[1][];
          org.freepascal.rtl.system.fpc_initialize_array_dynarr(tbsRef,0);
          // FTBS and FSignature are resized to the TBS and signature lengths and then filled from
          // Buffer and result, so after a real save they hold what was signed.
          tbsRef[0] = super.FTBS;
          SBUtils.setLength(tbsRef, (Buffer != null ? Buffer.length : 0));
          super.FTBS = tbsRef[0];
          byte[][] signatureRef = new byte[1][];
          org.freepascal.rtl.system.fpc_initialize_array_dynarr(signatureRef,0);
          signatureRef[0] = super.FSignature;
          SBUtils.setLength(signatureRef, SigSize);
          super.FSignature = signatureRef[0];
          SBUtils.sbMove(Buffer, 0, super.FTBS, 0, (super.FTBS != null ? super.FTBS.length : 0));
          SBUtils.sbMove(result, 0, super.FSignature, 0, (super.FSignature != null ? super.FSignature.length : 0));
        }
        else
          org.freepascal.rtl.system.fillchar(result, SigSize, (byte) 0);
      }
      finally
      {
        // Crypto is freed even when loading parameters or signing throws.
        Object[] cryptoRef = new Object[1];
        cryptoRef[0] = Crypto;
        SBUtils.freeAndNil(cryptoRef);
        Crypto = (TElPublicKeyCrypto) cryptoRef[0];
      }
    }
    else
      throw new EElCRLError("");
    return result;
  }

  /**
   * The Owner argument is not used; the implicit no-argument super constructor runs.
   */
  public TElCertificateRevocationListEx(org.freepascal.rtl.TObject Owner)
  {
  }

  public TElCertificateRevocationListEx()
  {
    this(null);
  }

  /**
   * The first call (Size 0) measures the CRL; the second signs it into an array of that size,
   * which is then cut to the length written.
   */
  public final int saveToBuffer(byte[][] Buffer, TElX509Certificate Certificate)
  {
    TElX509CertificateEx.checkLicense();
    return internalSaveToBuffer(Buffer, Certificate);
  }

  /** saveToBuffer, behind its licence check. */
  final int internalSaveToBuffer(byte[][] Buffer, TElX509Certificate Certificate)
  {
    TSBInteger Sz = new TSBInteger();
    // The holder is cleared so the first pass runs with a null array and Size 0, which only
    // measures.
    Buffer[0] = null;
    int result = 0;
    TSBInteger.assign(0).fpcDeepCopy(Sz);
    result = internalSaveToBuffer(Buffer[0], Sz, Certificate);
    // 8717 means Size was too small, and Size then holds the encoded length plus 32. For a
    // 500-byte CRL the array grows to 532, the second pass writes 500 bytes and sets Sz to 500,
    // and the array is cut to 500. Both passes build and sign the CRL. Any other first result,
    // such as 8714, is returned with Buffer[0] still null.
    if (result == 8717)
    {
      SBUtils.setLength(Buffer, TSBInteger.assign(Sz));
      result = internalSaveToBuffer(Buffer[0], Sz, Certificate);
      SBUtils.setLength(Buffer, TSBInteger.assign(Sz));
    }
    return result;
  }

  public final int saveToBuffer(byte[] Buffer, TSBInteger Size, TElX509Certificate Certificate)
  {
    TElX509CertificateEx.checkLicense();
    return internalSaveToBuffer(Buffer, Size, Certificate);
  }

  /** saveToBuffer, behind its licence check. */
  final int internalSaveToBuffer(byte[] Buffer, TSBInteger Size, TElX509Certificate Certificate)
  {
    // Result codes come straight from the code: 0 on success, 8714 without a private key, 8715 for
    // an unsupported key type or a signing failure, 8706 when the algorithm identifier can't be
    // created, 8716 for an empty signature, 8717 when Size is too small. A Size of -1 skips the
    // size check.
    byte[]  Buf = new byte[0];
    int result = 0;
    int I1;
    int SigAlg;
    TElASN1ConstrainedTag Tag;
    TElASN1ConstrainedTag CTag;
    TElASN1ConstrainedTag TagCertList;
    TElASN1SimpleTag STag;
    int Sz;
    I1 = 0;
    SigAlg = 0;
    Tag = null;
    CTag = null;
    TagCertList = null;
    STag = null;
    Sz = 0;
    try
    {
      // Without a private key nothing is changed and 8714 is returned.
      if (Certificate.getPrivateKeyExists())
      {
        // pick the signature algorithm from the key algorithm and the preferred hash algorithm
        if (Certificate.getPublicKeyAlgorithm() == 0)
        {
          // Hash codes below 28929, and any codes no case lists, give the first mapping (3 here).
          // For example, the default 32767 falls through to default and gives 3.
          if (FPreferredHashAlg < 28929)
            SigAlg = 3;
          else
            switch (FPreferredHashAlg)
            {
              case 28929:
              {
                SigAlg = 3;
                break;
              }
              case 28930:
              {
                SigAlg = 2;
                break;
              }
              case 28931:
              {
                SigAlg = 1;
                break;
              }
              case 28932:
              {
                SigAlg = 8;
                break;
              }
              case 28933:
              {
                SigAlg = 9;
                break;
              }
              case 28934:
              {
                SigAlg = 10;
                break;
              }
              case 28935:
              {
                SigAlg = 7;
                break;
              }
              case 28937:
              {
                SigAlg = 13;
                break;
              }
              case 28943:
              {
                SigAlg = 48;
                break;
              }
              case 28944:
              {
                SigAlg = 50;
                break;
              }
              case 28945:
              {
                SigAlg = 51;
                break;
              }
              case 28946:
              {
                SigAlg = 49;
                break;
              }
              case 28947:
              {
                SigAlg = 62;
                break;
              }
              case 28948:
              {
                SigAlg = 63;
                break;
              }
              case 28949:
              {
                SigAlg = 64;
                break;
              }
              case 28950:
              {
                SigAlg = 65;
                break;
              }
              case 28951:
              {
                SigAlg = 66;
                break;
              }
              case 28952:
              {
                SigAlg = 67;
                break;
              }
              case 28953:
              {
                SigAlg = 68;
                break;
              }
              case 28954:
              {
                SigAlg = 69;
                break;
              }

              default:
                SigAlg = 3;
            }
        }
        else
          if (Certificate.getPublicKeyAlgorithm() == 11)
            SigAlg = 11;
          else
            if (Certificate.getPublicKeyAlgorithm() == 4)
            {
              // This key type has a shorter table; codes it doesn't list, such as 28930, fall back
              // to 5.
              if (FPreferredHashAlg < 28929)
                SigAlg = 5;
              else
                switch (FPreferredHashAlg)
                {
                  case 28929:
                  {
                    SigAlg = 5;
                    break;
                  }
                  case 28932:
                  {
                    SigAlg = 35;
                    break;
                  }
                  case 28935:
                  {
                    SigAlg = 34;
                    break;
                  }
                  case 28943:
                  {
                    SigAlg = 60;
                    break;
                  }
                  case 28946:
                  {
                    SigAlg = 61;
                    break;
                  }
                  case 28949:
                  {
                    SigAlg = 86;
                    break;
                  }
                  case 28950:
                  {
                    SigAlg = 87;
                    break;
                  }

                  default:
                    SigAlg = 5;
                }
            }
            else
              if (Certificate.getPublicKeyAlgorithm() == 21)
              {
                // Same scheme for this key type: listed codes map one to one, and everything else,
                // including codes below 28929, gives 15.
                if (FPreferredHashAlg < 28929)
                  SigAlg = 15;
                else
                  switch (FPreferredHashAlg)
                  {
                    case 28929:
                    {
                      SigAlg = 15;
                      break;
                    }
                    case 28932:
                    {
                      SigAlg = 18;
                      break;
                    }
                    case 28933:
                    {
                      SigAlg = 19;
                      break;
                    }
                    case 28934:
                    {
                      SigAlg = 20;
                      break;
                    }
                    case 28935:
                    {
                      SigAlg = 17;
                      break;
                    }
                    case 28937:
                    {
                      SigAlg = 32;
                      break;
                    }
                    case 28943:
                    {
                      SigAlg = 56;
                      break;
                    }
                    case 28944:
                    {
                      SigAlg = 58;
                      break;
                    }
                    case 28945:
                    {
                      SigAlg = 59;
                      break;
                    }
                    case 28946:
                    {
                      SigAlg = 57;
                      break;
                    }
                    case 28947:
                    {
                      SigAlg = 78;
                      break;
                    }
                    case 28948:
                    {
                      SigAlg = 79;
                      break;
                    }
                    case 28949:
                    {
                      SigAlg = 80;
                      break;
                    }
                    case 28950:
                    {
                      SigAlg = 81;
                      break;
                    }
                    case 28951:
                    {
                      SigAlg = 82;
                      break;
                    }
                    case 28952:
                    {
                      SigAlg = 83;
                      break;
                    }
                    case 28953:
                    {
                      SigAlg = 84;
                      break;
                    }
                    case 28954:
                    {
                      SigAlg = 85;
                      break;
                    }

                    default:
                      SigAlg = 15;
                  }
              }
              else
                if (Certificate.getPublicKeyAlgorithm() == 23)
                  SigAlg = 25;
                else
                  if (Certificate.getPublicKeyAlgorithm() == 24)
                    SigAlg = 26;
                  else
                  {
                    // Other key types return 8715 before any inherited field is touched; the
                    // finally block still releases Buf.
                    result = 8715;
                    return result;
                  }
        // The previous algorithm identifier is freed before it is replaced, so the field never
        // keeps an older algorithm after this point.
        if ((Object) super.FSignatureAlgorithm != null)
        {
          Object[] sigAlgRef = new Object[1];
          sigAlgRef[0] = super.FSignatureAlgorithm;
          SBUtils.freeAndNil(sigAlgRef);
          super.FSignatureAlgorithm = (TElAlgorithmIdentifier) sigAlgRef[0];
        }
        try
        {
          super.FSignatureAlgorithm = TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, SigAlg);
        }
        catch (Exception e)
        {
          // The default handler decides whether the exception propagates; otherwise the method
          // returns 8706.
          if (SBUtils.defaultExceptionHandler(e))
            throw e;
          else
          {
            result = 8706;
            return result;
          }
        }
        // When both the new identifier and the certificate's key identifier are RSA-PSS, the
        // certificate's parameters are copied in, so the signature uses the same PSS settings as
        // the key.
        if (((Object) super.FSignatureAlgorithm instanceof TElRSAPSSAlgorithmIdentifier) && ((Object) Certificate.getPublicKeyAlgorithmIdentifier() instanceof TElRSAPSSAlgorithmIdentifier))
          super.FSignatureAlgorithm.assign(Certificate.getPublicKeyAlgorithmIdentifier());
        // The issuer is rebuilt from the certificate's subject entries (OID, value, tag and group
        // per index) before saveCertList runs, so the issuer encoded in the TBS is the signer's
        // subject.
        super.FIssuer.setCount(Certificate.getSubjectRDN().getCount());
        for (I1 = 0; I1 <= Certificate.getSubjectRDN().getCount() - 1; I1++)
        {
          super.FIssuer.setOID(I1, SBUtils.cloneArray(Certificate.getSubjectRDN().getOID(I1)));
          super.FIssuer.setValue(I1, SBUtils.cloneArray(Certificate.getSubjectRDN().getValue(I1)));
          super.FIssuer.setTag(I1, Certificate.getSubjectRDN().getTag(I1));
          super.FIssuer.setGroup(I1, Certificate.getSubjectRDN().getGroup(I1));
        }
        // The outer tag is an ASN.1 SEQUENCE (48) whose fields are added in order: the TBS list,
        // the signature algorithm, and the signature BIT STRING (3).
        Tag = TElASN1ConstrainedTag.createInstance();
        ((TElASN1CustomTag) Tag).setTagId((byte) 48);
        TagCertList = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
        saveCertList(TagCertList,Certificate);
        CTag = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
        // The algorithm is written after the PSS assignment above, so the encoded parameters match
        // the ones signCertList loads.
        super.FSignatureAlgorithm.saveToTag(CTag);
        
        
        STag = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
        ((TElASN1CustomTag) STag).setTagId((byte) 3);
        // The TBS list is encoded twice: once into an empty array to get Sz, then again into an
        // array of that length, and the result is cut to the final Sz. These bytes are what gets
        // signed.
        Sz = 0;
        byte[][] bufRef = new byte[1][];
        org.freepascal.rtl.system.fpc_initialize_array_dynarr(bufRef,0);
        bufRef[0] = Buf;
        SBUtils.setLength(bufRef, 0);
        Buf = bufRef[0];
        byte[][] bufRef2 = new byte[1][];
        org.freepascal.rtl.system.fpc_initialize_array_dynarr(bufRef2,0);
        bufRef2[0] = Buf;
        int[] szRef = new int[1];
        szRef[0] = Sz;
        ((TElASN1CustomTag) TagCertList).saveToBuffer(bufRef2, szRef);
        Buf= bufRef2[0];
        Sz= szRef[0];
        byte[][] bufRef3 = new byte[1][];
        org.freepascal.rtl.system.fpc_initialize_array_dynarr(bufRef3,0);
        bufRef3[0] = Buf;
        SBUtils.setLength(bufRef3, Sz);
        Buf = bufRef3[0];
        byte[][] bufRef4 = new byte[1][];
        org.freepascal.rtl.system.fpc_initialize_array_dynarr(bufRef4,0);
        bufRef4[0] = Buf;
        int[] szRef2 = new int[1];
        szRef2[0] = Sz;
        ((TElASN1CustomTag) TagCertList).saveToBuffer(bufRef4, szRef2);
        Buf= bufRef4[0];
        Sz= szRef2[0];
        byte[][] bufRef5 = new byte[1][];
        org.freepascal.rtl.system.fpc_initialize_array_dynarr(bufRef5,0);
        bufRef5[0] = Buf;
        SBUtils.setLength(bufRef5, Sz);
        Buf = bufRef5[0];
        try
        {
          // The leading 0 byte is the BIT STRING count of unused bits. Size 0 selects the
          // measuring mode of signCertList, so the first pass gets a zero signature of the right
          // length.
          STag.setContent(SBUtils.sbConcatArrays( (byte) 0, signCertList(Buf, Certificate, TSBInteger.equal(Size, 0))));
        }
        catch (Exception e2)
        {
          if (SBUtils.defaultExceptionHandler(e2))
            throw e2;
          else
          {
            result = 8715;
            return result;
          }
        }
        byte[] content = STag.getContent();
        // An empty signature content ends with 8716 and no output.
        if ((content != null ? content.length : 0) != 0)
        {
          // The whole tag is measured first, with Sz 0, to compare its length with the caller's
          // Size.
          Sz = 0;
          byte[][] bufferRef = new byte[1][];
          org.freepascal.rtl.system.fpc_initialize_array_dynarr(bufferRef,0);
          bufferRef[0] = Buffer;
          int[] szRef3 = new int[1];
          szRef3[0] = Sz;
          ((TElASN1CustomTag) Tag).saveToBuffer(bufferRef, szRef3);
          Buffer = bufferRef[0];
          Sz = szRef3[0];
          // Example: Sz 500 with Size 0 sets Size to 532 and returns 8717 without writing. With
          // Size 532, or Size -1, the write goes ahead.
          if ((TSBInteger.greater(TSBInteger.assign(Sz), Size)) && (TSBInteger.not_equal(Size, -1)))
          {
            TSBInteger.assign(Sz + 32).fpcDeepCopy(Size);
            result = 8717;
          }
          else
          {
            // Size -1 means no limit, so it simply takes the measured length.
            if (TSBInteger.equal(Size, -1))
              TSBInteger.assign(Sz).fpcDeepCopy(Size);
            byte[][] bufferRef2 = new byte[1][];
            org.freepascal.rtl.system.fpc_initialize_array_dynarr(bufferRef2,0);
            bufferRef2[0] = Buffer;
            int[] szRef4 = new int[1];
            szRef4[0] = Sz;
            ((TElASN1CustomTag) Tag).saveToBuffer(bufferRef2, szRef4);
            Buffer = bufferRef2[0];
            Sz = szRef4[0];
            // Size is set to the length actually written, and FCRLBinary takes a copy of that many
            // bytes from Buffer.
            TSBInteger.assign(Sz).fpcDeepCopy(Size);
            result = 0;
            byte[][] crlRef = new byte[1][];
            org.freepascal.rtl.system.fpc_initialize_array_dynarr(crlRef,0);
            crlRef[0] = super.FCRLBinary;
            SBUtils.setLength(crlRef, TSBInteger.assign(Size));
            super.FCRLBinary = crlRef[0];
            SBUtils.sbMove(Buffer, 0, super.FCRLBinary, 0, (super.FCRLBinary != null ? super.FCRLBinary.length : 0));
          }
        }
        else
          result = 8716;
        // The tag tree is freed here, on the paths that reach this line.
        Object[] tagRef = new Object[1];
        tagRef[0] = Tag;
        SBUtils.freeAndNil(tagRef);
        Tag = (TElASN1ConstrainedTag) tagRef[0];
      }
      else
        result = 8714;
    }
    finally
    {
      // Buf is released on every exit from the try, including the early returns.
      byte[][] finalRef = new byte[1][];
      org.freepascal.rtl.system.fpc_initialize_array_dynarr(finalRef,0);
      finalRef[0] = Buf;
      SBUtils.releaseArray(finalRef);
      Buf = finalRef[0];
    }
    return result;
  }

  /**
   * The first call (Size 0) measures the PEM CRL; the second encodes it into an array of that
   * size, which is then cut to the length written.
   */
  public final int saveToBufferPEM(byte[][] Buffer, TElX509Certificate Certificate, String Passphrase)
  {
    TElX509CertificateEx.checkLicense();
    return internalSaveToBufferPEM(Buffer, Certificate, Passphrase);
  }

  /** saveToBufferPEM, behind its licence check. */
  final int internalSaveToBufferPEM(byte[][] Buffer, TElX509Certificate Certificate, String Passphrase)
  {
    // Two-pass PEM save like internalSaveToBuffer, but the retry is keyed to 8716, the code the
    // PEM path returns when SBPEM.encode fails.
    TSBInteger Sz = new TSBInteger();
    Buffer[0] = null;
    int result = 0;
    TSBInteger.assign(0).fpcDeepCopy(Sz);
    result = internalSaveToBufferPEM(Buffer[0], Sz, Certificate, Passphrase);
    // Each pass re-runs the DER encoding and signing before PEM encoding, so the private key is
    // used twice.
    if (result == 8716)
    {
      SBUtils.setLength(Buffer, TSBInteger.assign(Sz));
      result = internalSaveToBufferPEM(Buffer[0], Sz, Certificate, Passphrase);
      SBUtils.setLength(Buffer, TSBInteger.assign(Sz));
    }
    return result;
  }

  public final int saveToBufferPEM(byte[] Buffer, TSBInteger Size, TElX509Certificate Certificate, String Passphrase)
  {
    TElX509CertificateEx.checkLicense();
    return internalSaveToBufferPEM(Buffer, Size, Certificate, Passphrase);
  }

  /** saveToBufferPEM, behind its licence check. */
  final int internalSaveToBufferPEM(byte[] Buffer, TSBInteger Size, TElX509Certificate Certificate, String Passphrase)
  {
    TSBInteger Sz = new TSBInteger();
    byte[]  Buf = new byte[0];
    int result = 0;
    try
    {
      // Sz is not read later. The DER bytes come from the self-sizing variant, so the caller's
      // Size governs only the PEM output.
      TSBInteger.assign(0).fpcDeepCopy(Sz);
      byte[][] bufHolder = new byte[1][];
      org.freepascal.rtl.system.fpc_initialize_array_dynarr(bufHolder,0);
      byte[][] bufHolder1 = bufHolder;
      int written = internalSaveToBuffer(bufHolder1, Certificate);
      Buf = bufHolder1[0];
      result = written;
      // A DER failure is passed back unchanged, and Buffer and Size are left as given.
      if (result != 0)
        return result;
      byte[][] pemRef = new byte[1][];
      org.freepascal.rtl.system.fpc_initialize_array_dynarr(pemRef,0);
      pemRef[0] = Buffer;
      int[] szRef = new int[1];
      // Size.value goes in as the capacity and comes back as the length SBPEM.encode reports. The
      // bytes are wrapped under the "X509 CRL" label, with the passphrase passed through.
      szRef[0] = Size.value;
      boolean encode = SBPEM.encode(Buf, pemRef, szRef, "X509 CRL", false, Passphrase);
      Buffer = pemRef[0];
      Size.value = szRef[0];
      // On false, 8716 is returned with Size as set by encode, which the outer wrapper uses as the
      // length for its second pass.
      if (!encode)
        result = 8716;
    }
    finally
    {
      byte[][] finalRef = new byte[1][];
      org.freepascal.rtl.system.fpc_initialize_array_dynarr(finalRef,0);
      finalRef[0] = Buf;
      SBUtils.releaseArray(finalRef);
      Buf = finalRef[0];
    }
    return result;
  }

  /**
   * The first saveToBuffer call only sizes Buf, and its result is ignored. If it fails (for
   * example 8714), Size stays 0 and the second call returns the same code, so nothing is written.
   */
  public final int saveToStream(java.io.OutputStream Stream, TElX509Certificate Certificate)
  {
    TSBInteger Size = new TSBInteger();
    byte[]  Buf = new byte[0];
    int result = 0;
    try
    {
      TSBInteger.assign(0).fpcDeepCopy(Size);
      byte[][] bufRef = new byte[1][];
      org.freepascal.rtl.system.fpc_initialize_array_dynarr(bufRef,0);
      bufRef[0] = Buf;
      SBUtils.setLength(bufRef, 0);
      Buf = bufRef[0];
      saveToBuffer(Buf, Size, Certificate);
      byte[][] bufRef2 = new byte[1][];
      org.freepascal.rtl.system.fpc_initialize_array_dynarr(bufRef2,0);
      bufRef2[0] = Buf;
      SBUtils.setLength(bufRef2, TSBInteger.assign(Size));
      Buf = bufRef2[0];
      result = saveToBuffer(Buf, Size, Certificate);
      // Only Size bytes are written, the length set by the second pass, so the 32 spare bytes from
      // sizing are not sent: a 532-byte Buf writes 500 bytes.
      if (result == 0)
        Stream.write(SBUtils.byteArrayToJByteArray(Buf), 0, TSBInteger.assign(Size));
    }
    catch (java.io.IOException e)
    {
      // An IOException from the stream leaves this method unchecked through rethrow, since the
      // signature declares no throws.
      throw rethrow(e);
    }
    finally
    {
      byte[][] releaseRef = new byte[1][];
      org.freepascal.rtl.system.fpc_initialize_array_dynarr(releaseRef,0);
      releaseRef[0] = Buf;
      SBUtils.releaseArray(releaseRef);
      Buf = releaseRef[0];
    }
    return result;
  }

  /**
   * Same two-pass pattern as saveToStream, but through saveToBufferPEM, so each pass also signs.
   */
  public final int saveToStreamPEM(java.io.OutputStream Stream, TElX509Certificate Certificate, String Passphrase)
  {
    TSBInteger Size = new TSBInteger();
    byte[]  Buf = new byte[0];
    int result = 0;
    try
    {
      TSBInteger.assign(0).fpcDeepCopy(Size);
      saveToBufferPEM(Buf, Size, Certificate, Passphrase);
      byte[][] bufRef = new byte[1][];
      org.freepascal.rtl.system.fpc_initialize_array_dynarr(bufRef,0);
      bufRef[0] = Buf;
      SBUtils.setLength(bufRef, TSBInteger.assign(Size));
      Buf = bufRef[0];
      result = saveToBufferPEM(Buf, Size, Certificate, Passphrase);
      if (result == 0)
        Stream.write(SBUtils.byteArrayToJByteArray(Buf), 0, TSBInteger.assign(Size));
    }
    catch (java.io.IOException e)
    {
      throw rethrow(e);
    }
    finally
    {
      byte[][] releaseRef = new byte[1][];
      org.freepascal.rtl.system.fpc_initialize_array_dynarr(releaseRef,0);
      releaseRef[0] = Buf;
      SBUtils.releaseArray(releaseRef);
      Buf = releaseRef[0];
    }
    return result;
  }

  /**
   * Same flow for a TElStream, without a finally block, so Buf is not released if write throws.
   */
  public final int saveToStream(TElStream Stream, TElX509Certificate Certificate)
  {
    TSBInteger Size = new TSBInteger();
    byte[]  Buf = new byte[0];
    int result = 0;
    TSBInteger.assign(0).fpcDeepCopy(Size);
    byte[][] bufRef = new byte[1][];
    org.freepascal.rtl.system.fpc_initialize_array_dynarr(bufRef,0);
    bufRef[0] = Buf;
    SBUtils.setLength(bufRef, 0);
    Buf = bufRef[0];
    saveToBuffer(Buf, Size, Certificate);
    byte[][] bufRef2 = new byte[1][];
    org.freepascal.rtl.system.fpc_initialize_array_dynarr(bufRef2,0);
    bufRef2[0] = Buf;
    SBUtils.setLength(bufRef2, TSBInteger.assign(Size));
    Buf = bufRef2[0];
    result = saveToBuffer(Buf, Size, Certificate);
    if (result == 0)
      Stream.write(Buf, 0, TSBInteger.assign(Size));
    // The local reference is dropped once the data is written.
    Buf = new byte[0];
    return result;
  }

  /**
   * PEM version for TElStream; only the second pass and the write are inside the try, so Buf is
   * released even if write throws.
   */
  public final int saveToStreamPEM(TElStream Stream, TElX509Certificate Certificate, String Passphrase)
  {
    TSBInteger Size = new TSBInteger();
    byte[]  Buf = new byte[0];
    int result = 0;
    TSBInteger.assign(0).fpcDeepCopy(Size);
    saveToBufferPEM(Buf, Size, Certificate, Passphrase);
    byte[][] bufRef = new byte[1][];
    org.freepascal.rtl.system.fpc_initialize_array_dynarr(bufRef,0);
    bufRef[0] = Buf;
    SBUtils.setLength(bufRef, TSBInteger.assign(Size));
    Buf = bufRef[0];
    try
    {
      result = saveToBufferPEM(Buf, Size, Certificate, Passphrase);
      if (result == 0)
        Stream.write(Buf, 0, TSBInteger.assign(Size));
    }
    finally
    {
      byte[][] releaseRef = new byte[1][];
      org.freepascal.rtl.system.fpc_initialize_array_dynarr(releaseRef,0);
      releaseRef[0] = Buf;
      SBUtils.releaseArray(releaseRef);
      Buf = releaseRef[0];
    }
    return result;
  }

  /**
   * Returns the code last set, or 32767 if never set.
   */
  public int getPreferredHashAlgorithm()
  {
    int result = 0;
    result = FPreferredHashAlg;
    return result;
  }

  /**
   * Any int is accepted; values that no table lists silently give the default algorithm for the
   * key type.
   */
  public void setPreferredHashAlgorithm(int value)
  {
    FPreferredHashAlg = value;
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The unchecked cast lets a checked exception pass as T, inferred as RuntimeException at each
    // call site, so callers need no throws clause. Returning RuntimeException lets them write
    // "throw rethrow(e)", which the compiler treats as ending the path.
    throw (T) thrown;
  }

}
