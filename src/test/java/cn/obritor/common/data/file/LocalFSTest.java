/*
 * Starts the Example application with LocalFS enabled or left unset and checks saving, reading,
 * moving and deleting files under a temporary root.
 */
package cn.obritor.common.data.file;

import cn.obritor.common.example.Example;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

class LocalFSTest {

    /**
     * JUnit makes a fresh directory for each test; the root passed to LocalFS is a child path the
     * test itself never creates.
     */
    @TempDir
    Path dir;

    private static InputStream bytes(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    /**
     * Closes the stream that get returns, so no file stays open before mv and remove act on it.
     */
    private static String read(LocalFS fs, String name) throws IOException {
        try (InputStream in = fs.get(name)) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    void savesReadsMovesAndRemovesUnderRoot() throws IOException {
        try (ConfigurableApplicationContext ctx = Example.run("obritor.local-fs.enabled=true",
                "obritor.local-fs.root=" + dir.resolve("root"))) {
            LocalFS fs = ctx.getBean(LocalFS.class);
            fs.save("a/b.txt", bytes("one"), false);
            assertEquals("one", read(fs, "a/b.txt"));
            // Saving over an existing name without overwrite keeps the old content, as the next
            // assertion shows.
            fs.save("a/b.txt", bytes("two"), false);
            assertEquals("one", read(fs, "a/b.txt"));
            fs.save("a/b.txt", bytes("two"), true);
            assertEquals("two", read(fs, "a/b.txt"));
            // A missing file gives null rather than an exception.
            assertNull(fs.get("absent.txt"));

            assertTrue(fs.mv("a/b.txt", "c.txt"));
            // The source is gone after the first move, so moving it again returns false.
            assertFalse(fs.mv("a/b.txt", "d.txt"));
            assertEquals("two", read(fs, "c.txt"));
            assertTrue(fs.remove("c.txt"));
            assertFalse(fs.remove("c.txt"));
            // A name that climbs out of the root with ".." is refused with LocalFSException.
            assertThrows(LocalFSException.class, () -> fs.get("../x"));
        }
    }

    @Test
    void unsetEnabledStartsButRefusesEveryOperation() {
        // No properties are set, so enabled stays false; the bean still exists, yet every call
        // throws IllegalStateException.
        try (ConfigurableApplicationContext ctx = Example.run()) {
            LocalFS fs = ctx.getBean(LocalFS.class);
            assertThrows(IllegalStateException.class, () -> fs.save("a", bytes("x"), true));
            assertThrows(IllegalStateException.class, () -> fs.get("a"));
            assertThrows(IllegalStateException.class, () -> fs.remove("a"));
            assertThrows(IllegalStateException.class, () -> fs.mv("a", "b"));
        }
    }
}
