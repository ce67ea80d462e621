// Stand-in for the game's order server, which can't be had here. It answers
// GET /gameapi/public/chkOrderIsPay.html?ordernumber=N with {"status":1,...} when N is a line of
// PAID_FILE, read afresh at each request, and {"status":0,...} otherwise.
// Start: java stubs/OrderServer.java PORT PAID_FILE
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class OrderServer {
    public static void main(String[] args) throws Exception {
        Path paidFile = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/gameapi/public/chkOrderIsPay.html", exchange -> {
            String query = exchange.getRequestURI().getQuery(), key = "ordernumber=";
            String order = Arrays.stream(query == null ? new String[0] : query.split("&"))
                    .filter(p -> p.startsWith(key)).map(p -> p.substring(key.length())).findFirst().orElse("");
            boolean paid = Files.exists(paidFile)
                    && Files.readAllLines(paidFile).stream().map(String::trim).anyMatch(order::equals);
            byte[] body = (paid ? "{\"status\":1,\"msg\":\"paid\"}" : "{\"status\":0,\"msg\":\"unpaid\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Order server on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
