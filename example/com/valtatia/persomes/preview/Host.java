/*
 * The start example's host: plays Android's and the WebView's part around the real MainActivity
 * under Robolectric, and no more. It installs the keystore stand-in, grants what a user would
 * grant, creates the manifest's content providers as the platform does at process start (and,
 * with -Dpersomes.updates=FOLDER, serves that folder's releases as the update server, the app
 * being signed by the folder's release key), starts
 * the activity, runs the services the app starts, hands commands to the registered PersoMesNative
 * object as assets/index.html does, and answers the other apps the app starts for a result.
 */
package com.valtatia.persomes.preview;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public final class Host {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView web;
    public final NativeBridge bridge;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> startIds = new HashMap<>();
    private int next, read;

    private Host(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        web = find(activity.getWindow().getDecorView());
        bridge = (NativeBridge) shadowOf(web).getJavascriptInterface("PersoMesNative");
    }

    /** A new device: the keystore, the grants, the providers, then the launcher's MainActivity. */
    public static Host start(File files) throws Exception {
        AndroidKeyStoreStub.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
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
            if (shadowOf(Looper.getMainLooper()).isIdle()) return;
            shadowOf(Looper.getMainLooper()).runOneTask();
        } while (true);
    }

    /** Ends the device as its process ends: the activity, then every service still running. */
    public void close() {
        controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        services.clear();
    }

    /** Lets background work run for a while, as time passes on a device. */
    public void waitFor(double seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end; Thread.sleep(20)) pump();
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
