// Stand-in backend area, for local runs and tests only: reference uploads and text tasks.
final class References {
  static void register() {}
}
