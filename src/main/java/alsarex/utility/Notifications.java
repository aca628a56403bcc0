/*
 * Declares an empty class with no members or behavior.
 */
package alsarex.utility;

public class Notifications{
}
