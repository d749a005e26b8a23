/*
 * React Native host stand-in (test and example class path only): the app's backend for uploads. It creates a
 * container in Azurite (Azure Blob Storage's emulator, started by tools/azurite.sh) and hands out SAS URLs signed
 * with Azurite's published development account, as the backend would for Azure; it also reads a blob back.
 * The endpoint is the system property azurite.endpoint, by default this machine's Azurite.
 */
package reacthost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AzuriteBackend {
  public static final String ACCOUNT = "devstoreaccount1";
  /** Azurite's published development account key. */
  public static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
  private static final String VERSION = "2019-12-12";

  private AzuriteBackend() {}

  private static String endpoint() {
    return System.getProperty("azurite.endpoint", "http://127.0.0.1:10000") + "/" + ACCOUNT;
  }

  /** A blob read back: its bytes and the headers it was stored with. */
  public static final class Blob {
    public final int status;
    public final byte[] bytes;
    public final String contentType;
    public final String contentDisposition;

    Blob(int status, byte[] bytes, String contentType, String contentDisposition) {
      this.status = status;
      this.bytes = bytes;
      this.contentType = contentType;
      this.contentDisposition = contentDisposition;
    }
  }

  public static void createContainer(String container) throws IOException {
    String se = expiry();
    String sp = "rwdlac";
    String toSign = String.join("\n", ACCOUNT, sp, "b", "sco", "", se, "", "", VERSION, "");
    String url = endpoint() + "/" + container + "?restype=container&sv=" + VERSION + "&ss=b&srt=sco&sp=" + sp + "&se="
        + encode(se) + "&sig=" + encode(sign(toSign, KEY));
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod("PUT");
    connection.setFixedLengthStreamingMode(0);
    connection.setDoOutput(true);
    connection.getOutputStream().close();
    int status = connection.getResponseCode();
    if (status != 201 && status != 409) throw new IOException("Create container: HTTP " + status);
  }

  /** A SAS URL that lets its holder create, write and read one blob. */
  public static String blobSasUrl(String container, String blob) {
    return blobSasUrl(container, blob, KEY);
  }

  /** The same, signed with the given key: a key other than the account's gives a SAS that Azure refuses. */
  public static String blobSasUrl(String container, String blob, String key) {
    String se = expiry();
    String sp = "racw";
    String resource = "/blob/" + ACCOUNT + "/" + container + "/" + blob;
    String toSign = String.join("\n", sp, "", se, resource, "", "", "", VERSION, "b", "", "", "", "", "", "");
    return endpoint() + "/" + container + "/" + blob + "?sv=" + VERSION + "&sr=b&sp=" + sp + "&se=" + encode(se)
        + "&sig=" + encode(sign(toSign, key));
  }

  public static Blob read(String sasUrl) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(sasUrl).openConnection();
    int status = connection.getResponseCode();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = status < 300 ? connection.getInputStream() : connection.getErrorStream()) {
      if (in != null) in.transferTo(bytes);
    }
    return new Blob(status, bytes.toByteArray(), connection.getHeaderField("Content-Type"),
        connection.getHeaderField("Content-Disposition"));
  }

  private static String expiry() {
    return Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString();
  }

  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  private static String sign(String toSign, String key) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(Base64.getDecoder().decode(key), "HmacSHA256"));
      return Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
