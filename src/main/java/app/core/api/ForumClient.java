/*
 * Wraps one XML-RPC endpoint. Each instance method sends one named server method with its
 * arguments and returns the answer struct as a map, unchanged. The static helpers then read those
 * maps: toResult copies the result flag and result_text, the to* converters copy struct keys into
 * Topic, Forum and Conversation fields, and the URL builders derive web addresses from a module's
 * href. Callers supply the session string on every call. The only state is the XMLRPCClient made
 * in the constructor.
 */
package app.core.api;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.common.api.ForumApi;
import app.common.model.forum.Conversation;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumModule;
import app.core.data.forum.Topic;
import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;

/**
 * XML-RPC client of the forum server. Each method is one server call and returns the answer
 * struct; the static to* methods turn structs into models.
 */
public class ForumClient {

    /**
     * ForumManager.toDataResult puts a List<Topic> in data, and only on success; ActionResult
     * instead carries the whole answer map.
     */
    public static class DataResult extends ForumApi.Result<Object> {
    }

    public static class ActionResult extends ForumApi.Result<Object> {
    }

    /**
     * Set once by the constructor; every call below goes through it.
     */
    public XMLRPCClient client;

    /** href is the endpoint, e.g. http://localhost:8091/xmlrpc */
    public ForumClient(String href) {
        // A bad href fails right here as an unchecked IllegalArgumentException wrapping the
        // MalformedURLException, so creating a client never needs a checked catch.
        try {
            // The server (Apache XML-RPC) sends strings as untyped <value> text.
            client = new XMLRPCClient(new URL(href), XMLRPCClient.FLAGS_DEFAULT_TYPE_STRING);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** Calls a method; null parameters are sent as "". */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> call(String method, Object... params) throws XMLRPCException {
        // Rewrites the varargs array in place. login(null, "x") therefore sends "", "x", and an
        // array a caller passes directly is changed as well.
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null)
                params[i] = "";
        }
        // aXMLRPC answers structs as java.util.HashMap
        return (HashMap<String, Object>) client.call(method, params);
    }

    /**
     * ForumManager passes "" for both arguments to get a guest session, and real credentials for a
     * user sign-in.
     */
    public HashMap<String, Object> login(String userName, String password) throws XMLRPCException {
        return call("login", userName, password);
    }

    public HashMap<String, Object> getConfig() throws XMLRPCException {
        return call("get_config");
    }

    public HashMap<String, Object> getForums(String session) throws XMLRPCException {
        return call("get_forums", session);
    }

    /**
     * start and end are inclusive item indexes. ForumManager sends page*size and page*size+size-1,
     * so page 0 of 20 asks for 0 to 19.
     */
    public HashMap<String, Object> getTopics(String session, String forumId, int start, int end, String mode) throws XMLRPCException {
        return call("get_topics", session, forumId, start, end, mode);
    }

    public HashMap<String, Object> getSubscribedTopics(String session, int start, int end) throws XMLRPCException {
        return call("get_subscribed_topics", session, start, end);
    }

    public HashMap<String, Object> getSubscribedForums(String session) throws XMLRPCException {
        return call("get_subscribed_forums", session);
    }

    public HashMap<String, Object> getParticipatedTopics(String session, int start, int end, String userName, String userId) throws XMLRPCException {
        return call("get_participated_topics", session, start, end, userName, userId);
    }

    public HashMap<String, Object> getUnreadTopics(String session, int start, int end) throws XMLRPCException {
        return call("get_unread_topics", session, start, end);
    }

    public HashMap<String, Object> getTimelineTopics(String session, int start, int end) throws XMLRPCException {
        return call("get_timeline_topics", session, start, end);
    }

    public HashMap<String, Object> getTopicsStartedBy(String session, String userName, String userId) throws XMLRPCException {
        return call("get_topics_started_by", session, userName, userId);
    }

    public HashMap<String, Object> getTopicsRepliedBy(String session, String userName, String userId) throws XMLRPCException {
        return call("get_topics_replied_by", session, userName, userId);
    }

    public HashMap<String, Object> searchTopics(String session, int start, int end, String query) throws XMLRPCException {
        return call("search_topics", session, start, end, query);
    }

    public HashMap<String, Object> subscribeTopic(String session, String topicId) throws XMLRPCException {
        return call("subscribe_topic", session, topicId);
    }

    public HashMap<String, Object> unsubscribeTopic(String session, String topicId) throws XMLRPCException {
        return call("unsubscribe_topic", session, topicId);
    }

    public HashMap<String, Object> newTopic(String session, String forumId, String subject, String body) throws XMLRPCException {
        return call("new_topic", session, forumId, subject, body);
    }

    public HashMap<String, Object> getConversations(String session, int start, int end) throws XMLRPCException {
        return call("get_conversations", session, start, end);
    }

    /**
     * The recipients array goes out as an XML-RPC array of strings.
     */
    public HashMap<String, Object> newConversation(String session, String[] recipients, String subject, String body) throws XMLRPCException {
        return call("new_conversation", session, recipients, subject, body);
    }

    // Conversions

    /** Fills success from result and message from result_text. */
    public static <R extends ForumApi.Result<?>> R toResult(R result, HashMap<String, Object> answer) {
        // success is true only when "result" is Boolean TRUE; a missing key or any other value
        // gives false. message stays null when there is no result_text.
        result.success = Boolean.TRUE.equals(answer.get("result"));
        result.message = (String) answer.get("result_text");
        return result;
    }

    /** success <- result, message <- result_text, data <- the whole answer. */
    public static ActionResult toActionResult(HashMap<String, Object> answer) {
        // toResult returns the same instance, so the ActionResult type is kept without a cast.
        ActionResult result = toResult(new ActionResult(), answer);
        result.data = answer;
        return result;
    }

    /**
     * Missing keys give null strings, false flags, zero counts and null dates. A value of another
     * type than the cast expects throws ClassCastException. The permission flags that are not read
     * here, such as canDelete, keep their default false.
     */
    public static Topic toTopic(Map<String, Object> map) {
        Topic topic = new Topic();
        topic.forumId = (String) map.get("forum_id");
        topic.topicId = (String) map.get("topic_id");
        topic.title = (String) map.get("title");
        topic.authorName = (String) map.get("author_name");
        topic.authorDisplayName = (String) map.get("author_display_name");
        topic.authorUserName = (String) map.get("author_user_name");
        topic.shortContent = (String) map.get("short_content");
        topic.avatarUrl = (String) map.get("avatar_url");
        topic.isClosed = Boolean.TRUE.equals(map.get("is_closed"));
        topic.isDeleted = Boolean.TRUE.equals(map.get("is_deleted"));
        topic.isUnread = Boolean.TRUE.equals(map.get("is_unread"));
        topic.isSubscribed = Boolean.TRUE.equals(map.get("is_subscribed"));
        topic.canSubscribe = Boolean.TRUE.equals(map.get("can_subscribe"));
        topic.isSticky = Boolean.TRUE.equals(map.get("is_sticky"));
        topic.isAnnouncement = Boolean.TRUE.equals(map.get("is_announcement"));
        // Counts go through toInt, so an absent count becomes 0 instead of throwing.
        topic.replyCount = toInt(map.get("reply_count"));
        topic.viewCount = toInt(map.get("view_count"));
        topic.likeCount = toInt(map.get("like_count"));
        // The struct must already carry these as Date objects, because they are cast and not
        // parsed.
        topic.postTime = (Date) map.get("post_time");
        topic.lastReplyTime = (Date) map.get("last_reply_time");
        return topic;
    }

    public static Forum toForum(Map<String, Object> map) {
        Forum forum = new Forum();
        forum.id = (String) map.get("id");
        forum.name = (String) map.get("name");
        forum.parentId = (String) map.get("parent_id");
        // Absent flags read as false, so a forum counts as a category only when the server says
        // so.
        forum.isCategory = Boolean.TRUE.equals(map.get("is_category"));
        forum.isUnread = Boolean.TRUE.equals(map.get("is_unread"));
        return forum;
    }

    @SuppressWarnings("unchecked")
    public static Conversation toConversation(Map<String, Object> map) {
        Conversation conversation = new Conversation();
        conversation.id = (String) map.get("id");
        conversation.title = (String) map.get("title");
        conversation.authorId = (String) map.get("author_id");
        conversation.date = (Date) map.get("date");
        // user id -> HashMap struct {username: byte[], icon_url}
        conversation.participants = (HashMap<String, Object>) map.get("participants");
        return conversation;
    }

    /** An XML-RPC array of topic structs (null: none) as a mutable list. */
    @SuppressWarnings("unchecked")
    public static List<Topic> toTopics(Object array) {
        // A null array yields an empty list, never null. Each element must be a struct map, or the
        // cast throws.
        List<Topic> topics = new ArrayList<Topic>();
        if (array != null) {
            for (Object item : (Object[]) array)
                topics.add(toTopic((Map<String, Object>) item));
        }
        return topics;
    }

    @SuppressWarnings("unchecked")
    public static List<Forum> toForums(Object array) {
        List<Forum> forums = new ArrayList<Forum>();
        if (array != null) {
            for (Object item : (Object[]) array)
                forums.add(toForum((Map<String, Object>) item));
        }
        return forums;
    }

    @SuppressWarnings("unchecked")
    public static List<Conversation> toConversations(Object array) {
        List<Conversation> conversations = new ArrayList<Conversation>();
        if (array != null) {
            for (Object item : (Object[]) array)
                conversations.add(toConversation((Map<String, Object>) item));
        }
        return conversations;
    }

    /**
     * null gives 0. Any Number is narrowed with intValue, so a Double 3.7 gives 3. A non-Number
     * value throws ClassCastException.
     */
    public static int toInt(Object value) {
        return value == null ? 0 : ((Number) value).intValue();
    }

    // Web addresses

    /** site + "/topic/" (or "/announcement/") + id-slug + "?f=" + forumId */
    public static String buildTopicUrl(ForumModule module, String topicId, String title, String forumId, boolean isAnnouncement) {
        return getSite(module) + (isAnnouncement ? "/announcement/" : "/topic/") + topicId + "-" + slug(title)
                + "?f=" + forumId;
    }

    /**
     * Same site part as topic links, followed by the plain id with no slug.
     */
    public static String buildConversationUrl(ForumModule module, String conversationId) {
        return getSite(module) + "/conversation/" + conversationId;
    }

    /** scheme://host[:port] of the module's href. */
    public static String getSite(ForumModule module) {
        // Keeps only scheme, host and explicit port, so the path and query are dropped. getPort is
        // -1 when the href names no port, and then no ":" is added. URI.create throws
        // IllegalArgumentException for an href it cannot parse.
        URI uri = URI.create(module.href);
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
    }

    /** Lower case, runs of non-alphanumerics -> "-", no "-" at either end. */
    public static String slug(String title) {
        // Locale.ROOT keeps lower-casing the same on every device locale. Letters outside a-z
        // count as separators: "Über uns" becomes "über uns", then "-ber-uns", then "ber-uns" once
        // the edge dashes are trimmed.
        return title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
    }
}
