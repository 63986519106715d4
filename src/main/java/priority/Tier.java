/*
 * Four tiers with fixed ranks; declaration order differs from rank, so L has ordinal 0 but rank 1.
 */
package priority;

public enum Tier {
  L(1),
  M(0),
  Q(3),
  H(2);
  /**
   * Tiers sorted by ascending rank: M 0, L 1, H 2, Q 3.
   */
  private static final Tier[] ORDER = new Tier[] {Tier.M, Tier.L, Tier.H, Tier.Q};
  private final int rank;
  Tier(int rank) {
    this.rank = rank;
  }
  public int getRank() {
    return this.rank;
  }
}
