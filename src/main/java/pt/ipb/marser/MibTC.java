package pt.ipb.marser;

/**
 * A type assignment: a TEXTUAL-CONVENTION or a plain one such as "DisplayString ::= OCTET STRING". It has no OID;
 * its SYNTAX is the type itself when the assignment is plain.
 */
public class MibTC extends MibNode {
    public String getDisplayHint() {
        return get("DISPLAY-HINT");
    }

    public String getReference() {
        return get("REFERENCE");
    }
}
