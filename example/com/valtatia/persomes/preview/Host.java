/*
 * The start example's host: plays Android's and the WebView's part around the real MainActivity
 * under Robolectric, and no more. It installs the keystore and FCM stand-ins, grants what a user
 * would grant (full-screen intents too), keeps the network up, creates the manifest's content
 * providers as the platform does at process start (and, with -Dpersomes.updates=FOLDER, serves
 * that folder's releases as the update server, the app being signed by the folder's release key),
 * starts the activity, runs the services the app starts, hands commands to the registered
 * PersoMesNative object as assets/index.html does, and answers the other apps the app starts for a
 * result. It plays the rest of the device too: Home and the launcher, the notification shade and
 * its taps, dialogs, the app's own screens and their buttons, and the sounds the app plays.
 */
package com.valtatia.persomes.preview;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public final class Host {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView web;
    public final NativeBridge bridge;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> startIds = new HashMap<>();
    private static final Map<Long, String> sounds = new HashMap<>();
    private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
    private final List<String> events = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();
    private final Set<String> alerted = new HashSet<>();
    private Map<String, String> shown = new LinkedHashMap<>();
    private Set<String> heard = new TreeSet<>();
    private AlertDialog dialog;
    private ActivityController<IncomingCallActivity> screen;
    private boolean background;
    private int next, read;

    /** The user's grant of full-screen intents (API 34+), which Robolectric's notification service always denies. */
    @Implements(NotificationManager.class)
    public static class FullScreenGrant extends ShadowNotificationManager {
        @Implementation protected boolean canUseFullScreenIntent() { return true; }
    }

    private Host(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        web = find(activity.getWindow().getDecorView());
        bridge = (NativeBridge) shadowOf(web).getJavascriptInterface("PersoMesNative");
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** A new device: the keystore, the grants, the providers, then the launcher's MainActivity. */
    public static Host start(File files) throws Exception {
        AndroidKeyStoreStub.install();
        Application app = RuntimeEnvironment.getApplication();
        FcmStub.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // The device's network is up and validated, as WorkManager's network constraint asks.
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities up = ShadowNetworkCapabilities.newInstance();
        shadowOf(up).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(up).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), up);
        // Android delivers explicit broadcasts to the manifest's CallActionReceiver; Robolectric matches only intent filters.
        IntentFilter actions = new IntentFilter("decline");
        actions.addAction("end");
        app.registerReceiver(new CallActionReceiver(), actions, Context.RECEIVER_NOT_EXPORTED);
        // The device's decoder: only the app's sounds that are 16-bit PCM WAV files play, each named by its asset.
        sounds.clear();
        for (String name : app.getAssets().list("sounds"))
            try (AssetFileDescriptor sound = app.getAssets().openFd("sounds/" + name)) { sounds.put(sound.getStartOffset(), name); }
        DataSource.setFileDescriptorTransform((fd, offset) -> wav(fd, offset) ? sounds.getOrDefault(offset, "wav@" + offset) : "other@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> sounds.values().stream().anyMatch(name -> DataSource.toDataSource(name).equals(source)) ? new ShadowMediaPlayer.MediaInfo(600_000, 0) : null);
        String pkg = app.getPackageName();
        Robolectric.buildContentProvider(InitializationProvider.class).create(pkg + ".androidx-startup");
        Robolectric.buildContentProvider(CaptureProvider.class).create(pkg + ".captures");
        Robolectric.buildContentProvider(UpdateApkProvider.class).create(pkg + ".updates");
        ProviderInfo documents = new ProviderInfo();
        documents.authority = HostDocuments.AUTHORITY;
        documents.exported = true;
        documents.grantUriPermissions = true;
        documents.readPermission = documents.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        HostDocuments.root = files.getAbsoluteFile();
        files.mkdirs();
        Robolectric.buildContentProvider(HostDocuments.class).create(documents);
        String updates = System.getProperty("persomes.updates");
        if (updates != null) {
            new UpdateServerStub(new File(updates)).installInto(app, UpdateServerStub.signer(new File(updates)).certificate());
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        }
        return new Host(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup());
    }

    /** Whether a 16-bit PCM WAV starts there, as a decoder would check. */
    private static boolean wav(FileDescriptor fd, long offset) {
        try {
            ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            new FileInputStream(fd).getChannel().read(head, offset);
            String tags = new String(head.array(), 0, 4, StandardCharsets.US_ASCII) + new String(head.array(), 8, 8, StandardCharsets.US_ASCII);
            return tags.equals("RIFFWAVEfmt ") && head.getShort(20) == 1 && head.getShort(34) == 16;
        } catch (Exception e) { return false; }
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Hands one command to the bridge as the page does and waits for its reply {id, ok, value}. */
    public JSONObject call(String command, String json) throws Exception {
        String id = "start-" + (++next), prefix = "window.__persomesNativeResult(";
        bridge.invoke(id, command, json);
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            pump();
            synchronized (RecordingWebView.SCRIPTS) {
                for (String script : RecordingWebView.SCRIPTS)
                    if (script.startsWith(prefix)) {
                        JSONObject reply = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                        if (id.equals(reply.optString("id"))) return reply;
                    }
            }
        }
        throw new IllegalStateException("no reply to " + command);
    }

    /** The scripts the app evaluated since the last look. */
    public List<String> scripts() {
        synchronized (RecordingWebView.SCRIPTS) {
            List<String> out = new ArrayList<>(RecordingWebView.SCRIPTS.subList(read, RecordingWebView.SCRIPTS.size()));
            read = RecordingWebView.SCRIPTS.size();
            return out;
        }
    }

    /**
     * Runs what is due on the main thread and the services the app started or stopped. Robolectric
     * keeps starts and stops in two queues, losing their order, so they are taken after each task:
     * a stop asked for before a start (as a new pairing does) no longer ends the new service.
     */
    public void pump() {
        Application app = RuntimeEnvironment.getApplication();
        do {
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; )
                for (Class<?> type : new ArrayList<>(services.keySet()))
                    if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                        startIds.remove(type);
                        services.remove(type).destroy();
                    }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                try {
                    @SuppressWarnings("unchecked") Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    ServiceController<? extends Service> service = services.get(type);
                    if (service == null) services.put(type, service = Robolectric.buildService(type, intent).create());
                    service.withIntent(intent).startCommand(0, startIds.merge(type, 1, Integer::sum));
                } catch (ClassNotFoundException ignored) {
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
            else if (!react()) return;
        } while (true);
    }

    /** What the system does on its own once the app is idle; true if it did something. */
    private boolean react() {
        if (shadowOf(activity).isTaskMovedToBack()) {
            home();
            return true;
        }
        if (screen != null && screen.get().isFinishing()) {
            screen.pause().stop().destroy();
            screen = null;
            return true;
        }
        // A full-screen intent posted while the app is in the background starts its screen.
        Set<String> keys = new HashSet<>();
        boolean acted = false;
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            keys.add(posted.getKey());
            PendingIntent full = posted.getNotification().fullScreenIntent;
            if (full != null && background && notifications().canUseFullScreenIntent() && alerted.add(posted.getKey())) {
                launch(shadowOf(full).getSavedIntent());
                acted = true;
            }
        }
        alerted.retainAll(keys);
        return acted;
    }

    private static NotificationManager notifications() { return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class); }

    /** The Home button, or the app's own moveTaskToBack: the app goes to the background (pause, stop). */
    public void home() {
        ReflectionHelpers.setField(shadowOf(activity), "isTaskMovedToBack", false);
        if (background) return;
        background = true;
        controller.pause().stop();
    }

    /** Back from the launcher: the app comes to the front again (restart, resume). */
    public void open() {
        if (!background) return;
        background = false;
        controller.restart().resume();
        events.add(describe(activity));
    }

    /**
     * Starts one of the app's own activities as Android does: the singleTask MainActivity gets the
     * intent and comes to the front; IncomingCallActivity (singleTop) is created, or gets the intent.
     */
    public Activity launch(Intent intent) {
        if (IncomingCallActivity.class.getName().equals(intent.getComponent().getClassName())) {
            if (screen != null && !screen.get().isFinishing()) {
                // It recreates itself for the new call; Android relaunches it with the intent it then
                // holds, which Robolectric's recreate takes from the controller.
                ReflectionHelpers.setField(screen, "intent", intent);
                screen.newIntent(intent);
                shadowOf(Looper.getMainLooper()).idle();
            } else screen = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
            if (!screen.get().isFinishing()) events.add(describe(screen.get()));
            return screen.get();
        }
        controller.newIntent(intent);
        if (background) open(); else events.add(describe(activity));
        return activity;
    }

    /** The app's own call screen in front, or null. */
    public IncomingCallActivity screen() { return screen == null || screen.get().isFinishing() ? null : screen.get(); }

    /** The activities the app started: its own are shown, the other apps' kept to be looked at. */
    private void follow() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(MainActivity.class.getName()) || name.equals(IncomingCallActivity.class.getName())) launch(intent); else started.add(intent);
        }
        pump();
    }

    /** The user touches notification id in the shade, or its action with that title, as the system UI sends it. */
    public void tap(int id, String action) throws Exception {
        for (StatusBarNotification posted : notifications().getActiveNotifications()) if (posted.getId() == id) {
            Notification note = posted.getNotification();
            PendingIntent target = action == null ? note.contentIntent : actions(note).get(action);
            if (target == null) throw new IllegalArgumentException("notification " + id + " has no " + (action == null ? "content intent" : "action " + action));
            if (action == null && (note.flags & Notification.FLAG_AUTO_CANCEL) != 0) notifications().cancel(posted.getTag(), id);
            target.send();
            pump();
            follow();
            return;
        }
        throw new IllegalArgumentException("no notification " + id);
    }

    /** A notification's actions by title; a call notification's as the system UI labels them. */
    private static Map<String, PendingIntent> actions(Notification note) {
        Map<String, PendingIntent> out = new LinkedHashMap<>();
        String[][] call = {{Notification.EXTRA_DECLINE_INTENT, "call_notification_decline_action"}, {Notification.EXTRA_HANG_UP_INTENT, "call_notification_hang_up_action"},
            {Notification.EXTRA_ANSWER_INTENT, "call_notification_answer_action"}};
        for (String[] kind : call) {
            PendingIntent intent = note.extras.getParcelable(kind[0], PendingIntent.class);
            if (intent != null) out.put(Resources.getSystem().getString(Resources.getSystem().getIdentifier(kind[1], "string", "android")), intent);
        }
        if (note.actions != null) for (Notification.Action action : note.actions) out.put(String.valueOf(action.title), action.actionIntent);
        return out;
    }

    /** The user picks this item or button in the dialog shown. */
    public void choose(String label) {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest == null || !latest.isShowing()) throw new IllegalStateException("no dialog is shown");
        int item = items(latest).indexOf(label);
        if (item >= 0) shadowOf(latest).clickOnItem(item);
        else {
            View button = view(latest.getWindow().getDecorView(), label);
            if (button == null) throw new IllegalArgumentException("the dialog has no " + label);
            button.performClick();
        }
        follow();
    }

    /** A dialog's list items, none when it has no list. */
    private static List<String> items(AlertDialog dialog) {
        return dialog.getListView() == null ? List.of() : Arrays.stream(shadowOf(dialog).getItems()).map(String::valueOf).collect(Collectors.toList());
    }

    /** The user presses the button with this text or description on the app's own screen in front. */
    public void press(String label) {
        Activity front = screen() != null ? screen() : activity;
        View button = view(front.getWindow().getDecorView(), label);
        if (button == null) throw new IllegalArgumentException(front.getClass().getSimpleName() + " has no " + label);
        button.performClick();
        follow();
    }

    /** The view showing this text or described by it. */
    public static View view(View root, String label) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (label.equals(String.valueOf(root.getContentDescription())) || root instanceof TextView && label.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = view(((ViewGroup) root).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** The sounds playing now, by asset name. */
    public Set<String> playing() {
        Set<String> out = new TreeSet<>();
        synchronized (players) {
            for (ShadowMediaPlayer player : players) if (player.getState() == ShadowMediaPlayer.State.STARTED)
                for (String name : sounds.values()) if (DataSource.toDataSource(name).equals(player.getDataSource())) out.add(name);
        }
        return out;
    }

    /** What the device shows that changed since the last look, a line each. */
    public List<String> look() {
        follow();
        List<String> out = new ArrayList<>(events);
        events.clear();
        for (Intent intent : started) out.add("started " + intent);
        started.clear();
        Map<String, String> now = new LinkedHashMap<>();
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Notification note = posted.getNotification();
            Set<String> actions = actions(note).keySet();
            now.put(posted.getId() + (posted.getTag() == null ? "" : " " + posted.getTag()), "channel " + note.getChannelId() + ", \"" + note.extras.getCharSequence(Notification.EXTRA_TITLE)
                + "\", \"" + note.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"" + (actions.isEmpty() ? "" : ", actions " + String.join(" | ", actions)));
        }
        for (Map.Entry<String, String> entry : now.entrySet()) {
            String before = shown.get(entry.getKey());
            if (!entry.getValue().equals(before)) out.add("notification " + (before == null ? "" : "updated ") + entry.getKey() + ": " + entry.getValue());
        }
        for (String key : shown.keySet()) if (!now.containsKey(key)) out.add("notification removed " + key);
        shown = now;
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            List<String> buttons = new ArrayList<>();
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
                if (latest.getButton(which) != null && latest.getButton(which).getVisibility() == View.VISIBLE) buttons.add(latest.getButton(which).getText().toString());
            List<String> items = items(latest);
            out.add("dialog \"" + shadowOf(latest).getTitle() + "\"" + (items.isEmpty() ? "" : ", items " + String.join(" | ", items))
                + (buttons.isEmpty() ? "" : ", buttons " + String.join(" | ", buttons)));
        }
        Set<String> sounds = playing();
        for (String sound : sounds) if (!heard.contains(sound)) out.add("sound started " + sound);
        for (String sound : heard) if (!sounds.contains(sound)) out.add("sound stopped " + sound);
        heard = sounds;
        return out;
    }

    /** An activity of the app's own as shown: its class and its buttons' labels. */
    private static String describe(Activity shown) {
        List<String> labels = new ArrayList<>();
        buttons(shown.getWindow().getDecorView(), labels);
        return "shown " + shown.getClass().getSimpleName() + (labels.isEmpty() ? "" : ": " + String.join(" | ", labels));
    }

    private static void buttons(View view, List<String> labels) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.isClickable() && !(view instanceof WebView)) labels.add(view instanceof TextView && ((TextView) view).getText().length() > 0 ? ((TextView) view).getText().toString() : String.valueOf(view.getContentDescription()));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i), labels);
    }

    /** Ends the device as its process ends: the activity, then every service still running. */
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
        if (!background) controller.pause().stop();
        controller.destroy();
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        services.clear();
    }

    /** Lets background work run for a while, as time passes on a device: Android's clock moves with this one. */
    public void waitFor(double seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000), last = System.currentTimeMillis(), now; (now = System.currentTimeMillis()) < end; last = now, Thread.sleep(20)) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
            pump();
        }
    }

    /**
     * Answers the request the app last started for a result as the other app would: the QR scanner
     * with the text, the document and gallery pickers with these files, the camera by writing the
     * first file to its output, the save pickers with a new document or a folder here. Null cancels.
     */
    public int answer(String text) throws Exception {
        String[] values = text == null ? null : text.trim().split("\\s+");
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request == null) throw new IllegalStateException("nothing waits for a result");
        Intent asked = request.intent, data = new Intent();
        if (values == null) {
            shadow.receiveResult(asked, Activity.RESULT_CANCELED, null);
            return request.requestCode;
        }
        switch (request.requestCode) {
            case 2206:
                data.putExtra("SCAN_RESULT", text.trim()).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
                break;
            case 2205:
                try (OutputStream out = activity.getContentResolver().openOutputStream(asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
                    out.write(Files.readAllBytes(new File(values[0]).toPath()));
                }
                break;
            case 2202:
                data.setData(DocumentsContract.buildDocumentUri(HostDocuments.AUTHORITY, HostDocuments.id(copy(new File(HostDocuments.root, asked.getStringExtra(Intent.EXTRA_TITLE)), null))));
                break;
            case 2204:
                File folder = new File(HostDocuments.root, values[0]);
                folder.mkdirs();
                data.setData(DocumentsContract.buildTreeDocumentUri(HostDocuments.AUTHORITY, HostDocuments.id(folder)));
                break;
            default:
                for (String value : values) {
                    File source = new File(value);
                    Uri uri = DocumentsContract.buildDocumentUri(HostDocuments.AUTHORITY, HostDocuments.id(copy(new File(HostDocuments.root, source.getName()), source)));
                    if (data.getClipData() == null) data.setClipData(ClipData.newRawUri("", uri)); else data.getClipData().addItem(new ClipData.Item(uri));
                }
                if (values.length == 1) data.setData(data.getClipData().getItemAt(0).getUri());
        }
        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shadow.receiveResult(asked, Activity.RESULT_OK, data);
        return request.requestCode;
    }

    private static File copy(File target, File source) throws Exception {
        if (source == null) target.createNewFile();
        else if (!source.getAbsoluteFile().equals(target.getAbsoluteFile())) Files.copy(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return target;
    }
}
