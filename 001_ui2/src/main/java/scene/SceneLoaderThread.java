/*
 * Builds one scene on its own thread. run sets up three channel masks, makes sure the "Camera"
 * path is loaded, cuts the scene's meshes into a ChunkGrid along that path, and then creates a
 * LayerRenderer for each slot. loaded turns true only after every step succeeds; any exception
 * shows an alert instead. updateCamera and renderLayers act on whatever grid and layers exist so
 * far, so loaded tells when they are complete.
 */
package scene;

import Gameplay.MIDlet;
import Gameplay.MainCanvas;
import app.path.PathFollower;
import app.path.SplinePath;
import render3d.CameraRig;
import render3d.Renderer;

import java.util.Vector;

public final class SceneLoaderThread extends Thread {
    private ChunkGrid grid;
    private Vector layers;
    private Vector layerTypes;
    private String pathFile;
    public boolean loaded;
    private String sceneName;

    public SceneLoaderThread(String sceneName, String pathFile) {
        this.layers = new Vector();
        this.layerTypes = new Vector();
        this.loaded = false;
        this.sceneName = sceneName;
        this.pathFile = pathFile;
    }

    public final void run() {
        try {
            MainCanvas.statusText = "loading layer:";
            // Slot 0 takes channel 2, slot 1 channel 3 and slot 2 channel 1. Each mask sits at the
            // index equal to its type, which the loader needs because it indexes by the returned
            // type.
            this.layerTypes.insertElementAt(new TypeMask((byte) 0, (byte) 2, (byte) 0, false), 0);
            this.layerTypes.insertElementAt(new TypeMask((byte) 1, (byte) 3, (byte) 0, false), 1);
            this.layerTypes.insertElementAt(new TypeMask((byte) 2, (byte) 1, (byte) 0, false), 2);
            MainCanvas.statusText = "init chunks:";
            MainCanvas.statusTextB = "";
            SplinePath path;
            // If the file has no "Camera" path, path stays null, the grid constructor throws, and
            // the failure ends in the alert.
            if ((path = SceneDataLoader.getInstance().getPath(this.pathFile, "Camera")) == null) {
                SceneDataLoader.getInstance().loadPaths(this.pathFile, 1.0f, false, false, null, 5);
                path = SceneDataLoader.getInstance().getPath(this.pathFile, "Camera");
            }
            this.grid = new ChunkGrid(path, 0.7f, 0.7f, 1.2f);
            SceneDataLoader.getInstance().loadMeshesWithTypes(this.sceneName, this.grid, this.layerTypes);
            // loadMeshesWithTypes reads grid.path to place faces; after it returns, the grid no
            // longer holds the path.
            this.grid.path = null;
            // Slot 0 clears the renderer after drawing (pass 2), while the others draw without
            // clearing; all three draw the grid's range cells.
            this.layers.addElement(new LayerRenderer(this.grid, (byte) 0, (byte) 2, 3));
            this.layers.addElement(new LayerRenderer(this.grid, (byte) 1, (byte) 0, 3));
            this.layers.addElement(new LayerRenderer(this.grid, (byte) 2, (byte) 0, 3));
            MainCanvas.statusText = "scene loaded";
            MainCanvas.statusTextB = "";
            MainCanvas.statusTextC = "";
            this.loaded = true;
        } catch (Exception error) {
            MIDlet.getInstance()
                    .showAlert(new StringBuffer().append("Error loading scene. ").append(error.getMessage())
                            .toString());
        }
    }

    public final void updateCamera(CameraRig camera, PathFollower rail) {
        if (this.grid == null)
            return;
        // In mode 2 the range cells follow the camera's depth range at the rail's current
        // distance.
        if (this.grid.mode == 2)
            this.grid.setRange(camera.computeDepthRange(rail.getDistance()));
    }

    public final void renderLayers(Renderer renderer, CameraRig camera, int[] boundsSink) {
        for (int i = 0; i < this.layers.size(); ++i) {
            LayerRenderer layerRenderer = (LayerRenderer) this.layers.elementAt(i);
            layerRenderer.render(renderer, camera);
        }
    }
}
