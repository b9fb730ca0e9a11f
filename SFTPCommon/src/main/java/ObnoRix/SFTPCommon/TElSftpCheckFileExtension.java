/*
 * Holds the parameters of an SFTP check-file extended request and converts them to and from the
 * extension type and data kept by the base attribute. saveToBuffer picks the by-name type when no
 * handle is set and the by-handle type otherwise. It writes the target string, the algorithm-list
 * string, two 64-bit values and a 32-bit block size into FExtData. loadFromBuffer checks the type
 * first, then reads the same layout back into the fields.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.SSHCommon.SBSSHCommon;
import ObnoRix.SSHCommon.SBSSHUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/** SFTP check-file extended request, addressing the file either by name or by handle. */
public  class TElSftpCheckFileExtension extends TSBSftpExtendedAttribute {
String FName;
byte[] FHandle;
String FHashAlgorithms;
long FStartOffset;
long FLength;
int FBlockSize;

 public TElSftpCheckFileExtension() {
  super();

  // Defaults to every name the reply class can map to an algorithm code.
  FHashAlgorithms = "md5,sha1,sha224,sha256,sha384,sha512,crc32";
 }



 public void Destroy() {
  // Each field is wrapped in a one-element array so the release helper can replace it, and the
  // result is written back to the field.
  String[] NameRef = new String[] {FName};
  SBUtils.releaseString(NameRef);
  FName = NameRef[0];

  byte[][] HandleRef = new byte[][] {FHandle};
  SBUtils.releaseArray(HandleRef);
  FHandle = HandleRef[0];

  String[] AlgsRef = new String[] {FHashAlgorithms};
  SBUtils.releaseString(AlgsRef);
  FHashAlgorithms = AlgsRef[0];
  super.Destroy();
 }

 public void assign(TSBSftpExtendedAttribute Source) {
  // The base part is copied before the type check, so a wrong Source still changes the base fields
  // before the exception.
  super.assign(Source);
  if (!((Source instanceof TElSftpCheckFileExtension))) {
   throw new EElSFTPError("Invalid parameter");
  }
  FName = ((TElSftpCheckFileExtension)  Source).FName;
  // Only the handle goes through cloneArray; the other fields are assigned directly.
  FHandle = SBUtils.cloneArray(((TElSftpCheckFileExtension)  Source).FHandle);
  FHashAlgorithms = ((TElSftpCheckFileExtension)  Source).FHashAlgorithms;
  FStartOffset = ((TElSftpCheckFileExtension)  Source).FStartOffset;
  FLength = ((TElSftpCheckFileExtension)  Source).FLength;
  FBlockSize = ((TElSftpCheckFileExtension)  Source).FBlockSize;
 }

 // Layout: name or handle, hash algorithm list, start offset, length, block size
 public boolean loadFromBuffer() {
  boolean result = false;
  byte[] Tmp = new byte[0];
  boolean IsHandle = false;
  int Index = 0;
  int Size = 0;
  int Len = 0;
  result = false;
  if (!(SBUtils.compareContent(FExtType, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_CHECK_FILE_HANDLE)))) {
   if (!(SBUtils.compareContent(FExtType, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_CHECK_FILE_NAME)))) {
    // An unrecognised extension type returns false without touching any field.
    return result;
   } else {
    IsHandle = false;
   }
  } else {
   IsHandle = true;
  }

  Index = 0;
  Size = ((FExtData==null )?0:(FExtData.length)); 
  // 28 is the smallest valid payload: 4 bytes for an empty name or handle length, 4 for an empty
  // algorithm list, 8 and 8 for offset and length, and 4 for block size.
  if (Size >= 28)
  {
   try {
    if (!(IsHandle))
    {
     // Index is passed by value, so the read does not move it; the code skips each string
     // afterwards by reading its length at Index and adding 4 for the prefix.
     Tmp = SBSSHUtils.readBuffer(FExtData,Index,Size);
     FName = SBSSHCommon.sshDecodeString(Tmp, FUseUTF8, FRemoteEncodingToLocal);
     byte[][] TmpRef = new byte[][] {Tmp};
     SBUtils.releaseArray(TmpRef);
     Tmp = TmpRef[0];

     // Exactly one of FName and FHandle is filled, and the other is reset, matching the choice
     // saveToBuffer makes from the handle.
     FHandle = SBUtils.emptyArray();
    } else
    {
     FHandle = SBSSHUtils.readBuffer(FExtData,Index,Size);
     FName = "";
    }
    Len = SBSSHUtils.readLength(FExtData,Index,Size) + 4;
	Index += Len;
	FHashAlgorithms = SBSSHUtils.readString(FExtData,Index,Size);
	Len = SBSSHUtils.readLength(FExtData,Index,Size) + 4;
	Index += Len;
	FStartOffset = SBSSHUtils.readUINT64(FExtData,Index,Size);
	Index += 8;
	FLength = SBSSHUtils.readUINT64(FExtData,Index,Size);
	Index += 8;
    FBlockSize = SBSSHUtils.readLength(FExtData,Index,Size);
    result = true;
   }
   catch (Exception e) {
    // If the handler does not rethrow, false is returned, but fields read before the failure keep
    // their new values.
    if (SBUtils.defaultExceptionHandler(e)) throw e;
   }
  }
  return result;
 }

 public void saveToBuffer() {
  byte [][]TmpArray = new byte [5][];
  byte[] Tmp = new byte[0];
  int Index = 0;
  // A null or empty handle both select the by-name form.
  if (((FHandle==null )?0:(FHandle.length)) <= 0)
  {
   FExtType = TByteArrayConst.assign(SBSftpCommon.SSH_EXT_CHECK_FILE_NAME);
   // The name goes through the UTF-8 flag and remote-encoding conversion, while the algorithm list
   // below uses bytesOfString only.
   Tmp = SBSSHCommon.sshEncodeString(FName, FUseUTF8, FRemoteEncodingFromLocal);
   FExtData = SBSSHUtils.writeString(Tmp,false);
   byte[][] NameTmpRef = new byte[][] {Tmp};
   SBUtils.releaseArray(NameTmpRef);
   Tmp = NameTmpRef[0];
  } else
  {
   FExtType = TByteArrayConst.assign(SBSftpCommon.SSH_EXT_CHECK_FILE_HANDLE);
   FExtData = SBSSHUtils.writeString(FHandle,false);
  }
  // FExtData briefly holds just the first string and is then rebuilt from all five parts.
  TmpArray[0] = FExtData;
  Tmp = SBUtils.bytesOfString(FHashAlgorithms);
  TmpArray[1] = SBSSHUtils.writeString(Tmp,false);
  byte[][] AlgsTmpRef = new byte[][] {Tmp};
  SBUtils.releaseArray(AlgsTmpRef);
  Tmp = AlgsTmpRef[0];
  TmpArray[2] = SBUtils.getBytes64(FStartOffset);
  TmpArray[3] = SBUtils.getBytes64(FLength);
  TmpArray[4] = SBUtils.getBytes32(FBlockSize);

  FExtData = SBUtils.sbConcatMultipleArrays(new byte[][] {TmpArray[0], TmpArray[1], TmpArray[2], TmpArray[3], TmpArray[4]});

  // Releases each temporary part after concatenation, writing the released value back into the
  // slot.
  for (Index = 0; (Index <= 4); ++Index)
  {
   byte[][] ItemRef = new byte[][] {TmpArray[Index]};
   SBUtils.releaseArray(ItemRef);
   TmpArray[Index] = ItemRef[0];
  }
 }

 //----------------------------------------------------------------------------------------------------------------------
// TElSftpCheckFileExtension public properties implementation
//----------------------------------------------------------------------------------------------------------------------

public String getName() {
 String	result;
 result = FName;
 return result;
}

public  void setName(String value) {
 FName = value;
}


public byte[]  getHandle() {
 byte[] result = new byte[0];
 result = FHandle;
 return result;
}

public  void setHandle(byte[] value) {
 // Stores the caller's array reference directly.
 FHandle = value;
}


public String getHashAlgorithms() {
 String	result;
 result = FHashAlgorithms;
 return result;
}

public  void setHashAlgorithms(String value) {
 FHashAlgorithms = value;
}


public long getStartOffset() {
 long result = 0;
 result = FStartOffset;
 return result;
}

public  void setStartOffset(long value) {
 FStartOffset = value;
}


/**
 * Exposes FLength, the byte count to hash starting at FStartOffset.
 */
public long getDataLength() {
 long result = 0;
 result = FLength;
 return result;
}

public  void setDataLength(long value) {
 FLength = value;
}


public int getBlockSize() {
 int result = 0;
 result = FBlockSize;
 return result;
}

public  void setBlockSize(int value) {
 FBlockSize = value;
}

/**
 * Ignores c and always constructs the base type.
 */
public static TElSftpCheckFileExtension create__fpcvirtualclassmethod__(Class<? extends TElSftpCheckFileExtension> c) {
 TElSftpCheckFileExtension result = null;
  result = new TElSftpCheckFileExtension();
  return result;
}

static private class CreateProc extends FpcBaseProcVarType {
  public CreateProc(Object inst, String methodName, Class[] argTypes) {
   super(inst, methodName, argTypes);
   }

   public CreateProc(TMethod meth) {
   super(meth);
   }

   public CreateProc() {
   super();
   }

   public final TElSftpCheckFileExtension  invoke(){
 TElSftpCheckFileExtension result = null;
Object args[] = new Object[0];
   result = (TElSftpCheckFileExtension)
   invokeObjectFunc(args);
   return result;
   }
}

/**
 * Builds a procedure object bound to class c and the class-method name, copies it into func, and
 * invokes it; the result comes from create__fpcvirtualclassmethod__.
 */
public static TElSftpCheckFileExtension create(Class<? extends TElSftpCheckFileExtension> c) {
 CreateProc func = new CreateProc();
 TElSftpCheckFileExtension result = null;
 new CreateProc(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(func);
 result = func.invoke();
 return result;
}


}
