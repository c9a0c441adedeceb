package pt.ipb.marser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A value of a MIB module with an OID: an OBJECT IDENTIFIER, or a macro such as OBJECT-TYPE. Clause values are kept
 * as written, quotes included; a missing clause gives null.
 */
public class MibNode {
    protected String label;

    protected MibModule module;

    // oid value as written: a name or a number, then numbers
    protected Vector value = new Vector();

    // set by MibOps once the module is loaded
    protected MibNode parent;

    protected String numberedOid;

    protected Vector children = new Vector();

    // clause keyword -> Vector of its values, in file order
    protected Hashtable clauses = new Hashtable();

    void add(String clause, String text) {
        Vector v = (Vector) clauses.get(clause);
        if (v == null) clauses.put(clause, v = new Vector());
        v.add(text);
    }

    protected Vector all(String clause) {
        Vector v = (Vector) clauses.get(clause);
        return v == null ? new Vector() : v;
    }

    // the first value of a clause
    protected String get(String clause) {
        Vector v = all(clause);
        return v.isEmpty() ? null : (String) v.firstElement();
    }

    // the names of a { } clause such as INDEX or OBJECTS
    protected Enumeration names(String clause) {
        Vector v = new Vector();
        if (get(clause) != null)
            for (StringTokenizer t = new StringTokenizer(get(clause), " ,"); t.hasMoreTokens();) {
                String name = t.nextToken();
                if (!name.equals("IMPLIED")) v.add(name);
            }
        return v.elements();
    }

    public String getLabel() {
        return label;
    }

    public MibModule getModule() {
        return module;
    }

    public MibNode getParent() {
        return parent;
    }

    public Enumeration children() {
        return children.elements();
    }

    public String getNumberedOIDString() {
        return numberedOid;
    }

    public String getStatus() {
        return get("STATUS");
    }

    public String getDescription() {
        return get("DESCRIPTION");
    }

    public String getUnits() {
        return get("UNITS");
    }

    public String getAccessStr() {
        return get("MAX-ACCESS") != null ? get("MAX-ACCESS") : get("ACCESS");
    }

    public String getDefVal() {
        return get("DEFVAL");
    }

    public Syntax getSyntax() {
        return get("SYNTAX") == null ? null : new Syntax(get("SYNTAX"));
    }

    // the names in INDEX, or else the one in AUGMENTS
    public Enumeration indexes() {
        return names(get("INDEX") != null ? "INDEX" : "AUGMENTS");
    }

    public boolean isTable() {
        return this instanceof ObjectType && String.valueOf(get("SYNTAX")).startsWith("SEQUENCE OF");
    }

    public boolean isTableEntry() {
        return this instanceof ObjectType && parent != null && parent.isTable();
    }

    public boolean isTableColumn() {
        return this instanceof ObjectType && parent != null && parent.isTableEntry();
    }

    public boolean isScalar() {
        return this instanceof ObjectType && !isTable() && !isTableEntry() && !isTableColumn();
    }
}
