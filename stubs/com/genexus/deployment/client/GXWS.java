/*
 * Stand-in for the GeneXus Web Start client that GXWS.jar holds, a whole program not rebuilt here.
 * It writes the arguments it was started with, one a line, and the GXWSLocation property where it
 * is set, to GXWS.log in its working folder (the launcher starts it in the client folder), and ends.
 */
package com.genexus.deployment.client;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class GXWS
{
    public static void main(String[] args) throws IOException
    {
        PrintWriter log = new PrintWriter(new FileWriter("GXWS.log"));
        for (int i = 0; i < args.length; i++)
            log.println(args[i]);
        if (System.getProperty("GXWSLocation") != null)
            log.println("GXWSLocation=" + System.getProperty("GXWSLocation"));
        log.close();
    }
}
