// Stands in for the Bmob cloud SDK's BmobUser: the signed-in account; here nobody is ever signed in.
package cn.bmob.v3;

public class BmobUser extends BmobObject {
    private Boolean emailVerified;

    /** The signed-in user as an instance of userClass: always null, there is no sign-in service here. */
    public static <T> T getCurrentUser(Class<T> userClass) {
        return null;
    }

    /** Ends the session: there is none to end. */
    public static void logOut() {
    }

    /** Null when unknown, as for a user the cloud never answered for. */
    public Boolean getEmailVerified() {
        return emailVerified;
    }
}
