/*
 * Keeps a per-account list of blocked account ids in SecureState. sync asks the server whether it
 * supports account blocks and, if so, fetches the list and rejects it whole if it fails the size
 * and format checks. It then caches the list under the currently bound account and cancels the
 * alert for a pending call whose caller is now blocked. ids returns the cached list only while the
 * bound account still matches its owner, and blocked reduces any failure to "not blocked".
 */
package com.valtatia.persomes.preview;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountBlocks {
  static JSONArray sync(Context context, NativeBridge bridge) throws Exception {
    SecureState state = SecureState.getInstance(context);
    JSONObject capabilities = (JSONObject) bridge.perform(
        "GET", "/v1/capabilities", "");
    // If the server lacks the capability, or the flag is absent, no fetch happens and the list
    // last cached for the current account is returned.
    if (!capabilities.optBoolean("accountBlocks")) {
      return ids(context);
    }
    JSONObject response = (JSONObject) bridge.perform(
        "GET", "/v1/account/blocks", "");
    JSONArray values = response.getJSONArray("ids");
    if (values.length() > 10000) {
      throw new SecurityException("Engel listesi geçersiz.");
    }
    // A single id that is not exactly 24 lowercase hex characters rejects the entire list, and the
    // previous cache is left as it was.
    for (int index = 0; index < values.length(); index += 1) {
      if (!values.getString(index).matches("[a-f0-9]{24}")) {
        throw new SecurityException("Engel listesi geçersiz.");
      }
    }
    JSONObject binding = (JSONObject) state.get("binding");
    String owner = new JSONObject(binding.getString("payload"))
        .getString("accountId");
    // The owner is stored so that ids() discards a list cached under a different account.
    state.put("accountBlocks", new JSONObject()
        .put("owner", owner)
        .put("ids", values));
    // This runs after the cache write because blocked() reads back the list just stored.
    Object call = state.get("pendingCall");
    if (call instanceof JSONObject && blocked(
        context,
        ((JSONObject) call).optString("caller"))) {
      PhoneAlerts.cancel(context, ((JSONObject) call).optString("id"));
    }
    return values;
  }

  static JSONArray ids(Context context) throws Exception {
    SecureState state = SecureState.getInstance(context);
    Object binding = state.get("binding");
    Object cached = state.get("accountBlocks");
    if (!(binding instanceof JSONObject) || !(cached instanceof JSONObject)) {
      return new JSONArray();
    }
    String owner = new JSONObject(((JSONObject) binding).getString("payload"))
        .getString("accountId");
    return owner.equals(((JSONObject) cached).optString("owner"))
        ? ((JSONObject) cached).optJSONArray("ids")
        : new JSONArray();
  }

  static boolean blocked(Context context, String accountId) {
    try {
      JSONArray values = ids(context);
      for (int index = 0; index < values.length(); index += 1) {
        // A null accountId throws here, and like any error reading state it ends in false.
        if (accountId.equals(values.optString(index))) return true;
      }
    } catch (Exception ignored) {
    }
    return false;
  }
}
