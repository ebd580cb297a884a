/*
 * The start example: runs the real app under Robolectric as its host, and plays the WebView's
 * script engine for the page. Each line (standard input, or the file named first) is one of
 *   command {json}      handed to PersoMesNative.invoke as assets/index.html does; "$value" in the
 *                       json stands for the value of the reply before, "$value.items.0.id" for a part
 *   answer [text|files] answers the request the app started for a result (scanner, pickers, camera);
 *                       with nothing after it, the other app is cancelled
 *   wait <seconds>      lets background work run
 *   home                the Home button: the app goes to the background
 *   open                back to the app from the launcher ("open {json}" is the bridge's command)
 *   tap <id> [action]   touches notification id in the shade, or its action with that title
 *   choose <label>      picks that item or button in the dialog shown
 *   press <label>       presses the button with that text or description on the app's screen
 *   push {data}         FCM delivers a data message (the gateway's "PUSH" line); "push deleted"
 *                       tells the app that FCM dropped messages
 * and every script the app evaluates (replies and persomes-* events) is printed as "< script";
 * after each line, what the device shows that changed: notifications, dialogs, the app's own
 * screens, sounds, and the other apps it started ("started").
 * Files picked or saved live in target/host-files.
 */
package com.valtatia.persomes.preview;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("persomes.session", args[0]);
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        String file = System.getProperty("persomes.session");
        Host host = Host.start(new File("target/host-files"));
        show(host);
        Object value = JSONObject.NULL;
        try (BufferedReader in = new BufferedReader(file == null ? new InputStreamReader(System.in) : new FileReader(file))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                String[] words = line.split("\\s+", 2);
                try {
                    String rest = words.length < 2 ? null : words[1];
                    if (words[0].equals("wait")) host.waitFor(Double.parseDouble(rest));
                    else if (words[0].equals("answer")) System.out.println("answered " + host.answer(rest));
                    else if (words[0].equals("home")) host.home();
                    else if (line.equals("open")) host.open();
                    else if (words[0].equals("tap")) host.tap(Integer.parseInt(rest.split(" ", 2)[0]), rest.contains(" ") ? rest.split(" ", 2)[1] : null);
                    else if (words[0].equals("choose")) host.choose(rest);
                    else if (words[0].equals("press")) host.press(rest);
                    else if (line.equals("push deleted")) FcmStub.deleted();
                    else if (words[0].equals("push")) FcmStub.deliver(new JSONObject(rest));
                    else value = host.call(words[0], words.length < 2 ? "{}" : fill(words[1], value)).opt("value");
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
                show(host);
            }
        }
        host.close();
    }

    /** Puts the earlier reply's value, or a part of it named by keys and indexes, where "$value" stands; text holding JSON goes in as that JSON. */
    static String fill(String line, Object value) throws Exception {
        Matcher found = Pattern.compile("\\$value((?:\\.[A-Za-z0-9_]+)*)").matcher(line);
        StringBuilder out = new StringBuilder();
        while (found.find()) {
            Object part = value;
            for (String key : found.group(1).split("\\.")) if (!key.isEmpty()) part = part instanceof JSONArray ? ((JSONArray) part).get(Integer.parseInt(key)) : ((JSONObject) part).get(key);
            String text = String.valueOf(part);
            if (part instanceof String && text.startsWith("{")) part = new JSONObject(text);
            found.appendReplacement(out, Matcher.quoteReplacement(part instanceof String ? text : String.valueOf(part)));
        }
        return found.appendTail(out).toString();
    }

    private static void show(Host host) {
        host.pump();
        for (String script : host.scripts()) System.out.println("< " + script);
        for (String change : host.look()) System.out.println(change);
    }
}
