package ui;

import java.util.List;

/** What the voice thread's messages call on the activity, on the UI thread. */
public interface UiHost {
    /** Adds a line to the log: text, or an Integer string resource id. */
    void showMessage(Object message);

    void showVoices(List<String> voices);
}
