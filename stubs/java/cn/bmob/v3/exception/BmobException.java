// Stands in for the Bmob cloud SDK's BmobException: the error a cloud call answers with.
package cn.bmob.v3.exception;

public class BmobException extends Exception {
    /** Error code of every answer here: this build has no Bmob cloud service. */
    public static final int NO_SERVICE = -1;

    private final int errorCode;

    public BmobException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public BmobException(String message) {
        this(NO_SERVICE, message);
    }

    /** The answer of every query and update: there is no cloud service to ask. */
    public static BmobException noService() {
        return new BmobException(NO_SERVICE, "No Bmob cloud service in this build: not signed in, nothing stored in the cloud");
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "BmobException(" + errorCode + "): " + getMessage();
    }
}
