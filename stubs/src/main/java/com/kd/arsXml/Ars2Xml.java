/*
 * Stand-in for the XML export library com.kd.arsXml: Ars2Xml writes the entries of one form (as
 * SimpleEntries read through com.kd.arsHelpers) to an XML file, attachments included, for the
 * template export (TemplateExport). ArsXmlDocument reads such a file back into Entries.
 *
 * The format (UTF-8, one file per form, written whole by createXMLFile):
 *
 *   <?xml version="1.0" encoding="UTF-8"?>
 *   <entries form="KS_ACC_Attachment">
 *     <entry id="000000000000001">
 *       <field id="1">000000000000001</field>
 *       <field id="3">1718000000</field>
 *       <field id="7">Active</field>
 *       <field id="8"/>
 *       <field id="700000001" file="header.gif">R0lGODlhAQABAAAAACw=</field>
 *     </entry>
 *   </entries>
 *
 * - entries: the root; form = the form's name.
 * - entry: one per entry, in the order given; id = its request id (field 1) on the server it was
 *   read from (may be absent).
 * - field: one per field of the entry, by ascending id; id = the field id; the text is the value:
 *     character, integer, decimal  the value as text
 *     datetime                     seconds since 1970-01-01 00:00:00 UTC
 *     selection                    the label
 *     attachment                   file = the attachment's file name, the text its bytes in Base64
 *                                  (inline, so that a file is complete by itself)
 *     empty value                  an empty element (<field id="8"/>)
 *   Text is escaped as XML (&amp; &lt; &gt;, and &#13; for a carriage return, so that it reads
 *   back unchanged).
 */
package com.kd.arsXml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.remedy.arsys.api.AttachmentInfo;
import com.remedy.arsys.api.EntryID;
import com.remedy.arsys.api.FieldID;
import com.remedy.arsys.api.FormDefs;
import com.remedy.arsys.api.NameID;
import com.remedy.arsys.api.Util;
import com.remedy.arsys.api.Value;

public class Ars2Xml {
    private final HelperContext context;
    private final String schemaName;
    private final String xmlFilePath;
    private String exportDirectory;

    public Ars2Xml(HelperContext context, String schemaName, String xmlFilePath) throws Exception {
        this.context = context;
        this.schemaName = schemaName;
        this.xmlFilePath = xmlFilePath;
    }

    /** The folder of the export; attachments are fetched through a passing file there. */
    public void setExportDirectory(String directory) {
        this.exportDirectory = directory;
    }

    /**
     * Writes the entries (SimpleEntries of this form, as ArsHelper reads them with the context's
     * date format and time-zone offset) to the XML file, attachments fetched from the server.
     */
    public void createXMLFile(List simpleEntries) throws Exception {
        FormDefs.Form form = FormDefs.form(schemaName);
        DateFormat dates = FormDefs.dateFormat(FormDefs.DEFAULT_DATE_FORMAT, context.getTimezoneOffset());
        Writer out = new OutputStreamWriter(new FileOutputStream(xmlFilePath), StandardCharsets.UTF_8);
        try {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            out.write("<entries form=\"" + escape(schemaName) + "\">\n");
            for (Iterator it = simpleEntries.iterator(); it.hasNext();) {
                SimpleEntry entry = (SimpleEntry) it.next();
                out.write("  <entry" + (entry.getEntryId() == null ? "" : " id=\"" + escape(entry.getEntryId()) + "\"") + ">\n");
                Map<Long, String> fieldIds = new TreeMap<Long, String>();
                for (Object key : entry.getEntryItems().keySet()) {
                    fieldIds.put(Long.valueOf(key.toString()), key.toString());
                }
                for (String id : fieldIds.values()) {
                    FormDefs.Field field = form.field(id);
                    Value value = entry.getEntryFieldValueObject(id);
                    Object v = value == null ? null : value.getValue();
                    if (v == null || "".equals(v)) {
                        out.write("    <field id=\"" + id + "\"/>\n");
                    } else if (v instanceof AttachmentInfo) {
                        String name = ((AttachmentInfo) v).getName();
                        out.write("    <field id=\"" + id + "\" file=\"" + escape(name) + "\">"
                                + Base64.getEncoder().encodeToString(attachment(entry.getEntryId(), field.id, name)) + "</field>\n");
                    } else {
                        String text = v.toString();
                        if (field.type.equals("datetime")) {
                            text = field.toQueryValue(text, dates).toString();
                        }
                        out.write("    <field id=\"" + id + "\">" + escape(text) + "</field>\n");
                    }
                }
                out.write("  </entry>\n");
            }
            out.write("</entries>\n");
        } finally {
            out.close();
        }
    }

    /** The bytes of an attachment field of an entry, fetched from the server through a passing file. */
    private byte[] attachment(String entryId, long fieldId, String name) throws Exception {
        File dir = exportDirectory != null ? new File(exportDirectory) : new File(xmlFilePath).getAbsoluteFile().getParentFile();
        File file = File.createTempFile("attachment", ".tmp", dir);
        try {
            Util.ARGetEntryBlob(context.getContext(), new NameID(schemaName), new EntryID(entryId), new FieldID(fieldId),
                    new AttachmentInfo(name, 0, 0, file.getPath()));
            return Files.readAllBytes(file.toPath());
        } finally {
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
