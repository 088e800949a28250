// Stand-in for the host API type com.atlassian.sal.api.transaction.TransactionTemplate: only the members that the plug-ins call.
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> action);
}
