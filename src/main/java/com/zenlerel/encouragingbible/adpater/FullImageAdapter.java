/*
 * Backs a full-screen photo pager. Each page inflates a layout and loads a photo with Glide,
 * adding a size suffix picked from the smaller screen dimension. The share, set-wallpaper and
 * download buttons appear only once that load succeeds. Each button refetches the same URL as a
 * bitmap on an AsyncTask, then either hands it to the hosting ImageActivity to share, passes it to
 * SetWallpaperInBackground to apply, or writes it as a JPEG into the public Pictures directory
 * once ImageActivity grants write permission. Pages map onto the photo list by position modulo its
 * size. The share and info buttons cast the host to ImageActivity, so it must be one.
 */
package com.zenlerel.encouragingbible.adpater;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.activity.ImageActivity;
import com.zenlerel.encouragingbible.model.Photo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class FullImageAdapter extends PagerAdapter {

    private Activity _activity;
    private ArrayList<Photo> _photos;
    private LayoutInflater inflater;
    /**
     * When true, the quote placeholder and error drawables replace the wallpaper ones.
     */
    private boolean isQuote;

    /**
     * Screen size is read once in the constructor and used for every page's size suffix.
     */
    private int px_screenHeight;
    private int px_screenWidth;

    // constructor
    public FullImageAdapter(Activity activity,
                            ArrayList<Photo> photos, boolean quote) {
        this._activity = activity;
        this._photos = photos;

        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        px_screenHeight = displayMetrics.heightPixels;
        px_screenWidth = displayMetrics.widthPixels;

        this.isQuote = quote;

        this.inflater = (LayoutInflater) _activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // the photo list is repeated so the pager can wrap around
    @Override
    public int getCount() {
        // For example, 4 photos give 12 pages, and each photo appears at three positions.
        return 3 * this._photos.size();
    }

    /**
     * Maps a pager position onto the list by modulo, so with 4 photos position 9 gives index 1. It
     * returns null for an empty list, and getCount reports 0 pages in that case.
     */
    private Photo getItem(int position) {
        Photo photo = null;
        if(_photos.size() != 0) {
            int i = position%_photos.size();
            photo = this._photos.get(i);
        }
        return  photo;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page's root view itself as the key, so an identity
        // comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container,
                false);

        final Photo photo = getItem(position);
        PhotoView imgDisplay = (PhotoView) viewLayout.findViewById(R.id.imgDisplay);
        final ImageButton info = (ImageButton) viewLayout.findViewById(R.id.info_button);
        final ImageButton shareImageButton = (ImageButton) viewLayout.findViewById(R.id.share_button);
        final ImageButton setAsButton = (ImageButton) viewLayout.findViewById(R.id.set_wp_button);
        final ImageButton downloadButton = (ImageButton) viewLayout.findViewById(R.id.download_button);

        // The actions start hidden because each one refetches the same URL. onResourceReady
        // reveals them only after the image has actually loaded.
        shareImageButton.setVisibility(View.GONE);
        setAsButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);

        String photoUrl = photo.PhotoUri();
        // The suffix comes from the smaller screen side. For example, a 1080x1920 screen has
        // minDim 1080 and gets "_b", a 400-pixel side gets "_z", and under 320 nothing is added
        // before ".jpg".
        int minDim = (px_screenWidth < px_screenHeight)?px_screenWidth:px_screenHeight;
        if(minDim < 320) {
            photoUrl += "";
        } else if(minDim < 480) {
            photoUrl += "_z";
        } else if(minDim < 720) {
            photoUrl += "_c";
        } else {
            photoUrl += "_b";
        }
        photoUrl += ".jpg";

        int placeHolder = R.drawable.wall_place_holder;
        int errorRes = R.drawable.wall_error;
        if(isQuote) {
            placeHolder = R.drawable.quote_place_holder;
            errorRes = R.drawable.quote_error;
        }
        // Shows the placeholder at once. The request below then names the same placeholder and the
        // error drawable for its own loading and failure states.
        Glide.with(_activity.getApplicationContext())
                .load(placeHolder)
                .into(imgDisplay);

        // Copied into a final local so the anonymous handlers below can capture it.
        final String finalPhotoUrl = photoUrl;
        Glide.with(_activity.getApplicationContext())
                .load(photoUrl)
                .placeholder(placeHolder)
                .error(errorRes)
                .dontAnimate()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                               boolean isFirstResource) {
                        // Returning false lets Glide go on to show the error drawable.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model,
                                                   Target<GlideDrawable> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        shareImageButton.setVisibility(View.VISIBLE);
                        setAsButton.setVisibility(View.VISIBLE);
                        downloadButton.setVisibility(View.VISIBLE);
                        // Returning false lets Glide still put the drawable into imgDisplay, so
                        // this callback only unhides the buttons.
                        return false;
                    }
                })
                .into(imgDisplay);

        shareImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fetch blocks on get(), so it runs in doInBackground, and onPostExecute
                // shares on the main thread. If either exception is caught, mBitmap stays null and
                // only the loading toast is seen.
                new AsyncTask<Void, Void, Void>() {

                    Bitmap mBitmap = null;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        Toast.makeText(_activity, _activity.getResources().getString(R.string.loading_text),
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            mBitmap = Glide.with(_activity)
                                    .load(finalPhotoUrl)
                                    .asBitmap().into(-1, -1).get();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        if(mBitmap != null) {
                            ((ImageActivity) _activity).shareIt(mBitmap);
                        }
                    }
                }.execute();
            }
        });

        setAsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vi) {
                // This is the same fetch as sharing. The bitmap is passed to a second task so the
                // wallpaper call also runs off the main thread.
                new AsyncTask<Void, Void, Void>() {

                    Bitmap mBitmap = null;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        Toast.makeText(_activity, _activity.getResources().getString(R.string.setting_wp_wait),
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            mBitmap = Glide.with(_activity)
                                    .load(finalPhotoUrl)
                                    .asBitmap().into(-1, -1).get();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        if(mBitmap != null) {
                            // Argument order matters: SetWallpaperInBackground reads the bitmap
                            // from params[0] and the activity from params[1].
                            new SetWallpaperInBackground().execute(mBitmap, _activity);
                        }
                    }
                }.execute();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Download needs ImageActivity for its permission prompt, so with any other host
                // the click does nothing.
                if(_activity instanceof ImageActivity) {
                    ((ImageActivity)_activity).askPermissionForWriteExternal(new ImageActivity.OnGotPermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            // This task is started only from the permission callback, so the file
                            // write happens after permission is granted.
                            new AsyncTask<Void, Void, Void>() {

                                String mFileName = null;
                                File mImageFile = null;

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    Toast.makeText(_activity, _activity.getResources().getString(R.string.downloading_text),
                                            Toast.LENGTH_LONG).show();
                                }

                                @Override
                                protected Void doInBackground(Void... params) {
                                    try {
                                        Bitmap bitmap = Glide.with(_activity)
                                                .load(finalPhotoUrl)
                                                .asBitmap().into(-1, -1).get();
                                        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                                        if(!path.exists()) {
                                            path.mkdirs();
                                        }
                                        // The file name is the URL's last path segment, so a URL
                                        // ending in "/123_abc_b.jpg" saves as "123_abc_b.jpg".
                                        // Downloading the same photo again therefore overwrites
                                        // that file.
                                        mFileName = finalPhotoUrl.substring(finalPhotoUrl.lastIndexOf('/') + 1);
                                        mImageFile = new File(path, mFileName);
                                        FileOutputStream fileOutPutStream = new FileOutputStream(mImageFile);

                                        // The bitmap is re-encoded as JPEG at quality 100,
                                        // whatever the source encoding was.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutPutStream);
                                        fileOutPutStream.flush();
                                        fileOutPutStream.close();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    } catch (ExecutionException e) {
                                        e.printStackTrace();
                                    } catch (FileNotFoundException e) {
                                        mFileName = null;
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        mFileName = null;
                                        e.printStackTrace();
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    // Both values are set only after the bitmap has loaded, and the
                                    // name is cleared when the file cannot be written, so a failed
                                    // load or write shows the failure toast.
                                    if(mFileName != null && mImageFile != null) {
                                        Toast.makeText(_activity, _activity.getResources()
                                                .getString(R.string.download_success_text, mFileName),
                                                Toast.LENGTH_SHORT).show();
                                        // Scanning the saved path makes the media store index the
                                        // new file so other apps can list it. The completion
                                        // callback does nothing.
                                        MediaScannerConnection.scanFile(_activity,
                                                new String[]{mImageFile.getAbsolutePath()},
                                                null, new MediaScannerConnection.OnScanCompletedListener() {
                                                    public void onScanCompleted(String path, Uri uri) {
                                                    }
                                                });
                                    } else {
                                        Toast.makeText(_activity, _activity.getResources()
                                                .getString(R.string.download_failure_text),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }.execute();
                        }
                    });
                }
            }
        });



        // The info button is never hidden here, so it works even before the image loads.
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ImageActivity) _activity).showInfo(photo.FlickrUri());
            }
        });

        // A view-based PagerAdapter must add the page to the container before returning it as the
        // key.
        container.addView(viewLayout);

        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ScrollView) object);
    }

    /**
     * Applies a bitmap as the system wallpaper off the main thread and shows a success or error
     * toast. It expects two params: the Bitmap, then the Activity used for context and toasts.
     */
    private class SetWallpaperInBackground extends AsyncTask<Object, Void, Void> {

        /**
         * Starts true and is set to false only when setBitmap throws IOException.
         */
        boolean isSuccess = true;
        Activity activity;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Object... params) {
            Bitmap bitmap = (Bitmap)params[0];
            // Stored in a field so onPostExecute can toast with it. AsyncTask makes fields written
            // in doInBackground visible there.
            activity = (Activity)params[1];
            // From API 24 the bitmap goes straight to setBitmap; older versions take the resizing
            // path below.
            if(Build.VERSION.SDK_INT >= 24) {
                WallpaperManager wm = WallpaperManager.getInstance(activity.getApplicationContext());
                try {
                    isSuccess = true;
                    wm.setBitmap(bitmap);
                } catch (IOException e) {
                    isSuccess = false;
                    e.printStackTrace();
                }
            } else {
                // Round-trips through PNG and decodes at inSampleSize 1, which yields a full-size
                // copy of the bitmap.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                byte[] byteArray = stream.toByteArray();

                DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                int desiredWpHeight = displayMetrics.heightPixels;
                // The left shift doubles the screen width, so a 1080x1920 screen suggests
                // 2160x1920.
                int desiredWpWidth = (displayMetrics.widthPixels) << 1;

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                options.inJustDecodeBounds = false;
                Bitmap decodedSampleBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
                WallpaperManager wm = WallpaperManager.getInstance(activity.getApplicationContext());
                try {
                    wm.suggestDesiredDimensions(desiredWpWidth, desiredWpHeight);
                    // center a smaller image horizontally on a canvas of the desired wallpaper width
                    if(wm.getDesiredMinimumWidth() > decodedSampleBitmap.getWidth() &&
                            wm.getDesiredMinimumHeight() > decodedSampleBitmap.getHeight()) {
                        // Padding applies only when the image is smaller in both dimensions. For
                        // example, an 800x1200 image against a desired 2160x1920 gets xPadding
                        // (2160-800)/2 = 680 and lands on a 2160x1200 canvas, keeping its own
                        // height.
                        int xPadding = Math.max(0, wm.getDesiredMinimumWidth() - decodedSampleBitmap.getWidth())/2;
                        int yPadding = 0;
                        Bitmap paddedWallpaper = Bitmap.createBitmap(wm.getDesiredMinimumWidth(),
                                decodedSampleBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        // Pixels are copied as one row-major array with a stride equal to the
                        // image width, then written at the x offset. Columns outside that band
                        // keep the new bitmap's initial pixels.
                        int[] pixels = new int[decodedSampleBitmap.getWidth() * decodedSampleBitmap.getHeight()];
                        decodedSampleBitmap.getPixels(pixels, 0, decodedSampleBitmap.getWidth(),
                                0, 0, decodedSampleBitmap.getWidth(), decodedSampleBitmap.getHeight());
                        paddedWallpaper.setPixels(pixels, 0, decodedSampleBitmap.getWidth(), xPadding, yPadding,
                                decodedSampleBitmap.getWidth(), decodedSampleBitmap.getHeight());
                        wm.setBitmap(paddedWallpaper);
                    } else {
                        wm.setBitmap(decodedSampleBitmap);
                    }
                    isSuccess = true;
                } catch (IOException e) {
                    isSuccess = false;
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // activity was set in doInBackground, so this runs only after that assignment.
            if(isSuccess) {
                Toast.makeText(activity, activity.getResources().getString(R.string.set_wp_success),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.set_wp_error),
                        Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(aVoid);
        }
    }
}
