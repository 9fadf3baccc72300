/*
 * Tests TokenSession's static per-thread binding: a bound session is seen only on the thread that
 * bound it, static lookups give null or false when nothing is bound, and meta data reaches callers
 * as copies.
 */
package cn.obritor.common.core;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TokenSessionTest {

    /**
     * Clears the binding after every test so a session left on the JUnit thread cannot leak into
     * the next one.
     */
    @AfterEach
    void unbind() {
        TokenSession.setSession(null);
    }

    @Test
    void boundSessionIsSeenOnItsOwnThreadUntilUnbound() throws InterruptedException {
        TokenSession session = new TokenSession();
        session.setUid(7L);
        session.setUsername("alice");
        TokenSession.setSession(session);
        assertEquals(7L, TokenSession.currentUId());
        assertEquals("alice", TokenSession.currentUsername());

        // Starts as "unread" so the later null check proves the other thread really ran the lookup
        // and found no session.
        AtomicReference<String> seen = new AtomicReference<>("unread");
        Thread other = new Thread(() -> seen.set(TokenSession.currentUsername()));
        other.start();
        other.join();
        assertNull(seen.get());

        TokenSession.setSession(null);
        assertNull(TokenSession.currentUsername());
    }

    @Test
    void hasPermissionMatchesListedPermissionsOfBoundSession() {
        // With nothing bound, hasPermission answers false instead of throwing.
        assertFalse(TokenSession.hasPermission("user:read"));
        TokenSession session = new TokenSession();
        session.setPermissionList(List.of("user:read"));
        TokenSession.setSession(session);
        assertTrue(TokenSession.hasPermission("user:read"));
        assertFalse(TokenSession.hasPermission("user:write"));
    }

    @Test
    void metaMapMergesAndIsReadThroughBoundSession() {
        TokenSession session = new TokenSession();
        session.setMeta("a", "1");
        // setMetaMap adds to the entries already present rather than replacing them, so "a"
        // survives next to "b".
        session.setMetaMap(Map.of("b", "2"));
        Map<String, String> copy = session.getMetaMap();
        assertEquals(Map.of("a", "1", "b", "2"), copy);
        // getMetaMap hands out a copy, so writing to it never changes the session.
        copy.put("c", "3");
        assertNull(session.getMeta("c"));

        assertNull(TokenSession.getMetaData("a"));
        TokenSession.setSession(session);
        assertEquals("1", TokenSession.getMetaData("a"));
    }
}
