package pt.ipb.marser;

import java.util.Enumeration;

/**
 * A NOTIFICATION-GROUP.
 */
public class NotificationGroup extends MibNode {
    // the names in NOTIFICATIONS
    public Enumeration notifications() {
        return names("NOTIFICATIONS");
    }
}
