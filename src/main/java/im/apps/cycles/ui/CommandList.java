/*
 * Builds an ordered, JSON-encodable list of named commands, each tagged "server" or "view" with an
 * optional URL. Lists grow by copying: each plus call copies the current entries into a new list
 * and appends one command. The receiver is left unchanged, so calls chain from empty().
 */
package im.apps.cycles.ui;

import im.common.json.Json;
import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.junit.Test;

/** A list of commands we know about. */

public class CommandList extends ArrayList<CommandList.Command> {

  /**
   * The type is only ever "server" or "view", because the private constructor is called by the two
   * plus methods alone.
   */
  public static class Command {
    public final String name;
    public final String type;
    @Nullable
    public final String url;

    private Command(final String theName, final String theKind, @Nullable final String theUrl) {
      name = theName;
      type = theKind;
      url = theUrl;
    }

  }

  public static class Tests extends TestBase {

    @Test
    public void testSimpleCommand() {
      CommandList list = empty().plusServer("ping", "/ping/hellothere");
      final String asString = Json.encode(list);
      assertContains("ping", asString);
      assertStartsWith("[{", asString);
      System.out.println(asString);
    }

  }

  public static  CommandList empty() {
    return new CommandList(new ArrayList<Command>());
  }

  private CommandList(final List<Command> list) {
    super(list);
  }

  /**
   * Copies the given entries first through the ArrayList copy constructor, so appending never
   * touches the list passed in.
   */
  private CommandList(final List<Command> list, final Command command) {
    this(list);
    add(command);
  }

  public CommandList plusServer(final String name, final String url) {
    return new CommandList(this, new Command(name, "server", url));
  }

  public CommandList plusView(final String name, final String url) {
    return new CommandList(this, new Command(name, "view", url));
  }

}
