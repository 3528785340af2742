package app.core.data.forum;

import java.util.HashMap;
import java.util.List;

/**
 * The module with what the app keeps from the server: config, session and forum lists.
 */
public class ForumModule extends app.common.model.forum.ForumModule {
    /** The get_config answer. */
    public HashMap<String, Object> config;
    public String session;
    public List<Forum> forums;
    public List<Forum> subscribedForums;

    public boolean isGuestSearchAllowed() {
        return config != null && Boolean.TRUE.equals(config.get("guest_search"));
    }

    public boolean supportsReadStatus() {
        return config != null && Boolean.TRUE.equals(config.get("read_status"));
    }
}
