package com.genexus.deployment.client.launcher;

import java.applet.Applet;

/**
 * A launcher of the GeneXus Web Start client, to which an applet hands itself.
 */
public interface ILauncher
{
    /**
     * The applet passes itself; implementations launch from it.
     */
    public void launchGXWS(Applet applet);
}
