package com.kd.ksr.question.defaulting;

import java.util.Objects;

 /**
  * LocalQueryKey is responsible for holding the vital characteristics in serving as a local cache key for use in the caching of any local query results.
  */
public class LocalQueryKey {
    private String schemaName;
    private String qualification;

    public LocalQueryKey(String schemaName, String qualification) {
        this.schemaName = schemaName;
        this.qualification = qualification;
    }

    /**<p>Returns the qualification associated with the query.</p>*/
    public String getQualification() {
        return qualification;
    }

    /**<p>Returns the schema name for the query.</p>*/
    public String getSchemaName() {
        return schemaName;
    }

    /**
     * Must stay consistent with hashCode: both use exactly schemaName and qualification.
     */
    @Override
    public boolean equals(Object obj) {
        // The same schema and qualification, not only the same hash code.
        if (obj != null && getClass() == obj.getClass() && Objects.equals(schemaName, ((LocalQueryKey) obj).schemaName)
                && Objects.equals(qualification, ((LocalQueryKey) obj).qualification)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Example: schema "S" and qualification "Q" hash "S-Q". A null part becomes "null" in the
        // string, while equals still treats two nulls as equal.
        String hashString = schemaName + "-" + qualification;
        return hashString.hashCode();
    }
}
