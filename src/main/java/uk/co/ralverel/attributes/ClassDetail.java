package uk.co.ralverel.attributes;

/**
 * A helper class to store a class type together with its name and description.
 */
class ClassDetail {

    public Class<?> classType;
    public String name;
    public String description;

    /**
     * @param classType the class
     * @param name name of the class detail
     * @param description description of the class detail
     */
    public ClassDetail(Class<?> classType, String name, String description) {
        this.classType = classType;
        this.name = name;
        this.description = description;
    }

    /**
     * Returns the first entry whose name matches, or null if none does. Every entry must have a
     * non-null name.
     */
    protected static ClassDetail getFromName(ClassDetail[] classDetails, String name) {
        for (ClassDetail classDetail : classDetails) {
            if (classDetail.name.equals(name)) {
                return classDetail;
            }
        }
        return null;
    }

}
