// Stand-in for the host API type com.atlassian.activeobjects.external.ActiveObjects: only the members that the plug-ins call.
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;
import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import java.util.function.Consumer;

public interface ActiveObjects {
    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);
    <T extends RawEntity<K>, K> T[] find(Class<T> type);
    <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);
    <T extends RawEntity<K>, K> void stream(Class<T> type, Consumer<T> callback);
    void delete(RawEntity<?>... entities);
    <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters);
    <T> T executeInTransaction(TransactionCallback<T> callback);
    void flush(RawEntity<?>... entities);
    void flushAll();
}
