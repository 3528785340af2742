package stubs.forum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

/*
 * Stand-in for the forum's XML-RPC server, for running and testing the app; not the real server.
 *
 * It keeps users, forums, topics, read state, subscriptions, conversations and sessions in memory,
 * seeded from forum-data.txt on every start, and answers the calls of the "XML-RPC protocol"
 * section of the project's contract. Apache XML-RPC's WebServer does the HTTP and XML work; the
 * path is not looked at, so http://localhost:PORT/xmlrpc works.
 *
 * Run: java stubs.forum.ForumStubServer PORT   (blocks until killed)
 * Tests: ForumStubServer server = ForumStubServer.start(0); server.getPort(); server.stop();
 */
public class ForumStubServer implements XmlRpcHandlerMapping, XmlRpcHandler {

    static class User {
        String id, name, password, iconUrl;
        Set<String> read = new HashSet<>(), topicSubs = new HashSet<>(), forumSubs = new HashSet<>();
    }

    static class Forum {
        String id, parentId, name, description;
        boolean isCategory, isClosed;
    }

    static class Topic {
        String id, forumId, authorId, title, body;
        boolean sticky, announcement, closed, deleted;
        int replies, views, likes;
        Date posted, lastReply;
        List<String> repliedBy = new ArrayList<>();
    }

    static class Conv {
        String id, title, authorId;
        Date date;
        List<String> participants = new ArrayList<>();
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Forum> forums = new LinkedHashMap<>();
    final List<Topic> topics = new ArrayList<>();
    final List<Conv> convs = new ArrayList<>();
    // session token -> user id ("" for a guest)
    final Map<String, String> sessions = new HashMap<>();
    int nextId = 1000;
    WebServer webServer;

    public static void main(String[] args) throws Exception {
        ForumStubServer server = start(Integer.parseInt(args[0]));
        System.out.println("Forum stub server on http://localhost:" + server.getPort() + "/xmlrpc");
        Thread.currentThread().join();
    }

    public static ForumStubServer start(int port) {
        ForumStubServer server = new ForumStubServer();
        try {
            server.load();
            server.webServer = new WebServer(port, InetAddress.getLoopbackAddress());
            server.webServer.getXmlRpcServer().setHandlerMapping(server);
            server.webServer.start();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return server;
    }

    public int getPort() {
        return webServer.getPort();
    }

    public void stop() {
        webServer.shutdown();
    }

    // ---- seed data ----

    void load() throws IOException {
        long now = System.currentTimeMillis();
        BufferedReader in = new BufferedReader(new InputStreamReader(
                ForumStubServer.class.getResourceAsStream("forum-data.txt"), StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "user": {
                    User u = new User();
                    u.id = f[1];
                    u.name = f[2];
                    u.password = f[3];
                    u.iconUrl = f[4].isEmpty() ? null : f[4];
                    users.put(u.id, u);
                    break;
                }
                case "forum": {
                    Forum fo = new Forum();
                    fo.id = f[1];
                    fo.parentId = f[2];
                    fo.name = f[3];
                    fo.description = f[4];
                    fo.isCategory = Boolean.parseBoolean(f[5]);
                    fo.isClosed = Boolean.parseBoolean(f[6]);
                    forums.put(fo.id, fo);
                    break;
                }
                case "topic": {
                    Topic t = new Topic();
                    t.id = f[1];
                    t.forumId = f[2];
                    t.authorId = f[3];
                    t.sticky = f[4].contains("S");
                    t.announcement = f[4].contains("A");
                    t.closed = f[4].contains("C");
                    t.deleted = f[4].contains("D");
                    t.posted = time(now, f[5]);
                    t.lastReply = time(now, f[6]);
                    t.replies = Integer.parseInt(f[7]);
                    t.views = Integer.parseInt(f[8]);
                    t.likes = Integer.parseInt(f[9]);
                    t.repliedBy = ids(f[10]);
                    t.title = f[11];
                    t.body = f[12];
                    topics.add(t);
                    break;
                }
                case "topics": {
                    List<String> authors = ids(f[4]);
                    for (int i = 1; i <= Integer.parseInt(f[3]); i++) {
                        Topic t = new Topic();
                        t.id = String.valueOf(Integer.parseInt(f[2]) + i - 1);
                        t.forumId = f[1];
                        t.authorId = authors.get((i - 1) % authors.size());
                        t.posted = time(now, "-" + (i + 2) + "d");
                        t.lastReply = time(now, "-" + i + "d");
                        t.replies = i % 4;
                        if (t.replies > 0)
                            t.repliedBy.add(authors.get(i % authors.size()));
                        t.views = 10 * i;
                        t.likes = i % 3;
                        t.title = f[5] + " " + i;
                        t.body = f[6] + " " + i;
                        topics.add(t);
                    }
                    break;
                }
                case "read":
                    users.get(f[1]).read.addAll(ids(f[2]));
                    break;
                case "sub_topic":
                    users.get(f[1]).topicSubs.addAll(ids(f[2]));
                    break;
                case "sub_forum":
                    users.get(f[1]).forumSubs.addAll(ids(f[2]));
                    break;
                case "conv": {
                    Conv c = new Conv();
                    c.id = f[1];
                    c.authorId = f[2];
                    c.date = time(now, f[3]);
                    c.participants = ids(f[4]);
                    c.title = f[5];
                    convs.add(c);
                    break;
                }
                default:
                    throw new IOException("Bad seed line: " + line);
            }
        }
        in.close();
    }

    // "-15m", "-3h", "-2d" relative to now; "0" = now
    static Date time(long now, String s) {
        if (s.equals("0"))
            return new Date(now);
        long n = Long.parseLong(s.substring(0, s.length() - 1));
        char unit = s.charAt(s.length() - 1);
        long ms = unit == 'm' ? 60000L : unit == 'h' ? 3600000L : 86400000L;
        return new Date(now + n * ms);
    }

    // "1,2,100-103" -> [1, 2, 100, 101, 102, 103]
    static List<String> ids(String s) {
        List<String> list = new ArrayList<>();
        for (String part : s.split(",")) {
            if (part.isEmpty())
                continue;
            int dash = part.indexOf('-');
            if (dash > 0) {
                for (int i = Integer.parseInt(part.substring(0, dash)); i <= Integer.parseInt(part.substring(dash + 1)); i++)
                    list.add(String.valueOf(i));
            } else {
                list.add(part);
            }
        }
        return list;
    }

    // ---- XML-RPC ----

    @Override
    public XmlRpcHandler getHandler(String handlerName) {
        return this;
    }

    @Override
    public synchronized Object execute(XmlRpcRequest request) throws XmlRpcException {
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++)
            p[i] = request.getParameter(i);
        String method = request.getMethodName();
        if (method.equals("login"))
            return login(str(p[0]), str(p[1]));
        if (method.equals("get_config")) {
            Map<String, Object> r = ok();
            r.put("guest_search", true);
            r.put("read_status", true);
            return r;
        }
        // the session's user; null for a guest or an unknown session
        User u = users.get(sessions.get(str(p[0])));
        switch (method) {
            case "get_forums":
                return forumList(u, new ArrayList<>(forums.values()));
            case "get_subscribed_forums": {
                if (u == null)
                    return notSignedIn();
                List<Forum> list = new ArrayList<>();
                for (Forum f : forums.values())
                    if (u.forumSubs.contains(f.id))
                        list.add(f);
                return forumList(u, list);
            }
            case "get_topics": {
                String forumId = str(p[1]), mode = str(p[4]);
                if (!forums.containsKey(forumId))
                    return fail("Unknown forum");
                return topicPage(u, find(t -> t.forumId.equals(forumId)
                        && (mode.equals("TOP") ? t.sticky : mode.equals("ANN") ? t.announcement : !t.sticky && !t.announcement)), p[2], p[3]);
            }
            case "get_subscribed_topics":
                if (u == null)
                    return notSignedIn();
                return topicPage(u, find(t -> u.topicSubs.contains(t.id)), p[1], p[2]);
            case "get_participated_topics": {
                String uid = userId(str(p[3]), str(p[4]));
                if (uid.isEmpty()) {
                    if (u == null)
                        return notSignedIn();
                    uid = u.id;
                }
                String who = uid;
                return topicPage(u, find(t -> t.authorId.equals(who) || t.repliedBy.contains(who)), p[1], p[2]);
            }
            case "get_unread_topics":
                if (u == null)
                    return notSignedIn();
                return topicPage(u, find(t -> !u.read.contains(t.id)), p[1], p[2]);
            case "get_timeline_topics":
                return topicPage(u, find(t -> true), p[1], p[2]);
            case "get_topics_started_by": {
                String who = userId(str(p[1]), str(p[2]));
                if (!users.containsKey(who))
                    return fail("Unknown user");
                return topicList(u, find(t -> t.authorId.equals(who)));
            }
            case "get_topics_replied_by": {
                String who = userId(str(p[1]), str(p[2]));
                if (!users.containsKey(who))
                    return fail("Unknown user");
                return topicList(u, find(t -> t.repliedBy.contains(who)));
            }
            case "search_topics": {
                String q = str(p[3]).toLowerCase();
                return topicPage(u, find(t -> t.title.toLowerCase().contains(q) || t.body.toLowerCase().contains(q)), p[1], p[2]);
            }
            case "subscribe_topic":
            case "unsubscribe_topic":
                if (u == null)
                    return notSignedIn();
                if (method.startsWith("sub"))
                    u.topicSubs.add(str(p[1]));
                else
                    u.topicSubs.remove(str(p[1]));
                return ok();
            case "new_topic": {
                if (u == null)
                    return notSignedIn();
                if (!forums.containsKey(str(p[1])))
                    return fail("Unknown forum");
                Topic t = new Topic();
                t.id = String.valueOf(nextId++);
                t.forumId = str(p[1]);
                t.authorId = u.id;
                t.title = str(p[2]);
                t.body = str(p[3]);
                t.posted = t.lastReply = new Date();
                topics.add(t);
                u.read.add(t.id);
                Map<String, Object> r = ok();
                r.put("topic_id", t.id);
                return r;
            }
            case "get_conversations": {
                if (u == null)
                    return notSignedIn();
                List<Conv> mine = new ArrayList<>();
                for (int i = convs.size() - 1; i >= 0; i--)
                    if (convs.get(i).participants.contains(u.id))
                        mine.add(convs.get(i));
                mine.sort(Comparator.comparing((Conv c) -> c.date).reversed());
                List<Object> list = new ArrayList<>();
                for (Conv c : page(mine, p[1], p[2]))
                    list.add(conv(c));
                Map<String, Object> r = ok();
                r.put("conversations", list);
                return r;
            }
            case "new_conversation": {
                if (u == null)
                    return notSignedIn();
                Conv c = new Conv();
                c.participants.add(u.id);
                for (Object name : (Object[]) p[1]) {
                    String id = userId(str(name), "");
                    if (id.equals("?"))
                        return fail("Unknown user: " + name);
                    if (!c.participants.contains(id))
                        c.participants.add(id);
                }
                c.id = String.valueOf(nextId++);
                c.authorId = u.id;
                c.title = str(p[2]);
                c.date = new Date();
                convs.add(c);
                Map<String, Object> r = ok();
                r.put("conversation_id", c.id);
                return r;
            }
            default:
                throw new XmlRpcException("Unknown method: " + method);
        }
    }

    Map<String, Object> login(String name, String password) {
        String token = UUID.randomUUID().toString();
        Map<String, Object> r = ok();
        if (name.isEmpty() && password.isEmpty()) {
            sessions.put(token, "");
            r.put("session", token);
            return r;
        }
        for (User u : users.values()) {
            if (u.name.equals(name) && u.password.equals(password)) {
                sessions.put(token, u.id);
                r.put("session", token);
                r.put("user_id", u.id);
                r.put("username", u.name);
                return r;
            }
        }
        return fail("Wrong user name or password");
    }

    // by id when given, else by name; "" when neither is given, "?" for an unknown name
    String userId(String name, String id) {
        if (!id.isEmpty())
            return id;
        if (name.isEmpty())
            return "";
        for (User u : users.values())
            if (u.name.equals(name))
                return u.id;
        return "?";
    }

    // matching topics, newest last reply first
    List<Topic> find(Predicate<Topic> test) {
        List<Topic> list = new ArrayList<>();
        // later ones first, so a tie in time puts the newer topic first
        for (int i = topics.size() - 1; i >= 0; i--)
            if (test.test(topics.get(i)))
                list.add(topics.get(i));
        list.sort(Comparator.comparing((Topic t) -> t.lastReply).reversed());
        return list;
    }

    // start and end are inclusive and clipped to the list
    static <T> List<T> page(List<T> list, Object start, Object end) {
        int from = Math.max(0, Integer.parseInt(str(start)));
        int to = Math.min(list.size(), Integer.parseInt(str(end)) + 1);
        return from >= to ? new ArrayList<>() : list.subList(from, to);
    }

    Map<String, Object> topicPage(User u, List<Topic> list, Object start, Object end) {
        return topicList(u, page(list, start, end));
    }

    Map<String, Object> topicList(User u, List<Topic> list) {
        List<Object> out = new ArrayList<>();
        for (Topic t : list) {
            User a = users.get(t.authorId);
            Map<String, Object> m = new HashMap<>();
            m.put("forum_id", t.forumId);
            m.put("topic_id", t.id);
            m.put("title", t.title);
            m.put("author_name", a.name);
            m.put("author_display_name", a.name);
            m.put("author_user_name", a.name);
            m.put("short_content", t.body.length() > 100 ? t.body.substring(0, 100) : t.body);
            if (a.iconUrl != null)
                m.put("avatar_url", a.iconUrl);
            m.put("is_closed", t.closed);
            m.put("is_deleted", t.deleted);
            m.put("is_unread", u != null && !u.read.contains(t.id));
            m.put("is_subscribed", u != null && u.topicSubs.contains(t.id));
            m.put("can_subscribe", u != null);
            m.put("is_sticky", t.sticky);
            m.put("is_announcement", t.announcement);
            m.put("reply_count", t.replies);
            m.put("view_count", t.views);
            m.put("like_count", t.likes);
            m.put("post_time", t.posted);
            m.put("last_reply_time", t.lastReply);
            out.add(m);
        }
        Map<String, Object> r = ok();
        r.put("topics", out);
        return r;
    }

    Map<String, Object> forumList(User u, List<Forum> list) {
        List<Object> out = new ArrayList<>();
        for (Forum f : list) {
            boolean unread = false;
            if (u != null)
                for (Topic t : topics)
                    if (t.forumId.equals(f.id) && !u.read.contains(t.id))
                        unread = true;
            Map<String, Object> m = new HashMap<>();
            m.put("id", f.id);
            m.put("name", f.name);
            m.put("description", f.description);
            m.put("parent_id", f.parentId);
            m.put("is_category", f.isCategory);
            m.put("is_unread", unread);
            m.put("is_closed", f.isClosed);
            out.add(m);
        }
        Map<String, Object> r = ok();
        r.put("forums", out);
        return r;
    }

    Map<String, Object> conv(Conv c) {
        Map<String, Object> participants = new HashMap<>();
        for (String id : c.participants) {
            User p = users.get(id);
            Map<String, Object> m = new HashMap<>();
            m.put("username", p.name.getBytes(StandardCharsets.UTF_8));
            if (p.iconUrl != null)
                m.put("icon_url", p.iconUrl);
            participants.put(id, m);
        }
        Map<String, Object> m = new HashMap<>();
        m.put("id", c.id);
        m.put("title", c.title);
        m.put("author_id", c.authorId);
        m.put("date", c.date);
        m.put("participants", participants);
        return m;
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    static Map<String, Object> ok() {
        Map<String, Object> r = new HashMap<>();
        r.put("result", true);
        return r;
    }

    static Map<String, Object> fail(String text) {
        Map<String, Object> r = new HashMap<>();
        r.put("result", false);
        r.put("result_text", text);
        return r;
    }

    static Map<String, Object> notSignedIn() {
        return fail("You are not signed in");
    }
}
