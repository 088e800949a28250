// Stand-in for the host's Active Objects service: net.java.ao 0.8.2 over an HSQLDB database of its
// own in the home folder (its migrate drops the tables it does not know), with the tables of the
// plug-in's ao module named AO_<hash of the plug-in key>_<TABLE> and created at start; as in the
// host, their ids start at 1 (HSQLDB's identity would start at 0). One transaction runs at a time:
// net.java.ao hands every thread the same entity object.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.function.Consumer;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.Table;
import net.java.ao.schema.UnderscoreFieldNameConverter;

public class ActiveObjectsStore implements ActiveObjects {
    private final String url_m;
    private final EntityManager entityManager_m;

    @SuppressWarnings("unchecked")
    public ActiveObjectsStore(String url, String pluginKey, Class<?>... entities) throws SQLException {
        url_m = url;
        String prefix = String.format("AO_%06X_", pluginKey.hashCode() & 0xFFFFFF);
        entityManager_m = new EntityManager(url, "SA", "");
        entityManager_m.setFieldNameConverter(new UnderscoreFieldNameConverter(true));
        entityManager_m.setTableNameConverter(type -> prefix
                + (type.isAnnotationPresent(Table.class) ? type.getAnnotation(Table.class).value() : type.getSimpleName()).toUpperCase(Locale.ROOT));
        entityManager_m.migrate((Class<? extends RawEntity<?>>[]) entities);
        try (Connection connection = DriverManager.getConnection(url, "SA", ""); Statement st = connection.createStatement()) {
            for (Class<?> entity : entities) {
                String table = entityManager_m.getTableNameConverter().getName((Class<? extends RawEntity<?>>) entity);
                try (ResultSet next = st.executeQuery("SELECT COALESCE(MAX(id), 0) + 1 FROM " + table)) {
                    next.next();
                    st.execute("ALTER TABLE " + table + " ALTER COLUMN id RESTART WITH " + next.getLong(1));
                }
            }
        }
    }

    private static IllegalStateException failure(SQLException e) {
        return new IllegalStateException(e);
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            return entityManager_m.create(type, params);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        try {
            return entityManager_m.find(type);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager_m.find(type, query);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Consumer<T> callback) {
        // Loads all rows at once through find, where ActiveObjects streams read-only entities in
        // batches.
        for (T entity : find(type)) {
            callback.accept(entity);
        }
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        try {
            entityManager_m.delete(entities);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        // Finds the matching rows as entities and deletes them, where ActiveObjects runs one SQL
        // DELETE; the count returned is the number found.
        RawEntity<?>[] found = find((Class) type, Query.select().where(criteria, parameters));
        delete(found);
        return found.length;
    }

    @Override
    public synchronized <T> T executeInTransaction(TransactionCallback<T> callback) {
        // No database transaction is opened here, so changes made before the callback throws are
        // kept, where ActiveObjects rolls them back.
        return callback.doInTransaction();
    }

    @Override
    public void flush(RawEntity<?>... entities) {
        entityManager_m.flush(entities);
    }

    @Override
    public void flushAll() {
        entityManager_m.flushAll();
    }

    public void close() {
        try (Connection connection = DriverManager.getConnection(url_m, "SA", ""); Statement st = connection.createStatement()) {
            st.execute("SHUTDOWN");
        } catch (SQLException ignored) {
        }
    }
}
