/*
 * Stand-in for the native SVG renderer's library. DoodleView loads it by name; the rendering
 * itself is done in Java by com.toolkits.libsvgandroid.SvgRaster, so the library is empty.
 */
void svgandroid_stub(void) {}
