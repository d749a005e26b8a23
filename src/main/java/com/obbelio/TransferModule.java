/*
 * Drives a two-phase video transfer for React Native. chooseVideo opens the photo picker or the
 * camera, and onActivityResult checks the result's type and duration. It then builds a thumbnail
 * and resolves with the name, thumbnail path, size and duration. transcodeAndUploadToAzure then
 * reuses the stored video Uri and thumbnail file: it transcodes the video, uploads it, and then
 * uploads the thumbnail to their SAS URLs. It resolves with the name and upload size and emits
 * weighted "Progress" events along the way. Each phase hands off to the next through listener
 * callbacks that run on a shared static thread pool. One mutable promise field serves whichever
 * call came last, so the two phases must run in order and not overlap.
 */
package com.obbelio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obbelio.AzureUploader.AzureUploader;
import com.obbelio.AzureUploader.IAzureUploaderListener;
import com.obbelio.ThumnailBuilder.ThumbnailBuilder;
import com.obbelio.Transcode.ITranscoderListener;
import com.obbelio.Transcode.MyTranscoder;
import com.obbelio.Transcode.TranscoderResultCode;
import com.obbelio.Transcode.VideoQuality;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Registered to JavaScript as "Transfer"; implementing ActivityEventListener is what routes picker
 * and camera results back into onActivityResult.
 */
@ReactModule(name = TransferModule.NAME)
public class TransferModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    public static final String NAME = "Transfer";
    /**
     * The two request codes tell picker results from camera results; onActivityResult ignores any
     * other code.
     */
    private static final int REQUEST_VIDEO_CHOOSE_CODE = 135;
    private static final int REQUEST_VIDEO_CAPTURE_CODE = 136;
    /**
     * Entries are lowercase because getFileExtension lowercases the extension before it is
     * compared with this list.
     */
    public static final String[] SUPPORT_VIDEO_TYPES = new String[]{ "mp4", "mov" };

    // ---------- properties
    private String videoAzureSasUrl;
    private String thumbnailAzureSasUrl;
    /**
     * A positive value is passed to the camera as its limit; in onActivityResult the floored
     * duration must not exceed it. Zero means no limit.
     */
    private int maxVideoDuration = 0;  // max video duration in seconds
    private ThumbnailBuilder thumbnailBuilder;
    /**
     * Set by onActivityResult and required by transcodeAndUploadToAzure, so a video must have been
     * chosen first.
     */
    private Uri videoUri;
    /**
     * Read in onActivityResult only to decide whether a persistable read permission is taken;
     * camera results skip that step.
     */
    private Boolean isTakeVideo;
    /**
     * Assigned only when a thumbnail build succeeds; cleared at the next chooseVideo or after a
     * fully successful upload.
     */
    private String thumbnailTmpFile;  // thumbnailBuilder temp file path
    private String videoTmpFile;  // transcode temp file path
    private String fileName;
    /**
     * Overwritten by each public call, so every later callback settles the promise of the most
     * recent call.
     */
    private Promise promise;  // react-native promise
    /**
     * Starts below any real progress, so the first computed value of a run, even 0, is always
     * emitted.
     */
    private double lastPercent = -1; // for progress
    private MyTranscoder transcoder;
    private AzureUploader azureUploader;
    private final I18n i18n = new I18n();

    /**
     * Static, so the queue and the pool are shared by every module instance; thumbnail, transcode
     * and upload tasks all run here.
     */
    private static final LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    private static final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
            3,  // CorePoolSize
            10,  // MaximumPoolSize
            5000,  // KeepAliveTime
            TimeUnit.MILLISECONDS,  // TimeUnit
            taskQueue  // Work queue
    );

    public TransferModule(ReactApplicationContext context) {
        super(context);
        // Without this registration the picker and camera results would never reach
        // onActivityResult.
        context.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void initI18n(ReadableMap newI18n) {
        this.i18n.set(newI18n);
    }

    @ReactMethod
    public void chooseVideo(boolean isTakeVideo, double maxVideoDuration, Promise promise) {
        // Drops the previous selection's thumbnail before a new one can be produced.
        removeThumbnailTmpFile();

        // The cast truncates fractions, e.g. 90.7 seconds becomes 90.
        this.maxVideoDuration = (int) maxVideoDuration;
        this.promise = promise;
        this.isTakeVideo = isTakeVideo;
        // requireNonNull throws NullPointerException when no activity is in the foreground.
        if (isTakeVideo) dispatchTakeVideoIntent(Objects.requireNonNull(getCurrentActivity()));
        else dispatchPickVideoIntent(Objects.requireNonNull(getCurrentActivity()));
    }

    @ReactMethod
    public void cancel() {
        Log.d(NAME, "cancel() invoke...");

        // Each worker exists only once its phase has run at least once; their listeners turn a
        // USER_CANCEL result into a rejection.
        if (thumbnailBuilder != null) {
            Log.d(NAME, "cancel() invoke cancelBuild().");
            thumbnailBuilder.cancelBuild();
        }

        if (transcoder != null) {
            Log.d(NAME, "cancel() invoke cancelTranscode().");
            transcoder.cancelTranscode();
        }

        if (azureUploader != null) {
            Log.d(NAME, "cancel() invoke cancelUpload().");
            azureUploader.cancelUpload();
        }
    }

    @ReactMethod
    public void transcodeAndUploadToAzure(String videoASU, String imageASU, double height, Promise promise) {
        // Deletes the previous run's transcode output before createVideoTempFile makes a new one.
        removeVideoTmpFile();

        this.videoAzureSasUrl = videoASU;
        this.thumbnailAzureSasUrl = imageASU;
        this.promise = promise;
        // Resets deduplication so this run's first progress value is emitted.
        this.lastPercent = -1;
        // Only an exact 720 selects 720p; for example 1080 or 360 both fall back to 480p.
        VideoQuality videoQuality = ((int) height == 720)
                ? VideoQuality.Q720p
                : VideoQuality.Q480p;

        // Both checks rely on an earlier chooseVideo having completed through a successful
        // thumbnail build.
        if (this.videoUri == null) {
            this.promise.reject(TransferResultCode.GET_FILE_URL_ERROR, "Get video file url is null.");
            return;
        }
        if (this.thumbnailTmpFile == null) {
            this.promise.reject(TransferResultCode.GET_FILE_URL_ERROR, "Get thumbnail file is null.");
            return;
        }

        Log.d(TransferModule.NAME, String.format("transcodeAndUploadToAzure() uri: %s", this.videoUri));
        this.transcode(this.videoUri, videoQuality);
    }

    // ---------- implementation about react-native function
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TransferModule.NAME, String.format("onActivityResult() requestCode: %d, resultCode: %d", requestCode, resultCode));

        // Results for other request codes belong to other modules and are left alone.
        if (requestCode != REQUEST_VIDEO_CHOOSE_CODE && requestCode != REQUEST_VIDEO_CAPTURE_CODE) return;

        if (resultCode == Activity.RESULT_OK) {
            ReactContext context = getReactApplicationContext();
            this.videoUri = data.getData();
            if (this.videoUri == null) {
                this.promise.reject(TransferResultCode.GET_FILE_URL_ERROR, "Get file url is null.");
                return;
            }

            Log.d(NAME, String.format("onActivityResult() uri: %s", this.videoUri));
            // A picked Uri gets a persistable read grant so it can still be read later, during
            // transcoding and upload.
            if (!isTakeVideo)
                context.getContentResolver().takePersistableUriPermission(this.videoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Both the MIME type and the file extension must match; on failure the dialog offers a
            // reselection while the promise stays pending.
            if (!isSupportedVideoFormat(videoUri)) {
                alertWhenSelectedInvalidateVideo();
                return;
            }

            double videoDuration;
            // A duration that cannot be read is handled the same as an unsupported format.
            try {
                videoDuration = Utils.getVideoDuration(context, videoUri);
            } catch (Exception e) {
                 alertWhenSelectedInvalidateVideo();
                 return;
            }

            // Example: with a 60-second limit, 60.9 floors to 60 and passes, while 61.2 floors to
            // 61 and is rejected.
            if (this.maxVideoDuration > 0 && Math.floor(videoDuration) > this.maxVideoDuration) { // 檢查影片長度
                alertWhenVideoDurationOverMax();
                return;
            }

            // The name is renamed ahead of time because the upload is expected as MP4, e.g.
            // "clip.mov" or "clip.MOV" becomes "clip.mp4".
            this.fileName = Utils.getFileNameFromUri(this.getReactApplicationContext(), this.videoUri).replaceAll("(?i).mov$", ".mp4");
            // The promise is settled later, from the thumbnail listener on a pool thread.
            buildVideoThumbnail(this.videoUri);

        } else {  // if resultCode != RESULT_OK
            // Any result other than RESULT_OK, including a closed picker or camera, rejects as a
            // user cancel.
            this.promise.reject(TransferResultCode.USER_CANCEL, "User cancelled.");
            return;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // for implement ActivityEventListener
    }

    /**
     * Opens the system photo picker limited to local videos.
     */
    private void dispatchPickVideoIntent(Activity activity) {
        Log.d(NAME, "dispatchPickVideoIntent() start...");

        // Limits the picker to videos only.
        PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE)
                .build();
        Intent pickMedia = new ActivityResultContracts.PickVisualMedia().createIntent(activity, request);
        // Asks the picker to offer only media stored on the device.
        pickMedia.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        activity.startActivityForResult(pickMedia, REQUEST_VIDEO_CHOOSE_CODE);
        Log.d(NAME, "dispatchPickVideoIntent() ok.");
    }

    private void dispatchTakeVideoIntent(Activity activity) {
        Log.d(NAME, "dispatchTakeVideoIntent() start...");
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The limit extra is added only when positive; MediaStore reads it in seconds.
        if (this.maxVideoDuration > 0)
            takeVideoIntent.putExtra (MediaStore.EXTRA_DURATION_LIMIT, this.maxVideoDuration);

        // The resolve outcome is only logged; the intent is started either way.
        if (takeVideoIntent.resolveActivity(activity.getPackageManager()) != null) {
            Log.d(NAME, "dispatchTakeVideoIntent() ok.");
        } else {
            Log.w(NAME, "dispatchTakeVideoIntent() resolve activity failed.");
        }

        activity.startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE_CODE);
    }

    private void buildVideoThumbnail(final Uri uri) {
        // Created lazily and reused, so cancel() can reach the same instance.
        if (thumbnailBuilder == null) {
            thumbnailBuilder = new ThumbnailBuilder(getReactApplicationContext());
        }

        threadPool.execute(() -> {
            Log.d(NAME, "buildVideoThumbnail() start... ");
            // The listener is set inside the task just before build, so this build's result
            // reaches the current promise.
            thumbnailBuilder.setListener((resultCode, message, outFile) -> {
                Log.d(TransferModule.NAME, MessageFormat.format("Build thumbnail result: {0}, {1}", resultCode, message));
                switch (resultCode) {
                    case TransferResultCode.SUCCESS:
                        // Stored for transcodeAndUploadToAzure, which refuses to run while this is
                        // null.
                        thumbnailTmpFile = outFile;
                        ReactApplicationContext context = getReactApplicationContext();
                        WritableMap params = new WritableNativeMap();
                        params.putString("name", fileName);
                        params.putString("thumbnail", "file://" + outFile);
                        params.putDouble("size", Utils.getFileSize(context, uri));
                        params.putDouble("duration", Utils.getVideoDuration(context, uri));
                        promise.resolve(params);
                        break;
                    case TransferResultCode.USER_CANCEL:
                        promise.reject(TransferResultCode.USER_CANCEL, "User cancelled while build video thumbnail.");
                        break;
                    default:
                        promise.reject(TransferResultCode.THUMBNAIL_BUILD_ERROR, MessageFormat.format("{0}: {1}", resultCode, message));
                        break;
                }
            });
            thumbnailBuilder.build(uri);
        });
    }

    private void transcode(Uri uri, VideoQuality videoQuality) {
        createVideoTempFile();
        // createVideoTempFile leaves the field null on failure, since removeVideoTmpFile cleared
        // it beforehand.
        if (this.videoTmpFile == null) {
            promise.reject(TransferResultCode.GET_FILE_URL_ERROR, "Get video temp file(for transcode) is null.");
            return;
        }

        if (this.transcoder == null) {
            this.transcoder = new MyTranscoder(this.getReactApplicationContext());
        }

        final TransferModule self = this;
        threadPool.execute(() -> {
            Log.d(NAME, "transcode() start... ");
            // Progress and completion are wired before transcode starts; completion decides which
            // file is uploaded or whether the run ends here.
            transcoder.setListener(new ITranscoderListener() {
                @Override
                public void progress(double percent) {
                    self.updateProgress(TransferStep.Transcode, percent);
                }

                @Override
                public void completion(String resultCode, String message) {
                    Log.d(TransferModule.NAME, MessageFormat.format("Transcode result: {0}, {1}", resultCode, message));
                    switch(resultCode) {
                        case TransferResultCode.SUCCESS:
                            self.uploadVideo(self.videoTmpFile);
                            break;
                        case TranscoderResultCode.SUCCESS_NOT_NEEDED:
                            // transcoding was skipped, upload the original video
                            try (InputStream original = getReactApplicationContext().getContentResolver().openInputStream(uri)) {
                                Files.copy(original, Paths.get(self.videoTmpFile), StandardCopyOption.REPLACE_EXISTING);
                            } catch (IOException e) {
                                self.promise.reject(TransferResultCode.UPLOAD_VIDEO_ERROR, e.toString());
                                removeVideoTmpFile();
                                break;
                            }
                            self.uploadVideo(self.videoTmpFile);
                            break;
                        case TransferResultCode.USER_CANCEL:
                            self.promise.reject(TransferResultCode.USER_CANCEL, "User cancelled while transcode.");
                            // The temp output is deleted on cancel or error; the thumbnail is
                            // kept, so the upload can be retried without choosing again.
                            removeVideoTmpFile();
                            break;
                        default:
                            self.promise.reject(TransferResultCode.TRANSCODE_ERROR, MessageFormat.format("{0}: {1}", resultCode, message));
                            removeVideoTmpFile();
                            break;
                    }
                }
            });
            // this.videoTmpFile is read when the task runs, after createVideoTempFile has already
            // assigned it.
            transcoder.transcode(uri, this.videoTmpFile, videoQuality);
        });
    }

    private void uploadVideo(final String videoTmpFile) {
        if (azureUploader == null)
            azureUploader = new AzureUploader(getReactApplicationContext());

        final TransferModule self = this;
        threadPool.execute(() -> {
            Log.d(NAME, "uploadVideo() start... ");
            // The video is stored under fileName; uploadThumbnail passes null as the name instead.
            azureUploader.upload(self.videoAzureSasUrl, new File(videoTmpFile), self.fileName, new IAzureUploaderListener() {
                @Override
                public void progress(double percent) {
                    self.updateProgress(TransferStep.UploadVideo, percent);
                }

                @Override
                public void completion(String resultCode, String message) {
                    Log.d(TransferModule.NAME, MessageFormat.format("Upload video result: {0}, {1}", resultCode, message));
                    if (resultCode.equals(TransferResultCode.SUCCESS)) {
                        // The thumbnail is uploaded only after the video succeeds, so the result
                        // always covers both uploads.
                        uploadThumbnail(self.thumbnailTmpFile);
                    } else if (resultCode.equals(TransferResultCode.USER_CANCEL)) {
                        self.promise.reject(TransferResultCode.USER_CANCEL, "User cancelled while upload video.");
                        removeVideoTmpFile();
                    } else {
                        self.promise.reject(TransferResultCode.UPLOAD_VIDEO_ERROR, MessageFormat.format("{0}: {1}", resultCode, message));
                        removeVideoTmpFile();
                    }
                }
            });
        });
    }

    private void uploadThumbnail(final String thumbnailTmpFile) {
        if (azureUploader == null)
            azureUploader = new AzureUploader(getReactApplicationContext());

        final TransferModule self = this;
        threadPool.execute(() -> {
            Log.d(NAME, "uploadThumbnail() start... ");
            azureUploader.upload(self.thumbnailAzureSasUrl, new File(thumbnailTmpFile), null, new IAzureUploaderListener() {
                @Override
                public void progress(double percent) {
                    self.updateProgress(TransferStep.UploadThumbnail, percent);
                }

                @Override
                public void completion(String resultCode, String message) {
                    Log.d(TransferModule.NAME, MessageFormat.format("Upload thumbnail result: {0}, {1}", resultCode, message));
                    if (resultCode.equals(TransferResultCode.SUCCESS)) {
                        WritableMap params = new WritableNativeMap();
                        params.putString("name", self.fileName);
                        // uploadSize is measured on the temp file, which holds the uploaded video.
                        params.putDouble("uploadSize", Utils.getFileSize(self.videoTmpFile));
                        promise.resolve(params);
                        // Both temp files are removed only after the promise has been resolved.
                        cleanTmpFiles();
                    } else if (resultCode.equals(TransferResultCode.USER_CANCEL)) {
                        self.promise.reject(TransferResultCode.USER_CANCEL, "User cancelled while upload thumbnail.");
                        removeVideoTmpFile();
                    } else {
                        self.promise.reject(TransferResultCode.UPLOAD_THUMBNAIL_ERROR, MessageFormat.format("{0}: {1}", resultCode, message));
                        removeVideoTmpFile();
                    }
                }
            });
        });
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private void updateProgress(TransferStep step, double percent) {
        // Each step maps its 0–100 percent into a band of the total, e.g. UploadVideo at 50 gives
        // 30 + 50 × 0.65 = 62.5, and UploadThumbnail at 100 gives 95 + 5 = 100.
        final double[] weights = new double[] {0.30, 0.65, 0.05};
        // Indexed by TransferStep ordinal, so the enum order must match these arrays.
        final int[] offsets = new int[] {0, 30, 95};
        final double progress = Utils.changePrecision(
                offsets[step.ordinal()] + (percent * weights[step.ordinal()]), 1); // value from 0 to 100
        // Repeated values are skipped, so JavaScript receives only changes in the rounded
        // progress.
        if (lastPercent != progress) {
            lastPercent = progress;
            Log.d(NAME, "updateProgress(): progress: " + progress);
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("Progress", progress);
        }
    }

    /**
     * On failure the promise is rejected here and the field keeps its previous value.
     */
    private void createVideoTempFile() {
        try {
            File videoTmpFile = Utils.createTempFile(this.getReactApplicationContext(), ".mp4");
            this.videoTmpFile = videoTmpFile.getAbsolutePath();
            Log.d(NAME, "createVideoTempFile(): Temp file path: " + this.videoTmpFile);
        } catch (Exception e) {
            Log.d(NAME, "createVideoTempFile(): " + e.getMessage());
            e.printStackTrace();
            this.promise.reject(TransferResultCode.CREATE_TEMP_FILE_ERROR, "Create temp file failed: " + e);
        }
    }

    private void cleanTmpFiles() {
        removeVideoTmpFile();
        removeThumbnailTmpFile();
    }

    private void removeVideoTmpFile() {
        removeTmpFile(this.videoTmpFile);
        // Nulling the field keeps a later cleanup from touching an old path.
        this.videoTmpFile = null;
    }

    private void removeThumbnailTmpFile() {
        removeTmpFile(this.thumbnailTmpFile);
        this.thumbnailTmpFile = null;
    }

    private void removeTmpFile(String filepath) {
        // Null or blank paths are a no-op, so cleanup is safe before any file exists.
        if (Utils.isNullOrWhiteSpaceString(filepath))
            return;

        try {
            File tmpFile = new File(filepath);
            // A missing file is skipped silently; a failed delete or an exception is only logged
            // and never reaches JavaScript.
            if (tmpFile.exists()) {
                if (tmpFile.delete()) {
                    Log.d(NAME, MessageFormat.format("Remove temp file({0}) success. ", filepath));
                } else {
                    Log.d(NAME, MessageFormat.format("Remove temp file({0}) failed.", filepath));
                }
            }
        } catch (Exception e) {
            Log.d(NAME, MessageFormat.format("Remove temp file({0}) failed: {1}", filepath, e.getMessage()));
            e.printStackTrace();
        }
    }

    // pop up
    public void alertWhenSelectedInvalidateVideo() {
        // The reselect button always reopens the photo picker, even after a camera capture, and
        // the pending promise receives that new result; dismissing either dialog rejects it as a
        // user cancel.
        new AlertDialog.Builder(Objects.requireNonNull(getCurrentActivity()))
                .setTitle(this.i18n.invalidateVideoAlertTitle)
                .setMessage(this.i18n.invalidateVideoAlertMessage)
                .setPositiveButton(this.i18n.invalidateVideoAlertBtnText, (dialog, which) -> dispatchPickVideoIntent(getCurrentActivity()))
                .setOnCancelListener(dialog -> this.promise.reject(TransferResultCode.USER_CANCEL, "User cancelled."))
                .show();
    }

    public void alertWhenVideoDurationOverMax() {
        new AlertDialog.Builder(Objects.requireNonNull(getCurrentActivity()))
                .setTitle(this.i18n.exceedingMaxDurationAlertTitle)
                .setMessage(MessageFormat.format(this.i18n.exceedingMaxDurationAlertMessage, Math.ceil((double) this.maxVideoDuration / 60)))
                .setPositiveButton(this.i18n.exceedingMaxDurationAlertBtnText, (dialog, which) -> dispatchPickVideoIntent(getCurrentActivity()))
                .setOnCancelListener(dialog -> this.promise.reject(TransferResultCode.USER_CANCEL, "User cancelled."))
                .show();
    }

    private boolean isSupportedVideoFormat(Uri uri) {
        String type = Utils.getMimeType(this.getReactApplicationContext(), uri);
        // The MIME check comes first; a non-video type fails regardless of its extension.
        if (!type.startsWith("video/")) return false;
        String extension = this.getFileExtension(uri);
        return Arrays.asList(SUPPORT_VIDEO_TYPES).contains(extension);
    }

    private String getFileExtension(Uri uri) {
        String filename = Utils.getFileNameFromUri(this.getReactApplicationContext(), uri);
        int i = filename.lastIndexOf('.');
        // Requiring i > 0 makes a leading-dot name like ".mp4" or a name with no dot return "",
        // while "Clip.MOV" yields "mov".
        return (i > 0) ? filename.substring(i + 1).toLowerCase(Locale.ROOT) : "";
    }
}
