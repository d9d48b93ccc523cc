/*
 * Declares an empty public class with no fields or methods.
 */
package wifi.probe;

public class Placeholder {

}
