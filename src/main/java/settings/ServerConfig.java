package settings;

/**
 * The base URL of the read-status server, set by the reader before it posts reading progress.
 */
public final class ServerConfig {

    private static String baseUrl;

    private ServerConfig() {
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }
}
