package com.f.a.b.g;

import android.graphics.Bitmap;

/**
 * Plain interface: a processor that turns one bitmap into another.
 */
public interface a_2 {

    Bitmap a(Bitmap bitmap);
}
