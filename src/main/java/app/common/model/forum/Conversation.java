package app.common.model.forum;

import java.util.Date;
import java.util.HashMap;

public class Conversation {
    public String id;
    public String title;
    public String authorId;
    public Date date;
    /** User id -> struct with "username" (byte[]) and "icon_url" (String). */
    public HashMap<String, Object> participants;
}
