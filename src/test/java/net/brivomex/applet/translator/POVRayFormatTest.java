/*
 * Loads water from XYZ text into a TranslatorApplet, adds bonds and writes the model through
 * POVRayFormat, with a perspective centred on the molecule's centroid. It then counts the spheres
 * and cylinders in the scene text and checks one of each. The platform is set inside the test,
 * since this class has no setup method.
 */
package net.brivomex.applet.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import net.brivomex.applet.TranslatorApplet;
import net.brivomex.applet.j3d.perspective.FrustumPerspective;
import net.brivomex.mobile.util.PlatformImplementation;

import org.junit.Test;

public class POVRayFormatTest {

    @Test
    public void waterGivesASpherePerAtomAndTwoHalfCylindersPerBond() throws Exception {
        PlatformImplementation.setPlatform(PlatformImplementation.PLATFORM_ANDROID);
        PlatformImplementation.setReflectionProvider(new PlatformImplementation.StandardReflectionProvider());
        TranslatorApplet applet = new TranslatorApplet();
        // setGeometry is expected to return 0 for this input.
        assertEquals(0, applet.setGeometry("O 0 0 0.119\nH 0 0.763 -0.477\nH 0 -0.763 -0.477\n", "XYZFormat"));
        applet.generateBonds();

        FrustumPerspective perspective = new FrustumPerspective();
        perspective.centerOn(applet.getModel().getMolecule().getCentroid());
        POVRayFormat format = new POVRayFormat();
        format.setPerspective(perspective);
        StringWriter writer = new StringWriter();
        format.save(writer, applet.getModel());
        String scene = writer.toString();

        // Splitting on a newline-prefixed keyword gives one more piece than there are matches,
        // hence the minus one.
        assertEquals(3, scene.split("\nsphere \\{").length - 1);
        assertEquals(4, scene.split("\ncylinder \\{").length - 1);
        // Coordinates print with three decimals. The O-H midpoint is (0, -0.3815, -0.179), which
        // appears as -0.382 in the next check.
        assertTrue(scene.contains("sphere { <0.000,0.763,-0.477>,"));
        // the O-H bond splits at its midpoint, the oxygen half in the oxygen colour
        assertTrue(scene.contains("cylinder { <0.000,0.000,0.119>, <0.000,-0.382,-0.179>,"));
        assertTrue(scene.startsWith("#default"));
    }
}
