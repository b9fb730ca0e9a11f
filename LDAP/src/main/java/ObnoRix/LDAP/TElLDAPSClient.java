/*
 * An LDAP client built on a simple SSL client. Each operation builds one request message stamped
 * with the current message ID, sends it through sendRequest, and reads replies through getResponse
 * until no more data arrives shortly after the last message. bind must run first because it opens
 * the connection, then does a simple or SASL bind depending on the auth type. The single-result
 * operations (bind, remove, add, modify) require exactly one reply of the expected class. search
 * keeps the entries and references and drops the final done message once it is checked.
 * Connection, credentials and default search settings live in fields shared by all calls.
 */
package ObnoRix.LDAP;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBSASL;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSASLClient;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.SSLClient.TElSimpleSSLClient;

import org.freepascal.rtl.system;

public class TElLDAPSClient extends TElSimpleSSLClient
{

/**
 * Every outgoing request carries this ID. The constructor seeds it with a positive random value,
 * and sendRequest adds one only after a send succeeds.
 */
int FCurrentMessageID;

/**
 * getResponse passes this to canReceive only for the wait before the first reply. Every later wait
 * inside getResponse uses 100 instead.
 */
int FRecvTimeout;

String FLDAPDN;

String FPassword;

/**
 * bind chooses between the simple and SASL paths from this field's ordinal.
 */
TSBLDAPAuthenticationType FAuthType;

/**
 * The SASL client is created from this name. The same name goes into every SASL bind request
 * except the abort request.
 */
String FSASLMechanism;

String FBaseDN;

TSBLDAPScope FScope;

String FFilter;

/**
 * The raw comma-separated text set through setAttributes. It is read back unchanged by
 * getAttributes.
 */
String FAttrs;

/**
 * The split form of FAttrs, which the no-argument search uses. setAttributes is the only method
 * that keeps it in step with FAttrs.
 */
TElStringList FAttrsList;

boolean FAttrsOnly;

final void sendRequest(TElLDAPMessage[] Req)
{
    // one-element holders, the buffer helpers take them by reference
    byte[][] Buf;
    int[] Size;
    // Before anything is encoded, the license must include LDAP; otherwise EElLicenseError is
    // thrown.
    SBUtils.checkLicenseKey();
    if (!SBUtils.getLicense().contains(TSBLicenseType.ltLDAP))
        throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    // When getVersion is nonzero or the user and company name strings compare as different, a
    // counter in SBLDAPSClient is ticked before the send.
    if (SBUtils.getVersion() != 0 || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
        SBLDAPSClient.tickCounter();

    Size = new int[] {0};
    Buf = new byte[][] {new byte[0]};
    try {
        // first pass obtains the required size, second pass fills the buffer
        Req[0].saveToBuffer(Buf, 0, Size);
        SBUtils.setLength(Buf, Size[0]);
        Req[0].saveToBuffer(Buf, 0, Size);
        // The ID is increased only after sendData returns. If the send throws, the next request
        // reuses the same ID.
        sendData(Buf[0], Size[0]);
        FCurrentMessageID++;
    } finally {
        SBUtils.releaseArray(Buf);
    }
}

final void getResponse(TElLDAPResponse[] Resp)
{
    // one-element holder, the buffer helpers take it by reference
    byte[][] Buf;
    TElLDAPMessage Msg;
    int Offset, Size, MessageType, ExpectedLength;
    
    // When nothing arrives within FRecvTimeout, Resp is left untouched and no error is raised.
    // Callers then detect this through their count checks.
    if (getActive() && canReceive(FRecvTimeout)) {
        Buf = new byte[][] {new byte[0]};
        Msg = null;
        Offset = 0;
        Size = 0;
        ExpectedLength = 0;
        try {
            // Each pass of this loop decodes one whole message. The loop ends when the link drops
            // or no byte is ready within 100, so several replies, such as search entries, are
            // gathered in one call.
            while (getActive() && canReceive(100)) {
                // Six bytes leave room for the two-byte header read below plus the rest of the
                // length field.
                SBUtils.setLength(Buf, 6);
                Offset = 0;
                if (getActive() && canReceive(100)) {
                    Size = 2;
                    receiveData(Buf[0], 0, Size, true);
                    Offset = Offset + Size;
                }

                // One byte of the length field is already in the buffer from the two-byte read, so
                // one is subtracted. For example, a result of 3 reads two more bytes, and Offset
                // goes from 2 to 4.
                Size = SBLDAPSCore.getMessageLenSize(Buf, Offset) - 1;
                if (Size > 0 && getActive() && canReceive(100)) {
                    receiveData(Buf[0], Offset, Size, true);
                    Offset = Offset + Size;
                }

                // This value is the total message size, header included, since only ExpectedLength
                // minus Offset bytes remain to be read. For example, 50 with Offset 4 reads 46
                // bytes.
                ExpectedLength = SBLDAPSCore.getMessageLen(Buf, Offset);
                SBUtils.setLength(Buf, ExpectedLength);
                if (getActive() && canReceive(100)) {
                    Size = ExpectedLength - Offset;
                    receiveData(Buf[0], Offset, Size, true);
                    Offset = Offset + Size;
                }

                // Only seven reply types are recognised. Any other type throws error 87, and
                // messages already added to Resp stay there.
                MessageType = SBLDAPSCore.getMessageType(Buf, Offset);
                switch (MessageType)
                {
                    case 97: // bind response
                        // Each message is built from the start of the buffer over Offset bytes,
                        // which is the whole message just read.
                        Msg = new TElLDAPBindResponseMessage(Buf, 0, Offset);
                        break;
                    case 100: // search result entry
                        Msg = new TElLDAPSearchEntryMessage(Buf, 0, Offset);
                        break;
                    case 101: // search result done
                        Msg = new TElLDAPResultMessage(Buf, 0, Offset);
                        break;
                    case 103: // modify response
                        Msg = new TElLDAPResultMessage(Buf, 0, Offset);
                        break;
                    case 105: // add response
                        Msg = new TElLDAPResultMessage(Buf, 0, Offset);
                        break;
                    case 107: // delete response
                        Msg = new TElLDAPResultMessage(Buf, 0, Offset);
                        break;
                    case 115: // search result reference
                        Msg = new TElLDAPSearchReferenceMessage(Buf, 0, Offset);
                        break;
                    default:
                        throw new EElLDAPSClientError("Wrong server response message", 87);
                }

                Resp[0].add(new TElLDAPMessage[] {Msg} );
            }
        } finally {
            SBUtils.releaseArray(Buf);
        }
    }
}

final void bindSimple()
{
    TElLDAPMessage Req;
    TElLDAPResponse Resp;
    TElLDAPBindResponseMessage BR;

    Req = null;
    Resp = null;
    try {
        // The DN and password go in as plain bind fields.
        Req = new TElLDAPSimpleBindMessage(FCurrentMessageID, FLDAPDN, FPassword);
        sendRequest(new TElLDAPMessage[] {Req} );
        Resp = new TElLDAPResponse();
        getResponse(new TElLDAPResponse[] {Resp} );
        // Zero replies or more than one both count as a protocol error with code 83.
        if ((Resp.getCount() != 1))
            throw new EElLDAPSClientError("Wrong server response message", 83);

        if (!(Resp.getMessage(0) instanceof TElLDAPBindResponseMessage))
            throw new EElLDAPSClientError("Wrong server response message", 83);

        BR = ((Resp.getMessage(0) instanceof TElLDAPBindResponseMessage) ? (TElLDAPBindResponseMessage)Resp.getMessage(0) : null);
        // When the server refuses the bind, its own result code becomes the error code.
        if (!BR.getSuccess())
            throw new EElLDAPSClientError("Server returned error", BR.getResultCode());

    } finally {
        SBUtils.freeAndNil(new Object[] {Req} );
        SBUtils.freeAndNil(new Object[] {Resp} );
    }
}

final void bindSASL()
{
    TElLDAPMessage Req;
    TElSASLClient SASLClient;
    TElLDAPResponse Resp;
    // one-element holders, the buffer helpers take them by reference
    byte[][] Challenge;
    byte[][] Response;
    int Res;
    
    // This starting value is overwritten by the first reply before it is ever read.
    Res = 2;
    Challenge = new byte[][] {new byte[0]};
    Response = new byte[][] {new byte[0]};
    SASLClient = null;
    Req = null;
    Resp = null;
    try {
        SASLClient = SBSASL.createSASLClient(FSASLMechanism);
        if (SASLClient == null)
            throw new EElLDAPSClientError("SASL error", 88);

        SASLClient.setValue("UserName", FLDAPDN);
        SASLClient.setValue("Password", FPassword);
        SBUtils.setLength(Challenge, 0);
        SBUtils.setLength(Response, 0);
        // With an empty challenge, the mechanism produces its initial response. That response
        // rides in the first bind request.
        SASLClient.processChallenge(Challenge[0], Response);
        try {
            Req = new TElLDAPSASLBindMessage(FCurrentMessageID, FLDAPDN, FPassword, FSASLMechanism, Response[0],  (Response[0] != null) ? Response[0].length : 0);
            sendRequest(new TElLDAPMessage[] {Req} );
            Resp = new TElLDAPResponse();
            getResponse(new TElLDAPResponse[] {Resp} );
            if (Resp.getCount() != 1)
                throw new EElLDAPSClientError("Wrong server response message", 83);

            if (!(Resp.getMessage(0) instanceof TElLDAPBindResponseMessage))
                throw new EElLDAPSClientError("Wrong server response message", 83);

            Res = ((TElLDAPBindResponseMessage)Resp.getMessage(0)).getResultCode();
            // The server's SASL credentials become the next challenge for the mechanism.
            Challenge[0] = SBUtils.bytesOfString(((TElLDAPBindResponseMessage)Resp.getMessage(0)).getServerSaslCreds());
        } finally {
            SBUtils.freeAndNil(new Object[] {Req} );
            SBUtils.freeAndNil(new Object[] {Resp} );
        }

        // 0 = success, 14 = SASL bind in progress
        while (true)
        {
            // The exchange goes on only while the mechanism is unfinished and the server answered
            // 0 or 14. Any other result code leaves the loop and is thrown below.
            if (!(!SASLClient.getComplete() && (Res == 0 || Res == 14)))
                break;

            try {
                SASLClient.processChallenge(Challenge[0], Response);
            } catch (Exception E1) {
                // If defaultExceptionHandler returns true, the failure is rethrown. Otherwise an
                // empty PLAIN bind is sent and the loop ends. After that, a Res of 14 still raises
                // the error below, while a Res of 0 returns normally.
                if (SBUtils.defaultExceptionHandler(E1))
                    throw E1;
                else
                {
                    // abort the SASL negotiation
                    try {
                        Req = new TElLDAPSASLBindMessage(FCurrentMessageID, "", "", "PLAIN", null, 0);
                        sendRequest(new TElLDAPMessage[] {Req} );
                    } finally {
                        SBUtils.freeAndNil(new Object[] {Req} );
                    }

                    break;
                }

            }

            // With Res 0 the mechanism has just processed the server's last credentials. Nothing
            // is sent, and the loop goes back to check whether the mechanism now reports complete.
            if (Res != 14)
            {
                // the server has finished, so the mechanism must not produce more data
                if (((Response[0] != null) ? Response[0].length : 0) > 0)
                    throw new EElLDAPSClientError("SASL error", 88);

                continue;
            }

            try {
                // Each round trip uses the next message ID, because sendRequest advances it.
                Req = new TElLDAPSASLBindMessage(FCurrentMessageID, FLDAPDN, FPassword, FSASLMechanism, Response[0],  (Response[0] != null) ? Response[0].length : 0);
                sendRequest(new TElLDAPMessage[] {Req} );
                Resp = new TElLDAPResponse();
                getResponse(new TElLDAPResponse[] {Resp} );
                if (Resp.getCount() != 1)
                    throw new EElLDAPSClientError("Wrong server response message", 83);

                if (!(Resp.getMessage(0) instanceof TElLDAPBindResponseMessage))
                    throw new EElLDAPSClientError("Wrong server response message", 83);

                Res = ((TElLDAPBindResponseMessage)Resp.getMessage(0)).getResultCode();
                Challenge[0] = SBUtils.bytesOfString(((TElLDAPBindResponseMessage)Resp.getMessage(0)).getServerSaslCreds());
            } finally {
                SBUtils.freeAndNil(new Object[] {Req} );
                SBUtils.freeAndNil(new Object[] {Resp} );
            }

        }

        // A result of 0 means the bind succeeded. Any other code, including a 14 left after an
        // abort, is reported with the server's code.
        if (Res != 0)
            throw new EElLDAPSClientError("Server returned error", Res);

    } finally {
        SBUtils.freeAndNil(new Object[] {SASLClient} );
        SBUtils.releaseArray(Challenge);
        SBUtils.releaseArray(Response);
    }
}

public final void setAttributes(String s)
{
    FAttrs = s;
    // The list is cleared even when the new text is empty, so an empty string means no attribute
    // list.
    FAttrsList.clear();
    if (!SBStrUtils.stringIsEmpty(FAttrs))
    {
        TElStringList[] Lists = new TElStringList[]{FAttrsList};
        // The text is split at character 44, which is a comma, with a space passed as the extra
        // character set. The holder array lets split replace the list object, and the result is
        // written back.
        SBLDAPSClient.split(FAttrs, (char)(44), new char[]{(char)(32)}, Lists);
        FAttrsList = Lists[0];
    }

}

public TElLDAPSClient()
{
    super();
    // Enabled is set to false before anything else is configured. Only the shown code sets it, and
    // the client does not read it.
    setEnabled(false);
    do
    {
        // Draws repeat until the value is positive, so zero is never used as the first message ID.
        FCurrentMessageID = SBRandom.sbRndGenerate(0x7fffffff);
    }
    while (!(FCurrentMessageID > 0))
        ;
    // Default port 389, with simple authentication, a base scope, empty strings and an empty
    // attribute list.
    setPort(389);
    FLDAPDN = "";
    FPassword = "";
    FRecvTimeout = 5000;
    FAuthType = TSBLDAPAuthenticationType.autSimple;
    FSASLMechanism = "CRAM-MD5";
    FBaseDN = "";
    FScope = TSBLDAPScope.scBase;
    FFilter = "";
    FAttrsList = new TElStringList();
    FAttrsOnly = false;
}

@Override
public void Destroy()
{
    // The list is freed through a holder array, and the nil that freeAndNil leaves is copied back
    // into the field.
    Object[] List = new Object[] {FAttrsList};
    SBUtils.freeAndNil(List);
    FAttrsList = (TElStringList)List[0];
    FLDAPDN = "";
    FPassword = "";
    FBaseDN = "";
    FFilter = "";
    super.Destroy();
}

public final void bind()
{
    // The connection is opened first, and the bind runs on it.
    open();
    // Ordinal 0 does a simple bind and ordinal 1 a SASL bind. Any other ordinal leaves the
    // connection open and unbound.
    switch (getAuthType().fpcOrdinal())
    {
        case 0: // simple bind
            bindSimple();
            break;
        case 1: // SASL bind
            bindSASL();
            break;
    }
}

public final void unbind()
{
    TElLDAPMessage Req;
    Req = null;
    // The unbind request is sent only over a live connection. Either way, close(false) runs
    // afterwards.
    if (getActive())
    {
        try {
            Req = new TElLDAPUnbindMessage(FCurrentMessageID);
            sendRequest(new TElLDAPMessage[] {Req} );
        } finally {
            SBUtils.freeAndNil(new Object[] {Req} );
        }

    }

    close(false);
}

public TElLDAPResponse search(String BaseDN, TSBLDAPScope Scope, String Filter, String[] Attrs, boolean AttrsOnly)
{
    TElLDAPResponse result = null;
    TElLDAPMessage Req;
    TElLDAPMessage Last;
    Req = null;
    Last = null;
    result = null;
    try {
        result = new TElLDAPResponse();
        Req = new TElLDAPSearchMessage(FCurrentMessageID, BaseDN, Scope, Filter, Attrs, AttrsOnly);
        sendRequest(new TElLDAPMessage[] {Req} );
        getResponse(new TElLDAPResponse[] {result} );
        // An empty reply list, including one caused by a timeout, throws error 84.
        if (result.getCount() == 0)
            throw new EElLDAPSClientError("Wrong server response message", 84);

        Last = result.getMessage(result.getCount() - 1);
        // A final message with code 101 is checked for success and then removed, so on success the
        // result holds only entries and references. If the last message has another code, every
        // message is kept.
        if (Last.getCode() == 101)
        {
            if (!((TElLDAPResultMessage)Last).getSuccess())
                throw new EElLDAPSClientError("Server returned error", ((TElLDAPResultMessage)Last).getResultCode());

            result.remove(new TElLDAPMessage[] {Last} );
        }

    } catch (Throwable e1) {
        // On any failure the partly filled result is freed before the error is rethrown. The
        // caller owns the result only when the method returns normally.
        SBUtils.freeAndNil(new Object[] {result} );
        throw e1;
    } finally {
        SBUtils.freeAndNil(new Object[] {Req} );
    }
    return result;
}

public TElLDAPResponse search(String BaseDN, TSBLDAPScope Scope, TElLDAPSSearchFilter Filter, String[] Attrs, boolean AttrsOnly)
{
    TElLDAPResponse result = null;
    // The filter object is turned into its string form and passed to the string-filter overload.
    result = search(BaseDN, Scope, Filter.toString(), Attrs, AttrsOnly);
    return result;
}

public TElLDAPResponse search()
{
    TElLDAPResponse result = null;
    // one-element holder, the array helpers take it by reference
    String[][] Attrs = new String[][] {new String[0]};
    result = null;
    try {
        // The split attribute list is copied into a plain array, and the search runs with the
        // stored base DN, scope, filter and attributes-only flag.
        SBUtils.setLength(Attrs, FAttrsList.getCount());
        for (int i = 0, stop = FAttrsList.getCount() - 1; i <= stop; i++)
        {
            Attrs[0][i] = FAttrsList.getString(i);
        }

        result = search(FBaseDN, FScope, FFilter, Attrs[0], FAttrsOnly);
    } finally {
        SBUtils.releaseArray(Attrs);
    }
    return result;
}

static public TElLDAPResponse searchURL(Class<? extends TElLDAPSClient> c, String URL)
{
    TElLDAPResponse result = null;
    TElLDAPSClient Client;
    TElLDAPURL LdapUrl;
    // one-element holder, the array helpers take it by reference
    String[][] Attrs = new String[][] {new String[0]};
    result = null;
    LdapUrl = new TElLDAPURL(URL);
    // A fresh client with default settings is used, so the search runs under whatever the default
    // simple bind does with an empty DN and password.
    Client = new TElLDAPSClient();
    try {
        Client.setAddress(LdapUrl.getHost());
        // Only the low 16 bits of the URL's port are kept. For example, 65925 becomes 389.
        Client.setPort(LdapUrl.getPort() & 0xffff);
        SBUtils.setLength(Attrs, LdapUrl.getAttributes().getCount());
        for (int i = 0, stop = LdapUrl.getAttributes().getCount() - 1; i <= stop; i++)
        {
            Attrs[0][i] = LdapUrl.getAttributes().getString(i);
        }

        Client.bind();
        try {
            // If the bind left the connection inactive, no search runs and null is returned.
            if (Client.getActive())
                result = Client.search(LdapUrl.getDN(), LdapUrl.getScope(), LdapUrl.getFilter(), Attrs[0], false);

        } finally {
            // Unbind runs even when the search throws. The client and the URL object are freed
            // afterwards, and the returned response is kept.
            Client.unbind();
        }
    } finally {
        SBUtils.freeAndNil(new Object[] {Client} );
        SBUtils.freeAndNil(new Object[] {LdapUrl} );
        SBUtils.releaseArray(Attrs);
    }
    return result;
}

public void remove(String DN)
{
    TElLDAPMessage Req;
    TElLDAPResponse Resp;
    TElLDAPResultMessage RM;
    Req = null;
    Resp = null;
    try {
        Req = new TElLDAPDeleteMessage(FCurrentMessageID, DN);
        sendRequest(new TElLDAPMessage[] {Req} );
        Resp = new TElLDAPResponse();
        getResponse(new TElLDAPResponse[] {Resp} );
        // A delete reply must be a single result message. Failures use code 90.
        if (Resp.getCount() != 1)
            throw new EElLDAPSClientError("Wrong server response message", 90);

        if (!(Resp.getMessage(0) instanceof TElLDAPResultMessage))
            throw new EElLDAPSClientError("Wrong server response message", 90);

        RM = ((Resp.getMessage(0) instanceof TElLDAPResultMessage) ? (TElLDAPResultMessage)Resp.getMessage(0) : null);
        if (!RM.getSuccess())
            throw new EElLDAPSClientError("Server returned error", RM.getResultCode());

    } finally {
        SBUtils.freeAndNil(new Object[] {Req} );
        SBUtils.freeAndNil(new Object[] {Resp} );
    }
}

final public void add(String DN, TElLDAPPartialAttribute[] Attrs)
{
    TElLDAPMessage Req;
    TElLDAPResponse Resp;
    TElLDAPResultMessage RM;
    Req = null;
    Resp = null;
    try {
        // The request is built as a modify message from the DN and attributes. Reply errors use
        // code 91.
        Req = new TElLDAPModifyMessage(FCurrentMessageID, DN, Attrs);
        sendRequest(new TElLDAPMessage[] {Req} );
        Resp = new TElLDAPResponse();
        getResponse(new TElLDAPResponse[] {Resp} );
        if (Resp.getCount() != 1)
            throw new EElLDAPSClientError("Wrong server response message", 91);

        if (!(Resp.getMessage(0) instanceof TElLDAPResultMessage))
            throw new EElLDAPSClientError("Wrong server response message", 91);

        RM = ((Resp.getMessage(0) instanceof TElLDAPResultMessage) ? (TElLDAPResultMessage)Resp.getMessage(0) : null);
        if (!RM.getSuccess())
            throw new EElLDAPSClientError("Server returned error", RM.getResultCode());

    } finally {
        SBUtils.freeAndNil(new Object[] {Req} );
        SBUtils.freeAndNil(new Object[] {Resp} );
    }
}

public void modify(String DN, TElLDAPPartialAttribute[] Attrs)
{
    TElLDAPMessage Req;
    TElLDAPResponse Resp;
    TElLDAPResultMessage RM;
    Req = null;
    Resp = null;
    try {
        // Each partial attribute goes into one modify request. Reply errors use code 92.
        Req = new TElLDAPModifyMessage(FCurrentMessageID, DN, Attrs);
        sendRequest(new TElLDAPMessage[] {Req} );
        Resp = new TElLDAPResponse();
        getResponse(new TElLDAPResponse[] {Resp} );
        if (Resp.getCount() != 1)
            throw new EElLDAPSClientError("Wrong server response message", 92);

        if (!(Resp.getMessage(0) instanceof TElLDAPResultMessage))
            throw new EElLDAPSClientError("Wrong server response message", 92);

        RM = ((Resp.getMessage(0) instanceof TElLDAPResultMessage) ? (TElLDAPResultMessage)Resp.getMessage(0) : null);
        if (!RM.getSuccess())
            throw new EElLDAPSClientError("Server returned error", RM.getResultCode());

    } finally {
        SBUtils.freeAndNil(new Object[] {Req} );
        SBUtils.freeAndNil(new Object[] {Resp} );
    }
}

public int getReceiveTimeout()
{
    int result = 0;
    result = FRecvTimeout;
    return result;
}

public void setReceiveTimeout(int Value)
{
    // The new value takes effect at the next getResponse call, and only for its first wait.
    FRecvTimeout = Value;
}

public String getLDAPDN()
{
    String result = "";
    result = FLDAPDN;
    return result;
}

public void setLDAPDN(String Value)
{
    // This DN is used by both the simple and SASL binds. The SASL path also hands it to the
    // mechanism as UserName.
    FLDAPDN = Value;
}

public String getPassword()
{
    String result = "";
    result = FPassword;
    return result;
}

public void setPassword(String Value)
{
    // The password is stored as given. It is sent in bind requests and, for SASL, passed to the
    // mechanism.
    FPassword = Value;
}

public TSBLDAPAuthenticationType getAuthType()
{
    TSBLDAPAuthenticationType result = TSBLDAPAuthenticationType.autSimple;
    result = FAuthType;
    return result;
}

public void setAuthType(TSBLDAPAuthenticationType Value)
{
    FAuthType = Value;
}

public String getSASLMechanism()
{
    String result = "";
    result = FSASLMechanism;
    return result;
}

public void setSASLMechanism(String Value)
{
    // The name is resolved only at the next bindSASL. An unknown name throws error 88 there.
    FSASLMechanism = Value;
}

public String getBaseDN()
{
    String result = "";
    result = FBaseDN;
    return result;
}

public void setBaseDN(String Value)
{
    // Only the no-argument search reads this default base DN.
    FBaseDN = Value;
}

public TSBLDAPScope getScope()
{
    TSBLDAPScope result = TSBLDAPScope.scBase;
    result = FScope;
    return result;
}

public void setScope(TSBLDAPScope Value)
{
    // The stored scope is read only by the no-argument search.
    FScope = Value;
}

public String getFilter()
{
    String result = "";
    result = FFilter;
    return result;
}

public void setFilter(String Value)
{
    // The filter string is used as-is by the no-argument search.
    FFilter = Value;
}

public String getAttributes()
{
    String result = "";
    // This returns the text exactly as given to setAttributes, not a value rebuilt from the split
    // list.
    result = FAttrs;
    return result;
}

public boolean getAttributesOnly()
{
    boolean result = false;
    result = FAttrsOnly;
    return result;
}

public void setAttributesOnly(boolean Value)
{
    // The no-argument search passes this value as the attributes-only flag.
    FAttrsOnly = Value;
}


}

// kate: indent-width 4; bom off;
