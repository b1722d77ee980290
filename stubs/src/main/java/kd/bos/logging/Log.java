// Stand-in for the accounting platform: a logger writing to stderr; "{}" marks take the args in order.
package kd.bos.logging;

import java.util.regex.Matcher;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO " + name + " " + message);
    }

    public void error(String message, Throwable e) {
        System.err.println("ERROR " + name + " " + message + " " + e);
    }

    public void error(String message, Object... args) {
        for (Object arg : args) {
            message = message.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(arg)));
        }
        System.err.println("ERROR " + name + " " + message);
    }
}
