// Stand-in for the JSR-184 (M3G) API: only the common supertype that Loader returns; it holds nothing.
package javax.microedition.m3g;

public abstract class Object3D {
}
