/*
 * Holds the signed-in account's fields in memory. Each setter writes its field and then, when
 * persist is true, stores the whole profile through Session.instance. Assigning a public field
 * directly skips that step, so such a change is saved only when a later setter with persist true,
 * or clear, runs.
 */
package app.controller;

import app.data.Session;

/**
 * The signed-in account: login (the device's id on the API) and password, the access token, and
 * the user's nick and profile data. A setter with persist set also stores the value in the Session.
 */
public class UserProfile {
    public String login;
    public String password;
    public String nick;
    public String name;
    public String email;
    public String picture;
    public String phone;
    public String token;
    public boolean verified;
    public boolean loggedIn;

    public UserProfile() {
    }

    /**
     * This constructor leaves picture, phone and token null and saves nothing to the Session.
     */
    public UserProfile(String login, String password, String nick, String name, String email, boolean verified, boolean loggedIn) {
        this.login = login;
        this.password = password;
        this.nick = nick;
        this.name = name;
        this.email = email;
        this.verified = verified;
        this.loggedIn = loggedIn;
    }

    /** The "@domain" part of the login, or "" when it has none. */
    public String getDomain() {
        if (login == null || login.indexOf('@') < 0) {
            return "";
        }
        return login.substring(login.lastIndexOf('@'));
    }

    public void setName(String name, boolean persist) {
        this.name = name;
        save(persist);
    }

    public void setEmail(String email, boolean persist) {
        this.email = email;
        save(persist);
    }

    public void setPicture(String picture, boolean persist) {
        this.picture = picture;
        save(persist);
    }

    public void setPhone(String phone, boolean persist) {
        this.phone = phone;
        save(persist);
    }

    public void setToken(String token, boolean persist) {
        this.token = token;
        save(persist);
    }

    public void setVerified(boolean verified, boolean persist) {
        this.verified = verified;
        save(persist);
    }

    public void setLoggedIn(boolean loggedIn, boolean persist) {
        this.loggedIn = loggedIn;
        save(persist);
    }

    /** Forgets the account, in memory and in the Session. */
    public void clear() {
        login = password = nick = name = email = picture = phone = token = null;
        verified = false;
        loggedIn = false;
        // Persistence is unconditional here, so the emptied profile replaces the stored one
        // whenever a Session exists.
        save(true);
    }

    private void save(boolean persist) {
        // When Session.instance is null, nothing is stored and no error is raised, so the value
        // lives only in memory.
        if (persist && Session.instance != null) {
            Session.instance.setProfile(this);
        }
    }
}
