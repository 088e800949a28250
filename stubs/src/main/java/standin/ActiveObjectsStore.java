// Stand-in for the host's Active Objects service: net.java.ao 0.8.2 over an HSQLDB database of its
// own in the home folder (its migrate drops the tables it does not know), with the tables of the
// plug-in's ao module named AO_<hash of the plug-in key>_<TABLE> and created at start.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.sql.SQLException;
import java.util.Locale;
import java.util.function.Consumer;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.Table;
import net.java.ao.schema.UnderscoreFieldNameConverter;

public class ActiveObjectsStore implements ActiveObjects {
    private final EntityManager entityManager_m;

    @SuppressWarnings("unchecked")
    public ActiveObjectsStore(String url, String pluginKey, Class<?>... entities) throws SQLException {
        String prefix = String.format("AO_%06X_", pluginKey.hashCode() & 0xFFFFFF);
        entityManager_m = new EntityManager(url, "SA", "");
        entityManager_m.setFieldNameConverter(new UnderscoreFieldNameConverter(true));
        entityManager_m.setTableNameConverter(type -> prefix
                + (type.isAnnotationPresent(Table.class) ? type.getAnnotation(Table.class).value() : type.getSimpleName()).toUpperCase(Locale.ROOT));
        entityManager_m.migrate((Class<? extends RawEntity<?>>[]) entities);
        // Ids start at 1, as the host's do; HSQLDB's identity would start at 0.
        try (java.sql.Connection connection = entityManager_m.getProvider().getConnection()) {
            for (Class<?> entity : entities) {
                if (!net.java.ao.Entity.class.isAssignableFrom(entity)) {
                    continue;
                }
                String table = entityManager_m.getTableNameConverter().getName((Class<? extends RawEntity<?>>) entity);
                java.sql.ResultSet max = connection.createStatement().executeQuery("SELECT COALESCE(MAX(ID), 0) + 1 FROM " + table);
                max.next();
                connection.createStatement().execute("ALTER TABLE " + table + " ALTER COLUMN ID RESTART WITH " + max.getLong(1));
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
        RawEntity<?>[] found = find((Class) type, Query.select().where(criteria, parameters));
        delete(found);
        return found.length;
    }

    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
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
}
