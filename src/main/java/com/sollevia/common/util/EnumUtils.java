package com.sollevia.common.util;

import java.util.EnumSet;

public class EnumUtils {

    public static <E extends Enum<E>> long generateBitVector(Class<E> enumClass, Iterable<E> values) {
        long bitVector = 0L;
        for (E value : values) {
            // The shift is done on a long, so each ordinal below 64 gets its own bit.
            bitVector = bitVector | (1L << value.ordinal());
        }
        return bitVector;
    }

    public static <E extends Enum<E>> EnumSet<E> processBitVector(Class<E> enumClazz, long bitVector) {
        E[] enumValues = enumClazz.getEnumConstants();
        EnumSet<E> result = EnumSet.noneOf(enumClazz);
        for (E e : enumValues) {
            // Uses the same long shift as generateBitVector, so both sides map each ordinal to the
            // same bit.
            if ((bitVector & (1L << e.ordinal())) != 0l) {
                result.add(e);
            }
        }
        return result;
    }
}
