// Stand-in for the chat server's JSON-RPC service MessageWebService: users, friends, groups and messages kept in memory.
package com.renvorio.stub.chat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltenix.mdchatter.dao.model.Attachment;
import com.meltenix.mdchatter.dao.model.DeviceToken;
import com.meltenix.mdchatter.dao.model.FriendRequest;
import com.meltenix.mdchatter.dao.model.FriendRequestRecipient;
import com.meltenix.mdchatter.dao.model.Message;
import com.meltenix.mdchatter.dao.model.MessageRecipient;
import com.meltenix.mdchatter.dao.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the chat server's JSON-RPC service "MessageWebService" (served by ChatServer at
 * <chat URL>/remoting/MessageWebService). Its public methods are the remote methods, called with
 * the session key the login hands out as first argument. Users, friendships, friend requests,
 * groups, messages, attachments and portraits are kept in memory.
 */
public class ChatService {

    static final char UNREAD = 'U', READ = 'O', ARCHIVED = 'A', REMOVED = 'X';

    /** One message and, per participant, its read/archive/remove state and when that changed. */
    static class Msg {
        Long id, root, previous, sender;
        String content;
        boolean urgent;
        Date created = new Date(), modified = created;
        List<Long> to = new ArrayList<Long>();
        Map<Long, Character> state = new HashMap<Long, Character>();
        Map<Long, Date> stateDate = new HashMap<Long, Date>();
        List<Long> attachments = new ArrayList<Long>();
    }

    final ObjectMapper mapper = new ObjectMapper();
    long nextId = 1000;
    final Map<Long, User> users = new LinkedHashMap<Long, User>();
    final Map<Long, User> groups = new LinkedHashMap<Long, User>();
    final Map<Long, Long> groupOwner = new HashMap<Long, Long>();
    final Map<Long, List<Long>> groupMembers = new HashMap<Long, List<Long>>();
    final Set<String> friendships = new HashSet<String>();
    final Map<Long, FriendRequestRecipient> friendRequests = new LinkedHashMap<Long, FriendRequestRecipient>();
    final Map<Long, Msg> messages = new LinkedHashMap<Long, Msg>();
    final Map<Long, Attachment> attachments = new HashMap<Long, Attachment>();
    final Map<Long, byte[]> files = new HashMap<Long, byte[]>();
    final Map<Long, byte[]> portraits = new HashMap<Long, byte[]>();
    final Map<String, Long> sessions = new HashMap<String, Long>();
    final Map<String, Long> grantExpiry = new HashMap<String, Long>();

    synchronized long next() {
        return nextId++;
    }

    /** The user behind a session key; an unknown key fails the call. */
    Long me(String key) {
        Long id = sessions.get(key);
        if (id == null) throw new IllegalStateException("INVALID_AUTHORIZATION");
        return id;
    }

    static String label(User u) {
        return u.firstName == null || u.firstName.isEmpty() ? u.lastName : u.firstName + " " + u.lastName;
    }

    static String pair(Long a, Long b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    /** A copy of a stored user or group as the viewer sees it: no password, friend status filled. */
    User view(User u, Long viewer) {
        User copy = mapper.convertValue(u, User.class);
        copy.password = "";
        copy.friendStatus = friendships.contains(pair(u.id, viewer)) ? "Friend" : pending(u.id, viewer) ? "Pending" : "";
        return copy;
    }

    boolean pending(Long a, Long b) {
        for (FriendRequestRecipient r : friendRequests.values()) {
            if (r.readStatus == UNREAD && r.receivingUserId != null
                    && (r.sendingUserId.equals(a) && r.receivingUserId.equals(b) || r.sendingUserId.equals(b) && r.receivingUserId.equals(a)))
                return true;
        }
        return false;
    }

    Msg msg(Long id) {
        Msg m = messages.get(id);
        if (m == null) throw new IllegalArgumentException("Unknown message " + id);
        return m;
    }

    Set<Long> participants(Msg m) {
        Set<Long> all = new LinkedHashSet<Long>();
        all.add(m.sender);
        for (Long to : m.to) {
            if (groups.containsKey(to)) {
                all.add(groupOwner.get(to));
                all.addAll(groupMembers.get(to));
            } else all.add(to);
        }
        return all;
    }

    char state(Msg m, Long user) {
        Character s = m.state.get(user);
        return s != null ? s : m.sender.equals(user) ? READ : UNREAD;
    }

    boolean visible(Msg m, Long user) {
        char s = state(m, user);
        return participants(m).contains(user) && s != ARCHIVED && s != REMOVED;
    }

    void setState(Msg m, Long user, char s) {
        m.state.put(user, s);
        m.stateDate.put(user, new Date());
    }

    /** Newest change to the message: itself, a participant's state, or an attachment. */
    long lastChange(Msg m) {
        long t = m.modified.getTime();
        for (Date d : m.stateDate.values()) t = Math.max(t, d.getTime());
        for (Long a : m.attachments) t = Math.max(t, attachments.get(a).dateCreated.getTime());
        return t;
    }

    /** The app asks with its newest known date plus 1000 ms; everything newer than that date is sent. */
    static long after(String since) {
        return since == null || since.isEmpty() ? Long.MIN_VALUE : Long.parseLong(since) - 1000;
    }

    Message toMessage(Msg m, Long viewer) {
        Message r = new Message();
        User sender = users.get(m.sender);
        r.id = m.id;
        r.dateCreated = m.created;
        r.dateModified = m.modified;
        r.content = m.content;
        r.sendingUserId = m.sender;
        r.sendingUserName = label(sender);
        r.sendingUserPhone = sender.cellPhone;
        r.parentMessageId = m.root.equals(m.id) ? null : m.root;
        r.previousMessageId = m.previous;
        r.receivingUserId = viewer;
        r.mine = m.sender.equals(viewer);
        r.readStatus = state(m, viewer) == UNREAD ? UNREAD : READ;
        for (Long to : m.to) {
            MessageRecipient mr = new MessageRecipient();
            mr.messageId = m.id;
            mr.receivingUserId = to;
            mr.processingStatus = MessageRecipient.PROCESSING_STATUS_SENT;
            mr.readStatus = UNREAD;
            mr.dateCreated = m.created;
            mr.dateModified = m.created;
            List<Long> readers = new ArrayList<Long>();
            if (groups.containsKey(to)) {
                mr.messageGroup = true;
                mr.messageGroupMemberIds = new ArrayList<Long>(groupMembers.get(to));
                mr.receivingUserName = label(groups.get(to));
                readers.addAll(groupMembers.get(to));
                readers.remove(m.sender);
            } else {
                mr.receivingUserName = label(users.get(to));
                mr.receivingUserPhone = users.get(to).cellPhone;
                readers.add(to);
            }
            for (Long u : readers) {
                if (state(m, u) != UNREAD) mr.readStatus = READ;
                if (m.stateDate.containsKey(u) && m.stateDate.get(u).after(mr.dateModified)) mr.dateModified = m.stateDate.get(u);
            }
            r.recipients.add(mr);
        }
        for (Long a : m.attachments) r.attachments.add(attachments.get(a));
        return r;
    }

    // ---- login, device ----

    public synchronized String getLoginAuthorizationKeyV2(String username, String password) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(username) && u.password.equals(password) && u.enabled) {
                String key = UUID.randomUUID().toString();
                sessions.put(key, u.id);
                return key;
            }
        }
        return "INVALID_AUTHORIZATION";
    }

    public synchronized DeviceToken registerNewDeviceToken(String key, String token, String deviceType, String application) {
        DeviceToken d = new DeviceToken();
        d.id = next();
        d.userId = me(key);
        d.deviceToken = token;
        d.deviceType = deviceType;
        users.get(d.userId).deviceToken = token;
        return d;
    }

    public String getEchoTest(String echo) {
        return echo;
    }

    public synchronized String getExpirableSecurityToken(String key, Long minutes) {
        me(key);
        String grant = UUID.randomUUID().toString();
        grantExpiry.put(grant, System.currentTimeMillis() + minutes * 60000L);
        return grant;
    }

    // ---- messages ----

    public synchronized List<Message> getConversationsLastModified(String key, String xml, String since) {
        Long me = me(key);
        Map<Long, List<Msg>> threads = new LinkedHashMap<Long, List<Msg>>();
        boolean changed = false;
        for (Msg m : messages.values()) {
            if (!visible(m, me)) continue;
            if (!threads.containsKey(m.root)) threads.put(m.root, new ArrayList<Msg>());
            threads.get(m.root).add(m);
            changed |= lastChange(m) > after(since);
        }
        List<Message> result = new ArrayList<Message>();
        if (!changed) return result;
        for (List<Msg> thread : threads.values()) {
            Msg latest = thread.get(thread.size() - 1);
            Message c = toMessage(latest, me);
            long newest = 0;
            for (Msg m : thread) {
                newest = Math.max(newest, lastChange(m));
                if (state(m, me) == UNREAD) c.readStatus = UNREAD;
            }
            c.dateModified = new Date(newest);
            result.add(c);
        }
        result.sort((a, b) -> b.dateModified.compareTo(a.dateModified));
        return result;
    }

    /** The whole conversation of the given message; reading it marks its messages read for the caller. */
    public synchronized List<Message> getConversationLastModified(String key, String since, Long messageId) {
        Long me = me(key);
        Long root = msg(messageId).root;
        List<Message> result = new ArrayList<Message>();
        for (Msg m : messages.values()) {
            if (!m.root.equals(root) || !visible(m, me)) continue;
            if (state(m, me) == UNREAD) setState(m, me, READ);
            if (lastChange(m) > after(since)) result.add(toMessage(m, me));
        }
        return result;
    }

    public synchronized Message sendMessageToUsersByIds(String key, String body, Long subject, List<Long> toUserIds, Long relatedMessageId) {
        return send(key, body, toUserIds, relatedMessageId, false);
    }

    public synchronized Message sendUrgentMessageToUsersByIds(String key, String body, Long subject, List<Long> toUserIds, Long relatedMessageId) {
        return send(key, body, toUserIds, relatedMessageId, true);
    }

    Message send(String key, String body, List<Long> to, Long related, boolean urgent) {
        Long me = me(key);
        Msg m = new Msg();
        m.id = next();
        m.sender = me;
        m.content = body;
        m.urgent = urgent;
        if (related != null) {
            Msg previous = msg(related);
            if (!participants(previous).contains(me)) throw new IllegalArgumentException("Not in this conversation");
            Msg root = messages.get(previous.root);
            m.root = root.id;
            m.previous = previous.id;
            m.to.addAll(root.to);
            m.to.remove(me);
            if (!root.sender.equals(me) && !m.to.contains(root.sender)) m.to.add(root.sender);
        } else {
            if (to == null || to.isEmpty()) throw new IllegalArgumentException("No recipients");
            for (Long id : to) {
                if (!users.containsKey(id) && !(groups.containsKey(id) && groups.get(id).enabled)) throw new IllegalArgumentException("Unknown recipient " + id);
            }
            m.root = m.id;
            m.to.addAll(to);
        }
        messages.put(m.id, m);
        return toMessage(m, me);
    }

    /** Sets the caller's state, or with forUsers every participant's, on the given messages still shown to them. */
    boolean hide(Long me, List<Msg> list, boolean forUsers, char s) {
        for (Msg m : list) {
            for (Long u : forUsers ? participants(m) : java.util.Collections.singleton(me)) {
                if (visible(m, u)) setState(m, u, s);
            }
        }
        return true;
    }

    List<Msg> thread(Long messageId) {
        Long root = msg(messageId).root;
        List<Msg> list = new ArrayList<Msg>();
        for (Msg m : messages.values()) if (m.root.equals(root)) list.add(m);
        return list;
    }

    List<Msg> visibleTo(Long me) {
        List<Msg> list = new ArrayList<Msg>();
        for (Msg m : messages.values()) if (visible(m, me)) list.add(m);
        return list;
    }

    public synchronized boolean archiveConversationForUserOrUsers(String key, Long messageId, boolean forUsers) {
        return hide(me(key), thread(messageId), forUsers, ARCHIVED);
    }

    public synchronized boolean removeConversationForUserOrUsers(String key, Long messageId, boolean forUsers) {
        return hide(me(key), thread(messageId), forUsers, REMOVED);
    }

    public synchronized boolean archiveMessageForUserOrUsers(String key, Long messageId, boolean forUsers) {
        return hide(me(key), java.util.Collections.singletonList(msg(messageId)), forUsers, ARCHIVED);
    }

    public synchronized boolean removeMessageForUserOrUsers(String key, Long messageId, boolean forUsers) {
        return hide(me(key), java.util.Collections.singletonList(msg(messageId)), forUsers, REMOVED);
    }

    public synchronized boolean archiveAllMessagesForUserOrUsers(String key, boolean forUsers) {
        Long me = me(key);
        return hide(me, visibleTo(me), forUsers, ARCHIVED);
    }

    public synchronized boolean removeAllMessagesForUserOrUsers(String key, boolean forUsers) {
        Long me = me(key);
        return hide(me, visibleTo(me), forUsers, REMOVED);
    }

    // ---- people ----

    /** Whom the caller can write to: friends, then the groups the caller owns or belongs to. */
    public synchronized List<User> getUsers(String key) {
        Long me = me(key);
        List<User> result = getContacts(key);
        for (User g : groups.values()) {
            if (g.enabled && (me.equals(groupOwner.get(g.id)) || groupMembers.get(g.id).contains(me))) result.add(view(g, me));
        }
        return result;
    }

    public synchronized List<User> getUsersForMessageId(String key, Long messageId) {
        Long me = me(key);
        Msg root = messages.get(msg(messageId).root);
        List<User> result = new ArrayList<User>();
        for (Long u : participants(root)) result.add(view(users.get(u), me));
        return result;
    }

    public synchronized List<User> getContacts(String key) {
        Long me = me(key);
        List<User> result = new ArrayList<User>();
        for (User u : users.values()) {
            if (friendships.contains(pair(u.id, me))) result.add(view(u, me));
        }
        return result;
    }

    public synchronized boolean removeFriend(String key, Long userId) {
        return friendships.remove(pair(me(key), userId));
    }

    /** Users listed in the directory (optinSearch) whose name, user name or e-mail holds the text. */
    public synchronized List<User> searchForFriends(String key, String text) {
        Long me = me(key);
        String t = text == null ? "" : text.toLowerCase();
        List<User> result = new ArrayList<User>();
        for (User u : users.values()) {
            String all = (u.firstName + " " + u.lastName + " " + u.username + " " + u.emailAddress).toLowerCase();
            if (!u.id.equals(me) && u.enabled && u.optinSearch && all.contains(t)) result.add(view(u, me));
        }
        return result;
    }

    public synchronized FriendRequest sendFriendRequestToUsersByIds(String key, String content, Long subject, List<Long> userIds, List<String> emails) {
        Long me = me(key);
        FriendRequest fr = new FriendRequest();
        fr.id = next();
        fr.content = content;
        fr.sendingUserId = me;
        fr.sendingUser = view(users.get(me), me);
        List<Long> to = userIds == null ? new ArrayList<Long>() : new ArrayList<Long>(userIds);
        for (String email : emails == null ? new ArrayList<String>() : emails) {
            Long found = null;
            for (User u : users.values()) if (u.emailAddress.equalsIgnoreCase(email)) found = u.id;
            if (found != null) {
                to.add(found);
            } else {
                FriendRequestRecipient r = recipient(fr, null);
                r.emailNonUserExternalAddress = email;
            }
        }
        for (Long id : to) {
            if (!users.containsKey(id)) throw new IllegalArgumentException("Unknown user " + id);
            recipient(fr, id);
        }
        return fr;
    }

    FriendRequestRecipient recipient(FriendRequest fr, Long to) {
        FriendRequestRecipient r = new FriendRequestRecipient();
        r.id = next();
        r.friendRequestId = fr.id;
        r.sendingUserId = fr.sendingUserId;
        r.sendingUserName = label(users.get(fr.sendingUserId));
        r.receivingUserId = to;
        r.receivingUserName = to == null ? "" : label(users.get(to));
        r.messageContent = fr.content;
        r.processingStatus = FriendRequestRecipient.PROCESSING_STATUS_SENT;
        r.newRequest = true;
        friendRequests.put(r.id, r);
        fr.recipients.add(r);
        return r;
    }

    public synchronized List<FriendRequestRecipient> getFriendRequests(String key) {
        Long me = me(key);
        List<FriendRequestRecipient> result = new ArrayList<FriendRequestRecipient>();
        for (FriendRequestRecipient r : friendRequests.values()) {
            if (me.equals(r.receivingUserId) && r.readStatus == UNREAD) result.add(r);
        }
        return result;
    }

    public synchronized Long getFriendRequestCount(String key) {
        return (long) getFriendRequests(key).size();
    }

    /** Takes the id of a request row as getFriendRequests lists it. */
    public synchronized boolean confirmFriendRequest(String key, Long requestId) {
        FriendRequestRecipient r = answer(key, requestId, FriendRequestRecipient.READ_STATUS_CONFIRMED);
        friendships.add(pair(r.sendingUserId, r.receivingUserId));
        return true;
    }

    public synchronized boolean ignoreFriendRequest(String key, Long requestId) {
        answer(key, requestId, FriendRequestRecipient.READ_STATUS_IGNORED);
        return true;
    }

    FriendRequestRecipient answer(String key, Long requestId, Character status) {
        FriendRequestRecipient r = friendRequests.get(requestId);
        if (r == null || !me(key).equals(r.receivingUserId)) throw new IllegalArgumentException("Unknown friend request " + requestId);
        r.readStatus = status;
        r.newRequest = false;
        r.dateModified = new Date();
        return r;
    }

    // ---- groups (carried as User: lastName is the name) ----

    public synchronized List<User> getMessageGroups(String key) {
        Long me = me(key);
        List<User> result = new ArrayList<User>();
        for (User g : groups.values()) if (g.enabled && me.equals(groupOwner.get(g.id))) result.add(view(g, me));
        return result;
    }

    public synchronized List<User> getUsersForMessageGroup(String key, Long groupId) {
        Long me = me(key);
        List<User> result = new ArrayList<User>();
        for (Long u : groupMembers.get(groupId)) result.add(view(users.get(u), me));
        return result;
    }

    public synchronized User saveOrUpdateMessageGroup(String key, User group, List<Long> userIds) {
        Long me = me(key);
        User g;
        if (group.id == null) {
            g = new User();
            g.id = next();
            groups.put(g.id, g);
            groupOwner.put(g.id, me);
        } else {
            g = groups.get(group.id);
            if (g == null || !g.enabled || !me.equals(groupOwner.get(g.id))) throw new IllegalArgumentException("Unknown group " + group.id);
            g.dateModified = new Date();
        }
        g.lastName = group.lastName;
        g.firstName = "";
        g.patientChat = group.patientChat;
        groupMembers.put(g.id, new ArrayList<Long>(userIds));
        return view(g, me);
    }

    /** A removed group is kept, disabled, so the conversations sent to it still show. */
    public synchronized boolean removeMessageGroup(String key, Long groupId) {
        User g = groups.get(groupId);
        if (g == null || !g.enabled || !me(key).equals(groupOwner.get(groupId))) return false;
        g.enabled = false;
        return true;
    }

    // ---- profile ----

    public synchronized User getMyUserProfileSettings(String key, String gcmRegistrationId) {
        Long me = me(key);
        return view(users.get(me), me);
    }

    /** Saves the caller's profile fields; user name and password stay as stored. */
    public synchronized User saveOrUpdateUser(String key, User in) {
        Long me = me(key);
        User u = users.get(me);
        u.firstName = in.firstName;
        u.lastName = in.lastName;
        u.cellPhone = in.cellPhone;
        u.emailAddress = in.emailAddress;
        u.npi = in.npi;
        u.city = in.city;
        u.state = in.state;
        if (in.updateOptinSearch) u.optinSearch = in.optinSearch;
        u.playSoundOnPushNotification = in.playSoundOnPushNotification;
        u.vibrateOnPushNotification = in.vibrateOnPushNotification;
        u.selectedPushNotificationSound = in.selectedPushNotificationSound;
        u.selectedUrgentPushNotificationSound = in.selectedUrgentPushNotificationSound;
        u.deviceToken = in.deviceToken;
        u.dateModified = new Date();
        return view(u, me);
    }

    public synchronized boolean clearMyPortrait(String key) {
        return portraits.remove(me(key)) != null;
    }
}
