/*
 * Declares an empty class with no fields or methods.
 */
package wifi.probe;

public class WifiProbePlaceholder {
}
