package prirotor;

/**
 * Extended Options object that is used internally.
 */
final class Sentinel extends Options {
    /**
     * The constructor is private and this class creates no instance of itself.
     */
    private Sentinel(){
        super((byte)0);};

}
