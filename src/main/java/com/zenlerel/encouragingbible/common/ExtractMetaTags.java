/*
 * Fetches the web page behind a Post's link with jsoup in the background and fills the post's link
 * title and thumbnail. Open Graph meta tags are used first, then the page title and img elements.
 * When the link serves an image, the URL itself becomes the thumbnail and its base file name the
 * title. A filled post is broadcast locally, and the listener's onComplete runs whether or not
 * extraction succeeded.
 */
package com.zenlerel.encouragingbible.common;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlerel.encouragingbible.model.Post;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.io.FilenameUtils;
import org.jsoup.Jsoup;
import org.jsoup.UnsupportedMimeTypeException;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ExtractMetaTags extends AsyncTask<Post, Void, Post> {
    private OnLoadListener mListener;
    private Context mContext;

    public interface OnLoadListener {
        public void onStarted();

        public void onComplete();
    }

    public ExtractMetaTags(Context context) {
        mContext = context;
    }

    public ExtractMetaTags(Context context, OnLoadListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(mListener != null){
            mListener.onStarted();
        }
    }

    @Override
    protected Post doInBackground(Post... params) {
        Post post = params[0];
        // This resolved URL is used both for the fetch and as the base for resolving a relative
        // thumbnail path.
        String url = Utilities.getActualUrl(post.getLink());

        try {
            Document doc = Jsoup.connect(url)
                    .userAgent("Mozilla")
                    .get();

            String ogTitle = "";
            Elements metaOgTitle = doc.select("meta[property=og:title]");
            if (metaOgTitle != null) {
                // jsoup returns the attribute of the first matching tag, or an empty string when
                // no tag matches, which falls through to the page title.
                ogTitle = metaOgTitle.attr("content");
            }
            if(ogTitle == null || ogTitle.isEmpty()){
                ogTitle = doc.title();
            }

            post.setLinkTitle(ogTitle);

            // extract thumbnail from og:image meta tag or from web page
            String thumbnailUrl = "";
            Elements metaOgImage = doc.select("meta[property=og:image]");
            if (metaOgImage != null) {
                thumbnailUrl = metaOgImage.attr("content");
            }
            if (thumbnailUrl == null || thumbnailUrl.isEmpty()) {
                // pick an image with 'sizes' attribute
                Elements images = doc.select("img");
                for(Element image : images){
                    // An img that carries a sizes attribute is preferred; failing that, the first
                    // img on the page is used.
                    if(image.hasAttr("sizes")){
                        thumbnailUrl = image.absUrl("src");
                        break;
                    }
                }

                if((thumbnailUrl == null || thumbnailUrl.isEmpty()) && images.size() > 0){
                    thumbnailUrl = images.first().absUrl("src");
                }
            }

            // A relative og:image value such as "img/x.png" on a page under "/a/" is resolved
            // against the page URL to "/a/img/x.png" on the same host; absolute and empty values
            // pass through unchanged.
            if(!thumbnailUrl.startsWith("http://") && !thumbnailUrl.startsWith("https://") &&
                    !thumbnailUrl.isEmpty()) {
                URI baseUri = URI.create(url);
                URI imgUri = baseUri.resolve(thumbnailUrl);
                post.setLinkThumbnail(imgUri.toString());
            }else{
                post.setLinkThumbnail(thumbnailUrl);
            }
            // The flag is set on both successful paths, so receivers can tell the post was filled.
            post.meteTagRetrieved = true;
            return post;
        } catch (UnsupportedMimeTypeException e) {
            // check if we have image
            String contentType = e.getMimeType();
            // jsoup throws this for a response that is not HTML; only image types are turned into
            // a post, and any other type falls through to return null.
            if(contentType.contains("image")){
                post.setLinkThumbnail(url);

                post.setLinkTitle(FilenameUtils.getBaseName(url));

                post.meteTagRetrieved = true;
                return post;
            }
        } catch (IOException|IllegalArgumentException e) {
        }
        // A null result means onPostExecute sends no broadcast, although onComplete still fires.
        return null;
    }


    @Override
    protected void onPostExecute(Post result) {
        super.onPostExecute(result);
        if(result != null) {
            sendLinkExtractedBroadCast(result);
        }

        if(mListener != null){
            mListener.onComplete();
        }
    }

    private void sendLinkExtractedBroadCast(Post post){
        // Sent in-app through LocalBroadcastManager with action "local_broadcast". Receivers read
        // the "type" and "post" extras.
        Intent intent = new Intent("local_broadcast");
        intent.putExtra("type", "link_extracted");
        intent.putExtra("post", post);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

}
