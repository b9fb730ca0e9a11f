/*
 * Caches metadata IDs and metadata bytes per object ID, evicting the least recently used entry.
 * Entries sit in a sorted string list. Each entry also stores the list indices of its older and
 * newer neighbours, which form a usage chain with FOldest and FNewest as its ends. Inserting into
 * or removing from the sorted list moves later indices, so each insert and removal is followed by
 * shiftLinks to keep the chain valid. Only setMetadataID creates an entry; setMetadata does
 * nothing for an unknown ID, so setMetadataID must come first.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

public class TElMetadataCache extends TSBBaseObject 
{
   /**
    * List index of the most recently used entry, or -1 when the chain is empty.
    */
   int FNewest;

   /**
    * List index of the least recently used entry, the next to be evicted, or -1 when empty.
    */
   int FOldest;

   /**
    * Capacity checked by setMetadataID before inserting and applied by setMaxEntries.
    */
   int FMaxEntries;

   /**
    * Kept sorted by object ID, so a new ID lands at its sort position and later entries move up
    * one index; each object slot holds that ID's TElMetadataEntry.
    */
   TElStringList FEntries;

   // Adjusts every chain link and end index at or above From by Delta after the list shifts.
   private void shiftLinks(int From, int Delta)
   {
      for (int i = 0; i < FEntries.getCount(); i++)
      {
         TElMetadataEntry E = (TElMetadataEntry)(FEntries.getObject(i));
         // Example: removing index 2 calls this with From 3 and Delta -1, so a link of 4 becomes
         // 3, while links of 0, 1 and -1 stay put.
         if ( E.getOlder() >= From )
            E.setOlder(E.getOlder() + Delta);
         if ( E.getNewer() >= From )
            E.setNewer(E.getNewer() + Delta);
      }
      if ( FOldest >= From )
         FOldest += Delta;
      if ( FNewest >= From )
         FNewest += Delta;
   }

   // Moves the entry to the newest end of the usage chain (entries are linked by list index).
   final void makeNewest(int Index, TObject Entry)
   {
      // Nothing to relink when the entry is already the newest.
      if ( FNewest != Index )
      {
         // An entry with no older neighbour is the oldest, so the oldest end moves to its newer
         // neighbour; otherwise its older neighbour is linked past it.
         if ( ((TElMetadataEntry)(Entry)).getOlder() < 0 )
            FOldest = ((TElMetadataEntry)(Entry)).getNewer();
         else
            ((TElMetadataEntry)(FEntries.getObject(((TElMetadataEntry)(Entry)).getOlder()))).setNewer(((TElMetadataEntry)(Entry)).getNewer());
         if ( ((TElMetadataEntry)(Entry)).getNewer() >= 0 )
            ((TElMetadataEntry)(FEntries.getObject(((TElMetadataEntry)(Entry)).getNewer()))).setOlder(((TElMetadataEntry)(Entry)).getOlder());
         // The entry is not the newest here, so FNewest points at another entry and the entry is
         // spliced in after it.
         if ( FNewest >= 0 )
         {
            ((TElMetadataEntry)(FEntries.getObject(FNewest))).setNewer(Index);
            ((TElMetadataEntry)(Entry)).setOlder(FNewest);
         }
         FNewest = Index;
         ((TElMetadataEntry)(Entry)).setNewer(-1);
      }
   }

   public final void setMaxEntries(int Value)
   {
      // Zero, negative and unchanged values are ignored; shrinking evicts the surplus oldest
      // entries, e.g. 10 entries and Value 6 delete the 4 oldest.
      if ( (Value > 0) && (Value != FMaxEntries) )
      {
         if ( FEntries.getCount() > Value )
            delete(FEntries.getCount() - Value);
         FMaxEntries = Value;
      }
   }

   public TElMetadataCache(int AMaxEntries)
   {
      super();
      // AMaxEntries is stored without the positive check that setMaxEntries applies.
      FMaxEntries = AMaxEntries;
      FNewest = -1;
      FOldest = -1;
      FEntries = new TElStringList();
      FEntries.setSorted(true);
   }

   public final void clear()
   {
      TElMetadataEntry Entry = null;
      if ( FEntries.getCount() != 0 )
      {
         for (int i = 0, stop_ = (FEntries.getCount() - 1); i <= stop_; i++)
         {
            Entry = (TElMetadataEntry)(FEntries.getObject(i));
            // The slot is cleared before the entry is freed, so the list never holds a freed
            // entry.
            FEntries.setObject(i, null);
            Object[] oa = new Object[1];
            oa[0] = Entry;
            SBUtils.freeAndNil(oa);
            Entry = (TElMetadataEntry)(oa[0]);
         }
         FEntries.clear();
         FOldest = -1;
         FNewest = -1;
      }
   }

   public void Destroy()
   {
      clear();
      Object[] oa = new Object[1];
      oa[0] = FEntries;
      SBUtils.freeAndNil(oa);
      FEntries = (TElStringList)(oa[0]);
      super.Destroy();
   }

   public final void delete(int Count)
   {
      TElMetadataEntry Entry = null;
      int Removed = 0;
      // Evicts from the oldest end, up to Count entries or until the list is empty.
      while ( (Count > 0) && (FEntries.getCount() > 0) )
      {
         Entry = (TElMetadataEntry)(FEntries.getObject(FOldest));
         // The next-oldest entry loses its older link because it becomes the new oldest.
         if ( Entry.getNewer() >= 0 )
            ((TElMetadataEntry)(FEntries.getObject(Entry.getNewer()))).setOlder(-1);
         Removed = FOldest;
         FEntries.setObject(FOldest, null);
         ((ArrayList)(FEntries)).remove(FOldest);
         FOldest = Entry.getNewer();
         // FOldest already holds the next entry's pre-removal index, so this shift corrects it
         // too; e.g. removing index 2 turns a FOldest of 5 into 4.
         shiftLinks(Removed + 1, -1);
         Count--;
      }
      if ( FEntries.getCount() == 0 )
         FNewest = -1;
   }

   public final boolean getMetadata(String AObjectID, byte[][] AMetadata)
   {
      boolean result = false;
      int Index = 0;
      TElMetadataEntry Entry = null;
      // AMetadata is a one-element out array, and it holds null on every miss.
      AMetadata[0] = null;
      Index = FEntries.indexOf(AObjectID);
      if ( Index < 0 )
         result = false;
      else
         result = true;
      if ( result )
      {
         Entry = (TElMetadataEntry)(FEntries.getObject(Index));
         // An entry created by setMetadataID without a later setMetadata counts as a miss, and
         // recency stays unchanged.
         result = Entry.getIsMetadataSet();
         if ( result )
         {
            // The caller gets a copy, so changing it cannot alter the cached bytes.
            AMetadata[0] = SBUtils.cloneArray(Entry.getMetadata());
            makeNewest(Index, Entry);
         }
      }
      return result;
   }

   public final boolean getMetadataID(String AObjectID, String[] AMetadataID)
   {
      boolean result = false;
      int Index = 0;
      TElMetadataEntry Entry = null;
      AMetadataID[0] = null;
      Index = FEntries.indexOf(AObjectID);
      if ( Index < 0 )
         result = false;
      else
         result = true;
      if ( result )
      {
         Entry = (TElMetadataEntry)(FEntries.getObject(Index));
         // A found ID counts as used even when no metadata bytes have been set.
         AMetadataID[0] = Entry.getMetadataID();
         makeNewest(Index, Entry);
      }
      return result;
   }

   public final void setMetadata(String AObjectID, byte[] AMetadata)
   {
      TElMetadataEntry Entry = null;
      int Index = 0;
      int[] IndexRef = new int[1];
      boolean Found = FEntries.find(AObjectID, IndexRef);
      Index = IndexRef[0];
      if ( Found )
      {
         Entry = (TElMetadataEntry)(FEntries.getObject(Index));
         // Stores a copy of the caller's bytes and marks them as set.
         Entry.FMetadata = SBUtils.cloneArray(AMetadata);
         Entry.FMetadataSet = true;
         makeNewest(Index, Entry);
      }
   }

   public final void setMetadataID(String AObjectID, String AMetadataID)
   {
      TElMetadataEntry Entry = null;
      int Index = 0;
      // The count alone decides eviction, before the lookup, so it also runs when AObjectID is
      // already cached.
      if ( FEntries.getCount() == FMaxEntries )
         delete(1);
      int[] IndexRef = new int[1];
      boolean Found = FEntries.find(AObjectID, IndexRef);
      Index = IndexRef[0];
      if ( !Found )
      {
         Entry = new TElMetadataEntry(AMetadataID);
         // Older gets FNewest's pre-insert index, and the shiftLinks call below adjusts it along
         // with the other links.
         Entry.setOlder(FNewest);
         Index = FEntries.addObject(AObjectID, Entry);
         // Example: A sits at 0 (oldest) and C at 1 (newest); B lands at 1, so C moves to 2, and
         // A's newer link, B's older link and FNewest go from 1 to 2; then C's newer becomes 1 and
         // FNewest 1, giving the chain A, C, B.
         shiftLinks(Index, 1);
         if ( FOldest < 0 )
            FOldest = Index;
         if ( FNewest >= 0 )
            ((TElMetadataEntry)(FEntries.getObject(FNewest))).setNewer(Index);
         FNewest = Index;
      }
      else
      {
         Entry = (TElMetadataEntry)(FEntries.getObject(Index));
         Entry.FMetadataID = AMetadataID;
         // An empty metadata ID empties the stored bytes but leaves the set flag as it was.
         if ( SBStrUtils.stringIsEmpty(AMetadataID) )
            Entry.FMetadata = new byte[0];
         makeNewest(Index, Entry);
      }
   }

   public int getMaxEntries()
   {
      int result = 0;
      result = FMaxEntries;
      return result;
   }

   public TElMetadataCache()
   {
      super();
   }

}
