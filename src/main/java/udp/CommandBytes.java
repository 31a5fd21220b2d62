/*
 * Gives the fixed data that goes with command 13, as a constant string's bytes.
 */
package udp;

/**
 * Fixed data the one-line command mode switch (command 13) carries.
 */
public final class CommandBytes {
    public static byte[] defaultBytes() {
        return "apservd".getBytes();
    }
}
