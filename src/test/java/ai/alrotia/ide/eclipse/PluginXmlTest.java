/*
 * Keeps plugin.xml joined to the code: every class it names loads, and the view id is the one the
 * code opens.
 */
package ai.alrotia.ide.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.alrotia.ide.eclipse.ui.AlrotiaView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class PluginXmlTest
{
    @Test
    void everyNamedClassLoadsAndTheViewIdMatches() throws Exception
    {
        final String xml = Files.readString(Path.of("target/classes/plugin.xml"));
        final Matcher m = Pattern.compile("(?:class|defaultHandler)=\"([^\"]+)\"").matcher(xml);
        int classes = 0;
        while (m.find())
        {
            Class.forName(m.group(1), false, getClass().getClassLoader());
            classes++;
        }
        assertEquals(10, classes);
        assertTrue(xml.contains("id=\"" + AlrotiaView.VIEW_ID + "\""));
        assertTrue(xml.contains("class=\"ai.alrotia.ide.eclipse.ui.AlrotiaView\""));
    }
}
