package pt.ipb.marser;

import java.util.Enumeration;

/**
 * An OBJECT-GROUP.
 */
public class ObjectGroup extends MibNode {
    // the names in OBJECTS
    public Enumeration objects() {
        return names("OBJECTS");
    }
}
