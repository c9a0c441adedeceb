package pt.ipb.marser;

/**
 * An OBJECT-TYPE: a scalar, a table, its row or a column.
 */
public class ObjectType extends MibNode {
    public String getReference() {
        return get("REFERENCE");
    }
}
