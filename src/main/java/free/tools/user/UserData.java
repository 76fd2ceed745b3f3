/*
 * Holds per-user device and payment details as a Bmob object; the setters fill fields, and
 * updateUserName sends changes to the server.
 */
package free.tools.user;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

public class UserData extends BmobObject {
    private String device;
    private String version;
    private String payTime;

    private Integer buildSDK;
    private String display;
    private String machine;

    private String userName;

    public void setBuildSDK(int buildSDK) {
        this.buildSDK = buildSDK;
    }

    public void setMachine(String machine) {
        this.machine = machine;
    }

    /**
     * Sets the name, then sends an update. With an id, the update targets that id; without one, it
     * uses the no-id update form. Errors are only printed.
     */
    public void updateUserName(String name, String id) {
        userName = name;
        UpdateListener updateListener = new UpdateListener() {
            @Override
            public void done(BmobException e) {
	            if (e != null) {
		            e.printStackTrace();
	            }
            }
        };

        if (id == null) {
            update(updateListener);
        }
        else {
            update(id,updateListener);
        }
    }

    public void setDisplay(String display) {
        this.display = display;
    }


    public void setDevice(String device) {
        this.device = device;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns this so calls can be chained.
     */
    public UserData setPayTime(String cardDate) {
        this.payTime = cardDate;
        return this;
    }


    public void setUserName(String userName) {
        this.userName =userName;
    }
}
