/* Stand-in for the native library libchilkat that MainActivity loads in its static block.
 * The zip work is done in Java by the stand-in classes in stubs/src/main/java/com/chilkatsoft;
 * this empty library only lets System.loadLibrary("chilkat") succeed. */
