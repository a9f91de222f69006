/*
 * Carries one foreign-key link from buildSchema to tbl_ForeignKey: the child class, the referenced
 * parent class and the referencing column.
 */
package renbedor.LiCore.sqlDB.database;

final class ForeignKey {
    String parentColumnName;
    String Childclass;
    String parentClass;

    public ForeignKey(String childclass, String parentClass, String parentColumnName) {
        this.parentColumnName = parentColumnName;
        Childclass = childclass;
        this.parentClass = parentClass;
    }
}
