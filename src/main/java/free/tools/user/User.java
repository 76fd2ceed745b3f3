/*
 * Extends the Bmob user with extra fields and keeps the current user in a static cache until it is
 * cleared.
 */
package free.tools.user;

import cn.bmob.v3.BmobUser;

public class User extends BmobUser {
    private static User currentUser;
    public Boolean main;

    public Boolean verified;

    public String message;
    public String serial;
    public String arch;

    public String beginDate;

    public static User getCachedUser() {
        if (currentUser == null) {
            currentUser = User.getCurrentUser(User.class);
        }
        return currentUser;
    }

    public static void clearSession() {
        currentUser = null;
        logOut();
    }

    public static void clearCachedUser() {
        currentUser = null;
    }


    public boolean isVerified() {
        Boolean b = getEmailVerified();
        // Returns true if the email is verified; otherwise it returns true unless verified is
        // explicitly false.
        return b != null && b ? true : verified == null || verified ? true : false;

    }

    public UserData data;

    public boolean isMain() {
        // A null main counts as false.
        return main == null || !main ? false : true;
    }


}
