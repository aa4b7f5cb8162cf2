/*
 * Loads a user's picture over their initial and lets the signed-in user replace it with an image
 * from the gallery. The pick result goes through preparePhoto, which decodes, crops, scales and
 * compresses the image into JPEG bytes and keeps the scaled bitmap in mPicture. uploadPhoto then
 * chains three DataManager calls, and each call starts only after the previous one succeeds. Both
 * the success and the failure path enable the change button again, and only a success puts
 * mPicture into the view.
 */
package com.zenlerel.encouragingbible.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.common.Constants;
import com.zenlerel.encouragingbible.common.DataManager;
import com.zenlerel.encouragingbible.common.Utilities;
import com.zenlerel.encouragingbible.model.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Shows the picture of the "un" user, or the initial when there is none. On one's own picture a
 * picked image is squared, scaled to DESIRED_WIDTH x DESIRED_HEIGHT, sent as a JPEG of at most
 * DESIRED_SIZE bytes, and "dp_changed" is broadcast.
 */
public class ProfilePictureActivity extends BaseActivity {

    private String mUsername;
    /**
     * Set by preparePhoto and shown by pictureChanged once the server has accepted the upload.
     */
    private Bitmap mPicture;
    private ImageView mPictureImageView;
    private TextView mInitialTextView;
    private Button mChangeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_picture);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mUsername = getIntent().getStringExtra("un");

        mPictureImageView = (ImageView) findViewById(R.id.picture_image_view);
        mInitialTextView = (TextView) findViewById(R.id.initial_text_view);
        mChangeButton = (Button) findViewById(R.id.change_button);

        // The initial shows first and stays when the picture fails to load, because only a
        // successful load hides it.
        mInitialTextView.setText(mUsername.substring(0, 1).toUpperCase());
        Utilities.displayImage(this, Constants.BASE_BLOB_URI + mUsername + Constants.IMAGE_SUFFIX, mPictureImageView, new Utilities.OnLoadingCompleteListener() {
            @Override
            public void onLoadingCompleted(boolean loaded) {
                if (loaded) {
                    mInitialTextView.setVisibility(View.INVISIBLE);
                    mPictureImageView.setVisibility(View.VISIBLE);
                }
            }
        });

        // The change button gets a listener and is made visible only when the shown user is the
        // signed-in one.
        if (mUsername.equals(mSessionManager.getUsername())) {
            mChangeButton.setVisibility(View.VISIBLE);
            mChangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    pickIntent.setType("image/*");
                    startActivityForResult(pickIntent, Constants.FROM_PICK_IMAGE);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, or a result without a content URI, is ignored and shows no message.
        if (requestCode == Constants.FROM_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            byte[] photo = preparePhoto(data.getData());
            if (photo != null) {
                uploadPhoto(photo);
            } else {
                Toast.makeText(this, R.string.picture_upload_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private byte[] preparePhoto(Uri uri) {
        try {
            // Decode at no less than the desired size, sparing memory on large photos
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels. That stream is
            // then used up, so it is opened again for the real decode.
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = 1;
            // Doubles the sample size while one more halving would still be at least the desired
            // size on both sides. For example, a 4000 x 3000 photo with a desired 500 x 500: a
            // size of 2 gives 2000 x 1500 and 4 gives 1000 x 750, but 8 would give a height of
            // 375, so it decodes at 4.
            while (options.outWidth / (options.inSampleSize * 2) >= Constants.DESIRED_WIDTH
                    && options.outHeight / (options.inSampleSize * 2) >= Constants.DESIRED_HEIGHT) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            // Decoding gives null for data that is not an image, and the caller turns that null
            // into the upload-error toast.
            if (bitmap == null)
                return null;

            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // Crops the centred square of the shorter side. For 1000 x 750 this starts at x 125
            // and y 0 and keeps 750 x 750, which is then scaled to the desired size.
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
            mPicture = Bitmap.createScaledBitmap(square, Constants.DESIRED_WIDTH, Constants.DESIRED_HEIGHT, true);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int quality = 100;
            mPicture.compress(Bitmap.CompressFormat.JPEG, quality, out);
            // Lowers the JPEG quality by 10 until the bytes fit DESIRED_SIZE, which allows at most
            // ten retries. At quality 0 the result is returned whatever its size.
            while (out.size() > Constants.DESIRED_SIZE && quality > 0) {
                quality -= 10;
                out.reset();
                mPicture.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void uploadPhoto(final byte[] photo) {
        // The button is disabled so that no second upload starts while this chain runs;
        // pictureChanged and pictureFailed both enable it again.
        mChangeButton.setEnabled(false);
        DataManager.getImageToken(this, mUsername, new DataManager.OnGetImageTokenCompleteListener() {
            @Override
            public void onGetImageTokenComplete(String imageUri, String imageToken, boolean update, ServiceException e) {
                if (imageUri == null || imageToken == null) {
                    pictureFailed();
                    return;
                }
                // The photo goes to the returned image URI, with the token appended as its query
                // string.
                DataManager.uploadPhoto(ProfilePictureActivity.this, imageUri + "?" + imageToken, photo, new DataManager.OnUploadPhotoCompleteListener() {
                    @Override
                    public void onUploadPhotoComplete(Boolean success, ServiceException e) {
                        if (!success) {
                            pictureFailed();
                            return;
                        }
                        // The profile update runs only after the bytes have been uploaded.
                        DataManager.updateProfilePic(ProfilePictureActivity.this, mUsername, true, new DataManager.OnEditProfileCompleteListener() {
                            @Override
                            public void onEditProfileComplete(boolean done, boolean update, ServiceException e) {
                                if (done) {
                                    pictureChanged();
                                } else {
                                    pictureFailed();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private void pictureChanged() {
        mChangeButton.setEnabled(true);
        mSessionManager.setDisplayRefreshNeeded();

        // Screens that listen on the local broadcast learn of the change by its type, dp_changed.
        Intent intent = new Intent("local_broadcast");
        intent.putExtra("type", "dp_changed");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Clearing Glide's request on this view first keeps a pending load from replacing the
        // bitmap set just below.
        Glide.clear(mPictureImageView);
        mPictureImageView.setImageBitmap(mPicture);
        mPictureImageView.setVisibility(View.VISIBLE);
        mInitialTextView.setVisibility(View.INVISIBLE);
    }

    private void pictureFailed() {
        mChangeButton.setEnabled(true);
        Toast.makeText(this, R.string.picture_upload_error, Toast.LENGTH_SHORT).show();
    }
}
