/*
 * Holds one entry of TElMetadataCache: a metadata ID, metadata bytes with a flag that tells
 * whether bytes were stored, and the list indices of its neighbours in the cache's usage chain.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

class TElMetadataEntry extends TSBBaseObject 
{
   String FMetadataID;

   byte[] FMetadata;

   /**
    * Tells stored bytes, even empty ones, apart from the empty array set at construction.
    */
   boolean FMetadataSet;

   /**
    * List index of the next newer entry, or -1 when this entry is the newest.
    */
   int FNewer;

   /**
    * List index of the next older entry, or -1 when this entry is the oldest.
    */
   int FOlder;

   public TElMetadataEntry(String AMetadataID)
   {
      super();
      FMetadataID = AMetadataID;
      FMetadata = SBUtils.emptyArray();
      FMetadataSet = false;
      FNewer = -1;
      FOlder = -1;
   }

   public String getMetadataID()
   {
      String result = "";
      result = FMetadataID;
      return result;
   }

   public void setMetadataID(String Value)
   {
      FMetadataID = Value;
   }

   public byte[] getMetadata()
   {
      byte[] result = new byte[0];
      result = FMetadata;
      return result;
   }

   public void setMetadata(byte[] Value)
   {
      FMetadata = Value;
      // Any assignment here, an empty array included, counts as set.
      FMetadataSet = true;
   }

   public boolean getIsMetadataSet()
   {
      boolean result = false;
      result = FMetadataSet;
      return result;
   }

   public int getNewer()
   {
      int result = 0;
      result = FNewer;
      return result;
   }

   public void setNewer(int Value)
   {
      FNewer = Value;
   }

   public int getOlder()
   {
      int result = 0;
      result = FOlder;
      return result;
   }

   public void setOlder(int Value)
   {
      FOlder = Value;
   }

   public TElMetadataEntry()
   {
      super();
   }

}
