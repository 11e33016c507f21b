/*
 * Example: does a browser's part for the launcher applet, and no more. It takes the page's
 * <param> values as name=value arguments, serves them to a SunMainLauncher, shows its status in
 * the window's title, and calls init() and start(). Closing the window ends the program.
 */
import com.genexus.deployment.client.launcher.SunMainLauncher;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class AppletHost
{
    public static void main(String[] args)
    {
        // A browser takes <param> names without regard to case
        final Map<String, String> params = new HashMap<String, String>();
        // Each argument needs an '='; without one, indexOf gives -1 and substring throws. The name
        // ends at the first '=', so "GXWSArgs1=a=b" gives the value "a=b".
        for (int i = 0; i < args.length; i++)
            params.put(args[i].substring(0, args[i].indexOf('=')).toLowerCase(), args[i].substring(args[i].indexOf('=') + 1));

        final Frame window = new Frame("GeneXus Web Start");
        // One proxy serves as both stub and context. Unlisted methods give null, so getCodeBase
        // and getDocumentBase are null.
        Object browser = Proxy.newProxyInstance(AppletHost.class.getClassLoader(), new Class[] { AppletStub.class, AppletContext.class },
            (proxy, method, methodArgs) ->
            {
                switch (method.getName())
                {
                    case "getParameter":
                        return params.get(((String) methodArgs[0]).toLowerCase());
                    case "getAppletContext":
                        // The stub is its own context, so showStatus calls on the context reach
                        // the title.
                        return proxy;
                    case "showStatus":
                        window.setTitle((String) methodArgs[0]);
                        return null;
                    case "isActive":
                        return true;
                    default:
                        return null;
                }
            });

        SunMainLauncher launcher = new SunMainLauncher();
        launcher.setStub((AppletStub) browser);
        window.add(launcher);
        window.setSize(500, 120);
        window.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                window.dispose();
            }
        });
        window.setVisible(true);
        // Runs on the main thread, after the window is shown, so status appears while init and
        // start work.
        launcher.init();
        launcher.start();
    }
}
