/*
 * A NOTIFICATION-TYPE, with its REFERENCE clause read as written.
 */
package pt.ipb.marser;

/**
 * A NOTIFICATION-TYPE.
 */
public class NotificationType extends MibNode {
    public String getReference() {
        return get("REFERENCE");
    }
}
