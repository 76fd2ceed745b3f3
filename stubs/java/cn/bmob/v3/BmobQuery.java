// Stands in for the Bmob cloud SDK's BmobQuery: fetches rows of a cloud table; here there is no cloud.
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

public class BmobQuery<T> {
    /** Fetches the row objectId: answers at once with done(null, BmobException) saying there is no cloud service. */
    public void getObject(String objectId, QueryListener<T> listener) {
        if (listener != null) {
            listener.done(null, BmobException.noService());
        }
    }
}
