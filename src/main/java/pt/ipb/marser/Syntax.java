package pt.ipb.marser;

/**
 * The type of an object or textual convention, on one line: "OCTET STRING (SIZE (0..255))".
 */
public class Syntax {
    protected String description;

    public Syntax(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
