// Stand-in for the host platform's API.
package kd.bos.logging;

public interface Log {
    void error(String message, Throwable cause);
}
