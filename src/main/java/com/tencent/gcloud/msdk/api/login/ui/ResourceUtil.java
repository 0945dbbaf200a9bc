package com.tencent.gcloud.msdk.api.login.ui;

import android.content.Context;

/**
 * Resource ids looked up by name in the app's package; 0 when there is none of that name.
 */
public class ResourceUtil {

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
