/*
 * Declares a query that returns named values for two integer arguments.
 */
package wifi.probe;

import java.util.Map;

public interface StatusSource
{
    Map<String, Object> query(int first, int second);
}
