// Stands in for the Bmob cloud SDK's QueryListener: the callback a query answers through.
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class QueryListener<T> {
    /** Exactly one of result and e is null: e != null means the query failed. */
    public abstract void done(T result, BmobException e);
}
