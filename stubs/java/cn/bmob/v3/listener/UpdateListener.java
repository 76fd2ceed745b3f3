// Stands in for the Bmob cloud SDK's UpdateListener: the callback an update answers through.
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class UpdateListener {
    /** e == null means the update was saved. */
    public abstract void done(BmobException e);
}
