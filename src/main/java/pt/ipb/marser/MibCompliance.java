package pt.ipb.marser;

/**
 * A MODULE-COMPLIANCE; its MODULE parts are read past.
 */
public class MibCompliance extends MibNode {
}
