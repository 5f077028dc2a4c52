/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.kd.arsXml;

import java.util.*;
import com.remedy.arsys.api.*;
import com.kd.arsHelpers.*;
import com.kd.arsHelpers.caching.*;

public class Ars2Xml {
    public Ars2Xml(HelperContext context, String schemaName, String xmlFilePath) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setExportDirectory(String directory) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void createXMLFile(List simpleEntries) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
}
