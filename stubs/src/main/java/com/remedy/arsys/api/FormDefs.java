/*
 * Stand-in, part of the in-process AR System server stand-in: the forms the server knows, read
 * from the forms definitions file /com/remedy/arsys/api/forms.def on the class path (its format
 * is described in FORMSDEF.md), and the conversion of field values between what callers write
 * and read (text, Value contents) and what the store holds (see ArServer).
 */
package com.remedy.arsys.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;

public final class FormDefs {
    public static final String RESOURCE = "/com/remedy/arsys/api/forms.def";
    /** The date format of entries read and written when no other is set. */
    public static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";

    /** Core fields every regular form has unless it lists its own (FORMSDEF.md). */
    private static final String[] CORE_FIELDS = {
        "1 | character:15 | Request ID", "2 | character | Submitter", "3 | datetime | Create Date",
        "4 | character | Assigned To", "5 | character | Last Modified By", "6 | datetime | Modified Date",
        "7 | selection | Status | New;Assigned;Fixed;Rejected;Closed", "8 | character:254 | Short Description",
        "179 | character:38 | instanceId"};

    private static Map<String, Form> forms;

    private FormDefs() {
    }

    /** A field of a form: id, type, length (0 = unlimited), name, selection labels. */
    public static final class Field {
        public final long id;
        public final String type;
        public final int length;
        public final String name;
        public final List<String> labels;
        /** For a field of a join: 'P' or 'S' and the id of the base field; otherwise 0. */
        final char side;
        final long baseId;

        Field(long id, String type, int length, String name, List<String> labels, char side, long baseId) {
            this.id = id;
            this.type = type;
            this.length = length;
            this.name = name;
            this.labels = labels;
            this.side = side;
            this.baseId = baseId;
        }

        /** The column that holds the field in its form's table or view. */
        public String column() {
            return "C" + id;
        }

        /** The type name the helper library reports (SimpleEntry.getEntryFieldType). */
        public String helperType() {
            switch (type) {
                case "integer": return "INTEGER";
                case "decimal": return "DECIMAL";
                case "datetime": return "TIME";
                case "selection": return "ENUM";
                case "attachment": return "ATTACHMENT";
                default: return "CHAR";
            }
        }

        /**
         * The stored form of a value written to the field: null for null or ""; a String
         * (character), Long (integer, datetime as epoch seconds), BigDecimal (decimal), Integer
         * (selection index) or Attachment (attachment, read from the file the AttachmentInfo names,
         * or the bytes of one read from a server).
         * A date is taken in the given format or as epoch seconds; a selection by label or index.
         */
        Object toStored(Object value, DateFormat dateFormat) throws ARException {
            if (value instanceof Value) {
                value = ((Value) value).getValue();
            }
            if (value == null || "".equals(value)) {
                return null;
            }
            if (type.equals("attachment")) {
                if (!(value instanceof AttachmentInfo)) {
                    throw badValue(value);
                }
                AttachmentInfo info = (AttachmentInfo) value;
                if (info.value == null && info.data != null) {
                    return new Attachment(info.getName(), info.data);
                }
                try {
                    return new Attachment(info.getName(), Files.readAllBytes(Paths.get(info.value)));
                } catch (IOException | RuntimeException e) {
                    throw new ARException(ArServer.ERR_BAD_VALUE, "Attachment file cannot be read", info.value);
                }
            }
            if (value instanceof AttachmentInfo) {
                throw badValue(value);
            }
            return toQueryValue(value.toString(), dateFormat);
        }

        /** A literal of a qualification (or a written text) in the stored form of this field. */
        public Object toQueryValue(String text, DateFormat dateFormat) throws ARException {
            String t = text.trim();
            try {
                switch (type) {
                    case "integer":
                        return new BigDecimal(t).longValueExact();
                    case "decimal":
                        return new BigDecimal(t);
                    case "datetime":
                        if (t.matches("-?\\d+")) {
                            return Long.valueOf(t);
                        }
                        return parseDate(t, dateFormat) / 1000;
                    case "selection":
                        if (t.matches("\\d+") && Integer.parseInt(t) < labels.size()) {
                            return Integer.valueOf(t);
                        }
                        for (int i = 0; i < labels.size(); i++) {
                            if (labels.get(i).equalsIgnoreCase(t)) {
                                return i;
                            }
                        }
                        throw badValue(text);
                    default:
                        return text;
                }
            } catch (NumberFormatException | ArithmeticException | ParseException e) {
                throw badValue(text);
            }
        }

        private static long parseDate(String text, DateFormat dateFormat) throws ParseException {
            try {
                return dateFormat.parse(text).getTime();
            } catch (ParseException e) {
                return dateFormat(DEFAULT_DATE_FORMAT, 0).parse(text).getTime();
            }
        }

        private ARException badValue(Object value) {
            return new ARException(ArServer.ERR_BAD_VALUE, "Value does not fit field " + id + " (" + type + ")",
                    String.valueOf(value));
        }

        /**
         * A stored value as the helper library reads it: null when empty, an AttachmentInfo for
         * an attachment, otherwise text (a date in the given format, a selection as its label).
         */
        public Object toDisplay(Object stored, DateFormat dateFormat) {
            if (stored == null) {
                return null;
            }
            switch (type) {
                case "datetime":
                    return dateFormat.format(new Date(((Number) stored).longValue() * 1000));
                case "selection":
                    int i = ((Number) stored).intValue();
                    return i >= 0 && i < labels.size() ? labels.get(i) : String.valueOf(i);
                case "decimal":
                    return ((BigDecimal) stored).stripTrailingZeros().toPlainString();
                case "attachment":
                    Attachment a = (Attachment) stored;
                    AttachmentInfo info = new AttachmentInfo(a.name, a.data == null ? 0 : a.data.length, 0, null);
                    info.data = a.data;
                    return info;
                default:
                    return stored.toString();
            }
        }
    }

    /** The bytes of an attachment with the name of its file. */
    static final class Attachment {
        final String name;
        final byte[] data;

        Attachment(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }

        /** The file name (ArsPrecisionHelper.getFieldValue gives a stored value as text). */
        public String toString() {
            return name;
        }
    }

    /** A regular form or a join, with its fields by id. */
    public static final class Form {
        public final String name;
        /** The table (or view, for a join) that holds the form's entries. */
        public final String table;
        final String primary;
        final String secondary;
        final long primaryKey;
        final long secondaryKey;
        final Map<Long, Field> fields = new LinkedHashMap<Long, Field>();

        Form(String name, String primary, String secondary, long primaryKey, long secondaryKey) {
            this.name = name;
            this.table = name.replaceAll("[^A-Za-z0-9_]", "_").toUpperCase();
            this.primary = primary;
            this.secondary = secondary;
            this.primaryKey = primaryKey;
            this.secondaryKey = secondaryKey;
        }

        public boolean isJoin() {
            return primary != null;
        }

        public Collection<Field> fields() {
            return Collections.unmodifiableCollection(fields.values());
        }

        /** The field with this id, or null. */
        public Field field(long id) {
            return fields.get(id);
        }

        /** A field named as a qualification names it: by id (digits) or by name. */
        public Field field(String ref) throws ARException {
            Field found = null;
            if (ref.matches("\\d+")) {
                found = fields.get(Long.valueOf(ref));
            } else {
                for (Field f : fields.values()) {
                    if (ref.equals(f.name)) {
                        found = f;
                        break;
                    }
                }
            }
            if (found == null) {
                throw new ARException(ArServer.ERR_NO_FIELD, "Field does not exist on current form", name + " : " + ref);
            }
            return found;
        }
    }

    /** The form with this name, or an AR error (303) when the server has no such form. */
    public static Form form(String name) throws ARException {
        Form f = name == null ? null : forms().get(name);
        if (f == null) {
            throw new ARException(ArServer.ERR_NO_FORM, "Form does not exist on server", name);
        }
        return f;
    }

    static synchronized Map<String, Form> forms() {
        if (forms == null) {
            try (InputStream in = FormDefs.class.getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    throw new IllegalStateException("forms definitions not found on the class path: " + RESOURCE);
                }
                forms = parse(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalStateException("forms definitions cannot be read: " + RESOURCE, e);
            }
        }
        return forms;
    }

    private static Map<String, Form> parse(BufferedReader reader) throws IOException {
        Map<String, Form> result = new LinkedHashMap<String, Form>();
        Map<Form, List<String[]>> fieldLines = new LinkedHashMap<Form, List<String[]>>();
        Form current = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] v = line.split("\\s*\\|\\s*", -1);
            if (v[0].equals("form")) {
                current = new Form(v[1], null, null, 0, 0);
            } else if (v[0].equals("join")) {
                String[] key = v[4].split("\\s*=\\s*");
                current = new Form(v[1], v[2], v[3], Long.parseLong(key[0].trim()), Long.parseLong(key[1].trim()));
            } else if (v[0].equals("field") && current != null) {
                fieldLines.get(current).add(Arrays.copyOfRange(v, 1, v.length));
                continue;
            } else {
                throw new IOException("forms.def: cannot read line: " + line);
            }
            result.put(current.name, current);
            fieldLines.put(current, new ArrayList<String[]>());
            if (current.isJoin()) {
                // computed from the bases' request ids (ArServer); the join's other fields are listed
                current.fields.put(1L, new Field(1, "character", 0, "Request ID", Collections.<String>emptyList(), (char) 0, 0));
            } else {
                for (String core : CORE_FIELDS) {
                    fieldLines.get(current).add(core.split(" \\| ", -1));
                }
            }
        }
        // regular forms first, then joins once their bases are complete (a join may join a join)
        List<Form> pending = new ArrayList<Form>(fieldLines.keySet());
        while (!pending.isEmpty()) {
            boolean progress = false;
            for (java.util.Iterator<Form> it = pending.iterator(); it.hasNext();) {
                Form form = it.next();
                if (form.isJoin() && (pending.contains(result.get(form.primary)) || pending.contains(result.get(form.secondary)))) {
                    continue;
                }
                for (String[] v : fieldLines.get(form)) {
                    addField(form, v, result);
                }
                it.remove();
                progress = true;
            }
            if (!progress) {
                throw new IOException("forms.def: joins whose base forms never complete: " + pending.get(0).name);
            }
        }
        return result;
    }

    /** Adds a field from the values of its line (id, type, name, labels, base); later lines replace. */
    private static void addField(Form form, String[] v, Map<String, Form> all) throws IOException {
        long id = Long.parseLong(v[0]);
        String type = v.length > 1 ? v[1] : "";
        String name = v.length > 2 && v[2].length() > 0 ? v[2] : null;
        String labels = v.length > 3 ? v[3] : "";
        char side = 0;
        long baseId = 0;
        if (form.isJoin() && id == 1) {
            return;
        }
        if (form.isJoin()) {
            if (v.length < 5 || !v[4].matches("[PS]:\\d+")) {
                throw new IOException("forms.def: join field without P:/S: base: " + form.name + " " + id);
            }
            side = v[4].charAt(0);
            baseId = Long.parseLong(v[4].substring(2));
            Form base = all.get(side == 'P' ? form.primary : form.secondary);
            Field baseField = base == null ? null : base.fields.get(baseId);
            if (baseField == null) {
                throw new IOException("forms.def: join field without its base field: " + form.name + " " + id);
            }
            if (type.length() == 0) {
                type = baseField.type + (baseField.length > 0 ? ":" + baseField.length : "");
            }
            if (labels.length() == 0) {
                labels = String.join(";", baseField.labels);
            }
            if (name == null) {
                name = baseField.name;
            }
        }
        int length = 0;
        if (type.startsWith("character:")) {
            length = Integer.parseInt(type.substring("character:".length()));
            type = "character";
        }
        if (!Arrays.asList("character", "integer", "decimal", "datetime", "selection", "attachment").contains(type)) {
            throw new IOException("forms.def: unknown field type: " + form.name + " " + id + " " + type);
        }
        List<String> labelList = labels.length() == 0 ? Collections.<String>emptyList()
                : Collections.unmodifiableList(Arrays.asList(labels.split("\\s*;\\s*")));
        form.fields.put(id, new Field(id, type, length, name, labelList, side, baseId));
    }

    /**
     * The date format of entries for a pattern and a time-zone offset in minutes as the browser
     * gives it (minutes behind UTC: 300 for UTC-05:00); offset 0 is UTC.
     */
    public static DateFormat dateFormat(String pattern, int tzOffsetMinutes) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        format.setTimeZone(new SimpleTimeZone(-tzOffsetMinutes * 60000, "UTC"));
        return format;
    }

    /** The definition of a form as forms.def lines (ARExport). */
    static String export(Form form) {
        StringBuilder out = new StringBuilder();
        if (form.isJoin()) {
            out.append("join | ").append(form.name).append(" | ").append(form.primary).append(" | ")
               .append(form.secondary).append(" | ").append(form.primaryKey).append(" = ").append(form.secondaryKey);
        } else {
            out.append("form | ").append(form.name);
        }
        out.append('\n');
        for (Field f : form.fields.values()) {
            out.append("field | ").append(f.id).append(" | ").append(f.type).append(f.length > 0 ? ":" + f.length : "")
               .append(" | ").append(f.name == null ? "" : f.name).append(" | ").append(String.join(";", f.labels));
            if (f.side != 0) {
                out.append(" | ").append(f.side).append(':').append(f.baseId);
            }
            out.append('\n');
        }
        return out.toString();
    }
}
