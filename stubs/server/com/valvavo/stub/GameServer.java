/*
 * Game-server stand-in: one in-memory program that answers the client's /api/v1/... calls on
 * 127.0.0.1:PORT, using OkHttp's MockWebServer with a Dispatcher (the same port can upgrade /ws/...
 * WebSockets). Replies are computed from State; the envelope is {"ok":true,...} or
 * {"ok":false,"code":N}. Start: GameServer PORT [DIR]; with DIR it writes DIR/server.txt holding
 * the origin, so a game started from DIR uses this server. -Dstub.accessTtl=SECONDS and
 * -Dstub.deskDelay=SECONDS change the access-token lifetime (900) and the support desk's answer
 * delay (60).
 */
package com.valvavo.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class GameServer implements AutoCloseable {
    public final State state = new State();
    public final Routes routes = new Routes();
    private final MockWebServer server = new MockWebServer();
    private boolean verbose;

    public GameServer() {
        LobbyApi.install(routes);
        AccountApi.install(routes);
        HallApi.install(routes);
        SupportApi.install(routes);
        BattleApi.install(routes);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: GameServer PORT [DIR]");
            System.exit(2);
        }
        GameServer s = new GameServer();
        s.state.accessTtl = Long.getLong("stub.accessTtl", s.state.accessTtl);
        s.state.deskDelay = Long.getLong("stub.deskDelay", s.state.deskDelay);
        s.verbose = true;
        s.start(Integer.parseInt(args[0]));
        if (args.length > 1) {
            Path dir = Path.of(args[1]);
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("server.txt"), s.origin() + "\n", StandardCharsets.UTF_8);
            System.out.println("wrote " + dir.resolve("server.txt").toAbsolutePath());
        }
        System.out.println("game-server stand-in on " + s.origin() + " (regions " + s.state.regions.keySet() + ")");
        Thread.currentThread().join();
    }

    /** Listens on 127.0.0.1:port (0 picks a free port). */
    public GameServer start(int port) throws IOException {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return GameServer.this.dispatch(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return this;
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private MockResponse dispatch(RecordedRequest request) {
        try {
            // MockWebServer keeps a copy of every request for tests that inspect them; this
            // server never does, so the copy is dropped to keep memory flat.
            server.takeRequest(0, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String path = request.getRequestUrl() == null ? "/" : request.getRequestUrl().encodedPath();
        List<String> segs = new ArrayList<>();
        Routes.Handler handler = routes.find(request.getMethod(), path, segs);
        int code = 0;
        Object result = null;
        synchronized (state) {
            if (handler == null) code = 10001;
            else try {
                result = handler.handle(new Routes.Call(state, request, segs));
            } catch (Routes.Fail f) {
                code = f.code;
            } catch (RuntimeException e) {
                e.printStackTrace();
                code = 10000;
            }
        }
        if (verbose) System.out.println(request.getMethod() + " " + request.getPath() + " -> " + (code == 0 ? "ok" : code));
        if (result instanceof MockResponse direct) return direct;
        String body;
        if (code == 0) {
            StringBuilder b = new StringBuilder("{\"ok\":true");
            String payload = Json.write(result);
            if (payload.length() > 2) b.append(',').append(payload, 1, payload.length() - 1);
            body = b.append('}').toString();
        } else body = "{\"ok\":false,\"code\":" + code + "}";
        int status = code == 0 ? 200 : handler == null ? 404 : code == 10000 ? 500
                : code == 11001 || code == 11002 || code == 11003 || code == 11013 ? 401 : 400;
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }
}
