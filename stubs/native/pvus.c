/* STAND-IN for the app's native library libpvus (can't be had here): an empty library, so that
 * MainActivity's System.loadLibrary("pvus") loads. Its functions are the Java stand-ins in
 * stubs/com/mimero/pvus_android/ndk/util.java. Built by aapt.sh with the machine's gcc. */
