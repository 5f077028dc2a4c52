package com.kd.ksr.question.defaulting;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

 /**
  * BridgeQueryKey class is used as a key in any maps where we need to quickly lookup previously executed bridge query result sets.<br><br>
  * 
  * It should also be noted that this class uniquely identifies a set of query results.  This unique identifier is made up of the model name, 
  * qualification name, and parameter values associated with the query.
  */
public class BridgeQueryKey {
    private String modelName;
    private String qualificationName;
    private Map<String, String> parameterValues;
    /**
     * The sorted copy gives equals and hashCode a fixed key order, so the same parameters supplied
     * in a different insertion order produce an equal key with the same hash.
     */
    private TreeMap<String, String> hashedParameterValues = new TreeMap<String, String>();

    public BridgeQueryKey(String modelName, String qualificationName, Map<String, String> parameterValues) {
        this.modelName = modelName;
        this.qualificationName = qualificationName;
        this.parameterValues = parameterValues;

        // Equality and hashing use only this copy taken at construction; later changes to the
        // passed map are not reflected. A null map throws here, and TreeMap rejects null parameter
        // names.
        for (String key: parameterValues.keySet()) {
            hashedParameterValues.put(key, parameterValues.get(key));
        }
    }

    /**<p>Returns the model name for the query.</p>*/
    public String getModelName() {
        return modelName;
    }

    /**<p>Returns the "actual" parameter values for this particular query.</p>*/
    public Map<String,String> getParameterValues() {
        return parameterValues;
    }

    /**<p>Returns the qualification for the query.</p>*/
    public String getQualificationName() {
        return qualificationName;
    }

    @Override
    public boolean equals(Object obj) {
        // The same model, qualification and parameter values, not only the same hash code.
        if (obj != null && getClass() == obj.getClass() && Objects.equals(modelName, ((BridgeQueryKey) obj).modelName)
                && Objects.equals(qualificationName, ((BridgeQueryKey) obj).qualificationName)
                && hashedParameterValues.equals(((BridgeQueryKey) obj).hashedParameterValues)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Example: model "M", qualification "Q", parameters {b=2, a=1} hash the string
        // "M-Q|a=1,b=2,". A null model or qualification contributes the text "null".
        StringBuilder builder = new StringBuilder();
        builder.append(modelName).append("-");
        builder.append(qualificationName).append("|");
        for (String key: hashedParameterValues.keySet()) {
            builder.append(key).append("=").append(hashedParameterValues.get(key)).append(",");
        }
        return builder.toString().hashCode();
    }
}
