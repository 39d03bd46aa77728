// Stand-in for the game server: accepts TCP connections on 127.0.0.1:43594 and closes them,
// which is all the launcher's server check asks of it.
import java.net.InetAddress;
import java.net.ServerSocket;

public class GameServer {

    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(43594, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Game server stand-in on 127.0.0.1:43594");
            while (true) server.accept().close();
        }
    }
}
