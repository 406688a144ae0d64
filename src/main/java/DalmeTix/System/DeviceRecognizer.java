package DalmeTix.System;

/**
 * The unit's type, from the system property DalmeTix.UnitType ("Forensic" on a forensic unit;
 * unset on a standard one).
 */
public final class DeviceRecognizer
{
    public static final String UNIT_TYPE_PROPERTY = "DalmeTix.UnitType";
    public static final String FORENSIC_UNIT_TYPE = "Forensic";

    private DeviceRecognizer()
    {
    }

    public static String UnitType()
    {
        return System.getProperty(UNIT_TYPE_PROPERTY, "");
    }

    public static boolean IsForensicUnit()
    {
        return FORENSIC_UNIT_TYPE.equalsIgnoreCase(UnitType());
    }

    /**
     * "SATA AHCI Controller" becomes "SATA AHCI Controller (Forensic)" on a forensic unit; a unit
     * with no type leaves the name as it is.
     */
    public static String AddUnitTypeToName(String name)
    {
        String unitType = UnitType();
        return unitType.isEmpty() ? name : name + " (" + unitType + ")";
    }
}
