/*
 * Tests CameraActivity's round trip with the camera app. Launching it with a SIZE extra must send
 * an ACTION_IMAGE_CAPTURE request for a result, and the shadow then answers with either a saved
 * photo or a cancellation. launch stores that request in the request field, which both tests use
 * to reply.
 */
package com.gartavan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.gartavan.camera.model.PicSize;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    private ShadowActivity.IntentForResult request;

    @Before
    public void forgetFileProviderRoots() {
        // FileProvider caches its roots statically; each Robolectric test has new data dirs
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Starts the screen as the size list does and takes the camera request it sent. */
    private CameraActivity launch() {
        Intent start = new Intent().putExtra("SIZE", new PicSize("一寸", 295, 413));
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, start).setup().get();
        request = shadowOf(activity).getNextStartedActivityForResult();
        // Draining the plain started-activity queue as well means later getNextStartedActivity
        // calls see only what the screen starts after the result.
        shadowOf(activity).getNextStartedActivity(); // the same camera intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        return activity;
    }

    @Test
    public void photoTakenOpensPreviewWithSize() throws Exception {
        CameraActivity activity = launch();
        // the camera app writes the photo into the URI it was given
        Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must use the app's FileProvider authority.
        assertEquals("com.gartavan.camera.fileprovider", out.getAuthority());
        try (OutputStream os = activity.getContentResolver().openOutputStream(out)) {
            os.write(new byte[]{1, 2, 3});
        }
        // The reply is RESULT_OK with null data, which camera apps given EXTRA_OUTPUT may send.
        // The screen must therefore find the photo through the URI it handed out.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PicturePreviewActivity.class.getName(), next.getComponent().getClassName());
        // A length of 3 shows that the path handed on is the very file the three bytes were
        // written to.
        assertEquals(3, new File(next.getStringExtra(PicturePreviewActivity.PICK_IMG)).length());
        // The SIZE extra is passed on unchanged; 413 is the height set in launch.
        assertEquals(413, ((PicSize) next.getSerializableExtra("SIZE")).height);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelFinishes() {
        CameraActivity activity = launch();
        assertFalse(activity.isFinishing());
        // A cancelled capture must start nothing and close the screen.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
