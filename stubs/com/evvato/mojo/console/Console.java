/*
 * Stand-in for the Mojo host, which is not to be had: the console that plays its part for one
 * driver instance of AMX-IPComm. Not the maker's code.
 */
package com.evvato.mojo.console;

import com.evvato.mojo.api.driver.DriverContext;
import com.evvato.mojo.driver.ipcomm.IPCommDriverProvider;
import com.evvato.mojo.thing.driver.adapter.Adapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Usage: &lt;driver-id&gt; key=value ... (the driver's configuration), then lines on standard input:
 * send &lt;text&gt; | call &lt;command&gt; [name=value ...] | set &lt;parameter&gt; &lt;value&gt; | readme | quit.
 * The CA-cert domain is the folder named by the system property cacert.dir (default ./cacert).
 */
public final class Console implements DriverContext.Host {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: <driver-id> key=value ...");
            return;
        }
        IPCommDriverProvider provider = new IPCommDriverProvider();
        provider.setSecurityManager(new FolderSecurityManager(new File(System.getProperty("cacert.dir", "cacert"))));
        Map<String, Object> config = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            config.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        Adapter adapter = provider.createAdapter(args[0], new DriverContext(args[0], config, new Console()));
        if (adapter == null) {
            System.out.println("no driver " + args[0]);
        } else {
            adapter.start();
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            String[] words = line.trim().split(" +", 3);
            try {
                if (words[0].equals("readme")) {
                    try (InputStream readme = provider.readme()) {
                        System.out.println(new String(readme.readAllBytes(), StandardCharsets.UTF_8));
                    }
                } else if (adapter == null || words[0].isEmpty()) {
                    continue;
                } else if (words[0].equals("send")) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("data", unescape(line.substring(Math.min(line.length(), line.indexOf("send") + 5))));
                    System.out.println("call send -> " + adapter.call("send", data));
                } else if (words[0].equals("call") && words.length > 1) {
                    Map<String, Object> callArgs = new HashMap<>();
                    for (String arg : words.length > 2 ? words[2].split(" +") : new String[0]) {
                        String[] pair = arg.split("=", 2);
                        String value = pair.length > 1 ? pair[1] : "";
                        callArgs.put(pair[0], pair[0].equals("data") ? unescape(value) : value);
                    }
                    System.out.println("call " + words[1] + " -> " + adapter.call(words[1], callArgs));
                } else if (words[0].equals("set") && words.length > 2) {
                    System.out.println("set " + words[1] + " -> " + adapter.set(words[1], words[2]));
                } else {
                    System.out.println("unknown: " + line);
                }
            } catch (Exception e) {
                System.out.println("driver threw " + e);
            }
        }
        try {
            if (adapter != null) {
                adapter.stop();
            }
        } catch (Exception e) {
            System.out.println("driver threw " + e);
        }
        System.exit(0);
    }

    /** The text's bytes, with the escapes \r, \n and \t undone. */
    static byte[] unescape(String text) {
        return text.replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t")
                .getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void event(String event, Map<String, Object> args) {
        StringJoiner line = new StringJoiner(" ", "event " + event + " ", "");
        args.forEach((key, value) -> line.add(key + "=" + (value instanceof byte[]
                ? new String((byte[]) value, StandardCharsets.UTF_8) : value)));
        System.out.println(line);
    }

    @Override
    public void parameter(String parameter, Object value) {
        System.out.println("update " + parameter + "=" + value);
    }

    @Override
    public void online(boolean online) {
        System.out.println("online " + online);
    }
}
