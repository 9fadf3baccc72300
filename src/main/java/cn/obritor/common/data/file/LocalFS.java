/*
 * Stores, reads, deletes and renames files under a configured root directory, and refuses every
 * operation when the config disables it. Each operation resolves its name through file(), which
 * rejects any path that normalizes to a place outside the root.
 */
package cn.obritor.common.data.file;

import cn.obritor.common.data.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.stereotype.Component;

import reactor.util.annotation.NonNull;
import reactor.util.annotation.Nullable;

/**
 * 本地文件系统存储
 */
@Component
@ImportAutoConfiguration(LocalFSConfig.class)
public class LocalFS {

    private final LocalFSConfig config;

    private final File rootPath;

    /**
     * mkdir creates only the last directory level, so the root's parent must already exist or
     * construction fails.
     */
    public LocalFS(LocalFSConfig config) {
        this.config = config;
        if (config.isEnabled()) {
            this.rootPath = new File(config.getRoot());
            if (this.rootPath.exists()) {
                return;
            }

            if (!this.rootPath.mkdir()) {
                throw new IllegalStateException("localFS: failed to create root path");
            }
        } else {
            this.rootPath = null;
        }
    }

    public File file(@NonNull String name) {
        if (config.isEnabled()) {
            File file = new File(this.rootPath, name);
            // Normalizing both paths resolves "..", so a name like "../x" points above the root
            // and is rejected.
            Path root = this.rootPath.toPath().toAbsolutePath().normalize();
            Path target = file.toPath().toAbsolutePath().normalize();
            if (!target.startsWith(root)) {
                throw new LocalFSException("localFS: path is outside of root: " + name);
            }
            return file;
        }
        throw new IllegalStateException("localFS is disabled");
    }

    public void save(@NonNull String name, @NonNull InputStream is, boolean replace) {
        File file = file(name);
        try {
            // When replace is false, an existing file is left untouched and the call returns
            // without error.
            if (file.exists()) {
                if (!replace) return;
                remove(name);
            } else {
                File parentDir = file.getParentFile();
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }
            }

            file.createNewFile();

            IoUtils.copy(is, new FileOutputStream(file));
        } catch (Exception ex) {
            throw new LocalFSException(ex);
        }
    }

    /**
     * Returns null for a missing file; the caller owns the returned stream and must close it.
     */
    @Nullable
    public InputStream get(@NonNull String name) {
        File file = file(name);
        try {
            if (!file.exists()) return null;
            return Files.newInputStream(file.toPath());
        } catch (Exception ex) {
            throw new LocalFSException(ex);
        }
    }

    /**
     * Returns false when the file is missing or cannot be deleted, for example a non-empty
     * directory.
     */
    public boolean remove(@NonNull String name) {
        return file(name).delete();
    }

    public boolean mv(@NonNull String src, @NonNull String dst) {
        return file(src).renameTo(file(dst));
    }
}
