// Stand-in for the vendor's enrollment and time server, which cannot be had here.
// Run with the JDK alone: java stubs/EnrollServer.java PORT   (listens on this machine only)
//   POST /enrollment/enroll.htm  body: 37-byte mask, 2-byte region, 16-byte phone model.
//        Answers the server time (8 bytes, big-endian ms), then 37 bytes: a fresh random
//        20-byte secret and the serial "RR-dddd-dddd-dddd" (RR = the region), XOR the mask.
//   GET  /enrollment/time.htm    answers the server time (8 bytes).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class EnrollServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/enrollment/enroll.htm", EnrollServer::enroll);
        server.createContext("/enrollment/time.htm", exchange -> reply(exchange, 200, time()));
        server.start();
        System.out.println("enrollment server on port " + port);
    }

    private static void enroll(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!exchange.getRequestMethod().equals("POST") || body.length != 55) {
            reply(exchange, 400, new byte[0]);
            return;
        }
        String region = new String(body, 37, 2, StandardCharsets.US_ASCII);
        StringBuilder serial = new StringBuilder(region);
        for (int group = 0; group < 3; group++) {
            serial.append('-');
            for (int digit = 0; digit < 4; digit++)
                serial.append((char) ('0' + RANDOM.nextInt(10)));
        }
        byte[] payload = new byte[37];
        RANDOM.nextBytes(payload); // the secret is the first 20 bytes
        System.arraycopy(serial.toString().getBytes(StandardCharsets.US_ASCII), 0, payload, 20, 17);
        for (int i = 0; i < 37; i++)
            payload[i] ^= body[i];
        System.out.println("enrolled " + serial);
        reply(exchange, 200, ByteBuffer.allocate(45).put(time()).put(payload).array());
    }

    private static byte[] time() {
        return ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array();
    }

    private static void reply(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
