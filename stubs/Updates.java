// Stand-in backend area, for local runs and tests only: app update manifest and files.
final class Updates {
  static void register() {}
}
