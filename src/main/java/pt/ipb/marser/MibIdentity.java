package pt.ipb.marser;

import java.util.Enumeration;

/**
 * The MODULE-IDENTITY of a module.
 */
public class MibIdentity extends MibNode {
    public String getLastUpdated() {
        return get("LAST-UPDATED");
    }

    public String getOrganization() {
        return get("ORGANIZATION");
    }

    public String getContactInfo() {
        return get("CONTACT-INFO");
    }

    // the quoted date of each REVISION, in order
    public Enumeration getRevisions() {
        return all("REVISION").elements();
    }
}
