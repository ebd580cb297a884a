/*
 * Turns call records from server responses into missed-call notifications, and lets a tapped
 * notification open the call history. response checks the path and the stored binding, pulls call
 * rows out of the body, and keeps only rows that unanswered accepts and whose caller is not
 * blocked; each kept row goes to post. post records every handled call id in SecureState under an
 * account-and-institution scope, so later responses do not notify the same call again. It also
 * stores a random token, which acceptIntent must match before it sets the pending call history.
 * response and acceptIntent both lock on the SecureState instance while they read and write.
 */
package com.valtatia.persomes.preview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class MissedCalls {
  static final String CHANNEL = "persomes-missed-calls";
  static final int NOTIFICATION = 4103;
  /**
   * One day in milliseconds (86,400,000); calls that ended this long ago or earlier are not
   * notified.
   */
  private static final long MAX_AGE = 24L * 60L * 60L * 1000L;
  private MissedCalls() {}
  /**
   * Returns true only for a well-formed call that this account received and did not take part in,
   * and only if it ended within MAX_AGE of now.
   */
  static boolean unanswered(JSONObject c, String account, long now) {
    // Rejects bad ids, calls not addressed to this account, calls the account placed to itself,
    // and records flagged localTest.
    if (!c.optString("id").matches("[a-f0-9]{32}")
        || !account.equals(c.optString("callee"))
        || account.equals(c.optString("caller"))
        || !c.optString("caller").matches("[a-f0-9]{24}")
        || c.optBoolean("localTest"))
      return false;
    String callState = c.optString("state");
    if (!Arrays.asList("missed", "cancelled", "ended", "disconnected").contains(callState)) return false;
    // A call this account ended itself was seen, so it gets no notice.
    if (account.equals(c.optString("endedBy"))) return false;
    // If the account was a participant of the call this conference was upgraded from, it already
    // joined, so the record is rejected.
    if (c.optBoolean("conference")) {
      JSONObject upgraded = c.optJSONObject("upgradeFrom");
      JSONArray participants = upgraded == null ? null : upgraded.optJSONArray("participants");
      if (participants != null)
        for (int i = 0; i < participants.length(); i++)
          if (account.equals(participants.optString(i))) return false;
      JSONArray members = c.optJSONArray("members");
      JSONObject mine = null;
      if (members != null)
        for (int i = 0; i < members.length(); i++) {
          JSONObject member = members.optJSONObject(i);
          if (member != null && account.equals(member.optString("accountId"))) {
            mine = member;
            break;
          }
        }
      // The empty branch means the check passes: a conference needs the account's member entry in
      // state invited or missed. A one-to-one call must be missed or cancelled, with no positive
      // answeredAt and an empty or null calleeDevice.
      if (mine != null
          && Arrays.asList("invited", "missed").contains(mine.optString("state"))) {}
      else return false;
    } else if (Arrays.asList("missed", "cancelled").contains(callState)
        && c.optLong("answeredAt") <= 0
        && (c.isNull("calleeDevice") || c.optString("calleeDevice", "").isEmpty())) {
    } else return false;
    long start = c.optLong("createdAt"), end = c.optLong("endedAt");
    // A missing or zero endedAt falls back to createdAt, so the end is at or after the start and
    // the age check still applies.
    if (end <= 0) end = start;
    // Timestamps may be up to 5000 ms ahead of now. Example: now 1,000,000, createdAt 990,000,
    // endedAt 1,004,000 passes; an endedAt of 1,006,000 fails.
    return start > 0
        && start <= now + 5000
        && end >= start
        && end <= now + 5000
        && now - end < MAX_AGE;
  }
  static void response(
      Context context, String path, Object body, long now, String token) throws Exception {
    // Without a token, or with a path other than the three accepted forms, nothing is read or
    // posted.
    if (token == null || token.isEmpty()) return;
    if (!("/v1/calls".equals(path)
        || path.matches("/v1/poll(?:\\?after=[0-9]{1,16})?")
        || path.matches("/v1/notifications/[a-f0-9]{32}"))) return;
    SecureState state = SecureState.getInstance(context);
    synchronized (state) {
      Object raw = state.get("binding");
      // The token must equal the payload of the stored binding, so responses for another or an
      // older session are ignored.
      if (!(raw instanceof JSONObject) || !token.equals(((JSONObject) raw).optString("payload")))
        return;
      // The token is the binding's JSON payload, so parsing it gives the account and institution
      // that form the notice scope.
      JSONObject bound = new JSONObject(token);
      String account = bound.optString("accountId");
      String scope = account + ":" + bound.optString("institutionId");
      JSONArray rows = null;
      // /v1/calls returns a bare array of calls. The poll and notification bodies wrap an items
      // array, or a single item, and only items of kind call that carry a call object are used.
      if ("/v1/calls".equals(path) && body instanceof JSONArray) rows = (JSONArray) body;
      else if ((path.matches("/v1/poll(?:\\?after=[0-9]{1,16})?")
              || path.matches("/v1/notifications/[a-f0-9]{32}"))
          && body instanceof JSONObject) {
        JSONObject o = (JSONObject) body;
        JSONArray items = o.optJSONArray("items");
        if (items == null && o.optJSONObject("item") != null)
          items = new JSONArray().put(o.getJSONObject("item"));
        rows = new JSONArray();
        if (items != null)
          for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null
                && "call".equals(item.optString("kind"))
                && item.optJSONObject("call") != null) rows.put(item.getJSONObject("call"));
          }
      }
      // A body of any other shape for these paths leaves rows null and nothing is posted.
      if (rows == null) return;
      for (int i = 0; i < rows.length(); i++) {
        JSONObject c = rows.optJSONObject(i);
        if (c != null
            && unanswered(c, account, now)
            && !AccountBlocks.blocked(context, c.optString("caller"))) post(context, state, scope, c);
      }
    }
  }
  private static void post(Context context, SecureState state, String scope, JSONObject c)
      throws Exception {
    String callId = c.getString("id");
    Object pending = state.get("pendingCall");
    Object raw = state.get("missedCallNotices");
    JSONObject root = raw instanceof JSONObject ? (JSONObject) raw : new JSONObject();
    // A scope change, meaning a different account or institution, drops every record kept for the
    // earlier scope.
    if (!scope.equals(root.optString("scope")))
      root = new JSONObject().put("scope", scope).put("calls", new JSONObject());
    JSONObject seen = root.optJSONObject("calls");
    if (seen == null) seen = new JSONObject();
    // Calls already notified or marked ignored are skipped, so each call alerts at most once per
    // scope.
    if (seen.has(callId)) return;
    // A call that is being declined is recorded as ignored with no notice, so later responses skip
    // it too.
    if (pending instanceof JSONObject
        && callId.equals(((JSONObject) pending).optString("id"))
        && ((JSONObject) pending).optBoolean("declining")) {
      remember(state, root, seen, callId, new JSONObject().put("ignored", true));
      return;
    }
    NotificationManager nm = context.getSystemService(NotificationManager.class);
    // When notifications are off or the channel is muted, nothing is recorded, so a later response
    // can still post this call.
    if (!nm.areNotificationsEnabled()) return;
    nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Cevapsız aramalar", NotificationManager.IMPORTANCE_DEFAULT));
    NotificationChannel channel = nm.getNotificationChannel(CHANNEL);
    if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
    String token = UUID.randomUUID().toString();
    String caller = callerName(state, c.optString("caller"));
    // The per-call action and callId.hashCode() request code keep each call's PendingIntent
    // separate. FLAG_UPDATE_CURRENT puts this call's fresh token into the extras.
    Intent open =
        new Intent(context, MainActivity.class)
            .setAction(context.getPackageName() + ".MISSED." + callId)
            .addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("missedCallId", callId)
            .putExtra("missedCallToken", token);
    PendingIntent tap =
        PendingIntent.getActivity(
            context,
            callId.hashCode(),
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String text =
        "video".equals(c.optString("kind")) ? "Cevapsız görüntülü arama" : "Cevapsız sesli arama";
    Notification n =
        new Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_missed_call)
            .setLargeIcon(MessageNotifications.avatar(caller))
            .setColor(0xff087b78)
            .setContentTitle("Cevapsız arama · " + caller)
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setWhen(c.getLong("createdAt"))
            .setShowWhen(true)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build();
    // The tag holds the call id and the numeric id is shared, so each call gets its own
    // notification.
    nm.notify("missed-call-" + callId, NOTIFICATION, n);
    // The stored token stays valid for acceptIntent for seven days after posting.
    remember(
        state,
        root,
        seen,
        callId,
        new JSONObject()
            .put("token", token)
            .put("expires", System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1000));
  }
  private static void remember(
      SecureState state, JSONObject root, JSONObject seen, String callId, JSONObject value)
      throws Exception {
    seen.put(callId, value);
    while (seen.length() > 256) seen.remove(seen.keys().next());
    root.put("calls", seen);
    state.put("missedCallNotices", root);
  }
  /**
   * Finds the caller's display name in the people list of the cached viewState, and falls back to
   * a fixed label when no entry matches.
   */
  private static String callerName(SecureState state, String accountId) {
    Object view = state.get("viewState");
    JSONArray people = view instanceof JSONObject ? ((JSONObject) view).optJSONArray("people") : null;
    if (people != null)
      for (int i = 0; i < people.length(); i++) {
        JSONObject person = people.optJSONObject(i);
        if (person != null && accountId.equals(person.optString("id")))
          return MessagePreview.senderName(person.optString("name"));
      }
    return "Personel";
  }
  /**
   * Accepts a tap only if the intent's call id and token match a stored, unexpired notice in the
   * current binding's scope. It then asks for the call history in one putAll and clears any
   * pending chat.
   */
  static void acceptIntent(SecureState state, Intent intent) throws Exception {
    if (intent == null) return;
    String callId = intent.getStringExtra("missedCallId"), token = intent.getStringExtra("missedCallToken");
    if (callId == null || !callId.matches("[a-f0-9]{32}") || token == null) return;
    synchronized (state) {
      Object rawBinding = state.get("binding"), rawNotice = state.get("missedCallNotices");
      if (!(rawBinding instanceof JSONObject) || !(rawNotice instanceof JSONObject)) return;
      JSONObject bound = new JSONObject(((JSONObject) rawBinding).getString("payload")),
          notices = (JSONObject) rawNotice;
      String scope = bound.optString("accountId") + ":" + bound.optString("institutionId");
      // Notices saved under another account or institution are ignored.
      if (!scope.equals(notices.optString("scope"))) return;
      JSONObject seen = notices.optJSONObject("calls"),
          value = seen == null ? null : seen.optJSONObject(callId);
      if (value == null
          || !token.equals(value.optString("token"))
          || value.optLong("expires") <= System.currentTimeMillis()) return;
      state.putAll(
          new JSONObject()
              .put("pendingCallHistory", new JSONObject().put("owner", bound.optString("accountId")))
              .put("pendingChat", JSONObject.NULL));
    }
  }
}
