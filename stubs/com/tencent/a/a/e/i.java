/* Stand-in for the WeChat SDK's image object (obfuscated name e.i): the image as bytes or a path. */
package com.tencent.a.a.e;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class i implements g {
    private byte[] imageData;
    private String imagePath;

    public i() {
    }

    public i(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }

    /** setImagePath */
    public void a(String path) {
        imagePath = path;
    }

    @Override
    public boolean b() {
        // Unlike the SDK's checkArgs, this stub sets no size limit on the data or the file.
        return imageData != null && imageData.length > 0 || imagePath != null && new File(imagePath).isFile();
    }

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putByteArray("_wximageobject_imageData", imageData);
        bundle.putString("_wximageobject_imagePath", imagePath);
    }
}
