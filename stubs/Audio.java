// Stand-in backend area, for local runs and tests only: voice studio, music workshop and music generation.
final class Audio {
  static void register() {}
}
