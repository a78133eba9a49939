package NorteTo.lKsHusPHbretecowev;

/**
 * Empty class with no members.
 */
public final class CpmpL$1$$ExternalSyntheticApiModelOutline0 {
}
