// Stand-in backend area, for local runs and tests only: video enhancement.
final class Enhance {
  static void register() {}
}
