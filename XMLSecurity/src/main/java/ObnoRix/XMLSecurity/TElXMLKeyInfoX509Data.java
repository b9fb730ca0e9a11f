/*
 * Holds the X509Data part of an XML Signature KeyInfo (issuer/serial pairs, subject names, subject
 * key identifiers, certificates and a CRL) and converts it to and from a ds:X509Data element.
 * loadFromXML parses each recognised child into these lists and records in FIncludeDataParams
 * which kinds it found. saveToXML writes back only the kinds whose bit is set, in the fixed order
 * issuer serial, subject name, SKI, certificate, CRL. update rebuilds the issuer, subject and SKI
 * lists from FCertificate or from every certificate in FCertStorage. Destroy frees the lists and,
 * when OwnResources is set, the certificate objects.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLKeyInfoX509Data extends TElXMLKeyInfoAsymmetricData
{
    /**
     * Owned TElXMLIssuerSerial objects; clearIssuerSerials and Destroy free each item, so an
     * object added here must not also be freed by someone else.
     */
    protected ArrayList FIssuerSerials;
    /**
     * Owned TElRelativeDistinguishedName objects, one per X509SubjectName entry, freed item by
     * item in clearSubjectRDNs.
     */
    protected ArrayList FSubjectRDNs;
    /**
     * Subject key identifiers as raw bytes, decoded from base64 on load and re-encoded on save.
     */
    protected TElByteArrayList FSKIs;
    /**
     * Decoded X509CRL content; a later X509CRL element overwrites an earlier one, and saveToXML
     * writes nothing when it is empty.
     */
    protected byte[] FCRLData;
    /**
     * Single certificate used while FCertStorage is null; once loadFromXML has to hold a second
     * certificate it moves this one into a storage and nils the field.
     */
    protected TElX509Certificate FCertificate;
    /**
     * When non-null, this replaces FCertificate as the source for X509Certificate output and for
     * update; Destroy frees it only when OwnResources is true.
     */
    protected TElCustomCertStorage FCertStorage;
    protected boolean FIncludeKeyValue;
    /**
     * Bit mask selecting which child kinds saveToXML emits: 1 issuer serial, 2 SKI, 4 subject
     * name, 8 certificate, 16 CRL. The constructors start with 13 (1+4+8), and loadFromXML
     * replaces it with the bits of the kinds actually found.
     */
    protected short FIncludeDataParams;
    /**
     * Copied into each issuer serial just before it is written, so it affects output only.
     */
    protected boolean FHexSerialNumber;
    protected TElXMLKeyInfoData FGeneratedKeyValue;

    /**
     * Frees every issuer serial and nils its slot before emptying the list; the ArrayList itself
     * stays allocated for reuse.
     */
    protected final void clearIssuerSerials() {
        int i = 0;

        for (i = 0; i <= FIssuerSerials.getCount() - 1; i++) {
            ((TElXMLIssuerSerial) FIssuerSerials.getItem(i)).Free();
            FIssuerSerials.setItem(i, null);
        }

        FIssuerSerials.clear();

    }


    /**
     * Same pattern as clearIssuerSerials: free each RDN, nil the slot, then empty the list while
     * keeping it allocated.
     */
    protected final void clearSubjectRDNs() {
        int i = 0;

        for (i = 0; i <= FSubjectRDNs.getCount() - 1; i++) {
            ((TElRelativeDistinguishedName) FSubjectRDNs.getItem(i)).Free();
            FSubjectRDNs.setItem(i, null);
        }

        FSubjectRDNs.clear();

    }


    /**
     * Resets the reference data (issuer serials, subject names, SKIs, CRL, generated key value)
     * but leaves FCertificate, FCertStorage and FIncludeDataParams alone, which is what lets
     * update read the certificates right after calling it.
     */
    protected final void clear() {
        clearIssuerSerials();
        clearSubjectRDNs();
        FSKIs.clear();
        // setLength works on an array holder, so the field is wrapped, resized to zero length and
        // read back.
        byte[][] bs = new byte[][] { FCRLData };
        SBUtils.setLength(bs, 0);
        FCRLData = bs[0];
        FGeneratedKeyValue = null;
    }

    /**
     * Replaces this object's content with what is parsed from a ds:X509Data element, skipping
     * non-element nodes and unknown children. Because clear() runs first and children are stored
     * as they are read, a certificate that fails to parse leaves the earlier children in the lists
     * when the exception propagates.
     */
    @Override
    protected void loadFromXML(TElXMLDOMNode Element)
    {
        byte[] Buf = new byte[0];
        TElXMLDOMNode Node = null;
        TElRelativeDistinguishedName RDN = null;
        TElXMLIssuerSerial IssuerSerial = null;
        TElX509Certificate Cert = null;

        clear();

        if (Element != null) {
            // The element is accepted only if it is named X509Data and either its namespace is the
            // XML-DSig one or its prefix is ds. compare_equal returns 0 for equal strings, so each
            // != 0 here means a mismatch.
            if ((!(Element instanceof TElXMLDOMElement)) || system.fpc_unicodestr_compare_equal(Element.getLocalName(), "X509Data") != 0 || (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0 && system.fpc_unicodestr_compare_equal(Element.getPrefix(), "ds") != 0))
                throw new EElXMLError(725009, "Invalid XML element.");

            // Starts with no kinds selected and lets each accepted child OR in its bit. A document
            // with only X509Certificate children therefore yields 8, and a later save writes no
            // issuer serial or subject name.
            FIncludeDataParams = 0;

            try {
                Node = Element.getFirstChild();

                while ((Node != null)) {
                    // Children pass the same namespace-or-prefix test as the parent; text,
                    // comments and foreign-namespace elements fall through to the next sibling.
                    if (Node.getNodeType() == 1 /*ELEMENT_NODE*/ && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0 || system.fpc_unicodestr_compare_equal(Node.getPrefix(), "ds") == 0))  {
                        if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "X509IssuerSerial") == 0) {
                            IssuerSerial = new TElXMLIssuerSerial();
                            IssuerSerial.loadFromXML((TElXMLDOMElement) Node);

                            byte[] serialNumber = IssuerSerial.getSerialNumber();
                            // An entry with neither an issuer name nor serial bytes is freed and
                            // dropped, and it contributes no bit.
                            if (IssuerSerial.getIssuerRDN().getCount() <= 0 && (serialNumber != null ? serialNumber.length : 0) <= 0) {
                                Object[] os = new Object[] { IssuerSerial };
                                SBUtils.freeAndNil(os);
                                IssuerSerial = (TElXMLIssuerSerial) os[0];
                            }
                            else {
                                FIssuerSerials.add(IssuerSerial);
                                FIncludeDataParams |= 1;
                            }
                        }
                        else
                            if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "X509SubjectName") == 0) {
                                RDN = new TElRelativeDistinguishedName();
                                // Parses the element text into the new RDN; if no attribute
                                // results, the object is discarded and bit 4 is not set for it.
                                SBXMLSec.extractRDN(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement) Node), RDN);

                                if (RDN.getCount() <= 0) {
                                    Object[] os = new Object[] { RDN };
                                    SBUtils.freeAndNil(os);
                                    RDN = (TElRelativeDistinguishedName) os[0];
                                }
                                else {
                                    FSubjectRDNs.add(RDN);
                                    FIncludeDataParams |= 4;
                                }
                            }
                            else
                                if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "X509SKI") == 0) {
                                    Buf = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement) Node));

                                    // An SKI that decodes to zero bytes is ignored.
                                    if ((Buf != null ? Buf.length : 0) > 0) {
                                        FSKIs.add(Buf);
                                        FIncludeDataParams |= 2;
                                    }
                                }
                                else
                                    if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "X509Certificate") == 0) {
                                        Buf = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement) Node));

                                        if ((Buf != null ? Buf.length : 0) > 0) {
                                            Cert = new TElX509Certificate(null);
                                            // The certificate gets this object's provider manager
                                            // before parsing, so it is loaded with the same
                                            // manager.
                                            Cert.setCryptoProviderManager(FCryptoProviderManager);

                                            try {
                                                Cert.loadFromBuffer(Buf, 0, Buf != null ? Buf.length : 0);
                                                FIncludeDataParams |= 8;
                                            } catch (Throwable e) {
                                                Object[] os = new Object[] { Cert };
                                                SBUtils.freeAndNil(os);
                                                Cert = (TElX509Certificate) os[0];
                                                throw e;
                                            }

                                            // Having created certificate objects itself, this
                                            // instance now owns them, so Destroy will free
                                            // FCertificate and FCertStorage.
                                            FOwnResources = true;

                                            // Placement rule: with no storage, the first
                                            // certificate becomes FCertificate. A second one
                                            // creates a memory storage, moves FCertificate into
                                            // it, nils that field and then adds the new one. From
                                            // the third on, FCertificate is null, so each goes
                                            // straight into the storage. With three certificates
                                            // the storage ends up with all three added and
                                            // FCertificate null.
                                            if (FCertificate == null)
                                                if (FCertStorage != null) {
                                                    // The certificate is handed to the storage and the
                                                    // local object is then freed, so only the storage's
                                                    // entry remains.
                                                    FCertStorage.add(Cert, true);
                                                    Object[] os = new Object[] { Cert };
                                                    SBUtils.freeAndNil(os);
                                                    Cert = (TElX509Certificate) os[0];
                                                }
                                                else
                                                    FCertificate = Cert;
                                            else {
                                                if (FCertStorage == null) {
                                                    // The new storage uses the same provider manager as
                                                    // this object.
                                                    FCertStorage = new TElMemoryCertStorage(null);
                                                    FCertStorage.setCryptoProviderManager(FCryptoProviderManager);
                                                }

                                                FCertStorage.add(FCertificate, true);
                                                Object[] os = new Object[] { FCertificate };
                                                SBUtils.freeAndNil(os);
                                                FCertificate = (TElX509Certificate) os[0];
                                                FCertStorage.add(Cert, true);
                                                Object[] os1 = new Object[] { Cert };
                                                SBUtils.freeAndNil(os1);
                                                Cert = (TElX509Certificate) os1[0];
                                            }
                                        }
                                    }
                                    else
                                        if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "X509CRL") == 0) {
                                            // Overwrites any earlier CRL. The bit is set even for
                                            // empty content, but saveToXML also requires a
                                            // non-empty array before writing it.
                                            FCRLData = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement) Node));
                                            FIncludeDataParams |= 16;
                                        }
                    }

                    Node = Node.getNextSibling();
                }
            } finally {
                // Releases Buf through a holder array, whether the loop finished or threw.
                byte[][] bs = new byte[][] { Buf };
                SBUtils.releaseArray(bs);
                Buf = bs[0];
            }
        }
        else
            throw new EElXMLError(725003, "No XML element available.");
    }

    /**
     * Builds a new X509Data element in the XML-DSig namespace, fills it from the lists according
     * to FIncludeDataParams and returns it; this method does not insert it into Document itself.
     * With a Formatter, each child goes through the formatter's append methods instead of a plain
     * appendChild. A null Document throws.
     */
    @Override
    protected TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        byte[] Buf = new byte[0];
        String s = "";
        TElXMLDOMNode result = null;
        TElXMLDOMElement T = null;
        int i = 0;

        if (Document != null) {
            result = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "X509Data");

            try {
                // Issuer serials are written only when bit 1 is set, each one first taking this
                // object's HexSerialNumber setting.
                if ((short)(this.getIncludeDataParams() & 1) > 0) {
                    for (i = 0; i <= FIssuerSerials.getCount() - 1; i++) {
                        ((TElXMLIssuerSerial) FIssuerSerials.getItem(i)).setHexSerialNumber(this.getHexSerialNumber());

                        if (Formatter == null) {
                            T = ((TElXMLIssuerSerial) FIssuerSerials.getItem(i)).saveToXML(Document);
                            result.appendChild(T);
                        }
                        else
                            Formatter.appendElement((TElXMLDOMElement)result, (TElXMLIssuerSerial)(FIssuerSerials.getItem(i)), Document);
                    }
                }

                // Subject names need bit 4; each RDN is turned into text by SBXMLSec.formatRDN.
                if ((short)(this.getIncludeDataParams() & 4) > 0) {
                    for (i = 0; i <= FSubjectRDNs.getCount() - 1; i++) {
                        T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "X509SubjectName");
                        s = SBXMLSec.formatRDN((TElRelativeDistinguishedName) FSubjectRDNs.getItem(i));

                        if (Formatter == null) {
                            SBXMLUtils.addTextToXMLElement(s, T);
                            result.appendChild(T);
                        }
                        else
                            Formatter.appendElementWithText((TElXMLDOMElement)result, T, s, (short)(0));
                    }
                }

                // SKIs need bit 2 and are written as base64 text.
                if ((short)(this.getIncludeDataParams() & 2) > 0) {
                    for (i = 0; i <= FSKIs.getCount() - 1; i++) {
                        T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "X509SKI");
                        s = SBXMLUtils.convertToBase64String(FSKIs.getItem(i));

                        if (Formatter == null) {
                            SBXMLUtils.addTextToXMLElement(s, T);
                            result.appendChild(T);
                        }
                        else
                            Formatter.appendElementWithText((TElXMLDOMElement)result, T, s, (short)(1));
                    }
                }

                // Bit 8: with no storage only FCertificate is written, and nothing if it is null.
                // With a storage every stored certificate is written and FCertificate is not
                // written separately.
                if ((short)(this.getIncludeDataParams() & 8) > 0) {
                    if (FCertStorage == null) {
                        if (FCertificate != null) {
                            T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
                            byte[][] bs = new byte[][] { Buf };
                            // Buf is resized to the certificate's size and its binary is copied
                            // in, so exactly getCertificateSize() bytes are base64-encoded.
                            SBUtils.setLength(bs, this.getCertificate().getCertificateSize());
                            Buf = bs[0];
                            SBUtils.sbMove(this.getCertificate().getCertificateBinary(), 0, Buf, 0, this.getCertificate().getCertificateSize());
                            s = SBXMLUtils.convertToBase64String(Buf);

                            if (Formatter == null) {
                                SBXMLUtils.addTextToXMLElement(s, T);
                                result.appendChild(T);
                            }
                            else
                                Formatter.appendElementWithText((TElXMLDOMElement)result, T, s, (short)(1));
                        }
                    }
                    else
                        for (i = 0; i <= FCertStorage.getCount() - 1; i++) {
                            T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
                            byte[][] bs = new byte[][] { Buf };
                            // Same sizing and copy as the single-certificate branch, done per
                            // stored certificate.
                            SBUtils.setLength(bs, FCertStorage.getCertificate(i).getCertificateSize());
                            Buf = bs[0];
                            SBUtils.sbMove(FCertStorage.getCertificate(i).getCertificateBinary(), 0, Buf, 0, FCertStorage.getCertificate(i).getCertificateSize());
                            s = SBXMLUtils.convertToBase64String(Buf);

                            if (Formatter == null) {
                                SBXMLUtils.addTextToXMLElement(s, T);
                                result.appendChild(T);
                            }
                            else
                                Formatter.appendElementWithText((TElXMLDOMElement)result, T, s, (short)(1));
                        }
                }

                byte[] crlData = this.getCRLData();
                // Bit 16 alone is not enough: a null or empty CRL writes no X509CRL element.
                if ((short)(this.getIncludeDataParams() & 16) > 0 && (crlData != null ? crlData.length : 0) > 0) {
                    T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "X509CRL");
                    s = SBXMLUtils.convertToBase64String(FCRLData);

                    if (Formatter == null) {
                        SBXMLUtils.addTextToXMLElement(s, T);
                        result.appendChild(T);
                    }
                    else
                        Formatter.appendElementWithText((TElXMLDOMElement)result, T, s, (short)(1));
                }
            } finally {
                // Releases the scratch buffer and string on every exit path, including when a
                // child fails to serialise.
                byte[][] bs = new byte[][] { Buf };
                SBUtils.releaseArray(bs);
                Buf = bs[0];
                String[] ss = new String[] { s };
                SBUtils.releaseString(ss);
                s = ss[0];
            }
        }
        else
            throw new EElXMLError(725002, "No XML document available.");

        return result;
    }

    public final int getIssuerSerialCount() {
        int result = 0;
        result = FIssuerSerials.getCount();
        return result;
    }


    public final int getSubjectRDNCount() {
        int result = 0;
        result = FSubjectRDNs.getCount();
        return result;
    }


    public final int getSKICount() {
        int result = 0;
        result = FSKIs.getCount();
        return result;
    }


    /**
     * Returns the issuer name held by the indexed issuer serial. Valid indices run from 0 to
     * getIssuerSerialCount()-1, so with two entries Index 2 throws.
     */
    public final TElRelativeDistinguishedName getIssuerRDN(int Index) {
        TElRelativeDistinguishedName result = null;
        if ((Index < 0) || (Index >= this.getIssuerSerialCount()))
            throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
        result = ((TElXMLIssuerSerial) FIssuerSerials.getItem(Index)).getIssuerRDN();
        return result;
    }


    /**
     * Returns the serial bytes of the same indexed entry, with the same bounds check as
     * getIssuerRDN.
     */
    public final byte[] getSerialNumber(int Index) {
        byte[] result = null;
        if ((Index < 0) || (Index >= this.getIssuerSerialCount()))
            throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
        result = ((TElXMLIssuerSerial) FIssuerSerials.getItem(Index)).getSerialNumber();
        return result;
    }


    /**
     * Returns the stored RDN object itself, so changes made to it show up in a later saveToXML.
     */
    public final TElRelativeDistinguishedName getSubjectRDN(int Index) {
        TElRelativeDistinguishedName result = null;
        if ((Index < 0) || (Index >= this.getSubjectRDNCount()))
            throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
        result = (TElRelativeDistinguishedName) FSubjectRDNs.getItem(Index);
        return result;
    }


    /**
     * Bounds are checked against getSKICount; the bytes come straight from FSKIs.
     */
    public final byte[] getSKI(int Index) {
        byte[] result = null;
        if ((Index < 0) || (Index >= this.getSKICount()))
            throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
        result = FSKIs.getItem(Index);
        return result;
    }

    /**
     * Allocates the empty lists and starts with IncludeDataParams 13, so a fresh object writes
     * issuer serials, subject names and certificates but no SKIs or CRL.
     */
    public TElXMLKeyInfoX509Data(boolean OwnResources) {
        super(OwnResources);
        FIncludeDataParams = (short)(1 + 4 + 8);
        FIncludeKeyValue = true;
        FIssuerSerials = new ArrayList();
        FSubjectRDNs = new ArrayList();
        FSKIs = new TElByteArrayList();
        byte[][] bs = new byte[][] { FCRLData };
        SBUtils.setLength(bs, 0);
        FCRLData = bs[0];
        FHexSerialNumber = false;
        FCertificate = null;
        FCertStorage = null;
        FGeneratedKeyValue = null;
    }

    /**
     * Sets up the same initial state as the one-argument constructor, passing the provider manager
     * and provider to the base class.
     */
    public TElXMLKeyInfoX509Data(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
    {
        super(AOwnResources, Manager, Prov);

        FIncludeDataParams = (short)(1 + 4 + 8);
        FIncludeKeyValue = true;
        FIssuerSerials = new ArrayList();
        FSubjectRDNs = new ArrayList();
        FSKIs = new TElByteArrayList();
        byte[][] bs = new byte[][] { FCRLData };
        SBUtils.setLength(bs, 0);
        FCRLData = bs[0];
        FHexSerialNumber = false;
        FCertificate = null;
        FCertStorage = null;
        FGeneratedKeyValue = null;
    }

    /**
     * Frees the certificate and storage only when OwnResources is true and otherwise just drops
     * the references. Each list is then emptied with its items freed before the list itself is
     * freed, and super.Destroy runs last.
     */
    @Override
    public void Destroy()
    {
        if (!getOwnResources()) {
            FCertificate = null;
            FCertStorage = null;
        }
        else {
            Object[] os = new Object[] { FCertificate };
            SBUtils.freeAndNil(os);
            FCertificate = (TElX509Certificate) os[0];
            Object[] os1 = new Object[] { FCertStorage };
            SBUtils.freeAndNil(os1);
            FCertStorage = (TElCustomCertStorage) os1[0];
        }

        clearIssuerSerials();
        Object[] os = new Object[] { FIssuerSerials };
        SBUtils.freeAndNil(os);
        FIssuerSerials = (ArrayList) os[0];
        clearSubjectRDNs();
        Object[] os1 = new Object[] { FSubjectRDNs };
        SBUtils.freeAndNil(os1);
        FSubjectRDNs = (ArrayList) os1[0];
        Object[] os2 = new Object[] { FSKIs };
        SBUtils.freeAndNil(os2);
        FSKIs = (TElByteArrayList) os2[0];
        byte[][] bs = new byte[][] { FCRLData };
        SBUtils.releaseArray(bs);
        FCRLData = bs[0];
        FGeneratedKeyValue = null;
        super.Destroy();
    }

    /**
     * Rebuilds issuer serials, subject names and SKIs from the certificates: from FCertificate
     * alone when there is no storage, otherwise one set of entries per stored certificate. It
     * leaves FIncludeDataParams unchanged, so the SKIs gathered here are written only if bit 2 is
     * set.
     */
    public final void update()
    {
        TElXMLIssuerSerial IssuerSerial = null;
        TElRelativeDistinguishedName RDN = null;
        int i = 0;

        clear();

        // With neither a storage nor a certificate, the lists stay empty after clear().
        if (FCertStorage == null) {
            if (FCertificate != null) {
                IssuerSerial = new TElXMLIssuerSerial();
                // Issuer and subject names are assigned into new objects that these lists own, so
                // freeing the lists never touches the certificate's own RDNs.
                IssuerSerial.getIssuerRDN().assign(this.getCertificate().getIssuerRDN());
                IssuerSerial.setSerialNumber(SBUtils.cloneArray(this.getCertificate().getSerialNumber()));
                FIssuerSerials.add(IssuerSerial);
                RDN = new TElRelativeDistinguishedName();
                RDN.assign(this.getCertificate().getSubjectRDN());
                FSubjectRDNs.add(RDN);

                if ((this.getCertificate().getExtensions().getIncluded() & 2) > 0)// subject key identifier extension present
                    FSKIs.add(this.getCertificate().getExtensions().getSubjectKeyIdentifier().getKeyIdentifier());

            }
        }
        else {
            // With a storage, a non-null FCertificate must be one of its entries; otherwise update
            // throws after clear() has already emptied the lists.
            if ((FCertificate != null) && (FCertStorage.indexOf(FCertificate) < 0))
                throw new EElXMLSecurityError(725762, "Signing Certificate not present in the Certificate Storage");

            // Example: a storage with three certificates, two of them carrying the SKI extension,
            // yields three issuer serials, three subject names and two SKIs.
            for (i = 0; i <= FCertStorage.getCount() - 1; i++) {
                IssuerSerial = new TElXMLIssuerSerial();
                IssuerSerial.getIssuerRDN().assign(FCertStorage.getCertificate(i).getIssuerRDN());
                IssuerSerial.setSerialNumber(SBUtils.cloneArray(FCertStorage.getCertificate(i).getSerialNumber()));
                FIssuerSerials.add(IssuerSerial);
                RDN = new TElRelativeDistinguishedName();
                RDN.assign(FCertStorage.getCertificate(i).getSubjectRDN());
                FSubjectRDNs.add(RDN);

                if ((FCertStorage.getCertificate(i).getExtensions().getIncluded() & 2) > 0)// subject key identifier extension present
                    FSKIs.add(FCertStorage.getCertificate(i).getExtensions().getSubjectKeyIdentifier().getKeyIdentifier());

            }
        }
    }

    public short getIncludeDataParams() {
        short result = 0;
        result = FIncludeDataParams;
        return result;
    }
    /**
     * Stores the mask as given; saveToXML tests only bits 1, 2, 4, 8 and 16, so other bits have no
     * effect here.
     */
    public void setIncludeDataParams(short value) {
        FIncludeDataParams = value;
    }


    public boolean getIncludeKeyValue() {
        boolean result = false;
        result = FIncludeKeyValue;
        return result;
    }
    public void setIncludeKeyValue(boolean value) {
        FIncludeKeyValue = value;
    }


    public TElX509Certificate getCertificate() {
        TElX509Certificate result = null;
        result = FCertificate;
        return result;
    }
    /**
     * Stores the reference without freeing the previous one; whether Destroy frees it depends on
     * OwnResources.
     */
    public void setCertificate(TElX509Certificate value) {
        FCertificate = value;
    }


    public TElCustomCertStorage getCertStorage() {
        TElCustomCertStorage result = null;
        result = FCertStorage;
        return result;
    }
    /**
     * A non-null storage takes precedence over FCertificate in both saveToXML and update.
     */
    public void setCertStorage(TElCustomCertStorage value) {
        FCertStorage = value;
    }


    public boolean getHexSerialNumber() {
        boolean result = false;
        result = FHexSerialNumber;
        return result;
    }
    public void setHexSerialNumber(boolean value) {
        FHexSerialNumber = value;
    }


    /**
     * Returns the internal array itself, not a copy.
     */
    public byte[] getCRLData() {
        byte[] result = null;
        result = FCRLData;
        return result;
    }

    public TElXMLKeyInfoData getGeneratedKeyValue() {
        TElXMLKeyInfoData result = null;
        result = FGeneratedKeyValue;
        return result;
    }

    /**
     * Leaves every field at its Java default with no lists allocated, so the list-based methods
     * need one of the other constructors.
     */
    public TElXMLKeyInfoX509Data()
    {
    }

    /**
     * Ignores cls and always builds this class through the one-argument constructor; create looks
     * this method up by name.
     */
    public static TElXMLKeyInfoX509Data create__fpcvirtualclassmethod__(Class cls, boolean OwnResources)
    {
        TElXMLKeyInfoX509Data result = null;
        result = new TElXMLKeyInfoX509Data(OwnResources);
        return result;
    }

    // dispatches by reflection to the class's create__fpcvirtualclassmethod__
    public static TElXMLKeyInfoX509Data create(Class cls, boolean OwnResources)
    {
        CreateProcVar pv = new CreateProcVar();
        TElXMLKeyInfoX509Data result = null;
        Class[] argTypes = new Class[] { Class.class, boolean.class };
        // argTypes mirrors the parameter list of the matching create__fpcvirtualclassmethod__
        // overload, which tells apart the two overloads sharing this name; the bound proc var is
        // deep-copied into pv before it is invoked.
        new CreateProcVar(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        result = pv.invoke(OwnResources);
        return result;
    }

    /**
     * Ignores cls and builds this class through the provider constructor.
     */
    public static TElXMLKeyInfoX509Data create__fpcvirtualclassmethod__(Class cls, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
    {
        TElXMLKeyInfoX509Data result = null;
        result = new TElXMLKeyInfoX509Data(AOwnResources, Manager, Prov);
        return result;
    }

    // dispatches by reflection to the class's create__fpcvirtualclassmethod__
    public static TElXMLKeyInfoX509Data create(Class cls, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
    {
        CreateWithProviderProcVar pv = new CreateWithProviderProcVar();
        TElXMLKeyInfoX509Data result = null;
        Class[] argTypes = new Class[] { Class.class, boolean.class, TElCustomCryptoProviderManager.class, TElCustomCryptoProvider.class };
        // Here the four-entry argTypes selects the provider overload of
        // create__fpcvirtualclassmethod__.
        new CreateWithProviderProcVar(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        result = pv.invoke(AOwnResources, Manager, Prov);
        return result;
    }

    /**
     * Typed wrapper whose invoke boxes its argument into an Object array and casts the result of
     * invokeObjectFunc back to this class.
     */
    private static final class CreateProcVar extends FpcBaseProcVarType
    {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public CreateProcVar(TMethod meth) {
            super(meth);
        }

        public CreateProcVar() {
        }

        public final TElXMLKeyInfoX509Data invoke(boolean OwnResources) {
            TElXMLKeyInfoX509Data result = null;
            Object[] args = new Object[] { OwnResources };
            result = (TElXMLKeyInfoX509Data) invokeObjectFunc(args);
            return result;
        }
    }

    /**
     * Same wrapper as CreateProcVar, for the three-argument provider signature.
     */
    private static final class CreateWithProviderProcVar extends FpcBaseProcVarType
    {
        public CreateWithProviderProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public CreateWithProviderProcVar(TMethod meth) {
            super(meth);
        }

        public CreateWithProviderProcVar() {
        }

        public final TElXMLKeyInfoX509Data invoke(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
            TElXMLKeyInfoX509Data result = null;
            Object[] args = new Object[] { AOwnResources, Manager, Prov };
            result = (TElXMLKeyInfoX509Data) invokeObjectFunc(args);
            return result;
        }
    }
}
