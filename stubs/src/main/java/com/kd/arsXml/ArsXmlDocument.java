/*
 * Stand-in for the XML export library com.kd.arsXml: ArsXmlDocument reads a file that Ars2Xml
 * wrote (the format is described there) back into Entries, for the template import
 * (TemplateImport). The entries are bound to no server: ArsHelper.transformToSimpleEntries and
 * transformToArsEntryArray take them on from there.
 *
 * Each field becomes an EntryItem whose Value holds the text of its element (a date as epoch
 * seconds, a selection as its label; an empty element an empty Value). An attachment's bytes are
 * decoded into a file under <parent directory>/attachments/ (the folder of the XML file when no
 * parent directory is set), and its Value is an AttachmentInfo with the file name and that file.
 */
package com.kd.arsXml;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.remedy.arsys.api.AttachmentInfo;
import com.remedy.arsys.api.Entry;
import com.remedy.arsys.api.EntryID;
import com.remedy.arsys.api.EntryItem;
import com.remedy.arsys.api.FieldID;
import com.remedy.arsys.api.Value;

public class ArsXmlDocument {
    private String parentDirectory;

    /** The folder under which the attachments of the files read are written. */
    public void setParentDirectory(String directory) {
        this.parentDirectory = directory;
    }

    /**
     * The entries of the file, in its order; none when there is no such file (TemplateImport tells
     * a missing template file by an empty list); an IOException when it is not such a file.
     */
    public List<Entry> unMarshall(String xmlFilePath) throws Exception {
        File xml = new File(xmlFilePath);
        List<Entry> entries = new ArrayList<Entry>();
        if (!xml.isFile()) {
            return entries;
        }
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = factory.newDocumentBuilder().parse(xml).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Cannot read the entries XML file " + xmlFilePath + ": " + e.getMessage(), e);
        }
        if (!root.getTagName().equals("entries")) {
            throw new IOException("Not an entries XML file: " + xmlFilePath);
        }
        String form = root.getAttribute("form");
        File attachments = new File(parentDirectory != null ? new File(parentDirectory) : xml.getAbsoluteFile().getParentFile(),
                "attachments" + File.separator + form.replaceAll("[^A-Za-z0-9_]", "_"));
        for (Element entry : children(root, "entry")) {
            List<EntryItem> items = new ArrayList<EntryItem>();
            for (Element field : children(entry, "field")) {
                FieldID id = new FieldID(Long.parseLong(field.getAttribute("id").trim()));
                String text = field.getTextContent();
                Value value;
                if (field.hasAttribute("file")) {
                    attachments.mkdirs();
                    File file = new File(attachments, entries.size() + "_" + id);
                    byte[] bytes = Base64.getMimeDecoder().decode(text);
                    Files.write(file.toPath(), bytes);
                    value = new Value(new AttachmentInfo(field.getAttribute("file"), bytes.length, 0, file.getPath()));
                } else {
                    value = new Value(text.length() == 0 ? null : text);
                }
                items.add(new EntryItem(id, value));
            }
            String entryId = entry.getAttribute("id");
            entries.add(new Entry(form, entryId.length() == 0 ? null : new EntryID(entryId),
                    items.toArray(new EntryItem[items.size()])));
        }
        return entries;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && ((Element) node).getTagName().equals(tag)) {
                result.add((Element) node);
            }
        }
        return result;
    }
}
