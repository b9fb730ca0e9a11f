/*
 * Builds a MIME message from simple fields (addresses, subject, plain and HTML bodies, custom
 * headers, attachments) and writes it out through a wrapped TElMessage. Each save first calls
 * prepareForSaving, which clears the wrapped message while keeping its charset and encoding
 * settings, then rebuilds its part tree and headers from the fields; doAssemble then writes it to
 * a stream. When a DomainKeys signer is set, the assembled bytes are buffered in memory and passed
 * to dkSign, which prepends signature header lines before output. Charset and encoding accessors
 * go straight to the wrapped message, while address and text fields are copied into it only at
 * save time.
 */
package ObnoRix.MIME;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;

public class TElSimpleMIMEMessage extends TSBBaseObject {
    /**
     * Optional; the Sender header is written only when this is non-empty.
     */
    protected String FSender;
    /**
     * Mandatory; prepareForSaving throws EElMIMEError when this is empty.
     */
    protected String FFrom;
    /**
     * One address per line; each is added with an empty display name.
     */
    protected TElStringList FTo;
    protected TElStringList FCC;
    protected TElStringList FBCC;
    protected String FInReplyTo;
    /**
     * Copied into FMessage only during prepareForSaving, so getPriority_ can show an older value
     * until the next save.
     */
    protected TElMIMEMessagePriority FPriority;
    protected String FReplyTo;
    protected boolean FRequestDeliveryReceipt;
    protected boolean FRequestReadReceipt;
    protected String FSubject;
    /**
     * Rebuilt on every save, but keeps the charset and encoding settings made through this class's
     * setters between saves.
     */
    protected TElMessage FMessage;
    /**
     * Which of this list and FBodyHTML have lines decides whether the text part is plain, HTML, or
     * multipart/alternative.
     */
    protected TElStringList FBodyPlain;
    protected TElStringList FBodyHTML;
    /**
     * Lines of the form "Name: Value" or "Name=Value", added to the root part's header at save
     * time.
     */
    protected TElStringList FCustomHeaders;
    /**
     * Holds TElSimpleMIMEAttachment objects; deleteAttachment and Destroy free them.
     */
    protected ArrayList FAttachments;
    protected boolean FIsHTML;
    /**
     * Null means saves write unsigned output; Destroy does not free it.
     */
    protected TElDomainKeysSigner FDomainKeysSigner;
    /**
     * Empty means no X-Mailer header is written.
     */
    protected String FXMailer;
    
    /**
     * Message is a one-element in/out array: element 0 holds the assembled bytes and is replaced
     * by signature lines followed by the same text. A nonzero code from processMessage or sign
     * raises EElMIMEError carrying that code, and Message[0] is then left unchanged.
     */
    protected final void dkSign(byte[][] Message) {
        String Text = "";
        TElStringList Signature = null;
        int Err = 0;
        Text = SBUtils.stringOfBytes(Message[0]);
        try {
            Err = FDomainKeysSigner.processMessage(Text);
            if (Err != 0) {
                throw new EElMIMEError("DomainKeys signing failed", Err);
            }

            Signature = new TElStringList();
            try {
                Err = FDomainKeysSigner.sign(Signature);
                if (Err != 0) {
                    throw new EElMIMEError("DomainKeys signing failed", Err);
                }

                // the signature header lines are prepended to the message text
                Message[0] = SBUtils.bytesOfString(Signature.getText() + Text);
            }
            finally
            {
                // Freed in finally so the signature list is released even when sign reports an
                // error.
                Object[] _w_ = new Object[1]; _w_[0] = Signature; SBUtils.freeAndNil(_w_);  Signature = (TElStringList) _w_[0]; //Signature
            }
        }
        finally
        {
            { String[] _w_ = new String[1]; _w_[0] = Text; SBUtils.releaseString(_w_);  Text = _w_[0]; } //Text
        }
    }
    
    /**
     * Returns the error code from assembleMessage; both save methods treat any nonzero value as
     * failure.
     */
    protected int doAssemble(TElStream Stream) {
        int result = 0;
        result = FMessage.assembleMessage(Stream, false);return result;
    }
    
    /**
     * Rebuilds FMessage from the simple fields. The four settings are read before clear(true) and
     * written back afterwards so that values set through setCharset, setBodyEncoding and the like
     * survive the rebuild.
     */
    protected final void prepareForSaving() {
        String OldCharset = "";
        String OldBodyEncoding = "";
        String OldAttachEncoding = "";
        String S = "";
        TElMessagePart Root = null;
        TElMessagePart Text = null;
        TElMessagePart Part = null;
        TElHeaderEncoding OldHeaderEncoding  = TElHeaderEncoding.heAutoDetect;
        int I = 0;
        int P1 = 0;
        int P2 = 0;
        TElMessageHeaderField Field = null;
        TElSimpleMIMEAttachment Attachment = null;
        OldHeaderEncoding = FMessage.getHeaderEncoding();
        OldCharset = FMessage.getCharset();
        OldBodyEncoding = FMessage.getBodyEncoding();
        OldAttachEncoding = FMessage.getAttachEncoding();
        FMessage.clear(true);

        // Both bodies present gives multipart/alternative with the plain part first and the HTML
        // part second.
        if ((FBodyPlain.getCount() != 0) && (FBodyHTML.getCount() != 0)) {
            Text = new TElMultiPartList(FMessage, null);
            Text.setContentSubtype("alternative", false);
            Part = new TElPlainTextPart(FMessage, Text);
            Text.addPart(Part, false, -1);
            Part.setText(FBodyPlain.getText());
            Part = new TElPlainTextPart(FMessage, Text);
            Text.addPart(Part, false, -1);
            Part.setContentSubtype("html", false);
            Part.setText(FBodyHTML.getText());
        }
        else
        {
            // One body at most: a single text part, HTML when FBodyHTML has lines, otherwise
            // plain; with both empty it is a plain part with empty text.
            Text = new TElPlainTextPart(FMessage, null);
            if (FBodyHTML.getCount() != 0) {
                Text.setContentSubtype("html", false);
                Text.setText(FBodyHTML.getText());
            }
            else
            {
                Text.setText(FBodyPlain.getText());
            }

        }

        // With attachments the root becomes multipart/mixed holding the text part first and the
        // attachments after it; without them the text part itself is the root.
        if (FAttachments.getCount() != 0) {
            Root = new TElMultiPartList(FMessage, null);
            Root.addPart(Text, false, -1);
            Root.setContentSubtype("mixed", false);
        }
        else
        {
            Root = Text;
        }

        FMessage.setMainPart(Root, false);
        FMessage.setHeaderEncoding(OldHeaderEncoding);
        FMessage.setCharset(OldCharset);
        FMessage.setBodyEncoding(OldBodyEncoding);
        FMessage.setAttachEncoding(OldAttachEncoding);
        // Each address list is cleared before refilling so repeated saves do not add the same
        // addresses twice.
        FMessage.getFrom().clear();

        if (!SBStrUtils.stringIsEmpty(FFrom)) {
            FMessage.getFrom().addAddress(SBStrUtils.EmptyString, FFrom);
        }
        else
        {
            // Thrown after the main part is already set, so FMessage is left partly rebuilt.
            throw new EElMIMEError(SBStrUtils.format("Mandatory field %s is empty", new Object[] { "From"} ));
        }

        FMessage.getSender().clear();

        if (!SBStrUtils.stringIsEmpty(FSender)) {
            FMessage.getSender().addAddress(SBStrUtils.EmptyString, FSender);
        }

        FMessage.getTo_().clear();

        if (FTo.getCount() > 0) {
            int _to_ = FTo.getCount()-1;
            for (I = 0; I <= _to_; I++)
                FMessage.getTo_().addAddress(SBStrUtils.EmptyString, FTo.getString(I));
        }

        FMessage.getCC().clear();

        if (FCC.getCount() > 0) {
            int _to_1 = FCC.getCount()-1;
            for (I = 0; I <= _to_1; I++)
                FMessage.getCC().addAddress(SBStrUtils.EmptyString, FCC.getString(I));
        }

        FMessage.getBCC().clear();

        if (FBCC.getCount() > 0) {
            int _to_2 = FBCC.getCount()-1;
            for (I = 0; I <= _to_2; I++)
                FMessage.getBCC().addAddress(SBStrUtils.EmptyString, FBCC.getString(I));
        }

        FMessage.getReplyTo().clear();

        if (!SBStrUtils.stringIsEmpty(FReplyTo)) {
            FMessage.getReplyTo().addAddress(SBStrUtils.EmptyString, FReplyTo);
        }

        FMessage.setInReplyTo(FInReplyTo);
        FMessage.setSubject(FSubject);
        FMessage.setPriority(FPriority);
        FMessage.setRequestReadReceipt(FRequestReadReceipt);
        FMessage.setRequestDeliveryReceipt(FRequestDeliveryReceipt);

        if (!SBStrUtils.stringIsEmpty(FXMailer)) {
            // Set on the main part, which is the same object as Root.
            FMessage.getMainPart().setFieldValue("X-Mailer", FXMailer, true);
        }

        // custom headers are "Name: Value" or "Name=Value", whichever separator comes first
        int _to_3 = FCustomHeaders.getCount()-1;
        // The earlier separator wins: "X-Tag: a=b" becomes name X-Tag with value "a=b", and
        // "Key=Val" becomes Key with Val. Leading blanks of the value are trimmed; a line with
        // neither separator adds nothing.
        for (I = 0; I <= _to_3; I++) {
            S = FCustomHeaders.getString(I);
            P1 = SBStrUtils.stringIndexOf(S, ':');
            P2 = SBStrUtils.stringIndexOf(S, '=');
            // The colon is used when it is found and either no equals sign is found or the colon
            // comes first.
            if ((P1 >= 1) && ((P2 < 1) || (P1 < P2)))
                Root.getHeader().addField(SBStrUtils.stringSubstring(S, 1, P1 - 1), SBStrUtils.stringTrimStart(SBStrUtils.stringSubstring(S, P1 + 1)), false);
            else
            if ((P2 >= 1) && ((P1 < 1) || (P2 < P1)))
                Root.getHeader().addField(SBStrUtils.stringSubstring(S, 1, P2 - 1), SBStrUtils.stringTrimStart(SBStrUtils.stringSubstring(S, P2 + 1)), false);

        }

        int _to_4 = FAttachments.getCount()-1;
        for (I = 0; I <= _to_4; I++) {
            Attachment = (TElSimpleMIMEAttachment) FAttachments.getItem(I);
            // Attachments without a content stream are skipped and produce no part.
            if (Attachment.getContentStream() != null) {
                Part = new TElMessagePart(FMessage, Root);
                Root.addPart(Part);
                // The attachment name goes into both the Content-Type name parameter and the
                // Content-Disposition filename parameter.
                Field = Part.getHeader().addField("Content-Type", Attachment.getContentType(), true);
                Field.addParam("name", Attachment.getName());
                Field = Part.getHeader().addField("Content-Disposition", Attachment.getContentDisposition(), true);
                Field.addParam("filename", Attachment.getName());
                if (!SBStrUtils.stringIsEmpty(Attachment.getContentId())) {
                    Part.getHeader().addField("Content-ID", Attachment.getContentId(), true);
                }

                // Every attachment gets the same message-wide attach encoding.
                Part.getHeader().addField("Content-Transfer-Encoding", this.getAttachEncoding(), true);
                // Rewinds so the whole stream is taken even if it was read before or by an earlier
                // save.
                Attachment.getContentStream().setPosition(0);
                Part.setData(Attachment.getContentStream(), (int) Attachment.getContentStream().getLength(), true);
            }

        }
    }
    
    /**
     * Reads through to the wrapped message rather than a field of this class.
     */
    public final String getAttachEncoding() {
        String result = "";
        result = FMessage.getAttachEncoding();return result;
    }
    
    /**
     * Fills the held list from Value through assign instead of swapping the list reference.
     */
    public final void setBodyPlain(TElStringList Value) {
        FBodyPlain.assign(Value);
    }
    
    public final void setBodyHTML(TElStringList Value) {
        FBodyHTML.assign(Value);
    }
    
    protected final void setTo(TElStringList Value) {
        FTo.assign(Value);
    }
    
    public final void setCC(TElStringList Value) {
        FCC.assign(Value);
    }
    
    public final void setBCC(TElStringList Value) {
        FBCC.assign(Value);
    }
    
    public final int getAttachmentCount() {
        int result = 0;
        result = FAttachments.getCount();return result;
    }
    
    public final String getBodyEncoding() {
        String result = "";
        result = FMessage.getBodyEncoding();return result;
    }
    
    public final String getCharset() {
        String result = "";
        result = FMessage.getCharset();return result;
    }
    
    public final TElHeaderEncoding getHeaderEncoding() {
        TElHeaderEncoding result = TElHeaderEncoding.heAutoDetect;
        result = FMessage.getHeaderEncoding();return result;
    }
    
    /**
     * Reads the priority stored in FMessage, which matches FPriority only after prepareForSaving
     * has run.
     */
    protected final TElMIMEMessagePriority getPriority_() {
        TElMIMEMessagePriority result = TElMIMEMessagePriority.mpLowest;
        result = FMessage.getPriority();return result;
    }
    
    public final void setAttachEncoding(String Value) {
        FMessage.setAttachEncoding(Value);
    }
    
    public final void setBodyEncoding(String Value) {
        FMessage.setBodyEncoding(Value);
    }
    
    public final void setCharset(String Value) {
        FMessage.setCharset(Value);
    }
    
    public final void setCustomHeaders(TElStringList Value) {
        FCustomHeaders.assign(Value);
    }
    
    public final void setDomainKeysSigner(TElDomainKeysSigner Value) {
        FDomainKeysSigner = Value;
    }
    
    public final void setHeaderEncoding(TElHeaderEncoding Value) {
        FMessage.setHeaderEncoding(Value);
    }
    
    public final TElSimpleMIMEAttachment getAttachment(int Index) {
        TElSimpleMIMEAttachment result = null;
        result = (TElSimpleMIMEAttachment) FAttachments.getItem(Index);return result;
    }
    
    

    /**
     * Creates every list and the wrapped message; string fields other than FXMailer start null,
     * and priority starts at mpNormal.
     */
    public TElSimpleMIMEMessage()
    {
        super();
        FMessage = new TElMessage(SBStrUtils.EmptyString);
        FAttachments = new ArrayList();
        FBCC = new TElStringList();
        FBodyHTML = new TElStringList();
        FBodyPlain = new TElStringList();
        FCC = new TElStringList();
        FCustomHeaders = new TElStringList();
        FTo = new TElStringList();
        FPriority = TElMIMEMessagePriority.mpNormal;
        FXMailer = SBStrUtils.EmptyString;
    } //Create

    /**
     * Frees each attachment after clearing its slot, then the lists and the wrapped message; the
     * DomainKeys signer is not freed.
     */
    @Override
    public void Destroy() {
        int I = 0;
        TElSimpleMIMEAttachment A = null;

        int _to_ = FAttachments.getCount()-1;
        for (I = 0; I <= _to_; I++) {
            A = (TElSimpleMIMEAttachment) FAttachments.getItem(I);
            FAttachments.setItem(I, null);
            { Object[] _w_ = new Object[1]; _w_[0] = A; SBUtils.freeAndNil(_w_);  A = (TElSimpleMIMEAttachment) _w_[0]; }
        }

        { Object[] _w_ = new Object[1]; _w_[0] = FAttachments; SBUtils.freeAndNil(_w_);  FAttachments = (ArrayList) _w_[0]; } //FAttachments
        { Object[] _w_ = new Object[1]; _w_[0] = FBCC; SBUtils.freeAndNil(_w_);  FBCC = (TElStringList) _w_[0]; } //FBCC
        { Object[] _w_ = new Object[1]; _w_[0] = FBodyHTML; SBUtils.freeAndNil(_w_);  FBodyHTML = (TElStringList) _w_[0]; } //FBodyHTML
        { Object[] _w_ = new Object[1]; _w_[0] = FBodyPlain; SBUtils.freeAndNil(_w_);  FBodyPlain = (TElStringList) _w_[0]; } //FBodyPlain
        { Object[] _w_ = new Object[1]; _w_[0] = FCC; SBUtils.freeAndNil(_w_);  FCC = (TElStringList) _w_[0]; } //FCC
        { Object[] _w_ = new Object[1]; _w_[0] = FCustomHeaders; SBUtils.freeAndNil(_w_);  FCustomHeaders = (TElStringList) _w_[0]; } //FCustomHeaders
        { Object[] _w_ = new Object[1]; _w_[0] = FTo; SBUtils.freeAndNil(_w_);  FTo = (TElStringList) _w_[0]; } //FTo
        { Object[] _w_ = new Object[1]; _w_[0] = FMessage; SBUtils.freeAndNil(_w_);  FMessage = (TElMessage) _w_[0]; } //FMessage
        super.Destroy();
    } //Destroy

    /**
     * Appends a new empty attachment and returns its index, so the caller can fill it through
     * getAttachment.
     */
    public final int addAttachment() {
        int result = 0;
        TElSimpleMIMEAttachment Attachment = null;
        Attachment = new TElSimpleMIMEAttachment();
        result = FAttachments.add(Attachment);return result;
    }
    
    public final TElMessage getMessage() {
        TElMessage result = null;
        result = FMessage;return result;
    }
    
    /**
     * Removes the attachment at Index and frees it.
     */
    public final void deleteAttachment(int Index) {
        TElSimpleMIMEAttachment Attachment = null;
        Attachment = (TElSimpleMIMEAttachment) FAttachments.getItem(Index);
        FAttachments.removeAt(Index);
        { Object[] _w_ = new Object[1]; _w_[0] = Attachment; SBUtils.freeAndNil(_w_);  Attachment = (TElSimpleMIMEAttachment) _w_[0]; }
    }
    
    /**
     * Relies on FAttachments being a java.util.ArrayList; returns -1 when the attachment is not
     * held.
     */
    public final int indexOfAttachment(TElSimpleMIMEAttachment Attachment) {
        int result = 0;
        result = ((java.util.ArrayList) FAttachments).indexOf(Attachment);return result;
    }
    
    /**
     * Unlike deleteAttachment, this removes the attachment without freeing it.
     */
    public final void removeAttachment(TElSimpleMIMEAttachment Attachment) {
        ((java.util.ArrayList) FAttachments).remove(Attachment);
    }
    
    
    
    /**
     * With a signer, the message is assembled into memory first, because the signature is computed
     * over the whole text and must come before it in the output.
     */
    public final void saveToStream(TElStream Stream)
    {
        byte[] Buffer = new byte[0];
        int Err = 0;
        TElMemoryStream Temp = null;
        this.prepareForSaving();
        if (getDomainKeysSigner() != null) {
            { byte[][] _w_ = new byte[1][]; _w_[0] = Buffer; SBUtils.setLength(_w_, 0);  Buffer = _w_[0]; }
            Temp = new TElMemoryStream();
            try {
                Err = doAssemble(Temp);

                if (Err != 0) {
                    throw new EElMIMEError("Message could not be assembled", Err);
                }

                // Rewinds the memory stream after assembly so the read starts at the first byte.
                Temp.setPosition(0);
                { byte[][] _w_ = new byte[1][]; _w_[0] = Buffer; SBUtils.setLength(_w_, (int) Temp.getLength());  Buffer = _w_[0]; }
                Temp.read(Buffer, 0, Buffer != null ? Buffer.length : 0);
                { byte[][] _w_ = new byte[1][]; _w_[0] = Buffer; dkSign(_w_);  Buffer = _w_[0]; }
                Stream.write(Buffer, 0, Buffer != null ? Buffer.length : 0);
            }
            finally
            {
                { byte[][] _w_ = new byte[1][]; _w_[0] = Buffer; SBUtils.releaseArray(_w_);  Buffer = _w_[0]; } //Buffer
                { Object[] _w_ = new Object[1]; _w_[0] = Temp; SBUtils.freeAndNil(_w_);  Temp = (TElMemoryStream) _w_[0]; } //Temp
            }
        }
        else
        {
            // Without a signer the message is assembled straight into the caller's stream.
            Err = doAssemble(Stream);
            if (Err != 0) {
                throw new EElMIMEError("Message could not be assembled", Err);
            }

        }

    } //SaveToStream

    /**
     * Always assembles into memory, signs the bytes when a signer is set, and replaces the
     * contents of Text with the resulting message text.
     */
    public final void saveToText(TElStringList Text)
    {
        byte[] Buffer = new byte[0];
        TElMemoryStream Temp = null;
        int Err = 0;
        this.prepareForSaving();
        { byte[][] _w_ = new byte[1][]; _w_[0] = Buffer; SBUtils.setLength(_w_, 0);  Buffer = _w_[0]; }
        try {
            Temp = new TElMemoryStream();
            try {
                Err = doAssemble(Temp);
                if (Err != 0) {
                    throw new EElMIMEError("Message could not be assembled", Err);
                }

                Temp.setPosition(0);
                { byte[][] _w_ = new byte[1][]; _w_[0] = Buffer; SBUtils.setLength(_w_, (int) Temp.getLength());  Buffer = _w_[0]; }
                Temp.read(Buffer, 0, Buffer != null ? Buffer.length : 0);
            }
            finally
            {
                { Object[] _w_ = new Object[1]; _w_[0] = Temp; SBUtils.freeAndNil(_w_);  Temp = (TElMemoryStream) _w_[0]; } //Temp
            }
            // Signing runs after the memory stream is freed, working only on the copied buffer.
            if (getDomainKeysSigner() != null) {
                { byte[][] _w_ = new byte[1][]; _w_[0] = Buffer; dkSign(_w_);  Buffer = _w_[0]; }
            }

            // Converts the assembled bytes to a string with the same SBUtils.stringOfBytes call
            // that dkSign uses.
            Text.setText(SBUtils.stringOfBytes(Buffer));
        }
        finally
        {
            { byte[][] _w_ = new byte[1][]; _w_[0] = Buffer; SBUtils.releaseArray(_w_);  Buffer = _w_[0]; } //Buffer
        }
    } //SaveToText

    
    
    /**
     * Returns the held list itself, so edits through it take effect at the next save.
     */
    public TElStringList getBCC() {
        TElStringList result = null;
        result = FBCC;return result;
    }
    
    public TElStringList getBodyHTML() {
        TElStringList result = null;
        result = FBodyHTML;return result;
    }
    
    public TElStringList getBodyPlain() {
        TElStringList result = null;
        result = FBodyPlain;return result;
    }
    
    public TElStringList getCC() {
        TElStringList result = null;
        result = FCC;return result;
    }
    
    public TElStringList getCustomHeaders() {
        TElStringList result = null;
        result = FCustomHeaders;return result;
    }
    
    public TElDomainKeysSigner getDomainKeysSigner() {
        TElDomainKeysSigner result = null;
        result = FDomainKeysSigner;return result;
    }
    
    public String getFrom() {
        String result = "";
        result = FFrom;return result;
    }
    
    public void setFrom(String value) {
        FFrom = value;
    }
    
    public String getInReplyTo() {
        String result = "";
        result = FInReplyTo;return result;
    }
    
    public void setInReplyTo(String value) {
        FInReplyTo = value;
    }
    
    public boolean getIsHTML() {
        boolean result = false;
        result = FIsHTML;return result;
    }
    
    public void setIsHTML(boolean value) {
        FIsHTML = value;
    }
    
    public TElStringList getTo_() {
        TElStringList result = null;
        result = FTo;return result;
    }
    
    /**
     * Public entry to the protected setTo, which fills FTo through assign.
     */
    public final void setTo_(TElStringList value) {
        setTo(value);
    }
    
    /**
     * Returns the field, not the wrapped message's priority that getPriority_ reads.
     */
    public TElMIMEMessagePriority getPriority() {
        TElMIMEMessagePriority result = TElMIMEMessagePriority.mpLowest;
        result = FPriority;return result;
    }
    
    public void setPriority(TElMIMEMessagePriority value) {
        FPriority = value;
    }
    
    public boolean getRequestDeliveryReceipt() {
        boolean result = false;
        result = FRequestDeliveryReceipt;return result;
    }
    
    public void setRequestDeliveryReceipt(boolean value) {
        FRequestDeliveryReceipt = value;
    }
    
    public boolean getRequestReadReceipt() {
        boolean result = false;
        result = FRequestReadReceipt;return result;
    }
    
    public void setRequestReadReceipt(boolean value) {
        FRequestReadReceipt = value;
    }
    
    public String getReplyTo() {
        String result = "";
        result = FReplyTo;return result;
    }
    
    public void setReplyTo(String value) {
        FReplyTo = value;
    }
    
    public String getSender() {
        String result = "";
        result = FSender;return result;
    }
    
    public void setSender(String value) {
        FSender = value;
    }
    
    public String getSubject() {
        String result = "";
        result = FSubject;return result;
    }
    
    public void setSubject(String value) {
        FSubject = value;
    }
    
    public String getXMailer() {
        String result = "";
        result = FXMailer;return result;
    }
    
    public void setXMailer(String value) {
        FXMailer = value;
    }
    
}
