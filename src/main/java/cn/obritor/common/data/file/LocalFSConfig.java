/*
 * Property holder that Spring Boot fills from configuration and that LocalFS reads; the tests show
 * LocalFS exists either way, with these values deciding whether it works and under which
 * directory, and root stays null when not set.
 */
package cn.obritor.common.data.file;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * LocalFS settings, bound from obritor.local-fs.enabled (false when unset) and
 * obritor.local-fs.root.
 */
@AutoConfiguration
@ConfigurationProperties(prefix = "obritor.local-fs")
public class LocalFSConfig {
    private boolean enabled;
    private String root;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getRoot() {
        return root;
    }

    public void setRoot(String root) {
        this.root = root;
    }
}
