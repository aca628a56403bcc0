package alsarex.utility;

/**
 * Declares no members.
 */
public class Notifications{
}
