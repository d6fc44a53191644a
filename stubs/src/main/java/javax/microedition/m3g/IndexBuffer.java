// Stand-in for the JSR-184 (M3G) API: only the supertype that Graphics3D.render takes; it holds nothing.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
