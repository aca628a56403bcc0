/*
 * Declares an empty class with no members or behavior.
 */
package alsarex.framework;

public class MainActivity {
}
