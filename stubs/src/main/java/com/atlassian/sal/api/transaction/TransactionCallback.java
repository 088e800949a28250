// Stand-in for the host API type com.atlassian.sal.api.transaction.TransactionCallback: only the members that the plug-ins call.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
    T doInTransaction();
}
