/*
 * Reads the text of a pairing QR code as JSON and checks its fields, throwing a SecurityException
 * with a user-facing message when a check fails. parse bounds the length and parses the text, then
 * hands the object to validate, which can also check an object that is already parsed.
 */
package com.valtatia.persomes.preview;

import java.net.URI;

import org.json.JSONObject;

final class PairingQr {
  static JSONObject parse(String text) throws Exception {
    // Null, empty, or text longer than 4096 characters is refused before parsing.
    if (text == null || text.length() == 0 || text.length() > 4096) {
      throw new SecurityException("PersoMes e\u015fle\u015ftirme QR kodunu okutun.");
    }
    JSONObject qr;
    try {
      qr = new JSONObject(text);
    } catch (Exception ignored) {
      throw new SecurityException("Bu bir PersoMes e\u015fle\u015ftirme QR kodu de\u011fil.");
    }
    validate(qr);
    return qr;
  }

  static void validate(JSONObject qr) throws Exception {
    // Requires type and version 1, 64-hex-digit fingerprint and token, 24-hex-digit account and
    // institution ids, and a positive expiresAt. The expiry is not compared with the current time
    // here.
    if (qr == null
        || qr.toString().length() > 4096
        || !"persomes-mobile-pair".equals(qr.optString("type"))
        || qr.optInt("version") != 1
        || !qr.optString("fingerprint").matches("[a-f0-9]{64}")
        || !qr.optString("token").matches("[a-f0-9]{64}")
        || !qr.optString("accountId").matches("[a-f0-9]{24}")
        || !qr.optString("institutionId").matches("[a-f0-9]{24}")
        || qr.optLong("expiresAt", 0) <= 0) {
      throw new SecurityException("Ge\u00e7erli PersoMes telefon e\u015fle\u015ftirme kodu gerekli.");
    }
    // A missing endpoint throws JSONException and a malformed one throws URISyntaxException, not
    // SecurityException. A valid endpoint is an https URL with a host, no user info, query or
    // fragment, and an empty or "/" path.
    URI endpoint = new URI(qr.getString("endpoint"));
    if (!"https".equals(endpoint.getScheme())
        || endpoint.getHost() == null
        || endpoint.getUserInfo() != null
        || endpoint.getQuery() != null
        || endpoint.getFragment() != null
        || !(endpoint.getPath().isEmpty() || endpoint.getPath().equals("/"))) {
      throw new SecurityException("Ge\u00e7it adresi ge\u00e7ersiz.");
    }
  }
}
