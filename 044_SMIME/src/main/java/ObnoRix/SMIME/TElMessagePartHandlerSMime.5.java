package ObnoRix.SMIME;

import ObnoRix.Base.SBChSUnicode;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElSMIMEMessageVerifier;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.MIME.SBMIME;
import ObnoRix.MIME.TAnsiStringMIMEStream;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessagePart;
import ObnoRix.MIME.TElMessagePartHandler;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

public class TElMessagePartHandlerSMime extends TElMessagePartHandler
{
    protected short fErrors;
    protected TElCustomCertStorage fCertificatesStorage;
    protected TElCustomCryptoProviderManager FCryptoProviderManager;
    protected boolean fDecoderSigned;
    protected TElSMimeBoolState fDecoderSignIsCorrectly;
    protected TElCustomCertStorage fDecoderSignCertStorage;

    // Checks the detached signature of a multipart/signed part, records the result
    // and collects the signer certificates into the root handler's storage.
    protected final void decoderCheckSign(TElMessagePartHandlerSMime rootHandler)
    {
        TElCustomCertStorage[] storages = new TElCustomCertStorage[2];
        AnsistringClass st = null;
        String s = "";
        String senderMail = "";
        String sc = "";
        byte[] dat = new byte[0];
        TElMessagePart mp1 = null;
        TElMessagePart mp2 = null;
        int sl = 0;
        int i = 0;
        TElMessageHeader h = null;
        TElSMIMEMessageVerifier vrf = null;
        TAnsiStringMIMEStream ss1 = null;
        boolean proceed = false;
        TElStringList nms = null;
        TElByteArrayList cnl = null;
        TElX509Certificate crt = null;
        int certIndex = 0;
        int il = 0;
        // The check runs only while the state has ordinal 0. It is set to smbsFalse before any
        // work, so every early exit below leaves a false result.
        if (fDecoderSignIsCorrectly.fpcOrdinal() == 0)
        {
            this.fDecoderSigned = false;
            this.fDecoderSignIsCorrectly = TElSMimeBoolState.smbsFalse;
            // Without a root handler, this handler collects the errors and signer certificates
            // itself.
            if (rootHandler == null)
                rootHandler = this;

            // Error bits are ORed into the root handler, so nested parts add to one shared set.
            // Bit 0x40 means no stream, and bit 1 means the part is not a signed multipart.
            mp1 = fElMessagePart;
            if ((mp1.getStream() == null) || (mp1.getStreamPosBegin() < 0))
                rootHandler.fErrors |= 0x40;
            else
                if (!mp1.isMultipart() || (mp1.getPartsCount() <= 0) || !this.isSignedOnly(mp1))
                rootHandler.fErrors |= 1;
            else
            {
                storages[0] = null;
                storages[1] = null;
                i = 0;
                if (this.fCertificatesStorage != null && this.fCertificatesStorage.getCount() > 0)
                {
                    storages[i] = this.fCertificatesStorage;
                    i++;
                }

                // proceed is true only when this handler's own storage holds certificates.
                // storages[1] is never filled here, so the loop below tries at most that one
                // storage.
                if (i <= 0)
                    proceed = false;
                else
                    proceed = true;
                mp2 = null;
                // The last part is taken as the signature and must itself be signed-only. The
                // first part is the signed content.
                if (mp1.getPartsCount() > 0 && this.isSMime(mp1))
                {
                    mp2 = mp1.getPart(mp1.getPartsCount() - 1);
                    if (!this.isSignedOnly(mp2))
                        mp2 = null;
                }

                if (mp2 != null)
                {
                    // A signature part with no content part beside it is error bit 4.
                    if (mp1.getPartsCount() == 1)
                        rootHandler.fErrors |= 4;
                    else
                    {
                        ss1 = null;
                        TAnsiStringMIMEStream ss2 = new TAnsiStringMIMEStream();
                        try
                        {
                        ss1 = new TAnsiStringMIMEStream(mp2.getBodyLen());
                        byte[] data = mp2.getData();
                        // A part parsed without keeping its body has no data. When its header and
                        // body positions in the parent stream are known, it is parsed again from
                        // there so the signature bytes can be read.
                        if ((data != null ? data.length : 0) == 0 && mp2.getStream() != null && (mp2.getStreamPosBegin() > 0) && (mp2.getBodyLen() > 0) && (mp2.getHeader() != null) && (mp2.getHeader().getStreamPosBegin() > 0))
                        {
                            mp1.getStream().setPosition(mp2.getHeader().getStreamPosBegin());
                            st = SBMIME.getHeaderFromStream(mp1.getStream());
                            h = new TElMessageHeader();
                            try
                            {
                                h.setStreamPosBegin(mp2.getHeader().getStreamPosBegin());
                                sc = mp1.getHeaderCharset();
                                // The charset is passed by reference, and the value parse leaves
                                // in it is kept in sc.
                                String[] charsetRef = new String[1];
                                system.fpc_initialize_array_unicodestring(charsetRef, 0);
                                charsetRef[0] = sc;
                                h.parse(st, charsetRef, false);
                                sc = charsetRef[0];
                                AnsistringClass[] headerRef = new AnsistringClass[1];
                                system.fpc_initialize_array_ansistring(headerRef, 0);
                                headerRef[0] = st;
                                SBUtils.releaseString(headerRef);
                                st = headerRef[0];
                                s = "";
                                h.setBodyLen(mp2.getHeader().getBodyLen());
                                mp2.parse(h, mp1.getStream(), s, mp1.getHeaderCharset(), mp1.getBodyCharset(), (short)(0x1 | 0x2 | 0x4), true, true, false);
                                // the parsed part now owns the header
                                h = null;
                            }
                            finally
                            {
                                // h is non-null here only if mp2.parse did not complete, so
                                // freeAndNil never frees a header the part owns.
                                Object[] os = new Object[1];
                                os[0] = h;
                                SBUtils.freeAndNil(os);
                                h = (TElMessageHeader) os[0];
                            }
                        }

                        byte[] data1 = mp2.getData();
                        // If the data is still empty after the reparse, error bit 2 is set, as
                        // when no signature part is found.
                        if ((data1 != null ? data1.length : 0) <= 0)
                            rootHandler.fErrors |= 2;
                        else
                        {
                        ss1.setMemory(mp2.getData());
                        if (mp1.getPartsCount() <= 0)
                            sl = 0;
                        else
                        {
                            // The signed content is read raw from the stream starting at the first
                            // part's header, so it covers header and body. For example, a header
                            // body length of 120 and a body of 880 give sl = 1000 bytes.
                            sl = mp1.getPart(0).getBodyLen() + mp1.getPart(0).getHeader().getBodyLen();
                        }
                        // When sl is 0, ss2 stays empty and the signature is checked against empty
                        // content.
                        if (sl > 0)
                        {
                            ss2.setSize(sl);
                            mp1.getStream().setPosition(mp1.getPart(0).getHeader().getStreamPosBegin());
                            dat = (byte[]) system.fpc_setlength_dynarr_generic(dat,new byte[sl],false, true);
                            mp1.getStream().read(dat, 0, sl);
                            ss2.setMemory(dat);
                        }

                        vrf = new TElSMIMEMessageVerifier(null);
                        vrf.setCryptoProviderManager(this.FCryptoProviderManager);
                        try
                        {
                            try
                            {
                            vrf.setVerificationOptions((short)(vrf.getVerificationOptions() | 0x20));
                            // Without a storage the verifier runs with its own settings. With one,
                            // the first storage for which verifyDetached returns 0 sets the state
                            // to smbsTrue.
                            if (!proceed)
                            {
                                if (vrf.verifyDetached(ss2.getMemory(), ss1.getMemory()) == 0)
                                    this.fDecoderSignIsCorrectly = TElSMimeBoolState.smbsTrue;
                            }
                            else
                            {
                                i = 0;
                                do 
                                {
                                    if (storages[i] != null)
                                    {
                                        vrf.setCertStorage(storages[i]);
                                        if (vrf.verifyDetached(ss2.getMemory(), ss1.getMemory()) == 0)
                                        {
                                            this.fDecoderSignIsCorrectly = TElSMimeBoolState.smbsTrue;
                                            break;
                                        }

                                    }

                                    i++;
                                }
                                while (i < 2);
                            }

                            // A verification that returned success but yielded no certificates is
                            // still recorded as false.
                            if ((vrf.getCertificates() == null) || (vrf.getCertificates().getCount() == 0))
                                this.fDecoderSignIsCorrectly = TElSMimeBoolState.smbsFalse;
                            // Ordinal 2 is taken as the positive result. Any other state merges
                            // every message certificate into the root storage and sets error bit
                            // 8.
                            if (this.fDecoderSignIsCorrectly.fpcOrdinal() != 2)
                            {
                                TElCustomCertStorage[] signStorages = new TElCustomCertStorage[1];
                                signStorages[0] = rootHandler.fDecoderSignCertStorage;
                                // mergeCertStorages takes the storage through an array so it can
                                // create it. The result is written back to the root.
                                SBSMIMECore.mergeCertStorages(signStorages, vrf.getCertificates(), rootHandler.getDecoderIncludeIssuerCertificates());
                                rootHandler.fDecoderSignCertStorage = signStorages[0];
                                rootHandler.fErrors |= 8;
                            }
                            else
                            {
                                // For a verified signature, the certificates are filtered against
                                // the sender address. An empty or null address merges them all and
                                // sets bit 0x10.
                                senderMail = this.getSenderAddress();
                                if (senderMail != null)
                                    sl = senderMail.length();
                                else 
                                    sl = 0;
                                if (sl == 0)
                                {
                                    TElCustomCertStorage[] signStorages = new TElCustomCertStorage[1];
                                    signStorages[0] = rootHandler.fDecoderSignCertStorage;
                                    SBSMIMECore.mergeCertStorages(signStorages, vrf.getCertificates(), rootHandler.getDecoderIncludeIssuerCertificates());
                                    rootHandler.fDecoderSignCertStorage = signStorages[0];
                                    rootHandler.fErrors |= 0x10;
                                }
                                else
                                {
                                    nms = new TElStringList();
                                    cnl = new TElByteArrayList();
                                    try
                                    {
                                    certIndex = -1;
                                    crt = null;
                                    for (i = 0; i<= vrf.getCertificates().getCount() - 1; i++)
                                    {
                                        crt = vrf.getCertificates().getCertificate(i);
                                        // Subject e-mail values are lowercased before being
                                        // matched against senderMail. nms is cleared after each
                                        // certificate, so a hit always belongs to the current one.
                                        crt.getSubjectRDN().getValuesByOID(TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL), cnl);
                                        for (il = 0; il<= cnl.getCount() - 1; il++)
                                            nms.add(SBChSUnicode.wideLowerCase(SBUtils.stringOfBytes(cnl.getItem(il))));
                                        if (nms.indexOf(senderMail) >= 0)
                                        {
                                            certIndex = i;
                                            break;
                                        }

                                        // The subject alternative name is consulted only when bit
                                        // 0x40 is set in the included-extensions mask.
                                        if ((crt.getExtensions().getIncluded() & 0x40) != 0)
                                            if (crt.getExtensions().getSubjectAlternativeName().getContent().containsEmailAddress(senderMail))
                                            {
                                                certIndex = i;
                                                break;
                                            }

                                        nms.clear();
                                    }
                                    // If no certificate names the sender, all certificates are
                                    // merged as with a missing address and bit 0x10 is set. The
                                    // signature state itself is left unchanged.
                                    if (certIndex < 0)
                                    {
                                        TElCustomCertStorage[] signStorages = new TElCustomCertStorage[1];
                                        signStorages[0] = rootHandler.fDecoderSignCertStorage;
                                        SBSMIMECore.mergeCertStorages(signStorages, vrf.getCertificates(), rootHandler.getDecoderIncludeIssuerCertificates());
                                        rootHandler.fDecoderSignCertStorage = signStorages[0];
                                        rootHandler.fErrors |= 0x10;
                                    }
                                    }
                                    finally
                                    {
                                        Object[] os = new Object[1];
                                        os[0] = nms;
                                        SBUtils.freeAndNil(os);
                                        nms = (TElStringList) os[0];
                                        Object[] os1 = new Object[1];
                                        os1[0] = cnl;
                                        SBUtils.freeAndNil(os1);
                                        cnl = (TElByteArrayList) os1[0];
                                        String[] mailRef = new String[1];
                                        system.fpc_initialize_array_unicodestring(mailRef, 0);
                                        mailRef[0] = senderMail;
                                        SBUtils.releaseString(mailRef);
                                        senderMail = mailRef[0];
                                    }

                                    // crt still holds the matched certificate because the loop
                                    // broke on it. Only that certificate, plus its issuers when
                                    // requested, goes to the root storage.
                                    if (certIndex >= 0)
                                    {
                                        TElCustomCertStorage[] signStorages = new TElCustomCertStorage[1];
                                        signStorages[0] = rootHandler.fDecoderSignCertStorage;
                                        SBSMIMECore.addCertificate(signStorages, vrf.getCertificates(), certIndex);
                                        rootHandler.fDecoderSignCertStorage = signStorages[0];
                                        if (rootHandler.getDecoderIncludeIssuerCertificates() && (vrf.getCertificates() != null))
                                        {
                                            // follow the issuer chain in the message certificates, then in the verifier's storage
                                            i = vrf.getCertificates().getIssuerCertificate(crt);
                                            // The walk ends when no issuer is found among the
                                            // message certificates. It then restarts from the
                                            // signer certificate, not from the last issuer
                                            // reached, and continues through the verifier's
                                            // storage. Each loop ends only when
                                            // getIssuerCertificate returns a negative index.
                                            while (true)
                                            {
                                                if (i < 0)
                                                {
                                                    if (vrf.getCertStorage() == null)
                                                        break;
                                                    crt = vrf.getCertificates().getCertificate(certIndex);
                                                    i = vrf.getCertStorage().getIssuerCertificate(crt);
                                                    while (true)
                                                    {
                                                        if (i < 0)
                                                            break;
                                                        crt = vrf.getCertStorage().getCertificate(i);
                                                        // isPresent keeps certificates already in the root
                                                        // storage, such as those merged from an earlier
                                                        // signed part, from being added twice.
                                                        if (!rootHandler.fDecoderSignCertStorage.isPresent(crt))
                                                            rootHandler.fDecoderSignCertStorage.add(crt, false);
                                                        i = vrf.getCertStorage().getIssuerCertificate(crt);
                                                    }
                                                    break;
                                                }
                                                crt = vrf.getCertificates().getCertificate(i);
                                                if (!rootHandler.fDecoderSignCertStorage.isPresent(crt))
                                                    rootHandler.fDecoderSignCertStorage.add(crt, false);
                                                i = vrf.getCertificates().getIssuerCertificate(crt);
                                            }
                                        }

                                    }

                                }

                            }

                            }
                            finally
                            {
                                Object[] os = new Object[1];
                                os[0] = vrf;
                                SBUtils.freeAndNil(os);
                                vrf = (TElSMIMEMessageVerifier) os[0];
                            }
                        }
                        catch (java.lang.Exception e)
                        {
                            // Exceptions from verification are dropped unless
                            // defaultExceptionHandler asks to rethrow. The state then stays as the
                            // verifier code left it, and both streams are still freed. Exceptions
                            // from the reparse above are not caught here.
                            if (SBUtils.defaultExceptionHandler(e))
                                throw e;
                        }
                        }
                        }
                        finally
                        {
                            Object[] os = new Object[1];
                            os[0] = ss2;
                            SBUtils.freeAndNil(os);
                            ss2 = (TAnsiStringMIMEStream) os[0];
                            Object[] os1 = new Object[1];
                            os1[0] = ss1;
                            SBUtils.freeAndNil(os1);
                            ss1 = (TAnsiStringMIMEStream) os1[0];
                        }
                    }

                }
                else 
                    rootHandler.fErrors |= 2;
            }

        }
    }
}
