/*
 * Keeps the app's single forum module and makes every server call through a ForumClient.
 * Everything is created lazily: getModule builds the module from resources, getClient builds the
 * client from its href, and getSession signs in as a guest on first need, so any public call can
 * come first. The moduleId argument selects nothing, because getModule returns the one cached
 * module for any id. Forum lists are cached on the module. Topic-list calls throw on a refused
 * answer, while actions and some lists return result objects with success false instead.
 */
package app.core.data.forum;

import android.content.Context;
import android.content.res.Resources;

import com.learn.german.chi.R;

import java.util.HashMap;
import java.util.List;

import app.common.api.ForumApi;
import app.common.model.forum.ConversationList;
import app.core.api.ForumClient;

/**
 * The app's one forum module and the calls to its server. Page n of size s asks for the
 * inclusive range n*s .. n*s+s-1. List methods throw with the server's result_text when it
 * answers result=false.
 */
public class ForumManager {
    /**
     * Used only to read the module settings from resources.
     */
    public Context context;
    public ForumModule module;
    public ForumClient client;
    /**
     * Set only by initialize; getClient can build a client without it.
     */
    public boolean initialized = false;

    public ForumManager(Context context) {
        this.context = context;
    }

    /** The module from res/values settings, created on the first call. */
    public ForumModule getModule(long moduleId) {
        // Resources are read only on the first call; every later call, whatever the id, returns
        // the same instance.
        if (module == null) {
            Resources res = context.getResources();
            module = new ForumModule();
            module.id = res.getInteger(R.integer.forum_module_id);
            module.name = res.getString(R.string.forum_module_name);
            module.href = res.getString(R.string.forum_module_href);
            module.version = res.getString(R.string.forum_module_version);
        }
        return module;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Builds a fresh client for href and replaces any earlier one, so every later call goes to
     * that endpoint.
     */
    public void initialize(String version, String href) {
        client = new ForumClient(href);
        initialized = true;
    }

    /** The client; made from the module's href when initialize was not called yet. */
    public ForumClient getClient(long moduleId) {
        // If initialize has not run, the client comes from the resource href.
        if (client == null)
            client = new ForumClient(getModule(moduleId).href);
        return client;
    }

    /** The module's session, signing in as a guest first when there is none. */
    public String getSession(long moduleId) throws Exception {
        // When the guest sign-in fails, check throws before a session is stored, so the next call
        // tries again. module is non-null here because getModule has just run.
        if (getModule(moduleId).session == null)
            signIn(moduleId);
        return module.session;
    }

    /** Throws with result_text when the answer says result=false. */
    public static HashMap<String, Object> check(HashMap<String, Object> answer) throws Exception {
        // Anything other than Boolean TRUE counts as a refusal. A missing result_text gives an
        // Exception with a null message.
        if (!Boolean.TRUE.equals(answer.get("result")))
            throw new Exception((String) answer.get("result_text"));
        return answer;
    }

    public void loadConfig(long moduleId) throws Exception {
        // Stores the answer without check; the ForumModule config accessors return false while
        // config is null.
        getModule(moduleId).config = getClient(moduleId).getConfig();
    }

    /** Guest session. */
    public void signIn(long moduleId) throws Exception {
        // Empty name and password request a guest session, and a refusal throws through check.
        HashMap<String, Object> answer = check(getClient(moduleId).login("", ""));
        getModule(moduleId).session = (String) answer.get("session");
    }

    public ForumClient.ActionResult signIn(long moduleId, String userName, String password) throws Exception {
        // A refused user sign-in does not throw; it returns success false with the server's
        // message.
        HashMap<String, Object> answer = getClient(moduleId).login(userName, password);
        ForumClient.ActionResult result = ForumClient.toActionResult(answer);
        // On success the user session replaces the guest one. The cached forums list is kept; only
        // the subscribed forums are dropped.
        if (result.success) {
            ForumModule module = getModule(moduleId);
            module.session = (String) answer.get("session");
            module.userId = (String) answer.get("user_id");
            module.userName = (String) answer.get("username");
            // The guest had none; fetch them again for the user.
            module.subscribedForums = null;
        }
        return result;
    }

    // Forums

    public List<Forum> getForums(long moduleId) throws Exception {
        ForumModule module = getModule(moduleId);
        // Fetched once and then served from the module. Nothing in this class resets forums, so it
        // stays cached for the module's lifetime.
        if (module.forums == null)
            module.forums = ForumClient.toForums(check(getClient(moduleId).getForums(getSession(moduleId))).get("forums"));
        return module.forums;
    }

    /** null for an unknown id. */
    public Forum getForum(long moduleId, String forumId) throws Exception {
        // Linear scan of the cached list. An id that is absent, or null, falls through to null.
        for (Forum forum : getForums(moduleId)) {
            if (forum.id.equals(forumId))
                return forum;
        }
        return null;
    }

    /** Also loads the module's forums, which tell a parent forum row from a leaf. */
    public void syncSubscribedForums(long moduleId) throws Exception {
        ForumModule module = getModule(moduleId);
        // Loads the full forum list before the subscribed one, so both are present afterwards.
        getForums(moduleId);
        if (module.subscribedForums == null)
            module.subscribedForums = ForumClient.toForums(
                    check(getClient(moduleId).getSubscribedForums(getSession(moduleId))).get("forums"));
    }

    public List<Forum> getSubscribedForums(long moduleId) {
        // Null until syncSubscribedForums has run, and again after clearSubscriptions or a user
        // sign-in.
        return getModule(moduleId).subscribedForums;
    }

    public void clearSubscriptions(long moduleId) {
        getModule(moduleId).subscribedForums = null;
    }

    // Topics

    /** mode "" regular, "TOP" stickies, "ANN" announcements. */
    public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // page 2 with pageSize 20 gives start 40 and end 59. Every paged method below uses this
        // same inclusive range.
        int start = page * pageSize;
        // toTopics throws with result_text when the server refuses, for example for a mode or
        // forum it rejects.
        return toTopics(getClient(moduleId).getTopics(getSession(moduleId), forumId, start, start + pageSize - 1, mode));
    }

    public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        int start = page * pageSize;
        return toTopics(getClient(moduleId).getSubscribedTopics(getSession(moduleId), start, start + pageSize - 1));
    }

    public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        int start = page * pageSize;
        return toTopics(getClient(moduleId).getParticipatedTopics(getSession(moduleId), start, start + pageSize - 1,
                userName, userId));
    }

    public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        int start = page * pageSize;
        return toTopics(getClient(moduleId).getUnreadTopics(getSession(moduleId), start, start + pageSize - 1));
    }

    public List<Topic> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        int start = page * pageSize;
        return toTopics(getClient(moduleId).getTimelineTopics(getSession(moduleId), start, start + pageSize - 1));
    }

    public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        int start = page * pageSize;
        return toTopics(getClient(moduleId).searchTopics(getSession(moduleId), start, start + pageSize - 1, query));
    }

    /** data = List<Topic> on success. */
    public ForumClient.DataResult getTopicsStartedBy(long moduleId, String userName, String userId) throws Exception {
        // Unlike the paged lists, a refusal here comes back as success false instead of an
        // exception.
        return toDataResult(getClient(moduleId).getTopicsStartedBy(getSession(moduleId), userName, userId));
    }

    public ForumClient.DataResult getTopicsRepliedBy(long moduleId, String userName, String userId) throws Exception {
        return toDataResult(getClient(moduleId).getTopicsRepliedBy(getSession(moduleId), userName, userId));
    }

    public ForumClient.ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        return ForumClient.toActionResult(getClient(moduleId).subscribeTopic(getSession(moduleId), topicId));
    }

    public ForumClient.ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return ForumClient.toActionResult(getClient(moduleId).unsubscribeTopic(getSession(moduleId), topicId));
    }

    public ForumClient.ActionResult newTopic(long moduleId, String forumId, String subject, String body) throws Exception {
        return ForumClient.toActionResult(getClient(moduleId).newTopic(getSession(moduleId), forumId, subject, body));
    }

    // Conversations

    /** success false with the server's message when it refuses (e.g. a guest). */
    public ForumApi.Result<ConversationList> getConversations(long moduleId, int page, int pageSize) throws Exception {
        // Refusals are returned, not thrown, so the caller can show the server's message.
        int start = page * pageSize;
        HashMap<String, Object> answer = getClient(moduleId).getConversations(getSession(moduleId), start,
                start + pageSize - 1);
        // data stays null unless success is true.
        ForumApi.Result<ConversationList> result = ForumClient.toResult(new ForumApi.Result<ConversationList>(), answer);
        if (result.success) {
            result.data = new ConversationList();
            // A missing conversations array gives an empty list.
            result.data.conversations = ForumClient.toConversations(answer.get("conversations"));
        }
        return result;
    }

    public ForumClient.ActionResult newConversation(long moduleId, String[] recipients, String subject, String body) throws Exception {
        return ForumClient.toActionResult(getClient(moduleId).newConversation(getSession(moduleId), recipients, subject, body));
    }

    /**
     * check runs first, so a refused answer throws; a successful answer without "topics" gives an
     * empty list.
     */
    public static List<Topic> toTopics(HashMap<String, Object> answer) throws Exception {
        return ForumClient.toTopics(check(answer).get("topics"));
    }

    /**
     * Shares toResult with the action calls but replaces the payload with the converted topics.
     */
    public static ForumClient.DataResult toDataResult(HashMap<String, Object> answer) {
        ForumClient.DataResult result = ForumClient.toResult(new ForumClient.DataResult(), answer);
        if (result.success)
            result.data = ForumClient.toTopics(answer.get("topics"));
        return result;
    }
}
