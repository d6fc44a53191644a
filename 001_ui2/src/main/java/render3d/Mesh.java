/*
 * Collects triangle data as fixed-point shorts, either face by face with addFace or by sizing with
 * allocate and filling with setVertex and setTexCoord. build then turns that data into an M3G
 * VertexBuffer, one three-index strip per triangle, and an Appearance. render draws through the
 * Renderer's Graphics3D, using the attached node's transform when one is set and the mesh's own
 * identity transform otherwise. Shading mode and texture must be set before build, which reads
 * them once.
 */
package render3d;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Mesh {

    public int vertexCount; // the total number of vertices
    public String name;

    public SceneNode node;

    /**
     * 2 is the default; build treats 1 (with a texture) as a tinted blended texture and 0 as plain
     * alpha blending.
     */
    private byte shadingMode = 2;
    private Texture texture;
    private Texture2D texture2D;
    private boolean cullBackFaces = true;

    private short[] positions; // vertex positions, 3 per vertex
    private short[] texCoords; // 2d texture coordinates, 2 per vertex
    private int[] indices = new int[0];
    private Appearance appearance;
    private TriangleStripArray strips;
    private Transform transform;

    private VertexBuffer vertexBuffer;
    private int faceCount;

    public float scale;

    public final boolean addFace(short[] v, short[] t, boolean flipv) {

        // Caps the mesh at 255 faces, that is 765 vertices; a further face is refused rather than
        // appended.
        if (faceCount >= 255) {
            return false;
        }

        if (positions == null) {
            positions = new short[0];
        }
        if (texCoords == null) {
            texCoords = new short[0];
        }
        if (indices == null) {
            indices = new int[0];
        }

        // append positions
        short[] newv = new short[positions.length + 9];
        // Each call copies both arrays into ones a face longer, so adding n faces this way copies
        // on the order of n squared shorts.
        System.arraycopy(positions, 0, newv, 0, positions.length);
        // v must hold at least 9 shorts, x y z for each of three corners, and t at least 6, u v
        // per corner; shorter arrays make arraycopy throw.
        System.arraycopy(v, 0, newv, positions.length, 9);
        // Negates the y of each corner, at offsets 1, 4 and 7 within the new face.
        if (flipv) {
            newv[positions.length + 1] = (short) -newv[positions.length + 1];
            newv[positions.length + 4] = (short) -newv[positions.length + 4];
            newv[positions.length + 7] = (short) -newv[positions.length + 7];
        }
        positions = newv;

        // append texture coordinates
        short[] newt = new short[texCoords.length + 6];
        System.arraycopy(texCoords, 0, newt, 0, texCoords.length);
        System.arraycopy(t, 0, newt, texCoords.length, 6);
        texCoords = newt;

        faceCount++;
        return true;
    }

    /**
     * Builds the buffers and appearance from the faces added so far; this must run before render.
     * Returns the face count, or 0 when the build fails.
     */
    public final int build() {

        // Derived from the face count, not the array length: after allocate(10) faceCount is 3, so
        // only the first 9 vertices get indices.
        vertexCount = faceCount * 3;

        resetTransform();

        try {
            // Later changes to shading mode or texture have no effect until build runs again.
            byte shadeMode = shadingMode;
            Texture tempTexture = texture;

            //Build the mesh
            setTexture(tempTexture);
            // texture2D is set only by setTexture, so a mesh with no texture goes to the catch and
            // build returns 0.
            if (texture2D != null) {

                // create the appearance
                appearance = new Appearance();

                // index data
                int[] tempindices = new int[vertexCount];
                for (int i = 0; i < vertexCount; i++) {
                    tempindices[i] = i;
                }

                // create strips array
                int[] striplengths = new int[tempindices.length / 3];
                // Every strip has length 3, so each triangle is drawn on its own, as 0-1-2, 3-4-5
                // and so on.
                for (int i = 0; i < striplengths.length; i++) {
                    striplengths[i] = 3;
                }
                strips = new TriangleStripArray(tempindices, striplengths);

                // create vertexbuffer
                vertexBuffer = new VertexBuffer();

                // create positions
                VertexArray vertices = new VertexArray(positions.length / 3, 3, 2);
                vertices.set(0, positions.length / 3, positions);
                // Scale 0.001 reads each short as thousandths of a unit, matching getVertex's
                // divide by 1000: a stored 1500 lands at 1.5.
                vertexBuffer.setPositions(vertices, 0.001f, null);

                // texture coordinates
                if (texCoords != null && texCoords.length > 0) {
                    if (tempTexture != null) {

                        VertexArray textureCoords = new VertexArray(texCoords.length / 2, 2, 2);
                        textureCoords.set(0, texCoords.length / 2, texCoords);
                        vertexBuffer.setTexCoords(0, textureCoords, 0.001f, null);

                        Texture2D tex = (Texture2D) tempTexture.getTexture();
                        tex.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_REPEAT);

                        appearance.setTexture(0, tex);
                    }
                }

                // create polygon mode
                PolygonMode polymode = new PolygonMode();
                if (cullBackFaces) {
                    polymode.setCulling(PolygonMode.CULL_BACK);
                } else {
                    polymode.setCulling(PolygonMode.CULL_NONE);
                }
                appearance.setPolygonMode(polymode);

                // handle shading
                if (shadeMode == 1 && tempTexture != null) {
                    // color for the vertices
                    vertexBuffer.setDefaultColor(0x80faefc8);
                    // create compositing mode
                    CompositingMode comp = new CompositingMode();
                    comp.setBlending(CompositingMode.ALPHA);
                    appearance.setCompositingMode(comp);

                    // replace the texture with a blended copy of its image
                    Texture2D tex = new Texture2D(((Texture2D) tempTexture.getTexture()).getImage());
                    tex.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_REPEAT);
                    tex.setBlending(Texture2D.FUNC_BLEND);
                    appearance.setTexture(0, tex);
                } else if (shadeMode == 0) {
                    // state to make the strips transparent
                    CompositingMode comp = new CompositingMode();
                    comp.setBlending(CompositingMode.ALPHA);
                    appearance.setCompositingMode(comp);
                }
            } else {
                throw new Exception("Texture is null");
            }
        } catch (Exception e) {
            System.out.println("couldn't init mesh");
            return 0;
        }
        return faceCount;
    }

    /**
     * Sizes the arrays from the vertex count given, with 3 position shorts and 2 texture shorts
     * per entry; every three vertices make a face.
     */
    public final void allocate(int vertexCount) {
        // Replaces any faces added with addFace. For example, allocate(9) gives 27 position
        // shorts, 18 texture shorts and 3 faces, ready for setVertex and setTexCoord.
        this.vertexCount = vertexCount;
        this.faceCount = vertexCount / 3;
        positions = new short[vertexCount * 3];
        texCoords = new short[vertexCount * 2];
        indices = new int[vertexCount];
        resetTransform();
    }

    private void resetTransform() {
        transform = new Transform();
    }

    public final void setTexture(Texture texture) {
        // A null texture keeps the previous one.
        if (texture == null) {
            return;
        }
        this.texture = texture;
        texture2D = (Texture2D) texture.getTexture();
    }

    public final boolean setVertex(int vertexIndex, int x, int y, int z) {
        // Values are cast to short, so they must lie within -32768..32767 (±32.767 units at
        // build's scale) or they wrap.
        if (positions != null && vertexIndex * 3 + 2 < positions.length) {
            positions[vertexIndex * 3] = (short) x;
            positions[vertexIndex * 3 + 1] = (short) y;
            positions[vertexIndex * 3 + 2] = (short) z;
            return true;
        } else {
            return false;
        }
    }

    public final boolean setTexCoord(int vertexIndex, int u, int v) {
        if (texCoords != null && vertexIndex * 2 + 1 < texCoords.length) {
            texCoords[vertexIndex * 2] = (short) u;
            texCoords[vertexIndex * 2 + 1] = (short) v;
            return true;
        } else {
            return false;
        }
    }

    /**
     * index counts vertices; positions come back in scene units, divided by the 1000 that build
     * scales by.
     */
    public final Vector3 getVertex(int index) {
        return new Vector3(
                positions[(index * 3)] / 1000.0f,
                positions[(index * 3) + 1] / 1000.0f,
                positions[(index * 3) + 2] / 1000.0f
        );
    }

    /**
     * Unlike getVertex, index counts faces: it returns the six u,v shorts of that face's three
     * corners.
     */
    public final short[] getTexCoords(int index) {
        return new short[] {
                texCoords[(index * 6)],
                texCoords[(index * 6) + 1],
                texCoords[(index * 6) + 2],
                texCoords[(index * 6) + 3],
                texCoords[(index * 6) + 4],
                texCoords[(index * 6) + 5],
        };
    }

    public final void setShadingMode(byte mode) {
        shadingMode = mode;
    }

    /**
     * Draws nothing until build has set strips. The call must fall between Renderer.begin and end,
     * since Graphics3D needs a bound target. The result is always 0.
     */
    public final int render(Renderer renderer, CameraRig camera, boolean forCubemap) {
        if (strips == null) {
            return 0;
        }

        if (node == null) {
            renderer.graphics3d.render(vertexBuffer, strips, appearance, transform);
        } else {
            renderer.graphics3d.render(vertexBuffer, strips, appearance, (Transform) node.getTransform());
        }

        return 0;
    }
}
