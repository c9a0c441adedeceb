package pt.ipb.marser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A MIB module as read from its file.
 */
public class MibModule {
    protected String name;

    // its children are the nodes whose parent is not defined in this module
    protected MibNode root = new MibNode();

    protected MibIdentity identity;

    // the nodes with an OID, in file order, and by name
    protected Vector nodes = new Vector();

    protected Hashtable defs = new Hashtable();

    protected Vector tcs = new Vector();

    protected Vector traps = new Vector();

    // imported name -> module name, and the modules in the order they are named
    protected Hashtable imports = new Hashtable();

    protected Vector importedModules = new Vector();

    public String getName() {
        return name;
    }

    public MibNode getRoot() {
        return root;
    }

    public MibIdentity getIdentity() {
        return identity;
    }

    public Enumeration mibTCs() {
        return tcs.elements();
    }

    public Enumeration traps() {
        return traps.elements();
    }
}
