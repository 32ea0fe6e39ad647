/*
 * Sends AbstractNetworkRequest objects over HttpsURLConnection and turns the reply into a typed
 * response through the request's own buildResponse. executeRequestAsync wraps the call in a
 * RequestTask on the shared thread pool and reports the outcome to a ResponseListener.
 * executeRequest runs on the caller's thread and returns the response, or null on failure. POST
 * bodies are either the request's URL-encoded query or, for file uploads, a multipart/form-data
 * body written by hand. On API levels below 21, a static initializer first replaces the default
 * SSL socket factory for every HttpsURLConnection in the process.
 */
package com.fenvobex.meet.network;

import android.os.Build;

import com.fenvobex.meet.network.request.AbstractAPIFileUploadRequest;
import com.fenvobex.meet.network.request.AbstractNetworkRequest;
import com.fenvobex.meet.network.response.AbstractNetworkResponse;
import com.fenvobex.meet.util.AsyncTask;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.StringUtils;
import com.fenvobex.meet.util.TrLog;

import info.guardianproject.netcipher.client.TlsOnlySocketFactory;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStreamWriter;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class RequestHandler {

    private static final String LINE_END = "\r\n";
    private static final String CONTENT_WRAPPER_DELIMITER = "--";
    private static final String FORM_DATA_ENTRY_BASE = "Content-Disposition: form-data; name=\"%s\"";
    private static final String FORM_DATA_FILE_NAME = ";filename=\"%s\"";
    /**
     * Every part delimiter is "--" plus this value, so each part opens with the line "--*****" and
     * the body ends with "--*****--".
     */
    private static final String MULTIPART_BOUNDARY = "*****";
    private static final String MULTIPART_CONTENT_TYPE = "multipart/form-data;boundary="
            + MULTIPART_BOUNDARY;

    static {
        // Use TLS-only sockets (no SSLv3) below API 21
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                // If TLS setup fails, the class cannot load at all: the IllegalStateException
                // surfaces as an initialization error on first use.
                SSLContext sslcontext = SSLContext.getInstance("TLSv1");
                sslcontext.init(null, null, null);

                SSLSocketFactory noSslv3Factory = new TlsOnlySocketFactory(
                        sslcontext.getSocketFactory());

                HttpsURLConnection.setDefaultSSLSocketFactory(noSslv3Factory);
            } catch (KeyManagementException | NoSuchAlgorithmException e) {
                throw new IllegalStateException("Could not initialize network!", e);
            }
        }
    }

    /**
     * Returns at once. The listener may be null, in which case the result and any failure are only
     * logged.
     */
    public static <T extends AbstractNetworkResponse, U extends AbstractNetworkRequest<T>>
    void executeRequestAsync(U request,
            ResponseListener<T> responseListener) {
        new RequestTask<>(request, responseListener).executeOnExecutor(AsyncTask
                .THREAD_POOL_EXECUTOR);
    }

    /**
     * No listener is given, so a failure is only logged and the caller receives null.
     */
    public static <T extends AbstractNetworkResponse, U extends AbstractNetworkRequest<T>>
    T executeRequest(U request) {
        return executeRequest(request, null);
    }

    /**
     * Any exception, including a ClassCastException when the built URL does not open an HTTPS
     * connection, is logged and passed to onFail, and the method returns null. The connection is
     * always disconnected in finally.
     */
    private static <T extends AbstractNetworkResponse, U extends AbstractNetworkRequest<T>>
    T executeRequest(U request, ResponseListener<T> responseListener) {
        T response = null;
        HttpsURLConnection httpConnection = null;
        try {
            TrLog.i(RequestHandler.class, "Sending request: " + request);
            urlConnection:
            {
                httpConnection = (HttpsURLConnection) request.buildRequest().openConnection();
                // GET requests keep the connection's default timeouts and send no body; only POST
                // sets 30 second read and connect timeouts.
                httpConnection.setDoOutput(false);
                if (request.getHTTPMethod() == HTTPMethod.POST) {
                    httpConnection.setReadTimeout(30 * 1000);
                    httpConnection.setConnectTimeout(30 * 1000);
                    httpConnection.setRequestMethod(HTTPMethod.POST.name());
                    httpConnection.setDoInput(true);
                    httpConnection.setDoOutput(true);
                    if (request instanceof AbstractAPIFileUploadRequest) {
                        // Body order: boundary line, disposition with entry and file name, blank
                        // line, file bytes, CRLF. Then each parameter follows as its own part,
                        // each opened by a boundary line, and the closing delimiter ends the body.
                        AbstractAPIFileUploadRequest multipartRequest = (AbstractAPIFileUploadRequest) request;
                        final File file = multipartRequest.getFile();
                        BufferedInputStream fileInputStream = new BufferedInputStream(new
                                FileInputStream(file));
                        httpConnection.setUseCaches(false);
                        httpConnection.setRequestProperty(RequestProperty.CONTENT_TYPE.toString(),
                                MULTIPART_CONTENT_TYPE);
                        DataOutputStream outputStream = new DataOutputStream(httpConnection
                                .getOutputStream());
                        outputStream.writeBytes(CONTENT_WRAPPER_DELIMITER + MULTIPART_BOUNDARY
                                + LINE_END);
                        // For an entry "photo" and file "a.jpg", this line names the part as entry
                        // "photo" with filename "a.jpg". No Content-Type header is written for the
                        // file part.
                        outputStream.writeBytes(StringUtils.insertStringParam
                                (FORM_DATA_ENTRY_BASE,
                                        multipartRequest.getEntryName()) + StringUtils
                                .insertStringParam(FORM_DATA_FILE_NAME, multipartRequest
                                        .getFileName()) + LINE_END);
                        outputStream.writeBytes(LINE_END);
                        // Progress is reported only twice, 0 before the file bytes and 100 after
                        // the closing delimiter, and not per chunk.
                        notifyListenerProgressUpdate(responseListener, 0);
                        final int MAX_BUF_SIZE = 8192;
                        byte[] buffer = new byte[MAX_BUF_SIZE];
                        int bufferSize;
                        // read returns -1 at end of file, which ends the loop; each chunk is at
                        // most 8192 bytes.
                        while ((bufferSize = fileInputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, bufferSize);
                        }
                        outputStream.writeBytes(LINE_END);
                        fileInputStream.close();
                        HashMap<String, String> parameters = multipartRequest.getParameters();
                        // Parameters come out in HashMap order, which is unspecified. writeBytes
                        // keeps only the low eight bits of each char in a name or value.
                        for (String paramName : parameters.keySet()) {
                            outputStream.writeBytes(CONTENT_WRAPPER_DELIMITER + MULTIPART_BOUNDARY
                                    + LINE_END);
                            outputStream.writeBytes(StringUtils.insertStringParam(FORM_DATA_ENTRY_BASE,
                                    paramName) + LINE_END);
                            outputStream.writeBytes(LINE_END);
                            outputStream.writeBytes(parameters.get(paramName) + LINE_END);
                        }
                        outputStream.writeBytes(CONTENT_WRAPPER_DELIMITER + MULTIPART_BOUNDARY
                                + CONTENT_WRAPPER_DELIMITER + LINE_END);
                        outputStream.flush();
                        notifyListenerProgressUpdate(responseListener, 100);
                        outputStream.close();
                    } else {
                        final DataOutputStream output = new DataOutputStream(httpConnection
                                .getOutputStream());
                        final BufferedWriter writer = new BufferedWriter(new
                                OutputStreamWriter(output, Constants.ENCODING_UTF_8));
                        // The body is the request's query string, encoded as UTF-8.
                        writer.write(request.getQuery());
                        writer.flush();
                        writer.close();
                        output.close();
                    }
                }
                httpConnection.connect();
                // Reading the input stream here is what actually sends the request and waits for
                // the reply. buildResponse parses it into the typed response.
                response = request.buildResponse(httpConnection.getInputStream());
                TrLog.i(RequestHandler.class, "Completed request: " + request + ".\nResponse: " +
                        response);
            }
        } catch (Exception e) {
            TrLog.e(RequestHandler.class, "Request " + request + " failed! Response: " + response, e);
            notifyListener(responseListener, e, request);
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return response;
    }

    private static <T extends AbstractNetworkResponse, U extends AbstractNetworkRequest<T>>
    void notifyListener(ResponseListener<T> responseListener, Exception e, U request) {
        if (responseListener != null) {
            responseListener.onFail(e, request);
        }
    }

    private static <T extends AbstractNetworkResponse, U extends AbstractNetworkRequest<T>>
    void notifyListenerProgressUpdate(ResponseListener<T> responseListener,
            int currentProgress) {
        if (responseListener != null) {
            responseListener.onProgressUpdate(currentProgress);
        }
    }

    private static <T extends AbstractNetworkResponse, U extends AbstractNetworkRequest<T>> void notifyListener
            (ResponseListener<T> responseListener, U request, T response) {
        if (responseListener != null) {
            responseListener.onReturn(response, request);
        }
    }

    /**
     * Carries one request and its listener onto the thread pool. Both are cleared before the
     * request runs.
     */
    public static class RequestTask<T extends AbstractNetworkResponse, U extends
            ResponseListener<T>, V extends AbstractNetworkRequest<T>> extends AsyncTask<Void,
            Void, Void> {
        private V mRequest;
        private U mResponseListener;

        public RequestTask(V request, U responseListener) {
            mRequest = request;
            mResponseListener = responseListener;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            V request = mRequest;
            U listener = mResponseListener;
            // The local copies keep the request and listener for this run, while the task fields
            // stop referencing them.
            cleanUp();
            T response = executeRequest(request, listener);
            Exception exception = null;
            // A null response was already reported to onFail by executeRequest, with its
            // exception. One carrying its own exception goes to onFail rather than onReturn.
            if (response != null) {
                exception = response.getException();
            } else {
                return null;
            }
            if (exception != null) {
                notifyListener(listener, exception, request);
            } else {
                notifyListener(listener, request, response);
            }
            return null;
        }

        public void cleanUp() {
            mRequest = null;
            mResponseListener = null;
        }
    }

    /**
     * Only POST changes how the body is sent; any other method sends no body.
     */
    public enum HTTPMethod {GET, POST}

    public enum RequestProperty {
        /**
         * toString returns the header name, as used in setRequestProperty; USER_AGENT maps to
         * "Traveller-Agent".
         */
        CONNECTION("Connection"), CONTENT_TYPE("Content-Type"), CONTENT_LENGTH("Content-Length"), USER_AGENT("Traveller-Agent");

        private String mKey;

        RequestProperty(String key) {
            mKey = key;
        }

        @Override
        public String toString() {
            return mKey;
        }
    }
}
