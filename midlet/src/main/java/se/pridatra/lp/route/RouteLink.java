/*
 * A route node that starts a link. It carries the link's road name, speeds, signposts with the
 * range over which they apply, and as ordinal the number of maneuvers read before it.
 */
package se.pridatra.lp.route;

public class RouteLink extends RouteNode {
    
    public String name = null;
    
    public byte kind = 0;
    public short speed = 0;
    public short altSpeed = 0;
    public String[] refs = null;
    public short refRange = 2000;
    public short ordinal = 0;
    public int timeOffset = 0;
    
    RouteLink(int lon, int lat, String name, int kind, int speed, int altSpeed, String refs[],
            int linkIndex,
            int maneuverIndex) {

        super(lon, lat, linkIndex);

        this.name = name;
        this.kind = (byte) kind;
        // A zero speed is stored as 1, so the time calculation in Route never divides by zero.
        this.speed = (short)(speed == 0 ? 1 : speed);
        this.altSpeed = (short)altSpeed;
        this.refs = refs;
        this.ordinal = (short)maneuverIndex;
        // "%J" in a name is replaced by the exit word
        int p = name.indexOf("%J");
        if (p > -1) {
            StringBuffer buffer = new StringBuffer();
            String word = "Avfart";
            buffer.append(name.substring(0, p));
            char first = word.charAt(0);
            buffer.append(Character.toUpperCase(first));
            buffer.append(word.substring(1));
            buffer.append(' ');
            String rest = name.substring(p + 2);
            buffer.append(rest);
            this.name = buffer.toString();
        }
	}

    /**
     * Used for signposts copied from a later link; usefulDist is how far before that link they
     * still apply, and it replaces the default of 2000.
     */
    public void setRefs(String[] refs, int usefulDist) {
        this.refs = refs;
        this.refRange = (short) usefulDist;
    }
	
	public void dispose() {
		super.release();
		this.name = null;
		if (this.refs != null) {
			for (int i = 0;i<this.refs.length;i++)
				refs[i] = null;
			this.refs = null;
		}
	}
	
}
