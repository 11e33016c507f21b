/*
 * Stand-in for the browser's JavaScript bridge, which a browser's Java plug-in gives an applet.
 * Only what the launcher calls for AutoClose: the window that holds the applet, and
 * "self.close();", which closes it. JDK 17's jdk.jsobject hides this class: compile and run
 * with --limit-modules java.desktop.
 */
package netscape.javascript;

import java.applet.Applet;
import java.awt.Window;
import javax.swing.SwingUtilities;

public class JSObject
{
    private Window window;

    private JSObject(Window window)
    {
        this.window = window;
    }

    public static JSObject getWindow(Applet applet)
    {
        return new JSObject(SwingUtilities.getWindowAncestor(applet));
    }

    /**
     * Ignores other scripts; the real one evaluates any.
     */
    public Object eval(String script)
    {
        if (script.equals("self.close();"))
            window.dispose();
        return null;
    }
}
