/*
 * Hosts one full-screen WebView that loads a bundled page from a fixed https origin and gives its
 * scripts a NativeBridge, then does the native work for that page. It opens pickers, the camera,
 * the QR scanner and settings screens, and routes their results to FileTransfers, SecureState and
 * events dispatched into the page. The pending-operation fields act as a single slot: each
 * launcher returns early while pickingPeer or savingPeer is set, and onActivityResult or a cancel
 * path clears the slot again. The fields survive recreation through onSaveInstanceState and
 * onCreate. Lifecycle callbacks flip MessagingService.visible and start or stop the foreground
 * connection and the messaging service, while a broadcast receiver relays connection events into
 * the page.
 */
package com.valtatia.persomes.preview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkManager;

import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Base URL of the page; trusted() checks this same host literally, so the two must be changed
     * together.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    private WebView web;
    private NativeBridge bridge;
    private CallAudio callAudio;
    private CallEntry callEntry;
    private ForegroundConnection foregroundConnection;
    /**
     * At most one WebView media request waits for runtime permissions; a newer one denies the
     * older, and grant, cancel and onDestroy clear it.
     */
    private PermissionRequest mediaRequest;
    /**
     * Peer id of the open file, gallery or camera operation; while non-null every other picker or
     * save launcher returns without doing anything.
     */
    private String pickingPeer;
    /**
     * Peer id of the open save operation; it blocks other launchers the same way pickingPeer does.
     */
    private String savingPeer;
    private String savingMessage;
    /**
     * Message ids to save into the chosen folder; copied from the caller's list so later changes
     * to that list do not affect the save.
     */
    private ArrayList<String> savingAlbum;
    private boolean photoOriginal;
    /**
     * FileTransfers history owner recorded at launch; gallery and camera results are rejected if
     * the owner differs when the result arrives.
     */
    private String captureOwner;
    /**
     * Output file handed to the camera app; restored from saved state so a capture that finishes
     * after recreation can still be read.
     */
    private Uri captureUri;
    /**
     * onCreate can return before registering the receiver, so onDestroy unregisters only when this
     * is true.
     */
    private boolean registeredReceiver = false;
    /**
     * Receives the app's CONNECTION broadcasts and turns their "event" extra into native actions
     * or page events.
     */
    private final BroadcastReceiver connectionEvents = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String event = intent.getStringExtra("event");
            // A "connected" event does not return, so it also reaches the last branch and is
            // dispatched as persomes-connection with detail 'connected'.
            if ("connected".equals(event) && MessagingService.visible
                    && PushMessaging.ready(context)) {
                startForegroundConnection();
            }
            // Falls back to the messaging service while visible and returns, so the page is never
            // told about this event.
            if ("push-unavailable".equals(event)) {
                if (MessagingService.visible) startMessaging();
                return;
            }
            if ("media".equals(event)) {
                evaluate("window.dispatchEvent(new CustomEvent('persomes-media'))");
            } else if ("files".equals(event)) {
                evaluate("window.dispatchEvent(new CustomEvent('persomes-files'))");
            } else if (event != null && event.matches("[a-z]{1,20}")) {
                evaluate("window.dispatchEvent(new CustomEvent('persomes-connection',{detail:'"
                        + event + "'}))");
            }
        }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Never show this activity over the lock screen or turn the screen on for it.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Restores the pending-operation slot so a result delivered to a recreated activity still
        // finds its peer, message ids and capture file.
        if (state != null) {
            pickingPeer = state.getString("pickingPeer");
            savingPeer = state.getString("savingPeer");
            savingMessage = state.getString("savingMessage");
            savingAlbum = state.getStringArrayList("savingAlbum");
            photoOriginal = state.getBoolean("photoOriginal");
            captureOwner = state.getString("captureOwner");
            String uri = state.getString("captureUri");
            if (uri != null) captureUri = Uri.parse(uri);
        }
        getWindow().setStatusBarColor(0xFF102D49);
        web = new WebView(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF102D49);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // On API 30 and up the window draws edge to edge, and the root is padded by the bar,
        // cutout and keyboard insets so the WebView shrinks above the keyboard. Returning CONSUMED
        // stops the children from applying the same insets again.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets edges = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime());
                view.setPadding(edges.left, edges.top, edges.right, edges.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        // Scripts and DOM storage are on for the page; file and content access are off because
        // assets are served by request interception instead.
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Media may start playing without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportMultipleWindows(false);
        // Remote inspection of the page is enabled only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        // If any native helper fails to construct, the user sees a dialog and onCreate returns
        // before the clients, the receiver and the page load are set up.
        try {
            bridge = new NativeBridge(this);
            callAudio = new CallAudio(this);
            callEntry = new CallEntry(this, root, web);
            // The launching intent goes to call entry, message notifications and missed calls
            // here; onNewIntent does the same for later intents.
            acceptCallIntent(getIntent());
            callEntry.restore(state, getIntent());
            MessageNotifications.acceptIntent(
                    SecureState.getInstance(this), getIntent());
            MissedCalls.acceptIntent(
                    SecureState.getInstance(this), getIntent());
            // The bridge is exposed to scripts only after every helper above was created.
            web.addJavascriptInterface(bridge, "PersoMesNative");
        } catch (Exception exception) {
            new AlertDialog.Builder(this).setTitle("Güvenli kayıt açılamadı")
                    .setMessage("Uygulama verilerine erişilemedi. Bilgi İşlem ile iletişime geçebilirsin.")
                    .setPositiveButton("Kapat", (dialog, id) -> finish()).show();
            return;
        }
        web.setWebViewClient(new WebViewClient() {
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler,
                    SslError error) {
                // Any TLS error cancels the load instead of proceeding.
                handler.cancel();
            }

            // Only packaged assets and cached media are served; everything else gets an empty body.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                // Every request is answered here: a non-null response keeps the WebView off the
                // network, and any failure, including a missing asset, becomes an empty text/plain
                // body.
                try {
                Uri requested = request.getUrl();
                if (!trusted(requested)) {
                    return new WebResourceResponse("text/plain", "UTF-8",
                            new ByteArrayInputStream(new byte[0]));
                }
                String path = requested.getPath();
                // Paths under /media/ on the trusted host are answered by MediaCache, which gets
                // the full URL and the request headers.
                if (path != null && path.startsWith("/media/")) {
                    return MediaCache.get(MainActivity.this)
                            .response(requested, request.getRequestHeaders());
                }
                // Only paths under /assets/ without ".." or backslashes may reach the asset
                // manager, so a request cannot climb out of the assets directory.
                if (path == null || !path.startsWith("/assets/")
                        || path.contains("..") || path.indexOf('\\') >= 0) {
                    return new WebResourceResponse("text/plain", "UTF-8",
                            new ByteArrayInputStream(new byte[0]));
                }
                // Drops the eight-character "/assets/" prefix, so "/assets/js/app.js" opens the
                // packaged asset "js/app.js".
                String name = path.substring(8);
                // The MIME type comes from the extension alone; an unknown extension such as
                // ".json" is served as application/octet-stream.
                String type = name.endsWith(".js") ? "application/javascript"
                        : name.endsWith(".css") ? "text/css"
                        : name.endsWith(".svg") ? "image/svg+xml"
                        : name.endsWith(".png") ? "image/png"
                        : name.endsWith(".woff2") ? "font/woff2"
                        : name.endsWith(".html") ? "text/html"
                        : "application/octet-stream";
                return new WebResourceResponse(type, "UTF-8", getAssets().open(name));
                } catch (Exception exception) {
                    return new WebResourceResponse("text/plain", "UTF-8",
                            new ByteArrayInputStream(new byte[0]));
                }
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view,
                    WebResourceRequest request) {
                Uri target = request.getUrl();
                // Returning false lets the WebView navigate within its own origin.
                if (trusted(target)) return false;
                // Other URLs open in an external browser only for a main-frame navigation the user
                // tapped, with an http or https scheme, a host and no user info; everything else
                // is dropped by returning true.
                if (request.isForMainFrame() && request.hasGesture()
                        && ("https".equals(target.getScheme())
                        || "http".equals(target.getScheme()))
                        && target.getHost() != null && target.getUserInfo() == null) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, target)
                                .addCategory(Intent.CATEGORY_BROWSABLE));
                    } catch (Exception expected) {}
                }
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                // The request is handled on the UI thread so mediaRequest is only ever read and
                // written from that thread.
                runOnUiThread(() -> handleMedia(request));
            }

            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                runOnUiThread(() -> {
                    // Clears the slot only when the cancelled request is still the pending one; a
                    // newer request stays.
                    if (mediaRequest == request) mediaRequest = null;
                });
            }
        });
        // From API 33 registration must state exportedness; RECEIVER_NOT_EXPORTED accepts only
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(connectionEvents, new IntentFilter(
                    "com.example.persomes.preview.CONNECTION"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(connectionEvents, new IntentFilter("com.example.persomes.preview.CONNECTION"));
        }
        registeredReceiver = true;
        // Adds ?incoming=1 when call entry reports an active call at launch, so the page can open
        // in that state.
        web.loadUrl(ORIGIN + "/assets/index.html"
                + (callEntry != null && callEntry.active() ? "?incoming=1" : ""));
    }

    /**
     * Opens the gallery picker for a peer whose id must be exactly 24 lowercase hex characters;
     * any failure clears pickingPeer and shows a hint toward the file picker.
     */
    void pickGallery(String peer, boolean original) {
        if (pickingPeer != null || savingPeer != null) return;
        try {
            if (!peer.matches("[a-f0-9]{24}")) throw new SecurityException();
            pickingPeer = peer;
            photoOriginal = original;
            // Records the current history owner so onActivityResult can refuse a result that
            // arrives after the owner changed.
            captureOwner = FileTransfers.get(this).history().owner();
            startActivityForResult(MediaPicker.gallery(this), 2203);
        } catch (Exception ignored) {
            pickingPeer = null;
            Toast.makeText(this, "Galeri açılamadı. Dosyalar seçeneğini kullanabilirsiniz.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts a photo capture for a valid, unblocked peer. Without camera permission it requests it
     * under 2103 and keeps the slot set, so onRequestPermissionsResult can then launch or cancel.
     */
    void capturePhoto(String peer, boolean original) {
        if (pickingPeer != null || savingPeer != null) return;
        try {
            if (!peer.matches("[a-f0-9]{24}")
                    || AccountBlocks.blocked(this, peer)) throw new SecurityException();
            pickingPeer = peer;
            photoOriginal = original;
            captureOwner = FileTransfers.get(this).history().owner();
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 2103);
                return;
            }
            launchCamera();
        } catch (Exception ignored) {
            cancelCapture();
            Toast.makeText(this, "Kamera açılamadı. Galeriden fotoğraf seçebilirsiniz.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the output file, grants the camera app read and write on it and waits for result
     * 2205; any failure clears the whole capture state.
     */
    private void launchCamera() {
        try {
            captureUri = CaptureProvider.create(this);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Grant flags cover the intent's data and clip data, not extras, so the output URI is
            // also put in ClipData for the camera app to receive the grant.
            camera.setClipData(android.content.ClipData
                    .newRawUri("Fotoğraf", captureUri));
            startActivityForResult(camera, 2205);
        } catch (Exception ignored) {
            cancelCapture();
            Toast.makeText(this, "Kamera uygulaması açılamadı.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears every capture field and hands captureUri to CaptureProvider.discard. It also runs in
     * finishCapture's finally, where captureUri is already null after a successful upload.
     */
    private void cancelCapture() {
        CaptureProvider.discard(this, captureUri);
        captureUri = null;
        captureOwner = null;
        pickingPeer = null;
    }

    /**
     * Completes a camera result; every path, including the early return and a failure, ends in
     * cancelCapture through the finally block.
     */
    private void finishCapture(int result) {
        try {
            if (result != RESULT_OK || pickingPeer == null || captureUri == null) return;
            // The photo is rejected if the history owner changed since launch or the camera app
            // left the file empty, for example after the user backed out.
            if (!Objects.equals(captureOwner, FileTransfers.get(this).history().owner())
                    || CaptureProvider.file(this, captureUri).length() == 0L) {
                throw new SecurityException();
            }
            // The camera app's grants are revoked before the file is handed to uploadMedia.
            revokeUriPermission(captureUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            FileTransfers.get(this).uploadMedia(List.of(captureUri), pickingPeer, photoOriginal);
            // Nulled before the finally runs, so cancelCapture does not pass the uploaded file to
            // discard.
            captureUri = null;
        } catch (Exception ignored) {
            Toast.makeText(this, "Fotoğraf gönderilemedi. Yeniden çekebilirsiniz.",
                    Toast.LENGTH_LONG).show();
        } finally {
            cancelCapture();
        }
    }

    /**
     * Opens a folder picker to save 1 to 100 messages from one peer; an empty list, 101 ids or an
     * invalid peer id fails with a toast and clears the slot.
     */
    void saveAlbum(String peer, List<String> mids) {
        if (pickingPeer != null || savingPeer != null) return;
        try {
            if (!peer.matches("[a-f0-9]{24}") || mids.isEmpty() || mids.size() > 100) {
                throw new SecurityException();
            }
            savingPeer = peer;
            savingAlbum = new ArrayList<>(mids);
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION),
                    2204);
        } catch (Exception ignored) {
            savingPeer = null;
            savingAlbum = null;
            Toast.makeText(this, "Klasör seçimi açılamadı.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keys match the ones read in onCreate; captureUri is stored as a string and only when set.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (callEntry != null) callEntry.save(state);
        state.putString("pickingPeer", pickingPeer);
        state.putString("savingPeer", savingPeer);
        state.putString("savingMessage", savingMessage);
        state.putStringArrayList("savingAlbum", savingAlbum);
        state.putBoolean("photoOriginal", photoOriginal);
        state.putString("captureOwner", captureOwner);
        if (captureUri != null) state.putString("captureUri", captureUri.toString());
    }

    /**
     * Opens the system document picker for any file type and a valid peer id; the result arrives
     * as 2201.
     */
    void pickFile(String peer) {
        if (pickingPeer != null || savingPeer != null) return;
        try {
            if (!peer.matches("[a-f0-9]{24}")) throw new SecurityException();
            pickingPeer = peer;
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 2201);
        } catch (Exception ignored) {
            pickingPeer = null;
            Toast.makeText(this, "Dosya seçici açılamadı.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks where to save one message's file, using its "mime" (default octet-stream) and required
     * "name". A missing name throws, which clears the slot and shows a toast.
     */
    void saveFile(String peer, String mid, JSONObject file) {
        if (pickingPeer != null || savingPeer != null) return;
        try {
            savingPeer = peer;
            savingMessage = mid;
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(file.optString("mime", "application/octet-stream"))
                    .putExtra(Intent.EXTRA_TITLE, file.getString("name"))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 2202);
        } catch (Exception ignored) {
            savingPeer = null;
            savingMessage = null;
            Toast.makeText(this, "Kayıt yeri açılamadı.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the QR scanner unless the activity is finishing, a call is active or a file operation
     * is pending. The thrown message is never shown; the catch stores its own error for the page.
     */
    void beginPairScan() {
        try {
            if (isFinishing() || (callEntry != null && callEntry.active())
                    || pickingPeer != null || savingPeer != null) {
                throw new SecurityException(
                        "Önce açık görüşmeyi veya dosya seçimini tamamlayın.");
            }
            // Clears the previous scan result first so the page cannot read a stale one while this
            // scan runs.
            SecureState.getInstance(this).put(
                    "pendingPairScan", JSONObject.NULL);
            ScanOptions options = new ScanOptions()
                    .setCaptureActivity(QrPairingActivity.class)
                    .setDesiredBarcodeFormats("QR_CODE")
                    .setPrompt("PC’deki PersoMes telefon eşleştirme QR kodunu okutun")
                    .setBeepEnabled(false)
                    .setBarcodeImageEnabled(false)
                    .setOrientationLocked(false)
                    .setTimeout(120_000);
            startActivityForResult(options.createScanIntent(this), 2206);
        } catch (Exception ignored) {
            storePairScan(new JSONObject(),
                    "QR kamera ekranı açılamadı. Kodla eşleştirmeyi kullanabilirsiniz.");
        }
    }

    /**
     * Stores a scan outcome with an optional error and a capturedAt timestamp, then tells the page
     * to read pendingPairScan; a storage failure drops the outcome silently.
     */
    private void storePairScan(JSONObject value, String failure) {
        try {
            if (failure != null) value.put("error", failure);
            value.put("capturedAt", System.currentTimeMillis());
            SecureState.getInstance(this).put("pendingPairScan", value);
            evaluate("window.dispatchEvent(new Event('persomes-pair-scan'))");
        } catch (Exception ignored) {
        }
    }

    /**
     * Turns the scanner result into one stored outcome: the code, a camera-permission error, a
     * cancel flag or an invalid-code error.
     */
    private void finishPairScan(int result, Intent data) {
        try {
            if (result == RESULT_OK && data != null) {
                ScanIntentResult scan = ScanIntentResult.parseActivityResult(result, data);
                if (!"QR_CODE".equals(scan.getFormatName())) throw new SecurityException();
                String code = scan.getContents();
                // PairingQr.parse is called only for its exception; an unparseable or non-QR
                // result lands in the catch and is reported as a wrong code.
                PairingQr.parse(code);
                storePairScan(new JSONObject().put("code", code), null);
            } else if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                storePairScan(new JSONObject(),
                        "QR taramak için kamera izni gerekli. Android izinlerinden açabilir veya kodla eşleştirebilirsiniz.");
            } else {
                storePairScan(new JSONObject().put("cancelled", true), null);
            }
        } catch (Exception ignored) {
            storePairScan(new JSONObject(),
                    "Bu bir PersoMes eşleştirme QR kodu değil. PC’de Telefon eşleştirme bölümünden yeni kod oluşturun.");
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Pair scan, update permission and camera results have their own handlers and return
        // before the shared success test below.
        if (request == 2206) {
            finishPairScan(result, data);
            return;
        }
        if (request == AppUpdater.INSTALL_PERMISSION) {
            try {
                AppUpdater.get(this).permissionResult(this);
            } catch (Exception ignored) {
            }
            return;
        }
        if (request == 2205) {
            finishCapture(result);
            return;
        }
        // A cancelled or empty result clears the slot of the matching family: 2201 and 2203 are
        // picks, 2202 and 2204 are saves.
        if (result != RESULT_OK || data == null) {
            if (request == 2201 || request == 2203) {
                pickingPeer = null;
                captureOwner = null;
            }
            if (request == 2202 || request == 2204) {
                savingPeer = null;
                savingMessage = null;
                savingAlbum = null;
            }
            return;
        }
        try {
            // The gallery branch comes before the getData() test because its URIs come from
            // MediaPicker.selected rather than getData().
            if (request == 2203 && pickingPeer != null) {
                if (!Objects.equals(captureOwner,
                        FileTransfers.get(this).history().owner())) throw new SecurityException();
                List<Uri> selected = MediaPicker.selected(data);
                for (Uri uri : selected) {
                    try {
                        // Persisting read access is attempted per URI; a provider that refuses
                        // persistable grants throws SecurityException, which is ignored and the
                        // upload still proceeds.
                        getContentResolver().takePersistableUriPermission(uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException ignored) {
                    }
                }
                FileTransfers.get(this).uploadMedia(selected, pickingPeer, photoOriginal);
                return;
            }
            // Any remaining request without a single result URI ends here, and the finally block
            // still clears its slot.
            if (data.getData() == null) return;
            if (request == 2204 && savingPeer != null && savingAlbum != null) {
                try {
                    // Only the read and write flags the picker actually granted are persisted, by
                    // masking data.getFlags().
                    getContentResolver().takePersistableUriPermission(data.getData(),
                            data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                } catch (SecurityException ignored) {
                }
                // The slot is copied to locals because the finally block clears the fields before
                // the background thread reads them.
                String peer = savingPeer;
                List<String> mids = new ArrayList<>(savingAlbum);
                Uri tree = data.getData();
                // The album download runs on its own "album-save" thread; a failure posts its
                // toast back to the UI thread.
                new Thread(() -> {
                    try {
                        FileTransfers.get(this).downloadMany(peer, mids, tree);
                    } catch (Exception ignored) {
                        runOnUiThread(() -> Toast.makeText(this,
                                "Albüm kaydedilemedi. Farklı klasör seçebilirsiniz.",
                                Toast.LENGTH_LONG).show());
                    }
                }, "album-save").start();
                return;
            }
            if (request == 2201 && pickingPeer != null) {
                try {
                    getContentResolver().takePersistableUriPermission(
                            data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException ignored) {
                }
                FileTransfers.get(this).upload(data.getData(), pickingPeer);
                return;
            }
            if (request == 2202 && savingPeer != null) {
                try {
                    getContentResolver().takePersistableUriPermission(data.getData(),
                            data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                } catch (SecurityException ignored) {
                }
                // Starts the single-file download into the document the user created.
                FileTransfers.get(this).download(savingPeer, savingMessage, data.getData());
            }
        } catch (Exception ignored) {
            Toast.makeText(this, "Dosya aktarımı başlatılamadı. Yeniden deneyebilirsiniz.",
                    Toast.LENGTH_LONG).show();
        } finally {
            if (request == 2201 || request == 2203) {
                pickingPeer = null;
                captureOwner = null;
            }
            if (request == 2202 || request == 2204) {
                savingPeer = null;
                savingMessage = null;
                savingAlbum = null;
            }
        }
    }

    private boolean trusted(Uri uri) {
        return uri != null && "https".equals(uri.getScheme())
                && "appassets.androidplatform.net".equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getUserInfo() == null;
    }

    /**
     * Both the requesting origin and the page currently loaded must be trusted, otherwise the
     * request is denied at once.
     */
    private void handleMedia(PermissionRequest req) {
        if (!trusted(req.getOrigin()) || web.getUrl() == null
                || !trusted(Uri.parse(web.getUrl()))) {
            req.deny();
            return;
        }
        // A newer request replaces the pending one, which is denied so the page is not left
        // waiting.
        if (mediaRequest != null) mediaRequest.deny();
        mediaRequest = req;
        ArrayList<String> missing = new ArrayList<>();
        // Audio and video capture map to the microphone and camera permissions; any other resource
        // maps to null and never triggers a permission prompt.
        for (String resource : req.getResources()) {
            String permission =
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                            ? Manifest.permission.RECORD_AUDIO
                            : PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                            ? Manifest.permission.CAMERA : null;
            if (permission != null && checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        // With every needed permission held the request is answered at once; otherwise it waits
        // for result 2101.
        if (missing.isEmpty()) grantMedia();
        else requestPermissions(missing.toArray(new String[0]), 2101);
    }

    /**
     * Takes and clears the pending request, then grants only the capture resources whose
     * permission is now held. For audio plus video with only the microphone allowed, just audio is
     * granted; with neither allowed the request is denied.
     */
    private void grantMedia() {
        PermissionRequest req = mediaRequest;
        mediaRequest = null;
        if (req == null) return;
        ArrayList<String> granted = new ArrayList<>();
        for (String resource : req.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED
                    || PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    && checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                granted.add(resource);
            }
        }
        if (granted.isEmpty()) req.deny();
        else req.grant(granted.toArray(new String[0]));
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == 2101) grantMedia();
        if (request == 2103) {
            // Only one permission was requested under 2103, so results[0] decides; a null
            // pickingPeer means the capture was already abandoned and is cleaned up instead.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED
                    && pickingPeer != null) launchCamera();
            else cancelCapture();
        }
    }

    /**
     * Marks the app visible, dismisses any incoming-call overlay and sound, and cancels
     * notification PhoneAlerts.INCOMING.
     */
    @Override protected void onResume() {
        super.onResume();
        if (callEntry != null) callEntry.resume();
        MessagingService.visible = true;
        IncomingCallOverlay.hide(null);
        IncomingCallSound.stop(null);
        CallAlertDiagnostics.mark(this, "foregroundAt");
        getSystemService(NotificationManager.class).cancel(PhoneAlerts.INCOMING);
        try {
            SecureState state = SecureState.getInstance(this);
            Object enabled = state.get("backgroundEnabled");
            // An account with a binding whose backgroundEnabled is unset or JSON null gets true
            // stored before messaging starts.
            if (state.get("binding") instanceof JSONObject && (enabled == null || enabled == JSONObject.NULL)) {
                state.put("backgroundEnabled", true);
                enabled = true;
            }
            if (Boolean.TRUE.equals(enabled)) startMessaging();
            maybeOfferIncomingScreen();
            // Prompts the page to re-check screen permission and any stored pair-scan result,
            // which may have changed while the activity was away.
            evaluate("window.dispatchEvent(new CustomEvent('persomes-screen-permission'))");
            evaluate("window.dispatchEvent(new Event('persomes-pair-scan'))");
        } catch (Exception ignored) {
        }
    }

    @Override protected void onPause() {
        // Visibility is cleared before the foreground connection stops, so a "connected" broadcast
        // arriving now does not reopen it.
        MessagingService.visible = false;
        stopForegroundConnection();
        CallAlertDiagnostics.mark(this, "backgroundAt");
        if (MessagingService.running) {
            try { startService(new Intent(this, MessagingService.class)); }
            catch (Exception ignored) {
            }
        }
        super.onPause();
    }

    /**
     * With push ready, the in-app connection runs only while visible, and the messaging service is
     * stopped unless a call is pending or active. Otherwise the service is started, and on API 33
     * and up notification permission is asked at most once, tracked by notificationsRequested.
     */
    void startMessaging() {
        PushMessaging.ensure(this);
        if (PushMessaging.ready(this)) {
            if (MessagingService.visible) {
                startForegroundConnection();
            }
            try {
                SecureState state = SecureState.getInstance(this);
                if (JSONObject.NULL.equals(state.get("pendingCall")) && JSONObject.NULL.equals(state.get("activeCall"))) {
                    stopService(new Intent(this, MessagingService.class));
                }
            } catch (Exception ignored) {
            }
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= 33
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                    && !Boolean.TRUE.equals(SecureState.getInstance(this)
                    .get("notificationsRequested"))) {
                SecureState.getInstance(this).put("notificationsRequested", true);
                requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2102);
            }
            startForegroundService(new Intent(this, MessagingService.class));
        } catch (Exception exception) {
            // A failed service start leaves sync to the open app and shows a warning in the page.
            evaluate("window.dispatchEvent(new CustomEvent('persomes-media-warning',"
                    + "{detail:'Arka plan bağlantısı başlatılamadı. Uygulama açıkken eşitleme devam eder.'}))");
        }
    }

    /**
     * With push ready the test runs as unique work and keeps an already queued test. Otherwise it
     * needs enabled notifications, turns background mode on and starts the service with the
     * test-call action; both paths move the task to the back.
     */
    void testBackgroundCall() {
        if (PushMessaging.ready(this)) {
            moveTaskToBack(true);
            WorkManager.getInstance(this).enqueueUniqueWork(
                    "persomes-push-test", ExistingWorkPolicy.KEEP,
                    PushMessaging.shortJob(PushTestWorker.class, Data.EMPTY));
            return;
        }
        try {
            if (!getSystemService(NotificationManager.class).areNotificationsEnabled()) {
                openNotificationSettings();
                return;
            }
            SecureState.getInstance(this).put("backgroundEnabled", true);
            startForegroundService(new Intent(this, MessagingService.class)
                    .setAction("test-call"));
            moveTaskToBack(true);
        } catch (Exception exception) {
            CallAlertDiagnostics.error(this, "test-start", exception);
        }
    }

    void startForegroundConnection() {
        // Does nothing while a connection exists; a creation or start failure is only logged.
        if (foregroundConnection != null) return;
        try {
            foregroundConnection = new ForegroundConnection(this);
            foregroundConnection.start();
        } catch (Exception exception) {
            CallAlertDiagnostics.error(this, "foreground-start", exception);
        }
    }

    void stopForegroundConnection() {
        if (foregroundConnection != null) { foregroundConnection.close(); foregroundConnection = null; }
    }

    /**
     * Stops the in-app connection and the messaging service, then cancels the unique push-refresh
     * work and calls PushMessaging.ensure; failures of the last two are ignored.
     */
    void stopMessaging() {
        stopForegroundConnection();
        stopService(new Intent(this, MessagingService.class));
        try {
            WorkManager.getInstance(this).cancelUniqueWork("persomes-push-refresh");
            PushMessaging.ensure(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing once onDestroy has cleared web.
     */
    void evaluate(String script) { if (web != null) web.evaluateJavascript(script, null); }

    /**
     * Without microphone permission no call starts at all; video is requested only when camera
     * permission is also held, otherwise the call is audio only.
     */
    void startCall(boolean video) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) return;
        Intent intent = new Intent(this, CallService.class).putExtra(
                "video",
                video && checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED);
        try { startForegroundService(intent); }
        catch (Exception exception) {
            evaluate("window.dispatchEvent(new CustomEvent('persomes-media-warning',"
                    + "{detail:'Görüşmenin arka plan izni başlatılamadı.'}))");
        }
    }

    void stopCall() { stopService(new Intent(this, CallService.class)); ring(false); }
    void ring(boolean on) { ring(on, "incoming"); }
    /**
     * An incoming ring is muted only when callRingtoneEnabled is stored as false; unset, null or
     * unreadable keeps it, and other kinds always pass through.
     */
    void ring(boolean on, String kind) {
        try {
            if (on && "incoming".equals(kind)
                    && Boolean.FALSE.equals(SecureState.getInstance(this).get("callRingtoneEnabled"))) {
                on = false;
            }
        } catch (Exception ignored) {
            // Keep the requested ring when settings cannot be read.
        }
        if (callAudio != null) callAudio.ring(on, kind);
    }

    /**
     * Shows the overlay-permission hint at most once, only for a bound account that has not opted
     * out, lacks the overlay permission, is not answering a call and has no active call.
     */
    private void maybeOfferIncomingScreen() {
        try {
            SecureState state = SecureState.getInstance(this);
            if (!(state.get("binding") instanceof JSONObject)
                    || Boolean.FALSE.equals(state.get("directIncomingScreen"))
                    || Boolean.TRUE.equals(state.get("incomingScreenHintShown"))
                    || android.provider.Settings.canDrawOverlays(this)
                    || getIntent().hasExtra("answerCall")
                    || state.get("activeCall") instanceof String) return;
            // The flag is stored before the dialog opens, so the hint is not shown again even if
            // the user dismisses it.
            state.put("incomingScreenHintShown", true);
            offerIncomingScreenPermission();
        } catch (Exception ignored) {
        }
    }

    /**
     * Accepting stores directIncomingScreen as true and opens the system overlay permission screen
     * for this package.
     */
    private void offerIncomingScreenPermission() {
        new AlertDialog.Builder(this).setTitle("Aramalar ekranda görünsün")
                .setMessage("PersoMes araması geldiğinde arayanı ve cevaplama ekranını doğrudan görebilirsiniz. Bunun için Android’de ‘Diğer uygulamaların üzerinde göster’ iznini bir kez açmanız gerekir.")
                .setPositiveButton("İzni aç", (d, w) -> {
                    try {
                        SecureState.getInstance(this).put("directIncomingScreen", true);
                        startActivity(new Intent(
                                android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())));
                    } catch (Exception exception) {
                        CallAlertDiagnostics.error(this, "screen-permission", exception);
                    }
                }).setNegativeButton("Daha sonra", null).show();
    }

    /**
     * Item 0 turns on the direct screen and asks for the overlay permission if missing. Item 1
     * opens the full-screen intent setting on API 34 and up. Item 2 switches to notification only;
     * each choice then prompts the page to re-check.
     */
    void incomingScreenSettings() {
        new AlertDialog.Builder(this).setTitle("Gelen arama ekranı")
                .setItems(new String[]{
                        "Doğrudan arama ekranını aç",
                        "Kilit ekranı iznini ayarla",
                        "Yalnız bildirim kullan"
                }, (d, which) -> {
                    try {
                        if (which == 0) {
                            SecureState.getInstance(this).put("directIncomingScreen", true);
                            if (!android.provider.Settings.canDrawOverlays(this)) {
                                offerIncomingScreenPermission();
                            } else Toast.makeText(this,
                                    "Gelen aramalar doğrudan ekranda gösterilecek.",
                                    Toast.LENGTH_SHORT).show();
                        } else if (which == 1) {
                            if (Build.VERSION.SDK_INT >= 34) {
                                startActivity(new Intent(
                                        android.provider.Settings
                                                .ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                        Uri.parse("package:" + getPackageName())));
                            } else Toast.makeText(this,
                                    "Kilit ekranı bildirimi bu Android sürümünde hazır.",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            SecureState.getInstance(this).put("directIncomingScreen", false);
                            IncomingCallOverlay.minimize();
                            Toast.makeText(this,
                                    "Gelen aramalar bildirimle gösterilecek.",
                                    Toast.LENGTH_SHORT).show();
                        }
                        evaluate("window.dispatchEvent(new CustomEvent('persomes-screen-permission'))");
                        evaluate("window.dispatchEvent(new Event('persomes-pair-scan'))");
                    } catch (Exception exception) {
                        CallAlertDiagnostics.error(this, "screen-settings", exception);
                    }
                }).setNegativeButton("Kapat", null).show();
    }

    /**
     * Opens the most specific screen that blocks call alerts: app notifications off, then the call
     * channel below high importance, then a missing full-screen intent permission on API 34 and
     * up, otherwise the channel settings.
     */
    void openNotificationSettings() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        Intent settings;
        if (!manager.areNotificationsEnabled()) {
            settings = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else if (manager.getNotificationChannel("persomes-call-alerts-v2") != null
                && manager.getNotificationChannel("persomes-call-alerts-v2")
                .getImportance() < NotificationManager.IMPORTANCE_HIGH) {
            settings = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName())
                    .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID,
                            "persomes-call-alerts-v2");
        } else if (Build.VERSION.SDK_INT >= 34 && !manager.canUseFullScreenIntent()) {
            settings = new Intent(
                    android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getPackageName()));
        } else {
            settings = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName())
                    .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID,
                            "persomes-call-alerts-v2");
        }
        try {
            startActivity(settings);
        } catch (android.content.ActivityNotFoundException expected) {
            // Fall back to the app details screen.
            startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        }
    }

    /**
     * Call-entry failures are logged instead of propagated, so a bad intent cannot stop onCreate
     * or onNewIntent.
     */
    private void acceptCallIntent(Intent intent) {
        try {
            if (callEntry != null) callEntry.accept(intent);
        } catch (Exception exception) {
            CallAlertDiagnostics.error(this, "call-entry", exception);
        }
    }

    CallEntry callEntry() { return callEntry; }

    /**
     * setIntent makes later getIntent() calls, such as the answerCall check in
     * maybeOfferIncomingScreen, see the newest intent.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        acceptCallIntent(intent);
        try {
            MessageNotifications.acceptIntent(
                    SecureState.getInstance(this), intent);
            MissedCalls.acceptIntent(
                    SecureState.getInstance(this), intent);
        } catch (Exception ignored) {
        }
        // Wakes the page's connection logic after a new intent arrives.
        evaluate("window.dispatchEvent(new CustomEvent('persomes-connection',{detail:'wake'}))");
    }

    @Override public void onBackPressed() {
        // While a guarded call is locked, back only sends the task to the background instead of
        // finishing.
        if (callEntry != null && callEntry.guarded() && callEntry.locked()) {
            moveTaskToBack(true);
            return;
        }
        if (web == null) { finish(); return; }
        // Let the page handle back first; finish only when it reports it did not.
        web.evaluateJavascript("window.__persomesBack ? window.__persomesBack() : false",
                value -> { if (!"true".equals(value)) finish(); });
    }

    /**
     * Tears down in order: connection, receiver, call and ring, a pending media request, the
     * bridge, then the WebView without its interface, blanked and destroyed.
     */
    @Override protected void onDestroy() {
        stopForegroundConnection();
        MessagingService.visible = false;
        if (registeredReceiver) {
            unregisterReceiver(connectionEvents);
            registeredReceiver = false;
        }
        stopCall();
        if (mediaRequest != null) mediaRequest.deny();
        if (bridge != null) bridge.close();
        if (web != null) {
            web.removeJavascriptInterface("PersoMesNative");
            web.loadUrl("about:blank");
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
