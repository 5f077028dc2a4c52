/*
 * Stand-in for the helper library com.kd.arsHelpers.caching: FormCache, the definitions of the
 * forms of the AR server a context logs in to, kept once read.
 */
package com.kd.arsHelpers.caching;

import java.util.concurrent.ConcurrentHashMap;

import com.kd.arsHelpers.HelperContext;
import com.remedy.arsys.api.ARException;
import com.remedy.arsys.api.ArServer;
import com.remedy.arsys.api.FormDefs;

public class FormCache {
    private final HelperContext context;
    private final ConcurrentHashMap<String, Form> forms = new ConcurrentHashMap<String, Form>();

    public FormCache(HelperContext context) throws Exception {
        this.context = context;
        ArServer.of(context.getContext()).authenticate(context.getContext());
    }

    /** The form with this name, or null when the server has no such form. */
    public Form getForm(String formName) throws Exception {
        Form form = forms.get(formName);
        if (form == null) {
            try {
                form = new Form(FormDefs.form(formName));
            } catch (ARException e) {
                return null;
            }
            forms.put(formName, form);
        }
        return form;
    }
}
