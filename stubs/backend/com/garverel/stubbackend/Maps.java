// Stand-in for the app's backend (not in this repo).
package com.garverel.stubbackend;

import java.util.Map;

final class Maps {
    private Maps() {}

    static void register(Map<String, StubBackend.H> m) { }
    static StubBackend.Raw geocode(Ctx c) { return null; }
    static StubBackend.Raw privateLand(Ctx c) { return null; }
    static StubBackend.Raw suggest(Ctx c) { return null; }
}
