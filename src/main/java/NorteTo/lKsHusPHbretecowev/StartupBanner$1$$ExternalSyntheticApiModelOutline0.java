/*
 * Declares an empty final class with no members beside the startup banner code.
 */
package NorteTo.lKsHusPHbretecowev;

public final class StartupBanner$1$$ExternalSyntheticApiModelOutline0 {
}
