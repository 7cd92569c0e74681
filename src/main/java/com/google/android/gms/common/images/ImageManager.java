/*
 * Declares only fields: two statics shared by every instance, plus a per-instance context,
 * handler, executor and three raw maps.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.b.nd;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class ImageManager
{

    /**
     * Static and final, so all instances see this one object.
     */
    static final Object a = new Object();
    static HashSet b = new HashSet();
    Context c;
    Handler d;
    ExecutorService e;
    b f;
    nd g;
    Map h;
    Map i;
    Map j;
}
