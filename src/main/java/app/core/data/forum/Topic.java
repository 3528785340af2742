/*
 * Topic record that ForumClient.toTopic fills from a server struct; ForumListItem extends it for
 * list rows. Absent counts stay zero and absent dates stay null.
 */
package app.core.data.forum;

import java.util.Date;

public class Topic {
    public String forumId;
    public String topicId;
    public String title;
    public String authorName;
    public String authorDisplayName;
    public String authorUserName;
    public String shortContent;
    public String avatarUrl;

    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean isUnread;
    public boolean isSubscribed;
    /**
     * canDelete through isApproved are not read by toTopic, so they stay false after conversion.
     */
    public boolean canDelete;
    public boolean canClose;
    public boolean canStick;
    public boolean canMove;
    public boolean canRename;
    public boolean isApproved;
    public boolean canSubscribe;

    public int replyCount;
    public int viewCount;
    public int likeCount;

    public Date lastReplyTime;
    public Date postTime;
}
