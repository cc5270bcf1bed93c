package com.valvavo.game;

import com.valvavo.stub.GameServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** A game-server stand-in for each test class, and the clients that sign in to it. */
abstract class StandInTest {
    static GameServer server;
    static int names;

    /** Device storage kept in a map; a copy is another device holding the same values. */
    static class MapHost implements Host {
        final Map<String, String> store = new HashMap<>();
        String device = "pc";

        MapHost() {}

        MapHost(MapHost other) {
            store.putAll(other.store);
        }

        public String read(String key) { return store.getOrDefault(key, ""); }
        public void save(String key, String data) { store.put(key, data); }
        public void prompt(String title, String[] prompts, Consumer<String[]> callback) {}
        public String font() { return ""; }
        public String device() { return device; }
    }

    @BeforeAll
    static void start() throws IOException {
        server = new GameServer().start(0);
    }

    @AfterAll
    static void stop() throws IOException {
        server.close();
    }

    /** A new client that registers a new player. */
    static Account player() throws IOException {
        Account a = new Account(new MapHost(), server.origin());
        a.login("register", "username", "player" + (++names) + "_t", "password", "passw0rd1");
        return a;
    }
}
