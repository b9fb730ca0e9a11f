package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBDCAsyncSignMethod;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.DC.TElDCParameters;
import ObnoRix.PKIPDF.TElPDFAdvancedPublicKeySecurityHandler;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Locale;

import org.freepascal.rtl.TObject;

/**
 * A PDF document: opens a file from a stream, gives its catalog, pages, empty signature fields
 * and signatures, adds signature fields and signatures, encrypts with a security handler or takes
 * the encryption off, and on close writes the changes as an incremental update (or, when the
 * encryption changed, the whole file anew) into the stream it was opened from, then each
 * signature added, signed by its handler, as an update of its own.
 */
public class TElPDFDocument extends TObject
{
	protected TElPDFFile FPDFFile;
	protected boolean FOpened;
	protected TElStream FStream;
	protected TElPDFSecurityHandler FEncryptionHandler;
	protected boolean FEncrypted;
	/**
	 * Set when the encryption changed, which needs the whole file written anew.
	 */
	protected boolean FRewrite;
	protected ArrayList FPages;
	protected ArrayList FEmptySignatureFields;
	protected ArrayList FSignatures;

	static final String SPDFNotOpened = "The document is not opened";
	static final String SPDFNotEncrypted = "The document is not encrypted";
	static final String SPDFAlreadyEncrypted = "The document is encrypted already";
	static final String SPDFAuthenticationFailed = "Failed to open the encryption (wrong password or no fitting certificate)";
	static final String SPDFFieldExists = "A field named %s exists already";
	static final String SPDFSignatureTooLarge = "The signature is larger than the space reserved for it";

	public TElPDFDocument()
	{
		super();
		FPDFFile = new TElPDFFile();
		FPages = new ArrayList();
		FEmptySignatureFields = new ArrayList();
		FSignatures = new ArrayList();
	}

	@Override
	public void Destroy()
	{
		if (FOpened)
			close(false);
		FPDFFile.Free();
		super.Destroy();
	}

	protected final void checkLicense()
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltPDF))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
	}

	protected final void checkOpened()
	{
		if (!FOpened)
			throw new EElPDFError(720906, SPDFNotOpened);
	}

	public final TElPDFFile getPDFFile()
	{
		return FPDFFile;
	}

	public final boolean getOpened()
	{
		return FOpened;
	}

	public final boolean getEncrypted()
	{
		return FEncrypted;
	}

	/**
	 * The handler of the document's encryption, made when it was opened, or the one given to
	 * encrypt.
	 */
	public final TElPDFSecurityHandler getEncryptionHandler()
	{
		return FEncryptionHandler;
	}

	public final TElPDFDictionary getDocumentCatalog()
	{
		return FPDFFile.getDocumentCatalog();
	}

	public final TElPDFIndirect createIndirectObject(TElPDFDictionary Obj, int[] ObjNum, int[] GenNum)
	{
		return FPDFFile.createIndirectObject(Obj, ObjNum, GenNum);
	}

	public final TElPDFIndirect createIndirectObject(TElPDFStream Obj, int[] ObjNum, int[] GenNum)
	{
		return FPDFFile.createIndirectObject(Obj, ObjNum, GenNum);
	}

	public final TElPDFRef createReference(int ObjNum, int GenNum)
	{
		return FPDFFile.createReference(ObjNum, GenNum);
	}

	/**
	 * Opens the PDF document in Stream. An encrypted document whose user password is empty is
	 * readable at once; otherwise set the password (or certificates) on getEncryptionHandler and
	 * call decrypt.
	 */
	public final void open(TElStream Stream)
	{
		checkLicense();
		internalOpen(Stream);
	}

	/** open, behind its licence check. */
	final void internalOpen(TElStream Stream)
	{
		if (FOpened)
			close(false);
		FPDFFile.open(Stream);
		FStream = Stream;
		FOpened = true;
		FRewrite = false;
		loadEncryption();
		collectPages();
		collectSignatureFields();
	}

	/**
	 * Closes the document; with SaveChanges the changes are written into the stream it was
	 * opened from first.
	 */
	public final void close(boolean SaveChanges)
	{
		if (!FOpened)
			return;
		try
		{
			if (SaveChanges)
			{
				checkLicense();
				// what is added to an encrypted file must be encrypted with its key
				if (FEncrypted && (FPDFFile.FSecurityHandler == null))
					throw new EElPDFSecurityHandlerError(721409, SPDFAuthenticationFailed);
				if (FRewrite)
				{
					TElMemoryStream MS = new TElMemoryStream();
					try
					{
						FPDFFile.saveToStream(MS);
						FStream.setSize(0);
						FStream.setPosition(0);
						FStream.write(MS.getBuffer(), 0, (int)MS.getLength());
					}
					finally
					{
						MS.Free();
					}
					// the file written is read anew, its objects decrypted with the new
					// encryption's handler (none when it was taken off), and each signature added
					// takes its field from it, so that the updates below follow the new file
					TElPDFSecurityHandler Handler = FPDFFile.FOutputSecurityHandler;
					FPDFFile.open(FStream);
					FPDFFile.setSecurityHandler(Handler);
					for (int I = 0; I < FSignatures.getCount(); I++)
					{
						TElPDFSignature Sig = (TElPDFSignature)FSignatures.getItem(I);
						if (Sig.FSigDict != null)
							continue;
						TElPDFIndirect Ind = (TElPDFIndirect)Sig.FField.getParent();
						Sig.FField = (TElPDFDictionary)FPDFFile.getIndirectObject(Ind.getObjNumber(), Ind.getGenNumber()).getObj();
					}
				}
				else
					FPDFFile.saveIncremental();
				for (int I = 0; I < FSignatures.getCount(); I++)
					if (((TElPDFSignature)FSignatures.getItem(I)).FSigDict == null)
						sign((TElPDFSignature)FSignatures.getItem(I));
			}
		}
		finally
		{
			FPDFFile.close();
			FOpened = false;
			FStream = null;
			FEncryptionHandler = null;
			FEncrypted = false;
			FRewrite = false;
			clearLists();
		}
	}

	protected final void clearLists()
	{
		FPages.clear();
		for (int I = 0; I < FEmptySignatureFields.getCount(); I++)
			((TElPDFSignatureInfo)FEmptySignatureFields.getItem(I)).Free();
		FEmptySignatureFields.clear();
		FSignatures.clear();
	}

	/**
	 * Makes the handler the trailer's /Encrypt names and tries to open the encryption with an
	 * empty user password.
	 */
	protected final void loadEncryption()
	{
		FEncrypted = false;
		FEncryptionHandler = null;
		TElPDFDictionary Enc = SBPDFCore.getDictionaryObjectFromDictionary(FPDFFile.getTrailer(), "Encrypt", false);
		if (Enc == null)
			return;
		FEncrypted = true;
		String Filter = SBPDFCore.getNameObjectFromDictionary(Enc, "Filter", "", true);
		if (SBUtils.compareStr(Filter, "Standard") == 0)
		{
			TElPDFPasswordSecurityHandler H = new TElPDFPasswordSecurityHandler();
			// without a file identifier the key is made from none
			H.loadFromEncryptionDict(Enc, FPDFFile.getTrailer().getItemByName("ID") != null ? FPDFFile.getFileID() : SBUtils.emptyArray());
			FEncryptionHandler = H;
		}
		else if (SBUtils.compareStr(Filter, "Adobe.PubSec") == 0)
		{
			TElPDFPublicKeySecurityHandler H = new TElPDFPublicKeySecurityHandler();
			H.loadFromEncryptionDict(Enc);
			FEncryptionHandler = H;
		}
		else
			throw new EElPDFSecurityHandlerError(721408, TElPDFSecurityHandler.SPDFUnsupportedEncryption, Filter);
		FEncryptionHandler.FDocument = this;
		FEncryptionHandler.FPDFFile = FPDFFile;
		if (FEncryptionHandler.authenticate())
			FPDFFile.setSecurityHandler(FEncryptionHandler);
	}

	/**
	 * Opens the document's encryption with the password or certificates set on the encryption
	 * handler; on close the document is written without encryption.
	 */
	public final void decrypt()
	{
		checkLicense();
		checkOpened();
		if (!FEncrypted)
			throw new EElPDFSecurityHandlerError(721408, SPDFNotEncrypted);
		if (!FEncryptionHandler.authenticate())
			throw new EElPDFSecurityHandlerError(721409, SPDFAuthenticationFailed);
		FPDFFile.setSecurityHandler(FEncryptionHandler);
		FPDFFile.setOutputSecurityHandler(null);
		FEncrypted = false;
		FRewrite = true;
		clearLists();
		collectPages();
		collectSignatureFields();
	}

	/**
	 * Encrypts the document with Handler (a password or public-key handler set up with its
	 * passwords, recipients and algorithm); on close the whole file is written encrypted.
	 */
	public final void encrypt(TElPDFSecurityHandler Handler)
	{
		checkLicense();
		checkOpened();
		if (FEncrypted)
			throw new EElPDFSecurityHandlerError(721408, SPDFAlreadyEncrypted);
		Handler.FDocument = this;
		Handler.prepareEncryption(FPDFFile);
		FPDFFile.setOutputSecurityHandler(Handler);
		FEncryptionHandler = Handler;
		FRewrite = true;
	}

	// Pages

	protected final void collectPages()
	{
		FPages.clear();
		TElPDFDictionary Pages = SBPDFCore.getDictionaryObjectFromDictionary(getDocumentCatalog(), "Pages", false);
		collectPages(Pages, new HashSet<TElPDFObject>());
	}

	protected final void collectPages(TElPDFDictionary Node, HashSet<TElPDFObject> Done)
	{
		if ((Node == null) || !Done.add(Node))
			return;
		TElPDFArray Kids = SBPDFCore.getArrayObjectFromDictionary(Node, "Kids", false);
		if ((Kids == null) || (SBUtils.compareStr(SBPDFCore.getNameObjectFromDictionary(Node, "Type", "", false), "Page") == 0))
		{
			FPages.add(Node);
			return;
		}
		for (int I = 0; I < Kids.getCount(); I++)
		{
			TElPDFObject Kid = SBPDFCore.resolve(Kids.getItems(I));
			if (Kid instanceof TElPDFDictionary)
				collectPages((TElPDFDictionary)Kid, Done);
		}
	}

	/**
	 * The page dictionary of page Index, counted from 0.
	 */
	public final TElPDFDictionary getPage(int Index)
	{
		if ((Index < 0) || (Index >= FPages.getCount()))
			throw new EElPDFError(720899, "Index out of bounds (%d)", Index);
		return (TElPDFDictionary)FPages.getItem(Index);
	}

	// Signature fields

	/**
	 * Finds the signature fields (12.7.4.5) in the form's field tree: those without a value, and
	 * the signatures of those with one.
	 */
	protected final void collectSignatureFields()
	{
		TElPDFDictionary Form = SBPDFCore.getDictionaryObjectFromDictionary(getDocumentCatalog(), "AcroForm", false);
		TElPDFArray Fields = SBPDFCore.getArrayObjectFromDictionary(Form, "Fields", false);
		HashSet<TElPDFObject> Done = new HashSet<TElPDFObject>();
		for (int I = 0; (Fields != null) && (I < Fields.getCount()); I++)
		{
			TElPDFObject F = SBPDFCore.resolve(Fields.getItems(I));
			if (F instanceof TElPDFDictionary)
				collectFields((TElPDFDictionary)F, "", "", Done);
		}
	}

	protected final void collectFields(TElPDFDictionary Field, String ParentName, String ParentType, HashSet<TElPDFObject> Done)
	{
		if (!Done.add(Field))
			return;
		String FullName = fullName(Field, ParentName);
		String Type = SBPDFCore.getNameObjectFromDictionary(Field, "FT", ParentType, false);
		TElPDFArray Kids = SBPDFCore.getArrayObjectFromDictionary(Field, "Kids", false);
		boolean HasFieldKids = false;
		for (int I = 0; (Kids != null) && (I < Kids.getCount()); I++)
		{
			TElPDFObject Kid = SBPDFCore.resolve(Kids.getItems(I));
			if ((Kid instanceof TElPDFDictionary) && (((TElPDFDictionary)Kid).getItemByName("T") != null))
			{
				HasFieldKids = true;
				collectFields((TElPDFDictionary)Kid, FullName, Type, Done);
			}
		}
		if (HasFieldKids || (SBUtils.compareStr(Type, "Sig") != 0))
			return;
		if (Field.getItemByName("V") != null)
		{
			TElPDFObject V = SBPDFCore.resolve(Field.getItemByName("V"));
			if (V instanceof TElPDFDictionary)
				FSignatures.add(loadSignature(Field, (TElPDFDictionary)V, FullName));
			return;
		}
		TElPDFDictionary Widget = Field;
		if ((Kids != null) && (Kids.getCount() > 0) && (SBPDFCore.resolve(Kids.getItems(0)) instanceof TElPDFDictionary))
			Widget = (TElPDFDictionary)SBPDFCore.resolve(Kids.getItems(0));
		FEmptySignatureFields.add(readSignatureInfo(Field, Widget, FullName));
	}

	static final String fullName(TElPDFDictionary Field, String ParentName)
	{
		String Name = SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary(Field, "T", false));
		return ParentName.length() == 0 ? Name : (Name.length() == 0 ? ParentName : ParentName + "." + Name);
	}

	/**
	 * True when a field of Fields or of their kids, of any type, signed or not, has the full name
	 * FieldName.
	 */
	static final boolean fieldExists(TElPDFArray Fields, String ParentName, String FieldName, HashSet<TElPDFObject> Done)
	{
		for (int I = 0; (Fields != null) && (I < Fields.getCount()); I++)
		{
			TElPDFObject F = SBPDFCore.resolve(Fields.getItems(I));
			if (!(F instanceof TElPDFDictionary) || !Done.add(F))
				continue;
			String FullName = fullName((TElPDFDictionary)F, ParentName);
			if ((SBUtils.compareStr(FullName, FieldName) == 0)
				|| fieldExists(SBPDFCore.getArrayObjectFromDictionary((TElPDFDictionary)F, "Kids", false), FullName, FieldName, Done))
				return true;
		}
		return false;
	}

	protected final TElPDFSignatureInfo readSignatureInfo(TElPDFDictionary Field, TElPDFDictionary Widget, String FullName)
	{
		TElPDFSignatureInfo result = new TElPDFSignatureInfo();
		result.FFieldName = FullName;
		result.FFieldFlags = SBPDFCore.getIntObjectFromDictionary(Field, "Ff", 0, false);
		result.FMappingName = SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary(Field, "TM", false));
		result.FAlternateName = SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary(Field, "TU", false));
		result.FAnnotObject = Widget;
		TElPDFArray Rect = SBPDFCore.getArrayObjectFromDictionary(Widget, "Rect", false);
		if ((Rect != null) && (Rect.getCount() == 4))
		{
			double[] R = new double[4];
			for (int I = 0; I < 4; I++)
			{
				TElPDFObject V = SBPDFCore.resolve(Rect.getItems(I));
				R[I] = V instanceof TElPDFReal ? ((TElPDFReal)V).getRealValue() : 0;
			}
			result.FOffsetX = (int)SBPDFCore.correctRound(Math.min(R[0], R[2]));
			result.FOffsetY = (int)SBPDFCore.correctRound(Math.min(R[1], R[3]));
			result.FWidth = (int)SBPDFCore.correctRound(Math.abs(R[2] - R[0]));
			result.FHeight = (int)SBPDFCore.correctRound(Math.abs(R[3] - R[1]));
		}
		int Flags = SBPDFCore.getIntObjectFromDictionary(Widget, "F", 0, false);
		result.FInvisible = (result.FWidth == 0) || (result.FHeight == 0) || ((Flags & 2) != 0);
		result.FPage = -1;
		TElPDFObject Page = SBPDFCore.resolve(Widget.getItemByName("P"));
		for (int I = 0; I < FPages.getCount(); I++)
			if (FPages.getItem(I) == Page)
				result.FPage = I;
		TElPDFDictionary SV = SBPDFCore.getDictionaryObjectFromDictionary(Field, "SV", false);
		if (SV != null)
		{
			result.FRequiredConstraints = SBPDFCore.getIntObjectFromDictionary(SV, "Ff", 0, false);
			result.FRequiredFilter = SBPDFCore.getNameObjectFromDictionary(SV, "Filter", "", false);
			readNames(SBPDFCore.getArrayObjectFromDictionary(SV, "SubFilter", false), result.FRequiredSubfilters, false);
			readNames(SBPDFCore.getArrayObjectFromDictionary(SV, "Reasons", false), result.FRequiredReasons, true);
			readNames(SBPDFCore.getArrayObjectFromDictionary(SV, "LegalAttestation", false), result.FLegalAttestations, true);
			TElPDFArray Digests = SBPDFCore.getArrayObjectFromDictionary(SV, "DigestMethod", false);
			ObnoRix.Base.TElStringList Names = new ObnoRix.Base.TElStringList();
			readNames(Digests, Names, false);
			result.FRequiredDigestAlgorithms = new int[Names.getCount()];
			for (int I = 0; I < Names.getCount(); I++)
				result.FRequiredDigestAlgorithms[I] = digestAlgorithm(Names.getString(I));
			TElPDFDictionary TS = SBPDFCore.getDictionaryObjectFromDictionary(SV, "TimeStamp", false);
			if (TS != null)
			{
				result.FTSPURL = SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary(TS, "URL", false));
				result.FTimestampRequired = SBPDFCore.getIntObjectFromDictionary(TS, "Ff", 0, false) != 0;
			}
			TElPDFObject AddRevInfo = SBPDFCore.resolve(SV.getItemByName("AddRevInfo"));
			result.FAddRevInfo = (AddRevInfo instanceof TElPDFBoolean) && ((TElPDFBoolean)AddRevInfo).getBool();
			TElPDFDictionary MDP = SBPDFCore.getDictionaryObjectFromDictionary(SV, "MDP", false);
			if (MDP != null)
				result.FRequiredAllowedChanges = (short)SBPDFCore.getIntObjectFromDictionary(MDP, "P", 0, false);
		}
		TElPDFDictionary Lock = SBPDFCore.getDictionaryObjectFromDictionary(Field, "Lock", false);
		if (Lock != null)
		{
			String Action = SBPDFCore.getNameObjectFromDictionary(Lock, "Action", "", false);
			if (SBUtils.compareStr(Action, "All") == 0)
				result.FRequiredLockAction = 1;
			else if (SBUtils.compareStr(Action, "Include") == 0)
				result.FRequiredLockAction = 2;
			else if (SBUtils.compareStr(Action, "Exclude") == 0)
				result.FRequiredLockAction = 3;
			readNames(SBPDFCore.getArrayObjectFromDictionary(Lock, "Fields", false), result.FRequiredLockFields, true);
		}
		return result;
	}

	/**
	 * Adds the names (or, with Text, the text strings) of Arr to List.
	 */
	static final void readNames(TElPDFArray Arr, ObnoRix.Base.TElStringList List, boolean Text)
	{
		for (int I = 0; (Arr != null) && (I < Arr.getCount()); I++)
		{
			TElPDFObject Item = SBPDFCore.resolve(Arr.getItems(I));
			if (!Text && (Item instanceof TElPDFName))
				List.add(((TElPDFName)Item).getName());
			else if (Text && (Item instanceof TElPDFString))
				List.add(SBPDFCore.decodeTextString(SBUtils.bytesOfString(((TElPDFString)Item).getStr())));
		}
	}

	static final int digestAlgorithm(String Name)
	{
		if (SBUtils.compareStr(Name, "SHA1") == 0)
			return 28929;
		if (SBUtils.compareStr(Name, "SHA256") == 0)
			return 28932;
		if (SBUtils.compareStr(Name, "SHA384") == 0)
			return 28933;
		if (SBUtils.compareStr(Name, "SHA512") == 0)
			return 28934;
		if (SBUtils.compareStr(Name, "RIPEMD160") == 0)
			return 28937;
		return 32767;
	}

	/**
	 * Adds an empty signature field named FieldName with its widget on page Page (from 0) at
	 * OffsetX, OffsetY, Width points wide and Height points high, its appearance showing the
	 * lines of Text (in Helvetica) or, without text, a frame. A field of size 0 is invisible.
	 */
	public final void addSignatureField(String FieldName, int Page, int OffsetX, int OffsetY, int Width, int Height, TElPDFSignatureWidgetTextList Text)
	{
		checkLicense();
		checkOpened();
		newSignatureField(FieldName, Page, OffsetX, OffsetY, Width, Height, Text);
	}

	/**
	 * The empty signature field named FieldName; null when there is none.
	 */
	protected final TElPDFSignatureInfo findEmptySignatureField(String FieldName)
	{
		for (int I = 0; I < FEmptySignatureFields.getCount(); I++)
			if (SBUtils.compareStr(((TElPDFSignatureInfo)FEmptySignatureFields.getItem(I)).FFieldName, FieldName) == 0)
				return (TElPDFSignatureInfo)FEmptySignatureFields.getItem(I);
		return null;
	}

	protected final TElPDFSignatureInfo newSignatureField(String FieldName, int Page, int OffsetX, int OffsetY, int Width, int Height, TElPDFSignatureWidgetTextList Text)
	{
		TElPDFDictionary Cat = getDocumentCatalog();
		TElPDFDictionary Form = SBPDFCore.getDictionaryObjectFromDictionary(Cat, "AcroForm", false);
		if (fieldExists(SBPDFCore.getArrayObjectFromDictionary(Form, "Fields", false), "", FieldName, new HashSet<TElPDFObject>()))
			throw new EElPDFError(720907, SPDFFieldExists, FieldName);
		TElPDFDictionary PageDict = getPage(Page);
		int[] Num = new int[1];
		int[] Gen = new int[1];
		if (Form == null)
		{
			Form = new TElPDFDictionary(FPDFFile);
			Form.setRender(true);
			createIndirectObject(Form, Num, Gen);
			Cat.setItemByName("AcroForm", createReference(Num[0], Gen[0]));
			updated(Cat);
		}
		TElPDFArray Fields = SBPDFCore.getArrayObjectFromDictionary(Form, "Fields", false);
		if (Fields == null)
		{
			Fields = new TElPDFArray(FPDFFile);
			Fields.setRender(true);
			Form.setItemByName("Fields", Fields);
		}
		// the field and its widget in one dictionary (12.5.6.19, 12.7.4.5)
		TElPDFDictionary Field = new TElPDFDictionary(FPDFFile);
		Field.setRender(true);
		SBPDFCore.addNameObjectToDictionary(Field, "Type", "Annot");
		SBPDFCore.addNameObjectToDictionary(Field, "Subtype", "Widget");
		SBPDFCore.addNameObjectToDictionary(Field, "FT", "Sig");
		SBPDFCore.addStringObjectToDictionary(Field, "T", SBPDFCore.encodeTextString(FieldName), TPDFStringEncoding.seText);
		boolean Invisible = (Width <= 0) || (Height <= 0);
		SBPDFCore.addIntObjectToDictionary(Field, "F", Invisible ? 2 : 4);
		SBPDFCore.addRectangleObjectToDictionary(Field, "Rect", OffsetX, OffsetY, OffsetX + Math.max(Width, 0), OffsetY + Math.max(Height, 0));
		if (PageDict.getParent() instanceof TElPDFIndirect)
		{
			TElPDFIndirect PageInd = (TElPDFIndirect)PageDict.getParent();
			Field.setItemByName("P", createReference(PageInd.getObjNumber(), PageInd.getGenNumber()));
		}
		if (!Invisible)
		{
			TElPDFStream AP = createAppearance(Width, Height, Text);
			createIndirectObject(AP, Num, Gen);
			TElPDFDictionary APDict = new TElPDFDictionary(FPDFFile);
			APDict.setRender(true);
			APDict.setItemByName("N", createReference(Num[0], Gen[0]));
			Field.setItemByName("AP", APDict);
		}
		createIndirectObject(Field, Num, Gen);
		Fields.add(createReference(Num[0], Gen[0]));
		updated(Form);
		updated(Fields);
		TElPDFArray Annots = SBPDFCore.getArrayObjectFromDictionary(PageDict, "Annots", false);
		if (Annots == null)
		{
			Annots = new TElPDFArray(FPDFFile);
			Annots.setRender(true);
			PageDict.setItemByName("Annots", Annots);
		}
		Annots.add(createReference(Num[0], Gen[0]));
		updated(PageDict);
		updated(Annots);
		TElPDFSignatureInfo result = readSignatureInfo(Field, Field, FieldName);
		FEmptySignatureFields.add(result);
		return result;
	}

	// Signatures (12.8)

	public final int getSignatureEntryCount()
	{
		return FSignatures.getCount();
	}

	/**
	 * Signature Index: one read from the document, or one added to be signed.
	 */
	public final TElPDFSignature getSignatureEntry(int Index)
	{
		return (TElPDFSignature)FSignatures.getItem(Index);
	}

	/**
	 * Adds a signature into the empty signature field FieldName, or into a new invisible field of
	 * that name on the first page (EElPDFError 720907 when another field has the name); set its
	 * handler before the document is closed (or initiateAsyncSign is called), which signs it.
	 */
	public final int addSignature(String FieldName)
	{
		checkOpened();
		TElPDFSignatureInfo Info = findEmptySignatureField(FieldName);
		if (Info == null)
			Info = newSignatureField(FieldName, 0, 0, 0, 0, 0, null);
		FEmptySignatureFields.remove(Info);
		TElPDFSignature result = new TElPDFSignature(this);
		TElPDFDictionary Widget = (TElPDFDictionary)Info.FAnnotObject;
		// a widget apart from its field refers to the field as its parent
		result.FField = Widget.getItemByName("T") != null ? Widget : SBPDFCore.getDictionaryObjectFromDictionary(Widget, "Parent", true);
		result.FFieldName = Info.FFieldName;
		Info.Free();
		return FSignatures.add(result);
	}

	/**
	 * The signature Dict of field Field, loaded into a PAdES handler when its SubFilter is of a
	 * kind the handler supports and it can read it.
	 */
	protected final TElPDFSignature loadSignature(TElPDFDictionary Field, TElPDFDictionary Dict, String FullName)
	{
		TElPDFSignature result = new TElPDFSignature(this);
		result.FField = Field;
		result.FFieldName = FullName;
		result.FSigDict = Dict;
		TElPDFPublicKeySecurityHandler Handler = new TElPDFAdvancedPublicKeySecurityHandler();
		if (!Handler.isSignatureFormatSupported(SBPDFCore.getNameObjectFromDictionary(Dict, "SubFilter", "", false)))
			return result;
		Handler.FDocument = this;
		Handler.FPDFFile = FPDFFile;
		try
		{
			Handler.loadCustomSignatureProps(Dict, (short)1);
			result.FHandler = Handler;
		}
		catch (RuntimeException E)
		{
			// a signature the handler can't read is listed without one, and doesn't validate
			if (SBUtils.defaultExceptionHandler(E))
				throw E;
		}
		return result;
	}

	protected final void sign(TElPDFSignature Sig)
	{
		byte[] Hash = writeSignature(Sig, false);
		writeValue(Sig, Sig.FHandler.signHash(Hash, 0, Hash.length));
		finishSignature(Sig);
	}

	/**
	 * Writes the signature dictionary of Sig into its field as an incremental update, /Contents
	 * holding the room for the signature value that the handler estimates and /ByteRange the bytes
	 * before and after it, and returns the digest of those bytes.
	 */
	protected final byte[] writeSignature(TElPDFSignature Sig, boolean AsyncMode)
	{
		TElPDFPublicKeySecurityHandler Handler = Sig.FHandler;
		Handler.FDocument = this;
		int Size = Handler.getEstimatedSignatureSize(AsyncMode);
		Handler.preInitializeSigning(FPDFFile);
		TElPDFDictionary Dict = new TElPDFDictionary(FPDFFile);
		Dict.setRender(true);
		SBPDFCore.addNameObjectToDictionary(Dict, "Type", "Sig");
		SBPDFCore.addNameObjectToDictionary(Dict, "Filter", "Adobe.PPKLite");
		Handler.saveCustomSignatureProps(Dict);
		// the signing time (12.8.1), which PAdES keeps out of the signed attributes
		SBPDFCore.addStringObjectToDictionary(Dict, "M", SBUtils.bytesOfString(DateTimeFormatter.ofPattern("'D:'yyyyMMddHHmmss'Z'").withZone(ZoneOffset.UTC).format(Instant.now())), TPDFStringEncoding.seBinary);
		TElPDFArray Range = new TElPDFArray(FPDFFile);
		for (int I = 0; I < 4; I++)
			SBPDFCore.addIntObjectToArray(Range, 0);
		// room for the offsets and lengths, written in place once the update is written
		Range.setAfter(SBUtils.bytesOfString("                                    "));
		Range.setRender(true);
		Dict.setItemByName("ByteRange", Range);
		SBPDFCore.addStringObjectToDictionary(Dict, "Contents", new byte[Size], TPDFStringEncoding.seHexadecimal);
		int[] Num = new int[1];
		int[] Gen = new int[1];
		createIndirectObject(Dict, Num, Gen);
		Sig.FField.setItemByName("V", createReference(Num[0], Gen[0]));
		updated(Sig.FField);
		TElPDFDictionary Form = SBPDFCore.getDictionaryObjectFromDictionary(getDocumentCatalog(), "AcroForm", true);
		SBPDFCore.addIntObjectToDictionary(Form, "SigFlags", 3);
		updated(Form);
		FPDFFile.saveIncremental();
		Sig.FSigDict = Dict;
		byte[] B = FPDFFile.FSource;
		int Ofs = (int)FPDFFile.FXRefs.getXRefs(FPDFFile.FXRefs.find(Num[0], Gen[0])).Ofs;
		int R1 = TElPDFFile.indexOf(B, "[", TElPDFFile.indexOf(B, "/ByteRange", Ofs, B.length), B.length);
		int R2 = TElPDFFile.indexOf(B, "]", R1, B.length) + 1;
		while (B[R2] == ' ')
			R2++;
		int C1 = TElPDFFile.indexOf(B, "<", TElPDFFile.indexOf(B, "/Contents", Ofs, B.length), B.length);
		int C2 = TElPDFFile.indexOf(B, ">", C1, B.length) + 1;
		Sig.FByteRange = new long[] { 0, C1, C2, B.length - C2 };
		StringBuilder Text = new StringBuilder("[0 " + C1 + " " + C2 + " " + (B.length - C2) + "]");
		while (Text.length() < R2 - R1)
			Text.append(' ');
		writeAt(R1, SBUtils.bytesOfString(Text.toString()));
		return Sig.getSignedHash();
	}

	/**
	 * Writes Value into the /Contents room of Sig, padded with zeros, and gives it to the handler.
	 */
	protected final void writeValue(TElPDFSignature Sig, byte[] Value)
	{
		long[] Range = Sig.getByteRange();
		StringBuilder Hex = new StringBuilder(SBUtils.binaryToString(Value));
		if (Hex.length() > Range[2] - Range[1] - 2)
			throw new EElPDFError(720908, SPDFSignatureTooLarge);
		while (Hex.length() < Range[2] - Range[1] - 2)
			Hex.append('0');
		writeAt(Range[1] + 1, SBUtils.bytesOfString(Hex.toString()));
		Sig.FHandler.FSignature = Value;
	}

	/**
	 * Lets the handler change the signature value or add to the document (updateSignature) once
	 * the value is in.
	 */
	protected final void finishSignature(TElPDFSignature Sig)
	{
		TSBBoolean ValueChanged = new TSBBoolean();
		TSBBoolean DocumentChanged = new TSBBoolean();
		byte[] Value = Sig.FHandler.updateSignature(ValueChanged, DocumentChanged);
		if (TSBBoolean.assign(ValueChanged))
			writeValue(Sig, Value);
		if (TSBBoolean.assign(DocumentChanged))
			FPDFFile.saveIncremental();
	}

	/**
	 * Overwrites the bytes of the file at Offset with Data.
	 */
	protected final void writeAt(long Offset, byte[] Data)
	{
		FPDFFile.FStream.setPosition(Offset);
		FPDFFile.FStream.write(Data, 0, Data.length);
		FPDFFile.loadSource();
	}

	/**
	 * Starts the two-step signing of the signature added last: the document is written with its
	 * signature dictionary, the handler's pre-signature in /Contents, and the state for the
	 * signing server is returned; completeAsyncSign puts the server's answer in.
	 */
	public final TElDCAsyncState initiateAsyncSign(TSBDCAsyncSignMethod AsyncSignMethod, TElDCParameters Pars)
	{
		checkLicense();
		return internalInitiateAsyncSign(AsyncSignMethod, Pars);
	}

	/** initiateAsyncSign, behind its licence check. */
	final TElDCAsyncState internalInitiateAsyncSign(TSBDCAsyncSignMethod AsyncSignMethod, TElDCParameters Pars)
	{
		checkOpened();
		TElPDFSignature Sig = getSignatureEntry(getSignatureEntryCount() - 1);
		byte[] Hash = writeSignature(Sig, true);
		TElDCAsyncState[] State = new TElDCAsyncState[1];
		writeValue(Sig, Sig.FHandler.initiateAsyncSign(Hash, 0, Hash.length, AsyncSignMethod, Pars, SBUtils.emptyArray(), State));
		return State[0];
	}

	/**
	 * Completes the two-step signing of the signature written last with State, the signing
	 * server's answer, and Handler, set up as for initiateAsyncSign.
	 */
	public final void completeAsyncSign(TElPDFPublicKeySecurityHandler Handler, TElDCAsyncState State)
	{
		checkLicense();
		internalCompleteAsyncSign(Handler, State);
	}

	/** completeAsyncSign, behind its licence check. */
	final void internalCompleteAsyncSign(TElPDFPublicKeySecurityHandler Handler, TElDCAsyncState State)
	{
		checkOpened();
		TElPDFSignature Sig = null;
		for (int I = 0; I < getSignatureEntryCount(); I++)
			if ((Sig == null) || (getSignatureEntry(I).getByteRange()[1] > Sig.getByteRange()[1]))
				Sig = getSignatureEntry(I);
		byte[] B = FPDFFile.FSource;
		long[] Range = Sig.getByteRange();
		byte[] PreSig = SBPDFCore.asciiHexDecode(SBStrUtils.copy(B, (int)Range[1] + 1, (int)(Range[2] - Range[1] - 1)));
		// the pre-signature without the zeros after it
		TElASN1ConstrainedTag Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			PreSig = SBUtils.cloneArray(PreSig, 0, Tag.loadFromBufferSingle(PreSig));
		}
		finally
		{
			Tag.Free();
		}
		Sig.FHandler = Handler;
		Handler.FDocument = this;
		Handler.FPDFFile = FPDFFile;
		writeValue(Sig, Handler.completeAsyncSign(PreSig, State));
		finishSignature(Sig);
	}

	/**
	 * Queues the indirect object that holds Obj, however deep, for the next update.
	 */
	protected final void updated(TElPDFObject Obj)
	{
		while ((Obj != null) && !(Obj instanceof TElPDFIndirect))
			Obj = Obj.getParent();
		if (Obj != null)
			((TElPDFIndirect)Obj).xrefAddOnce();
	}

	/**
	 * A form XObject (8.10) Width by Height points showing each line of Text, or a frame.
	 */
	protected final TElPDFStream createAppearance(int Width, int Height, TElPDFSignatureWidgetTextList Text)
	{
		TElPDFStream result = SBPDFCore.createStream(FPDFFile);
		TElPDFDictionary Dict = result.getDict();
		SBPDFCore.addNameObjectToDictionary(Dict, "Type", "XObject");
		SBPDFCore.addNameObjectToDictionary(Dict, "Subtype", "Form");
		SBPDFCore.addRectangleObjectToDictionary(Dict, "BBox", 0, 0, Width, Height);
		StringBuilder Content = new StringBuilder();
		if ((Text == null) || (Text.getCount() == 0))
			Content.append("0.5 w 0.25 0.25 ").append(num(Width - 0.5)).append(' ').append(num(Height - 0.5)).append(" re S\n");
		else
		{
			TElPDFSimpleFont Font = new TElPDFSimpleFont();
			Font.setResourceName("F1");
			TElPDFIndirect FontInd = Font.addToDocument(this);
			TElPDFDictionary Fonts = new TElPDFDictionary(FPDFFile);
			Fonts.setRender(true);
			Fonts.setItemByName("F1", createReference(FontInd.getObjNumber(), FontInd.getGenNumber()));
			TElPDFDictionary Resources = new TElPDFDictionary(FPDFFile);
			Resources.setRender(true);
			Resources.setItemByName("Font", Fonts);
			Dict.setItemByName("Resources", Resources);
			Content.append("BT\n");
			for (int I = 0; I < Text.getCount(); I++)
			{
				TElPDFSignatureWidgetText T = Text.getTextData(I);
				double Scale = T.getFontSizeY() != 0 ? 100 * T.getFontSizeX() / T.getFontSizeY() : 100;
				Content.append("/F1 ").append(num(T.getFontSizeY())).append(" Tf ").append(num(Scale)).append(" Tz 1 0 0 1 ").append(num(T.getX())).append(' ').append(num(T.getY())).append(" Tm (");
				byte[] B = SBUtils.bytesOfString(T.getText());
				for (int K = 0; K < B.length; K++)
				{
					int C = B[K] & 255;
					if ((C == '(') || (C == ')') || (C == '\\'))
						Content.append('\\').append((char)C);
					else if ((C < 32) || (C > 126))
						Content.append('\\').append(SBUtils.stringOfBytes(SBPDFCore.tooct((byte)C)));
					else
						Content.append((char)C);
				}
				Content.append(") Tj\n");
			}
			Content.append("ET\n");
		}
		result.setStream(SBUtils.bytesOfString(Content.toString()));
		SBPDFCore.compressStream(result, true);
		return result;
	}

	static final String num(double V)
	{
		if (V == Math.rint(V))
			return SBStrUtils.intToStr((int)V);
		return String.format(Locale.ROOT, "%.3f", V);
	}
}
