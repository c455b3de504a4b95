package app.license;

import com.fsecure.ufo.doorman.UltralightAuthenticationException;

/** Authenticates the app with a server. */
interface KarmaSettings {
    /**
     * Returns when the server that setting `service` names (defaultServer when unset) accepts the
     * app; throws when it refuses or can't be reached.
     */
    void authenticate(String service, String defaultServer) throws UltralightAuthenticationException;
}
