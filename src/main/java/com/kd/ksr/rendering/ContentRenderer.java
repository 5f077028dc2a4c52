package com.kd.ksr.rendering;

 /**<p>This class is generally responsible for any content rendering that has to occur.</p>*/
public class ContentRenderer {
    /**<p>Returns the default option tag (consisting of just white space).</p>*/
    public static String buildDefaultOption() {
        // The empty value means a submitted form with this option selected sends an empty string.
        return "<option value=''></option>\n";
    }

    /**
     * <p>Returns the option tag for the given label and value (with no selection by default).</p>
     * @param label - The label for the given option tag
     * @param value - The value for the given option tag
     */
    public static String buildOption(String label, String value) {
        return buildOption(label, value, false);
    }

    /**
    * <p>Returns the option tag for the given label,value, and preselect.</p>
    * @param label - The label for the given option tag
    * @param value - The value for the given option tag
    * @param preselect - Whether the given option tag should be preselected
    */
    public static String buildOption(String label, String value, boolean preselect) {
        // A null value throws at the replaceAll call below. The label is appended as passed.
        StringBuilder option = new StringBuilder();
        option.append("<option ");

        // Because the value attribute is contained in single quotes; we must escape any single quotes within the value.
        option.append("value='").append(value.replaceAll("'", "%27")).append("'");

        if (preselect) {
            // SELECTED is written as a bare attribute with no value.
            option.append(" SELECTED");
        }
        option.append(">");
        option.append(label);
        option.append("</option>");

        return option.toString();
    }
}
