/*
 * Holds the topic-list display modes and the name of a tracked screen.
 */
package app.core.constants;

public class Constants {

    /** What a topic list shows. */
    public enum DisplayMode {
        /**
         * MainActivity.SECTION_MODES maps the section spinner's positions to these values.
         */
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }

    public enum TrackedScreen {
        FeedArticleView
    }
}
