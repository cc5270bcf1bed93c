/*
 * Drives Account end to end against the shared server from StandInTest: guest quick entry,
 * registration, password and transfer-code login, recovery keys, upgrade, password change, logout,
 * region and role switching, token refresh and origin checks. Each test builds clients through
 * client(), which binds an Account to a MapHost store and the server's origin. Several Accounts
 * that share or copy one MapHost therefore act like restarts of one device or like other devices
 * of the same player. newUser registers a fresh name from the shared names counter, and code()
 * pulls the numeric failure code out of Account.Failure so tests can assert on it. Tests that move
 * server time with server.state.advance rely on the access token going stale to exercise refresh.
 */
package com.valvavo.game;

import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.utils.JsonValue;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Sign-in, account, roles and lobby data through Account against the game-server stand-in. */
class AccountServerTest extends StandInTest {


    /**
     * Each call makes a separate Account, and passing the same MapHost shares its stored guest
     * proof and session, as a restart on one device would.
     */
    static Account client(MapHost host) {
        return new Account(host, server.origin());
    }

    /**
     * The pre-increment keeps each registration unique on the shared server: with names at 4 this
     * registers user5_t with passw0rd5. It returns {username, password} for later logins.
     */
    static String[] newUser(Account a) throws IOException {
        String[] user = {"user" + (++names) + "_t", "passw0rd" + names};
        a.login("register", "username", user[0], "password", user[1]);
        return user;
    }

    /**
     * Returns -1 for any IOException that is not an Account.Failure, so a transport error never
     * matches an expected server code.
     */
    static int code(IOException e) {
        return e instanceof Account.Failure f ? f.code : -1;
    }

    @Test
    void quickEntryResumesAndKeepsTheGuestProof() throws IOException {
        MapHost host = new MapHost();
        Account a = client(host);
        // On an empty MapHost, quick(false) creates a guest, and the asserts show its proof is
        // stored under origin + "/guest" as the account id, a colon and 64 lowercase hex
        // characters.
        a.quick(false);
        assertTrue(a.guest && a.localGuest());
        assertEquals("kunlun_1", a.region);
        assertFalse(a.role.isEmpty());
        assertTrue(host.read(server.origin() + "/guest").matches(a.id + ":[a-f0-9]{64}"));
        assertEquals(3000, a.assets().get("balances").getLong("spirit_stone"));

        // Resumes the stored session instead of creating another guest, so id and roleId match the
        // first client.
        Account restarted = client(host);          // 继续上次游戏
        restarted.quick(false);
        assertEquals(a.id, restarted.id);
        assertEquals(a.roleId, restarted.roleId);

        Account guestOnly = client(host);          // 继续本机游客
        guestOnly.quick(true);
        assertEquals(a.id, guestOnly.id);

        // Once forgetGuest has run, neither proof nor session remains, so quick(true) on that host
        // fails with the message below instead of creating a guest.
        guestOnly.forgetGuest();                   // 移除游客凭据
        assertFalse(guestOnly.hasGuest() || guestOnly.hasSession());
        IOException none = assertThrows(IOException.class, () -> client(host).quick(true));
        assertEquals("没有本机游客存档", none.getMessage());
    }

    @Test
    void registerLoginTransferAndRecover() throws IOException {
        Account a = client(new MapHost());
        String[] user = newUser(a);
        assertFalse(a.guest);
        assertEquals(user[0], a.name);

        // A fresh MapHost holds no session, so this is a plain password login that must reach the
        // same account id.
        Account b = client(new MapHost());
        b.login("login", "username", user[0], "password", user[1]);
        assertEquals(a.id, b.id);
        IOException wrong = assertThrows(IOException.class,
                () -> client(new MapHost()).login("login", "username", user[0], "password", "wrongpass1"));
        // A wrong password surfaces as Failure code 11007 together with the message checked next.
        assertEquals(11007, code(wrong));
        assertEquals("凭据无效，请重新登录", wrong.getMessage());

        // The transfer code still works when lowercased and split with a space after every fourth
        // character, e.g. "ABCD1234" sent as "abcd 1234 ".
        String code = b.issue(false, "");
        Account c = client(new MapHost());
        c.login("transfer", "transferCode", code.toLowerCase().replaceAll("(.{4})", "$1 "));
        assertEquals(a.id, c.id);
        // A transfer code is single-use: sending it again gives 11022.
        assertEquals(11022, code(assertThrows(IOException.class,
                () -> client(new MapHost()).login("transfer", "transferCode", code))));

        // recovery takes the current password and returns a key. reset takes {username, key, new
        // password}, and the key is single-use, as the second reset failing with 11024 shows.
        String key = c.recovery(user[1]);
        assertTrue(c.hasRecovery);
        client(new MapHost()).reset(new String[]{user[0], key, "newpassw0rd"});
        client(new MapHost()).login("login", "username", user[0], "password", "newpassw0rd");
        assertEquals(11024, code(assertThrows(IOException.class,
                () -> client(new MapHost()).reset(new String[]{user[0], key, "otherpassw0rd"}))));
    }

    @Test
    void accountPageActions() throws IOException {
        MapHost host = new MapHost();
        Account a = client(host);
        a.quick(false);
        String roleId = a.roleId, name = "keep" + (++names) + "_t";
        String wechat = a.issue(true, "");
        assertFalse(wechat.isEmpty());

        // upgrade turns the guest into a named account in place: roleId is kept, guest becomes
        // false and the local guest proof is dropped.
        a.upgrade(new String[]{name, "passw0rd1"});
        assertFalse(a.guest);
        assertEquals(name, a.name);
        assertEquals(roleId, a.roleId);
        assertFalse(a.hasGuest());
        // recovery checks the password just set by upgrade, so a wrong one gives 11007.
        assertEquals(11007, code(assertThrows(IOException.class, () -> a.recovery("wrongpass1"))));
        assertFalse(a.recovery("passw0rd1").isEmpty());

        // change takes {old, new} and ends the session, so a fresh login with the new password is
        // needed, and the role survives it.
        a.change(new String[]{"passw0rd1", "passw0rd2"});
        assertFalse(a.hasSession());
        a.login("login", "username", name, "password", "passw0rd2");
        assertEquals(roleId, a.roleId);

        // This copy still holds the pre-logout session. quick(false) on it must fail, which shows
        // logout ends the session on the server and not only in this Account.
        MapHost before = new MapHost(host);
        a.logout();
        assertFalse(a.hasSession());
        IOException ended = assertThrows(IOException.class, () -> client(before).quick(false));
        assertEquals("会话已失效，请重新登录", ended.getMessage());
    }

    @Test
    void gateRegionAndRoleSwitch() throws IOException {
        Account a = client(new MapHost());
        String[] user = newUser(a);
        a.switchRegionIfPresent("emei_1");
        assertEquals("emei_1", a.region);

        // The new user is expected to hold three roles, and the loop keeps the last one whose
        // regionId is penglai_1.
        JsonValue roles = a.roles();
        assertEquals(3, roles.size);
        JsonValue penglai = null;
        for (JsonValue r : roles) if (r.getString("regionId").equals("penglai_1")) penglai = r;
        a.selectRole(penglai);
        assertEquals("penglai_1", a.region);
        assertEquals(penglai.getString("roleId"), a.roleId);

        // A later login on a new device lands in penglai_1, so the selected role's region is kept
        // server-side.
        Account again = client(new MapHost());
        again.login("login", "username", user[0], "password", user[1]);
        assertEquals("penglai_1", again.region);
    }

    @Test
    void profileShowsRoleWalletAndNoMatches() throws IOException {
        Account a = client(new MapHost());
        a.quick(false);
        // A fresh guest is expected to own exactly one hero, listed identically in heroes and
        // ownedHeroes, no skins, no history, no friends, and to be still in placement.
        JsonValue assets = a.assets();
        assertEquals(1, assets.get("heroes").size);
        assertEquals(0, assets.get("skins").size);
        assertEquals(assets.get("heroes").get(0).asString(), assets.get("ownedHeroes").get(0).asString());
        assertEquals(0, a.history().size);
        assertTrue(a.rankMe().get("rank").getBoolean("placement"));
        assertEquals(0, a.friends().get("friends").size);
    }

    @Test
    void staleTokenIsRefreshedAndSecondSignInEndsTheFirst() throws IOException {
        Account a = client(new MapHost());
        String[] user = newUser(a);
        String token = a.token;
        // Advancing 901 seconds makes the access token stale, so the next call must refresh and
        // leave a different token.
        server.state.advance(901_000);
        assertNotNull(a.assets());
        assertNotEquals(token, a.token);

        // Signing in on another device ends this session, so the old Account's next call fails
        // with 11013 rather than refreshing.
        client(new MapHost()).login("login", "username", user[0], "password", user[1]);
        IOException kicked = assertThrows(IOException.class, a::assets);
        assertEquals(11013, code(kicked));
        assertTrue(kicked.getMessage().startsWith("您的账号已在其他设备登录"));
    }

    @Test
    void refreshRetriesOnceAndOnlyOn11003() throws IOException {
        Account a = client(new MapHost());
        newUser(a);
        server.state.advance(901_000);
        // First check that one stale token is also refreshed transparently for sendJson.
        assertNotNull(a.sendJson("POST", "presence/heartbeat", "{\"regionId\":\"" + a.region + "\"}"));
        long ttl = server.state.accessTtl;
        server.state.accessTtl = 0;                // every new token is stale at once
        server.state.advance(901_000);
        try {
            // Every new token is already stale, so the retry after refresh fails again and 11003
            // reaches the caller instead of the client looping.
            assertEquals(11003, code(assertThrows(IOException.class, a::assets)));
            assertEquals(11003, code(assertThrows(IOException.class, () -> a.sendJson("POST", "presence/heartbeat", "{}"))));
        } finally {
            // Restoring accessTtl in finally keeps the shared server usable by later tests even
            // when an assertion fails.
            server.state.accessTtl = ttl;
        }
        a.logout();
        assertThrows(IOException.class, a::assets);
    }

    @Test
    void quickFallsBackToTheGuestProofOfTheSameAccountOnly() throws IOException {
        MapHost host = new MapHost();
        Account a = client(host);
        a.quick(false);
        client(new MapHost(host)).quick(true);     // the same guest signs in elsewhere
        Account resumed = client(host);
        resumed.quick(false);                      // refresh gets 11013, the guest proof signs in
        assertEquals(a.id, resumed.id);

        // other keeps host's session but swaps in a guest proof naming account 1. After the next
        // line ends that session, quick(false) gets the session-ended message, so the fallback
        // does not sign in with another account's proof.
        MapHost other = new MapHost(host);
        other.save(server.origin() + "/guest", "1:" + "0".repeat(64));
        client(new MapHost(host)).quick(true);
        assertEquals("会话已失效，请重新登录", assertThrows(IOException.class, () -> client(other).quick(false)).getMessage());

        // A proof whose hash part is not hex is refused with the damaged-credentials message
        // before any sign-in.
        MapHost broken = new MapHost();
        broken.save(server.origin() + "/guest", a.id + ":not-hex");
        assertEquals("本机游客凭据损坏，请使用账号或换机码",
                assertThrows(IOException.class, () -> client(broken).quick(false)).getMessage());
    }

    @Test
    void aSessionEndedElsewhereIsNoLongerOfferedAtTheGate() throws IOException {
        // The font path, game origin and silent() flag let a full GameClient start in a window
        // against the same server.
        MapHost host = new MapHost() {
            public String font() { return Path.of("stubs/windir/Fonts/msyh.ttc").toAbsolutePath().toString(); }
            public String gameOrigin() { return server.origin(); }
            public boolean silent() { return true; }
        };
        client(host).quick(false);
        // elsewhere copies the session stored on host, so its logout ends the very session host
        // still holds.
        Account elsewhere = client(new MapHost(host));
        elsewhere.quick(false);
        elsewhere.logout();                        // the stored session's refresh now gets 11002
        int[] frames = {0};
        GameClient gc = DesktopTest.play(host, g -> {
            // ensureFresh runs through runAsync on the first frame only. The predicate stops once
            // the session is gone, or after 600 frames.
            if (frames[0]++ == 0) g.runAsync(g.account()::ensureFresh, () -> {});
            return !g.account().hasSession() || frames[0] > 600;
        });
        assertFalse(gc.account().hasSession());
        assertFalse(gc.hasSession());              // the gate offers no 继续上次游戏
    }

    @Test
    void originRules() {
        // A bare https origin is accepted, and each listed variant is refused: a trailing slash,
        // http, credentials, a path, a query and a fragment.
        assertTrue(Account.validOrigin("https://game.example"));
        for (String bad : new String[]{"https://game.example/", "http://game.example", "https://u:p@game.example",
                "https://game.example/api", "https://game.example?x=1", "https://game.example#f"})
            assertFalse(Account.validOrigin(bad), bad);
        assertEquals("ws://127.0.0.1:8787/ws/lobby", new Account(new MapHost(), "http://127.0.0.1:8787").socketUrl("/ws/lobby"));
        assertThrows(IllegalArgumentException.class, () -> new Account(new MapHost(), "http://localhost:8787"));
        assertThrows(IllegalArgumentException.class, () -> new Account(new MapHost(), "http://127.0.0.1:8787/"));
        // An empty origin constructs without error, but quick then fails with IOException.
        assertThrows(IOException.class, () -> new Account(new MapHost(), "").quick(false));
    }

    @Test
    void failureMessages() {
        // message maps a code to its text, and for 15001 the Failure message is the generic retry
        // text ending with the code in parentheses.
        assertEquals("登录已失效，请重新登录", Account.Failure.message(11003));
        assertEquals("操作未完成，请重试（15001）", new Account.Failure(15001).getMessage());
    }
}
