// Stand-in backend area, for local runs and tests only: generation settings, the task service, image and video generation.
final class Tasks {
  static void register() {}
}
