/*
 * Runs HTTP requests on AsyncTask's thread pool and hands each result back on the main thread
 * through one OnConnectionCompleteListener. The create methods store the listener in a single
 * shared field, start a task, and keep that task in a field. Because of this, a later call
 * replaces the listener that an earlier, still-running task of either kind will report to.
 * DoServiceRequestAsync sends JSON GET or POST requests and parses the reply into a JSONObject.
 * DoPhotoUploadAsync streams a byte array with PUT. stopServices cancels the tracked tasks and
 * drops the listener.
 */
package com.zenlerel.encouragingbible.common;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.zenlerel.encouragingbible.model.ServiceException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManager {

  private static final String APPLICATION_JSON_VALUE_UTF_8 =
          "application/json; charset=UTF-8";
  private static final String APPLICATION_JSON_VALUE = "application/json";

  /**
   * Sent by createGetConnection and createPostConnection, so the server may gzip the body;
   * DoServiceRequestAsync checks Content-Encoding to decide whether to decompress.
   */
  private static final String VALUE_ACCEPT_ENCODING = "compress, gzip";

  private static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
  private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

  private static final String HEADER_USERNAME_KEY = "uname";

  private static final String HEADER_CONTENT_TYPE_KEY = "Content-Type";
  private static final String HEADER_ACCEPT_KEY = "ACCEPT";

  private static final String HTTP_METHOD_PUT = "PUT";
  private static final String HTTP_METHOD_DELETE = "DELETE";
  private static final String HTTP_METHOD_GET = "GET";
  private static final String HTTP_METHOD_POST = "POST";

  /**
   * Called on the main thread with the parsed body or null, a flag that is true only for status
   * 210, and an error that is null on success.
   */
  public interface OnConnectionCompleteListener {
    void onConnectionComplete(JSONObject response, boolean update, ServiceException error);
  }

  private final Context mContext;
  /**
   * Shared by both task kinds and replaced on every create call; onPostExecute reads it only when
   * a task finishes, so whichever listener is stored then gets the result.
   */
  private OnConnectionCompleteListener connectionCompleteListner;
  private DoPhotoUploadAsync photoUploadAsyncOperation;
  private DoServiceRequestAsync serviceAsyncOperation;

  public ConnectionManager(Context context) {
    mContext = context;
  }

  /**
   * Uploads the bytes with PUT as image/png. The listener always gets a null response and update
   * false, with only error set on failure.
   */
  public void createPutConnection(String url, byte[] data, OnConnectionCompleteListener listener) {
    connectionCompleteListner = listener;

    photoUploadAsyncOperation = new DoPhotoUploadAsync();
    photoUploadAsyncOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, data);
  }

  /**
   * Cancels each tracked task and clears the listener, so a task that still finishes calls back to
   * no one.
   */
  public void stopServices() {
    if (serviceAsyncOperation != null) {
      serviceAsyncOperation.cancel(true);
      connectionCompleteListner = null;
    }

    if (photoUploadAsyncOperation != null) {
      mContext.stopService(new Intent(mContext, DoPhotoUploadAsync.class));
      photoUploadAsyncOperation.cancel(true);
      connectionCompleteListner = null;
    }
  }

  /**
   * The only caller that sets isHttp, so the connection is not cast to HttpsURLConnection; it also
   * omits Accept-Encoding, so the body is normally not compressed.
   */
  public void createGetHttpConnection(HashMap<String, String> headers,
                                      String url, OnConnectionCompleteListener listener) {
    connectionCompleteListner = listener;

    // When a map is passed, the JSON headers are put into the caller's own map, so that map keeps
    // them afterwards.
    if (headers == null) {
      headers = new HashMap<>();
    }
    headers.put(HEADER_CONTENT_TYPE_KEY, APPLICATION_JSON_VALUE_UTF_8);
    headers.put(HEADER_ACCEPT_KEY, APPLICATION_JSON_VALUE);

    serviceAsyncOperation = new DoServiceRequestAsync(headers);
    serviceAsyncOperation.isHttp = true;
    serviceAsyncOperation.executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR, url, HTTP_METHOD_GET);
  }

  /**
   * Same as createGetHttpConnection except that it asks for gzip and takes the HTTPS path, so it
   * expects an https URL.
   */
  public void createGetConnection(HashMap<String, String> headers,
                                  String url, OnConnectionCompleteListener listener) {
    connectionCompleteListner = listener;

    if (headers == null) {
      headers = new HashMap<>();
    }
    headers.put(HEADER_CONTENT_TYPE_KEY, APPLICATION_JSON_VALUE_UTF_8);
    headers.put(HEADER_ACCEPT_KEY, APPLICATION_JSON_VALUE);
    headers.put(HEADER_ACCEPT_ENCODING, VALUE_ACCEPT_ENCODING);

    serviceAsyncOperation = new DoServiceRequestAsync(headers);
    serviceAsyncOperation.executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR, url, HTTP_METHOD_GET);
  }

  /**
   * The body string goes in as the third task parameter, which makes DoServiceRequestAsync write
   * it as UTF-8 before connecting.
   */
  public void createPostConnection(HashMap<String, String> headers,
                                   String url, String data,
                                   OnConnectionCompleteListener listener) {
    connectionCompleteListner = listener;

    if (headers == null) {
      headers = new HashMap<>();
    }
    headers.put(HEADER_CONTENT_TYPE_KEY, APPLICATION_JSON_VALUE_UTF_8);
    headers.put(HEADER_ACCEPT_KEY, APPLICATION_JSON_VALUE);
    headers.put(HEADER_ACCEPT_ENCODING, VALUE_ACCEPT_ENCODING);

    serviceAsyncOperation = new DoServiceRequestAsync(headers);
    serviceAsyncOperation.executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR, url, HTTP_METHOD_POST, data);
  }

  /**
   * Streams a byte array to a URL with PUT in chunks of up to 2000 bytes and reports the
   * percentage sent through publishProgress.
   */
  private class DoPhotoUploadAsync extends AsyncTask<Object, Integer, Void> {

    JSONObject response = null;
    ServiceException error = null;

    /**
     * Clears the listener only if this is still the tracked upload, so cancelling an older upload
     * does not silence a newer one.
     */
    @Override
    protected void onCancelled() {
      if (photoUploadAsyncOperation == this)
        connectionCompleteListner = null;
      super.onCancelled();
    }

    @Override
    protected Void doInBackground(Object... params) {
      String url = (String) params[0];
      byte[] data = (byte[]) params[1];

      ByteArrayInputStream bis = null;
      DataOutputStream outputStream;

      int bytesRead, bytesAvailable, bufferSize;
      byte[] buffer;
      int maxBufferSize = 2000;

      String serverResponseMessage;
      int serverResponseCode;
      HttpURLConnection connection = null;
      try {
        bis = new ByteArrayInputStream(data);

        connection = (HttpURLConnection) new URL(url).openConnection();
        // Allow Inputs & Outputs
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        // Enable PUT method
        connection.setRequestMethod(HTTP_METHOD_PUT);

        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "image/png");
        connection.addRequestProperty("x-ms-blob-type", "BlockBlob");
        // Fixed-length mode sends the length in advance and lets the body go out without being
        // buffered in full; exactly data.length bytes must then be written.
        connection.setFixedLengthStreamingMode(data.length);

        outputStream = new DataOutputStream(connection.getOutputStream());

        // read file and write it into form...
        bytesRead = bis.available();

        int totalBytes = data.length;
        int sentTotalBytes = 0;

        // For 5000 bytes, reads go 2000, 2000, 1000. After that available() is 0, so the next read
        // asks for 0 bytes, returns 0, and ends the loop.
        bufferSize = Math.min(bytesRead, maxBufferSize);
        buffer = new byte[bufferSize];

        // read bis contents to buffer
        bytesRead = bis.read(buffer, 0, bufferSize);
        // Empty data gives a zero-size buffer and a first read of 0, so the loop is skipped and
        // progress is never published, which avoids the division by totalBytes.
        while (bytesRead > 0) {
          outputStream.write(buffer, 0, bufferSize);

          sentTotalBytes += bytesRead;

          bytesAvailable = bis.available();

          // The percentage sent so far, using integer division: for 5000 bytes it gives 40, 80 and
          // 100.
          publishProgress(sentTotalBytes * 100 / totalBytes);

          bufferSize = Math.min(bytesAvailable, maxBufferSize);
          bytesRead = bis.read(buffer, 0, bufferSize);
        }

        // Responses from the server (code and message)
        serverResponseCode = connection.getResponseCode();
        serverResponseMessage = connection.getResponseMessage();

        // Statuses 200 through 300 count as success; any other status becomes a ServiceException
        // with the server's message.
        if (serverResponseCode < 200 || serverResponseCode > 300) {
          error = new ServiceException(serverResponseMessage, serverResponseCode);
        }

        // close the streams
        bis.close();
        outputStream.flush();
        outputStream.close();
      } catch (Exception e) {
        // Any failure while connecting, writing or reading the status is reported as code -1001
        // with the exception's message.
        error = new ServiceException(e.getLocalizedMessage(), -1001);
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      if (connectionCompleteListner != null) {
        connectionCompleteListner.onConnectionComplete(response, false, error);
      }
      super.onPostExecute(aVoid);
    }

    /**
     * Only passes the progress on to the superclass, so the published percentages do not reach the
     * listener.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
    }
  }

  /**
   * Sends one request. The task parameters are url, HTTP method and an optional body. It stores
   * the parsed JSON or a ServiceException, plus the 210 update flag, for onPostExecute to deliver.
   */
  private class DoServiceRequestAsync extends AsyncTask<String, Integer, Void> {

    JSONObject response;
    ServiceException error;
    HashMap<String, String> mHeaders;
    /**
     * When false, the connection is cast to HttpsURLConnection.
     */
    boolean isHttp;
    private boolean update;

    DoServiceRequestAsync(HashMap<String, String> headers) {
      mHeaders = headers;
    }

    @Override
    protected void onCancelled() {
      // A request started after stopServices keeps its listener.
      if (serviceAsyncOperation == this)
        connectionCompleteListner = null;
      super.onCancelled();
    }

    @Override
    protected Void doInBackground(String... params) {
      HttpURLConnection urlConnection = null;

      try {
        // Without both a URL and a method, it reports a 400 error before opening any connection.
        if (params.length < 2) {
          error = new ServiceException("Bad Request", 400);
          return null;
        }
        URL url = new URL(params[0]);

        if (isHttp) {
          urlConnection = (HttpURLConnection) url.openConnection();
        } else {
          urlConnection = (HttpsURLConnection) url.openConnection();
        }

        for (Map.Entry<String, String> headerEntry : mHeaders.entrySet()) {
          urlConnection.setRequestProperty(headerEntry.getKey(), headerEntry.getValue());
        }

        // Connecting may take 10 s and each read 15 s; when either runs out, the IOException
        // branch below turns it into a timeout error.
        urlConnection.setConnectTimeout(10000);
        urlConnection.setReadTimeout(15000);
        urlConnection.setRequestMethod(params[1]);

        // A third parameter is the request body; enabling output and writing it must happen before
        // connect() and getResponseCode().
        if (params.length > 2) {
          urlConnection.setDoOutput(true);
          OutputStream os = urlConnection.getOutputStream();
          os.write(params[2].getBytes("UTF-8"));
          os.close();
        }

        urlConnection.connect();
        int serverResponseCode = urlConnection.getResponseCode();
        String serverResponseMessage = urlConnection.getResponseMessage();

        if (serverResponseCode < 200 || serverResponseCode > 300) {
          error = new ServiceException(serverResponseMessage,
                  serverResponseCode);
        } else {
          // 204 means No Content, so no body is read and response stays null with no error.
          if (serverResponseCode != 204) {
            String contentEncoding = urlConnection.getHeaderField(HEADER_CONTENT_ENCODING);
            // The check ignores case and accepts any Content-Encoding value containing gzip.
            boolean isGzipped = (contentEncoding != null && contentEncoding.toLowerCase().contains("gzip"));

            // convert response into string
            BufferedReader bufferReader;
            if (isGzipped) {
              GZIPInputStream gzipInputStream = new GZIPInputStream(urlConnection.getInputStream());
              bufferReader = new BufferedReader(new InputStreamReader(gzipInputStream, "UTF-8"));
            } else {
              bufferReader = new BufferedReader(new InputStreamReader(
                      urlConnection.getInputStream(), "UTF-8"));
            }

            String line;
            StringBuilder stringBuilderResponse = new StringBuilder();

            // Lines are joined without their line breaks, which does not affect JSON parsing.
            while ((line = bufferReader.readLine()) != null) {
              stringBuilderResponse.append(line);
            }

            // convert string into json
            try {
              response = new JSONObject(stringBuilderResponse.toString());

              if (response == null) {
                error = new ServiceException("Not found", 404);
              }
            } catch (JSONException j) {
              // A body that is not a JSON object becomes a -1001 error, and response stays null.
              error = new ServiceException(j.getMessage(), -1001);
            }
          }
        }
        // A 210 status is also within the success range, so its body is parsed and the listener
        // gets update true.
        if (serverResponseCode == 210) {
          update = true;
        }
      } catch (IOException e) {
        e.printStackTrace();
        response = null;
        // Timeouts get a fixed, user-readable message; other I/O errors keep their own message,
        // and both use code -1001.
        if (e.getMessage() != null && e.getMessage().contains("timed out")) {
          error = new ServiceException("Connection timed out. Please check your internet connection.",
                  -1001);
        } else {
          error = new ServiceException(e.getMessage(), -1001);
        }
      } finally {
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
      }

      return null;
    }

    /**
     * AsyncTask skips this after cancel(true), so a cancelled request reports nothing.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
      if (connectionCompleteListner != null) {
        connectionCompleteListner.onConnectionComplete(response, update, error);
      }
      super.onPostExecute(aVoid);
    }
  }
}
