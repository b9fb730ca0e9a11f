/*
 * Represents the check-file reply. FReplyData holds an SSH string naming the hash algorithm,
 * followed by the raw hashes back to back, each getHashSize bytes long. loadFromBuffer maps the
 * name to a numeric algorithm code and splits the rest into FHashes. saveToBuffer maps the code
 * back to a name and appends each hash. assign copies through the source's serialized bytes rather
 * than its fields.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.SSHCommon.SBSSHUtils;

import org.freepascal.rtl.system;

/** Reply to the check-file extended request: the hash algorithm and the list of hashes. */
public  class TElSftpCheckFileReply extends TElSftpExtendedReply {
TElByteArrayList FHashes;
int FHashAlgorithm;

 /**
  * Converts the digest size from bits to bytes, for example 256 bits to 32. A -1 result from
  * getDigestSizeBits is passed through unchanged.
  */
 public final int getHashSize() {
  int result = 0;
  result = SBUtils.getDigestSizeBits(FHashAlgorithm);
  if (result != -1)
  {
   result = (result >>> 3);
  }
  return result;
 }

 public void assign(TElSftpExtendedReply Source) {
  if (!((Source instanceof TElSftpCheckFileReply))) {
   throw new EElSFTPError("Invalid parameter");
  }
  ((TElSftpCheckFileReply) Source).saveToBuffer();
  FReplyData = SBUtils.cloneArray(((TElSftpCheckFileReply) Source).getReplyData());
  loadFromBuffer();
 }

 public void assignTo(TElSftpExtendedReply Dest) {
  if (!((Dest instanceof TElSftpCheckFileReply))) {
   throw new EElSFTPError("Invalid parameter");
  }
  ((TElSftpCheckFileReply) Dest).assign(this);
 }

 public TElSftpCheckFileReply(){
  FHashes=new TElByteArrayList();
 }
 public void Destroy() {
  Object[] HashesRef = new Object[] {FHashes};
  SBUtils.freeAndNil(HashesRef);
  FHashes = (TElByteArrayList) HashesRef[0];
  super.Destroy();
 }

 public boolean loadFromBuffer() {
  boolean result = false;
  String HashAlg = "";
  int Index = 0;
  int Size = 0;
  int HSize = 0;
  result = false;
  Size = ((FReplyData==null )?0:(FReplyData.length)); 
  Index = 0;
  if (((FReplyData==null )?0:(FReplyData.length)) >= 4)
  {
   // The list is cleared before parsing, so an unknown algorithm or a failed read leaves it empty
   // or partly filled.
   FHashes.clear();
   try {
    HashAlg = SBSSHUtils.readString(FReplyData,0,Size);
    // Index moves past the name string: its length plus the 4-byte prefix.
    Index += SBSSHUtils.readLength(FReplyData,0,Size) + 4;
    if (0==system.fpc_unicodestr_compare_equal(HashAlg, "md5")) {
     FHashAlgorithm = 28930;
    } else if (0==system.fpc_unicodestr_compare_equal(HashAlg, "sha1")) {
     FHashAlgorithm = 28929;
    } else if (0==system.fpc_unicodestr_compare_equal(HashAlg, "sha224")) {
     FHashAlgorithm = 28935;
    } else if (0==system.fpc_unicodestr_compare_equal(HashAlg, "sha256")) {
     FHashAlgorithm = 28932;
    } else if (0==system.fpc_unicodestr_compare_equal(HashAlg, "sha384")) {
     FHashAlgorithm = 28933;
    } else if (0==system.fpc_unicodestr_compare_equal(HashAlg, "sha512")) {
     FHashAlgorithm = 28934;
    } else if (0==system.fpc_unicodestr_compare_equal(HashAlg, "crc32")) {
     FHashAlgorithm = 28938;
    } else
    {
     return result;
    }

    HSize = getHashSize();

    // Unsigned comparison, as in the original Pascal cardinal arithmetic
    while (Integer.compareUnsigned(Index  + getHashSize(), Size) <= 0)
    {
     getHashes().add(SBStrUtils.copy(FReplyData,Index,HSize));
     Index += HSize;
    }
    result = true;
   }
   catch (Exception e) {
    if (SBUtils.defaultExceptionHandler(e)) throw e;
   }
  }
  return result;
 }

 public void saveToBuffer() {
  String HashAlg = "";
  byte[] Tmp = new byte[0];
  int Size = 0;
  int Index = 0;
  int HSize = 0;
  byte[][] ReplyRef = new byte[][] {FReplyData};
  // FReplyData is emptied first, so an unknown algorithm code leaves it empty.
  SBUtils.setLength(ReplyRef,0);
  FReplyData = ReplyRef[0];
  if (FHashAlgorithm == 28930) {
    HashAlg = "md5";
  } else if (FHashAlgorithm == 28929) {
    HashAlg = "sha1";
  } else if (FHashAlgorithm == 28935) {
    HashAlg = "sha224";
  } else if (FHashAlgorithm == 28932) {
    HashAlg = "sha256";
  } else if (FHashAlgorithm == 28933) {
    HashAlg = "sha384";
  } else if (FHashAlgorithm == 28934) {
    HashAlg = "sha512";
  } else if (FHashAlgorithm == 28938) {
    HashAlg = "crc32";
  } else
  {
   return;
  }

  Tmp = SBUtils.bytesOfString(HashAlg);
  FReplyData = SBSSHUtils.writeString(Tmp,false);
  byte[][] TmpRef = new byte[][] {Tmp};
  SBUtils.releaseArray(TmpRef);
  Tmp = TmpRef[0];
  Size = ((FReplyData==null )?0:(FReplyData.length)); 
  HSize = getHashSize();

  byte[][] GrowRef = new byte[][] {FReplyData};
  // Grows the buffer to fit every hash after the name. For sha1 with two hashes, the 8-byte name
  // string plus 2 times 20 gives 48 bytes, with the hashes at offsets 8 and 28.
  SBUtils.setLength(GrowRef,Size  + HSize * FHashes.getCount()  );
  FReplyData = GrowRef[0];
  for (Index = 0; (Index <= getHashes().getCount() - 1); ++Index)
  {
   // Copies exactly HSize bytes from each item, so every stored hash must be at least that long.
   SBUtils.sbMove(getHashes().getItem(Index),0,FReplyData,Size  + Index * HSize ,HSize);
  }

 }

 /**
  * Returns the live list, so callers' changes affect the next saveToBuffer.
  */
 public TElByteArrayList getHashes() {
  TElByteArrayList result = null;
  result = FHashes;
  return result;
 }

 public int getHashAlgorithm() {
  int result = 0;
  result = FHashAlgorithm;
  return result;
 }

 public  void setHashAlgorithm(int value) {
  FHashAlgorithm = value;
 }


}
