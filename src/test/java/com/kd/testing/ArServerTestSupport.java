package com.kd.testing;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import com.kd.kineticSurvey.beans.InitialProperties;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.ksr.cache.AnswerCache;
import com.kd.ksr.cache.PageCache;
import com.kd.ksr.cache.TemplateCache;
import com.remedy.arsys.api.ArServer;

/**
 * Shared setup for tests that run the project's own code against the AR server stand-in.
 * Use as a rule: {@code @Rule public ArServerTestSupport ar = new ArServerTestSupport();}
 * Before each test it
 * <ul>
 * <li>points the stand-in at a fresh store folder (system property {@code arserver.standin.dir})
 * and the context path ({@code SurveyUtilities.CONTEXT_BASE_PATH}: logs, surveys, work) at a
 * fresh folder;</li>
 * <li>loads RemedyHandler's properties: the initial ones with DEFAULT_USER=Demo, DEFAULT_PWD=NULL
 * (read as empty: the stand-in server's own administrator), DEFAULT_SERVER={@link #SERVER};</li>
 * <li>drops RemedyHandler's default context and the template, page and answer caches, then logs
 * the default user in (which creates the store).</li>
 * </ul>
 * {@link #sql} puts records in with plain SQL, as an administrator would (tables and columns as
 * ArServer describes: {@code INSERT INTO KS_SRV_SurveyTemplate (C179, C7) VALUES (?, ?)}).
 */
public class ArServerTestSupport extends ExternalResource {
    /** The AR server name the tests log in to. */
    public static final String SERVER = "standin";

    private final TemporaryFolder folder = new TemporaryFolder();
    private File store;

    @Override
    protected void before() throws Throwable {
        folder.create();
        store = folder.newFolder("arserver");
        System.setProperty(ArServer.FOLDER_PROPERTY, store.getAbsolutePath());
        SurveyUtilities.CONTEXT_BASE_PATH = folder.newFolder("context").getAbsolutePath() + File.separator;
        Properties p = InitialProperties.getInitialProperties();
        p.setProperty("DEFAULT_USER", "Demo");
        p.setProperty("DEFAULT_PWD", "NULL");
        p.setProperty("DEFAULT_SERVER", SERVER);
        p.setProperty("DEFAULT_LOG_LEVEL", "WARN");
        RemedyHandler.loadProperties(p);
        RemedyHandler.setDefaultHelperContext(null);
        TemplateCache.clear();
        PageCache.clear();
        AnswerCache.clear();
        RemedyHandler.getDefaultHelperContext();
    }

    @Override
    protected void after() {
        ArServer.close(store);
        System.clearProperty(ArServer.FOLDER_PROPERTY);
        folder.delete();
    }

    /** Runs an SQL statement with parameters on the store; answers the update count. */
    public int sql(String statement, Object... params) throws Exception {
        return sqlOn(store, SERVER, statement, params);
    }

    /** Runs an SQL statement with parameters on the store of the given AR server in the given folder; answers the update count. */
    public static int sqlOn(File folder, String server, String statement, Object... params) throws SQLException {
        try (Connection c = DriverManager.getConnection(ArServer.jdbcUrl(folder, server), "sa", "");
             PreparedStatement ps = c.prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }
}
