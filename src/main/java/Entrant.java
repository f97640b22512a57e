/**
 * Represents a single entrant (team) participating in the tournament.
 */
public final class Entrant {

    /** Full name of the entrant. */
    public String name = null;

    /** Team or country code associated with the entrant. */
    public String code;

    /** Unique identifier for the entrant (index in the global list). */
    public byte serial;

    /**
     * Player indices assigned to this entrant; unused slots hold -1.
     */
    public short[] squad = null;

    /** Number of active entries for this entrant. */
    public byte squadSize;

    /** Score of this entrant in the current match. */
    public byte goals;

    /** Score of this entrant in the first leg of a two-legged tie. */
    public byte firstLegGoals;

    /** Group-stage points (3 for a win, 1 for a draw). */
    public short points;

    /** Total number of wins. */
    public byte wins;

    /** Total number of losses. */
    public byte losses;

    /** Total number of draws. */
    public byte draws;

    /** Sum of scored points across group matches. */
    public short scored;

    /** Sum of conceded points across group matches. */
    public short conceded;

    /**
     * Creates an empty entrant.
     */
    public Entrant() {
        name = null;
        // Always 30 slots. initialize fills every slot, so an entrant can keep only its first 30
        // player indices.
        squad = new short[30];
    }

    /**
     * Sets the base parameters of the entrant.
     *
     * @param name The name of the entrant.
     * @param code The team or country code.
     * @param squadSize Number of starting entries.
     * @param firstPlayer Base index offset for entrant entries.
     * @param bonus Extra value read with the entrant; not used.
     */
    public final void initialize(String name, String code, int squadSize, int firstPlayer, int bonus) {
        this.name = name;
        this.code = code;
        this.squadSize = (byte) squadSize;

        for (int i = 0; i < squad.length; i++) {
            if (i < squadSize) {
                // Player indices run on from firstPlayer: firstPlayer 28 with 14 entries gives 28 to
                // 41, and slots 14 to 29 get -1.
                squad[i] = (short) (firstPlayer + i);
            } else {
                squad[i] = -1;
            }
        }
    }

    /**
     * Determines whether this entrant is the currently tracked one.
     *
     * @return true if this entrant is active for tracking, false otherwise.
     */
    public final boolean isTracked() {
        // This checks identity against the bracket's tracked entrant, not name or serial.
        return this == GameCanvas.instance.bracket.tracked;
    }

    /**
     * Compares group standings: points, then score difference, then scored points.
     *
     * @param other The entrant to compare against.
     * @return 1 if this entrant is ranked higher, -1 if lower, 0 if equal.
     */
    public final int compareStandings(Entrant other) {
        int result = 0;

        int diff = (scored - conceded);
        int otherDiff = (other.scored - other.conceded);

        // Ties fall through in order. For example, two entrants both on 9 points with a difference
        // of +4 are split by scored points, so 10 scored beats 7.
        if (points == other.points) {
            if (diff == otherDiff) {
                if (scored > other.scored) {
                    result = 1;
                } else {
                    result = scored < other.scored ? -1 : 0;
                }
            } else {
                result = diff > otherDiff ? 1 : diff < otherDiff ? -1 : 0;
            }
        } else {
            // Points differ here, so the result is never 0.
            result = points > other.points ? 1 : -1;
        }

        return result;
    }

     /**
     * Calculates the average weight for this entrant based on the entrant entries.
     *
     * @return Average weight (minimum 1).
     */
    public final int averageWeight() {
        // Summing stops at squadSize or at the first -1 slot, whichever comes first.
        int totalWeight = 0;
        int count = 0;

        // sum the players' weights
        for (int i = 0; i < squadSize && squad[i] != -1; i++) {
            totalWeight += Bracket.getWeight(squad[i]);
            count++;
        }

        // With no counted entries this avoids dividing by zero; the average is then 0 and is
        // raised to 1 below.
        if (count == 0) {
          count = 1;
        }

        // Integer division truncates: a total of 29 over 14 entries gives 2.
        int avg = totalWeight / count;

        // Only a zero average is raised to 1, so weight comparisons never see 0.
        if (avg == 0) {
            avg = 1;
        }

        return avg;
    }
}
