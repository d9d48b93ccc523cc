package account;

import android.content.Context;

/** Who is logged in: the login method (LoginActivity.METHOD_ADMIN, METHOD_OPERATOR ...). */
public class UserSession {
    public static final UserSession instance = new UserSession();
    public int role;

    public static UserSession getInstance(Context context) {
        return instance;
    }

    public void setRole(int role) {
        this.role = role;
    }
}
