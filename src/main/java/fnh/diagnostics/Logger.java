/*
 * Prints messages tagged ERROR, WARNING or DEBUG to one shared stream reached through the lazily
 * created getInstance; setOut must be called before any message method, because out starts unset.
 */
package fnh.diagnostics;

import java.io.PrintStream;

/**
 * Writes messages with a severity prefix to a single output stream.
 */
public class Logger {

    private static Logger instance;

    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    private PrintStream out;

    public void setOut(final PrintStream out) {
        this.out = out;
    }

    public void error(final String message) {
        out.println("ERROR   " + message);
    }

    public void warning(final String message) {
        out.println("WARNING " + message);
    }

    public void debug(final String message) {
        out.println("DEBUG   " + message);
    }
}
