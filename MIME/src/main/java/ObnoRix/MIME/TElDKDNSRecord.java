/*
 * Holds the fields of a DKIM DNS key record and converts between them and the semicolon-separated
 * tag text. load() resets everything through clear(), splits the text into name=value tags, fills
 * the fields and then builds the public key from the p tag. save() reverses the process, writing
 * the tags in a fixed order from the current fields and the key's own save(). The record owns its
 * TElDKPublicKey, so each method that replaces the key first releases the old one through
 * freeAndNil.
 */
package ObnoRix.MIME;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBString;

import static ObnoRix.Base.SBStrUtils.stringEquals;
import static ObnoRix.Base.SBStrUtils.stringIndexOf;
import static ObnoRix.Base.SBStrUtils.stringIsEmpty;
import static ObnoRix.Base.SBStrUtils.stringSubstring;
import static ObnoRix.Base.SBStrUtils.stringToLower;
import static ObnoRix.Base.SBStrUtils.stringTrim;
import static ObnoRix.Base.SBStrUtils.stringTrimEnd;
import static ObnoRix.Base.SBStrUtils.stringTrimStart;

import org.freepascal.rtl.system;

/**
* A wrapper for a DomainKeys Identified Mail DNS public key structure.
*/
public class TElDKDNSRecord extends TSBBaseObject
{
    /**
     * Defaults to "*" after clear(); load() sets it from the g tag, and save() writes it as g=
     * only when it is non-empty.
     */
    String FKeyGranularity;
    String FNotes;
    /**
     * Owned by the record; clear(), assign(), createPublicKey() and a failed load() release it
     * through freeAndNil before replacing it.
     */
    TElDKPublicKey FPublicKey = null;
    /**
     * Set by the y flag of the t tag; together with FExactMode it decides whether save() writes a
     * t tag at all.
     */
    boolean FTestMode;
    boolean FExactMode;
    /**
     * Never read by load(); save() resets any value other than "*" or a case-insensitive "email"
     * to "*".
     */
    String FServiceType;
    String FVersion;
    String FAlgorithms;

    
    /**
     * Calling clear() here gives a new record the same defaults that load() starts from.
     */
    public TElDKDNSRecord()
    {
        
        clear();
    }

    public void Destroy() {
        clear();
        super.Destroy();
    }

    /**
     * Copies granularity, notes, test mode and the key; exact mode, service type, version and
     * algorithms keep the target's current values.
     */
    public void assign(TElDKDNSRecord Source)
    {
        FKeyGranularity = Source.FKeyGranularity;
        FNotes = Source.FNotes;
        FTestMode = Source.FTestMode;
        {
            Object[] publicKeyRef = new Object[1];
            publicKeyRef[0] = FPublicKey;
            SBUtils.freeAndNil(publicKeyRef);
            FPublicKey = (TElDKPublicKey) publicKeyRef[0];
        }
        // A null source key leaves this record without a key, because the old one was already
        // released above.
        if (Source.FPublicKey != null)
        {
            // clone_2 gives this record its own key object, so the two records never share a key
            // that one of them later frees.
            FPublicKey  = Source.FPublicKey.clone_2();
            FPublicKey.assign(Source.FPublicKey);
        }
    }

    /**
     * Sets the defaults that load() relies on for tags it does not parse, such as the "*" service
     * type and the "DKIM1" version.
     */
    public final void clear()
    {
        FKeyGranularity = "";
        FNotes = "";
        {
            Object[] publicKeyRef = new Object[1];
            publicKeyRef[0] = FPublicKey;
            SBUtils.freeAndNil(publicKeyRef);
            FPublicKey = (TElDKPublicKey) publicKeyRef[0];
        }
        FTestMode = false;
        FServiceType = "*";
        FExactMode = false;
        FVersion = "DKIM1";
        FAlgorithms = "sha256;sha1";
        FKeyGranularity = "*";
    }

    /**
     * Releases any current key first; only KeyType 0 creates a new one, an RSA key, so any other
     * value leaves the record without a new key.
     */
    public final void createPublicKey(short KeyType)
    {
        {
            Object[] publicKeyRef = new Object[1];
            publicKeyRef[0] = FPublicKey;
            SBUtils.freeAndNil(publicKeyRef);
            FPublicKey = (TElDKPublicKey) publicKeyRef[0];
        }
        switch (KeyType)
        {
            case 0:
                FPublicKey = new TElDKRSAPublicKey();
                break;
        }
    }

    /**
     * Returns 0 on success or an SBDomainKeys error code; an empty or null Data gives NODATA, and
     * a string with no tag containing '=' gives NOPARAMS.
     */
    public final int load(String Data)
    {
        int result;
        String S;
        String Name;
        String Value;
        String Key;
        TElStringList Params;
        int P;
        int I;
        boolean KeyExists;
        Params = null;
        result = 0;
        Key = "";
        KeyExists = false;
        S = "";
        Name = "";
        Value = "";
        // Resetting first means tags missing from Data fall back to the defaults from clear(), and
        // no state from an earlier load survives.
        clear();
        if (((Data == null) ? 0 : Data.length()) != 0)
        {
            Params = new TElStringList();
            try
            {
                // Split the record into name=value tags
                while (true)
                {
                    // Positions are 1-based, as the P >= 1 checks show: for "v=DKIM1; p=ABC" P is
                    // 8, so S becomes "v=DKIM1" and Data becomes " p=ABC".
                    P = stringIndexOf(Data, ';');
                    if (P >= 1)
                    {
                        S = stringSubstring(Data, 1, P - 1);
                        Data = stringSubstring(Data, P + 1);
                    }
                    else
                    {
                        S = Data;
                        Data = SBStrUtils.EmptyString;
                    }
                    S = stringTrim(S);
                    // Pieces without '=' are dropped, so stray text and empty pieces from ";;" or
                    // a trailing ';' add no parameter.
                    if (stringIndexOf(S, '=') >= 1)
                        Params.add(S);
                    if (((Data == null) ? 0 : Data.length()) == 0)
                        break;
                }
                if (Params.getCount() != 0)
                {
                    Key = SBStrUtils.EmptyString;
                    KeyExists = false;
                    for (I = 0; I <= Params.getCount() - 1; I++)
                    {
                        S = Params.getString(I);
                        P = stringIndexOf(S, '=');
                        // The name is trimmed on the right and lower-cased, so "K =rsa" matches
                        // "k", while the value only loses leading spaces.
                        Name = stringToLower(stringTrimEnd(stringSubstring(S, 1, P - 1)));
                        Value = stringTrimStart(stringSubstring(S, P + 1));
                        // Names other than v, g, k, n, p and t fall through and are ignored.
                        if (stringEquals(Name, "v"))
                        {
                            // The version must equal "DKIM1" ignoring case; any other value stops
                            // parsing at once and returns 2, and the finally block still frees
                            // Params.
                            if (!stringEquals(Value, "DKIM1", true))
                            {
                                result = 2;
                                return result;
                            }
                        }
                        else if (stringEquals(Name, "g"))
                        {
                            FKeyGranularity = Value;
                        }
                        else if (stringEquals(Name, "k"))
                        {
                            // Only rsa is accepted; any other k value returns INVALID_KEYTYPE
                            // before the p tag is examined.
                            if (!stringEquals(Value, "rsa", true))
                            {
                                result = SBDomainKeys.SB_DK_DNS_ERROR_INVALID_KEYTYPE;
                                return result;
                            }
                            FPublicKey = new TElDKRSAPublicKey();
                        }
                        else if (stringEquals(Name, "n"))
                        {
                            FNotes = Value;
                        }
                        else if (stringEquals(Name, "p"))
                        {
                            // An empty p value still counts as present, so it reaches the key's
                            // load() rather than giving NOKEY.
                            KeyExists = true;
                            Key = Value;
                        }
                        else if (stringEquals(Name, "t"))
                        {
                            // The t value is a colon-separated flag list; "y:s" sets both modes,
                            // and flags other than y and s are skipped.
                            do
                            {
                                P = stringIndexOf(Value, ':');
                                if (P >= 1)
                                {
                                    S = stringTrim(stringSubstring(Value, 1, P - 1));
                                    Value = stringTrim(stringSubstring(Value, P + 1));
                                }
                                else
                                {
                                    S = stringTrim(Value);
                                    Value = SBStrUtils.EmptyString;
                                }
                                if (stringEquals(S, "y"))
                                    FTestMode = true;
                                else if (stringEquals(S, "s"))
                                    FExactMode = true;
                            }
                            while (((Value == null) ? 0 : Value.length()) != 0);
                        }
                    }
                    {
                        // Each working string is passed through releaseString in a one-element
                        // array, and whatever that call leaves is stored back.
                        String[] __tempString0 = new String[1];
                        system.fpc_initialize_array_unicodestring(__tempString0,0);
                        String[] __str_alias = __tempString0;
                        __str_alias[0] = S;
                        SBUtils.releaseString(__str_alias);
                        S = __str_alias[0];
                    }
                    {
                        String[] __tempString1 = new String[1];
                        system.fpc_initialize_array_unicodestring(__tempString1,0);
                        String[] __s_alias = __tempString1;
                        __s_alias[0] = Name;
                        SBUtils.releaseString(__s_alias);
                        Name = __s_alias[0];
                    }
                    {
                        String[] __tempString2 = new String[1];
                        system.fpc_initialize_array_unicodestring(__tempString2,0);
                        String[] __s_alias1 = __tempString2;
                        __s_alias1[0] = Value;
                        SBUtils.releaseString(__s_alias1);
                        Value = __s_alias1[0];
                    }
                    // The key is only built after all tags are read, so p may come before or after
                    // k in the record.
                    if (!KeyExists)
                        result = SBDomainKeys.SB_DK_DNS_ERROR_NOKEY;
                    else
                    {
                        // Without a k tag the key defaults to RSA.
                        if (FPublicKey == null)
                            FPublicKey = new TElDKRSAPublicKey();
                        // If the key text cannot be loaded, the record is left with no key, and
                        // the method reports INVALID_KEYDATA.
                        if (!FPublicKey.load(Key))
                        {
                            {
                                Object[] publicKeyRef = new Object[1];
                                publicKeyRef[0] = FPublicKey;
                                SBUtils.freeAndNil(publicKeyRef);
                                FPublicKey = (TElDKPublicKey) publicKeyRef[0];
                            }
                            result = SBDomainKeys.SB_DK_DNS_ERROR_INVALID_KEYDATA;
                        }
                    }
                    {
                        String[] __tempString3 = new String[1];
                        system.fpc_initialize_array_unicodestring(__tempString3,0);
                        String[] __key_alias = __tempString3;
                        __key_alias[0] = Key;
                        SBUtils.releaseString(__key_alias);
                        Key = __key_alias[0];
                    }
                }
                else
                    result = SBDomainKeys.SB_DK_DNS_ERROR_NOPARAMS;
            } finally { 
                {
                    Object[] paramsRef = new Object[1];
                    paramsRef[0] = Params;
                    SBUtils.freeAndNil(paramsRef);
                    Params = (TElStringList) paramsRef[0];
                } 
            }
        }
        else
            result = SBDomainKeys.SB_DK_DNS_ERROR_NODATA;
        return result;
    }

    /**
     * Data is emptied first and only receives text on full success; any error code leaves it
     * empty.
     */
    public final int save(TSBString Data)
    {
        int result;
        TSBString S;
        StringBuilder Buf;
        S = new TSBString();
        result = 0;
        Buf = null;
        TSBString.assign(SBStrUtils.EmptyString).fpcDeepCopy(Data);
        if (FPublicKey != null)
        {
            // Returns NOKEY when no key is set, or INVALID_KEYDATA when the key cannot encode
            // itself; no tags are built in either case.
            if (!FPublicKey.save(S))
                result = SBDomainKeys.SB_DK_DNS_ERROR_INVALID_KEYDATA;
            else
            {
                Buf = new StringBuilder();
                try
                {
                    // Tags are written in the fixed order v, k and p, then g, n, t and s;
                    // FAlgorithms is not written.
                    Buf.append("v=");
                    Buf.append(FVersion);
                    Buf.append(';');
                    // Only key type 0 (RSA) has an encoding; for any other type the method returns
                    // INVALID_KEYTYPE, and the finally block still frees Buf.
                    switch (FPublicKey.getKeyType())
                    {
                        case 0:
                            Buf.append("k=rsa;p=");
                            Buf.append(TSBString.assign(S));
                            break;
                        default:
                            result = SBDomainKeys.SB_DK_DNS_ERROR_INVALID_KEYTYPE;
                            return result;
                    }
                    if (!stringIsEmpty(FKeyGranularity))
                    {
                        // Buf already holds the v tag here, so the separator is always added; the
                        // same holds for the later checks.
                        if (Buf.length() != 0)
                            Buf.append(';');
                        Buf.append("g=");
                        Buf.append(FKeyGranularity);
                    }
                    if (!stringIsEmpty(FNotes))
                    {
                        if (Buf.length() != 0)
                            Buf.append(';');
                        Buf.append("n=");
                        Buf.append(FNotes);
                    }
                    // Example: with key text "ABC", test mode and exact mode on and every other
                    // field at its default, the output is "v=DKIM1;k=rsa;p=ABC;g=*;t=y:s;s=*".
                    if (FTestMode || FExactMode)
                    {
                        if (Buf.length() != 0)
                            Buf.append(';');
                        Buf.append("t=");
                        if (FTestMode)
                            Buf.append('y');
                        if (FExactMode)
                        {
                            if (!FTestMode)
                                Buf.append('s');
                            else
                                Buf.append(":s");
                        }
                    }
                    // This check changes the stored field as well as the output, so a later
                    // getServiceType() returns "*" after an invalid value.
                    if (stringIsEmpty(FServiceType) || !(stringEquals(FServiceType, "*") || stringEquals(FServiceType, "email", true)))
                        FServiceType = "*";
                    if (Buf.length() != 0)
                        Buf.append(';');
                    Buf.append("s=");
                    Buf.append(FServiceType);
                    TSBString.assign(Buf.toString()).fpcDeepCopy(Data);
                }
                finally
                {
                    {
                        Object[] bufRef = new Object[1];
                        bufRef[0] = Buf;
                        SBUtils.freeAndNil(bufRef);
                        Buf = (StringBuilder) bufRef[0];
                    }
                }
            }
        }
        else
            result = SBDomainKeys.SB_DK_DNS_ERROR_NOKEY;
        return result;
    }

    /**
    * Controls acceptable key granularity 
    */
    public String getKeyGranularity()
    {
        String result = "";
        result = FKeyGranularity;
        return result;
    }

    /**
     * save() writes any non-empty value unchecked as the g tag.
     */
    public void setKeyGranularity(String value)
    {
        FKeyGranularity = value;
    }

    /**
    * Notes attached to the key record
    */
    public String getNotes()
    {
        String result = "";
        result = FNotes;
        return result;
    }

    public void setNotes(String value)
    {
        FNotes = value;
    }

    /**
    * Key holder 
    */
    public TElDKPublicKey getPublicKey()
    {
        TElDKPublicKey result = null;
        result = FPublicKey;
        return result;
    }

    /**
    * Controls whether the test mode is enabled
    */
    public boolean getTestMode()
    {
        boolean result = false;
        result = FTestMode;
        return result;
    }

    public void setTestMode(boolean value)
    {
        FTestMode = value;
    }

    /**
    * Controls whether the exact-mode matching is used 
    */
    public boolean getExactMode()
    {
        boolean result = false;
        result = FExactMode;
        return result;
    }

    public void setExactMode(boolean value)
    {
        FExactMode = value;
    }

    /**
    * Service type 
    */
    public String getServiceType()
    {
        String result = "";
        result = FServiceType;
        return result;
    }

    /**
     * save() replaces an empty value or one other than "*" or "email" with "*".
     */
    public void setServiceType(String value)
    {
        FServiceType = value;
    }

    /**
    * Key record version
    */
    public String getVersion()
    {
        String result = "";
        result = FVersion;
        return result;
    }

    /**
     * save() writes this value unchecked, while load() rejects any record whose v tag is not
     * "DKIM1".
     */
    public void setVersion(String value)
    {
        FVersion = value;
    }

    /**
    * Algorithms used in the key
    */
    public String getAlgorithms()
    {
        String result = "";
        result = FAlgorithms;
        return result;
    }

    public void setAlgorithms(String value)
    {
        FAlgorithms = value;
    }
}
