package games.my.mrgs;

/**
 * Settings of one module, handed to it at start in a map keyed by their class.
 */
public interface MRGSModuleParams {
    MRGSModuleParams copy();
}
