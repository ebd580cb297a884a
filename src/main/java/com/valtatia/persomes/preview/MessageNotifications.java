/*
 * Builds the notification for an incoming message preview and later checks the intent that comes
 * back when the user taps it. build() issues or reuses a per-sender token in the shared
 * "messageLinks" map, puts it in the tap intent, and sets up a messaging-style notification with a
 * generated avatar. acceptIntent() looks up that same map and records a "pendingChat" only when
 * the token, owner and expiry all match. Both methods need a stored "binding" whose JSON "payload"
 * string holds the current accountId.
 */
package com.valtatia.persomes.preview;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class MessageNotifications {
  static Notification build(Context context, SecureState state, MessagePreview preview,
      String senderName) throws Exception {
    // If the binding or its payload is missing, the cast or getString fails and build throws
    // instead of returning a notification.
    JSONObject binding = (JSONObject) state.get("binding");
    JSONObject payload = new JSONObject(binding.getString("payload"));
    String ownerAccountId = payload.getString("accountId");
    String token;
    // The lock makes the read-modify-write of messageLinks one step, so two builds cannot each
    // write back a map that lacks the other's entry.
    synchronized (state) {
      JSONObject links = state.get("messageLinks") instanceof JSONObject
          ? (JSONObject) state.get("messageLinks") : new JSONObject();
      JSONObject existing = links.optJSONObject(preview.accountId);
      // A stored token is reused only when it was issued under the same owner, so earlier
      // notifications from this sender stay openable; a link left by another owner gets a fresh
      // UUID.
      token = existing != null && ownerAccountId.equals(existing.optString("owner"))
          ? existing.optString("token") : "";
      if (token.isEmpty()) token = UUID.randomUUID().toString();
      // Each write moves the expiry to now plus 604,800,000 ms, which is seven days.
      links.put(preview.accountId, new JSONObject()
        .put("owner", ownerAccountId).put("token", token)
        .put("expires", System.currentTimeMillis() + 604_800_000L));
      // Caps the map at 100 entries by removing the first key in iteration order; if that key is
      // the sender just written, the second key goes instead so the new token survives.
      while (links.length() > 100) {
        String oldest = links.keys().next();
        if (oldest.equals(preview.accountId) && links.length() > 1) {
          Iterator<String> iterator = links.keys();
          iterator.next();
          oldest = iterator.next();
        }
        links.remove(oldest);
      }
      state.put("messageLinks", links);
    }
    // Putting the account id in the action makes intents for different senders unequal, so each
    // sender keeps its own PendingIntent.
    Intent intent = new Intent(context, MainActivity.class)
      .setAction("com.valtatia.persomes.preview.CHAT." + preview.accountId)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra("messageAccount", preview.accountId)
      .putExtra("messageToken", token);
    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent for this sender, so it
    // always carries the current token.
    PendingIntent pending = PendingIntent.getActivity(context,
      preview.accountId.hashCode(), intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Bitmap avatar = avatar(senderName);
    long now = System.currentTimeMillis();
    Notification.Builder builder = new Notification.Builder(context, "persomes-messages")
      .setSmallIcon(R.drawable.ic_message)
      .setLargeIcon(avatar)
      .setColor(0xFF087B78)
      .setContentTitle(senderName)
      .setContentText(preview.body)
      .setWhen(now)
      .setShowWhen(true)
      .setContentIntent(pending)
      .setCategory(Notification.CATEGORY_MESSAGE)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setGroup("persomes-message-previews")
      .setAutoCancel(true)
      .addAction(new Notification.Action.Builder(
        android.R.drawable.ic_menu_send, "Sohbeti aç", pending).build());
    // The Person-based MessagingStyle needs API 28; older releases use the constructor and
    // addMessage overload that take plain name strings.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      Person sender = new Person.Builder().setName(senderName).setKey(preview.accountId)
        .setIcon(Icon.createWithBitmap(avatar)).build();
      builder.setStyle(new Notification.MessagingStyle(
          new Person.Builder().setName("Siz").build())
        .setGroupConversation(false)
        .addMessage(preview.body, now, sender));
    } else {
      builder.setStyle(new Notification.MessagingStyle("Siz")
        .addMessage(preview.body, now, senderName));
    }
    return builder.build();
  }

  static void acceptIntent(SecureState state, Intent intent) throws Exception {
    if (intent == null) return;
    String accountId = intent.getStringExtra("messageAccount");
    String token = intent.getStringExtra("messageToken");
    // A malformed account id, a missing token, or a missing binding or link map below ends the
    // call without changing state.
    if (accountId == null || !accountId.matches("[a-f0-9]{24}") || token == null) return;
    Object binding = state.get("binding");
    Object rawLinks = state.get("messageLinks");
    if (!(binding instanceof JSONObject) || !(rawLinks instanceof JSONObject)) return;
    String owner = new JSONObject(((JSONObject) binding).getString("payload"))
      .getString("accountId");
    JSONObject link = ((JSONObject) rawLinks).optJSONObject(accountId);
    // The link must belong to the current owner, hold the same token and not be past its expiry;
    // any mismatch leaves state unchanged.
    if (link != null && owner.equals(link.optString("owner"))
        && token.equals(link.optString("token"))
        && link.optLong("expires") > System.currentTimeMillis()) {
      state.put("pendingChat", new JSONObject().put("owner", owner).put("accountId", accountId));
    }
  }

  /**
   * Draws a 128x128 rounded gradient tile with up to two initials, one from each
   * whitespace-separated word: "ada lovelace" gives "AL", and a blank name gives "P".
   */
  static Bitmap avatar(String name) {
    Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setShader(new LinearGradient(0, 0, 128, 128, 0xFF193F68, 0xFF119386, Shader.TileMode.CLAMP));
    canvas.drawRoundRect(0, 0, 128, 128, 32, 32, paint);
    paint.setShader(null);
    paint.setColor(0xFFFFFFFF);
    paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
    paint.setTextSize(48);
    paint.setTextAlign(Paint.Align.CENTER);
    StringBuilder initials = new StringBuilder();
    for (String word : name.trim().split("\\s+")) {
      if (!word.isEmpty()) initials.appendCodePoint(word.codePointAt(0));
      if (initials.codePointCount(0, initials.length()) >= 2) break;
    }
    String text = initials.length() > 0 ? initials.toString().toUpperCase(new Locale("tr", "TR")) : "P";
    // The ascent is negative, so subtracting half of ascent plus descent centres the glyphs
    // vertically on y = 64.
    canvas.drawText(text, 64, 64 - (paint.ascent() + paint.descent()) / 2, paint);
    return bitmap;
  }

  private MessageNotifications() {}
}
