/*
 * Forum record that ForumClient.toForum fills from a server forum struct.
 */
package app.core.data.forum;

public class Forum {
    public String id;
    public String name;
    /** "-1" at the root. */
    public String parentId;
    public boolean isCategory;
    public boolean isUnread;
}
