package pt.ipb.marser;

/**
 * An OBJECT-IDENTITY.
 */
public class ObjectIdentity extends MibNode {
}
