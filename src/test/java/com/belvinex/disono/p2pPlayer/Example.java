/*
 * Runs the example as one Robolectric JUnit test. main passes its arguments through a system
 * property and exits with 0 if the test passed, 1 otherwise.
 */
package com.belvinex.disono.p2pPlayer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start (no test): ./run example URL CHANNEL SECONDS [ACTION ...]. It does the Cordova host's part
// (Host): onEvent, then play with the URL and channel, then each further action (a JSON array: the action's
// name, then its arguments) a second apart, lets the stream play for the seconds, and prints each result that
// reaches onEvent and, at the end, the screen's texts.
@RunWith(RobolectricTestRunner.class)
public class Example {
    public static void main(String[] args) {
        // JUnitCore cannot hand arguments to a test, so they travel as a JSON array in the
        // example.args property.
        System.setProperty("example.args", new JSONArray(java.util.Arrays.asList(args)).toString());
        boolean ok = JUnitCore.runClasses(Example.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        JSONArray args = new JSONArray(System.getProperty("example.args"));
        Host host = new Host((callbackId, result) -> {
            if (callbackId.equals("onEvent")) System.out.println("onEvent " + result.getStatus() + " " + result.getMessage());
        });
        host.exec("onEvent", "[]");
        host.exec("play", new JSONArray().put(args.getString(0)).put(args.getString(1)).toString());
        // Actions start at index 3, after URL, channel and seconds. For ["pause"], remove(0)
        // yields "pause" and leaves "[]" as the arguments.
        for (int i = 3; i < args.length(); i++) {
            host.run(1000);
            JSONArray action = new JSONArray(args.getString(i));
            String name = (String) action.remove(0);
            host.exec(name, action.toString());
        }
        // The seconds are turned into milliseconds for Host.run.
        host.run(args.getLong(2) * 1000);
        System.out.println("Screen:\n" + host.texts());
    }
}
