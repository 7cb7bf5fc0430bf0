/*
 * Describes this server to clients by its name plus a command list holding one "Stop Server
 * <name>" entry pointing at /stopServer; UpdateServer sends it in the reply to time 0.
 */
package im.apps.cycles.ui;

public class ServerInfo {

  public static class Testing {

    public static ServerInfo withName(final String name) {
      return create(name);
    }

  }
  public static ServerInfo create(final String name) {
    return new ServerInfo(name);
  }

  private final CommandList commands;
  private final String      name;

  public ServerInfo(final String theName) {
    name = theName;
    commands = CommandList.empty().plusServer("Stop Server " + theName, "/stopServer");
  }

}
