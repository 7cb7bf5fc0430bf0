/*
 * Checks that iteration starts from the last push: pushing 1 through 5 and joining the values in
 * iteration order gives "54321".
 */
package im.common.immutable;

import im.common.testing.TestBase;

import org.junit.Test;

public class ImmutableStackTests extends TestBase
{
    @Test
    public void testIterating()
    {
        ImmutableStack<Integer> stack = ImmutableStack.<Integer>empty().push(1)
                       .push(2)
                       .push(3)
                       .push(4)
                       .push(5);
        StringBuilder builder = new StringBuilder();
        for (Integer value : stack)
            builder.append(value.toString());
        assertEquals("54321", builder.toString());
    }
}
