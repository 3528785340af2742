/*
 * Holds the conversation list that ForumManager.getConversations puts in a successful result.
 */
package app.common.model.forum;

import java.util.List;

public class ConversationList {
    public List<Conversation> conversations;
}
