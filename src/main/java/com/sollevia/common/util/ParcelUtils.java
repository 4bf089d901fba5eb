/*
 * Writes nullable values to an Android Parcel and reads them back. Most methods write an int
 * presence flag before the payload; the others write a sentinel such as -1 in its place. Each read
 * must run in the same order as its matching write, because the Parcel holds only an untyped
 * sequence of values.
 */
package com.sollevia.common.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/**
 * Utils class for parcelable
 */
public class ParcelUtils {

  public static void writeInteger(Parcel dest, Integer value) {
    dest.writeInt(value != null ? 1 : 0);
    if (value != null) {
      dest.writeInt(value);
    }
  }

  public static Integer readInteger(Parcel in) {
    // The flag decides whether a second int follows. A flag of 0 consumes nothing more, which
    // keeps later reads aligned.
    return in.readInt() > 0 ? in.readInt() : null;
  }

  public static void writeLong(Parcel dest, Long value) {
    dest.writeInt(value != null ? 1 : 0);
    if (value != null) {
      dest.writeLong(value);
    }
  }

  public static Long readLong(Parcel in) {
    return in.readInt() > 0 ? in.readLong() : null;
  }

  public static void writeBoolean(Parcel dest, Boolean value) {
    // Packs three states into one int: -1 for null, 0 for false and 1 for true. readBoolean maps
    // any other value to null.
    if (value == null) {
      dest.writeInt(-1);
    } else {
      dest.writeInt(value.booleanValue() ? 1 : 0);
    }
  }

  public static Boolean readBoolean(Parcel in) {
    switch (in.readInt()) {
      case 0:
        return Boolean.FALSE;
      case 1:
        return Boolean.TRUE;
      default:
        return null;
    }
  }

  public static void writeBooleanValue(Parcel dest, boolean value) {
    dest.writeInt(value ? 1 : 0);
  }

  public static boolean readBooleanValue(Parcel in) {
    return in.readInt() == 1;
  }

  public static void writeDate(Parcel dest, Date date) {
    dest.writeInt(date != null ? 1 : 0);
    if (date != null) {
      dest.writeLong(date.getTime());
    }
  }

  public static Date readDate(Parcel in) {
    return in.readInt() > 0 ? new Date(in.readLong()) : null;
  }

  public static void writeBigDecimal(Parcel dest, BigDecimal value) {
    dest.writeInt(value != null ? 1 : 0);
    if (value != null) {
      // Stored as an unscaled long plus a scale. 12.34 goes out as 1234 and 2, and
      // BigDecimal.valueOf(1234, 2) rebuilds 12.34.
      dest.writeLong(value.unscaledValue().longValue());
      dest.writeInt(value.scale());
    }
  }

  public static BigDecimal readBigDecimal(Parcel in) {
    return in.readInt() > 0 ? BigDecimal.valueOf(in.readLong(), in.readInt()) : null;
  }

  public static void writeParcelable(Parcel dest, int parcelableFlags, Parcelable parcelable) {
    dest.writeInt(parcelable != null ? 1 : 0);
    if (parcelable != null) {
      parcelable.writeToParcel(dest, parcelableFlags);
    }
  }

  public static <T> T readParcelable(Parcel in, Parcelable.Creator<T> creator) {
    // Only a flag of exactly 1 invokes the creator, whereas readInteger accepts any positive flag.
    return in.readInt() == 1 ? creator.createFromParcel(in) : null;
  }

  public static void writeParcelableList(Parcel dest, int parcelableFlags, List<? extends Parcelable> val) {
    if (val == null) {
      dest.writeInt(-1);
    } else {
      int N = val.size();
      int i = 0;
      // Writes the count, then each element with its own presence flag, so null elements survive
      // the round trip. A null list is written as count -1.
      dest.writeInt(N);
      while (i < N) {
        ParcelUtils.writeParcelable(dest, parcelableFlags, val.get(i));
        i++;
      }
    }
  }

  /**
   * Fills the caller's list in place. A count of -1 empties the list rather than producing null.
   */
  public static <T> void readParcelableList(Parcel in, Parcelable.Creator<T> creator, List<T> list) {
    int N = in.readInt();
    if (N < 0) {
      list.clear();
    } else {
      int M = list.size();
      int i = 0;
      // First overwrites existing slots, then appends any extra items, then trims. With 5 existing
      // items and 3 read, slots 0 to 2 are replaced and index 3 is removed twice, leaving size 3.
      for (; i < M && i < N; i++)
        list.set(i, readParcelable(in, creator));

      for (; i < N; i++)
        list.add(readParcelable(in, creator));

      for (; i < M; i++)
        list.remove(N);
    }
  }

  public static <T extends Enum<T>> void writeEnum(Parcel dest, T value) {
    if (value != null)
      dest.writeInt(value.ordinal());
    else
      dest.writeInt(-1);
  }

  public static <T extends Enum<T>> T readEnum(Parcel in, Class<T> clazz) {
    int ordinal = in.readInt();
    // The ordinal indexes the enum's constants, so a value reads back correctly only if the
    // constant order is unchanged since it was written.
    return ordinal != -1 ? clazz.getEnumConstants()[ordinal] : null;
  }

  public static <E extends Enum<E>> void writeEnumSet(Parcel dest, Class<E> clazz, Iterable<E> enumSet) {
    if (enumSet != null) {
      long bitVector = EnumUtils.generateBitVector(clazz, enumSet);
      dest.writeLong(bitVector);
    } else {
      dest.writeLong(-1l);
    }
  }

  public static <E extends Enum<E>> EnumSet<E> readEnumSet(Parcel in, Class<E> clazz) {
    long bitVector = in.readLong();
    return bitVector != -1l ? EnumUtils.processBitVector(clazz, bitVector) : null;
  }
}
