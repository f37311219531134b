/*
 * Tests ImageActivity against the ad server started in setUp: the download into a
 * ZoomableImageView, pinch zoom, saving under numbered names, the viewer fallback when storage
 * access is missing, and an empty view after a failed download. open starts the activity for a URL
 * and finds its two views by position. save drives the name dialog and returns the message of the
 * dialog shown afterwards.
 */
package com.norlenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.norlenia.TestHost;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {

    private ImageActivity mActivity;
    private ZoomableImageView mImage;
    private ViewGroup mButtons;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    /**
     * ImageActivity reads the image address from the url_to_load extra. Its layout holds the
     * button row at index 0 and the zoomable image at index 1.
     */
    private void open(String url) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class);
        intent.putExtra("url_to_load", url);
        mActivity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        ViewGroup content = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
        mButtons = (ViewGroup) content.getChildAt(0);
        mImage = (ZoomableImageView) content.getChildAt(1);
    }

    private String save(String name) {
        ((ImageButton) mButtons.getChildAt(1)).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(name);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void imageIsShownZoomedAndSavedUnderNumberedNames() throws Exception {
        // With write access granted and external storage mounted, save writes a file instead of
        // handing the image to another app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open("https://dsp.ads.example/img/sample.png");
        TestHost.waitFor("the image", 10000, () -> mImage.getDrawable() != null);
        assertEquals(64, mImage.getDrawable().getIntrinsicWidth());

        // A pinch that spreads the fingers zooms in.
        long t = SystemClock.uptimeMillis();
        // Pointer 0 goes down at (100, 100). The loop then adds pointer 1 and spreads the two
        // fingers from 200 to 800 px apart in steps of 100, a fourfold spread, with 20 ms between
        // events.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        mImage.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int spread = 100; spread <= 400; spread += 50) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 500 - spread;
            at[0].y = 100;
            at[1].x = 500 + spread;
            at[1].y = 100;
            // The first event announces pointer index 1 going down, and the rest are moves.
            int action = spread == 100 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            t += 20;
            // After the coordinates come no meta or button state, a precision of 1, and zero for
            // device, edge flags, source and flags.
            mImage.onTouchEvent(MotionEvent.obtain(t, t, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        float[] values = new float[9];
        mImage.getImageMatrix().getValues(values);
        // The check asks only for more than double the scale, not the full fourfold spread.
        assertTrue(String.valueOf(values[Matrix.MSCALE_X]), values[Matrix.MSCALE_X] > 2f);

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertEquals("File sucessfully stored!", save("holiday"));
        assertTrue(new File(pictures, "holiday.png").length() > 0);
        // Saving under the same name again keeps the first file: the second one gets a " (1)"
        // suffix.
        assertEquals("File sucessfully stored!", save("holiday"));
        assertTrue(new File(pictures, "holiday (1).png").length() > 0);
    }

    @Test
    public void withoutStorageAccessSaveHandsTheUrlToAViewer() throws Exception {
        open("https://dsp.ads.example/img/sample.png");
        TestHost.waitFor("the image", 10000, () -> mImage.getDrawable() != null);
        ((ImageButton) mButtons.getChildAt(1)).performClick();
        Intent viewer = shadowOf(mActivity).getNextStartedActivity();
        assertNotNull(viewer);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://dsp.ads.example/img/sample.png", viewer.getDataString());

        ((ImageButton) mButtons.getChildAt(0)).performClick();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void failedDownloadLeavesTheViewEmpty() throws Exception {
        open("https://dsp.ads.example/img/missing.png");
        // Real time passes so the download thread can finish, then idling runs whatever it posted.
        // The view must still have no drawable.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(mImage.getDrawable());
    }
}
