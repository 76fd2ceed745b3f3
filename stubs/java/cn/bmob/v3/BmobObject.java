// Stands in for the Bmob cloud SDK's BmobObject: a row of a cloud table; here there is no cloud.
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

public class BmobObject {
    private String objectId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /** Saves this object's fields under its own id: answers at once that there is no cloud service. */
    public void update(UpdateListener listener) {
        update(objectId, listener);
    }

    /** Saves this object's fields under objectId: answers at once that there is no cloud service. */
    public void update(String objectId, UpdateListener listener) {
        if (listener != null) {
            listener.done(BmobException.noService());
        }
    }
}
