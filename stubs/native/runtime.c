/*
 * Stand-in for the runtimes that exported apps carry (libtermux.so for console programs,
 * libsdl2util.so for SDL2 and native ones, libsdk.so, libgvr.so and libgvr_audio.so for VR
 * ones): prebuilt programs of their own that the IDE copies from its native library folder into
 * each exported APK and does not rebuild. The build makes each name from this empty library.
 */
