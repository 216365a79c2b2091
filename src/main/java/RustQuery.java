/*
 * Asks a game server for its player count with the Steam server query A2S_INFO over UDP. A server
 * that answers with a challenge (0x41 and four bytes) is asked again with the challenge appended.
 * The reply is the Source form (0x49) or the older GoldSrc form (0x6D) that CS 1.6 servers send;
 * players, capacity and the round trip of the answered request make the Status. No reply within
 * the timeout, or a reply that is cut short or of another kind, is an IOException.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class RustQuery {
  private static final int TIMEOUT = 3000;
  private static final byte[] QUERY = "\u00ff\u00ff\u00ff\u00ffTSource Engine Query\0"
      .getBytes(StandardCharsets.ISO_8859_1);

  record Status(int players, int capacity, long ping) {
  }

  private RustQuery() {
  }

  static Status read(String host, int port) throws IOException {
    try (var socket = new DatagramSocket()) {
      socket.setSoTimeout(TIMEOUT);
      socket.connect(InetAddress.getByName(host), port);
      long started = System.nanoTime();
      var reply = exchange(socket, QUERY);
      if (reply.get(4) == 0x41 && reply.limit() == 9) {
        // The challenged query carries the four challenge bytes after the plain one, and the ping
        // is measured on that second round trip.
        var query = Arrays.copyOf(QUERY, QUERY.length + 4);
        reply.get(5, query, QUERY.length, 4);
        started = System.nanoTime();
        reply = exchange(socket, query);
      }
      long ping = (System.nanoTime() - started) / 1_000_000;
      try {
        reply.position(5);
        if (reply.get(4) == 0x49) {
          // Protocol, then name, map, folder and game, then the two-byte app id.
          reply.get();
          skipStrings(reply, 4);
          reply.getShort();
        } else if (reply.get(4) == 0x6D) {
          // Address, name, map, folder and game come before the counts.
          skipStrings(reply, 5);
        } else {
          throw new IOException("Unexpected server reply");
        }
        return new Status(reply.get() & 0xff, reply.get() & 0xff, ping);
      } catch (RuntimeException shortReply) {
        throw new IOException("Malformed server reply", shortReply);
      }
    }
  }

  /**
   * Sends one request and returns the reply, which must begin with the four 0xFF bytes of a
   * single-packet answer and its type byte.
   */
  private static ByteBuffer exchange(DatagramSocket socket, byte[] request) throws IOException {
    socket.send(new DatagramPacket(request, request.length));
    var packet = new DatagramPacket(new byte[1400], 1400);
    socket.receive(packet);
    var reply = ByteBuffer.wrap(packet.getData(), 0, packet.getLength()).slice();
    if (reply.limit() < 5 || reply.getInt(0) != -1) {
      throw new IOException("Unexpected server reply");
    }
    return reply;
  }

  private static void skipStrings(ByteBuffer reply, int count) {
    for (int i = 0; i < count; i++) {
      while (reply.get() != 0) {
        // Reads up to and including the terminating zero byte.
      }
    }
  }
}
