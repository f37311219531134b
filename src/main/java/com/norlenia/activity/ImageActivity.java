/*
 * Shows an image downloaded from a URL in a zoomable view, with a bottom panel holding a close
 * button and a save button. onStart reads the URL extra and fetches the bitmap on a worker thread.
 * A Handler bound to the UI thread then posts the drawing step. Saving asks for a file name when
 * write permission and mounted external storage are both available. ImageSaveListener then writes
 * a PNG, picks a numbered name for duplicates, asks the gallery to rescan, and shows a result
 * dialog that closes the activity on success. Without writable storage, the URL is handed to
 * another app with an ACTION_VIEW intent. Cookie syncing follows onCreate, onResume and onPause.
 */
package com.norlenia.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlenia.request.HTTPLoader;
import com.norlenia.utils.DeviceUtils;
import com.norlenia.utils.JarUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Activity for showing and saving images.
 */
final public class ImageActivity extends Activity {
    private static final String TAG = "NORLENIA:ImageActivity";
    /**
     * Id of the button panel, referenced by the image view's RelativeLayout.ABOVE rule.
     */
    private static final int BUTTON_LAYOUT_ID = 23652;
    /**
     * Key of the string extra holding the image URL. The launching intent must use this exact key.
     */
    private static final String URL_BUNDLE = "url_to_load";

    private String mImageUrl;

    private ZoomableImageView mImageView;
    /**
     * Written by the load thread and read on the UI thread after the Handler post. It is null
     * until the download succeeds, and while null both drawing and the save dialog are skipped.
     */
    private Bitmap mBitmap;

    /**
     * Panel height before scaling by the factor from DeviceUtils.getDeviceDensity in
     * createButtonPanel.
     */
    private static final int BUTTON_HEIGHT = 40;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // createInstance must precede the getInstance calls in onPause and onResume.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();

        RelativeLayout contentView = new RelativeLayout(this);
        LinearLayout buttonLayout = createButtonPanel();

        // The panel is added before the image view so that the ABOVE rule finds the panel's id.
        contentView.addView(buttonLayout);

        mImageView = createImageView();
        contentView.addView(mImageView);
        setContentView(contentView);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();

        // getExtras returns null for an intent without extras, so the launching intent must carry
        // the URL extra. Because this runs in onStart, each return from the stopped state
        // downloads the image again.
        mImageUrl = getIntent().getExtras().getString(URL_BUNDLE);

        Runnable drawTask = new Runnable() {
            public void run() {
                if (mBitmap != null) {
                    mImageView.setImageBitmap(mBitmap);
                }
            }
        };

        Runnable loadTask = new Runnable() {
            // This field initializer runs while onStart builds the Runnable on the UI thread, so
            // the Handler binds to the main looper even though run executes on the worker thread.
            private final Handler mHandler = new Handler();
            public void run() {
                final HTTPLoader loadImage = new HTTPLoader(ImageActivity.this, mImageUrl);
                // executeGetImage blocks, which is why it runs on the worker thread rather than
                // the UI thread.
                mBitmap =loadImage.executeGetImage();
                // Posting moves setImageBitmap onto the UI thread, the only thread allowed to
                // touch views.
                mHandler.post(drawTask);
            }
        };

        new Thread(loadTask, "NORLENIA image load thread").start();
    }

    private ZoomableImageView createImageView() {
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        layoutParams.addRule(RelativeLayout.ABOVE, BUTTON_LAYOUT_ID);

        ZoomableImageView result = new ZoomableImageView(this);
        result.setLayoutParams(layoutParams);

        return result;
    }

    private LinearLayout createButtonPanel() {
        // A factor of 2.0 gives 40 × 2.0 = 80 pixels.
        final int buttonHeight = (int)(DeviceUtils.getDeviceDensity(this) * BUTTON_HEIGHT);

        final LinearLayout buttonPanel = new LinearLayout(this);

        buttonPanel.setOrientation(LinearLayout.HORIZONTAL);
        buttonPanel.setBackgroundColor(Color.TRANSPARENT);
        buttonPanel.setId(BUTTON_LAYOUT_ID);

        Bitmap bkg = JarUtils.extractBitmap(this, JarUtils.Image.BACKGROUND);
        buttonPanel.setBackgroundDrawable(new BitmapDrawable(bkg));

        RelativeLayout.LayoutParams buttonPanelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, buttonHeight);
        buttonPanelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        buttonPanel.setLayoutParams(buttonPanelLayoutParams);

        // Both buttons have weight 1 and fill width, so each takes half the panel.
        buttonPanel.addView(createBackButton());
        buttonPanel.addView(createSaveButton());

        return buttonPanel;
    }

    private ImageButton createBackButton() {
        ImageButton result = createButton(JarUtils.Image.CLOSE_VIEW);
        result.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ImageActivity.this.finish();
            }
        });
        return result;
    }

    private ImageButton createSaveButton() {
        ImageButton result = createButton(JarUtils.Image.OK);
        result.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The save dialog opens only when write permission and mounted storage are both
                // present. Otherwise the URL is passed to an ACTION_VIEW intent with type
                // text/html.
                boolean isWritable = isStorageAvailableToWrite();

                // If you are able to write file, use this activity and show save EditText dialog
                if (isWritable) {
                    showSaveImageDialog();
                    return;
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(mImageUrl), "text/html");
                ImageActivity.this.startActivity(intent);
            }
        });

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Checks if external storage is available for read and write
     */
    public boolean isStorageAvailableToWrite() {
        // Both the permission and MEDIA_MOUNTED must hold. saveImageToPublicStorage runs the same
        // check again just before writing.
        boolean isWritable = DeviceUtils.checkAccess(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!isWritable) {
            return false;
        }

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private ImageButton createButton(JarUtils.Image image) {
        ImageButton result = new ImageButton(this);

        result.setBackgroundColor(Color.TRANSPARENT);
        result.setImageBitmap(JarUtils.extractBitmap(this, image));

        // With weight 1 on each button, the width is split evenly among however many buttons the
        // panel holds.
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        buttonLayoutParams.weight = 1f;
        result.setLayoutParams(buttonLayoutParams);

        return result;
    }

    /**
     * One instance backs both the dialog's Ok button and the keyboard Done action. It captures the
     * name field and the bitmap when the dialog is built, so a later download does not change what
     * gets saved.
     */
    private class ImageSaveListener implements DialogInterface.OnClickListener {
        private final EditText mTextImageName;
        private final Bitmap mImage;

        /**
         * Starts as DIALOG_UNKNOWN and is set to DIALOG_SUCCEED or DIALOG_ERROR by
         * saveImageToPublicStorage. close treats every value other than DIALOG_SUCCEED as failure.
         */
        private int mDialogResult = DIALOG_UNKNOWN;

        public final static int DIALOG_UNKNOWN = -1;
        public final static int DIALOG_SUCCEED = 0;
        public final static int DIALOG_CANCELED = 1;
        public final static int DIALOG_ERROR = 2;


        public ImageSaveListener(EditText textImageName, Bitmap image) {
            mTextImageName = textImageName;
            mImage = image;
        }

        public void onClick(DialogInterface dialog, int which) {
            String imageName = mTextImageName.getText().toString();
            // The steps run in order: write the file, request a gallery rescan, then show the
            // result. The rescan is attempted whether or not the save succeeded.
            saveImageToPublicStorage(imageName);
            try {
                // After store file to Pictures folder, "gallery" needs to reload to make
                // that file visible use following intent to catch up
                File externalDir = Environment.getExternalStorageDirectory();
                // Sends ACTION_MEDIA_MOUNTED with a file URI for the external storage root. Any
                // exception from building or sending it is swallowed, so the result dialog still
                // appears.
                Intent refreshGallery = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
                        .parse("file://" + externalDir));
                sendBroadcast(refreshGallery);
            } catch (Exception e) {
                // Refreshing the gallery is optional
            }

            close();
        }

        /**
         * Create parent directories for the file, and create it
         */
        @TargetApi(Build.VERSION_CODES.FROYO)
        private void saveImageToPublicStorage(String imageName) {
            // On API 8 and above the file goes into the shared public Pictures directory. On
            // earlier versions, the root and a Pictures folder are created, but the file goes into
            // a folder named after the app label under the root.
            File path;

            // From android 2.2 is new way how to store pictures
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                // This provide us all public directories
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            } else {
                // create pictures dir
                File parentPath = Environment.getExternalStorageDirectory();
                parentPath.mkdir();

                File picturesPath = new File(parentPath, "Pictures/");
                picturesPath.mkdir();

                path = new File(parentPath, getCompatAppName() + "/");
                path.mkdir();
            }

            File file = new File(path, imageName + ".png");

            try {
                if (!isStorageAvailableToWrite()) {
                    mDialogResult = DIALOG_ERROR;
                    return;
                }

                // The result is not checked here. If the directory is still missing, createNewFile
                // below throws IOException, which sets DIALOG_ERROR.
                path.mkdirs();

                // Check if file exists
                if (file.exists()) {
                    // If does, prepare some number to create new fileName
                    int postfix = 1;
                    // If "cat.png" exists, this tries "cat (1).png", then "cat (2).png", and so on
                    // until a free name is found.
                    do {
                        String filePostfix = " (" + postfix + ")";
                        file = new File(path, imageName + filePostfix + ".png");
                        ++postfix;
                    } while (file.exists());

                }

                // createNewFile returning false means the file could not be created, which is
                // reported as an error.
                if (!file.exists() && !file.createNewFile()) {
                    mDialogResult = DIALOG_ERROR;
                    return;
                }
                FileOutputStream out = new FileOutputStream(file);
                try {
                    // PNG is lossless, so Bitmap.compress ignores the quality value 90. The
                    // finally block closes the stream even if compress throws.
                    mImage.compress(Bitmap.CompressFormat.PNG, 90, out);
                } finally {
                    out.close();
                }

                // everything ok
                mDialogResult = DIALOG_SUCCEED;
            } catch (IOException e) {
                mDialogResult = DIALOG_ERROR;
            }
        }

        /**
         * Shows the outcome with an Ok button. The activity finishes only after a successful save,
         * so on failure the user stays on the image.
         */
        private void close() {
            String resultMessage;

            if (mDialogResult == DIALOG_SUCCEED) {
                resultMessage = "File sucessfully stored!";
            } else {
                resultMessage = "Failed to save file...";
            }

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // If we have succeeded, close the activity
                    if (mDialogResult == DIALOG_SUCCEED) {
                        ImageActivity.this.finish();
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(ImageActivity.this);
            builder.setMessage(resultMessage)
                    .setPositiveButton("Ok", listener)
                    .show();
        }

        /**
         * returns name of an application to use as a directory name
         *
         * the name is fetched from the application label and if it doesn't succeed,
         * simple (unknown) string is returned
         *
         * @return name of the application
         */
        private String getCompatAppName()
        {
            // Falls back to "(unknown)" when the package's own ApplicationInfo cannot be found.
            PackageManager packageManager = ImageActivity.this.getApplicationContext().getPackageManager();
            ApplicationInfo info = null;
            try
            {
                String pkgName = ImageActivity.this.getPackageName();
                info = packageManager.getApplicationInfo(pkgName, 0);
            }
            catch (final PackageManager.NameNotFoundException e)
            {
                info = null;
            }

            String appName = "(unknown)";
            if (info != null)
            {
                appName = (String) packageManager.getApplicationLabel(info);
            }
            return appName;
        }
    }

    private void showSaveImageDialog() {
        // Without a downloaded bitmap there is nothing to save, so no dialog appears.
        if (mBitmap == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Create the EditText for entering name
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        final ImageSaveListener saveImageListener = new ImageSaveListener(editText, mBitmap);
        // Cancel has no listener, so it only dismisses the dialog.
        final Dialog saveImageDialog = builder.setTitle("Save image")
                                                .setMessage("Enter name of file")
                                                .setPositiveButton("Ok", saveImageListener)
                                                .setNegativeButton("Cancel", null)
                                                .setView(editText)
                                                .create();


        /*
         * On Done perform the same action as clicking the Ok button
         */
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key runs the same listener as Ok, passing actionId as which.
                // ImageSaveListener.onClick ignores that argument.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveImageListener.onClick(saveImageDialog, actionId);
                    // As the Ok button does, the dialog closes once the image is saved.
                    saveImageDialog.dismiss();
                    // Returning true consumes the Done action so the editor does not also apply
                    // its default handling.
                    return true;
                }
                return false;
            }
        });

        // Shows dialog
        saveImageDialog.show();
    }
}
