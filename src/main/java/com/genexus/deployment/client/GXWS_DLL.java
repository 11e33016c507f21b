package com.genexus.deployment.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The launcher's bridge to Windows: special folders, the registry and starting a VM.
 * Plain Java, no native library.
 */
public class GXWS_DLL
{
    private static final int CSIDL_APPDATA = 0x001A;
    private static final int CSIDL_COMMON_APPDATA = 0x0023;

    // Roots of the registry by their HKEY value, from 0x80000000 on
    private static final String[] HKEY_ROOTS = { "HKCR", "HKCU", "HKLM", "HKU" };

    /**
     * Off Windows, or where the variable is unset, getenv gives null rather than throwing. Any
     * other CSIDL throws.
     */
    public static String getSpecialDirectory(int csidl) throws IOException
    {
        if (csidl == CSIDL_APPDATA)
            return System.getenv("APPDATA");
        if (csidl == CSIDL_COMMON_APPDATA)
            return System.getenv("ProgramData");
        throw new IOException("Unknown special directory: 0x" + Integer.toHexString(csidl));
    }

    /**
     * hkey must be 0x80000000 to 0x80000003; 0x80000001 - 0x80000000 = 1 gives HKCU, and any other
     * value throws ArrayIndexOutOfBoundsException.
     */
    public static String getRegistryValue(int hkey, String key, String valueName) throws IOException
    {
        // reg query prints the value as "    <name>    REG_SZ    <value>"
        Process reg = new ProcessBuilder("reg", "query", HKEY_ROOTS[hkey - 0x80000000] + "\\" + key, "/v", valueName).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(reg.getInputStream()));
        String value = null;
        String line;
        // The last matching line wins. The value is null when it is absent or reg fails, since
        // errors share the stream.
        while ((line = out.readLine()) != null)
        {
            // The limit of three keeps a value with spaces whole: "Path    REG_SZ    C:\Program
            // Files" gives "C:\Program Files".
            String[] fields = line.trim().split("\\s{4}", 3);
            if (fields.length == 3 && fields[0].equalsIgnoreCase(valueName))
                value = fields[2];
        }
        out.close();
        return value;
    }

    public static String exec(String command, Vector parms, String directory)
    {
        try
        {
            // One element an argument, which Java quotes for the Windows command line; the VM writes
            // to the launcher's console, as a pipe that no one reads would stall it once full
            Vector cmd = new Vector(parms);
            cmd.insertElementAt(command, 0);
            // A null directory starts the VM in the launcher's working folder. This does not wait
            // for it to end.
            new ProcessBuilder(cmd).directory(directory == null ? null : new File(directory)).inheritIO().start();
            return "";
        }
        catch (IOException e)
        {
            return e.getMessage();
        }
    }
}
