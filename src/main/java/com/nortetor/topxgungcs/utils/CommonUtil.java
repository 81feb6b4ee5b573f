package com.nortetor.topxgungcs.utils;

import java.math.BigDecimal;
import java.util.Arrays;

public class CommonUtil {

    /**
     * Cuts an array into byte[] pieces of subSize bytes, the last one shorter; none for an empty
     * array.
     */
    public static Object[] splitAry(byte[] ary, int subSize) {
        int count = (ary.length + subSize - 1) / subSize;
        Object[] subAry = new Object[count];
        for (int i = 0; i < count; i++) {
            int from = i * subSize;
            subAry[i] = Arrays.copyOfRange(ary, from, Math.min(from + subSize, ary.length));
        }
        return subAry;
    }

    /**
     * Rounds half up to two decimals, from the value as it prints (2.675f gives 2.68).
     */
    public static float keep2Decimal(float value) {
        return new BigDecimal(Float.toString(value)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
    }
}
