/*
 * Stand-in for the desktop companion of the live-stream app, not the real one. It listens on
 * loopback, accepts the phone app and sends it one payload line for each line typed on its input:
 *   enter USER | comment USER TEXT | like USER | gift USER   (an interaction stamped now)
 *   prefs PREFS.json VOICES.json                             (new preferences and the voice list)
 *   intro CLIP                                               (play an introduction clip)
 *   wait MS
 * It closes the connection when its input ends. Run: java stubs/Companion.java PORT < SESSION
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Companion {
    public static void main(String[] args) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
             Socket app = server.accept();
             PrintWriter out = new PrintWriter(app.getOutputStream(), true, StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] word = line.trim().split("\\s+", 3);
                switch (word[0]) {
                    case "enter", "comment", "like", "gift" -> out.println("[3, " + quote(String.format(
                            "{\"timestamp\": %d, \"action\": %s, \"user\": %s, \"actionParameter\": %s}", System.currentTimeMillis(),
                            quote(word[0]), quote(word[1]), quote(word.length > 2 ? word[2] : ""))) + "]");
                    case "prefs" -> out.println("[1, " + quote(Files.readString(Path.of(word[1]))) + ", "
                            + quote(Files.readString(Path.of(word[2]))) + "]");
                    case "intro" -> out.println("[4, " + quote(word[1]) + "]");
                    case "wait" -> Thread.sleep(Long.parseLong(word[1]));
                    default -> { }
                }
            }
        }
    }

    /** The text as a JSON string. */
    static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray())
            json.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return json.append('"').toString();
    }
}
