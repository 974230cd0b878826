/**
 * A script variable: its name as declared in /var.s and its current value.
 */
final class Command {
    String name;
    /**
     * Holds 0, Java's default, until something assigns it.
     */
    int value;
}
