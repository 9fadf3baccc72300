/*
 * Unchecked exception LocalFS throws for out-of-root paths and wrapped I/O failures.
 */
package cn.obritor.common.data.file;

public class LocalFSException extends RuntimeException {
    public LocalFSException(String message) {
        super(message);
    }

    public LocalFSException(Throwable cause) {
        super(cause);
    }
}
