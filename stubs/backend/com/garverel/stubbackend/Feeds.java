// Stand-in for the app's backend (not in this repo).
package com.garverel.stubbackend;

import java.util.Map;

final class Feeds {
    private Feeds() {}

    static void register(Map<String, StubBackend.H> m) { }
}
