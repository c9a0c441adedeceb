package pt.ipb.marser;

/**
 * Thrown when a MIB module cannot be found, read or resolved. The message names the file or module.
 */
public class MibException extends Exception {
    public MibException(String message) {
        super(message);
    }
}
