/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.kd.arsHelpers.caching;

import java.util.*;
import com.remedy.arsys.api.*;
import com.kd.arsHelpers.*;
import com.kd.arsHelpers.caching.*;

public class FormCache {
    public FormCache(HelperContext context) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public Form getForm(String formName) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
}
