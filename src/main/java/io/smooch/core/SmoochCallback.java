/*
 * Single-method callback that SmoochService runs with a Response. Status 0 comes back when no
 * request was sent because there was no app user.
 */
package io.smooch.core;

public interface SmoochCallback {
    void run(Response response);

    class Response {
        private final int status;
        private final Object data;

        public Response(int status, String error, Object data) {
            this.status = status;
            this.data = data;
        }

        public int getStatus() {
            return status;
        }

        public Object getData() {
            return data;
        }
    }
}
