/*
 * Writes the model as a POV-Ray scene: a default specular finish, a white light at the view
 * reference point, a camera taken from the frustum perspective, a white background, then the
 * geometry produced by painting the model into a POV-Ray Graphics3D. save reads VRP, COP and both
 * screen axes of the perspective, so setPerspective has to be called first. Loading throws an
 * IOException.
 */
package net.brivomex.applet.translator;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import net.brivomex.applet.j3d.perspective.FrustumPerspective;
import net.brivomex.applet.model.Model;
import net.brivomex.mobile.gl.g3d.impl.povray.Graphics3D;
import net.brivomex.mobile.util.StringUtil;

public class POVRayFormat extends Translator {

    private FrustumPerspective perspective;

    public void setPerspective(FrustumPerspective perspective) {
        this.perspective = perspective;
    }

    @Override
    public void load(Reader reader, Model model) throws IOException {
        throw new IOException("Not implemented: Loading povray files currently not supported");
    }

    @Override
    public void save(Writer writer, Model model) throws IOException {
        writer.append("#default { texture { finish { specular 0.5 } } }\n");

        // The light sits exactly at the view reference point, the same point the camera looks at.
        writer.append(StringUtil.getInstance().format("light_source {<%.3f,%.3f,%.3f> color rgb <1,1,1>}\n", perspective.VRP.x, perspective.VRP.y, perspective.VRP.z));

        // The camera location is VRP plus COP, so COP is used as an offset from the reference
        // point. The screen Y axis serves both as sky and, scaled by -4/3, as the right vector,
        // while the screen X axis is the up vector.
        writer.append(StringUtil.getInstance().format(
                "camera { location <%.3f,%.3f,%.3f> sky <%.3f,%.3f,%.3f> look_at <%.3f,%.3f,%.3f> right -4/3*<%.3f,%.3f,%.3f> up <%.3f,%.3f,%.3f>}\n",
                perspective.VRP.x + perspective.COP.x, perspective.VRP.y + perspective.COP.y, perspective.VRP.z + perspective.COP.z, perspective.getScreenYAxis().x,
                perspective.getScreenYAxis().y, perspective.getScreenYAxis().z, perspective.VRP.x, perspective.VRP.y, perspective.VRP.z, perspective.getScreenYAxis().x,
                perspective.getScreenYAxis().y, perspective.getScreenYAxis().z, perspective.getScreenXAxis().x, perspective.getScreenXAxis().y,
                perspective.getScreenXAxis().z));
        writer.append("background { color rgb <1.0,1.0,1.0> }\n");
        // The scene text is collected between beginFrame and endFrame and is read with
        // getPOVRayData only after the frame is closed.
        Graphics3D g = new Graphics3D();
        g.beginFrame();
        model.paint(g);
        g.endFrame();
        writer.append(g.getPOVRayData());
        // Flushes the caller's writer without closing it.
        writer.flush();
    }
}
