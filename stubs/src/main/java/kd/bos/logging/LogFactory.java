// Stand-in for the host platform's API.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return (message, cause) -> System.err.println(type.getName() + ": " + message + ": " + cause);
    }
}
