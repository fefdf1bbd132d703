/*
 * Immutable record of one route: an id, its source and target points, and a description. getTitle
 * joins the two point names.
 */
package unnamed;

/** A route that was shown, from source to target. */
public class RouteHistory {
    private int id;
    private Poi source;
    private Poi target;
    private String description;

    public RouteHistory(int id, Poi source, Poi target, String description) {
        this.id = id;
        this.source = source;
        this.target = target;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public Poi getSource() {
        return source;
    }

    public Poi getTarget() {
        return target;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        // Points named A and B give "A to B". A null source or target throws NullPointerException.
        return source.getName() + " to " + target.getName();
    }
}
