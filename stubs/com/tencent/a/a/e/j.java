/*
 * Stand-in for the WeChat SDK's media message (obfuscated name e.j): title, description,
 * thumbnail, media object, tag or action, and the game's data.
 */
package com.tencent.a.a.e;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public class j {
    /** title */
    public String b_3;
    /** description */
    public String c;
    /** media object */
    public g e;
    /** media tag name / message action */
    public String f_2;
    /** message ext (game data) */
    public String h;
    private byte[] thumbData;

    public j() {
    }

    /** setThumbImage: kept as JPEG bytes. */
    public void a(Bitmap thumb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }

    public void toBundle(Bundle bundle) {
        bundle.putString("_wxobject_title", b_3);
        bundle.putString("_wxobject_description", c);
        bundle.putByteArray("_wxobject_thumbdata", thumbData);
        bundle.putString("_wxobject_mediatagname", f_2);
        bundle.putString("_wxobject_message_ext", h);
        if (e != null) {
            bundle.putString("_wxobject_identifier_", e.getClass().getName());
            e.toBundle(bundle);
        }
    }
}
