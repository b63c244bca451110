/*
 * Holds the signed-in user's identifiers, login, password and login state in static fields, so the
 * whole process shares a single user at a time. Each field stays null until its setter runs, and
 * nothing here clears them.
 */
package valremex.qmobile.Objects;

/**
 * Permite saber el estado de autenticacion de un usuario
 */
public class User {
    private static String UserId;
    private static String Logid;
    private static String Login;
    private static String Password;
    /**
     * The logged-in state is kept as a String, not a boolean, so its meaning depends on the text
     * callers store.
     */
    private static String isLogged;
    /**
     * Boxed, so it reads as null before setLastLoggedIn is called.
     */
    private static Boolean LastLoggedIn;
    private static String UserTypeId;

    public static String getUserId() {
        return UserId;
    }

    public static void setUserId(String userId) {
        UserId = userId;
    }

    public static String getUserTypeId() {
        return UserTypeId;
    }

    public static void setUserTypeId(String userTypeId) {
        UserTypeId = userTypeId;
    }

    public static Boolean getLastLoggedIn() {
        return LastLoggedIn;
    }

    public static void setLastLoggedIn(Boolean lastLoggedIn) {
        LastLoggedIn = lastLoggedIn;
    }

    public static String getIsLogged() {
        return isLogged;
    }

    public static void setIsLogged(String logged) {
        isLogged = logged;
    }

    public static String getPassword() {
        return Password;
    }

    public static void setPassword(String password) {
        Password = password;
    }

    public static String getLogin() {
        return Login;
    }

    public static void setLogin(String login) {
        Login = login;
    }

    public static String getLogid() {
        return Logid;
    }

    public static void setLogid(String logid) {
        Logid = logid;
    }
}
