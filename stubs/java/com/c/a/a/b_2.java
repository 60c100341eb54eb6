package com.c.a.a;

import android.content.Context;

import com.facebook.device.yearclass.YearClass;

/**
 * Bridge: the device year class, handed on to Facebook's yearclass
 * (Maven Central com.facebook.device.yearclass:yearclass).
 */
public class b_2 {

    public static int a(Context context) {
        return YearClass.get(context);
    }
}
