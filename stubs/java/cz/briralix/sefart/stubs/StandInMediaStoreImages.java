/*
 * Replaces MediaStore.Images.Media.getBitmap under Robolectric by opening the URI through the
 * resolver and decoding it with BitmapFactory.
 */
package cz.briralix.sefart.stubs;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's MediaStore.Images.Media.getBitmap under Robolectric, whose own shadow
 * hands back a blank 100x100 picture: this one decodes the picture the URI holds, as a phone does.
 */
@Implements(MediaStore.Images.Media.class)
public class StandInMediaStoreImages {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream input = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(input);
        }
    }
}
