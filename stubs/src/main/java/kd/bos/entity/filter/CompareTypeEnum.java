// Stand-in for the platform's CompareTypeEnum: the compare types of filter conditions, each with a string id.
package kd.bos.entity.filter;

/**
 * 比较类型。
 */
public enum CompareTypeEnum {
    EQUAL("10"), NOTEQUAL("11"), GREATER("12"), GREATEROREQUAL("13"), LESS("14"), LESSOREQUAL("15"),
    LIKE("16"), IN("17"), NOTLIKE("18"), LEFTLIKE("19"), RIGHTLIKE("20"), ISNULL("21"), ISNOTNULL("22"),
    ORGIN("23"), OPTIONVALUEFILTER("24"), MULTICOMBOBOXLIKE("25"), ITEMCLASSEQUALS("26"),
    ITEMCLASSNOTEQUALS("27"), ITEMCLASSLIKE("28"), ITEMCLASSNOTLIKE("29"), ITEMCLASSLIFTLIKE("30"),
    ITEMCLASSRIGHTLIKE("31");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The compare type of that id, null when none has it.
     */
    public static CompareTypeEnum fromId(String id) {
        for (CompareTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
