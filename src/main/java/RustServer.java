/*
 * A game server entry checked at construction: a name of 1 to 60 characters and an address of the
 * form host:port, where host is a DNS name or an IPv4 address and port is 1 to 65535. The name and
 * address are stored stripped, the address lower-case, so endpoint() is the normalized form that
 * server lists store, compare and put into connect links. Invalid input throws
 * IllegalArgumentException.
 */
import java.util.Locale;
import java.util.regex.Pattern;

record RustServer(String name, String address, String category) {
  private static final Pattern ENDPOINT = Pattern.compile(
      "((?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)*[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?):([0-9]{1,5})");
  private static final Pattern IPV4 = Pattern.compile(
      "((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])");

  RustServer {
    name = name == null ? "" : name.strip();
    if (name.isEmpty() || name.length() > 60) {
      throw new IllegalArgumentException("Server name must have 1 to 60 characters");
    }
    address = address == null ? "" : address.strip().toLowerCase(Locale.ROOT);
    var matcher = ENDPOINT.matcher(address);
    // A host of digits and dots only is read as an IPv4 address, so "300.1.1.1" is refused rather
    // than taken for a DNS name.
    if (!matcher.matches() || matcher.group(1).matches("[0-9.]+") && !IPV4.matcher(matcher.group(1)).matches()
        || Integer.parseInt(matcher.group(2)) < 1 || Integer.parseInt(matcher.group(2)) > 65535) {
      throw new IllegalArgumentException("Server address must be host:port");
    }
  }

  String endpoint() {
    return address;
  }
}
