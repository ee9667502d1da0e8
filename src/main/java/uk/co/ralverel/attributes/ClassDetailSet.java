package uk.co.ralverel.attributes;

/**
 * Groups the class details of one type under a type name. The given array is kept by reference,
 * not copied.
 */
class ClassDetailSet {

    private String typeName;
    private ClassDetail[] classDetails;

    protected ClassDetailSet(String typeString, ClassDetail[] allDetails) {
        typeName = typeString;
        classDetails = allDetails;
    }

    /**
     * Get the type which this detailset represents
     *
     * @return string representation
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * Get the names of the classes in this set
     *
     * @return Array of names
     */
    public String[] getNames() {
        // Names come back in the same order as the details array.
        String[] allNames = new String[classDetails.length];
        for (int i = 0; i < classDetails.length; i++) {
            allNames[i] = classDetails[i].name;
        }
        return allNames;
    }

    /**
     * get the class definition based on a name
     *
     * @param name of classdetail
     * @return the class detail
     */
    public ClassDetail getFromName(String name) {
        // Linear search returning the first match, or null when absent. Each entry's name must be
        // non-null.
        for (ClassDetail classDetail : classDetails) {
            if (classDetail.name.equals(name)) {
                return classDetail;
            }
        }
        return null;
    }
}
