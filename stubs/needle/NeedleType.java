package needle;

/** STAND-IN (with the magnetic needle library, see Needle): the needle kinds the menu offers. */
public enum NeedleType {
    Aesthetic, Injection, Anaesthesia, Needle_Knife1, Needle_Knife2, Needle_Knife3;

    /** The type of a menu name; Injection for a name it doesn't know. */
    public static NeedleType fromName(String name) {
        for (NeedleType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return Injection;
    }
}
