// Stand-in for the internet check's probe host (a generate_204 page): answers 204 while online; offline it answers
// like a captive portal (200 with a page), which is what a phone joined to the camera's access point may see.
package standin.services;

import java.nio.charset.StandardCharsets;

public class InternetProbe extends HttpsStandIn {
    public volatile boolean online = true;

    @Override
    protected void addContexts() {
        server.createContext("/generate_204", ex -> {
            ex.getRequestBody().close();
            if (online) reply(ex, 204, null, null);
            else reply(ex, 200, "text/html", "<html>Sign in to the network</html>".getBytes(StandardCharsets.UTF_8));
        });
    }

    public static void main(String[] args) throws Exception {
        new InternetProbe().start(Integer.parseInt(args[0]));
    }
}
