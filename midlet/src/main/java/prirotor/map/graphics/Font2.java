/*
 * Abstract font metrics whose concrete class is loaded by name through reflection; create
 * instantiates it, calls init once before returning it, and turns any failure into a
 * RuntimeException.
 */
package prirotor.map.graphics;

public abstract class Font2
{
    public abstract int getHeight();
    
    protected abstract void init();

    /**
     * Instantiates and initializes the platform font implementation.
     */
    public static Font2 create() {
        try {
            Font2 f = (Font2)Class.forName("prirotor.map.draw.GraphicsFont").newInstance();
            f.init();
            return f;
        } catch(Exception ex) {
            throw new RuntimeException("Failed to instantiate Font");
        }
    }

    public abstract int stringWidth(String datestring);
}
