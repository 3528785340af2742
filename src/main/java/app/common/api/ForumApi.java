package app.common.api;

/**
 * Shared shapes of forum server answers.
 */
public interface ForumApi {

    /** One answer: success flag, the server's message on failure, and the payload. */
    public static class Result<T> {
        public boolean success;
        public String message;
        public T data;
    }
}
