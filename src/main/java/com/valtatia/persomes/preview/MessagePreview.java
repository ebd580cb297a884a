/*
 * Checks that a pushed message belongs to a one-to-one conversation between this account and the
 * sender, then reduces its body to a short single line for display. The conversation id must equal
 * a hash prefix of the two ids, so a payload with mismatched ids yields no preview. singleLine
 * also cleans sender names before they are shown.
 */
package com.valtatia.persomes.preview;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class MessagePreview {
  final String accountId;
  final String body;

  private MessagePreview(String accountId, String body) {
    this.accountId = accountId;
    this.body = body;
  }

  static MessagePreview project(String ownAccountId, String senderAccountId, String messageSender,
      String type, String id, String conversationId, String[] participants, String body) throws Exception {
    // Null is returned for any other type, malformed ids, a message from this account itself, an
    // empty id or one over 80 chars, a body over 10,000 chars, or a participant list that is not
    // exactly two distinct entries.
    if (!"message".equals(type) || ownAccountId == null || !ownAccountId.matches("[a-f0-9]{24}")
        || senderAccountId == null || !senderAccountId.matches("[a-f0-9]{24}")
        || !senderAccountId.equals(messageSender) || ownAccountId.equals(messageSender)
        || id == null || id.isEmpty() || id.length() > 80 || body == null || body.length() > 10_000
        || participants == null || participants.length != 2 || participants[0].equals(participants[1])) return null;
    boolean own = participants[0].equals(ownAccountId) && participants[1].equals(messageSender)
      || participants[1].equals(ownAccountId) && participants[0].equals(messageSender);
    if (!own) return null;
    // Putting the smaller id first makes the pair string, and so its hash, the same whichever side
    // is this account.
    String pair = ownAccountId.compareTo(messageSender) < 0
      ? ownAccountId + ":" + messageSender : messageSender + ":" + ownAccountId;
    byte[] digest = MessageDigest.getInstance("SHA-256")
      .digest(pair.getBytes(StandardCharsets.UTF_8));
    StringBuilder expected = new StringBuilder();
    for (byte value : digest) expected.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    // conversationId must equal the first 24 hex digits of the SHA-256 of that pair.
    if (!expected.substring(0, 24).equals(conversationId)) return null;
    String single = singleLine(body, 240);
    // A body made only of whitespace, control or directional characters gives no preview.
    return single.isEmpty() ? null : new MessagePreview(messageSender, single);
  }

  static String senderName(String name) {
    String single = singleLine(name, 80);
    return single.isEmpty() ? "Personel" : single;
  }

  /**
   * Turns each run of whitespace and control characters into one space, drops such runs at either
   * end, and keeps at most limit code points. For example, "  hi\n there " gives "hi there", and
   * "ab cd" with limit 3 gives "ab".
   */
  static String singleLine(String value, int limit) {
    if (value == null) return "";
    StringBuilder output = new StringBuilder();
    boolean space = false;
    int chars = 0;
    for (int index = 0; index < value.length();) {
      int codePoint = value.codePointAt(index);
      index += Character.charCount(codePoint);
      if (Character.isWhitespace(codePoint) || Character.isISOControl(codePoint)) {
        // The flag is only set once output has content, so the result never starts with a space.
        space = output.length() > 0;
        continue;
      }
      // Directional embedding, override and isolate controls are dropped.
      if (codePoint >= 0x202A && codePoint <= 0x202E
          || codePoint >= 0x2066 && codePoint <= 0x2069) continue;
      if (space) {
        // Stopping before the pending space when no character could follow it keeps a truncated
        // result from ending in a space.
        if (chars + 1 >= limit) break;
        output.append(' ');
        chars++;
        space = false;
      }
      if (chars >= limit) break;
      output.appendCodePoint(codePoint);
      chars++;
    }
    return output.toString();
  }
}
