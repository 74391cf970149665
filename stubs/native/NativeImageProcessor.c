/* Stand-in for the photofilters library's native image processor (libNativeImageProcessor), which is not
 * served here. PhotoFilterActivity loads it with System.loadLibrary; the filters themselves run in the
 * Java stand-in (stubs/android/com/zomato/photofilters), so this library only has to load. */
int native_image_processor_stand_in(void) { return 0; }
