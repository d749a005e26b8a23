/*
 * Runs AzureUploader against a local Azurite emulator through AzuriteBackend, which creates the
 * container, signs SAS URLs and reads blobs back. upload reports to a listener, captured by
 * Result, whose latch lets a test wait for completion while progress values accumulate.
 * uploadSharding is called directly and either returns or throws.
 */
package com.obbelio.AzureUploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import reacthost.AzuriteBackend;
import reacthost.HostContext;

/** Against Azurite on this machine (tools/azurite.sh). */
@RunWith(RobolectricTestRunner.class)
public class AzureUploaderTest {
  private final HostContext context = new HostContext(RuntimeEnvironment.getApplication());
  private final AzureUploader uploader = new AzureUploader(context);

  private static byte[] randomBytes(int size) {
    byte[] bytes = new byte[size];
    // Seeding with the size makes the same size give the same bytes on every run.
    new Random(size).nextBytes(bytes);
    return bytes;
  }

  private static final class Result implements IAzureUploaderListener {
    /**
     * Counted down once by completion, after code and message are set, so the thread returning
     * from await sees both.
     */
    final CountDownLatch done = new CountDownLatch(1);
    /**
     * A thread-safe list, as progress may be reported from the uploader's threads while the test
     * reads it.
     */
    final List<Double> progress = new CopyOnWriteArrayList<>();
    String code;
    String message;

    @Override public void completion(String resultCode, String message) {
      code = resultCode;
      this.message = message;
      done.countDown();
    }

    @Override public void progress(double percent) { progress.add(percent); }

    Result await() throws InterruptedException {
      assertTrue(done.await(30, TimeUnit.SECONDS));
      return this;
    }
  }

  @Test
  public void uploadPutsTheFileWithItsTypeAndDispositionAndARefusedSasFails() throws Exception {
    AzuriteBackend.createContainer("videos");
    byte[] bytes = randomBytes(300_000);
    File file = File.createTempFile("clip", ".mp4", context.getCacheDir());
    Files.write(file.toPath(), bytes);

    String url = AzuriteBackend.blobSasUrl("videos", "clip-1.mp4");
    Result result = new Result();
    uploader.upload(url, file, "運動会 1.mp4", result);
    // The listener's message serves as the failure text, so a failed upload shows why it failed.
    assertEquals(result.await().message, AzureUploaderResultCode.SUCCESS, result.code);
    assertEquals(100.0, result.progress.get(result.progress.size() - 1), 0.001);

    AzuriteBackend.Blob blob = AzuriteBackend.read(url);
    assertArrayEquals(bytes, blob.bytes);
    assertEquals("video/mp4", blob.contentType);
    // The name is percent-encoded as UTF-8 with the space written as '+', the form URLEncoder
    // produces.
    assertEquals("inline; filename=%E9%81%8B%E5%8B%95%E4%BC%9A+1.mp4", blob.contentDisposition);

    Result refused = new Result();
    // Signed with a key other than the account key, this SAS is refused with HTTP 403, which the
    // FAILED message must carry.
    uploader.upload(AzuriteBackend.blobSasUrl("videos", "clip-2.mp4", "d3Jvbmcga2V5"), file, null, refused);
    assertEquals(AzureUploaderResultCode.FAILED, refused.await().code);
    assertTrue(refused.message.contains("403"));
  }

  @Test
  public void cancelUploadEndsTheRunningUploadAsUserCancel() throws Exception {
    AzuriteBackend.createContainer("videos");
    File file = File.createTempFile("long", ".mp4", context.getCacheDir());
    Files.write(file.toPath(), randomBytes(20 * 1024 * 1024));
    Result result = new Result();
    uploader.upload(AzuriteBackend.blobSasUrl("videos", "long.mp4"), file, null, result);
    // upload has already returned while the 20 MiB transfer is still going, so cancelUpload
    // reaches a running upload.
    uploader.cancelUpload();
    assertEquals(AzureUploaderResultCode.USER_CANCEL, result.await().code);
  }

  @Test
  public void uploadShardingPutsBlocksAndCommitsThemInOrder() throws Exception {
    AzuriteBackend.createContainer("videos");
    // 9 MiB read a little at a time must come back byte for byte in the same order.
    byte[] bytes = randomBytes(9 * 1024 * 1024);
    String url = AzuriteBackend.blobSasUrl("videos", "sharded.mp4");
    // A stream like a network's: nothing available ahead, and a few KB a read.
    uploader.uploadSharding(url, Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(bytes))));
    assertArrayEquals(bytes, AzuriteBackend.read(url).bytes);
  }

  @Test
  public void uploadShardingThrowsWhenABlockOrTheBlockListIsRefused() throws Exception {
    AzuriteBackend.createContainer("videos");
    String refused = AzuriteBackend.blobSasUrl("videos", "refused.mp4", "d3Jvbmcga2V5");
    assertThrows(IOException.class, () -> uploader.uploadSharding(refused, new ByteArrayInputStream(randomBytes(1000))));
    // A 1000-byte stream and an empty one must both fail against the refused SAS, the empty one
    // having no block data to send.
    assertThrows(IOException.class, () -> uploader.uploadSharding(refused, new ByteArrayInputStream(new byte[0])));
  }
}
