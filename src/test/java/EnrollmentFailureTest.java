/*
 * Runs a local HttpServer on Phone.PORT that answers every request with one fixed status or
 * stalls, and checks that failed, cancelled or timed-out enrollment reaches the failure screen
 * with Retry and Exit, and that Retry succeeds once the normal server runs. The counter shows how
 * many requests arrived.
 */
import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class EnrollmentFailureTest {

    private HttpServer server;
    private int requests;

    /** A server on the JAD's port that answers every request with the status, or never. */
    private void serve(final int status) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", Phone.PORT), 0);
        server.createContext("/", exchange -> {
            requests++;
            try {
                // Status 0 stalls 5 s and then answers 500, slower than the shortened timeout set
                // later.
                if (status == 0)
                    Thread.sleep(5000);
                exchange.sendResponseHeaders(status == 0 ? 500 : status, -1);
            } catch (InterruptedException e) {
                // stopped
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServers() throws Exception {
        if (server != null)
            server.stop(0);
        Phone.stopServer();
    }

    @Test
    public void failsAfterOneSilentRetryThenRetryEnrolls() throws Exception {
        serve(500);
        Phone.startAndChooseEnglish();
        Phone.waitFor("screenState", Phone.ENROLL_FAILED);
        // Two requests mean the first failure was retried once without any key press before the
        // failure screen appeared.
        assertEquals(2, requests);
        assertEquals(1, Phone.get("leftSoftKey"));  // Retry
        assertEquals(2, Phone.get("rightSoftKey")); // Exit

        // The local server must be stopped before the normal one can bind the same port.
        server.stop(0);
        server = null;
        Phone.startServer();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("screenState", Phone.SERIAL_DISPLAY);
    }

    @Test
    public void cancelAndTimeoutShowTheFailedScreenThenRetryEnrolls() throws Exception {
        serve(0);
        Phone.startAndChooseEnglish();
        Phone.waitFor("screenState", Phone.ENROLLMENT);
        Phone.press(Phone.RIGHT_SOFT); // Cancel
        Phone.waitFor("screenState", Phone.ENROLL_FAILED);

        // 1000 ms is shorter than the 5 s stall, so this retry ends by timeout rather than by a
        // response.
        Phone.set("enrollTimeoutMs", 1000);
        Phone.press(Phone.LEFT_SOFT); // Retry
        Phone.waitFor("screenState", Phone.ENROLLMENT);
        Phone.waitFor("screenState", Phone.ENROLL_FAILED);

        server.stop(0);
        server = null;
        Phone.startServer();
        Phone.press(Phone.LEFT_SOFT); // Retry gets its own full time
        Phone.waitFor("screenState", Phone.SERIAL_DISPLAY);
    }
}
