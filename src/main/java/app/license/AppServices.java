package app.license;

import android.net.Uri;

import com.fsecure.ufo.doorman.UltralightAuthenticationException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The servers the scan steps reach: the one that setting `service` names, at ULSETT_host and
 * ULSETT_port, asked with the licence key ULSETT_key; and the app's authentication with them.
 */
final class AppServices implements KarmaSettings {
    private static final AppServices INSTANCE = new AppServices();

    static AppServices get() {
        return INSTANCE;
    }

    @Override
    public void authenticate(final String service, final String defaultServer) throws UltralightAuthenticationException {
        final String answer;
        try {
            answer = answer(open(service, defaultServer, "auth"));
        } catch (IOException e) {
            throw new UltralightAuthenticationException(service + ": " + e);
        }
        if (!answer.startsWith("OK")) {
            throw new UltralightAuthenticationException(service + ": " + answer);
        }
    }

    /** A connection for query ("op?params") to the server of service. */
    HttpURLConnection open(final String service, final String defaultServer, final String query) throws IOException {
        final Settings settings = Settings.get();
        final String server = settings.value(service);
        final URL url = new URL("http", settings.value("ULSETT_host"), (int) settings.number("ULSETT_port"),
                "/" + (server.isEmpty() ? defaultServer : server) + "/" + query + (query.contains("?") ? "&" : "?")
                        + "key=" + Uri.encode(settings.value("ULSETT_key")));
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(60000);
        return connection;
    }

    /**
     * The server's answer: its text, AUTHENTICATION_ERROR when it refuses the key, "ERROR code"
     * for another failure. IOException when it can't be reached.
     */
    static String answer(final HttpURLConnection connection) throws IOException {
        try {
            final int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return "AUTHENTICATION_ERROR";
            } else if (code != HttpURLConnection.HTTP_OK) {
                return "ERROR " + code;
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
