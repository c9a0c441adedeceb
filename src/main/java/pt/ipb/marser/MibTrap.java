package pt.ipb.marser;

/**
 * An SMIv1 TRAP-TYPE. Its oid value is the ENTERPRISE name, so its numbered OID is the enterprise's.
 */
public class MibTrap extends MibNode {
    protected int number;

    // the number after ::=
    public int getNumber() {
        return number;
    }

    public String getEnterpriseLabel() {
        return get("ENTERPRISE");
    }

    public String getEnterprise() {
        return numberedOid;
    }
}
