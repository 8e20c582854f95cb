/* Stand-in for the AmneziaWG engine's native library libwg-go.so: it only lets
 * System.loadLibrary("wg-go") succeed; the calls are answered by the Java stand-in
 * org.amnezia.awg.GoBackend in stubs/java. */
int JNI_OnLoad(void *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return 0x00010006; /* JNI_VERSION_1_6 */
}
