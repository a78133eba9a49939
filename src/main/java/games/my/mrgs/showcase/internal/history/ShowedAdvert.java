package games.my.mrgs.showcase.internal.history;

/**
 * One entry of the show history: a campaign or a slider, how often and when it was last shown.
 */
public final class ShowedAdvert {
    public static final String CAMPAIGN = "campaign";
    public static final String ROLLER = "roller";

    private final String type;
    private final String id;
    private final int shows;
    private final long lastShowTime;

    public ShowedAdvert(String type, String id, int shows, long lastShowTime) {
        this.type = type;
        this.id = id;
        this.shows = shows;
        this.lastShowTime = lastShowTime;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public int getShows() {
        return shows;
    }

    public long getLastShowTime() {
        return lastShowTime;
    }
}
