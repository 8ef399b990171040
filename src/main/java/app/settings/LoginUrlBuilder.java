package app.settings;

import app.download.ByteCodec;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Addresses on a library's site (LM_SITE_URL, ending in "/"), signed with the library's HMAC key
 * (LM_HMAC_KEY) so the site can trust the member and device they name.
 * <ul>
 * <li>Signed URLs: the query ends with {@code ts} (epoch seconds) and {@code sign}, the lower-case
 * hex HMAC-SHA256 under the key of the query text before "&amp;sign=".</li>
 * <li>Tokens: hex HMAC-SHA256 under the key of "action|siteUrl|orderSeq[|memSeq]"; the "hash"
 * variants are the hex SHA-256 of that text followed by "|" and the key.</li>
 * </ul>
 * The login API URL (api/login) takes user_id, user_pw and udid. buildB2cLoginUrl is also used
 * to open a b2c page: there user_id is the member sequence, user_pw the device id and udid the
 * page to show, and the site answers with that page once the member's device matches.
 */
public final class LoginUrlBuilder {
    private LoginUrlBuilder() {
    }

    // ---- member login (LoginForm replies)

    public static String buildDefaultLoginUrl(String siteUrl, String id, String pw, String udid, String hmacKey) {
        return signed(siteUrl + "api/login", hmacKey, "type", "default", "user_id", id, "user_pw", pw, "udid", udid);
    }

    public static String buildCompanyLoginUrl(String siteUrl, String id, String pw, String udid, String hmacKey) {
        return signed(siteUrl + "api/login", hmacKey, "type", "company", "user_id", id, "user_pw", pw, "udid", udid);
    }

    public static String buildB2cLoginUrl(String siteUrl, String id, String pw, String udid, String hmacKey) {
        return signed(siteUrl + "api/login", hmacKey, "type", "b2c", "user_id", id, "user_pw", pw, "udid", udid);
    }

    // ---- web pages opened as the logged-in member

    public static String buildLoginUrl(String siteUrl, String memSeq, String deviceId, String url, String hmacKey,
            boolean inAppPocket) {
        return signed(siteUrl + "login", hmacKey, "mem_seq", memSeq, "udid", deviceId, "url", url,
                "pocket", inAppPocket ? "Y" : "N");
    }

    public static String buildLoginUrl(String siteUrl, String authKey, String memSeq, String deviceId, String hmacKey) {
        return signed(siteUrl + "login", hmacKey, "auth_key", authKey, "mem_seq", memSeq, "udid", deviceId);
    }

    public static String buildNoCompanyLoginUrl(String siteUrl, String memSeq, String deviceId, String url,
            String hmacKey) {
        return signed(siteUrl + "login", hmacKey, "company", "N", "mem_seq", memSeq, "udid", deviceId, "url", url);
    }

    public static String buildDefaultUrl(String url) {
        return (url.endsWith("/") ? url : url + "/") + "?app_yn=Y";
    }

    public static String buildNoticeUrl(String siteUrl) {
        return siteUrl + "notice";
    }

    public static String buildNoCompanyNoticeUrl(String siteUrl) {
        return siteUrl + "notice?company=N";
    }

    /** The wish-list page of a member; path is "" or "/m/" (mobile). */
    public static String buildGbiUrl(String siteUrl, String memSeq, String path) {
        return siteUrl + path.replaceAll("^/+", "") + "gbi?mem_seq=" + enc(memSeq);
    }

    /** The wish-list search for a scanned EAN code. */
    public static String buildGbiUrl(String eanCode) {
        return "http://ebook-api.example/gbi?eancode=" + enc(eanCode);
    }

    // ---- loans

    /** Lends the book (book_seq) to the member; the reply carries the download link. */
    public static String buildLoanUrl(String siteUrl, String bookSeq, String memSeq, String hmacKey) {
        return signed(siteUrl + "api/loan", hmacKey, "book_seq", bookSeq, "mem_seq", memSeq);
    }

    public static String buildLoanCheckToken(String siteUrl, String orderSeq, String hmacKey) {
        return hmac(hmacKey, "check|" + siteUrl + "|" + orderSeq);
    }

    public static String buildLoanCheckTokenHash(String siteUrl, String orderSeq, String hmacKey) {
        return sha256("check|" + siteUrl + "|" + orderSeq + "|" + hmacKey);
    }

    public static String buildLoanCheckUrl(String siteUrl, String orderSeq, String hmacKey) {
        return siteUrl + "api/loan/check?order_seq=" + enc(orderSeq) + "&token="
                + buildLoanCheckToken(siteUrl, orderSeq, hmacKey);
    }

    public static String buildReturnToken(String siteUrl, String orderSeq, String memSeq, String hmacKey) {
        return hmac(hmacKey, "return|" + siteUrl + "|" + orderSeq + "|" + memSeq);
    }

    public static String buildReturnHashToken(String siteUrl, String orderSeq, String memSeq, String hmacKey) {
        return sha256("return|" + siteUrl + "|" + orderSeq + "|" + memSeq + "|" + hmacKey);
    }

    public static String buildValidateToken(String siteUrl, String orderSeq, String memSeq, String hmacKey) {
        return hmac(hmacKey, "extend|" + siteUrl + "|" + orderSeq + "|" + memSeq);
    }

    public static String buildValidateHashToken(String siteUrl, String orderSeq, String memSeq, String hmacKey) {
        return sha256("extend|" + siteUrl + "|" + orderSeq + "|" + memSeq + "|" + hmacKey);
    }

    /** Licence check before opening a book: the order and a token. */
    public static String buildUrl(String siteUrl, String orderSeq, String hmacKey) {
        return siteUrl + "api/license/validate?order_seq=" + enc(orderSeq) + "&token="
                + hmac(hmacKey, "validate|" + siteUrl + "|" + orderSeq);
    }

    /** Licence check before opening a book, as a signed URL. */
    public static String buildSignedUrl(String siteUrl, String orderSeq, String hmacKey) {
        return signed(siteUrl + "api/license/validate", hmacKey, "order_seq", orderSeq);
    }

    /** A download link of the app's scheme: the content address with the order and member added. */
    public static String buildDownloadUrl(String scheme, String contentUrl, String orderSeq, String memSeq) {
        String params = contentUrl + "&order_seq=" + enc(orderSeq) + "&mem_seq=" + enc(memSeq);
        return scheme + new String(ByteCodec.encode(params.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    private static String signed(String base, String hmacKey, String... pairs) {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            query.append(pairs[i]).append('=').append(enc(pairs[i + 1])).append('&');
        }
        query.append("ts=").append(System.currentTimeMillis() / 1000);
        return base + "?" + query + "&sign=" + hmac(hmacKey, query.toString());
    }

    private static String enc(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
