/*
 * Sends GET and POST requests to the server through the Apache HTTP client and wraps each reply as
 * an HttpCodeAndStream. Both request methods pass through inflateHeaders, which builds an X-WSSE
 * header from a random nonce, a UTC timestamp and a hashed password, and adds an If-Modified-Since
 * header taken from the user's stored last update time in DB_handler. POST bodies are form pairs
 * written out as a flat JSON object, with any "password" value replaced by its MD5 first. Request
 * failures are caught and leave the result at its defaults, and translateHttpServerErrorCode maps
 * those defaults to HTTP_ERROR_NOT_HANDLED.
 */
package com.talvatra.einsteindesktop.comm;

import android.content.Context;
import android.util.Base64;

import com.talvatra.einsteindesktop.LoginActivity;
import com.talvatra.einsteindesktop.ServerErrorsEnum;
import com.talvatra.einsteindesktop.database.DB_StampUserDownloads;
import com.talvatra.einsteindesktop.database.DB_handler;
import com.talvatra.einsteindesktop.utils.Utils;

import java.io.BufferedInputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicNameValuePair;

public class HttpUtil {

  private static final String HTTP_HEADER_X_WSSE = "X-WSSE";
  private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
  
  private static final String HTTP_HEADER_LAST_MODIFIED = "Last-Modified";
  private static final String HTTP_HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";

  public static final String GMT_DEFAULT = "GMT+00:00"; 

  /**
   * Holds the digest built by the most recent inflateHeaders call; it keeps its previous value
   * when hashing throws.
   */
  static public String passwordDigest = "failed_to_digest";
  
  /**
   * when true (debug builds only), the user's saved download data is cleared
   * before each request, so all info is downloaded from the server again.
   */
  private static boolean ignoreLastModified = false;

  /**
   * when true (debug builds only), the user's saved download data is cleared
   * before each request, so all info is downloaded from the server again.
   */
  public static boolean isIgnoreLastModified() {
    return ignoreLastModified;
  }

  public static HttpCodeAndStream get(Context context, String url,
      String password, String username) {
    // Any exception is printed and swallowed, so callers then get code 0 and a null stream; unlike
    // post, this path never reads Last-Modified, so lastModifiedTime stays 0.
    HttpCodeAndStream result = new HttpCodeAndStream();
    try {
      HttpClient client = new DefaultHttpClient();
      HttpGet request = new HttpGet(url);
      
      // The user id is looked up from the given credentials first, because inflateHeaders keys its
      // database reads and writes by that id.
      inflateHeaders(context, request, DB_handler.getInstance().getUserId(password, username));
      
      HttpResponse response = client.execute(request);
      result.code = response.getStatusLine().getStatusCode();
      result.line = response.getStatusLine().getReasonPhrase();
      // The entity stream is only wrapped, not read here; reading it is left to the caller.
      result.inputStream = new BufferedInputStream(response.getEntity().getContent());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * @param context
   * @param url
   * @param formData
   * @param uid
   *          , user unique id
   */
  public static HttpCodeAndStream post(Context context, String url,
      List<NameValuePair> formData, int uid) {
    HttpCodeAndStream result = new HttpCodeAndStream();
    try {
      HttpClient client = new DefaultHttpClient();
      HttpPost request = new HttpPost(url);
      inflateHeaders(context, request, uid);
      // A null formData sends the request with no body.
      if (formData != null) {
        inflateFormData(context, request, formData);
      }
      HttpResponse response = client.execute(request);
      result.code = response.getStatusLine().getStatusCode();
      result.line = response.getStatusLine().getReasonPhrase();
      result.inputStream = new BufferedInputStream(response.getEntity().getContent());
      Header lastModifiedHeader = response.getFirstHeader(HTTP_HEADER_LAST_MODIFIED);
      if(lastModifiedHeader != null){
        try {
          // On a first-time download the header is skipped and lastModifiedTime stays 0.
          if(!LoginActivity.sFirstTimeDownloading){
            // The pattern is the RFC 1123 form, the same one inflateHeaders uses for
            // If-Modified-Since; a parse failure is logged and the code and stream already filled
            // in are still returned.
            Date lastMod = DateUtils.parseDate(lastModifiedHeader.getValue(), new String[]{"EEE, dd MMM yyyy HH:mm:ss zzz"});
            result.lastModifiedTime = lastMod.getTime();
          }
        } catch (DateParseException e) {
          Utils.Log_network_error(context, "post() - failed to parseDate: [" + lastModifiedHeader.getValue() + "]", e);
        }
      }
    } catch (Exception e) {
      // This also absorbs the RuntimeException thrown by inflateFormData, so a body that fails to
      // build yields a default result instead of propagating.
      e.printStackTrace();
    }
    return result;
  }

  /**
   * @param context
   * @param request
   * @param uid
   *          , user unique id .
   */
  private static void inflateHeaders(Context context, HttpRequestBase request,
      int uid) {
    String passwordToDigest = "API_PASSWORD_PLACEHOLDER";

    // unique random nonce, without dashes
    String nonceRaw = UUID.randomUUID().toString().replaceAll("-", "");
    // The header carries the Base64 form of the nonce, while the hash input below decodes it back
    // to the raw dashless UUID text.
    String nonceB64 = base64Encode(nonceRaw);
    String formattedDate = getCurrentDateTime(GMT_DEFAULT);

    // The password is MD5-hashed before it enters the SHA-1 input.
    passwordToDigest = Utils.stringToMD5(passwordToDigest);
    String digest = "failed_to_digest";
    try {
      // Digest is Base64 of the hex SHA-1 of raw nonce + timestamp + MD5 password; the hex text,
      // 40 characters for SHA-1's 20 bytes, is what gets Base64-encoded.
      digest = base64Encode(SHA1(base64Decode(nonceB64)
          + formattedDate + passwordToDigest));
      passwordDigest = digest;
    } catch (NoSuchAlgorithmException e1) {
      e1.printStackTrace();

    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    String wsseHeaderValue = "UsernameToken Username=\"apiuser\", PasswordDigest=\""
        + digest + "\", Nonce=\"" + nonceB64 + "\", Created=\""
        + formattedDate + "\"";

    // The user's last-modified time is committed before the stored update time is read for
    // If-Modified-Since below.
    DB_StampUserDownloads.getInstance().commitUserLastModifiedTime(uid);

    request.addHeader(HTTP_HEADER_X_WSSE, wsseHeaderValue);
    request.addHeader(HTTP_HEADER_CONTENT_TYPE, "application/json");
    // The debug reset runs before getUserLastUpdateTime, so the header then carries time 0, the
    // Unix epoch, and the server treats every item as changed.
    if (Utils.isDebugBuild(context) && isIgnoreLastModified()) {
      // for debug - remove all saved user data. this will force reload all
      // data from the server again.
      DB_handler.getInstance().clearUserActivitiesVersions(uid);
      DB_handler.getInstance().clearUserActivitiesLastModified(uid);
      DB_handler.getInstance().setUserLastUpdateTime(uid, 0);
    }

    long userLastUpdateTime = DB_handler.getInstance().getUserLastUpdateTime(uid);
    // DateUtils.formatDate renders the time in GMT.
    String ifModifiedSince = DateUtils.formatDate(new Date(userLastUpdateTime), "EEE, dd MMM yyyy HH:mm:ss zzz");
    
    request.addHeader(HTTP_HEADER_IF_MODIFIED_SINCE, ifModifiedSince);
    Utils.Log_network_warning(context, "sending modified since: " +ifModifiedSince);
  }

  private static void inflateFormData(Context context, HttpPost request,
      List<NameValuePair> formData) {
    if(formData == null){
      return;
    }
    try {
      for (int i = 0; i < formData.size(); i++) {
        NameValuePair entry = formData.get(i);
        // Each password entry is replaced in the caller's own list, so that list must allow set()
        // and holds MD5 values after the call.
        if ("password".equals(entry.getName())) { // special handling of password...
          formData.set(i, new BasicNameValuePair(entry.getName(), Utils.stringToMD5(entry.getValue())));
        }
      }
      String rawEntity = listKeyValuePairsToRawEntity(formData);

      // getBytes() here encodes with the platform default charset.
      request.setEntity(new ByteArrayEntity(rawEntity.getBytes()));

      Utils.Log_network_warning(context,
          "form data: " + formData.size() + " fields");
    } catch (Exception e) {
      Utils.Log_network_error(context,
          "failed to add form data",
          e);
      // Wrapping as unchecked lets this private method keep a plain signature; post's outer catch
      // is the only place it surfaces.
      throw new RuntimeException(e);
    }
  }

  /**
   * get form data wrapped in {} as a flat json object of string values.
   * 
   * @param formData
   * @return
   */
  private static String listKeyValuePairsToRawEntity(
      List<NameValuePair> formData) {
    // For pairs (a,1) and (b,2) the result is {"a":"1","b":"2"}; every value is written as a JSON
    // string.
    StringBuilder result = new StringBuilder();
    result.append("{");
    for (NameValuePair nvp : formData) {
      result.append("\"" + escapeJson(nvp.getName()) + "\":");
      result.append("\"" + escapeJson(nvp.getValue()) + "\",");
    }

    // set back 1 char - to override the ',' in the above statement
    if (!formData.isEmpty()) {
      // The check matters for an empty list: without it the opening brace would be deleted instead
      // of a comma, while here the result stays {}.
      result.deleteCharAt(result.length() - 1);
    }
    result.append("}");

    return result.toString();
  }

  // escape backslashes and quotes so a value can't break out of its json string
  private static String escapeJson(String value) {
    if (value == null) {
      return null;
    }
    // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
    // not doubled again; a backslash followed by a quote becomes three backslashes and a quote.
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  public static String getCurrentDateTime(String timeZoneId) {
    // The Z is a quoted literal, not a zone field, so the text reads as UTC only when timeZoneId
    // has a zero offset such as GMT_DEFAULT.
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
        Locale.US);
    df.setTimeZone(TimeZone.getTimeZone(timeZoneId));
    return df.format(new Date());
  }

  private static String base64Encode(String stringToEncode) {
    byte[] b = null;
    try {
      b = stringToEncode.getBytes("UTF-8");

    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    // NO_WRAP keeps the output on one line with no trailing newline, as a header value needs.
    String b64Encoded = Base64.encodeToString(b, Base64.NO_WRAP);
    return b64Encoded;
  }

  private static String base64Decode(String b64Encoded) {
    byte[] b64Decoded;
    // The input is expected to be single-line Base64 as produced by base64Encode.
    b64Decoded = Base64.decode(b64Encoded, Base64.NO_WRAP);
    String s = null;
    try {
      s = new String(b64Decoded, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return s;
  }

  private static String convertToHex(byte[] data) {
    StringBuilder buf = new StringBuilder();
    for (byte element : data) {
      // Each byte yields two lowercase hex digits, high nibble first; the masking after >>> drops
      // the sign bits, so byte 0xA3 gives 'a' then '3', i.e. "a3".
      int halfbyte = (element >>> 4) & 0x0F;
      int two_halfs = 0;
      // The do-while body runs exactly twice: once with two_halfs at 0 and again at 1, after which
      // the post-increment test fails.
      do {
        if ((0 <= halfbyte) && (halfbyte <= 9))
          buf.append((char) ('0' + halfbyte));
        else
          buf.append((char) ('a' + (halfbyte - 10)));
        halfbyte = element & 0x0F;
      } while (two_halfs++ < 1);
    }
    return buf.toString();
  }

  public static String SHA1(String text) throws NoSuchAlgorithmException,
      UnsupportedEncodingException {
    MessageDigest md;
    md = MessageDigest.getInstance("SHA-1");
    // ISO-8859-1 encodes each char as one byte, so text.length() equals the byte count passed to
    // update.
    md.update(text.getBytes("iso-8859-1"), 0, text.length());
    return convertToHex(md.digest());
  }

  /**
   * translate, whereever possible, official HTTP error code into a non http
   * error, that will reflect the same error and will be able to later be
   * returned to the user.
   */
  public static ServerErrorsEnum translateHttpServerErrorCode(int code) {
    // Codes not listed, including the 0 left by a failed request, stay HTTP_ERROR_NOT_HANDLED.
    ServerErrorsEnum result = ServerErrorsEnum.HTTP_ERROR_NOT_HANDLED;
    switch (code) {
    case HttpURLConnection.HTTP_OK:
      result = ServerErrorsEnum.ERROR_OK;
      break;
    case HttpURLConnection.HTTP_BAD_REQUEST:
      result = ServerErrorsEnum.BAD_REQUEST;
      break;
    case HttpURLConnection.HTTP_UNAUTHORIZED:
      result = ServerErrorsEnum.UNAUTHORIZED;
      break;
    case HttpURLConnection.HTTP_FORBIDDEN:
      result = ServerErrorsEnum.FORBIDDEN;
      break;
    case HttpURLConnection.HTTP_NOT_FOUND:
      result = ServerErrorsEnum.NOT_FOUND;
      break;
    case HttpURLConnection.HTTP_CLIENT_TIMEOUT: // 408
      result = ServerErrorsEnum.REQUEST_TIMEOUT;
      break;
    case HttpURLConnection.HTTP_NOT_MODIFIED: // 304
      // As the last case it needs no break.
      result = ServerErrorsEnum.NOT_MODIFIED;
    }
    return result;
  }
}
