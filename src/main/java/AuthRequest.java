import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP exchange with the enrollment server, on its own thread: secure =
 * POST the enrollment seed to enrollUrl, else GET the server time from timeUrl.
 * Reports to the canvas unless cancelled; may be started again.
 */
final class AuthRequest implements Runnable {

    private final AuthenticatorCanvas canvas;
    boolean secure;
    private Thread thread; // the exchange that may report; null once cancelled
    private HttpConnection connection;

    AuthRequest(AuthenticatorCanvas canvas) {
        this.canvas = canvas;
    }

    void start(boolean secure) {
        this.secure = secure;
        thread = new Thread(this);
        thread.start();
    }

    /** Stop the running exchange; it reports nothing. */
    void cancel() {
        thread = null;
        try {
            connection.close();
        } catch (Exception ignored) {
        }
    }

    public void run() {
        Thread self = Thread.currentThread();
        byte[] body = null;
        HttpConnection c = null;
        try {
            if (secure) {
                byte[] seed = AuthenticatorCanvas.buildSeedBytes();
                c = connection = (HttpConnection) Connector.open(AuthenticatorCanvas.enrollUrl);
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream out = c.openOutputStream();
                out.write(seed);
                out.close();
            } else {
                c = connection = (HttpConnection) Connector.open(AuthenticatorCanvas.timeUrl);
            }
            if (c.getResponseCode() == HttpConnection.HTTP_OK) {
                InputStream in = c.openInputStream();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (int b = in.read(); b >= 0; b = in.read())
                    data.write(b);
                in.close();
                body = data.toByteArray();
            }
        } catch (Exception ignored) {
        } finally {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
        synchronized (canvas) {
            if (thread != self)
                return; // cancelled or started again
            if (body != null)
                canvas.onEnrollResponse(this, body);
            else
                canvas.onEnrollFailure(this);
        }
    }
}
