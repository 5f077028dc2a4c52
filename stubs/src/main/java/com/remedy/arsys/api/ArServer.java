/*
 * Stand-in for the AR System server itself (no such server can be had here): an in-process server
 * behind the AR System Java API stand-in, keeping each server's forms in an embedded H2 database.
 *
 * Store: one database per AR server name (the server named at login picks it), file
 * <folder>/<server name, characters outside [A-Za-z0-9_] as _>.mv.db, where <folder> is the system
 * property arserver.standin.dir (default: java.io.tmpdir/arserver-standin). The URL has
 * AUTO_SERVER=TRUE, so a second process (a command-line main, H2's own Shell; user sa, empty
 * password) can open the same store while the web application runs, and LOCK_TIMEOUT=10000: a
 * write waits up to 10 s for a row another connection holds. Opened stores are cached per
 * (folder, server name); once the program's own threads have ended (a command-line tool's main),
 * a store closes its database (a later call opens it again); a running web application keeps it open.
 *
 * Tables: one per regular form of forms.def, named as the form with every character outside
 * [A-Za-z0-9_] replaced by _, in upper case (so unquoted SQL finds it; the User form's table is
 * "USER", a word that SQL needs quoted). One column per field, C<field id>: character VARCHAR,
 * integer BIGINT, decimal DECIMAL, datetime BIGINT (epoch seconds), selection INTEGER (the index of
 * its label), attachment VARCHAR (the file name) plus C<field id>_DATA BLOB (the bytes). Empty
 * values are NULL. Column defaults complete a plain SQL INSERT: C1 from the sequence <table>_SEQ,
 * 15 digits zero-padded; C179 a unique id of 32 characters; C3 and C6 now (C6 also on UPDATE);
 * C7 (Status) index 0. A join form is a view (inner join of its two bases on its key; its C1 is
 * "<primary 1>|<secondary 1>"). Opening a store creates what is missing (tables, views, columns
 * added to forms.def later); a new store holds the default administrator: User Demo, empty
 * password, group list Administrator.
 *
 * Users: the User form (101 login name, 102 password, 104 group names separated by ";", 124 force
 * password change). Every call authenticates the context's user (623 on wrong credentials, 149 for
 * an empty name); an impersonated user, when set, is the acting user. Administrator: a member of
 * the group Administrator.
 *
 * The only server workflow rebuilt: an entry whose Status (7) becomes "Delete" is removed; a
 * KS_SRV_PageBranchingEvaluation entry gets 700000001 set when its expression 700000002, read as a
 * qualification, holds; a User Password Change entry (101, 102 current, 123 new, 125 confirm)
 * changes that user's password (and clears 124) or fails; it is not kept.
 */
package com.remedy.arsys.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public final class ArServer {
    /** AR message numbers the stand-in answers with. */
    public static final long ERR_CONNECT = 90;
    public static final long ERR_NO_USER = 149;
    public static final long ERR_NO_ENTRY = 302;
    public static final long ERR_NO_FORM = 303;
    public static final long ERR_BAD_VALUE = 306;
    public static final long ERR_NO_FIELD = 314;
    public static final long ERR_AUTHENTICATION = 623;
    public static final long ERR_QUALIFICATION = 1000;
    public static final long ERR_REFUSED = 1001;
    public static final long ERR_STORE = 1002;

    public static final String FOLDER_PROPERTY = "arserver.standin.dir";
    static final String USER_FORM = "User";
    static final String PASSWORD_CHANGE_FORM = "User Password Change";
    static final String BRANCH_EVALUATION_FORM = "KS_SRV_PageBranchingEvaluation";
    static final String ADMIN_GROUP = "Administrator";
    private static final String NOW = "CAST(FLOOR(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP)) AS BIGINT)";

    private static final Map<String, ArServer> STORES = new LinkedHashMap<String, ArServer>();

    /** An entry as read: its id and the stored values of the fields read (see FormDefs.Field). */
    public static final class Row {
        public final String id;
        public final Map<Long, Object> values = new LinkedHashMap<Long, Object>();

        Row(String id) {
            this.id = id;
        }
    }

    private interface Work<T> {
        T run(Connection c) throws SQLException, ARException;
    }

    /** How often the closer looks whether the program's own threads have ended. */
    private static final long CLOSE_CHECK_MILLIS = 1000;
    private static final String CLOSER_NAME = "AR server stand-in closer ";

    private final String serverName;
    private final String url;
    private final Deque<Connection> idle = new ArrayDeque<Connection>();
    private int created;
    private int inUse;
    private Thread closer;

    private ArServer(String serverName, String url) {
        this.serverName = serverName;
        this.url = url;
    }

    /** The store of the server the context names, opened (and brought up to forms.def) on first use. */
    public static ArServer of(ARServerUser context) throws ARException {
        String name = context.getServer();
        if (name == null || name.trim().length() == 0) {
            throw new ARException(ERR_CONNECT, "Cannot establish a network connection to the AR System server", name);
        }
        File dir = folder();
        String key = dir.getAbsolutePath() + "\n" + name;
        synchronized (STORES) {
            ArServer server = STORES.get(key);
            if (server == null) {
                dir.mkdirs();
                final ArServer opened = new ArServer(name, jdbcUrl(dir, name));
                opened.with(new Work<Void>() {
                    public Void run(Connection c) throws SQLException, ARException {
                        opened.createMissing(c);
                        return null;
                    }
                });
                STORES.put(key, opened);
                server = opened;
            }
            return server;
        }
    }

    /** The folder of the stores: the system property arserver.standin.dir, or one under java.io.tmpdir. */
    public static File folder() {
        String dir = System.getProperty(FOLDER_PROPERTY);
        return dir != null && dir.trim().length() > 0 ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "arserver-standin");
    }

    /** The JDBC URL of a server's store in a folder (user sa, empty password). */
    public static String jdbcUrl(File dir, String serverName) {
        return "jdbc:h2:" + new File(dir, serverName.replaceAll("[^A-Za-z0-9_]", "_")).getAbsolutePath() + ";AUTO_SERVER=TRUE;LOCK_TIMEOUT=10000";
    }

    /** Closes the open stores in a folder (their databases close with their last connection). */
    public static void close(File folder) {
        synchronized (STORES) {
            for (Iterator<Map.Entry<String, ArServer>> it = STORES.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, ArServer> store = it.next();
                if (store.getKey().startsWith(folder.getAbsolutePath() + "\n")) {
                    it.remove();
                    store.getValue().closeIdle();
                }
            }
        }
    }

    static List<ProxyManager.PoolInfo> poolInformation() {
        List<ProxyManager.PoolInfo> result = new ArrayList<ProxyManager.PoolInfo>();
        synchronized (STORES) {
            for (ArServer s : STORES.values()) {
                synchronized (s) {
                    int limit = ProxyManager.connectionLimit;
                    result.add(new ProxyManager.PoolInfo(s.serverName, s.idle.size(), s.inUse, limit > 0 ? Math.max(0, limit - s.created) : 0));
                }
            }
        }
        return result;
    }

    // ---- connections

    private <T> T with(Work<T> work) throws ARException {
        Connection c;
        synchronized (this) {
            while (idle.isEmpty() && ProxyManager.connectionLimit > 0 && created >= ProxyManager.connectionLimit) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new ARException(ERR_CONNECT, "Interrupted while waiting for a connection", serverName);
                }
            }
            c = idle.poll();
            if (c == null) {
                try {
                    Properties p = new Properties();
                    p.setProperty("user", "sa");
                    p.setProperty("password", "");
                    c = org.h2.Driver.load().connect(url, p);
                } catch (SQLException e) {
                    throw new ARException(ERR_CONNECT, "Cannot open the store of the AR System server", e.getMessage());
                }
                created++;
            }
            inUse++;
        }
        boolean keep = true;
        try {
            return work.run(c);
        } catch (SQLException e) {
            try {
                keep = c.isValid(1);
            } catch (SQLException e2) {
                keep = false;
            }
            throw new ARException(ERR_STORE, "Database error on the AR System server", e.getMessage());
        } finally {
            synchronized (this) {
                inUse--;
                if (keep) {
                    idle.push(c);
                } else {
                    created--;
                    try {
                        c.close();
                    } catch (SQLException e) {
                        // already broken
                    }
                }
                if (closer == null) {
                    closer = new Thread(new Runnable() {
                        public void run() {
                            closeWhenIdle();
                        }
                    }, CLOSER_NAME + serverName);
                    closer.setDaemon(false);
                    closer.start();
                }
                notifyAll();
            }
        }
    }

    /**
     * Runs on a thread of its own (not a daemon, so a program waits for it to end): once no call
     * is under way and no thread of its thread group but the closers runs that is not a daemon (a
     * command-line tool's main has ended; exec:java runs it in a group of its own), closes the
     * pooled connections, and with the last of them H2 writes the database out and closes it. A
     * command-line tool's stores are thus complete and closed before it ends (H2's own close at exit
     * may find its classes gone, under exec:java). A web application's threads keep running, so its
     * stores stay open and other processes can open them through it at any time.
     */
    private synchronized void closeWhenIdle() {
        try {
            while (inUse > 0 || programRunning()) {
                wait(CLOSE_CHECK_MILLIS);
            }
        } catch (InterruptedException e) {
            // close now
        }
        closeIdle();
        closer = null;
    }

    /** Closes the pooled connections that no call holds. */
    private synchronized void closeIdle() {
        for (Connection c : idle) {
            try {
                c.close();
            } catch (SQLException e) {
                // closing anyway
            }
        }
        created -= idle.size();
        idle.clear();
    }

    /** Whether a thread of this thread's group, other than the closers and the JVM's DestroyJavaVM, runs and is not a daemon. */
    private static boolean programRunning() {
        Thread[] threads = new Thread[Thread.activeCount() + 16];
        int n = Thread.currentThread().getThreadGroup().enumerate(threads);
        for (int i = 0; i < n; i++) {
            String name = threads[i].getName();
            if (!threads[i].isDaemon() && !name.startsWith(CLOSER_NAME) && !name.equals("DestroyJavaVM")) {
                return true;
            }
        }
        return false;
    }

    // ---- schema

    private void createMissing(Connection c) throws SQLException, ARException {
        Set<String> tables = new HashSet<String>();
        try (ResultSet rs = c.getMetaData().getTables(null, "PUBLIC", null, new String[] {"BASE TABLE", "TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        boolean newUsers = false;
        List<FormDefs.Form> joins = new ArrayList<FormDefs.Form>();
        try (Statement s = c.createStatement()) {
            for (FormDefs.Form form : FormDefs.forms().values()) {
                if (form.isJoin()) {
                    joins.add(form);
                    continue;
                }
                String t = quote(form.table);
                s.execute("CREATE SEQUENCE IF NOT EXISTS " + quote(form.table + "_SEQ"));
                if (!tables.contains(form.table)) {
                    s.execute("CREATE TABLE " + t + " (C1 VARCHAR(15) DEFAULT LPAD(CAST(NEXT VALUE FOR "
                            + quote(form.table + "_SEQ") + " AS VARCHAR), 15, '0') PRIMARY KEY)");
                    newUsers |= form.name.equals(USER_FORM);
                }
                Set<String> columns = new HashSet<String>();
                try (ResultSet rs = c.getMetaData().getColumns(null, "PUBLIC", form.table, null)) {
                    while (rs.next()) {
                        columns.add(rs.getString("COLUMN_NAME"));
                    }
                }
                for (FormDefs.Field f : form.fields()) {
                    if (!columns.contains(f.column())) {
                        s.execute("ALTER TABLE " + t + " ADD COLUMN " + f.column() + " " + columnType(f));
                    }
                    if (f.type.equals("attachment") && !columns.contains(f.column() + "_DATA")) {
                        s.execute("ALTER TABLE " + t + " ADD COLUMN " + f.column() + "_DATA BLOB");
                    }
                }
            }
            // a join may be built on a join: create views until no more can be
            for (int pass = 0; !joins.isEmpty() && pass <= joins.size(); pass++) {
                for (Iterator<FormDefs.Form> it = joins.iterator(); it.hasNext();) {
                    try {
                        s.execute(viewSql(it.next()));
                        it.remove();
                    } catch (SQLException e) {
                        if (pass == joins.size()) {
                            throw e;
                        }
                    }
                }
            }
        }
        if (newUsers) {
            Map<Long, Object> admin = new LinkedHashMap<Long, Object>();
            admin.put(101L, "Demo");
            admin.put(104L, ADMIN_GROUP);
            insert(c, FormDefs.form(USER_FORM), null, admin, "Demo");
        }
    }

    private static String columnType(FormDefs.Field f) {
        String type;
        switch (f.type) {
            case "integer":
            case "datetime":
                type = "BIGINT";
                break;
            case "decimal":
                type = "DECIMAL(38, 10)";
                break;
            case "selection":
                type = "INTEGER";
                break;
            default:
                type = "VARCHAR";
        }
        if (f.id == 179) {
            type += " DEFAULT UPPER(REPLACE(CAST(RANDOM_UUID() AS VARCHAR), '-', ''))";
        } else if (f.id == 3) {
            type += " DEFAULT " + NOW;
        } else if (f.id == 6) {
            type += " DEFAULT " + NOW + " ON UPDATE " + NOW;
        } else if (f.id == 7) {
            type += " DEFAULT 0";
        }
        return type;
    }

    private static String viewSql(FormDefs.Form join) throws ARException {
        StringBuilder sql = new StringBuilder("CREATE OR REPLACE VIEW ").append(quote(join.table))
                .append(" AS SELECT P.C1 || '|' || S.C1 AS C1");
        for (FormDefs.Field f : join.fields()) {
            if (f.id == 1) {
                continue;
            }
            String base = (f.side == 'P' ? "P.C" : "S.C") + f.baseId;
            sql.append(", ").append(base).append(" AS ").append(f.column());
            if (f.type.equals("attachment")) {
                sql.append(", ").append(base).append("_DATA AS ").append(f.column()).append("_DATA");
            }
        }
        return sql.append(" FROM ").append(quote(FormDefs.form(join.primary).table)).append(" P JOIN ")
                .append(quote(FormDefs.form(join.secondary).table)).append(" S ON P.C").append(join.primaryKey)
                .append(" = S.C").append(join.secondaryKey).toString();
    }

    private static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }

    // ---- users

    /** Checks the context's credentials; answers the acting user (the impersonated user when set). */
    public String authenticate(ARServerUser context) throws ARException {
        final String user = context.getUser();
        if (user == null || user.length() == 0) {
            throw new ARException(ERR_NO_USER, "A user name must be supplied in the control record", null);
        }
        checkPassword(user, context.getPassword());
        String acting = context.getImpersonatedUser();
        return acting != null && acting.length() > 0 ? acting : user;
    }

    /** Fails with 623 unless the user exists with this password (null is empty). */
    public void checkPassword(String user, String password) throws ARException {
        String stored = userField(user, 102);
        if (stored == null || !stored.equals(password == null ? "" : password)) {
            throw new ARException(ERR_AUTHENTICATION, "Authentication failed", user);
        }
    }

    /** The groups of the context's acting user (none when that user is not in the User form). */
    public Set<String> groups(ARServerUser context) throws ARException {
        return groupsOf(authenticate(context));
    }

    /** Whether the context's acting user is in the group Administrator. */
    public boolean isAdmin(ARServerUser context) throws ARException {
        return groups(context).contains(ADMIN_GROUP);
    }

    private Set<String> groupsOf(String user) throws ARException {
        Set<String> groups = new LinkedHashSet<String>();
        String list = userField(user, 104);
        if (list != null) {
            for (String g : list.split(";")) {
                if (g.trim().length() > 0) {
                    groups.add(g.trim());
                }
            }
        }
        return groups;
    }

    /** A text field of a user's User entry ("" when empty), or null when there is no such user. */
    private String userField(final String user, final long fieldId) throws ARException {
        final FormDefs.Form form = FormDefs.form(USER_FORM);
        return with(new Work<String>() {
            public String run(Connection c) throws SQLException {
                try (PreparedStatement ps = c.prepareStatement("SELECT C" + fieldId + " FROM " + quote(form.table)
                        + " WHERE C101 = ? ORDER BY C1")) {
                    ps.setString(1, user);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) {
                            return null;
                        }
                        String v = rs.getString(1);
                        return v == null ? "" : v;
                    }
                }
            }
        });
    }

    // ---- reading

    /**
     * The entries of a form matching a qualification: the listed fields (null: all), sorted by
     * the sort fields (then by request id), at most max (0: all) from the first-th on. Date
     * literals of the qualification are read with the given format.
     */
    public List<Row> select(ARServerUser context, String formName, String qualification, String[] fieldIds,
            String[] sortIds, boolean descending, final int max, final long first, DateFormat dateFormat) throws ARException {
        String user = authenticate(context);
        FormDefs.Form form = FormDefs.form(formName);
        final List<FormDefs.Field> fields = new ArrayList<FormDefs.Field>();
        if (fieldIds == null) {
            fields.addAll(form.fields());
        } else {
            for (String id : fieldIds) {
                fields.add(form.field(id.trim()));
            }
        }
        final Qualification q = Qualification.translate(form, qualification, user, dateFormat);
        StringBuilder sql = new StringBuilder("SELECT C1");
        for (FormDefs.Field f : fields) {
            sql.append(", ").append(f.column());
            if (f.type.equals("attachment")) {
                sql.append(", ").append(f.column()).append("_DATA");
            }
        }
        sql.append(" FROM ").append(quote(form.table)).append(" WHERE ").append(q.sql).append(" ORDER BY ");
        if (sortIds != null) {
            for (String id : sortIds) {
                sql.append(form.field(id.trim()).column()).append(descending ? " DESC, " : ", ");
            }
        }
        sql.append("C1");
        if (max > 0) {
            sql.append(" LIMIT ").append(max);
        }
        if (first > 0) {
            sql.append(" OFFSET ").append(first);
        }
        final String text = sql.toString();
        return with(new Work<List<Row>>() {
            public List<Row> run(Connection c) throws SQLException {
                List<Row> rows = new ArrayList<Row>();
                try (PreparedStatement ps = c.prepareStatement(text)) {
                    bind(ps, q.params, 1);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            Row row = new Row(rs.getString(1));
                            int column = 2;
                            for (FormDefs.Field f : fields) {
                                row.values.put(f.id, read(rs, column, f));
                                column += f.type.equals("attachment") ? 2 : 1;
                            }
                            rows.add(row);
                        }
                    }
                }
                return rows;
            }
        });
    }

    /** The number of entries of a form matching a qualification. */
    public int count(ARServerUser context, String formName, String qualification, DateFormat dateFormat) throws ARException {
        String user = authenticate(context);
        FormDefs.Form form = FormDefs.form(formName);
        final Qualification q = Qualification.translate(form, qualification, user, dateFormat);
        final String sql = "SELECT COUNT(*) FROM " + quote(form.table) + " WHERE " + q.sql;
        return with(new Work<Integer>() {
            public Integer run(Connection c) throws SQLException {
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    bind(ps, q.params, 1);
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        return rs.getInt(1);
                    }
                }
            }
        });
    }

    private static Object read(ResultSet rs, int column, FormDefs.Field field) throws SQLException {
        Object value = rs.getObject(column);
        if (value == null) {
            return null;
        }
        switch (field.type) {
            case "integer":
            case "datetime":
                return ((Number) value).longValue();
            case "selection":
                return ((Number) value).intValue();
            case "decimal":
                return rs.getBigDecimal(column);
            case "attachment":
                return new FormDefs.Attachment(rs.getString(column), rs.getBytes(column + 1));
            default:
                return rs.getString(column);
        }
    }

    /** The fields of a form (ArsHelper.getFieldList). */
    public Field[] fieldList(ARServerUser context, String formName) throws ARException {
        authenticate(context);
        List<Field> result = new ArrayList<Field>();
        for (FormDefs.Field f : FormDefs.form(formName).fields()) {
            result.add(new Field(new FieldID(f.id)));
        }
        return result.toArray(new Field[result.size()]);
    }

    /** Writes the bytes of an attachment field of an entry to a file (nothing when the field is empty). */
    public void writeBlob(ARServerUser context, String formName, final String entryId, long fieldId, final String path) throws ARException {
        authenticate(context);
        final FormDefs.Form form = FormDefs.form(formName);
        final FormDefs.Field field = form.field(String.valueOf(fieldId));
        if (!field.type.equals("attachment")) {
            throw new ARException(ERR_BAD_VALUE, "Field is not an attachment field", formName + " : " + fieldId);
        }
        byte[] data = with(new Work<byte[]>() {
            public byte[] run(Connection c) throws SQLException, ARException {
                try (PreparedStatement ps = c.prepareStatement("SELECT " + field.column() + "_DATA FROM "
                        + quote(form.table) + " WHERE C1 = ?")) {
                    ps.setString(1, entryId);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) {
                            throw noEntry(form, entryId);
                        }
                        return rs.getBytes(1);
                    }
                }
            }
        });
        if (data != null) {
            try {
                Files.write(Paths.get(path), data);
            } catch (IOException | RuntimeException e) {
                throw new ARException(ERR_BAD_VALUE, "Attachment cannot be written to file", path);
            }
        }
    }

    // ---- writing

    /**
     * Creates an entry from values by field id or name (String, Integer, AttachmentInfo or null;
     * dates in the given format or epoch seconds); answers its request id. 1, 3, 5, 6 are set
     * here, 2 is the acting user unless given, 7 index 0 and 179 a new id unless given.
     */
    public String create(ARServerUser context, String formName, Map<String, Object> items, DateFormat dateFormat) throws ARException {
        final String user = authenticate(context);
        if (PASSWORD_CHANGE_FORM.equals(formName)) {
            changePassword(user, items);
            return null;
        }
        final FormDefs.Form form = writable(formName);
        final Map<Long, Object> values = stored(form, items, dateFormat);
        values.keySet().removeAll(Arrays.asList(1L, 3L, 5L, 6L));
        return with(new Work<String>() {
            public String run(Connection c) throws SQLException, ARException {
                String id = insert(c, form, null, values, user);
                afterWrite(c, form, id, user);
                return id;
            }
        });
    }

    /** Modifies an entry (302 when there is none); 1, 3 and 179 are kept, 5 and 6 set here. */
    public String modify(ARServerUser context, String formName, final String entryId, Map<String, Object> items,
            DateFormat dateFormat) throws ARException {
        final String user = authenticate(context);
        final FormDefs.Form form = writable(formName);
        final Map<Long, Object> values = stored(form, items, dateFormat);
        values.keySet().removeAll(Arrays.asList(1L, 3L, 179L));
        return with(new Work<String>() {
            public String run(Connection c) throws SQLException, ARException {
                if (!update(c, form, entryId, values, user)) {
                    throw noEntry(form, entryId);
                }
                afterWrite(c, form, entryId, user);
                return entryId;
            }
        });
    }

    /**
     * Merges an entry (Entry.merge): merge type 2 (plus flags, e.g. 3074) creates it with a new
     * id; 3 or 4 (e.g. 3075) writes the given fields over the entry with this id, creating it with
     * that id when absent; 1 creates it with this id and fails when it exists. Core fields other
     * than 1, 5 and 6 are written as given.
     */
    public String merge(ARServerUser context, String formName, final String entryId, Map<String, Object> items,
            int mergeType, DateFormat dateFormat) throws ARException {
        final String user = authenticate(context);
        final FormDefs.Form form = writable(formName);
        final Map<Long, Object> values = stored(form, items, dateFormat);
        values.keySet().removeAll(Arrays.asList(1L, 5L, 6L));
        final int how = mergeType & 1023;
        if (how < 1 || how > 4) {
            throw new ARException(ERR_REFUSED, "Unknown merge type", String.valueOf(mergeType));
        }
        return with(new Work<String>() {
            public String run(Connection c) throws SQLException, ARException {
                String id = entryId;
                if (how == 2 || id == null || id.length() == 0) {
                    id = insert(c, form, null, values, user);
                } else if (!exists(c, form, id)) {
                    id = insert(c, form, id, values, user);
                } else if (how == 1) {
                    throw new ARException(ERR_REFUSED, "Entry already exists", form.name + " : " + id);
                } else {
                    update(c, form, id, values, user);
                }
                afterWrite(c, form, id, user);
                return id;
            }
        });
    }

    /** Removes an entry (302 when there is none). */
    public void delete(ARServerUser context, String formName, final String entryId) throws ARException {
        authenticate(context);
        final FormDefs.Form form = writable(formName);
        with(new Work<Void>() {
            public Void run(Connection c) throws SQLException, ARException {
                if (remove(c, form, entryId) == 0) {
                    throw noEntry(form, entryId);
                }
                return null;
            }
        });
    }

    private static FormDefs.Form writable(String formName) throws ARException {
        FormDefs.Form form = FormDefs.form(formName);
        if (form.isJoin()) {
            throw new ARException(ERR_REFUSED, "Entries of a join form are written through its base forms", formName);
        }
        return form;
    }

    private static ARException noEntry(FormDefs.Form form, String id) {
        return new ARException(ERR_NO_ENTRY, "Entry does not exist in database", form.name + " : " + id);
    }

    /** Values by field id in their stored form (see FormDefs.Field.toStored). */
    private static Map<Long, Object> stored(FormDefs.Form form, Map<String, Object> items, DateFormat dateFormat) throws ARException {
        Map<Long, Object> values = new LinkedHashMap<Long, Object>();
        for (Map.Entry<String, Object> item : items.entrySet()) {
            FormDefs.Field field = form.field(item.getKey());
            values.put(field.id, field.toStored(item.getValue(), dateFormat));
        }
        return values;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static boolean exists(Connection c, FormDefs.Form form, String id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM " + quote(form.table) + " WHERE C1 = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** Inserts an entry (a new request id when id is null) with the core values filled in; answers its id. */
    private static String insert(Connection c, FormDefs.Form form, String id, Map<Long, Object> given, String user) throws SQLException {
        if (id == null) {
            do {
                try (Statement s = c.createStatement();
                     ResultSet rs = s.executeQuery("SELECT NEXT VALUE FOR " + quote(form.table + "_SEQ"))) {
                    rs.next();
                    id = String.format("%015d", rs.getLong(1));
                }
            } while (exists(c, form, id));
        }
        Map<Long, Object> values = new LinkedHashMap<Long, Object>(given);
        defaultValue(form, values, 2, user);
        defaultValue(form, values, 3, now());
        defaultValue(form, values, 7, 0);
        defaultValue(form, values, 179, UUID.randomUUID().toString().replace("-", "").toUpperCase());
        values.put(5L, user);
        values.put(6L, now());
        values.keySet().retainAll(form.fields.keySet());
        List<String> columns = new ArrayList<String>();
        List<Object> params = new ArrayList<Object>();
        columns.add("C1");
        params.add(id);
        columnsAndParams(form, values, columns, params);
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + quote(form.table) + " (" + String.join(", ", columns)
                + ") VALUES (" + marks + ")")) {
            bind(ps, params, 1);
            ps.executeUpdate();
        }
        return id;
    }

    private static void defaultValue(FormDefs.Form form, Map<Long, Object> values, long id, Object value) {
        if (values.get(id) == null && form.fields.containsKey(id)) {
            values.put(id, value);
        }
    }

    /** Updates the given fields of an entry and sets 5 and 6; false when there is no such entry. */
    private static boolean update(Connection c, FormDefs.Form form, String id, Map<Long, Object> given, String user) throws SQLException {
        Map<Long, Object> values = new LinkedHashMap<Long, Object>(given);
        values.put(5L, user);
        values.put(6L, now());
        values.keySet().retainAll(form.fields.keySet());
        List<String> columns = new ArrayList<String>();
        List<Object> params = new ArrayList<Object>();
        columnsAndParams(form, values, columns, params);
        params.add(id);
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(form.table)).append(" SET ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
        }
        try (PreparedStatement ps = c.prepareStatement(sql.append(" WHERE C1 = ?").toString())) {
            bind(ps, params, 1);
            return ps.executeUpdate() > 0;
        }
    }

    private static void columnsAndParams(FormDefs.Form form, Map<Long, Object> values, List<String> columns, List<Object> params) {
        for (Map.Entry<Long, Object> v : values.entrySet()) {
            FormDefs.Field field = form.field(v.getKey());
            columns.add(field.column());
            if (field.type.equals("attachment")) {
                FormDefs.Attachment a = (FormDefs.Attachment) v.getValue();
                params.add(a == null ? null : a.name);
                columns.add(field.column() + "_DATA");
                params.add(a == null ? null : a.data);
            } else {
                params.add(v.getValue());
            }
        }
    }

    private static int remove(Connection c, FormDefs.Form form, String id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + quote(form.table) + " WHERE C1 = ?")) {
            ps.setString(1, id);
            return ps.executeUpdate();
        }
    }

    private static void bind(PreparedStatement ps, List<Object> params, int from) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object p = params.get(i);
            if (p == null) {
                ps.setNull(from + i, Types.NULL);
            } else if (p instanceof byte[]) {
                ps.setBytes(from + i, (byte[]) p);
            } else {
                ps.setObject(from + i, p);
            }
        }
    }

    // ---- workflow

    /** The server workflow the project waits on, run after an entry was written. */
    private void afterWrite(Connection c, FormDefs.Form form, String id, String user) throws SQLException, ARException {
        if (form.name.equals(BRANCH_EVALUATION_FORM)) {
            evaluateBranch(c, form, id, user);
        }
        FormDefs.Field status = form.field(7);
        if (status != null && status.type.equals("selection")) {
            try (PreparedStatement ps = c.prepareStatement("SELECT C7 FROM " + quote(form.table) + " WHERE C1 = ?")) {
                ps.setString(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next() && rs.getObject(1) != null
                            && "Delete".equalsIgnoreCase((String) status.toDisplay(rs.getInt(1), null))) {
                        remove(c, form, id);
                    }
                }
            }
        }
    }

    /** Sets 700000001 ("1") when the expression 700000002, read as a qualification on the entry, holds. */
    private static void evaluateBranch(Connection c, FormDefs.Form form, String id, String user) throws SQLException {
        String expression;
        try (PreparedStatement ps = c.prepareStatement("SELECT C700000002 FROM " + quote(form.table) + " WHERE C1 = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                expression = rs.next() ? rs.getString(1) : null;
            }
        }
        if (expression == null) {
            return;
        }
        Object yes;
        Qualification q;
        try {
            yes = form.field("700000001").toStored("1", null);
            q = Qualification.translate(form, expression, user, FormDefs.dateFormat(FormDefs.DEFAULT_DATE_FORMAT, 0));
        } catch (ARException e) {
            return; // an expression the server cannot read does not hold
        }
        boolean holds;
        try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM " + quote(form.table) + " WHERE C1 = ? AND " + q.sql)) {
            ps.setString(1, id);
            bind(ps, q.params, 2);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                holds = rs.getInt(1) > 0;
            }
        }
        if (holds) {
            try (PreparedStatement ps = c.prepareStatement("UPDATE " + quote(form.table) + " SET C700000001 = ? WHERE C1 = ?")) {
                bind(ps, Collections.singletonList(yes), 1);
                ps.setString(2, id);
                ps.executeUpdate();
            }
        }
    }

    /** User Password Change: 101 login, 102 current password, 123 new, 125 confirmation. */
    private void changePassword(String user, Map<String, Object> items) throws ARException {
        final String login = text(items.get("101"));
        String current = text(items.get("102"));
        final String password = text(items.get("123"));
        if (login.length() == 0) {
            throw new ARException(ERR_REFUSED, "Password change failed", "A login name must be given.");
        }
        if (!login.equals(user) && !groupsOf(user).contains(ADMIN_GROUP)) {
            throw new ARException(ERR_REFUSED, "Password change failed", "Only the user or an administrator may change a password.");
        }
        String stored = userField(login, 102);
        if (stored == null || !stored.equals(current)) {
            throw new ARException(ERR_REFUSED, "Password change failed", "The current password is incorrect.");
        }
        if (!password.equals(text(items.get("125")))) {
            throw new ARException(ERR_REFUSED, "Password change failed", "The new password and its confirmation do not match.");
        }
        final FormDefs.Form form = FormDefs.form(USER_FORM);
        final String by = user;
        with(new Work<Void>() {
            public Void run(Connection c) throws SQLException {
                try (PreparedStatement ps = c.prepareStatement("UPDATE " + quote(form.table) + " SET C102 = ?, C5 = ?, C6 = ?"
                        + (form.field(124) != null ? ", C124 = NULL" : "") + " WHERE C101 = ?")) {
                    bind(ps, Arrays.<Object>asList(password.length() == 0 ? null : password, by, now(), login), 1);
                    ps.executeUpdate();
                }
                return null;
            }
        });
    }

    private static String text(Object value) {
        if (value instanceof Value) {
            value = ((Value) value).getValue();
        }
        return value == null ? "" : value.toString();
    }

    /** The definition of a form as text (Util.ARExport). */
    public String export(ARServerUser context, String formName) throws ARException {
        authenticate(context);
        return FormDefs.export(FormDefs.form(formName));
    }
}
