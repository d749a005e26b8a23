/*
 * Uploads local files or streams to Azure Blob Storage over HTTP with OkHttp. A whole file goes up
 * in one asynchronous PUT that reports progress and its outcome through an IAzureUploaderListener.
 * cancelUpload cancels those calls by their request tag and sets a shared flag that the callbacks
 * read so they report USER_CANCEL. A stream instead goes up synchronously as 4 MB blocks, each
 * sent with its own block ID, followed by one commit request that lists the IDs in order, and any
 * failed step throws IOException.
 */
package com.obbelio.AzureUploader;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.obbelio.Utils;

import io.github.lizhangqu.coreprogress.ProgressHelper;
import io.github.lizhangqu.coreprogress.ProgressListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AzureUploader {
    /**
     * Used both as the log tag and as the request tag that cancelUpload matches; only requests
     * built by upload carry it, so block and commit requests are not cancelled by it.
     */
    public static final String NAME = "AzureUploader";

    /**
     * Extensions that getContentDisposition marks inline; the match is exact and case-sensitive,
     * so "JPG" is not in the list.
     */
    public static final String[] PREVIEW_MIME_TYPE_LIST = {"pdf", "jpg", "png", "bmp", "gif", "jpeg", "svg", "mov", "mp4"};
    private final OkHttpClient httpClient;
    private final ReactContext ctx;
    /**
     * Set by cancelUpload and cleared at the start of each upload; the callbacks of upload read it
     * to turn an error or a response into USER_CANCEL.
     */
    private boolean cancelled = false;

    public AzureUploader(ReactContext reactContext) {
        ctx = reactContext;
        httpClient = new OkHttpClient.Builder()
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public void cancelUpload() {
        // Set before the calls are cancelled, so the onFailure that follows already sees it and
        // reports USER_CANCEL rather than ERROR.
        this.cancelled = true;

        // An enqueued call may still be waiting in the dispatcher, so queued calls are checked as
        // well as running ones.
        for (Call call : this.httpClient.dispatcher().queuedCalls()) {
            Object t = call.request().tag();

            if (Objects.equals(t, NAME)) {
                Log.d(NAME, "cancelUpload(): cancelled upload task on queue.");
                call.cancel();
            }
        }

        for (Call call : this.httpClient.dispatcher().runningCalls()) {
            Object t = call.request().tag();

            if (Objects.equals(t, NAME)) {
                Log.d(NAME, "cancelUpload(): cancelled upload task on running.");
                call.cancel();
            }
        }
    }

    /**
     * Returns at once; the request runs on OkHttp's dispatcher, and the listener gets progress and
     * completion calls on OkHttp threads, not on the caller's thread.
     */
    public void upload(String uploadUrl, File uploadFile, String fileName, IAzureUploaderListener listener) {
        // Reset so that a cancel from an earlier upload does not mark this one as cancelled.
        this.cancelled = false;

        Log.d(NAME, String.format("upload(): upload %s to %s", uploadFile.getName(), uploadUrl));

        // Progress
        RequestBody requestBody = ProgressHelper.withProgress(
                RequestBody.create(
                        MediaType.parse(Utils.getMimeType(ctx, Uri.fromFile(uploadFile))),
                        uploadFile
                ),
                new ProgressListener() {
                    @Override
                    public void onProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                        // Scaled by 100, so a library value of 0.25 is reported as 25.
                        float progress = percent * 100;
                        Log.d(NAME, "upload(): progress: " + progress);
                        listener.progress(progress);
                    }
                }
        );

        // A single PUT with blob type BlockBlob writes the whole file as one blob; the tag lets
        // cancelUpload find this call.
        Request httpRequest = new Request.Builder()
                .url(uploadUrl)
                .tag(NAME)
                .put(requestBody)
                .addHeader("x-ms-date", new Date().toString())
                .addHeader("x-ms-version", "2018-03-28")
                .addHeader("x-ms-blob-type", "BlockBlob")
                .addHeader("x-ms-blob-content-disposition", getContentDisposition(uploadFile, fileName))
                .build();

        this.httpClient.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(NAME, "upload(): onFailure: " + e);
                // A cancelled call ends here with an IOException, so the flag decides between
                // USER_CANCEL and a real ERROR.
                if (cancelled) {
                    listener.completion(AzureUploaderResultCode.USER_CANCEL, null);
                } else {
                    e.printStackTrace();
                    listener.completion(AzureUploaderResultCode.ERROR, e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                // A response can still arrive after cancelUpload has run; it is closed unread and
                // reported as a cancel.
                if (cancelled) {
                    httpResponse.close();
                    listener.completion(AzureUploaderResultCode.USER_CANCEL, null);
                    return;
                }

                // The body can only be read once, so keep its text for the failure message
                String responseMessage = Objects.requireNonNull(httpResponse.body()).string();
                Log.d(NAME, String.format("upload(): httpCode: %d, response message: %s", httpResponse.code(), responseMessage));

                // Any status below 300 counts as success, e.g. 201 gives "Upload to azure
                // success.(201)"; 300 and above give FAILED with the response text.
                if (httpResponse.code() < 300) {
                    listener.completion(
                            AzureUploaderResultCode.SUCCESS,
                            MessageFormat.format("Upload to azure success.({0})", httpResponse.code())
                    );
                } else {
                    listener.completion(
                            AzureUploaderResultCode.FAILED,
                            MessageFormat.format("Upload to azure failed: {0}.({1})", responseMessage, httpResponse.code())
                    );
                }
            }
        });
    }

    /**
     * Blocks on execute(), so it must run off the Android main thread. For example, a 10 MB stream
     * gives blocks 1 to 3 of 4, 4 and 2 MB, and an empty stream sends no blocks and commits an
     * empty list. A failed block throws before the commit, and both streams are closed in every
     * case.
     */
    public void uploadSharding(String uploadUrl, InputStream inputStream) throws IOException {
        // Convert InputStream to BufferInputStream
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

        try {
            // Put upload tasks
            int chunkIndex = 1;
            List<String> blockIds = new ArrayList<>();
            while (true) {
                // Limit bufferLength: a chunk is read until it holds 4 MB or the stream ends, as
                // one read may give fewer bytes and available() may be 0 before the end.
                byte[] buffer = new byte[1024 * 1024 * 4];
                int bufferLength = 0;
                for (int n; bufferLength < buffer.length && (n = bufferedInputStream.read(buffer, bufferLength, buffer.length - bufferLength)) != -1; ) {
                    bufferLength += n;
                }
                // Zero bytes means the stream has ended, either at a chunk boundary or before any
                // data.
                if (bufferLength == 0) break;

                Log.d(NAME, "upload(): upload chunk: " + chunkIndex + " start...");
                String blockId = buildBlockIdFromNumber(chunkIndex);
                Log.d(NAME, "upload(): bufferLength: " + bufferLength);

                // copyOf trims the last, shorter chunk so the unfilled tail of the 4 MB buffer is
                // not sent.
                uploadBlock(buildBlockUrl(uploadUrl, blockId), Arrays.copyOf(buffer, bufferLength));

                blockIds.add(blockId);
                chunkIndex++;
                Log.d(NAME, "upload(): upload chunk: " + chunkIndex + " done.");
            }

            // Blocks stay uncommitted until this call names them, and the order of the list sets
            // their order in the final blob.
            commitBlockList(buildBlockCommitUrl(uploadUrl), blockIds);
        } finally {
            bufferedInputStream.close();
            inputStream.close();
        }
    }

    /**
     * Sends one block synchronously and throws IOException for any status outside 200 to 299.
     */
    public void uploadBlock(String uploadUrl, byte[] buffer) throws IOException {
        RequestBody requestBody = RequestBody.create(buffer);

        Request httpRequest = new Request.Builder()
                .url(uploadUrl)
                .put(requestBody)
                .addHeader("x-ms-date", new Date().toString())
                .addHeader("x-ms-version", "2018-03-28")
                .build();

        try (Response httpResponse = this.httpClient.newCall(httpRequest).execute()) {
            // The body is read and logged before the status check, so error text from the server
            // reaches the log.
            Log.d(NAME, Objects.requireNonNull(httpResponse.body()).string());
            if (!httpResponse.isSuccessful()) {
                throw new IOException("Upload block failed.(" + httpResponse.code() + ")");
            }
        }
    }

    /**
     * PUTs an XML list with one Latest element per ID, in list order. It uses a new default
     * OkHttpClient, so the timeouts set in the constructor do not apply here.
     */
    public void commitBlockList(String uploadUrl, List<String> blockIds) throws IOException {
        OkHttpClient client = new OkHttpClient();

        StringBuilder blocks = new StringBuilder("<?xml version='1.0' ?><BlockList>");
        for (String id : blockIds) {
            blocks.append("<Latest>").append(id).append("</Latest>");
        }
        blocks.append("</BlockList>");

        RequestBody requestBody = RequestBody.create(blocks.toString().getBytes(StandardCharsets.UTF_8.name()));
        try (Response httpResponse = client.newCall(new Request.Builder().url(uploadUrl).put(requestBody).addHeader("x-ms-version", "2015-12-11").build()).execute()) {
            if (!httpResponse.isSuccessful()) {
                throw new IOException("Commit block list failed.(" + httpResponse.code() + ")");
            }
        }
    }

    /**
     * Private Utils
     **/
    private String buildBlockCommitUrl(String originalUrl) {
        // Appends with "&", so the URL must already carry a query string.
        return String.format("%s&comp=blocklist", originalUrl);
    }

    private String buildBlockUrl(String originalUrl, String blockId) {
        return String.format("%s&comp=block&blockid=%s", originalUrl, blockId);
    }

    /**
     * Pads to six digits so every ID in a blob has the same length, as Azure requires. For
     * example, 7 becomes "Block-000007", and its UTF-8 bytes are Base64-encoded without line
     * breaks. Indexes above 999999 keep only their last six digits.
     */
    private String buildBlockIdFromNumber(int blockIndex) throws UnsupportedEncodingException {
        String blockIndexStr = Utils.padLeftZero(blockIndex + "", 6);
        blockIndexStr = "Block-" + blockIndexStr;

        byte[] idData = blockIndexStr.getBytes(StandardCharsets.UTF_8.name());

        return Base64.encodeToString(idData, Base64.NO_WRAP);
    }

    /**
     * Get the format of "Content-Disposition"
     * Extensions in PREVIEW_MIME_TYPE_LIST get "inline; filename=...",
     * all others get "attachment; filename=...".
     * */
    private String getContentDisposition(File file, String uploadFilename) {
        // A blank name falls back to the local file name.
        if (Utils.isNullOrWhiteSpaceString(uploadFilename)) {
            uploadFilename = file.getName();
        }

        String encodedUploadFilename;
        try {
            // URLEncoder turns spaces into "+", e.g. "my report.pdf" becomes "my+report.pdf".
            encodedUploadFilename = URLEncoder.encode(uploadFilename, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encodedUploadFilename = uploadFilename;
        }

        // Taken from the unencoded name after its last dot, and a name with no dot yields the
        // whole name. For example, "my report.pdf" gives "pdf", so the header is "inline;
        // filename=my+report.pdf".
        String extension = uploadFilename.substring(uploadFilename.lastIndexOf(".") + 1);
        String contentDisposition;
        if (Arrays.asList(PREVIEW_MIME_TYPE_LIST).contains(extension)) {
            contentDisposition = "inline; filename=" + encodedUploadFilename;
        } else {
            contentDisposition = "attachment; filename=" + encodedUploadFilename;
        }

        Log.d(NAME, "getContentDisposition():  " + contentDisposition);

        return contentDisposition;
    }
}
