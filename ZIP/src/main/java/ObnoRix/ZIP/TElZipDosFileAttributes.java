/*
 * Holds a DOS attribute byte and a packed DOS date/time word, and converts between the packed form
 * and java.util.Date. FRawLastMod keeps the date in its upper 16 bits (year since 1980 in bits
 * 25-31, month in bits 21-24, day in bits 16-20) and the time in its lower 16 bits (hours in bits
 * 11-15, minutes in bits 5-10, seconds halved in bits 0-4). The raw accessors read or replace one
 * half without touching the other. Each attribute getter or setter tests, sets or clears one bit
 * of FRawAttributes.
 */
package ObnoRix.ZIP;

import java.util.Date;

import org.freepascal.rtl.TObject;

public class TElZipDosFileAttributes extends TObject
{

    public final Date getModTime()
    {
        Date result = null;
        int Year = 0;
        int Month = 0;
        int Day = 0;
        int Hours = 0;
        int Minutes = 0;
        int Seconds = 0;
        // The 7-bit year field spans 1980 to 2107: 0 gives 1980 and 127 gives 2107.
        Year = (FRawLastMod >>> 0x19 & (int) 0x7f) + 1980;
        Month = FRawLastMod >>> 0x15 & (int) 0x0f;
        // Month is pinned to 1-12 because the lenient Date constructor would roll a value such as
        // 13 into the following year; a field of 0 becomes 1.
        if (Month < 1) {
            Month = 1;
        }

        if (Month > 12) {
            Month = 12;
        }

        Day = FRawLastMod >>> 0x10 & (int) 0x1f;
        if (Day < 1) {
            Day = 1;
        }

        Hours = FRawLastMod >>> 0x0b & (int) 0x1f;
        if (Hours > 23) {
            Hours = 23;
        }

        Minutes = FRawLastMod >>> 5 & (int) 0x3f;
        if (Minutes > 59) {
            Minutes = 59;
        }

        // The field holds seconds halved, so its maximum of 31 would give 62, which is clamped to
        // 59.
        Seconds = (FRawLastMod & (int) 0x1f) << 1;
        if (Seconds > 59) {
            Seconds = 59;
        }

        // This deprecated constructor interprets the fields in the local time zone, so the packed
        // value is local time.
        result = new Date(Year - 1900, Month - 1, Day, Hours, Minutes, Seconds);
        return result;
    }


    public final void setModTime(Date value)
    {
        int Year = 0;
        int Month = 0;
        int Day = 0;
        int Hours = 0;
        int Minutes = 0;
        int Seconds = 0;
        // The Date getters use a 0-based month and a year counted from 1900, which the additions
        // undo.
        Year = value.getYear() + 1900 & 0xffff;
        Month = value.getMonth() + 1 & 0xffff;
        Day = value.getDate() & 0xffff;
        Hours = value.getHours() & 0xffff;
        Minutes = value.getMinutes() & 0xffff;
        Seconds = value.getSeconds() & 0xffff;
        if (Seconds > 59) {
            Seconds = 59;
        }

        FRawLastMod = 0;
        // Years outside 1980-2107 do not fit the 7-bit field and are pinned to those bounds;
        // month, day and time values come from Date and are not clamped here.
        if (Year < 0x7bc) {
            Year = 0x7bc;
        }

        if (Year > 2107) {
            Year = 2107;
        }

        FRawLastMod |= (Year - 0x7bc) << 25;
        FRawLastMod |= (Month << 21);
        FRawLastMod |= (Day << 16);
        FRawLastMod |= (Hours << 11);
        FRawLastMod |= (Minutes << 5);
        // Halving drops odd seconds, so 45 is stored as 22 and reads back as 44.
        FRawLastMod |= Seconds >>> 1;
    }


    public final int getRawLastModTime()
    {
        int result = 0;
        result = FRawLastMod & 0xffff;
        return result;
    }

    public final void setRawLastModTime(int value)
    {
        int Tm = value & 0xffff;
        FRawLastMod = ((FRawLastMod & (int) 0xffff0000) | Tm);
    }


    public final int getRawLastModDate()
    {
        int result = 0;
        // The unsigned shift keeps the result non-negative when the year field is 64 or more,
        // which sets bit 31.
        result = FRawLastMod >>> 16;
        return result;
    }

    public final void setRawLastModDate(int value)
    {
        // Only the low 16 bits of value survive the shift, and the mask keeps the existing time
        // half.
        int Dt = (value << 16);
        FRawLastMod = ((FRawLastMod & (int) 0xffff) | Dt);
    }


    public byte getRawAttributes()
    {
        short result = 0;
        result = (short)(FRawAttributes & 0xff);
        return (byte)result;
    }

    public void setRawAttributes(byte value)
    {
        FRawAttributes = (byte)(value & 0xff);
    }


    public final boolean getReadOnly()
    {
        boolean result = false;
        // Each flag getter isolates one bit of the unsigned attribute byte: 1 read-only, 2 hidden,
        // 4 system, 8 volume label, 0x10 directory, 0x20 archive.
        if (((short) (((short)(FRawAttributes & 0xff)) & 1)) == 0) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    public final void setReadOnly(boolean value)
    {
        if (!value) {
            // Each setter clears its bit with the inverted mask or sets it with OR, and leaves the
            // other bits unchanged.
            FRawAttributes = (byte)(FRawAttributes & (int) ~1);
        } else {
            FRawAttributes = (byte)(FRawAttributes | 1);
        }

    }


    public final boolean getHidden()
    {
        boolean result = false;
        if (((short) (((short)(FRawAttributes & 0xff)) & 2)) == 0) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    public final void setHidden(boolean value)
    {
        if (!value) {
            FRawAttributes = (byte)(FRawAttributes & (int) ~2);
        } else {
            FRawAttributes = (byte)(FRawAttributes | 2);
        }

    }


    public final boolean getSystem()
    {
        boolean result = false;
        if (((short) (((short)(FRawAttributes & 0xff)) & 4)) == 0) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    public final void setSystem(boolean value)
    {
        if (!value) {
            FRawAttributes = (byte)(FRawAttributes & (int) ~4);
        } else {
            FRawAttributes = (byte)(FRawAttributes | 4);
        }

    }


    public final boolean getVolumeLabel()
    {
        boolean result = false;
        if (((short) (((short)(FRawAttributes & 0xff)) & 8)) == 0) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    public final void setVolumeLabel(boolean value)
    {
        if (!value) {
            FRawAttributes = (byte)(FRawAttributes & (int) ~8);
        } else {
            FRawAttributes = (byte)(FRawAttributes | 8);
        }

    }


    public final boolean getDirectory()
    {
        boolean result = false;
        if (((short) (((short)(FRawAttributes & 0xff)) & 0x10)) == 0) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    public final void setDirectory(boolean value)
    {
        if (!value) {
            FRawAttributes = (byte)(FRawAttributes & (int) ~0x10);
        } else {
            FRawAttributes = (byte)(FRawAttributes | 0x10);
        }

    }


    public final boolean getArchive()
    {
        boolean result = false;
        if (((short) (((short)(FRawAttributes & 0xff)) & 0x20)) == 0) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    public final void setArchive(boolean value)
    {
        if (!value) {
            FRawAttributes = (byte)(FRawAttributes & (int) ~0x20);
        } else {
            FRawAttributes = (byte)(FRawAttributes | 0x20);
        }

    }

    /**
     * Raw attribute byte; bits above 0x20 can be set through setRawAttributes but have no named
     * accessor.
     */
    protected byte FRawAttributes;
    /**
     * Packed date in the upper 16 bits and time in the lower 16 bits, decoded by getModTime and
     * built by setModTime.
     */
    protected int FRawLastMod;

}
