/*
 * Holds one action record as public fields and lets callers read or write any field through the
 * LiFieldAnAction enum instead of naming it directly. The enum also works as a name lookup: each
 * constant registers its own name in the shared static stringMap while the enum initializes. A
 * field name string can therefore be turned back into its constant and passed to the getter or
 * setter.
 */
package renbedor.LiCore;

import renbedor.LiJson.LiJSONObject;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

class AnActionData {


    public static final String kClassName = "AnAction";
    public static boolean EnableOffline = true;
    public String AnActionID;
    public GregorianCalendar AnActionLastUpdate;
    public int AnActionKind;
    public GregorianCalendar AnActionLocalTime;
    public LiJSONObject AnActionParameters;
    public String AnActionUdid;

    /**
     * Shared across all instances; the enum constructor fills it with seven entries keyed by
     * constant name, e.g. "AnActionKind" maps to AnActionKind.
     */
    protected static Map<String, LiFieldAnAction> stringMap = new HashMap<String, LiFieldAnAction>();

    /**
     * Gives the constant's name, which is the same key the enum registers in stringMap, so
     * getLiFieldAnAction(getAnActionSortField(f)) yields f again.
     */
    public static String getAnActionSortField(LiFieldAnAction anActionEnum) {
        return anActionEnum.toString();
    }


    /**
     * Values come back as Object: AnActionKind is autoboxed to an Integer, and the calendar and
     * JSON fields are returned as the stored references, so changing them changes this record.
     */
    public Object getAnActionFieldbySortType(LiFieldAnAction sortEnum) {

        // AnAction_None returns the ID.
        Object result = "";
        switch (sortEnum) {
            case AnAction_None:
                result = this.AnActionID;
                break;
            case AnActionID:
                result = this.AnActionID;
                break;
            case AnActionLastUpdate:
                result = this.AnActionLastUpdate;
                break;
            case AnActionKind:
                result = this.AnActionKind;
                break;
            case AnActionLocalTime:
                result = this.AnActionLocalTime;
                break;
            case AnActionParameters:
                result = this.AnActionParameters;
                break;
            case AnActionUdid:
                result = this.AnActionUdid;
                break;
            default:
                break;
        }

        return result;
    }


    /**
     * The value must match the field's type or the cast throws. A null value for AnActionKind
     * throws on unboxing. AnAction_None is ignored, yet the result is always true.
     */
    protected boolean setAnActionFieldbySortType(LiFieldAnAction sortEnum, Object value) {

        switch (sortEnum) {

            case AnActionID:
                this.AnActionID = (String) value;
                break;
            case AnActionLastUpdate:
                this.AnActionLastUpdate = (GregorianCalendar) value;
                break;
            case AnActionKind:
                this.AnActionKind = (Integer) value;
                break;
            case AnActionLocalTime:
                this.AnActionLocalTime = (GregorianCalendar) value;
                break;
            case AnActionParameters:
                this.AnActionParameters = (LiJSONObject) value;
                break;
            case AnActionUdid:
                this.AnActionUdid = (String) value;
                break;
            default:
                break;
        }

        return true;
    }

    enum LiFieldAnAction implements LiField {
        AnAction_None, AnActionID, AnActionLastUpdate, AnActionKind, AnActionLocalTime, AnActionParameters, AnActionUdid;

        /**
         * Runs once per constant as the enum initializes, which is what fills stringMap before any
         * lookup can use it.
         */
        LiFieldAnAction() {
            stringMap.put(this.toString(), this);
        }

        /**
         * Looks up the exact, case-sensitive name; an unknown name gives null.
         */
        public static LiFieldAnAction getLiFieldAnAction(String s) {
            return stringMap.get(s);
        }

    }


}
