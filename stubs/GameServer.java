/*
 * Stand-in for a Counter-Strike game server; not a real one. It only answers the Steam server
 * query A2S_INFO over UDP: the first query gets a challenge (0x41 and four bytes), and a query
 * carrying that challenge gets a 0x49 reply built from the players and capacity given here.
 *
 *   java stubs/GameServer.java <port> <players> <capacity>
 */
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public class GameServer {
  private static final byte[] QUERY = "\u00ff\u00ff\u00ff\u00ffTSource Engine Query\0"
      .getBytes(StandardCharsets.ISO_8859_1);

  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    int players = Integer.parseInt(args[1]);
    int capacity = Integer.parseInt(args[2]);
    byte[] challenge = new byte[4];
    new SecureRandom().nextBytes(challenge);
    try (var socket = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
      System.out.println("Game server stand-in on UDP 127.0.0.1:" + port);
      while (true) {
        var packet = new DatagramPacket(new byte[1400], 1400);
        socket.receive(packet);
        byte[] request = Arrays.copyOf(packet.getData(), packet.getLength());
        if (request.length < QUERY.length
            || !Arrays.equals(Arrays.copyOf(request, QUERY.length), QUERY)) {
          continue;
        }
        byte[] sent = Arrays.copyOfRange(request, QUERY.length, request.length);
        byte[] reply = Arrays.equals(sent, challenge) ? info(port, players, capacity)
            : ByteBuffer.allocate(9).putInt(-1).put((byte) 0x41).put(challenge).array();
        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
      }
    }
  }

  private static byte[] info(int port, int players, int capacity) {
    var reply = new ByteArrayOutputStream();
    reply.writeBytes(new byte[] {-1, -1, -1, -1, 0x49, 17});
    for (var text : new String[] {"ARCLIGHT stand-in server", "de_dust2", "csgo", "Counter-Strike 2"}) {
      reply.writeBytes((text + "\0").getBytes(StandardCharsets.UTF_8));
    }
    // App id (little-endian), players, max players, bots, server type, environment, visibility,
    // VAC, version string, then the extra data flag with the game port.
    reply.writeBytes(new byte[] {(byte) 0xDA, 0x02, (byte) players, (byte) capacity, 0, 'd', 'l', 0, 1});
    reply.writeBytes("1.0.0.0\0".getBytes(StandardCharsets.UTF_8));
    reply.writeBytes(new byte[] {(byte) 0x80, (byte) port, (byte) (port >> 8)});
    return reply.toByteArray();
  }
}
