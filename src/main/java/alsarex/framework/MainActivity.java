package alsarex.framework;

/**
 * Declares no members.
 */
public class MainActivity {
}
