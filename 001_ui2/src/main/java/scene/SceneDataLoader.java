/*
 * Reads binary scene resources with DataInputStream and caches the results per resource path:
 * named meshes with their locator frames, and spline paths by name, plus one table of named
 * transforms shared across files. loadMeshesWithTypes instead cuts mesh records into triangles and
 * files them into the cells of a ChunkGrid by distance along its path and by channel. Positions
 * are fixed-point shorts divided by scale, progress is written to the MainCanvas status fields,
 * and parse failures surface as exceptions thrown without a throws clause.
 */
package scene;

import Gameplay.MainCanvas;
import app.path.Frame;
import app.path.SplinePath;
import render3d.CameraRig;
import render3d.Mesh;
import render3d.Quaternion;
import render3d.SceneNode;
import render3d.Texture;
import render3d.Vector3;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class SceneDataLoader {
    /**
     * Resource path to a Hashtable of mesh name to Mesh; unnamed meshes are not kept here.
     */
    private Hashtable meshesByFile;
    /**
     * Resource path to a Hashtable keyed by Mesh whose values are that mesh's Frame array.
     */
    private Hashtable locatorsByFile;
    private Hashtable pathsByFile;
    /**
     * Not split by file, so a later file overwrites a transform of the same name, and unload
     * leaves these entries in place.
     */
    private Hashtable namedTransforms = new Hashtable();
    /**
     * A file with no texture name reuses whatever texture the previous load left here.
     */
    private Texture texture;
    private static SceneDataLoader instance;
    /**
     * Format byte value whose rotations are stored as four bytes instead of four shorts.
     */
    private static byte compactFormat = 2;
    /**
     * Fixed-point divisor: a stored short of 1500 reads as 1.5.
     */
    private static int scale = 1000;

    public SceneDataLoader() {
        // Each construction replaces the shared instance that getInstance returns.
        instance = this;
    }

    public static SceneDataLoader getInstance() {
        if (instance == null)
            instance = new SceneDataLoader();
        return instance;
    }

    /**
     * The next getInstance then builds a new loader with empty caches.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * Layout: format byte, texture name, short mesh count, then for each mesh a mesh record, a
     * short locator count, and for each locator a transform plus a byte count of channel bytes. A
     * short count of name and transform pairs follows. Results are cached under resourcePath,
     * replacing any earlier entry.
     */
    public final void loadMeshes(String resourcePath) {
        try {
            MainCanvas.statusText = new StringBuffer().append("load meshes: ").append(resourcePath).toString();
            Hashtable meshesByName = new Hashtable();
            Hashtable locatorsByName = new Hashtable();
            InputStream stream = null;
            try {
                int textureWidth = 0;
                int textureHeight = 0;
                // A missing resource gives a null stream, so the first read fails and is reported
                // through the catch below.
                stream = getClass().getResourceAsStream(resourcePath);
                DataInputStream in = new DataInputStream(stream);
                byte format = in.readByte();

                String textureName = readString(in);
                if (textureName != null && textureName.length() > 0) {
                    texture = new Texture(textureName, true);
                    textureWidth = texture.getWidth();
                    textureHeight = texture.getHeight();
                }
                int meshCount = in.readShort();
                for (int i = 0; i < meshCount; ++i) {
                    MainCanvas.statusTextB = new StringBuffer().append("mesh num: ").append(i).append("/")
                            .append(meshCount).toString();
                    boolean namedFlag = false;
                    MainCanvas.statusTextC = "locator: 0/xxxx";
                    Mesh mesh = readMesh(new Mesh(), in);
                    mesh.setTexture(texture);
                    if (mesh.name != null && mesh.name.length() > 0) {
                        meshesByName.put(mesh.name, mesh);
                        namedFlag = true;
                    }
                    int locatorCount = in.readShort();
                    Frame[] locators = new Frame[locatorCount];
                    for (int j = 0; j < locatorCount; ++j) {
                        MainCanvas.statusTextC = new StringBuffer().append("locator: ").append(j).append("/")
                                .append(locatorCount).toString();
                        SceneNode transform = readTransform(in, format, 1.0f);
                        int channelCount = in.readByte();
                        byte[] channels = new byte[channelCount];
                        for (int k = 0; k < channelCount; ++k)
                            channels[k] = in.readByte();
                        locators[j] = new Frame(transform, channels);
                    }
                    // A named mesh with exactly one locator adopts that locator's transform as its
                    // node; otherwise node is not set here.
                    if (mesh != null && namedFlag && locatorCount == 1)
                        mesh.node = locators[0].transform;
                    locatorsByName.put(mesh, locators);
                }
                int transformCount = in.readShort();
                for (int i = 0; i < transformCount; ++i) {
                    String transformName = readString(in);
                    SceneNode transform = readTransform(in, format, 1.0f);
                    namedTransforms.put(transformName, transform);
                }
                MainCanvas.statusTextB = "save meshes w names";
                MainCanvas.statusTextC = "";
                if (meshesByFile == null)
                    meshesByFile = new Hashtable();
                meshesByFile.put(resourcePath, meshesByName);
                MainCanvas.statusTextB = "save meshes locators";
                if (locatorsByFile == null)
                    locatorsByFile = new Hashtable();
                locatorsByFile.put(resourcePath, locatorsByName);
                MainCanvas.statusTextB = "closing reader";
                stream.close();
                MainCanvas.statusTextB = "reader has been closed";
            } catch (Exception error) {
                MainCanvas.statusTextB = new StringBuffer().append("error: ").append(error.getMessage()).toString();
                if (stream != null)
                    stream.close();
                throw new Exception(new StringBuffer().append("Error parsing binary files. ")
                        .append(error.getMessage()).toString());
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Reads the same mesh layout as loadMeshes but keeps no meshes: one scratch Mesh and one
     * scratch SceneNode are refilled for each record, and their triangles are copied into
     * per-cell, per-slot meshes of grid. geometryTypes maps channel bytes to slot numbers, and
     * grid.path must be set to measure distances.
     */
    public final void loadMeshesWithTypes(String resourcePath, ChunkGrid grid, Vector geometryTypes) {
        try {
            MainCanvas.statusText = new StringBuffer().append("load meshes: ").append(resourcePath).toString();
            InputStream stream = getClass().getResourceAsStream(resourcePath);
            DataInputStream in = new DataInputStream(stream);
            byte format = in.readByte();
            String textureName = readString(in);
            if (textureName != null && textureName.length() > 0) {
                texture = new Texture(textureName, true);
            }
            int meshCount = in.readShort();
            Mesh tempMesh = new Mesh();
            SceneNode tempTransform = new SceneNode(false);
            for (int i = 0; i < meshCount; ++i) {
                try {
                    MainCanvas.statusTextB = new StringBuffer().append("mesh num: ").append(i).append("/")
                            .append(meshCount).toString();
                    MainCanvas.statusTextC = "locator: 0/xxxx";
                    readMesh(tempMesh, in);
                    int locatorCount = in.readShort();
                    // Vertices are read as plain triangles, three per face; a remainder of one or
                    // two vertices is ignored.
                    int faceCount = tempMesh.vertexCount / 3;
                    for (int j = 0; j < locatorCount; ++j) {
                        MainCanvas.statusTextC = new StringBuffer().append("locator: ").append(j).append("/")
                                .append(locatorCount).toString();
                        readTransformInto(tempTransform, in, format, 1.0f);
                        int channelCount = in.readByte();
                        byte[] channels = new byte[channelCount];
                        for (int k = 0; k < channelCount; ++k)
                            channels[k] = in.readByte();
                        short[] verts = new short[9];
                        for (int v = 0; v < faceCount; ++v) {
                            // Cell along the path that the face's first vertex falls into
                            int nearest = -1;
                            for (int vi = 0; vi < 3; ++vi) {
                                Vector3 vertex = tempMesh.getVertex(v * 3 + vi);
                                // Each vertex goes through the locator's transform before it is
                                // measured and stored.
                                vertex = vertex.transform2(tempTransform);
                                if (nearest == -1) {
                                    int sampleCount = 10;
                                    float[] point = { vertex.x, vertex.z };
                                    // Only the first vertex is measured. Its x and z, 10 samples
                                    // and grid.maxDistance go to nearestDistance, and the returned
                                    // distance divided by cellWidth names the cell: 2.1 with width
                                    // 0.7 gives cell 3.
                                    float distance = grid.path.nearestDistance(point, sampleCount, grid.maxDistance,
                                            true);
                                    nearest = (int) (distance / grid.cellWidth);
                                    // Distances past the grid's end fall into the last cell.
                                    if (nearest >= grid.getCells().length)
                                        nearest = grid.getCells().length - 1;
                                }
                                // Coordinates are re-quantised at 1000 per unit, so 1.2345 becomes
                                // 1234; values beyond about ±32.7 units do not fit a short.
                                verts[vi * 3] = (short) (vertex.x * scale);
                                verts[vi * 3 + 1] = (short) (vertex.y * scale);
                                verts[vi * 3 + 2] = (short) (vertex.z * scale);
                            }
                            // A face is skipped when its cell index came out as -1.
                            if (nearest == -1)
                                continue;
                            for (int c = 0; c < channels.length; ++c) {
                                // Each channel adds a copy of the face to the slot it maps to;
                                // unmatched channels add nothing.
                                int slot = findSlotIndex(geometryTypes, channels[c]);
                                if (slot < 0 || geometryTypes.size() <= slot)
                                    continue;
                                TypeMask classification = (TypeMask) geometryTypes.elementAt(slot);
                                Vector slotMeshes = grid.getCells()[nearest].items;
                                // Items grow to three null entries on first use, one for each of
                                // slot numbers 0 to 2.
                                if (slotMeshes.size() == 0)
                                    slotMeshes.setSize(3);
                                Mesh targetMesh = (Mesh) slotMeshes.elementAt(slot);
                                // Cell meshes are created lazily, taking their shading mode from
                                // the mask's layer and the shared texture.
                                if (targetMesh == null) {
                                    targetMesh = new Mesh();
                                    slotMeshes.setElementAt(targetMesh, slot);
                                    targetMesh.setShadingMode(classification.layer);
                                    targetMesh.setTexture(texture);
                                }
                                // A false result from addFace is only logged, and loading
                                // continues with the next channel.
                                if (!targetMesh.addFace(verts, tempMesh.getTexCoords(v), classification.visible))
                                    System.out.println("> 255 tris");
                            }
                        }
                    }
                } catch (Exception error) {
                    // A failure in any mesh closes the stream and aborts the whole load with a
                    // prefixed message.
                    MainCanvas.statusTextB = new StringBuffer().append("error: ").append(error.getMessage())
                            .toString();
                    stream.close();
                    throw new Exception(new StringBuffer().append("Error parsing binary files. ")
                            .append(error.getMessage()).toString());
                }
            }
            stream.close();
            MainCanvas.statusTextB = "reader has been closed";
            grid.binByHeight();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * The first mask whose list holds the channel wins, and its type field is returned, or -1 when
     * none match. Callers use that value as an index into geometryTypes, so each mask must sit at
     * the index equal to its type.
     */
    private static byte findSlotIndex(Vector geometryTypes, byte type) {
        for (int i = 0; i < geometryTypes.size(); ++i) {
            TypeMask classification = (TypeMask) geometryTypes.elementAt(i);
            if (classification.matches(type)) {
                return classification.type;
            }
        }
        return -1;
    }

    /**
     * Reads a signed length byte and then that many bytes, so a string holds at most 127 bytes. A
     * length of zero or less, or a read error, gives null, and the bytes are decoded with the
     * platform default charset.
     */
    public static String readString(DataInputStream stream) {
        try {
            byte length = stream.readByte();
            if (length <= 0) {
                return null;
            }
            byte[] buffer = new byte[length];
            for (int i = 0; i < length; ++i)
                buffer[i] = stream.readByte();
            return new String(buffer);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Drops the cached meshes, locators and paths for one file; named transforms and the current
     * texture stay.
     */
    public final void unload(String resourcePath) {
        if (meshesByFile != null && meshesByFile.containsKey(resourcePath))
            meshesByFile.remove(resourcePath);
        if (locatorsByFile != null && locatorsByFile.containsKey(resourcePath))
            locatorsByFile.remove(resourcePath);
        if (pathsByFile != null && pathsByFile.containsKey(resourcePath))
            pathsByFile.remove(resourcePath);
    }

    public static SceneNode readTransform(DataInputStream stream, byte format, float distanceScale) {
        SceneNode transform = new SceneNode(false);
        return readTransformInto(transform, stream, format, distanceScale);
    }

    /**
     * Positions are shorts divided by scale, and only z is also multiplied by distanceScale:
     * shorts 500, 0 and 1500 with distanceScale 2 give 0.5, 0 and 3.0. The compact format stores
     * the rotation as signed bytes over 127, so 127 reads as 1.0; other formats use shorts over
     * scale. The given node is returned after applyOffset, or null on a read error.
     */
    private static SceneNode readTransformInto(SceneNode transform, DataInputStream stream, byte format,
            float distanceScale) {
        try {
            float x = stream.readShort() / (float) scale;
            float y = stream.readShort() / (float) scale;
            float z = stream.readShort() * distanceScale / (float) scale;
            float rotationX;
            float rotationY;
            float rotationZ;
            float rotationW;
            if (format == compactFormat) {
                rotationX = stream.readByte() / 127.0f;
                rotationY = stream.readByte() / 127.0f;
                rotationZ = stream.readByte() / 127.0f;
                rotationW = stream.readByte() / 127.0f;
            } else {
                rotationX = stream.readShort() / (float) scale;
                rotationY = stream.readShort() / (float) scale;
                rotationZ = stream.readShort() / (float) scale;
                rotationW = stream.readShort() / (float) scale;
            }
            transform.applyOffset(new Vector3(x, y, z), new Quaternion(rotationX, rotationY, rotationZ, rotationW));
            return transform;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Null when the file has no cached paths or lacks that name.
     */
    public final SplinePath getPath(String resourcePath, String pathName) {
        if (this.pathsByFile != null && this.pathsByFile.containsKey(resourcePath)) {
            Hashtable pathsByName = (Hashtable) this.pathsByFile.get(resourcePath);
            if (pathsByName.containsKey(pathName))
                return (SplinePath) pathsByName.get(pathName);
        }
        return null;
    }

    public final boolean hasPaths(String resourcePath) {
        if (this.pathsByFile != null && this.pathsByFile.containsKey(resourcePath))
            return true;
        return false;
    }

    /**
     * Record layout: name; an unsigned byte count of key and short value pairs, of which only
     * "radius" is used, as scale over 1000; an unsigned byte count of x, y, z point triples; a
     * short vertex count; then for each vertex an unsigned point index and two texture bytes. A
     * read error ends reading early and returns the partly filled mesh.
     */
    private static Mesh readMesh(Mesh mesh, DataInputStream in) {
        try {
            String name = readString(in);
            short propertyCount = (short) (in.readByte() & 0xFF);
            for (int i = 0; i < propertyCount; ++i) {
                String key = readString(in);
                short value = in.readShort();
                if (!key.equals("spriteNum")) {
                    if (key.equals("radius")) {
                        mesh.scale = value / 1000.0f;
                    }
                }
            }
            short pointCount = (short) (in.readByte() & 0xFF);
            short[][] points = new short[pointCount][];
            for (int i = 0; i < pointCount; ++i)
                points[i] = new short[] { in.readShort(), in.readShort(), in.readShort() };
            short vertexCount = in.readShort();
            mesh.allocate(vertexCount);
            mesh.name = name;
            for (int i = 0; i < vertexCount; ++i) {
                // Vertices share positions by index into a point list of at most 255 entries; each
                // index must be below pointCount.
                short pointIndex = in.readByte();
                pointIndex = (short) (pointIndex & 0xFF);
                mesh.setVertex(i, points[pointIndex][0], points[pointIndex][1], points[pointIndex][2]);
                // Byte texture coordinates scaled to 0..1000, with V flipped
                int u = (short) (in.readByte() & 0xFF) * 1000 >> 8;
                int v = (256 - (short) (in.readByte() & 0xFF)) * 1000 >> 8;
                mesh.setTexCoord(i, u, v);
            }
        } catch (IOException e) {
        }
        return mesh;
    }

    /**
     * Layout: format byte, short path count, a sample-rate short over 1000, then short control and
     * sample counts shared by every path, followed by the path records, which SplinePath reads
     * from the stream. A path that throws is printed and skipped. Returns false on a header read
     * error, or when the file is already cached, in which case the new results are discarded.
     */
    public final boolean loadPaths(String resourcePath, float distanceScale, boolean reversed, boolean projected,
            CameraRig camera, int step) {
        MainCanvas.statusText = "loading paths:";
        MainCanvas.statusTextB = new StringBuffer().append("sourceFile: ").append(resourcePath).toString();
        Hashtable pathsByName = new Hashtable();
        try {
            InputStream stream = getClass().getResourceAsStream(resourcePath);
            DataInputStream in = new DataInputStream(stream);
            byte format = in.readByte();
            short pathCount = in.readShort();
            float sampleRate = in.readShort() / 1000.0f;
            short ctrlCount = in.readShort();
            short sampleCount = in.readShort();
            for (int i = 0; i < pathCount; ++i) {
                try {
                    MainCanvas.statusTextC = new StringBuffer().append("path num: ").append(i).toString();
                    SplinePath path = new SplinePath(in, ctrlCount, sampleCount, sampleRate, format, distanceScale,
                            reversed, projected, camera, step);
                    pathsByName.put(path.name, path);
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("loadPaths: ").append(e.getMessage())
                            .toString());
                }
            }
            stream.close();
        } catch (IOException error) {
            return false;
        }
        if (pathsByFile == null)
            this.pathsByFile = new Hashtable();
        if (!pathsByFile.containsKey(resourcePath)) {
            pathsByFile.put(resourcePath, pathsByName);
            return true;
        }
        return false;
    }

    /**
     * Looks up a transform from any mesh file loaded so far; null if absent.
     */
    public final SceneNode getNamedTransform(String name) {
        return (SceneNode) this.namedTransforms.get(name);
    }

    // Rethrows any throwable without requiring a throws clause.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw rethrowUnchecked(...).
        throw (T) thrown;
    }
}
