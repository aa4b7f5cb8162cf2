/*
 * Answers data-layer requests from a paired Wear device with the quote of the day. A changed item
 * at /quote, or at /language_set after its "lan" value is stored, leads to sendData. sendData runs
 * directly when GoogleApiClient is connected, otherwise through onConnected once connect
 * completes. sendData either asks the device for a language by writing /set_language, or writes
 * the quote, notification text and language to /show_quote.
 */
package com.zenlerel.encouragingbible.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.model.Quotes;

import java.io.IOException;

public class DataLayerListenerService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String GET_QUOTE = "/quote";
    private static final String SHOW_QUOTE = "/show_quote";
    private static final String SET_LANGUAGE = "/set_language";
    private static final String LANGUAGE_SET = "/language_set";
    private static final String LANGUAGE_KEY = "lan";
    private static final String QUOTE_TEXT = "quote_text";
    private static final String QUOTE_AUTHOR = "quote_auth";
    private static final String NOTIFY_TEXT = "notify_text";
    private static final String TIME_STAMP = "timeStamp";
    /**
     * Static, so every onCreate replaces it with a new client bound to the current service
     * instance.
     */
    private static GoogleApiClient mGoogleApiClient;
    private SessionManager mSessionManager;

    @Override
    public void onCreate() {
        super.onCreate();

        mSessionManager = new SessionManager(this);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public void onDestroy() {
        // Disconnects only a client that is connected; a client that is still connecting is left
        // as is.
        if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = event.getDataItem();
                if (item.getUri().getPath().compareTo(GET_QUOTE) == 0) {
                    // When not yet connected, the reply is sent later by onConnected, which calls
                    // sendData after connect succeeds.
                    if (!mGoogleApiClient.isConnected()) {
                        mGoogleApiClient.connect();
                    } else {
                        sendData();
                    }
                }else if (item.getUri().getPath().compareTo(LANGUAGE_SET) == 0) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
                    String language = dataMapItem.getDataMap().getString(LANGUAGE_KEY);
                    // Stored before sending so that sendData sees a language and replies with a
                    // quote instead of asking again.
                    mSessionManager.setAppLanguage(language);

                    if (!mGoogleApiClient.isConnected()) {
                        mGoogleApiClient.connect();
                    } else {
                        sendData();
                    }
                }
            }
        }

        super.onDataChanged(dataEvents);
    }

    private void sendData(){

        // Without a stored language no quote is chosen; the request at /set_language asks the
        // other side to send one back through /language_set.
        if(mSessionManager.getAppLanguage() == null){
            PutDataMapRequest putDataMapReq = PutDataMapRequest.create(SET_LANGUAGE);
            // The timestamp changes the item's contents on every write, so the data layer reports
            // a change even when the rest of the payload repeats.
            putDataMapReq.getDataMap().putDouble(TIME_STAMP, System.currentTimeMillis());
            PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();

            Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
        }else{
            DataBaseHelper myDbHelper = null;
            try {
                myDbHelper = DataBaseHelper.getSharedDbHelper(getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(myDbHelper != null){
                // Runs the database work on whatever thread called sendData, through the shared
                // helper and its day-based selection.
                Quotes quote = myDbHelper.getQuoteForTheDay();

                PutDataMapRequest putDataMapReq = PutDataMapRequest.create(SHOW_QUOTE);
                putDataMapReq.getDataMap().putDouble(TIME_STAMP, System.currentTimeMillis());
                putDataMapReq.getDataMap().putString(QUOTE_TEXT, quote.getQuoteText());
                putDataMapReq.getDataMap().putString(QUOTE_AUTHOR, quote.getAuthorName());
                putDataMapReq.getDataMap().putString(NOTIFY_TEXT, getResources().getString(R.string.info_text));
                // The language goes back with the quote so the receiver can tell which translation
                // the text is in.
                putDataMapReq.getDataMap().putString(LANGUAGE_KEY, mSessionManager.getAppLanguage());
                PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();

                Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        sendData();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Callback contract for getQuote: onQuoteReceived delivers the quote with the app name and
     * notification text, and onFailed reports a missing language.
     */
    private interface OnQuoteReceivedListener{
        void onQuoteReceived(Quotes quote, String appTitle, String notifyText);
        void onFailed();
    }

    /**
     * Fails at once when no language is stored. Otherwise it loads the quote on a background
     * thread and delivers it on the main thread; if the helper cannot be created, neither callback
     * is called.
     */
    private void getQuote(final OnQuoteReceivedListener listener){
        if(mSessionManager.getAppLanguage() == null){
            listener.onFailed();
        }else{
            new AsyncTask<Void, Void, Boolean>(){

                public Quotes mQuote;
                // Both strings are resolved when the task object is created, on the calling
                // thread, before doInBackground runs.
                public String mAppTitle = getApplication().getString(R.string.app_name);
                public String mNotifyText = getApplication().getString(R.string.info_text);

                @Override
                protected Boolean doInBackground(Void... voids) {
                    DataBaseHelper myDbHelper = null;
                    try {
                        myDbHelper = DataBaseHelper.getSharedDbHelper(getApplicationContext());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if(myDbHelper == null) {
                        return false;
                    }
                    mQuote = myDbHelper.getQuoteForTheDay();

                    return true;
                }

                @Override
                protected void onPostExecute(Boolean completed) {
                    if(completed){
                        listener.onQuoteReceived(mQuote, mAppTitle, mNotifyText);
                    }
                }
            }.execute();
        }
    }
}
