/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.kd.arsXml;

import java.util.*;
import com.remedy.arsys.api.*;
import com.kd.arsHelpers.*;
import com.kd.arsHelpers.caching.*;

public class ArsXmlDocument {
    public void setParentDirectory(String directory) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public List<Entry> unMarshall(String xmlFilePath) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
}
