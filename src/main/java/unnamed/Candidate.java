/*
 * Immutable record of one stored login: the title shown to the user, plus the username and
 * password to fill.
 */
package unnamed;

public final class Candidate {
    public final String title;
    public final String username;
    public final String password;

    public Candidate(String title, String username, String password) {
        this.title = title;
        this.username = username;
        this.password = password;
    }
}
