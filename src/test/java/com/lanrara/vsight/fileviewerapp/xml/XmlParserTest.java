/*
 * Checks XmlParser on a small COLLADA file, walking its children, attributes and text. It also
 * shows that a document whose root is not COLLADA parses to null.
 */
package com.lanrara.vsight.fileviewerapp.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

    @Test
    public void readsTheColladaNodeWithChildrenAttributesAndText() throws Exception {
        XmlNode collada = XmlParser.parse(new FileInputStream("src/test/resources/files/triangle.dae"));
        assertEquals("1.4.1", collada.getAttribute("version"));
        XmlNode mesh = collada.getChild("library_geometries").getChild("geometry").getChild("mesh");
        // findChild picks the child whose given attribute has the given value. getText returns the
        // element's text, here the nine position floats.
        assertEquals("0 0 0 1 0 0 0 1 0", mesh.findChild("source", "id", "tri-positions").getChild("float_array").getText());
        assertEquals("#tri-positions", mesh.getChild("vertices").findChild("input", "semantic", "POSITION").getAttribute("source"));
        // A tag that is not present yields an empty list rather than null.
        assertEquals(0, mesh.getChildren("lines").size());
    }

    @Test
    public void aDocumentWithoutColladaGivesNull() {
        assertNull(XmlParser.parse(new ByteArrayInputStream("<scene><node/></scene>".getBytes(StandardCharsets.UTF_8))));
    }
}
