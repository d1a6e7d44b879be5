/*
 * Runs the bundled youtube_thumb.js through ShadowRhinoWebView on a page that holds the given
 * ytInitialPlayerResponse. Every message the script sends to the object bound as Android is
 * recorded. Each test compares the full ordered list, so any change to the messages' order, names
 * or number breaks it.
 */
package zenmevia.life.youtubequickviewer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.ShadowRhinoWebView;

/** The rules of assets/youtube_thumb.js, run as MainActivity runs it: its lines joined with no line break. */
public class YoutubeThumbScriptTest {

    /**
     * Bound as the script's Android object; each call to jsPort adds one message.
     */
    public static class Port {
        public final List<String> messages = new ArrayList<>();

        public void jsPort(String message) {
            messages.add(message);
        }
    }

    private static List<String> run(String playerResponse) throws Exception {
        // The lines are joined without separators, as in the app, so a line that relies on a line
        // break, such as a // comment, would swallow the code after it.
        String script = String.join("", Files.readAllLines(Paths.get("src/main/assets/youtube_thumb.js"), StandardCharsets.UTF_8));
        Port port = new Port();
        ShadowRhinoWebView.runScripts(Map.of("Android", port),
                "<script>var ytInitialPlayerResponse = " + playerResponse + ";</script>", script);
        return port.messages;
    }

    @Test
    public void widestLevelGivesWholeNumbersTimesAndSheetUrls() throws Exception {
        // Level 1 (160×90, 4 thumbs, 2×1 per sheet, signature s1) is the widest level. Four thumbs
        // at two per sheet give sheets M0 and M1 under L1, and each sheet URL keeps the spec's
        // query with sigh=s1 appended. The times step by 3 s: 0, 3, 6 and 9.
        List<String> messages = run("{videoDetails: {videoId: 'abc', title: 'A title', lengthSeconds: '8'},"
                + " storyboards: {playerStoryboardSpecRenderer: {spec:"
                + " 'https://i.example/sb/abc/L$L/$N.jpg?sqp=q|48#27#100#10#10#0#default#s0|160#90#4#2#1#2500#M$M#s1|80#45#4#10#10#2500#M$M#s2'}}}");
        assertEquals(List.of("TITLE_FROM_ARGS=A title", "LEN_SECONDS=8", "NUM_THUMBS=4", "DURATION=3", "WIDEST=160", "HEIGHT=90",
                "TIMESTAMP_LINK=https://www.youtube.com/watch?v=abc&t=0s", "FORMAT_TIME=0:00",
                "TIMESTAMP_LINK=https://www.youtube.com/watch?v=abc&t=3s", "FORMAT_TIME=0:03",
                "TIMESTAMP_LINK=https://www.youtube.com/watch?v=abc&t=6s", "FORMAT_TIME=0:06",
                "TIMESTAMP_LINK=https://www.youtube.com/watch?v=abc&t=9s", "FORMAT_TIME=0:09",
                "IMAGE_LINK=https://i.example/sb/abc/L1/M0.jpg?sqp=q&sigh=s1",
                "IMAGE_LINK=https://i.example/sb/abc/L1/M1.jpg?sqp=q&sigh=s1",
                "END_THUMBS"), messages);
    }

    @Test
    public void noStoryboardSendsNoThumb() throws Exception {
        // Without storyboards the only message is NO_THUMB; no title or length is sent.
        assertEquals(List.of("NO_THUMB"), run("{videoDetails: {videoId: 'abc', title: 'T', lengthSeconds: '8'}}"));
    }
}
