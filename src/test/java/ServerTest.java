/*
 * Tests the own server list's entry validation, and tests reading a server's status over the Steam
 * server query against a local UDP responder. responder binds an ephemeral loopback port and
 * answers each datagram on a daemon thread with whatever the given function builds. It also
 * records every request, so a test can check what the client sent. reply and bytes assemble the
 * packets: four 0xFF bytes and a type byte, then optional raw bytes, null-terminated strings and
 * trailing bytes. Closing the socket in try-with-resources ends the responder thread.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The own server list's validation and the ping over the Steam server query. */
class ServerTest {
  @Test
  void addressIsValidatedAndNormalized() {
    // Name and address are both trimmed, and the host is lowercased while the port stays as given.
    assertEquals("play.example.org:27015", new RustServer(" Main ", " Play.Example.ORG:27015 ", null).endpoint());
    assertEquals("x".repeat(60), new RustServer("x".repeat(60), "10.0.0.1:1", null).name());
    // Together these pin the address rules: no spaces, a numeric port in 1 to 65535 is required,
    // each part of a dotted IPv4 address stays at 255 or below, and a host may not start with a
    // hyphen.
    for (var address : List.of("bad address", "host", "host:0", "host:65536", "300.1.1.1:27015",
        "-host.example:27015", "host:port")) {
      assertThrows(IllegalArgumentException.class, () -> new RustServer("Name", address, null), address);
    }
    assertThrows(IllegalArgumentException.class, () -> new RustServer(" ", "host:1", null));
    // 61 characters fail while 60 pass above, so the name limit is 60.
    assertThrows(IllegalArgumentException.class, () -> new RustServer("x".repeat(61), "host:1", null));
  }

  @Test
  void pingAnswersAfterChallenge() throws Exception {
    var requests = new ArrayList<byte[]>();
    // A 25-byte request is taken as the query without a challenge and gets 0x41 with challenge 1,
    // 2, 3, 4. Every other request gets a 0x49 reply whose trailing bytes are the two-byte app id,
    // then 12 players, 32 capacity and 0 bots.
    try (var server = responder(requests, request -> request.length == 25
        ? bytes(0xFF, 0xFF, 0xFF, 0xFF, 0x41, 1, 2, 3, 4)
        : reply(0x49, new byte[] {17}, List.of("Stand-in", "de_dust2", "csgo", "CS2"),
            new byte[] {(byte) 0xDA, 2, 12, 32, 0}))) {
      var status = RustQuery.read("127.0.0.1", server.getLocalPort());
      assertEquals(12, status.players());
      assertEquals(32, status.capacity());
      assertTrue(status.ping() >= 0);
      // One request draws the challenge and the second one carries it.
      assertEquals(2, requests.size());
      // The challenge must follow directly after the 25 bytes of the plain query.
      assertEquals("[1, 2, 3, 4]", Arrays.toString(Arrays.copyOfRange(requests.get(1), 25, 29)));
    }
  }

  @Test
  void goldSrcReplyIsRead() throws Exception {
    // A 0x6D reply has no byte before its strings and starts with the server address. It comes
    // back on the very first request, so read must accept it without a challenge. After the
    // strings come players 7, capacity 20 and one more byte.
    try (var server = responder(new ArrayList<>(), request -> reply(0x6D, new byte[0],
        List.of("127.0.0.1:27016", "Classic", "de_nuke", "cstrike", "Counter-Strike"), new byte[] {7, 20, 47}))) {
      var status = RustQuery.read("127.0.0.1", server.getLocalPort());
      assertEquals(7, status.players());
      assertEquals(20, status.capacity());
    }
  }

  @Test
  void silentOrMalformedServerIsAnError() throws Exception {
    // Nothing reads this bound socket, so the query goes unanswered and read has to end in an
    // IOException instead of blocking.
    try (var silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      assertThrows(IOException.class, () -> RustQuery.read("127.0.0.1", silent.getLocalPort()));
    }
    // This 0x49 reply stops after the protocol byte and one unterminated character.
    try (var server = responder(new ArrayList<>(), request -> bytes(0xFF, 0xFF, 0xFF, 0xFF, 0x49, 17, 'S'))) {
      assertThrows(IOException.class, () -> RustQuery.read("127.0.0.1", server.getLocalPort()));
    }
  }

  private static DatagramSocket responder(List<byte[]> requests,
      java.util.function.Function<byte[], byte[]> answer) throws IOException {
    var socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    var thread = new Thread(() -> {
      try {
        while (true) {
          var packet = new DatagramPacket(new byte[1400], 1400);
          socket.receive(packet);
          var request = Arrays.copyOf(packet.getData(), packet.getLength());
          requests.add(request);
          var reply = answer.apply(request);
          socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
        }
      } catch (IOException closed) {
        // The test closed the socket.
      }
    });
    // As a daemon, a thread still blocked in receive cannot keep the JVM alive; closing the socket
    // makes receive throw, which ends the loop.
    thread.setDaemon(true);
    thread.start();
    return socket;
  }

  private static byte[] reply(int type, byte[] before, List<String> texts, byte[] after) {
    var out = new ByteArrayOutputStream();
    out.writeBytes(bytes(0xFF, 0xFF, 0xFF, 0xFF, type));
    out.writeBytes(before);
    texts.forEach(text -> out.writeBytes((text + "\0").getBytes(StandardCharsets.UTF_8)));
    out.writeBytes(after);
    return out.toByteArray();
  }

  private static byte[] bytes(int... values) {
    var result = new byte[values.length];
    // The cast keeps the low eight bits, so 0xFF becomes byte -1.
    for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
    return result;
  }
}
