package app.common.model.forum;

/**
 * A forum the app talks to: its settings and the signed-in user.
 */
public class ForumModule {
    public long id;
    public String name;
    public String href;
    public String version;
    public String userId;
    public String userName;

    public boolean isSignedIn() {
        return userId != null;
    }
}
