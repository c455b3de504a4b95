package app.license;

import java.util.UUID;

/** One file's pass through the scan steps; the requests it makes to the servers carry its id. */
final class ScanSession {
    final String id = UUID.randomUUID().toString();
}
