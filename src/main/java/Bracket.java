/*
 * Runs a 32-entrant tournament. loadData reads player records and entrant definitions from game
 * resources, startTournament shuffles the loaded entrants into current, and each playRound call
 * resolves the current pairings and builds nextRound. Entrants are paired by position, 2k with
 * 2k+1. Rounds 0 to 5 are a double round robin inside blocks of four, after which advanceGroups
 * keeps the top two of each block; rounds 6 to 11 are two-legged ties and round 12 is a single
 * final. Player records and the random source are static and shared, so loadData must run before
 * getName, getWeight, chance or Entrant.averageWeight.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

public final class Bracket {
    public GameCanvas game;
    /**
     * Order for the next round, built by the advance methods from current; playRound then makes it
     * current.
     */
    public Entrant[] nextRound;
    /**
     * Entrants in match order: each pairing is positions 2k and 2k+1.
     */
    public Entrant[] current;
    /**
     * The pairing that contains tracked, as found by selectPair; it keeps its old contents when
     * tracked has no pairing.
     */
    public Entrant[] pair = new Entrant[2];
    /**
     * Round counter, 0 to 12 while play continues; playRound dispatches on it and it reaches 13
     * after the final.
     */
    public static int round;
    public int groupIndex;
    /**
     * Its length sets how many rows groups gets; loadData sizes it to one.
     */
    public static int[] rounds = null;
    public Entrant[][] groups;
    public Entrant tracked;
    /**
     * Set by each round's advance step: true after group and first-leg rounds, and after other
     * rounds only if tracked won through or, after round 5, finished in its group's top two.
     */
    public boolean trackedAdvanced = false;
    public static byte[] nameBytes;
    /**
     * Three bytes per player after loadData: name length, a type already flipped to 3 minus the
     * stored value, and a signed weight.
     */
    public static byte[] records;
    public static Random random = null;

    /**
     * Rows are picked by a player's flipped type and columns by the index given to chance; each
     * value is a percentage of the weight.
     */
    public static final int[][] weightTable = {
            {50, 30, 45, 5, 50, 10},
            {30, 50, 25, 30, 40, 20},
            {10, 25, 20, 50, 40, 35},
            {10, 10, 30, 60, 20, 50}
    };

    public Bracket(GameCanvas game, byte[] raw) {
        this.game = game;
    }

    public final void loadData() {
        // Dropping the old arrays before System.gc lets their memory be reclaimed before the new
        // resources load.
        nameBytes = null;
        records = null;
        groups = null;
        System.gc();
        rounds = new int[1];

        // Concatenated player names.
        nameBytes = game.loadResource(6);
        // Three bytes per player: name length, type and weight.
        records = game.loadResource(7);

        // Flips each stored type so 0 becomes 3, 1 becomes 2 and so on; chance uses the result as
        // a weightTable row.
        for (int i = 1; i < records.length; i += 3) {
            records[i] = (byte)(3 - records[i]);
        }

        byte[] raw= game.loadResource(8);

        //Stores entrant values.
        groups = new Entrant[rounds.length][];
        int[] roundCounts = new int[rounds.length];
        groups[0] = new Entrant[32];

        int index = 0;

        int roundIndex = 0;

        ByteArrayInputStream inByteArray = new ByteArrayInputStream(raw);
        DataInputStream inData = new DataInputStream(inByteArray);

        int firstPlayer = 0;

        // If a read fails, the exception is swallowed and the slots from the failing entry onward
        // stay null.
        try {
            // Skips a leading byte before the 32 entrant entries.
            inData.readByte();

            // Each entry is an unsigned name length, the name bytes, a three-byte code and an
            // unsigned bonus byte.
            while (index < 32) {
                int nameLen = inData.readUnsignedByte();
                byte[] nameRaw = new byte[nameLen];
                inData.readFully(nameRaw);
                String name = new String(nameRaw);

                byte[] codeRaw = new byte[3];
                inData.readFully(codeRaw);
                String code = new String(codeRaw);

                int bonus = inData.readUnsignedByte();

                Entrant e = new Entrant();
                // Entrant k gets players 14k to 14k+13: the entrant at index 2 gets players 28 to
                // 41.
                e.initialize(name, code, 14, firstPlayer, bonus);
                e.serial =(byte) index;

                // rounds has one element, so roundIndex stays 0 and roundCounts[0] counts up
                // through slots 0 to 31 in file order.
                groups[0][roundCounts[roundIndex]] = e;
                roundCounts[roundIndex]++;
                firstPlayer += 14;
                index++;
            }

            inData.close();
            inByteArray.close();
        } catch (Exception e) {}

        System.gc();
    }

    /**
     * Names are stored back to back, so the start is the sum of all earlier lengths: with lengths
     * 5 and 7 for players 0 and 1, player 2 starts at offset 12. The cost grows with the index.
     */
    public static final String getName(int index) {
        byte len = records[index * 3];
        int offset = 0;

        for (int i = 0; i < index; i++) {
            offset += records[i * 3];
        }

        return new String(nameBytes, offset, len);
    }

    /**
     * The weight byte is signed, so stored values above 127 come back negative.
     */
    public static final int getWeight(int idx) {
        return (int) records[idx * 3 + 2];
    }

    /**
     * Scales the player's weight by a weightTable percentage, truncating: weight 80, flipped type
     * 0 and i = 3 give 80 * 5 / 100 = 4.
     */
    public static final int chance(int index, int i) {
        byte type = records[(index * 3) + 1];
        int weight = records[(index * 3) + 2];
        return weight * weightTable[type][i] / 100;
    }

    /**
     * Uses one shared Random, seeded from the clock on first use, and returns the absolute value
     * of its next int so callers can take a remainder.
     */
    public final int nextRandom() {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }

        int result = random.nextInt();

        if (result < 0) {
            return -result;
        } else {
            return result;
        }
    }

    public final boolean isSkipped(int player) {
        return false;
    }

    public final boolean isEliminated(int player) {
        return false;
    }

    /**
     * Searches every row of groups in order and returns the first entrant with that serial, or
     * null if none matches.
     */
    public final Entrant findEntrant(int serial) {
        for (int i = 0; i < groups.length; i++) {
            for (int j = 0; j < groups[i].length; j++) {
                Entrant e = groups[i][j];
                if (e.serial == serial) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Starts from groups[0], clears all match and standing counters, and shuffles; tracked should
     * be set beforehand, since selectPair only fills pair when it finds tracked.
     */
    public final void startTournament() {
        round = 0;

        current = new Entrant[groups[round].length];

        int idx = 0;

        for (int i = 0; i < current.length; i++) {
            current[i] = groups[round][idx++];
            current[i].goals = 0;
            current[i].firstLegGoals = 0;
            current[i].points = 0;
            current[i].scored = 0;
            current[i].conceded = 0;
            current[i].wins = 0;
            current[i].losses = 0;
            current[i].draws = 0;
        }

        shuffle(current);

        // pick the upcoming matchup
        selectPair();
    }

    /**
     * Decides every pairing without tracked as 3-0 to the first-listed entrant; the tracked
     * pairing keeps whatever goals were set before the call. The round's advance step then builds
     * nextRound, round is incremented, and unless the final has just been played nextRound becomes
     * current.
     */
    public final void playRound() {

        // matches without the tracked entrant end 3-0
        for (int r = 0; r < current.length >> 1; r++) {
            Entrant e1 = current[r * 2];
            Entrant e2 = current[r * 2 + 1];

            if (e1 != tracked && e2 != tracked) {
                e1.goals = 3;
                e2.goals = 0;
            }
        }

        trackedAdvanced = false;

        // advance for each round depending on rules
        switch (round) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                permuteRound();
                break;
            case 6:
                advanceTwoLegTie(false);
                break;
            case 7:
                advanceTwoLegTie(true);
                break;
            case 8:
                advanceTwoLegTie(false);
                break;
            case 9:
                advanceTwoLegTie(true);
                break;
            case 10:
                advanceTwoLegTie(false);
                break;
            case 11:
                advanceTwoLegTie(true);
                break;
            case 12:
                advanceByScore();
                break;
        }

        round++;

        // After round 5, keeps the top two of each group, halving 32 entrants to 16 before the
        // first knockout round.
        if (round == 6) {
          advanceGroups();
        }

        // After round 12, current keeps the final pairing and pair is left as it was.
        if (round < 13) {
          // select next matchup
          current = nextRound;
          selectPair();
        }
    }

    /**
     * Scans pairings in order and copies the first one containing tracked into pair; otherwise
     * pair is unchanged.
     */
    public final void selectPair() {
        for (int i = 0; i < current.length >> 1; i++) {
            Entrant e1 = current[i * 2];
            Entrant e2 = current[i * 2 + 1];

            if (e1 == tracked || e2 == tracked) {
                pair[0] = e1;
                pair[1] = e2;
                break;
            }
        }
    }

    /**
     * A draw goes to the higher average squad weight, and equal weights go to the second-listed
     * entrant.
     */
    public final void advanceByScore() {
        nextRound = new Entrant[current.length / 2];

        // single-match round: the winner of each pairing advances
        for (int r = 0; r < nextRound.length; r++) {
            Entrant e1 = current[r * 2];
            Entrant e2 = current[r * 2 + 1];

            byte goals1 = e1.goals;
            byte goals2 = e2.goals;

            // depend on goals
            if (goals1 > goals2) {
                nextRound[r] = e1;
            } else if (goals1 < goals2) {
                nextRound[r] = e2;
            } else {
                int weight1 = e1.averageWeight();
                int weight2 = e2.averageWeight();

                // depend on weight if rank gets tied
                if (weight1 > weight2) {
                    nextRound[r] = e1;
                } else {
                    nextRound[r] = e2;
                }
            }

            // check if player is leveled up to next round or not
            if (nextRound[r] == tracked) {
                trackedAdvanced = true;
            }
        }
    }

    /**
     * The first leg only stores each side's goals in firstLegGoals and swaps the pair's order for
     * the return match; nothing is decided, so trackedAdvanced is set true. The second leg
     * resolves each tie on aggregate goals.
     */
    public final void advanceTwoLegTie(boolean secondLeg) {
        if (!secondLeg) {
            nextRound = new Entrant[current.length];

            for (int i = 0; i < current.length >> 1; i++) {
                Entrant e1 = current[i * 2];
                Entrant e2 = current[i * 2 + 1];

                e1.firstLegGoals = e1.goals;
                e2.firstLegGoals = e2.goals;

                nextRound[i * 2] = e2;
                nextRound[i * 2 + 1] = e1;
            }

            trackedAdvanced = true;
        } else {
            // bracket for the winners
            nextRound = new Entrant[current.length / 2];

            // advance winners to the next round
            for (int i = 0; i < nextRound.length; i++) {
                Entrant e1 = current[i * 2];
                Entrant e2 = current[i * 2 + 1];

                int s1 = e1.goals + e1.firstLegGoals;
                int s2 = e2.goals + e2.firstLegGoals;

                // On equal aggregate, goals scored while listed second count double. Example:
                // first leg A 2, B 1; return leg B 1, A 0. Aggregate is 2-2, then B gets 1 + 2*1 =
                // 3 and A gets 0*2 + 2 = 2, so B advances.
                if (s1 == s2) { // first tie-break rule
                    s1 = e1.goals + (e1.firstLegGoals << 1);
                    s2 = e2.goals * 2 + e2.firstLegGoals;
                }

                if (s1 > s2) {
                    nextRound[i] = e1;
                } else if (s1 < s2) {
                    nextRound[i] = e2;
                } else {
                    // second tie-break rule
                    int weight1 = e1.averageWeight();
                    int weight2 = e2.averageWeight();

                    if (weight1 > weight2) {
                        nextRound[i] = e1;
                    } else {
                        nextRound[i] = e2;
                    }
                }

                if (nextRound[i] == tracked) {
                    trackedAdvanced = true;
                }
            }
        }
    }

    /**
     * Adds the match to both sides' scored, conceded, win, loss and draw totals and awards 3
     * points for a win or 1 each for a draw, then reorders each block of four for the next round.
     */
    public final void permuteRound() {
        nextRound = new Entrant[current.length];

        for (int i = 0; i < current.length / 2; i++) {
            Entrant e1 = current[i * 2];
            Entrant e2 = current[i * 2 + 1];

            e1.scored = (short)(e1.scored + e1.goals);
            e2.scored = (short)(e2.scored + e2.goals);
            e1.conceded = (short)(e1.conceded + e2.goals);
            e2.conceded = (short)(e2.conceded + e1.goals);

            if (e1.goals > e2.goals) {
                e1.points = (short)(e1.points + 3);
                e1.wins++;
                e2.losses++;
            } else if (e1.goals < e2.goals) {
                e2.points = (short)(e2.points + 3);
                e1.losses++;
                e2.wins++;
            } else { // if their rank equals both get a point each
                e1.points++;
                e1.draws++;
                e2.points++;
                e2.draws++;
            }
        }

        // rearrange others
        final int[][] permutations = {
            {0, 1, 2, 3},
            {3, 0, 1, 2},
            {0, 2, 3, 1},
            {1, 0, 3, 2},
            {0, 3, 2, 1},
            {2, 0, 1, 3},
            {0, 1, 2, 3}
        };

        // Row r gives the block label held at each position in round r: arranged maps labels to
        // entrants using row round, then row round + 1 sets the new order. With block [A,B,C,D] in
        // round 0, row 1 {3,0,1,2} gives D,A,B,C, so D meets A and B meets C. Rows 0 to 5 pair
        // each label with every other label twice, sides reversed the second time, and row 6
        // restores the round 0 order.
        int idx0 = round;
        int idx1 = round + 1;

        Entrant[] arranged = new Entrant[4];

        // split entrants by four
        for (int i = 0; i < 32; i += 4) {
            arranged[permutations[idx0][0]] = current[i + 0];
            arranged[permutations[idx0][1]] = current[i + 1];
            arranged[permutations[idx0][2]] = current[i + 2];
            arranged[permutations[idx0][3]] = current[i + 3];

            nextRound[i + 0] = arranged[permutations[idx1][0]];
            nextRound[i + 1] = arranged[permutations[idx1][1]];
            nextRound[i + 2] = arranged[permutations[idx1][2]];
            nextRound[i + 3] = arranged[permutations[idx1][3]];
        }

        trackedAdvanced = true;
    }

    // randomly reorder the entrants
    private void shuffle(Entrant[] entrants) {
        // Swaps each position with a random one; the remainder of the nonnegative nextRandom keeps
        // j within the array.
        int j;

        for (int i = 0; i < entrants.length; i++) {
            j = nextRandom() % entrants.length;
            Entrant temp = entrants[j];
            entrants[j] = entrants[i];
            entrants[i] = temp;
        }
    }

    /**
     * Group i is positions 4i to 4i+3. Its winner goes to slot 2i and its runner-up to (2i + 9)
     * mod 16, so group 0's winner (slot 0) meets group 4's runner-up (slot 1) and group 4's winner
     * (slot 8) meets group 0's runner-up (slot 9).
     */
    public final void advanceGroups() {
        trackedAdvanced = false;
        nextRound = new Entrant[current.length / 2];
        Entrant[] place = new Entrant[4];

        for (int i = 0; i < 8; i++) {
            loadGroup(place, i);
            nextRound[i * 2] = place[0];

            nextRound[(i * 2 + 1 + 8) % nextRound.length] = place[1];

            // track whether user reached up to the first 2 finishers
            if (place[0] == tracked || place[1] == tracked) {
                trackedAdvanced = true;
            }
        }

        current = nextRound;
    }

    // copies the given group from the current order and sorts it by standings
    public final void loadGroup(Entrant[] place, int group) {
        int base = group * 4;

        place[0] = current[base];
        place[1] = current[base + 1];
        place[2] = current[base + 2];
        place[3] = current[base + 3];

        // sort the entrants and place the tied up entrants accordingly
        sortGroup(place, true);
    }

    /**
     * Swaps whenever group[j] ranks strictly above group[i], so after pass i position i holds the
     * best remaining entrant; by standings this gives descending order, otherwise ascending order
     * by name.
     */
    public final void sortGroup(Entrant[] group, boolean byStandings) {
        for (int i = 0; i < group.length; i++) {
            for (int j = i; j < group.length; j++) {
                boolean swap;

                if (byStandings) {
                    swap = group[j].compareStandings(group[i]) == 1;
                } else {
                    swap = group[i].name.compareTo(group[j].name) > 0;
                }

                if (swap) {
                    Entrant temp = group[j];
                    group[j] = group[i];
                    group[i] = temp;
                }
            }
        }
    }
}
