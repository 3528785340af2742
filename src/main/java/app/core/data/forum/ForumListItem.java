package app.core.data.forum;

/**
 * One row of a topic list: a forum (id, name, unread flag) or a topic with the topic's fields.
 */
public class ForumListItem extends Topic {

    /** The ordinal is the list view type. */
    public enum ItemType {
        Forum, Topic
    }

    public ItemType type;

    public String forumName;
}
